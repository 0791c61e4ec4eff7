/*
 * Keeps the application-wide state of the trace viewer and drives its screen. It holds ten SOR
 * file slots with a current index, the X and Y scale strings, the measurement mode, a TL1RTUClient
 * connection, and a configuration and connection settings that are stored with Java serialization
 * in the app files directory. Most display methods first pick a reference slot through
 * getReferenceSorFileIndex, compute figures from its cursors and data, and write them into views
 * found through OTDRActivity.getActivity(). Instrument commands are passed to otdrClient only
 * while one exists. The two-way mode merges the reference file with a second checked file into
 * twoWayKeyEvents. Several methods dereference otdrConfiguration, so loadConfiguration must run
 * before them.
 */
package ru.dallanor.gamma.otdr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.multidex.MultiDexApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;

import ru.dallanor.gamma.otdr.SorFile.KeyEvents;
import ru.dallanor.gamma.otdr.SorFile.MeasureMode;
import ru.dallanor.gamma.otdr.SorFile.TraceQuality;

/**
 * Приложение
 * @see android.app.Application
 */

public class OTDRApp extends MultiDexApplication {

	//ключ, под которым лежит настройки последнего авто-маркера.
	public final static String REFLECTANCE_KEY = "reflectance";
	public final static String LOSS_KEY = "loss";
	public final static String ATTENUATION_KEY = "attenuation";

	/**
	 * Filled only by update5MarkerInfo and cleared at its start, so results from an earlier
	 * analysis do not survive. A key is absent when its value was NaN or infinite, or, for
	 * reflectance, when it was zeroed. Stored values use "%.3f " with a trailing space and are
	 * read back through getLastSmartMarkerMeasure.
	 */
	private HashMap<String, String> m_lastSmartMarkerMeasures = new HashMap<>();

	// список значений масштабов
	public final static int SCALE_NUMBER = 9;

	/**
	 * Built in onCreate as the strings "1", "2", "4" up to "256". zoomOff resets both scales to
	 * element 0.
	 */
	public String[] scaleList;

	// размер шрифта
	public final static int FONT_SIZE = 16;
	
	/**
	 * After onCreate this is 256, the largest entry of scaleList. The wizard zoom is clamped to
	 * it.
	 */
	public float maxXYScale; // максимальное значение масштаба
	
	
	/**
	 * Holds at most one worker. updateDistanceAndAttenuations replaces it only when it is null or
	 * has finished, so repeated redraws in marker mode do not stack workers.
	 */
	Thread5MarkerInfo thread5MarkerInfo = null;
	
	/**
	 * Конфигурация 
	 */
	public OTDRConfiguration otdrConfiguration = null;

	/**
	 * Признак полноэкранного режима		
	 */
	public boolean isFullScreen = false;
	
	
	/**
	 * SOR-файлы
	 * @see ru.dallanor.gamma.otdr.SorFile
	 */
	private SorFile sorFiles[];

	/**
	 * "Текущий" SOR-файл
	 */
	private int currentSorFileIndex = 0;
	
	/**
	 * Значение масштаба по X в виде строки 
	 */
	public String xScale = "1";
	
	/**
	 * Значение масштаба по Y в видее строки
	 */
	public String yScale = "1";
	
	/**
	 * Режим, в котором производится измерение ("Маркер", "2P Losss" и т.д.)
	 * @see ru.dallanor.gamma.otdr.SorFile#MeasureMode
	 */
	private SorFile.MeasureMode measureMode = SorFile.MeasureMode.MEASURE_MODE_2P_LOSS;

	/**
	 * TL1RTUClient
	 * @see ru.dallanor.gamma.otdr.TL1RTUClient 
	 */
	private TL1RTUClient otdrClient = null;

	/**
	 * Настройки соединения
	 * @see ru.dallanor.gamma.otdr.ConnectionParameters
	 */
	private ConnectionParameters connectionParameters;
	
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Every one of the ten slots gets a non-null SorFile. Loops such as the one in
		// menuEventsTwoWayChanged read sorFiles[i] fields without a null check and depend on this.
		sorFiles = new SorFile[10];
		for (int i = 0; i < 10; ++i) {
			sorFiles[i] = new SorFile();
		}

		scaleList = new String[SCALE_NUMBER];
		maxXYScale = 1f;

		for (int i = 0; i < scaleList.length; ++i) {
			// The shift gives powers of two: i = 0..8 yields 1, 2, 4, … 256, so maxXYScale ends at
			// 256. Locale.US keeps the digits in a form that Float.valueOf in isZoomed can parse.
			int x = 1 << i;
			scaleList[i] = String.format(Locale.US, "%d", x);
			maxXYScale = Math.max(maxXYScale, x);
		}

	}
	

	
	/**
	 * Загрузка настроек
	 */
	public void loadConfiguration(){
		// Any failure, such as a missing file or a class that does not match, is printed and
		// replaced by a fresh default OTDRConfiguration, so otdrConfiguration is non-null
		// afterwards.
		try {
			// The file name resource is appended directly to the files directory path.
			// saveConfiguration builds the same string, so the two methods read and write one
			// file.
			String path = getFilesDir().getPath() + OTDRActivity.getActivity().getString(R.string.otdrConfigFileName);
			try (FileInputStream inputStream = new FileInputStream(path)) {
				ObjectInputStream objectFileInputStream = new ObjectInputStream(inputStream);
				otdrConfiguration = (OTDRConfiguration) objectFileInputStream.readObject();
				objectFileInputStream.close();
			}
		} catch (Exception e) {
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN );
			otdrConfiguration = new OTDRConfiguration();
		}
		
		// A deserialized object can carry a null reportType. Setting the default here means
		// readers of reportType get a value.
		if (otdrConfiguration.reportType == null) {
			otdrConfiguration.reportType = OTDRConfiguration.DEFAULT_REPORT_TYPE;
		}
	}
	
	
	/**
	 * Сохранение настроек
	 */
	public void saveConfiguration(){
		// Serializes the whole otdrConfiguration object. A failure is both printed and shown in an
		// alert, unlike loading, which fails silently back to defaults.
		try {
			String path = getFilesDir().getPath() + OTDRActivity.getActivity().getString(R.string.otdrConfigFileName);
			try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
				ObjectOutputStream objectFileOutputStream = new ObjectOutputStream(fileOutputStream);
				objectFileOutputStream.writeObject(otdrConfiguration);
				objectFileOutputStream.flush();
				objectFileOutputStream.close();
			}
		} catch (Exception e) {
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN |
					OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
		}
	}
	

	// перевод относительных единиц в "температуру"
	public static float getTemperature(float ralativUnits){
		// Linear mapping with a negative slope. For example, 0 gives 150.0 and 10 gives 10 ×
		// -3.0518 + 150 = 119.482.
		return ralativUnits * -3.0518f + 150.f;
	}
	
	public static int temperatureWaveLength(){
		return 3333;
	}

	/**
	 * Compares the file's nominal wavelength to the fixed temperatureWaveLength value. sorFile and
	 * its genParams must be non-null.
	 */
	public static boolean isTermometrWaveLength (SorFile sorFile) {
		return temperatureWaveLength() == sorFile.genParams.nominalWaveLength;
	}

	/**
	 * Returns the empty string for a key that update5MarkerInfo did not store, so callers get a
	 * String rather than null.
	 */
	public String getLastSmartMarkerMeasure(String pName) {
		if (m_lastSmartMarkerMeasures.containsKey(pName))
			return m_lastSmartMarkerMeasures.get(pName);
		else return "";
	}
	
	/**
	 * False for NaN and for both infinities. Callers use it to show "-" or an empty text instead,
	 * for example when a division by a zero distance yields infinity or NaN.
	 */
	static public boolean isNormalFloat(float v) {
		return !Float.isInfinite(v) && !Float.isNaN(v);
	}

	/*
	 * Вывод результатов измерения в режиме 5 маркеров
	 */
	private void update5MarkerInfo(){
		m_lastSmartMarkerMeasures.clear();

		// getReferenceSorFileIndex returns -1 when no slot qualifies, and getSorFile then returns
		// null, which stops the method below.
		SorFile sorFile = getSorFile(getReferenceSorFileIndex());

		if (null == sorFile)
			return;
        if (!sorFile.isDataPtsPresent)
			return;
		
		OTDRActivity activity = OTDRActivity.getActivity();
    	TextView textViewKm = activity.findViewById(R.id.textViewKm);
    	TextView textViewDb = activity.findViewById(R.id.textViewDb);
    	TextView textViewDbPerKm = activity.findViewById(R.id.textViewDbPerKm);
    	if (textViewDb == null || textViewDbPerKm == null || textViewKm == null) {
    		OTDRActivity.showAlertDialog(R.string.errorResourceIsNullError, R.drawable.critical,
    				R.string.errorCaption);
    		return;
    	}

        // Evaluates the right and left lines in lsaLine at the centre cursor and takes their
        // difference. In the smartMarkerAnalysis path, arrange5Cursors runs just before this call.
        float loss = sorFile.lsaLine[1].getY(sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex()) - sorFile.lsaLine[0].getY(sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex());
		String message = OTDRActivity.getActivity().getString(R.string.loss);
		// NaN or infinity shows "-" and nothing is stored under LOSS_KEY.
		message = !isNormalFloat(loss) ? "-" : message + " = " + String.format(Locale.US, "%.3f ", loss);
    	if (isNormalFloat(loss))
			m_lastSmartMarkerMeasures.put(LOSS_KEY, String.format(Locale.US, "%.3f ", loss));
        textViewDb.setText(message);
        
        // REFLECT
        float maxDbDelta = 0;
        
		// The scan runs from the centre cursor up to the B cursor. If B lies before the centre,
		// the loop body never runs and maxDbDelta stays 0.
		int first = sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex();
		int	last = sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
		
		for (int i = first; i <= last; ++i) {
			// Each delta is the value at the centre minus the value at point i. With 0 as the
			// starting maximum, only drops below the centre count. Example: centre 10.0, points
			// 10.0, 9.2, 8.5 give deltas 0, 0.8, 1.5, so the maximum is 1.5.
			float dbDelta = sorFile.dataPts.scaledData[sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex()] - sorFile.dataPts.scaledData[i];
			
			maxDbDelta = Math.max(dbDelta, maxDbDelta);
		}

		// The largest drop is passed negated. The threshold is kept in thousandths and turned into
		// a negative limit: with reflectanceThreshold 40000 the limit is -40.0, so -45.0 becomes 0
		// while -30.0 is kept.
		float reflectance = sorFile.calcReflectance(-maxDbDelta);
		if ( (-(float)sorFile.fxdParams.reflectanceThreshold / 1000.0f) > reflectance || !isNormalFloat(reflectance)) {
			reflectance = 0;
		}

		// Zero stands for "no reflectance": it shows "-" and is not stored under REFLECTANCE_KEY.
		message = (0 == reflectance) ? "-" : String.format(Locale.US, "refl = %.3f ", reflectance);
		if (0. != reflectance)
			m_lastSmartMarkerMeasures.put(REFLECTANCE_KEY, String.format(Locale.US, "%.3f ", reflectance));
        textViewDbPerKm.setText( message );
       
        // ATTENUATION
        float attenuationCoefficient = (float)sorFile.getLSAAttenuationCoefficient( sorFile.cursor[SorFile.CURSOR_LA_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex() );
        message = (!isNormalFloat(attenuationCoefficient)) ? "-" : String.format(Locale.US, "att = %.3f ", attenuationCoefficient);
		if (isNormalFloat(attenuationCoefficient))
			m_lastSmartMarkerMeasures.put(ATTENUATION_KEY, String.format(Locale.US, "%.3f ", attenuationCoefficient));
        textViewKm.setText(message);
	}
	
	/**
	 * The worker thread only posts smartMarkerAnalysis(false) to the UI thread. The thread field
	 * is set from construction until the posted task ends, and isRunning reports exactly that.
	 */
	private class Thread5MarkerInfo extends Thread {
		
		private Thread thread = this;

		private boolean isRunning() {
			return thread != null;
		}

		public void run() {
			thread = this;

			// The worker thread does no work itself; smartMarkerAnalysis updates TextViews, which
			// Android allows only on the UI thread.
			OTDRActivity.getActivity().runOnUiThread(new Runnable() {
               public void run() {
               	smartMarkerAnalysis(false);
           		// Clearing the field only after the analysis has run makes isRunning report true
           		// until then. The next marker-mode refresh can then start a new worker.
           		thread = null;
               }
			});
		}
	}
    
	/**
	 * Blanks the three value views with a single space, and only when all three are found. The
	 * caption views are left unchanged.
	 */
	public void clearDistanceAndAttenuationsInfor() {
		OTDRActivity activity = OTDRActivity.getActivity();
		
    	TextView dbView = activity.findViewById(R.id.textViewDb);
    	TextView dbPerKmView = activity.findViewById(R.id.textViewDbPerKm);
    	TextView kmView = activity.findViewById(R.id.textViewKm);
        
        if (dbView != null && dbPerKmView != null && kmView != null) {
        	dbView.setText(" ");
        	dbPerKmView.setText(" ");
        	kmView.setText(" ");
        }
	}
	
	/**
	 * Validates the views, orders the A and B cursors, computes the distance between them, clamps
	 * the indexes into the data, and then fills the views according to measureMode. Marker mode
	 * hands the work to a background thread.
	 */
	public void updateDistanceAndAttenuations() {

		SorFile sorFile = getSorFile(getReferenceSorFileIndex());

		OTDRActivity activity = OTDRActivity.getActivity();
        
    	TextView dbView = activity.findViewById(R.id.textViewDb);
    	TextView dbPerKmView = activity.findViewById(R.id.textViewDbPerKm);
    	TextView kmView = activity.findViewById(R.id.textViewKm);
    	
    	TextView dbCaptionView = activity.findViewById(R.id.textViewDbCaption);
    	TextView dbPerKmCaptionView = activity.findViewById(R.id.textViewDbPerKmCaption);
    	TextView kmCaptionView = activity.findViewById(R.id.textViewKmCaption);
    	
    	// If any of the six views is missing, an alert is shown and nothing is written.
    	if (dbView == null || dbPerKmView == null || kmView == null || dbCaptionView == null ||
    			dbPerKmCaptionView == null || kmCaptionView == null) {
    		AlertDialog alertDialog = new AlertDialog.Builder(activity)
    		.setMessage(R.string.errorResourceIsNullError).setIcon(R.drawable.critical)
    		.setTitle(R.string.errorCaption).create();
    		alertDialog.show();
    		return;
    	}
    	
        // Without a reference file or data points, all six views are cleared, captions included.
        if (sorFile == null || null == sorFile.dataPts || !sorFile.isDataPtsPresent) {
        	dbView.setText("");
        	dbPerKmView.setText("");
        	kmView.setText("");
        	dbCaptionView.setText("");
        	dbPerKmCaptionView.setText("");
        	kmCaptionView.setText("");
        	return;
        }
		// ORL needs key events. The fallback goes through setMeasureMode, which also redraws and
		// refreshes the menu, and the switch below then sees the 2P loss mode.
		if (MeasureMode.MEASURE_MODE_ORL == this.measureMode && !sorFile.hasKeyEvents())
			setMeasureMode(MeasureMode.MEASURE_MODE_2P_LOSS);
		
		String message;

		int first;
		int last;
        // Puts the smaller cursor index in first. When both are equal, the else branch gives the
        // same index twice.
        if ( sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex() > sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex() ){
        	first = sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex();
        	last = sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
        }
        else {
        	first = sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
        	last = sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex();
        }

        // Distances use the indexes before clamping, so dKm reflects the real cursor spacing even
        // when a cursor lies outside the usable data.
        float kmStart = (float)sorFile.recalcDistance(first);
        float kmEnd = (float)sorFile.recalcDistance(last);
		float dKm = Math.abs(kmEnd - kmStart);
		// Clamps both indexes into [positiveDistanceIndex, length - 1]. Example: length 1000,
		// positiveDistanceIndex 12, first 5, last 1200 become first 12 and last 999.
		if (first < sorFile.positiveDistanceIndex)
			first = sorFile.positiveDistanceIndex;
		if (last < sorFile.positiveDistanceIndex)
			last = sorFile.positiveDistanceIndex;

		if (last >= sorFile.dataPts.scaledData.length)
			last = sorFile.dataPts.scaledData.length - 1;

		if (first >= sorFile.dataPts.scaledData.length)
			first = sorFile.dataPts.scaledData.length - 1;
        
		// A negative index can remain only when positiveDistanceIndex is negative or scaledData is
		// empty (length - 1 = -1). The views then keep their previous text.
		if (first < 0 || last < 0)
			return;
				
		// Plain two-point difference. dbPerKm becomes infinite or NaN when dKm is 0, which the
		// display branches filter with isNormalFloat.
		float db = sorFile.dataPts.scaledData[last] - sorFile.dataPts.scaledData[first];
		float dbPerKm = db / dKm;
		
		kmCaptionView.setText("R-L, " + activity.getString(R.string.km));
		message = String.format(Locale.US, "%.4f", dKm);
		kmView.setText(message);
		
		switch (measureMode) {
			case MEASURE_MODE_ORL:
				float orl = sorFile.calcORL(first, last);
				
				dbCaptionView.setText(activity.getString(R.string.dB));
				message = String.format(Locale.US, "%.3f ", db);
				dbView.setText(message);
				
				dbPerKmCaptionView.setText("ORL, " + activity.getString(R.string.dB));
				// Both a non-normal value and exactly 0 show as empty. Zero also brings up the
				// "can't measure ORL" toast below.
				message = !isNormalFloat(orl) ? "" : 0. != orl ? String.format(Locale.US, "%.3f", orl) : "";
				dbPerKmView.setText(message);
				
				if (0. == orl)
					activity.showToastCantMeasureORLOnThisArea();
				else
					activity.hideToastCantMeasureORLOnThisArea();
				break;

			case MEASURE_MODE_REFLECTANCE:
				// Reflectance over the clamped range. The second view shows kmStart, the distance
				// of the nearer cursor computed before clamping.
				float reflectance = sorFile.calcReflectance(first, last);
				
				dbCaptionView.setText("refl, " + activity.getString(R.string.dB));
				message = !isNormalFloat(reflectance) ? "" : String.format(Locale.US, "%.3f", reflectance);
				dbView.setText(message);
				
				dbPerKmCaptionView.setText("Lrefl, " + activity.getString(R.string.km));
				message = String.format(Locale.US, "%.4f", kmStart);
				dbPerKmView.setText(message);
				break;
				
			case MEASURE_MODE_APPROX_LOSS:
				// Fits one line between the raw A and B indexes and overwrites lsaLine[0]. The
				// loss is the fitted rise between the clamped ends, so noise on single points does
				// not affect it.
				sorFile.lsaLine[0] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());

				db = sorFile.lsaLine[0].getY(last) - sorFile.lsaLine[0].getY(first);
				
				dbCaptionView.setText(activity.getString(R.string.dB));
				message = !isNormalFloat(db) ? "" : String.format(Locale.US, "%.3f", db);
				dbView.setText(message);
				
				dbPerKm = db / dKm;
				
				dbPerKmCaptionView.setText(activity.getString(R.string.dBPerKm));
				message = !isNormalFloat(dbPerKm) ? "" : String.format(Locale.US, "%.3f", dbPerKm);
				dbPerKmView.setText(message);
				break;
				
			case MEASURE_MODE_LSA_LOSS:
				// Left line from LA to A and right line from RB to B are stored in lsaLine, where
				// update5MarkerInfo later reads them. The loss is the gap between the lines at the
				// centre cursor.
				sorFile.lsaLine[0] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_LA_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex());
				sorFile.lsaLine[1] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_RB_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());

				float loss = sorFile.lsaLine[1].getY(sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex()) - sorFile.lsaLine[0].getY(sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex());
				
				dbCaptionView.setText(activity.getString(R.string.dB));
				message = !isNormalFloat(loss) ? "" : String.format(Locale.US, "%.3f", loss);
				dbView.setText(message);
				
				float eventDistance = (float)sorFile.recalcDistance(sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex());
				
				dbPerKmCaptionView.setText("Lloss, " + activity.getString(R.string.km));
				message = !isNormalFloat(eventDistance) ? "" : String.format(Locale.US, "%.4f", eventDistance);
				dbPerKmView.setText(message);
				break;
				
			case MEASURE_MODE_2P_LOSS:
				dbCaptionView.setText(activity.getString(R.string.dB));
				// Unlike the other branches, db is printed without an isNormalFloat check; only
				// the per-kilometre figure is filtered.
				message = String.format(Locale.US, "%.3f", db);
				dbView.setText(message);
				
				dbPerKmCaptionView.setText(activity.getString(R.string.dBPerKm));
				message = !isNormalFloat(dbPerKm) ? "" : String.format(Locale.US, "%.3f", dbPerKm);
				dbPerKmView.setText(message);
				break;

				
				
			case MEASURE_MODE_MARKER:
				// Marker mode lays the views out differently: textViewDb later gets loss,
				// textViewDbPerKm gets reflectance, and textViewKm gets attenuation in dB/km.
				// Values are blanked until the worker's posted analysis fills them.
				dbCaptionView.setText(activity.getString(R.string.dB));
				dbPerKmCaptionView.setText(activity.getString(R.string.dB));
				kmCaptionView.setText(activity.getString(R.string.dBPerKm));
				dbView.setText(" ");
				dbPerKmView.setText(" ");
				kmView.setText(" ");
				
				// A worker whose posted task has finished is dropped. A new one starts only when
				// none is pending.
				if (thread5MarkerInfo != null && !thread5MarkerInfo.isRunning())
					thread5MarkerInfo = null;
				if (thread5MarkerInfo == null) {
					thread5MarkerInfo = new Thread5MarkerInfo();
					thread5MarkerInfo.start();
				}
				break;
		}
	}
	
	/**
	 * Обновление событий
	 */
	public void updateEvents(){
		// When the events table cannot be shown, both the table and map layouts are hidden and
		// collapsed to zero height. The list adapter is rebuilt in both cases.
		if (!isEventsTableCanBeShown()) {
			View view = OTDRActivity.getActivity().findViewById(R.id.relativeLayoutEventsTable);
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = 0;
				view.setLayoutParams(layoutParams);
			}

			view = OTDRActivity.getActivity().findViewById(R.id.relativeLayoutGoogleMap);
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = 0;
				view.setLayoutParams(layoutParams);
			}
		}
		createOTDREventsListAdapter();
	}
	
	
	/**
	 * Обновление отображения
	 */
	public void updateOTDRView(){
		updateOTDRView(true);
	}
	
	
	
	/**
	 * @param invalidateOptionsMenu обновлять ли меню опций
	 */
	public void updateOTDRView( boolean invalidateOptionsMenu ){
		// Each view is optional and skipped when not found. Any exception is reported in an alert
		// dialog instead of propagating to the caller.
		try {
			OTDRView otdrView = OTDRActivity.getActivity().findViewById(R.id.otdrview);
			if (otdrView != null) {
				// invalidateMemBitmap is called before invalidate, so its effect is in place
				// before the redraw that invalidate requests.
				otdrView.invalidateMemBitmap();
				otdrView.invalidate();
			}
			
			OTDRMap otdrMap = OTDRActivity.getActivity().findViewById(R.id.otdrmap);
			if (otdrMap != null) {
				otdrMap.invalidate();
			}

			OTDRScale verticalScale = OTDRActivity.getActivity().findViewById(R.id.verticalscale);
			if(verticalScale != null) {
				verticalScale.invalidate();
			}

			OTDRScale horizontalScale = OTDRActivity.getActivity().findViewById(R.id.horizontalscale);
			if(horizontalScale != null) {
				horizontalScale.invalidate();
			}
			
			if( invalidateOptionsMenu ){
				OTDRActivity.getActivity().updateOptionsMenu();
			}
		} catch (Exception e) {
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
		}
	}
	
	
	/**
	 * Проверка возможности отображения карты Google Maps
	 * @return true в случае возможности отображения, false в противном случае.
	 */
	public boolean isGoogleMapsCanBeShown(){
		// Has a side effect: it forces isGoogleMapsShown to false in the configuration whenever
		// the events table cannot be shown. The flag is not set back to true here.
		if(!isEventsTableCanBeShown()){
			otdrConfiguration.isGoogleMapsShown = false;
		}
		return otdrConfiguration.isGoogleMapsShown;
	}

	/**
	 * Проверка возможности отображения таблицы событий
	 * @return true в случае возможности отображения, false в противном случае.
	 */
	public boolean isEventsTableCanBeShown(){
		SorFile sorFile = getSorFile(getReferenceSorFileIndex());
	    // Clears the stored flag when there is no reference file or it has no key events. This
	    // method only ever lowers the flag.
	    if( (null == sorFile) || (!sorFile.hasKeyEvents()) || (0 >= sorFile.numberOfKeyEvents()) ){
	    	otdrConfiguration.isEvetsTableShown = false;
	    }
	    return otdrConfiguration.isEvetsTableShown;
	}
	
	
	/**
	 * Проверка, увеличен ли масштаб по X или по Y
	 * @return true, если масштаб больше 1, false в противном случае
	 */
	public boolean isZoomed() {
    	boolean isZoomed = false;
    	
    	try {
			// Parses the scale strings; "2.0" and "1" give true, "1" and "1" give false. A string
			// that cannot be parsed is printed and yields false.
			if (Float.valueOf(xScale) > 1  ||  Float.valueOf(yScale) > 1) {
				isZoomed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return isZoomed;
	}
	
	/**
	 * Необходимо ли показывать окно карты {@link ru.dallanor.gamma.otdr.OTDRMap}
	 * @return true, если карту нужно показывать
	 */
	public boolean isMapNeedBeVisible() {
		return isZoomed();
	}
	
	/**
	 * Обновление видимости карты
	 */
	public void updateMapVisibility() {
	    OTDRMap otdrMap = OTDRActivity.getActivity().findViewById(R.id.otdrmap); 
    
	    if (otdrMap != null) {

	    	boolean isNeedBeVisible = isMapNeedBeVisible();
	    	int currentVisibility =  otdrMap.getVisibility();
	    	
	    	// Visibility is changed only when it differs from the wanted state. Hiding uses
	    	// INVISIBLE, so the map keeps its layout space.
	    	if (isNeedBeVisible && (currentVisibility != View.VISIBLE)) {
	        	otdrMap.setVisibility(View.VISIBLE);
	    	} else if (!isNeedBeVisible && (View.INVISIBLE != currentVisibility)) {
		    	otdrMap.setVisibility(View.INVISIBLE);
	    	}
	    }
	}
	
	public boolean isMapVisible() {
	    OTDRMap otdrMap = OTDRActivity.getActivity().findViewById(R.id.otdrmap); 
	    boolean isVisible = false;
	    
	    if (otdrMap != null) {
	    	// isShown is true only when the view and all its ancestors are visible, not just the
	    	// map itself.
	    	isVisible = otdrMap.isShown();
	    }
	    return isVisible;
	}
	
	public int mapBottom() {
		OTDRMap otdrMap = OTDRActivity.getActivity().findViewById(R.id.otdrmap);
		// Returns 0 when the map view is not found.
		return otdrMap != null ? otdrMap.getBottom() : 0;
	}
	
	public void setMeasuringParametersAccordingSorFile( SorFile sorFile ){
		if(null != otdrClient){
			otdrClient.setMeasuringParametersAccordingSorFile( sorFile );
		}
	}
	
	/**
	 * Извлечение SOR-файла, установка измерительных параметров  в случае необходимости, обновление отображения и событий
	 * @param setMeasuringParameters флаг, показывающий, нужно ли производить настройку измерительных параметров 
	 * @return true, если файл успешно загружен, false иначе
	 */
	private boolean extractSorFile( boolean setMeasuringParameters ){
		// Parses the buffer already loaded into the current slot. On success it applies default
		// measure parameters, optionally forwards them to the instrument, and refreshes through
		// either the two-way path or a plain redraw. A parse failure shows a format alert;
		// exceptions show an alert and yield false.
		boolean ret = false;
		try {
			if ( sorFiles[currentSorFileIndex].extractSorFile() ) {
				sorFiles[currentSorFileIndex].setDefaultMeasureParameters(this);
				if( setMeasuringParameters ){
					setMeasuringParametersAccordingSorFile( sorFiles[currentSorFileIndex] );
				}
				if (isTwoWayChecked)
					menuEventsTwoWayChanged();
				else {
					updateOTDRView();
					updateEvents();
				}
				ret = true;
			}
			else {
				AlertDialog alertDialog = new AlertDialog.Builder(OTDRActivity.getActivity())
				.setMessage(R.string.FILE_FROMAT_ERROR).setIcon(R.drawable.critical)
				.setTitle(R.string.errorCaption).create();
				alertDialog.show();
			}
		} catch (Exception e) {
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
		}
		return ret;
	}
	

	public SorFile getCurrentSorFile() {
		// The bounds check matters because setCurrentSorFileIndex stores any value without
		// validation.
		if (currentSorFileIndex >= 0 && sorFiles.length > currentSorFileIndex) {
			return sorFiles[currentSorFileIndex];
		}
		return null;
	}

	public SorFile getSorFile(int index) {
		if (index >= 0 && sorFiles.length > index) {
			return sorFiles[index];
		}
		return null;
	}
	
	/**
	 * Prefers the current slot when it is checked and has data points or key events. Otherwise it
	 * takes the first slot that qualifies, and -1 if none does. Example: current slot 3 unchecked,
	 * slots 1 and 5 checked with data, gives 1.
	 */
	public int getReferenceSorFileIndex() {
		int referenceIndex = -1;
		if (currentSorFileIndex >= 0 && null != sorFiles && sorFiles.length > currentSorFileIndex &&
				(sorFiles[currentSorFileIndex].isDataPtsPresent || sorFiles[currentSorFileIndex].hasKeyEvents()) && sorFiles[currentSorFileIndex].isChecked)
			referenceIndex = currentSorFileIndex;
		if (-1 == referenceIndex) {
			for (int i = 0, total = null != sorFiles ? sorFiles.length : 0; i < total; ++i) {
				SorFile sorFile = getSorFile(i);
				if (null != sorFile && (sorFile.isDataPtsPresent || sorFile.hasKeyEvents()) && sorFile.isChecked) {
					referenceIndex = i;
					break;
				}
			}
		}
		return referenceIndex;
	}
	
	public int getCurrentSorFileIndex() {
		return currentSorFileIndex;
	}
	
	public void setCurrentSorFileIndex(int index) {
		// No range check. getSorFile and getCurrentSorFile return null for an out-of-range index,
		// but openSorFile and extractSorFile index sorFiles directly.
		currentSorFileIndex = index;
	}
	
	public int getSorFilesCount() {
		return null != sorFiles ? sorFiles.length : 0;
	}

	public boolean openSorStream( InputStream sorStream, String fileName,
			boolean setMeasuringParameters ){
		
		boolean ret = false;
		
		// An out-of-range current index makes the method return false without loading or showing
		// anything.
		if (currentSorFileIndex >= 0  &&  sorFiles.length > currentSorFileIndex) {
			sorFiles[currentSorFileIndex].loadSorFileStream( sorStream );
			if( sorFiles[currentSorFileIndex].isSorFileBufferNull() ){
				String errorMessage = OTDRActivity.getActivity().getString( R.string.FILE_LOAD_ERROR ) + 
						"\n\"" + fileName + "\"";
				// The alert is skipped while the activity is finishing, so no dialog is built for
				// an activity that is going away.
				if (!OTDRActivity.getActivity().isFinishing()) {
					AlertDialog alertDialog = new AlertDialog.Builder(OTDRActivity.getActivity())
					.setMessage(errorMessage).setIcon(R.drawable.critical)
					.setTitle(R.string.errorCaption).create();

					alertDialog.show();
				}
			}
			else{
				// A checksum mismatch is only logged; the file is still parsed and displayed.
				if( !sorFiles[currentSorFileIndex].verifyCheckSum( true ) ){
					System.out.println( "WARNING: CRC mismatch.\n" );
				}
				
				ret = extractSorFile( setMeasuringParameters );
				if( ret ){
					// Stores currentPath + separator + fileName, or null when no name was given.
					// This needs otdrConfiguration loaded.
					sorFiles[currentSorFileIndex].setFilePath( (null != fileName && !fileName.isEmpty()) ?
							otdrConfiguration.currentPath + File.separator + fileName : null );
				}
			}
		}
			
		return ret;
	}
	
	public boolean openSorFile(String fileName,	boolean setMeasuringParameters ){
		
		boolean ret = false;
		final int currentFileIndex = currentSorFileIndex;
		sorFiles[currentSorFileIndex].loadSorFileBuffer(fileName, true);
		if (sorFiles[currentSorFileIndex].isSorFileBufferNull()) {
			String errorMessage = OTDRActivity.getActivity().getString( R.string.FILE_LOAD_ERROR ) + 
					"\n\"" + fileName + "\"";
			if (!OTDRActivity.getActivity().isFinishing()) {
				AlertDialog alertDialog = new AlertDialog.Builder(OTDRActivity.getActivity())
				.setMessage(errorMessage).setIcon(R.drawable.critical)
				.setTitle(R.string.errorCaption).create();

				alertDialog.show();
			}
		}
		
		else{
			if( !sorFiles[currentFileIndex].verifyCheckSum( true ) ){
				System.out.println( "WARNING: CRC mismatch.\n" );
			}
			
			ret = extractSorFile( setMeasuringParameters );
			if( ret ){
				// Unlike openSorStream, the given fileName is stored as the path unchanged,
				// without the currentPath prefix.
				sorFiles[currentFileIndex].setFilePath( fileName );
			}
		}
			
		return ret;
	}

	public SorFile.MeasureMode getMeasureMode() {
		return measureMode;
	}
	
	public void setMeasureMode(SorFile.MeasureMode measureMode) {
		// Every mode change redraws all views and refreshes the options menu.
		this.measureMode = measureMode;
		updateOTDRView();
	}
	
	public void setMeasureModeMarker() {
		// The mode changes even when no reference file exists; only the cursor work is skipped.
		measureMode = MeasureMode.MEASURE_MODE_MARKER;
		SorFile sorFile = getSorFile(getReferenceSorFileIndex());
		if (null == sorFile)
			return;
		// Cursor A takes the position of the cursor that was active, so the marker starts where
		// the user was working.
		sorFile.cursor[SorFile.CURSOR_A_INDEX].setDataIndex(sorFile.cursor[sorFile.activeCursor].getDataIndex());
		sorFile.activeCursor = 0;
		OTDRView otdrView = OTDRActivity.getActivity().findViewById(R.id.otdrview);
		if (null != otdrView)
			otdrView.showHiddenCursors();
		updateOTDRView();
	}

	public void set5CursorsMeasureModeWithArrange(){
		// Sets LSA loss mode and arranges the five cursors around the active cursor's current
		// index before redrawing.
		measureMode = MeasureMode.MEASURE_MODE_LSA_LOSS;
		SorFile sorFile = getSorFile(getReferenceSorFileIndex());
		if (null == sorFile)
			return;
		sorFile.arrange5Cursors(sorFile.cursor[sorFile.activeCursor].getDataIndex(), true);
		updateOTDRView();
	}
	
	/**
	 * Works only in marker mode. If the marker lies after the pulse region, it places the five
	 * cursors around it temporarily, shows the results, optionally fixes an LSA event, and
	 * restores the user's cursors. Otherwise it measures connector reflectance just after the
	 * pulse and, with fixEvent, writes it as event 0.
	 */
	public void smartMarkerAnalysis(boolean fixEvent){
		SorFile sorFile = getSorFile(getReferenceSorFileIndex());

		if (null == sorFile)
			return;
		if (!sorFile.isDataPtsPresent)
			return;
		
		if (MeasureMode.MEASURE_MODE_MARKER == measureMode) {
			sorFile.activeCursor = 0;

			int indexAfterPulse = sorFile.getIndexAfterPulse(true);
			if (indexAfterPulse < sorFile.cursor[sorFile.activeCursor].getDataIndex()) {
				// Saving before arranging and restoring afterwards leaves the visible cursor
				// positions unchanged by the analysis.
				sorFile.saveCursors();
				sorFile.arrange5Cursors(sorFile.cursor[sorFile.activeCursor].getDataIndex(), true);
				update5MarkerInfo();
				short eventNumber = -1;
				if (fixEvent) {
					eventNumber = sorFile.fixEvent(MeasureMode.MEASURE_MODE_LSA_LOSS, (short) -1);
				}
				sorFile.restoreCursors();
				// sorFile.fixEvent returns a negative number when no event was fixed; the current
				// event index then stays as it was.
				if (0 <= eventNumber) {
					sorFile.currentEventIndex = eventNumber;
				}
			} else {
				indexAfterPulse = sorFile.getIndexAfterPulse();
				float reflectance = sorFile.calcReflectanceFromConnecter(indexAfterPulse);
				TextView textViewDbPerKm = OTDRActivity.getActivity().findViewById(R.id.textViewDbPerKm); 
		        if(null != textViewDbPerKm){

		        	// Same threshold rule as in update5MarkerInfo: a reflectance below
		        	// -reflectanceThreshold / 1000, or a non-normal one, becomes 0 and shows "-".
		        	if ( (-(float)sorFile.fxdParams.reflectanceThreshold / 1000.0f) > reflectance || !isNormalFloat(reflectance))
		        		reflectance = 0;
		        	String message = (0 == reflectance) ? "-" : String.format(Locale.US, "refl = %.3f ", reflectance);
	
			        textViewDbPerKm.setText( message );
		        }
		        if (!fixEvent)
		        	return;
		        
		        // A new slot is inserted at position 0 when there are no events or the first event
		        // lies after time 0. An existing event at time 0 is reused and overwritten.
		        boolean insertNewEvent = 1 > sorFile.numberOfKeyEvents() || sorFile.keyEvents.events[0].eventPropagationTime > 0;
		        if (insertNewEvent)
		        	sorFile.keyEvents.insertEvent((short)0);
		        
			    sorFile.keyEvents.events[0].eventPropagationTime = 0;
			    sorFile.keyEvents.events[0].attenuationCoefficientLeadInFiber = 0;
			    sorFile.keyEvents.events[0].eventLoss = 0;
			    // Stored in thousandths; for example, a reflectance of -45.123 is written as
			    // -45123.
			    sorFile.keyEvents.events[0].eventReflectance = (int)(reflectance * 1000);
			    sorFile.keyEvents.events[0].eventCode[0] = '1';
			    sorFile.keyEvents.events[0].eventCode[1] = 'F';
			    sorFile.keyEvents.events[0].eventCode[2] = '9';
			    sorFile.keyEvents.events[0].eventCode[3] = '9';
			    sorFile.keyEvents.events[0].eventCode[4] = '9';
			    sorFile.keyEvents.events[0].eventCode[5] = '9';
	
			    sorFile.keyEvents.events[0].lossMeasurmentTechnique[0] = 'O';
			    sorFile.keyEvents.events[0].lossMeasurmentTechnique[1] = 'T';
		
			    sorFile.keyEvents.events[0].markerLocations[0] = 0;
			    // Only marker location 1 is set, to the time of the first index after the pulse;
			    // the others are zeroed.
			    sorFile.keyEvents.events[0].markerLocations[1] = (int)sorFile.getIndexTime(indexAfterPulse);
			    sorFile.keyEvents.events[0].markerLocations[2] = 0;
			    sorFile.keyEvents.events[0].markerLocations[3] = 0;
			    sorFile.keyEvents.events[0].markerLocations[4] = 0;
		
			    sorFile.keyEvents.events[0].comment = "connector";
			    // Selects the connector event just written as the current event.
			    sorFile.currentEventIndex = 0;
			}
		}
	}
	
	public boolean isMeasuring(){
		if(null != otdrClient){
			// Without a client this reports false.
			return otdrClient.isMeasuring();
		}
		return false;
	}
	
	/**
	 * Метод, возвращающий состояние коннектора
	 */
	TL1RTUClient.ConnectorState connectorState(){
		// NormalConnector is reported unless a measurement is running, in which case the client
		// decides.
		TL1RTUClient.ConnectorState connectorState = TL1RTUClient.ConnectorState.NormalConnector;
		if(isMeasuring()){
			connectorState = otdrClient.connectorState();
		}
		return connectorState;
	}
	
	/**
	 * Метод, возвращающий состояние инструмента
	 * @return состояние инструмента
	 * @see ru.dallanor.gamma.otdr.TL1RTUClient#InstrumentState
	 */
	public TL1RTUClient.InstrumentState getInstrumentState(){
		// DISCONNECTED is reported whenever no client object exists.
		TL1RTUClient.InstrumentState instrumentState = TL1RTUClient.InstrumentState.DISCONNECTED;
		if(null != otdrClient){
			instrumentState = otdrClient.getInstrumentState();
		}
		
		return instrumentState;
	}
	
	/**
	 * Метод, возвращающий параметры OTDR модуля
	 * @return параметры OTDR модуля или null, если клиент не запущен
	 * @see ru.dallanor.gamma.otdr.OTDRModuleParameters
	 */
	public OTDRModuleParameters getOTDRModuleParameters(){
		if(null != otdrClient){
			return otdrClient.getOTDRModuleParameters();
		}
		return null;
	}
	
	/** 
	 * Загрузка настроек соединения
	 */
	public void loadConnectionParameters(){
		// Same pattern as loadConfiguration: any read failure is printed and leaves a fresh
		// default ConnectionParameters in place.
		try {
			String path = getFilesDir().getPath() + OTDRActivity.getActivity().getString(R.string.connParFileName);
			try (FileInputStream inputStream = new FileInputStream(path)) {
				ObjectInputStream objectFileInputStream = new ObjectInputStream(inputStream);
				connectionParameters = (ConnectionParameters)( objectFileInputStream.readObject());
				objectFileInputStream.close();
			}
		} catch (Exception e) {
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN );
			connectionParameters = new ConnectionParameters();
		}
		
	}

	/**
	 * Сохранение параметров соединения
	 */
	private void saveConnectionParameters(){
		// Called from startTL1RTUClient only for non-local connections, so the local defaults
		// never overwrite stored settings.
		try {
			String path = getFilesDir().getPath() + OTDRActivity.getActivity().getString(R.string.connParFileName);
			try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
				ObjectOutputStream objectFileOutputStream = new ObjectOutputStream(fileOutputStream);
				objectFileOutputStream.writeObject(connectionParameters);
				objectFileOutputStream.flush();
				objectFileOutputStream.close();
			}
		} catch (Exception e) {
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN |
					OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
		}
	}

	/**
	 * Установка параметров соединения в значения по умолчанию
	 */
	public void setDefaultConnectionParameters(){
		if(null != connectionParameters){
			connectionParameters.setDefault();
		}
	}
	
	/**
	 * Геттер поля host
	 * @return IP-адрес втсройства
	 */
	public String getInstrumentHost(){
		// Returns the empty string instead of null when no parameters are loaded.
		String instrumentHost = "";
		if(null != connectionParameters){
			instrumentHost = connectionParameters.host;
		}
		return instrumentHost;
	}
	
	/**
	 * Геттер поля port
	 * @return порт
	 */
	public String getInstrumentPort(){
		String instrumentPort = "";
		if(null != connectionParameters){
			instrumentPort = String.valueOf(connectionParameters.port);
		}
		return instrumentPort;
	}
	
	/**
	 * Сеттер поля host
	 * @param host IP_адрес устройства
	 */
	public void setInstrumentHost(String host){
		// Creates default parameters on demand so the host can be set before any load.
		if(null == connectionParameters){
			connectionParameters = new ConnectionParameters();
		}
		
		connectionParameters.host = host;
	}
	
	/**
	 * Добавление IP-адреса инструмента в список
	 * @param host IP-адрес инстумента
	 */
	public void addInstrumentHost(String host) {
		// When no parameters exist, setInstrumentHost creates them and makes host the current host
		// as well as adding it to the list.
		if (null == connectionParameters) {
			setInstrumentHost(host);
		}
		connectionParameters.addHost(host);
	}
	
	/**
	 * Получение списка IP-адресов инструмента
	 * @return список IP-адресов инструментов
	 */
	public String[] getInstrumentHostList() {
		// Can return null when no connection parameters exist.
		return null != connectionParameters ? connectionParameters.hostList : null;
	}
	
	/**
	 * Сеттер поля port
	 * @param port порт 
	 */
	public void setInstrumentPort(String port){
		if(null == connectionParameters){
			connectionParameters = new ConnectionParameters();
		}
		
		try{
			// Text that is not an integer, such as "abc", throws NumberFormatException. That is
			// printed and the port falls back to DEFAULT_PORT.
			connectionParameters.port = Integer.valueOf(port);
		}catch(Exception e){
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN );
			connectionParameters.port = ConnectionParameters.DEFAULT_PORT;
		}
	}
	
	
	/**
	 * Метод, осуществляющий проверку наличия работающего демона, с которым можно установить соединение 
	 * @return true, если демон обнаружен, иначе false
	 */
	private boolean checkSvpOTDRDaemonPresence() {
		Process process;
		boolean svpOTDRDaemonFound = false;
		try {
			// Runs the ps command and scans its output. The process name is taken as the last
			// space-separated token of each line, lowercased, and matched by substring.
			process = Runtime.getRuntime().exec("ps");
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;

			// The first line of ps output is a column header and is skipped.
			br.readLine(); // skipping first line header
			// Reading continues after a match, so the output is drained before the stream is
			// closed and the process destroyed.
			while ((line = br.readLine()) != null) {
				String processName  = line.substring(line.lastIndexOf(' ') + 1).toLowerCase();
				if(processName.contains("svpotdrd")){
					svpOTDRDaemonFound = true;
				}
			}
			br.close();
			process.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return svpOTDRDaemonFound;
	}
	
	
	/**
	 * Обращение демона и автоматическое подключение к его серверу
	 */
	public void tryStartTL1RTUClientConnectedLocally(){
		TL1RTUClient.InstrumentState instrumentState = getInstrumentState();
		// A local connection is started only when the process list shows the local service and no
		// client is connected.
		if (checkSvpOTDRDaemonPresence()
				&& TL1RTUClient.InstrumentState.DISCONNECTED == instrumentState) {
			startTL1RTUClient(true);
		}
	}
	
	
	/**
	 * Старт TL1RTUClient
	 * @param starLocaly флаг старта в качетве подлючения к локальному серверу (localhost, 24)
	 * @see ru.dallanor.gamma.otdr.TL1RTUClient#TL1RTUClient(ConnectionParameters connectionParameters )
	 */
	public void startTL1RTUClient( boolean starLocaly ){
		
		ConnectionParameters connectionParameters;
		
		// A local start uses fresh parameters with localhost and DEFAULT_PORT and leaves the
		// stored settings untouched.
		if(!starLocaly){
			connectionParameters = this.connectionParameters;
		} else {
			connectionParameters = new ConnectionParameters();
			connectionParameters.host = "localhost";
			connectionParameters.port = ConnectionParameters.DEFAULT_PORT;
		}
		
		// A running client is interrupted but not joined before its reference is replaced.
		if (null != otdrClient && otdrClient.isAlive()) {
			otdrClient.interrupt();
		}
		
		otdrClient = null;
		final String sConnecting = OTDRActivity.getActivity().getString( R.string.connectingToMessage ) + 
				" " + String.format(Locale.US, "%s:%d", connectionParameters.host, connectionParameters.port);
		// The progress dialog is shown first and then given the "connecting to host:port" text.
		OTDRActivity.getActivity().showForeverProgressDialogMessage();
		OTDRActivity.getActivity().setForeverProgressDialogMessage(sConnecting);

		otdrClient = new TL1RTUClient( connectionParameters );
		
		if( !starLocaly ){
			// Only remote settings are saved, right after the new client is created and before it
			// is started.
			saveConnectionParameters();
		}
		
		try {
			otdrClient.start();
		} catch (IllegalThreadStateException e) {
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
		}
	}
	
	
	/**
	 * Остановка TL1RTUClient
	 */
	public void stopTL1RTUClient(){
		if(null != otdrClient){
			showOTDRClientProgress( R.string.disconnectingMessage );
			// After asking the thread to stop, it waits at most 200 ms. The reference is dropped
			// whether or not the thread has ended by then.
			otdrClient.stopThread();
			try {
				otdrClient.join(200);
			} catch (InterruptedException e) {
				OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
			}
			otdrClient = null;
			OTDRActivity.getActivity().updateOptionsMenu();
		}
	}

	
	/**
	 * 
	 * метод {@link ru.dallanor.gamma.otdr.SorFile#setDefaultMeasureParameters} с дополнением:
	 * обнуление масштаба
	 * @see ru.dallanor.gamma.otdr.SorFile
	 */
	private void setDefaultMeasureParametersPrivate( SorFile sorFile ){
		sorFile.setDefaultMeasureParameters( this );
	    // Resetting both scales to "1" and switching to 2P loss through setMeasureMode also
	    // redraws the views.
	    xScale = "1";
	    yScale = "1";
	    	    
	    setMeasureMode(SorFile.MeasureMode.MEASURE_MODE_2P_LOSS);
	}

	
	/**
	 * Действия мастра: расчёт масштаба, выставление курсоров, выставление режима измерений
	 * @param otdrModuleParameters
	 * @see ru.dallanor.gamma.otdr.OTDRModuleParameters
	 * @see ru.dallanor.gamma.otdr.SorFile.MeasureMode
	 */
	private void otdrWizardFitDistanceZoomActionsPrivate( OTDRModuleParameters otdrModuleParameters ){
		
	    SorFile sorFile = getSorFile(getReferenceSorFileIndex());
		

		try {
			KeyEvents keyEvents = sorFile.keyEvents;
		    // When there is more than one event, the start index comes from event 0's marker
		    // location 2 if the first two technique characters are 'L' and 'S', and from location
		    // 1 otherwise. With one or no events, it is the first index after the pulse.
		    int fiberStartIndex = 
				sorFile.numberOfKeyEvents() > 1 ?
						keyEvents.events[0].lossMeasurmentTechnique[0] == 'L' && keyEvents.events[0].lossMeasurmentTechnique[1] == 'S' ?
							sorFile.getTimeIndex( keyEvents.events[0].markerLocations[2] ) : sorFile.getTimeIndex( keyEvents.events[0].markerLocations[1] )
							: sorFile.getIndexAfterPulse();

			// lMax is parsed as a double. A parse failure is caught at the bottom and leaves the
			// zoom unchanged.
			double lmax = Double.valueOf( otdrModuleParameters.lMax );
			
			// The fiber end is the last event's propagation time converted to an index. With zero
			// events the index -1 throws, which the catch below absorbs.
			int fiberEndIndex = sorFile.getTimeIndex( sorFile.keyEvents.events[ (sorFile.numberOfKeyEvents() - 1) ].eventPropagationTime );
			double fiberEndDistance = sorFile.recalcDistance( fiberEndIndex );

			double zoom = Float.valueOf(xScale);
			double zoomY = Float.valueOf(yScale);
			
			// The zoom is only computed when neither axis is zoomed. maxXYScale is 256 after
			// onCreate, so the last test holds for zoom 1.
			if( (1. == zoom) && (1. == zoomY) && (maxXYScale > zoom) ){

				// Вычисляем Zoom на основании максимальной измеренной дистанции в 
				// SOR подкорректированной относительно паспортной дистанции
				zoom = lmax * 65. / fiberEndDistance;
				zoom /= 100.;
				
				if(maxXYScale < zoom) zoom = maxXYScale;
				if(1 > zoom) zoom = 1.d;
				
				// Nothing changes when the clamped zoom is still 1. The order below matters: the
				// reset writes "1" into xScale, so the computed zoom must be stored after it.
				if (zoom != Float.valueOf(xScale)) {
					setDefaultMeasureParametersPrivate( sorFile );
					sorFile.cursor[SorFile.CURSOR_A_INDEX].setDataIndex(fiberStartIndex);
					sorFile.cursor[SorFile.CURSOR_B_INDEX].setDataIndex(fiberEndIndex);
					xScale = String.valueOf(zoom);
					updateMapVisibility();
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Метод, вызываемый с формы визарда, осущствляющий действия в заивисимости от режима проверки линии
	 * @param sorFile
	 * @param otdrModuleParameters
	 * @return false, при неудачном проведении проверки, true в противном случае
	 */
	public boolean otdrWizardCheckTraceActions( SorFile sorFile, OTDRModuleParameters otdrModuleParameters ){

		
		boolean bRet = true;
		// With the quality check on, a trace that is not TQ_Good shows a warning and returns false
		// without zooming. Without the check, the zoom always runs and true is returned.
		if( otdrModuleParameters.isCheckTraceQuality ){
			if( TraceQuality.TQ_Good != sorFile.checkTraceQuality() ){
				bRet = false;
				OTDRActivity.showAlertDialog( R.string.fiberNotConnectedOrDirtyMessage, R.drawable.warning, R.string.warningCaption );
			}else{
				otdrWizardFitDistanceZoomActionsPrivate( otdrModuleParameters );
			}
		}else{
			otdrWizardFitDistanceZoomActionsPrivate( otdrModuleParameters );
		}

		return bRet;
	}
	
	
	/**
	 * Старт измерений
	 * @param forever задание способа измерения: false - однократное, true - постоянное
	 */
	public void startMeasure( boolean forever ){
		if(null != otdrClient){
			// The progress message is shown before the start command is sent.
			showOTDRClientProgress( R.string.startingMeasures );
			otdrClient.startMeas( forever );
		}
	}

	
	/**
	 * Стоп измерений
	 */
	public void stopMeasure(){
		// The stop command is sent only while a measurement is running, so idle calls show no
		// progress dialog.
		if( isMeasuring() ){
			showOTDRClientProgress( R.string.stoppingMeasures );
			otdrClient.stopMeas();
		}
	}
	
	/**
	 * "Отмена планировщика длинны волны"
	 */
	public void cancelWaveLengthScheduler(){
		if(null != otdrClient){
			otdrClient.cancelWaveLengthSchedulerSync();
		}
	}
	
	
	/**
	 * Установка канала
	 */
	public void setCurChan( int cur_chan ){
		// Like the other setters here, the value is dropped when no client exists; nothing is
		// stored locally for a later connection.
		if(null != otdrClient){
			otdrClient.setCurChan( cur_chan );
		}
	}

	/**
	 * Установка длинны волны
	 * @param waveLength длинна волны
	 */
	public void setWaveLength( int waveLength ){
		if(null != otdrClient){
			otdrClient.setWaveLength( waveLength );
		}
	}

	/**
	 * Установка дистанции
	 * @param range дистанция
	 */
	public void setRange( int range ){
		if(null != otdrClient){
			otdrClient.setRange( range );
		}
	}

	/**
	 * Установка разрешения
	 * @param resolution разрешение
	 */
	public void setResolution( int resolution ){
		if(null != otdrClient){
			otdrClient.setResolution( resolution );
		}
	}
	
	/**
	 * Установка длинны импульса
	 * @param pulseWidth длинны импульса
	 */
	public void setPulseWidth( int pulseWidth ){
		if(null != otdrClient){
			otdrClient.setPulseWidth( pulseWidth );
		}
	}
			
	/**
	 * Установка коэффициента обратного рассеивания
	 * @param backscatterCoefficient коэффициент обратного рассеивания
	 */
	public void setBackscatterCoefficient( String backscatterCoefficient ) {
		if (null != otdrClient) {
			otdrClient.setBackscatterCoefficient(backscatterCoefficient);
		}
	}

	/**
	 * Установка показателя преломления
	 * @param refractiveIndex показатель преломления
	 */
	public void setRefractiveIndex( String refractiveIndex ) {
		if (null != otdrClient) {
			otdrClient.setRefractiveIndex(refractiveIndex);
		}
	}

	/**
	 * Установка параметра ISTA
	 * @param iSTA значение
	 */
	public void setISTA( String iSTA ) {
		if (null != otdrClient) {
			otdrClient.setISTA(iSTA);
		}
	}

	/**
	 * Установка параметра NAVR
	 * @param nAVR значение 
	 */
	public void setNAVR( int nAVR ){
		if(null != otdrClient){
			otdrClient.setNAVR( nAVR );
		}
	}
	
	/**
	 * Установка параметра TAVR
	 * @param tAVR значение
	 */
	public void setTAVR( int tAVR ){
		if(null != otdrClient){
			otdrClient.setTAVR( tAVR );
		}
	}
	
	/**
	 * Установка параметра ISLP
	 * @param iSLP значение
	 */
	public void setISLP( String iSLP ){
		if(null != otdrClient){
			otdrClient.setISLP( iSLP );
		}
	}
	
	/**
	 * Установка параметра ISHR
	 * @param iSHR значение
	 */
	public void setISHR( String iSHR ){
		if(null != otdrClient){
			otdrClient.setISHR( iSHR );
		}
	}

	/**
	 * Установка параметра ISFL
	 * @param iSFL значение
	 */
	public void setISFL(String iSFL) {
		if(null != otdrClient){
			otdrClient.setISFL(iSFL);
		}
	}

	
	/**
	 * Установка параметров измерения по умолчанию
	 */
	public void setDefaultMeasureParameters() {
		// The host is read from the current client before stopTL1RTUClient sets otdrClient to
		// null, and that order is required. Clearing the preferred parameters before restarting
		// reconnects the same kind of connection, local or remote, without them.
		boolean isLocalTl1RTUClientRunned = otdrClient.getConnectionParameters().host.compareTo("localhost") == 0;
		stopTL1RTUClient();
		otdrConfiguration.prefferedOTDRModuleParameters = null;
		startTL1RTUClient( isLocalTl1RTUClientRunned );
	}

	
	/**
	 * Установка всех измерительных параметров
	 * @param parameters параметры
	 */
	public void setAllMeasureParameters( OTDRModuleParameters parameters ){
		if(null != otdrClient){
			otdrClient.setAllMeasureParameters( parameters );
		}
	}

	
	/**
	 * Установка параметра "Analysis Loss Threshold"
	 * @param analysisLossThreshold параметр
	 */
	public void setAnalysisLossThreshold( String analysisLossThreshold ){
		if(null != otdrClient){
			otdrClient.setAnalysisLossThreshold( analysisLossThreshold );
		}
	}
	
	
	/**
	 * Установка параметра "Analysis Reflectance Threshold"
	 * @param analysisReflectanceThreshold пораметр
	 */
	public void setAnalysisReflectanceThreshold( String analysisReflectanceThreshold ){
		if(null != otdrClient){
			otdrClient.setAnalysisReflectanceThreshold( analysisReflectanceThreshold );
		}
	}
	
	
	/**
	 * Установка параметра "Analysis End-Of-Fiber  Threshold"
	 * @param analysisEndOfFiberThreshold параметр
	 */
	public void setAnalysisEndOfFiberThreshold( String analysisEndOfFiberThreshold ){
		if(null != otdrClient){
			otdrClient.setAnalysisEndOfFiberThreshold( analysisEndOfFiberThreshold );
		}
	}
	
	
	/**
	 * Получение идентификатора OTDR модуля
	 * @return идентификатор OTDR модуля
	 */
	public String getOTDRModuleID(){
		if(null != otdrClient){
			// The three module getters return the empty string when no client exists.
			return otdrClient.getSID();
		}
		return "";
	}
	
	
	/**
	 * Получение мощности OTDR модуля
	 * @return мощность
	 */
	public String getOTDRModulePower(){
		if(null != otdrClient){
			return otdrClient.getS_POWER();
		}
		return "";
	}
	
	
	/**
	 * Получение серийного номера
	 * @return серийный номер
	 */
	public String getOTDRModuleSerialNumber(){
		if(null != otdrClient){
			return otdrClient.getS_SERIAL();
		}
		return "";
	}
	
	
	/**
	 * Запуск Dialog-а для комманд {@link ru.dallanor.gamma.otdr.TL1RTUClient}
	 * @param strId 
	 * @see ru.dallanor.gamma.otdr.OTDRActivity#setForeverProgressDialogMessage(int strId, boolean showLastTime)
	 */
	private void showOTDRClientProgress( int strId ){
		OTDRActivity.getActivity().setForeverProgressDialogMessage(strId, true);
	}
	
	
	/**
	 * Вызов метода {@link ru.dallanor.gamma.otdr.SorFile#fixEvent} и дополнительное 
	 * обновление отображений и событий (если двунаправленное измерение запущено - 
	 * метод {@link OTDRApp#menuEventsTwoWayChanged} иначе
	 * {@link ru.dallanor.gamma.otdr.OTDRApp#updateOTDRView}
	 * и {@link ru.dallanor.gamma.otdr.OTDRApp#updateEvents})
	 * @see ru.dallanor.gamma.otdr.OTDRApp
	 * @see ru.dallanor.gamma.otdr.SorFile
	 */
	public void fixEvent(){
		
		SorFile sorFile = getSorFile(getReferenceSorFileIndex());
		if (null == sorFile)
			return;
		if (!sorFile.isDataPtsPresent)
			return;

		// Marker mode fixes through smartMarkerAnalysis(true), which arranges the five cursors and
		// fixes an LSA-loss event. Other modes fix with the current mode.
		if (MeasureMode.MEASURE_MODE_MARKER == measureMode) {
			smartMarkerAnalysis(true);
		} else {
			sorFile.fixEvent(measureMode, (short) -1);
		}
		// The two-way path also redraws and rebuilds events, so only one branch is needed.
		if (isTwoWayChecked)
			menuEventsTwoWayChanged();
		else {
			updateOTDRView();
			updateEvents();
		}
	}
	
	
	/**
	 * Вызов метода {@link ru.dallanor.gamma.otdr.SorFile#deleteEventsBetweenCursors} и дополнительное
	 * обновление отображений и событий (если двунаправленное измерение запущено - 
	 * метод {@link OTDRApp#menuEventsTwoWayChanged} иначе
	 * {@link ru.dallanor.gamma.otdr.OTDRApp#updateOTDRView}
	 * и {@link ru.dallanor.gamma.otdr.OTDRApp#updateEvents})
	 * @see ru.dallanor.gamma.otdr.OTDRApp
	 * @see ru.dallanor.gamma.otdr.SorFile
	 */
	public void deleteEventsBetweenCursors(){
		SorFile sorFile = getSorFile(getReferenceSorFileIndex());
		if (null == sorFile)
			return;
		if (!sorFile.isDataPtsPresent)
			return;
		
		// Passes the raw A and B indexes in whatever order the cursors are.
		sorFile.deleteEventsBetweenCursors(sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());
		if (isTwoWayChecked) {
			menuEventsTwoWayChanged();			
		} else {
			updateOTDRView();
			updateEvents();
		}
	}
	
	
	/**
	 * Производит автоматический анализ трейса в отдельном потоке
	 * и обновляет отображение и события.
	 * @see ru.dallanor.gamma.otdr.SorFile#doAuto
	 */
	public void doAuto(){
		// No dialog is shown when the activity is finishing.
		if (OTDRActivity.getActivity().isFinishing()) {
			return;
		}

		final String message = OTDRActivity.getActivity().getString( R.string.analysisInProgress );
		// An indeterminate progress dialog covers the analysis while it runs on a separate thread.
		final ProgressDialog dialog = ProgressDialog.show( OTDRActivity.getActivity(), "", message, true );
		final OTDRApp app = this;

		new Thread() {
			public void run() {
				// The reference slot is resolved on the worker thread. Only the view refresh is
				// posted back to the UI thread.
				SorFile sorFile = getSorFile(getReferenceSorFileIndex());
				if (null != sorFile && sorFile.isDataPtsPresent) {
					sorFile.doAuto( app );

					OTDRActivity.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if( isTwoWayChecked() ){
								menuEventsTwoWayChanged();
							}else{
								updateOTDRView();
								updateEvents();
							}
						}
					});
				}
				// Dismissed from the worker whether or not an analysis ran, so the dialog does not
				// stay open without a file.
				dialog.dismiss();
			}
		}.start();
	}
	
	
	/*
	 * Two Way
	 */
	private boolean isTwoWayChecked = false;
	/**
	 * Index of the second checked file used for the two-way comparison. It is -1 until a
	 * comparison finds one, and it is passed to the two-way events adapter.
	 */
	private int memory2WSorFileIndex = -1;
	/**
	 * Merged events from the last createTwoWayKeyEvents call. It is null before the first two-way
	 * comparison.
	 */
	private SorFile.KeyEvents twoWayKeyEvents = null;
	public boolean isOptionsMenuWasShown = false;
	public boolean isZoomModeOn = false;
	
	
	/**
	 * Геттер поля isTwoWayChecked
	 * @return isTwoWayChecked поля 
	 */
	public boolean isTwoWayChecked() {
		return isTwoWayChecked;
	}

	/**
	 * Сеттер {@link OTDRApp#isTwoWayChecked}
	 * @param isTwoWayChecked
	 */
	public void setTwoWayChecked(boolean isTwoWayChecked) {
		// Acts only on a real change. When menuEventsTwoWayChanged fails, it calls this with
		// false, which re-enters menuEventsTwoWayChanged with the flag off and just refreshes the
		// views.
		if (this.isTwoWayChecked != isTwoWayChecked) {
			this.isTwoWayChecked = isTwoWayChecked;

			menuEventsTwoWayChanged();

			OTDRActivity.getActivity().updateEventsTableHeader();
		}
	}

	/**
	 * Определяет, установлен ли "Events Two Way" в настоящее время.
	 * Если это так, он сравнивает раскалки и показывает результаты 
	 * в {@link ru.dallanor.gamma.otdr.OTDREventsListAdapter}
	 * @see ru.dallanor.gamma.otdr.OTDREventsListAdapter
	 */
	public void menuEventsTwoWayChanged(){
		// With two-way on, it needs a reference file, a second checked file, and a last event
		// whose second code character is 'D' or 'E' in either case. It then merges the events and
		// sets scales and offset so both traces fit up to that event. The views are refreshed at
		// the end in every branch that does not return early.
		OTDRView otdrView = OTDRActivity.getActivity().findViewById(R.id.otdrview);
		if (isTwoWayChecked()) {
			int currentSor = getReferenceSorFileIndex();
			SorFile sorFile = getSorFile(currentSor);
			if (null == sorFile) {
				OTDRActivity.showAlertDialog(R.string.ERR_CANT_FIND_REF_SOR_FILE, R.drawable.critical, 
						R.string.errorCaption);
				setTwoWayChecked(false);
				return;
			}
			SorFile memFile = null;
			// The memory file is the first checked slot other than the reference, searched from
			// index 0.
			for (int i = 0; i < sorFiles.length; ++i) {
				if (sorFiles[i].isChecked && currentSor != i) {
					memFile = sorFiles[i];
					memory2WSorFileIndex = i;
					break;
				}
			}
	        
			if (null == memFile) {
				OTDRActivity.showAlertDialog(R.string.ERR_CANT_FIND_MEM_FILE, R.drawable.critical, 
						R.string.errorCaption);
				setTwoWayChecked(false);
				return;
			}
			
			// Starts from whether the reference has key events; a reference with none shows the
			// reverse-trace error.
			boolean validState = sorFile.hasKeyEvents();
			
			int eventPropagationTime = 0, offsetTime = 0;
			if (sorFile.hasKeyEvents()) {
				int k = sorFile.numberOfKeyEvents() - 1;
				
				if (k >= 0) {
					SorFile.KeyEventsItem kevi = sorFile.keyEvents.events[k];
					if ('D' == kevi.eventCode[1] || 'E' == kevi.eventCode[1] || 
							'd' == kevi.eventCode[1] || 'e' == kevi.eventCode[1]) {
						eventPropagationTime = kevi.eventPropagationTime;
						offsetTime = sorFile.getTimeIndex(eventPropagationTime);
					} else
						validState = false;
				} else
					validState = false;
			}
			if (!validState){
				OTDRActivity.showAlertDialog(R.string.ERR_CANT_SHOW_REVERSE, R.drawable.critical, 
						R.string.errorCaption);
				setTwoWayChecked(false);
				return;
			}
			
			// Collects the dB range of both traces up to the end event's time. Points after that
			// time are ignored.
			float minDb = Float.MAX_VALUE;
			float maxDb = -Float.MAX_VALUE;
			for (int i = 0; i < sorFile.dataPts.numberOfDataPoints; ++i) {
				if (sorFile.getIndexTime(i) > eventPropagationTime)
					break;
				maxDb = Math.max(maxDb, sorFile.dataPts.scaledData[i]);
				minDb = Math.min(minDb, sorFile.dataPts.scaledData[i]);
			}
			
			for (int i = 0; i < memFile.dataPts.numberOfDataPoints; ++i) {
				if (memFile.getIndexTime(i) > eventPropagationTime)
					break;
				maxDb = Math.max(maxDb, memFile.dataPts.scaledData[i]);
				minDb = Math.min(minDb, memFile.dataPts.scaledData[i]);
			}
			
			createTwoWayKeyEvents(sorFile, memFile);
			sorFile.indexOffset = sorFile.positiveDistanceIndex;
			// Stretches X so that the span from the first positive-distance index to the end event
			// fills the view. Example: 16000 points, offsetTime 4000, indexOffset 0 give xScale
			// 4.0. A non-positive span gives 1.
			float xScale = 0. < (float)(offsetTime - sorFile.indexOffset) ? 
					(float)(sorFile.dataPts.numberOfDataPoints) / (float)(offsetTime - sorFile.indexOffset) : 1.f;
			this.xScale = String.valueOf(xScale);
			// Example: trace data 0..40 dB and a combined range of 5..25 dB give yScale 2.0 and
			// dBOffset 5 - 0 = 5.
			float yScale = 0. < maxDb - minDb ? 
					(sorFile.dataPts.maxData - sorFile.dataPts.minData) / (maxDb - minDb) : 1.f;
			sorFile.dBOffset = minDb - sorFile.dataPts.minData;
			this.yScale = String.valueOf(yScale);
			
			// Both files compute their steps with the reference sorFile as the last argument, so
			// they share one geometry.
			sorFile.recalcXYSteps(this, otdrView.getWidth(), otdrView.getHeight(), sorFile);
			memFile.recalcXYSteps(this, otdrView.getWidth(), otdrView.getHeight(), sorFile);
			
		}
		updateOTDRView();
		updateEvents();		
	}
	
	private void createTwoWayKeyEvents(SorFile sorFile, SorFile reverseSorFile) {
		// Creates a KeyEvents instance of the reference file, sized to hold as many items as the
		// reference has events.
		twoWayKeyEvents = sorFile.new KeyEvents(sorFile);
		twoWayKeyEvents.createKeyEventsItems(sorFile.numberOfKeyEvents());
		int lastEventIndex = sorFile.numberOfKeyEvents() - 1;
		int lastEventPropTime = sorFile.keyEvents.events[lastEventIndex].eventPropagationTime;
		// Passed to getEventInNeighborhood for every event: the reverse file's time at the
		// reference's first index after the pulse, rounded.
		int offsetTime = Math.round(reverseSorFile.getIndexTime(sorFile.getIndexAfterPulse(true)));
		
		for (int i = 0; i < sorFile.numberOfKeyEvents(); ++i) {
			// Mirrors each event onto the reverse trace's time axis. Example: last event at 50000
			// and event i at 12000 give 38000.
			int eventTime = lastEventPropTime - sorFile.keyEvents.events[i].eventPropagationTime;
			SorFile.KeyEventsItem kevi = sorFile.keyEvents.events[i].copy();
			SorFile.KeyEventsItem revKevi = null;
			try {
				revKevi = reverseSorFile.keyEvents.getEventInNeighborhood(eventTime, offsetTime).copy();
			} catch (Exception e) {
				System.out.printf("can't getEventInNeighborhood: %s\n", e.getMessage());
			}
			if (null != revKevi) {
				short revAttenCoeffInFiber = 0;
				// eventNumber - 1 < count - 1 means eventNumber < count. With 5 events,
				// eventNumber 4 reads events[4]; eventNumber 5 leaves the value 0.
				if (revKevi.eventNumber - 1 < reverseSorFile.numberOfKeyEvents() - 1)
					revAttenCoeffInFiber = reverseSorFile.keyEvents.events[revKevi.eventNumber].attenuationCoefficientLeadInFiber;
				// Values are averaged only when both directions have a non-zero value; otherwise
				// the result is 0. Example: 120 and 90 give 105, while 120 and 0 give 0.
				if (0 != kevi.attenuationCoefficientLeadInFiber && 0 != revAttenCoeffInFiber)
					kevi.attenuationCoefficientLeadInFiber = (short)Math.round(
							((double)kevi.attenuationCoefficientLeadInFiber + (double)revAttenCoeffInFiber) / 2.);
				else
					kevi.attenuationCoefficientLeadInFiber = 0;
				if (0 != kevi.eventLoss && 0 != revKevi.eventLoss)
					kevi.eventLoss = (short)Math.round(((double)kevi.eventLoss + (double)revKevi.eventLoss) / 2.);
				else
					kevi.eventLoss = 0;
			}
			twoWayKeyEvents.events[i] = kevi;
		}
	}
	
	/**
	 * Null until a two-way comparison has run.
	 */
	public KeyEvents getTwoWayKeyEvents() {
		return twoWayKeyEvents;
	}
	
	public void createOTDREventsListAdapter() {
		// In two-way mode, the merged events use the two-way row layout and both slot indexes.
		// Otherwise the reference file's own events are shown. A null adapter empties the list.
		OTDREventsListAdapter otdrEventsListAdapter = null;
		if (isTwoWayChecked()) {
			KeyEvents keyEvents = getTwoWayKeyEvents();
			if (null != keyEvents)
				otdrEventsListAdapter = new OTDREventsListAdapter(this, R.layout.events_2w_table_row, keyEvents.events, 
						getReferenceSorFileIndex(), memory2WSorFileIndex);
		} else {
			SorFile sorFile = getSorFile(getReferenceSorFileIndex());
			if (null == sorFile || !sorFile.isDataPtsPresent) {
				otdrEventsListAdapter = null;				
			} else {
				otdrEventsListAdapter = new OTDREventsListAdapter(this, R.layout.events_table_row, sorFile.keyEvents.events);
				otdrEventsListAdapter.notifyDataSetChanged();
			}
		}
		((ListView)OTDRActivity.getActivity().findViewById(R.id.listViewEvents)).setAdapter(otdrEventsListAdapter);
		
		// Runs after the list is rebuilt so the current event is taken from the new contents.
		OTDRActivity.getActivity().showCurrentEventOnGoogleMapIfPossible();
	}
	
	/**
	 * Выключение режима Zoom, обновление изображений
	 * @see ru.dallanor.gamma.otdr.SorFile
	 * @see ru.dallanor.gamma.otdr.OTDRApp#updateOTDRView
	 */
	public void zoomOff() {
		SorFile sorFile = getSorFile(getReferenceSorFileIndex());
		if (null != sorFile && sorFile.isDataPtsPresent) {
		    // Resets the scales to "1" and the offsets to the unshifted view. Map visibility is
		    // updated even when there is no data.
		    xScale = yScale = scaleList[0];
		    sorFile.indexOffset = sorFile.positiveDistanceIndex; 
		    sorFile.dBOffset = 0.f;
			updateOTDRView();
		}
		updateMapVisibility();
	}
	
}
