package ru.dallanor.gamma.otdr;

public class SorFile {

	private boolean isEndOfFiberJustAfterPulse;

	public int positiveDistanceIndex;

	public FxdParams fxdParams;

	public DataPts dataPts;

	class RoughEventLimit {
		public int left;
		public int right;

		public RoughEventLimit() {
			left = 0;
			right = 0;
		}

		public RoughEventLimit(int i, int j) {
			left = i;
			right = j;
		}
	}

	/**
	 * Reflection events and end of fiber come first, because the non-reflection search works from
	 * them.
	 */
	private RoughKeyEvents doRoughAuto(float param_a, float param_b, float param_c) {

		// Find reflection events and the end of fiber first, then the non reflection
		// events

		int reflectionStartDataIndex = getIndexAfterPulse();
		// The search never starts before index 3.
		int startIndex = 3 > reflectionStartDataIndex ? 3 : reflectionStartDataIndex;

		/* Find reflection events */
		RoughKeyEvents reflectKeyEvents = new RoughKeyEvents();

		DEBUGPRINT("^^^^^^^^^^^^^^^^^^^^^^^^^^REFLECTED EVENTS SEARCHING STARTED^^^^^^^^^^^^^^^^^^^^^^^^^^\n");
		long begintime = System.nanoTime();
		reflectKeyEvents = findReflectRoughEventsAndEndOfFiber(startIndex, param_a, param_b);
		DEBUGPRINT(">>>>>>>>>>>>>>>>>>>>>>>>>>>> findReflectRoughEventsAndEndOfFiber elapsed %d ns\n",
				System.nanoTime() - begintime);

		/* find non reflection events */
		begintime = System.nanoTime();
		RoughKeyEvents refinedNonreflectRoughEventsList = findNonReflectRoughEvents(reflectKeyEvents);
		DEBUGPRINT(">>>>>>>>>>>>>>>>>>>>>>>>>>>> findNonReflectRoughEvents elapsed %d ns\n",
				System.nanoTime() - begintime);
		return refinedNonreflectRoughEventsList;
	}

	/**
	 * Function to find all the reflection events, until the end of the fiber point.
	 */
	private RoughKeyEvents findReflectRoughEventsAndEndOfFiber(int startIndex,
			float E_END_POINT_ZERO_LINE_ATT_COEFF_CRITERIA, float E_END_POINT_BEFORE_AFTER_ATT_COEFF_CRITERIA) {

		float f; // temporary float value
		RoughKeyEvents roughKeyEvents = new RoughKeyEvents();
		RoughKeyEventsItem currentReflectEvent = new RoughKeyEventsItem();
		RoughKeyEvents returnEvents;
		RoughEventLimit[] limits; // each array element: left and right bounds to find next reflection, also there are no other events between it
		int i, j, k, l;
		// detection parameter: rough reflection threshold in dB
		float reflectionThreshold = -65.0f;

		/////////// initialisation: the first event spans the launch pulse ////////////////////
		currentReflectEvent.eventBeginDataIndex = 0;
		currentReflectEvent.eventEndDataIndex = startIndex;
		currentReflectEvent.reflectance = calcReflectanceFromConnecter(startIndex);
		currentReflectEvent.isEndOfFiber = isEndOfFiberJustAfterPulse; // indicates that the end of fiber is immediately
																		// after the pulse
		roughKeyEvents.insertEvent(currentReflectEvent);
		// End of fiber right after the pulse: only the launch event is returned.
		if (currentReflectEvent.isEndOfFiber) { // end of fiber point found...reflective events stop immediately!
			return roughKeyEvents;
		}

		/* Calc the peak offset after the pulse in data points */
		f = (float) ((getIndexTime(startIndex) - getIndexTime(0)) * 100.0f / 1000.0f);
		f = Math.min(fxdParams.pulseWidthsUsed[0], f);
		int peakPos = Math.round(getTimeIndex(
				(int) (getIndexTime(0) + f * 10 / 3)));
		// Keeps the peak offset at least one point.
		if (peakPos < 1) {
			peakPos = 1;
		}
		/*************************************************************/
		// Find all reflection events from the correct start point, to the end of fiber
		// criteria.
		for (; reflectionThreshold >= -65.0f; reflectionThreshold -= 5.0f) {

			DEBUGPRINT("+++++++++++++ ANALYSIS FOR REFLECTION THRESHOLD = %f +++++++++++++\n", reflectionThreshold);

			// create limits (max size is the total number of current reflectEvent items)
			if (roughKeyEvents.numberOfKeyEvents > 0) {
				// Each pass restarts the search from the first event.
				currentReflectEvent = roughKeyEvents.events[0];
			}
			limits = roughKeyEvents.numberOfKeyEvents > 0 ? new RoughEventLimit[roughKeyEvents.numberOfKeyEvents]
					: new RoughEventLimit[] { new RoughEventLimit(0, dataPts.numberOfDataPoints - 1) };
			for (i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
				// Limit i runs from just after event i-1's end to just after event i's begin; the
				// last limit reaches the last data point. All are clamped to the trace.
				j = i > 0 ? Math.min(roughKeyEvents.events[i - 1].eventEndDataIndex + 1,
						dataPts.numberOfDataPoints - 1) : 0;
				k = i < roughKeyEvents.numberOfKeyEvents - 1
						? Math.min(roughKeyEvents.events[i].eventBeginDataIndex + 1,
								dataPts.numberOfDataPoints - 1)
						: dataPts.numberOfDataPoints - 1;
				limits[i] = new RoughEventLimit(j, k);
			}

			/* find all reflection events */
			while (currentReflectEvent != null) {
				// first try to find a reflection event
				currentReflectEvent = findNextReflection(E_END_POINT_ZERO_LINE_ATT_COEFF_CRITERIA, reflectionThreshold,
						startIndex, peakPos, currentReflectEvent, limits, roughKeyEvents);
				if (currentReflectEvent != null) {
					roughKeyEvents.insertEvent(currentReflectEvent);
					if (currentReflectEvent.isEndOfFiber) { // end of fiber point found...reflective events stop
															// immediately!
						break;
					}
				}
			}
			// The inner break only leaves the while loop, so the threshold loop needs its own exit
			// on end of fiber.
			if (currentReflectEvent != null && currentReflectEvent.isEndOfFiber) { // end of fiber point found...break
																					// immediately!
				break;
			}
		}

		/*************************************************************************/
		// Check Reflection events, if it is an end of fiber
		i = 0;
		returnEvents = new RoughKeyEvents();

		DEBUGPRINT("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB\n");

		int eventIdxToCheckEndOfFiber;
		// kept over the events: the previous checked event was suspected to be the end
		// of fiber
		boolean isPreviousSuspicious = false;
		for (; i < roughKeyEvents.numberOfKeyEvents; i++) {
			DEBUGPRINT("------------------REFL#%d[%d, %d]------------------\n", i,
					roughKeyEvents.events[i].eventBeginDataIndex, roughKeyEvents.events[i].eventEndDataIndex);
			DEBUGPRINT("R = %f\n", roughKeyEvents.events[i].reflectance);
			// check end of fiber criteria: compare with the next event that has an
			// extremum
			eventIdxToCheckEndOfFiber = i + 1;
			boolean cantBeEOF = false;
			// Searches for the first following event with an extremum, never comparing against the
			// last event. If this event's extremum is higher, it cannot be the end of fiber. If no
			// pair is found, cantBeEOF stays false.
			for (; eventIdxToCheckEndOfFiber < roughKeyEvents.numberOfKeyEvents - 1; eventIdxToCheckEndOfFiber++) {
				if (roughKeyEvents.events[i].eventExtremumDataIndex >= 0
						&& roughKeyEvents.events[eventIdxToCheckEndOfFiber].eventExtremumDataIndex >= 0) {
					DEBUGPRINT("extr[%d] = %f ? extr[%d] = %f\n", roughKeyEvents.events[i].eventExtremumDataIndex,
							dataPts.scaledData[roughKeyEvents.events[i].eventExtremumDataIndex],
							roughKeyEvents.events[eventIdxToCheckEndOfFiber].eventExtremumDataIndex,
							dataPts.scaledData[roughKeyEvents.events[eventIdxToCheckEndOfFiber].eventExtremumDataIndex]);
					if (dataPts.scaledData[roughKeyEvents.events[i].eventExtremumDataIndex] > dataPts.scaledData[roughKeyEvents.events[eventIdxToCheckEndOfFiber].eventExtremumDataIndex]) {
						cantBeEOF = true;
					} else {
						cantBeEOF = false;
					}
					break;
				} else {
					continue; // next
				}
			}
			DEBUGPRINT("Does this event can be end of fiber? -%s \n", cantBeEOF ? "no!!!" : "yes!!!");

			if (!cantBeEOF) { // can really be end of fiber...maybe?
				// check if there is pure noise area after this event
				if (i > 0 && roughKeyEvents.numberOfKeyEvents - 1 > i) {
					// POINT A
					int afterI_BeginPointNoise = roughKeyEvents.events[i].eventEndDataIndex;
					// Noise window after the event is twice the event width, capped at the next
					// event's begin; e.g. event [100,110] gives [110,130].
					int afterI_EndPointNoise = Math.min(
							roughKeyEvents.events[i].eventEndDataIndex
									+ (roughKeyEvents.events[i].eventEndDataIndex - roughKeyEvents.events[i].eventBeginDataIndex) * 2,
							roughKeyEvents.events[i + 1].eventBeginDataIndex);
					int afterI_BeginPointORG = roughKeyEvents.events[i + 1].eventBeginDataIndex;
					// POINT B
					int beforeI_EndPointEvent = roughKeyEvents.events[i].eventBeginDataIndex;
					// Window before the event is also two widths long but never starts before the
					// previous event's end.
					int beforeI_SeperatePointEvent = roughKeyEvents.events[i].eventBeginDataIndex
							- (roughKeyEvents.events[i].eventEndDataIndex - roughKeyEvents.events[i].eventBeginDataIndex)
									* 2;
					beforeI_SeperatePointEvent = Math.max(beforeI_SeperatePointEvent,
							roughKeyEvents.events[i - 1].eventEndDataIndex);
					int beforeI_BeginPointORG = roughKeyEvents.events[i - 1].eventEndDataIndex;

					// This guard keeps the divisions by the window lengths below nonzero.
					if (beforeI_EndPointEvent > beforeI_SeperatePointEvent
							&& afterI_EndPointNoise > afterI_BeginPointNoise) {
						// POINT C! is there really pure noise here?
						// 1). first check point B, av attenuation.. (from beforeI_SeperatePointEvent to
						// beforeI_EndPointEvent)
						int sliding = roughKeyEvents.events[i].eventEndDataIndex
								- roughKeyEvents.events[i].eventBeginDataIndex; // step: the event width
						float firstAttCoeff = (float) getLSAAttenuationCoefficient(beforeI_SeperatePointEvent,
								beforeI_EndPointEvent);
						float avAttCoeffOfAllCleanEvents = 0, att;
						float avCleanNoiseA = 0;
						int cnt = 0; // counter
						int correctedReflectionStart = beforeI_SeperatePointEvent;
						int correctedReflectionEnd = beforeI_EndPointEvent;
						int correctedNoiseStart = beforeI_BeginPointORG;
						// Slides the window left by one event width while its start stays at or
						// after the previous event's end. Only attenuations under twice the first
						// window's count toward the average.
						while (correctedReflectionStart >= correctedNoiseStart) {
							att = (float) getLSAAttenuationCoefficient(correctedReflectionStart,
									correctedReflectionEnd);
							if (att < 2 * firstAttCoeff) {
								avAttCoeffOfAllCleanEvents += att;
								cnt++;
							}
							correctedReflectionStart -= sliding;
							correctedReflectionEnd -= sliding;
						}
						avAttCoeffOfAllCleanEvents /= cnt;
						// An average below 0.15 is replaced by the attenuation over the whole span
						// since the previous event.
						if (0.15 > avAttCoeffOfAllCleanEvents) {
							avAttCoeffOfAllCleanEvents = (float) getLSAAttenuationCoefficient(beforeI_BeginPointORG,
									beforeI_EndPointEvent);
						}
						// Noise level is the mean absolute step between neighbouring samples.
						for (j = beforeI_SeperatePointEvent; j < beforeI_EndPointEvent; j++) {
							avCleanNoiseA += Math.abs(dataPts.scaledData[j] - dataPts.scaledData[j + 1]);
						}
						avCleanNoiseA /= (beforeI_EndPointEvent - beforeI_SeperatePointEvent);
						// 2). check the sliding area starting at afterI_BeginPointNoise
						boolean isAllBelowNoise = true;
						cnt = 0; // calculate average linear attenuation coefficient of the sliding area
						k = afterI_BeginPointNoise; // first point in the moving area
						l = afterI_EndPointNoise; // last point in the moving area
						f = 0.0f;
						// Windows slide right by the event width until the window end passes the
						// next event's begin. The first end is never past that point, so cnt is at
						// least 1 at the division below.
						for (; l <= afterI_BeginPointORG; l += sliding) {
							float avNoiseB = 0;
							for (j = k; j < l; j++) {
								avNoiseB += Math.abs(dataPts.scaledData[j] - dataPts.scaledData[j + 1]);
							}
							avNoiseB /= (l - k);
							// the noise in the moving area is not much larger than before the event
							if (0.0f == avCleanNoiseA || avNoiseB < 40.0f * avCleanNoiseA) {
								isAllBelowNoise = false;
							}
							f += (float) getLSAAttenuationCoefficient(k, l);
							cnt++;
							k += sliding;
						}

						// End of fiber only when every window's noise is at least 40 times the
						// noise before the event.
						if (isAllBelowNoise) { // only large noise after the event: end of fiber
							roughKeyEvents.events[i].isEndOfFiber = true;
							DEBUGPRINT("END OF FIBER CRITERIA!!!\n");
						} else { // additionally check if the average att coeff of the moving area is much
									// larger than before the event
							float temp_f = f / cnt;
							// Needs more than 0.5 and more than 20 times the clean attenuation
							// before the event.
							if (0.5f < temp_f && 0.0f < avAttCoeffOfAllCleanEvents
									&& avAttCoeffOfAllCleanEvents * 20 < temp_f) {
								// It is no end of fiber if a following reflection event is stronger
								float maxR = -650.0f;
								// Collects the strongest reflectance of the following events,
								// stopping at the first one with zero reflectance. -650 is a floor
								// below any expected value.
								for (j = i + 1; j < roughKeyEvents.events.length
										&& 0.0f != roughKeyEvents.events[j].reflectance; j++) {
									maxR = Math.max(maxR, roughKeyEvents.events[j].reflectance);
									DEBUGPRINT("[%d]maxNextReflectance = %f\n", j, maxR);
								}
								boolean mustBeImportantEvent = maxR > roughKeyEvents.events[i].reflectance;

								if (mustBeImportantEvent) {
									DEBUGPRINT("cantBeEOF - true!\n");
								} else {
									roughKeyEvents.events[i].isEndOfFiber = true;
									DEBUGPRINT("END OF FIBER CRITERIA ATT COEFF!!!\n");
								}
							}
						}
					}
				}
				// Stops checking all later events.
				if (roughKeyEvents.events[i].isEndOfFiber) {
					break; // end of fiber found, the following events are not checked
				}
				// check here if current event found is faulty reflection event registered as a
				// EOF event
				if (roughKeyEvents.events[i].eventBeginDataIndex > startIndex) {
					boolean mustCheckPossibleEOF = false, isNonReflectNext = false;
					int cursp;
					// Verify with att coeff after this event, starting one pulse width after the
					// end of this event
					int pulseWidthInDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],
							getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
					// Start one pulse width after the event end, capped so that cursp + 1 stays
					// inside the range.
					cursp = roughKeyEvents.events[i].eventEndDataIndex + pulseWidthInDataPoints;
					int d_end;
					if (i < roughKeyEvents.numberOfKeyEvents - 1) {
						d_end = roughKeyEvents.events[i + 1].eventBeginDataIndex;
						cursp = Math.min(cursp, roughKeyEvents.events[i + 1].eventBeginDataIndex - 1);
					} else {
						d_end = dataPts.numberOfDataPoints - 1;
						cursp = Math.min(cursp, dataPts.numberOfDataPoints - 2);
					}
					// move right to the first point whose next three samples are all greater, as
					// startpoint for the following att coeff check
					int correctRightStartPoint;
					for (; cursp < d_end; cursp++) {
						int[] rightPoints = new int[3];
						int numDroppingPoints = 0;
						for (j = 0; j < rightPoints.length; j++) {
							rightPoints[j] = Math.min(cursp + j + 1, d_end - 1);
							if (dataPts.scaledData[cursp]
									- dataPts.scaledData[rightPoints[j]] < 0.0f) {
								numDroppingPoints++;
							}
						}
						// j is 3 here, so all three following samples must be greater. If none
						// qualifies, cursp ends at d_end.
						if (numDroppingPoints == j) {
							break;
						}
					}
					correctRightStartPoint = cursp;
					// no check is needed if some area from the start point has a moderate att coeff
					mustCheckPossibleEOF = true;
					if (!isPreviousSuspicious) {
						// Steps back from d_end in steps of startIndex, which is at least 3. Any
						// window with attenuation inside (-2, 2) clears the check. Skipped while
						// the previous event is suspicious.
						for (j = d_end; j > correctRightStartPoint + startIndex; j -= startIndex) {
							f = (float) getLSAAttenuationCoefficient(correctRightStartPoint, j);
							if (f < 2.0f && f > -2.0f) {
								mustCheckPossibleEOF = false;
								DEBUGPRINT("!mustCheck[%d-%d]%f\n", correctRightStartPoint, j, f);
								break;
							}
						}
					}
					// The next and last event has zero reflectance, so it counts as
					// non-reflective.
					if (roughKeyEvents.numberOfKeyEvents - 2 == i
							&& roughKeyEvents.events[roughKeyEvents.numberOfKeyEvents - 1].reflectance == 0.0f) {
						isNonReflectNext = true; // is also must be checked!
					}

					DEBUGPRINT("event#%d mustCheck? %s isNonReflectNext? %s\n", i, mustCheckPossibleEOF ? "yes!" : "no.",
							isNonReflectNext ? "yes!" : "no.");

					if (mustCheckPossibleEOF || isNonReflectNext) {
						// Window of at most startIndex points, whose start moves back one pulse
						// width from its end. E.g. start 500, startIndex 20, d_end 600 gives end
						// 520.
						int attePointEndLocation = Math.min(d_end, correctRightStartPoint + startIndex);
						if (attePointEndLocation >= correctRightStartPoint) {
							correctRightStartPoint = attePointEndLocation - pulseWidthInDataPoints;
						}
						if (correctRightStartPoint < this.positiveDistanceIndex) {
							correctRightStartPoint = this.positiveDistanceIndex;
						}
						f = (float) getLSAAttenuationCoefficient(correctRightStartPoint, attePointEndLocation);
						DEBUGPRINT("event#%d attenuation[%d-%d]=%f\n", i, correctRightStartPoint, attePointEndLocation,
								f);

						float lowLimit, highLimit; // choose the limit of attenuation coefficient depending on if the
													// next event is non reflective event
						if (isNonReflectNext) {
							// Tighter limits when the next event is non-reflective.
							lowLimit = -10.0f;
							highLimit = 10.0f;
						} else {
							lowLimit = -200.0f;
							highLimit = 200.0f;
						}
						// Two suspicious events in a row flag the earlier one as end of fiber
						// without a break; the return loop below then stops at that event, so
						// later events are dropped anyway.
						if (f < lowLimit || f > highLimit) {
							DEBUGPRINT("isPreviousSuspicious = %s\n", isPreviousSuspicious ? "yes" : "no");
							if (isNonReflectNext) { // just only now the current event is really EOF event
								roughKeyEvents.events[i].isEndOfFiber = true;
								break; // all coming events are wrong...finish
							} else if (isPreviousSuspicious) { // previous ref event is suspicious too, so say
																// previous is eof
								roughKeyEvents.events[i - 1].isEndOfFiber = true;
							} else {
								isPreviousSuspicious = true;
								// Skips the reset below so the suspicion carries over to the next
								// checked event.
								continue;
							}
						} else {
							// say that this event is not suspected!
							isPreviousSuspicious = false;
						}
					}
				}
			}
		}

		/*************************************************************************/
		DEBUGPRINT("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE\n");
		/* And now return the reflection events */
		// Get the reflection events up to the end of fiber event
		boolean foundEOFEvent = false;
		// Copies events up to and including the first one flagged as end of fiber.
		for (i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
			returnEvents.insertEvent(roughKeyEvents.events[i]);
			if (roughKeyEvents.events[i].isEndOfFiber) {
				foundEOFEvent = true;
				break;
			}
		}
		// if at the end there is no EOF event set, add one EOF event at the last data
		// point if the attenuation allows it
		if (!foundEOFEvent) {
			// With no flagged event, a zero-width end event is added at the last data point only
			// if the attenuation after the last event is below 0.5.
			float lastFossAtten = returnEvents.numberOfKeyEvents > 0
					? (float) getLSAAttenuationCoefficient(
							returnEvents.events[returnEvents.numberOfKeyEvents - 1].eventEndDataIndex,
							dataPts.numberOfDataPoints - 1)
					: 0.0f; // attenuation coefficient from the last event until the last data point
			if (lastFossAtten < 0.5f) {
				RoughKeyEventsItem lastEvent = new RoughKeyEventsItem();
				lastEvent.eventBeginDataIndex = dataPts.numberOfDataPoints - 1;
				lastEvent.eventEndDataIndex = dataPts.numberOfDataPoints - 1;
				lastEvent.isEndOfFiber = true;
				returnEvents.insertEvent(lastEvent);
			}
		}

		DEBUGPRINT("startIndex = %d, peakPulseOffset = %d\n", startIndex, peakPos);
		return returnEvents; // ONLY THE REFLECTION EVENTS UP TO THE END OF FIBER ARE RETURNED!
	}

	/**
	 * Returns the index of the kept event, or after a deletion the result of checking the previous
	 * index again; -1 for an out-of-range index. First and last events are only removed when
	 * cursor arrangement fails.
	 */
	private int checkRoughEvent(RoughKeyEvents rkl, int indexOfEventInRkl, float minSignificantLoss, float rt) {
		int i = -1;
		RoughKeyEventsItem prev_evt = null, next_evt = null;
		if (indexOfEventInRkl >= 0 && rkl.numberOfKeyEvents > indexOfEventInRkl) {
			if (indexOfEventInRkl > 0) {
				prev_evt = rkl.events[indexOfEventInRkl - 1];
			}
			if (rkl.numberOfKeyEvents - 1 > indexOfEventInRkl) {
				next_evt = rkl.events[indexOfEventInRkl + 1];
			}

			RoughKeyEventsItem refEvent = rkl.events[indexOfEventInRkl];
			boolean is5P = false;
			// Rearrange the cursors here
			if (refEvent.isCursors5PArranged()) {
				refEvent.optimizeRightLSALine(this, next_evt);
				refEvent.recalcEventLoss(this);
			} else {
				refEvent.arrangeCursors(this, prev_evt, next_evt);
			}

			if (refEvent.isCursors5PArranged()) {
				is5P = true;
				i = indexOfEventInRkl;
			} else if (refEvent.isCursors2PArranged()) {
				i = indexOfEventInRkl;
			} else {
				System.err.printf("[%d] Erro case! checkRoughEvent cursors arrangement algo failed! Deleting...\n",
						indexOfEventInRkl);
				rkl.deleteEvent(indexOfEventInRkl);
				i = checkRoughEvent(rkl, indexOfEventInRkl - 1, minSignificantLoss, rt); // delete this incorrect event,
																											// check again!
			}

			DEBUGPRINT(false, "[%d] Checking rough event[%d-%d] %s: loss(%f), refl(%f)...\n", indexOfEventInRkl,
					refEvent.eventBeginDataIndex, refEvent.eventEndDataIndex, is5P ? "5P" : "2P", refEvent.eventLoss,
					refEvent.reflectance);

			if (prev_evt != null && next_evt != null) {
				// Zero reflectance marks a non-reflective event; nonzero reflectance below rt is
				// removed.
				if (0.0f != refEvent.reflectance && rt > refEvent.reflectance) {
					// low reflectance, delete...check again!
					DEBUGPRINT(false, "[%d] low reflectance[%d-%d] = %f < %f = rt, deleting...\n", indexOfEventInRkl,
							refEvent.eventBeginDataIndex, refEvent.eventEndDataIndex, refEvent.reflectance, rt);
					rkl.deleteEvent(indexOfEventInRkl);
					i = checkRoughEvent(rkl, indexOfEventInRkl - 1, minSignificantLoss, rt); // delete this incorrect
																										// event, check
																										// again!
				} else if (refEvent.eventLoss < minSignificantLoss && refEvent.eventLoss > -minSignificantLoss
						&& 0.0f == refEvent.reflectance) {
					// very low event loss, and there must not be a reflectance value, then delete...
					// check again!
					DEBUGPRINT(false, "[%d] low loss[%d-%d] = abs(%f) < abs(%f) = lt, deleting...\n", indexOfEventInRkl,
							refEvent.eventBeginDataIndex, refEvent.eventEndDataIndex, refEvent.eventLoss,
							minSignificantLoss);
					if (is5P) {
						DEBUGPRINT(false, "5P cursors: [%d-%d]%d[%d-%d]\n", refEvent.cursors[2], refEvent.cursors[0],
								refEvent.cursors[4], refEvent.cursors[1], refEvent.cursors[3]);
					} else {
						DEBUGPRINT(false, "2P cursors: [%d,%d]\n", refEvent.cursors[0], refEvent.cursors[1]);
					}
					rkl.deleteEvent(indexOfEventInRkl);
					i = checkRoughEvent(rkl, indexOfEventInRkl - 1, minSignificantLoss, rt); // delete this incorrect
																										// event, check
																										// again!
				}
			}
		}
		return i;
	}

}
