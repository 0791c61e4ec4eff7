package ru.dallanor.gamma.otdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Google map pane (menu Events > Google map): the reference trace's route and numbered event
 * markers, setting an event's GPS position by a confirmed map tap or marker drag, selecting an
 * event by its marker, and centring the map on the device's last known location.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleMapTest {

	/** Starts the app with the example trace and turns the events table and the map pane on. */
	private static OTDRActivity startWithMapShown() throws Exception {
		OTDRActivity activity = TestApp.startWithTrace();
		if (!TestApp.optionsMenu(activity).findItem(R.id.menuEventsTable).isChecked())
			TestApp.menu(activity, R.id.menuEventsTable);
		if (!TestApp.optionsMenu(activity).findItem(R.id.menuEventsGoogleMaps).isChecked())
			TestApp.menu(activity, R.id.menuEventsGoogleMaps);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutGoogleMap).getVisibility());
		return activity;
	}

	private static View mapView(OTDRActivity activity) {
		View view = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		return view;
	}

	private static SorFile trace() {
		return TestApp.app().getSorFile(TestApp.app().getReferenceSorFileIndex());
	}

	/** Clicks the number cell of the events table row of the given event index, as a user does. */
	private static void selectEventInTable(OTDRActivity activity, int index) {
		ListView list = activity.findViewById(R.id.listViewEvents);
		View row = list.getChildAt(index - list.getFirstVisiblePosition());
		row.findViewById(R.id.editTextEventNumber).performClick();
		TestApp.idle();
		assertEquals(index, trace().currentEventIndex);
	}

	private static void tap(View view, float x, float y) {
		TestApp.touch(view, MotionEvent.ACTION_DOWN, x, y);
		TestApp.touch(view, MotionEvent.ACTION_UP, x, y);
		TestApp.idle();
	}

	/** Answers the latest confirmation with its positive button and returns its message. */
	private static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		return message;
	}

	/**
	 * Gives the events of the given indexes GPS positions by confirmed taps dx px right of the
	 * map's centre. Each placed event's marker centres the map, so each lies dx px east of the last.
	 */
	private static void placeEvents(OTDRActivity activity, View map, float dx, int... indexes) {
		for (int index: indexes) {
			selectEventInTable(activity, index);
			tap(map, map.getWidth() / 2f + dx, map.getHeight() / 2f);
			confirm();
		}
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void confirmedMapTapSetsTheEventsPositionShowsTheRouteAndIsSaved() throws Exception {
		OTDRActivity activity = startWithMapShown();
		View map = mapView(activity);
		SorFile sorFile = trace();
		assertFalse(sorFile.hasLandmarks());

		placeEvents(activity, map, 120, 0, 1);

		// both events have landmarks, in order, and the second lies east of the first
		SorFile.Landmark first = sorFile.lnkParams.getLandmark(sorFile.keyEvents.events[0]);
		SorFile.Landmark second = sorFile.lnkParams.getLandmark(sorFile.keyEvents.events[1]);
		assertNotNull(first);
		assertNotNull(second);
		assertEquals(sorFile.lnkParams.getLatitude(first), sorFile.lnkParams.getLatitude(second), 1e-4);
		assertTrue(sorFile.lnkParams.getLongitude(second) > sorFile.lnkParams.getLongitude(first));

		// the route between them and the numbered marker of the first are drawn in the trace colour
		int colour = OTDRView.COLOR_RFG[TestApp.app().getReferenceSorFileIndex()];
		Bitmap picture = draw(map);
		int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
		assertEquals(colour, picture.getPixel(cx - 60, cy));
		assertEquals(colour, picture.getPixel(cx - 120 - 20, cy - 20));

		// File > Save writes the landmarks into the .sor file
		TestApp.menu(activity, R.id.menuFileSave);
		SorFile saved = new SorFile();
		assertTrue(saved.loadSorFileBuffer(sorFile.getFilePath(), false) > 0 && saved.extractSorFile());
		SorFile.Landmark savedSecond = saved.lnkParams.getLandmark(saved.keyEvents.events[1]);
		assertNotNull(savedSecond);
		assertEquals(sorFile.lnkParams.getLongitude(second), saved.lnkParams.getLongitude(savedSecond), 1e-6);
	}

	@Test
	public void landmarkNumbersOfTheEventsFollowALandmarkPlacedBeforeOrDeleted() throws Exception {
		OTDRActivity activity = startWithMapShown();
		SorFile sorFile = trace();
		placeEvents(activity, mapView(activity), 120, 1, 0);	// the first event's landmark goes before
		assertEquals(2, sorFile.lnkParams.getLandmark(sorFile.keyEvents.events[1]).landmarkNumber);
		assertEquals(2, sorFile.keyEvents.events[1].getLandmarkNumber());

		selectEventInTable(activity, 0);
		activity.findViewById(R.id.buttonDeleteEvent).performClick();
		assertEquals(1, sorFile.keyEvents.events[0].getLandmarkNumber());

		sorFile.lnkParams.deleteLandmark(sorFile.keyEvents.events[0]);	// bound to event number 1
		assertEquals(-1, sorFile.keyEvents.events[0].getLandmarkNumber());
	}

	@Test
	public void tapOnANumberedMarkerSelectsItsEvent() throws Exception {
		OTDRActivity activity = startWithMapShown();
		View map = mapView(activity);
		// only the second event gets a position; its marker stays at the centre
		placeEvents(activity, map, 0, 1);
		selectEventInTable(activity, 0);

		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);

		assertEquals(1, trace().currentEventIndex);
	}

	@Test
	public void draggingTheCurrentEventsMarkerMovesItsLandmark() throws Exception {
		OTDRActivity activity = startWithMapShown();
		View map = mapView(activity);
		placeEvents(activity, map, 0, 1);
		SorFile sorFile = trace();
		SorFile.Landmark landmark = sorFile.lnkParams.getLandmark(sorFile.keyEvents.events[1]);
		double latitude = sorFile.lnkParams.getLatitude(landmark);
		double longitude = sorFile.lnkParams.getLongitude(landmark);

		// the marker sits at the centre; drag it 50 px right and 30 px down
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		TestApp.touch(map, MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 5; ++step)
			TestApp.touch(map, MotionEvent.ACTION_MOVE, x + 10 * step, y + 6 * step);
		TestApp.touch(map, MotionEvent.ACTION_UP, x + 50, y + 30);
		TestApp.idle();
		confirm();

		landmark = sorFile.lnkParams.getLandmark(sorFile.keyEvents.events[1]);
		assertTrue(sorFile.lnkParams.getLongitude(landmark) > longitude);
		assertTrue(sorFile.lnkParams.getLatitude(landmark) < latitude);
	}

	@Test
	public void analysisPlacesEachEventAtItsDistanceAlongTheRoute() throws Exception {
		OTDRActivity activity = TestApp.startWithTrace();
		SorFile sorFile = trace();
		// landmarks tied to no event, A-B-C north along a meridian, 5000 m then 3000 m: the events
		// at 9.1 and 12 km lie past C, the last placed beyond the one before it
		double metresPerDegree = Math.PI * 6.371E06 / 180;
		for (double metres : new double[] {0, 5000, 8000})
			sorFile.lnkParams.appendLandmark(null, 0, 55 + metres / metresPerDegree, 37);

		assertTrue(TestApp.analyse(activity));

		SorFile.Landmark[] route = sorFile.lnkParams.landmarks;
		double[] along = new double[route.length];
		for (int i = 1; i < route.length; i++)
			along[i] = along[i - 1] + sorFile.lnkParams.getDistanceBetweenLandmarks(route[i - 1], route[i]);
		assertEquals(3 + sorFile.numberOfKeyEvents(), route.length);
		for (SorFile.KeyEventsItem event : sorFile.keyEvents.events)
			assertEquals(1000 * sorFile.recalcDistance(event), along[sorFile.lnkParams.getLandmark(event).landmarkNumber - 1], 2);
	}

	@Test
	public void mapStartsCentredOnTheLastKnownLocation() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.9386);
		location.setLongitude(30.3141);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		OTDRActivity activity = startWithMapShown();
		View map = mapView(activity);
		selectEventInTable(activity, 0);
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);

		String question = confirm();
		assertTrue(question, question.contains("59.938600, 30.314100"));
	}
}
