/*
 * The main screen of an OTDR trace viewer: it hosts the trace view, an events table, a small trace
 * overview map and a Google map, and forwards menu commands and button presses to the application
 * object returned by getOTDRApp, which holds the trace slots, the measuring state and the
 * persisted configuration. Files are chosen through a FileDialog activity or the system picker,
 * and every result comes back through onActivityResult, dispatched on request and result codes. A
 * static reference to the running activity, set first in onCreate, lets other classes reach it
 * through getActivity, getOTDRApp and reactOnException. Map state (polyline, numbered markers,
 * current-event marker, last location) is rebuilt from the reference trace's landmarks whenever
 * the current event changes or a landmark is moved.
 */
package ru.dallanor.gamma.otdr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the map-ready callback so onMapReady can install the map listeners, and the
 * GoogleApiClient callbacks so that onConnected can ask for location permission and fetch the last
 * known location.
 */
public class OTDRActivity extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
    public static final int LIST_VIEW_SEL_COLOR = Color.rgb(122, 122, 255);
	/**
	 * Bit flags for reactOnException; they can be combined with |, for example ALERT_DIALOG |
	 * PRINTLN gives 5, which both prints to stderr and shows a dialog, since each flag is tested
	 * on its own.
	 */
	public static int EXCEPTION_REACTION_PRINTLN = 1;
	public static int EXCEPTION_REACTION_TOAST = 2;
	public static int EXCEPTION_REACTION_ALERT_DIALOG = 4;
    /**
     * Set to the current instance at the start of onCreate; until then getActivity and getOTDRApp
     * return null.
     */
    private static Activity mainActivity = null;
	/**
	 * Created once and reused, so hideToastCantMeasureORLOnThisArea can cancel the same toast
	 * instance that was shown.
	 */
	private static Toast cantMeasureORLToast = null;
	/**
	 * Asset names under the "sor" asset folder, copied into the examples folder of the app's
	 * external storage on first start.
	 */
	private static final String[] exampleSorFilesNames = new String [] {"rfg_ab.sor", "rfg_ba.sor"};

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the open, save and report
	 * dialogs apart by these, and the system picker by REQUEST_PICKFILE.
	 */
	private static int REQUEST_OPEN = 0;
	private static int REQUEST_SAVE = 1;
	private static int REQUEST_CREATE_REPORT = 2;
	private static int REQUEST_PICKFILE = 1003;
	private static int REQUEST_ANDROID11_STORAGE_PERMISSION = 2296;

	/**
	 * Permission request codes checked in onRequestPermissionsResult.
	 */
	private final static int REQUEST_WRITE_STORAGE = 112;
	private final static int REQUEST_ACCESS_LOCATION = 113;

    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop; a successful
     * connection calls onConnected.
     */
    private GoogleApiClient m_googleApiClient = null;
    /**
     * Null until onMapReady; every map method returns early while it is null.
     */
    private GoogleMap m_googleMap = null;
    /**
     * The single draggable marker for the current key event; changeCurrentEventGoogleMapMarker
     * removes the old one before adding a new one.
     */
    private Marker m_currentEventGoogleMapMarker = null;
    /**
     * Polyline through all landmarks of the reference trace; showTracePolyOnTheGoogleMapIfPossible
     * removes and rebuilds it.
     */
    private Polyline m_currentTraceGoogleMapPolyline = null;
    /**
     * Numbered markers for landmarks tied to events; created lazily, and while null the marker
     * click listener ignores clicks.
     */
    private List<Marker> m_currentTraceKeyEventsMarkers = null;
    private Location m_lastLocation = null;
	/**
	 * Cleared once an event marker has centred the camera, so a location arriving later does not
	 * pull the camera away from that event.
	 */
	private boolean m_needToUseLastLocation = true;

    private OTDRApp m_app = null;

	/**
	 * Display density rounded to at least 1 pixel, used for line widths; the float form is the
	 * unrounded density used to scale text.
	 */
	private int m_minimalStrokeWidth = 1;
	private float m_minimalStrokeWidthF = 1.0f;

	/**
	 * Kept from onCreateOptionsMenu so tryShowOptionsSubMenu and onPrepareOptionsMenu can be
	 * driven from code.
	 */
	private Menu optionsMenu = null;
	/**
	 * Each dialog fragment reference is replaced every time that dialog is shown, with the
	 * previous one dismissed first, so at most one of each is tracked.
	 */
	private ForeverProgressDialog foreverProgressDialogFragment = null;
	private MeasuringParametersDialog measuringParametersDialogFragment = null;
	private AveragingProgressDialog averagingProgressFragment = null;
	private InstrumentInfoDialog instrumentInfoDialogFragment = null;

    /**
     * Widgets are set up again because panel heights depend on display size, which changes on
     * rotation; distances and attenuations are then recomputed for the new view.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        updateSomeWidgets();
		m_app = getOTDRApp();
		if (null != m_app)
			m_app.updateDistanceAndAttenuations();
    }

    /**
     * Returns null before the first onCreate has run.
     */
    public static OTDRActivity getActivity()
    {
        return (OTDRActivity)mainActivity;
    }

    /**
     * When no activity or application is available an error is reported and null returned;
     * reactOnException only shows a dialog when an activity exists, so with no activity nothing is
     * displayed.
     */
    public static OTDRApp getOTDRApp()
    {
        OTDRApp app = null;
        OTDRActivity activity = getActivity();
        if (null != activity)
            app = (OTDRApp)activity.getApplication();
        if (null == app)
            reactOnException(new Exception("OTDRApp is null!"), EXCEPTION_REACTION_ALERT_DIALOG);
        return app;
    }

	/**
	 * Callable from any thread: the dialog is posted with runOnUiThread, while the print and toast
	 * branches run directly on the calling thread.
	 */
	public static void reactOnException(Exception e, int reaction)
	{
        final OTDRActivity activity = getActivity();
		String msg = e.getLocalizedMessage();
		if (null == msg)
		{
			// Without a localized message the stack trace is used instead, one frame per line, so
			// the dialog still says where the error happened.
			msg = "can't get Exception Localized Message: null" + "\n";
			for (int i = 0; i < e.getStackTrace().length; ++i)
				msg += e.getStackTrace()[i].toString() + "\n";
		}
		if (0 != (EXCEPTION_REACTION_PRINTLN & reaction))
		{
			System.err.println(msg);
		}
		if (0 != (EXCEPTION_REACTION_TOAST & reaction))
		{
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
		// No dialog is shown for a finishing activity, as its window is going away.
		if (null != activity &&
			!activity.isFinishing() &&
			 0 != (EXCEPTION_REACTION_ALERT_DIALOG & reaction))
		{
			final String f_msg = msg;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new AlertDialog.Builder(activity)
							.setMessage(f_msg)
							.setIcon(R.drawable.critical)
							.setTitle(R.string.errorCaption)
							.create().show();
				}
			});
		}
	}

    /**
     * Takes resource ids for message, icon and title and posts the dialog to the UI thread; it
     * relies on getActivity returning a live activity.
     */
    public static void showAlertDialog(
		final int message_id,
		final int icon_id,
		final int caption_id)
	{
        OTDRActivity.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
			{
                new AlertDialog.Builder(OTDRActivity.getActivity())
                        .setMessage(message_id)
                        .setIcon(icon_id)
                        .setTitle(caption_id)
                        .create().show();
            }
        });
    }

	/**
	 * Free memory within the heap the runtime currently holds, not the total it could grow to; 0
	 * if the call throws.
	 */
	static long getFreeMemory()
	{
		long freeMem = 0;
		try
		{
			freeMem = Runtime.getRuntime().freeMemory();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return freeMem;
	}

	/**
	 * HelpDialog is started as its own activity; a failure to start it is shown as an error
	 * dialog.
	 */
	public void showHelpDialog()
	{
		try 
		{
			Intent intent = new Intent(getBaseContext(), HelpDialog.class);
			startActivity(intent);
		}
		catch (Exception e) { 
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}		
	}

	/**
	 * Opens TraceInformationActivity; failures are reported with an alert dialog.
	 */
	private void showTraceInformation()
	{
		try
		{
			Intent intent = new Intent(getBaseContext(), TraceInformationActivity.class);
			startActivity(intent);
		}		
		catch (Exception e) {
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}		
	}
	
	/**
	 * Builds the about text from the package version name and a build time; if either lookup fails
	 * the error is shown and the about dialog still appears with empty fields.
	 */
	public void showAboutDialog()
	{
        String version = "";
		String build = "";
		try
		{
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version  = info.versionName;
            // Milliseconds since the epoch as text; it is parsed to a Date and formatted with the
            // default locale's short date-time format.
            final String buildDate = "1741600393975";
            Date date = new Date(Long.parseLong(buildDate));
            build = SimpleDateFormat.getInstance().format(date);
		} catch (Exception e)
		{
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}
        String msg = getString(R.string.app_name) + ": v" + version + "\n" +
				getString(R.string.build) + ": " + build + "\n" +
				getString(R.string.copyrights);
		// Captured so the Runnable below can pass the activity to the builder, since this inside
		// the Runnable is the Runnable itself.
		OTDRActivity activity = this;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
			{
                new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setIcon(R.drawable.information)
                        .setTitle(R.string.app_name)
                        .create().show();
            }
        });
	}		

	/**
	 * Static so other activities can apply the same keep-screen-on setting to their own windows.
	 */
	public static void setKeepScreenOn(Activity activity, boolean keepScreenOn)
	{
		if (keepScreenOn)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Formats seconds since 1970 as day.month.year/hour:minute:second in GMT, for example 0 gives
	 * "01.01.1970/00:00:00" and 86400 gives "02.01.1970/00:00:00".
	 */
	public static String getUTCTimeStamp(long secondsSince_1970)
	{
		return getUTCTimeStamp("dd.MM.yyyy/HH:mm:ss", secondsSince_1970);
	}

	public static String getUTCTimeStamp(String format, long secondsSince_1970)
	{
		SimpleDateFormat s = new SimpleDateFormat(format);
		// Date expects milliseconds; the product is done in long arithmetic.
		long ms = secondsSince_1970 * 1000;
		Date date = new Date(ms);
		// Fixing the zone to GMT keeps the text the same whatever time zone the device uses.
		s.setTimeZone(TimeZone.getTimeZone("GMT"));
		return s.format(date);
	}

	/**
	 * Write permission granted starts the example copy; denied gives a toast. For location the
	 * result is not inspected because updateLastLocation checks both permissions itself.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE)
		{
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before reading the first result.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				performCopyExampleFiles();
            }
            else
			{
				toastHaventStoragePermission();
            }
        }
		else if (requestCode == REQUEST_ACCESS_LOCATION)
		{
			updateLastLocation();
		}
    }

    private void toastHaventStoragePermission()
	{
		Toast.makeText(this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
	}

	public void showToastCantMeasureORLOnThisArea()
	{
		if (null == cantMeasureORLToast)
		{
			cantMeasureORLToast = Toast.makeText(this, R.string.cantMeasureORL, Toast.LENGTH_LONG);
		}
		cantMeasureORLToast.show();
	}

	public void hideToastCantMeasureORLOnThisArea()
	{
		if (null != cantMeasureORLToast)
		{
			cantMeasureORLToast.cancel();
		}
	}

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream, then closes both streams, so
     * the caller hands over ownership of the input stream.
     */
    private void copyFile (InputStream in, File dst) throws IOException
    {
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0)
		{
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

	/**
	 * Returns true when the path is already a directory, false when it exists as something else,
	 * and otherwise the result of creating it with all missing parents.
	 */
	private static boolean confirmDir(File confirmedPath)
	{
		boolean ok = true;
		if (!confirmedPath.isDirectory())
		{
			if (confirmedPath.exists())
			{
				// Directory path is not a directory!!!
				ok = false;
			}
			else
			{
				// create path
				ok = confirmedPath.mkdirs();
			}
		}
		return ok;
	}

	/**
	 * Both read and write permission must be held for this to return true.
	 */
	private boolean checkStoragePermission()
	{
		int fileReadPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int fileWritePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return fileReadPermission == PackageManager.PERMISSION_GRANTED
				&& fileWritePermission == PackageManager.PERMISSION_GRANTED;
	}

	private void requestStoragePermission()
	{
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
	}

	/**
	 * Without permission, the copy runs later from onRequestPermissionsResult once the permission
	 * is granted. From Android 11 on the app's own folder needs none and none is granted.
	 */
	private void tryCopyExampleFiles()
	{
		// Below Android 11 without permission the copy waits for the permission answer; in every
		// other case it runs at once.
		if (!checkStoragePermission() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
		{
			requestStoragePermission();
		}
		else
		{
			performCopyExampleFiles();
		}
	}

	/**
	 * The copied flag is set before the loop and cleared by any failed file, while the loop still
	 * tries the remaining files; the flag is saved with the configuration, so a failure makes
	 * onCreate try again on the next start.
	 */
	private void performCopyExampleFiles(String destPath)
	{
		File destFile = new File(destPath);
		if (!confirmDir(destFile))
		{
			Toast.makeText(this, R.string.cantCreateDirectoriesInExternalStorage, Toast.LENGTH_SHORT).show();
			System.err.println("Unable to create " + destFile);
			return;
		}

        AssetManager assetManager;
		if (null != m_app)
			m_app.otdrConfiguration.isExampleFilesAreCopied = true; // assume that we can success

        for (String sourceFilename: exampleSorFilesNames)
		{
            // For example a destPath ending in "sor/examples" and "rfg_ab.sor" gives
            // ".../sor/examples/rfg_ab.sor".
            String dstFilename = destPath + (File.separatorChar + sourceFilename);
            File dstFile = new File(dstFilename);
			try
			{
				// Asset paths are relative to the assets root, so this reads "sor/rfg_ab.sor" and
				// "sor/rfg_ab.sor"'s sibling.
				String assetFilename = "sor" + (File.separatorChar + sourceFilename);
                if (null != (assetManager = getAssets()))
				{
                    copyFile(assetManager.open(assetFilename), dstFile);
                }
                else
                    System.err.println("assetManager is null!");
			}
			catch (Exception e)
			{
                e.printStackTrace();
				OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG | EXCEPTION_REACTION_PRINTLN);
				if (null != m_app)
					m_app.otdrConfiguration.isExampleFilesAreCopied = false;
            }
        }
		// On full success the examples folder becomes the start folder for the file dialog and the
		// configuration is saved so that both the path and the flag persist.
		if (null != m_app && m_app.otdrConfiguration.isExampleFilesAreCopied)
		{
			// success!!!
			Toast.makeText(this, R.string.exampleSorFilesAreCopiedString, Toast.LENGTH_SHORT).show();
			m_app.otdrConfiguration.currentPath = destPath;
			m_app.saveConfiguration();
		}
	}

	/**
	 * The target is the "examples" folder under the app's "sor" storage folder.
	 */
	private void performCopyExampleFiles()
	{
		String destPath = getDefaultSorFileStoragePath() + File.separatorChar + "examples";
		performCopyExampleFiles(destPath);
	}

	/**
	 * Scales a text size by display density, for example 12 at density 2.0 gives 24.
	 */
	public float recalcTextSize(float textSize)
	{
		return m_minimalStrokeWidthF * textSize;
	}

	int minimalStrokeWidth()
	{
		return m_minimalStrokeWidth;
	}

	/**
	 * Rounds the density and keeps at least 1: density 1.5 gives 2, 2.625 gives 3, and a density
	 * below 0.5 would round to 0 and is raised to 1.
	 */
	private void recalcMinimalStrokeWidth()
	{
		Resources resources = getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		m_minimalStrokeWidthF = displayMetrics.density;
		m_minimalStrokeWidth = Math.round(m_minimalStrokeWidthF);
		if (1 > m_minimalStrokeWidth)
			m_minimalStrokeWidth = 1;
	}
	
	/**
	 * Order matters here: mainActivity is set before getOTDRApp because that method reads it, the
	 * configuration is loaded before its example-copy flag and screen settings are read, and
	 * window features are requested before setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		mainActivity = this;

		recalcMinimalStrokeWidth();

		m_app = getOTDRApp();
		if (null != m_app)
		{
			m_app.loadConfiguration();

			// Only runs until a copy has fully succeeded, since success sets the flag and saves
			// it.
			if (!m_app.otdrConfiguration.isExampleFilesAreCopied)
				tryCopyExampleFiles();
			setKeepScreenOn(this, m_app.otdrConfiguration.keepScreenOn);
			if (m_app.isFullScreen)
			{
				// requestWindowFeature must be called before setContentView, which is why the
				// fullscreen setup comes first.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				// Outside fullscreen the force-not-fullscreen flag is added and the fullscreen
				// flag cleared, undoing a previous fullscreen start.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		setContentView(R.layout.main);

        // Create an API for Google services access
        if (null == m_googleApiClient)
        {
            m_googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API) // location
                    .build();
        }
        // Google map initialization
        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

		// Widget setup needs the views from setContentView, so it comes after it.
		updateSomeWidgets();
		if (null != m_app)
			m_app.tryStartTL1RTUClientConnectedLocally();
    }

    /**
     * Disconnects the client connected in onStart, keeping connect and disconnect paired across
     * start and stop.
     */
    @Override
    protected void onStop()
	{
        if (null != m_googleApiClient)
            m_googleApiClient.disconnect();
        super.onStop();
    }

	/**
	 * The app-specific folder on external storage, which needs no storage permission on any
	 * supported version.
	 */
	private File getDefaultFileStoragePath()
	{
		return getExternalFilesDir(null);
	}

	private String getDefaultSorFileStoragePath()
	{
		return getDefaultFileStoragePath().toString() + File.separatorChar + "sor";
	}
	
    /**
     * Reads the display name column from the first row of the resolver's answer; returns an empty
     * string when there is no cursor, no such column, or the query throws.
     */
    private static String getContentName(ContentResolver resolver, Uri uri)
	{
        String name = "";
        try
		{
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (null != cursor)
			{
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0)
                    name = cursor.getString(nameIndex);
                cursor.close();
            }
        }
		catch (Exception e)
		{
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_PRINTLN);
        }
        return name;
    }

    /**
     * Shows a loading toast with the display name and hands the resolver's stream to the
     * application object; returns false when there is no application object or opening throws.
     */
    private boolean openFromURI(Uri uri, boolean showToast)
	{
		boolean result = false;
        String name = getContentName(getContentResolver(), uri);
		String msg = "\"" + name + "\" " + getString(R.string.loadingString);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		try
		{
			InputStream is = getContentResolver().openInputStream(uri);
            if (null != m_app)
			{
                result = m_app.openSorStream(is, name, showToast);
            }
		} catch (Exception e)
		{
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}
		return result;
	}

	/**
	 * Connects the location client, then opens a trace passed in the launch intent. The intent's
	 * data is cleared after reading, so the same file is not opened again when the activity is
	 * started again.
	 */
	@Override protected void onStart()
	{
        if (null != m_googleApiClient)
            m_googleApiClient.connect();
        super.onStart();

        Intent i = getIntent();
        if (null != i)
		{
            Uri uri = i.getData();
            if (null != uri)
			{
                i.setData(null);
                // A file URI's path points to a real file and is opened by path; otherwise, as for
                // a content URI, the path does not exist and the data is read through the content
                // resolver.
                File f = new File(uri.getPath());
                if (f.exists())
				{
                    String path = f.getAbsolutePath();
                    String msg = "\"" + path + "\" " + getString(R.string.loadingString);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    if (null != m_app)
                        m_app.openSorFile(path, true);
                    // Keeps the folder part: "/data/x/t.sor" becomes "/data/x"; a path whose only
                    // slash is at index 0 stays unchanged.
                    int c = path.lastIndexOf("/");
                    if (0 < c)
                        path = path.substring(0, c);
                    if (null != m_app)
                        m_app.otdrConfiguration.currentPath = path;
                }
				else
				{
                    openFromURI(uri, true);
                }
            }
			// Falls back to the app's "sor" folder when no start folder is configured yet.
			if (null == m_app.otdrConfiguration.currentPath)
			{
				m_app.otdrConfiguration.currentPath = getDefaultSorFileStoragePath();
            }
        }
	}
	
	/**
	 * Persists the configuration when the activity is destroyed.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();

		if (null != m_app)
			m_app.saveConfiguration();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Triggers a menu item from code. An id of -1 means no item, the instrument menu is not opened
	 * while the measuring parameters dialog is showing, and with invalidateSubMenu the enabled and
	 * checked states are recomputed before the item runs.
	 */
	public void tryShowOptionsSubMenu(int itemId, boolean invalidateSubMenu)
	{
		if (null != measuringParametersDialogFragment && measuringParametersDialogFragment.isShowing() &&
				R.id.menuInstrument == itemId)
		{
			return;
		}
		if (null != optionsMenu &&
			-1 != itemId)
		{
			if (invalidateSubMenu)
				onPrepareOptionsMenu(optionsMenu);
			try
			{
				optionsMenu.performIdentifierAction(itemId, 0);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Changes the text of the current progress dialog; does nothing if none has been shown.
	 */
	public void setForeverProgressDialogMessage(int messageId)
	{
		String msg = getText(messageId).toString();
		if (null != foreverProgressDialogFragment)
			foreverProgressDialogFragment.setMessage(msg);
	}

	/**
	 * Replaces any earlier progress dialog with a new fragment, committed with state loss allowed
	 * so it also works after the activity state has been saved.
	 */
	public void showForeverProgressDialogMessage()
	{
		try
		{
			if (null != foreverProgressDialogFragment)
				foreverProgressDialogFragment.dismissAllowingStateLoss();
			foreverProgressDialogFragment = new ForeverProgressDialog();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(foreverProgressDialogFragment, null);
			transaction.commitAllowingStateLoss();
		}
		catch (Exception e)
		{
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}

	}

	/**
	 * Showing first means the message goes to the newly created fragment, not to the dismissed
	 * one.
	 */
	public void setForeverProgressDialogMessage(int messageId, boolean needToShow)
	{
		if (needToShow)
			showForeverProgressDialogMessage();
		setForeverProgressDialogMessage(messageId);
	}

	public void setForeverProgressDialogMessage(String message)
	{
		if (null != foreverProgressDialogFragment)
			foreverProgressDialogFragment.setMessage(message);
	}

	/**
	 * Dismisses only a dialog that is actually showing.
	 */
	public void tryDismissForeverProgressDialog()
	{
		if (null != foreverProgressDialogFragment && foreverProgressDialogFragment.isShowing())
			foreverProgressDialogFragment.dismissAllowingStateLoss();
	}

	/**
	 * Only a visible parameters dialog is refreshed.
	 */
	public void tryUpdateMeasuringParametersDialog()
	{
		if (null != measuringParametersDialogFragment && measuringParametersDialogFragment.isVisible())
			measuringParametersDialogFragment.tryUpdateMeasuringParametersDialog();
	}

	/**
	 * Always builds a fresh fragment; a plain commit is tried first and, if the state was already
	 * saved, the commit is retried allowing state loss. Progress, maximum and message are then set
	 * on the new fragment.
	 */
	public void showAveragingProgressDialog(int averagingProgress, int totalForAveraging)
	{
		if (null != averagingProgressFragment)
			averagingProgressFragment.dismissAllowingStateLoss();
		averagingProgressFragment = AveragingProgressDialog.newInstance(totalForAveraging, averagingProgress);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(averagingProgressFragment, null);
		try
		{
			transaction.commit();
		}
		catch (IllegalStateException e){
			try
			{
				transaction.commitAllowingStateLoss();
			} catch (Exception e_){
				Log.e("ERROR", e_.getMessage());
			}
		}
		averagingProgressFragment.setProgress(averagingProgress);
		averagingProgressFragment.setMax(totalForAveraging);
		averagingProgressFragment.setMessage(getString(R.string.averaging));
	}

	/**
	 * Updates the bar only while the dialog is showing; otherwise the value is dropped.
	 */
	public void tryUpdateAveragingProgressDialog(int averagingProgress)
	{
		if (null != averagingProgressFragment && averagingProgressFragment.isShowing())
		{
			averagingProgressFragment.setProgress(averagingProgress);
		}
	}

	/**
	 * Updates progress and maximum when the dialog is showing, otherwise shows a new one, for
	 * example after it was dismissed.
	 */
	public void tryUpdateAveragingProgressDialogOrShowIfInactive(int averagingProgress, int totalForAveraging)
	{
		if (null != averagingProgressFragment && averagingProgressFragment.isShowing())
		{
			averagingProgressFragment.setProgress(averagingProgress);
			averagingProgressFragment.setMax(totalForAveraging);
		}
		else
		{
			showAveragingProgressDialog(averagingProgress, totalForAveraging);
		}
	}

	public void tryDismissAveragingProgressDialog()
	{
		if (null != averagingProgressFragment && averagingProgressFragment.isShowing())
		{
			averagingProgressFragment.dismissAllowingStateLoss();
		}
	}

	/**
	 * Refreshes the info dialog only while it is showing; errors from the update are reported in a
	 * dialog.
	 */
	public void tryUpdateInstrumentInfoDialog()
	{
		if (null == instrumentInfoDialogFragment)
			return;
		try {
			if (instrumentInfoDialogFragment.isShowing())
				instrumentInfoDialogFragment.updateView();
		} catch (Exception e){
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}
	}

	/**
	 * Saves the configuration so the new fullscreen choice survives, then restarts the launch
	 * activity with CLEAR_TOP; the new onCreate applies the window flags, which can only be set
	 * before content is created.
	 */
	public void fullScreenChanged()
	{
		if (null != m_app)
			m_app.saveConfiguration();
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage( getBaseContext().getPackageName() );
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * Back in fullscreen mode leaves fullscreen instead of leaving the activity; otherwise Back
	 * works as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (null != m_app && m_app.isFullScreen)
			{
				m_app.isFullScreen = false;
				// Handle the back button
				fullScreenChanged();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Returns false without the trace view. Before any command the move toggle is unchecked
     * without fixing the event and the event buttons are refreshed; checkable items are toggled
     * here by hand and the new state copied into the configuration or application object.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Handle item selection
        boolean handled = true;
		OTDRView otdrView = findViewById(R.id.otdrview);
		if (null == otdrView)
			return false;

		checkMoveEventButtonWithoutEvent(false);
		updateEventButtons();
		switch (item.getItemId())
		{
			case R.id.menuFileOpen:
				open();
				break;
			case R.id.menuFileReport:
				ReportDialog dialog = ReportDialog.newInstance();
				dialog.show(getSupportFragmentManager(), "reportDialog");
				break;
			case R.id.menuFileInformation:
				showTraceInformation();
				break;
			case R.id.menuFileSave:
				save();
				break;
			case R.id.menuFileSaveAs:
				saveAs();
				break;
			// Saves the configuration, finishes the activity and then ends the whole process.
			case R.id.menuFileQuit:
				if (null != m_app)
					m_app.saveConfiguration();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case R.id.menuFileAbout:
				showAboutDialog();
				break;
			case R.id.menuFileHelp:
				showHelpDialog();
				break;
			case R.id.menuViewZoom_1x1:
				if (null != m_app)
					m_app.zoomOff();
				break;
			case R.id.menuViewShowCursors:
				otdrView.showHiddenCursors();
				break;
			case R.id.menuViewTraceList:
				TraceListDialog traceListDialogFragment = TraceListDialog.newInstance();
				traceListDialogFragment.show(getSupportFragmentManager(), "traceListDialog");
				break;
			// Toggling fullscreen restarts the activity so the window flags can be changed.
			case R.id.menuViewFullScreen:
				item.setChecked(!item.isChecked());
				if (null != m_app)
					m_app.isFullScreen = item.isChecked();
				fullScreenChanged();
				break;
			case R.id.menuViewZoom:
				item.setChecked(!item.isChecked());
				if (null != m_app)
					m_app.isZoomModeOn = item.isChecked();
				break;
			case R.id.menuViewKeepScreenOn:
				item.setChecked(!item.isChecked());
				if (null != m_app)
				{
					m_app.otdrConfiguration.keepScreenOn = item.isChecked();
					setKeepScreenOn(this, m_app.otdrConfiguration.keepScreenOn);
				}
				break;
			case R.id.menuMode2P:
				if (null != m_app)
					m_app.setMeasureMode(SorFile.MeasureMode.MEASURE_MODE_2P_LOSS);
				break;
			case R.id.menuModeLSALine:
				if (null != m_app)
					m_app.setMeasureMode(SorFile.MeasureMode.MEASURE_MODE_APPROX_LOSS);
				break;
			case R.id.menuModeLSA:
				if (null != m_app)
                    m_app.set5CursorsMeasureModeWithArrange();
				break;
			case R.id.menuModeORL:
				if (null != m_app)
					m_app.setMeasureMode(SorFile.MeasureMode.MEASURE_MODE_ORL);
				break;
			case R.id.menuModeMarker:
				if (null != m_app)
					m_app.setMeasureModeMarker();
				break;
			case R.id.menuModeReflectance:
				if (null != m_app)
					m_app.setMeasureMode(SorFile.MeasureMode.MEASURE_MODE_REFLECTANCE);
				break;
			case R.id.menuModeRI:
				SpecifyRIDialog dialogRI = SpecifyRIDialog.newInstance();
				dialogRI.show(getSupportFragmentManager(), "specifyRIDIalog");
				break;
			case R.id.menuEventsAnalysis:
				if (null != m_app)
					m_app.doAuto();
				break;
			case R.id.menuEventsAnalysisParameters:
				AnalysisParametersDialog analizeParametersDialog = AnalysisParametersDialog.newInstance();
				analizeParametersDialog.show(getSupportFragmentManager(), "AnalysisParametersDialog");
				break;
			case R.id.menuEventsFix:
				if (null != m_app)
					m_app.fixEvent();
				break;
			case R.id.menuEventsDelete:
				if (null != m_app)
					m_app.deleteEventsBetweenCursors();
				break;
			case R.id.menuEventsDisplay:
				item.setChecked(!item.isChecked());
				if (null != m_app)
				{
					m_app.otdrConfiguration.displayEvents = item.isChecked();
					m_app.updateOTDRView();
				}
				break;
			case R.id.menuEventsTwoWay:
				item.setChecked(!item.isChecked());
				if (null != m_app)
				{
					m_app.setTwoWayChecked(item.isChecked());
					m_app.updateOTDRView();
					m_app.updateEvents();
				}
				break;
			// Hiding the events table also hides the Google map; showing it brings the map back
			// only when the reference trace has landmarks. The overview map is resized afterwards
			// because the free height has changed.
			case R.id.menuEventsTable:
				item.setChecked(!item.isChecked());
				if (null != m_app)
				{
					m_app.otdrConfiguration.isEvetsTableShown = item.isChecked();
					showLVEvents(m_app.otdrConfiguration.isEvetsTableShown);
					if (!m_app.otdrConfiguration.isEvetsTableShown)
					{
						m_app.otdrConfiguration.isGoogleMapsShown = false;
						showGoogleMap(false);
					}
					else
					{
						SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
						if (null != sorFile)
							if (sorFile.hasLandmarks())
							{
								m_app.otdrConfiguration.isGoogleMapsShown = true;
								showGoogleMap(true);
							}
					}
				}
				updateTraceMapSize();
				break;
			// The overview map is resized because the Google map panel's height changed.
			case R.id.menuEventsGoogleMaps:
				item.setChecked(!item.isChecked());
				if (null != m_app)
				{
					m_app.otdrConfiguration.isGoogleMapsShown = item.isChecked();
					showGoogleMap(m_app.otdrConfiguration.isGoogleMapsShown);
				}
				updateTraceMapSize();
				break;
			case R.id.menuInstrumentConnect:
				ConnectionParametersDialog connectionParametersDialogFragment = ConnectionParametersDialog.newInstance();
				connectionParametersDialogFragment.show(getSupportFragmentManager(), "connectDialog");
				break;
			case R.id.menuInstrumentDisconnect:
				if (null != m_app)
					m_app.stopTL1RTUClient();
				break;
			case R.id.menuInstrumentStartAver:
				if (null != m_app)
					m_app.startMeasure(true);
				break;
			case R.id.menuInstrumentStartLive:
				if (null != m_app)
					m_app.startMeasure(false);
				break;
			case R.id.menuInstrumentStop:
				if (null != m_app)
					m_app.stopMeasure();
				break;
			// The previous parameters dialog is dismissed and the new reference kept, so
			// tryShowOptionsSubMenu and tryUpdateMeasuringParametersDialog can see whether it is
			// showing.
			case R.id.menuInstrumentParameters:
				if (null != measuringParametersDialogFragment)
					measuringParametersDialogFragment.dismissAllowingStateLoss();
				measuringParametersDialogFragment = new MeasuringParametersDialog();
				measuringParametersDialogFragment.show(getSupportFragmentManager(), "measuringParametersDialog");
				break;
			// Same replace-and-keep pattern as the parameters dialog, so
			// tryUpdateInstrumentInfoDialog reaches the current instance.
			case R.id.menuInstrumentInfo:
				if (null != instrumentInfoDialogFragment)
					instrumentInfoDialogFragment.dismissAllowingStateLoss();
				instrumentInfoDialogFragment = new InstrumentInfoDialog();
				instrumentInfoDialogFragment.show(getSupportFragmentManager(), "instrumentInfoDialogFragment");
				break;

			// Ids not handled above fall back to the default handling and its result.
			default:
				handled = super.onOptionsItemSelected(item);
		}
        return handled;
    }
	
	/**
	 * Marks the menu stale so onPrepareOptionsMenu runs again; failures are only printed.
	 */
	public void updateOptionsMenu()
	{
		try {
			invalidateOptionsMenu();
		} catch (Exception e){
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_PRINTLN);
		}
	}
	
	/**
	 * Instrument items follow the instrument state: disconnected allows only Connect; connected
	 * allows all but Stop; measuring allows only Stop; stopping and setting allow none. A state
	 * not listed leaves the items as they were.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (null == m_app)
			return false;
		SorFile sorFile;
		boolean hasBeenMeasured = false;

		// Instrument State
		if (TL1RTUClient.InstrumentState.DISCONNECTED == m_app.getInstrumentState())
		{
			menu.findItem(R.id.menuInstrumentConnect).setEnabled(true);
			menu.findItem(R.id.menuInstrumentDisconnect).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStartAver).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStartLive).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStop).setEnabled(false);
			menu.findItem(R.id.menuInstrumentInfo).setEnabled(false);
			menu.findItem(R.id.menuInstrumentParameters).setEnabled(false);
		}
		else if (TL1RTUClient.InstrumentState.CONNECTED == m_app.getInstrumentState())
		{
			menu.findItem(R.id.menuInstrumentConnect).setEnabled(false);
			menu.findItem(R.id.menuInstrumentDisconnect).setEnabled(true);
			menu.findItem(R.id.menuInstrumentStartAver).setEnabled(true);
			menu.findItem(R.id.menuInstrumentStartLive).setEnabled(true);
			menu.findItem(R.id.menuInstrumentStop).setEnabled(false);
			menu.findItem(R.id.menuInstrumentInfo).setEnabled(true);
			menu.findItem(R.id.menuInstrumentParameters).setEnabled(true);
		}
		else if (TL1RTUClient.InstrumentState.MEASURING == m_app.getInstrumentState())
		{
			menu.findItem(R.id.menuInstrumentConnect).setEnabled(false);
			menu.findItem(R.id.menuInstrumentDisconnect).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStartAver).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStartLive).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStop).setEnabled(true);
			menu.findItem(R.id.menuInstrumentInfo).setEnabled(false);
			menu.findItem(R.id.menuInstrumentParameters).setEnabled(false);
		}
		else if (TL1RTUClient.InstrumentState.STOPPING_MEASURING == m_app.getInstrumentState())
		{
			menu.findItem(R.id.menuInstrumentConnect).setEnabled(false);
			menu.findItem(R.id.menuInstrumentDisconnect).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStartAver).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStartLive).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStop).setEnabled(false);
			menu.findItem(R.id.menuInstrumentInfo).setEnabled(false);
			menu.findItem(R.id.menuInstrumentParameters).setEnabled(false);
		}
		else if (TL1RTUClient.InstrumentState.SETTING == m_app.getInstrumentState())
		{
			menu.findItem(R.id.menuInstrumentConnect).setEnabled(false);
			menu.findItem(R.id.menuInstrumentDisconnect).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStartAver).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStartLive).setEnabled(false);
			menu.findItem(R.id.menuInstrumentStop).setEnabled(false);
			menu.findItem(R.id.menuInstrumentInfo).setEnabled(false);
			menu.findItem(R.id.menuInstrumentParameters).setEnabled(false);
		}

		// SorFile
		SorFile referenceSorFile = null;
		// A trace counts as measured when the reference slot holds a file with data points; the
		// Mode and Events menus and most file items depend on that.
		sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
		if (null != sorFile && sorFile.isDataPtsPresent)
		{
			hasBeenMeasured = true;
			referenceSorFile = sorFile;
		}
		
		if (!hasBeenMeasured)
		{
			menu.findItem(R.id.menuMode).setVisible(false);
			menu.findItem(R.id.menuEvents).setVisible(false);
		}
		else
		{
			menu.findItem(R.id.menuMode).setVisible(true);
			menu.findItem(R.id.menuEvents).setVisible(true);
		}
		menu.findItem(R.id.menuMode).setEnabled(hasBeenMeasured);
		// ORL mode needs key events on the reference trace, as do delete, display and table.
		menu.findItem(R.id.menuModeORL).setEnabled(null != referenceSorFile && referenceSorFile.hasKeyEvents());
		menu.findItem(R.id.menuFileSave).setEnabled(hasBeenMeasured);
		menu.findItem(R.id.menuFileSaveAs).setEnabled(hasBeenMeasured);
		menu.findItem(R.id.menuFileInformation).setEnabled(hasBeenMeasured);
		menu.findItem(R.id.menuFileReport).setEnabled(hasBeenMeasured);
		menu.findItem(R.id.menuViewShowCursors).setEnabled(hasBeenMeasured);
		menu.findItem(R.id.menuEvents).setEnabled(hasBeenMeasured);
		menu.findItem(R.id.menuEventsDelete).setEnabled(null != referenceSorFile && referenceSorFile.hasKeyEvents());
		menu.findItem(R.id.menuEventsDisplay).setEnabled(null != referenceSorFile && referenceSorFile.hasKeyEvents());
		menu.findItem(R.id.menuEventsTable).setEnabled(null != referenceSorFile && referenceSorFile.hasKeyEvents());
		menu.findItem(R.id.menuEventsGoogleMaps).setEnabled(m_app.isEventsTableCanBeShown());
		// Without key events the event check marks are cleared; otherwise they mirror the
		// configuration and whether maps can be shown.
		if (null == referenceSorFile || !referenceSorFile.hasKeyEvents())
		{
			menu.findItem(R.id.menuEventsDisplay).setChecked(false);
			menu.findItem(R.id.menuEventsTable).setChecked(false);
			menu.findItem(R.id.menuEventsGoogleMaps).setChecked(false);
		}
		else
		{
			menu.findItem(R.id.menuEventsDisplay).setChecked(m_app.otdrConfiguration.displayEvents);
			menu.findItem(R.id.menuEventsTable).setChecked(m_app.otdrConfiguration.isEvetsTableShown);
			menu.findItem(R.id.menuEventsGoogleMaps).setChecked(m_app.isGoogleMapsCanBeShown());
		}

		{
			// 2Way Trace Unwrapping
			int numOfCheckedSorFiles = 0;
			// Counts checked traces; two-way mode is offered only for exactly two, and any other
			// count, for example 1 or 3, also switches two-way off in the application object.
			for (int sorFileNumber = 0; sorFileNumber < m_app.getSorFilesCount(); ++sorFileNumber)
			{
				SorFile tmpSorFile = m_app.getSorFile(sorFileNumber);
				if (null != tmpSorFile)
				{
					if (tmpSorFile.isChecked)
						++numOfCheckedSorFiles;
				}
			}
			if (2 != numOfCheckedSorFiles)
			{
				m_app.setTwoWayChecked(false);
				menu.findItem(R.id.menuEventsTwoWay).setEnabled(false);
			} else
				menu.findItem(R.id.menuEventsTwoWay).setEnabled(true);
		}
		menu.findItem(R.id.menuEventsTwoWay).setChecked(m_app.isTwoWayChecked());

		menu.findItem(R.id.menuViewFullScreen).setChecked(m_app.isFullScreen);
		menu.findItem(R.id.menuViewKeepScreenOn).setChecked(m_app.otdrConfiguration.keepScreenOn);

		MenuItem menuItem = menu.findItem(R.id.menuViewZoom);
		menuItem.setEnabled(hasBeenMeasured);
		// Zoom mode is forced off when nothing is measured, so it is off once a trace is loaded.
		if (!hasBeenMeasured)
		{
			m_app.isZoomModeOn = false;
		}
		menuItem.setChecked(m_app.isZoomModeOn);
		menu.findItem(R.id.menuViewZoom_1x1).setEnabled(m_app.isZoomed());

		SorFile.MeasureMode measureMode = m_app.getMeasureMode();
		// Checks the menu item of the current measure mode; the null mode checks nothing and only
		// prints.
		switch (measureMode)
		{
			case MEASURE_MODE_MARKER: menu.findItem(R.id.menuModeMarker).setChecked(true); break;
			case MEASURE_MODE_2P_LOSS: menu.findItem(R.id.menuMode2P).setChecked(true); break;
			case MEASURE_MODE_APPROX_LOSS: menu.findItem(R.id.menuModeLSALine).setChecked(true); break;
			case MEASURE_MODE_LSA_LOSS: menu.findItem(R.id.menuModeLSA).setChecked(true); break;
			case MEASURE_MODE_REFLECTANCE: menu.findItem(R.id.menuModeReflectance).setChecked(true); break;
			case MEASURE_MODE_ORL: menu.findItem(R.id.menuModeORL).setChecked(true); break;
			case MEASURE_MODE_NULL:
				System.out.println("error case happens: MEASURE_MODE_NULL");
				break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the system for any openable content, allowing several files; the answer arrives under
	 * REQUEST_PICKFILE.
	 */
	private void pickFileFromSystem()
	{
		try
		{
			Intent intentFileExplorer = new Intent(Intent.ACTION_GET_CONTENT);
			intentFileExplorer.setType("*/*");
			intentFileExplorer.addCategory(Intent.CATEGORY_OPENABLE);
			intentFileExplorer.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			intentFileExplorer.putExtra("android.provider.extra.PROMPT", getText(R.string.open));
			startActivityForResult(Intent.createChooser(intentFileExplorer, getText(R.string.open)), REQUEST_PICKFILE);
		}
		catch (Exception e)
		{
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}
	}

	/**
	 * The file dialog gets MODE_OPEN here, while save and report pass MODE_CREATE.
	 */
	private void open()
	{
		try
		{
			// The dialog starts in the remembered folder; its answer arrives under REQUEST_OPEN.
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			if (null != m_app)
				intent.putExtra(FileDialog.START_PATH, m_app.otdrConfiguration.currentPath);
			intent.putExtra(FileDialog.SELECTION_MODE, SelectionMode.MODE_OPEN);
			startActivityForResult(intent, REQUEST_OPEN);
		}
		catch (Exception e)
		{
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}
	}

	/**
	 * Does nothing without a reference trace; a trace without a file path goes through Save As,
	 * otherwise it is written back to its own path.
	 */
	private void save()
	{
		SorFile sorFile = null;
		if (null != m_app)
			sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
		if (null == sorFile)
			return;
		
		if (null == sorFile.getFilePath() || sorFile.getFilePath().isEmpty())
		{
			saveAs();
		}
		else
		{
			//print file path
			String msg = "\"" + sorFile.getFilePath() + "\" " + getString(R.string.savingString);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			
			saveSorFileBuffer(sorFile, sorFile.getFilePath());
		}
	}

	/**
	 * Returns true when the write succeeded; an IOException is shown in a dialog and gives false,
	 * while other exceptions reach the caller.
	 */
	public static boolean saveSorFileBuffer(SorFile sorFile, String filepath)
	{
		boolean ok;
		try
		{
			sorFile.saveSorFileBuffer(filepath);
			ok = true;
		} catch (IOException e)
		{
			ok = false;
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}
		return ok;
	}

	/**
	 * Same dialog as open, in create mode and starting in the remembered folder; the answer
	 * arrives under REQUEST_SAVE.
	 */
	private void saveAs()
	{
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		if (m_app != null)
			intent.putExtra(FileDialog.START_PATH, m_app.otdrConfiguration.currentPath);
		intent.putExtra(FileDialog.SELECTION_MODE, SelectionMode.MODE_CREATE);
		
		startActivityForResult(intent, REQUEST_SAVE);
	}

	/**
	 * Picks the report file; the answer arrives under REQUEST_CREATE_REPORT and generateReport
	 * runs from onActivityResult.
	 */
	public void createReport()
	{
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		if (m_app != null)
			intent.putExtra(FileDialog.START_PATH, m_app.otdrConfiguration.currentPath);
		intent.putExtra(FileDialog.SELECTION_MODE, SelectionMode.MODE_CREATE);
		
		startActivityForResult(intent, REQUEST_CREATE_REPORT);
	}

	/**
	 * Writes the report in the configured type with margins in millimetres from the configuration.
	 * PDF creation is left to the trace view; JPEG and PNG render a bitmap for a 210 by 297 mm
	 * page and compress it to the file.
	 */
	private void generateReport(File file)
	{
		if (null == m_app)
			return;

		float marginLeft = m_app.otdrConfiguration.reportMarginLeft_mm;
		float marginTop = m_app.otdrConfiguration.reportMarginTop_mm;
		float marginRight = m_app.otdrConfiguration.reportMarginRight_mm;
		float marginBottom = m_app.otdrConfiguration.reportMarginBottom_mm;

		OTDRView rfgView = findViewById(R.id.otdrview);
		try
		{
			switch (m_app.otdrConfiguration.reportType)
			{
				case PDF:
					rfgView.pdfCreateReport(
						file.getAbsolutePath(),
						marginLeft, marginTop,
						marginRight, marginBottom,
						m_app.otdrConfiguration.appendReportToExistingPdf);
					break;
				case JPEG:
				{
					Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
					FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
					rfgView.createReport(
							210.0f, 297.0f,
							marginLeft, marginTop,
							marginRight, marginBottom,
							120)
							.compress(format, 90, out);
					// The stream is closed after compression returns; a failure in between goes to
					// the catch below and is reported.
					out.close();
					break;
				}
				case PNG:
				{
					Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
					FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
					rfgView.createReport(
							210.0f, 297.0f,
							marginLeft, marginTop,
							marginRight, marginBottom,
							120)
							.compress(format, 90, out);
					out.close();
					break;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("rfgView.createReport", e.getLocalizedMessage());
			OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
		}
	}

	/**
	 * Dispatch order: the system picker result is handled first whatever its result code, then the
	 * file dialog's import button (which opens the system picker), then a successful open, save or
	 * report, and finally a cancel toast.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (null == m_app)
			return;
		if (REQUEST_PICKFILE == requestCode)
		{
			if (RESULT_OK == resultCode && null != data)
			{
				Uri uri = data.getData();
				ClipData clipData = null;
				// ClipData is read only from API 16, where multiple selections are returned
				// through it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					clipData = data.getClipData();
				}
				// A single selection comes as the data URI; several files come as ClipData items.
				if (null != uri)
				{
					openFromURI(uri, true);
				}
				else if (null != clipData && 0 < clipData.getItemCount())
				{
					// Items are loaded into trace slots from 0 upward by making each slot current
					// before loading, and stop when slots run out, so 3 files with 2 slots load
					// only the first two. The slot that was current gets measuring parameters from
					// its new file, and is made current again afterwards.
					int lastSorFileNumber = m_app.getSorFilesCount() - 1;
					int referenceSorFileNumber = m_app.getCurrentSorFileIndex();
					int sorFileNumber = 0;
					for (
						int itemNumber = 0;
						itemNumber < clipData.getItemCount() && sorFileNumber <= lastSorFileNumber;
						++itemNumber)
					{
						m_app.setCurrentSorFileIndex(sorFileNumber);
						ClipData.Item item = clipData.getItemAt(itemNumber); if (null == item) continue;
						Uri itemUri = item.getUri(); if (null == itemUri) continue;
						boolean loaded = openFromURI(itemUri, false);
						if (referenceSorFileNumber == sorFileNumber && loaded)
						{
							SorFile sorFile = m_app.getSorFile(sorFileNumber);
							m_app.setMeasuringParametersAccordingSorFile(sorFile);
						}
						// only items with a URI take up a trace slot
						++sorFileNumber;
					}
					m_app.setCurrentSorFileIndex(referenceSorFileNumber);
					m_app.updateEvents();
				}
				else
					Toast.makeText(this, getString(R.string.FILE_LOAD_ERROR), Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (FileDialog.RESULT_IMPORT_CLICKED == resultCode)
		{
			pickFileFromSystem();
			return;
		}
		else if (resultCode == RESULT_OK)
		{
			// The file dialog returns a list for multiple selection and a single path otherwise.
			String selectedFiles[] = data.getStringArrayExtra(FileDialog.RESULT_FILE_LIST);
			String selectedFile = data.getStringExtra(FileDialog.RESULT_PATH);
			
			 if (requestCode == REQUEST_CREATE_REPORT)
			{
			    try
				{
			    	// Extension and overwrite question depend on the report type; a PDF being
			    	// appended to is not overwritten, so no question is asked then.
			    	String extension = "";
			    	boolean askForOverwrite = true;
					switch (m_app.otdrConfiguration.reportType)
					{
						case PDF:
							extension = ".pdf";
							askForOverwrite = !m_app.otdrConfiguration.appendReportToExistingPdf;
							break;
						case JPEG:
							extension = ".jpg";
							askForOverwrite = true;
							break;
						case PNG:
							extension = ".png";
							askForOverwrite = true;
							break;
					}
					    // Adds the extension unless the name already ends with it, ignoring case:
					    // "Report.PDF" is kept, "report" becomes "report.pdf".
					    if (selectedFile.toLowerCase().lastIndexOf(extension) != (selectedFile.length() - extension.length()))
					    {
					    	selectedFile += extension;
					    }
						final File f = new File(selectedFile);
						// An existing file is only overwritten after the user confirms; the report
						// is then generated from the button handler.
						if (askForOverwrite && f.exists())
						{
							// Ask if overwrite
							new AlertDialog.Builder(this)
								.setMessage(f.getName() + "\n" + getString(R.string.FILE_OVERWRITE_QUESTION))
								.setIcon(R.drawable.question)
								.setTitle(R.string.questionCaption)
								.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton) {
										generateReport(f);
									}
								})
								.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton) {
										/* User clicked Cancel - ничего не делаем*/
									}
								})
								.create().show();
						} else
						{
							// Simply generate report
							generateReport(f);
						}
			    }
			    catch (Exception e) {
					OTDRActivity.reactOnException(e, EXCEPTION_REACTION_ALERT_DIALOG);
				}
			}
			else if (requestCode == REQUEST_SAVE)
			{
				//check if file has extension
				String extension = ".sor";				
			    // Same rule as for reports: "trace" becomes "trace.sor", while "trace.SOR" is
			    // kept.
			    if (selectedFile.toLowerCase().lastIndexOf(extension) != (selectedFile.length() - extension.length()))
			    {
			    	selectedFile += extension;
			    }

			    final File f = new File(selectedFile);
		        // On confirmation the reference trace is looked up again, so the file saved is the
		        // reference trace at the moment of the click.
		        if (f.exists())
		        {
		            // Ask if overwrite
		            new AlertDialog.Builder(this)
		                .setMessage(f.getName() + "\n" + getString(R.string.FILE_OVERWRITE_QUESTION))
		                .setIcon(R.drawable.question)
		                .setTitle(R.string.questionCaption)
		                .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
		                {
		                    public void onClick(DialogInterface dialog, int whichButton)
		                    {
		                        // Save action
								SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
								if (null != sorFile)
								{
									// print file path
									String msg = "\"" + f.getAbsolutePath() + "\" " + getString(R.string.savingString);
									Toast.makeText(getThisActivity(), msg, Toast.LENGTH_LONG).show();
									// save
									saveSorFileBuffer(sorFile, f.getAbsolutePath());
								}
							}
		                })
		                .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() 
		                {
		                    public void onClick(DialogInterface dialog, int whichButton) 
		                    {
		                    	 //Ничего не делаем
		                    }
		                })
		                .create().show();
		        }
		        else
		        {
					// Save
					SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
					if (sorFile != null)
					{
						//print file path
						String msg = "\"" + selectedFile + "\" " + getString(R.string.savingString);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						saveSorFileBuffer(sorFile, selectedFile);
					}
				}
			}
			else if (REQUEST_OPEN == requestCode)
			{
				// Several files fill trace slots in order, stopping at the last slot, with the
				// current slot restored afterwards; a single path is opened with the loader's own
				// toasts.
				String filename = "";
				if (null != selectedFiles && 0 < selectedFiles.length)
				{
					int lastSorFileNumber = m_app.getSorFilesCount() - 1;
					int referenceSorFileNumber = m_app.getCurrentSorFileIndex();
					int sorFileNumber = 0;
					for (int i = 0; i < selectedFiles.length && sorFileNumber <= lastSorFileNumber; ++i, ++sorFileNumber)
					{
						m_app.setCurrentSorFileIndex(sorFileNumber);
						filename = selectedFiles[i];
						String msg = "\"" + filename + "\" " + getString(R.string.loadingString);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						boolean loaded = m_app.openSorFile(selectedFiles[i], false);
						if (referenceSorFileNumber == i && loaded)
						{
							SorFile sorFile = m_app.getSorFile(i);
							m_app.setMeasuringParametersAccordingSorFile(sorFile);
						}
					}
					m_app.setCurrentSorFileIndex(referenceSorFileNumber);
					m_app.updateEvents();
				} else {
					filename = selectedFile;
					if (null != filename)
					{
						String msg = "\"" + filename + "\" " + getString(R.string.loadingString);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						m_app.openSorFile(selectedFile, true);
					}
					else
						Toast.makeText(this, "File Path Is NULL!", Toast.LENGTH_LONG).show();
				}
			}

			// Remembers the folder of the chosen file for the next dialog, using the same
			// last-slash rule as onStart; with a multiple selection and no single path the folder
			// stays as it was.
			if (null != selectedFile && !selectedFile.isEmpty())
			{
				int c = selectedFile.lastIndexOf("/");
				String folder = selectedFile;
				if (0 < c)
					folder = selectedFile.substring(0, c);
				m_app.otdrConfiguration.currentPath = folder;
			}
		}
		else if (resultCode == RESULT_CANCELED)
		{
			// Canceled results from the file dialog only produce a toast.
			Toast.makeText(this, R.string.fileNotSelectedString, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * An event measured with the "LS" technique switches to LSA mode and places five cursors from
	 * its five marker locations, converted from time to data indices, then recomputes both fitted
	 * lines; any other event uses two-point mode with cursors A and B from the first two markers.
	 */
	private void showCursors(SorFile sorFile, short eventNumber)
	{
        if (('L' == sorFile.keyEvents.events[eventNumber].lossMeasurmentTechnique[0]) &&
			('S' == sorFile.keyEvents.events[eventNumber].lossMeasurmentTechnique[1]))
		{
            // set MeasureMode to LSA Loss
            if (null != m_app)
                m_app.setMeasureMode(SorFile.MeasureMode.MEASURE_MODE_LSA_LOSS);
            
            sorFile.cursor[SorFile.CURSOR_LA_INDEX].setDataIndex
                    (sorFile.getTimeIndex(sorFile.keyEvents.events[eventNumber].markerLocations[0]));
            sorFile.cursor[SorFile.CURSOR_A_INDEX].setDataIndex
                    (sorFile.getTimeIndex(sorFile.keyEvents.events[eventNumber].markerLocations[1]));
            sorFile.cursor[SorFile.CURSOR_B_INDEX].setDataIndex
                    (sorFile.getTimeIndex(sorFile.keyEvents.events[eventNumber].markerLocations[2]));
            sorFile.cursor[SorFile.CURSOR_RB_INDEX].setDataIndex
                    (sorFile.getTimeIndex(sorFile.keyEvents.events[eventNumber].markerLocations[3]));
            sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].setDataIndex
                    (sorFile.getTimeIndex(sorFile.keyEvents.events[eventNumber].markerLocations[4]));

            sorFile.lsaLine[0] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_LA_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex());
            sorFile.lsaLine[1] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_RB_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());
        }
        else
        {
            if (null != m_app)
				m_app.setMeasureMode(SorFile.MeasureMode.MEASURE_MODE_2P_LOSS);

            sorFile.cursor[SorFile.CURSOR_A_INDEX].setDataIndex
                    (sorFile.getTimeIndex(sorFile.keyEvents.events[eventNumber].markerLocations[0]));
            sorFile.cursor[SorFile.CURSOR_B_INDEX].setDataIndex
                    (sorFile.getTimeIndex(sorFile.keyEvents.events[eventNumber].markerLocations[1]));
        }
	}
	
	/**
	 * With no valid current event all four buttons are disabled; while the move toggle is checked
	 * only move and cancel are enabled; otherwise all but cancel are enabled.
	 */
	public void updateEventButtons()
	{
		SorFile sorFile = null;
		if (null != m_app)
			sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());

		Button deleteEventButton = findViewById(R.id.buttonDeleteEvent);
		Button showMarkersButton = findViewById(R.id.buttonShowMarkers);
		ToggleButton moveButton = findViewById(R.id.buttonMoveEvent);
		Button cancelMoveButton = findViewById(R.id.buttonCancelMoveEvent);
		
		if (null == sorFile || 
			!sorFile.hasKeyEvents() || 
			0 > sorFile.currentEventIndex ||
			sorFile.numberOfKeyEvents() <= sorFile.currentEventIndex) 	
		{
			// Hide buttons
			deleteEventButton.setEnabled(false);
			showMarkersButton.setEnabled(false);
			moveButton.setEnabled(false);
			cancelMoveButton.setEnabled(false);
		}
		else
		{
			if (moveButton.isChecked())
			{
				// Cancel move button
				moveButton.setEnabled(true);
				deleteEventButton.setEnabled(false);
				showMarkersButton.setEnabled(false);
				cancelMoveButton.setEnabled(true);
			}
			else
			{
				// Show all
				moveButton.setEnabled(true);
				deleteEventButton.setEnabled(true);
				showMarkersButton.setEnabled(true);
				cancelMoveButton.setEnabled(false);
			}
		}		
	}

	/**
	 * Exactly one of the two headers is visible, depending on two-way mode; nothing changes if
	 * either header view is missing.
	 */
	public void updateEventsTableHeader()
	{
		if (null == m_app)
			return;
		View eventsTableHeader = findViewById(R.id.layoutEventsTableHeader);
		View twoWayEventsTableHeader = findViewById(R.id.layoutEvents2WTableHeader);
		if (null == eventsTableHeader || null == twoWayEventsTableHeader)
			return;
		if (m_app.isTwoWayChecked())
		{
			eventsTableHeader.setVisibility(View.GONE);
			twoWayEventsTableHeader.setVisibility(View.VISIBLE);
		}
		else
		{
			eventsTableHeader.setVisibility(View.VISIBLE);
			twoWayEventsTableHeader.setVisibility(View.GONE);
		}
	}

    /**
     * A third of the display height in pixels, for example 640 on a 1920-pixel-tall display.
     */
    private int getMaxHeightForMapOrEventsTable()
	{
		return getDisplaySize(getResources().getDisplayMetrics()).y / 3;
	}

	/**
	 * A shown map panel gets a third of the display height and a hidden one gets height 0, so it
	 * takes no space while invisible. Both panels must exist in the layout.
	 */
	private void showGoogleMap(boolean needShow)
	{
		View layoutEventsTable = findViewById(R.id.relativeLayoutEventsTable);
		View layoutGoogleMap = findViewById(R.id.relativeLayoutGoogleMap);
        if (null == layoutEventsTable || null == layoutGoogleMap)
            return;

		int h = 0;
		int visibility = View.INVISIBLE;
		if (needShow)
		{
			h = getMaxHeightForMapOrEventsTable();
			visibility = View.VISIBLE;
		}
		ViewGroup.LayoutParams layoutParams = layoutGoogleMap.getLayoutParams();
		layoutParams.height = h;
		layoutGoogleMap.setLayoutParams(layoutParams);
		layoutGoogleMap.setVisibility(visibility);
	}
	
	/**
	 * The table header is updated even when the table is missing; showing the table also refreshes
	 * the event buttons.
	 */
	private void showLVEvents(boolean needShow)
	{
        View layoutEventsTable = findViewById(R.id.relativeLayoutEventsTable);
		updateEventsTableHeader();
		if (null == layoutEventsTable)
			return;
		if (needShow) 
		{
            int h = getMaxHeightForMapOrEventsTable();
            ViewGroup.LayoutParams layoutParams = layoutEventsTable.getLayoutParams();
            layoutParams.height = h;
            layoutEventsTable.setLayoutParams(layoutParams);
            layoutEventsTable.setVisibility(View.VISIBLE);
			updateEventButtons();
		}
		else
		{
			ViewGroup.LayoutParams layoutParams = layoutEventsTable.getLayoutParams();
			layoutParams.height = 0;
			layoutEventsTable.setLayoutParams(layoutParams);
			layoutEventsTable.setVisibility(View.INVISIBLE);
		}
	}

	public static Point getDisplaySize(DisplayMetrics displayMetrics)
	{
		return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/**
	 * The overview map gets a quarter of the width and of the height left after visible panels: a
	 * 1080 by 1920 display with a 640-pixel table and hidden Google map gives 1280 pixels left and
	 * a 270 by 320 map.
	 */
	private void updateTraceMapSize()
	{
		View layoutEventsTable = findViewById(R.id.relativeLayoutEventsTable);
		View layoutGoogleMap = findViewById(R.id.relativeLayoutGoogleMap);
		OTDRMap map = findViewById(R.id.otdrmap);

		float width = getDisplaySize(getResources().getDisplayMetrics()).x;
		float height = getDisplaySize(getResources().getDisplayMetrics()).y;

		if (null != layoutEventsTable && View.VISIBLE == layoutEventsTable.getVisibility())
			height -= layoutEventsTable.getLayoutParams().height;
		if (null != layoutGoogleMap && View.VISIBLE == layoutGoogleMap.getVisibility())
			height -= layoutGoogleMap.getLayoutParams().height;

		width /= 4.0f;
		height /= 4.0f;

		if (null != map)
		{
			ViewGroup.LayoutParams layoutParams = map.getLayoutParams();
			layoutParams.width = Math.round(width);
			layoutParams.height = Math.round(height);
			map.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Installs the event button listeners and sizes the panels; called from onCreate and
	 * onConfigurationChanged, so each call replaces the listeners and recomputes heights for the
	 * current display.
	 */
	private void updateSomeWidgets()
	{
		if (null == m_app)
			return;
		m_app.updateMapVisibility();
		Button deleteEventButton = findViewById(R.id.buttonDeleteEvent);
		// Long press deletes every key event after confirmation, but only when a valid current
		// event is selected.
		deleteEventButton.setOnLongClickListener(new View.OnLongClickListener()
		{			
			@Override
			public boolean onLongClick(View v)
			{
				new AlertDialog.Builder(getThisActivity())
				.setMessage(R.string.delete_all_events_question)
				.setIcon(R.drawable.question)
				.setTitle(R.string.questionCaption)
				.setPositiveButton(
					R.string.alert_dialog_yes,
					new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
						if (null != sorFile &&
							sorFile.hasKeyEvents() &&
							sorFile.currentEventIndex < sorFile.numberOfKeyEvents() &&
							sorFile.currentEventIndex >= 0)
						{
							sorFile.keyEvents.deleteAllKeyEvents();

								// Update OTDRView and OTDREventsKistView
								if (m_app.isTwoWayChecked())
									m_app.menuEventsTwoWayChanged();
								else
								{
									m_app.updateOTDRView();
									m_app.updateEvents();
								}
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						/* User clicked Cancel - ничего не делаем*/
					}
				})
				.create().show();
				return true;
			}
		});
		// Deletes the current event and keeps the index in range: with 3 events and index 2, 2
		// events remain and the index becomes 1; deleting the only event leaves -1.
		deleteEventButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
				if (null != sorFile &&
					sorFile.hasKeyEvents() && 
					sorFile.currentEventIndex < sorFile.numberOfKeyEvents() && 
					sorFile.currentEventIndex >= 0)
				{
						sorFile.keyEvents.deleteEvent((short) sorFile.currentEventIndex);

						if (sorFile.currentEventIndex >= sorFile.numberOfKeyEvents())
							sorFile.currentEventIndex = sorFile.numberOfKeyEvents() - 1;

						// Update OTDRView and OTDREventsKistView
						if (m_app.isTwoWayChecked())
							m_app.menuEventsTwoWayChanged();
						else
						{
							m_app.updateOTDRView();
							m_app.updateEvents();
						}
				}
				updateEventButtons();
			}
		});
		
		// Places the cursors on the current event's markers without starting a move.
		Button showMarkersButton = findViewById(R.id.buttonShowMarkers);
		showMarkersButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
				if (null != sorFile &&
					sorFile.hasKeyEvents() && 
					sorFile.currentEventIndex < sorFile.numberOfKeyEvents() && 
					sorFile.currentEventIndex >= 0)
				{
						showCursors(sorFile, (short)sorFile.currentEventIndex);
				}
				updateEventButtons();
			}
		});
		
		ToggleButton moveButton = findViewById(R.id.buttonMoveEvent);
		// A fresh listener instance; checkMoveEventButtonWithoutEvent detaches and reattaches it
		// to change the toggle silently.
		moveButton.setOnCheckedChangeListener(new MoveButtonOnCheckedChangeListener());

		// Cancel unchecks the toggle without fixing the event, so the event keeps its stored
		// position and the list is enabled again.
		Button cancelButton = findViewById(R.id.buttonCancelMoveEvent);
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				checkMoveEventButtonWithoutEvent(false);
				updateEventButtons();
			}
		});
        // The events adapter is created before the table is shown, and the overview map is sized
        // last because it reads the panel heights just set.
        m_app.createOTDREventsListAdapter();
        showLVEvents(m_app.isEventsTableCanBeShown());
        showGoogleMap(m_app.isGoogleMapsCanBeShown());
        updateTraceMapSize();
	}

	/**
	 * While an event is being moved the list cannot take focus and its items are disabled, so the
	 * selection cannot change mid-move.
	 */
	private void enableEventsListView(boolean enable)
	{
		ListView listViewEvents = findViewById(R.id.listViewEvents);
		listViewEvents.setFocusable(enable);
		listViewEvents.setFocusableInTouchMode(enable);
		OTDREventsListAdapter lvEventsAdapter = (OTDREventsListAdapter)listViewEvents.getAdapter();
		if (null != lvEventsAdapter)
			lvEventsAdapter.setAllItemsEnabled(enable);
	}

	/**
	 * Detaching the listener stops setChecked from showing cursors or fixing the event; a new
	 * listener is attached afterwards and the list enabled to match.
	 */
	private void checkMoveEventButtonWithoutEvent(boolean checked)
	{
		ToggleButton moveButton = findViewById(R.id.buttonMoveEvent);
		moveButton.setOnCheckedChangeListener(null);
		moveButton.setChecked(checked);
		moveButton.setOnCheckedChangeListener(new MoveButtonOnCheckedChangeListener());
		enableEventsListView(!checked);
	}

	/**
	 * The map is stored even without an application object so other methods can use it. Tapping
	 * the map sets the current event's position, dragging the event marker moves it, and tapping a
	 * numbered marker selects its event; finally the camera goes to the last location.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		m_googleMap = googleMap;
        if (null == m_app)
            return;
		m_googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(final LatLng latLng)
			{
				final int referenceSorFileNumber = m_app.getReferenceSorFileIndex();
				final SorFile sorFile = m_app.getSorFile(referenceSorFileNumber);
				if (null == sorFile)
					return;
				// Only acts when a valid current event is selected.
				if (!sorFile.hasKeyEvents() ||
                    sorFile.currentEventIndex >= sorFile.numberOfKeyEvents() ||
                    sorFile.currentEventIndex < 0)
					return;

				final SorFile.KeyEventsItem keyEvent = sorFile.keyEvents.events[sorFile.currentEventIndex];

				String msg = generateSetNewGpsDataQuestion(latLng, keyEvent);

				new AlertDialog.Builder(getThisActivity())
					.setMessage(msg)
					.setIcon(R.drawable.question)
					.setTitle(R.string.questionCaption)
					.setPositiveButton(
						R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							boolean ok = false;
							// If the trace holds landmarks not tied to events, one is relocated
							// for this event; otherwise one is inserted or updated, where -1 means
							// it failed.
							if (sorFile.lnkParams.hasNonrelatedLandmarks())
							{
								SorFile.LandmarkRelocationResult result =
									sorFile.lnkParams.relocateLandmarkForKeyEvent(
										keyEvent,
										latLng.latitude,
										latLng.longitude);
								if (SorFile.LandmarkRelocationResult.Success == result)
									ok = true;
							}
							else
								if (-1 != sorFile.lnkParams.insertOrUpdateLandmarkForKeyEvent(
									keyEvent,
									latLng.latitude,
									latLng.longitude))
									ok = true;
							// On success the event marker moves to the tapped point and the trace
							// polyline is redrawn in the reference trace's colour.
							if (ok)
							{
								changeCurrentEventGoogleMapMarker(latLng, keyEvent.comment);
								showTracePolyOnTheGoogleMapIfPossible(sorFile, OTDRView.COLOR_RFG[referenceSorFileNumber]);
							}
							else
								showAlertDialog(R.string.err_cant_insert_landmark, R.drawable.critical, R.string.errorCaption);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
						}
					})
					.create().show();
			}
		});
		m_googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
		{
			@Override
			public void onMarkerDrag(Marker marker)
			{
			}
			@Override
			public void onMarkerDragEnd(final Marker marker)
			{
				final LatLng latLng = marker.getPosition();
				final int referenceSorFileNumber = m_app.getReferenceSorFileIndex();
				final SorFile sorFile = m_app.getSorFile(referenceSorFileNumber);
				if (null == sorFile)
					return;
				if (!sorFile.hasKeyEvents() ||
					sorFile.currentEventIndex >= sorFile.numberOfKeyEvents() ||
					sorFile.currentEventIndex < 0)
					return;

				final SorFile.KeyEventsItem keyEvent = sorFile.keyEvents.events[sorFile.currentEventIndex];
				final SorFile.Landmark keyEventLandmark = sorFile.lnkParams.getLandmark(keyEvent);

				String msg = generateSetNewGpsDataQuestion(latLng, keyEvent);
				// The old position is captured before the dialog so the marker can go back there
				// on failure or cancel.
				final LatLng oldLatLng = new LatLng(
					sorFile.lnkParams.getLatitude(keyEventLandmark),
					sorFile.lnkParams.getLongitude(keyEventLandmark));

				new AlertDialog.Builder(getThisActivity())
					.setMessage(msg)
					.setIcon(R.drawable.question)
					.setTitle(R.string.questionCaption)
					.setPositiveButton(
						R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							boolean ok = false;
							if (sorFile.lnkParams.hasNonrelatedLandmarks())
							{
								SorFile.LandmarkRelocationResult result =
									sorFile.lnkParams.relocateLandmarkForKeyEvent(
										keyEvent,
										latLng.latitude,
										latLng.longitude);
								if (SorFile.LandmarkRelocationResult.Success == result)
									ok = true;
							} else
								if (-1 != sorFile.lnkParams.insertOrUpdateLandmarkForKeyEvent(
										keyEvent,
										latLng.latitude,
										latLng.longitude))
								ok = true;
							if (!ok)
							{
								OTDRActivity.showAlertDialog(R.string.err_cant_insert_landmark, R.drawable.critical, R.string.errorCaption);
								marker.setPosition(oldLatLng);
							}
							// The polyline is redrawn whether or not the change was accepted.
							showTracePolyOnTheGoogleMapIfPossible(sorFile, OTDRView.COLOR_RFG[referenceSorFileNumber]);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// restore previous marker position
							marker.setPosition(oldLatLng);
						}
					})
					.create().show();
			}
			@Override
			public void onMarkerDragStart(Marker marker)
			{
			}
		});
		m_googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker)
			{
				// Markers exist only for landmarks with a related event number above 0. The
				// marker's title is that event number, so its event becomes the current one.
				if (null == m_currentTraceKeyEventsMarkers)
					return false;
				int referenceSorFileNumber = m_app.getReferenceSorFileIndex();
				SorFile sorFile = m_app.getSorFile(referenceSorFileNumber);
				if (null == sorFile)
					return false;
				for (int markerNumber = 0; markerNumber < m_currentTraceKeyEventsMarkers.size(); ++markerNumber)
					if (m_currentTraceKeyEventsMarkers.get(markerNumber).equals(marker)) {
						// Marker titles hold 1-based event numbers, so title "3" selects index 2;
						// the events list and the trace view are refreshed.
						sorFile.currentEventIndex = Integer.parseInt(marker.getTitle()) - 1;
						getOTDRApp().updateEvents();
						getOTDRApp().updateOTDRView();
						return true;
					}
				return false;
			}
		});
		// Runs after listeners are set so the first camera position uses any location already
		// known.
		moveToMyLocationInMap();
	}

	/**
	 * Draws a 56-pixel square in the trace colour with a black 3-pixel border and the event number
	 * centred in 42-pixel black text; the baseline is (56 + text height) / 2, for example text 30
	 * pixels high gives 43.
	 */
	private Bitmap createMarkerBitmap(int color, String eventNumber)
	{
		int size = 56;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPaint(paint);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		canvas.drawRect(1,1,size - 2,size - 2,paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setTextSize(42);
		paint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();
		paint.getTextBounds(eventNumber, 0, eventNumber.length(), bounds);
		canvas.drawText(eventNumber, size / 2, (size + bounds.height()) / 2.0f, paint);
		return bitmap;
	}

    /**
     * Removes the previous polyline and numbered markers, then adds one polyline point per
     * landmark and a numbered marker for each landmark tied to an event. The points are fetched,
     * extended and set again, as changes to a fetched point list do not reach the map.
     */
    private void showTracePolyOnTheGoogleMapIfPossible(SorFile sorFile, int iconColor)
	{
        if (null == m_googleMap || null == sorFile)
            return;

        if (null != m_currentTraceGoogleMapPolyline)
            m_currentTraceGoogleMapPolyline.remove();
		if (null != m_currentTraceKeyEventsMarkers)
		{
            for (Marker currentTraceKeyEventsMarker: m_currentTraceKeyEventsMarkers)
				currentTraceKeyEventsMarker.remove();
            m_currentTraceKeyEventsMarkers.clear();
		}
		else
			m_currentTraceKeyEventsMarkers = new ArrayList<>();
		if (sorFile.hasLandmarks())
		{
			sorFile.getEndOFiberDistance();
			boolean firstPointFound = false;
			LatLng latLng;
			Marker marker;
			for (SorFile.Landmark landmark: sorFile.lnkParams.landmarks)
			{
				double latitude = sorFile.lnkParams.getLatitude(landmark);
				double longitude = sorFile.lnkParams.getLongitude(landmark);
				latLng = new LatLng(latitude, longitude);
				String eventNumString = "";
				// Landmarks with no related event number above 0 still add a polyline point but
				// get no numbered marker.
				if (0 < landmark.relatedEventNumber)
					eventNumString = String.format("%d", landmark.relatedEventNumber);
				if (!firstPointFound)
				{
					firstPointFound = true;
					m_currentTraceGoogleMapPolyline = m_googleMap.addPolyline(
						new PolylineOptions()
							.add(latLng)
							.width(m_minimalStrokeWidth * 2)
							.color(iconColor));
				}
				else
				{
					List<LatLng> points = m_currentTraceGoogleMapPolyline.getPoints();
					points.add(latLng);
					m_currentTraceGoogleMapPolyline.setPoints(points);
				}

				if (!eventNumString.isEmpty())
				{
					Bitmap markerBitmap = createMarkerBitmap(iconColor, eventNumString);
					marker = m_googleMap.addMarker(
						new MarkerOptions()
							.position(latLng)
							.title(eventNumString)
							.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
							.anchor(0.5f, 0.5f)
							.zIndex(0.1f));
					m_currentTraceKeyEventsMarkers.add(marker);
				}
			}
		}
	}

    /**
     * Builds the question with the new coordinates and, if the event already has a landmark, its
     * old ones. Locale.US gives a decimal point and %f six decimals, so 55.5 becomes "55.500000".
     */
    private String generateSetNewGpsDataQuestion(LatLng latLng, SorFile.KeyEventsItem keyEvent)
	{
		SorFile sorFile = keyEvent.getKeyEvents().getSorFile();
		SorFile.Landmark keyEventLandmark =
				sorFile.lnkParams.getLandmark(keyEvent);
		String newGpsDataString = String.format(Locale.US, "%f, %f", latLng.latitude, latLng.longitude);
		String msg =
			getResources().getString(R.string.Q_SET_NEW_GPS_DATA_FOR_EVENT) + " " +
			(int) keyEvent.eventNumber + ": " + newGpsDataString + "?";
		if (null != keyEventLandmark)
		{
			msg += "\n";
			String oldGpsDataString = String.format(
				Locale.US, "%f, %f",
				sorFile.lnkParams.getLatitude(keyEventLandmark),
				sorFile.lnkParams.getLongitude(keyEventLandmark));
			msg +=
				getResources().getString(R.string.OLD_GPS_DATA_IS) + ": " + oldGpsDataString;
		}
		return msg;
	}
	
	/**
	 * Moves the event marker to the current event's landmark when it has one and redraws the
	 * polyline whenever a reference trace exists; with no landmark the event marker is removed
	 * from the map.
	 */
	public void showCurrentEventOnGoogleMapIfPossible()
	{
		if (null == m_app)
			return;
        int referenceSorFileNumber = m_app.getReferenceSorFileIndex();
        SorFile sorFile = m_app.getSorFile(referenceSorFileNumber);
        boolean ok = false;
		if (null != sorFile)
		{
			if (sorFile.hasKeyEvents() &&
				sorFile.currentEventIndex < sorFile.numberOfKeyEvents() &&
				sorFile.currentEventIndex >= 0)
			{
				SorFile.KeyEventsItem keyEvent = sorFile.keyEvents.events[sorFile.currentEventIndex];
				SorFile.Landmark keyEventLandmark = sorFile.lnkParams.getLandmark(keyEvent);
				if (null != keyEventLandmark)
				{
					ok = true;
					LatLng latLng = new LatLng(
						sorFile.lnkParams.getLatitude(keyEventLandmark),
						sorFile.lnkParams.getLongitude(keyEventLandmark));
					changeCurrentEventGoogleMapMarker(latLng, keyEvent.comment);
				}
			}
			showTracePolyOnTheGoogleMapIfPossible(sorFile, OTDRView.COLOR_RFG[referenceSorFileNumber]);
		}
		if (!ok)
			if (null != m_currentEventGoogleMapMarker)
				m_currentEventGoogleMapMarker.remove();
	}

	/**
	 * Replaces the draggable event marker, centres the camera on it and stops location-based
	 * centring from moving the camera later.
	 */
	private void changeCurrentEventGoogleMapMarker(LatLng latLng, String comment)
	{
		if (null == m_googleMap)
			return;
		if (null != m_currentEventGoogleMapMarker)
			m_currentEventGoogleMapMarker.remove();
		m_currentEventGoogleMapMarker = m_googleMap.addMarker(
			new MarkerOptions()
				.position(latLng)
				.title(comment)
				.draggable(true)
				.zIndex(0.9f));
		m_googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
		m_needToUseLastLocation = false;
	}

	/**
	 * Skipped when the map is missing or an event marker already positioned the camera; otherwise
	 * centres on the last location, or on fixed fallback coordinates when none is known, at zoom
	 * level 13.
	 */
	private void moveToMyLocationInMap()
	{
        if (null == m_googleMap || !m_needToUseLastLocation)
            return;

		double latitude, longitude;

        if (null != m_lastLocation)
			latitude = m_lastLocation.getLatitude();
        else
			latitude = 55.753918;
        if (null != m_lastLocation)
            longitude = m_lastLocation.getLongitude();
        else
            longitude = 37.620269;

		LatLng latLng = new LatLng(latitude, longitude);
		m_googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
    }

    /**
     * Reads the last fused location only with both location permissions; a null result leaves the
     * camera where it is.
     */
    private void updateLastLocation()
	{
		boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (permissionGranted)
		{
			m_lastLocation = LocationServices.FusedLocationApi.getLastLocation(m_googleApiClient);
			if (null != m_lastLocation)
			{
                System.out.printf("last location: %f, %f\n", m_lastLocation.getLatitude(), m_lastLocation.getLongitude());
				moveToMyLocationInMap();
            }
            else
                System.err.println("m_lastLocation is null!!!");
        }
    }

    /**
     * Asks for both location permissions when either is missing; the answer reaches
     * onRequestPermissionsResult, which calls updateLastLocation.
     */
    @Override
    public void onConnected(Bundle bundle)
	{
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted)
		{
			ActivityCompat.requestPermissions(
				this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
				REQUEST_ACCESS_LOCATION);
        }
        else
            updateLastLocation();
    }

	/**
	 * Maps a connector state to a localized description, "n/a" for the unknown state; it uses
	 * getActivity for the strings, so it needs a running activity.
	 */
	static String getConnectorStateDesc(TL1RTUClient.ConnectorState connectorState)
	{
		String result = "";
		switch (connectorState)
		{
			case ActiveFiberConnector: result = getActivity().getString(R.string.activeFiberState); break;
			case BadConnector: result = getActivity().getString(R.string.badConnectionState); break;
			case UnconnectedConnector: result = getActivity().getString(R.string.notConnectionState); break;
			case DeviceFaulty: result = getActivity().getString(R.string.deviceFaultyState); break;
			case ExtremalReflectionFound: result = getActivity().getString(R.string.extremalReflectionFoundState); break;
			case FantomFound: result = getActivity().getString(R.string.fantomFoundState); break;
			case UnknownConnectorState: result = "n/a"; break;
		}
		return result;
	}

	/**
	 * Lets anonymous classes pass the activity where this would be the anonymous class.
	 */
	private OTDRActivity getThisActivity()
	{
		return this;
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * Checking the toggle places the cursors on the current event and locks the events list;
	 * unchecking fixes the event at the cursor positions in the current measure mode, unlocks the
	 * list and refreshes the views. The event buttons are refreshed in every case, even without a
	 * valid current event.
	 */
	private class MoveButtonOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (null == m_app)
				return;
			SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
			if (null != sorFile &&
				sorFile.hasKeyEvents() && 
				sorFile.currentEventIndex < sorFile.numberOfKeyEvents() && 
				sorFile.currentEventIndex >= 0)
			{
				if (isChecked)
				{
					// move TRUE
					showCursors(sorFile, (short)sorFile.currentEventIndex);
					enableEventsListView(false);
				}
				else
				{
					// move FALSE
					sorFile.fixEvent(m_app.getMeasureMode(), (short)sorFile.currentEventIndex);
					enableEventsListView(true);
					// Update OTDRView and OTDREventsKistView
					if (m_app.isTwoWayChecked())
						m_app.menuEventsTwoWayChanged();
					else
					{
						m_app.updateOTDRView();
						m_app.updateEvents();
					}
				}
			}
			updateEventButtons();
		}
	}
}
