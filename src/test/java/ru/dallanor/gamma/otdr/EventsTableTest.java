/*
 * Opens the example trace, shows the events table from the menu and drives its rows as a user
 * would. The tests check that rows list the reference trace's key event numbers in order, and that
 * clicking an event's location cell selects it and scrolls a zoomed trace view so it is on screen.
 * They also check that a comment finished with the Done action lands in the event and in the saved
 * file, and that the table ignores selection while an event is being moved, until the move is
 * cancelled.
 */
package ru.dallanor.gamma.otdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key-event table under the trace (Events › Table): OTDREventsListAdapter over ClickableListAdapter. */
@RunWith(RobolectricTestRunner.class)
public class EventsTableTest {
	private OTDRActivity activity;
	private SorFile trace;
	private ListView list;

	@Before
	public void showTable() throws Exception {
		activity = TestApp.startWithTrace();
		trace = TestApp.app().getSorFile(TestApp.app().getReferenceSorFileIndex());
		// Two events are needed: the tests use rows 0 and 1, and the last event must differ from
		// the first.
		assertTrue(trace.numberOfKeyEvents() >= 2);
		TestApp.menu(activity, R.id.menuEventsTable);
		list = activity.findViewById(R.id.listViewEvents);
	}

	/** The row of event index i, laid out as the list shows it. */
	private View row(int i) {
		// The list only has child views for rows on screen, so it is scrolled to row i and laid
		// out before the child is looked up by its offset from the first visible position.
		list.setSelection(i);
		TestApp.idle();
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheKeyEventsAndAClickSelectsOneAndScrollsTheTraceToIt() {
		assertTrue(activity.findViewById(R.id.relativeLayoutEventsTable).isShown());
		int n = trace.numberOfKeyEvents();
		assertEquals(n, list.getAdapter().getCount());
		for (int i = 0; i < n; i++)
			assertEquals(String.valueOf(trace.keyEvents.events[i].eventNumber), text(row(i), R.id.editTextEventNumber));

		// The last event is off the left edge of a zoomed-in view scrolled to the start.
		OTDRView view = activity.findViewById(R.id.otdrview);
		TestApp.app().xScale = TestApp.app().scaleList[TestApp.app().scaleList.length - 1];
		trace.recalcXYSteps(TestApp.app(), view.getWidth(), view.getHeight(), trace);
		// Shows the trace from its zero-distance point, so the last event lies beyond the right
		// edge of the view; the assertion below makes that a precondition of the click.
		trace.indexOffset = trace.positiveDistanceIndex;
		int last = n - 1;
		int eventIndex = trace.getTimeIndex(trace.keyEvents.events[last].eventPropagationTime);
		assertTrue(trace.getXStep() * (eventIndex - trace.indexOffset) > view.getWidth());

		row(last).findViewById(R.id.editTextEventLocation).performClick();
		TestApp.idle();
		assertEquals(last, trace.currentEventIndex);
		// Recomputed with the indexOffset left by the click, which must now put the event inside
		// the view.
		float x = trace.getXStep() * (eventIndex - trace.indexOffset);
		assertTrue("event at x=" + x, 0 <= x && x < view.getWidth());
		assertTrue(activity.findViewById(R.id.buttonDeleteEvent).isEnabled());
	}

	@Test
	public void anEditedCommentIsKeptInTheTraceAndItsFile() throws Exception {
		EditText comment = row(1).findViewById(R.id.editTextEventComment);
		comment.setText("splice box 7");
		// Sends the keyboard's Done action; the comment is checked in the event right after it.
		comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("splice box 7", trace.keyEvents.events[1].comment);

		TestApp.menu(activity, R.id.menuFileSave);
		SorFile saved = new SorFile();
		saved.loadSorFileBuffer(trace.getFilePath(), false);
		assertTrue(saved.extractSorFile());
		assertEquals("splice box 7", saved.keyEvents.events[1].comment);
	}

	@Test
	public void theTableIsLockedWhileAnEventIsMoved() {
		row(0).findViewById(R.id.editTextEventNumber).performClick();
		assertEquals(0, trace.currentEventIndex);
		ToggleButton move = activity.findViewById(R.id.buttonMoveEvent);
		assertTrue(move.isEnabled());
		move.performClick();
		TestApp.idle();
		assertTrue(move.isChecked());
		// While an event is moved, the adapter reports that not all its items are enabled, and the
		// comment cell of another row is disabled.
		assertFalse(list.getAdapter().areAllItemsEnabled());
		View second = row(1);
		assertFalse(second.findViewById(R.id.editTextEventComment).isEnabled());
		second.findViewById(R.id.editTextEventNumber).performClick();
		assertEquals(0, trace.currentEventIndex);
		assertFalse(activity.findViewById(R.id.buttonDeleteEvent).isEnabled());

		activity.findViewById(R.id.buttonCancelMoveEvent).performClick();
		TestApp.idle();
		assertFalse(move.isChecked());
		row(1).findViewById(R.id.editTextEventNumber).performClick();
		assertEquals(1, trace.currentEventIndex);
	}
}
