package ru.dallanor.gamma.otdr;

import android.util.Log;

public class SorFile {


	public KeyEvents keyEvents;


	public DataPts dataPts;

	public LSALineParameters[] lsaLine;

	/**
	 * Line y = a * x + b; the default constructor gives the zero line.
	 */
	public static class LSALineParameters {

		private float private_a;
		private float private_b;

		public LSALineParameters(float a, float b) {
			private_a = a;
			private_b = b;
		}

		public LSALineParameters() {
			this(0,0);
		}

		float getA() {
			return private_a;
		}

		float getB() {
			return private_b;
		}

		void setA(float a) {
			private_a = a;
		}

		void setB(float b) {
			private_b = b;
		}

		float getY(long x) {
			return (private_a * x) + private_b;
		}

	}

	public LSALineParameters getLSALine(final int lsa0_i, final int lsa1_i) {

		double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0, meanY, meanX;
		double right, left;
		double b;
		LSALineParameters lsaline = new LSALineParameters();
		// With no data the zero line is returned, so every fitted value is 0.
		if (dataPts == null) return lsaline;
		if (dataPts.scaledData == null) return lsaline;
		int i, i0, i1, num;

		i0 = lsa0_i;
		i1 = lsa1_i;
		// Order is normalized so callers may pass the cursors either way round; indices are not
		// bounds-checked here.
		if (i0 > i1) {
			i = i0;
			i0 = i1;
			i1 = i;
		}

		num = i1 - i0 + 1; /* Number of data points */

		/* Add up entire LSA set */
		for (i = i0; i <= i1; i++) {
			sumY += (double) dataPts.scaledData[i];
			sumX += (double) i;
			sumXY += ((double) i * (double) dataPts.scaledData[i]);
			sumXX += ((double) i * (double) i);
		}

		/* Compute means of X and Y */
		meanY = sumY / (double) (num);
		meanX = sumX / (double) (num);

		/* Compute slope and intercept of LSA trend line */
		right = (double) (num) * meanX * meanX;
		left = sumXX - right;
		right = sumXY - (double) (num) * meanX * meanY;
		// With a single point left is zero, so slope and intercept come out NaN or infinite;
		// callers must pass distinct indices. For points 0..2 with y 1, 3, 5: left = 5 - 3 = 2,
		// right = 13 - 9 = 4, slope 2, intercept (15 - 13) / 2 = 1.
		b = right / left;
		lsaline.setA((float) b);
		right = (sumXX * meanY) - (meanX * sumXY);
		b = right / left;
		lsaline.setB((float) b);

		return lsaline;
	}

	private double get2PAttenuationCoefficient(int a, int b) {
		int lsa0_i = a;
		int lsa1_i = b;
		if (lsa0_i > lsa1_i) {
			lsa0_i = b;
			lsa1_i = a;
		}
		double loss;
		if (lsa0_i < 0 || dataPts.scaledData.length <= lsa1_i) {
			Log.e("BUG ", String.format("lsa0_i = %d, lsa1_i = %d, dataPts.scaledData.length = %d\n",lsa0_i, lsa1_i, dataPts.scaledData.length));
			return 0;
		}
		loss = dataPts.scaledData[lsa1_i] - dataPts.scaledData[lsa0_i];
		loss = loss / recalcDistance(lsa0_i, lsa1_i);
		return loss;
	}

	public double getLSAAttenuationCoefficient(int cursor1_i, int cursor2_i) {
		int lsa0_i = cursor1_i;
		int lsa1_i = cursor2_i;
		if (lsa0_i > lsa1_i) {
			lsa0_i = cursor2_i;
			lsa1_i = cursor1_i;
		}
		double loss = 0;
		// Equal indices are rejected because a one-point fit divides by zero.
		if (lsa0_i == lsa1_i || lsa0_i < 0 || lsa1_i < 0 || lsa0_i >= dataPts.numberOfDataPoints || lsa1_i >= dataPts.numberOfDataPoints)
			return loss;

		LSALineParameters lsaLine = this.getLSALine(lsa0_i, lsa1_i);
		loss = lsaLine.getY(lsa1_i) - lsaLine.getY(lsa0_i);
		loss = loss / recalcDistance(lsa0_i, lsa1_i);
		return loss;
	}

	public double getSpanLoss(short index, boolean inner1, boolean inner2) {
		double res = 0;
		// Index 0 is rejected because the span begins at the previous event.
		if (index <= 0 || index >= keyEvents.numberOfKeyEvents())
			return 0;

		int cursor1, cursor2;
		KeyEventsItem item1,item2 = keyEvents.events[index];
		item1 = keyEvents.events[index - 1];
		// The byte pair 76, 83 selects marker 2 as span start; otherwise marker 1 is used.
		if (76 == item1.lossMeasurmentTechnique[0] && 83 == item1.lossMeasurmentTechnique[1]) {
			cursor1 = getTimeIndex(item1.markerLocations[2]);
		} else {
			cursor1 = getTimeIndex(item1.markerLocations[1]);
		}
		cursor2 = getTimeIndex(item2.eventPropagationTime);
		LSALineParameters lsaLine = getLSALine(cursor1, cursor2);
		res = lsaLine.getY(cursor2) - lsaLine.getY(cursor1);

		if (inner1) {
			// eventLoss is in thousandths, so 250 adds 0.25.
			res += (double) item1.eventLoss / 1000;
		}
		if (inner2) {
			res += (double) item2.eventLoss / 1000;
		}
		return res;
	}

	public float getSpanORL(short index, boolean inner1, boolean inner2) {
		float res = 0;
		if (index <= 0 || index >= keyEvents.numberOfKeyEvents())
			return 0;

		int cursor1, cursor2;

		KeyEventsItem item1, item2;
		item2 = keyEvents.events[index];
		item1 = keyEvents.events[index - 1];

		if (inner1) {
			cursor1 = getTimeIndex(item1.eventPropagationTime);
			// One sample before the event, clamped at 0; cursor2 is not clamped.
			cursor1 = (cursor1 -1)>=0?(cursor1 -1):0;
		} else {
			if (76 == item1.lossMeasurmentTechnique[0] && 83 == item1.lossMeasurmentTechnique[1]) {
				cursor1 = getTimeIndex(item1.markerLocations[2]);
			} else {
				cursor1 = getTimeIndex(item1.markerLocations[1]);
			}
		}
		if (inner2) {
			cursor2 = getTimeIndex(item2.eventPropagationTime);
			cursor2++;
		} else {
			cursor2 = getTimeIndex(item2.eventPropagationTime);
		}
		res = calcORL(cursor1, cursor2);
		return res;
	}

}
