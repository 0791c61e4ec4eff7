/*
 * Runs the File and View jobs as a user would: each test starts its own OTDRActivity through
 * TestApp and picks menu items, clicks buttons or sends touches. A file job starts FileDialog for
 * a result; fileDialog builds that dialog as an activity from the captured intent and waits for
 * its listing, the test clicks its rows and buttons, and returnResult passes the dialog's result
 * back to the activity. The tests then check the traces, current path and flags the app holds.
 * View tests turn data indexes into screen x as xStep times the distance from indexOffset, as
 * cursorX does.
 */
package ru.dallanor.gamma.otdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;

/**
 * The File and View jobs, driven from their menu items, buttons and gestures. Native graphics: the
 * legacy canvas stand-in throws on the event icons that the trace view draws partly off the edge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileAndViewJobsTest {
	// ---- Files

	@Test
	public void fileOpenPreviewsAndOpensOneTrace() throws Exception {
		OTDRActivity activity = TestApp.start(null);
		// tracesFolder copies both examples into the current path; index 0 is rfg_ab.sor.
		File ab = tracesFolder()[0];
		FileDialog dialog = fileDialog(activity, R.id.menuFileOpen);

		// A click on the row itself, not its check box, fills the preview; the frame lays it out
		// before it is read.
		click(row(dialog, ab.getName()));
		TestApp.frame(dialog);
		String preview = ((EditText) dialog.findViewById(R.id.previewHorizontal).findViewById(R.id.sorPreviewEditText)).getText().toString();
		assertTrue(preview, preview.contains(dialog.getString(R.string.Wave_length)));
		click(dialog.findViewById(R.id.fdButtonSelect));

		returnResult(activity, dialog);
		assertEquals(ab.getPath(), TestApp.app().getSorFile(0).getFilePath());
		assertTrue(TestApp.app().getSorFile(0).isDataPtsPresent);
		// Opening a file makes its folder the current path.
		assertEquals(ab.getParent(), TestApp.app().otdrConfiguration.currentPath);
	}

	@Test
	public void fileOpenOpensSeveralCheckedTracesAtOnce() throws Exception {
		OTDRActivity activity = TestApp.start(null);
		File[] traces = tracesFolder();
		FileDialog dialog = fileDialog(activity, R.id.menuFileOpen);

		// Checking each row's box and then Select opens all checked files, in the order of the
		// traces array, and leaves the first one current.
		for (File trace : traces)
			click(row(dialog, trace.getName()).findViewById(R.id.fdrowcheck));
		click(dialog.findViewById(R.id.fdButtonSelect));

		returnResult(activity, dialog);
		for (int i = 0; i < traces.length; ++i)
			assertEquals(traces[i].getPath(), TestApp.app().getSorFile(i).getFilePath());
		assertEquals(0, TestApp.app().getCurrentSorFileIndex());
	}

	@Test
	public void fileImportOpensWhatTheSystemPickerReturns() throws Exception {
		OTDRActivity activity = TestApp.start(null);
		FileDialog dialog = fileDialog(activity, R.id.menuFileOpen);
		click(dialog.findViewById(R.id.fdButtonNew));	// "Import" in the open dialog
		returnResult(activity, dialog);

		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		Uri uri = Uri.parse("content://traces/rfg_ab.sor");
		// The cursor answers only DISPLAY_NAME, in column 0, which is where the opened trace's
		// file name comes from.
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {	// the picked file's name
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
			@Override public String getString(int column) { return "rfg_ab.sor"; }
		});
		// a provider's stream that has only its first kilobyte ready at first
		byte[] bytes = Files.readAllBytes(new File(TestApp.EXAMPLE_AB).toPath());
		// A read on a SequenceInputStream returns bytes from one part at a time, so the first read
		// gets at most 1024 bytes; comparing the data points with those parsed from the whole byte
		// array shows the app kept reading to the end.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
				new ByteArrayInputStream(bytes, 0, 1024), new ByteArrayInputStream(bytes, 1024, bytes.length - 1024)));
		// Delivers the picked uri as the chooser's RESULT_OK data, as the system picker would.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		TestApp.idle();

		SorFile sorFile = TestApp.app().getSorFile(0);
		assertTrue(sorFile.isDataPtsPresent);
		SorFile whole = new SorFile();
		assertTrue(whole.createFromBuffer(bytes, false));
		assertArrayEquals(whole.dataPts.data, sorFile.dataPts.data);
		assertEquals("rfg_ab.sor", sorFile.getFileName());
	}

	@Test
	public void aTraceGivenAtLaunchIsOpened() throws Exception {
		File trace = TestApp.copyOf(TestApp.EXAMPLE_AB);
		TestApp.start(trace.getPath());

		assertTrue(TestApp.app().getSorFile(0).isDataPtsPresent);
		assertEquals(trace.getPath(), TestApp.app().getSorFile(0).getFilePath());
		assertEquals(trace.getParent(), TestApp.app().otdrConfiguration.currentPath);
	}

	@Test
	public void saveWritesTheTraceBackAndSaveAsAddsSorAndAsksBeforeOverwriting() throws Exception {
		File trace = TestApp.copyOf(TestApp.EXAMPLE_AB);
		OTDRActivity activity = TestApp.start(trace.getPath());
		// The file is deleted so that Save has to write it again from the trace held in memory.
		assertTrue(trace.delete());
		TestApp.menu(activity, R.id.menuFileSave);
		assertTrue(trace.length() > 0);

		File copy = new File(trace.getParent(), "copy.sor");
		// Save As is run twice with the name copy: the second time the file already exists, so the
		// app asks before writing.
		for (int time = 0; time < 2; ++time) {
			FileDialog dialog = fileDialog(activity, R.id.menuFileSaveAs);
			click(dialog.findViewById(R.id.fdButtonNew));
			((EditText) dialog.findViewById(R.id.fdEditTextFile)).setText("copy");
			click(dialog.findViewById(R.id.fdButtonCreate));
			returnResult(activity, dialog);
		}
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		// Emptying the file first means equal lengths afterwards show that confirming wrote the
		// trace over it.
		Files.write(copy.toPath(), new byte[0]);
		click(question.getButton(AlertDialog.BUTTON_POSITIVE));
		TestApp.idle();
		assertEquals(trace.length(), copy.length());
	}

	@Test
	public void theExampleTracesAreCopiedAtFirstStart() {
		TestApp.start(null);   // no storage permission: a recent Android grants none, the app's folder needs none

		// The examples go to sor/examples under the app's external files folder, which then
		// becomes the current path.
		File examples = new File(TestApp.app().getExternalFilesDir(null), "sor/examples");
		assertTrue(new File(examples, "rfg_ab.sor").length() > 0);
		assertTrue(new File(examples, "rfg_ba.sor").length() > 0);
		assertTrue(TestApp.app().otdrConfiguration.isExampleFilesAreCopied);
		assertEquals(examples.getPath(), TestApp.app().otdrConfiguration.currentPath);
	}

	@Test
	public void quitSavesTheConfiguration() {
		OTDRActivity activity = TestApp.start(null);
		TestApp.app().otdrConfiguration.currentPath = "/quit";
		TestApp.menu(activity, R.id.menuFileQuit);

		assertTrue(activity.isFinishing());
		// Quit finishes the activity and kills the process, which Robolectric only records.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Dropping the configuration and loading it again reads what Quit saved, so the changed
		// path must come back.
		TestApp.app().otdrConfiguration = null;
		TestApp.app().loadConfiguration();
		assertEquals("/quit", TestApp.app().otdrConfiguration.currentPath);
	}

	// ---- View

	@Test
	public void zoomByRectangleShowsTheMapWhichMovesTheViewAndOneToOneUndoesIt() throws Exception {
		OTDRActivity activity = TestApp.startWithTrace();
		OTDRView view = activity.findViewById(R.id.otdrview);
		View map = activity.findViewById(R.id.otdrmap);
		SorFile sorFile = TestApp.app().getSorFile(0);
		// A laid-out view is needed so touches and the map have real sizes.
		TestApp.frame(activity);

		TestApp.menu(activity, R.id.menuViewZoom);
		// Zoom mode, then a rectangle dragged from (40, 40) to (120, 140); releasing it leaves
		// zoom mode and shows the map.
		TestApp.touch(view, MotionEvent.ACTION_DOWN, 40, 40);
		TestApp.touch(view, MotionEvent.ACTION_MOVE, 100, 120);
		TestApp.touch(view, MotionEvent.ACTION_UP, 120, 140);
		assertFalse(TestApp.app().isZoomModeOn);
		assertTrue(TestApp.app().isZoomed());
		assertEquals(View.VISIBLE, map.getVisibility());

		TestApp.frame(activity);
		int offset = sorFile.indexOffset;
		// A touch near the right edge of the map, at mid height, moves the shown part of the trace
		// to later data.
		TestApp.touch(map, MotionEvent.ACTION_DOWN, map.getWidth() - 5, map.getHeight() / 2);
		assertTrue(sorFile.indexOffset > offset);

		TestApp.menu(activity, R.id.menuViewZoom_1x1);
		assertFalse(TestApp.app().isZoomed());
		// 1:1 returns the offset to the zero-distance index and hides the map.
		assertEquals(sorFile.positiveDistanceIndex, sorFile.indexOffset);
		assertNotEquals(View.VISIBLE, map.getVisibility());
	}

	@Test
	public void pinchZoomsAndOneFingerPansTheTraceAndShowCursorsBringsThemBack() throws Exception {
		OTDRActivity activity = TestApp.startWithTrace();
		OTDRView view = activity.findViewById(R.id.otdrview);
		SorFile sorFile = TestApp.app().getSorFile(0);
		TestApp.frame(activity);

		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		TestApp.touch(view, MotionEvent.ACTION_DOWN, x - 20, y - 20);
		// The second finger's index 1 goes into the action's pointer index bits. The fingers start
		// 40 px apart on each axis, about 57 px apart, and move to 120 px on each axis, about 170
		// px, so the pinch spreads about threefold and zooms in.
		touch2(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, y - 20, x + 20, y + 20);
		touch2(view, MotionEvent.ACTION_MOVE, x - 60, y - 60, x + 60, y + 60);
		assertTrue(TestApp.app().isZoomed());
		// The second finger lifts before the first, as in a real gesture.
		touch2(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 60, y - 60, x + 60, y + 60);
		TestApp.touch(view, MotionEvent.ACTION_UP, x - 60, y - 60);
		TestApp.frame(activity);

		int offset = sorFile.indexOffset;
		// The drag starts away from both cursors so it pans the trace instead of grabbing a
		// cursor.
		float from = awayFromCursors(view, sorFile);
		TestApp.touch(view, MotionEvent.ACTION_DOWN, from, y);
		TestApp.touch(view, MotionEvent.ACTION_MOVE, from - 40, y);
		TestApp.touch(view, MotionEvent.ACTION_UP, from - 40, y);
		// Dragging 40 px left shows later data, so indexOffset grows.
		assertTrue(sorFile.indexOffset > offset);

		// Cursor 0 goes to the last data point; Show cursors must then put it inside the view.
		sorFile.cursor[0].setDataIndex(sorFile.dataPts.numberOfDataPoints - 1);
		TestApp.menu(activity, R.id.menuViewShowCursors);
		assertTrue(cursorX(sorFile, 0) >= 0 && cursorX(sorFile, 0) < view.getWidth());
	}

	@Test
	public void traceListPicksTheCurrentTraceAndTheTracesShown() throws Exception {
		OTDRActivity activity = TestApp.start(null);
		File[] traces = tracesFolder();
		for (int i = 0; i < traces.length; ++i) {
			// Each trace is opened into the slot made current just before it.
			TestApp.app().setCurrentSorFileIndex(i);
			TestApp.app().openSorFile(traces[i].getPath(), false);
		}
		TestApp.app().setCurrentSorFileIndex(0);

		TestApp.menu(activity, R.id.menuViewTraceList);
		DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("traceListDialog");
		ListView rows = list.getDialog().findViewById(R.id.listViewTraces);
		// Unchecking row 0 hides trace 0 and clicking row 1 makes it current; after Close the
		// reference index is asserted to follow to 1.
		click(rows.getChildAt(0).findViewById(R.id.tlrowcheck));	// trace 0 no longer shown
		click(rows.getChildAt(1));	// trace 1 made current
		click(list.getDialog().findViewById(R.id.tlButtonClose));
		TestApp.idle();

		assertEquals(1, TestApp.app().getCurrentSorFileIndex());
		assertFalse(TestApp.app().getSorFile(0).isChecked);
		assertEquals(1, TestApp.app().getReferenceSorFileIndex());
	}

	@Test
	public void fullScreenRestartsTheAppFullScreenAndBackLeavesIt() {
		OTDRActivity activity = TestApp.start(null);
		TestApp.menu(activity, R.id.menuViewFullScreen);

		assertTrue(TestApp.app().isFullScreen);
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(OTDRActivity.class.getName(), restart.getComponent().getClassName());
		// The restart intent is built into a new activity, the way the system would start it.
		OTDRActivity restarted = Robolectric.buildActivity(OTDRActivity.class, restart).setup().get();
		assertTrue(0 != (restarted.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN));

		// Back in full screen clears the flag and starts the activity again.
		restarted.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(TestApp.app().isFullScreen);
		assertNotNull(shadowOf(restarted).getNextStartedActivity());
	}

	@Test
	public void keepScreenOnTogglesTheWindowFlag() {
		OTDRActivity activity = TestApp.start(null);
		assertTrue(keepsScreenOn(activity));
		TestApp.menu(activity, R.id.menuViewKeepScreenOn);
		assertFalse(keepsScreenOn(activity));
		assertFalse(TestApp.app().otdrConfiguration.keepScreenOn);
		TestApp.menu(activity, R.id.menuViewKeepScreenOn);
		assertTrue(keepsScreenOn(activity));
	}

	// ---- helpers

	/** Both example traces in the app's own trace folder, which the file dialog starts in (copied there at first start). */
	private static File[] tracesFolder() throws Exception {
		File folder = new File(TestApp.app().otdrConfiguration.currentPath);
		// mkdirs covers a current path whose folder does not exist yet.
		folder.mkdirs();
		File[] traces = {new File(folder, "rfg_ab.sor"), new File(folder, "rfg_ba.sor")};
		// REPLACE_EXISTING overwrites copies that may already be there.
		Files.copy(new File(TestApp.EXAMPLE_AB).toPath(), traces[0].toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(TestApp.EXAMPLE_BA).toPath(), traces[1].toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return traces;
	}

	/** Picks the menu item and runs the FileDialog it starts, with its listing loaded. */
	private static FileDialog fileDialog(OTDRActivity activity, int menuItem) throws Exception {
		TestApp.menu(activity, menuItem);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
		// Rows are looked up only after the dialog's list adapter has been set.
		assertTrue(TestApp.waitFor(() -> null != dialog.getListAdapter()));
		TestApp.frame(dialog);
		return dialog;
	}

	/** Hands the finished FileDialog's result back to the app. */
	private static void returnResult(OTDRActivity activity, FileDialog dialog) {
		assertTrue(dialog.isFinishing());
		ShadowActivity result = shadowOf(dialog);
		// The activity gets the dialog's start intent together with the result code and data the
		// dialog set before finishing.
		shadowOf(activity).receiveResult(dialog.getIntent(), result.getResultCode(), result.getResultIntent());
		TestApp.idle();
	}

	private static View row(FileDialog dialog, String name) {
		ListView list = dialog.getListView();
		// Scrolls to the last row and lays out the list; only rows that then have child views are
		// searched, so a name off screen fails with the error below.
		list.setSelection(list.getCount() - 1);
		TestApp.frame(dialog);
		for (int i = 0; i < list.getChildCount(); ++i) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.fdrowtext)).getText().toString()))
				return row;
		}
		throw new AssertionError(name + " is not listed");
	}

	/** A tap on a view the user can see and use. */
	private static void click(View view) {
		// A hidden or disabled target fails the test here instead of being clicked anyway.
		assertTrue(view.isShown() && view.isEnabled());
		view.performClick();
		TestApp.idle();
	}

	/** A touch event with two fingers, at (x0, y0) and (x1, y1), dispatched to the view. */
	private static void touch2(View view, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		fingers[1].id = 1;
		at[0].x = x0; at[0].y = y0; at[1].x = x1; at[1].y = y1;
		long time = SystemClock.uptimeMillis();
		// Pointer ids 0 and 1, no meta or button state, precision 1, device 0, no edge flags, from
		// the touch screen.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** An x on the trace view farther from cursors 0 and 1 than a finger grabs them (30 px). */
	private static float awayFromCursors(OTDRView view, SorFile sorFile) {
		// Starts at 50 px and steps 10 px right until it is 40 px from both cursors; if no such
		// spot exists it returns at least the view's width.
		float x = 50;
		while (x < view.getWidth() && (Math.abs(cursorX(sorFile, 0) - x) < 40 || Math.abs(cursorX(sorFile, 1) - x) < 40))
			x += 10;
		return x;
	}

	private static float cursorX(SorFile sorFile, int cursor) {
		// Negative when the cursor is left of the shown part, and at least the view width when it
		// is right of it.
		return sorFile.getXStep() * (sorFile.cursor[cursor].getDataIndex() - sorFile.indexOffset);
	}

	private static boolean keepsScreenOn(Activity activity) {
		return 0 != (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
