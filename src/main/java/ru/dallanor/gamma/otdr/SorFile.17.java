package ru.dallanor.gamma.otdr;

public class SorFile {
    public int currentEventIndex;     //  index of chosen event or -1

    private int afterPulseIndex;

    public FxdParams fxdParams;

    public KeyEvents keyEvents;

    public DataPts dataPts;

    public LSALineParameters[] lsaLine;

    public boolean isDataPtsPresent;

    public void doAuto(OTDRApp app) {
        // ----------------- prologue / preparation ----------------------
        float lossThreshold, endThreshold, reflectanceThreshold;         // in dB!

        // Thresholds are kept in fxdParams in thousandths of a dB; e.g. 50 becomes 0.05 dB. The
        // reflectance threshold is stored positive and negated here, so 65000 becomes -65 dB.
        endThreshold = ((float)  fxdParams.endOfFiberThreshold) / 1000.0f;
        reflectanceThreshold = -(((float)  fxdParams.reflectanceThreshold) / 1000.0f);
        lossThreshold = ((float)  fxdParams.lossThreshold) / 1000.0f;

        // The key events are rebuilt from scratch on every call. An event whose insertKeyEvent
        // returns -1 is reported and skipped.
        keyEvents.deleteAllKeyEvents();

        // A zero threshold means unset and falls back to the default. The test is made after
        // scaling, so only a stored 0 triggers it.
        if (0.0f == lossThreshold)
            lossThreshold = 0.05f; // in dB!

        if (0.0f == reflectanceThreshold)
            reflectanceThreshold = -65.0f; // in dB!


        if (0.0f == endThreshold)
            endThreshold = 5.0f; // in dB
        // -------------- finding of rough events, using rough data -------------
        RoughKeyEvents roughEvents = doRoughAuto(endThreshold, reflectanceThreshold, lossThreshold);

        DEBUGPRINT(false, "Filter events: lt(%f), rt(%f), et(%f)...\n", lossThreshold, reflectanceThreshold, endThreshold);
        int i=0;
        while (roughEvents.numberOfKeyEvents > i) {
            // checkRoughEvent returns an index and the loop then steps one past it, so the next
            // check starts right after whatever index it hands back, not simply at i + 1.
            i = checkRoughEvent(roughEvents, i, lossThreshold, reflectanceThreshold);
            i++;
        }


        // dA holds the end index of the previous event, so the lead-in attenuation is fitted from
        // that end up to the sample just before the current event. It stays -1 for the first
        // event, which gets 0.
        int dA = -1;
        short keyEventIndex;
        int i1 = 0;
        while (i1 < roughEvents.numberOfKeyEvents) {
            RoughKeyEventsItem roughEvent = roughEvents.events[i1];
            int eventTime = Math.round(getIndexTime(roughEvent.eventBeginDataIndex));

            keyEventIndex = keyEvents.insertKeyEvent(eventTime);
            DEBUGPRINT(false, "inserted key event [%d].\n", keyEventIndex);
            if (keyEventIndex == -1) {
                System.err.printf("Error: [%d] can't insert event!\n", i1);
                i1++;
                continue;
            }

            keyEvents.events[keyEventIndex].eventPropagationTime = eventTime;
            keyEvents.events[keyEventIndex].eventReflectance = (int) (roughEvent.reflectance * 1000.0f);
            double temp;
            if (dA >= 0)
                temp = getLSAAttenuationCoefficient(dA, roughEvent.eventBeginDataIndex - 1);
            else // для первого события там может быть всякое
                temp = 0;

            dA = roughEvent.eventEndDataIndex;

            // The value is stored in thousandths and clamped to the short range before the cast so
            // it cannot wrap; e.g. 0.35 becomes 350, and 40.0 becomes 32767 instead of a negative
            // number.
            temp *= 1000;

            if (temp > 32767)
                temp = 32767;

            if (temp < -32768)
                temp = -32768;

            keyEvents.events[keyEventIndex].attenuationCoefficientLeadInFiber = (short) Math.round(temp);

            if (roughEvent.isCursors5PArranged()) { // 5-point technique

                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[0] = (byte) 'L';
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[1] = (byte) 'S';


                // Marker order is: section start, before the event, after the event, section end,
                // the event itself. This is the same index mapping as measCursors in
                // doAuto_before20250109 (2, 0, 1, 3, 4).
                keyEvents.events[keyEventIndex].markerLocations[0] = Math.round(getIndexTime(roughEvent.cursors[2]));
                keyEvents.events[keyEventIndex].markerLocations[1] = Math.round(getIndexTime(roughEvent.cursors[0]));
                keyEvents.events[keyEventIndex].markerLocations[2] = Math.round(getIndexTime(roughEvent.cursors[1]));
                keyEvents.events[keyEventIndex].markerLocations[3] = Math.round(getIndexTime(roughEvent.cursors[3]));
                keyEvents.events[keyEventIndex].markerLocations[4] = Math.round(getIndexTime(roughEvent.cursors[4]));

            } else {// fast 2-point here
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[0] = '2';
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[1] = 'P';
                keyEvents.events[keyEventIndex].markerLocations[0] = Math.round(getIndexTime(roughEvent.cursors[0]));
                keyEvents.events[keyEventIndex].markerLocations[1] = Math.round(getIndexTime(roughEvent.cursors[1]));

                // In 2-point mode the section markers are zeroed and the event marker repeats
                // cursor 0.
                keyEvents.events[keyEventIndex].markerLocations[2] = 0;
                keyEvents.events[keyEventIndex].markerLocations[3] = 0;
                keyEvents.events[keyEventIndex].markerLocations[4] = Math.round(getIndexTime(roughEvent.cursors[0]));
            }

            // The code is decided from the truncated int, so a reflectance of -0.0004 dB gives
            // (int) -0.4 == 0 and is coded non-reflective.
            if (keyEvents.events[keyEventIndex].eventReflectance == 0)
                keyEvents.events[keyEventIndex].eventCode[0] = '0'; // non-reflection
            else keyEvents.events[keyEventIndex].eventCode[0] = '1'; // reflection

            if (i1 == roughEvents.numberOfKeyEvents - 1) {
                DEBUGPRINT(false, "eventIndex = %d\n", keyEventIndex);
                // The last event is 'O' only when it starts at the very last data point. Any other
                // last event is an ordinary end 'E'.
                if (roughEvent.eventBeginDataIndex == dataPts.numberOfDataPoints-1) {
                    DEBUGPRINT(false, "---------------------------END OF FIBER TYPE O!!!\n");
                    keyEvents.events[keyEventIndex].eventCode[1] = 'O';
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_OUT_OF_RANGE);
                }
                else {
                    DEBUGPRINT(false, "---------------------------END OF FIBER TYPE E!!!\n");
                    keyEvents.events[keyEventIndex].eventCode[1] = 'E';
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_END_OF_FIBER);
                }
            } else {
                keyEvents.events[keyEventIndex].eventCode[1] = 'F';
                if (keyEvents.events[keyEventIndex].eventPropagationTime == 0) // start
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_BEGIN_OF_FIBER);
                else if (keyEvents.events[keyEventIndex].isReflectedEvent())
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_REFLECTED);
                else if (keyEvents.events[keyEventIndex].isNonReflectedEvent()) {
                    if (0 < roughEvent.eventLoss)
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_LOSS);
                    else
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_GAIN);
                } else
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_SOFT);
            }

            keyEvents.events[keyEventIndex].setLandmarkNumber(-1); // 0xFFFF

            // Math.round returns an int, and it is clamped to the short range before the cast;
            // e.g. 0.1234 dB becomes 123. End-of-fiber events always store 0.
            float degree = (float) Math.round(roughEvent.eventLoss * 1000.0f);
            if (degree < -32768.0f)
                degree = -32768.0f;

            if (degree > 32767.0f)
                degree = 32767.0f;

            if (keyEvents.events[keyEventIndex].isEndOfFiber(true))
                keyEvents.events[keyEventIndex].eventLoss = 0;
            else keyEvents.events[keyEventIndex].eventLoss = (short) degree;

            i1++;
        }


        // ----------- calculating essentials: end-to-end loss and ORL -----------------------
        recalcAndFixFullLossAndORL();

        // done!
        DEBUGPRINT("added %d landmarks\n", KmlProvider.reallocateKeyEventsLandmarks(this));
    }

    public void doAuto_before20250109(OTDRApp app) {
        float lossThreshold, endThreshold, reflectanceThreshold;         // in dB!

        endThreshold = ((float)  fxdParams.endOfFiberThreshold) / 1000.0f;
        reflectanceThreshold = -(((float)  fxdParams.reflectanceThreshold) / 1000.0f);
        lossThreshold = ((float)  fxdParams.lossThreshold) / 1000.0f;

        keyEvents.deleteAllKeyEvents();

        if (0.0f == lossThreshold)
            lossThreshold = 0.05f; // in dB!

        if (0.0f == reflectanceThreshold)
            reflectanceThreshold = -65.0f; // in dB!


        if (0.0f == endThreshold)
            endThreshold = 5.0f; // in dB

        // -------------- finding of rough events, using rough data -------------
        RoughKeyEvents roughEvents = doRoughAuto(endThreshold, reflectanceThreshold, lossThreshold);

        // -------------- recalc essentials - linear approximation, linearity coefficients and etc. -------------

        // measCursors: 0 - before the event, 1 - after the event, 2 - start of the section, 3 - end of the section, 4 - event
        int[] measCursors = new int[5];

        int dA = -1;
        short keyEventIndex;
        int i = 1;
        // Each inner event needs events[i + 1] for its section end. After any deletion the scan
        // restarts at 1, because the neighbours' cursors have changed.
        while (i < roughEvents.numberOfKeyEvents - 1) { // inner events only; the first and the last ones are kept

            measCursors[4] = roughEvents.events[i].eventBeginDataIndex; // event absolutely
            measCursors[0] = roughEvents.events[i].eventBeginDataIndex - 1; // before
            if (i > 0)
                measCursors[2] = roughEvents.events[i - 1].eventEndDataIndex;
            else
                measCursors[2] = 0;
            measCursors[1] = roughEvents.events[i].eventEndDataIndex; // after

            measCursors[3] = roughEvents.events[i + 1].eventBeginDataIndex;

            lsaLine[0] = getLSALine(measCursors[2], measCursors[0]);
            lsaLine[1] = getLSALine(measCursors[3], measCursors[1]);

            // the loss from the approximation lines must have the same sign as the loss from the rough analysis
            // (0 < loss == "потеря" и loss < 0 == "усиление"); otherwise the loss is reset to zero
            float met = lsaLine[1].getY(measCursors[4]) - lsaLine[0].getY(measCursors[4]);
            // met is the step between the two fitted lines at the event point. A sign opposite to
            // the rough loss zeroes it, and NaN or infinity from a degenerate fit is zeroed too.
            if ((0.0f < roughEvents.events[i].eventLoss && met < 0.0f) || (0.0f > roughEvents.events[i].eventLoss && met > 0.0f)) {
                DEBUGPRINT(false, "[%d, %d] несостыковочка, однако!!! calculated eventLoss=%f|%f=roughKeyEvents.events[%d].eventLoss - approx from analysis\n",
                        roughEvents.events[i].eventBeginDataIndex, roughEvents.events[i].eventEndDataIndex, met, roughEvents.events[i].eventLoss, i);
                met = 0.0f;
            }
            roughEvents.events[i].eventLoss = met;


            if (Float.isInfinite(roughEvents.events[i].eventLoss) || Float.isNaN(roughEvents.events[i].eventLoss))
                roughEvents.events[i].eventLoss = 0.0f;

            // A non-reflective event whose loss lies strictly within plus or minus lossThreshold
            // is deleted; e.g. 0.03 dB with lt = 0.05.
            if (roughEvents.events[i].eventLoss < lossThreshold && roughEvents.events[i].eventLoss > -lossThreshold && roughEvents.events[i].reflectance == 0.0f
                && i < roughEvents.numberOfKeyEvents) {
                // a tiny non-reflective event below the loss threshold is a false one: delete it and start over
                DEBUGPRINT(false, "[%d] OOOOHHHHH, false event[%d-%d] fixed!!! eventLoss = %f, lt = %f\n",
                        i, roughEvents.events[i].eventBeginDataIndex, roughEvents.events[i].eventEndDataIndex,
                        roughEvents.events[i].eventLoss, lossThreshold);
                DEBUGPRINT(false, "cursors: [%d-%d]%d[%d-%d]\n",
                        measCursors[2], measCursors[0], measCursors[4], measCursors[1], measCursors[3]);
                roughEvents.deleteEvent(i);
                i = 1;
                continue;
            }
            i++;
        }

        // ------------- converting to keyevents array -----------------------------

        int j = 0;
        while (j < roughEvents.numberOfKeyEvents) {
            DEBUGPRINT(false, "roughEvent[%d], beginIndex = %d, endIndex = %d, reflectance = %f\n",
                    j, roughEvents.events[j].eventBeginDataIndex, roughEvents.events[j].eventEndDataIndex, roughEvents.events[j].reflectance);


            // inner reflective events below the reflectance threshold are skipped
            if (j != roughEvents.numberOfKeyEvents - 1 && j != 0 && 0.0f != roughEvents.events[j].reflectance && reflectanceThreshold > roughEvents.events[j].reflectance) {
                DEBUGPRINT(false, "reflectance = %f < %f = rt", roughEvents.events[j].reflectance, reflectanceThreshold);
                j++;
                continue;
            }


            measCursors[4] = roughEvents.events[j].eventBeginDataIndex; // event absolutely
            measCursors[0] = Math.max(0, roughEvents.events[j].eventBeginDataIndex - 1);
            if (j > 0)
                measCursors[2] = roughEvents.events[j - 1].eventEndDataIndex;
            else
                measCursors[2] = 0;
            // For the last event the section runs to the final data point, and the "after" cursor
            // is the point just before it.
            if (j == roughEvents.numberOfKeyEvents - 1) { // last event
                measCursors[3] = dataPts.numberOfDataPoints - 1;
                measCursors[1] = measCursors[3] - 1;
            } else {
                measCursors[1] = roughEvents.events[j].eventEndDataIndex;
                measCursors[3] = roughEvents.events[j + 1].eventBeginDataIndex;
            }

            lsaLine[0] = getLSALine(measCursors[2], measCursors[0]);
            lsaLine[1] = getLSALine(measCursors[3], measCursors[1]);

            if (j == roughEvents.numberOfKeyEvents - 1) {
                if (0.0f == roughEvents.events[j].reflectance) { // nothing is known about the reflection of the last event
                    // try to find a minimum.
                    int targetPoint = roughEvents.events[j].eventBeginDataIndex;
                    // targetPoint ends as the lowest scaledData sample in [begin, end), starting
                    // from begin itself if nothing is lower.
                    for (int i0 = roughEvents.events[j].eventBeginDataIndex; i0 < roughEvents.events[j].eventEndDataIndex; i0++) {
                        if (dataPts.scaledData[i0] < dataPts.scaledData[targetPoint])
                            targetPoint = i0;
                    }

                    roughEvents.events[j].reflectance = calcReflectance(roughEvents.events[j].eventBeginDataIndex, targetPoint);
                }

                roughEvents.events[j].eventLoss = lsaLine[1].getY(measCursors[4]) - lsaLine[0].getY(measCursors[4]);


                if (Float.isInfinite(roughEvents.events[j].eventLoss) || Float.isNaN(roughEvents.events[j].eventLoss))
                    roughEvents.events[j].eventLoss = 0.0f;
            }

            if (Float.isInfinite(roughEvents.events[j].reflectance) || Float.isNaN(roughEvents.events[j].reflectance))
                roughEvents.events[j].reflectance = 0.0f;

            int eventTime = Math.round(getIndexTime(roughEvents.events[j].eventBeginDataIndex));
            keyEventIndex = keyEvents.insertKeyEvent(eventTime);
            if (keyEventIndex == -1) {
                DEBUGPRINT(false, "eventIndex = -1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!! \n");

            } else {
                keyEvents.events[keyEventIndex].eventPropagationTime = eventTime;
                keyEvents.events[keyEventIndex].eventReflectance = (int) (roughEvents.events[j].reflectance * 1000.0f);

                float coefficient;

                // The slope of the lead-in fit is taken over the distance from section start to
                // the point before the event, times 1000. With no samples in between, as for a
                // first event at index 0, it is 0.
                if (measCursors[2] < measCursors[0]) { // if attenuation could be calculated...
                    float eventLength = (float) recalcDistance(measCursors[2], measCursors[0]);
                    coefficient = ((lsaLine[0].getY(measCursors[0]) - lsaLine[0].getY(measCursors[2])) / eventLength
                    ) * 1000.0f;
                } else
                    coefficient = 0.0f;

                // overflow check
                if (coefficient > 32767.0f)
                    coefficient = 32767.0f;

                if (coefficient < -32768.0f)
                    coefficient = -32768.0f;

                keyEvents.events[keyEventIndex].attenuationCoefficientLeadInFiber = (short) Math.round(coefficient);

                // automatic 5-point strictly :)
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[0] = (byte) 'L';
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[1] = (byte) 'S';
                keyEvents.events[keyEventIndex].markerLocations[0] = Math.round(getIndexTime(measCursors[2]));
                keyEvents.events[keyEventIndex].markerLocations[1] = Math.round(getIndexTime(measCursors[0]));
                keyEvents.events[keyEventIndex].markerLocations[2] = Math.round(getIndexTime(measCursors[1]));
                keyEvents.events[keyEventIndex].markerLocations[3] = Math.round(getIndexTime(measCursors[3]));
                keyEvents.events[keyEventIndex].markerLocations[4] = Math.round(getIndexTime(measCursors[4]));

                if (keyEvents.events[keyEventIndex].eventReflectance == 0)
                    keyEvents.events[keyEventIndex].eventCode[0] = '0'; // non-reflection
                else keyEvents.events[keyEventIndex].eventCode[0] = '1'; // reflection

                if (j == roughEvents.numberOfKeyEvents - 1) { // it is the last event at the curve!
                    DEBUGPRINT(false, "eventIndex = %d\n", (int) keyEventIndex);
                    if (roughEvents.events[j].eventBeginDataIndex == dataPts.numberOfDataPoints-1) {
                        DEBUGPRINT(false, "---------------------------END OF FIBER TYPE O!!!\n");
                        keyEvents.events[keyEventIndex].eventCode[1] = 'O';
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_OUT_OF_RANGE);
                    }
                    else {
                        DEBUGPRINT(false, "---------------------------END OF FIBER TYPE E!!!\n");
                        keyEvents.events[keyEventIndex].eventCode[1] = 'E';
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_END_OF_FIBER);
                    }
                } else {
                    keyEvents.events[keyEventIndex].eventCode[1] = 'F';
                    if (keyEvents.events[keyEventIndex].eventPropagationTime == 0) // start
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_BEGIN_OF_FIBER);
                    else if (keyEvents.events[keyEventIndex].isReflectedEvent())
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_REFLECTED);
                    else if (keyEvents.events[keyEventIndex].isNonReflectedEvent()) {
                        if (0 < roughEvents.events[j].eventLoss)
                            keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_LOSS);
                        else
                            keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_GAIN);
                    } else
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_SOFT);
                }

                keyEvents.events[keyEventIndex].setLandmarkNumber(-1); // 0xFFFF

                float degree = (float) Math.round(roughEvents.events[j].eventLoss * 1000.0f);
                if (degree < -32768.0f)
                    degree = -32768.0f;

                if (degree > 32767.0f)
                    degree = 32767.0f;

                if (keyEvents.events[keyEventIndex].isEndOfFiber(true))
                    keyEvents.events[keyEventIndex].eventLoss = 0;
                else keyEvents.events[keyEventIndex].eventLoss = (short) degree;

            }
            j++;
        }


        // ----------- calculating essentials: end-to-end loss and ORL -----------------------
        recalcAndFixFullLossAndORL();

        // done!
        DEBUGPRINT("added %d landmarks\n", KmlProvider.reallocateKeyEventsLandmarks(this));
        // Selects the first event when there is any, otherwise -1 as the field expects.
        if (numberOfKeyEvents() > 0)
            currentEventIndex = 0;
        else
            currentEventIndex = -1;
    }

    // recalculates the end-to-end loss and ORL between the after-pulse index and the last key event
    private void recalcAndFixFullLossAndORL() {

        // Does nothing without scaled data. With no key events the previous loss and ORL values
        // stay untouched.
        if (dataPts.scaledData == null)
            return;

        if (keyEvents.numberOfKeyEvents() > 0) {
            // index of the fiber end (corresponds to the last event)
            int afterPulseIndex = this.afterPulseIndex;
            // The fiber end index is recovered from the last key event's time, so it depends on
            // getTimeIndex inverting getIndexTime.
            int fiberEndIndex = getTimeIndex(keyEvents.events[keyEvents.numberOfKeyEvents() - 1].eventPropagationTime);

            float endToEndLoss = (dataPts.scaledData[fiberEndIndex] - dataPts.scaledData[afterPulseIndex]);

            // Loss and ORL are stored in thousandths of a dB. The marker positions are truncated
            // by the cast, unlike the rounded event markers.
            keyEvents.endToEndLoss = (int) Math.round(endToEndLoss * 1000.0f);
            keyEvents.endToEndMarkerPosition[0] = (int) getIndexTime(afterPulseIndex);
            keyEvents.endToEndMarkerPosition[1] = (int) getIndexTime(fiberEndIndex);

            float orl = calcORL(afterPulseIndex, fiberEndIndex);

            keyEvents.opticalReturnLoss = (int) Math.round(1000.0f * orl);
            keyEvents.opticalReturnLossMarkerPosition[0] = (int) getIndexTime(afterPulseIndex);
            keyEvents.opticalReturnLossMarkerPosition[1] = (int) getIndexTime(fiberEndIndex);

            DEBUGPRINT("[%d, %d] endToEndLoss = %f, line ORL = %f\n", afterPulseIndex, fiberEndIndex,
                    endToEndLoss, orl);
        }
    }

    /**
     * Returns the population standard deviation (divided by n) of the samples around their own
     * least-squares line. The range is inclusive and may be given in either order, and a
     * single-point range returns 0.
     */
    public float calcStandardDeviation(int startIndex, int endIndex) {
        LSALineParameters lineParams;
        float deviation = 0.0f;
        float standardDeviation = 0.0f;


        if (endIndex == startIndex)
            return 0.0f;

        if (startIndex > endIndex) {
            int tempIndex = endIndex;
            endIndex = startIndex;
            startIndex = tempIndex;
        }

        lineParams = getLSALine(startIndex, endIndex);

        // calcuate a standard deviation
        for (int i0 = startIndex; i0 <= endIndex; i0++)
            deviation = (float) (deviation + Math.pow(dataPts.scaledData[i0] - lineParams.getY(i0), 2));


        // n counts both ends: indices 10..19 give 10 samples.
        float D1 = (float) (deviation / (float) (endIndex - startIndex + 1));

        standardDeviation = (float) Math.sqrt(D1);

        return standardDeviation;
    }

    /**
     * Largest absolute residual between the samples and their own fitted line over the inclusive
     * range. It is 0 when every point lies on the line.
     */
    private float calcMaxDeviation(int startIndex, int endIndex) {

        if (startIndex > endIndex) {
            int tempIndex = endIndex;
            endIndex = startIndex;
            startIndex = tempIndex;
        }

        LSALineParameters aLine = getLSALine(startIndex, endIndex);
        float maxDeviation = 0.0f;

        for (int i = startIndex; i <= endIndex; i++) {
            float v = Math.abs(aLine.getY(i) - dataPts.scaledData[i]);
            maxDeviation = Math.max(maxDeviation, v);
        }

        return maxDeviation;
    }

    /**
     * result[0] is the smallest non-zero residual against the given line, result[1] the mean of
     * all residuals including zeros, and result[2] the largest. If every residual is 0, result[0]
     * stays Float.MAX_VALUE.
     */
    private float[] calcMinAverMaxDeviation(LSALineParameters params, int startIndex, int endIndex) {
        float min = Float.MAX_VALUE, max = Float.MIN_VALUE, average = 0.0f;
        int averCount = 0;

        if (startIndex > endIndex) {
            int tempIndex = endIndex;
            endIndex = startIndex;
            startIndex = tempIndex;
        }

        float[] result = new float[3];

        for (int i0 = startIndex; i0 <= endIndex; i0++) {
            float v = Math.abs(params.getY(i0) - dataPts.scaledData[i0]);
            if (v > 0.0f)
                min = Math.min(min, v);
            average += v;
            averCount++;
            max = Math.max(max, v);
        }

        if (averCount > 0)
            average /= averCount;

        result[0] = min;
        result[1] = average;
        result[2] = max;

        return result;
    }

    // sorts in descending order
    private float[] bSort(int size, float[] arr) {
        // Swaps when current <= next, which moves smaller values toward the end. The array is
        // sorted in place and the same array is returned.
        for (int i = size - 1; i >= 0; i--) {
            for (int j = 0; j <= i; j++) {
                float current = arr[j];
                float next = arr[j + 1];
                if (current <= next) {
                    arr[j + 1] = current;
                    arr[j] = next;
                }
            }
        }
        return arr;
    }

    /**
     * Converts scaledData in place from dB to linear level: 10^(x / -5), so 5 becomes 0.1 and 0
     * becomes 1. Calling it twice transforms already converted values again.
     */
    public void convertToPowerLevels() {
        if (!isDataPtsPresent)
            return;

        if (dataPts.scaledData == null)
            return;

        dataPts.maxData = -2147.3853f;
        dataPts.minData = 2147.3853f;
        // maxData and minData start from fixed seeds and are rebuilt from the converted samples.
        for (int q = 0; q < dataPts.numberOfDataPoints; q++) {
            dataPts.scaledData[q] = (float) Math.pow(10, dataPts.scaledData[q] / -5.0f);
            dataPts.maxData = Math.max(dataPts.maxData, dataPts.scaledData[q]);
            dataPts.minData = Math.min(dataPts.minData, dataPts.scaledData[q]);
        }
    }

    /**
     * A straight line y = a * x + b, with x a data point index. The no-argument form is the zero
     * line.
     */
    public static class LSALineParameters {
        private float private_a;
        private float private_b;

        public LSALineParameters(float a, float b) {
            this.private_a = a;
            this.private_b = b;

        }

        public LSALineParameters() {
            this(0.0f, 0.0f);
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
            return private_a * x + private_b;
        }

    }

}
