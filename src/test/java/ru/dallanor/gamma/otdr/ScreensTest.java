/*
 * Each test drives OTDRActivity through TestApp's menu helper and checks that the screen the item
 * opens shows its key views. Dialogs are found by their fragment tag through the dialog helper,
 * which first requires the item to be enabled. Activities are started by the activity helper from
 * the intent the menu item queued. The instrument test runs a local TL1RTUServer and keeps it in
 * device, so that stopDevice, run after every test, can shut it down.
 */
package ru.dallanor.gamma.otdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import tl1rtu.TL1RTUServer;

/** Every screen opens from its menu item: the main window, the dialogs, the activities. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Only the instrument test sets this; it stays null elsewhere, and stopDevice then does
	 * nothing.
	 */
	private TL1RTUServer device;

	@After
	public void stopDevice() throws Exception {
		// The app's client is stopped before the server socket is closed.
		if (null != device) {
			TestApp.app().stopTL1RTUClient();
			device.close();
		}
	}

	/** Picks the menu item, which must be enabled, and returns the dialog it shows with its key views. */
	private static Dialog dialog(OTDRActivity activity, int menuId, String tag, int... keyViews) {
		// optionsMenu runs onPrepareOptionsMenu, so this sees the enabled state the app gives the
		// item for its current state, such as whether a trace is open.
		assertTrue(TestApp.optionsMenu(activity).findItem(menuId).isEnabled());
		TestApp.menu(activity, menuId);
		Dialog dialog = TestApp.dialog(activity, tag);
		assertTrue(tag, dialog.isShowing());
		// isShown is true only when the view and all its ancestors are visible, so a key view
		// hidden inside the dialog fails here.
		for (int id : keyViews)
			assertTrue(tag + " " + activity.getResources().getResourceEntryName(id), dialog.findViewById(id).isShown());
		return dialog;
	}

	/** Picks the menu item and starts the activity it asks for, as the system does. */
	private static <T extends Activity> T activity(OTDRActivity activity, int menuId, Class<T> type) {
		TestApp.menu(activity, menuId);
		// The intent is taken from the shadow's queue of started activities, so it must be the one
		// this menu item just started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the lifecycle through resume, so the views exist and are laid out when the
		// activity is returned.
		T started = Robolectric.buildActivity(type, intent).setup().get();
		TestApp.idle();
		return started;
	}

	@Test
	public void theMainWindowHasAllItsViews() throws Exception {
		// startWithTrace opens a cache copy of the example trace, so menu items that need a trace
		// are enabled.
		OTDRActivity activity = TestApp.startWithTrace();
		assertTrue(activity.findViewById(R.id.otdrview) instanceof OTDRView);
		assertTrue(activity.findViewById(R.id.verticalscale) instanceof OTDRScale);
		assertTrue(activity.findViewById(R.id.horizontalscale) instanceof OTDRScale);
		assertTrue(activity.findViewById(R.id.otdrmap) instanceof OTDRMap);
		int[] shown = {R.id.otdrview, R.id.verticalscale, R.id.horizontalscale, R.id.textViewKm, R.id.textViewDb,
				R.id.textViewDbPerKm, R.id.textViewKmCaption, R.id.textViewDbCaption, R.id.textViewDbPerKmCaption};
		for (int id : shown)
			assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.map));
		// The two table headers must hold exactly 8 and 11 child views; adding or removing a view
		// in either header layout changes these counts.
		assertEquals(8, ((LinearLayout) activity.findViewById(R.id.layoutEventsTableHeader)).getChildCount());
		assertEquals(11, ((LinearLayout) activity.findViewById(R.id.layoutEvents2WTableHeader)).getChildCount());

		// The events table list and its buttons are checked only after this item opens the table.
		TestApp.menu(activity, R.id.menuEventsTable);
		int[] table = {R.id.listViewEvents, R.id.layoutEventsTableHeader, R.id.buttonDeleteEvent,
				R.id.buttonShowMarkers, R.id.buttonMoveEvent, R.id.buttonCancelMoveEvent};
		for (int id : table)
			assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
	}

	@Test
	public void eachDialogOpensFromItsMenuItem() throws Exception {
		OTDRActivity activity = TestApp.startWithTrace();
		dialog(activity, R.id.menuViewTraceList, "traceListDialog", R.id.listViewTraces, R.id.tlButtonClose);
		dialog(activity, R.id.menuFileReport, "reportDialog", R.id.reportDialogSpinnerType,
				R.id.reportDialogCheckBoxAppendPdf, R.id.reportDialogButtonGenerate, R.id.reportDialogButtonCancel);
		Dialog ri = dialog(activity, R.id.menuModeRI, "specifyRIDIalog", R.id.editSpecifyRI_n,
				R.id.buttonPlusSpecifyRI, R.id.buttonOkSpecifyRI);
		// The field must hold a value that starts with 1.4.
		assertTrue(((EditText) ri.findViewById(R.id.editSpecifyRI_n)).getText().toString().startsWith("1.4"));
		Dialog analysis = dialog(activity, R.id.menuEventsAnalysisParameters, "AnalysisParametersDialog",
				R.id.editLossThreshold, R.id.editReflectanceThreshold, R.id.editEndOfFiberThreshold,
				R.id.buttonOkAnalysisParameters);
		assertTrue(((EditText) analysis.findViewById(R.id.editLossThreshold)).length() > 0);
		dialog(activity, R.id.menuInstrumentConnect, "connectDialog", R.id.editInstrumentIPAddress,
				R.id.editInstrumentPort, R.id.buttonOkConnect);

		FileDialog files = activity(activity, R.id.menuFileOpen, FileDialog.class);
		assertTrue(files.findViewById(android.R.id.list).isShown());
		// The file dialog's path text must end with the app's cache folder, where the test trace
		// was copied.
		assertTrue(((TextView) files.findViewById(R.id.path)).getText().toString().endsWith(TestApp.app().getCacheDir().getPath()));
	}

	@Test
	public void theAboutBoxShowsTheVersion() throws Exception {
		// Null sorPath launches the app with no trace opened.
		OTDRActivity activity = TestApp.start(null);
		TestApp.menu(activity, R.id.menuFileAbout);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The message must begin with the app name, ": v1.053" and a newline, so this expected
		// text has to change with the version.
		assertTrue(about.getMessage().toString(), about.getMessage().toString().startsWith(
				activity.getString(R.string.app_name) + ": v1.053\n"));
	}

	@Test
	public void helpLoadsTheHelpPage() throws Exception {
		HelpDialog help = activity(TestApp.start(null), R.id.menuFileHelp, HelpDialog.class);
		WebView page = help.findViewById(R.id.webView1);
		// The shadow records the last URL the WebView was asked to load; the asset itself is then
		// checked to be non-empty.
		assertEquals("file:///android_asset/help.htm", shadowOf(page).getLastLoadedUrl());
		assertTrue(help.getAssets().open("help.htm").available() > 0);
	}

	@Test
	public void traceInformationShowsTheTraceAndKeepsDescriptionEditsInTheSavedFile() throws Exception {
		OTDRActivity main = TestApp.startWithTrace();
		SorFile trace = TestApp.app().getSorFile(TestApp.app().getReferenceSorFileIndex());
		TraceInformationActivity info = activity(main, R.id.menuFileInformation, TraceInformationActivity.class);
		TabHost tabs = info.findViewById(android.R.id.tabhost);

		tabs.setCurrentTab(1);
		// Idling after each tab switch lets the tab's content settle before its fields are read.
		TestApp.idle();
		assertEquals(trace.supParams.supplierName, text(info, R.id.editTraceInfoInstrumentSupplierName));
		assertEquals(trace.supParams.otdrMainFrameID, text(info, R.id.editTraceInfoInstrumentMainframeID));
		tabs.setCurrentTab(2);
		TestApp.idle();
		assertTrue(text(info, R.id.editTraceInfoParametersWL).endsWith(String.valueOf((int) trace.genParams.nominalWaveLength)));
		// groupIndex is stored scaled by 100000: 146800 becomes 1.468 and is shown as "1.46800".
		assertEquals(String.format("%.5f", trace.fxdParams.groupIndex / 100000.0f), text(info, R.id.editTraceInfoParametersRI));
		tabs.setCurrentTab(0);
		TestApp.idle();
		assertEquals(trace.genParams.cableID, text(info, R.id.editTraceInfoCableID));
		assertEquals(3, ((Spinner) info.findViewById(R.id.spinnerTraceInfoCondition)).getCount());

		((EditText) info.findViewById(R.id.editTraceInfoCableID)).setText("CABLE-17");
		((EditText) info.findViewById(R.id.editTraceInfoComment)).setText("after repair");
		tabs.setCurrentTab(1); // OK from another tab keeps the edits too
		TestApp.idle();
		info.findViewById(R.id.buttonOkTraceInfo).performClick();
		// OK finishes the activity and writes the edits into the SorFile the app holds.
		assertTrue(info.isFinishing());
		assertEquals("CABLE-17", trace.genParams.cableID);

		// Save writes to trace.getFilePath, the cache copy, which is read back into a new SorFile
		// to prove both edits reached the file.
		TestApp.menu(main, R.id.menuFileSave);
		SorFile saved = new SorFile();
		saved.loadSorFileBuffer(trace.getFilePath(), false);
		// extractSorFile returns false when the buffer cannot be parsed.
		assertTrue(saved.extractSorFile());
		assertEquals("CABLE-17", saved.genParams.cableID);
		assertEquals("after repair", saved.genParams.comment);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void instrumentDialogsOpenAndTheMultiWaveSpinnerTicksSeveralWavelengths() throws Exception {
		// Port 0 lets the system pick a free port; getPort then gives the real one to connect to.
		device = TL1RTUServer.start(0);
		OTDRActivity activity = TestApp.start(null);
		assertTrue(TestApp.connect(activity, device.getPort()));
		Dialog info = dialog(activity, R.id.menuInstrumentInfo, "instrumentInfoDialogFragment", R.id.editModuleID,
				R.id.editSerialNumber, R.id.editPower, R.id.editSoftVer);
		assertTrue(((EditText) info.findViewById(R.id.editModuleID)).length() > 0);
		// Dismissed so that it does not stay over the parameters dialog picked next.
		info.dismiss();
		Dialog dialog = dialog(activity, R.id.menuInstrumentParameters, "measuringParametersDialog",
				R.id.checkBoxMultiWaveMeasurement, R.id.spinnerFiberTypeWaveLength, R.id.spinnerRange,
				R.id.spinnerPulseWidth, R.id.buttonOkMeasuringParameters);
		OTDRModuleParameters parameters = TestApp.app().getOTDRModuleParameters();
		// The connected module offers three wavelengths, with none ticked at first.
		assertEquals("[1310, 1550, 1625]", Arrays.toString(parameters.wLList));
		assertEquals("[false, false, false]", Arrays.toString(parameters.wLCheckList));
		// Multi-wave ticks 1310 and 1550 when fewer than two are ticked; the list shows them.
		dialog.findViewById(R.id.checkBoxMultiWaveMeasurement).performClick();
		Spinner wavelengths = dialog.findViewById(R.id.spinnerFiberTypeWaveLength);
		assertTrue(box(wavelengths, 0).isChecked() && box(wavelengths, 1).isChecked() && !box(wavelengths, 2).isChecked());

		View ok = dialog.findViewById(R.id.buttonOkMeasuringParameters);
		// Unticking 1550 leaves only 1310 ticked, and with fewer than two ticked OK is disabled.
		box(wavelengths, 1).performClick();
		assertFalse(ok.isEnabled());
		// Ticking 1625 makes two again, so OK is enabled and the saved list becomes [true, false,
		// true].
		box(wavelengths, 2).performClick();
		assertTrue(ok.isEnabled());
		ok.performClick();
		TestApp.idle();
		assertEquals("[true, false, true]", Arrays.toString(parameters.wLCheckList));
		// OK also stores multi-wave mode in the app's preferred module parameters.
		assertTrue(TestApp.app().otdrConfiguration.prefferedOTDRModuleParameters.isMultiwavelengthMeasurement());
	}

	/** The check box of item i in the spinner's drop-down list. */
	private static CheckBox box(Spinner spinner, int i) {
		// Null as the convert view asks the adapter for the row at i without reusing an existing
		// view.
		return spinner.getAdapter().getDropDownView(i, null, spinner).findViewById(R.id.checkbox);
	}
}
