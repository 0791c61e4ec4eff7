/*
 * Lets the user browse device storage and pick files, or name a new file, then returns the choice
 * to the caller through the launching intent. Every navigation goes through getDirImpl, which
 * stores the new currentPath and starts a DirsAsyncTask. That task lists the directory in the
 * background into PathItem rows, with shortcut rows for removable volumes, the root, the parent
 * and well-known folders placed first. Its UI-thread step turns them into Model rows for an
 * InteractiveArrayAdapter. The m_pathItems list and the adapter share one row order, so a row
 * position indexes both. Clicks and checkboxes update the selection state, and the Select,
 * New/Import, Create and Cancel buttons finish the activity with a result code and extras.
 */
package ru.dallanor.gamma.otdr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single-list activity whose result is set on its own launching intent and sent back with
 * setResult.
 */
public class FileDialog
        extends
            ListActivity
{
    /**
     * Intent extra keys: SELECTION_MODE and START_PATH are read in onCreate, and RESULT_PATH and
     * RESULT_FILE_LIST are written when the activity finishes with RESULT_OK.
     */
    public static final String SELECTION_MODE   = "SELECTION_MODE"  ;
    public static final String RESULT_PATH      = "RESULT_PATH"     ;
    public static final String RESULT_FILE_LIST = "RESULT_FILE_LIST";
    public static final String START_PATH       = "START_PATH"      ;

    /**
     * Result code for the Import button in open mode; 2 differs from RESULT_OK (-1),
     * RESULT_CANCELED (0) and RESULT_FIRST_USER (1).
     */
    public static final  int    RESULT_IMPORT_CLICKED = 2;
    private static final String ROOT_CAPTION          = "/";
    /**
     * Path of the directory returned by Environment.getRootDirectory; browsing stops going up
     * here, and the list shows it under the caption "/".
     */
    private static final String ROOT                  = Environment.getRootDirectory().getAbsolutePath();
    private static final String DEFAULT_CURRENT_PATH  = ROOT;

    /**
     * Set in onCreate to the latest instance so other code can reach the dialog through
     * getActivity.
     */
    private static FileDialog      fdActivity;
    public static  FileDialog      getActivity() { return fdActivity; }

    private InputMethodManager                  inputManager                        ;
    /**
     * Rows of the current listing, replaced by onPostExecute; position i here matches position i
     * in the adapter's Model list.
     */
    private List<PathItem>                      m_pathItems                 = null  ;
    private Button                              selectButton                = null  ;
    private TextView                            myPath                              ;
    private EditText                            mFileName                           ;
    /**
     * Directory being shown; getDirImpl sets it before listing, and the background task may swap
     * it for DEFAULT_CURRENT_PATH if it cannot be listed.
     */
    private String                              currentPath                 = DEFAULT_CURRENT_PATH;
    private String                              parentPath                          ;
    /**
     * Read from the SELECTION_MODE extra; MODE_OPEN turns the New button into Import and shows
     * checkboxes on file rows.
     */
    private int                                 selectionMode               = SelectionMode.MODE_CREATE;

    /**
     * Maps a directory path to the row position the user clicked in it, so returning to that
     * directory can scroll back to that row.
     */
    private HashMap<String, Integer>            lastPositions               = new HashMap<>();
    private LinearLayout                        layoutSelect                        ;
    private LinearLayout                        layoutCreate                        ;
    private LinearLayout                        layoutPreviewVertical               ;
    private LinearLayout                        layoutPreviewHorizontal             ;
    /**
     * The single file picked by a row click, or null after any reset; the Select button falls back
     * to it when no checkbox is checked.
     */
    private File                                selectedFile                        ;
    private File                                m_directoryDocuments        = null  ;
    private File                                m_directoryDownloads        = null  ;
    private File                                m_directoryAppFiles         = null  ;
    /**
     * Root directories of removable volumes, rebuilt by updateRemovableDirectoriesList and shown
     * as shortcut rows.
     */
    List<File>                                  m_directoryRemovableList    = new ArrayList<>();
    /**
     * Adapter position of the highlighted file row, or -1 for none; getView paints that row with
     * the selection colour.
     */
    private int                                 selectedItem                = -1    ;

    public  File getSelectedFile() { return selectedFile; }
    /**
     * Forces both preview views, portrait and landscape, to redraw so they show the current
     * selection; a layout without a preview view is skipped.
     */
    private void updateSorPreview()
    {
        try
        {
            SorFilePreview spvPortraitMode  = layoutPreviewVertical.  findViewById(R.id.sorPreviewView);
            SorFilePreview spvLandscapeMode = layoutPreviewHorizontal.findViewById(R.id.sorPreviewView);

            if(spvPortraitMode  != null) spvPortraitMode.invalidate();
            if(spvLandscapeMode != null) spvLandscapeMode.invalidate();
        } catch(Exception e) {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }
    }

    /**
     * Fills m_directoryRemovableList with the root of each removable storage volume, using the
     * StorageVolume API where it exists and a path walk on older versions.
     */
    private void updateRemovableDirectoriesList()
    {
        m_directoryRemovableList.clear();

        // StorageVolume.getDirectory exists from API 30, so newer systems read volume roots
        // directly.
        if(Build.VERSION.SDK_INT >= 30)
        {
            StorageManager storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
            List<StorageVolume> list = storageManager.getStorageVolumes();
            for(StorageVolume storageVolume : list)
            {
                if(storageVolume.isRemovable())
                    m_directoryRemovableList.add(storageVolume.getDirectory());
            }
        } else {
            // One external cache directory per volume; below API 21 the inner check is false and
            // nothing is added.
            File[] listOfDirectories = ContextCompat.getExternalCacheDirs(this);
            for(File file : listOfDirectories)
                if(Build.VERSION.SDK_INT >= 21)          // External directory
                {
                    try
                    {
                        // Climbs four levels from a per-app cache directory to its volume root,
                        // e.g. <volume>/Android/data/<package>/cache up to <volume>; a null entry
                        // or a missing parent throws and is only logged.
                        File dir = file.getParentFile().getParentFile().getParentFile().getParentFile();
                        if(dir != null && Environment.isExternalStorageRemovable(dir))
                            m_directoryRemovableList.add(dir);
                    } catch(Exception e) {
                        Log.e("FileDialog", e.getMessage());
                    }
                }
        }
    }

    /**
     * Builds the screen and wires the buttons, then starts the first listing at START_PATH or
     * ROOT. Folder locations and removable volumes are read before any listing, because the
     * background task uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published before anything else, so getActivity returns this instance while it starts up.
        fdActivity = this;

        this.updateRemovableDirectoriesList();

        if(Build.VERSION.SDK_INT >= 19) this.m_directoryDocuments = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        else                            this.m_directoryDocuments = null;

        this.m_directoryDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        this.m_directoryAppFiles  = getExternalFilesDir(null);

        // Cancelled is the default result, so leaving by Back or any path that never sets a result
        // reports RESULT_CANCELED with the original intent.
        setResult(RESULT_CANCELED, getIntent());
        try {
            setContentView(R.layout.file_dialog_main);

            layoutPreviewVertical   = findViewById(R.id.previewVertical  );
            layoutPreviewHorizontal = findViewById(R.id.previewHorizontal);

            SorFilePreview spvPortraitMode  = layoutPreviewVertical  .findViewById(R.id.sorPreviewView);
            SorFilePreview spvLandscapeMode = layoutPreviewHorizontal.findViewById(R.id.sorPreviewView);

            // Each preview view is linked to the EditText in its own layout, and a layout without
            // a preview view is skipped.
            if(spvPortraitMode  != null)
            {
                EditText etPortraitMode = layoutPreviewVertical.  findViewById(R.id.sorPreviewEditText);
                spvPortraitMode.setEditText(etPortraitMode);
            }

            if(spvLandscapeMode != null)
            {
                EditText etLandscapeMode = layoutPreviewHorizontal.findViewById(R.id.sorPreviewEditText);
                spvLandscapeMode.setEditText(etLandscapeMode);
            }
        } catch(Exception e) {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }

        this.myPath                                         = findViewById(R.id.path     )  ;
        this.mFileName                                      = findViewById(R.id.fdEditTextFile)  ;

        this.inputManager                                   = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        this.selectButton = findViewById(R.id.fdButtonSelect);
        if(this.selectButton != null)
        {
            this.selectButton.setEnabled(false);
            this.selectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Checked rows win over a single clicked row: with checkboxes ticked, all
                    // their paths go in RESULT_FILE_LIST and the first one also goes in
                    // RESULT_PATH.
                    String[] selectedPaths = getCheckedFilePaths();
                    if(selectedPaths != null && selectedPaths.length > 0)
                    {
                        getIntent().putExtra(RESULT_FILE_LIST, selectedPaths);
                        getIntent().putExtra(RESULT_PATH     , selectedPaths[0]);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    } else if(selectedFile != null) {
                        getIntent().putExtra(RESULT_PATH, selectedFile.getPath());
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
            });
        }

        final Button newDirButton = findViewById(R.id.fdButtonNew);
        if(newDirButton != null)
        {
            newDirButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // In open mode this button acts as Import and only returns RESULT_IMPORT_CLICKED.
                    // Otherwise it opens the create panel.
                    if(selectionMode == SelectionMode.MODE_OPEN)
                    {
                        setResult(RESULT_IMPORT_CLICKED, getIntent());
                        finish();
                    } else {
                        setCreateVisible(v);
                        mFileName.setText("");
                        mFileName.requestFocus();
                    }
                }
            });
        }

        Button cancelDialogButton = findViewById(R.id.fdButtonCancelDialog);
        if(cancelDialogButton != null)
        {
            cancelDialogButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
            });
        }

        // The mode is read after the listeners are created; the listeners read the field only when
        // clicked, so they see this value.
        selectionMode = getIntent().getIntExtra(SELECTION_MODE, SelectionMode.MODE_CREATE);
        if(selectionMode == SelectionMode.MODE_OPEN)
        {
            if(newDirButton != null) newDirButton.setText(R.string.nimport);
        } else {
            if(newDirButton != null) newDirButton.setText(R.string.nnew);
        }

        this.layoutSelect                                   = findViewById(R.id.fdLinearLayoutSelect);
        this.layoutCreate                                   = findViewById(R.id.fdLinearLayoutCreate);
        // Starts in select state; the create panel appears only through the New button.
        if(this.layoutCreate != null) this.layoutCreate  .  setVisibility(View.GONE);

        Button cancelButton                                 = findViewById(R.id.fdButtonCancel);
        if(cancelButton != null) cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setSelectVisible(v);
            }
        });

        Button createButton = findViewById(R.id.fdButtonCreate);
        if(createButton != null) createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty name is ignored. Otherwise the returned path is currentPath joined with
                // the typed name by "/", and the file is not created here.
                if(mFileName.getText().length() > 0) {
                    getIntent().putExtra(RESULT_PATH, currentPath + "/" + mFileName.getText());
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });
        // With no START_PATH the dialog opens at ROOT; an unlistable start path falls back inside
        // the background task.
        String startPath = getIntent().getStringExtra(START_PATH);
        if(startPath != null) {
            getDir(startPath);
        } else {
            getDir(ROOT);
        }

        updateSomeWidgets();
    }

    /**
     * Reruns the preview layout choice when the orientation or size changes without the activity
     * being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        updateSomeWidgets();
    }

    /**
     * Chooses which preview layout is visible from the display size of the main activity. When
     * width exceeds height, the vertical layout is shown and the horizontal one hidden, and the
     * reverse otherwise. The method returns without change if that activity, its resources or
     * metrics are missing.
     */
    private void updateSomeWidgets()
    {
        OTDRActivity activity = OTDRActivity.getActivity();
        if(activity == null) return;
        Resources resources = activity.getResources();
        if(resources == null) return;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if(metrics == null) return;

        // Example: a 1920x1080 display gives x > y, so layoutPreviewVertical is shown.
        if(OTDRActivity.getDisplaySize(metrics).x > OTDRActivity.getDisplaySize(metrics).y)
        {
            layoutPreviewHorizontal.setVisibility(View.GONE);
            layoutPreviewVertical  .setVisibility(View.VISIBLE);
        } else {
            layoutPreviewHorizontal.setVisibility(View.VISIBLE);
            layoutPreviewVertical  .setVisibility(View.GONE);
        }
    }

    /**
     * Single entry point for navigation; each call starts a fresh asynchronous listing.
     */
    private void getDir(String dirPath) { getDirImpl(dirPath); }

    /**
     * One listed entry, a real child or a shortcut, with the caption shown in the list and the
     * path used on click.
     */
    private class PathItem
    {
        private String  m_caption       ;
        private String  m_absolutePath  ;
        private boolean m_isDirectory   ;
        private boolean m_isRemovable   ;
        private boolean m_valid         ;

        /**
         * Creates a placeholder with empty strings and m_valid false; the other constructor always
         * sets m_valid true.
         */
        PathItem()
        {
            this.m_caption        = "";
            this.m_absolutePath   = "";
            this.m_isDirectory    = false;
            this.m_isRemovable    = false;
            this.m_valid          = false;
        }

        PathItem(String caption, String absolutePath, boolean isDirectory, boolean isRemovable)
        {
            this.m_caption      = caption;
            this.m_absolutePath = absolutePath;
            this.m_isDirectory  = isDirectory;
            this.m_isRemovable  = isRemovable;
            this.m_valid        = true;
        }
    }

    /**
     * Records the new directory and starts a background listing; the list is refreshed only when
     * that task reaches onPostExecute. A null path is logged and ignored.
     */
    private void getDirImpl(final String dirPath) {
        if(dirPath == null) { Log.e("FileDialog.getDirImpl", "dirPath arg is null!");  return; }

        if(this.currentPath == null)
        {
            String goodValue = DEFAULT_CURRENT_PATH;
            Log.e("FileDialog.getDirImpl", "currentPath is null, assign default:" + goodValue);
            this.currentPath = goodValue;
        }

        // A shorter new path is taken to mean moving up, e.g. /a/b to /a, and only then is the
        // stored row position restored.
        final boolean useAutoSelection = dirPath.length() < this.currentPath.length();
        // Looked up under the parent recorded by the previous listing, the same key
        // onListItemClick used when leaving that directory. Example: click row 5 in /a, go to
        // /a/b, and parentPath becomes /a; Back then lists /a and selects row 5.
        Integer selectedPosition = lastPositions.get(this.parentPath);

        this.currentPath = dirPath;
        // Replaced with an empty list until the task finishes, so clicks in between fail the
        // position check in onListItemClick.
        m_pathItems = new ArrayList<>();

        // The AsyncTask reads currentPath and the folder fields of the outer activity directly, so
        // they must be set before execute.
        new DirsAsyncTask(this, useAutoSelection, selectedPosition).execute();
    }

    /**
     * Lists currentPath in the background and then builds the adapter on the UI thread. The path
     * strings for the special folders are filled in doInBackground and read in onPostExecute,
     * which AsyncTask runs after it.
     */
    class DirsAsyncTask extends AsyncTask<Void, Void, List<PathItem>>
    {
        private Activity m_context          ;
        private String   m_directoryDocumentsPath = "";
        private String   m_directoryDownloadsPath = "";
        private String   m_directoryAppFilesPath  = "";

        private boolean  m_useAutoSelection       ;
        private Integer  m_position           ;

        DirsAsyncTask(Activity context, boolean useAutoSelection, Integer position) {
            this.m_context      = context;
            this.m_useAutoSelection  = useAutoSelection;
            this.m_position          = position;
        }

        /**
         * Exact string match with absolute paths, used only to pick a folder icon; an empty path
         * string matches no listed row.
         */
        private boolean isDocumentsFolder(String absolutePath) { return this.m_directoryDocumentsPath.equals(absolutePath); }
        private boolean isDownloadsFolder(String absolutePath) { return this.m_directoryDownloadsPath.equals(absolutePath); }
        private boolean isAppFilesFolder (String absolutePath) { return this.m_directoryAppFilesPath .equals(absolutePath); }

        /**
         * Adds a shortcut row for a directory that exists. It is skipped when the current path
         * already starts with that directory's absolute path, so the shortcut disappears at or
         * inside it.
         */
        private void addSpecificDirectory(List<PathItem> lst, File fileDir, boolean isRemovable, String caption)
        {
            if(fileDir == null            ||
               fileDir.isDirectory()  == false ||
               fileDir.exists()       == false)
                return;

            // A plain string prefix test; e.g. a Downloads folder at /x/Download is hidden at
            // /x/Download/sub but shown at /x.
            if(currentPath.indexOf(fileDir.getAbsolutePath()) != 0)
            {
                String tmpCaption = caption != null ? caption: fileDir.getName();
                lst.add(new PathItem(tmpCaption, fileDir.getPath(), true, isRemovable));
            }
        }

        /**
         * Builds the rows in a fixed order: removable volumes, the root, the parent, Documents,
         * Downloads, app files, then subdirectories, then files.
         */
        @Override
        public List<PathItem> doInBackground(Void... voids)
        {
            List<PathItem>  rc        = new ArrayList<>();

            String          sPath     = currentPath;
                    File    fPath     = new File(sPath);
            File[]  files = fPath.listFiles();
            // listFiles returns null for a path that is not a readable directory, so listing falls
            // back to DEFAULT_CURRENT_PATH and currentPath changes with it.
            if(files == null)
            {
                currentPath = DEFAULT_CURRENT_PATH;
                fPath       = new File(currentPath);
                files       = fPath.listFiles();
            }

            // Numbers removable volumes only when there is more than one; e.g. two volumes get the
            // caption with 0 and 1 appended, and a single volume gets none.
            int removableCounter = 0;
            for(File it : m_directoryRemovableList)
            {
                String caption = getString(R.string.externalStorage);
                if(1 < m_directoryRemovableList.size()) caption += String.valueOf(removableCounter);
                addSpecificDirectory(rc, it, true, caption);

                removableCounter++;
            }

            // If we have selected item(path), not a root(root do not have a parent)
            if(!currentPath.equals(ROOT))
            {
                rc.add(new PathItem(ROOT_CAPTION, ROOT, true, false));
                if(fPath.exists())
                {
                    // parentPath is set by the background task and read later by the next
                    // getDirImpl call. At ROOT it keeps its previous value.
                    parentPath = fPath.getParent();
                    if(parentPath != null) rc.add(new PathItem("../", parentPath, true, false));
                }
            }

            // Absolute paths of the special folders, or "" when a folder is missing, for the icon
            // checks in onPostExecute.
            m_directoryDocumentsPath = (m_directoryDocuments != null) ? m_directoryDocuments.getAbsolutePath(): "";
            m_directoryDownloadsPath = (m_directoryDownloads != null) ? m_directoryDownloads.getAbsolutePath(): "";
            m_directoryAppFilesPath  = (m_directoryAppFiles  != null) ? m_directoryAppFiles .getAbsolutePath(): "";

            addSpecificDirectory(rc, m_directoryDocuments, false, null);
            addSpecificDirectory(rc, m_directoryDownloads, false, null);
            addSpecificDirectory(rc, m_directoryAppFiles , false, getString(R.string.gammaOTDRFilesCaption));

            // Paths already shown as shortcuts, so the directory listing below does not repeat
            // them.
            List<String> dirsPaths = new ArrayList<>();
            for (PathItem pathItem : rc)
                dirsPaths.add(pathItem.m_absolutePath);

            if(files != null)
            {
                // Adding directories
                for (File file : files)
                {
                    // Compares getPath with the stored paths, so a child that is also a shortcut
                    // appears only once, as the shortcut.
                    if (dirsPaths.indexOf(file.getPath()) != -1) continue;
                    if (!file.isDirectory()) continue;
                    rc.add(new PathItem(file.getName(), file.getPath(), file.isDirectory(), false));
                }
                // Adding files
                for(File file : files)
                {
                    if(!file.isDirectory())
                        rc.add(new PathItem(file.getName(), file.getPath(), file.isDirectory(), false));
                }
            }

            return rc;
        }

        /**
         * Runs on the UI thread. It turns each PathItem into a Model with an icon, publishes
         * m_pathItems, installs a new adapter and, when moving up, scrolls to the remembered row.
         */
        @Override
        public void onPostExecute(List<PathItem> pathItems)
        {
            if(myPath == null) {
                Log.w("FileDialog", "myPath is null"); return;
            }
            if(currentPath == null) {
                Log.w("FileDialog", "currentPath is null"); return;
            }
            List<Model> model       = new ArrayList<>();

            // Shows currentPath as finally used, which differs from the requested path after the
            // fallback in doInBackground.
            myPath.setText(getText(R.string.location) + ": " + currentPath);
            for (PathItem pathItem : pathItems)
            {
                int resImageID                             = R.drawable.file;    // Using default image id
                if(      pathItem.m_isRemovable)           resImageID = R.drawable.removable_media_icon;
                else if (pathItem.m_isDirectory)
                {
                    if(isDocumentsFolder(pathItem.m_absolutePath)) resImageID = R.drawable.folder_blue_documents_icon; else
                    if(isDownloadsFolder(pathItem.m_absolutePath)) resImageID = R.drawable.folder_blue_download_icon ; else
                    if(isAppFilesFolder (pathItem.m_absolutePath)) resImageID = R.drawable.folder_blue_home_icon     ; else
                        resImageID = R.drawable.folder_blue_icon;
                } else {
                    // Gives the trace icon when the last ".sor", compared in lower case, starts
                    // four characters from the end, e.g. "a/trace.SOR" with length 11 and index 7.
                    if(pathItem.m_absolutePath.length() - 4 == pathItem.m_absolutePath.toLowerCase().lastIndexOf(".sor"))
                        resImageID = R.drawable.file_sor;
                }

                model.add(getModelItem(pathItem.m_caption, resImageID));
            }

            // Assigned together with the new adapter so row positions in both keep matching.
            m_pathItems = pathItems;

            InteractiveArrayAdapter adapter = new InteractiveArrayAdapter(this.m_context, model);
            setListAdapter(adapter);

            // Scrolls only when moving up and a position was stored for that directory.
            if(this.m_position != null && this.m_useAutoSelection) getListView().setSelection(this.m_position);
        }

    }//AsyncTask class

    /**
     * Stores the highlighted row and redraws the list so getView repaints backgrounds; -1 clears
     * the highlight.
     */
    public void setSelectedItem(int index)
    {
        this.selectedItem = index;

        InteractiveArrayAdapter adapter = this.getInteractiveArrayAdapter();
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    private Model getModelItem(String name, int imageId)
    {
        return new Model(name, imageId);
    }

    /**
     * Returns null when no adapter is set yet or the list holds another adapter type.
     */
    private InteractiveArrayAdapter getInteractiveArrayAdapter()
    {
        ListAdapter adapter = getListAdapter();
        return adapter instanceof InteractiveArrayAdapter ? (InteractiveArrayAdapter)adapter: null;
    }

    /**
     * Enables the Select button when any row's Model is checked, or when selectedItem points at an
     * existing row.
     */
    private void checkSelectedItems() // call by InteractiveArrayAdapter.checkboxListener
    {
        InteractiveArrayAdapter interactiveArrayAdapter = getInteractiveArrayAdapter();
        boolean oneOrMoreFilesSelected   = false;

        if(interactiveArrayAdapter != null)
        {
            // Checking, if user pick one or more checkboxies
            for(int fpos = 0; fpos < interactiveArrayAdapter.getCount(); fpos++)
            {
                Model checkedItem = interactiveArrayAdapter.getItem(fpos);
                if(checkedItem.isChecked()) { oneOrMoreFilesSelected = true; break; }
            }

            // A single clicked file with nothing checked still counts as a selection.
            if(!oneOrMoreFilesSelected && selectedItem >= 0 && interactiveArrayAdapter.getCount() > selectedItem)
                oneOrMoreFilesSelected = true;
        }

        // Button "Select" must be available, when user pick some file
        if(this.selectButton != null)
            this.selectButton.setEnabled(oneOrMoreFilesSelected);
    }

    /**
     * Collects the paths of all checked rows in list order by reading m_pathItems at each checked
     * position. It returns null, not an empty array, when nothing is checked.
     */
    public String[] getCheckedFilePaths()
    {
        List<String>  selectedFiles = new ArrayList<>();
        InteractiveArrayAdapter interactiveArrayAdapter = getInteractiveArrayAdapter();

        if(interactiveArrayAdapter != null)
            for(int fpos = 0; fpos < interactiveArrayAdapter.getCount(); fpos++)
            {
                Model checkedItem = interactiveArrayAdapter.getItem(fpos);
                // Relies on the adapter's Model list and m_pathItems having the same length and
                // order.
                if(checkedItem.isChecked())
                    selectedFiles.add(m_pathItems.get(fpos).m_absolutePath);
            }

        // Null here is what makes the Select button fall back to selectedFile.
        String[] rc = null;
        if(!selectedFiles.isEmpty())
        {
            int itemsCount = selectedFiles.size();
            rc = new String[itemsCount];
            for(int fpos = 0; fpos < itemsCount; fpos++)
                rc[fpos] = selectedFiles.get(fpos);
        }
        return rc;
    }

    /**
     * Handles a tap on any row, also called from the adapter's row click with a null ListView. A
     * readable directory is opened, an unreadable one raises an alert, and a file becomes the
     * single selection and enables Select.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Guards against taps that arrive while m_pathItems is being replaced by a new listing.
        if(position < 0 || position >= m_pathItems.size())
        {
            System.err.printf("[SVS] FileDialog::onListItemClick bad position: %d\n", position);
            return;
        }

        File file = new File(m_pathItems.get(position).m_absolutePath);
        // Resets the panel, the Select button and selectedFile first; the file branch below then
        // sets them again, so this call must come before it.
        setSelectVisible(v);

        if(file.isDirectory())
        {
            setSelectedItem(-1);
            if(this.selectButton != null) this.selectButton.setEnabled(false);

            selectedFile = null;
            if (file.canRead())
            {
                // Stores the clicked row under the directory being left, read back by getDirImpl
                // when the user returns here.
                lastPositions.put(currentPath, position);
                getDir(m_pathItems.get(position).m_absolutePath);
            } else {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle("[" + file.getName() + "] " + getText(R.string.cant_read_folder))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        } else {
            // The highlight is set before selectedFile, and updateSorPreview at the end redraws
            // the preview with the new file.
            setSelectedItem(position);

            {
                // Replaces any earlier single selection; checked boxes are kept in the Models.
                selectedFile = file;
                v.setSelected(true);

                if(this.selectButton != null) this.selectButton.setEnabled(true);
            }
        }

        updateSorPreview();
    }

    /**
     * Back clears the single selection, then closes the create panel if it is open, otherwise goes
     * up one directory.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(selectButton            != null) selectButton.setEnabled(false);
            selectedFile = null;
            updateSorPreview();

            if(layoutCreate == null || layoutSelect == null) return super.onKeyDown(keyCode, event);

            if (layoutCreate.getVisibility() == View.VISIBLE)
            {
                layoutCreate.setVisibility(View.GONE);
                layoutSelect.setVisibility(View.VISIBLE);
            } else {
                // Back at any directory other than ROOT goes to its parent. At ROOT it falls
                // through to the default handling, which finishes with the cancelled result.
                if (!currentPath.equals(ROOT))
                {
                    setSelectedItem(-1);
                    getDir(new File(currentPath).getParent());
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the name entry panel and hides the select panel. It also hides the soft keyboard for
     * v's window and clears the current file selection.
     */
    private void setCreateVisible(View v)
    {
        layoutCreate.setVisibility(View.VISIBLE);
        layoutSelect.setVisibility(View.GONE);

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if(selectButton != null) selectButton.setEnabled(false);
        selectedFile = null;
        updateSorPreview();
    }

    /**
     * Returns to the list panel and clears the current file selection and the Select button, the
     * same reset as setCreateVisible.
     */
    private void setSelectVisible(View v)
    {
        layoutCreate.setVisibility(View.GONE);
        layoutSelect.setVisibility(View.VISIBLE);

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if(selectButton != null) selectButton.setEnabled(false);
        selectedFile = null;
        updateSorPreview();
    }

    /**
     * Binds Model rows to views, with a checkbox that writes into the row's Model and rechecks the
     * Select button. It also highlights the row at selectedItem.
     */
    private class InteractiveArrayAdapter extends ArrayAdapter<Model>
    {
        private final List<Model> list         ;
        private final Activity   context      ;
        /**
         * 0xFFFFFFFF marks the colour as not captured yet; the first inflated row replaces it with
         * its solid colour.
         */
        private       int        defBackColor = 0xFFFFFFFF;

        public InteractiveArrayAdapter(Activity context, List<Model> list) {
            super(context, R.layout.file_dialog_row, list);
            this.context = context;
            this.list = list;
        }

        class ViewHolder {
            protected TextView  text            ;
            protected CheckBox  checkbox        ;
            protected ImageView image           ;
        }

        private boolean isFolderIcon(int imageId)
        {
                            return R.drawable.removable_media_icon      == imageId ||
                                   R.drawable.folder_blue_download_icon == imageId ||
                                   R.drawable.folder_blue_documents_icon== imageId ||
                                   R.drawable.folder_blue_home_icon     == imageId ||
                                   R.drawable.folder_blue_icon          == imageId;
        }

        @Override
        public View getView(final int fpos, View view, ViewGroup viewGroup)
        {
            final ViewHolder viewHolder;

            if (view == null)
            {
                LayoutInflater inflator = context.getLayoutInflater();
                        view            = inflator.inflate(R.layout.file_dialog_row, null);

                // Reads the row's normal background once, so non-selected rows can be restored
                // after a recycled view was highlighted.
                if(0xFFFFFFFF == defBackColor) { defBackColor = view.getSolidColor(); }

                viewHolder = new ViewHolder();

                viewHolder.image = view.findViewById(R.id.fdrowimage);
                viewHolder.text  = view.findViewById(R.id.fdrowtext);
                viewHolder.checkbox = view.findViewById(R.id.fdrowcheck);
                viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The tag is the Model of the row the view now shows, so a recycled
                        // checkbox updates the right Model.
                        Model element = (Model) viewHolder.checkbox.getTag();
                        element.setChecked(buttonView.isChecked());
                        checkSelectedItems();
                    }
                });
                view.setTag(viewHolder);
                // The tag is reset on every bind, before setChecked below, so a change fired by
                // setChecked goes to this row's Model.
                viewHolder.checkbox.setTag(list.get(fpos));
            } else {
                viewHolder = (ViewHolder) view.getTag();
                viewHolder.checkbox.setTag(list.get(fpos));
            }

            final int       imageId          = list.get(fpos).getImageId();
            final String    caption          = list.get(fpos).getName();
                            viewHolder.text .setText(caption);
            // Checkboxes appear only in open mode and only for rows whose icon is not a
            // folder or removable-media icon.
            boolean         useCheckboxNow   = !isFolderIcon(imageId) && selectionMode == SelectionMode.MODE_OPEN;

            viewHolder.checkbox.setVisibility(useCheckboxNow ? View.VISIBLE: View.GONE);
            // A fresh click listener per bind captures this row's position, so recycled views
            // report their current row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onListItemClick(null, v, fpos, -1);
                }
            });
            viewHolder.image.setImageResource(list.get(fpos).getImageId());
            // Restores the stored check state; if it differs from the recycled view's state, the
            // listener runs and writes the same value back.
            viewHolder.checkbox.setChecked(list.get(fpos).isChecked());

            // Highlights the selected file row and keeps it at its current top offset; other rows
            // get the normal background.
            if(fpos == selectedItem) {
                view.setBackgroundColor(OTDRActivity.LIST_VIEW_SEL_COLOR);
                int top = (view == null) ? (0): (view.getTop());
                ((ListView) viewGroup).setSelectionFromTop(fpos, top);
            } else {
                view.setBackgroundColor(defBackColor);
            }

            return view;
        }
    }

    /**
     * One list row's caption, icon resource and check state; the check state lives here so it
     * survives view recycling.
     */
    private class Model
    {
        private String  name            ;
        private int     imageId         ;
        private boolean checked         ;

        public Model(String name, int imageId)
        {
            this.name       = name      ;
            this.imageId    = imageId   ;
            this.checked    = false     ;
        }

        // Simple getters/setters
        public int     getImageId  (  ) { return imageId;  }
        public void    setImageId  (int imageId ) { this.imageId= imageId;}
        public String  getName     (  ) { return name   ;  }
        public void    setName     (String name  ) { this.name = name   ;}
        public boolean isChecked   (  ) { return checked;  }
        public void    setChecked  (boolean value ){ this.checked = value;}
    }
}
