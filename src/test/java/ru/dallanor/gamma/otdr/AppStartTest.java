/*
 * Starts the app through TestApp and checks what the user first sees: the application class, a
 * visible trace view and a rendered window saved as a PNG. It also checks that a configuration
 * serialised into the files directory before start is the one the app ends up holding.
 */
package ru.dallanor.gamma.otdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * The start: launches OTDRActivity as the launcher does, with the .sor file of -Dsor as the intent's
 * data, and saves a picture of the whole window to -Dscreenshot (target/otdr-window.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void startsFromTheLauncherAndSavesAPictureOfTheWindow() throws Exception {
		String sor = System.getProperty("sor");
		// An unset or empty -Dsor starts the app with no trace file.
		OTDRActivity activity = TestApp.start(null == sor || sor.isEmpty() ? null : sor);

		assertTrue(activity.getApplication() instanceof OTDRApp);
		View otdrView = activity.findViewById(R.id.otdrview);
		assertNotNull(otdrView);
		assertTrue(otdrView.isShown());

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a window that was never measured would
		// have zero size, which createBitmap rejects.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/otdr-window.png"));
		// The absolute form gives a bare file name a parent folder to create.
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
	}

	@Test
	public void loadsTheConfigurationFromFilesDir() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		OTDRConfiguration configuration = new OTDRConfiguration();
		configuration.displayEvents = false;
		configuration.currentPath = "/sdcard/traces";
		configuration.isExampleFilesAreCopied = true;   // as saved after the first start
		// Written before TestApp.start so the file already exists when the app loads its
		// configuration.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				context.getFilesDir().getPath() + context.getString(R.string.otdrConfigFileName)))) {
			out.writeObject(configuration);
		}

		TestApp.start(null);

		// The Robolectric application is the app instance itself, as the first test asserts.
		OTDRApp app = (OTDRApp) context;
		assertEquals(false, app.otdrConfiguration.displayEvents);
		assertEquals("/sdcard/traces", app.otdrConfiguration.currentPath);
	}
}
