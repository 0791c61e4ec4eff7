/*
 * Robolectric tests that start the app on an example trace and work it as a user would, through
 * menus, dialog fields, buttons and finger touches on the trace view. They then check the read-out
 * text views and the SorFile fields behind them. Each test calls start() first. The helpers share
 * the activity field: trace() reads the reference trace, drag() turns a cursor's data index into a
 * pixel and replays a one-finger gesture, and selectEvent() clicks a row of the events table.
 * Native graphics mode lets picture() draw the trace view into a real bitmap.
 */
package ru.dallanor.gamma.otdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Measure modes and their read-outs, the refraction index and analysis parameter dialogs, the
 * event jobs of the Events menu and the events table buttons, and the two-way table, each driven
 * as a user does on the example traces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureAndEventJobsTest {
	/**
	 * Set by start(); every helper that finds a view reads it, so no helper may run before
	 * start().
	 */
	private OTDRActivity activity;

	/**
	 * A frame is drawn before any read-out is checked or cursor dragged, since drag takes its y
	 * from the view's height.
	 */
	private void start() throws Exception {
		activity = TestApp.startWithTrace();
		TestApp.frame(activity);
	}

	/**
	 * Cursors, events and landmarks are all read from the reference trace, which need not be the
	 * current one.
	 */
	private static SorFile trace() {
		return TestApp.app().getSorFile(TestApp.app().getReferenceSorFileIndex());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private OTDRView traceView() {
		return activity.findViewById(R.id.otdrview);
	}

	/**
	 * Drags cursor i by dx pixels with one finger on the trace view, then lets the screen redraw.
	 * A finger on cursors that share a pixel takes the first of them, which pushes the others on.
	 */
	private void drag(int i, float dx) {
		// Pixel x is the step per sample times the index past the first shown sample; e.g. step 2,
		// index 150, offset 100 gives x = 100.
		SorFile trace = trace();
		float x = trace.getXStep() * (trace.cursor[i].getDataIndex() - trace.indexOffset);
		float y = traceView().getHeight() / 2f;
		TestApp.touch(traceView(), MotionEvent.ACTION_DOWN, x, y);
		// The move is split into ten touches, each a tenth of dx further on, so dx = 30 passes 3,
		// 6 and so on up to 30 before the lift.
		for (int step = 1; step <= 10; step++)
			TestApp.touch(traceView(), MotionEvent.ACTION_MOVE, x + dx * step / 10, y);
		TestApp.touch(traceView(), MotionEvent.ACTION_UP, x + dx, y);
		TestApp.frame(activity);
	}

	/** Shows the events table and clicks the number cell of the row of event index i. */
	private void selectEvent(int i) {
		// The table item is a toggle, so it is picked only when unchecked; picking it again would
		// hide the table.
		if (!TestApp.optionsMenu(activity).findItem(R.id.menuEventsTable).isChecked())
			TestApp.menu(activity, R.id.menuEventsTable);
		ListView list = activity.findViewById(R.id.listViewEvents);
		// The list holds views only for rows on screen, so the row is scrolled into view and its
		// child is found by its offset from the first visible row.
		list.setSelection(i);
		TestApp.frame(activity);
		list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.editTextEventNumber).performClick();
		TestApp.idle();
		assertEquals(i, trace().currentEventIndex);
	}

	/**
	 * Locale.US keeps a dot as the decimal separator in the expected strings, whatever the default
	 * locale is.
	 */
	private static String f(String format, double value) {
		return String.format(Locale.US, format, value);
	}

	/**
	 * Linear search over the key events comparing each propagation time, as a data index, with
	 * dataIndex; -1 means no event sits exactly there.
	 */
	private int eventAtIndex(int dataIndex) {
		SorFile trace = trace();
		for (int i = 0; i < trace.numberOfKeyEvents(); i++)
			if (trace.getTimeIndex(trace.keyEvents.events[i].eventPropagationTime) == dataIndex)
				return i;
		return -1;
	}

	@Test
	public void measureModesShowTheirReadOuts() throws Exception {
		start();
		SorFile trace = trace();
		String span = text(R.id.textViewKm);
		// Moving cursor B 30 px must change the span shown, or the read-outs below would only be
		// checked against their old values.
		drag(1, 30);
		assertNotEquals(span, text(R.id.textViewKm));
		int c0 = trace.cursor[0].getDataIndex(), c1 = trace.cursor[1].getDataIndex();
		// The expected values come from the cursors' data indexes: distance from recalcDistance,
		// loss from scaledData, each shown as the difference B minus A.
		double km = trace.recalcDistance(c1) - trace.recalcDistance(c0);
		float db = trace.dataPts.scaledData[c1] - trace.dataPts.scaledData[c0];
		assertEquals("R-L, km", text(R.id.textViewKmCaption));
		assertEquals(f("%.4f", km), text(R.id.textViewKm));
		assertEquals(f("%.3f", db), text(R.id.textViewDb));
		assertEquals("dB/km", text(R.id.textViewDbPerKmCaption));
		assertEquals(f("%.3f", db / km), text(R.id.textViewDbPerKm));

		TestApp.menu(activity, R.id.menuModeLSALine);
		TestApp.frame(activity);
		assertEquals("dB/km", text(R.id.textViewDbPerKmCaption));
		assertNotEquals(f("%.3f", db), text(R.id.textViewDb)); // the fitted line, not the two points

		TestApp.menu(activity, R.id.menuModeLSA);
		TestApp.frame(activity);
		assertEquals("Lloss, km", text(R.id.textViewDbPerKmCaption));
		// In the LSA loss mode the second read-out is the distance of cursor 4, not a slope.
		assertEquals(f("%.4f", trace.recalcDistance(trace.cursor[4].getDataIndex())), text(R.id.textViewDbPerKm));
		assertFalse(text(R.id.textViewDb).isEmpty());

		TestApp.menu(activity, R.id.menuModeReflectance);
		TestApp.frame(activity);
		assertEquals("refl, dB", text(R.id.textViewDbCaption));
		assertEquals("Lrefl, km", text(R.id.textViewDbPerKmCaption));
		// The min is needed because either cursor may lie to the left after the drags.
		int left = Math.min(trace.cursor[0].getDataIndex(), trace.cursor[1].getDataIndex());
		assertEquals(f("%.4f", trace.recalcDistance(left)), text(R.id.textViewDbPerKm));

		TestApp.menu(activity, R.id.menuModeORL);
		// Dragging A a full view width left and B a full width right spreads them as far apart as
		// a drag can.
		drag(0, -traceView().getWidth());
		drag(1, traceView().getWidth());
		assertEquals("ORL, dB", text(R.id.textViewDbPerKmCaption));
		assertFalse(text(R.id.textViewDbPerKm).isEmpty());
		// Past the fibre end there is nothing to measure an ORL on.
		drag(0, traceView().getWidth());
		assertEquals("", text(R.id.textViewDbPerKm));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.cantMeasureORL)));

		TestApp.menu(activity, R.id.menuModeMarker);
		TestApp.frame(activity);
		assertEquals("dB/km", text(R.id.textViewKmCaption));
		// The marker read-out is polled with TestApp.waitFor rather than read once after the
		// frame.
		assertTrue("smart marker read-out", TestApp.waitFor(() -> text(R.id.textViewDb).startsWith(activity.getString(R.string.loss) + " = ")));
		assertTrue(text(R.id.textViewKm).startsWith("att = "));
	}

	@Test
	public void refractionIndexDialogStepsTakesATypedValueAndCancelRestores() throws Exception {
		start();
		SorFile trace = trace();
		// The index is stored times 100000, so 146800 is shown as 1.46800.
		int saved = trace.fxdParams.groupIndex;
		TestApp.menu(activity, R.id.menuModeRI);
		Dialog dialog = TestApp.dialog(activity, "specifyRIDIalog");
		EditText n = dialog.findViewById(R.id.editSpecifyRI_n);
		EditText right = dialog.findViewById(R.id.editSpecifyRI_R_km);
		assertEquals(f("%.5f", saved / 100000.0), n.getText().toString());

		// Each plus or minus changes the stored index by one, i.e. 0.00001; plus then two minuses
		// leave saved - 1.
		dialog.findViewById(R.id.buttonPlusSpecifyRI).performClick();
		assertEquals(saved + 1, trace.fxdParams.groupIndex);
		dialog.findViewById(R.id.buttonMinusSpecifyRI).performClick();
		dialog.findViewById(R.id.buttonMinusSpecifyRI).performClick();
		assertEquals(saved - 1, trace.fxdParams.groupIndex);
		assertEquals(f("%.5f", (saved - 1) / 100000.0), n.getText().toString());
		// A typed value is only taken when the editor's Done action fires.
		n.setText(f("%.5f", (saved - 2) / 100000.0)); // one step typed
		n.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(saved - 2, trace.fxdParams.groupIndex);

		String distance = right.getText().toString();
		// A value of 3 is above the limit; the stored index becomes 200000, the field shows
		// 2.00000, and the distance at R is recomputed.
		n.setText("3");
		n.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(200000, trace.fxdParams.groupIndex); // clamped to 2.0
		assertEquals("2.00000", n.getText().toString());
		assertNotEquals(distance, right.getText().toString()); // a slower fibre is shorter

		// Cancel must undo every change made while the dialog was open, those from buttons and
		// those from typed values alike.
		dialog.findViewById(R.id.buttonCancelSpecifyRI).performClick();
		TestApp.idle();
		assertEquals(saved, trace.fxdParams.groupIndex);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void analysisParametersAreClampedAndWrittenToTheTrace() throws Exception {
		start();
		SorFile trace = trace();
		int endOfFiber = trace.fxdParams.endOfFiberThreshold;
		TestApp.menu(activity, R.id.menuEventsAnalysisParameters);
		Dialog dialog = TestApp.dialog(activity, "AnalysisParametersDialog");
		EditText loss = dialog.findViewById(R.id.editLossThreshold);
		// The loss threshold is kept in thousandths of a dB and shown with three decimals.
		assertEquals(f("%.3f", trace.fxdParams.lossThreshold / 1000.0), loss.getText().toString());
		// Each field tests one rule: 100 dB is too high and becomes 65000; -42.5 is stored as
		// 42500; "x" does not parse; -95 is clamped to -90 and stored as 900, in tenths.
		loss.setText("100");
		((EditText) dialog.findViewById(R.id.editReflectanceThreshold)).setText("-42.5");
		((EditText) dialog.findViewById(R.id.editEndOfFiberThreshold)).setText("x");
		((EditText) dialog.findViewById(R.id.editAnalysisBackscatterCoefficient)).setText("-95");
		dialog.findViewById(R.id.buttonOkAnalysisParameters).performClick();
		TestApp.idle();

		assertFalse(dialog.isShowing());
		assertEquals(65000, trace.fxdParams.lossThreshold); // clamped to 65 dB
		assertEquals(42500, trace.fxdParams.reflectanceThreshold);
		assertEquals(endOfFiber, trace.fxdParams.endOfFiberThreshold); // not a number: kept
		assertEquals(900, trace.fxdParams.backscatterCoefficient); // clamped to -90 dB
	}

	@Test
	public void deletingAllEventsAndTheAutomaticAnalysisFindingThemAgain() throws Exception {
		start();
		SorFile trace = trace();
		int events = trace.numberOfKeyEvents();
		assertTrue(events >= 2);
		selectEvent(0);
		View delete = activity.findViewById(R.id.buttonDeleteEvent);
		assertTrue(delete.isEnabled());
		// a finger held past the long-press time, then lifted: only the question, no event deleted yet
		TestApp.touch(delete, MotionEvent.ACTION_DOWN, 5, 5);
		// The looper is run past the long-press timeout while the finger is down, so the long
		// press fires before the lift.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		TestApp.touch(delete, MotionEvent.ACTION_UP, 5, 5);
		TestApp.idle();
		assertEquals(events, trace.numberOfKeyEvents());
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.delete_all_events_question), shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// The positive answer deletes every event, and an empty table is hidden.
		assertEquals(0, trace.numberOfKeyEvents());
		assertFalse(activity.findViewById(R.id.relativeLayoutEventsTable).isShown());

		// Analysis on the same trace must find the same number of events again, shown as the same
		// number of rows.
		assertTrue("analysis", TestApp.analyse(activity));
		assertEquals(events, trace.numberOfKeyEvents());
		assertEquals(events, ((ListView) activity.findViewById(R.id.listViewEvents)).getAdapter().getCount());
	}

	@Test
	public void fixingAnEventFromTheCursorsAndDeletingEventsBetweenThem() throws Exception {
		start();
		SorFile trace = trace();
		int events = trace.numberOfKeyEvents();
		// Cursors around a stretch of plain fibre.
		drag(0, 20);
		// B is moved onto A's pixel and 10 px beyond, which leaves both cursors on the plain fibre
		// near A.
		drag(1, trace.getXStep() * (trace.cursor[0].getDataIndex() - trace.cursor[1].getDataIndex()) + 10);
		int c0 = trace.cursor[0].getDataIndex();
		// A fix only adds an event where none lies, so the spot under A must be free.
		assertEquals(-1, eventAtIndex(c0));
		// The loss shown before the fix is what the new event's stored loss, in thousandths of a
		// dB, must read.
		String loss = text(R.id.textViewDb);

		TestApp.menu(activity, R.id.menuEventsFix);
		assertEquals(events + 1, trace.numberOfKeyEvents());
		int fixed = eventAtIndex(c0);
		assertTrue(fixed > 0);
		assertEquals(loss, f("%.3f", trace.keyEvents.events[fixed].eventLoss / 1000.0));

		// Delete removes the events between the cursors; here that is only the event just fixed.
		TestApp.menu(activity, R.id.menuEventsDelete);
		assertEquals(events, trace.numberOfKeyEvents());
		assertEquals(-1, eventAtIndex(c0));
	}

	@Test
	public void anEventFixedOnATraceWithALoneLandmarkIsAdded() throws Exception {
		start();
		SorFile trace = trace();
		trace.lnkParams.appendLandmark(null, 0, 55, 37);   // the route's start alone, tied to no event
		int events = trace.numberOfKeyEvents();
		drag(0, 20);
		assertEquals(-1, eventAtIndex(trace.cursor[0].getDataIndex()));

		TestApp.menu(activity, R.id.menuEventsFix);
		assertEquals(events + 1, trace.numberOfKeyEvents());
		// The fix adds an event but no landmark to the lone one.
		assertEquals(1, trace.lnkParams.landmarks.length);
	}

	@Test
	public void anEventFixedOnARouteIsPlacedOnFromTheEventBeforeIt() throws Exception {
		start();
		SorFile trace = trace();
		// a route 20 km north, tied to no event; the analysis gives each event its landmark on it
		trace.lnkParams.appendLandmark(null, 0, 55, 37);
		// A degree of latitude is pi times the earth radius over 180 metres, so 20000 m north is
		// about 0.18 degrees.
		trace.lnkParams.appendLandmark(null, 0, 55 + 20000 / (Math.PI * 6.371E06 / 180), 37);
		assertTrue(TestApp.analyse(activity));
		// event 1's landmark moved 0.02° east, as a marker drag does
		SorFile.KeyEventsItem before = trace.keyEvents.events[1];
		SorFile.Landmark moved = trace.lnkParams.getLandmark(before);
		// The relocation must succeed, or the check below would compare the unmoved route.
		assertEquals(SorFile.LandmarkRelocationResult.Success, trace.lnkParams.relocateLandmarkForKeyEvent(
				before, trace.lnkParams.getLatitude(moved), trace.lnkParams.getLongitude(moved) + 0.02));

		// A is placed halfway between events 1 and 2, so the fixed event becomes index 2 and event
		// 1 keeps its place.
		int middle = (trace.getTimeIndex(before.eventPropagationTime) + trace.getTimeIndex(trace.keyEvents.events[2].eventPropagationTime)) / 2;
		drag(0, trace.getXStep() * (middle - trace.cursor[0].getDataIndex()));
		TestApp.menu(activity, R.id.menuEventsFix);
		before = trace.keyEvents.events[1];
		SorFile.KeyEventsItem fixed = trace.keyEvents.events[2];
		// The new landmark's distance from event 1's landmark, in metres, must match the fibre
		// distance between the events within 2 m.
		assertEquals(1000 * (trace.recalcDistance(fixed) - trace.recalcDistance(before)), trace.lnkParams.getDistanceBetweenLandmarks(
				trace.lnkParams.getLandmark(before), trace.lnkParams.getLandmark(fixed)), 2);
	}

	@Test
	public void theSmartMarkerIsDraggedPastCursorBAndAnEventFixedThere() throws Exception {
		start();
		SorFile trace = trace();
		drag(1, -40);   // B is the active cursor when the marker mode begins: the marker starts on it
		int b = trace.cursor[1].getDataIndex();
		TestApp.menu(activity, R.id.menuModeMarker);
		assertEquals(b, trace.cursor[0].getDataIndex());
		int events = trace.numberOfKeyEvents();

		// Only the marker moves; B stays put, and the marker lands about 13 px of samples past B,
		// give or take one sample.
		drag(0, 13);
		int marker = trace.cursor[0].getDataIndex();
		assertEquals(b, trace.cursor[1].getDataIndex());
		assertEquals(b + Math.round(13 / trace.getXStep()), marker, 1);

		TestApp.menu(activity, R.id.menuEventsFix);
		assertEquals(events + 1, trace.numberOfKeyEvents());
		// the new event lies at the marker, within 30 m
		assertTrue(java.util.Arrays.stream(trace.keyEvents.events).anyMatch(
				e -> Math.abs(trace.recalcDistance(e) - trace.recalcDistance(marker)) < 0.03));
	}

	@Test
	public void eventButtonsShowMarkersMoveCancelAndDeleteTheSelectedEvent() throws Exception {
		start();
		SorFile trace = trace();
		int events = trace.numberOfKeyEvents();
		int i = events / 2;
		selectEvent(i);
		// Show markers switches to the LSA loss mode and puts cursor 4 on the event's fifth marker
		// location.
		activity.findViewById(R.id.buttonShowMarkers).performClick();
		SorFile.KeyEventsItem event = trace.keyEvents.events[i];
		assertEquals('L', event.lossMeasurmentTechnique[0]);
		int where = trace.getTimeIndex(event.markerLocations[4]);
		assertEquals(SorFile.MeasureMode.MEASURE_MODE_LSA_LOSS, TestApp.app().getMeasureMode());
		assertEquals(where, trace.cursor[4].getDataIndex());

		// Move: the event's cursors come up; the event goes where the middle cursor is dragged.
		ToggleButton move = activity.findViewById(R.id.buttonMoveEvent);
		move.performClick();
		// Delete stays disabled while a move is under way.
		assertFalse(activity.findViewById(R.id.buttonDeleteEvent).isEnabled());
		drag(1, 20);
		drag(4, 10);
		activity.findViewById(R.id.buttonCancelMoveEvent).performClick();
		assertFalse(move.isChecked());
		// Cancel puts the event back at its old data index, whatever the cursors did.
		assertEquals(where, trace.getTimeIndex(trace.keyEvents.events[i].eventPropagationTime));

		move.performClick();
		drag(1, 20);
		drag(4, 10);
		int moved = trace.cursor[4].getDataIndex();
		assertTrue(moved > where);
		// A second press of the toggle fixes the event at cursor 4 without changing the number of
		// events.
		move.performClick(); // fix it there
		assertEquals(events, trace.numberOfKeyEvents());
		assertEquals(moved, trace.getTimeIndex(trace.keyEvents.events[i].eventPropagationTime));

		// Fixing the event in a mode that measures none leaves it as it was.
		assertEquals(-1, trace.fixEvent(SorFile.MeasureMode.MEASURE_MODE_ORL, (short) i));
		assertEquals(events, trace.numberOfKeyEvents());
		assertEquals(moved, trace.getTimeIndex(trace.keyEvents.events[i].eventPropagationTime));

		activity.findViewById(R.id.buttonDeleteEvent).performClick();
		assertEquals(events - 1, trace.numberOfKeyEvents());
		assertEquals(-1, eventAtIndex(moved));
	}

	@Test
	public void displayEventsMenuHidesAndShowsTheEventsOnTheTrace() throws Exception {
		start();
		// The picture with events shown is the reference; hiding them must change it, and showing
		// them again must match it pixel for pixel.
		Bitmap shown = picture();
		TestApp.menu(activity, R.id.menuEventsDisplay);
		assertFalse(TestApp.app().otdrConfiguration.displayEvents);
		assertFalse(picture().sameAs(shown));
		TestApp.menu(activity, R.id.menuEventsDisplay);
		assertTrue(TestApp.optionsMenu(activity).findItem(R.id.menuEventsDisplay).isChecked());
		assertTrue(picture().sameAs(shown));
	}

	private Bitmap picture() {
		// The looper is idled first so that a pending redraw or menu change is in place before the
		// view is drawn.
		TestApp.idle();
		OTDRView view = traceView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void twoWayTableAveragesTheLossesOfBothDirections() throws Exception {
		start();
		// File › Open with both traces ticked in the file dialog.
		TestApp.menu(activity, R.id.menuFileOpen);
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Copies of both example traces are opened; the result lists both files and names the
		// first as the path.
		String ab = TestApp.copyOf(TestApp.EXAMPLE_AB).getPath(), ba = TestApp.copyOf(TestApp.EXAMPLE_BA).getPath();
		shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent()
				.putExtra(FileDialog.RESULT_FILE_LIST, new String[] {ab, ba}).putExtra(FileDialog.RESULT_PATH, ab));
		TestApp.idle();
		assertTrue(TestApp.app().getSorFile(0).isChecked && TestApp.app().getSorFile(1).isChecked);
		TestApp.menu(activity, R.id.menuEventsTable);
		assertTrue(TestApp.optionsMenu(activity).findItem(R.id.menuEventsTwoWay).isEnabled());

		TestApp.menu(activity, R.id.menuEventsTwoWay);
		TestApp.frame(activity);
		assertTrue(TestApp.app().isTwoWayChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutEvents2WTableHeader).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layoutEventsTableHeader).getVisibility());
		ListView list = activity.findViewById(R.id.listViewEvents);
		assertEquals(trace().numberOfKeyEvents(), list.getAdapter().getCount());
		// Only rows the list has built are checked; a loss that does not parse means the event was
		// not measured both ways.
		int averaged = 0;
		for (int r = 0; r < list.getChildCount(); r++) {
			View row = list.getChildAt(r);
			String l1 = ((TextView) row.findViewById(R.id.editTextEvent2WLoss1)).getText().toString();
			String l2 = ((TextView) row.findViewById(R.id.editTextEvent2WLoss2)).getText().toString();
			String average = ((TextView) row.findViewById(R.id.editTextEvent2WLossAverage)).getText().toString();
			try {
				double expected = (Double.parseDouble(l1) + Double.parseDouble(l2)) / 2;
				// The tolerance covers the rounding of three-decimal text: 0.123 and 0.456 average
				// to 0.2895, which may show as 0.289 or 0.290.
				assertEquals(expected, Double.parseDouble(average), 0.0011);
				averaged++;
			} catch (NumberFormatException notMeasuredBothWays) {
				// only events measured in both directions get an average
			}
		}
		// At least one row must be averaged, or the loop would have checked nothing.
		assertTrue(averaged > 0);
	}
}
