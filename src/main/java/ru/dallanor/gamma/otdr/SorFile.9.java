package ru.dallanor.gamma.otdr;

public class SorFile
{
private int afterPulseIndex;
public FxdParams fxdParams;
public KeyEvents keyEvents;
public DataPts dataPts;
public SVPReferenceParams svpReferenceParams;
public OTDRCursor[] cursor;
public LSALineParameters[] lsaLine;
public boolean isSVPReferenceParamsPresent;

public enum MeasureMode
{
	MEASURE_MODE_NULL,
	MEASURE_MODE_MARKER,
	MEASURE_MODE_2P_LOSS,
	MEASURE_MODE_APPROX_LOSS,
	MEASURE_MODE_LSA_LOSS,
	MEASURE_MODE_REFLECTANCE,
	MEASURE_MODE_ORL
}

public void doAnalysisByTemplateEvents(SorFile templateSorFile)
{
	// The flag is cleared before the null checks, so a missing template leaves it 0 and the event
	// table untouched.
	this.keyEvents.flagOfComparisonWithTemplate = 0L;

	int afterPulseIndex;
	int minIndex;
	int maxIndex;
	double pointWeight0InMeters;

	if (null == templateSorFile)
	{
		return;
	}
	if (null == templateSorFile.keyEvents)
	{
		return;
	}

	afterPulseIndex = getIndexAfterPulse();
	// The table is emptied before findEndOfFiber so it searches this trace afresh instead of
	// returning an existing end event. That search only serves the length comparison, and the
	// table is emptied again below.
	this.keyEvents.deleteAllKeyEvents();
	this.keyEvents.breakageDistanceKM = 0;
	this.fxdParams.lossThreshold = templateSorFile.fxdParams.lossThreshold;
	this.fxdParams.reflectanceThreshold = templateSorFile.fxdParams.reflectanceThreshold;
	this.fxdParams.endOfFiberThreshold = templateSorFile.fxdParams.endOfFiberThreshold;
	this.fxdParams.backscatterCoefficient = templateSorFile.fxdParams.backscatterCoefficient;

	double endOfFiberEventCorrection;
	KeyEventsItem endOfFiberEventPointerFromTemplate = null;
	if (findEndOfFiber(true, false))
	{
		float endToEndLossDeviation;
		float endOfFiberDeviation;
		double fiberElongationLimit;
		Double templateDistance = templateSorFile.getEndOFiberDistance();
		Double measureDistance = this.getEndOFiberDistance();

		if (null == templateDistance || null == measureDistance)
		{
			this.keyEvents.flagOfComparisonWithTemplate |= 0x20L;
		}
		else
		{
			// The stored threshold is divided by 10, so 150 gives 15. A missing or non-positive
			// value gives 0, which selects the fallbacks below.
			if (templateSorFile.isSVPReferenceParamsPresent && templateSorFile.svpReferenceParams.fiberBreakThresholdM > 0)
				endToEndLossDeviation = templateSorFile.svpReferenceParams.fiberBreakThresholdM / 10f;
			else
				endToEndLossDeviation = 0;

			if (templateSorFile.isSVPReferenceParamsPresent && templateSorFile.svpReferenceParams.fiberElongationThresholdM > 0)
				endOfFiberDeviation = templateSorFile.svpReferenceParams.fiberElongationThresholdM / 10f;
			else
				endOfFiberDeviation = 0;

			double deltaDistanceMeters = (measureDistance - templateDistance) * 1000;
			// distance covered by one data point, in meters
			pointWeight0InMeters = ((double) fxdParams.dataSpacing[0] * 1e-10 / 10000.0) * 2.9979246875E08 / ((double) fxdParams.groupIndex * 1e-5);
			if (0 < endToEndLossDeviation)
			{
				endOfFiberEventCorrection = endToEndLossDeviation;
			}
			else
			{

				// Fallback tolerance is three data points or 15 m, whichever is larger. At 8 m per
				// point that is 24 m.
				endOfFiberEventCorrection = Math.max(pointWeight0InMeters * 3.0, 15);
			}
			if (0 < endOfFiberDeviation)
			{
				fiberElongationLimit = endOfFiberDeviation;
			}
			else
			{
				// Without a configured limit, lengthening is tolerated ten times more than
				// shortening.
				fiberElongationLimit = endOfFiberEventCorrection * 10;
			}
			// The check is asymmetric. Shortening is flagged beyond endOfFiberEventCorrection and
			// lengthening only beyond fiberElongationLimit. A delta between the two sets neither
			// 0x40 nor 0x80.
			if ((0 > deltaDistanceMeters) && (endOfFiberEventCorrection < Math.abs(deltaDistanceMeters)))
			{
				// shorter fiber
				this.keyEvents.flagOfComparisonWithTemplate |= 0x40L;
				this.keyEvents.breakageDistanceKM = measureDistance.floatValue();
				if (hasEndOfFiberEvent())
				{
					// This points at the end event just found in this trace, not in the template.
					// The loop below uses it in place of the template's end-of-fiber event, so
					// that event's markers follow the measured length.
					endOfFiberEventPointerFromTemplate = this.keyEvents.events[this.keyEvents.numberOfKeyEvents() - 1];
				}
			}
			else if (fiberElongationLimit < deltaDistanceMeters)
			{
				// longer fiber
				this.keyEvents.flagOfComparisonWithTemplate |= 0x80L;
				this.keyEvents.breakageDistanceKM = measureDistance.floatValue();
				if (hasEndOfFiberEvent())
				{
					endOfFiberEventPointerFromTemplate = this.keyEvents.events[this.keyEvents.numberOfKeyEvents() - 1];
				}
			}
			DEBUGPRINT("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD\n");
			DEBUGPRINT("deltaDistanceMeters = %.1f, pointWeight0InMeters = %.2f\n", deltaDistanceMeters, pointWeight0InMeters);
			DEBUGPRINT("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD\n");
		}
	}
	else
	{
		this.keyEvents.flagOfComparisonWithTemplate |= 0x20L;
	}
	// The loop moves cursor[0..4] for every template event. They are saved here and restored after
	// the loop, so the user's cursor positions survive the analysis.
	saveCursors();
	this.keyEvents.deleteAllKeyEvents();
	// first of all, add the connector event
	int firstEventTime = Math.round(getIndexTime(0));
	float reflectance = calcReflectanceFromConnecter(afterPulseIndex);
	if (false == isFloatNormal(reflectance))
	{
		reflectance = 0;
	}
	short newEventIndex = this.keyEvents.insertKeyEvent(firstEventTime);
	if (-1 != newEventIndex)
	{
		this.keyEvents.events[newEventIndex].eventPropagationTime = firstEventTime;
		// Values are stored in thousandths: a reflectance of -45.2 becomes -45200.
		this.keyEvents.events[newEventIndex].eventReflectance = Math.round(reflectance * 1000);
		this.keyEvents.events[newEventIndex].lossMeasurmentTechnique[0] = 'O';
		this.keyEvents.events[newEventIndex].lossMeasurmentTechnique[1] = 'T';
		this.keyEvents.events[newEventIndex].markerLocations[0] = Math.round(getIndexTime(0));
		this.keyEvents.events[newEventIndex].markerLocations[1] = Math.round(getIndexTime(afterPulseIndex));
		this.keyEvents.events[newEventIndex].markerLocations[2] = 0;
		this.keyEvents.events[newEventIndex].markerLocations[3] = 0;
		this.keyEvents.events[newEventIndex].markerLocations[4] = 0;
		if (0 == reflectance)
			this.keyEvents.events[newEventIndex].eventCode[0] = '0';
		else
			this.keyEvents.events[newEventIndex].eventCode[0] = '1';
		this.keyEvents.events[newEventIndex].eventCode[1] = 'F';
		this.keyEvents.events[newEventIndex].setLandmarkNumber(-1);
	}

	DEBUGPRINT("number of template events is %d\n", templateSorFile.keyEvents.numberOfKeyEvents());
	for (int measureEventIndex = 0; measureEventIndex < templateSorFile.keyEvents.numberOfKeyEvents(); ++measureEventIndex)
	{
		KeyEventsItem eventItemPointerFromTemplate = templateSorFile.keyEvents.events[measureEventIndex];
		if (eventItemPointerFromTemplate.isEndOfFiber(true))
		{
			if (null != endOfFiberEventPointerFromTemplate)
			{
				eventItemPointerFromTemplate = endOfFiberEventPointerFromTemplate;
			}
		}
		MeasureMode mode = MeasureMode.MEASURE_MODE_NULL;
		// For LSA events, template marker 0 goes to cursor 2, marker 1 to cursor 0, and markers
		// 2–4 to cursors 1, 3 and 4. Cursor 3 is kept on the trace and cursor 1 before it.
		if ((('L' == eventItemPointerFromTemplate.lossMeasurmentTechnique[0]) || ('l' == eventItemPointerFromTemplate.lossMeasurmentTechnique[0]))
				&&
				(('S' == eventItemPointerFromTemplate.lossMeasurmentTechnique[1]) || ('s' == eventItemPointerFromTemplate.lossMeasurmentTechnique[1])))
		{
			cursor[2].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[0]));
			cursor[0].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[1]));
			cursor[1].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[2]));
			cursor[3].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[3]));
			cursor[4].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[4]));
			if (cursor[3].getDataIndex() > dataPts.numberOfDataPoints - 1)
				cursor[3].setDataIndex(dataPts.numberOfDataPoints - 1);

			if (cursor[1].getDataIndex() >= cursor[3].getDataIndex())
				cursor[1].setDataIndex(cursor[3].getDataIndex() - 1);

			mode = MeasureMode.MEASURE_MODE_LSA_LOSS;
			minIndex = cursor[4].getDataIndex();
			maxIndex = cursor[4].getDataIndex();
		}
		else
		{
			cursor[0].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[0]));
			cursor[1].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[1]));
			minIndex = cursor[0].getDataIndex();
			maxIndex = cursor[1].getDataIndex();
			if (eventItemPointerFromTemplate.isReflectedEvent())
			{
				mode = MeasureMode.MEASURE_MODE_REFLECTANCE;
			}
			else
			{
				mode = MeasureMode.MEASURE_MODE_2P_LOSS;
			}
		}
		DEBUGPRINT("eventIndex(%d), maxIndex = %d\n", measureEventIndex, maxIndex);
		// One template event beyond the trace stops the loop, so every later template event is
		// skipped as well.
		if (maxIndex > dataPts.numberOfDataPoints - 1)
			break;

		// Events starting inside the pulse dead zone are not fixed again. They are compared with
		// the connector event only when the propagation times match exactly.
		if (minIndex < afterPulseIndex)
		{
			if ((0 < keyEvents.numberOfKeyEvents()) && (templateSorFile.isSVPReferenceParamsPresent))
			{
				if ((templateSorFile.svpReferenceParams.isEventCanGenerateFaultMessages(keyEvents.events[0]) && (keyEvents.events[0].eventPropagationTime == eventItemPointerFromTemplate.eventPropagationTime)))
				{
					keyEvents.events[0].templateEventReflectance = eventItemPointerFromTemplate.eventReflectance;
					float reflectanceValue = keyEvents.events[0].eventReflectance / 1000.0f;
					float referenceReflectance = (float) eventItemPointerFromTemplate.eventReflectance / 1000.0f;
					float delta = reflectanceValue - referenceReflectance;
					// Only a reflectance increase above the deviation is flagged, and a deviation
					// of 0 disables the check.
					if (((float) templateSorFile.svpReferenceParams.reflectanceDeviation / 1000.0f < delta) && (0 != templateSorFile.svpReferenceParams.reflectanceDeviation))
						keyEvents.events[0].flagOfComparisonWithTemplate |= 2L;
				}
			}
			continue;
		}

		DEBUGPRINT("trying to fix event for template event number %d\n", measureEventIndex);
		// Passing -1 asks fixEvent for a new event from the current cursors and mode. A negative
		// result skips the comparison.
		newEventIndex = fixEvent(mode, (short) -1);
		DEBUGPRINT("newEventIndex = %d\n", newEventIndex);
		if ((0 <= newEventIndex) && (templateSorFile.isSVPReferenceParamsPresent))
		{
			KeyEventsItem fixedEventItem = keyEvents.events[newEventIndex];
			fixedEventItem.flagOfComparisonWithTemplate = 0;
			fixedEventItem.templateEventReflectance = eventItemPointerFromTemplate.eventReflectance;
			fixedEventItem.templateEventLoss = eventItemPointerFromTemplate.eventLoss;
			fixedEventItem.templateAttenuationCoefficientLeadInFiber = eventItemPointerFromTemplate.attenuationCoefficientLeadInFiber;
			if (templateSorFile.svpReferenceParams.isEventCanGenerateFaultMessages(fixedEventItem))
			{
				// changing in one exact event
				float eventReflectanceChange = fixedEventItem.deltaReflectance(eventItemPointerFromTemplate);
				float eventLossChange = fixedEventItem.deltaLoss(eventItemPointerFromTemplate);
				float attenuationCoefficientLeadInFiberChange = fixedEventItem.deltaAttenuationCoefficientLeadInFiber(eventItemPointerFromTemplate);
				if ((eventReflectanceChange > (float) templateSorFile.svpReferenceParams.reflectanceDeviation / 1000.0f) && (templateSorFile.svpReferenceParams.reflectanceDeviation != 0))
					fixedEventItem.flagOfComparisonWithTemplate |= 2L;

				// Loss is not compared for the template's end-of-fiber event, because
				// findEndOfFiber stores 0 as that event's loss.
				if (!eventItemPointerFromTemplate.isEndOfFiber(false) && (Math.abs(eventLossChange) > (float) templateSorFile.svpReferenceParams.lossDeviation / 1000.0f) && (templateSorFile.svpReferenceParams.lossDeviation != 0))
					fixedEventItem.flagOfComparisonWithTemplate |= 1L;

				if ((Math.abs(attenuationCoefficientLeadInFiberChange) > (float) templateSorFile.svpReferenceParams.lossCoefficientDeviation / 1000.0f) && (templateSorFile.svpReferenceParams.lossCoefficientDeviation != 0))
					fixedEventItem.flagOfComparisonWithTemplate |= 4L;

				// A change between reflective '1' and non-reflective '0' sets 0x100.
				if ((fixedEventItem.eventCode[0]) != (eventItemPointerFromTemplate.eventCode[0]))
					fixedEventItem.flagOfComparisonWithTemplate |= 0x100L;
			}
		}
	}
	restoreCursors();
	// This runs after all events are fixed so the table flag is the OR of every event's bits: 1
	// loss, 2 reflectance, 4 attenuation, 0x100 event type.
	for (int eventIndex = 0; eventIndex < keyEvents.numberOfKeyEvents(); ++eventIndex)
	{
		keyEvents.flagOfComparisonWithTemplate |= keyEvents.events[eventIndex].flagOfComparisonWithTemplate;
	}

	// now recalc full loss and optical return loss using the template markers
	keyEvents.endToEndMarkerPosition[0] = templateSorFile.keyEvents.endToEndMarkerPosition[0];
	keyEvents.endToEndMarkerPosition[1] = templateSorFile.keyEvents.endToEndMarkerPosition[1];
	float endToEndLossValue;
	afterPulseIndex = getIndexAfterPulse();
	maxIndex = getTimeIndex(keyEvents.endToEndMarkerPosition[1]);
	// End-to-end loss runs from the after-pulse point to the template's second end-to-end marker,
	// stored in thousandths.
	endToEndLossValue = dataPts.scaledData[maxIndex] - dataPts.scaledData[afterPulseIndex];
	keyEvents.endToEndLoss = (int) Math.round(endToEndLossValue * 1000);

	keyEvents.opticalReturnLossMarkerPosition[0] = templateSorFile.keyEvents.opticalReturnLossMarkerPosition[0];
	keyEvents.opticalReturnLossMarkerPosition[1] = templateSorFile.keyEvents.opticalReturnLossMarkerPosition[1];

	float orl;
	orl = calcORL(getTimeIndex(keyEvents.opticalReturnLossMarkerPosition[0]), getTimeIndex(keyEvents.opticalReturnLossMarkerPosition[1]));
	if (false == isFloatNormal(orl))
		orl = 0;
	keyEvents.opticalReturnLoss = (int) Math.round(orl * 1000);
	if (templateSorFile.isSVPReferenceParamsPresent)
	{
		keyEvents.templateEndToEndLoss = templateSorFile.keyEvents.endToEndLoss;
		keyEvents.templateOpticalReturnLoss = templateSorFile.keyEvents.opticalReturnLoss;
		// Only a full-loss increase above fullLossDeviation sets 8, and a deviation of 0 disables
		// it.
		if (((float) (keyEvents.endToEndLoss - templateSorFile.keyEvents.endToEndLoss) / 1000.0f > (float) templateSorFile.svpReferenceParams.fullLossDeviation / 1000.0f) && (templateSorFile.svpReferenceParams.fullLossDeviation != 0))
			keyEvents.flagOfComparisonWithTemplate |= 8L;
	}
}

/**
 * Picks the point before afterPulseIndex with the smallest scaledData. With afterPulseIndex 0 the
 * loop does nothing and the difference is taken at index 0 against itself.
 */
public float calcReflectanceFromConnecter(int afterPulseIndex)
{
	float ret;
	int maxIndex = 0;
	for (int index = 0; index < afterPulseIndex; ++index)
	{
		if (dataPts.scaledData[maxIndex] > dataPts.scaledData[index])
			maxIndex = index;
	}
	ret = calcReflectance(dataPts.scaledData[maxIndex] - dataPts.scaledData[afterPulseIndex]);
	return ret;
}

/**
 * If the last event is already an end of fiber, it is returned as is, unless forManualAdding is
 * set, in which case it is deleted and searched for again. Returns true only when a new end event
 * was appended as the last entry.
 */
public boolean findEndOfFiber(boolean forManualAdding, boolean isAddingFiberSelated)
{
	if (0 < keyEvents.numberOfKeyEvents())
	{
		// seek end of fiber event
		if (keyEvents.events[keyEvents.numberOfKeyEvents() - 1].isEndOfFiber(true))
		{
			if (true == forManualAdding)
				keyEvents.deleteEvent((short) (keyEvents.numberOfKeyEvents() - 1));
			else
			{
				return true;
			}
		}
	}

	/* choose initial data index */
	int indexAfterPulse = getIndexAfterPulse();
	// The lead-in fiber search starts at the later of the after-pulse point and the end of the
	// last event. That end is marker 1 for two-point events and marker 2 for LSA ones. An empty
	// table starts at the after-pulse point.
	int refletanceAndSplitterDeadZoneEndDataIndex =
			Math.max(indexAfterPulse,
					((keyEvents.numberOfKeyEvents() > 0) ? ( // last event in table:
							// second marker unless it is an LSA event, third marker otherwise
							((('L' != keyEvents.events[keyEvents.numberOfKeyEvents() - 1].lossMeasurmentTechnique[0] && ('l' != keyEvents.events[keyEvents.numberOfKeyEvents() - 1].lossMeasurmentTechnique[0])) || ('S' != keyEvents.events[keyEvents.numberOfKeyEvents() - 1].lossMeasurmentTechnique[1] && ('s' != keyEvents.events[keyEvents.numberOfKeyEvents() - 1].lossMeasurmentTechnique[1]))) ?
									getTimeIndex(keyEvents.events[keyEvents.numberOfKeyEvents() - 1].markerLocations[1]) :
									getTimeIndex(keyEvents.events[keyEvents.numberOfKeyEvents() - 1].markerLocations[2]))) : 0));
	/* looking for reflectance events */
	RoughKeyEvents roughKeyEvents = findReflectRoughEventsAndEndOfFiber(indexAfterPulse, fxdParams.endOfFiberThreshold / 1000.0f, fxdParams.reflectanceThreshold / 1000.0f);
	if (null == roughKeyEvents)
	{
		DEBUGPRINT("1. findEndOfFiber: NULL == roughKeyEvents\n");
		return false;
	}
	/* if found */
	if (0 < roughKeyEvents.numberOfKeyEvents)
	{
		/* calc linear coefficients for 1-st and last regions */
		int[] markerIndexes = new int[5];
		int eventIndex = roughKeyEvents.numberOfKeyEvents - 1;
		if (true == isAddingFiberSelated)
		{
			if (roughKeyEvents.events[eventIndex].eventBeginDataIndex < afterPulseIndex)
			{
				roughKeyEvents.events[eventIndex].eventBeginDataIndex = afterPulseIndex;
				roughKeyEvents.events[eventIndex].eventEndDataIndex = Math.min(roughKeyEvents.events[eventIndex].eventBeginDataIndex + 1, this.dataPts.numberOfDataPoints - 1);
			}
		}
		{
			// Marker 4 is the event start and marker 0 the point before it. Markers 2–0 bound the
			// lead-in fit. Markers 1–3 are the last two points, used for the tail fit.
			markerIndexes[4] = roughKeyEvents.events[eventIndex].eventBeginDataIndex;
			markerIndexes[0] = Math.max(0, roughKeyEvents.events[eventIndex].eventBeginDataIndex - 1);
			if (0 < eventIndex)
				markerIndexes[2] = Math.max(refletanceAndSplitterDeadZoneEndDataIndex, roughKeyEvents.events[eventIndex - 1].eventEndDataIndex);
			else
				markerIndexes[2] = refletanceAndSplitterDeadZoneEndDataIndex;
			markerIndexes[3] = dataPts.numberOfDataPoints - 1;
			markerIndexes[1] = dataPts.numberOfDataPoints - 1 - 1;

			lsaLine[0] = getLSALine(markerIndexes[2], markerIndexes[0]);
			lsaLine[1] = getLSALine(markerIndexes[3], markerIndexes[1]);

			/* calculate end of fiber event parameters */
			if (0.0f == roughKeyEvents.events[eventIndex].reflectance)
			{
				/* Looking for a real reflection */
				int indexMinScaledY;
				indexMinScaledY = roughKeyEvents.events[eventIndex].eventBeginDataIndex;
				for (int iLinear = roughKeyEvents.events[eventIndex].eventBeginDataIndex; iLinear < roughKeyEvents.events[eventIndex].eventEndDataIndex; iLinear++)
				{
					if (dataPts.scaledData[iLinear] < dataPts.scaledData[indexMinScaledY])
						indexMinScaledY = iLinear;
				}
				roughKeyEvents.events[eventIndex].reflectance = calcReflectance(roughKeyEvents.events[eventIndex].eventBeginDataIndex, indexMinScaledY);
			}

			// event loss
			roughKeyEvents.events[eventIndex].eventLoss = lsaLine[1].getY(markerIndexes[4]) - lsaLine[0].getY(markerIndexes[4]);
			if (false == isFloatNormal(roughKeyEvents.events[eventIndex].eventLoss))
				roughKeyEvents.events[eventIndex].eventLoss = 0;
			if (false == isFloatNormal(roughKeyEvents.events[eventIndex].reflectance))
				roughKeyEvents.events[eventIndex].reflectance = 0;

			// add new event in table
			int eventPropagationTime = (int) Math.round(getIndexTime(roughKeyEvents.events[eventIndex].eventBeginDataIndex));
			short newEventIndex;
			if (-1 == (newEventIndex = keyEvents.insertKeyEvent(eventPropagationTime)))
			{
				DEBUGPRINT("2. findEndOfFiber: eventIndex = -1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!!\n");
				return false;
			}
			// An insert that is not last means a later event already exists, so the result is not
			// treated as the end of fiber.
			if (newEventIndex != keyEvents.numberOfKeyEvents() - 1)
			{
				DEBUGPRINT("3. findEndOfFiber: eventIndex != keyEvents->numberOfKeyEvents - 1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!!\n");
				return false;
			}

			keyEvents.events[newEventIndex].eventPropagationTime = eventPropagationTime;
			keyEvents.events[newEventIndex].eventReflectance = Math.round(roughKeyEvents.events[eventIndex].reflectance * 1000);
			float attenuationCoefficientLeadInFiberRawValue;
			{
				float shortWaveLenBegin;
				// Slope of the lead-in line over the recalcDistance length between markers 2 and
				// 0, stored ×1000 as a short.
				attenuationCoefficientLeadInFiberRawValue = lsaLine[0].getY(markerIndexes[0]) - lsaLine[0].getY(markerIndexes[2]);
				shortWaveLenBegin = (float) recalcDistance(markerIndexes[2], markerIndexes[0]);
				attenuationCoefficientLeadInFiberRawValue /= shortWaveLenBegin;
			}
			keyEvents.events[newEventIndex].attenuationCoefficientLeadInFiber = (short) (int) ((attenuationCoefficientLeadInFiberRawValue) * 1000);
			keyEvents.events[newEventIndex].lossMeasurmentTechnique[0] = 'L';
			keyEvents.events[newEventIndex].lossMeasurmentTechnique[1] = 'S';

			keyEvents.events[newEventIndex].markerLocations[0] = (int) Math.round(getIndexTime(markerIndexes[2]));
			keyEvents.events[newEventIndex].markerLocations[1] = (int) Math.round(getIndexTime(markerIndexes[0]));
			keyEvents.events[newEventIndex].markerLocations[2] = (int) Math.round(getIndexTime(markerIndexes[1]));
			keyEvents.events[newEventIndex].markerLocations[3] = (int) Math.round(getIndexTime(markerIndexes[3]));
			keyEvents.events[newEventIndex].markerLocations[4] = (int) Math.round(getIndexTime(markerIndexes[4]));
			if (keyEvents.events[newEventIndex].eventReflectance == 0)
			{
				keyEvents.events[newEventIndex].eventCode[0] = '0';
			}
			else
			{
				keyEvents.events[newEventIndex].eventCode[0] = '1';
			}
			// An event starting at the last point means the trace ran out before an end was found.
			if (roughKeyEvents.events[eventIndex].eventBeginDataIndex == dataPts.numberOfDataPoints - 1)
			{
				keyEvents.events[newEventIndex].eventCode[1] = 'O';
				keyEvents.events[newEventIndex].comment = "out of range without finding end of fiber";
			}
			else
			{
				keyEvents.events[newEventIndex].eventCode[1] = 'E';
				keyEvents.events[newEventIndex].comment = "end of fiber";
			}
			keyEvents.events[newEventIndex].setLandmarkNumber(-1);
			// Clamped to the short range: 40 dB becomes 40000 and 50 dB becomes 32767.
			float eventLossValue = (float) Math.round(roughKeyEvents.events[eventIndex].eventLoss * 1000);
			if (eventLossValue < Short.MIN_VALUE)
				eventLossValue = Short.MIN_VALUE;
			if (eventLossValue > Short.MAX_VALUE)
				eventLossValue = Short.MAX_VALUE;
			if (true == keyEvents.events[newEventIndex].isEndOfFiber(true))
				keyEvents.events[newEventIndex].eventLoss = 0;
			else
				keyEvents.events[newEventIndex].eventLoss = (short) eventLossValue;
		}
	}
	else
	{
		return false;
	}
	return true;
}
}
