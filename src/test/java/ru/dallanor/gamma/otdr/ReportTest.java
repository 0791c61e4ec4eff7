package ru.dallanor.gamma.otdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import ru.dallanor.gamma.otdr.OTDRConfiguration.ReportTypes;

/** File › Report: the report dialog, the file dialog's answer and the PDF, JPEG and PNG reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest {
	private OTDRActivity activity;

	@Before
	public void startWithTrace() throws Exception {
		activity = TestApp.startWithTrace();
	}

	@Test
	public void pdfReportHoldsTitleParametersTraceAndEventsAndAnotherIsAppendedAfterIt() throws Exception {
		// zoomed in by a rectangle, so that the overview map shows and goes into the picture
		TestApp.menu(activity, R.id.menuViewZoom);
		View view = activity.findViewById(R.id.otdrview);
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 40, 40}, {MotionEvent.ACTION_MOVE, 100, 120}, {MotionEvent.ACTION_UP, 120, 140}})
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[2], 0));
		TestApp.idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.otdrmap).getVisibility());

		File pdf = new File(activity.getCacheDir(), "report.pdf");
		waitFor(report(ReportTypes.PDF, "15", pdf.getPath().replace(".pdf", "")));   // ".pdf" is added
		PdfReader reader = new PdfReader(pdf.getPath());
		int pages = reader.getNumberOfPages();
		StringBuilder text = new StringBuilder();
		for (int page = 1; page <= pages; page++)
			text.append(new PdfTextExtractor(reader).getTextFromPage(page));
		assertTrue(text.toString().contains("OTDR " + activity.getString(R.string.Report)));
		for (int id : new int[] {R.string.Cable, R.string.Fiber_type, R.string.CursorsInfoReportTitleString,
				R.string.menuMode2P, R.string.Events_table, R.string.textViewEventComment, R.string.printingColontileString})
			assertTrue(activity.getString(id), text.toString().contains(activity.getString(id)));
		SorFile sor = TestApp.app().getSorFile(TestApp.app().getReferenceSorFileIndex());
		assertTrue(text.toString().contains(sor.keyEvents.events[sor.numberOfKeyEvents() - 1].comment)); // its row
		assertTrue(text.toString().contains(OTDRActivity.getUTCTimeStamp("dd.MM.yyyy HH:mm:ss", sor.fxdParams.dateTimeStamp)));

		List<PdfStream> images = images(reader, 1);
		assertTrue(images.stream().anyMatch(i -> width(i) < 100));   // event type icons
		byte[] jpeg = PdfReader.getStreamBytesRaw((PRStream) images.stream().filter(i -> width(i) == 996).findFirst().get());
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);   // the trace picture
		for (int y = 15; y < 110; y += 10) {   // the right edge of the overview inset, top right
			int row = y;
			assertTrue("y " + y, IntStream.range(987, 992).anyMatch(x -> dark(picture.getPixel(x, row))));
		}
		reader.close();

		// the same file again, "append" checked: the old pages come first, then the new report
		waitFor(report(ReportTypes.PDF, "15", pdf.getPath()));
		reader = new PdfReader(pdf.getPath());
		assertTrue(reader.getNumberOfPages() + " pages", reader.getNumberOfPages() > pages);
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(reader.getNumberOfPages()).contains("Gamma OTDR"));
		reader.close();
	}

	@Test
	public void imageReportsAreA4BitmapsAndMarginsAreClampedByTheDialog() throws Exception {
		Object[][] cases = {{ReportTypes.JPEG, "80", 50f, ".jpg"}, {ReportTypes.PNG, "-5", 0f, ".png"}};
		for (Object[] c : cases) {
			String path = new File(activity.getCacheDir(), "report").getPath();
			report((ReportTypes) c[0], (String) c[1], path);
			assertEquals((float) c[2], TestApp.app().otdrConfiguration.reportMarginLeft_mm, 0f);
			byte[] bytes = Files.readAllBytes(new File(path + c[3]).toPath());
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			assertEquals(992, bitmap.getWidth());   // 210 x 297 mm at 120 dpi
			assertEquals(1403, bitmap.getHeight());
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			long dark = IntStream.of(pixels).filter(ReportTest::dark).count();
			assertTrue(dark + " dark pixels", dark > 1000);
		}

		// an image report over an existing file asks first; "yes" writes it
		File png = new File(activity.getCacheDir(), "report.png");
		report(ReportTypes.PNG, "15", png.getPath());
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		assertTrue(shadowOf(question).getMessage().toString().contains(activity.getString(R.string.FILE_OVERWRITE_QUESTION)));
		assertTrue(png.delete());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(png.length() > 0);
	}

	@Test
	public void twoWayReportsListTheMergedEventsAfterTheCurrentTraceIsChanged() throws Exception {
		// end B opened beside end A, one of its events deleted; two-way on with A as the current trace
		OTDRApp app = TestApp.app();
		app.setCurrentSorFileIndex(1);
		app.openSorFile(TestApp.copyOf(TestApp.EXAMPLE_BA).getPath(), false);
		app.getSorFile(1).keyEvents.deleteEvent((short) 1);
		app.setCurrentSorFileIndex(0);
		TestApp.menu(activity, R.id.menuEventsTable);
		TestApp.menu(activity, R.id.menuEventsTwoWay);
		assertTrue(app.isTwoWayChecked());
		app.setCurrentSorFileIndex(1);   // B picked in the trace list: its merged list holds A's events

		File pdf = new File(activity.getCacheDir(), "twoway.pdf");
		Dialog progress = report(ReportTypes.PDF, "15", pdf.getPath());
		waitFor(progress);
		assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog());   // no error came after it
		PdfReader reader = new PdfReader(pdf.getPath());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(reader.getNumberOfPages()).contains(activity.getString(R.string.Events_table)));
		reader.close();
		File png = new File(activity.getCacheDir(), "twoway.png");
		report(ReportTypes.PNG, "15", png.getPath());
		byte[] bytes = Files.readAllBytes(png.toPath());
		assertTrue(null != BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
	}

	/**
	 * Picks File › Report, sets the type and the left margin in the dialog ("append" checked for a
	 * PDF), presses Generate and answers the file dialog with path, as its Create button does.
	 * Returns the latest dialog then shown.
	 */
	private Dialog report(ReportTypes type, String leftMargin, String path) {
		TestApp.menu(activity, R.id.menuFileReport);
		Dialog dialog = TestApp.dialog(activity, "reportDialog");
		((Spinner) dialog.findViewById(R.id.reportDialogSpinnerType)).setSelection(type.ordinal());
		TestApp.idle();
		assertEquals(type, TestApp.app().otdrConfiguration.reportType);
		CheckBox appendBox = dialog.findViewById(R.id.reportDialogCheckBoxAppendPdf);
		if (appendBox.isEnabled() && !appendBox.isChecked())
			appendBox.performClick();
		((EditText) dialog.findViewById(R.id.reportEditTextLeftMargin)).setText(leftMargin);
		dialog.findViewById(R.id.reportDialogButtonGenerate).performClick();
		TestApp.idle();

		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FileDialog.class.getName(), request.getComponent().getClassName());
		Intent result = new Intent(request).putExtra(FileDialog.RESULT_PATH, path);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		TestApp.idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Waits (bounded) for the PDF worker to dismiss its progress dialog, idling the UI thread it draws on. */
	private static void waitFor(Dialog progress) throws InterruptedException {
		assertTrue(progress instanceof ProgressDialog);
		long t0 = System.currentTimeMillis();
		while (progress.isShowing() && System.currentTimeMillis() - t0 < 120_000) {
			TestApp.idle();
			Thread.sleep(20);
		}
		assertFalse(progress.isShowing());
	}

	/** The images on a page of the PDF. */
	private static List<PdfStream> images(PdfReader reader, int page) {
		List<PdfStream> images = new ArrayList<>();
		PdfDictionary xObjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		for (PdfName name : xObjects.getKeys()) {
			PdfObject object = PdfReader.getPdfObject(xObjects.get(name));
			if (object instanceof PdfStream && PdfName.IMAGE.equals(((PdfStream) object).get(PdfName.SUBTYPE)))
				images.add((PdfStream) object);
		}
		return images;
	}

	private static int width(PdfStream image) {
		return image.getAsNumber(PdfName.WIDTH).intValue();
	}

	private static boolean dark(int color) {
		return Color.red(color) + Color.green(color) + Color.blue(color) < 300;
	}
}
