package ru.dallanor.gamma.otdr;

public class SorFile {
	/**
	 * Pulse widths at or above this value use a 1-width rather than a 3-width baseline before the
	 * event.
	 */
	private static int BIG_PULSE_NS = 10000;
	
	/**
	 * This is the line y = a * index + b over data indices. For example, a = 0.5 and b = 2 give y
	 * = 4 at index 4.
	 */
	public static class LSALineParameters {
		private float private_a, private_b;
		public LSALineParameters(float private_a, float private_b) {
			this.private_a = private_a;
			this.private_b = private_b;
		}
		public LSALineParameters() { this(0, 0); }
		float getA() { return private_a; }
		float getB() { return private_b; }
		void setA(float private_a) { this.private_a = private_a; }
		void setB(float private_b) { this.private_b = private_b; }
		float getY(long dataIndex) { return private_a * dataIndex + private_b; }
	}

	/**
	 * These are interval bounds, inclusive on both ends: the interval holds right - left + 1
	 * points.
	 */
	class RoughEventLimit {
		public int left, right;
		public RoughEventLimit() { left = 0; right = 0; }
		public RoughEventLimit(int left, int right) { this.left = left; this.right = right; }
	}

	public int positiveDistanceIndex;
	public LSALineParameters lsaLine[];
	public float exactMinData, exactMaxData;
	public FxdParams fxdParams;
	public DataPts dataPts;

	private int justPulseIndex;

	/**
	 * Scans the sorted intervals from the end of previousItem and returns the first reflective
	 * event, non-reflective end of fiber or noise stop, or null if none is found. previousItem and
	 * events must be non-null, because some paths read them without a check. Throughout the scan a
	 * drop in scaledData marks a reflective peak, a rise marks loss, and points near exactMaxData
	 * count as noise.
	 */
	private RoughKeyEventsItem findNextReflection(float et, float minRT, int startIndex, int peakPulseOffset, RoughKeyEventsItem previousItem, RoughEventLimit pollEventIntervalSorted[], RoughKeyEvents events) {
		int minPulseWidthDataPoints, maxPulseWidthDataPoints;
		minPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
		maxPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
		if (minPulseWidthDataPoints < 1)
			minPulseWidthDataPoints = 1;
		if (maxPulseWidthDataPoints < 3)
			maxPulseWidthDataPoints = 3;
		// Equal limits are pulled apart by 10 %, but rounding keeps them equal below 5: 3 becomes
		// 3.3 and rounds to 3, 4 becomes 4.4 and rounds to 4, 5 becomes 5.5 and rounds to 6.
		if (maxPulseWidthDataPoints == minPulseWidthDataPoints)
			maxPulseWidthDataPoints = Math.round(maxPulseWidthDataPoints * 1.1f);
		// startIndex is never shorter than the widest pulse, and the reflection window is three
		// times it. For example, 20 gives 60.
		startIndex = Math.max(startIndex, maxPulseWidthDataPoints);
		final int searchRange = 3 * startIndex;

		DEBUGPRINT ("startIndex = %d, justPulseIndex = %d, peakPulseOffset = %d, minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n", startIndex, justPulseIndex, peakPulseOffset, minPulseWidthDataPoints, maxPulseWidthDataPoints);

		int dataIndex = previousItem.eventEndDataIndex;
		float possibleDeltaDBForNoiseDetermination = calcPossibleDeltaDBForCrackDetermination();
		float attenuationCoefficient = getNominalAttKoeff_dBPerKm();
		// sectionLossMagnitude is the fiber loss expected across one sample step. For example, 0.2
		// per km times 0.005 km gives 0.001.
		float samplingInterval = (float)recalcDistance(positiveDistanceIndex, positiveDistanceIndex + 1);
		float sectionLossMagnitude = attenuationCoefficient * samplingInterval;
		DEBUGPRINT ("REFLECT DETERMINATION possibleLoss0 = %f\n", (double)(peakPulseOffset * sectionLossMagnitude));
		RoughKeyEventsItem e = null;
		long someActionCounter = 0;
		for (int i = 0; i < pollEventIntervalSorted.length && e == null; ++i) {
			int dataIndexLimit = pollEventIntervalSorted[i].right;
			DEBUGPRINT ("left=%d, dataIndex=%d, dataIndexLimit=%d\n", pollEventIntervalSorted[i].left, dataIndex, dataIndexLimit);
			// The intervals must be sorted by left. Once dataIndex lies before one interval it
			// lies before all later ones, so the search ends here instead of jumping the gap.
			if (dataIndex < pollEventIntervalSorted[i].left)
				break;
			if (dataIndex > dataIndexLimit)
				continue;
			int minPeakPulseOffset = Math.min(3, peakPulseOffset);
			int firstInterestingDataIndex = previousItem.eventEndDataIndex + startIndex + 1;
			int lastInterestingDataIndex = pollEventIntervalSorted[i].right - minPeakPulseOffset - 1;
			int intervalDataPointsCount = pollEventIntervalSorted[i].right - pollEventIntervalSorted[i].left + 1;
			boolean exclusionArray[] = new boolean[intervalDataPointsCount];
			for (int m = 0; m < intervalDataPointsCount; ++m)
				exclusionArray[m] = false;
			while (dataIndex < dataIndexLimit) {
				if (Math.abs(dataPts.scaledData[dataIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination) {
					// count the runs of points at the maximum level (cracks) just after the current point
					int crackLengthInDataPoints = 0, crackCounter = 0, upperLimitDataIndex = Math.min(dataIndexLimit, dataIndex + maxPulseWidthDataPoints);
					boolean insideCrack = false;
					for (int j = dataIndex; j <= upperLimitDataIndex; ++j) {
						if (!insideCrack && Math.abs(dataPts.scaledData[j] - exactMinData) < possibleDeltaDBForNoiseDetermination) {
							DEBUGPRINT ("%d - охрененный всплеск вау!!!\n", j);
							crackCounter = 0;
							break;
						}
						if (!insideCrack && Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleDeltaDBForNoiseDetermination) {
							++crackCounter;
							insideCrack = true;
						}
						if (Math.abs(dataPts.scaledData[j] - exactMaxData) >= possibleDeltaDBForNoiseDetermination)
							insideCrack = false;
						if (insideCrack)
							++crackLengthInDataPoints;
						else
							crackLengthInDataPoints = 0;
						if (crackCounter > 1)
							break;
					}
					if (crackLengthInDataPoints > maxPulseWidthDataPoints)
					{
						DEBUGPRINT ("dataIndex = %d - buggy trace with zero line detected.... can't search events! crackLengthInDataPoints = %d > %d = maxPulseWidthDataPoints\n", dataIndex, crackLengthInDataPoints, maxPulseWidthDataPoints);
						// A noise or zero-line stop is returned as an end of fiber with zero
						// reflectance at the current point.
						e = new RoughKeyEventsItem();
						e.eventBeginDataIndex = dataIndex;
						e.eventExtremumDataIndex = dataIndex;
						e.eventEndDataIndex = dataIndex;
						e.reflectance = 0;
						e.isEndOfFiber = true;
						break;
					}
					if (crackCounter > 1)
					{
						DEBUGPRINT ("dataIndex = %d - noise detected.... can't search events! crackCounter = %d\n", dataIndex, crackCounter);
						e = new RoughKeyEventsItem();
						e.eventBeginDataIndex = dataIndex;
						e.eventExtremumDataIndex = dataIndex;
						e.eventEndDataIndex = dataIndex;
						e.reflectance = 0;
						e.isEndOfFiber = true;
						break;
					}
				}
				int nextIndex = dataIndex + 1;
				int tstIndex1 = Math.min(nextIndex, pollEventIntervalSorted[i].right);
				int tstIndex2 = Math.min(dataIndex + peakPulseOffset, pollEventIntervalSorted[i].right);
				float delta1 = dataPts.scaledData[dataIndex] - dataPts.scaledData[tstIndex1];
				float delta2 = dataPts.scaledData[tstIndex2] - dataPts.scaledData[dataIndex];
				double possibleLoss = (tstIndex2 - dataIndex) * sectionLossMagnitude;
				// the detailed debug output is switched on only for dataIndex == -1
				DEBUGPRINT(-1 <= dataIndex && -1 >= dataIndex, "exactMaxData = %f, possibleDeltaDBForNoiseDetermination = %f\n", exactMaxData, possibleDeltaDBForNoiseDetermination);
				DEBUGPRINT(-1 <= dataIndex && -1 >= dataIndex, "delta1 > 0 ? %s; delta2(%f) < (%f)possibleLoss ? %s , tstIndex2 = %d\n", delta1 > 0 ? "yes" : "no", delta2, possibleLoss, delta2 < possibleLoss ? "yes" : "no", tstIndex2);
				// This is a candidate reflection: the next point is lower, and the rise over
				// peakPulseOffset points stays below the fiber loss expected there. For example, 5
				// points at 0.001 dB each allow up to 0.005.
				if (delta1 > 0 && delta2 < possibleLoss) {
					// This skips a dip at noise level within minPulseWidthDataPoints of the last
					// key event's end.
					if (events != null && events.events != null && events.events.length > 0
							&& dataIndex - events.events[events.events.length - 1].eventEndDataIndex <= minPulseWidthDataPoints
							&& Math.abs(dataPts.scaledData[dataIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination)
					{
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[%d] послеимпульсная просечка\n", dataIndex);
						dataIndex = nextIndex;
						continue;
					}
					// The fits need startIndex points before and minPeakPulseOffset points after.
					// If the trace bends by less than 0.1 degree, the point is passed over.
					if (dataIndex > firstInterestingDataIndex && dataIndex < lastInterestingDataIndex)
					{
						LSALineParameters lsaLine1 = getLSALine(dataIndex - startIndex, dataIndex);
						LSALineParameters lsaLine2 = getLSALine(dataIndex, dataIndex + minPeakPulseOffset);
						double angle = getAngleBetweenLSALines(lsaLine1, lsaLine2) * (180 / Math.PI);
						if (angle < 0.1f)
						{
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[%d]angle = %f\n", dataIndex, angle);
							dataIndex = nextIndex;
							continue;
						}
					}
					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[%d]reflect?\n", dataIndex);
					// Both edge values start from the first one-step drop.
					float fallingEdgeReflection = dataPts.scaledData[dataIndex] - dataPts.scaledData[nextIndex];
					float risingEdgeReflection = dataPts.scaledData[dataIndex] - dataPts.scaledData[nextIndex];
					int eventEndDataIndex = dataIndex + searchRange;
					// The window stops 2 before dataIndexLimit because j + 2 is read inside it.
					int eventEndDataIndexLimit = Math.min(eventEndDataIndex, dataIndexLimit - 2);
					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "testEndIndex = %d\n", eventEndDataIndexLimit);
					// maxIndex follows the largest one-step drop, which starts the falling edge.
					// extremumIndex follows the lowest point. minIndex follows the steepest rise
					// within maxPulseWidthDataPoints, which ends the pulse.
					int maxIndex = dataIndex, extremumIndex = dataIndex, minIndex = dataIndex;
					for (int j = dataIndex; j < eventEndDataIndexLimit; ) {
						++someActionCounter;
						double loss = (j - dataIndex) * sectionLossMagnitude;
						// The window stops once the level has risen more than twice the fiber loss
						// expected since dataIndex.
						if (dataIndex < j && dataPts.scaledData[j] - dataPts.scaledData[dataIndex] > loss * 2.0) {
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "%d = просечка-спад!!!\n", j);
							break;
						}
						int next = j + 1;
						if (dataPts.scaledData[j] - dataPts.scaledData[next] <= risingEdgeReflection
								&& dataPts.scaledData[j] - dataPts.scaledData[j + 2] <= 0
								&& j <= dataIndex + maxPulseWidthDataPoints) {
							risingEdgeReflection = dataPts.scaledData[j] - dataPts.scaledData[next];
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "1. minIndex updated %d\n", next);
							minIndex = next;
						}
						if (dataPts.scaledData[j] - dataPts.scaledData[next] > fallingEdgeReflection
								&& dataPts.scaledData[dataIndex] - dataPts.scaledData[next] > 0) {
							fallingEdgeReflection = dataPts.scaledData[j] - dataPts.scaledData[next];
							maxIndex = j;
						}
						if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[j] > 0
								&& dataPts.scaledData[dataIndex] - dataPts.scaledData[j] > 0)
							extremumIndex = j;
						// The look-ahead indices are kept inside the data, with t2 leaving a
						// margin of 2.
						int t1 = Math.min(next, dataPts.numberOfDataPoints - 1);
						int t2 = Math.min(j + maxPulseWidthDataPoints * 2, dataPts.numberOfDataPoints - 1 - 2);
						loss = (t2 - j) * sectionLossMagnitude;
						// After the pulse shape is complete and the trace is rising again, a rise
						// over the next 2 * maxPulseWidthDataPoints that exceeds the expected loss
						// ends the window. The edges are still tracked up to t2.
						if (maxIndex < extremumIndex && minIndex >= extremumIndex
								&& dataPts.scaledData[t1] - dataPts.scaledData[j] > 0
								&& dataPts.scaledData[j + 2] - dataPts.scaledData[j] > 0) {
							final float lossMultiplicity = 1.0f;
							double possibleFall = lossMultiplicity * loss;
							if (dataPts.scaledData[t2] - dataPts.scaledData[j] > possibleFall) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[%d] это, братцы, спад!, possibleLoss * lossMultiplicity = %f[%d - %d]\n", j, possibleFall, j, t2);
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "maxIndex=%d, extremumIndex=%d, minIndex=%d\n", maxIndex, extremumIndex, minIndex);
								for (; j < t2; ++j) {
									int newRisingEdgeIndex = j + 1;
									// A new drop of more than half the falling edge, deeper than
									// the loss model allows, stops the tracking at a second event.
									if (dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex] > fallingEdgeReflection / 2
											&& dataPts.scaledData[maxIndex] - dataPts.scaledData[j] + (j - maxIndex) * attenuationCoefficient * samplingInterval < dataPts.scaledData[j] - dataPts.scaledData[minIndex]) {
										DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "1. new gross detected at %d - oops!!!\n", j);
										break;
									}
									if (dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex] <= risingEdgeReflection
											&& dataPts.scaledData[j] - dataPts.scaledData[j + 2] <= 0
											&& j <= dataIndex + maxPulseWidthDataPoints) {
										risingEdgeReflection = dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex];
										DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "2. minIndex updated %d\n", newRisingEdgeIndex);
										minIndex = newRisingEdgeIndex;
									}
									if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[j] > 0
											&& dataPts.scaledData[dataIndex] - dataPts.scaledData[j] > 0)
										extremumIndex = j;
									if (dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex] > fallingEdgeReflection
											&& dataPts.scaledData[dataIndex] - dataPts.scaledData[newRisingEdgeIndex] > 0) {
										fallingEdgeReflection = dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex];
										maxIndex = j;
									}
								}
								break;
							}
						}
						j = next;
					}
					// When the extremum sits at the lowest level, the width limit and the
					// end-of-fiber tests change.
					boolean extremumNearTheMinimumData = Math.abs(dataPts.scaledData[extremumIndex] - exactMinData) < possibleDeltaDBForNoiseDetermination;
					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "dataIndex=%d,extremumIndex=%d,extremumNearTheMinimumData=%s\n", dataIndex, extremumIndex, extremumNearTheMinimumData ? "yes" : "no");
					boolean isContinue = false;
					if (!extremumNearTheMinimumData) {
						int afterExtremumIndex = extremumIndex + 1;
						int afterMinIndex = minIndex + 1;
						if (afterMinIndex > afterExtremumIndex && afterExtremumIndex > maxIndex) {
							float afterPulseDeviationFactor = getDeviationFactor(getLSALine(maxIndex, afterExtremumIndex), afterExtremumIndex, afterMinIndex);
							// A deviation factor under 0.07 between the extremum and the rise end
							// rejects the candidate.
							if (0.07f > afterPulseDeviationFactor) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, ">>> fake reflection detected due to afterPulseDeviationFactor[%d,%d,%d]=%f<%f(criteria)\n", maxIndex, afterExtremumIndex, afterMinIndex, afterPulseDeviationFactor, 0.07f);
								isContinue = true;
							}
						}
					}
					// The indices must keep dataIndex <= maxIndex < extremumIndex <= minIndex.
					if (dataIndex > maxIndex || maxIndex >= extremumIndex || extremumIndex > minIndex)
						isContinue = true;
					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "1. isContinue=%s\n", isContinue ? "yes" : "no");
					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[%d](dataIndexLimit=%d, startIndex=%d), maxIndex=%d, extremumIndex=%d, minIndex=%d\n", dataIndex, dataIndexLimit, startIndex, maxIndex, extremumIndex, minIndex);
					// These are written as negated comparisons so that a NaN sample also fails.
					// The levels must satisfy start >= falling-edge point > extremum <= rise end,
					// or the candidate is dropped.
					if (!(dataPts.scaledData[dataIndex] - dataPts.scaledData[maxIndex] >= 0)
							|| !(dataPts.scaledData[maxIndex] - dataPts.scaledData[extremumIndex] > 0)
							|| !(dataPts.scaledData[minIndex] - dataPts.scaledData[extremumIndex] >= 0))
						isContinue = true;
					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "2. isContinue=%s\n", isContinue ? "yes" : "no");
					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "eventEndDataIndex0=%d\n", eventEndDataIndex);
					int eventBeginDataIndex;
					boolean isEndOfFiber;
					if (!isContinue) {
						int lsaEndIndex = Math.min(minIndex + startIndex, dataIndexLimit);
						eventEndDataIndex = maxIndex;
						int lsaBeginIndex = eventEndDataIndex;
						// The end search moves forward from maxIndex past the extremum until it
						// reaches noise level. It stops early after 2 * maxPulseWidthDataPoints,
						// or when the level rises more than the expected loss, or when the slope
						// after the pulse drops below 1.0.
						for (; eventEndDataIndex < dataIndexLimit && (eventEndDataIndex <= extremumIndex || !(Math.abs(dataPts.scaledData[eventEndDataIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination)); ++eventEndDataIndex) {
							if (eventEndDataIndex - maxIndex > maxPulseWidthDataPoints * 2) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "LONG END OF PULSE [%d-%d]\n", maxIndex, eventEndDataIndex);
								break;
							}
							float tstVal1 = (float)getLSAAttenuationCoefficient(dataIndex, lsaBeginIndex);
							int distanceDataPoints = eventEndDataIndex - dataIndex;
							double possibleLossToEnd = distanceDataPoints * sectionLossMagnitude;
							if (dataPts.scaledData[eventEndDataIndex] - dataPts.scaledData[dataIndex] > possibleLossToEnd
									&& minPulseWidthDataPoints <= distanceDataPoints && tstVal1 > 0) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "dataPts.scaledData[%d] - dataPts.scaledData[%d] = %f ? %f = possibleLoss, tstVal1=%f \n", eventEndDataIndex, dataIndex, dataPts.scaledData[eventEndDataIndex] - dataPts.scaledData[dataIndex], possibleLossToEnd, tstVal1);
								break;
							}
							LSALineParameters testLine = getLSALine(lsaBeginIndex, lsaEndIndex);
							if (eventEndDataIndex > minIndex && lsaBeginIndex != lsaEndIndex) {
								// This is the slope per distance unit. For example, a rise of 0.5
								// over 100 points of 0.005 gives 1.0, which does not stop the
								// search.
								float tstVal = (testLine.getY(lsaEndIndex) - testLine.getY(lsaBeginIndex)) / ((lsaEndIndex - lsaBeginIndex) * samplingInterval);
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "2. tstVal[%d-%d] = %f\n", lsaBeginIndex, lsaEndIndex, tstVal);
								if (tstVal < 1.0f && tstVal1 > 0)
									break;
							}
							if (lsaBeginIndex < dataIndexLimit)
								++lsaBeginIndex;
							if (lsaEndIndex < dataIndexLimit)
								++lsaEndIndex;
						}
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "eventEndDataIndex1=%d\n", eventEndDataIndex);
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[%d] before minimization (dataIndexLimit=%d, startIndex=%d), maxIndex=%d, extremumIndex=%d, minIndex=%d\n", dataIndex, dataIndexLimit, startIndex, maxIndex, extremumIndex, minIndex);
						float averDeltaSample = 0;
						{
							int counter = 0;
							for (int ii = dataIndex; ii > Math.max(dataIndex - startIndex, pollEventIntervalSorted[i].left); --ii) {
								averDeltaSample += Math.abs(dataPts.scaledData[ii] - dataPts.scaledData[ii - 1]);
								++counter;
							}
							averDeltaSample = averDeltaSample / counter * 2;
							if (averDeltaSample > 0.5)
								averDeltaSample = .5f;
						}
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "averDeltaSample = %f\n", averDeltaSample);
						eventBeginDataIndex = maxIndex;
						// The begin point advances along the falling edge while each step keeps
						// falling and the step before it stays below averDeltaSample.
						for (int k = maxIndex; k < minIndex; ++k) {
							int t1 = k + 1;
							if (t1 > dataIndexLimit)
								break;
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "i = %d\n", k);
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "delta1 = %f\n", dataPts.scaledData[t1] - dataPts.scaledData[k]);
							if (dataPts.scaledData[t1] - dataPts.scaledData[k] >= 0)
								break;
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "delta2 = %f\n", dataPts.scaledData[k - 1] - dataPts.scaledData[k]);
							if (dataPts.scaledData[k - 1] - dataPts.scaledData[k] >= averDeltaSample)
								break;
							eventBeginDataIndex = k;
						}
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "middle minimization maxIndex = %d\n", eventBeginDataIndex);
						// It then walks back toward dataIndex until the two preceding steps are
						// both flatter than averDeltaSample. This reads two points back.
						for (; eventBeginDataIndex > dataIndex; --eventBeginDataIndex) {
							if (dataPts.scaledData[eventBeginDataIndex - 1] - dataPts.scaledData[eventBeginDataIndex] < averDeltaSample
									&& dataPts.scaledData[eventBeginDataIndex - 2] - dataPts.scaledData[eventBeginDataIndex - 1] < averDeltaSample)
								break;
						}
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "after minimization maxIndex = %d\n", eventBeginDataIndex);
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "BEFORE LSA Line end pulse calibrating: eventBeginDataIndex = %d, eventEndDataIndex = %d\n", eventBeginDataIndex, eventEndDataIndex);
						// The end point moves on until the trace flattens below averDeltaSample
						// over the next two points, falls again toward the next peak, or reaches
						// noise past the extremum.
						for (; eventEndDataIndex < dataIndexLimit; ++eventEndDataIndex) {
							if (eventEndDataIndex + 2 >= dataPts.numberOfDataPoints)
								break;
							int peakIndex = eventEndDataIndex + peakPulseOffset;
							if (peakIndex >= dataPts.numberOfDataPoints || eventEndDataIndex > extremumIndex && Math.abs(dataPts.scaledData[eventEndDataIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination)
								break;
							if (dataPts.scaledData[eventEndDataIndex + 1] - dataPts.scaledData[eventEndDataIndex] < averDeltaSample && dataPts.scaledData[eventEndDataIndex + 2] - dataPts.scaledData[eventEndDataIndex] < averDeltaSample) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "averDeltaSample = %f, dataPts.scaledData[%d] - dataPts.scaledData[%d] = %f, dataPts.scaledData[%d] - dataPts.scaledData[%d] = %f\n", averDeltaSample, eventEndDataIndex + 1, eventEndDataIndex, dataPts.scaledData[eventEndDataIndex + 1] - dataPts.scaledData[eventEndDataIndex], eventEndDataIndex + 2, eventEndDataIndex, dataPts.scaledData[eventEndDataIndex + 2] - dataPts.scaledData[eventEndDataIndex]);
								break;
							}
							if (dataPts.scaledData[eventEndDataIndex] - dataPts.scaledData[eventEndDataIndex + 1] > 0 && dataPts.scaledData[eventEndDataIndex] - dataPts.scaledData[peakIndex] > 0)
								break;
						}
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "eventEndDataIndex2=%d\n", eventEndDataIndex);
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "AFTER LSA Line end pulse calibrating: eventBeginDataIndex = %d, eventEndDataIndex = %d\n", eventBeginDataIndex, eventEndDataIndex);
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "eventBeginDataIndex = %d, eventEndDataIndex = %d\n", eventBeginDataIndex, eventEndDataIndex);
						int pulseWidthDataPoints = eventEndDataIndex - eventBeginDataIndex;
						// && binds tighter than ||. If the extremum is not at exactMinData, the
						// pulse must be at least minPulseWidthDataPoints wide; if it is, half of
						// that is enough. A minimum of 6 gives 6 and 3.
						if (!extremumNearTheMinimumData && minPulseWidthDataPoints > pulseWidthDataPoints || minPulseWidthDataPoints / 2 > pulseWidthDataPoints) {
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "NOISE ^ total pulse! minPulseWidthDataPoints(%d) > (%d)eventEndDataIndex - eventBeginDataIndex!\n", minPulseWidthDataPoints, pulseWidthDataPoints);
							isContinue = true;
						} else {
							int index0ForDeviation = events.numberOfKeyEvents > 0 ? events.events[events.numberOfKeyEvents - 1].eventEndDataIndex : 0;
							// The baseline runs from the last key event's end, but reaches back no
							// more than 1 pulse width (for pulses of at least BIG_PULSE_NS) or 3
							// pulse widths. For example, begin 500 and width 20 on a short pulse
							// give 440.
							index0ForDeviation = Math.max(eventBeginDataIndex - (BIG_PULSE_NS <= fxdParams.pulseWidthsUsed[0] ? 1 : 3) * pulseWidthDataPoints, index0ForDeviation);
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "index0ForDeviation = %d\n", index0ForDeviation);
							// The candidate is rejected if its slope is too flat or its spread is
							// below 1.5 times the baseline spread.
							float minStandardDeviation = calcStandardDeviation(index0ForDeviation, eventBeginDataIndex) * 1.5f;
							float pulseStandardDeviation = calcStandardDeviation(eventBeginDataIndex, eventEndDataIndex);
							float pulseLSAAttCoeff = (float)getLSAAttenuationCoefficient(eventBeginDataIndex, eventEndDataIndex);
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "pulseStandardDeviation = %f, minStandardDeviation = %f, pulseLSAAttCoeff = %f\n", pulseStandardDeviation, minStandardDeviation, pulseLSAAttCoeff);
							float minPulseLSAAttCoeff = 60000 < fxdParams.pulseWidthsUsed[0] ? 0.02f : 0.1f;
							if (minPulseLSAAttCoeff > pulseLSAAttCoeff) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "NOISE ^ pulse attenuation!\n");
								isContinue = true;
							} else if (minStandardDeviation > pulseStandardDeviation) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "NOISE ^ standard deviation!\n");
								isContinue = true;
							}
						}
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "fallingDataIndex = %d\n", minIndex);
						int tmpPulseWidthDataPoints = minIndex - eventBeginDataIndex;
						if (tmpPulseWidthDataPoints > maxPulseWidthDataPoints) {
							// A pulse more than 350 % over the maximum width is rejected. With a
							// maximum of 10, 45 passes and 46 does not.
							if (350.0f < (tmpPulseWidthDataPoints - maxPulseWidthDataPoints) * 100.0f / maxPulseWidthDataPoints) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "LONG ^ pulse  (tmpPulseWidthDataPoints=%d, maxPulseWidthDataPoints=%d)!\n", tmpPulseWidthDataPoints, maxPulseWidthDataPoints);
								isContinue = true;
							}
						} else if (tmpPulseWidthDataPoints < minPulseWidthDataPoints && 30.0f < (minPulseWidthDataPoints - tmpPulseWidthDataPoints) * 100.0f / minPulseWidthDataPoints) {
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "NOISE ^ pulse 1 (tmpPulseWidthDataPoints=%d, minPulseWidthDataPoints=%d)!\n", tmpPulseWidthDataPoints, minPulseWidthDataPoints);
							isContinue = true;
						}
						eventEndDataIndex = eventEndDataIndex > dataIndexLimit ? dataIndexLimit : eventEndDataIndex;
						int rightAdditionIndex = Math.min(eventEndDataIndex + startIndex, dataIndexLimit);
						float prevAttCoeff = (float)getLSAAttenuationCoefficient(eventBeginDataIndex - startIndex, eventBeginDataIndex);
						float tstVal0 = (float)getLSAAttenuationCoefficient(eventEndDataIndex, rightAdditionIndex);
						int leftAdditionIndex = eventEndDataIndex;
						// The window after the pulse grows while its slope stays at least 1.0 and
						// steeper than the slope before the pulse.
						while (tstVal0 >= 1.0f && prevAttCoeff < tstVal0) {
							tstVal0 = (float)getLSAAttenuationCoefficient(leftAdditionIndex, rightAdditionIndex);
							++leftAdditionIndex;
							if (++rightAdditionIndex > dataIndexLimit)
								break;
						}
						int noiseTestEndIndex = Math.min(rightAdditionIndex, dataIndexLimit);
						// noiseDetectorCount is the number of noise-level points that ends the
						// fiber: a fifth of the window, capped by justPulseIndex and never below
						// 3.
						int noiseDetectorCount = Math.min(justPulseIndex, (noiseTestEndIndex - eventEndDataIndex) / 5);
						if (3 > noiseDetectorCount)
							noiseDetectorCount = 3;
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "justPulseIndex=%d\n", justPulseIndex);
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "noiseDetectorCount=%d\n", noiseDetectorCount);
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "possibleDeltaDBForNoiseDetermination=%f\n", possibleDeltaDBForNoiseDetermination);
						// search for the end of fiber behind the pulse
						int k = eventEndDataIndex;
						int noiseCount = 0;
						int eofCounter = 0;
						isEndOfFiber = false;
						// This stops at a point lower than the extremum. Each point at least et
						// above the begin level counts toward an end of fiber.
						while (k <= noiseTestEndIndex) {
							if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[k] > 0 && dataPts.scaledData[dataIndex] - dataPts.scaledData[k] > 0) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "%d - новый extremum! это подозрительно!!! очень! надо выходить из цикла поиска!!!\n", k);
								break;
							}
							if (dataPts.scaledData[k] - dataPts.scaledData[eventBeginDataIndex] >= et) {
								++eofCounter;
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[%d]: extremumNearTheMinimumData=%s, eventBeginDataIndex=%d,startIndex=%d, \n", dataIndex, String.valueOf(extremumNearTheMinimumData), eventBeginDataIndex, startIndex);
								isEndOfFiber = extremumNearTheMinimumData && eventBeginDataIndex > startIndex;
								// From the second such point, a jump of 10 or a point at noise
								// level within testWidth is tested as a crack. Only if the trace
								// drops back and shows no et rise within testWidth does the search
								// go on past it. Otherwise this is the end of fiber.
								if (eofCounter > 1 && (!extremumNearTheMinimumData || eventBeginDataIndex < startIndex)) {
									DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[minRT = %f]: reflect END of fiber from %d to %d \n", minRT, eventBeginDataIndex, eventEndDataIndex);
									int testWidth = Math.max(pulseWidthDataPoints, maxPulseWidthDataPoints);
									int testLimit = Math.min(k + testWidth, dataIndexLimit);
									DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "testing %d to %d \n", k, testLimit);
									boolean crackExitFound = false;
									int crackIndex = k;
									while (crackIndex < testLimit
											&& !(dataPts.scaledData[crackIndex] - dataPts.scaledData[eventEndDataIndex] >= 10.0f)
											&& !(Math.abs(dataPts.scaledData[crackIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination))
										++crackIndex;
									if (crackIndex < testLimit) {
										DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "%d похоже на просечку!\n", crackIndex);
										int crackSearchLimit = Math.min(crackIndex + testWidth, dataIndexLimit - 1);
										for (int m = crackIndex; m < crackSearchLimit; ++m) {
											if (dataPts.scaledData[crackIndex] - dataPts.scaledData[m] >= 10.0f && dataPts.scaledData[m + 1] - dataPts.scaledData[m] >= 0.0f) {
												DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "%d похоже на выход из просечки!\n", m);
												int exitLimit = Math.min(testWidth + m, dataIndexLimit);
												for (; m < exitLimit; ++m) {
													if (dataPts.scaledData[m] - dataPts.scaledData[eventBeginDataIndex] >= et) {
														DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "%d все таки затухание конца волокна!\n", m);
														break;
													}
												}
												if (m >= exitLimit) {
													crackExitFound = true;
													k = m;
												}
												break;
											}
										}
									}
									if (!crackExitFound) {
										isEndOfFiber = true;
										break;
									}
								}
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "EOF#%d loss from %d to %d\n", eofCounter, eventBeginDataIndex, k);
							}
							if (Math.abs(dataPts.scaledData[k] - exactMaxData) < possibleDeltaDBForNoiseDetermination && ++noiseCount >= noiseDetectorCount) {
								DEBUGPRINT ("dataIndex = %d, noiseCount = %d reaches EOF condition!!!\n", dataIndex, noiseCount);
								isEndOfFiber = true;
								break;
							}
							++k;
						}
						// This keeps minIndex inside the event, at most eventEndDataIndex - 1.
						if (minIndex > eventEndDataIndex) {
							int correctedMinIndex = eventEndDataIndex - 1;
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "Correcting minIndex from %d to %d", minIndex, correctedMinIndex);
							minIndex = correctedMinIndex;
						}
						// check the pulse shape by the sign changes of its derivative
						float derivatives[] = new float[minPulseWidthDataPoints + 1];
						// The criterion starts at the larger of averDeltaSample / 14 and half the
						// reflection depth.
						float derivativeCriteria = Math.max(averDeltaSample / 14.0f, Math.abs(dataPts.scaledData[dataIndex] - dataPts.scaledData[extremumIndex]) * 0.5f);
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "Initial direvative_criteria[%d - %d] = %f\n", dataIndex, extremumIndex, derivativeCriteria);
						float previousExtremum = Float.NaN;
						int derivativeCount = 0;
						k = eventBeginDataIndex;
						while (k < Math.min(eventEndDataIndex, dataIndexLimit)) {
							if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[k] > 0) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "1. continue i = %d\n", k);
								isContinue = true;
								break;
							}
							int beforeMinIndex = minIndex - 1;
							// If the trace dips below the point before minIndex, the walk stops.
							// The candidate is rejected unless that point is at exactMinData.
							if (k > beforeMinIndex && dataPts.scaledData[beforeMinIndex] - dataPts.scaledData[k] > 0 && dataPts.scaledData[beforeMinIndex] - dataPts.scaledData[k + 1] > 0) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "1.1 continue i = %d\n", k);
								if (possibleDeltaDBForNoiseDetermination < Math.abs(dataPts.scaledData[beforeMinIndex] - exactMinData))
									isContinue = true;
								break;
							}
							if (k <= eventBeginDataIndex + minPulseWidthDataPoints) {
								float derivative = dataPts.scaledData[k] - dataPts.scaledData[k + 1];
								derivatives[derivativeCount] = derivative;
								if (k > eventBeginDataIndex) {
									int previousCount = derivativeCount - 1;
									float previousDerivative = derivatives[previousCount];
									// A significant peak in the derivative records
									// previousExtremum and raises the criterion to half the
									// smaller of the two steps around it.
									if (previousDerivative >= 0 && derivative < 0 && (previousDerivative >= derivativeCriteria || derivative < -derivativeCriteria)) {
										previousExtremum = dataPts.scaledData[k];
										derivativeCriteria = Math.max(derivativeCriteria, Math.min(Math.abs(derivatives[previousCount]), Math.abs(derivatives[derivativeCount])) * 0.5f);
										DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "previousExtremum[%d]=%f, new criteria = %f\n", k, previousExtremum, derivativeCriteria);
									}
									if (!Float.isNaN(previousExtremum)) {
										float lastDerivative = derivatives[previousCount];
										if (lastDerivative <= 0) {
											float currentDerivative = derivatives[derivativeCount];
											// A later significant valley whose depth from the
											// begin point is less than its rise from
											// previousExtremum marks a noisy pulse.
											if (currentDerivative > 0 && (lastDerivative <= -derivativeCriteria || currentDerivative > derivativeCriteria)
													&& dataPts.scaledData[eventBeginDataIndex] - dataPts.scaledData[k] < dataPts.scaledData[k] - previousExtremum) {
												DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "1.5. шумноватый minimax continue i = %d\n", k);
												isContinue = true;
												break;
											}
										}
									}
								}
								++derivativeCount;
							}
							// If all points within aroundWidth on both sides lie below both the
							// begin and end levels, the candidate is rejected.
							if (!isContinue && !extremumNearTheMinimumData) {
								int aroundWidth = Math.max(pulseWidthDataPoints, maxPulseWidthDataPoints);
								boolean leftAndRightDataAreAbove = true;
								for (int left = Math.max(eventBeginDataIndex - aroundWidth, this.positiveDistanceIndex); left < eventBeginDataIndex; ++left) {
									if (dataPts.scaledData[left] >= dataPts.scaledData[eventBeginDataIndex] || dataPts.scaledData[left] >= dataPts.scaledData[eventEndDataIndex]) {
										leftAndRightDataAreAbove = false;
										break;
									}
								}
								if (leftAndRightDataAreAbove) {
									for (int right = eventEndDataIndex + 1; right <= Math.min(eventEndDataIndex + aroundWidth, dataPts.scaledData.length - 1); ++right) {
										if (dataPts.scaledData[right] >= dataPts.scaledData[eventBeginDataIndex] || dataPts.scaledData[right] >= dataPts.scaledData[eventEndDataIndex]) {
											leftAndRightDataAreAbove = false;
											break;
										}
									}
								}
								if (leftAndRightDataAreAbove) {
									DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "leftAndRightDataAreAbove !!!\n");
									isContinue = true;
								}
							}
							// A step before minIndex that is steeper than the falling edge rejects
							// the candidate, unless it is an end of fiber.
							if (k < minIndex && !isEndOfFiber
									&& dataPts.scaledData[k] - dataPts.scaledData[k + 1] > fallingEdgeReflection
									&& dataPts.scaledData[k] - dataPts.scaledData[k + 2] > 0) {
								DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "3. continue i = %d\n", k);
								isContinue = true;
								break;
							}
							++k;
						}
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "past [%d-%d]isContinue = %s\n", leftAdditionIndex, rightAdditionIndex, isContinue ? "yes" : "no");
						// maxIndex is moved to the begin point so that the marking below starts
						// there.
						maxIndex = eventBeginDataIndex;
					} else {
						// A candidate rejected early keeps dataIndex as its begin point and is not
						// an end of fiber.
						isEndOfFiber = false;
						eventBeginDataIndex = dataIndex;
					}
					float reflectance = calcReflectance(eventBeginDataIndex, extremumIndex);
					// A NaN or infinite reflectance is treated as 0.
					if (Float.isNaN(reflectance) || Float.isInfinite(reflectance))
						reflectance = 0;
					// A weak or zero reflectance must exceed the smallest preceding noise dip by
					// 5, or the candidate is rejected. If no dip is found, the comparison uses
					// Float.MAX_VALUE.
					if ((0 == reflectance || reflectance - minRT < 0) && !isEndOfFiber) {
						// compare with the strongest noise reflection just before the event
						float previousMaxNoiseReflection = Float.MAX_VALUE;
						int lowIndex = eventBeginDataIndex, highIndex = eventBeginDataIndex;
						for (int ii = eventBeginDataIndex - 1; ii > Math.max(eventBeginDataIndex - startIndex, pollEventIntervalSorted[i].left); --ii) {
							if (dataPts.scaledData[lowIndex] > dataPts.scaledData[ii]) {
								lowIndex = ii;
								if (highIndex > ii)
									highIndex = lowIndex;
							}
							if (dataPts.scaledData[highIndex] < dataPts.scaledData[ii]) {
								previousMaxNoiseReflection = Math.min(previousMaxNoiseReflection, dataPts.scaledData[lowIndex] - dataPts.scaledData[ii]);
								highIndex = ii;
							}
						}
						float previousMaxNoiseReflectance = calcReflectance(previousMaxNoiseReflection);
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "previousMaxNoiseReflection = %f, reflectance = %f\n", previousMaxNoiseReflectance, reflectance);
						if (reflectance - previousMaxNoiseReflectance < 5.0f) {
							DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[%d, %d] reflectance = %f, reflectance - minRT = %f,  isEndOfFiber = %s\n", eventBeginDataIndex, eventEndDataIndex, reflectance, reflectance - minRT, isEndOfFiber ? "true" : "false");
							isContinue = true;
						}
					}
					// Points of a rejected reflection that is not an end of fiber skip the
					// non-reflective end test below. Indices outside the interval are ignored.
					for (int ii = maxIndex; ii < minIndex; ++ii) {
						int iFactor = ii - pollEventIntervalSorted[i].left;
						if (iFactor >= 0 && intervalDataPointsCount > iFactor)
							exclusionArray[iFactor] = !isEndOfFiber;
					}
					if (isContinue) {
						if (minIndex >= Math.min(maxIndex, extremumIndex))
							minIndex = nextIndex;
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "nextIndex=%d", minIndex);
						// The scan always resumes at least one point later, so it never stalls.
						dataIndex = Math.max(nextIndex, minIndex);
						continue;
					}
					e = new RoughKeyEventsItem();
					e.eventBeginDataIndex = eventBeginDataIndex;
					e.eventExtremumDataIndex = extremumIndex;
					e.eventEndDataIndex = eventEndDataIndex;
					e.reflectance = reflectance;
					e.isEndOfFiber = isEndOfFiber;

					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex || isEndOfFiber, "reflect %s event from %d to %d,", isEndOfFiber ? "End Of Fiber" : " ", e.eventBeginDataIndex, e.eventEndDataIndex);
					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex || isEndOfFiber, "maxIndex=%d, extremumIndex=%d, minIndex=%d\n", maxIndex, extremumIndex, minIndex);
					break;
				}
				int index = dataIndex - pollEventIntervalSorted[i].left;
				boolean ignoreNonReflectEofSearching = index >= 0 && intervalDataPointsCount > index ? exclusionArray[index] : false;
				DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "[%d] MUST %s IGNORE NONREFLECT EOF SEARCHING\n", dataIndex, true == ignoreNonReflectEofSearching ? "" : "NOT");
				// A non-reflective end needs the next point to rise by more than 0.05 and a total
				// rise of et, either on the fitted line or at one of about 10 sampled points. No
				// point in the window may fall below the start. For example, a 50-point window
				// samples every 5th point.
				if (!ignoreNonReflectEofSearching) {
					int eventEndDataIndex0 = dataIndex + maxPulseWidthDataPoints, eventEndDataIndex0Limit = Math.min(eventEndDataIndex0, dataIndexLimit);
					LSALineParameters lineForTestingHalt = getLSALine(dataIndex, eventEndDataIndex0Limit);
					float lsaLineForTestingHalt = lineForTestingHalt.getY(eventEndDataIndex0Limit) - lineForTestingHalt.getY(dataIndex);
					DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "testLoss[%d-%d] = %f\n", dataIndex, eventEndDataIndex0Limit, lsaLineForTestingHalt);
					int tstIndex3 = Math.min(dataIndex + 2, dataIndexLimit);
					boolean sharpFallingEdgeObserved = false;
					if ((dataPts.scaledData[tstIndex1] - dataPts.scaledData[dataIndex]) >= et && (dataPts.scaledData[tstIndex3] - dataPts.scaledData[dataIndex]) >= et)
						sharpFallingEdgeObserved = true;
					if (dataPts.scaledData[nextIndex] - dataPts.scaledData[dataIndex] > 0.05f) {
						int testEndIndex = Math.min(eventEndDataIndex0, dataIndexLimit);
						int step = (testEndIndex - nextIndex) / 10;
						if (step < 1) step = 1;
						for (int k = nextIndex; k <= testEndIndex; k += step) {
							if (Math.abs(dataPts.scaledData[k] - exactMaxData) < possibleDeltaDBForNoiseDetermination || ((dataPts.scaledData[k] - dataPts.scaledData[dataIndex]) >= et)) {
								sharpFallingEdgeObserved = true;
								break;
							}
						}
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "testLoss = %f, et = %f\n", lsaLineForTestingHalt, et);
						boolean isContinue = false;

						if (lsaLineForTestingHalt >= et || sharpFallingEdgeObserved) {
							for (int k = dataIndex; k < eventEndDataIndex0Limit; ++k) {
								if (dataPts.scaledData[dataIndex] - dataPts.scaledData[k] > 0) {
									isContinue = true;
									break;
								}
							}
						} else {
							isContinue = true;
						}
						DEBUGPRINT (-1 <= dataIndex && -1 >= dataIndex, "isContinue = %s, isEndOfFiber = %s\n", isContinue == true ? "yes" : "no", sharpFallingEdgeObserved == true ? "yes" : "no");

						if (!isContinue && sharpFallingEdgeObserved) {
							e = new RoughKeyEventsItem();
							e.eventBeginDataIndex = dataIndex;
							e.eventEndDataIndex  = eventEndDataIndex0Limit;
							e.reflectance = 0.0f;
							e.isEndOfFiber = true;
							DEBUGPRINT ("non reflect END from %d to %d \n", e.eventBeginDataIndex, e.eventEndDataIndex);
							break;
						}
					}
				}
				dataIndex = nextIndex;
			}
		}
		// A zero-reflectance find within startIndex of the previous key event's begin also marks
		// that previous event as the end of fiber.
		if (events.numberOfKeyEvents > 0 && e != null) {
			if ((dataIndex - events.events[events.numberOfKeyEvents - 1].eventBeginDataIndex <= startIndex) && e.reflectance == 0) {
				DEBUGPRINT ("END OF FIBER OF IN PREVIOUS EVENT[%d-%d] FOUND\n", events.events[events.numberOfKeyEvents - 1].eventBeginDataIndex, events.events[events.numberOfKeyEvents - 1].eventEndDataIndex);
				events.events[events.numberOfKeyEvents - 1].isEndOfFiber = true;
			}
		}
		DEBUGPRINT ("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n");
		DEBUGPRINT ("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ someActionCounter = %d\n", someActionCounter);
		DEBUGPRINT ("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n");
		return e;
	}
}
