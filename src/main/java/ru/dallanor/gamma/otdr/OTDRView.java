/*
 * Draws the app's loaded OTDR traces on an Android view, moves measurement cursors, pans and zooms
 * by touch, and renders the same picture into a one-page report bitmap or an iText PDF. onDraw
 * repaints the grid, traces and key events into the cached memBitmap only after that bitmap has
 * been flagged, then draws the zoom rectangle, cursors and connector state over it. Touch handlers
 * change the reference file's offsets and cursors and the app's scale strings. Reports call the
 * same drawers with isReport set, on off-screen canvases, after recalcXYSteps has run for that
 * size. Every drawer resets the shared mPaint first.
 */
package ru.dallanor.gamma.otdr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OTDRView extends View {
 
    /**
     * A single Paint shared by every drawing method. Each of them calls reset before setting its
     * own style, so state left by one method does not carry into the next. A caller that invokes
     * another drawer, as drawCursors does with drawLSACursor, must set its stroke again
     * afterwards.
     */
    private Paint mPaint = new Paint();
    /**
     * Application object that holds the loaded SorFile list, the reference index, the scale
     * strings and the measure mode. It is fetched once in initView.
     */
    private OTDRApp m_app = null;
    /**
     * Screen stroke width taken from the activity. Report drawings skip it and use fixed widths of
     * 1 to 3, so their lines keep the same thickness at print density.
     */
    private int m_minStrokeWidth = 1;
    
    /**
     * Period of the cursor mover timer in milliseconds. While a finger rests beside the cursors,
     * the active cursor takes one step every 5 ms.
     */
    static final long CURSOR_MOVE_DELAY = 5;
    /**
     * Delay in milliseconds before the cursor mover timer first fires. A tap released sooner never
     * reaches the timer task, and ACTION_UP turns it into a single step instead.
     */
    static final long MIN_CURSOR_MOVE_TIME = 500;
    /**
     * While the cursor mover timer is pending, a one-finger move of 5 px or less on both axes does
     * not pan. Small jitter of a held finger therefore keeps the repeat running.
     */
    private static final float MIN_SCROLL_DX = 5;
    private static final float MIN_SCROLL_DY = 5;
    /**
     * Trace colour per file, indexed by the file's position in the app's list. The index of every
     * file drawn must stay below the ten entries here.
     */
    static final int[] COLOR_RFG = new int[] {
        Color.GREEN,
        Color.RED,
        Color.BLUE,
        Color.YELLOW,
        Color.MAGENTA,
        Color.CYAN,
        Color.WHITE,
        Color.GRAY, 
        Color.LTGRAY,
    	Color.rgb(55, 128, 200),        
    };
    /**
     * PDF counterpart of COLOR_RFG, used for the coloured event-table text in two-way mode.
     * Entries match one by one except the seventh, which is dark grey instead of white so text in
     * that colour still shows on the white page.
     */
    static final BaseColor[] COLOR_RFG_PDF = new BaseColor[] {
        BaseColor.GREEN,
        BaseColor.RED,
        BaseColor.BLUE,
        BaseColor.YELLOW,
        BaseColor.MAGENTA,
        BaseColor.CYAN,
        BaseColor.DARK_GRAY,
        BaseColor.GRAY, 
        BaseColor.LIGHT_GRAY,
    	new BaseColor(55, 128, 200),        
    };
    static final int COLOR_ZOOMING_RECT      = Color.YELLOW;
    static final int COLOR_CUR_EVENT         = Color.RED;
    static final int COLOR_EVENTS            = Color.YELLOW;
    static final int COLOR_RFG_POSITION      = Color.YELLOW;
    static final int COLOR_MOUSE_SEL_CURSOR  = Color.CYAN;
    static final int COLOR_GRID              = Color.rgb(128, 128, 128);
    static final int COLOR_CURSORS           = Color.WHITE;
    /**
     * Report colours are black because report drawings go on white bitmaps. The screen colours sit
     * on the black view background.
     */
    static final int COLOR_REPORT_EVENTS     = Color.BLACK;
    static final int COLOR_REPORT_CURSORS    = Color.BLACK;
    static final int COLOR_BACKGROUND        = Color.BLACK;
    static final int COLOR_LSA_LINE          = Color.YELLOW;
    static final int COLOR_LSA_CURSOR        = Color.rgb(64, 178, 255);
    static final int COLOR_CURSORS_MARKER    = COLOR_LSA_CURSOR;
    
    /**
     * Column indices of eventsTableHeaderStringsDirect and eventsTableHeaderStringsTwoWay. The
     * report switches use them as case labels, so a change in header order must be carried here
     * too.
     */
    private static final int COLUMN_EVENT_ATTENUATION_COEFF1_TWO_WAY = 8;
    private static final int COLUMN_EVENT_ATTENUATION_COEFF2_TWO_WAY = 9;
    private static final int COLUMN_EVENT_ATTENUATION_COEFF_AVERAGE_TWO_WAY = 10;
    private static final int COLUMN_EVENT_ATTENUATION_COEFF_DIRECT = 5;
    private static final int COLUMN_EVENT_COMMENT_DIRECT = 7;
    private static final int COLUMN_EVENT_DISTANCE_DIRECT = 2;
    private static final int COLUMN_EVENT_DISTANCE_TWO_WAY = 4;
    private static final int COLUMN_EVENT_LOSS1_TWO_WAY = 5;
    private static final int COLUMN_EVENT_LOSS2_TWO_WAY = 6;
    private static final int COLUMN_EVENT_LOSS_AVERAGE_TWO_WAY = 7;
    private static final int COLUMN_EVENT_LOSS_DIRECT = 3;
    private static final int COLUMN_EVENT_NUMBER1_TWO_WAY = 0;
    private static final int COLUMN_EVENT_NUMBER2_TWO_WAY = 2;
    private static final int COLUMN_EVENT_NUMBER_DIRECT = 1;
    private static final int COLUMN_EVENT_REFLECTANCE_DIRECT = 4;
    private static final int COLUMN_EVENT_TOTAL_LOSS_DIRECT = 6;
    private static final int COLUMN_EVENT_TYPE1_TWO_WAY = 1;
    private static final int COLUMN_EVENT_TYPE2_TWO_WAY = 3;
    private static final int COLUMN_EVENT_TYPE_DIRECT = 0;
    
    /**
     * Base text size for screen labels, passed through recalcTextSize before use. Reports take
     * their sizes from the PRINT_ constants instead.
     */
    static final int DEF_FONT_SIZE = 12;
    /**
     * Upper limit of horizontal grid intervals. getRfgGridNYLines picks 10, 5, 3 or 2 from how
     * many font lines fit the height.
     */
    static final int MAX_GRID_N_Y_LINES = 10;
    static final int RFG_GRID_N_X_LINES = 10;
    public static Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * A touch hits a cursor when its x is strictly less than this many pixels from the cursor
     * line.
     */
    private static int PIXEL_COUNT_FOR_MOUSE_CLICK_CURSOR = 30;
    /**
     * Event marker geometry in pixels: a vertical stroke EVENT_MARKER_HEIGHT long, centred on the
     * trace, with a foot EVENT_MARKER_WIDTH wide. Type icons are raised EVENT_BOTTOM_OFFSET above
     * the bottom edge.
     */
    static final int EVENT_MARKER_HEIGHT = 16;
    static final int EVENT_MARKER_WIDTH = 8;
    static final int EVENT_BOTTOM_OFFSET = 6;
    
    /**
     * Corners of the one-finger zoom rectangle in view pixels. The 0 pair is set on ACTION_DOWN
     * and the 1 pair on every move and on release. drawZoomRectangle and zoom() sort them, so a
     * drag in any direction works.
     */
    private float zoomX0, zoomX1, zoomY0, zoomY1;
    /**
     * Footer text, read during class initialisation. OTDRActivity.getActivity() must therefore
     * already return the activity when this class is first loaded.
     */
    static final String colontileString = OTDRActivity.getActivity().getString(R.string.printingColontileString);
    /**
     * Report font sizes in points. The PDF uses them directly, while createReport and the PDF
     * picture turn them into pixels through getFontSize.
     */
    private static final int PRINT_HEADER1_FONT_SIZE = 16;
    public static final int PRINT_HEADER2_FONT_SIZE = 12;
    private static final int PRINT_FONT_SIZE = 10;
    private static final int PRINT_SCALE_FONT_SIZE = 8;
    private static final int PRINT_COLONTILE_FONT_SIZE = 8;
    private static final int PRINT_EVENTS_FONT_SIZE = 6;
    private static final int PRINT_SHAPE_FONT_SIZE = 10;

    /**
     * Handshake between the PDF writer thread, which polls this flag, and the UI thread, which
     * renders pdfBmp and then sets it. volatile makes the UI thread's write visible to the polling
     * loop.
     */
    private volatile boolean pdfBitmapReady;
    /**
     * Report picture built on the UI thread in pdfCreateBody. The writer thread compresses it to
     * JPEG once pdfBitmapReady is true.
     */
    private Bitmap pdfBmp;
    /**
     * Touch points of the previous event, saved at the end of every onTouchEvent. Moves are
     * measured against them.
     */
    private Point[] oldPoints = null;
    /**
     * Touch points from the first event of a gesture that has two or more pointers. They stay
     * fixed during a pinch and are cleared once only one pointer remains, so each new pinch takes
     * fresh reference points.
     */
    private Point[] firstPoints = null;
    /**
     * True from a touch down that lands on a cursor until ACTION_UP. While it is set, one-finger
     * moves drag that cursor instead of panning, and the cursor is drawn in the selection colour
     * with a double stroke.
     */
    private boolean isCursorDirectlySelected = false;
    /**
     * Repeating timer that walks the active cursor toward a touch made beside the cursors; null
     * while none runs. It is stopped only through killCursorMoverTimer.
     */
    private Timer cursorMoverTimer = null;
    /**
     * Direction of the timer walk: +1 when the touch was right of the active cursor, -1 otherwise.
     */
    private int cursorDeltaX = 0;
    /**
     * Data index of the active cursor at touch down. On release, an unchanged index means the
     * timer never moved the cursor, so a single step is made then.
     */
    int firstCursorDataIndex = 0;
    
    /**
     * Both constructors, the one for code and the one for layout inflation, end in initView. The
     * app link and the stroke width are therefore set however the view is created.
     */
    public OTDRView(Context context) {
        super(context);
        initView();
    }

    public OTDRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
   
    /**
     * Reads the app object and the stroke width from the activity and sets the black background.
     * Nothing here depends on the view size, which is only known at drawing time.
     */
    private void initView() {
        m_app = OTDRActivity.getOTDRApp(); 
        setBackgroundColor(COLOR_BACKGROUND);
        m_minStrokeWidth = OTDRActivity.getActivity().minimalStrokeWidth();
    }
    

    /**
     * Redraws this view and the view the activity holds under R.id.otdrmap. When that view is
     * absent, only this one is invalidated.
     */
    private void invalidateSelfAndMap()
    {
        invalidate();        
        OTDRMap map = OTDRActivity.getActivity().findViewById(R.id.otdrmap);
        if (null != map) {map.invalidate();}
    }
    
    
    /**
     * Draws one file's trace as a polyline with one segment per pixel column; each segment covers
     * the minimum and maximum sample of its column. The reference file maps to the screen through
     * its indexOffset. Any other file is positioned against the reference: it is aligned by the
     * time of its first point or, in two-way mode, mirrored from the reference's last key event.
     * Nothing is drawn when there is no reference file or the file holds no data points.
     */
    private void drawRfg_Fast(Canvas canvas,
                             int mainSorFileIndex,
                             int cx, int cy, boolean isReport) {
        
        Paint mPaint = this.mPaint;
        
        // Reports keep the default stroke width of the reset paint; the screen uses the minimal
        // width.
        mPaint.reset();
        if (!isReport) {
            mPaint.setStrokeWidth(m_minStrokeWidth);
        }
        
        int refference = m_app.getReferenceSorFileIndex();
        
        // -1 means there is no reference file. Every trace is positioned against the reference, so
        // nothing can be drawn without it.
        if (-1 == refference)
        { 
            return;
        }
        SorFile sorFileOther = m_app.getSorFile(refference);
        SorFile sorFile = m_app.getSorFile(mainSorFileIndex);
        SorFile.DataPts dataPts  = sorFile.dataPts;
        
        // Identity test: the file is drawn as the reference only when it is the very object the
        // reference index returns.
        boolean isOtherSorFile = (sorFileOther != sorFile);
        boolean isTwoWay;
        // For the reference itself, the left edge may not lie before positiveDistanceIndex, so
        // indexOffset is raised here. This writes to the file and therefore holds for later
        // drawing too. Two-way mirroring applies only to a second file.
        if (!isOtherSorFile) {
            if (sorFile.indexOffset < sorFile.positiveDistanceIndex) {
                sorFile.indexOffset = sorFile.positiveDistanceIndex;
            }
            isTwoWay = false;
        } else {
            isTwoWay = m_app.isTwoWayChecked();
        }
        if (sorFile.isDataPtsPresent) {
            
            // The factor 10 here cancels against the division by 10.0 in the x formula. xScale is
            // parsed from the app's string on every call.
            float xScale = Float.valueOf(m_app.xScale) * 10.0f;
            float width = cx;
            // Sets this file's steps for the canvas size, with the reference passed in, before
            // getXStep and getYStep are read below.
            sorFile.recalcXYSteps(m_app, width, cy, sorFileOther);
            int dx, indexInitial, direction;
            int dataSpacingOther, dataSpacingThis;
            if (isOtherSorFile) {
                // Two-way mode: this file is drawn backwards, leftward from its index 0, which
                // lands at the screen x of the reference's last key event.
                if (isTwoWay) {
                    int lastKeyIndex = sorFileOther.numberOfKeyEvents() - 1;
                    // Index on the reference of its last key event, with that event's time taken
                    // relative to this file's first point. With no key events, the reference's
                    // last data point is used instead.
                    long nextKeyIndex = (lastKeyIndex < 0)? (long)(sorFileOther.dataPts.numberOfDataPoints - 1) : sorFileOther.getTimeIndex(sorFileOther.keyEvents.events[lastKeyIndex].eventPropagationTime - sorFile.getFirstPointTime());
                    // Pixels from the reference's left screen edge to that point. Divided by this
                    // file's step, this gives dx, the point's position counted in this file's
                    // samples.
                    double shift = sorFileOther.getXStep()*(nextKeyIndex - sorFileOther.indexOffset);
                    dx = (int)Math.round(shift/(double)sorFile.getXStep());
                    dataSpacingThis = sorFile.fxdParams.dataSpacing[0];
                    dataSpacingOther = sorFileOther.fxdParams.dataSpacing[0];
                    indexInitial = 0;
                    // direction -1 sends later samples left, so the loop stops as soon as x turns
                    // negative.
                    direction = -1;
                } else { // compare X of the reference with X of this file
                    // The time between the two first points, divided by the reference spacing
                    // scaled by 1/10000, gives the gap in reference samples. Subtracting the
                    // reference's indexOffset and passing through both x steps gives dx in this
                    // file's samples.
                    double timeShift = sorFile.getFirstPointTime() - sorFileOther.getFirstPointTime();
                    double spacingOther = sorFileOther.fxdParams.dataSpacing[0];
                    dx = (int)Math.round((double)sorFileOther.getXStep()*(timeShift/(spacingOther/10000.0d) - (double)sorFileOther.indexOffset)/(double)sorFile.getXStep());
                    dataSpacingThis = sorFile.fxdParams.dataSpacing[0];
                    dataSpacingOther = sorFileOther.fxdParams.dataSpacing[0];
                    indexInitial = 0;
                    direction = 1;
                }
            } else {
                // For the reference, drawing starts at the first sample on screen, with a spacing
                // ratio of 1 and no shift, so x reduces to (i - indexOffset) times the scale.
                indexInitial = sorFile.indexOffset;
                dataSpacingOther = 1;
                dataSpacingThis = 1;
                dx = 0;
                direction = 1;
            }
            
            // Samples come in blocks, each with its own scale factor, and
            // totalDataPointsUsingScaleFactor holds the block lengths. scsf is the cumulative
            // count through the block of indexInitial, so the loop knows where the next block
            // starts. Example: blocks of 3000 and 7000 with indexInitial 100 give block 0 and scsf
            // 3000; at i = 3000, sf becomes 1 and scsf becomes 10000.
            short scaleFactorIndex = sorFile.getScaleFactorIndex(indexInitial);
            long scsf = 0;
            for (int i = 0; (i <= scaleFactorIndex) && (i < dataPts.totalDataPointsUsingScaleFactor.length); i++) {
                scsf += dataPts.totalDataPointsUsingScaleFactor[i];
            } 
            mPaint.setColor(COLOR_RFG[mainSorFileIndex]); 
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setPathEffect(null); 
            mPaint.setXfermode(null);
            // zero is the pixel y of data value 0. It is shifted by the reference's minimum plus
            // its dBOffset, measured with this file's y step, so every trace shares the
            // reference's vertical placement.
            float zero = 0.0f; //without any screen offsets
            zero -= (sorFileOther.dataPts.minData + sorFileOther.dBOffset)*sorFile.getYStep();
            short sf = scaleFactorIndex;
            // columnMin collects the minimum and columnMax the maximum of the scaled samples in the
            // current pixel column. Both are reset after each drawn segment and on columns outside
            // the view.
            int columnMin = Integer.MAX_VALUE, columnMax = Integer.MIN_VALUE;
            int x, xLast = -1, y = -1, y1, y2;
            for (int i = indexInitial; i < dataPts.numberOfDataPoints; i++) {
                // Reaching the cumulative count moves sf to the next block and adds that block's
                // length to scsf.
                if (scsf <= i){
                    sf++;
                    if (dataPts.totalDataPointsUsingScaleFactor.length > sf) {
                        scsf += dataPts.totalDataPointsUsingScaleFactor[sf];
                    }
                }
                
                // Samples are multiplied by their block's factor before being compared, so a
                // column that spans a block boundary compares values on one scale.
                columnMax = Math.max(dataPts.data[i]*dataPts.scaleFactors[sf], columnMax);
                columnMin = Math.min(dataPts.data[i]*dataPts.scaleFactors[sf], columnMin);
                
                // Pixel x of sample i is (dx + direction*i - indexInitial) samples times
                // xScale*width over the reference's sample count, times the ratio of the two
                // spacings. Example for the reference with 10000 samples, width 1000, xScale 1 and
                // indexOffset 500: i = 500 gives x 0 and i = 510 gives x 1, so ten samples share
                // each column.
                x = Math.round((dx + direction*i - indexInitial)
                               *xScale
                               *width
                               *dataSpacingThis
                               /sorFileOther.dataPts.numberOfDataPoints
                               /dataSpacingOther
                               /10.0f);
                
                // Two-way edges: a negative x means the backward walk has left the screen, which
                // ends the trace. Samples beyond the right limit, one x step past the width, are
                // dropped and the accumulators cleared, so none of them leak into the first
                // visible column.
                if (isTwoWay) {
                    if (x < 0) {return;}
                    float rightLimit = width + sorFile.getXStep();
                    if ((float)x > rightLimit) {
                        columnMin = Integer.MAX_VALUE;
                        columnMax = Integer.MIN_VALUE;
                    }
                    if ((xLast == x) || ((float)x > rightLimit)) {continue;}
                } else {
                    // Direct edges: the walk only moves right, so an x at or past cx ends the
                    // trace. Left of 0 the accumulators are cleared and nothing is drawn.
                    if (x >= cx) {return;}
                    if (x < 0) {
                        columnMin = Integer.MAX_VALUE;
                        columnMax = Integer.MIN_VALUE;
                    }
                    // A sample that falls in the column already drawn stays in the accumulators
                    // and joins the next column's segment.
                    if ((xLast == x) || (x < 0)) {continue;}
                }
                // The scaled extremes are divided by 1,000,000 before the y step is applied. y1
                // comes from the column maximum and y2 from the minimum.
                y1 = (int)((double)columnMax*(double)sorFile.getYStep()/1000000.0d + (double)zero);
                y2 = (int)((double)zero + (double)columnMin*(double)sorFile.getYStep()/1000000.0d);
                // When the column has a spread and the minimum's y is greater than the previous
                // end point, the segment ends at the maximum instead; otherwise it ends at the
                // minimum. The next segment starts where this one ended.
                if ((y1 != y2) && (y2 > y)) {
                    y2 = y1;
                }
                // For the first drawn column the start point is set to the end point, so the first
                // drawLine is a single dot.
                if (-1 == xLast) {
                    y = y2;
                    xLast = x;
                }
                canvas.drawLine(xLast, y, x, y2, mPaint);
                y = y2;
                xLast = x;
                
                // Cleared after each drawn segment, so every column gathers only its own samples
                // plus any left over from the column before.
                columnMin = Integer.MAX_VALUE;
                columnMax = Integer.MIN_VALUE;
            } 
        } 
    }
    
    /**
     * Screen grid text goes through recalcTextSize, while reports use 16 unchanged. The result
     * also decides how many horizontal grid lines fit.
     */
    public static float gridFontSize(boolean isReport) {
        return ((!isReport)? OTDRActivity.getActivity().recalcTextSize(16.0f) : 16.0f);
    }
    
    /**
     * Draws a dotted grid with RFG_GRID_N_X_LINES equal vertical intervals and a height-dependent
     * number of horizontal ones, edge lines included at both ends. Example: cx 1001 gives dX 100
     * and vertical lines at x 0 to 1000.
     */
    private void drawGrid(Canvas canvas, float cx, float cy, boolean isReport) {
        Paint mPaint = this.mPaint;
        mPaint.reset();
        int nYLines = getRfgGridNYLines(gridFontSize(isReport), cy);
        float dX = (cx - 1)/(float)RFG_GRID_N_X_LINES;
        float dY = (cy - 1)/(float)nYLines;
        // Covers canvases one pixel wide or high, where the step would be 0 and every line would
        // fall on the edge.
        if (dX <= 0) {dX = 1;}
        if (dY <= 0) {dY = 1;}
        mPaint.setColor(COLOR_GRID);
        mPaint.setStyle(Paint.Style.STROKE);
        if (!isReport) {
            mPaint.setStrokeWidth(m_minStrokeWidth);
        }
        // 1 px on and 6 px off give a dotted line.
        mPaint.setPathEffect(new DashPathEffect(new float[] {1, 6}, 0.0f));
        float x = 0.0f;
        float y = 0.0f;
        for (int i = 0; i <= RFG_GRID_N_X_LINES; i++) {
            canvas.drawLine(x, 0.0f, x, 0 + cy, mPaint);
            x += dX;
        }
        for (int i = 0; i <= nYLines; i++) {
            canvas.drawLine(0.0f, y, 0 + cx, y, mPaint);
            y += dY;
        }
        
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(null);
    } 
    
    /**
     * Draws the reference file's key events: a marker on the trace, a rotated distance label, a
     * type icon at the bottom edge, a frame around the current event, and the lead-in attenuation
     * label between consecutive events. In two-way mode the app's merged event list replaces the
     * file's own events. Returns at once when the configuration hides events.
     */
    private void drawKeyEvents(Canvas canvas, boolean isReporting, float xDpi, final float cx, final float cy) {
    	if(!m_app.otdrConfiguration.displayEvents) return;
        Paint mPaint = this.mPaint;
        mPaint.reset();
        // Reports size their text from points at xDpi; the screen uses the scaled default size.
        if (isReporting) {
            mPaint.setTextSize(getFontSize(PRINT_EVENTS_FONT_SIZE, xDpi));
        }else{
            mPaint.setTextSize(OTDRActivity.getActivity().recalcTextSize(DEF_FONT_SIZE));
            mPaint.setStrokeWidth(m_minStrokeWidth);
        }
        int refference = m_app.getReferenceSorFileIndex();
        SorFile sorFile = m_app.getSorFile(refference);
        if (null == sorFile) {return;}
        // Two-way mode shows the app's merged event list; otherwise the file's own key events are
        // shown.
        SorFile.KeyEvents keyEvents = (m_app.isTwoWayChecked()) ? m_app.getTwoWayKeyEvents() : sorFile.keyEvents;
        // The reference's own event presence decides, even in two-way mode.
        if (!sorFile.hasKeyEvents()) {return;}
        if (null == keyEvents) {return;} // two-way events may be unavailable while they are being recalculated
        mPaint.setColor(isReporting? COLOR_REPORT_EVENTS : COLOR_EVENTS);
        // Steps for this canvas, so the event positions agree with the trace drawn on the same
        // canvas.
        sorFile.recalcXYSteps(m_app, cx, cy, sorFile);
        float zeroX = 0.0f;
        float zeroY = 0.0f; //without any screen offsets
        // Same vertical origin as drawRfg_Fast, taken from the reference file, so markers sit on
        // the reference trace.
        zeroY -= (sorFile.dataPts.minData + sorFile.dBOffset)*sorFile.getYStep();
        String distStr, lossStr;
        float calcY1, cursorX;
        int index;
        float lx, lastInscribedTextRight = 0.0f;
    	SorFile.KeyEventsItem kei;
    	// Index of the last drawn event; the attenuation label goes halfway between it and the
    	// current event. It starts at 0, so the first label sits halfway from the start of the
    	// data.
    	int prevIndex = 0;
        for (int i = 0; i < keyEvents.numberOfKeyEvents(); i++) {
        	kei = keyEvents.events[i];
            // Events are placed by time. Events at or before positiveDistanceIndex are skipped and
            // do not advance prevIndex.
            index = sorFile.getTimeIndex(kei.eventPropagationTime);
            if (index > sorFile.positiveDistanceIndex) {
                // Screen x of the event: rounded to whole pixels after indexOffset is taken off.
                lx = zeroX + Math.round(sorFile.getXStep()*((float)index - sorFile.indexOffset));
                // Trace y at the event, from scaledData and the y step. The marker is centred on
                // it.
                calcY1 = zeroY + Math.round(sorFile.dataPts.scaledData[index]*sorFile.getYStep());
                float eventMarkerFootEnd = calcY1 + EVENT_MARKER_HEIGHT/2;
                canvas.drawLine(lx, calcY1 - EVENT_MARKER_HEIGHT/2,
                                lx, eventMarkerFootEnd, mPaint);
                canvas.drawLine(lx - EVENT_MARKER_WIDTH/2, eventMarkerFootEnd,
                                lx + EVENT_MARKER_WIDTH/2, eventMarkerFootEnd, mPaint);
           
                // Rotating by 270 degrees maps a point (u, v) given to the canvas to screen (v,
                // -u), so the text runs upward.
                canvas.save();
                canvas.rotate(270);
                distStr = String.format(Locale.US, "%.4f ", (float)sorFile.recalcDistance(index)) +
                          OTDRActivity.getActivity().getString(R.string.km);
                // rotated canvas: x is the negated vertical position, y is the horizontal one
                float textY = lx + mPaint.getFontSpacing()/3.0f;
                // Chosen so the label starts at screen y calcY1 + 16 + text width and ends
                // EVENT_MARKER_HEIGHT below the event point. Example: calcY1 200 and a 60 px label
                // start at 276 and end at 216, just under the marker foot at 208.
                float textX = calcY1 + EVENT_MARKER_HEIGHT + mPaint.measureText(distStr);
                // The label alpha is raised to 254 and set back afterwards; the rest of the paint
                // stays as it was.
                int prevAlpha = mPaint.getAlpha();
                mPaint.setAlpha(254);
                canvas.drawText(distStr, -textX, textY, mPaint);
                mPaint.setAlpha(prevAlpha);
                canvas.restore();
                
                String currentEventCode;
                Bitmap bmpCurEvent;
                // The type comes from the two code bytes. A second byte of 69 or 68 gives FE.
                // Otherwise a first byte of 48 gives G for a negative loss and NR for the rest,
                // and any other first byte gives R. Reports use the report_ drawables.
                if (kei.eventCode[1] != 69 && kei.eventCode[1] != 68) {
                    if (kei.eventCode[0] == 48) { 
                        if (kei.eventLoss < 0) {
                            currentEventCode = "G"; //it's  gain!
                            bmpCurEvent = (isReporting) ? BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.report_gain) : BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.gain);
                        }
                        else {
                            currentEventCode = "NR"; //not reflectance
                            bmpCurEvent = (isReporting) ? BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.report_loss) : BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.nr);
                        }
                    } else {
                        currentEventCode = "R";
                        bmpCurEvent = (isReporting) ? BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.report_reflection) : BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.r);
                    }
                } else {
                    currentEventCode = "FE"; // fiber end
                    bmpCurEvent = (isReporting) ? BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.report_fiber_end) : BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.fe);
                }
                
                
                float borderLeft, borderRight, borderTop, borderBottom;
                // With an icon, borderLeft and borderTop are its top-left corner, centred on lx
                // and standing EVENT_BOTTOM_OFFSET above the bottom. borderRight and borderBottom
                // hold the icon's width and height, not its edges, which is what the frame below
                // expects.
                if (null != bmpCurEvent) {  
                    borderLeft = lx - bmpCurEvent.getWidth() / 2;
                    borderTop = cy - bmpCurEvent.getHeight() - EVENT_BOTTOM_OFFSET;
                    borderRight = bmpCurEvent.getWidth();
                    borderBottom = bmpCurEvent.getHeight();
                    // Reports pass a positive xDpi. Giving the icon ten times that density makes
                    // drawBitmap scale it by the canvas density over the icon density, which makes
                    // it smaller. The screen passes -1 and keeps the icon's own density.
                    if (0 < xDpi) {bmpCurEvent.setDensity(Math.round(xDpi*10.0f));}
                    canvas.drawBitmap(bmpCurEvent, borderLeft, borderTop, mPaint);
                } else {
                    // Without a decoded icon the type code is written as text. Its width and line
                    // spacing stand in for the icon size.
                    borderRight = mPaint.measureText(currentEventCode);
                    borderBottom = mPaint.getFontSpacing();
                    borderLeft = lx - borderRight/2;
                    borderTop = cy - EVENT_BOTTOM_OFFSET;
                    canvas.drawText(currentEventCode, borderLeft, borderTop + borderBottom, mPaint);
                }
                
                // frame around the current event
                if ((sorFile.currentEventIndex == i) && m_app.isEventsTableCanBeShown()) {
                    // The paint is copied and put back after the frame, so the loss label below
                    // keeps the event colour and fill.
                    Paint oldPaint = new Paint(); 
                    oldPaint.set(mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(COLOR_CUR_EVENT);
                    mPaint.setStrokeWidth(isReporting ? 2.0f : 2*m_minStrokeWidth);
                    float d = 1.0f;
                    canvas.drawRect(borderLeft - d, borderTop - d,
                                    borderLeft + borderRight + d, borderTop + borderBottom + d,
                                    mPaint);
                    mPaint.set(oldPaint);
                }
                
                // Lead-in attenuation of this event, stored in thousandths and printed with three
                // decimals.
                lossStr = String.format(Locale.US, "%3.3f ", kei.attenuationCoefficientLeadInFiber/1000.0f) + 
                        OTDRActivity.getActivity().getString(R.string.dBPerKm);
                
                // Midpoint between the previous drawn event and this one. Example: prevIndex 1000
                // and index 3000 give 2000.
                int halfInterval = index - (index - prevIndex)/2;
                cursorX = (float)(halfInterval - sorFile.indexOffset)*sorFile.getXStep() + zeroX;
                // The label is centred on that midpoint's screen x.
                float tw = mPaint.measureText(lossStr);
                lx = cursorX - tw/2;
                // label is placed 5 pixels above the trace at its left edge
                halfInterval = Math.round((lx - zeroX)*sorFile.getPointWeight()) + sorFile.indexOffset;
                // Trace y at the label's left edge when that index lies inside the data (strictly
                // above 0); otherwise the vertical origin. The label is then lifted by 5 px.
                float ly = (halfInterval > 0 && sorFile.dataPts.numberOfDataPoints > halfInterval)? Math.round(sorFile.dataPts.scaledData[halfInterval]*sorFile.getYStep()) + zeroY : zeroY + 0.0f;
                ly -= 5.0f;
                // A label is drawn only when it starts right of the previous label's right end, so
                // no two loss labels overlap. A skipped label leaves lastInscribedTextRight
                // unchanged.
                if (lastInscribedTextRight < lx) {
                    prevAlpha = mPaint.getAlpha();
                    mPaint.setAlpha(254);
                    canvas.drawText(lossStr, lx, ly, mPaint);
                    mPaint.setAlpha(prevAlpha);
                    lastInscribedTextRight = lx + tw;
                }
                
                // prevIndex advances for every drawn event, whether or not its label fitted.
                prevIndex = index;
            }
        } 
    }
    
    /**
     * Fills reportValues in exactly the order of reportParametersID. The pre-incremented valueIndex
     * walks 0..23 alongside the 24 ids, so a new id needs its value inserted at the same position.
     * Without a reference file nothing is filled and reportValues keeps its previous contents.
     */
    private void prepareReportStrings() {
        // Values come from the reference file only; other loaded files do not appear in the
        // parameter list.
        final int refference = m_app.getReferenceSorFileIndex();
        final SorFile sorFile = m_app.getSorFile(refference);
        if (null == sorFile) {return;}
        
        int valueIndex=0;
        // A new array on each call, sized from the id list, so an id without a matching value
        // leaves a null at the end.
        reportValues = new String[reportParametersID.length];
        reportValues[valueIndex] = sorFile.getFileName();
        reportValues[++valueIndex] = sorFile.supParams.otdrMainFrameID;
        reportValues[++valueIndex] = sorFile.supParams.otdrMainFrameSN;
        // Date and time from the file's stamp, with a tab between them.
        reportValues[++valueIndex] = OTDRActivity.getUTCTimeStamp("dd.MM.yyyy\tHH:mm:ss", sorFile.fxdParams.dateTimeStamp);
        reportValues[++valueIndex] = sorFile.genParams.cableID;
        reportValues[++valueIndex] = sorFile.genParams.fiberID;
        // The fiber type code picks an entry of the '/'-separated resource list: 651 maps to 0,
        // 653 to 2, 655 to 3 and any other code to 1. The list must hold at least four entries.
        int fiberTypeIndex = 1;
        switch (sorFile.genParams.fiberType)  {
            case 651: fiberTypeIndex=0; break;
            case 653: fiberTypeIndex=2; break;
            case 655: fiberTypeIndex=3; break;
        }
        String[] fiberTypes = OTDRActivity.getActivity().getString(R.string.DescriptionFiberTypeItems).split("/");
        reportValues[++valueIndex] = fiberTypes[fiberTypeIndex];
        reportValues[++valueIndex] = sorFile.genParams.originatingLocation;
        reportValues[++valueIndex] = sorFile.genParams.terminatingLocation;
        // The two flag bytes select an entry of the condition list: 66 and 67 give 0, 82 and 67
        // give 1, and anything else gives 2.
        int currentFlagIndex = 2;
        if (66 == sorFile.genParams.currentDataFlag[0] && 67 == sorFile.genParams.currentDataFlag[1]) {
            currentFlagIndex = 0;
        } else if (82 == sorFile.genParams.currentDataFlag[0] && 67 == sorFile.genParams.currentDataFlag[1]) {
            currentFlagIndex = 1;
        }
        String[] currentDataFlags = OTDRActivity.getActivity().getString(R.string.DescriptionConditionItems).split("/");
        reportValues[++valueIndex] = currentDataFlags[currentFlagIndex];
        
        // The trace type ordinal indexes the resource list directly, so the enum order and the
        // list order must agree.
        int traceTypeIndex = sorFile.getTraceType().ordinal(); 
        String[] traceTypes = OTDRActivity.getActivity().getString(R.string.DescriptionTraceTypeItems).split("/");
        reportValues[++valueIndex] = traceTypes[traceTypeIndex];
        reportValues[++valueIndex] = sorFile.genParams.operatorCode;
        reportValues[++valueIndex] = sorFile.genParams.comment;
        // Wavelength as an integer followed by the nm unit.
        String str = String.format(Locale.US, "%d ", sorFile.genParams.nominalWaveLength) + 
                  OTDRActivity.getActivity().getString(R.string.nm);
        reportValues[++valueIndex] = str;
        // The group index is stored times 100000. Example: 146800 prints as 1.46800.
        reportValues[++valueIndex] = String.format(Locale.US, "%.5f", sorFile.fxdParams.groupIndex/100000.0f);
        // Ranges above 5 km print without decimals, smaller ones with one. Example: 20.4 prints as
        // 20 km and 2.5 as 2.5 km.
        float rangeKm = (float)sorFile.fxdParams.acquisitionRangeKm();
        str = ((rangeKm > 5) ?
                String.format(Locale.US, "%.0f ", rangeKm)
                :
                String.format(Locale.US, "%1.1f ", rangeKm)
              ) + OTDRActivity.getActivity().getString(R.string.km);
        reportValues[++valueIndex] = str;
        // Resolution is the distance from index 0 to the index of one sample spacing (the spacing
        // scaled by 1/10000), turned from km into metres. Below 1 m two decimals are shown,
        // otherwise one: 0.5 prints as 0.50 m and 2.04 as 2.0 m.
        float dataSpacingRateM = (float)sorFile.recalcDistance(0, sorFile.getTimeIndex(sorFile.fxdParams.dataSpacing[0]/10000));
        dataSpacingRateM *= 1000.0f;
        str = ((dataSpacingRateM < 1.0f) ?
               String.format(Locale.US, "%.2f ", dataSpacingRateM)
               :
               String.format(Locale.US, "%.1f ", dataSpacingRateM)
               ) + OTDRActivity.getActivity().getString(R.string.m);
        reportValues[++valueIndex] = str;
        // Only the first pulse width is reported.
        int pulseWidth = sorFile.fxdParams.pulseWidthsUsed[0];
        str = String.format(Locale.US, "%d ", pulseWidth)
                  + OTDRActivity.getActivity().getString(R.string.ns);
        reportValues[++valueIndex] = str;
        // The backscatter coefficient is stored in tenths and the three thresholds in thousandths.
        // The reflectance threshold is divided by -1000, so its sign is flipped for display.
        str = String.format(Locale.US, "%.3f ", sorFile.fxdParams.backscatterCoefficient/10.0f) + OTDRActivity.getActivity().getString(R.string.dB);
        reportValues[++valueIndex] = str;
        str = String.format(Locale.US, "%.3f ", sorFile.fxdParams.lossThreshold/1000.0f) + OTDRActivity.getActivity().getString(R.string.dB);
        reportValues[++valueIndex] = str;
        str = String.format(Locale.US, "%.3f ", sorFile.fxdParams.reflectanceThreshold/-1000.0f) + OTDRActivity.getActivity().getString(R.string.dB);
        reportValues[++valueIndex] = str;
        str = String.format(Locale.US, "%.3f ", sorFile.fxdParams.endOfFiberThreshold/1000.0f) + OTDRActivity.getActivity().getString(R.string.dB);
        reportValues[++valueIndex] = str;
        // End-to-end loss and ORL come from the reference's own key event block, even in two-way
        // mode.
        str = String.format(Locale.US, "%.3f ", sorFile.keyEvents.endToEndLoss/1000.0f) + OTDRActivity.getActivity().getString(R.string.dB);
        reportValues[++valueIndex] = str;
        str = String.format(Locale.US, "%.3f ", sorFile.keyEvents.opticalReturnLoss/1000.0f) + OTDRActivity.getActivity().getString(R.string.dB);
        reportValues[++valueIndex] = str;
    }
    
    
    /**
     * Writes the PDF report to fileName on a new thread while an indeterminate progress dialog is
     * shown. With addTemplatePage and an existing fileName, the pages already in that file are
     * placed in front of the report. Margins are given in millimetres. Exceptions inside the
     * thread are printed and shown in an alert, and the dialog is dismissed in every case.
     */
    public void pdfCreateReport(final String fileName, final float MM_MARGIN_LEFT, final float MM_MARGIN_TOP, final float MM_MARGIN_RIGHT, final float MM_MARGIN_BOTTOM, final boolean addTemplatePage) {
        // The template is read before the writer thread opens fileName for output, because the
        // report overwrites that same file. From then on the template pages exist only in this
        // array.
        byte[] pdfIn = null;
        if (addTemplatePage) {
            File templateFile = new File(fileName);
            if (!templateFile.exists()) {
               pdfIn = null;
            } else {
                // available() is taken as the file length, and one read fills the array. A failure
                // shows an alert, and no report is written.
                try {
                    FileInputStream pdfInStream = new FileInputStream(templateFile);
                    pdfIn = new byte[pdfInStream.available()];
                    pdfInStream.read(pdfIn);
                    pdfInStream.close();
                } catch (Exception e) {
                    OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                    return;
                }
            }
        }
        
        // ProgressDialog.show runs here on the calling thread, which therefore has to be the UI
        // thread.
        final String pleaseWaitStr = OTDRActivity.getActivity().getString(R.string.pleaseWait);
        final ProgressDialog progress = ProgressDialog.show(OTDRActivity.getActivity(), "", pleaseWaitStr , true);
        final byte[] pdfIn_ = pdfIn;
        // The writing runs on a new thread because pdfCreateBody posts a task to the UI thread and
        // waits for it, and that wait could not end if it ran on the UI thread itself.
        new Thread() {
            @Override
            public void run()
            {
                // try-with-resources closes the output stream whether or not writing fails.
                // Opening the stream truncates the file at once.
                try (FileOutputStream out = new FileOutputStream(fileName)) {
                    // Zero margins at first, so imported template pages fill the whole A4 page.
                    Document document = new Document(PageSize.A4, 0, 0, 0, 0);
                    PdfWriter writer = PdfWriter.getInstance(document, out);
                    document.open();
                    
                    // pages of the existing file are placed in front of the report
                    if (null != pdfIn_) {
                        // Each template page becomes an image in its own borderless cell of a
                        // one-column table as wide as the page. iText numbers pages from 1.
                        PdfReader reader = new PdfReader(pdfIn_);
                        int nPages = reader.getNumberOfPages();
                        PdfPTable table = new PdfPTable(1);
                        table.setTotalWidth(document.getPageSize().getWidth());
                        table.setLockedWidth(true);
                        table.setSpacingAfter(0);
                        table.setSpacingBefore(0);
                        table.setHorizontalAlignment(Element.ALIGN_LEFT);
                        for(int i=1;i <= nPages; i++) { 
                           Image page = Image.getInstance(writer.getImportedPage(reader, i)); 
                           PdfPCell cell = new PdfPCell(page);
                           cell.disableBorderSide(PdfPCell.LEFT);
                           cell.disableBorderSide(PdfPCell.TOP);
                           cell.disableBorderSide(PdfPCell.BOTTOM);
                           cell.disableBorderSide(PdfPCell.RIGHT);
                           table.addCell(cell); 
                        } 
                        document.add(table); 
                    }              
                    // Millimetre margins become points by scaling with the page size over A4's 210
                    // by 297 mm. Example: a 595 pt wide page gives about 2.83 pt per mm, so a 20
                    // mm left margin is about 56.7 pt.
                    float pageWidth = writer.getPageSize().getWidth();
                    float pageHeight = writer.getPageSize().getHeight();
                    float mmKoefW = pageWidth/210.0f;
                    float mmKoefH = pageHeight/297.0f;
                    float left = MM_MARGIN_LEFT * mmKoefW, right  = MM_MARGIN_RIGHT * mmKoefW, top = MM_MARGIN_TOP * mmKoefH, bottom = MM_MARGIN_BOTTOM * mmKoefH;
                    // Margins set here apply from the next page on, so newPage must follow for the
                    // report to use them.
                    document.setMargins(left, right, top, bottom);
                    document.newPage();
                    // Registered after newPage, so the pages holding the template end without a
                    // footer. Each later page gets the footer and its page number.
                    writer.setPageEvent(new HeaderAndFooter());
                    // Metadata comes first, then the body. document.close finishes the file, and
                    // the stream closes when the try block ends.
                    pdfAddMetaData(document);
                    pdfCreateBody(document, left, top, right, bottom);
                    document.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                }
                progress.dismiss();
            }
        }.start();
        
    }
     

    /**
     * Fixed PDF metadata; the title matches the report heading.
     */
    private static void pdfAddMetaData(Document document) {
       document.addTitle(getReportTitle());
       document.addSubject("OTDR Trace");
       document.addKeywords("OTDR, PDF, Report");
       document.addAuthor("Report Author");
       document.addCreator("GAMMA OTDR");
    }
    
    /**
     * Returns a report font of the given size, style and colour, backed by a TTF from the assets.
     * The file for the style is copied into the cache directory the first time it is needed and
     * reused after that. A failed copy shows an alert and returns null. A font that cannot be
     * loaded falls back to Helvetica at the same size, style and colour.
     */
    private static Font pdfFont(int size, int style, BaseColor color) throws DocumentException {
        AssetManager am = OTDRActivity.getActivity().getAssets();
        File cacheDir = OTDRActivity.getActivity().getCacheDir();
        // Styles other than bold, bold italic and italic, such as Font.NORMAL, use the regular
        // file.
        String psFontName = "sans_regular.ttf";
        if (Font.BOLD == style) {psFontName =  "sans_bold.ttf";}
        if (Font.BOLDITALIC == style) {psFontName =  "sans_bolditalic.ttf";}
        if (Font.ITALIC == style) {psFontName =  "sans_italic.ttf";}
        // Cache path of the font. A file already there is taken as it is.
        String fileName = cacheDir.getAbsolutePath() + File.separator + psFontName;
        // the font is copied from the assets to the cache once
        if (!new File(fileName).exists()) {        
            try {
                InputStream is = am.open("fonts" + File.separator + psFontName);
                FileOutputStream stream = new FileOutputStream(fileName);
                // When free memory exceeds the asset size, the whole font is read in one call;
                // otherwise it is copied byte by byte.
                long freeMemory = OTDRActivity.getFreeMemory();
                int available = is.available();
                if (freeMemory > available) {
                    byte[] bytes = new byte[available];
                    is.read(bytes);
                    stream.write(bytes);
                } else {
                   // The byte copy stops when available() reports nothing left or read returns -1
                   // at the end of the stream.
                   while (is.available() > 0) {
                       int byteRead = is.read();
                       if (-1 == byteRead) {break;}
                       stream.write(byteRead);
                   }
                }
                is.close();
                stream.close();
            } catch (Exception e) {
                    OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                    return null;
            }
        }
        Font font;
        try {
            // IDENTITY_H encoding lets the text use any glyph the TTF holds, including non-Latin
            // resource strings.
            BaseFont baseFont = BaseFont.createFont(fileName, BaseFont.IDENTITY_H, false);
            System.out.printf("FONT FILE TMP PATH: %s\n", fileName);
            font = new Font(baseFont, size, style, color);
        } catch (Exception e) {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
            font = new Font(Font.FontFamily.HELVETICA, size, style, color);
        }
        return font;
    }
    
    /**
     * Black text in the given size and style.
     */
    private static Font pdfFont(int size, int style) throws DocumentException {
        return pdfFont(size, style, BaseColor.BLACK);
    }
    
    /**
     * Menu label of the current measure mode. Modes outside the six listed give an empty string,
     * which getCursorsTitleString then leaves out.
     */
    private String getMeasureModeDesc() {
	int id = -1;
    	switch (m_app.getMeasureMode()) {
    	case MEASURE_MODE_APPROX_LOSS:
    		id = R.string.menuModeLSALine;
    		break;
    	case MEASURE_MODE_LSA_LOSS:
    		id = R.string.menuModeLSA;
    		break;
    	case MEASURE_MODE_MARKER:
    		id = R.string.menuModeMarker;
    		break;
    	case MEASURE_MODE_ORL:
    		id = R.string.menuModeORL;
    		break;
    	case MEASURE_MODE_REFLECTANCE:
    		id = R.string.menuModeReflectance;
    		break;
    	case MEASURE_MODE_2P_LOSS:
    		id = R.string.menuMode2P;
    		break;
    	default:
    		id = -1;
    		break;
    	} 	
    	return (id != -1 ? getResources().getString(id) : "");
    }
    
    /**
     * Cursor section title, with the mode label in parentheses when there is one.
     */
    private String getCursorsTitleString() {
    	String res = getResources().getString(R.string.CursorsInfoReportTitleString);
    	String modeStr = getMeasureModeDesc();
    	if (!modeStr.isEmpty())
    		res = res + " (" + modeStr + ")";
    	return res; 
    }
    
 
    /**
     * Builds the one-line cursor summary for the PDF: the left and right cursor distances, their
     * difference in a fitting unit, then up to two mode-specific values, all joined by a semicolon
     * and three spaces. In marker mode the line holds only the last marker measurements. Returns
     * an empty string when OTDRApp.isTermometrWaveLength is true for the file.
     */
    private String getCurrentModeCursorAndMiscParametersString(SorFile sorFile) {
        if (OTDRApp.isTermometrWaveLength(sorFile)) {return "";}
    	char delimiter = ';';
    	String res = "";
        
        int index1;
        int index2;
        // Cursors A and B are sorted so that index1 is the smaller data index. When they are
        // equal, both variables hold the same value.
        if (sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex() > sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex()) {
            index1 = sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex();
            index2 = sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
        } else {
            index2 = sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex();
            index1 = sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
        }
    	double distance1 = sorFile.recalcDistance(index1);
    	double distance2 = sorFile.recalcDistance(index2);
     	String distanceUnit = getResources().getString(R.string.km);
    	res = String.format("L: %.4f %s", distance1, distanceUnit)
    		+ delimiter + "   " + String.format("R: %.4f %s", distance2, distanceUnit);
    	// Unit of the difference: 1 km or more is shown in km, 1 m or more in metres, anything
    	// smaller in centimetres. Example: 0.25 km prints in metres and 0.0004 km in centimetres.
    	double diff = Math.abs(distance2 - distance1);
    	String s;
    	if (1.0d <= diff)
    		s = "R-L: " + sorFile.distanceKmString(diff) + " " + getResources().getString(R.string.km);
    	else {
    		if (1.0d <= 1000.0d*diff) // at least 1 m
    			s = "R-L: " + sorFile.distanceMString(diff) + " " + getResources().getString(R.string.m);
    		else
    			s = "R-L: " + sorFile.distanceCmString(diff) + " " + getResources().getString(R.string.cm);
    	}
    	res = res + delimiter + "   " + s;
    	// Loss between the sorted cursors in dB. dp_km is the loss per km; it turns infinite or
    	// NaN when both cursors share a distance, and the isFinite checks below filter that out.
    	float loss = sorFile.dataPts.scaledData[index2] - sorFile.dataPts.scaledData[index1]; // dB
    	float dp_km = loss / (float)diff;
        SorFile.MeasureMode mode = m_app.getMeasureMode();
        String firstValue = "", secondValue = "", dBUnit, dBkmUnit;
        switch (mode) {
           case MEASURE_MODE_MARKER:
                // Last marker results from the app. An empty string means that value is absent, so
                // it is left out.
                String mLoss = m_app.getLastSmartMarkerMeasure("loss");
                String mRefl = m_app.getLastSmartMarkerMeasure("reflectance");
                String mAtt = m_app.getLastSmartMarkerMeasure("attenuation");
                // marker mode shows only the last marker measurements
                if (!mLoss.isEmpty())
                     res = getResources().getString(R.string.loss) + ": " + mLoss + " " + getResources().getString(R.string.dB);
                else
                     res = "";
                if (!mRefl.isEmpty()) {
                     if (!res.isEmpty()) res = res + delimiter + "   ";
                     res = res + "Refl: " + mRefl + " " + getResources().getString(R.string.dB);
                }
                if (!mAtt.isEmpty()) {
                    if (!res.isEmpty()) res = res + delimiter + "   ";
                    res = res + getResources().getString(R.string.attenuation) + ": " + mAtt + " " +
                                            getResources().getString(R.string.dBPerKm);
                }
            break;
        // Two-point loss: the raw difference of the trace at the two cursors and, when finite, its
        // per-km value.
        case MEASURE_MODE_2P_LOSS:

             dBUnit = getResources().getString(R.string.dB);
             dBkmUnit = getResources().getString(R.string.dBPerKm); 
             
             firstValue = getResources().getString(R.string.loss) + String.format(": %.3f %s", loss, dBUnit);
             if (Float.isFinite(dp_km)) 
                 secondValue = getResources().getString(R.string.attenuation) + String.format(": %.3f %s", dp_km, dBkmUnit);  
          
           break;
        case MEASURE_MODE_APPROX_LOSS:
            dBUnit = getResources().getString(R.string.dB);
            dBkmUnit = getResources().getString(R.string.dBPerKm);
            // Recomputes the fitted line between cursors A and B into lsaLine[0], the same slot
            // drawCursors reads, so the text and the picture agree.
            sorFile.lsaLine[0] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());
            // The loss is read from the fitted line, not from the trace, at the two sorted
            // indices.
            loss = sorFile.lsaLine[0].getY(index2) - sorFile.lsaLine[0].getY(index1);
            if (Float.isFinite(loss)) 
                firstValue = getResources().getString(R.string.loss) + String.format(": %.3f %s", loss, dBUnit);  
            dp_km = loss / (float)diff;
            if (Float.isFinite(dp_km)) 
                secondValue = getResources().getString(R.string.attenuation) + String.format(": %.3f %s", dp_km, dBkmUnit);  
          
            break;
        case MEASURE_MODE_LSA_LOSS:
            dBUnit = getResources().getString(R.string.dB);
            // Two fitted lines: lsaLine[0] from cursor LA to A and lsaLine[1] from RB to B. The
            // splice loss is the gap between them at the centre cursor. The second value is the
            // centre cursor's distance.
            sorFile.lsaLine[0] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_LA_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex()); 
            sorFile.lsaLine[1] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_RB_INDEX].getDataIndex(), sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex()); 
            float lsaDB = sorFile.lsaLine[1].getY(sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex()) -
                          sorFile.lsaLine[0].getY(sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex());
            if (Float.isFinite(lsaDB)) 
                firstValue = String.format("Spl: %.3f %s", lsaDB, dBUnit);  
            secondValue = "Spl: " + sorFile.distanceKmString(sorFile.recalcDistance(sorFile.cursor[SorFile.CURSOR_CENTER_INDEX].getDataIndex())) + " " + getResources().getString(R.string.km);
            break;
        case MEASURE_MODE_ORL:

            dBUnit = getResources().getString(R.string.dB);
            
            // calcORL between the sorted cursors. A result of exactly 0 is printed as not
            // available.
            float orl = sorFile.calcORL(index1, index2);
            
            firstValue = getResources().getString(R.string.loss) + String.format(": %.3f %s", loss, dBUnit);
            if (0.0f != orl) 
                secondValue = String.format("ORL: %.3f %s", orl, dBUnit);  
            else
                secondValue = "ORL: " + getResources().getString(R.string.NOT_AVAILABLE_ABBREVIATION);
          
           break;
        case MEASURE_MODE_REFLECTANCE:
            dBUnit = getResources().getString(R.string.dB);
            // A non-finite reflectance is printed as not available. The second value gives the
            // left cursor's distance.
            float dBReflectance = sorFile.calcReflectance(index1, index2);
            if (Float.isFinite(dBReflectance)) 
                firstValue = String.format("Refl: %.3f %s", dBReflectance, dBUnit);  
            else
                firstValue = "Refl: " + getResources().getString(R.string.NOT_AVAILABLE_ABBREVIATION);
            secondValue = "Refl: " + sorFile.distanceKmString(distance1) + " " + getResources().getString(R.string.km);
      
            break;
        default:
            break;
        } 
        // Mode values are appended after the three distance parts; an empty value adds no
        // separator.
        if (!firstValue.isEmpty()) res = res + delimiter + "   " + firstValue;
        if (!secondValue.isEmpty()) res = res + delimiter + "   " + secondValue;
        
    	return res;
    }

    /**
     * Builds the report body as one Paragraph: the title, the parameters in two columns, the trace
     * picture rendered on the UI thread, the cursor summary and the events table. It then adds the
     * body to the document and starts a new page. Runs on the writer thread of pdfCreateReport
     * because it waits for the picture. An early return leaves the body unadded, so the document
     * keeps only what was added before.
     */
    private void pdfCreateBody(Document document, final float marginLeft,
                                float marginTop,
                                float marginRight,
                                float marginBottom) throws DocumentException {
        Paragraph body = new Paragraph();
        Font fntHeader1 = pdfFont(PRINT_HEADER1_FONT_SIZE, Font.BOLD);
        if (null == fntHeader1) {return;}
        Paragraph header1 = new Paragraph(getReportTitle(), fntHeader1);
        header1.setAlignment(Element.ALIGN_CENTER);
        body.add(header1);
        
        // params table: parameters | values, in two columns
        Paragraph params = new Paragraph();  
        Font fnt = pdfFont(PRINT_FONT_SIZE, Font.BOLD);
        Font fnt1 = pdfFont(PRINT_FONT_SIZE, Font.NORMAL);
        if (null == fnt || null == fnt1) {return;}
        params.setFont(fnt);
        
        // Fills reportValues from the reference file. It must run before the value cells below
        // read that array.
        prepareReportStrings();
        // Rows per column, rounded up: 24 parameters give 12 rows per column, while 23 would give
        // 12 and 11.
        int parametersInTwoColumns = reportParametersID.length/2;
        if (parametersInTwoColumns*2 != reportParametersID.length) {
            ++parametersInTwoColumns;
        }
        PdfPTable paramsTotalTable = new PdfPTable(2);
        paramsTotalTable.setHorizontalAlignment(Element.ALIGN_CENTER);
        float paramsTotalTableWidth = document.getPageSize().getWidth() - marginLeft - marginRight;
        paramsTotalTable.setTotalWidth(paramsTotalTableWidth);
        paramsTotalTable.setLockedWidth(true);
        int parameterIndex = 0;
        float width;
        
        // First pass: the widest label of each column, at 110%, sets that column's label width.
        // The second pass restarts parameterIndex from 0.
        PdfPTable[] tables = new PdfPTable[2];
        float[] widths = new float[tables.length];
        for (int b=0; b < tables.length && parameterIndex < reportParametersID.length; b++) {
            widths[b] = 0;
            for (int i = 0; i < parametersInTwoColumns && parameterIndex < reportParametersID.length; i++) {
                float w = (new Chunk(OTDRActivity.getActivity().getString(reportParametersID[parameterIndex]), fnt)).getWidthPoint();
                w *= 1.1f;
                widths[b] = Math.max(widths[b], w);
                parameterIndex++;
            }
        }
        parameterIndex = 0;
                   
        // Second pass: each column is a two-column inner table half the total width, with a label
        // cell and a ' : value' cell, both borderless and 15 pt high.
        for (int table=0; table < tables.length; table++) {
            width = paramsTotalTableWidth/tables.length;
            tables[table] = new PdfPTable(2);
            tables[table].setTotalWidth(width);
            tables[table].setLockedWidth(true);
            float[] columnWidth = new float[] {widths[table], width - widths[table]};
            tables[table].setWidths(columnWidth);
            // The first column table aligns left, the second right.
            if (0 == parameterIndex) {tables[table].setHorizontalAlignment(Element.ALIGN_LEFT);}
            else {tables[table].setHorizontalAlignment(Element.ALIGN_RIGHT);}
            for (int i = 0; i < parametersInTwoColumns && parameterIndex < reportParametersID.length; i++) {
                PdfPCell cell = new PdfPCell();
                cell.disableBorderSide(PdfPCell.LEFT);
                cell.disableBorderSide(PdfPCell.TOP);
                cell.disableBorderSide(PdfPCell.BOTTOM);
                cell.disableBorderSide(PdfPCell.RIGHT);
                cell.setFixedHeight(15);
                String prm = OTDRActivity.getActivity().getString(reportParametersID[parameterIndex]);
                cell.setPhrase(new Paragraph(prm, fnt));
                tables[table].addCell(cell);
                cell = new PdfPCell();
                cell.disableBorderSide(PdfPCell.LEFT);
                cell.disableBorderSide(PdfPCell.TOP);
                cell.disableBorderSide(PdfPCell.BOTTOM);
                cell.disableBorderSide(PdfPCell.RIGHT);
                cell.setFixedHeight(15);
                prm = " : " + reportValues[parameterIndex];
                cell.setPhrase(new Paragraph(prm, fnt1));
                tables[table].addCell(cell);
                parameterIndex++;
            }
            
            // In the outer cell the top and bottom borders are always off. The left one stays only
            // when parameterIndex is 2, and the right one only when it is 1. With 24 parameters,
            // parameterIndex is 12 and then 24 here, so all sides are off.
            PdfPCell cell = new PdfPCell();
            if (2 != parameterIndex) {cell.disableBorderSide(PdfPCell.LEFT);}
            cell.disableBorderSide(PdfPCell.TOP);
            cell.disableBorderSide(PdfPCell.BOTTOM);
            if (1 != parameterIndex) {cell.disableBorderSide(PdfPCell.RIGHT);}
            cell.addElement(tables[table]);
            paramsTotalTable.addCell(cell);
            
            // Stops once every parameter is placed, so a short list fills only the first column.
            if (parameterIndex >= reportParametersID.length) {break;}
        }
        params.add(paramsTotalTable);
        body.add(params);
       
        
        // Cleared before the picture task is posted, so the wait below cannot see a flag left true
        // by an earlier report.
        pdfBitmapReady = false;
        final Paint paint = new Paint();
        paint.reset();
        final int mainIndex = m_app.getReferenceSorFileIndex();
        // The picture and everything after it are produced only when a valid reference file
        // exists.
        final SorFile sorFile = (mainIndex >= 0)? m_app.getSorFile(mainIndex) : null;
	if ((sorFile != null) && (mainIndex >= 0) && (m_app.getSorFilesCount() > mainIndex)) {
 
            // the trace picture is rendered on the UI thread
            Thread t = new Thread() {
                @Override
                public void run()
            {
                // Picture text is sized for a fixed 120 dpi, the same density that drawKeyEvents
                // and drawCursors receive below.
                paint.setTextSize(getFontSize(PRINT_SCALE_FONT_SIZE, 120));
                
                // The vertical scale width comes from a sample label, and the scale strip height
                // from the line spacing.
                int scaleWidth = (int)Math.ceil(paint.measureText("99.99  "));
                int scaleTextHeight = (int)Math.ceil(paint.getFontSpacing());
                // Whole picture on white: the vertical scale on the left, the 468 px high trace
                // area to its right and the horizontal scale strip below.
                pdfBmp = Bitmap.createBitmap(996, scaleTextHeight + 468, OTDRView.BITMAP_CONFIG);
                pdfBmp.eraseColor(Color.WHITE);
                Canvas canvas = new Canvas(pdfBmp);
                
                Bitmap bmp = Bitmap.createBitmap(996 - scaleWidth, 468, OTDRView.BITMAP_CONFIG);
                bmp.eraseColor(Color.WHITE);
                Canvas canvas_ = new Canvas(bmp);
                // Steps are set for the picture size before any drawing. This overwrites the
                // screen steps, which onDraw sets again before their next use.
                sorFile.recalcXYSteps(m_app, bmp.getWidth(), bmp.getHeight(), sorFile);
                drawGrid(canvas_, bmp.getWidth(), bmp.getHeight(), true);
                
                // other checked files first, the reference one over them
                for (int i = 0; i < m_app.getSorFilesCount(); i++) {
                   if (mainIndex != i) {
                       SorFile sor = m_app.getSorFile(i);
                       if (sor != null && sor.isChecked && (sor.isDataPtsPresent || sor.hasKeyEvents())) {
                           drawRfg_Fast(canvas_, i, bmp.getWidth(), bmp.getHeight(), true);
                       }
                   }
                }
                // The reference trace is drawn last, over the others. Events and cursors follow,
                // and they also take their steps from this size.
                drawRfg_Fast(canvas_, mainIndex, bmp.getWidth(), bmp.getHeight(), true);
                drawKeyEvents(canvas_, true, 120, bmp.getWidth(), bmp.getHeight());
                drawCursors(canvas_, true, 120, bmp.getWidth(), bmp.getHeight());
                
                canvas.drawBitmap(bmp, scaleWidth, 0, paint);
                // The map inset is added only when the map view exists and is visible, at a
                // quarter of the trace area in each direction.
                OTDRMap otdrMap = OTDRActivity.getActivity().findViewById(R.id.otdrmap);
                int mapVisibilty = (null != otdrMap) ? otdrMap.getVisibility() : View.INVISIBLE;
                  
                if ((null != otdrMap) && (View.VISIBLE == mapVisibilty)) {
                        int w2 = bmp.getWidth() / 4;
                        int h2 = bmp.getHeight() / 4;
                        Bitmap bmp2 = Bitmap.createBitmap(w2, h2, OTDRView.BITMAP_CONFIG);
                        bmp2.eraseColor(Color.WHITE);
                        otdrMap.onReport(new Canvas(bmp2), w2, h2, bmp.getWidth());
                        // Inset margin of 1 mm at 120 dpi: round(1/25.4*120) = 5 px from the top
                        // and right edges of the trace area.
                        int dpYPixels = OTDRView.getSizeInPixels(1, 120);
                        canvas.drawBitmap(bmp2, scaleWidth + bmp.getWidth() - bmp2.getWidth() - dpYPixels, dpYPixels + 0, paint);
                }
                
                paint.setTextSize(getFontSize(PRINT_SCALE_FONT_SIZE, 120));
                
                // The vertical scale is drawn by the scale view into its own bitmap, as tall as
                // the trace area, and placed at the picture's left.
                Bitmap bmpVert = Bitmap.createBitmap(scaleWidth, bmp.getHeight(), OTDRView.BITMAP_CONFIG);
                bmpVert.eraseColor(Color.WHITE);
                Canvas canvasVert = new Canvas(bmpVert);
        
                OTDRScale otdrScale = OTDRActivity.getActivity().findViewById(R.id.verticalscale);
                if (null != otdrScale) {
                        otdrScale.onReport(canvasVert, bmpVert.getWidth(), bmpVert.getHeight(), 0, 0, bmp.getWidth(), bmp.getHeight(), paint);
                }
                canvas.drawBitmap(bmpVert, 0, 0, paint);
        
                // The horizontal scale strip spans the scale width plus the trace width. The
                // scaleWidth argument lines it up with the trace area.
                Bitmap bmpHoriz = Bitmap.createBitmap(bmp.getWidth() + scaleWidth, scaleTextHeight, OTDRView.BITMAP_CONFIG);
                bmpHoriz.eraseColor(Color.WHITE);
                Canvas canvasHoriz = new Canvas(bmpHoriz);
                OTDRScale otdrScaleHoriz = OTDRActivity.getActivity().findViewById(R.id.horizontalscale);
                if (null != otdrScaleHoriz) {
                        otdrScaleHoriz.onReport(canvasHoriz, bmpHoriz.getWidth(), bmpHoriz.getHeight(), scaleWidth, 0, bmp.getWidth(), bmp.getHeight(), paint);
                }
                canvas.drawBitmap(bmpHoriz, 0, 0 + bmp.getHeight(), paint);
                        
                // Set last, after pdfBmp is complete, to release the waiting writer thread.
                pdfBitmapReady = true;
            }};
            
            // t is never started as a thread; runOnUiThread calls its run method on the UI thread.
            OTDRActivity.getActivity().runOnUiThread(t);

            // Busy wait until the UI task sets the flag, for at most 15 minutes (15*60*1000 ms).
            long t0 = System.currentTimeMillis();
            while (!pdfBitmapReady && ((System.currentTimeMillis() - t0) <= 15*60*1000)) {}
            
            try {
                    // JPEG at quality 100. A failure here shows an alert, and the body goes on
                    // without a picture.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
                    pdfBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    Image jpg = Image.getInstance(stream.toByteArray());
                    // Stretched to the content width and a third of the content height, whatever
                    // the picture's own aspect ratio.
                    jpg.scaleAbsolute(document.getPageSize().getWidth() - marginLeft - marginRight, (document.getPageSize().getHeight() - marginTop - marginBottom)/3.0f);
                    body.add(jpg);
            } catch (Exception e) {
                    OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
            }
            
            // Cursor section: a bold italic title one point smaller than header 2, then the
            // summary line.
            Font fntHeader21 = pdfFont(PRINT_HEADER2_FONT_SIZE - 1, Font.BOLDITALIC);
            Font fntHeader22 = pdfFont(PRINT_FONT_SIZE, Font.NORMAL);
            if (null != fntHeader21 && null != fntHeader22) {
                Paragraph cursorsInfoParagraph = new Paragraph(getCursorsTitleString() + ":", fntHeader21);
                cursorsInfoParagraph.setAlignment(Element.ALIGN_LEFT);
                body.add(cursorsInfoParagraph);
                String infoText = getCurrentModeCursorAndMiscParametersString(sorFile);
                cursorsInfoParagraph = new Paragraph(infoText, fntHeader22);
                cursorsInfoParagraph.setAlignment(Element.ALIGN_LEFT);
                body.add(cursorsInfoParagraph);
            }
            
            
	    // The events table appears only when the reference has key events. In two-way mode the row
	    // count is then taken from the merged list.
	    if (sorFile.numberOfKeyEvents() > 0) {
                Font fntHeader2 = pdfFont(PRINT_HEADER2_FONT_SIZE, Font.BOLDITALIC);
                if (null == fntHeader2) {return;}
                Paragraph eventsTableHeaderParagraph = new Paragraph(OTDRActivity.getActivity().getString(R.string.Events_table), fntHeader2);
                eventsTableHeaderParagraph.setAlignment(Element.ALIGN_LEFT);
                
                // A 2 pt blank paragraph adds a small gap under the heading.
                Font fntHeader3 = pdfFont(2, Font.BOLDITALIC);
                eventsTableHeaderParagraph.add(new Paragraph(" ", fntHeader3));
                
                body.add(eventsTableHeaderParagraph);
                
                // Two-way and direct modes have different column sets, and the COLUMN_ constants
                // index these arrays.
                String[] eventsTableHeaderStrings = m_app.isTwoWayChecked() ? eventsTableHeaderStringsTwoWay : eventsTableHeaderStringsDirect;
                
                PdfPTable eventsTable = new PdfPTable(eventsTableHeaderStrings.length);
                eventsTable.setHorizontalAlignment(Element.ALIGN_CENTER);
                float eventsTableWidth = document.getPageSize().getWidth() - marginLeft - marginRight;
                eventsTable.setTotalWidth(eventsTableWidth);
                eventsTable.setLockedWidth(true);
                // Minimum column width: the wider of a five-digit sample and half of an equal
                // share.
                Chunk tableHeaderTestChunk = new Chunk("99999", fnt);
                float eventsTableTitleCellWidth = Math.max( tableHeaderTestChunk.getWidthPoint(), eventsTableWidth / eventsTableHeaderStrings.length/2.0f);
                float columnWidth = eventsTableWidth / eventsTableHeaderStrings.length;
                float[] eventsTableColumnsWidths = new float[eventsTableHeaderStrings.length];
                float totalw=0;
                
                // Column widths: in direct mode the last column takes whatever width remains.
                // Every other column gets the larger of the minimum and 110% of its header, capped
                // at an equal share. Example: 500 pt over 8 columns gives a 62.5 pt share and a
                // minimum of 31.25 pt when the sample is narrower, so a 40 pt header gets 44 pt.
                for (int column=0; column < eventsTableHeaderStrings.length; column++) {
                    Chunk tableHeaderChunk = new Chunk(eventsTableHeaderStrings[column], fnt);
                    if ((column == eventsTableHeaderStrings.length - 1) && (eventsTableHeaderStrings != eventsTableHeaderStringsTwoWay)) {
                        eventsTableColumnsWidths[column] = eventsTableWidth - totalw; // the comment column takes the rest
                    } else {
                        eventsTableColumnsWidths[column] = Math.max(eventsTableTitleCellWidth, tableHeaderChunk.getWidthPoint() * 1.1f);
                        if (columnWidth < eventsTableColumnsWidths[column]) {
                            eventsTableColumnsWidths[column] = columnWidth;
                        }
                    }
                    totalw += eventsTableColumnsWidths[column];
                }
                eventsTable.setWidths(eventsTableColumnsWidths);
                
                // Header row: centred cells in the bold font.
                for (int i=0; i < eventsTableHeaderStrings.length; i++) {
                    PdfPCell cell = new PdfPCell();
                    cell.setPhrase(new Paragraph(eventsTableHeaderStrings[i], fnt));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    eventsTable.addCell(cell);
                }
               
                SorFile otherNearEventsSOR = null;
                SorFile.KeyEvents twoWayEvents = null;
                
                int events = sorFile.numberOfKeyEvents();
                Font fntRfg1 = pdfFont(PRINT_FONT_SIZE, Font.NORMAL);
                Font fntRfg2 = pdfFont(PRINT_FONT_SIZE, Font.NORMAL);
                
                // Two-way mode: the first checked file other than the reference is taken as the
                // opposite trace, and each direction's values are printed in its trace colour.
                if  (m_app.isTwoWayChecked()) {
                    fntRfg1.setColor(COLOR_RFG_PDF[mainIndex]);
                    // the first other checked file is the opposite direction trace
                    for (int e = 0; e < m_app.getSorFilesCount(); e++) {
                        if (m_app.getSorFile(e) != null && m_app.getSorFile(e).isChecked && mainIndex != e) {
                            otherNearEventsSOR = m_app.getSorFile(e);
                            fntRfg2.setColor(COLOR_RFG_PDF[e]);
                            break;
                        }
                    }
                    
                    // Without an opposite trace or merged events the method returns before the
                    // body is added.
                    if (null == otherNearEventsSOR) {return;}
                    twoWayEvents = m_app.getTwoWayKeyEvents();
                    if (null == twoWayEvents) {return;}
                    events = twoWayEvents.numberOfKeyEvents();
                }
                
                // One row per event and one cell per column.
                for (int i = 0; i < events; i++) {
                    for (int column=0; column < eventsTableHeaderStrings.length; column++) {
                            // dist and the full-loss column read event i of the listed events: the
                            // merged list in two-way mode, the reference file's own list otherwise.
                            int distIndex = sorFile.getIndexAfterPulse();
                            // Data index of event i, taken from the merged list in two-way mode
                            // and from the reference's own list otherwise; dist is its distance.
                            // Both values are the same for every cell of the row.
                            int atteIndex = sorFile.getTimeIndex((null != twoWayEvents ? twoWayEvents : sorFile.keyEvents).events[i].eventPropagationTime);
                            float dist = (float)sorFile.recalcDistance(atteIndex);
                            // s starts as NR, so the loss branch of the type columns needs no
                            // assignment. descr stays empty when a cell has nothing to show.
                            String s = "NR", descr = "";
                            Bitmap bmp = null;
                            Font cellFnt = fnt1;
                            if (m_app.isTwoWayChecked()) {
                                // Ends the whole method when the row index passes the end of the
                                // merged list; the body is then not added.
                                if (twoWayEvents.numberOfKeyEvents() - 1 < i)  {
                                    return;
                                }
                                // Matching tolerances: the rounded times of each file's index
                                // after the pulse.
                                int neighborhood1 = Math.round(sorFile.getIndexTime(sorFile.getIndexAfterPulse(true)));
                                int neighborhood2 = Math.round(otherNearEventsSOR.getIndexTime(otherNearEventsSOR.getIndexAfterPulse(true)));
                                SorFile.KeyEventsItem e1, e2;
                                // e1 is the reference's own event near the merged event's time. A
                                // failed lookup leaves it null, and the direction-1 cells stay
                                // empty.
                                try {
                                    e1 = sorFile.keyEvents.getEventInNeighborhood(twoWayEvents.events[i].eventPropagationTime, neighborhood1);
                                } catch (Exception ex) {
                                    System.out.printf("Printing: can't event1 = getEventInNeighborhood:%s\n", ex.getMessage());
                                    e1 = null;
                                }
                                // The opposite trace measures from the far end, so the merged time
                                // is mirrored around the reference's last event. Example: a last
                                // event at 50000 and a merged event at 12000 give 38000 for the
                                // lookup in the opposite file.
                                int lastIndex = sorFile.numberOfKeyEvents() - 1;
                                int sorZero = sorFile.keyEvents.events[lastIndex].eventPropagationTime - twoWayEvents.events[i].eventPropagationTime;
                                try {
                                    e2 = otherNearEventsSOR.keyEvents.getEventInNeighborhood(sorZero, neighborhood2);
                                } catch (Exception ex) {
                                    System.out.printf("Printing: can't event2 = getEventInNeighborhood:%s\n", ex.getMessage());
                                    e2 = null;
                                }
                                paint.setColor(Color.BLACK);
                                switch (column) {
                                    case COLUMN_EVENT_NUMBER1_TWO_WAY: //event number
                                        if (null != e1) {
                                            descr = String.format(Locale.US, "%d", e1.eventNumber);
                                            cellFnt = fntRfg1;
                                        }
                                        break;
                                    // Same type decision as drawKeyEvents, from e1's code bytes
                                    // and the sign of its loss, always with the report drawables.
                                    case COLUMN_EVENT_TYPE1_TWO_WAY: //event type
                                        if (null != e1) {
                                            int resId;
                                            if (69 != e1.eventCode[1] && 68 != e1.eventCode[1]) {
                                                if (48 == e1.eventCode[0]) {
                                                    if (e1.eventLoss < 0) {
                                                        s = "G";
                                                        resId = R.drawable.report_gain;
                                                    } else {
                                                        resId = R.drawable.report_loss;
                                                    }
                                                } else {
                                                    s = "R";
                                                    resId = R.drawable.report_reflection;
                                                }
                                            } else {
                                                s = "FE";
                                                resId = R.drawable.report_fiber_end;
                                            }
                                            if (-1 != resId) {
                                                bmp = BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), resId);
                                            } else {
                                                cellFnt = fntRfg1;
                                            }
                                            descr = s;
                                        }
                                        break;
                                    case COLUMN_EVENT_NUMBER2_TWO_WAY: //event number
                                        if (null != e2) {
                                            descr = String.format(Locale.US, "%d", e2.eventNumber);
                                            cellFnt = fntRfg2;
                                        }
                                        break;
                                    case COLUMN_EVENT_TYPE2_TWO_WAY: //event type
                                        if (null != e2) {
                                            int resId;
                                            if (69 != e2.eventCode[1] && 68 != e2.eventCode[1]) {
                                                if (48 == e2.eventCode[0]) {
                                                    if (e2.eventLoss < 0) {
                                                        s = "G";
                                                        resId = R.drawable.report_gain;
                                                    } else {
                                                        resId = R.drawable.report_loss;
                                                    }
                                                } else {
                                                    s = "R";
                                                    resId = R.drawable.report_reflection;
                                                }
                                            } else {
                                                s = "FE";
                                                resId = R.drawable.report_fiber_end;
                                            }
                                            if (-1 != resId) {
                                                bmp = BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), resId);
                                            } else {
                                                cellFnt = fntRfg2;
                                            }
                                            descr = s;
                                        }
                                        break;
                                    // The distance is shown only when the reference direction has
                                    // a matching event.
                                    case COLUMN_EVENT_DISTANCE_TWO_WAY: //event location KM
                                        if (null != e1) {
                                            descr = String.format(Locale.US, "%.4f", dist);
                                        }
                                        break;
                                    case COLUMN_EVENT_LOSS1_TWO_WAY: //loss dB
                                        if ((null != e1) && (0 != e1.eventLoss)) {
                                            descr = String.format(Locale.US, "%.3f", e1.eventLoss/1000.0f);
                                            cellFnt = fntRfg1;
                                        }
                                        break;
                                    case COLUMN_EVENT_LOSS2_TWO_WAY: //loss dB
                                        if ((null != e2) && (0 != e2.eventLoss)) {
                                            descr = String.format(Locale.US, "%.3f", e2.eventLoss/1000.0f);
                                            cellFnt = fntRfg2;
                                        }
                                        break;
                                    // Averages come from the merged event itself and need neither
                                    // e1 nor e2.
                                    case COLUMN_EVENT_LOSS_AVERAGE_TWO_WAY: //average loss dB
                                        if (0 != twoWayEvents.events[i].eventLoss) {
                                            descr = String.format(Locale.US, "%.3f", twoWayEvents.events[i].eventLoss/1000.0f);
                                        }
                                        break;
                                    case COLUMN_EVENT_ATTENUATION_COEFF1_TWO_WAY: //attenuation coefficient dB/km
                                        if ((null != e1) && (0 != e1.attenuationCoefficientLeadInFiber)) {
                                            descr = String.format(Locale.US, "%.3f", e1.attenuationCoefficientLeadInFiber/1000.0f);
                                            cellFnt = fntRfg1;
                                        }
                                        break;
                                    case COLUMN_EVENT_ATTENUATION_COEFF2_TWO_WAY: //attenuation coefficient of the opposite trace, dB/km
                                        if (null != e2) {
                                            // e2.eventNumber - 1 is used as e2's position in the
                                            // opposite list, and the coefficient is read from the
                                            // event after it, when there is one.
                                            int atteIndex2 = e2.eventNumber - 1;
                                            if (atteIndex2 < otherNearEventsSOR.numberOfKeyEvents() - 1) {
                                                short attenuation = otherNearEventsSOR.keyEvents.events[atteIndex2 + 1].attenuationCoefficientLeadInFiber;
                                                if (0 != attenuation) {
                                                    descr = String.format(Locale.US, "%.3f", attenuation/1000.0f);
                                                    cellFnt = fntRfg2;
                                                }
                                            }
                                        }
                                        break;
                                    case COLUMN_EVENT_ATTENUATION_COEFF_AVERAGE_TWO_WAY: //average attenuation dB/km
                                        if (0 != twoWayEvents.events[i].attenuationCoefficientLeadInFiber) {
                                            descr = String.format(Locale.US, "%.3f", twoWayEvents.events[i].attenuationCoefficientLeadInFiber/1000.0f);
                                        }
                                        break;    
                                    // A column outside the constants shows the error caption,
                                    // which makes a mismatch between headers and constants
                                    // visible.
                                    default:
                                        descr = OTDRActivity.getActivity().getString(R.string.errorCaption);
                                        break;    
                                }
                                
                            } else {
                                switch (column) {
                                    // Direct mode reads event i of the reference's own list for
                                    // every column.
                                    case COLUMN_EVENT_TYPE_DIRECT: //event type
                                        int resId;
                                        if (69 != sorFile.keyEvents.events[i].eventCode[1] && 68 != sorFile.keyEvents.events[i].eventCode[1]) {
                                            if (48 == sorFile.keyEvents.events[i].eventCode[0]) {
                                                if (sorFile.keyEvents.events[i].eventLoss < 0) {
                                                    s = "G";
                                                    resId = R.drawable.report_gain;
                                                } else {
                                                    resId = R.drawable.report_loss;
                                                }
                                            } else {
                                                s = "R";
                                                resId = R.drawable.report_reflection;
                                            }
                                        } else {
                                            s = "FE";
                                            resId = R.drawable.report_fiber_end;
                                        }
                                        if (-1 != resId) {
                                            bmp = BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), resId);
                                        }
                                        descr = s;
                                        break;
                                        
                                    case COLUMN_EVENT_NUMBER_DIRECT: //event number
                                        descr = String.format(Locale.US, "%d", sorFile.keyEvents.events[i].eventNumber);
                                        break;
                                        
                                    case COLUMN_EVENT_DISTANCE_DIRECT: //event location KM
                                        descr = String.format(Locale.US, "%.4f", dist);
                                        break;
                                        
                                    case COLUMN_EVENT_LOSS_DIRECT: //loss dB
                                        if (0 != sorFile.keyEvents.events[i].eventLoss) {
                                            descr = String.format(Locale.US, "%.3f", sorFile.keyEvents.events[i].eventLoss/1000.0f);
                                        }
                                        break;
                                        
                                    case COLUMN_EVENT_REFLECTANCE_DIRECT: //reflectance dB
                                        if (0 != sorFile.keyEvents.events[i].eventReflectance) {
                                            descr = String.format(Locale.US, "%.3f", sorFile.keyEvents.events[i].eventReflectance/1000.0f);
                                        }
                                        break;
                                    case COLUMN_EVENT_ATTENUATION_COEFF_DIRECT: //attenuation coefficient dB/km
                                        if (0 != sorFile.keyEvents.events[i].attenuationCoefficientLeadInFiber) {
                                            descr = String.format(Locale.US, "%.3f", sorFile.keyEvents.events[i].attenuationCoefficientLeadInFiber/1000.0f);
                                        }
                                        break;
                                    // Full loss: the trace value at the event minus the value at
                                    // the index after the pulse, shown only when the event lies at
                                    // a positive distance.
                                    case COLUMN_EVENT_TOTAL_LOSS_DIRECT: //full loss
                                        if ((sorFile.dataPts.scaledData != null) && (dist > 0)) {
                                            descr = String.format(Locale.US, "%.3f", sorFile.dataPts.scaledData[atteIndex] - sorFile.dataPts.scaledData[distIndex]);
                                        }
                                        break;
                                    case COLUMN_EVENT_COMMENT_DIRECT: //comment
                                        descr = sorFile.keyEvents.events[i].comment;
                                        break;
                                    default:
                                        descr = "";
                                        break;    
                                }
                            }
                            PdfPCell cell = new PdfPCell();
                            // Every cell is centred except the comment column in direct mode.
                            if (m_app.isTwoWayChecked() || (COLUMN_EVENT_COMMENT_DIRECT != column)) {
                                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            }
                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            if (null == bmp) {
                                cell.setPhrase(new Paragraph(descr, cellFnt));
                            } else {
                                // Icons go in as JPEG. bmpTmp only provides a canvas whose
                                // density, set against the icon's forced density of 1200, gives
                                // the scaled size. The icon is drawn on white, since JPEG keeps no
                                // transparency, and placed at 70%. Any failure falls back to the
                                // text.
                                try {
                                    Bitmap bmpTmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvs = new Canvas(bmpTmp);
                                    float memDpi = 1200.0f; // high density to keep the icon small
                                    bmp.setDensity(Math.round(memDpi));
                                    Bitmap bmpScaled = Bitmap.createBitmap(bmp.getScaledWidth(canvs), bmp.getScaledHeight(canvs), Bitmap.Config.ARGB_8888);
                                    bmpScaled.eraseColor(Color.WHITE);
                                    Canvas canvsScaled = new Canvas(bmpScaled);
                                    paint.reset();
                                    canvsScaled.drawBitmap(bmp, 0, 0, paint);
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    bmpScaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    Image jpg = Image.getInstance(stream.toByteArray());
                                    jpg.scalePercent(70.0f);
                                    jpg.setAlignment(Image.ALIGN_CENTER);
                                    cell.addElement(jpg);
                                } catch (Exception e) {
                                    cell.setPhrase(new Paragraph(descr, cellFnt));
                                }
                            }
                            
                            eventsTable.addCell(cell);
                        }
                    }
                body.add(eventsTable);
            }
            // The body is added in one piece, and a new page follows.
            document.add(body);
            document.newPage();
        }
    }

    /**
     * Report heading, used for the PDF title and metadata and for the bitmap report.
     */
    private static String getReportTitle() {
            return "OTDR " + OTDRActivity.getActivity().getString(R.string.Report);
    }
    
    // size in points
    private int getFontSize(float size, float dpi) {
        // Points become millimetres at 0.3527 mm each, then pixels. Example: 10 pt at 300 dpi is
        // 3.527 mm, and round(3.527/25.4*300) = 42 px.
        return getSizeInPixels(size*0.3527f, dpi);    
    }
    
    // size in millimeters
    public static int getSizeInPixels(float size, float dpi) {
        // Millimetres to pixels at the given dpi, rounded. Example: 210 mm at 300 dpi gives 2480
        // px.
        return Math.round(size/25.4f*dpi);    
    }
    
    /**
     * Replaces the clip instead of narrowing it: the previous save is restored first, then a fresh
     * save holds the new clip. restoreCanvas undoes it.
     */
    private static void applyNewClip(Canvas canvas, Rect rect) {
        restoreCanvas(canvas);
        canvas.save();
        canvas.clipRect(rect);
    }
    private static void applyNewClip(Canvas canvas, int left, int top, int right, int bottom) {
        restoreCanvas(canvas);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
    }

    private static void restoreCanvas(Canvas canvas) {
        // Restores only when a save exists above the canvas's base level, so it can be called when
        // no clip is active.
        if (1 < canvas.getSaveCount()) {
            canvas.restore();
        }
    } 
    
    /**
     * Renders the whole report page as one bitmap at dpiX. It holds the footer, title,
     * parameters in two columns, trace picture with scales and map inset, and as many event rows
     * as fit, keeping the current event visible. reportBorders holds the four margins in pixels,
     * not a rectangle: right and bottom are margin widths.
     */
    public Bitmap createReport(float REPORT_PAPERWIDTH_MM,
                               float REPORT_PAPERHEIGHT_MM,
                               float MM_MARGIN_LEFT, float MM_MARGIN_TOP,
                                float MM_MARGIN_RIGHT, float MM_MARGIN_BOTTOM,
                                int dpiX)
    {
        // Uses the shared mPaint. The drawing helpers called below reset it, so colour and text
        // size are set again after each of them.
        Paint paint = mPaint;
        float dpi = dpiX;
        
        int paperWidthDpi = getSizeInPixels(REPORT_PAPERWIDTH_MM, dpi);
        int paperHeightDpi = getSizeInPixels(REPORT_PAPERHEIGHT_MM, dpi);
        // Holds margins only, in pixels: right and bottom are widths measured in from the page
        // edges.
        Rect reportBorders = new Rect(getSizeInPixels(MM_MARGIN_LEFT, dpi),
                                      getSizeInPixels(MM_MARGIN_TOP, dpi),
                                      getSizeInPixels(MM_MARGIN_RIGHT, dpi),
                                      getSizeInPixels(MM_MARGIN_BOTTOM, dpi));
        int refference = m_app.getReferenceSorFileIndex();
        
        Bitmap bmp = Bitmap.createBitmap(paperWidthDpi, 
                                         paperHeightDpi,
                                         OTDRView.BITMAP_CONFIG);
        bmp.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bmp);
        // Fills reportValues before the value column is drawn.
        prepareReportStrings();
        
        // Rows per column, rounded down here: with 24 parameters both columns get 12, and with 23
        // the first gets 11 and the second 12.
        int parametersInTwoColumns = reportParametersID.length/2;
        int left = reportBorders.left;
        int top = reportBorders.top;
        
        paint.setColor(Color.GRAY);
        paint.setTextSize(getFontSize(PRINT_COLONTILE_FONT_SIZE, dpi));
        // Footer at the bottom margin, in grey at the footer size.
        canvas.drawText(colontileString, reportBorders.left, bmp.getHeight() - reportBorders.bottom, paint);
        
        paint.setColor(COLOR_REPORT_CURSORS);
        paint.setTextSize(getFontSize(PRINT_HEADER1_FONT_SIZE, dpi));
        String s = getReportTitle();
        // Title x, centred on the width between the margins and measured from the page's left
        // edge.
        float titleX = (int)((paperWidthDpi - reportBorders.left - reportBorders.right)/2 - paint.measureText(s)/2.0f);
        canvas.drawText(s, titleX, paint.getFontSpacing() + top, paint);
        // Parameters start two title line spacings below the top margin.
        int paramsTop = (int)(top + paint.getFontSpacing()*2.0f);
        
        paint.setTextSize(getFontSize(PRINT_FONT_SIZE, dpi));
        // The second column starts half of the content width to the right of the first.
        int left0 = (paperWidthDpi - reportBorders.left - reportBorders.right)/2;
        float[] rights = new float[2];
        float[] lefts = new float[2];
        rights[0] = 0;
        int table = 0;
        int paramsInColumn = 0;
        int maxTop = paramsTop;
        int yPosition = paramsTop;
        int xPosition = left;
        // Label pass: lefts records each column's x, rights the right edge of its widest label,
        // and maxTop the lowest line used, which later places the picture.
        for (int i = 0; i < reportParametersID.length; i++) {
            s = OTDRActivity.getActivity().getString(reportParametersID[i]);
            canvas.drawText(s, xPosition, yPosition + paint.getFontSpacing(), paint); 
            lefts[table] = xPosition;
            rights[table] = Math.max(xPosition + paint.measureText(s), rights[table]);
            yPosition = (int)(yPosition + paint.getFontSpacing());
            paramsInColumn++;
            if ((table < 1) && (paramsInColumn >= parametersInTwoColumns)) {
                xPosition += left0;
                rights[++table] = 0;
                yPosition = paramsTop;
                paramsInColumn = 0;
            }
            maxTop = Math.max(maxTop, yPosition);
        }
        // values of the first column must not overlap the second column
        applyNewClip(canvas, 0, 0, Math.round(lefts[1] - paint.measureText(" ")), paperHeightDpi);
        yPosition = paramsTop;
        table = 0;
        paramsInColumn = 0;
        for (int i = 0; i < reportParametersID.length; i++) {
            // Value pass: each value is drawn right after its column's widest label, so the values
            // line up.
            s = " : " + reportValues[i];
            canvas.drawText(s, rights[table], paint.getFontSpacing() + yPosition, paint);
            yPosition = (int)(yPosition + paint.getFontSpacing());
            paramsInColumn++;
            if ((table < 1) && (paramsInColumn >= parametersInTwoColumns)) {
                ++table;
                // Moving to the second column widens the clip to the page less its right and
                // bottom margins.
                if (1 == table) {applyNewClip(canvas, 0, 0, paperWidthDpi - reportBorders.right,
                        paperHeightDpi - reportBorders.bottom);}
                yPosition = paramsTop;
                paramsInColumn = 0;
            }
        }
        // Drops the value clip before the picture is drawn.
        restoreCanvas(canvas);
        
        paint.setTextSize(getFontSize(PRINT_SCALE_FONT_SIZE, dpi));

        // The vertical scale width comes from a sample label and the scale strip height from the
        // line spacing. The trace area starts right of the scale and one line under the
        // parameters.
        int scaleWidth = (int) Math.ceil(paint.measureText("99.99  "));
        int scaleTextHeight = (int)Math.ceil(paint.getFontSpacing());
        int graphLeft = reportBorders.left + scaleWidth;
        int graphTop = maxTop + (int)paint.getFontSpacing();
        
        // Trace area: the content width less the scale, and a third of the content height less the
        // scale strip.
        Bitmap bmp_temp = Bitmap.createBitmap(paperWidthDpi - reportBorders.left - reportBorders.right - scaleWidth,
                                              (paperHeightDpi - reportBorders.top - reportBorders.bottom)/3 - scaleTextHeight,
                                              OTDRView.BITMAP_CONFIG);
        bmp_temp.eraseColor(Color.WHITE);
        Canvas canvas_temp = new Canvas(bmp_temp);
        SorFile sorFile;
        // A missing reference file sets refference to -1, which skips the whole picture and table.
        // The page then holds only the footer, the title and the parameters.
        if (refference >= 0) {
            sorFile = m_app.getSorFile(refference);
            if (sorFile != null) {
                sorFile.recalcXYSteps(m_app, bmp_temp.getWidth(), bmp_temp.getHeight(), sorFile);
            } else {refference = -1;}
        } else {
            sorFile = null;
        }
        if ((refference >= 0) && (m_app.getSorFilesCount() > refference)) {
                drawGrid(canvas_temp, bmp_temp.getWidth(), bmp_temp.getHeight(), true);
                // other checked files first, the reference one over them
                for (int i = 0; i < m_app.getSorFilesCount(); i++) {
                   // Other checked files with data or events are drawn first and the reference
                   // last, so it lies on top.
                   if (refference != i) {
                       SorFile aux = m_app.getSorFile(i);
                       if (aux != null && aux.isChecked && (aux.isDataPtsPresent || aux.hasKeyEvents())) {
                           drawRfg_Fast(canvas_temp, i, bmp_temp.getWidth(), bmp_temp.getHeight(), true);
                       }
                   }
                }
                drawRfg_Fast(canvas_temp, refference,
                             bmp_temp.getWidth(), bmp_temp.getHeight(), true);
                drawKeyEvents(canvas_temp, true, dpi, bmp_temp.getWidth(), bmp_temp.getHeight());
                drawCursors(canvas_temp, true, dpi, bmp_temp.getWidth(), bmp_temp.getHeight());
                
                // Same layout as the PDF picture, but at the requested dpi and placed below the
                // parameter block.
                canvas.drawBitmap(bmp_temp, graphLeft, graphTop, paint);
                OTDRMap otdrMap = OTDRActivity.getActivity().findViewById(R.id.otdrmap);
                int mapVisibility = (null != otdrMap) ? otdrMap.getVisibility() : View.INVISIBLE;
                if ((null != otdrMap) && (View.VISIBLE == mapVisibility)) {
                        int w2 = bmp_temp.getWidth() / 4;
                        int h2 = bmp_temp.getHeight() / 4;
                        Bitmap bmp2 = Bitmap.createBitmap(w2, h2, OTDRView.BITMAP_CONFIG);
                        bmp2.eraseColor(Color.WHITE);
                        otdrMap.onReport(new Canvas(bmp2), w2, h2, bmp_temp.getWidth());
                        // Map inset margin of 1 mm at this dpi.
                        int dpYPixels = OTDRView.getSizeInPixels(1, dpi);
                        canvas.drawBitmap(bmp2, graphLeft + bmp_temp.getWidth() - bmp2.getWidth() - dpYPixels, dpYPixels + graphTop, paint);
                }
                
                paint.setTextSize(getFontSize(PRINT_SCALE_FONT_SIZE, dpi));
                Bitmap bmpVert = Bitmap.createBitmap(scaleWidth,
                                               bmp_temp.getHeight(),
                                               OTDRView.BITMAP_CONFIG);
                bmpVert.eraseColor(Color.WHITE);
                Canvas canvasVert = new Canvas(bmpVert);
        
                OTDRScale otdrScale = OTDRActivity.getActivity().findViewById(R.id.verticalscale);
                if (null != otdrScale) {
                        otdrScale.onReport(canvasVert, bmpVert.getWidth(), bmpVert.getHeight(), 0, 0, bmp_temp.getWidth(), bmp_temp.getHeight(), paint);
                }
                // The scale bitmaps go to the left of the trace area and below it.
                canvas.drawBitmap(bmpVert, reportBorders.left, graphTop, paint);
        
                Bitmap bmpHoriz = Bitmap.createBitmap(bmp_temp.getWidth() + scaleWidth,
                                               scaleTextHeight,
                                               OTDRView.BITMAP_CONFIG);
                bmpHoriz.eraseColor(Color.WHITE);
                Canvas canvasHoriz = new Canvas(bmpHoriz);
                OTDRScale otdrScaleHoriz = OTDRActivity.getActivity().findViewById(R.id.horizontalscale);
                if (null != otdrScaleHoriz) {
                        otdrScaleHoriz.onReport(canvasHoriz, bmpHoriz.getWidth(), bmpHoriz.getHeight(), scaleWidth, 0, bmp_temp.getWidth(), bmp_temp.getHeight(), paint);
                }
                canvas.drawBitmap(bmpHoriz, reportBorders.left, bmp_temp.getHeight() + graphTop, paint);
                
                // The table title sits below the horizontal scale strip.
                int eventsTitleTop = graphTop + (bmp_temp.getHeight() + bmpHoriz.getHeight());
                int totalw = reportBorders.left;
                    
            // sorFile is non-null here, because refference stays at 0 or above only when a file
            // was found.
            if (sorFile.numberOfKeyEvents() > 0) {
            
                paint.setTextSize(getFontSize(PRINT_HEADER2_FONT_SIZE, dpi));
                s = OTDRActivity.getActivity().getString(R.string.Events_table);
                // The table title is drawn at header-2 size; body text size is set right after.
                int eventsTitleBottom = (int)(eventsTitleTop + paint.getFontSpacing());
                canvas.drawText(s, totalw, eventsTitleBottom, paint);
                paint.setTextSize(getFontSize(PRINT_FONT_SIZE, dpi));
                
                int tableTitle = eventsTitleBottom + getSizeInPixels(1, dpi);
                String[] eventsTableHeaderStrings;
                if (m_app.isTwoWayChecked()) {
                    eventsTableHeaderStrings = eventsTableHeaderStringsTwoWay;
                } else {
                    eventsTableHeaderStrings = eventsTableHeaderStringsDirect;
                }
                // Table clip from the top-left margins to the page's right and bottom edges.
                Rect borders = new Rect(reportBorders.left, reportBorders.top,
                                        bmp.getWidth(),
                                        bmp.getHeight());
                applyNewClip(canvas, borders);
                 
                // Minimum column width: the wider of a five-digit sample and half of an equal
                // share of the clip width.
                int columnWidth = (int)Math.max(paint.measureText("99999"), borders.width() / eventsTableHeaderStrings.length/2);
                int[] columnRights = new int[eventsTableHeaderStrings.length];
                int rowTop = tableTitle;
                for (int column=0; column < eventsTableHeaderStrings.length; column++) {
                    // a header may carry its unit after a comma
                    String[] headerStringAndUnit = eventsTableHeaderStrings[column].split(",");
                    // A header that holds a comma is split: the part before the comma is the
                    // heading, and the next part, with commas and spaces removed, is shown in
                    // parentheses on a second line. For example, 'Loss, dB' would give 'Loss'
                    // above '(dB)'.
                    String headerString = (headerStringAndUnit.length > 0) ? headerStringAndUnit[0] : eventsTableHeaderStrings[column];
                    int headerStringWidth = Math.round(paint.measureText(headerString));
                    int colWidth;
                    // In direct mode the last column gets the clip width less the running right
                    // edge. Every other column gets 110% of its header text or the minimum,
                    // whichever is wider.
                    if ((column == eventsTableHeaderStrings.length - 1) && (eventsTableHeaderStrings != eventsTableHeaderStringsTwoWay)) {
                        colWidth = borders.width() - totalw; // the comment column takes the rest
                    } else {
                        colWidth = (int)Math.round(Math.max(paint.measureText(headerString) * 1.1d, columnWidth));
                    }
                    float headerY = paint.getFontSpacing() + tableTitle;
                    canvas.drawText(headerString, (colWidth - headerStringWidth)/2 + totalw, headerY, paint);
                    s = ((headerStringAndUnit.length > 1) ? headerStringAndUnit[1] : "").replace(",", "").replace(" ", "");
                    if (!s.equals("")) {
                        String unit = "(" + s + ")";
                        canvas.drawText(unit, (colWidth - Math.round(paint.measureText(unit)))/2 + totalw, headerY + paint.getFontSpacing(), paint);
                    }
                    int right = totalw + colWidth;
                    // Header cells are 2.4 line spacings high and outlined in grey. The first row
                    // starts at their bottom.
                    rowTop = (int)((double)tableTitle + (double)paint.getFontSpacing()*2.4d);
                    int memColor = paint.getColor();
                    paint.setColor(Color.GRAY);
                    Paint.Style memStyle = paint.getStyle();
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(totalw, tableTitle, right, rowTop, paint);
                    paint.setStyle(memStyle);
                    paint.setColor(memColor);
                    // Right edges are kept per column, so the rows reuse the header widths.
                    columnRights[column] = right;
                    totalw = right;
                }
                
                // events rows
                paint.setTextSize(getFontSize(PRINT_FONT_SIZE, dpi)); 
                
                totalw = reportBorders.left;
                Bitmap fiberEndIcon = BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(),
                                                                   R.drawable.report_fiber_end);
                
                // Row height: 1.2 line spacings, or the fiber end icon's height when that is
                // taller.
                int rowDiv = (int)Math.round(paint.getFontSpacing()*1.2d);
                if (null != fiberEndIcon) {
                    rowDiv = Math.max(rowDiv, fiberEndIcon.getHeight());
                }
                int events = sorFile.numberOfKeyEvents();
                SorFile otherNearEventsSOR = null;
                SorFile.KeyEvents twoWayEvents = null;
                int colorRFG1 = Color.BLACK, colorRFG2 = Color.BLACK;
                
                // Two-way setup as in the PDF: the first other checked file is the opposite trace,
                // and each direction is drawn in its trace colour. Missing data returns the page
                // as built so far.
                if  (m_app.isTwoWayChecked()) {
                    colorRFG1 = COLOR_RFG[refference];
                    // the first other checked file is the opposite direction trace
                    for (int e = 0; e < m_app.getSorFilesCount(); e++) {
                        if (m_app.getSorFile(e) != null && m_app.getSorFile(e).isChecked && refference != e) {
                            otherNearEventsSOR = m_app.getSorFile(e);
                            colorRFG2 = COLOR_RFG[e];
                            break;
                        }
                    }
                    
                    if (null == otherNearEventsSOR) {return bmp;}
                    twoWayEvents = m_app.getTwoWayKeyEvents();
                    if (null == twoWayEvents) {return bmp;}
                    events = twoWayEvents.numberOfKeyEvents();
                }
                // rows that fit the page; the current event is kept visible
                int maxRows = (bmp.getHeight() - reportBorders.bottom - rowTop)/rowDiv;
                // Rows start at the current event, moved back so the last rows fill the page.
                // Example: with 20 events, room for 8 and current event 15, 20 - 15 < 8, so rows
                // 12 to 19 are drawn. With current event 3 the rows start at 3. When everything
                // fits, the start goes negative and is read as 0.
                int firstEvent = sorFile.currentEventIndex;
                if (events - firstEvent < maxRows) {
                    firstEvent = events - maxRows;
                }
                boolean isBottomReached = false;
                for (int i = (firstEvent < 0) ? 0 : firstEvent; i < events; i++) {
                    for (int column=0; column < eventsTableHeaderStrings.length; column++) {
                            // Index after the pulse and event i's index and distance, as in the
                            // PDF table.
                            int distIndex = sorFile.getIndexAfterPulse();
                            int atteIndex = sorFile.getTimeIndex((null != twoWayEvents ? twoWayEvents : sorFile.keyEvents).events[i].eventPropagationTime);
                            float dist = (float)sorFile.recalcDistance(atteIndex);
                            // s starts as R, so the reflection branch of the type columns needs no
                            // assignment.
                            s = "R";
                            Bitmap cellBmp = null;
                            if (m_app.isTwoWayChecked()) {
                                if (twoWayEvents.numberOfKeyEvents() - 1 < i) {
                                    return bmp;
                                }
                                // Tolerances, the e1 lookup, the mirrored time and the e2 lookup
                                // work as in the PDF table. A failed lookup leaves that
                                // direction's cells empty.
                                int neighborhood1 = Math.round(sorFile.getIndexTime(sorFile.getIndexAfterPulse(true)));
                                int neighborhood2 = Math.round(otherNearEventsSOR.getIndexTime(otherNearEventsSOR.getIndexAfterPulse(true)));
                                SorFile.KeyEventsItem e1, e2;
                                try {
                                    e1 = sorFile.keyEvents.getEventInNeighborhood(twoWayEvents.events[i].eventPropagationTime, neighborhood1);
                                } catch (Exception ex) {
                                    System.out.printf("Printing: can't event1 = getEventInNeighborhood:%s\n", ex.getMessage());
                                    e1 = null;
                                }
                                int lastIndex = sorFile.numberOfKeyEvents() - 1;
                                int sorZero = sorFile.keyEvents.events[lastIndex].eventPropagationTime - twoWayEvents.events[i].eventPropagationTime;
                                try {
                                    e2 = otherNearEventsSOR.keyEvents.getEventInNeighborhood(sorZero, neighborhood2);
                                } catch (Exception ex) {
                                    System.out.printf("Printing: can't event2 = getEventInNeighborhood:%s\n", ex.getMessage());
                                    e2 = null;
                                }
                                // Text is black unless a direction-specific value sets that
                                // trace's colour below.
                                paint.setColor(Color.BLACK);
                                switch (column)
                                {
                                    case COLUMN_EVENT_NUMBER1_TWO_WAY: //event number
                                        if (null != e1) {
                                            s = String.format(Locale.US, "%d", e1.eventNumber);
                                            paint.setColor(colorRFG1);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_TYPE1_TWO_WAY: //event type
                                        if (null != e1) {
                                            int resId;
                                            if (69 != e1.eventCode[1] && 68 != e1.eventCode[1]) {
                                                if (48 == e1.eventCode[0]) {
                                                    if (e1.eventLoss < 0) {
                                                        s = "G";
                                                        resId = R.drawable.report_gain;
                                                    } else {
                                                        s = "NR";
                                                        resId = R.drawable.report_loss;
                                                    }
                                                } else {
                                                    resId = R.drawable.report_reflection;
                                                }
                                            } else {
                                                s = "FE";
                                                resId = R.drawable.report_fiber_end;
                                            }
                                            if (-1 != resId) {
                                                cellBmp = BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), resId);
                                            } else {
                                                paint.setColor(colorRFG1);
                                            }
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_NUMBER2_TWO_WAY: //event number
                                        if (null != e2) {
                                            s = String.format(Locale.US, "%d", e2.eventNumber);
                                            paint.setColor(colorRFG2);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_TYPE2_TWO_WAY: //event type
                                        if (null != e2) {
                                            int resId;
                                            if (69 != e2.eventCode[1] && 68 != e2.eventCode[1]) {
                                                if (48 == e2.eventCode[0]) {
                                                    if (e2.eventLoss < 0) {
                                                        s = "G";
                                                        resId = R.drawable.report_gain;
                                                    } else {
                                                        s = "NR";
                                                        resId = R.drawable.report_loss;
                                                    }
                                                } else {
                                                    resId = R.drawable.report_reflection;
                                                }
                                            } else {
                                                s = "FE";
                                                resId = R.drawable.report_fiber_end;
                                            }
                                            if (-1 != resId) {
                                                cellBmp = BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), resId);
                                            } else {
                                                paint.setColor(colorRFG2);
                                            }
                                        } else {
                                            s = "";
                                        }
                                        break;
                                        
                                    case COLUMN_EVENT_DISTANCE_TWO_WAY: //event location KM
                                        if (null != e1) {
                                            s = String.format(Locale.US, "%.4f", dist);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_LOSS1_TWO_WAY: //loss dB
                                        if ((null != e1) && (0 != e1.eventLoss)) {
                                            s = String.format(Locale.US, "%.3f", e1.eventLoss/1000.0f);
                                            paint.setColor(colorRFG1);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_LOSS2_TWO_WAY: //loss dB
                                        if ((null != e2) && (0 != e2.eventLoss)) {
                                            s = String.format(Locale.US, "%.3f", e2.eventLoss/1000.0f);
                                            paint.setColor(colorRFG2);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_LOSS_AVERAGE_TWO_WAY: //average loss dB
                                        if (0 != twoWayEvents.events[i].eventLoss) {
                                            s = String.format(Locale.US, "%.3f", twoWayEvents.events[i].eventLoss/1000.0f);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_ATTENUATION_COEFF1_TWO_WAY: //attenuation coefficient dB/km
                                        if ((null != e1) && (0 != e1.attenuationCoefficientLeadInFiber)) {
                                            s = String.format(Locale.US, "%.3f", e1.attenuationCoefficientLeadInFiber/1000.0f);
                                            paint.setColor(colorRFG1);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_ATTENUATION_COEFF2_TWO_WAY: //attenuation coefficient of the opposite trace, dB/km
                                        s = "";
                                        if (null != e2) {
                                            // Opposite-trace coefficient from the event after e2's
                                            // position, as in the PDF table.
                                            int atteIndex2 = e2.eventNumber - 1;
                                            if (atteIndex2 < otherNearEventsSOR.numberOfKeyEvents() - 1) {
                                                short attenuation = otherNearEventsSOR.keyEvents.events[atteIndex2 + 1].attenuationCoefficientLeadInFiber;
                                                if (0 != attenuation) {
                                                    s = String.format(Locale.US, "%.3f", attenuation/1000.0f);
                                                    paint.setColor(colorRFG2);
                                                }
                                            }
                                        }
                                        break;
                                    case COLUMN_EVENT_ATTENUATION_COEFF_AVERAGE_TWO_WAY: //average attenuation dB/km
                                        if (0 != twoWayEvents.events[i].attenuationCoefficientLeadInFiber) {
                                            s = String.format(Locale.US, "%.3f", twoWayEvents.events[i].attenuationCoefficientLeadInFiber/1000.0f);
                                        } else {
                                            s = "";
                                        }
                                        break;    
                                    default:
                                        s = OTDRActivity.getActivity().getString(R.string.errorCaption);
                                        break;    
                                }
                            } else {
                                switch (column) {
                                    case COLUMN_EVENT_TYPE_DIRECT: //event type
                                        int resId;
                                        if (69 != sorFile.keyEvents.events[i].eventCode[1] && 68 != sorFile.keyEvents.events[i].eventCode[1]) {
                                            if (48 == sorFile.keyEvents.events[i].eventCode[0]) {
                                                if (sorFile.keyEvents.events[i].eventLoss < 0) {
                                                    s = "G";
                                                    resId = R.drawable.report_gain;
                                                } else {
                                                    s = "NR";
                                                    resId = R.drawable.report_loss;
                                                }
                                            } else {
                                                resId = R.drawable.report_reflection;
                                            }
                                        } else {
                                            s = "FE";
                                            resId = R.drawable.report_fiber_end;
                                        }
                                        if (-1 != resId) {
                                            cellBmp = BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), resId);
                                        }
                                        break;
                                    case COLUMN_EVENT_NUMBER_DIRECT: //event number
                                        s = String.format(Locale.US, "%d", sorFile.keyEvents.events[i].eventNumber);
                                        break;
                                        
                                    case COLUMN_EVENT_DISTANCE_DIRECT: //event location KM
                                        s = String.format(Locale.US, "%.4f", dist);
                                        break;
                                        
                                    case COLUMN_EVENT_LOSS_DIRECT: //loss dB
                                        if (0 != sorFile.keyEvents.events[i].eventLoss) {
                                            s = String.format(Locale.US, "%.3f", sorFile.keyEvents.events[i].eventLoss/1000.0f);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                        
                                    case COLUMN_EVENT_REFLECTANCE_DIRECT: //reflectance dB
                                        if (0 != sorFile.keyEvents.events[i].eventReflectance) {
                                            s = String.format(Locale.US, "%.3f", sorFile.keyEvents.events[i].eventReflectance/1000.0f);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_ATTENUATION_COEFF_DIRECT: //attenuation coefficient dB/km
                                        if (0 != sorFile.keyEvents.events[i].attenuationCoefficientLeadInFiber) {
                                            s = String.format(Locale.US, "%.3f", sorFile.keyEvents.events[i].attenuationCoefficientLeadInFiber/1000.0f);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_TOTAL_LOSS_DIRECT: //full loss
                                        if ((sorFile.dataPts.scaledData != null) && (dist > 0)) {
                                            // Same full-loss rule as the PDF table.
                                            s = String.format(Locale.US, "%.3f", sorFile.dataPts.scaledData[atteIndex] - sorFile.dataPts.scaledData[distIndex]);
                                        } else {
                                            s = "";
                                        }
                                        break;
                                    case COLUMN_EVENT_COMMENT_DIRECT: //comment
                                        s = sorFile.keyEvents.events[i].comment;
                                        break;
                                    default:
                                        s = "";
                                        break;
                                }
                            }
                            
                            // For vertical placement, text height is the font ascent (a negative
                            // value) and an icon's height is its scaled height.
                            int textWidthTmp = Math.round(paint.measureText(s));
                            int colWidth = columnRights[column] - totalw;
                            Paint.FontMetricsInt metricsInt = new Paint.FontMetricsInt();
                            paint.getFontMetricsInt(metricsInt);
                            int cellContentHeight = metricsInt.ascent;
                            float drawX, drawY;
                            if (null == cellBmp) {
                                int textX;
                                // The direct-mode comment column is left aligned one pixel inside
                                // the cell; all other text is centred.
                                if ((eventsTableHeaderStrings.length - 1 == column) && !m_app.isTwoWayChecked()) {
                                    textX = totalw + 1; // comment is left aligned
                                } else {
                                    textX = totalw + (colWidth - textWidthTmp)/2;
                                }
                                drawX = textX;
                                // Baseline that centres one line spacing within the row height.
                                drawY = rowTop + (rowDiv - paint.getFontSpacing())/2.0f + paint.getFontSpacing();
                            } else {
                                // A density of ten times the dpi makes drawBitmap scale the icon
                                // by the canvas density over that value, which makes it smaller.
                                if (0 < dpiX) {cellBmp.setDensity(dpiX*10);}
                                int scaledWidth = cellBmp.getScaledWidth(canvas);
                                cellContentHeight = cellBmp.getScaledHeight(canvas);
                                drawX = totalw + (colWidth - scaledWidth)/2;
                                drawY = rowTop + (rowDiv - cellContentHeight)/2;
                            }
                            // Content that would start at or below the clip bottom ends the table.
                            // isBottomReached then stops the row loop too.
                            if (rowTop + (rowDiv - cellContentHeight)/2 >= borders.bottom) {
                                isBottomReached = true;
                                break;
                            }
                            int cellRight = totalw + colWidth;
                            // Each cell is clipped to its own box, so long text cannot spill into
                            // the next column.
                            applyNewClip(canvas, totalw, rowTop, cellRight, rowTop + rowDiv);
                            if (null == cellBmp) {
                                canvas.drawText(s, drawX, drawY, paint);
                            } else {
                                canvas.drawBitmap(cellBmp, drawX, drawY, paint);
                            }
                            restoreCanvas(canvas);
                            totalw = cellRight;
                        }
                        // The grey bottom line is drawn after the row whose index equals the
                        // reference's last event index.
                        if (i == sorFile.numberOfKeyEvents() - 1) {
                            // bottom line of the table
                            int color = paint.getColor();
                            paint.setColor(Color.GRAY);
                            canvas.drawLine(borders.left, rowTop + rowDiv, totalw, rowTop + rowDiv, paint);
                            paint.setColor(color);
                        }
                        if (isBottomReached) {
                            break;
                        }
                        // Back to the left margin for the next row.
                        totalw = reportBorders.left;
                        rowTop += rowDiv;
                    }
                }
                restoreCanvas(canvas);
            }
        // The returned bitmap is the full page at dpiX.
        return bmp;
    }
    
    
    /**
     * Keeps memBitmap matching the view size, clears it to the background colour and flags it for
     * a full repaint on the next onDraw. It does not request a redraw itself.
     */
    public void invalidateMemBitmap() {
        int newWidth = getWidth();
        int newHeight = getHeight();
        if (null != memBitmap) {		
            if ((newWidth != memBitmap.getWidth()) || (newHeight != memBitmap.getHeight())) {
                     memBitmap = null;
            }
	}
        if (null == memBitmap) {
            createMemBitmap();
	}
	if (null != memBitmap) {
            memBitmap.eraseColor(COLOR_BACKGROUND);
	}
            invaildMemBitmap = true;
	}
    
    /**
     * A view with zero width or height gets no bitmap, and onDraw then draws nothing.
     */
    private void createMemBitmap() {
        int nw = getWidth();
        int nh = getHeight();
        if ((nw > 0) && (nh > 0)) {
            memBitmap = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
            memCanvas.setBitmap(memBitmap);
        } else {
            memBitmap = null;
    }	
    }
    
    /**
     * Canvas bound to memBitmap; createMemBitmap binds it to each new bitmap.
     */
    private Canvas memCanvas = new Canvas();
    private Bitmap memBitmap = null;
    /**
     * Set when the cached bitmap must be repainted. onDraw clears it and repaints the grid, traces
     * and events into memBitmap.
     */
    boolean invaildMemBitmap = true;
    
    /**
     * Draws the cached layer, refreshing it first only when flagged, then the live overlays: zoom
     * rectangle, cursors and connector state. Cursors stay out of the cache, so a plain invalidate
     * after a cursor move repaints only the overlays.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Paint mPaint = this.mPaint;
        mPaint.reset(); 
        int cx2 = getWidth();
        int cy2 = getHeight();
        // A size change rebuilds the cache and flags it.
        if ((null == memBitmap) || (memBitmap.getWidth() != cx2) ||
            (memBitmap.getHeight() != cy2)){
                invalidateMemBitmap();
        }
        if (null == memBitmap) {return;}
        boolean redrawBitmap = false;
        // The flag is consumed before drawing, so a flag set during drawing is kept for the next
        // onDraw.
        if(invaildMemBitmap) {
            invaildMemBitmap = false;
            redrawBitmap = true;
        }
        int sorFileIndex = m_app.getReferenceSorFileIndex();
        
        if (sorFileIndex >= 0) {
            SorFile sorFile = m_app.getSorFile(sorFileIndex);
            if (sorFile != null) {
                // Steps are set for the view size on every frame, which also replaces steps left
                // by a report rendering.
                sorFile.recalcXYSteps(m_app, cx2, cy2, sorFile);
            } else {sorFileIndex = -1;}
        }
        
        // traces are drawn into the cached bitmap only when it was invalidated
        if (redrawBitmap) {
            // Cache repaint: the grid, then other checked files, the reference on top, then its
            // key events. Without a reference only the grid goes in.
            drawGrid(memCanvas, cx2, cy2, false);
            if (sorFileIndex >= 0) {
                 for (int i = 0; i < m_app.getSorFilesCount(); i++){
                   if (sorFileIndex != i) {
                       SorFile aux = m_app.getSorFile(i);
                       if (aux != null && aux.isChecked && (aux.isDataPtsPresent || aux.hasKeyEvents())) {
                           drawRfg_Fast(memCanvas, i, cx2, cy2, false);
                       }
                   }
                }
                drawRfg_Fast(memCanvas, sorFileIndex, cx2, cy2, false);
                drawKeyEvents(memCanvas, false, -1.0f, cx2, cy2);
            } else {
            }
        }
        canvas.drawBitmap(memBitmap, 0.0f, 0.0f, mPaint);
        // Overlays are drawn only when there is a reference file.
        if (sorFileIndex >= 0) {
            if (m_app.isZoomModeOn) {
                drawZoomRectangle(canvas);
            }
            drawCursors(canvas, false, -1.0f, cx2, cy2);
            drawConnectorState(canvas);
        }
    }
    
    /**
     * Shows the connector state in bold red at the top right, below the map when the map is
     * visible. An empty description draws nothing.
     */
    private void drawConnectorState(Canvas canvas) {
        TL1RTUClient.ConnectorState connState = m_app.connectorState();
        Paint mPaint = this.mPaint;
        mPaint.reset();
        String str = OTDRActivity.getConnectorStateDesc(connState);
        if  (str.length() > 0) {
            mPaint.setColor(Color.RED);
            mPaint.setTextSize(OTDRActivity.getActivity().recalcTextSize(20.0f));
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // The right edge keeps the width of one space as margin.
            canvas.drawText(str,
                            getWidth() - mPaint.measureText(str + " "),
                            (m_app.isMapVisible()) ? mPaint.getTextSize() + m_app.mapBottom() : mPaint.getTextSize(),
                            mPaint);
        }
    }

    /**
     * Dashed rectangle between the two zoom corners, sorted so the drag may go in any direction.
     */
    private void drawZoomRectangle(Canvas canvas) {
        Paint mPaint = this.mPaint;
        mPaint.reset();
        mPaint.setStrokeWidth(m_minStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(new DashPathEffect(new float[] {6, 6}, 0));
        mPaint.setColor(COLOR_ZOOMING_RECT);
        float pts[] = {zoomX0 < zoomX1 ? zoomX0 : zoomX1,
                       zoomY0 < zoomY1 ? zoomY0 : zoomY1,
                       zoomX0 < zoomX1 ? zoomX1 : zoomX0,
                       zoomY0 < zoomY1 ? zoomY1 : zoomY0};
        canvas.drawRect(pts[0], pts[1], pts[2], pts[3], mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(null);
    }
    
    /**
     * Draws the reference file's measurement cursors as vertical lines with distance labels,
     * marking the active one with arrowheads, plus the fitted lines of the approx and LSA modes.
     * Marker mode shows one cursor and the other modes two; LSA mode adds its three extra cursors.
     */
    private void drawCursors(Canvas canvas, boolean isReport, float dpi, float cx, float cy) {
        int refference = m_app.getReferenceSorFileIndex();
        SorFile sorFile = m_app.getSorFile(refference);
        if (null == sorFile) {return;}
        if (		(sorFile.dataPts == null) ||
			(sorFile.dataPts.scaledData == null) ||
			(sorFile.keyEvents == null))
        {
        	return;
        }
        // We need recalculation before drawing cursors.
        if (SorFile.MeasureMode.MEASURE_MODE_MARKER != m_app.getMeasureMode()) {
            // In marker mode the app's values are refreshed on touch release and in
            // showHiddenCursors instead.
            m_app.updateDistanceAndAttenuations();
        }
        
        Paint mPaint = this.mPaint;
        
        mPaint.reset();

        float labelIndent = 5;   // indent of cursor label in pixels
        float lineHeight = 2;    // extra height of the label background
        
        if (isReport) {
                mPaint.setTextSize(getFontSize(PRINT_EVENTS_FONT_SIZE, dpi));
        } else {
                mPaint.setTextSize(OTDRActivity.getActivity().recalcTextSize(DEF_FONT_SIZE));
        }
        
        // Marker mode has one cursor; the other modes draw cursors 0 and 1 here.
        int cursorsCount = 2;
        if (SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode())
            cursorsCount = 1;
        
        // Steps for this canvas, before cursor positions are computed.
        sorFile.recalcXYSteps(m_app, cx, cy, sorFile);
        for (int i = 0; i < cursorsCount; i++) {
                if (isReport) {
                         mPaint.setStrokeWidth(1);
                         mPaint.setColor(COLOR_REPORT_CURSORS);
                } else {
                    // Screen colour: a directly touched active cursor is highlighted, marker mode
                    // uses the LSA cursor colour, and the rest are white.
                    if ((i == sorFile.activeCursor) && isCursorDirectlySelected){
                         mPaint.setStrokeWidth(2*m_minStrokeWidth);
                         mPaint.setColor(COLOR_MOUSE_SEL_CURSOR);
                    } else {   	
                        if (SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode()) {
                             mPaint.setStrokeWidth(m_minStrokeWidth);
                             mPaint.setColor(COLOR_CURSORS_MARKER);
                        } else {                             	
                             mPaint.setStrokeWidth(m_minStrokeWidth);
                             mPaint.setColor(COLOR_CURSORS);
                        }
                    }
                }
                // The second cursor is dashed.
                if (i == 1) {
                         mPaint.setStyle(Paint.Style.STROKE);
                         mPaint.setPathEffect(new DashPathEffect(new float[] {6, 6}, 0));
                } else {
                   mPaint.setStyle(Paint.Style.FILL);
                   mPaint.setPathEffect(null);
                }
                float xPosition = 0.0f + (sorFile.getXStep()*sorFile.cursor[i].getDataIndex()
                                    - sorFile.getXStep()*sorFile.indexOffset);
                // Only cursors right of the canvas are skipped; one left of it still draws, off
                // the canvas.
                if (xPosition > cx) {continue;}
                canvas.drawLine(xPosition,
                                0,
                                xPosition,
                                0 + cy - 1,
                                mPaint);
           mPaint.setStyle(Paint.Style.FILL);
           mPaint.setPathEffect(null);
           // Arrowheads 5 px tall and 4 px wide at both ends mark the active cursor.
           int edge = 5;
           if (i == sorFile.activeCursor) {
                canvas.drawLine(xPosition, 0,
                                xPosition - 2, 0 + edge, mPaint);
                canvas.drawLine(xPosition, 0,
                                xPosition + 2, 0 + edge, mPaint);
                canvas.drawLine(xPosition - 2, 0 + edge,
                                xPosition + 2, 0 + edge, mPaint);
                canvas.drawLine(xPosition, 0 + cy - 1,
                                xPosition - 2, 0 + cy - edge - 1, mPaint);
                canvas.drawLine(xPosition, 0 + cy - 1,
                                xPosition + 2, 0 + cy - edge - 1, mPaint);
                canvas.drawLine(xPosition - 2, 0 + cy - edge - 1,
                                xPosition + 2, 0 + cy - edge - 1, mPaint);
           }
           // The label goes 5 px right of the line and flips to the left when it would cross the
           // right edge. Example: cx 800, x 780 and a 90 px text give 785 + 90 >= 800, so the
           // label starts at 685.
           float textXPosition = xPosition + labelIndent;
           double distance = sorFile.recalcDistance(sorFile.cursor[i].getDataIndex());
           String s = String.format(Locale.US, "%.4f ", distance) +
                         OTDRActivity.getActivity().getString(R.string.km);
           // Each cursor's label sits one line higher than the previous one, counted from the
           // bottom.
           int yPos = i + 1;
           float textYPosition = 0 + cy - yPos*mPaint.getFontSpacing();
           if (textXPosition + mPaint.measureText(s) >= cx) {
               textXPosition = xPosition - mPaint.measureText(s) - labelIndent;
           }
           // On screen the label gets a black box so it stays readable over the trace.
           if (!isReport) {
                int memColor = mPaint.getColor();
                mPaint.setColor(Color.BLACK);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(textXPosition,
                                textYPosition - mPaint.getTextSize(),
                                textXPosition + mPaint.measureText(s),
                                textYPosition + lineHeight,
                                mPaint);
                mPaint.setColor(memColor);
           }
           canvas.drawText(s, textXPosition,
                                   textYPosition,
                                   mPaint);

        }

        // pixel offset by y
        float yOffset = 0.0f - (sorFile.dataPts.minData + sorFile.dBOffset)*sorFile.getYStep();

        // Approx mode: the fitted line between A and B is recomputed and drawn three strokes wide,
        // at alpha 175, between the two cursors.
        if (SorFile.MeasureMode.MEASURE_MODE_APPROX_LOSS == m_app.getMeasureMode())
        {
                sorFile.lsaLine[0] = sorFile.getLSALine(
                                sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex(),
                                sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());
                float dl0 = sorFile.lsaLine[0].getY(sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex());
                float dl1 = sorFile.lsaLine[0].getY(sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());

                float lsay0 = dl0*sorFile.getYStep() + yOffset;
                float lsay1 = yOffset + dl1*sorFile.getYStep();

                float xPosition0 = sorFile.getXStep()*(sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex() - sorFile.indexOffset) + 0.0f;
                float xPosition1 = sorFile.getXStep()*(sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex() - sorFile.indexOffset) + 0.0f;

                mPaint.setColor(COLOR_LSA_LINE);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setPathEffect(null);
                if (isReport) {
                       mPaint.setStrokeWidth(3);
                } else {
                       mPaint.setStrokeWidth(3*m_minStrokeWidth);
                }
                mPaint.setAlpha(175);
                canvas.drawLine(xPosition0, lsay0, xPosition1, lsay1, mPaint);
                mPaint.setAlpha(255);

        } else if (SorFile.MeasureMode.MEASURE_MODE_LSA_LOSS == m_app.getMeasureMode()) {
          // LSA mode: both fitted lines are recomputed, then cursors 2, 3 and 4 are drawn.
          // drawLSACursor resets mPaint, so the stroke is set again at the end.
          if (isReport) {
                 mPaint.setStrokeWidth(1);
          } else {
             mPaint.setStrokeWidth(m_minStrokeWidth);
          }

          sorFile.lsaLine[0] = sorFile.getLSALine(
                        sorFile.cursor[SorFile.CURSOR_LA_INDEX].getDataIndex(),
                        sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex());
          sorFile.lsaLine[1] = sorFile.getLSALine(
                        sorFile.cursor[SorFile.CURSOR_RB_INDEX].getDataIndex(),
                        sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());

          drawLSACursor(canvas, sorFile, 2, isReport);
          drawLSACursor(canvas, sorFile, 3, isReport);
          drawLSACursor(canvas, sorFile, 4, isReport);
        }
        if (isReport) {
           mPaint.setStrokeWidth(1);
        } else {
           mPaint.setStrokeWidth(m_minStrokeWidth);
        }
    }

    void drawLSACursor(Canvas canvas,
			SorFile sorFile,
			int cindex,
			boolean isReport)
     {
        Paint mPaint = this.mPaint;
        mPaint.reset();
        
        // Half-length in pixels of an LSA cursor line, which is centred on its y.
        float lineHeight = 75;
        // Vertical origin, as in drawRfg_Fast.
        float dy = -(sorFile.dataPts.minData + sorFile.dBOffset)*sorFile.getYStep();
        float yPos;
        float xPos;
        if (4 != cindex) {
                // cursors 2 and 3 draw their approximation lines up to cursors 0 and 1
                int lineIndex;
                int endCursor;
                if (2 == cindex) {
                    lineIndex = 0;
                    endCursor = 0;
                } else {
                    lineIndex = 1;
                    endCursor = 1;
                }
                // Both ends are read from the fitted line, so the segment follows the fit rather
                // than the trace.
                float y0 = sorFile.lsaLine[lineIndex].getY(sorFile.cursor[cindex].getDataIndex());
                float y1 = sorFile.lsaLine[lineIndex].getY(sorFile.cursor[endCursor].getDataIndex());
                yPos = dy + y0*sorFile.getYStep();
                float yEnd = dy + y1*sorFile.getYStep();
                xPos = sorFile.getXStep()*(sorFile.cursor[cindex].getDataIndex() - sorFile.indexOffset) + 0.0f;
                float xEnd = sorFile.getXStep()*(sorFile.cursor[endCursor].getDataIndex() - sorFile.indexOffset) + 0.0f;
                mPaint.setColor(COLOR_LSA_LINE); 
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setPathEffect(null);
                if (isReport) {
                        mPaint.setStrokeWidth(3);
                } else {
                        mPaint.setStrokeWidth(3*m_minStrokeWidth);
                }
                mPaint.setAlpha(175);
                canvas.drawLine(xPos, yPos, xEnd, yEnd, mPaint);
                mPaint.setAlpha(255);
                // The active cursor is dashed.
                if (cindex == sorFile.activeCursor) {
                   mPaint.setStyle(Paint.Style.STROKE);
                   mPaint.setPathEffect(new DashPathEffect(new float[] {6, 6}, 0));
                } else {
                   mPaint.setStyle(Paint.Style.FILL);
                }
                // Reports use black at 1 px. On screen a touched active cursor is highlighted and
                // the others use the LSA colour.
                if (isReport) {
                   mPaint.setStrokeWidth(1);
                   mPaint.setColor(COLOR_REPORT_CURSORS);
                } else if ((cindex == sorFile.activeCursor) && isCursorDirectlySelected) {
                   mPaint.setStrokeWidth(2*m_minStrokeWidth);
                   mPaint.setColor(COLOR_MOUSE_SEL_CURSOR);
                } else {
                   mPaint.setColor(COLOR_LSA_CURSOR);
                   mPaint.setStrokeWidth(m_minStrokeWidth);
                }
                canvas.drawLine(xPos, yPos - lineHeight,
                                xPos, yPos + lineHeight, mPaint);
        } else {
                // middle cursor is placed on the trace
                yPos = dy + sorFile.dataPts.scaledData[sorFile.cursor[cindex].getDataIndex()]*sorFile.getYStep();
                xPos = sorFile.getXStep()*(sorFile.cursor[cindex].getDataIndex() - sorFile.indexOffset) + 0.0f;
                if (cindex == sorFile.activeCursor) {
                   mPaint.setStyle(Paint.Style.STROKE);
                   mPaint.setPathEffect(new DashPathEffect(new float[] {6, 6}, 0));
                } else {
                   mPaint.setStyle(Paint.Style.FILL);
                }
                if (isReport) {
                   mPaint.setStrokeWidth(1);
                   mPaint.setColor(COLOR_REPORT_CURSORS);
                } else if ((cindex == sorFile.activeCursor) && isCursorDirectlySelected) {
                   mPaint.setStrokeWidth(2*m_minStrokeWidth);
                   mPaint.setColor(COLOR_MOUSE_SEL_CURSOR);
                } else {
                   mPaint.setColor(COLOR_LSA_CURSOR);
                   mPaint.setStrokeWidth(m_minStrokeWidth);
                }
                canvas.drawLine(xPos, yPos - lineHeight,
                                xPos, yPos + lineHeight, mPaint);
        }
        // The arrowheads use a thin stroke whatever the line width was.
        if (isReport) {
           mPaint.setStrokeWidth(1);
        } else {
           mPaint.setStrokeWidth(m_minStrokeWidth);
        }
        if (cindex == sorFile.activeCursor) {
           // arrow marks at both ends of the active cursor
           float y = yPos - lineHeight;
           float xl = xPos - 2.0f;
           float yArrow = y + 5.0f;
           canvas.drawLine(xPos, y, xl, yArrow, mPaint);
           float xr = xPos + 2.0f;
           canvas.drawLine(xPos, y, xr, yArrow, mPaint);
           canvas.drawLine(xl, yArrow, xr, yArrow, mPaint);
           y = yPos + lineHeight;
           yArrow = y - 5.0f;
           canvas.drawLine(xPos, y, xl, yArrow, mPaint);
           canvas.drawLine(xPos, y, xr, yArrow, mPaint);
           canvas.drawLine(xl, yArrow, xr, yArrow, mPaint);
        }
    }
         
    /**
     * Applies a two-finger pinch to the reference file's scales and offsets, keeping the point
     * between the first two touches fixed on screen. Returns false only when points, file or data
     * are missing, and true even when a zero delta leaves the view unchanged.
     */
    private boolean zoom(final Point[] firstPoints, final Point[] oldPoints, final Point[] newPoints) {
        if ((null == oldPoints) || (null == newPoints)) {return false;}
        if (2 > oldPoints.length) {return false;}
        if (2 > newPoints.length) {return false;}
        int refference = m_app.getReferenceSorFileIndex();
        SorFile sorFile = m_app.getSorFile(refference);
        if (null == sorFile) {return false;}
        if (!sorFile.isDataPtsPresent) {return false;}
      // obtain deltas of two points before and after zooming
      float xOldDelta = oldPoints[0].x - oldPoints[1].x;
      float yOldDelta = oldPoints[0].y - oldPoints[1].y;
      float xNewDelta = newPoints[0].x - newPoints[1].x;
      float yNewDelta = newPoints[0].y - newPoints[1].y;
      float xFirstDelta = firstPoints[0].x - firstPoints[1].x;
      float yFirstDelta = firstPoints[0].y - firstPoints[1].y;
      // Any zero delta, such as fingers lined up vertically, skips the scaling, which would
      // otherwise divide by it.
      if ((xOldDelta != 0) && (yOldDelta != 0) &&
        (xFirstDelta != 0) && (yFirstDelta != 0) &&
        (xNewDelta != 0) && (yNewDelta != 0)) {

      float xs, ys;
      float xScale = Float.valueOf(m_app.xScale); 
      float yScale = Float.valueOf(m_app.yScale);  
      // Each axis scales by the ratio of the new finger spread to the old. When the spread's sign
      // differs from the start because the fingers have swapped sides, that axis resets to 1.
      // Example: old 200 px, new 220 px and scale 2 give 2.2.
      if (xNewDelta/xFirstDelta > 0) {
              xs = xNewDelta/xOldDelta*xScale;
      } else {
              xs = 1.0f;
      }
      if (yNewDelta/yFirstDelta > 0) {
              ys = yNewDelta/yOldDelta*yScale;
      } else {
              ys = 1.0f;
      }
      // Scales are kept between 1 and maxXYScale.
      if (xs > m_app.maxXYScale) {
              xs = m_app.maxXYScale;
      }
      if (ys > m_app.maxXYScale) {
              ys = m_app.maxXYScale;
      }
      
      if (1.0f > xs) {xs = 1.0f;}
      if (1.0f > ys) {ys = 1.0f;}

        // center of the first two touch points
        float x1 = Math.min(firstPoints[0].x, firstPoints[1].x);
        float x2 = Math.max(firstPoints[0].x, firstPoints[1].x);
        float y1 = Math.min(firstPoints[0].y, firstPoints[1].y);
        float y2 = Math.max(firstPoints[0].y, firstPoints[1].y);
        // Centre of the starting finger pair, the fixed point of the zoom.
        float midx = x1 + (x2 - x1)/2.0f;
        float midy = y1 + (y2 - y1)/2.0f;
    
        // Pixels per dB and per sample at scale 1. Multiplied by the new scale, they give the
        // steps after zooming.
        float ypixmax = (getHeight() - 1) / Math.abs(sorFile.dataPts.maxData - sorFile.dataPts.minData);       // pixels for db
        float wpixmax = (float)getWidth() /sorFile.dataPts.numberOfDataPoints;
        // Keeps the sample under midx in place: the old index under midx is indexOffset +
        // midx/xStep, and midx over the new step is subtracted from it. Example: width 1000, 10000
        // samples, xs 2, midx 500, xStep 0.1 and offset 0 give 5000 - 500/0.2 = 2500.
        sorFile.indexOffset = Math.round(midx/sorFile.getXStep() + sorFile.indexOffset - midx/(wpixmax*xs));
        // The same rule applies to dB: the value under midy stays at midy.
        float dBOffset = midy/sorFile.getYStep() + sorFile.dBOffset - midy/(ypixmax*ys);
        // Scales are stored as strings formatted with Locale.US, so Float.valueOf reads them back
        // with a dot.
        m_app.xScale = String.format(Locale.US, "%f", xs);
        m_app.yScale = String.format(Locale.US, "%f", ys);
        m_app.xScale = m_app.xScale.replace(",", ".");
        m_app.yScale = m_app.yScale.replace(",", ".");
        sorFile.dBOffset = dBOffset;
        
        // Steps are computed from the new scales first, then the offsets are clamped with them.
        sorFile.recalcXYSteps(m_app, getWidth(), getHeight(), sorFile);
        controlSorFileOffsets(false);
      }
        // The app refreshes the map visibility and the view even when nothing changed.
        m_app.updateMapVisibility();
        m_app.updateOTDRView();
        return true;
    }
    
    /**
     * Zooms to the rectangle dragged in zoom mode. The scale grows by the view size over the
     * rectangle size, the rectangle's centre sample moves to the screen centre, and the dB value
     * under its centre stays in place. A rectangle of zero width or height only refreshes.
     */
    private void zoom() {
        if ((zoomX0 != zoomX1) && (zoomY0 != zoomY1)) {
        int refference = m_app.getReferenceSorFileIndex();
        SorFile sorFile = m_app.getSorFile(refference);
        if (null == sorFile) {return;}
        float x1 = Math.min(zoomX0, zoomX1);
        float x2 = Math.max(zoomX0, zoomX1);
        float y1 = Math.min(zoomY0, zoomY1);
        float y2 = Math.max(zoomY0, zoomY1);
        float dx = x2 - x1;
        float midx = x1 + dx/2.0f;
        float dy = y2 - y1;
        float midy = y1 + dy/2.0f;
        // Example: a view 1000 px wide, a rectangle 200 px wide and scale 1 give 5.
        float xs = Float.valueOf(m_app.xScale) * Math.abs(getWidth()/dx);
        float ys = Float.valueOf(m_app.yScale) * Math.abs(getHeight()/dy);
        
        if (xs < 1.0f) {xs = 1.0f;}
        if (ys < 1.0f) {ys = 1.0f;}
        if (xs > m_app.maxXYScale) {
            xs = m_app.maxXYScale;
        }
        if (ys > m_app.maxXYScale) {
            ys = m_app.maxXYScale;
        }
        
        float ypixmax = (getHeight() - 1) / Math.abs(sorFile.dataPts.maxData - sorFile.dataPts.minData);       // pixels for db
        float wpixmax = (float)getWidth() /sorFile.dataPts.numberOfDataPoints;
        // The new offset puts the rectangle centre at the screen centre. Example: 10000 samples,
        // width 1000, xStep 0.1, rectangle 200 to 400 and xs 5 give 0 + 3000 - 500/0.5 = 2000, so
        // screen x 500 shows sample 3000 as before.
        sorFile.indexOffset = Math.round(sorFile.indexOffset + Math.round(midx/sorFile.getXStep())
        		- getWidth()/2.0f/(wpixmax*xs));
        float dBOffset = midy/sorFile.getYStep() + sorFile.dBOffset - midy/(ypixmax*ys);
        m_app.xScale = String.format(Locale.US, "%f", xs); 
        m_app.yScale = String.format(Locale.US, "%f", ys);
        m_app.xScale = m_app.xScale.replace(",", ".");
        m_app.yScale = m_app.yScale.replace(",", ".");
        sorFile.dBOffset = dBOffset;
        sorFile.recalcXYSteps(m_app, getWidth(), getHeight(), sorFile);
        controlSorFileOffsets(false);
        }
        
        m_app.updateMapVisibility();
        m_app.updateOTDRView();
    }

    /**
     * Routes touches on the reference trace. In zoom mode everything goes to the one-finger
     * rectangle handler. Otherwise a touch on a cursor selects it for dragging, a touch beside the
     * cursors starts the timer walk, a one-finger move drags or pans, and a two-finger move
     * pinches. The event is always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	int refference = m_app.getReferenceSorFileIndex();
        SorFile sorFile = m_app.getSorFile(refference);
        // Without a reference or its data the event is consumed and ignored.
        if (null == sorFile) {return true;}
        if (!sorFile.isDataPtsPresent) {return true;}
        if (m_app.isZoomModeOn) {
            return onTouchEventZoom1Finger(ev);
        }
        // The mask strips the pointer index bits, so pointer-down and pointer-up actions compare
        // as plain values.
        final int action = ev.getAction()&MotionEvent.ACTION_MASK;
        final int pointerCount = ev.getPointerCount();
        boolean needUpdate = false;
        
        final Point[] newPoints = new Point[pointerCount];

        for (int index = 0; index < pointerCount; index++) {
            newPoints[index] = new Point((int)ev.getX(index), (int)ev.getY(index));
        }
        // firstPoints is fixed at the first event with two or more pointers and cleared once only
        // one is left.
        if(1 < pointerCount) {
            if (null == firstPoints) {
                firstPoints = newPoints.clone();
            }
        } else {
            firstPoints = null;
        }
        int upStep = -1;
        // Only a single-pointer down picks a cursor or starts a walk.
        if (((MotionEvent.ACTION_POINTER_DOWN == action) || (MotionEvent.ACTION_DOWN == action)) &&
                (1 == pointerCount)) {
                // A hit within the pixel limit makes that cursor active and draggable.
                int selectedCursorIndex = getNearestCursorIndex(sorFile, newPoints[0].x);
                if ((selectedCursorIndex >= 0) && (selectedCursorIndex < sorFile.cursor.length)) {
                            isCursorDirectlySelected = true;
                            sorFile.activeCursor = selectedCursorIndex;
                } else {
                            // touching aside of the cursors moves the active cursor towards the touch
                            float coordinate = sorFile.getXStep()*(sorFile.cursor[sorFile.activeCursor].getDataIndex()
                              - sorFile.indexOffset);
                            // Cursor index at the start, used on release to tell whether the timer
                            // moved the cursor.
                            firstCursorDataIndex = Math.round((sorFile.getXStep()*sorFile.indexOffset + coordinate)/sorFile.getXStep());
                            // Walk direction, toward the touch.
                            cursorDeltaX = (newPoints[0].x > coordinate) ? 1 : -1;
                            // Any earlier timer is stopped, so only one walk runs.
                            if (null != cursorMoverTimer) {killCursorMoverTimer();}
                            cursorMoverTimer = new Timer();
                            cursorMoverTimer.schedule(new TimerTask() {
                                // Per-task flag: marker values are cleared once, at the first
                                // tick.
                                boolean running = false;
                                @Override
                                public void run() {
                                    // Timer ticks run on the timer thread, so cursor and view
                                    // changes are posted to the UI thread.
                                    OTDRActivity.getActivity().runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            if (!running){ 
                                                if (SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode()) {
                                                    m_app.clearDistanceAndAttenuationsInfor();
                                                }
                                                running = true;
                                            }

                                            // The reference is looked up again at every tick.
                                            SorFile refSorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
                                            
                                            if (null != refSorFile) {
                                                float coordinate = refSorFile.getXStep()*(refSorFile.cursor[refSorFile.activeCursor].getDataIndex() - refSorFile.indexOffset);
                                                int currentIndex = Math.round(coordinate/refSorFile.getXStep()) + refSorFile.indexOffset;
                                                // The cursor moves one pixel further in the walk
                                                // direction. When that pixel still maps to the same
                                                // index, as happens when zoomed in, the cursor steps
                                                // one index instead. Example: with xStep 4 and the
                                                // cursor at 4k, (4k + 1)/4 rounds to k, so k + 1 is
                                                // used.
                                                int shiftedIndex = Math.round((coordinate + cursorDeltaX)/refSorFile.getXStep()) + refSorFile.indexOffset;
                                                refSorFile.setActiveCursorWithRangeControl((currentIndex == shiftedIndex) ? shiftedIndex + ((cursorDeltaX <= 0) ? -1 : 1) : shiftedIndex, m_app.getMeasureMode());
                                                invalidateSelfAndMap();
                                            }
                                        }});
                                }
                            }, MIN_CURSOR_MOVE_TIME, CURSOR_MOVE_DELAY);
                }
        }
                
        // Release ends direct selection and stops any walk.
        if (MotionEvent.ACTION_UP == action) {
            isCursorDirectlySelected = false;
            if (null != cursorMoverTimer) {
                float coordinate = sorFile.getXStep()*(sorFile.cursor[sorFile.activeCursor].getDataIndex() - sorFile.indexOffset);
                // a short tap moves the cursor by at least one point
                if (Math.round(coordinate/sorFile.getXStep()) + sorFile.indexOffset == firstCursorDataIndex) {
                    // A tap released before the timer moved the cursor steps it once toward the
                    // touch. upStep is +1 rightward and -1 leftward, which forces at least one
                    // index when a pixel maps to the same sample.
                    float shifted;
                    if (cursorDeltaX > 0) {
                        shifted = coordinate + 1.0f;
                        upStep = 1;
                    } else {
                        shifted = coordinate - 1.0f;
                    }
                    int shiftedIndex = Math.round(shifted/sorFile.getXStep()) + sorFile.indexOffset;
                    sorFile.setActiveCursorWithRangeControl((firstCursorDataIndex == shiftedIndex) ?
                                             shiftedIndex + upStep : shiftedIndex, m_app.getMeasureMode());
                }
                killCursorMoverTimer();
            }
            // Marker values are recomputed on release.
            if (SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode()) {
                m_app.updateDistanceAndAttenuations();
            }
        }
        // A gesture taken away by a parent ends with a cancel and no release: the timer stops too.
        if (MotionEvent.ACTION_CANCEL == action) {
            killCursorMoverTimer();
        }
            
        // Two pointers with saved old and first points make a pinch. zoom fails only without a
        // reference file or its data, and that shows an alert.
        if (MotionEvent.ACTION_MOVE == action) {
            if ((null != oldPoints) && (1 < oldPoints.length) &&
                    (null != firstPoints) && (1 < firstPoints.length) &&
                    (1 < pointerCount)) {
              killCursorMoverTimer();
              if (!zoom(firstPoints, oldPoints, newPoints)) {
                    new AlertDialog.Builder(OTDRActivity.getActivity()).setMessage(R.string.errorCantPerformZooming).
                    setIcon(R.drawable.critical).
                    setTitle(R.string.errorCaption).create().show();
              }
            } else if ((null != oldPoints) && (1 == oldPoints.length) && (1 == pointerCount)) {
                // Dragging a selected cursor: the cursor follows the finger's x through the
                // inverse of the screen mapping.
                if (isCursorDirectlySelected) {
                    killCursorMoverTimer();
                    if (SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode()) {
                            m_app.clearDistanceAndAttenuationsInfor();
                    }
                    sorFile.setActiveCursorWithRangeControl(Math.round((newPoints[0].x + sorFile.getXStep()*sorFile.indexOffset)/sorFile.getXStep()), m_app.getMeasureMode());
                } else {
                    float xDif = oldPoints[0].x - newPoints[0].x;
                    float yDif = oldPoints[0].y - newPoints[0].y;
                    // Pans when the finger moved more than the threshold or when no timer is
                    // waiting; a pan stops the timer.
                    if ((MIN_SCROLL_DX < Math.abs(xDif)) || (MIN_SCROLL_DY < Math.abs(yDif)) ||
                            (null == cursorMoverTimer)) {
                                if (null != cursorMoverTimer) {killCursorMoverTimer();}
                                // Pixel deltas become offset units through the steps. Example:
                                // yStep 20 px per dB and a 40 px delta add 2 dB. The offsets are
                                // clamped afterwards.
                                sorFile.dBOffset = (sorFile.dBOffset*sorFile.getYStep() + yDif)/sorFile.getYStep();
                                sorFile.indexOffset = Math.round((sorFile.indexOffset*sorFile.getXStep() + xDif)/sorFile.getXStep());
                                controlSorFileOffsets(false);
                                needUpdate = true;
                    }
                }
            }
        }
                
        // Saved after every event, down and up included, for the next move.
        oldPoints = newPoints.clone();
        // A pan goes through the app's update; every other event redraws this view and the map.
        if (needUpdate) {
            m_app.updateOTDRView();
        } else {
            invalidateSelfAndMap();
        }
        
        return true;
    }
    
    /**
     * One-finger rectangle zoom: down sets the first corner, each move sets the second and redraws
     * the dashed rectangle, and release leaves zoom mode and applies the zoom. Downs of further
     * pointers are ignored.
     */
    private boolean onTouchEventZoom1Finger(MotionEvent ev) {
        final int action = ev.getAction()&MotionEvent.ACTION_MASK;
        if (MotionEvent.ACTION_DOWN == action) {
            zoomX0 = ev.getX();
            zoomY0 = ev.getY();
        } else if (MotionEvent.ACTION_POINTER_DOWN != action) {
            if (MotionEvent.ACTION_UP == action) {
                m_app.isZoomModeOn = false;
                zoomX1 = ev.getX();
                zoomY1 = ev.getY();
                zoom();
            } else if (MotionEvent.ACTION_MOVE == action) {
                zoomX1 = ev.getX();
                zoomY1 = ev.getY();
                invalidateSelfAndMap();
            }
        } 
        return true;
    }
    
    /**
     * Cancels and purges the timer, then clears the field. Does nothing when no timer runs.
     */
    private void killCursorMoverTimer() {
        if (null != cursorMoverTimer) {cursorMoverTimer.cancel(); cursorMoverTimer.purge(); cursorMoverTimer=null;}
    }
    
    /**
     * Index of the cursor closest to xPosition within the pixel limit, or -1. Marker mode checks
     * cursor 0, LSA mode every cursor, and other modes cursors 0 and 1. On a tie the lower index
     * wins.
     */
    private int getNearestCursorIndex(SorFile sorFile, float xPosition) {
        int cursorsCount = 2; 
        if (SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode()) {
            cursorsCount = 1;
        } else if (SorFile.MeasureMode.MEASURE_MODE_LSA_LOSS == m_app.getMeasureMode()) {
            cursorsCount = sorFile.cursor.length;
        }
        int indexFoundCursor = -1;
        float nearestCursorDelta = Float.MAX_VALUE;
        float cursorXPosition;
        for(int i=0; i < cursorsCount; i++) {
            cursorXPosition = Math.abs(sorFile.getXStep()*sorFile.cursor[i].getDataIndex() - sorFile.getXStep()*sorFile.indexOffset - xPosition);
            if ((cursorXPosition < nearestCursorDelta) &&
                (cursorXPosition < PIXEL_COUNT_FOR_MOUSE_CLICK_CURSOR)) {
                indexFoundCursor = i;
                nearestCursorDelta = cursorXPosition;
            }
        }
        return indexFoundCursor;
    }
    
    /**
     * Clamps the reference file's horizontal offset between positiveDistanceIndex and the last
     * offset that still fills the width. Its dB offset is clamped between 0 and maxDbOffset, which
     * is stored on the file.
     */
    public void controlSorFileOffsets(boolean positive) {
        int refference = m_app.getReferenceSorFileIndex();
        SorFile sorFile = m_app.getSorFile(refference);
        if (null == sorFile) {return;}
        if (!sorFile.isDataPtsPresent) {return;}
        // Largest offset that still fills the width. Example: 10000 samples, width 1000 and xStep
        // 0.2 give 10000 - 5000 = 5000.
        int maxindexoffset = sorFile.dataPts.numberOfDataPoints - Math.round(getWidth()/sorFile.getXStep());
        if (sorFile.indexOffset < sorFile.positiveDistanceIndex) {
            sorFile.indexOffset = sorFile.positiveDistanceIndex;
        }
        // The upper clamp runs second, so it wins when the data are shorter than the screen.
        if (sorFile.indexOffset > maxindexoffset) {
            sorFile.indexOffset = maxindexoffset;
        }
        
        // dB span of the data less the span the view shows.
        sorFile.maxDbOffset = sorFile.dataPts.maxData - sorFile.dataPts.minData - Math.round(getHeight()/sorFile.getYStep());
        
        if (sorFile.dBOffset > sorFile.maxDbOffset){
                sorFile.dBOffset = sorFile.maxDbOffset;  
        }
        // The zero clamp runs last, so it wins when maxDbOffset is negative.
        if (sorFile.dBOffset < 0.0f){
                sorFile.dBOffset = 0.0f;
        }
    }

    /**
     * Re-centres the reference trace vertically when its value at the screen's middle column lies
     * outside the view; a visible trace is left alone. With invalidate set and a change made, the
     * steps are recomputed and the app redraws.
     */
    public void autoSetVerticalRfgPosition(boolean invalidate) {
        int refference = m_app.getReferenceSorFileIndex();
        SorFile sorFile = m_app.getSorFile(refference);
        if (null == sorFile) {return;}
        if (!sorFile.isDataPtsPresent) {return;}
        if (null == sorFile.dataPts.scaledData) {return;}
        float memdBOffset = sorFile.dBOffset;
        // Data index at the screen's middle column. Outside the data it falls back to
        // positiveDistanceIndex.
        int index = getWidth();
        index /= 2;
        index = Math.round(((float)index)/sorFile.getXStep());
        index += sorFile.indexOffset;
        if (index < sorFile.positiveDistanceIndex) {index = sorFile.positiveDistanceIndex;}
        else if (index > sorFile.dataPts.numberOfDataPoints - 1) {index = sorFile.positiveDistanceIndex;}
        
        if ((0 > index) || (index >= sorFile.dataPts.scaledData.length)) {
            System.err.printf("[OTDR] very strange index: %d, while sorFile.dataPts.scaledData.length is %d\n",
                              index, sorFile.dataPts.scaledData.length);
            return;
        }
        // Pixel position of that value within the current window. Example: value 12, minData 2,
        // offset 0 and yStep 30 give d = 300, beyond a 250 px view, so the offset becomes 10 -
        // 125/30 ≈ 5.83 and d drops to 125, half the height.
        float d = (sorFile.dataPts.scaledData[index] - sorFile.dataPts.minData - memdBOffset)*
                  sorFile.getYStep();
        if ((d > 0) && (d < getHeight() - 1)){ return; }    // vertical position is ok
        sorFile.dBOffset = sorFile.dataPts.scaledData[index] - sorFile.dataPts.minData - 
                          getHeight()/2/sorFile.getYStep();
                
        if ((memdBOffset != sorFile.dBOffset) && invalidate) {
            sorFile.recalcXYSteps(m_app, getWidth(), getHeight(), sorFile);
            m_app.updateOTDRView();
        }
    }
    
    private boolean isCursorOnScreen(SorFile sorFile, int cursorIndex) {
    	// Highest cursor index the mode uses: 0 in marker mode, 4 in LSA mode and 1 otherwise.
    	// Higher indices count as off screen.
    	int extMax = (SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode() ?
                   0 : (SorFile.MeasureMode.MEASURE_MODE_LSA_LOSS == m_app.getMeasureMode() ?
                   4 : 1));
    if (cursorIndex > extMax) {
            return false;
    }
    if (cursorIndex < 0) {
            return false;
    }
    if (null == sorFile.dataPts.data) {
            return false;
    }	
    // Pixel x of the cursor; on screen means 0 to width - 1.
    int index = Math.round(sorFile.getXStep()*((float)sorFile.cursor[cursorIndex].getDataIndex() - sorFile.indexOffset));
    return !(index < 0 || index > getWidth() - 1);	
    }

    private void setCursorX(SorFile sorFile, int cursorIndex, int xPosition)
    {
    if (!sorFile.isDataPtsPresent) {return;}
    // Inverse mapping: the pixel divided by the step, plus indexOffset, rounded.
    sorFile.cursor[cursorIndex].setDataIndex(Math.round(((float)xPosition)/sorFile.getXStep() + sorFile.indexOffset));
    }

    /**
     * Moves every cursor the mode uses that is off screen to a default pixel position. It then
     * lets the file check the cursors, recomputes the fitted lines and redraws.
     */
    public void showHiddenCursors() {
        int refference = m_app.getReferenceSorFileIndex();
        SorFile sorFile = m_app.getSorFile(refference);
        if (null == sorFile) {return;}
        if (!sorFile.isDataPtsPresent) {return;}
        int w = getWidth();

            if (SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode()) {
                    if (!isCursorOnScreen(sorFile, 0)) {
                            setCursorX(sorFile, 0, w/2);
                    }
            } else if (SorFile.MeasureMode.MEASURE_MODE_LSA_LOSS == m_app.getMeasureMode()){
                    // LSA defaults: cursor 0 50 px left of centre, 4 at the centre, 1 50 px right
                    // of centre, 2 at x 5 and 3 at width - 5.
                    if (!isCursorOnScreen(sorFile, 0)) {
                            setCursorX(sorFile, 0, w/2 - 50);
                    }
                    if (!isCursorOnScreen(sorFile, 4)) {
                            setCursorX(sorFile, 4, w/2);
                    }
                    if (!isCursorOnScreen(sorFile, 1)) {
                       setCursorX(sorFile, 1, w/2 + 50);
                    }
                    if (!isCursorOnScreen(sorFile, 2)) {
                       setCursorX(sorFile, 2, 5);
                    }
                    if (!isCursorOnScreen(sorFile, 3)) {
                       setCursorX(sorFile, 3, w - 5);
                    }
            } else {
               // Other modes: cursor 0 at x 5 and cursor 1 at the centre.
               if (!isCursorOnScreen(sorFile, 0)) {
                       setCursorX(sorFile, 0, 5);
               }
               if (!isCursorOnScreen(sorFile, 1)) {
                       setCursorX(sorFile, 1, w/2);
               }
            }
        // checkCrusrors runs after the moves and before the fitted lines are recomputed from the
        // cursors.
        sorFile.checkCrusrors(m_app.getMeasureMode());
        // recalculate LSA lines
        if (SorFile.MeasureMode.MEASURE_MODE_APPROX_LOSS == m_app.getMeasureMode()){
            sorFile.lsaLine[0] = sorFile.getLSALine(
                    sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex(), 
                    sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());
        } else if (SorFile.MeasureMode.MEASURE_MODE_LSA_LOSS  == m_app.getMeasureMode()){
               sorFile.lsaLine[0] = sorFile.getLSALine(
                        sorFile.cursor[SorFile.CURSOR_LA_INDEX].getDataIndex(), 
                        sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex());
                    sorFile.lsaLine[1] = sorFile.getLSALine(
                        sorFile.cursor[SorFile.CURSOR_RB_INDEX].getDataIndex(), 
                        sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());
        }
        invalidateSelfAndMap();
        if (SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode()) {
            m_app.updateDistanceAndAttenuations();
        }
    }


    /**
     * Horizontal grid intervals, chosen from how many font lines fit the height. Example with font
     * 16: 400 px gives 25 lines and so 10 intervals, 100 px gives 5, 60 px gives 3 and 40 px gives
     * 2.
     */
    public static int getRfgGridNYLines(float gridFontSize, float gridHeight) {
        // the smaller the font, the more lines
        float k = gridHeight/gridFontSize;
        if (k > OTDRView.MAX_GRID_N_Y_LINES) {
            return OTDRView.MAX_GRID_N_Y_LINES;
        } else if (k > 5) {
            return 5;
        } else if (k > 3) {
            return 3;
        }
	return 2;
    }
    
    /**
     * Parameter labels for both reports. prepareReportStrings must produce the values in this same
     * order, since both reports index the two arrays together.
     */
    private final int[] reportParametersID = new int[] {
        R.string.File,
        R.string.Instrument,
        R.string.SerialNumber,
        R.string.Date,
        R.string.Cable,
        R.string.Fiber,
        R.string.Fiber_type,
        R.string.Line_begin,
        R.string.Line_end,
        R.string.Condition,
        R.string.Trace_type,
        R.string.Operator,
        R.string.Comment,
        R.string.Wave_length,
        R.string.Refraction_index,
        R.string.Range,
        R.string.Resolution,
        R.string.Pulse_width,
        R.string.Backscatter_coefficient,
        R.string.Loss_threshold,
        R.string.Reflectance_threshold,
        R.string.End_of_fiber_threshold,
        R.string.EndToEndLoss,
        R.string.LineORL
    };
    /**
     * Values for reportParametersID, rebuilt by prepareReportStrings; null until the first call
     * that finds a reference file.
     */
    private String[] reportValues;
    
    /**
     * Direct-mode headers, read from resources when the view is constructed. The COLUMN_..._DIRECT
     * constants are indices into this order.
     */
    private final String[] eventsTableHeaderStringsDirect = new String[] {
        OTDRActivity.getActivity().getString(R.string.textViewEventType),
        OTDRActivity.getActivity().getString(R.string.textViewEventNumber),
        OTDRActivity.getActivity().getString(R.string.textViewEventLocation),
        OTDRActivity.getActivity().getString(R.string.textViewEventLoss),
        OTDRActivity.getActivity().getString(R.string.textViewEventReflectance),
        OTDRActivity.getActivity().getString(R.string.textViewEventAttenuation),
        OTDRActivity.getActivity().getString(R.string.textViewEventFullLoss),
        OTDRActivity.getActivity().getString(R.string.textViewEventComment)
    };
    
    /**
     * Two-way headers: number and type for each direction, location, loss for each direction and
     * their average, then attenuation for each direction and its average.
     */
    private final String[] eventsTableHeaderStringsTwoWay = new String[] {
        OTDRActivity.getActivity().getString(R.string.textViewEventNumber),
        OTDRActivity.getActivity().getString(R.string.textViewEventType),
        OTDRActivity.getActivity().getString(R.string.textViewEventNumber),
        OTDRActivity.getActivity().getString(R.string.textViewEventType),
        OTDRActivity.getActivity().getString(R.string.textViewEventLocation),
        OTDRActivity.getActivity().getString(R.string.textViewEventLoss),
        OTDRActivity.getActivity().getString(R.string.textViewEventLoss),
        OTDRActivity.getActivity().getString(R.string.average_db),
        OTDRActivity.getActivity().getString(R.string.textViewEventAttenuation),
        OTDRActivity.getActivity().getString(R.string.textViewEventAttenuation),
        OTDRActivity.getActivity().getString(R.string.average_dbPerKm)
    };

    /**
     * Page footer for the PDF report: the footer text at the left margin and the page number at
     * the right, one font size below the bottom margin. The font is made at the first page end and
     * kept for the rest of the document.
     */
    public class HeaderAndFooter extends PdfPageEventHelper {
        private Font colontileFnt = null;

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // A failed font creation shows an alert and leaves that page without a footer.
            if (null == colontileFnt) {
                try {
                    colontileFnt = OTDRView.pdfFont(PRINT_COLONTILE_FONT_SIZE, Font.NORMAL, BaseColor.GRAY);
                } catch (Exception e) {
                    OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                    return;
                }
            }
            PdfContentByte directContent = writer.getDirectContent();
            // Baseline one font size below the bottom margin, inside the page's bottom margin
            // area.
            float y = document.bottom() - colontileFnt.getSize();
            ColumnText.showTextAligned(directContent, Element.ALIGN_LEFT, new Phrase(OTDRView.colontileString, colontileFnt),
                    document.left(), y, 0.0f);
            ColumnText.showTextAligned(directContent, Element.ALIGN_RIGHT,
                    new Phrase(String.format(Locale.US, "%d", writer.getPageNumber()), colontileFnt),
                    document.right(), y, 0.0f);
        }
    }
}
