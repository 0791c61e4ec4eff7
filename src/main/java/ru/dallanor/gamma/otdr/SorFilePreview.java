/*
 * A View that, on every draw, takes the file chosen in the current FileDialog, loads and parses it
 * into its own SorFile, and previews it. It paints a framed background, then drawRfg scales the
 * trace into the frame and drawSorInfoText builds a summary of the acquisition parameters. The
 * summary goes into an attached EditText if one was set, otherwise it is drawn in the frame's
 * top-right corner. The shared Paint and clipRect carry state between these steps, so onDraw must
 * set clipRect before calling the other two.
 */
package ru.dallanor.gamma.otdr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.io.File;

public class SorFilePreview extends View
{
	/**
	 * Single Paint reused by every drawing step, each of which calls reset() before configuring
	 * it.
	 */
	private Paint mPaint = new Paint();
	/**
	 * The size used here is replaced in onDraw before any drawing reads clipRect.
	 */
	private Rect clipRect = new Rect(1,1,getWidth() - 2,getHeight() - 2);
	private SorFile sorFile = null;
	private int m_minStrokeWidth = 1;
	/**
	 * When set, the parameter summary is written here instead of onto the canvas.
	 */
	private EditText editText = null;
	
	public SorFilePreview(Context context)
	{
		super(context);
		initView();
	}
	
	public SorFilePreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}
	
	private void initView()
	{
		// Needs the activity instance to exist when the view is constructed, as its stroke width
		// is read here.
		m_minStrokeWidth = OTDRActivity.getActivity().minimalStrokeWidth();
		sorFile = new SorFile();
	}
	
	public void setEditText(EditText editText)
	{
		this.editText = editText;
		editText.setSingleLine(false);	// This allows to show multiple lines
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Clearing first means a file that fails to load or parse leaves no summary from an
		// earlier draw.
		if (null != editText)
		{
			editText.setText("");
		}
		Paint p = mPaint;
		p.reset();
		p.setStrokeWidth(m_minStrokeWidth);
		p.setColor(Color.WHITE);
		// After reset() the paint fills, so the white rectangle followed by the black one inset by
		// 1 pixel leaves a 1-pixel white frame.
		canvas.drawRect(0,0,getWidth()-1,getHeight()-1,p);
		p.setColor(Color.BLACK);
		clipRect.set(1,1,getWidth()-2,getHeight()-2);
		canvas.drawRect(clipRect.left,clipRect.top,clipRect.right,clipRect.bottom,p);
		// The file is read and parsed again on every onDraw call, not cached between draws.
		FileDialog df = FileDialog.getActivity();
		if (null != df)
		{
			File f = df.getSelectedFile();
			if (null != f && null != sorFile)
			{
				String s = f.getAbsolutePath();
				if ((s != null ? sorFile.loadSorFileBuffer(s,false) : 0) > 0) // If SOR file has been loaded
				{
					if (sorFile.extractSorFile()) // If SOR file has been parsed without errors
					{
						drawRfg(canvas);
						drawSorInfoText(canvas);
					}
				}
			}
		}
	}
	
	/** Draws the OTDR trace of the selected SOR file.
	 */
	private void drawRfg(Canvas canvas)
	{
		Paint p = mPaint;
		p.reset();
		final SorFile.DataPts dataPts = sorFile.dataPts;
	
		// Without a data points block nothing is plotted and the frame stays black.
		if (sorFile.isDataPtsPresent)
		{
			p.setStrokeWidth(m_minStrokeWidth);
			int xEnd = clipRect.width();
			int yEnd = clipRect.height();
			short scaleIdx = 0;
			int axisU = sorFile.positiveDistanceIndex; // counts samplings of dataPoints[]
			// The scale factor index is the block of samples that holds axisU; axisV sums the
			// block sizes up to and including it, so it is the first index past that block. E.g.
			// blocks of 1000 and 3000 points with axisU 200 give scaleIdx 0 and axisV 1000.
			scaleIdx = sorFile.getScaleFactorIndex(axisU);
			long axisV = 0; // Samples count in the corresponding origin frame (for axis U)
			for (short i = 0; i <= (scaleIdx) && (i < dataPts.totalDataPointsUsingScaleFactor.length); ++i)
			{
				axisV += dataPts.totalDataPointsUsingScaleFactor[i];
			}
	
			{
				p.setColor(OTDRView.COLOR_RFG[0]);
				p.setStyle(Paint.Style.FILL);
				p.setPathEffect(null);
				p.setXfermode(null);
				// Pixels per data unit, so the full minData..maxData span fills the clip height.
				float zoom = yEnd / Math.abs(dataPts.maxData - dataPts.minData);
				int xOffset = clipRect.top;
				// Chosen so that a plotted value equal to minData lands on the frame's top edge,
				// and larger values lie lower.
				float yOffset = xOffset - sorFile.dataPts.minData * zoom;
				int m = Integer.MAX_VALUE; // Minimum of the samples falling into the current abscissa
				int M = Integer.MIN_VALUE; // Maximum of the samples falling into the current abscissa
				int X = -1; // Abscissa of the previous point
				int Y = -1; // Ordinate of the previous point
				for (int u = axisU; u < dataPts.numberOfDataPoints; ++u)
				{
					// On crossing into the next block the scale factor index advances; axisV grows
					// only while a further block size exists.
					if (axisV <= u)
					{
						scaleIdx = (short)(scaleIdx + 1);
						if (dataPts.totalDataPointsUsingScaleFactor.length > scaleIdx)
						{
							axisV += dataPts.totalDataPointsUsingScaleFactor[scaleIdx];
						}
					}
					// Samples that fall on the same pixel column are folded into their scaled
					// minimum m and maximum M.
					M = Math.max(dataPts.data[u] * dataPts.scaleFactors[scaleIdx],M);
					m = Math.min(dataPts.data[u] * dataPts.scaleFactors[scaleIdx],m);
					// Integer arithmetic maps sample u across the clip width. E.g. u 500, width
					// 798 and 16000 points give 3990000 / 16000 = 249, / 10 = 24, + 1 = 25.
					int x = xOffset + 10 * u * xEnd / sorFile.dataPts.numberOfDataPoints /10;
					// The int product 10 * u * xEnd turns negative once it passes
					// Integer.MAX_VALUE; such columns are skipped and their extremes discarded.
					if (x < 0)
					{
						M = Integer.MIN_VALUE;
						m = Integer.MAX_VALUE;
					}
					if (X != x && x >= 0)
					{
						int ylo = (int)(yOffset + (double)m * zoom / 1e6);
						int yhi = (int)(yOffset + (double)M * zoom / 1e6);
						// The end point is the column's maximum, except when it equals the minimum
						// or the minimum's ordinate is not below the previous point, in which case
						// the minimum is used.
						if (yhi == ylo || ylo <= Y)
						{
							yhi = ylo;
						}
						// For the first column the start is the point itself, so the first
						// drawLine paints a single point.
						if (-1 == X)
						{
							X = x;
							Y = yhi;
						}
						canvas.drawLine(X,Y,x,yhi,p);
						if (x >= xEnd - 1) // When right-border is reached out, iterations stop ...
						{
							return; // Reach RFG right border, that is xEnd
						}
						X = x;
						Y = yhi;
						M = Integer.MIN_VALUE;
						m = Integer.MAX_VALUE;
					}
				}
			}
		}
	}
	
	/**
	 * Builds a newline-separated summary of the file's parameters and either puts it into editText
	 * or draws it over the trace.
	 */
	private void drawSorInfoText(final Canvas canvas)
	{
		String text;
		
		// Show date, refraction index, pulse duration, range ...
		String dt = OTDRActivity.getUTCTimeStamp("dd.MM.yyyy     HH:mm:ss", sorFile.fxdParams.dateTimeStamp);
		text = OTDRActivity.getActivity().getString(R.string.Date) + ": " + dt; // "Date"
		
		text = text + "\n";
		text = text + OTDRActivity.getActivity().getString(R.string.Instrument) + ": "; // "Instrument"
		text = text + sorFile.supParams.otdrMainFrameID;
		// The serial number is appended only when it is non-empty and not a single space.
		if ((sorFile.supParams.otdrMainFrameSN.length() > 0 && sorFile.supParams.otdrMainFrameSN.compareTo(" ") != 0))
		{
			text = text + ", #";
			text = text + sorFile.supParams.otdrMainFrameSN;
		}
		
		text = text + "\n";
		text = text + OTDRActivity.getActivity().getString(R.string.OpticalModule) + ": "; // "Optical module"
		text = text + sorFile.supParams.opticalModuleID;
		if ((sorFile.supParams.opticalModuleSN.length() > 0 && sorFile.supParams.opticalModuleSN.compareTo(" ") != 0))
		{
			text = text + ", #";
			text = text + sorFile.supParams.opticalModuleSN;
		}

		text = text + "\n";
		text = text + OTDRActivity.getActivity().getString(R.string.Wave_length); // Wave length
		final String wl = String.format(": %d ", sorFile.genParams.nominalWaveLength);
		String nm = OTDRActivity.getActivity().getString(R.string.nm);
		text = text + wl;
		text = text + nm;
		
		text = text + "\n";
		text = text + OTDRActivity.getActivity().getString(R.string.Refraction_index) + ": "; // "Refraction index"
		// The group index is stored times 100000, so 146800 prints as 1.468000.
		text = text + String.format("%f", sorFile.fxdParams.groupIndex / 100000.0f);
		
		text = text + "\n";
		float Range = (float)(sorFile.fxdParams.acquisitionRangeKm());
		// Ranges above 5 km are shown without decimals, shorter ones with one decimal.
		String rng = (Range > 5.0f ? String.format(": %.0f ", Range) :
			String.format(": %.1f ", Range));
		text = text + OTDRActivity.getActivity().getString(R.string.Range); // "Range"
		text = text + rng;
		text = text + OTDRActivity.getActivity().getString(R.string.km);
		// Pulse durations and resolutions ...
		for (int pl = 0; pl < sorFile.fxdParams.totalNumberOfPulseWidthsUsed; ++pl)
		{
			String pdri = String.format("[%d]: %d ", pl, sorFile.fxdParams.pulseWidthsUsed[pl]);
			text = text + "\n";
			text = text + OTDRActivity.getActivity().getString(R.string.Pulse_width); // "Pulse duration";
			text = text + pdri;
			text = text + OTDRActivity.getActivity().getString(R.string.ns);
			// Spacing between the first two plotted samples, scaled by 1000 for the m label; it is
			// the same value on every pulse line.
			float res = 1000.0f * (float)(sorFile.recalcDistance(sorFile.positiveDistanceIndex, sorFile.positiveDistanceIndex + 1));
			final String resProPulse4DL = (res < 1 ? "[%d]: %.2f " : "[%d]: %.1f ");
			final String resProPulse = String.format(resProPulse4DL, pl, res);
			text = text + "\n";
			text = text + OTDRActivity.getActivity().getString(R.string.Resolution); // "Resolution";
			text = text + resProPulse;
			text = text + OTDRActivity.getActivity().getString(R.string.m);
		}
		// Averagings
		if (sorFile.fxdParams.averagingTime != 0)
		{
			// The stored time is divided by 10 to get seconds and split into h:m:s. E.g. 37250
			// gives 3725 s, printed as 01:02:05.
			int averagingTimeSec = (sorFile.fxdParams.averagingTime / 10);
			String atpl = ": %02d:%02d:%02d";
			final String atri = String.format(atpl,(averagingTimeSec / 3600),((averagingTimeSec - (averagingTimeSec / 3600) * 3600) / 60),(averagingTimeSec - (averagingTimeSec / 3600) * 3600 - ((averagingTimeSec - (averagingTimeSec / 3600) * 3600) / 60) * 60));
			text = text + "\n";
			String averagingTime = OTDRActivity.getActivity().getString(R.string.AveragingTime); 
			text = text + averagingTime + atri;
		} else
		{
			String apl = ": %d";
			String ari = String.format(apl, sorFile.fxdParams.numberOfAverages);
			text = text + "\n";
			String numberOfAverages = OTDRActivity.getActivity().getString(R.string.NumberOfAverages);
			text = text + numberOfAverages + ari;
		}
		text = text + "\n";
		if (null != editText)
		{
			editText.setText(text);
		} else
		{
			Paint p = mPaint;
			p.reset();
			p.setTextSize(OTDRActivity.getActivity().recalcTextSize(16.0f));
			// split drops the trailing empty string left by the final newline, so the box height
			// counts only the real lines.
			String lines[] = text.split("\n");
			float yt = p.getFontSpacing();
			float lnmax = 0;
			for (int l = 0; l < lines.length; ++l)
			{
				lnmax = Math.max(lnmax, p.measureText(lines[l]));
			}
	
			p.setColor(Color.BLACK);
			// Black box at the top-right of the frame, as wide as the widest line and one font
			// spacing tall per line.
			canvas.drawRect(clipRect.right - lnmax,clipRect.top, clipRect.right - 0,clipRect.top + lines.length * yt, p);
			p.setColor(Color.WHITE);
			float x = clipRect.right - lnmax - 1;
			// drawText takes a baseline, so the first line starts one font spacing below the frame
			// top.
			float y = yt;
			for (int l = 0; l < lines.length; ++l)
			{
				canvas.drawText(lines[l], x, y, p); // Show each line
				y += yt;
			}
		}
	}
}
