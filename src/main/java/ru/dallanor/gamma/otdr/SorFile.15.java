package ru.dallanor.gamma.otdr;

public class SorFile {

    public FxdParams fxdParams;
    public DataPts dataPts;

    public float exactMinData;
    public float exactMaxData;
    public int positiveDistanceIndex;
    public LSALineParameters[] lsaLine;

    /**
     * A straight line y = a * x + b over data point indices. Example: a = 0.002 and b = 10 give
     * getY(500) = 11.0.
     */
    public static class LSALineParameters {
        private float private_a;
        private float private_b;

        public LSALineParameters(float a, float b) {
            private_a = a;
            private_b = b;
        }

        public LSALineParameters() {
            this(0, 0);
        }

        float getA() {
            return private_a;
        }

        float getB() {
            return private_b;
        }

        void setA(float newA) {
            private_a = newA;
        }

        void setB(float newB) {
            private_b = newB;
        }


        /**
         * The index is converted to float, so indices above 16777216 lose precision.
         */
        float getY(long dataPointIndex) {
            return private_a * (float) dataPointIndex + private_b;
        }
    };

    /**
     * Copies every rough event into a new collection, then scans each gap between consecutive
     * rough events for non-reflective loss events (scaledData rising) and gain events (scaledData
     * falling), inserting each one that passes all checks. With fewer than two rough events no gap
     * is scanned and only the copy is returned.
     */
    private RoughKeyEvents findNonReflectEvents(RoughKeyEvents roughKeyEvents, float keyEventLossThresh) {

        long startTime = System.nanoTime();

        RoughKeyEventsItem spareEvent = new RoughKeyEventsItem();
        RoughKeyEvents nonReflectEvents = new RoughKeyEvents();

        for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; ++i)
            nonReflectEvents.insertEvent(roughKeyEvents.events[i]);

        // первоначальная оценка максимальной и минимальной ширин импульса,
        // которые мы можем пытаться найти
        int minPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
        int maxPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));


        if ( minPulseWidthDataPoints < 1)
            minPulseWidthDataPoints = 1;

        if ( maxPulseWidthDataPoints < 3)
            minPulseWidthDataPoints = 3;

        DEBUGPRINT("minPulseWidthDataPoints0 = %d, maxPulseWidthDataPoints0 = %d\n", minPulseWidthDataPoints, maxPulseWidthDataPoints);


        final float attCoeff = getNominalAttKoeff_dBPerKm();

        float possibleLoss1Sample;

        // минимальное значение потерь, которое мы можем пытаться искать на наших
        // данных (по умолчанию 0.01 дБ)
        float keyEventLossThresh_dB = 0 != keyEventLossThresh ?
                keyEventLossThresh : 0.01f;
        // minLT
        float minLossThresh;

        // The distance between two adjacent points is taken once at positiveDistanceIndex and used
        // for every gap. minLossThresh below is half the requested threshold capped at 0.01: 0.05
        // gives 0.01, and 0, which defaults to 0.01, gives 0.005.
        float dDistance =(float) recalcDistance(positiveDistanceIndex, positiveDistanceIndex + 1);


        //минимально допустимое значение потерь для отсечки шумов
        minLossThresh = Math.min(keyEventLossThresh_dB / 2, 0.01f);
        //ожидаемое значение потерь между двумя соседними точками
        possibleLoss1Sample = attCoeff * dDistance * 1;
        // Example: attCoeff 0.2 and dDistance 0.0025 give an expected loss of 0.0005 per sample.
        DEBUGPRINT("possibleLoss1Sample = %f\n", possibleLoss1Sample);

        float possibleDeltaDBForCrackDetermination = calcPossibleDeltaDBForCrackDetermination();

        // проход по промежуткам между известными событиями
        for (int currKeyEventIndex = 1; currKeyEventIndex < roughKeyEvents.numberOfKeyEvents; ++currKeyEventIndex) {

            // предыдущее известное событие: его конец имеет индекс eventEndIndex
            // текущее событие: его начало имеет индекс eventBeginIndex.

            int eventEndIndex12;
            // The 12/23 indices are the fixed bounds of this gap. eventEndIndex1 moves to the end
            // of each inserted event, so later candidates do not reach back into it.
            // eventBeginIndex2 stays fixed and caps every window on the right.
            int eventBeginIndex23;
            int eventEndIndex1;
            int eventBeginIndex2;

            eventEndIndex12 = roughKeyEvents.events[currKeyEventIndex - 1].eventEndDataIndex;
            eventBeginIndex23 = roughKeyEvents.events[currKeyEventIndex].eventBeginDataIndex;

            // конец последнего учтенного события (сдвигается при вставке нового)
            eventEndIndex1 = roughKeyEvents.events[currKeyEventIndex - 1].eventEndDataIndex;
            eventBeginIndex2 = roughKeyEvents.events[currKeyEventIndex].eventBeginDataIndex;

            {
                final int MAX_STEP = 1;
                final int STEP = 3 * MAX_STEP;

                // Example: a minimum width of 4 gives a step of 12, capped at the maximum width,
                // and a margin of 2 points kept after the last event end.
                int MUL = minPulseWidthDataPoints / 2;

                if (MUL < 1)
                    MUL = 1;

                // Every path through the body advances currData by one point, a whole step, or to
                // the end of an inserted event.
                for (int currData = eventEndIndex12; currData < eventBeginIndex23; ) {

                    // не подходим к концу последнего события ближе, чем на MUL точек
                    if (currData < eventEndIndex1 + MUL)
                        currData = eventEndIndex1 + MUL;

                    int stepSize = STEP * minPulseWidthDataPoints;

                    if (stepSize > maxPulseWidthDataPoints)
                        stepSize = maxPulseWidthDataPoints;

                    // The step is cut so that currData + stepSize never passes the start of the
                    // next known event.
                    if (currData + stepSize > eventBeginIndex2)
                        stepSize = eventBeginIndex2 - currData;

                    final float possibleLoss = possibleLoss1Sample * stepSize;

                    // The first-sample change, the two-point change across the step and the fitted
                    // change across the step are tested together.
                    float tstBeforeLoss = dataPts.scaledData[currData + 1] - dataPts.scaledData[currData];
                    float tstLoss = dataPts.scaledData[currData + stepSize] - dataPts.scaledData[currData];

                    LSALineParameters lsaLine = getLSALine(currData, currData + stepSize);
                    float lossLSA = lsaLine.getY(currData + stepSize) - lsaLine.getY(currData);

                    // All three changes exactly zero means a flat stretch, so the whole step is
                    // skipped rather than one point.
                    if (tstBeforeLoss == 0 && tstLoss == 0 && lossLSA == 0) {
                        // ровный участок - пропускаем целый шаг
                        currData += stepSize;
                        continue;
                    }

                    boolean debugFlag = (8320 <= currData && 8320 >= currData);

                    DEBUGPRINT(debugFlag, "[%d] tstLoss=%f, possibleLoss = %f, minLT = %f\n", currData, tstLoss, possibleLoss, minLossThresh);

                    // Loss branch. The first sample must rise more than the expected fiber loss
                    // per sample. The step change and the fitted change must both exceed the
                    // expected loss over the step plus minLossThresh. Example: 0.0005 per sample,
                    // a step of 12 and a threshold of 0.005 give a bar of 0.011.
                    if (tstBeforeLoss > possibleLoss1Sample) {
                        // ЗАЧАТКИ события потери

                        if ((tstLoss > possibleLoss + minLossThresh) &&
                                (lossLSA > possibleLoss + minLossThresh)) {

                            DEBUGPRINT(debugFlag, "[%d-%d] loss? %f\n", currData, currData + stepSize, tstLoss);

                            // участок для оценки шумов перед предполагаемым событием:
                            // не дальше максимально возможной ширины импульса
                            // и не левее конца последнего события
                            int tmpIndex = Math.max(currData - maxPulseWidthDataPoints, eventEndIndex1);

                            // The noise window ends at currData and starts up to the maximum width
                            // earlier, but not before the last event end. If that leaves fewer
                            // than the minimum width of points, the start is bounded by
                            // positiveDistanceIndex instead. Example: currData 1000, last end 998,
                            // min 4, max 20 gives a window of 996 to 1000.
                            if (currData - tmpIndex < minPulseWidthDataPoints)
                                tmpIndex = Math.max(currData - minPulseWidthDataPoints, positiveDistanceIndex);

                            // конечная позиция = минимум из начальной позиции, увеличенной
                            // на максимально возможную ширину импульса, и позиции currData
                            int end = Math.min(currData, tmpIndex + maxPulseWidthDataPoints);

                            // The noise statistics of this window drive every threshold and period
                            // used below.
                            Noise roughNoiseValues = new Noise();
                            roughNoiseValues.recalcNoiseValues(tmpIndex, end);

                            DEBUGPRINT(debugFlag, "[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f, averDeltaSample=%f\n", tmpIndex, end,
                                    roughNoiseValues.maxNoisePeriod, roughNoiseValues.minNoisePeriod, roughNoiseValues.averNoisePeriod, roughNoiseValues.minNoiseAmpl, roughNoiseValues.averNoiseAmpl, roughNoiseValues.maxNoiseAmpl, roughNoiseValues.averData, roughNoiseValues.averDeltaSample);

                            int maxNoise = roughNoiseValues.maxNoisePeriod;

                            // Zero stays zero, which disables the run test at the end search.
                            // Otherwise the value is at least 3.
                            if (0 != maxNoise && maxNoise < 3)
                                maxNoise = 3;

                            boolean escape = false;

                            {

                                // max_i
                                int margin1 = Math.max(2, minPulseWidthDataPoints);
                                // The margin is at least 2, the minimum width and the maximum
                                // noise period, but never more than the step. Each point inside it
                                // must rise at least minNoiseAmpl above currData, or the start is
                                // treated as noise.
                                margin1 = Math.max(margin1, roughNoiseValues.maxNoisePeriod);
                                margin1 = Math.min(margin1, stepSize);

                                for (int i = currData + 1; i < currData + margin1; ++i)
                                    if ((dataPts.scaledData[i] - dataPts.scaledData[currData]) < roughNoiseValues.minNoiseAmpl) {

                                        DEBUGPRINT(debugFlag, "[%d - %d], 0. continue!: loss2p=%f\n", currData, i, (dataPts.scaledData[i] - dataPts.scaledData[currData]));
                                        escape = true;
                                        break;

                                    }
                            }


                            // A rejected candidate advances only one point, so the next start is
                            // tried.
                            if (escape) {
                                currData++;
                                continue;
                            }

                            int minPulseWidthDataPoints1 = minPulseWidthDataPoints;

                            // Both widths are widened to at least the average noise period.
                            if (minPulseWidthDataPoints1 < roughNoiseValues.averNoisePeriod)
                                minPulseWidthDataPoints1 = roughNoiseValues.averNoisePeriod;

                            int maxPulseWidthDataPoints1 = maxPulseWidthDataPoints;

                            if (maxPulseWidthDataPoints1 < roughNoiseValues.averNoisePeriod)
                                maxPulseWidthDataPoints1 = roughNoiseValues.averNoisePeriod;

                            DEBUGPRINT(debugFlag, "After noise correcting: minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n", minPulseWidthDataPoints1, maxPulseWidthDataPoints1);

                            int param;

                            // Short noise periods are scaled by 10, others are used as is, and the
                            // result is never below the minimum width. Example: a period of 4
                            // gives 40, 5 gives 5, and 3 with a minimum width of 8 gives 30.
                            if (roughNoiseValues.averNoisePeriod < 5)
                                param = 10;
                            else
                                param = 1;

                            int newResolution = roughNoiseValues.averNoisePeriod * param;

                            if (newResolution < minPulseWidthDataPoints)
                                newResolution = minPulseWidthDataPoints;

                            int tstIndex = currData - newResolution;

                            // The left reference window always starts at or before the last event
                            // end, and never before positiveDistanceIndex. Example: currData 1000,
                            // resolution 30, last end 900 gives 900 to 1000.
                            tstIndex = Math.min(tstIndex, eventEndIndex1);

                            if (tstIndex < positiveDistanceIndex)
                                tstIndex = positiveDistanceIndex;

                            float leftAttKoeff = (float) getLSAAttenuationCoefficient(tstIndex, currData);

                            DEBUGPRINT(debugFlag, "leftAttCoeff[%d-%d]=%f, tstIndex = %d\n",
                                    tstIndex, currData, leftAttKoeff, newResolution);

                            int beginIndex = currData;
                            // The starting window never reaches past the next event begin.
                            int endIndex = Math.min(currData + newResolution, eventBeginIndex2);

                            final float possibleLossRes = possibleLoss1Sample * (endIndex - beginIndex);

                            float minDelta = dataPts.scaledData[endIndex] - dataPts.scaledData[beginIndex];
                            float startAttCoeff = (float) getLSAAttenuationCoefficient(beginIndex, endIndex);

                            DEBUGPRINT(debugFlag, "startAttCoeff[%d-%d]=%f\n", beginIndex, endIndex, startAttCoeff);

                            // The fixed-length window [endIndex1, endIndex] slides right one point
                            // per pass. endIndex1 is the candidate end.
                            int endIndex1 = beginIndex;
                            int minDeltaIndex = endIndex1;

                            int previousIndex = beginIndex + 1;

                            final int negativeCriteria = maxNoise;

                            // ищем конец события потерь
                            for (int escape11 = 0; endIndex <= eventBeginIndex23;) {

                                // escape11 counts consecutive non-rising samples. While it is
                                // zero, previousIndex follows endIndex1 - 1. While it counts,
                                // previousIndex stays at the last point before the run, so the end
                                // falls back there once the run reaches negativeCriteria.
                                if (0 == escape11)
                                    previousIndex = endIndex1 - 1;

                                float beforeDelta = dataPts.scaledData[endIndex1] - dataPts.scaledData[previousIndex];

                                // A negativeCriteria of zero, from a zero noise period, turns off
                                // the non-rising run test.
                                if (0 != negativeCriteria && beforeDelta <= 0) {
                                    if (++escape11 >= negativeCriteria) {
                                        DEBUGPRINT(debugFlag, "[%d-%d] found long negative while finding end of event!\n",
                                                previousIndex, endIndex1);
                                        endIndex1 = previousIndex;
                                        break;
                                    }
                                } else
                                    escape11 = 0;

                                float tmpAttCoeff = (float) getLSAAttenuationCoefficient(endIndex1, endIndex);

                                // A fitted slope above 10 times the starting slope rejects the
                                // whole candidate.
                                if (tmpAttCoeff > 10 * startAttCoeff) {
                                    DEBUGPRINT(debugFlag, "1. continue! tmpAttCoeff[%d-%d]=%f>%f=10*startAttCoeff\n",
                                            endIndex1, endIndex, tmpAttCoeff, 10 * startAttCoeff);
                                    escape = true;
                                    break;
                                }

                                // коэффициент затухания по двум крайним точкам
                                float tmpAttCoeff2p = (dataPts.scaledData[endIndex] - dataPts.scaledData[endIndex1])
                                        / ((endIndex - endIndex1) * dDistance);

                                DEBUGPRINT(debugFlag, "[%d-%d] tmpAttCoeff = %f ? %f = leftAttCoeff\n", endIndex1, endIndex, tmpAttCoeff, leftAttKoeff);

                                // A positive slope below one fifteenth of the starting slope means
                                // the event has ended.
                                if (tmpAttCoeff > 0 && tmpAttCoeff < startAttCoeff / 15) {
                                    DEBUGPRINT(debugFlag, "[%d-%d] tmpAttCoeff = %f<%f = startAttCoeff / 15\n",
                                            endIndex1, endIndex, tmpAttCoeff, startAttCoeff / 15);
                                    break;
                                }

                                // затухание вернулось к уровню до события
                                if (tmpAttCoeff < 1.5f * leftAttKoeff && tmpAttCoeff > 0 &&
                                        tmpAttCoeff2p < 1.5f * leftAttKoeff && tmpAttCoeff2p > 0)
                                    break;

                                // A positive fitted loss below the expected fiber loss over the
                                // resolution also means the event has ended.
                                LSALineParameters lsaLine1 = getLSALine(endIndex1, endIndex);

                                float tstLoss1 = lsaLine1.getY(endIndex) - lsaLine1.getY(endIndex1);

                                DEBUGPRINT(debugFlag, "[%d-%d]:tstLoss(%f) ? (%f)possibleLossCoeff * possibleLoss\n", endIndex1, endIndex, tstLoss1, possibleLossRes * 1);

                                if (tstLoss1 > 0 && tstLoss1 < possibleLossRes * 1) {

                                    DEBUGPRINT(debugFlag, "%d-%d:tstLoss(%f) < (%f)possibleLossCoeff * possibleLoss\n", endIndex1, endIndex, tstLoss1, possibleLossRes * 1);

                                    break;
                                }
                                // minDeltaIndex ends at the last window start whose fitted rise
                                // over its first 3 points exceeded the stored minDelta. It seeds
                                // the search for the event begin.
                                int tmp = Math.min(endIndex1 + 3, endIndex);

                                if (minDelta < lsaLine1.getY(tmp) - lsaLine1.getY(endIndex1)) {
                                    minDelta = tstLoss1;
                                    minDeltaIndex = endIndex1;
                                }

                                // Rejects the candidate once the end runs more than 3 times the
                                // widened maximum width past currData, e.g. 60 points for a width
                                // of 20.
                                if (endIndex1 - currData > 3 * maxPulseWidthDataPoints1 ) {
                                    DEBUGPRINT(debugFlag, "1.1 continue! too long loss [%d-%d]\n", currData, endIndex1);
                                    escape = true;
                                    break;
                                }
                                endIndex++;
                                endIndex1++;
                            }

                            if (escape) {
                                currData++;
                                continue;
                            }

                            DEBUGPRINT(debugFlag, "1. eventEndIndex=%d, maxDeltaIndex=%d\n", endIndex1, minDeltaIndex);

                            // сдвигаем конец влево, пока данные слева не меньше
                            while (endIndex1 > currData && !(dataPts.scaledData[endIndex1 - 1] < dataPts.scaledData[endIndex1]))
                                --endIndex1;

                            DEBUGPRINT(debugFlag, "1.1 after correcting the end to the left eventEndIndex=%d\n", endIndex1);

                            // сдвигаем конец вправо в пределах периода шума, пока данные растут
                            int endIndex2 = endIndex1;

                            // Moves the end right by at most maxNoisePeriod points while each
                            // point is higher than the current end, stopping at the first one that
                            // is not.
                            for (int tmpIndex1 = endIndex1 + 1; tmpIndex1 <= endIndex1 + roughNoiseValues.maxNoisePeriod && dataPts.scaledData[tmpIndex1] > dataPts.scaledData[endIndex2]; ++tmpIndex1)
                                endIndex2 = tmpIndex1;

                            DEBUGPRINT(debugFlag, "1.2 after correcting the end according to noise period eventEndIndex=%d\n", endIndex2);

                            DEBUGPRINT(debugFlag, "Maximize attCoeff... from index=%d\n", minDeltaIndex);

                            // Float.MIN_VALUE is the smallest positive float, so the first
                            // positive slope gives a huge ratio and is always taken. After that,
                            // minDeltaIndex moves only to a 3-point window at least 10% steeper
                            // than the best so far.
                            float maxAttCoeff = Float.MIN_VALUE;

                            for (int i = minDeltaIndex; i < endIndex2; ++i) {

                                float delta = dataPts.scaledData[i + 1] - dataPts.scaledData[i];

                                // A drop of more than twice the average noise amplitude, or a
                                // slope no steeper than the left slope, stops the search.
                                if (delta < -2 * roughNoiseValues.averNoiseAmpl) {
                                    DEBUGPRINT(debugFlag, "loss2p[%d-%d] = %f, ... break!\n", i, i + 1, delta);
                                    break;
                                }

                                float tmpAttCoeff = (float) getLSAAttenuationCoefficient(i, Math.min(i + 3, endIndex2));

                                if (tmpAttCoeff <= leftAttKoeff) {
                                    DEBUGPRINT(debugFlag, "tmpAttCoeff[%d-%d]=%f<%f=leftAttCoeff, ... break!\n", i, endIndex2, tmpAttCoeff, leftAttKoeff);
                                    break;
                                }

                                if (tmpAttCoeff / maxAttCoeff > 1.1f) {
                                    minDeltaIndex = i;
                                    maxAttCoeff = tmpAttCoeff;
                                }
                            }

                            DEBUGPRINT(debugFlag, "after maximize attCoeff: eventBeginIndex = %d\n", minDeltaIndex);

                            // search for more possible begin in the place near the found

                            int maxDelta = Math.max(2 * roughNoiseValues.averNoisePeriod, minPulseWidthDataPoints1);

                            // Falls back from the average to the maximum noise period. A nonzero
                            // value is raised to at least 3, and zero turns off the noise tail
                            // check.
                            int correctingPeriod = 0 != roughNoiseValues.averNoisePeriod ? roughNoiseValues.averNoisePeriod : roughNoiseValues.maxNoisePeriod;

                            if (0 != correctingPeriod && correctingPeriod < 3)
                                correctingPeriod = 3;

                            int eventBeginIndex = minDeltaIndex;

                            // Walks the begin left from minDeltaIndex towards currData. Each
                            // position fits a line over up to maxDelta points to its left, bounded
                            // by the original gap start rather than the last inserted event.
                            for (int escape111 = 0; eventBeginIndex > beginIndex; --eventBeginIndex) {

                                int minBeginIndex1 = Math.max(eventBeginIndex - maxDelta, eventEndIndex12);

                                LSALineParameters lsaLine1 = getLSALine(minBeginIndex1, eventBeginIndex);

                                float tstLossLSA = lsaLine1.getY(eventBeginIndex) - lsaLine1.getY(minBeginIndex1);

                                float possibleLossLSA = possibleLoss1Sample * (eventBeginIndex - minBeginIndex1);

                                // контроль наличия "хвоста шумов"
                                if (0 != correctingPeriod && tstLossLSA < roughNoiseValues.averNoiseAmpl + possibleLossLSA) {
                                    // The first failing position is remembered. After
                                    // correctingPeriod consecutive failures the begin snaps back
                                    // to it.
                                    if (0 == escape111)
                                        minDeltaIndex = eventBeginIndex;

                                    if (++escape111 >= correctingPeriod) {
                                        DEBUGPRINT(debugFlag, "[%d-%d] long negative period found!\n", minDeltaIndex, eventBeginIndex);
                                        eventBeginIndex = minDeltaIndex;
                                        break;
                                    }
                                } else
                                    escape111 = 0;

                                float tstAttKoeff = tstLossLSA / ((eventBeginIndex - minBeginIndex1) * dDistance);

                                // cond2 holds when the fitted stretch looks like plain fiber:
                                // positive loss below twice the expected loss, and a slope between
                                // half and 1.2 times the left slope.
                                boolean cond2 = (tstLossLSA > 0 && tstLossLSA < 2 * possibleLossLSA) && tstAttKoeff > leftAttKoeff / 2 && tstAttKoeff < 1.2f * leftAttKoeff;

                                float tmpVal0 = dataPts.scaledData[eventBeginIndex] - dataPts.scaledData[eventBeginIndex - 1];
                                float tmpVal1 = dataPts.scaledData[eventBeginIndex - 1] - dataPts.scaledData[eventBeginIndex - 2];

                                DEBUGPRINT(debugFlag, "[%d-%d]tstLoss=%f,2*possibleLoss=%f,tstAttCoeff=%f,leftAttCoeff=%f\n", minBeginIndex1, eventBeginIndex, tstLossLSA, 2 * possibleLossLSA, tstAttKoeff, leftAttKoeff);

                                // The level is never below 0.015, the average sample change or the
                                // average noise amplitude.
                                final float level = Math.max(Math.max(0.015f, roughNoiseValues.averDeltaSample), roughNoiseValues.averNoiseAmpl);

                                DEBUGPRINT(debugFlag, "tmpVal0=%f,tmpVal1=%f,level=%f\n", tmpVal0, tmpVal1, level);

                                if (tmpVal0 < level && tmpVal1 < level && cond2)
                                    break;
                            }

                            DEBUGPRINT(debugFlag, "after go left to min delta: eventBeginIndex = %d\n", eventBeginIndex);

                            {
                                // Example: a minimum width of 4 gives 12 / 5 = 2, a widened width
                                // of 8 gives 4, and a noise period of 2 gives max(3, 4) = 4
                                // points.
                                int allowableMinLen = Math.max(3, Math.max( Math.max(STEP * minPulseWidthDataPoints / 5, minPulseWidthDataPoints1 / 2), roughNoiseValues.minNoisePeriod));
                                int eventLen = endIndex2 - eventBeginIndex;

                                if (eventLen < allowableMinLen) {
                                    DEBUGPRINT(debugFlag, "2. continue! eventLen(%d) < (%d)minPossibleEventLen\n", eventLen, allowableMinLen);
                                    escape = true;
                                }
                            }

                            if (!escape) {

                                // вычисляем значения потерь двумя методами
                                LSALineParameters lsaLine1 = getLSALine(eventBeginIndex, endIndex2);

                                float lossLSA1 = lsaLine1.getY(endIndex2) - lsaLine1.getY(eventBeginIndex);

                                float loss2p = dataPts.scaledData[endIndex2] - dataPts.scaledData[eventBeginIndex];
                                // Both the two-point loss and the fitted loss must reach the
                                // expected fiber loss plus both thresholds. Example: 10 points at
                                // 0.0005, a threshold of 0.005 and a noise amplitude of 0.01 give
                                // 0.02.
                                float conditionDelta = (endIndex2 - eventBeginIndex) * possibleLoss1Sample + minLossThresh + roughNoiseValues.averNoiseAmpl;

                                if (loss2p < conditionDelta || lossLSA1 < conditionDelta) {

                                    DEBUGPRINT(debugFlag, "3. continue! loss2p=%f|lossLSA=%f<%f=criteria(noise.maxDeltaSample=%f,noise.maxNoiseAmpl=%f)\n",
                                            loss2p, lossLSA1, conditionDelta, roughNoiseValues.maxDeltaSample, roughNoiseValues.maxNoiseAmpl);
                                    escape = true;
                                }
                            }

                            if (!escape) {
                                // уровень после начала события (среднее по трем точкам) относительно
                                // среднего уровня шумов до события
                                int maxIndex = Math.min(eventBeginIndex + maxPulseWidthDataPoints1, eventBeginIndex23);

                                for (int tmpj = eventBeginIndex + minPulseWidthDataPoints1; tmpj < maxIndex; ++tmpj) {
                                    float sum = dataPts.scaledData[tmpj];
                                    int count = 1;

                                    if (tmpj + 1 < eventBeginIndex23) {
                                        sum += dataPts.scaledData[tmpj + 1];
                                        ++count;
                                    }

                                    if (tmpj + 2 < eventBeginIndex23) {
                                        sum += dataPts.scaledData[tmpj + 2];
                                        ++count;
                                    }

                                    float loss2p = sum / count - roughNoiseValues.averData;
                                    float conditionLoss = (tmpj - eventBeginIndex) * possibleLoss1Sample;

                                    if (loss2p < conditionLoss) {
                                        DEBUGPRINT(debugFlag, "4. continue! [%d-%d]loss2p(%f) < (%f)possibleLoss\n", eventBeginIndex, tmpj, loss2p, conditionLoss);
                                        escape = true;
                                        break;
                                    }
                                }
                            }

                            if (!escape) {
                                // потери внутри события должны монотонно нарастать
                                for (int tmpj = eventBeginIndex + 1; tmpj <= endIndex2; ++tmpj) {
                                    float loss2p = dataPts.scaledData[tmpj] - dataPts.scaledData[eventBeginIndex];

                                    if (loss2p <= 0) {
                                        DEBUGPRINT(debugFlag, "5. continue! [%d-%d]loss2p(%f) <= 0\n", eventBeginIndex, tmpj, loss2p);
                                        escape = true;
                                        break;
                                    }

                                    float conditionLoss = (tmpj - eventBeginIndex) * possibleLoss1Sample - roughNoiseValues.averNoiseAmpl;

                                    if (loss2p < conditionLoss) {
                                        DEBUGPRINT(debugFlag, "6. continue! [%d-%d]loss2p(%f) < %f\n", eventBeginIndex, tmpj, loss2p, conditionLoss);
                                        escape = true;
                                        break;
                                    }
                                }
                            }

                            if (!escape && 0 != roughNoiseValues.averNoisePeriod) {
                                int maxIndex = Math.min(roughNoiseValues.maxNoisePeriod + endIndex2, eventBeginIndex23);
                                // Shape test. Near the begin, a rise more than twice the remaining
                                // rise rejects the event. Near the end, a rise less than half the
                                // remaining rise rejects it. Example: begin 100, end 120, min
                                // width 4 give halfLen 4, testing points below 104 and above 116.
                                int halfLen = Math.min((endIndex2 + eventBeginIndex) / 2 - eventBeginIndex, minPulseWidthDataPoints);

                                for (int tmpj = Math.max(eventBeginIndex - roughNoiseValues.maxNoisePeriod, eventEndIndex12); tmpj < maxIndex; ++tmpj) {
                                    if (tmpj < eventBeginIndex + halfLen) {
                                        // 1 я "половина шума" или вне события

                                        float cmpVal1 = dataPts.scaledData[tmpj] - dataPts.scaledData[eventBeginIndex];
                                        float cmpVal2 = (dataPts.scaledData[endIndex2] - dataPts.scaledData[tmpj]) * 2;

                                        if (cmpVal1 > cmpVal2) {
                                            DEBUGPRINT(debugFlag, "7. continue! cmpVal1[%d-%d]=%f>%f=cmpVal2[%d-%d]\n", eventBeginIndex, tmpj, cmpVal1, cmpVal2, tmpj, endIndex2);
                                            escape = true;
                                            break;
                                        }
                                    } else if (tmpj > endIndex2 - halfLen) {
                                        // 2 я "половина шума"

                                        float cmpVal1 = dataPts.scaledData[tmpj] - dataPts.scaledData[eventBeginIndex];
                                        float cmpVal2 = (dataPts.scaledData[endIndex2] - dataPts.scaledData[tmpj]) / 2;

                                        if (cmpVal1 < cmpVal2) {
                                            DEBUGPRINT(debugFlag, "8. continue! cmpVal1[%d-%d]=%f<%f=cmpVal2[%d-%d]\n", eventBeginIndex, tmpj, cmpVal1, cmpVal2, tmpj, endIndex2);
                                            escape = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Inserted as a non-reflective event with zero reflectance, and its
                            // loss is the two-point rise. The scan resumes at its end.
                            if (!escape) {
                                // это реально найденное событие

                                RoughKeyEventsItem currentEvent = spareEvent;

                                currentEvent.eventBeginDataIndex = eventBeginIndex;
                                currentEvent.eventEndDataIndex = endIndex2;
                                currentEvent.isEndOfFiber = false;
                                currentEvent.reflectance = 0;

                                currentEvent.eventLoss = (dataPts.scaledData[endIndex2] - dataPts.scaledData[eventBeginIndex]);

                                nonReflectEvents.insertEvent(currentEvent);

                                DEBUGPRINT(debugFlag, "inserted NONREF loss event from %d to %d\n", eventBeginIndex, endIndex2);

                                // продолжаем поиск за вставленным событием
                                eventEndIndex1 = currentEvent.eventEndDataIndex;
                                currData = currentEvent.eventEndDataIndex;
                            } else
                                currData++;

                            continue;
                        }
                    }

                    // Gain branch. The first sample must change by less than a fifth of the
                    // expected loss, and both the step change and the fitted change must be below
                    // the expected loss minus minLossThresh.
                    if (tstBeforeLoss < possibleLoss1Sample / 5) {

                        // событие усиления сигнала
                        if ((tstLoss < possibleLoss - minLossThresh) &&
                                (lossLSA < possibleLoss - minLossThresh)) {

                            DEBUGPRINT(debugFlag, "[%d-%d] gain? %f\n", currData, currData + stepSize, tstLoss);

                            int tmpIndex = Math.max(currData - maxPulseWidthDataPoints, eventEndIndex1);

                            if (currData - tmpIndex < minPulseWidthDataPoints)
                                tmpIndex = Math.max(currData - minPulseWidthDataPoints, positiveDistanceIndex);

                            int end = Math.min(currData, tmpIndex + maxPulseWidthDataPoints);

                            Noise roughNoiseValues = new Noise();
                            roughNoiseValues.recalcNoiseValues(tmpIndex, end);

                            DEBUGPRINT(debugFlag, "[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f\n", tmpIndex, end,
                                    roughNoiseValues.maxNoisePeriod, roughNoiseValues.minNoisePeriod, roughNoiseValues.averNoisePeriod, roughNoiseValues.minNoiseAmpl, roughNoiseValues.averNoiseAmpl, roughNoiseValues.maxNoiseAmpl, roughNoiseValues.averData);

                            boolean escape = false;

                            {

                                int margin1 = 2;
                                margin1 = Math.max(margin1, minPulseWidthDataPoints);

                                // Each point in the margin must fall more than minNoiseAmpl /
                                // minNoisePeriod below currData. When either statistic is not
                                // positive the bar is 0, so any point that does not fall rejects
                                // the candidate. The loop never passes the end of the data.
                                for (int i = currData + 1; i < Math.min(currData + margin1, dataPts.scaledData.length); ++i) {
                                    float loss2p = dataPts.scaledData[i] - dataPts.scaledData[currData];
                                    float cmpVal = (roughNoiseValues.minNoiseAmpl > 0 && roughNoiseValues.minNoisePeriod > 0)
                                            ? roughNoiseValues.minNoiseAmpl / roughNoiseValues.minNoisePeriod : 0;

                                    if (loss2p > -cmpVal) {

                                        DEBUGPRINT(debugFlag, "[%d - %d], 0. continue!: loss2p=%f>%f=-cmpVal\n", currData, i, loss2p, -cmpVal);

                                        escape = true;
                                        break;

                                    }
                                }

                                if (escape) {
                                    currData++;
                                    continue;
                                }

                            }

                            int minPulseWidthDataPoints1 = minPulseWidthDataPoints;

                            if (minPulseWidthDataPoints1 < roughNoiseValues.averNoisePeriod)
                                minPulseWidthDataPoints1 = roughNoiseValues.averNoisePeriod;

                            int maxPulseWidthDataPoints1 = maxPulseWidthDataPoints;

                            if (maxPulseWidthDataPoints1 < roughNoiseValues.averNoisePeriod)
                                maxPulseWidthDataPoints1 = roughNoiseValues.averNoisePeriod;

                            DEBUGPRINT(debugFlag, "After noise correcting: minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n", minPulseWidthDataPoints1, maxPulseWidthDataPoints1);

                            // Unlike the loss branch, this is always 10 times the average period,
                            // with no switch at 5. Example: a period of 6 gives 60.
                            int newResolution = Math.max(minPulseWidthDataPoints1, 10 * roughNoiseValues.averNoisePeriod);

                            int tstIndex = currData - newResolution;

                            tstIndex = Math.min(tstIndex, eventEndIndex1);

                            if (tstIndex < positiveDistanceIndex)
                                tstIndex = positiveDistanceIndex;

                            float leftAttKoeff = (float) getLSAAttenuationCoefficient(tstIndex, currData);

                            int beginIndex = currData;
                            int endIndex = Math.min(currData + newResolution, eventBeginIndex2);

                            final float possibleLossRes = possibleLoss1Sample * (endIndex - beginIndex);

                            float minDelta = dataPts.scaledData[endIndex] - dataPts.scaledData[beginIndex];

                            // длина участка роста, после которого считаем, что событие кончилось
                            int positiveCriteria = roughNoiseValues.minNoisePeriod;
                            // Falls back from the minimum to the average to the maximum noise
                            // period. A nonzero value is at least 2, and zero turns off the run
                            // test.
                            if (0 == positiveCriteria)
                                positiveCriteria = roughNoiseValues.averNoisePeriod;
                            if (0 == positiveCriteria)
                                positiveCriteria = roughNoiseValues.maxNoisePeriod;

                            if (0 != positiveCriteria && positiveCriteria < 2)
                                positiveCriteria = 2;

                            int endIndex1 = beginIndex;
                            int previousIndex = beginIndex;
                            int minDeltaIndex = beginIndex;

                            for (int escape2 = 0; endIndex <= eventBeginIndex23;) {

                                if (0 == escape2)
                                    previousIndex = endIndex1 - 1;

                                float beforeDelta = dataPts.scaledData[endIndex1] - dataPts.scaledData[previousIndex];

                                if (0 != positiveCriteria && beforeDelta >= 0 ) {

                                    if (++escape2 >= positiveCriteria) {
                                            DEBUGPRINT(debugFlag, "[%d-%d] found long positive while finding end of event!\n", previousIndex, endIndex1);
                                            endIndex1 = previousIndex;
                                            break;
                                    }

                                } else
                                    escape2 = 0;


                                float tmpAttCoeff = (float) getLSAAttenuationCoefficient(endIndex1, endIndex);

                                DEBUGPRINT(debugFlag, "[%d-%d] tmpAttCoeff = %f ? %f = leftAttCoeff\n", endIndex1, endIndex, tmpAttCoeff, leftAttKoeff);


                                float tstBeforeLoss1 = dataPts.scaledData[endIndex1 + 1] - dataPts.scaledData[endIndex1];

                                // The end is found when the slope is back within a factor of 2 of
                                // the left slope and the next sample rises by at least the
                                // expected loss per sample.
                                if ((tmpAttCoeff < 2 * leftAttKoeff && tmpAttCoeff > leftAttKoeff / 2 && tstBeforeLoss1 >= possibleLoss1Sample)) {
                                    DEBUGPRINT(debugFlag, "%d-%d:tmpAttCoeff condition!\n", endIndex1, endIndex);
                                    break;
                                }

                                LSALineParameters lsaLine1 = getLSALine(endIndex1, endIndex);

                                float tstLoss1 = lsaLine1.getY(endIndex) - lsaLine1.getY(endIndex1);

                                if ( (tstLoss1 < 2 * possibleLossRes && tstLoss1 > possibleLossRes / 2) && tstBeforeLoss1 >= possibleLoss1Sample) {
                                    DEBUGPRINT(debugFlag, "%d-%d:tstLoss(%f) condition! possibleLoss(%f)\n", endIndex1, endIndex, tstLoss1, possibleLossRes);
                                    break;
                                }

                                // Keeps the window start with the smallest, most negative, fitted
                                // change. It seeds the begin below.
                                if (minDelta > tstLoss1 ) {
                                    minDelta = tstLoss1;
                                    minDeltaIndex = endIndex1;
                                }

                                // An escape here still passes through the end and begin
                                // corrections, but every check after them is skipped.
                                if (endIndex1 - currData > 3 * maxPulseWidthDataPoints1 ) {
                                    DEBUGPRINT(debugFlag, "1. continue! too long gain [%d-%d]\n", currData, endIndex1);
                                    escape = true;
                                    break;
                                }

                                endIndex++;
                                endIndex1++;
                            } // ищем конец gain события


                            DEBUGPRINT(debugFlag, "1. eventEndIndex=%d, minDeltaIndex=%d\n", endIndex1, minDeltaIndex);

                            int endIndex2 = endIndex1;

                            // post fix of endIndex2 according to noise determined before
                            {
                                // Unlike the loss branch, this moves the end to any lower point
                                // within maxNoisePeriod rather than stopping at the first higher
                                // one. It is capped at the last data index.
                                int MAX_INDEX = Math.min(endIndex2 + roughNoiseValues.maxNoisePeriod, dataPts.scaledData.length - 1);


                                for ( int i = endIndex2 + 1; i <= MAX_INDEX; ++i)
                                    if (dataPts.scaledData[i] < dataPts.scaledData[endIndex2 ])
                                        endIndex2 = i;

                            }

                            DEBUGPRINT(debugFlag, "1.1 after correcting the end according to noise period eventEndIndex=%d\n", endIndex2);

                            {
                                DEBUGPRINT(debugFlag, "Minimize attCoeff...\n");
                                // The begin moves to the start of the window reaching endIndex2
                                // with the smallest fitted slope. The first rising sample stops
                                // this.
                                float minAttCoeff = Float.MAX_VALUE;

                                for (int i = minDeltaIndex; i < endIndex2; ++i) {

                                    float delta = dataPts.scaledData[i + 1] - dataPts.scaledData[i];

                                    if (delta > 0) {
                                        DEBUGPRINT(debugFlag, "loss2p[%d-%d] = %f, ... break!\n", i, i + 1, delta);
                                        break;
                                    }

                                    float tmpAttCoeff = (float) getLSAAttenuationCoefficient(i, endIndex2);

                                    if (minAttCoeff > tmpAttCoeff) {
                                        minAttCoeff = tmpAttCoeff;
                                        minDeltaIndex = i;
                                    }
                                }
                            }

                            DEBUGPRINT(debugFlag, "after minimize attCoeff: eventBeginIndex = %d\n", minDeltaIndex);

                            // идем влево, пока перепады не станут меньше средних
                            int eventBeginIndex = minDeltaIndex;

                            for (; eventBeginIndex > beginIndex; --eventBeginIndex) {

                                float tstBeforeLoss1 = dataPts.scaledData[eventBeginIndex - 1] - dataPts.scaledData[eventBeginIndex];
                                float tstBeforeLoss2 =  dataPts.scaledData[eventBeginIndex - 2] - dataPts.scaledData[eventBeginIndex - 1];

                                // Stops when the drop into the begin is at most min(0.001,
                                // averDeltaSample) and the drop before it is below
                                // averDeltaSample.
                                if (Math.min(0.001, roughNoiseValues.averDeltaSample) >= tstBeforeLoss1 &&
                                        tstBeforeLoss2 < roughNoiseValues.averDeltaSample)
                                   break;
                            }

                            DEBUGPRINT(debugFlag, "after go left to min delta: eventBeginIndex = %d\n", eventBeginIndex);

                            if (!escape) {
                                int allowableMinLen = Math.max(3, Math.max(Math.max(minPulseWidthDataPoints / 2, minPulseWidthDataPoints1 / 2), roughNoiseValues.minNoisePeriod));
                                int eventLen = endIndex2 - eventBeginIndex;
                                if (eventLen < allowableMinLen) {
                                    DEBUGPRINT(debugFlag, "2. continue! eventLen(%d) < (%d)minPossibleEventLen\n", eventLen, allowableMinLen);
                                    escape = true;
                                }
                            }

                            if (!escape) {
                                LSALineParameters lsaLine1 = getLSALine(eventBeginIndex, endIndex2);

                                float lossLSA1 = lsaLine1.getY(endIndex2) - lsaLine1.getY(eventBeginIndex);

                                float loss2p = dataPts.scaledData[endIndex2] - dataPts.scaledData[eventBeginIndex];
                                // Example: 10 points at 0.0005, a threshold of 0.005 and a noise
                                // amplitude of 0.01 give -0.01. Both the fitted and the two-point
                                // change must fall below it.
                                float conditionLoss = possibleLoss1Sample * (endIndex2 - eventBeginIndex) - minLossThresh - roughNoiseValues.averNoiseAmpl;

                                if ( (lossLSA1 > conditionLoss) | (loss2p > conditionLoss) ) {

                                    DEBUGPRINT(debugFlag, "3. continue! loss2p=%f|conditionLoss=%f > %f=conditionLoss\n", loss2p, conditionLoss, conditionLoss);

                                    escape = true;

                                }
                            }

                            if (!escape) {

                                // Checks from the begin to the later of the end and begin plus the
                                // widened maximum width, never reaching the next event's first
                                // point.
                                int eventLenThatIsAllowable = Math.min(Math.max(endIndex2, eventBeginIndex + maxPulseWidthDataPoints1), eventBeginIndex23 - 1);

                                for (int j = eventBeginIndex; j <= eventLenThatIsAllowable; ++j) {
                                    // проверка на вспышку
                                    if (Math.abs(dataPts.scaledData[j] - exactMinData) < possibleDeltaDBForCrackDetermination) {
                                        DEBUGPRINT(debugFlag, "4. continue! %d - охрененный всплеск вау!!!\n", j);
                                        escape = true;
                                        break;
                                    }

                                    if (Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleDeltaDBForCrackDetermination) {
                                        DEBUGPRINT(debugFlag, "5. continue! %d - охрененный антивсплеск вау!!!\n", j);
                                        escape = true;
                                        break;
                                    }


                                    // Past the minimum width, a level above the pre-event mean by
                                    // more than the expected loss plus minNoiseAmpl rejects the
                                    // event.
                                    if (j >= eventBeginIndex + minPulseWidthDataPoints1 ) {

                                        float tmpLossThresh = dataPts.scaledData[j] - roughNoiseValues.averData;

                                        float conditionLoss = (j - eventBeginIndex) * possibleLoss1Sample + roughNoiseValues.minNoiseAmpl;

                                        if (tmpLossThresh > conditionLoss) {
                                            DEBUGPRINT(debugFlag, "6. continue! [%d-%d]loss2p(%f) > (%f)conditionLoss\n", eventBeginIndex, j, tmpLossThresh, conditionLoss);
                                            escape = true;
                                            break;
                                        }

                                    }

                                    // Any point whose change from the begin reaches the expected
                                    // fiber loss rejects the event, so a gain must stay below the
                                    // fiber slope.
                                    if (eventBeginIndex < j && dataPts.scaledData[j] - dataPts.scaledData[eventBeginIndex] >= possibleLoss1Sample * (j - eventBeginIndex)
                                            // дополнительный контроль по исходным данным
                                            ) {
                                        DEBUGPRINT(debugFlag, "7. continue! [%d-%d]loss2p(%f) >= %f\n", eventBeginIndex, j, dataPts.scaledData[j] - dataPts.scaledData[eventBeginIndex], possibleLoss1Sample * (j - eventBeginIndex));
                                        escape = true;
                                        break;
                                    }

                                    // The same shape test as for losses, mirrored for falling
                                    // data.
                                    if (0 != roughNoiseValues.averNoisePeriod) {
                                        if (j < (endIndex2 + eventBeginIndex) / 2) {
                                            // 1 я "половина шума" или вне события

                                            float cmpVal1 = dataPts.scaledData[eventBeginIndex] - dataPts.scaledData[j];
                                            float cmpVal2 = 2 * (dataPts.scaledData[j] - dataPts.scaledData[endIndex2]);

                                            if (cmpVal1 > cmpVal2) {
                                                DEBUGPRINT(debugFlag, "8. continue! cmpVal1[%d-%d]=%f>%f=cmpVal2[%d-%d]\n", eventBeginIndex, j, cmpVal1, cmpVal2, j, endIndex2);
                                                escape = true;
                                                break;
                                            }

                                        } else if (j < endIndex2 + roughNoiseValues.maxNoisePeriod) {
                                            // 2 я "половина шума"

                                            float cmpVal1 = dataPts.scaledData[eventBeginIndex] - dataPts.scaledData[j];
                                            float cmpVal2 = (dataPts.scaledData[j] - dataPts.scaledData[endIndex2])/ 2 ;

                                            if (cmpVal1 < cmpVal2) {
                                                DEBUGPRINT(debugFlag, "9. continue! cmpVal1[%d-%d]=%f<%f=cmpVal2[%d-%d]\n", eventBeginIndex, j, cmpVal1, cmpVal2, j, endIndex2);
                                                escape = true;
                                                break;
                                            }
                                        }

                                    }
                                }
                            }

                            // Inserted like a loss event, with a negative two-point loss. The scan
                            // resumes at its end.
                            if (!escape) {
                                // это реально найденное событие

                                RoughKeyEventsItem currentEvent = spareEvent;

                                currentEvent.eventBeginDataIndex = eventBeginIndex;
                                currentEvent.eventEndDataIndex = endIndex2;
                                currentEvent.isEndOfFiber = false;
                                currentEvent.reflectance = 0;

                                currentEvent.eventLoss = (dataPts.scaledData[endIndex2] - dataPts.scaledData[eventBeginIndex]);

                                nonReflectEvents.insertEvent(currentEvent);

                                DEBUGPRINT(debugFlag, "inserted NONREF gain event from %d to %d\n", eventBeginIndex, endIndex2);

                                // продолжаем поиск за вставленным событием
                                eventEndIndex1 = currentEvent.eventEndDataIndex;
                                currData = currentEvent.eventEndDataIndex;
                            } else
                                currData++;

                            continue;
                        }
                    }

                    // стандартная ситуация
                    ++currData;

                }

            }
        }

        DEBUGPRINT("<<<<<<<<<<<<<<<<<<<<<<<<< non reflected loss search elapsed %d ns\n", System.nanoTime() - startTime);

        return nonReflectEvents;
    }


}
