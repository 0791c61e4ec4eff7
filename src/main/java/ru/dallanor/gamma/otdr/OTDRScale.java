/*
 * Draws the loss and distance axis labels next to the trace view, either on screen or onto a
 * report canvas. onDraw takes its sizes from the trace view and passes them to drawScale. For the
 * horizontal scale it also uses the vertical scale's width as a left offset. onReport passes a
 * caller-supplied Paint, which turns every colour black and fixes the stroke at 1. drawScale has
 * the reference trace recompute its pixel steps for the given size, then picks the vertical or
 * horizontal layout from the view's id, and draws nothing until that trace has scaled data.
 */
package ru.dallanor.gamma.otdr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class OTDRScale extends View {
	private		Paint mPaint = new Paint();

	private int				m_minStrokeWidth = 1;
	private int				RFG_BKGND_VIEW_OFFSET = 0;

	public OTDRScale(Context context) { super(context); initView(); }
	public OTDRScale(Context context, AttributeSet attrs) { super(context, attrs); initView(); }

	private void initView() {
		setBackgroundColor(Color.BLACK);
		m_minStrokeWidth = OTDRActivity.getActivity().minimalStrokeWidth();
	}

	private void setPaintColor(Paint paint, int color, boolean isReport) {
		paint.setColor(isReport ? Color.BLACK : color);
		// setColor also replaces the alpha, so the alpha has to be set after it.
		paint.setAlpha(254);
	}

	private void drawScale(Canvas canvas, float vWidth, float vHeight, int offX, int offY, final int width, final int height, Paint paint_) {
		final Paint p;
		boolean isReport;
		// A supplied paint is what marks report rendering; on screen the view's own mPaint is
		// used.
		if (paint_ != null) {
			p = paint_;
			isReport = true;
		} else {
			p = mPaint;
			isReport = false;
		}

		OTDRApp a = OTDRActivity.getOTDRApp();
		SorFile f = null;
		if (a != null) f = a.getSorFile(a.getReferenceSorFileIndex());
		if (f == null) return;
		if (f.dataPts == null) return;
		if (f.dataPts.scaledData == null) return;

		setPaintColor(p,
				Color.WHITE,
				isReport);

		if (isReport) p.setStrokeWidth(1f);
		else p.setStrokeWidth(m_minStrokeWidth);

		float fontsize = OTDRView.gridFontSize(isReport);
		int rfg_y_lines = OTDRView.getRfgGridNYLines(fontsize, vHeight);
		p.setTextSize(fontsize);

		// This must run before getYStep and getXStep are read, so that the steps match the width
		// and height passed in rather than a previous size.
		f.recalcXYSteps(a, width, height, f);

		if (getId() == R.id.verticalscale) {
			float vstart = f.dBOffset + f.dataPts.minData;
			// The labels grow downward, as the loss that the trace is drawn with does: vmax is the
			// value at the bottom pixel row, (height - 1) / yStep dB below the top.
			float vmax = vstart + (height - 1) / f.getYStep();
			// Example: vstart 0, height 401 and yStep 20 give vmax 20 dB, and with 10 grid lines
			// dy is 2.
			float dy = (vmax - vstart) / rfg_y_lines;
			String vfmt;
			if (dy < 0.01f) vfmt = "%06.3f";
			else vfmt = "%05.2f";

			float v = vstart;
			for (int line = 0; line < rfg_y_lines; line++) {
				String str = null;
				// Row 0 shows the unit instead of a number, but v still advances, so row 1 reads
				// vstart + dy.
				if (line == 0) {
					str = OTDRActivity.getActivity().getString(R.string.dB);
					setPaintColor(p,
							Color.YELLOW,
							isReport);
				} else {
					str = String.format(vfmt, v);
					setPaintColor(p,
							Color.LTGRAY,
							isReport);
				}
				float y = offY + line * ((float) height / rfg_y_lines) + p.getFontSpacing() / 2.0f;
				// The baseline is kept at least one font spacing from the top so the text is not
				// clipped, and no lower than the view's bottom.
				if (y < p.getFontSpacing()) y = p.getFontSpacing();
				if (y > vHeight) y = vHeight;
				canvas.drawText(str, 0.0f, y, p);
				v += dy;
			}
		} else {
			float startKm = (float) f.recalcDistance(f.indexOffset);
			int len = (width - 1);
			// endKm is the distance of the sample under the last pixel column, len / xStep samples
			// past indexOffset, with the cast truncating.
			float endKm = (float) f.recalcDistance(f.indexOffset + (int) (len / f.getXStep()));
			float dx = (endKm - startKm) / OTDRView.RFG_GRID_N_X_LINES;
			String xfmt;
			// The decimals follow the step size; for example dx 0.05 km gives "%.2f" and dx 2.5 km
			// gives "%.0f".
			if (dx < 0.01f) xfmt = "%.3f";
			else if (dx < 0.1f) xfmt = "%.2f";
			else if (dx < 1.0f) xfmt = "%.1f";
			else xfmt = "%.0f";
			float x = startKm;
			float lastLabelEnd = 0.0f;
			float y = (int) vHeight - 2;
			setPaintColor(p,
					Color.LTGRAY,
					isReport);
			// The test is <= so both ends get a label, RFG_GRID_N_X_LINES + 1 labels in all.
			for (int block = 0; block <= OTDRView.RFG_GRID_N_X_LINES; block += 1) {
				String str = String.format(xfmt, x);
				if (block == 0) str += " " + OTDRActivity.getActivity().getString(R.string.km);
				float strlen = p.measureText(str);
				// width / RFG_GRID_N_X_LINES is integer division. Example: width 800 with 10 lines
				// puts block 3 at offX + 240, minus half the label width to centre it.
				float labelX = offX + width / OTDRView.RFG_GRID_N_X_LINES * block - strlen / 2.0f;
				// Labels that would run past either edge of the scale view are pulled back inside
				// it.
				if (labelX < 0) labelX = RFG_BKGND_VIEW_OFFSET;
				if (labelX + strlen >= vWidth) labelX = (int) vWidth - strlen - RFG_BKGND_VIEW_OFFSET;

				// For block 0 the position was measured with the unit included, so number and unit
				// fit together as one label; only the grey number is drawn here.
				if (block == 0) str = String.format(xfmt, x);
				// Skip labels that would overlap the previous one
				if (lastLabelEnd < labelX) {
					canvas.drawText(str, labelX, y, p);
					// lastLabelEnd is the right edge of the last drawn label plus one space. Any label
					// starting at or before it is skipped.
					lastLabelEnd = labelX + p.measureText(str + " ");
				}
				// The unit is drawn in yellow right after the number's width, whatever the overlap
				// test decided for the number, and it moves lastLabelEnd past itself.
				if (block == 0) {
					labelX += p.measureText(str);
					str = " " + OTDRActivity.getActivity().getString(R.string.km);
					setPaintColor(p,
							Color.YELLOW,
							isReport);
					canvas.drawText(str, labelX, y, p);
					lastLabelEnd = labelX + p.measureText(str + " ");
					setPaintColor(p,
							Color.LTGRAY,
							isReport);
				}

				x += dx;
			}
		}
	}

	// Отчет
	public void onReport(Canvas canvas, float vWidth, float vHeight, int offX, int offY, final int width, final int height, Paint paint) {
		drawScale(canvas, vWidth, vHeight, offX, offY, width, height, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The scale has no size data of its own; it mirrors the trace view's width and height so
		// the labels line up with the grid.
		OTDRView v = OTDRActivity.getActivity().findViewById(R.id.otdrview);
		final int graphLeft;
		final int width;
		final int height;
		try {
			if (getId() == R.id.horizontalscale) {
				OTDRScale verticalScale = OTDRActivity.getActivity().findViewById(R.id.verticalscale);
				graphLeft = verticalScale.getWidth();
			} else {
				graphLeft = 0;
			}
			width = v.getWidth();
			height = v.getHeight();
		} catch (Exception e) {
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
			return;
		}
		drawScale(canvas, getWidth(), getHeight(), graphLeft, 0, width, height, null);
	}
}
