package ru.dallanor.gamma.otdr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Test helpers: start the app as the launcher does, pick menu items as a user does. */
final class TestApp {
	static final String EXAMPLE_AB = "src/main/assets/sor/rfg_ab.sor";
	static final String EXAMPLE_BA = "src/main/assets/sor/rfg_ba.sor";

	/** Launches OTDRActivity through the launcher intent, with sorPath (may be null) as its data. */
	static OTDRActivity start(String sorPath) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (null != sorPath)
			intent.setData(Uri.fromFile(new File(sorPath).getAbsoluteFile()));
		OTDRActivity activity = Robolectric.buildActivity(OTDRActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Starts the app with a copy of an example trace (A to B), as if the user opened it. */
	static OTDRActivity startWithTrace() throws Exception {
		return start(copyOf(EXAMPLE_AB).getPath());
	}

	/** A copy of a test trace in the app's cache folder, so that tests may change and save it. */
	static File copyOf(String path) throws Exception {
		File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), new File(path).getName());
		try (InputStream in = new java.io.FileInputStream(path); OutputStream out = new FileOutputStream(copy)) {
			in.transferTo(out);
		}
		return copy;
	}

	static OTDRApp app() {
		return (OTDRApp) RuntimeEnvironment.getApplication();
	}

	/** Picks a menu item of the options menu, as a tap on it does. */
	static boolean menu(OTDRActivity activity, int itemId) {
		MenuItem item = optionsMenu(activity).findItem(itemId);
		boolean handled = activity.onOptionsItemSelected(item);
		idle();
		return handled;
	}

	/** The activity's options menu, made as the window makes it when the user opens it. */
	static Menu optionsMenu(OTDRActivity activity) {
		Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
		if (null == menu) {
			menu = new com.android.internal.view.menu.MenuBuilder(activity);
			activity.onCreateOptionsMenu(menu);
		}
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Lays out and draws the window once, as the screen does (Robolectric's looper draws no frames). */
	static void frame(android.app.Activity activity) {
		idle();
		android.view.View window = activity.getWindow().getDecorView();
		window.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	/** One-finger touch event at (x, y), dispatched to the view as the screen does. */
	static void touch(android.view.View view, int action, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Idles the main looper until the condition holds, at most 60 s; returns whether it holds. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(2);
		}
		idle();
		return condition.getAsBoolean();
	}

	/** Events › Analysis; idles until its progress dialog closes and returns whether it did. */
	static boolean analyse(OTDRActivity activity) throws InterruptedException {
		menu(activity, R.id.menuEventsAnalysis);
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return waitFor(() -> !progress.isShowing());
	}

	/** The dialog of the dialog fragment shown under this tag. */
	static android.app.Dialog dialog(OTDRActivity activity, String tag) {
		return ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Instrument › Connect with 127.0.0.1 and the port typed into the dialog, OK; waits until connected. */
	static boolean connect(OTDRActivity activity, int port) throws InterruptedException {
		menu(activity, R.id.menuInstrumentConnect);
		android.app.Dialog dialog = dialog(activity, "connectDialog");
		((android.widget.EditText) dialog.findViewById(R.id.editInstrumentIPAddress)).setText("127.0.0.1");
		((android.widget.EditText) dialog.findViewById(R.id.editInstrumentPort)).setText(String.valueOf(port));
		dialog.findViewById(R.id.buttonOkConnect).performClick();
		return waitFor(() -> TL1RTUClient.InstrumentState.CONNECTED == app().getInstrumentState());
	}
}
