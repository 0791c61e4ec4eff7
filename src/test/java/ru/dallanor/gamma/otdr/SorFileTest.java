package ru.dallanor.gamma.otdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * SorFile on the example trace (measured from the TL1 stand-in: 12 km of fibre from end A, events
 * at 1.2, 3.5, 6.85 and 9.1 km, those at 3.5 and 9.1 km and the far end reflective): reading and
 * writing, distances, the launch pulse, auto analysis, deleting events and the trace quality.
 */
@RunWith(RobolectricTestRunner.class)
public class SorFileTest {
	private OTDRActivity activity;

	/** Opens the example trace in the app and returns it as the app holds it. */
	private SorFile openTrace() throws Exception {
		activity = TestApp.startWithTrace();
		SorFile sorFile = TestApp.app().getSorFile(TestApp.app().getReferenceSorFileIndex());
		assertTrue(sorFile.isDataPtsPresent);
		return sorFile;
	}

	private static File cacheFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	/** Reads a .sor file as the app opens one: load, check sum, extract. */
	private static SorFile load(File file) {
		SorFile sorFile = new SorFile();
		assertTrue(sorFile.loadSorFileBuffer(file.getPath(), false) > 0);
		assertTrue(sorFile.verifyCheckSum(true));
		assertTrue(sorFile.extractSorFile());
		return sorFile;
	}

	@Test
	public void savesBytesThatLoadAgainWithTheSameTraceAndRejectsACorruptedOne() throws Exception {
		SorFile sorFile = openTrace();
		File saved = cacheFile("saved.sor");
		sorFile.saveSorFileBuffer(saved);

		SorFile again = load(saved);
		assertArrayEquals(sorFile.dataPts.data, again.dataPts.data);
		assertArrayEquals(sorFile.dataPts.scaledData, again.dataPts.scaledData, 0f);
		assertArrayEquals(sorFile.fxdParams.dataSpacing, again.fxdParams.dataSpacing);
		assertEquals(sorFile.numberOfKeyEvents(), again.numberOfKeyEvents());
		for (int i = 0; i < sorFile.numberOfKeyEvents(); i++) {
			assertEquals(sorFile.getKeyEvent(i).eventPropagationTime, again.getKeyEvent(i).eventPropagationTime);
			assertArrayEquals(sorFile.getKeyEvent(i).eventCode, again.getKeyEvent(i).eventCode);
		}

		byte[] bytes = Files.readAllBytes(saved.toPath());
		assertTrue(new SorFile().createFromBuffer(bytes, false));
		bytes[bytes.length / 2] ^= 0x10;
		assertFalse("a changed byte fails the check sum", new SorFile().createFromBuffer(bytes, false));
	}

	@Test
	public void distancesOfIndicesAndEventsAreInKm() throws Exception {
		SorFile sorFile = openTrace();
		// one sample: the one-way time between points times the speed of light in the fibre
		double spacingKm = sorFile.fxdParams.dataSpacing[0] * 1e-14 * 299792.458 / (sorFile.fxdParams.groupIndex * 1e-5);
		assertEquals(0.0, sorFile.recalcDistance(sorFile.positiveDistanceIndex), 0.0);
		assertEquals(spacingKm, sorFile.recalcDistance(100, 101), 1e-9);
		assertEquals(5.0, sorFile.recalcDistance(sorFile.getDistanceIndex(5.0)), spacingKm);

		// the fibre of the stand-in ends at 12 km
		SorFile.KeyEventsItem end = sorFile.getKeyEvent(sorFile.numberOfKeyEvents() - 1);
		assertTrue(sorFile.hasEndOfFiberEvent());
		assertEquals(12.0, sorFile.recalcDistance(end), 0.05);
		assertEquals(sorFile.recalcDistance(end), sorFile.getEndOFiberDistance(), 0.0);

		// the texts shown with " km", " m" and " cm": 4 digits for km at this spacing
		assertEquals("12.3457", sorFile.distanceKmString(12.345678));
		assertEquals("12.3", sorFile.distanceMString(0.0123456));
		assertEquals("12", sorFile.distanceCmString(0.00012345));
	}

	@Test
	public void aMarkerUpToTheEndOfThePulseDeadZoneMeasuresTheConnector() throws Exception {
		SorFile sorFile = openTrace();
		int deadZoneEnd = sorFile.getIndexAfterPulse(true);
		int events = sorFile.numberOfKeyEvents();
		TestApp.menu(activity, R.id.menuModeMarker);
		sorFile.cursor[0].setDataIndex(deadZoneEnd);
		TestApp.menu(activity, R.id.menuEventsFix);
		assertEquals(events, sorFile.numberOfKeyEvents());
		assertEquals("connector", sorFile.getKeyEvent(0).comment);
		assertEquals(Math.round(sorFile.getIndexTime(deadZoneEnd)), sorFile.getKeyEvent(0).markerLocations[1]);

		// there the trace is back on the backscatter line
		SorFile.LSALineParameters line = sorFile.getLSALine(deadZoneEnd, deadZoneEnd + 200);
		assertEquals(line.getY(deadZoneEnd), sorFile.dataPts.scaledData[deadZoneEnd], 0.2);
		assertEquals(deadZoneEnd, sorFile.getIndexAfterPulse());
	}

	@Test
	public void autoAnalysisFindsTheEventsAndTheyAreDeletedBetweenCursorsInEitherOrder() throws Exception {
		SorFile sorFile = openTrace();
		sorFile.fxdParams.reflectanceThreshold = 65000; // -65 dB
		sorFile.fxdParams.lossThreshold = 50; // 0.05 dB
		sorFile.keyEvents.deleteAllKeyEvents(); // the example comes analysed
		assertTrue(TestApp.analyse(activity));

		double[] expectedKm = {0, 1.2, 3.5, 6.85, 9.1, 12.0};
		assertEquals(expectedKm.length, sorFile.numberOfKeyEvents());
		for (int i = 0; i < expectedKm.length; i++)
			assertEquals("event " + i, expectedKm[i], sorFile.recalcDistance(sorFile.getKeyEvent(i)), 0.1);
		assertEquals('1', sorFile.getKeyEvent(2).eventCode[0]); // reflective
		assertEquals('0', sorFile.getKeyEvent(3).eventCode[0]);
		assertEquals('E', sorFile.getKeyEvent(5).eventCode[1]); // end of fibre

		// cursor A right of cursor B: the events at 3.5 and 6.85 km go
		sorFile.cursor[0].setDataIndex(sorFile.getDistanceIndex(7.5));
		sorFile.cursor[1].setDataIndex(sorFile.getDistanceIndex(3.0));
		TestApp.menu(activity, R.id.menuEventsDelete);
		assertEquals(4, sorFile.numberOfKeyEvents());
		assertEquals(9.1, sorFile.recalcDistance(sorFile.getKeyEvent(2)), 0.1);

		// in order, around the far end: no end of fibre is left
		sorFile.cursor[0].setDataIndex(sorFile.getDistanceIndex(11.0));
		sorFile.cursor[1].setDataIndex(sorFile.dataPts.numberOfDataPoints - 1);
		TestApp.menu(activity, R.id.menuEventsDelete);
		assertEquals(3, sorFile.numberOfKeyEvents());
		assertNull(sorFile.getEndOFiberDistance());
	}

	@Test
	public void traceQualityIsGoodOnTheFibreAndBadOnNoiseWithoutFibre() throws Exception {
		SorFile sorFile = openTrace();
		assertEquals(SorFile.TraceQuality.TQ_Good, sorFile.checkTraceQuality());

		// the same acquisition with nothing connected: noise at the bottom of the scale, no events
		Random random = new Random(7);
		for (int i = 0; i < sorFile.dataPts.numberOfDataPoints; i++)
			sorFile.dataPts.data[i] = 60000 + random.nextInt(3000);
		sorFile.keyEvents.deleteAllKeyEvents();
		File noise = cacheFile("noise.sor");
		sorFile.saveSorFileBuffer(noise);

		SorFile noTrace = load(noise);
		assertEquals(SorFile.TraceQuality.TQ_Bad, noTrace.checkTraceQuality());
		assertNull(noTrace.getEndOFiberDistance());
	}

	@Test
	public void theLaunchPulseEndsPastADipOfTheReceiverAfterIt() throws Exception {
		SorFile sorFile = openTrace();
		int deadZoneEnd = sorFile.getIndexAfterPulse(true);
		// the receiver recovers from the pulse: 1 dB under the backscatter for 4 points
		for (int i = deadZoneEnd; i < deadZoneEnd + 4; i++)
			sorFile.dataPts.data[i] += 1000;
		File dip = cacheFile("dip.sor");
		sorFile.saveSorFileBuffer(dip);

		SorFile dipped = load(dip);
		int afterPulse = dipped.getIndexAfterPulse();
		assertTrue(afterPulse >= deadZoneEnd + 4);
		SorFile.LSALineParameters line = dipped.getLSALine(afterPulse, afterPulse + 200);
		assertEquals(line.getY(afterPulse), dipped.dataPts.scaledData[afterPulse], 0.2);
	}

	@Test
	public void theSmartMarkerFixesANonReflectiveEventAtItsStep() throws Exception {
		SorFile sorFile = openTrace();
		sorFile.keyEvents.deleteAllKeyEvents();
		TestApp.menu(activity, R.id.menuModeMarker);
		for (double km : new double[] {1.2, 6.85}) {
			sorFile.cursor[0].setDataIndex(sorFile.getDistanceIndex(km));
			TestApp.menu(activity, R.id.menuEventsFix);
			// the stand-in's splice lies there: the event is within a point (4 m) of it
			assertTrue("event at " + km, java.util.Arrays.stream(sorFile.keyEvents.events).anyMatch(
					e -> Math.abs(sorFile.recalcDistance(e) - km) < 0.005));
		}
	}

	@Test
	public void theMedianFiltersTakeTheMiddleOfAWindowAroundEachPoint() throws Exception {
		SorFile sorFile = openTrace();
		float[] trace = sorFile.dataPts.scaledData.clone();
		int size = Math.max(3, sorFile.getIndexAfterPulse(true) / 3) | 1;
		float[] filtered = sorFile.doMedian(trace.clone());
		sorFile.doMedian();
		for (int i = 100; i < trace.length - size; i += 97) {
			float[] window = java.util.Arrays.copyOfRange(trace, i - size / 2, i + size / 2 + 1);
			java.util.Arrays.sort(window);
			assertEquals("point " + i, window[size / 2], filtered[i], 0f);
			assertEquals("point " + i, window[size / 2], sorFile.dataPts.scaledData[i], 0f);
		}
	}

	@Test
	public void noiseValuesOfARangeAreTheSameWhenTakenAgain() throws Exception {
		SorFile sorFile = openTrace();
		SorFile.Noise noise = sorFile.new Noise();
		int from = sorFile.getDistanceIndex(2.0);
		noise.recalcNoiseValues(from, from + 100);
		float averData = noise.averData, averDeltaSample = noise.averDeltaSample, averNoiseAmpl = noise.averNoiseAmpl;
		noise.recalcNoiseValues(from, from + 100);
		assertEquals(averData, noise.averData, 1e-4f);
		assertEquals(averDeltaSample, noise.averDeltaSample, 1e-6f);
		assertEquals(averNoiseAmpl, noise.averNoiseAmpl, 1e-6f);
	}
}
