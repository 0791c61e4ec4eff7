package ru.dallanor.gamma.otdr;

public class SorFile {
	public int positiveDistanceIndex;
	public FxdParams fxdParams;
	public DataPts dataPts;
	public LSALineParameters[] lsaLine;

	/**
	 * Params of least-squares approximation line. Consist of two components.
	 * y = ax + b
	 */
	public static class LSALineParameters {
		private float private_a, private_b;

		public LSALineParameters(float a, float b) {
			private_a = a;
			private_b = b;
		}

		public LSALineParameters() {
			this(0f, 0f);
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

		/**
		 * y = ax + b
		 */
		float getY(long x) {
			return private_a * x + private_b;
		}
	}

	private RoughKeyEvents findNonReflectLossEvents(RoughKeyEvents keyEvents, float scaleFactor) {
		final long tt0 = System.nanoTime();
		RoughKeyEventsItem tmp = new RoughKeyEventsItem();
		RoughKeyEvents events = new RoughKeyEvents();

		// initial copy data to out
		for (int i = 0; i < keyEvents.numberOfKeyEvents; i++) {
			events.insertEvent(keyEvents.events[i]);
		}

		final float maxPhotodetectorBandWidthMHz = getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]);
		int minPulseWidth = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],
				maxPhotodetectorBandWidthMHz);
		final float minPhotodetectorBandWidthMHz = getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]);
		int maxPulseWidth = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],
				minPhotodetectorBandWidthMHz);

		// Clamped so that the half-width start offset and the period stay usable.
		if (minPulseWidth < 1) {
			minPulseWidth = 1;
		}
		if (maxPulseWidth < 3) {
			maxPulseWidth = 3;
		}

		DEBUGPRINT("minPulseWidthDataPoints0 = %d, maxPulseWidthDataPoints0 = %d\n", minPulseWidth, maxPulseWidth);

		final float nominalAttenuationCoefficient = getNominalAttKoeff_dBPerKm(); // dB/km
		final float dataPointsDistance = (float) recalcDistance(positiveDistanceIndex, positiveDistanceIndex + 1); // km

		/**
		 * loss for one point searching step (=1f)
		 */
		final float possibleLossSearchStep = 1f;
		/* dB */
		float possibleLoss1Sample = nominalAttenuationCoefficient * dataPointsDistance * possibleLossSearchStep;

		DEBUGPRINT("possibleLoss1Sample = %f\n", possibleLoss1Sample);

		// A zero scaleFactor falls back to 0.01. After halving and capping, e.g. 0 gives 0.005 and
		// 0.5 gives 0.01.
		float minLossThreshold = (0f == scaleFactor) ? 0.01f : scaleFactor;

		/**
		 * this parameter scales the loss event criteria
		 */
		final float possibleLossCoeff = 1.0f;

		final float maxLossThreshold = 0.01f;
		minLossThreshold /= 2f;
		if (minLossThreshold > maxLossThreshold) {
			minLossThreshold = maxLossThreshold;
		}

		// Only the gaps between consecutive events are searched, so with fewer than two key events
		// the result is just the copy.
		for (int evtIndex = 1; evtIndex < keyEvents.numberOfKeyEvents; evtIndex++) {
			final int e0 = keyEvents.events[evtIndex - 1].eventEndDataIndex;
			final int e1 = keyEvents.events[evtIndex].eventBeginDataIndex;
			int eventEndIndex = keyEvents.events[evtIndex - 1].eventEndDataIndex;
			int eventBeginIndex = keyEvents.events[evtIndex].eventBeginDataIndex;

			// Scanning starts half a minimum pulse (at least one point) after the previous event.
			// Since evtTstIndex < e1, the read at evtTstIndex + 1 stays within the gap.
			for (int evtTstIndex = e0 + Math.max(minPulseWidth / 2, 1); evtTstIndex < e1; evtTstIndex++) {
				final int period = Math.min(minPulseWidth * 3, maxPulseWidth);
				// tmpPeriod: period tacking to event ends
				final int tmpPeriod = evtTstIndex + period > e1 ? e1 - evtTstIndex : period;
				/* dB, possible loss for the elapsed pulse width, very un-precisely */
				final float possibleLoss = tmpPeriod * possibleLoss1Sample;
				final float tstLoss1 = dataPts.scaledData[evtTstIndex + 1] - dataPts.scaledData[evtTstIndex];
				final float tstLoss = dataPts.scaledData[evtTstIndex + tmpPeriod] - dataPts.scaledData[evtTstIndex];
				// events for debugging
				final boolean debugIf = 1343 <= evtTstIndex && 1347 >= evtTstIndex;
				DEBUGPRINT(debugIf, "[%d] tstLoss=%f, possibleLoss = %f, minLT = %f\n", evtTstIndex, tstLoss, possibleLoss,
						minLossThreshold);
				// A candidate needs both a one-step rise above the nominal per-sample loss and a
				// window rise above nominal loss plus threshold.
				if (!(tstLoss1 > possibleLoss1Sample && tstLoss > possibleLoss + minLossThreshold)) {
					continue;
				}
				DEBUGPRINT(debugIf, "[%d-%d] loss? %f\n", evtTstIndex, evtTstIndex + tmpPeriod, tstLoss);
				// The noise window ends at the candidate and does not reach back past the last
				// event end, unless that leaves fewer than minPulseWidth points.
				int startIndex = Math.max(evtTstIndex - maxPulseWidth, eventEndIndex);
				if (evtTstIndex - startIndex < minPulseWidth) {
					// too short area for precise accumulating
					startIndex = Math.max(evtTstIndex - minPulseWidth, positiveDistanceIndex);
				}
				final int endIndex = Math.min(evtTstIndex, startIndex + maxPulseWidth);
				final Noise noise = new Noise();
				noise.recalcNoiseValues(startIndex, endIndex);
				// events for debugging
				DEBUGPRINT(debugIf,
						"[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f, averDeltaSample=%f\n",
						startIndex, endIndex, noise.maxNoisePeriod, noise.minNoisePeriod, noise.averNoisePeriod,
						noise.minNoiseAmpl, noise.averNoiseAmpl, noise.maxNoiseAmpl, noise.averData, noise.averDeltaSample);

				int minPulseWidthDataPoints = minPulseWidth;
				if (minPulseWidthDataPoints < noise.averNoisePeriod) {
					minPulseWidthDataPoints = noise.averNoisePeriod;
				}
				int maxPulseWidthDataPoints = maxPulseWidth;
				if (maxPulseWidthDataPoints < noise.averNoisePeriod) {
					maxPulseWidthDataPoints = noise.averNoisePeriod;
				}
				DEBUGPRINT(debugIf, "After noise correcting: minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n",
						minPulseWidthDataPoints, maxPulseWidthDataPoints);

				// Short noise periods are widened tenfold, e.g. averNoisePeriod 3 gives 30 and 6
				// gives 6, but never below minPulseWidth.
				final int tstIndex = Math.max(minPulseWidth, (noise.averNoisePeriod < 5 ? 10 : 1) * noise.averNoisePeriod);
				// Min keeps the left slope window starting no later than the previous event end.
				final int startIndex0 = Math.min(evtTstIndex - tstIndex, eventEndIndex);
				int leftStartIndex = (startIndex0 < positiveDistanceIndex) ? positiveDistanceIndex : startIndex0;
				final float leftAttCoeff = (float) getLSAAttenuationCoefficient(leftStartIndex, evtTstIndex);
				DEBUGPRINT(debugIf, "leftAttCoeff[%d-%d]=%f, tstIndex = %d\n", leftStartIndex, evtTstIndex, leftAttCoeff,
						tstIndex);

				final int endIndex1 = Math.min(tstIndex + evtTstIndex, eventBeginIndex);
				final float possibleLoss1 = (endIndex1 - evtTstIndex) * possibleLoss1Sample;
				float maxLossPerSearchStep = dataPts.scaledData[endIndex1] - dataPts.scaledData[evtTstIndex];
				final float startAttCoeff0 = (float) getLSAAttenuationCoefficient(evtTstIndex, endIndex1);
				DEBUGPRINT(debugIf, "startAttCoeff[%d-%d]=%f\n", evtTstIndex, endIndex1, startAttCoeff0);

				int k = evtTstIndex;
				int maxDeltaIndex = k;
				boolean badEvent = false;
				int tmpEndIndex = endIndex1;
				// A window of fixed length slides right until the trace flattens back to normal
				// fibre (break) or the event is rejected (badEvent). tmpEndIndex <= e1 keeps every
				// read within the gap. maxDeltaIndex keeps the window start with the largest LSA
				// loss.
				while (tmpEndIndex <= e1) {
					/**
					 * dB per one stepIn
					 */
					float tmpAttCoeff = (float) getLSAAttenuationCoefficient(k, tmpEndIndex);

					final float tmpMin = 10 * startAttCoeff0;
					if (tmpAttCoeff > tmpMin) {
						DEBUGPRINT(debugIf, "0. continue! tmpAttCoeff[%d-%d]=%f>%f=10*startAttCoeff\n", k, tmpEndIndex,
								tmpAttCoeff, tmpMin);
						badEvent = true;
						break; // UNCOMPRESSIBLE EVENT !
					}

					// Two-point slope over the window in dB/km, used together with the LSA slope.
					final float localAttCoeff = (dataPts.scaledData[tmpEndIndex] - dataPts.scaledData[k])
							/ ((tmpEndIndex - k) * dataPointsDistance);

					DEBUGPRINT(debugIf, "[%d-%d] tmpAttCoeff = %f ? %f = leftAttCoeff\n", k, tmpEndIndex, tmpAttCoeff,
							leftAttCoeff);

					if (tmpAttCoeff > 0) {
						if (tmpAttCoeff < startAttCoeff0 / 15) {
							DEBUGPRINT(debugIf, "[%d-%d] tmpAttCoeff = %f<%f = startAttCoeff / 15\n", k, tmpEndIndex,
									tmpAttCoeff, startAttCoeff0 / 15);
							break;
						}
					}

					if (tmpAttCoeff < leftAttCoeff * 1.2f && tmpAttCoeff > 0 && localAttCoeff < leftAttCoeff * 1.2f
							&& localAttCoeff > 0) {
						break; // COMPRESSIBLE EVENT !
					}

					final LSALineParameters p = getLSALine(k, tmpEndIndex);
					final float lsaLoss = p.getY(tmpEndIndex) - p.getY(k);
					DEBUGPRINT(debugIf, "[%d-%d]:tstLoss(%f) ? (%f)possibleLossCoeff * possibleLoss\n", k, tmpEndIndex, lsaLoss,
							possibleLossCoeff * possibleLoss1);

					if (lsaLoss > 0 && lsaLoss < possibleLossCoeff * possibleLoss1) {
						DEBUGPRINT(debugIf, "%d-%d:tstLoss(%f) < (%f)possibleLossCoeff * possibleLoss\n", k, tmpEndIndex, lsaLoss,
								possibleLossCoeff * possibleLoss1);
						break;
					}

					if (maxLossPerSearchStep < lsaLoss) {
						maxLossPerSearchStep = lsaLoss;
						maxDeltaIndex = k;
					}

					// Rejects events longer than ten noise-corrected minimum pulse widths.
					if (k - evtTstIndex > 10 * minPulseWidthDataPoints) {
						DEBUGPRINT(debugIf, "1. continue! too long loss [%d-%d]\n", evtTstIndex, k);
						badEvent = true;
						break; // too long loss event
					}

					k++;
					tmpEndIndex++;
				}
				if (true == badEvent) {
					continue;
				}
				DEBUGPRINT(debugIf, "1. eventEndIndex=%d, maxDeltaIndex=%d\n", k, maxDeltaIndex);

				// ################### MAXIMIZE ATTENUATION COEFFICIENT #############################

				DEBUGPRINT(debugIf, "Maximize attCoeff...\n");
				// Float.MIN_VALUE is the smallest positive float, so the first point above
				// leftAttCoeff always passes the ratio test. After that the begin index moves left
				// only when the slope grows by more than 10 %.
				float possibleAttCoeff = Float.MIN_VALUE;
				int eventBeginIndex1 = maxDeltaIndex;
				for (int i = maxDeltaIndex; i < k; i++) {
					final float deltaLoss = dataPts.scaledData[i + 1] - dataPts.scaledData[i];
					if (deltaLoss < -2f * noise.averNoiseAmpl) {
						DEBUGPRINT(debugIf, "loss2p[%d-%d] = %f, ... break!\n", i, i + 1, deltaLoss);
						break;
					}
					final float tmpAttCoeff = (float) getLSAAttenuationCoefficient(i, k);
					if (tmpAttCoeff <= leftAttCoeff) {
						DEBUGPRINT(debugIf, "tmpAttCoeff[%d-%d]=%f<%f=leftAttCoeff, ... break!\n", i, k,
								tmpAttCoeff, leftAttCoeff);
						break;
					}
					if (tmpAttCoeff / possibleAttCoeff > 1.1f) {
						possibleAttCoeff = tmpAttCoeff;
						eventBeginIndex1 = i;
					}
				}
				DEBUGPRINT(debugIf, "after maximize attCoeff: eventBeginIndex = %d\n", eventBeginIndex1);

				// ################### GO LEFT TO NORMAL LINE #############################

				final int lsaPeriod = Math.max(noise.averNoisePeriod * 2, minPulseWidthDataPoints);
				// When both noise periods are zero the limit is 0, which turns off the
				// negative-run stop below.
				final int negativePeriodLimit = noise.averNoisePeriod == 0 ? noise.maxNoisePeriod : noise.averNoisePeriod;
				// number of successive points with a trend loss not above the noise
				int negativeCount = 0;
				int negativeBegin = eventBeginIndex1;
				// Walks the begin index left until the two last steps are below the noise level
				// and the trend matches the fibre slope. Since eventBeginIndex1 > evtTstIndex >=
				// e0 + 1, the read at eventBeginIndex1 - 2 never goes before e0.
				while (eventBeginIndex1 > evtTstIndex) {
					final int lsaStart = Math.max(eventBeginIndex1 - lsaPeriod, e0);
					final LSALineParameters p = getLSALine(lsaStart, eventBeginIndex1);
					final float trendLoss = p.getY(eventBeginIndex1) - p.getY(lsaStart);
					final float trendLen = eventBeginIndex1 - lsaStart;
					final float trendPossibleLoss = possibleLoss1Sample * trendLen;
					// A run of negativePeriodLimit successive points whose trend loss is within
					// noise plus nominal fibre loss moves the begin back to where that run
					// started.
					if (negativePeriodLimit != 0 && trendLoss < noise.averNoiseAmpl + trendPossibleLoss) {
						if (negativeCount == 0) {
							negativeBegin = eventBeginIndex1;
						}
						negativeCount++;
						if (negativeCount >= negativePeriodLimit) {
							DEBUGPRINT(debugIf, "[%d-%d] long negative period found!\n", negativeBegin, eventBeginIndex1);
							eventBeginIndex1 = negativeBegin;
							break;
						}
					} else {
						negativeCount = 0;
					}
					final float tstAttCoeff = trendLoss / (trendLen * dataPointsDistance);
					final boolean isNormalLine = trendLoss > 0 && trendLoss < trendPossibleLoss * 2f
							&& tstAttCoeff > leftAttCoeff / 2f && tstAttCoeff < leftAttCoeff * 1.2f;
					final float tmpVal0 = dataPts.scaledData[eventBeginIndex1] - dataPts.scaledData[eventBeginIndex1 - 1];
					final float tmpVal1 = dataPts.scaledData[eventBeginIndex1 - 1] - dataPts.scaledData[eventBeginIndex1 - 2];
					DEBUGPRINT(debugIf, "[%d-%d]tstLoss=%f,2*possibleLoss=%f,tstAttCoeff=%f,leftAttCoeff=%f\n", lsaStart,
							eventBeginIndex1, trendLoss, trendPossibleLoss * 2f, tstAttCoeff, leftAttCoeff);
					final float level = Math.max(noise.averNoiseAmpl, Math.max(0.015f, noise.averDeltaSample));
					DEBUGPRINT(debugIf, "tmpVal0=%f,tmpVal1=%f,level=%f\n", tmpVal0, tmpVal1, level);
					if (tmpVal0 < level && tmpVal1 < level && isNormalLine) {
						break;
					}
					eventBeginIndex1--;
				}
				DEBUGPRINT(debugIf, "after go left to min delta: eventBeginIndex = %d\n", eventBeginIndex1);

				// ################### FINAL CHECKS #############################

				if (!badEvent) {
					// Minimum event length, e.g. minPulseWidth 8 and averNoisePeriod 2 give 6.
					final int minPossibleEventLen = Math.max(1, Math.max((minPulseWidth * 3) / 4, noise.averNoisePeriod));
					final int eventLen = k - eventBeginIndex1;
					if (eventLen < minPossibleEventLen) {
						DEBUGPRINT(debugIf, "2. continue! eventLen(%d) < (%d)minPossibleEventLen\n", eventLen,
								minPossibleEventLen);
						badEvent = true;
					}
				}
				if (!badEvent) {
					final float loss2p = dataPts.scaledData[k] - dataPts.scaledData[eventBeginIndex1];
					// The total loss must stand out from the largest sample step or three quarters
					// of the peak noise.
					final float criteria = Math.max(noise.maxDeltaSample, noise.maxNoiseAmpl * 0.75f);
					if (loss2p < criteria) {
						DEBUGPRINT(debugIf,
								"3. continue! loss2p=%f<%f=criteria(noise.maxDeltaSample=%f,noise.maxNoiseAmpl=%f)\n",
								loss2p, criteria, noise.maxDeltaSample, noise.maxNoiseAmpl);
						badEvent = true;
					}
				}
				if (!badEvent) {
					final int limit = Math.min(eventBeginIndex1 + maxPulseWidthDataPoints, e1);
					// Averages up to three points (fewer near e1) and requires them to stay above
					// the noise average plus nominal loss from the event begin.
					for (int j = minPulseWidthDataPoints + eventBeginIndex1; j < limit; j++) {
						// average of up to three points inside the span
						float sum = dataPts.scaledData[j];
						int numberOfPoints;
						if (j + 1 < e1) {
							sum += dataPts.scaledData[j + 1];
							numberOfPoints = 2;
						} else {
							numberOfPoints = 1;
						}
						if (j + 2 < e1) {
							sum += dataPts.scaledData[j + 2];
							numberOfPoints++;
						}
						final float loss2p = sum / numberOfPoints - noise.averData;
						final float tmpPossibleLoss = possibleLoss1Sample * (j - eventBeginIndex1);
						if (loss2p < tmpPossibleLoss) {
							DEBUGPRINT(debugIf, "4. continue! [%d-%d]loss2p(%f) < (%f)possibleLoss\n", eventBeginIndex1, j,
									loss2p, tmpPossibleLoss);
							badEvent = true;
							break;
						}
					}
				}
				if (!badEvent) {
					// Every point of the event must lie above its begin, and no more than the
					// noise amplitude below the nominal loss line.
					for (int j = eventBeginIndex1 + 1; j <= k; j++) {
						final float loss2p = dataPts.scaledData[j] - dataPts.scaledData[eventBeginIndex1];
						if (loss2p <= 0f) {
							DEBUGPRINT(debugIf, "5. continue! [%d-%d]loss2p(%f) <= 0\n", eventBeginIndex1, j, loss2p);
							badEvent = true;
							break;
						}
						final float tmpLossThreshold = possibleLoss1Sample * (j - eventBeginIndex1) - noise.averNoiseAmpl;
						if (loss2p < tmpLossThreshold) {
							DEBUGPRINT(debugIf, "6. continue! [%d-%d]loss2p(%f) < %f\n", eventBeginIndex1, j, loss2p,
									tmpLossThreshold);
							badEvent = true;
							break;
						}
					}
				}
				if (true == badEvent) {
					continue;
				}

				// The same item object tmp is filled for every inserted event.
				final RoughKeyEventsItem eventData = tmp;
				eventData.eventBeginDataIndex = eventBeginIndex1;
				eventData.eventEndDataIndex = k;
				eventData.isEndOfFiber = false;
				eventData.reflectance = 0;
				eventData.eventLoss = dataPts.scaledData[k] - dataPts.scaledData[eventBeginIndex1];
				events.insertEvent(eventData);
				DEBUGPRINT(debugIf, "inserted NONREF loss event from %d to %d\n", eventBeginIndex1, k);

				// Updating eventEndIndex keeps later noise windows from reaching back into the
				// inserted event.
				eventEndIndex = eventData.eventEndDataIndex;
				// the loop step brings the search back to the end of the inserted event
				evtTstIndex = eventData.eventEndDataIndex - 1;
			}
		}

		DEBUGPRINT("<<<<<<<<<<<<<<<<<<<<<<<<< non reflected loss search elapsed %d ns\n", System.nanoTime() - tt0);

		return events;
	}
}
