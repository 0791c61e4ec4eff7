package ru.dallanor.gamma.otdr;

public class SorFile {

    public DataPts dataPts;
    public FxdParams fxdParams;
    private int afterPulseIndex;
    private int justPulseIndex;
    public int positiveDistanceIndex;
    /**
     * Straight line y = a*x + b over data indices; the default instance is y = 0.
     */
    public static class LSALineParameters {

        private float a;
        private float b;

        public LSALineParameters(float a, float b) {

            this.a = a;
            this.b = b;
        }

        public LSALineParameters() {
            this(0,0);
        }

        float getA() {
            return this.a;
        }

        float getB() {
            return this.b;
        }

        void setA(float a) {
            this.a = a;
        }

        void setB(float b) {
            this.b = b;
        }

        /**
         * x is converted to float, so indices above 2^24 lose precision.
         */
        float getY(long x) {

            return a*x+b;
        }

    }
    public LSALineParameters lsaLine[];

    /**
     * Searches the spans between the given rough events for non-reflective events and returns
     * the given events together with the ones found.
     */
    private RoughKeyEvents findNonReflectRoughEvents(RoughKeyEvents events) {
        // The result starts with every given event; found events are added to it.
        RoughKeyEvents fragileEvents = new RoughKeyEvents();
        for(int i = 0; i < events.numberOfKeyEvents; ++i) {
            fragileEvents.insertEvent(events.events[i]);
        }

        // Both pulse widths in data points come from the first used pulse width only.
        int minpulseWidthDataPoints0 = getPulseWidthOnTheScreenInDataPoints(this.fxdParams.pulseWidthsUsed[0], getMaxPhotodetectorBandWidthMHz(this.fxdParams.pulseWidthsUsed[0]));
        int maxPulseWidthDataPoints0 = getPulseWidthOnTheScreenInDataPoints(this.fxdParams.pulseWidthsUsed[0], getMinPhotodetectorBandWidthMHz(this.fxdParams.pulseWidthsUsed[0]));
        DEBUGPRINT("NONREF rough test: initial minPulseWidthDataPoints0 %d, maxPulseWidthDataPoints0 %d \n",minpulseWidthDataPoints0,maxPulseWidthDataPoints0);

        // Fitted lines use at least 3 points, even when the difference between the two indices is
        // smaller or negative.
        int lsaLineDatapoints = this.justPulseIndex - this.positiveDistanceIndex;
        if(lsaLineDatapoints < 3) {
            lsaLineDatapoints = 3;
        }

        // The minimum event length is 75% of the narrowest pulse width, but at least 1. For
        // example, 8 points give 6, and 1 point gives 0, which is raised to 1.
        int minPossibleEventPropagationPoints = Math.max(1, 75*minpulseWidthDataPoints0/100);

        int tmpMinCriteria = 3;
        // Below 3 points the criterion is 1, below 5 it is 2, otherwise it is 3.
        if(3 > this.justPulseIndex) {
            tmpMinCriteria = 1;
        }else if(5 > this.justPulseIndex)
        {
            tmpMinCriteria = 2;
        }

        // For example, a narrowest pulse width of 20 gives a minimum length of 15 and a criterion
        // of 5.
        tmpMinCriteria = Math.max(tmpMinCriteria, minPossibleEventPropagationPoints/3);
        // The maximum event length is 130% of the larger of the widest pulse width and
        // afterPulseIndex, with integer division. For example, max(10, 12) gives 12 * 130 / 100 =
        // 15.
        int maxPossibleEventPropagationPoints = (Math.max(maxPulseWidthDataPoints0, this.afterPulseIndex)) * 130/100;

        // startPoint is the larger of afterPulseIndex and the maximum event length; noise windows
        // never start before it.
        int startPoint;
        if(this.afterPulseIndex < maxPossibleEventPropagationPoints) {
            startPoint = maxPossibleEventPropagationPoints;
        }else {
            startPoint = afterPulseIndex;
        }


        DEBUGPRINT("NONREF rough test: lsaLineDatapoints %d, minPossibleEventPropagationPoints %d, maxPossibleEventPropagationPoints %d \n",lsaLineDatapoints,minPossibleEventPropagationPoints,maxPossibleEventPropagationPoints);
        DEBUGPRINT("afterPulseIndex=%d,justPulseIndex=%d,startIndex=%d\n",afterPulseIndex,this.justPulseIndex,startPoint);
        int lsaLineCheckCriteria = lsaLineDatapoints;
        int maxTotalNoisePeriod = 0;

        // Only the gaps between neighbouring events are scanned. With fewer than two events the
        // result holds just the copied input events.
        for(int i = 1; i < events.numberOfKeyEvents; ++i) {
            int leftLimit = events.events[i - 1].eventEndDataIndex;
            int rightLimit = events.events[i].eventBeginDataIndex - 1;
            // The noise window is never longer than twice the maximum event length.
            int minCalculableNoiseInterval = Math.min(2 * maxPossibleEventPropagationPoints, getCalculableNoisePeriodInterval(this, events, i));
            DEBUGPRINT("%d NONREF scanning in interval [%d, %d], minCalculabeNoiseInterval = %d...\n",i,leftLimit,rightLimit, minCalculableNoiseInterval);

            // Event state: a value of -1 means not set. All of it is cleared together when an
            // event is reset.
            int tmp_dataIndex = leftLimit; // current scanning position
            int lastEventEndIndex = tmp_dataIndex;
            int possibleEventStartIndex = -1;
            int nextPossibleDataIndex = -1;
            boolean isGain = false;
            boolean isLoss = false;
            float prevDeviationFactor = 0.0f;
            float possibleEventDeviationFactor = 0.0f;
            float minimalEventNoiseThreshold = 0.0f;
            int possibleEventEndIndex = -1;
            int possibleEventDeadZoneEndIndex = -1;
            int str_possibleEventStartIndex = -1;

            while(rightLimit > tmp_dataIndex) {
                int lsaLineCheckCriteriaLocal = lsaLineCheckCriteria;
                // Within the check length after the previous event's end, and past the afterpulse,
                // the line is shortened to the distance from that end. It is never shorter than
                // the narrowest pulse width. For example, a length of 20, a distance of 5 and a
                // pulse width of 8 give 8.
                boolean isNearPulse = tmp_dataIndex - leftLimit < lsaLineCheckCriteriaLocal;
                if (isNearPulse && leftLimit > this.afterPulseIndex) {
                    lsaLineCheckCriteriaLocal = Math.max(minpulseWidthDataPoints0, tmp_dataIndex - leftLimit);
                }

                int lsaLineCheckCriteria2 = lsaLineDatapoints > lsaLineCheckCriteriaLocal ? lsaLineCheckCriteriaLocal : lsaLineDatapoints;
                int offsetFactor = 0;
                if(possibleEventStartIndex >= 0) {
                    // Once an event is open, deviation is measured from half a check window past
                    // the line end. For example, a window of 10 gives an offset of 5.
                    offsetFactor = lsaLineCheckCriteria2 * 50/100;
                }
                int lineEndIndex = tmp_dataIndex + lsaLineCheckCriteriaLocal;
                int checkEndIndex = lineEndIndex + lsaLineCheckCriteria2;
                // Scanning of this gap stops once the fitted line would reach the next event.
                if (rightLimit <= lineEndIndex) {
                    DEBUGPRINT("RIGHT LIMIT OF %d REACHED BY i2(%d)!\n",rightLimit, lineEndIndex);
                    break;
                }

                LSALineParameters line = getLSALine(tmp_dataIndex, lineEndIndex);

                // While searching for a start, deviations within ±0.025 count as flat. Once an
                // event is open, any nonzero deviation counts.
                float absDeviationFactorThreshold = 0.025f;
                if(possibleEventStartIndex >= 0)
                {
                    absDeviationFactorThreshold = 0.f;
                }

                float deviationFactor = getDeviationFactor(line, lineEndIndex + offsetFactor, checkEndIndex);
                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d - %d, %d], LSA Line: y = %fx+%f, deviationFactor=%f, absDeviationFactorThreshold=%f\n",tmp_dataIndex,lineEndIndex,checkEndIndex,line.getA(),line.getB(),deviationFactor,absDeviationFactorThreshold);

                boolean resetPossibleEvent;
                checkBlock:
                {
                    if (!(absDeviationFactorThreshold < deviationFactor) && !(-absDeviationFactorThreshold > deviationFactor)) {
                        // deviation is inside the threshold: look for the end of the possible event
                        if (0.0f != prevDeviationFactor && possibleEventStartIndex >= 0 && possibleEventEndIndex < 0 && 0.0f == deviationFactor) {
                            int propagationToNonMeetCondition = lineEndIndex - possibleEventStartIndex;
                            int tmpMinCriteriaLocal = Math.min(lsaLineCheckCriteriaLocal, tmpMinCriteria);
                            DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d, %d] propagationToNonMeetCondition(%d)?(%d)tmpMinCriteria\n",possibleEventStartIndex,lineEndIndex,propagationToNonMeetCondition,tmpMinCriteriaLocal);
                            // If the event is shorter than the minimum criterion it is reset, and
                            // the end search below does not run.
                            if (propagationToNonMeetCondition < tmpMinCriteriaLocal) {
                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d, %d] too short propagationToNonMeetCondition(%d)<(%d)tmpMinCriteria\n",possibleEventStartIndex,lineEndIndex,propagationToNonMeetCondition,tmpMinCriteriaLocal);
                                resetPossibleEvent = true;
                            } else {
                                resetPossibleEvent = false;
                            }
                            // The end-fitting line length is the event length so far, raised to at
                            // least minPossibleEventPropagationPoints and capped at
                            // lsaLineDatapoints. For example, with a minimum of 6 and a cap of 20,
                            // a length of 4 becomes 6 and 30 becomes 20.
                            int endLineLength = Math.min(Math.max(minPossibleEventPropagationPoints, propagationToNonMeetCondition), lsaLineDatapoints);
                            for (int endSearchIndex = possibleEventStartIndex; !resetPossibleEvent && rightLimit > endSearchIndex; endSearchIndex++) {
                                possibleEventEndIndex = endSearchIndex + endLineLength;
                                int endCheckIndex = possibleEventEndIndex + endLineLength;
                                float endDeviationFactor = getDeviationFactor(getLSALine(endSearchIndex, possibleEventEndIndex), possibleEventEndIndex, endCheckIndex);
                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d,%d,%d] finding event end... tmpdevfactor=%f\n",endSearchIndex,possibleEventEndIndex,endCheckIndex,endDeviationFactor);
                                int endPropagation = possibleEventEndIndex - possibleEventStartIndex;
                                if (endPropagation > maxPossibleEventPropagationPoints) {
                                    DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d,%d,%d] find end of event reset possible event at point %d due to long propagation %d, max(%d)\n",endSearchIndex,possibleEventEndIndex,endCheckIndex,possibleEventStartIndex,endPropagation,maxPossibleEventPropagationPoints);
                                    possibleEventEndIndex = lineEndIndex;
                                    resetPossibleEvent = true;
                                    break checkBlock;
                                }
                                // The end is reached once the deviation has the event's own sign:
                                // positive for a gain, negative for a loss.
                                if (isGain && 0.0f < endDeviationFactor || isLoss && 0.0f > endDeviationFactor) {
                                    // move the event end to the deviation extremum
                                    int extremumEndIndex = possibleEventEndIndex;
                                    boolean isAttenuationValid = false;
                                    int nextSearchIndex = endSearchIndex + 1;
                                    // The end is followed forward while the deviation keeps
                                    // growing in the same direction. Until the attenuation test
                                    // has passed once, the end keeps moving whatever the deviation
                                    // does.
                                    while (rightLimit > nextSearchIndex) {
                                        int nextEndIndex = nextSearchIndex + endLineLength;
                                        int nextCheckIndex = nextEndIndex + endLineLength;
                                        if (!isAttenuationValid) {
                                            float attenuation = (float) getLSAAttenuationCoefficient(nextSearchIndex, nextEndIndex);
                                            // For a gain the attenuation must be positive; for a
                                            // loss it must be below 2.0.
                                            if (isGain ? 0.0f < attenuation : isLoss && 2.0f > attenuation) {
                                                isAttenuationValid = true;
                                            }
                                            if (!isAttenuationValid) {
                                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"bad att coeff[%d, %d]=%f\n",nextSearchIndex,nextEndIndex,attenuation);
                                            }
                                        }
                                        float nextDeviationFactor = getDeviationFactor(getLSALine(nextSearchIndex, nextEndIndex), nextEndIndex, nextCheckIndex);
                                        if (isAttenuationValid
                                                && !(0.0f < endDeviationFactor && endDeviationFactor <= nextDeviationFactor)
                                                && !(0.0f > endDeviationFactor && endDeviationFactor >= nextDeviationFactor)) {
                                            break;
                                        }
                                        endSearchIndex = nextSearchIndex;
                                        endCheckIndex = nextCheckIndex;
                                        extremumEndIndex = nextEndIndex;
                                        nextSearchIndex++;
                                        endDeviationFactor = nextDeviationFactor;
                                    }
                                    if (possibleEventEndIndex != extremumEndIndex) {
                                        DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"Event end tuned to extremum: [%d, %d, %d], tmp_dataIndex=%d, extremum_deviationFactor=%f\n",endSearchIndex,extremumEndIndex,endCheckIndex,endSearchIndex,endDeviationFactor);
                                        possibleEventEndIndex = extremumEndIndex;
                                    }
                                    // For a loss, the end first steps left over samples at least
                                    // as high as the end sample, never reaching lineEndIndex. It
                                    // then moves to the highest sample after the start.
                                    if (isLoss) {
                                        float endValue = dataPts.scaledData[possibleEventEndIndex];
                                        int leftIndex = possibleEventEndIndex - 1;
                                        while (lineEndIndex < leftIndex && dataPts.scaledData[leftIndex] >= endValue) {
                                            leftIndex--;
                                            possibleEventEndIndex--;
                                        }
                                        DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"After go to left j2 is: %d, i2 is %d\n",possibleEventEndIndex,lineEndIndex);
                                        int max_j2 = possibleEventEndIndex;
                                        for (int k = possibleEventEndIndex; possibleEventStartIndex < k; k--) {
                                            if (dataPts.scaledData[k] > dataPts.scaledData[max_j2]) {
                                                max_j2 = k;
                                            }
                                        }
                                        if (max_j2 != possibleEventEndIndex) {
                                            DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"max_j2 tuned: from %d to %d\n",possibleEventEndIndex,max_j2);
                                            possibleEventEndIndex = max_j2;
                                        }
                                    }
                                    // The earliest end found is kept as the point to rewind to
                                    // when the event is later reset.
                                    if (-1 == nextPossibleDataIndex || nextPossibleDataIndex > possibleEventEndIndex) {
                                        nextPossibleDataIndex = possibleEventEndIndex;
                                    }
                                    DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"nextPossibleDataIndex = %d\n",nextPossibleDataIndex);
                                    // Setting the dead-zone end is what lets the acceptance block
                                    // below run for this event.
                                    possibleEventDeadZoneEndIndex = possibleEventEndIndex;
                                    break checkBlock;
                                }
                                if ((!isGain || !(0.0f > endDeviationFactor)) && isLoss) {
                                    int endDeviationSign = 0.0f < endDeviationFactor ? -1 : 0.0f == endDeviationFactor ? 0 : 1;
                                }
                            }
                            // The search ran out without finding an end, or was skipped, so the
                            // end falls back to the current line end.
                            possibleEventEndIndex = lineEndIndex;
                        } else {
                            resetPossibleEvent = false;
                        }
                    } else {
                        if(possibleEventStartIndex<0) {
                            // search local extremum
                            int extremum_dataIndex = tmp_dataIndex;
                            int extremum_i2 = lineEndIndex;
                            int extremum_j2 = checkEndIndex;
                            float extremum_deviationFactor = deviationFactor;
                            // The line is slid forward while its deviation keeps growing with the
                            // same sign; ties also move it. The slide stops once more than the
                            // narrowest pulse width has been passed without growth.
                            for (int searchIndex = tmp_dataIndex + 1; rightLimit > searchIndex; searchIndex++) {
                                int tmp_i2 = searchIndex + lsaLineCheckCriteriaLocal;
                                int tmp_j2 = tmp_i2 + lsaLineCheckCriteria2;
                                int tmp_datapoinmtsProcessed = tmp_i2 - lineEndIndex;
                                float tmp_deviationFactor = getDeviationFactor(getLSALine(searchIndex, tmp_i2),tmp_i2+ offsetFactor,tmp_j2);
                                if((0.f < extremum_deviationFactor && tmp_deviationFactor >= extremum_deviationFactor) ||
                                        (0.f > extremum_deviationFactor && tmp_deviationFactor <= extremum_deviationFactor)
                                        )
                                {
                                    extremum_dataIndex = searchIndex;
                                    extremum_deviationFactor = tmp_deviationFactor;
                                    extremum_i2 = tmp_i2;
                                    extremum_j2 = tmp_j2;
                                }
                                else if(tmp_datapoinmtsProcessed >  minpulseWidthDataPoints0)
                                {
                                    DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"tmp_datapoinmtsProcessed=%d !\n",tmp_datapoinmtsProcessed);
                                    break;
                                }
                            }

                            int eventLineStartIndex;
                            if (lineEndIndex != extremum_i2)
                            {
                                DEBUGPRINT(extremum_i2 <= -1 && extremum_i2 >= -1,"Tuned to extremum: [%d, %d, %d], dataIndex=%d, deviationFactor=%f\n",extremum_dataIndex,extremum_i2,extremum_j2,extremum_dataIndex,extremum_deviationFactor);
                                eventLineStartIndex = extremum_dataIndex;
                                lineEndIndex = extremum_i2;
                                checkEndIndex = extremum_j2;
                                tmp_dataIndex = extremum_dataIndex;
                            } else {
                                eventLineStartIndex = tmp_dataIndex;
                                extremum_deviationFactor = deviationFactor;
                            }
// end of condition to find local extremum
                            boolean continueCheckMaster = true;

                            // Close to the previous event, a line is fitted just after the line
                            // end and its deviation is taken on the points just before it. The
                            // candidate is kept only when that deviation has the opposite sign of
                            // the extremum deviation.
                            if (isNearPulse) {
                                int nearLeft = Math.min(lineEndIndex + minpulseWidthDataPoints0, rightLimit);
                                int nearRight = Math.max(lineEndIndex - minpulseWidthDataPoints0, leftLimit);
                                float nearDeviationFactor = getDeviationFactor(getLSALine(lineEndIndex, nearLeft), nearRight, lineEndIndex);
                                if ((0.f < extremum_deviationFactor && 0.f > nearDeviationFactor) || (0.f > extremum_deviationFactor && 0.f < nearDeviationFactor)
                                    ) {
                                    continueCheckMaster = true;
                                } else {
                                    continueCheckMaster = false;
                                }
                            } else {
                                continueCheckMaster = true;
                            }

                            if(continueCheckMaster)
                            {
                                // The noise reference window ends at the line end and starts
                                // minCalculableNoiseInterval points earlier. Its start is raised
                                // to at least startPoint and lastEventEndIndex, then lowered to at
                                // most eventLineStartIndex. For example, a line end of 500, an
                                // interval of 40, startPoint 30, last event end 480 and line start
                                // 470 give [470, 500].
                                int deadZoneLeft = Math.max(lineEndIndex - minCalculableNoiseInterval, startPoint);
                                if (deadZoneLeft < lastEventEndIndex)
                                    deadZoneLeft = lastEventEndIndex;
                                if (deadZoneLeft > eventLineStartIndex)
                                    deadZoneLeft = eventLineStartIndex;
                                int deadZoneRight = lineEndIndex;
                                if(rightLimit<=lineEndIndex)
                                {
                                    deadZoneRight = rightLimit - 1;
                                }
                                // If the clamps above leave the window empty or inverted, it is
                                // widened to exactly one step so that a line can still be fitted
                                // over it.
                                if(deadZoneLeft >= deadZoneRight) {
                                    deadZoneLeft = deadZoneRight - 1;
                                }
                                LSALineParameters lineDeadZone = getLSALine(deadZoneLeft, deadZoneRight);
                                float[] varIds  = calcMinAverMaxDeviation(lineDeadZone, deadZoneLeft, deadZoneRight);
                                float maximalEventNoiseThreshold = varIds[2];
                                float averageEventNoiseThreshold = varIds[1];
                                minimalEventNoiseThreshold = varIds[0];

                                // The line fitted over the noise window is also measured after the
                                // line end, to compare spread during the candidate with spread
                                // before it.
                                float[] duringEventVarIds = calcMinAverMaxDeviation(lineDeadZone, lineEndIndex, checkEndIndex);
                                float maximalDuringEventNoiseThreshold = duringEventVarIds[2];
                                float averageDuringEventNoiseThreshold = duringEventVarIds[1];
                                float minimalDuringEventNoiseThreshold = duringEventVarIds[0];

                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1, "[%d - %d], DEVIATIONS: min(%f), aver(%f), max(%f)\n", deadZoneLeft, lineEndIndex, minimalEventNoiseThreshold, averageEventNoiseThreshold, maximalEventNoiseThreshold);


                                Noise noise = new Noise();

                                noise.recalcNoiseValues(deadZoneLeft, deadZoneRight);

                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f, averDeltaSample=%f\n",noise.m_left,noise.m_right,noise.maxNoisePeriod,noise.minNoisePeriod,noise.averNoisePeriod,noise.minNoiseAmpl,noise.averNoiseAmpl,noise.maxNoiseAmpl,noise.averData,noise.averDeltaSample);


                                if (maxTotalNoisePeriod < noise.maxNoisePeriod) {
                                    DEBUGPRINT("Correcting maxTotalNoisePeriod from %d to %d of interval [%d, %d]\n",maxTotalNoisePeriod,noise.maxNoisePeriod,noise.m_left,noise.m_right);
                                    maxTotalNoisePeriod = noise.maxNoisePeriod;
                                }

                                // the noise period is longer than the check line: widen the line and rescan
                                if (0.1 <  noise.maxNoiseAmpl && lsaLineCheckCriteria < noise.maxNoisePeriod)
                                {
                                    int recalcedCheckCriteria = noise.maxNoisePeriod * 200/100;
                                    DEBUGPRINT("!!! WARNING: [%d] !!! lsaLineDatapoints %d < %d minLSALineCheckCriteria ! recalced(%d) !!!\n",lineEndIndex,lsaLineCheckCriteria,noise.maxNoisePeriod,recalcedCheckCriteria);
                                    tmp_dataIndex = Math.max(leftLimit, lineEndIndex - recalcedCheckCriteria);
                                    lsaLineCheckCriteria = recalcedCheckCriteria;
                                    continue;
                                }

                                // A candidate counts as an event only if both the maximum and the
                                // average spread after the line end are at least 1.3 times those
                                // in the noise window.
                                if((maximalEventNoiseThreshold * 1.3 <= maximalDuringEventNoiseThreshold) && (averageEventNoiseThreshold *1.3 <= averageDuringEventNoiseThreshold))
                                {
                                    // From 5% into the check window up to its end, the line fitted
                                    // through the whole span must stay beyond the pre-event line
                                    // by more than the minimal noise spread, in the direction of
                                    // the deviation. For example, a line end of 100 and a check
                                    // end of 120 start the test at 101.
                                    LSALineParameters tmp_lsaline = getLSALine(eventLineStartIndex, checkEndIndex);
                                    boolean lsaCheckFailed = false;
                                    for(int tmp_i2 =  lineEndIndex + 5 * (checkEndIndex-lineEndIndex)/100; !(lsaCheckFailed) && (checkEndIndex >= tmp_i2 ) ; ++tmp_i2)
                                    {
                                        long y2 = tmp_i2;

                                        float lineDelay = tmp_lsaline.getY(y2) - line.getY(y2);
                                        if( (0.f < extremum_deviationFactor && lineDelay <= minimalEventNoiseThreshold) || (0.f > extremum_deviationFactor && lineDelay >= -minimalEventNoiseThreshold))
                                        {
                                            DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d] LSA check failed at %d (deviationFactor(%f) (%f)dY), minimalEventNoiseThreshold(%f)...\n",lineEndIndex,tmp_i2,extremum_deviationFactor,lineDelay,minimalEventNoiseThreshold);
                                            lsaCheckFailed = true;
                                        }
                                    }

                                    boolean eventTrendCheckFailed = false;
                                    if (!lsaCheckFailed) {
                                        // The step is a tenth of the minimum event length, but at
                                        // least 1. For example, a minimum of 30 gives step 3 and
                                        // tests ends 103, 106, … below 127 for a line end of 100.
                                        int step = Math.max(1, minPossibleEventPropagationPoints/10);
                                        int tmp_i2 = lineEndIndex + step;
                                        float trendStart = getLSALine(lineEndIndex, tmp_i2).getA();
                                        int eventTrendCheckLimit = lineEndIndex + minPossibleEventPropagationPoints - step;

                                        while (!eventTrendCheckFailed && eventTrendCheckLimit > tmp_i2) {
                                            float trendCurrent = getLSALine(lineEndIndex, tmp_i2).getA();
                                            // The trend fails only when both the least-squares
                                            // slope and the two-point slope have turned against
                                            // the first slope.
                                            if (trendCurrent < 0.0F && trendStart > 0.0F || trendCurrent > 0.0F && trendStart < 0.0F) {
                                                float trend2P = get2PLine(lineEndIndex, tmp_i2).getA();
                                                if (trendStart < 0.0F && trend2P > 0.0F || trendStart > 0.0F && trend2P < 0.0F) {
                                                    eventTrendCheckFailed = true;
                                                    DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d-%d] event trend check failed!\n",lineEndIndex, tmp_i2);
                                                    break;
                                                }
                                            }

                                            tmp_i2 += step;
                                        }
                                    }

                                    if (!lsaCheckFailed && !eventTrendCheckFailed) {
                                        DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"Event? at point %d deviation factor %f i1,i2,i3[%d,%d,%d], storedDataIndex=%d\n", lineEndIndex,extremum_deviationFactor,eventLineStartIndex,lineEndIndex,checkEndIndex,tmp_dataIndex);
                                        // A negative deviation marks a gain. The start is taken at
                                        // the steepest drop before the data begins to rise,
                                        // looking at most the widest pulse width ahead.
                                        if (0.f > extremum_deviationFactor) {
                                            int saved_max_j2 = Math.min(lineEndIndex + maxPulseWidthDataPoints0, rightLimit - 1);
                                            // search for the minimal data delta before the slope changes its sign
                                            int deltaIndex = lineEndIndex + 1;
                                            float criticalSignChangePointTmp = dataPts.scaledData[deltaIndex] - dataPts.scaledData[lineEndIndex];
                                            int minDeltaIndex = lineEndIndex;

                                            while (deltaIndex < saved_max_j2) {
                                                int nextDeltaIndex = deltaIndex + 1;
                                                float criticalSignChangePointTmp2 = dataPts.scaledData[nextDeltaIndex] - dataPts.scaledData[deltaIndex];
                                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"minDelta=%f, tmpDelta[%d-%d]=%f\n",criticalSignChangePointTmp,nextDeltaIndex,deltaIndex,criticalSignChangePointTmp2);

                                                if (criticalSignChangePointTmp2 > 0.0F) {
                                                    break;
                                                }

                                                if (criticalSignChangePointTmp2 < criticalSignChangePointTmp) {
                                                    minDeltaIndex = deltaIndex;
                                                    criticalSignChangePointTmp = criticalSignChangePointTmp2;
                                                }
                                                deltaIndex = nextDeltaIndex;
                                            }

                                            if (lineEndIndex != minDeltaIndex) {
                                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"possibleEventStartIndex moved to minDelta at %d.\n",minDeltaIndex);
                                            }

                                            // The start is then moved back, by at most the
                                            // narrowest pulse width and never before the line
                                            // start, to the highest sample.
                                            int lineRight = Math.max(eventLineStartIndex, minDeltaIndex - minpulseWidthDataPoints0);
                                            possibleEventStartIndex = minDeltaIndex;
                                            for (int k = minDeltaIndex; k > lineRight; k--) {
                                                if (dataPts.scaledData[possibleEventStartIndex] < dataPts.scaledData[k]) {
                                                    possibleEventStartIndex = k;
                                                }
                                            }

                                            isGain = true;
                                            isLoss = false;
                                        } else if (0.f < extremum_deviationFactor) {
                                            int saved_max_j2 = Math.min(lineEndIndex + maxPulseWidthDataPoints0, rightLimit - 1);
                                            // search for the maximal data delta before the slope changes its sign
                                            int deltaIndex = lineEndIndex + 1;
                                            float criticalSignChangePointTmp = dataPts.scaledData[deltaIndex] - dataPts.scaledData[lineEndIndex];

                                            possibleEventStartIndex = lineEndIndex;
                                            while (deltaIndex < saved_max_j2) {
                                                int nextDeltaIndex = deltaIndex + 1;
                                                float criticalSignChangePointTmp2 = dataPts.scaledData[nextDeltaIndex] - dataPts.scaledData[deltaIndex];
                                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"maxDelta=%f, tmpDelta[%d-%d]=%f\n",criticalSignChangePointTmp,nextDeltaIndex,deltaIndex,criticalSignChangePointTmp2);

                                                if (criticalSignChangePointTmp2 <= 0.0F) {
                                                    break;
                                                }

                                                if (criticalSignChangePointTmp2 > criticalSignChangePointTmp) {
                                                    possibleEventStartIndex = deltaIndex;
                                                    criticalSignChangePointTmp = criticalSignChangePointTmp2;
                                                }
                                                deltaIndex = nextDeltaIndex;
                                            }

                                            if (lineEndIndex != possibleEventStartIndex) {
                                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"possibleEventStartIndex moved to maxDelta at %d.\n",possibleEventStartIndex);
                                            }
                                            LSALineParameters lineBeforeEvent = getLSALine(eventLineStartIndex, possibleEventStartIndex);

                                            int find = Math.max(eventLineStartIndex, possibleEventStartIndex - minpulseWidthDataPoints0);
                                            int tmp_datapoinmtsProcessed = possibleEventStartIndex;

                                            // Walking back from the start, samples on or above the
                                            // pre-event line are skipped. From the first sample
                                            // below it, the lowest sample becomes the start, until
                                            // a sample rises above the line. If no sample below
                                            // the line is found, the start stays unchanged.
                                            while (tmp_datapoinmtsProcessed > find && !(dataPts.scaledData[tmp_datapoinmtsProcessed] < lineBeforeEvent.getY(tmp_datapoinmtsProcessed))) {
                                                --tmp_datapoinmtsProcessed;
                                            }
                                            if (tmp_datapoinmtsProcessed <= find) {
                                                tmp_datapoinmtsProcessed = -1;
                                            }
                                            while (tmp_datapoinmtsProcessed > find) {
                                                if (dataPts.scaledData[possibleEventStartIndex] > dataPts.scaledData[tmp_datapoinmtsProcessed]) {
                                                    possibleEventStartIndex = tmp_datapoinmtsProcessed;
                                                }
                                                if (dataPts.scaledData[tmp_datapoinmtsProcessed] > lineBeforeEvent.getY((long) tmp_datapoinmtsProcessed)) {
                                                    break;
                                                }
                                                --tmp_datapoinmtsProcessed;
                                            }

                                            if (lineEndIndex != possibleEventStartIndex )
                                            {
                                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"possibleEventStartIndex finally moved to  %d.\n",possibleEventStartIndex);
                                            }

                                            isGain = false;
                                            isLoss = true;
                                        }else
                                        {
                                            // A deviation of exactly zero opens an event with
                                            // neither gain nor loss set.
                                            possibleEventStartIndex = lineEndIndex;
                                        }

                                        String eventType = "unknown";
                                        if (isLoss) {
                                            eventType = "loss";
                                        } else if (isGain) {
                                            eventType = "gain";
                                        }
                                        if (lineEndIndex != possibleEventStartIndex) {
                                            DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"'%s' possibleEventStartIndex tuned to %d.\n",eventType,possibleEventStartIndex);
                                        } else  {
                                            DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"'%s' possibleEventStartIndex not tuned.\n",eventType);
                                        }

                                        possibleEventDeviationFactor = extremum_deviationFactor;
                                        // The stored scan position is the rewind point, plus one,
                                        // used if this event is later reset.
                                        str_possibleEventStartIndex = tmp_dataIndex;
                                    }

                                }else
                                {
                                    DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"just noise at %d, maximalEventNoiseThreshold = %f, maximalDuringEventNoiseThreshold = %f, averageEventNoiseThreshold = %f, averageDuringEventNoiseThreshold = %f, minimalEventNoiseThreshold = %f, minimalDuringEventNoiseThreshold = %f, skipping...\n",
                                            lineEndIndex, maximalEventNoiseThreshold,maximalDuringEventNoiseThreshold,averageEventNoiseThreshold,averageDuringEventNoiseThreshold,minimalEventNoiseThreshold,minimalDuringEventNoiseThreshold);
                                }
                            }else
                            {
                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d] FAILED BACK HOBOT!\n",lineEndIndex);
                            }
                            deviationFactor = extremum_deviationFactor;
                            resetPossibleEvent = false;
                        } else {
                            int tmp_datapoinmtsProcessed = lineEndIndex - possibleEventStartIndex;
                            // A sign flip against the event's deviation closes the event, unless
                            // it comes sooner than the minimum event length, in which case the
                            // event is dropped.
                            if( (0.f < possibleEventDeviationFactor && 0.f > deviationFactor) || (0.f > possibleEventDeviationFactor && 0.f < deviationFactor))
                            {
                                if(minPossibleEventPropagationPoints > tmp_datapoinmtsProcessed)
                                {
                                    DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d] FAST SIGN CHANGED! %f to %f !!! \n",lineEndIndex,possibleEventDeviationFactor,deviationFactor);
                                    resetPossibleEvent = true;
                                }else
                                {
                                    DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d] Possible Event END Found! \n",lineEndIndex);
                                    possibleEventEndIndex  = lineEndIndex;
                                    possibleEventDeadZoneEndIndex  = possibleEventEndIndex;
                                    resetPossibleEvent = false;
                                }
                            } else {
                                resetPossibleEvent = false;
                            }
                            // An event that is still short and whose deviation is below the
                            // minimal noise spread is dropped.
                            if(tmp_datapoinmtsProcessed < tmpMinCriteria && (Math.abs(deviationFactor) < minimalEventNoiseThreshold))
                            {
                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d] low deviationFactor %f detected (noise threshold is %f )!!! \n",lineEndIndex,deviationFactor,minimalEventNoiseThreshold);
                                resetPossibleEvent = true;
                            }
                            if(tmp_datapoinmtsProcessed > maxPossibleEventPropagationPoints)
                            {
                                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"reset possible event at point %d due to long propagation %d, max(%d)\n",possibleEventStartIndex,tmp_datapoinmtsProcessed,maxPossibleEventPropagationPoints);
                                resetPossibleEvent = true;
                            }
                        }

                        // the event end moves here only when the deviation factor changes its sign
                        int prev_possibleEventEndIndex = possibleEventEndIndex;
                        possibleEventEndIndex = lineEndIndex;
                        if (resetPossibleEvent || !((0.f < prevDeviationFactor && 0.f > deviationFactor) || (0.f > prevDeviationFactor && 0.f < deviationFactor))) {
                            possibleEventEndIndex = prev_possibleEventEndIndex;
                        }
                    }
                }

                // When the scan reaches the last point of the gap with an event still open and no
                // dead-zone end, the dead-zone end is taken from the check window and capped at
                // rightLimit.
                if (!resetPossibleEvent && possibleEventStartIndex >= 0 && tmp_dataIndex == rightLimit - 1 && possibleEventDeadZoneEndIndex < 0) {
                    possibleEventDeadZoneEndIndex = checkEndIndex - 1;
                    if (rightLimit < possibleEventDeadZoneEndIndex) {
                        possibleEventDeadZoneEndIndex = rightLimit;
                    }

                    if (possibleEventEndIndex < 0) {
                        possibleEventEndIndex = possibleEventDeadZoneEndIndex;
                    }
                    DEBUGPRINT("close to next reflection possibleEventDeadZoneEndIndex added = %d\n",possibleEventDeadZoneEndIndex);

                }


                // The candidate is accepted only if it is not reset and its start lies before its
                // dead-zone end. Its length must be within the minimum and maximum event lengths.
                if (!resetPossibleEvent && possibleEventStartIndex >= 0 && possibleEventStartIndex < possibleEventDeadZoneEndIndex) {
                    int tmpPropagation = possibleEventEndIndex - possibleEventStartIndex;
                    if(tmpPropagation < minPossibleEventPropagationPoints)
                    {
                        DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d, %d] too short event detected tmpPropagation(%d)<(%d)minPossibleEventPropagationPoints\n",possibleEventStartIndex,possibleEventEndIndex,tmpPropagation,minPossibleEventPropagationPoints);
                        resetPossibleEvent = true;
                    }else
                    if(tmpPropagation > maxPossibleEventPropagationPoints)
                    {
                        DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"[%d, %d] too long event detected tmpPropagation(%d)>(%d)maxPossibleEventPropagationPoints\n",possibleEventStartIndex,possibleEventEndIndex,tmpPropagation,maxPossibleEventPropagationPoints);
                        resetPossibleEvent = true;
                    }
                    if(!resetPossibleEvent) {
                        // The stored event width is clamped in order: first raised to at least the
                        // narrowest pulse width, then capped at maxPossibleEventPropagationPoints,
                        // then capped at afterPulseIndex. The last cap wins, so the result can end
                        // up below the pulse width. For example, 4 with pulse width 8, max 15 and
                        // afterPulseIndex 6 becomes 8, then 8, then 6.
                        int eventPropagation = possibleEventDeadZoneEndIndex - possibleEventStartIndex;
                        if(eventPropagation < minpulseWidthDataPoints0)
                        {
                            DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1, "1. correcting eventPropagation from %d to %d\n",eventPropagation,minpulseWidthDataPoints0);
                            eventPropagation = minpulseWidthDataPoints0;
                        }
                        if(maxPossibleEventPropagationPoints < eventPropagation)
                        {
                            DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1, "2. correcting eventPropagation from %d to %d\n",eventPropagation,maxPossibleEventPropagationPoints);
                            eventPropagation = maxPossibleEventPropagationPoints;
                        }
                        if(afterPulseIndex < eventPropagation)
                        {
                            DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1, "3. correcting eventPropagation from %d to %d\n",eventPropagation,afterPulseIndex);
                            eventPropagation = afterPulseIndex;
                        }

                        int eventEndIndex = eventPropagation + possibleEventStartIndex;

                        boolean isBadEventResolution = false;
                        // check for noise
                        float eventDelta = Math.abs(dataPts.scaledData[eventEndIndex] - dataPts.scaledData[possibleEventStartIndex]);
                        float maxDeltaToEnd = 0.0f;
                        float maxDeltaFromStart = 0.0f;

                        for (int k = possibleEventStartIndex + 1; k <= eventEndIndex - 1; ++k) {
                            if (isGain) {
                                if (dataPts.scaledData[k] > dataPts.scaledData[possibleEventStartIndex]) {
                                    maxDeltaFromStart = Math.max(maxDeltaFromStart, dataPts.scaledData[k] - dataPts.scaledData[possibleEventStartIndex]);
                                }
                            } else if (isLoss) {
                                maxDeltaFromStart = Math.max(maxDeltaFromStart, Math.abs(dataPts.scaledData[k] - dataPts.scaledData[possibleEventStartIndex]));
                            }
                            maxDeltaToEnd = Math.max(maxDeltaToEnd, Math.abs(dataPts.scaledData[eventEndIndex] - dataPts.scaledData[k]));
                        }

                        String eventType = "uknown";
                        if (eventDelta < maxDeltaFromStart && eventDelta < maxDeltaToEnd) {
                            DEBUGPRINT("1. Check for noise failed for NONREF %s event from %d to %d !\n",isLoss ? "loss" : (isGain ? "gain" : "uknown"),possibleEventStartIndex,eventEndIndex);
                            isBadEventResolution = true;
                        }


                        // check 2: LSA and 2P lines are crossing inside of event
                        if(!isBadEventResolution)
                        {
                            LSALineParameters tmp_lsaline = getLSALine(possibleEventStartIndex,eventEndIndex);
                            LSALineParameters tmp_lineP2 = get2PLine(possibleEventStartIndex, eventEndIndex);
                            float lsaA = tmp_lsaline.getA();
                            float lspAdotA = tmp_lineP2.getA();
                            // The event is rejected when the least-squares slope and the two-point
                            // slope over the event have opposite signs. A zero slope on either
                            // side does not reject it.
                            if((lsaA < 0.0F && lspAdotA > 0.0F) || (lsaA > 0.0F && lspAdotA < 0.0F)) {
                                DEBUGPRINT("2. Check LSA&2P cross failed for NONREF %s event from %d to %d !\n",isLoss ? "loss" : (isGain ? "gain" : "uknown"),possibleEventStartIndex,eventEndIndex);
                                isBadEventResolution = true;
                            }
                        }

                        if (!isBadEventResolution) {
                            RoughKeyEventsItem item = new RoughKeyEventsItem();
                            item.eventBeginDataIndex = possibleEventStartIndex;
                            item.eventEndDataIndex = eventEndIndex;
                            item.isEndOfFiber = false;
                            item.reflectance = 0.0f;
                            // The loss is the difference in scaled data between end and start;
                            // reflectance is zero for these events.
                            item.eventLoss = dataPts.scaledData[eventEndIndex] -  dataPts.scaledData[possibleEventStartIndex];
                            fragileEvents.insertEvent(item);
                            if (isLoss) {
                                eventType = "loss";
                            } else if (isGain) {
                                eventType = "gain";
                            }
                            DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"inserted NONREF %s event from %d to %d, events number is %d\n",eventType,possibleEventStartIndex,eventEndIndex,fragileEvents.numberOfKeyEvents);
                            // Scanning resumes at the earlier of the stored end and the found end.
                            // The stored end also bounds the next noise window.
                            if(possibleEventEndIndex >= 0)
                            {
                                tmp_dataIndex = Math.min(item.eventEndDataIndex,possibleEventEndIndex);
                            }else
                            {
                                tmp_dataIndex = item.eventEndDataIndex;
                            }
                            lastEventEndIndex = item.eventEndDataIndex;
                            str_possibleEventStartIndex = -1;
                        } else {
                            // On rejection the rewind targets are only lowered, and only if
                            // already set, because -1 is never greater than a valid start.
                            if (possibleEventStartIndex < nextPossibleDataIndex) {
                                nextPossibleDataIndex = possibleEventStartIndex;
                            }
                            if (possibleEventStartIndex < str_possibleEventStartIndex) {
                                str_possibleEventStartIndex = possibleEventStartIndex;
                            }
                        }
                        // The event state is cleared whether the event was accepted or rejected.
                        resetPossibleEvent = true;
                    }
                }
                // On reset, scanning rewinds to the earliest found end if that is behind the
                // current position, otherwise to one past the stored start. It does not advance by
                // one first.
                if(resetPossibleEvent)
                {
                    if ((nextPossibleDataIndex >= 0) && (tmp_dataIndex > nextPossibleDataIndex)) {
                        // reset to the start of calculable area
                        DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1, "restore dataIndex = %d from nextPossibleDataIndex = %d\n",tmp_dataIndex,nextPossibleDataIndex);
                        tmp_dataIndex = nextPossibleDataIndex;
                    }else if ((str_possibleEventStartIndex >= 0) && (tmp_dataIndex > str_possibleEventStartIndex)) {
                        // reset to the start of calculable area
                        DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1, "restore dataIndex = %d from storedDataIndex = %d+1=%d\n",tmp_dataIndex,str_possibleEventStartIndex,str_possibleEventStartIndex+1);
                        tmp_dataIndex = str_possibleEventStartIndex + 1;
                    }

                    possibleEventStartIndex = -1;
                    nextPossibleDataIndex = -1;
                    isGain = false;
                    isLoss = false;
                    prevDeviationFactor = 0.0f;
                    possibleEventDeviationFactor = 0.0f;
                    minimalEventNoiseThreshold = 0.0f;
                    possibleEventEndIndex = -1;
                    possibleEventDeadZoneEndIndex = -1;
                    str_possibleEventStartIndex = -1;
                }else
                {
                    // The deviation is remembered for the sign-change tests on the next step.
                    ++tmp_dataIndex;
                    prevDeviationFactor = deviationFactor;
                }
                DEBUGPRINT(lineEndIndex <= -1 && lineEndIndex >= -1,"next dataIndex = %d\n",tmp_dataIndex);
            }
        }

        return fragileEvents;
    }
}
