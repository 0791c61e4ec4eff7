/*
 * Draws a scaled miniature of the reference trace, a yellow box marking the part shown in the main
 * trace view, and cursor lines, either on screen (onDraw) or on a print page (onReport). All
 * drawing helpers reset the shared mPaint first and scale to the canvas clip bounds, so they must
 * run after the frame is painted and the clip is set. onDraw and onReport also store the drawn
 * area in clipRect. A touch uses clipRect to turn its position back into the reference file's
 * indexOffset and dBOffset, then asks the application to redraw. If no activity exists at
 * construction, m_app stays null and every helper returns without drawing.
 */
package ru.dallanor.gamma.otdr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Класс, реализующий отображение участка rfg на экране
 *
 */
public class OTDRMap extends View
{
	/**
	 * Минимальная ширина полосы линии
	 */
	private int m_minStrokeWidth = 1;

	/**
	 * Указатель на объект приложения
	 */
	OTDRApp m_app = null;

	/**
	 * Прямоугольник отсечения/обрамления области рисования rfg
	 */
	private Rect clipRect = new Rect( 1, 1, this.getWidth() - 2, this.getHeight() - 2 );

	/**
	 * Объект рисования
	 */
	private Paint mPaint = new Paint();

	/**
	 * Конструктор
	 * @param context	Контекст расширения Activity
	 */
	public OTDRMap(Context context) {
		super(context);

		initView();
	}
	/**
	 * Конструктор
	 * @param context	Контекст расширения Activity
	 * @param attrs		Атрибуты
	 */
	public OTDRMap(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	/**
	 * Инициализация: должна выполняться в конструкторе
	 */
	private void initView() {
		// Without an activity, m_app stays null and the stroke width stays 1.
		OTDRActivity activity = OTDRActivity.getActivity();

		if ( null == activity )
		{
			return;
		}

		m_app = (OTDRApp)activity.getApplication();
		m_minStrokeWidth = activity.minimalStrokeWidth();
	}

	/**
	 * Рисование кривой rfg
	 * @param canvas	Контекст устройства рисования
	 * @param isPrinter	Признак вывода на принтер
	 */
	private void drawRfg( Canvas canvas, boolean isPrinter )
	{
		if ( null == m_app )
		{
			return;
		}

		Paint paint = mPaint;

		paint.reset();

		int rfgIdx = m_app.getReferenceSorFileIndex();

		if ( -1 == rfgIdx )
		{
			return;
		}

		int color = OTDRView.COLOR_RFG[rfgIdx];

		SorFile sorFile = m_app.getSorFile(rfgIdx);
		SorFile.DataPts dataPts = sorFile.dataPts;
		int i, x, y;

		if ( !isPrinter ) paint.setStrokeWidth(m_minStrokeWidth);

		if ( sorFile.isDataPtsPresent )
		{
			int cw = canvas.getClipBounds().right - canvas.getClipBounds().left;	// Ширина участка отображения rfg
			int ch = canvas.getClipBounds().bottom - canvas.getClipBounds().top;	// Высота участка отображения rfg
			// curindextotal becomes the number of points in scale ranges 0 through k, which is the
			// index where range k+1 begins; e.g. totals {100, 200} with k = 0 give 100, and at i =
			// 100 the loop moves to k = 1 and a limit of 300.
			int curindex = sorFile.positiveDistanceIndex;							// номер первой дисплейной точки отсчета
			short k = sorFile.getScaleFactorIndex( curindex );				// номер диапазона шкалы, за который ответственна текущая точка (первая)
			long curindextotal = 0;
			for ( i = 0; i <= k; i++ )
			{
				curindextotal += dataPts.totalDataPointsUsingScaleFactor[i];
			}

			paint.setColor( color );
			paint.setStyle(Paint.Style.FILL);
			paint.setPathEffect(null);
			paint.setXfermode(null);

			// ky is pixels per data unit over the full data range, and y0 shifts the view so that
			// minData lands on the clip top.
			float ky = (float)ch / Math.abs(dataPts.maxData - dataPts.minData);
			int x0 = canvas.getClipBounds().left;
			float y0 = canvas.getClipBounds().top - sorFile.dataPts.minData * ky ;

			int ymin = Integer.MAX_VALUE;
			int ymax = Integer.MIN_VALUE;
			int bufx = -1;
			int bufy = -1;

			for ( i = curindex; i < dataPts.numberOfDataPoints; i++ )
			{
				if ( curindextotal <= i )
				{
					curindextotal += dataPts.totalDataPointsUsingScaleFactor[++k];
				}

				// Several samples can share one pixel column, so their highest and lowest scaled
				// values are gathered until the column changes.
				ymax = Math.max( dataPts.data[i] * dataPts.scaleFactors[k], ymax );
				ymin = Math.min( dataPts.data[i] * dataPts.scaleFactors[k], ymin );

				// This gives x0 + i*cw/N in integer steps; e.g. i = 500, cw = 300, N = 1000 lands
				// 150 px right of x0.
				x = x0 + 10 * i * cw / sorFile.dataPts.numberOfDataPoints / 10;

				// Columns left of the canvas restart the min/max gathering, so off-screen samples
				// do not widen the first visible column.
				if ( 0 > x )
				{
					ymax = Integer.MIN_VALUE;
					ymin = Integer.MAX_VALUE;
				}

				if ( ( bufx != x ) && ( 0 <= x ) )
				{
					// The gathered products are divided by 1000000 before the ky scale is applied.
					y = (int)(y0 + (double)ymax * ky / 1000000);
					int y1 = (int)(y0 + (double)ymin * ky / 1000000);

					// When the column spans a range, the low end is taken if it is at or above the
					// previous point; otherwise the high end is used.
					if ( y != y1 )
					{
						if ( y1 <= bufy ) y = y1;
					}
					else
					{
						y = y1;
					}

					// The first column has no earlier point, so it draws a zero-length line from
					// itself.
					if ( -1 == bufx )
					{
						bufx = x;
						bufy = y;
					}

					canvas.drawLine( bufx, bufy, x, y, paint );

					bufx = x;
					bufy = y;

					// Drawing stops once the column reaches the clip width; remaining samples are
					// not read.
					if ( x >= cw - 1 )
					{
						break;
					}

					ymax = Integer.MIN_VALUE;
					ymin = Integer.MAX_VALUE;
				}
			}
		}
	}

	/**
	 * Рисование прямоугольника, соответствующего участку rfg на экране
	 * @param canvas	Контекст устройства рисования
	 * @param winwidth	Ширина активного окна представления rfg на экране
	 * @param isPrinter	Признак вывода на принтер
	 */
	private void drawRfgPosition( Canvas canvas, float winwidth, boolean isPrinter )
	{
		if ( null == m_app )
		{
			return;
		}

		Paint paint = mPaint;

		paint.reset();

		if ( !isPrinter )
		{
			paint.setStrokeWidth( m_minStrokeWidth );
		}

		int cw = canvas.getClipBounds().right - canvas.getClipBounds().left;	// Ширина участка отображения rfg
		int ch = canvas.getClipBounds().bottom - canvas.getClipBounds().top;	// Высота участка отображения rfg

		int rfgIdx = m_app.getReferenceSorFileIndex();

		if ( -1 == rfgIdx )
		{
			return;
		}

		SorFile sorFile = m_app.getSorFile( rfgIdx );

		if ( null == sorFile )
		{
			return;
		}

		if ( !sorFile.isDataPtsPresent )
		{
			return;
		}

		float x0 = canvas.getClipBounds().left;
		float y0 = canvas.getClipBounds().top;

		float ky    = (float)ch / Math.abs( sorFile.dataPts.maxData - sorFile.dataPts.minData );

		// kx maps a data index to this view's pixels. The main view width divided by getXStep()
		// gives the visible span in points. E.g. cw = 200, N = 1000, indexOffset = 300, winwidth =
		// 801, xStep = 2 gives x1 = 60 and x2 = 140.
		float kx = (float)cw / (float)sorFile.dataPts.numberOfDataPoints;
		float x1 = kx * (float)sorFile.indexOffset;
		float x2 = ( winwidth - 1 ) / sorFile.getXStep() * kx + x1;

		float y1 = ky * sorFile.dBOffset;
		// The box height is this view's height divided by yScale, starting at the dB offset scaled
		// by ky.
		float y2 = (float)( ch - 1 ) / Float.valueOf( m_app.yScale ) + y1;

		paint.setColor( Color.YELLOW );
		paint.setStyle( Paint.Style.STROKE );
		canvas.drawRect( x0 + x1, y0 + y1, x0 + x2, y0 + y2, paint );
	}

	/**
	 * Рисование маркеров
	 * @param canvas	Контекст устройства рисования
	 * @param isPrinter	Признак вывода на принтер
	 */
	private void drawCursors( Canvas canvas, boolean isPrinter )
	{
		if ( null == m_app )
		{
			return;
		}

		Paint paint = mPaint;

		paint.reset();

		int rfgIdx = m_app.getReferenceSorFileIndex();

		if ( -1 == rfgIdx )
		{
			return;
		}

		SorFile sorFile = m_app.getSorFile( rfgIdx );

		if ( ( null == sorFile ) || ( !sorFile.isDataPtsPresent ) )
		{
			return;
		}

		float x0 = canvas.getClipBounds().left;
		float y0 = canvas.getClipBounds().top;
		float y2 = canvas.getClipBounds().bottom;
		float kx    = (float)(canvas.getClipBounds().right - canvas.getClipBounds().left) / (float)sorFile.dataPts.numberOfDataPoints;

		if ( !isPrinter )
		{
			paint.setStrokeWidth( m_minStrokeWidth );
		}
		else
		{
			paint.setStrokeWidth( 1 );
		}

		// Cursor A's colour depends on the measure mode; printing always uses black at width 1.
		if ( SorFile.MeasureMode.MEASURE_MODE_MARKER == m_app.getMeasureMode() )
		{
			paint.setColor( OTDRView.COLOR_CURSORS_MARKER );
		}
		else
		{
			paint.setColor( Color.WHITE );
		}

		if ( isPrinter )
		{
			paint.setColor( Color.BLACK );
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setPathEffect(null);

		float x1 = x0 + kx * (float)sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex();
		canvas.drawLine( x1, y0, x1, y2, paint );

		// Cursor B appears only outside marker mode, as a dashed line of 6 px on and 6 px off.
		if ( SorFile.MeasureMode.MEASURE_MODE_MARKER != m_app.getMeasureMode() )
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect( new DashPathEffect(new float[] {6, 6}, 0) );
			float x2 = x0 + kx * (float)sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
			canvas.drawLine( x2, y0, x2, y2, paint );
		}

		// The fill style and cleared path effect are restored so the dash does not carry over to
		// later use of mPaint.
		paint.setStyle(Paint.Style.FILL);
		paint.setPathEffect(null);
	}

	/**
	 * Формирование rfg для печати
	 * @param canvas		Контекст рисования
	 * @param canvaswidth	Ширина страницы
	 * @param canvasheight	Высота страницы
	 * @param winwidth		Видимая ширина поля отображения rfg
	 */
	public void onReport( Canvas canvas, int canvaswidth, int canvasheight, float winwidth )
	{
		Paint paint = mPaint;

		paint.reset();
		paint.setColor( Color.BLACK );
		// Black fills the page, then white fills the inset clip, leaving a black border; the
		// page's own background is not assumed.
		canvas.drawRect( 0, 0, canvaswidth - 1, canvasheight - 1, paint );

		paint.setColor( Color.WHITE );
		// Stored so that touch mapping uses the page area until the next onDraw replaces it.
		clipRect.set( new Rect( 1, 1, canvaswidth - 2, canvasheight - 2 ) );
		canvas.clipRect( 1, 1, canvaswidth - 2, canvasheight - 2 );

		canvas.drawRect( 0, 0, canvaswidth - 1, canvasheight - 1, paint );

		drawRfg( canvas, true );
		drawRfgPosition( canvas, winwidth, true );
		drawCursors( canvas, true );
	}

    /**
     * Рисование
     * @param canvas	Контекст устройства рисования
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
		Paint paint = mPaint;

		paint.reset();
		paint.setStrokeWidth( m_minStrokeWidth );

		paint.setColor( Color.WHITE );
		canvas.drawRect( 0, 0, this.getWidth() - 1, this.getHeight() - 1, paint );
		paint.setColor( Color.BLACK );
		// The inverse of the report frame is used: white border, black field. The field is saved
		// for changeRfgPos.
		clipRect.set( new Rect( 1, 1, this.getWidth() - 1, this.getHeight() - 1 ) );
		canvas.clipRect( 1, 1, this.getWidth() - 2, this.getHeight() - 2 );
		canvas.drawRect( 0, 0, this.getWidth() - 1, this.getHeight() - 1, paint );

		drawRfg(canvas, false);

		OTDRView otdrView = (null == OTDRActivity.getActivity()) ? null : (OTDRView)OTDRActivity.getActivity().findViewById(R.id.otdrview);

		if ( null == otdrView )
		{
			return;
		}

		// The yellow box and cursors need the main trace view's width; if that view is not found,
		// only the trace is drawn.
		drawRfgPosition( canvas, otdrView.getWidth(), false );
		drawCursors( canvas, false );
    }

    /**
     * Реакция на события касания участка отображения rfg на экране
     * @param event		Событие касания
     */
	private void changeRfgPos(MotionEvent event)
	{
		if ( null == m_app )
		{
			return;
		}

		// The box geometry is rebuilt here the same way drawRfgPosition builds it, but from the
		// stored clipRect and the full main view width.
		SorFile sorFile = m_app.getSorFile( m_app.getReferenceSorFileIndex() );
		OTDRView otdrView = OTDRActivity.getActivity().findViewById(R.id.otdrview);

		if ( null == sorFile )
		{
			return;
		}

		if ( null == sorFile.dataPts )
		{
			return;
		}

		if ( !sorFile.isDataPtsPresent )
		{
			return;
		}

		float otdrW = otdrView.getWidth();
		float clipW = clipRect.right - clipRect.left;
		float clipH = clipRect.bottom - clipRect.top;

		float x = event.getX();
		float y = event.getY();

		float kx = clipW / (float)sorFile.dataPts.numberOfDataPoints;
		float ky = clipH / Math.abs( sorFile.dataPts.maxData - sorFile.dataPts.minData );
		float x1 = kx * (float)sorFile.indexOffset;
		float x2 = otdrW / sorFile.getXStep() * kx + x1;
		float y1 = ky * sorFile.dBOffset;
		float y2 = clipH / Float.valueOf( m_app.yScale ) + y1;
		float dx2 = ( x2 - x1 ) / 2;
		float dy2 = ( y2 - y1 ) / 2;

		// The touch point becomes the box centre: e.g. kx = 0.2 and a box 80 px wide give dx2 =
		// 40, so a touch at x = 100 sets indexOffset to (100 - 40) / 0.2 = 300.
		sorFile.indexOffset = Math.round( ( x - dx2 ) / kx );
		sorFile.dBOffset = Math.round( ( y - dy2 ) / ky );

		// The largest start index still leaves a full main view of points; the offsets are then
		// kept between positiveDistanceIndex and that limit, and between 0 and maxDbOffset.
		int indexMaxOffset = sorFile.dataPts.numberOfDataPoints - Math.round( otdrW / sorFile.getXStep() );

		if ( sorFile.indexOffset < sorFile.positiveDistanceIndex ) sorFile.indexOffset = sorFile.positiveDistanceIndex;
		if ( sorFile.indexOffset > indexMaxOffset ) sorFile.indexOffset = indexMaxOffset;
		if ( sorFile.dBOffset < 0 ) sorFile.dBOffset = 0;
		if ( sorFile.dBOffset > sorFile.maxDbOffset ) sorFile.dBOffset = sorFile.maxDbOffset;

		m_app.updateOTDRView();
	}

    /**
     * Реакция на события касания участка отображения rfg на экране
     * @param event		Событие касания
     * @return	Всегда true
     */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every action with non-negative coordinates, including moves, recentres the box, so
		// dragging moves it continuously. Returning true keeps the following events coming to this
		// view.
		if ( ( 0.0f <= event.getX() ) && ( 0.0f <= event.getY() ) )
		{
			changeRfgPos(event);
		}

		return true;
	}
}
