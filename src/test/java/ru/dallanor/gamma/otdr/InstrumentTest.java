package ru.dallanor.gamma.otdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import tl1rtu.TL1RTUServer;

/**
 * The Instrument menu against the TL1 stand-in, started on a free loopback port that the test
 * types into the Connect dialog. The client works on its own thread and hands each trace to the
 * UI thread, so the tests keep the main looper running while a run goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class InstrumentTest {
	private TL1RTUServer device;
	private OTDRActivity activity;

	@Before
	public void startDevice() throws Exception {
		device = TL1RTUServer.start(0);
	}

	@After
	public void stopDevice() throws Exception {
		TestApp.app().stopTL1RTUClient();
		device.close();
	}

	/**
	 * Runs the main looper task by task (afterEachTask sees every step) until the condition holds
	 * when it is idle. Robolectric owns the sandbox's clock and Thread.sleep, so the bound counts
	 * real 2 ms pauses (about a minute).
	 */
	private static void waitFor(String what, BooleanSupplier condition, Runnable afterEachTask) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 30000; i++) {
			while (!main.isIdle()) {
				main.runOneTask();
				afterEachTask.run();
			}
			if (condition.getAsBoolean())
				return;
			LockSupport.parkNanos(2000000);
		}
		fail("timed out waiting: " + what);
	}

	private static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, () -> { });
	}

	private Dialog dialog(String tag) {
		return TestApp.dialog(activity, tag);
	}

	private <T extends DialogFragment> T shown(Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
				return type.cast(f);
		return null;
	}

	/** No "please wait" on screen: the client has worked off its queue. */
	private boolean idle(TL1RTUClient.InstrumentState state) {
		return TestApp.app().getInstrumentState() == state && null == shown(ForeverProgressDialog.class);
	}

	/** Instrument › Connect, host and port typed into the dialog, OK. */
	private void connect() throws InterruptedException {
		activity = TestApp.start(null);
		assertTrue(TestApp.connect(activity, device.getPort()));
		waitFor("connected", () -> idle(TL1RTUClient.InstrumentState.CONNECTED));
	}

	/** Instrument › Parameters, opened for the caller to change. */
	private Dialog parameters() {
		TestApp.menu(activity, R.id.menuInstrumentParameters);
		return dialog("measuringParametersDialog");
	}

	/** Picks an entry of a spinner of the parameters dialog as a tap on it does. */
	private void select(Dialog d, int spinnerId, String value) {
		Spinner spinner = d.findViewById(spinnerId);
		int position = 0;
		while (!value.equals(String.valueOf(spinner.getAdapter().getItem(position))))
			position++;
		spinner.setSelection(position);
		waitFor(value, () -> idle(TL1RTUClient.InstrumentState.CONNECTED));
	}

	/** Wizard off, then the given resolution and pulse; OK keeps them. */
	private void manualParameters(String resolution, String pulse) {
		Dialog d = parameters();
		d.findViewById(R.id.checkBoxWizardMode).performClick();
		select(d, R.id.spinnerResolution, resolution);
		select(d, R.id.spinnerPulseWidth, pulse);
		d.findViewById(R.id.buttonOkMeasuringParameters).performClick();
		TestApp.idle();
	}

	/** Picks a Start or Stop menu item; the caller runs the looper, the run being under way. */
	private void start(int itemId) {
		activity.onOptionsItemSelected(TestApp.optionsMenu(activity).findItem(itemId));
	}

	/** Messages of the alerts on screen (progress dialogs are alerts too: left out). */
	private static List<String> alerts() {
		List<String> messages = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
				messages.add(shadowOf((AlertDialog) d).getMessage().toString());
		return messages;
	}

	/** Instrument › Start (averaged) and the progress seen until the run is over. */
	private List<Integer> measureAveraged() {
		List<Integer> progress = new ArrayList<>();
		start(R.id.menuInstrumentStartAver);
		waitFor("averaged run", () -> idle(TL1RTUClient.InstrumentState.CONNECTED) && null == shown(AveragingProgressDialog.class), () -> {
			AveragingProgressDialog a = shown(AveragingProgressDialog.class);
			int value = null == a ? -1 : ((ProgressDialog) a.getDialog()).getProgress();
			if (value >= 0 && (progress.isEmpty() || progress.get(progress.size() - 1) != value))
				progress.add(value);
		});
		return progress;
	}

	/** Events › Analysis, then File › Save as, the file dialog answering with the path. */
	private void analyseAndSaveAs(File file) {
		TestApp.menu(activity, R.id.menuEventsAnalysis);
		waitFor("analysed", () -> TestApp.app().getCurrentSorFile().hasKeyEvents());
		file.delete();
		TestApp.menu(activity, R.id.menuFileSaveAs);
		Intent fileDialog = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(fileDialog, Activity.RESULT_OK,
				new Intent().putExtra("RESULT_PATH", file.getPath()));
		TestApp.idle();
	}

	/**
	 * Makes the example traces src/main/assets/sor/rfg_ab.sor (channel 0, end A) and rfg_ba.sor
	 * (channel 1, end B): wizard off, 4.08 m resolution and 100 ns pulse set in the dialog, an
	 * averaged run with its progress counting up, analysis, Save as. -DsorOut=dir keeps them.
	 */
	@Test
	public void averagedMeasurementOnEachChannelIsAnalysedAndSaved() throws Exception {
		connect();
		manualParameters("4.08", "100");
		File dir = new File(System.getProperty("sorOut", "target"));
		dir.mkdirs();
		OTDRApp app = TestApp.app();
		String[] names = {"rfg_ab.sor", "rfg_ba.sor"};
		for (int channel = 0; channel < 2; channel++) {
			select(parameters(), R.id.spinnerOpticalChannel, String.valueOf(channel));
			dialog("measuringParametersDialog").findViewById(R.id.buttonOkMeasuringParameters).performClick();
			List<Integer> progress = measureAveraged();
			assertTrue(progress.toString(), progress.size() >= 2 && 0 == progress.get(0));
			for (int i = 1; i < progress.size(); i++)
				assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
			SorFile trace = app.getCurrentSorFile();
			assertEquals(channel, trace.svpReferenceParams.opticalChannelIndex);
			assertEquals(100, trace.fxdParams.pulseWidthsUsed[0]);
			assertEquals(4.08, trace.recalcDistance(10, 11) * 1000, 0.01);

			File file = new File(dir, names[channel]);
			analyseAndSaveAs(file);
			int events = trace.numberOfKeyEvents(); // front, 2 splices, 2 connectors, end
			assertTrue(String.valueOf(events), events >= 5);
			app.setCurrentSorFileIndex(1);
			assertTrue(app.openSorFile(file.getAbsolutePath(), false));
			assertEquals(events, app.getSorFile(1).numberOfKeyEvents());
			app.setCurrentSorFileIndex(0);
		}
	}

	@Test
	public void connectsThroughTheDialogShowsTheInstrumentAndDisconnects() {
		device.setPower(9);
		activity = TestApp.start(null);
		TestApp.menu(activity, R.id.menuInstrumentConnect);
		Dialog d = dialog("connectDialog");
		EditText host = d.findViewById(R.id.editInstrumentIPAddress);
		EditText port = d.findViewById(R.id.editInstrumentPort);
		host.setText("127.0.0.1");
		port.setText("1");
		d.findViewById(R.id.buttonDefaultConnect).performClick();
		assertEquals(ConnectionParameters.DEFAULT_HOST, host.getText().toString());
		assertEquals(String.valueOf(ConnectionParameters.DEFAULT_PORT), port.getText().toString());
		host.setText("127.0.0.1");
		port.setText(String.valueOf(device.getPort()));
		d.findViewById(R.id.buttonOkConnect).performClick();
		waitFor("connected", () -> idle(TL1RTUClient.InstrumentState.CONNECTED));

		OTDRApp app = TestApp.app();
		assertEquals("127.0.0.1", app.getInstrumentHostList()[0]);
		app.setInstrumentHost("");
		app.loadConnectionParameters(); // the host and port are kept in the app's file
		assertEquals("127.0.0.1", app.getInstrumentHost());
		assertEquals(String.valueOf(device.getPort()), app.getInstrumentPort());

		TestApp.menu(activity, R.id.menuInstrumentInfo);
		Dialog info = dialog("instrumentInfoDialogFragment");
		String[] expected = {TL1RTUServer.SID, "SN-000001", "9", "1.0.0", "TL1 1.0", "16.01.01"};
		int[] fields = {R.id.editModuleID, R.id.editSerialNumber, R.id.editPower, R.id.editSoftVer,
				R.id.editProtVer, R.id.editProtRev};
		for (int i = 0; i < fields.length; i++)
			assertEquals(expected[i], ((EditText) info.findViewById(fields[i])).getText().toString());

		TestApp.menu(activity, R.id.menuInstrumentDisconnect);
		assertEquals(TL1RTUClient.InstrumentState.DISCONNECTED, app.getInstrumentState());
		assertTrue(TestApp.optionsMenu(activity).findItem(R.id.menuInstrumentConnect).isEnabled());
	}

	@Test
	public void liveMeasurementUpdatesTheTraceUntilStop() throws Exception {
		connect();
		Dialog d = parameters();
		d.findViewById(R.id.checkBoxWizardMode).performClick();
		d.findViewById(R.id.buttonOkMeasuringParameters).performClick();
		start(R.id.menuInstrumentStartLive);
		SorFile trace = TestApp.app().getCurrentSorFile();
		Set<Object> frames = Collections.newSetFromMap(new IdentityHashMap<>());
		Runnable frame = () -> { if (trace.isDataPtsPresent) frames.add(trace.dataPts.data); };
		waitFor("live frames", () -> frames.size() >= 3, frame);
		assertEquals(TL1RTUClient.InstrumentState.MEASURING, TestApp.app().getInstrumentState());

		start(R.id.menuInstrumentStop);
		int[] polls = {0};
		waitFor("stopped", () -> idle(TL1RTUClient.InstrumentState.CONNECTED) && ++polls[0] > 100, frame);
		int count = frames.size(); // the stop brings one or two last frames
		waitFor("a while", () -> ++polls[0] > 200, frame);
		assertEquals(count, frames.size());
	}

	@Test
	public void wizardPicksTheRangeFromTheFibre() throws Exception {
		connect();
		start(R.id.menuInstrumentStartAver);
		SorFile trace = TestApp.app().getCurrentSorFile();
		waitFor("wizard run", () -> idle(TL1RTUClient.InstrumentState.CONNECTED) && trace.hasKeyEvents()
				&& null == shown(AveragingProgressDialog.class));
		// the fibre is 12 km long: the first range above twice that
		assertEquals("40", TestApp.app().getOTDRModuleParameters().lMax);
		assertEquals(40, trace.fxdParams.acquisitionRangeKm(), 0.5);
		assertEquals(12, trace.recalcDistance(trace.getTimeIndex(
				trace.keyEvents.events[trace.numberOfKeyEvents() - 1].eventPropagationTime)), 0.05);
		assertEquals(List.of(), alerts());
	}

	@Test
	public void twoTickedWavelengthsMeasureIntoTwoSlots() throws Exception {
		connect();
		Dialog d = parameters();
		d.findViewById(R.id.checkBoxWizardMode).performClick();
		d.findViewById(R.id.checkBoxMultiWaveMeasurement).performClick(); // ticks 1310 and 1550
		d.findViewById(R.id.buttonOkMeasuringParameters).performClick();
		start(R.id.menuInstrumentStartAver);
		OTDRApp app = TestApp.app();
		waitFor("second wavelength", () -> app.getSorFile(1).isDataPtsPresent
				&& idle(TL1RTUClient.InstrumentState.CONNECTED) && null == shown(AveragingProgressDialog.class));
		assertEquals(1310, app.getSorFile(0).genParams.nominalWaveLength);
		assertEquals(1550, app.getSorFile(1).genParams.nominalWaveLength);
	}

	/** The client's loop reads and takes its commands under the lock that the UI thread's setters hold. */
	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void theCommandQueueIsUsedOnlyUnderTheClientsLock() throws Exception {
		connect();
		TL1RTUClient client = (TL1RTUClient) Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof TL1RTUClient && t.isAlive()).findFirst().get();
		boolean[] unlocked = {false};
		synchronized (client) {
			client.commandQueue = new LinkedList(client.commandQueue) {
				@Override public boolean isEmpty() { unlocked[0] |= !Thread.holdsLock(client); return super.isEmpty(); }
				@Override public Object removeFirst() { unlocked[0] |= !Thread.holdsLock(client); return super.removeFirst(); }
			};
			TestApp.app().setISLP("ON");
		}
		waitFor("sent", () -> client.commandQueue.size() == 0 && idle(TL1RTUClient.InstrumentState.CONNECTED));
		assertFalse(unlocked[0]);
	}

	@Test
	public void startOnALiveFibreIsDeniedWithAnAlert() throws Exception {
		device.setLiveFibre(true);
		connect();
		start(R.id.menuInstrumentStartAver);
		waitFor("alert", () -> !alerts().isEmpty());
		assertEquals(List.of(activity.getString(R.string.LIVE_FIBER_ERROR_STRING)), alerts());
		// the connection stays, ready for another start
		waitFor("connected", () -> idle(TL1RTUClient.InstrumentState.CONNECTED));
		assertTrue(TestApp.optionsMenu(activity).findItem(R.id.menuInstrumentStartAver).isEnabled());
	}
}
