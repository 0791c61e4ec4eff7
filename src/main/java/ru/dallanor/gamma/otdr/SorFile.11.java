package ru.dallanor.gamma.otdr;

public class SorFile {
    public int positiveDistanceIndex;

    public GenParams genParams;
    public FxdParams fxdParams;
    public DataPts dataPts;

    public LSALineParameters[] lsaLine; // координаты описывающей прямой рефлектограммы
    // при линейной аппроксимации метлом МНК.
    public float exactMinData, exactMaxData; // нижняя и верхняя граница
    // определения зоны возможности обнаружения вХварийных всплесков

////////////////////////////////////////////////////////////////
    private RoughKeyEvents findNonReflectGainEvents(RoughKeyEvents roughKeyEvents,
                                                    float minSplice_dB) {
        // Copies every input event into the result, then scans each gap between consecutive events
        // for a non-reflective stretch where the trace drops less than fiber attenuation predicts,
        // and inserts each one found as a gain event. With fewer than two input events no gap is
        // scanned and the copy is returned unchanged.
        long t0 = System.nanoTime();

        int minPulseWidthDataPoints;
        int maxPulseWidthDataPoints;

        RoughKeyEventsItem gainEvent = new RoughKeyEventsItem();
        RoughKeyEvents result = new RoughKeyEvents();

        for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; ++i) {
            result.insertEvent(roughKeyEvents.events[i]);
        }

        minPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
        maxPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
        if (minPulseWidthDataPoints < 1) minPulseWidthDataPoints = 1;
        if (maxPulseWidthDataPoints < 3) minPulseWidthDataPoints = 3;
        DEBUGPRINT("minPulseWidthDataPoints0 = %d, maxPulseWidthDataPoints0 = %d\n", minPulseWidthDataPoints, maxPulseWidthDataPoints);

        float nomAtKf_dBKm = getNominalAttKoeff_dBPerKm();

        // Length of one sample in km. Multiplied by the nominal dB/km it gives the expected loss
        // per sample, e.g. 0.22 dB/km * 0.002 km = 0.00044 dB.
        float s = (float) (recalcDistance(positiveDistanceIndex, positiveDistanceIndex + 1)); //  в км

        // Half the splice threshold, capped at 0.01 dB. A zero threshold counts as 0.01, so it
        // gives 0.005; 0.05 gives 0.01.
        float minLT = Math.min((0.f == minSplice_dB ? 0.01f : minSplice_dB) / 2.f, 0.01f);
        float possibleLoss1Sample = nomAtKf_dBKm * s * 1.f;

        float possibleGain = calcPossibleDeltaDBForCrackDetermination();

        // Starts at 1 because each pass looks at the gap between event kEvNo-1 and event kEvNo.
        for (int kEvNo = 1; kEvNo < roughKeyEvents.numberOfKeyEvents; ++kEvNo) {
            int eventBeginIndex;

            // границы интересующей зоны
            int leftBoundary = roughKeyEvents.events[kEvNo - 1].eventEndDataIndex;
            int rightBoundary = roughKeyEvents.events[kEvNo].eventBeginDataIndex;

            int abonentLeftBoundary = roughKeyEvents.events[kEvNo - 1].eventEndDataIndex;
            int abonentRightBoundary = roughKeyEvents.events[kEvNo].eventBeginDataIndex;
            int leftEventPadding = 0, rightEventPadding;

            // дополнительный код для корректирования границ интервала(тут идет предварительное определения
            // размеров зоны левого и правого свариваемых абонентов).
            if ((rightEventPadding = minPulseWidthDataPoints / 2) < 1)
                rightEventPadding = 1;
            // Starts the scan half a minimum pulse width, and at least one sample, past the end of
            // the previous event.
            abonentLeftBoundary += rightEventPadding;
            // конец дополнительного кода
            boolean eventWidthCondition1;
            // Воронки первого рода

            // i0 продвигается вручную: после вставленного события поиск продолжается с его конца
            for (int i0 = abonentLeftBoundary; i0 < abonentRightBoundary; ) {
                boolean needContinue = false;
                int maxPossibleEventLen;
                // A window is never shorter than 3 samples. It is widened to half the maximum
                // pulse width, then cut so it does not run past the next event.
                int minPossibleEventLen = maxPossibleEventLen = Math.max(minPulseWidthDataPoints, 3);

                maxPossibleEventLen = Math.max(maxPulseWidthDataPoints / 2, minPossibleEventLen);
                if (i0 + maxPossibleEventLen > abonentRightBoundary)
                    maxPossibleEventLen = abonentRightBoundary - i0;
                float possibleLoss = maxPossibleEventLen * possibleLoss1Sample;

                float loss2p = dataPts.scaledData[1 + i0] - dataPts.scaledData[i0];
                float tstLoss = dataPts.scaledData[i0 + maxPossibleEventLen] - dataPts.scaledData[i0];
                // Debug gate, true only when i0 equals -1; it switches tracing on for a single
                // index.
                eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                DEBUGPRINT(eventWidthCondition1, "[%d] tstLoss=%f, possibleLoss = %f, minLT = %f, possibleLoss1Sample = %f\n",
                        i0, tstLoss, possibleLoss, minLT, possibleLoss1Sample);

                // A window becomes a candidate when its first step rises less than a fifth of the
                // per-sample loss and its total loss falls short of the expected attenuation by
                // more than minLT.
                if (loss2p < possibleLoss1Sample / 5.f && tstLoss < possibleLoss - minLT) {
                    eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                    DEBUGPRINT(eventWidthCondition1, "[%d-%d] gain? %f\n", i0, i0 + maxPossibleEventLen, tstLoss);

                    // Tестим на наличие локальных максимумов
                    eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                    int i1;
                    // Rejects the window when any inner sample sits 0.009 or more below the
                    // window's end sample.
                    for (i1 = i0 + 1; i1 < i0 + maxPossibleEventLen; ++i1) {
                        float loss2p1 = dataPts.scaledData[i0 + maxPossibleEventLen] - dataPts.scaledData[i1];
                        if (loss2p1 >= 0.009) {
                            eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                            DEBUGPRINT(eventWidthCondition1, "[%d - %d], %d. continue!: loss2p=%f\n", i1, i0 + maxPossibleEventLen, 0, loss2p1);
                            needContinue = true;
                            break;
                        }
                    }
                    // Tест окончен
                    if (!needContinue) {
                        // Считаем шум
                        int minIndex = Math.max(i0 - maxPulseWidthDataPoints, leftBoundary);
                        if (i0 - minIndex < minPulseWidthDataPoints)
                            minIndex = Math.max(i0 - minPulseWidthDataPoints, positiveDistanceIndex);

                        int maxIndex = Math.min(i0, minIndex + maxPulseWidthDataPoints);
                        Noise noise = new Noise();
                        noise.recalcNoiseValues(minIndex, maxIndex);
                        eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                        DEBUGPRINT(eventWidthCondition1, "[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f\n",
                                minIndex, maxIndex, noise.maxNoisePeriod, noise.minNoisePeriod, noise.averNoisePeriod, noise.minNoiseAmpl,
                                noise.averNoiseAmpl, noise.maxNoiseAmpl, noise.averData);
                        //
                        // Собственно поиск неотражательной воронки
                        int minPossibleEventLen1 = 0 == noise.averNoisePeriod ? minPulseWidthDataPoints :
                                Math.max(minPulseWidthDataPoints, noise.averNoisePeriod);
                        int maxPossibleEventLen1 = 0 == noise.averNoisePeriod ? maxPulseWidthDataPoints :
                                Math.max(maxPulseWidthDataPoints, noise.averNoisePeriod);
                        eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                        DEBUGPRINT(eventWidthCondition1, "After noise correcting: minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n",
                                minPossibleEventLen1, maxPossibleEventLen1);

                        // ищем границы в точках заведомо не слившихся с другой воронкой
                        leftEventPadding = Math.max(minPossibleEventLen1, 10 * noise.averNoisePeriod);
                        eventBeginIndex = Math.min(i0 - leftEventPadding, leftBoundary);
                        if (eventBeginIndex < positiveDistanceIndex) {
                            eventBeginIndex = positiveDistanceIndex;
                        }
                        // linear approximation
                        float AtKf = (float) getLSAAttenuationCoefficient(eventBeginIndex, i0);

                        // Ищем правую границу аналогично
                        int firstEndCandidate = Math.min(i0 + leftEventPadding, abonentRightBoundary);
                        // possibleLoss is fixed here from the first end candidate and stays the
                        // same through the end search.
                        possibleLoss = (firstEndCandidate - i0) * possibleLoss1Sample;

                        loss2p = dataPts.scaledData[firstEndCandidate] - dataPts.scaledData[i0];
                        float minTestLoss2p = loss2p;

                        // выбираем правую границу эвента вернее - ищем
                        int eventEndIndex = i0;
                        int eventBeginIndex1 = i0;
                        // eventEndIndex advances from i0 one step per pass while i3 runs from
                        // firstEndCandidate. The search stops when the fitted slope is within a
                        // factor of 2 of the left slope, or the fitted loss is within a factor of
                        // 2 of possibleLoss, and in either case the next step is at least a normal
                        // one-sample loss.
                        for (int i3 = firstEndCandidate; i3 <= abonentRightBoundary; ++i3) {
                            float atKf = (float) getLSAAttenuationCoefficient(eventEndIndex, i3);

                            eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                            DEBUGPRINT(eventWidthCondition1, "[%d-%d] tmpAttCoeff = %f ? %f = leftAttCoeff\n",
                                    eventEndIndex, i3, atKf, AtKf);
                            float loss2p1 = dataPts.scaledData[eventEndIndex + 1] - dataPts.scaledData[eventEndIndex];
                            if (atKf < 2 * AtKf && atKf > AtKf / 2 && loss2p1 >= possibleLoss1Sample) { // нашли предел
                                eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                DEBUGPRINT(eventWidthCondition1, "%d-%d:tmpAttCoeff condition!\n",
                                        eventEndIndex, i3);
                                break;
                            }

                            // linear approximation
                            LSALineParameters lsaLine = getLSALine(eventEndIndex, i3);
                            tstLoss = lsaLine.getY(i3) - lsaLine.getY(eventEndIndex);
                            if (tstLoss < 2 * possibleLoss && tstLoss > possibleLoss / 2 && loss2p1 >= possibleLoss1Sample) { // нашли предел
                                eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                DEBUGPRINT(eventWidthCondition1, "%d-%d:tstLoss(%f) condition! possibleLoss(%f)\n",
                                        eventEndIndex, i3, tstLoss, possibleLoss);
                                break;
                            }

                            // Remembers the position where the fitted loss was smallest as the
                            // starting candidate.
                            if (minTestLoss2p > tstLoss) {
                                minTestLoss2p = tstLoss;
                                eventBeginIndex1 = eventEndIndex;
                            }

                            // Условие останова по длинне зоны поиска
                            if (eventEndIndex - i0 > 10 * minPossibleEventLen1) {
                                eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                DEBUGPRINT(eventWidthCondition1, "1. continue! too long gain [%d-%d]\n", i0, eventEndIndex);
                                needContinue = true;
                                break;
                            }
                            ++eventEndIndex;
                        }

                        eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                        DEBUGPRINT(eventWidthCondition1, "1. eventEndIndex=%d, minDeltaIndex=%d\n", eventEndIndex, eventBeginIndex1);

                        eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                        DEBUGPRINT(eventWidthCondition1, "Minimize attCoeff...\n");
                        float minTmpAtKf = Float.MAX_VALUE;
                        int tmpEventBeginIndex = eventBeginIndex1;
                        // Moving right only while the trace does not rise, picks the start with
                        // the smallest fitted slope to the end.
                        for (int i5 = tmpEventBeginIndex; i5 < eventEndIndex; ++i5) {
                            float loss2p2 = dataPts.scaledData[i5 + 1] - dataPts.scaledData[i5];
                            if (loss2p2 > 0) {
                                eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                DEBUGPRINT(eventWidthCondition1, "loss2p[%d-%d] = %f, ... break!\n", i5, i5 + 1, loss2p2);
                                break;
                            }

                            // linear approximation
                            float tmpAtKf = (float) getLSAAttenuationCoefficient(i5, eventEndIndex);
                            if (minTmpAtKf > tmpAtKf) {
                                eventBeginIndex1 = i5;
                                minTmpAtKf = tmpAtKf;
                            }
                        }

                        eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                        DEBUGPRINT(eventWidthCondition1, "after minimize attCoeff: eventBeginIndex = %d\n", eventBeginIndex1);

                        // Moves the start back toward i0 while either of the two preceding steps
                        // is at or above the average per-sample noise delta.
                        while (eventBeginIndex1 > i0) {
                            float loss2p2 = dataPts.scaledData[eventBeginIndex1 - 1] - dataPts.scaledData[eventBeginIndex1];
                            float loss2p3 = dataPts.scaledData[eventBeginIndex1 - 2] - dataPts.scaledData[eventBeginIndex1 - 1];
                            if (loss2p2 < noise.averDeltaSample && loss2p3 < noise.averDeltaSample) {
                                break; // в пределах шума, но неясно в каком направлении
                            }
                            --eventBeginIndex1;
                        }

                        eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                        DEBUGPRINT(eventWidthCondition1, "after go left to min delta: eventBeginIndex = %d\n", eventBeginIndex1);

                        if (!needContinue) {
                            // Minimum accepted event length, at least 1 sample. For example, a
                            // minimum pulse of 4 and a noise-corrected length of 7 give max(2, 3)
                            // = 3.
                            int minPossibleEventLen2 = Math.max(1, Math.max(minPulseWidthDataPoints / 2, minPossibleEventLen1 / 2));
                            if (eventEndIndex - eventBeginIndex1 < minPossibleEventLen2) {
                                eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                DEBUGPRINT(eventWidthCondition1, "2. continue! eventLen(%d) < (%d)minPossibleEventLen\n",
                                        eventEndIndex - eventBeginIndex1, minPossibleEventLen2);
                                needContinue = true;
                            }
                        }

                        if (!needContinue) {
                            // Контрольная проверка на анти-конверсный всплеск
                            loss2p = dataPts.scaledData[eventEndIndex] - dataPts.scaledData[eventBeginIndex1];
                            // Увеличим шум на некоторый "аппаратный" показатель
                            float additionalNoise = 0 != noise.averNoisePeriod ?
                                    noise.maxNoiseAmpl : 0;

                            // Expected loss over the event, less minLT, and less the maximum noise
                            // amplitude when a noise period was measured. A real loss above this
                            // is not a gain.
                            float tstLoss1 = (eventEndIndex - eventBeginIndex1) * possibleLoss1Sample - minLT;
                            if (loss2p > (tstLoss1 -= additionalNoise)) {
                                eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                DEBUGPRINT(eventWidthCondition1, "3. continue! loss2p=%f > %f=conditionLoss\n", loss2p, tstLoss1);
                                needContinue = true;
                            }
                        }

                        if (!needContinue) {
                            // Контрольная проверка на физическую неустранимость.
                            int tmpEventEndIndex = Math.min(Math.max(eventEndIndex, eventBeginIndex1 + maxPossibleEventLen1), rightBoundary - 1);
                            for (int i6 = eventBeginIndex1; i6 <= tmpEventEndIndex; i6++) {
                                // A sample within possibleGain of the lower or upper detection
                                // bound rejects the event.
                                if (Math.abs(dataPts.scaledData[i6] - exactMinData) < possibleGain) {
                                    eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                    DEBUGPRINT(eventWidthCondition1, "4. continue! %d - охрененный всплеск вау!!!\n", i6);
                                    needContinue = true;
                                    break;
                                } else if (Math.abs(dataPts.scaledData[i6] - exactMaxData) < possibleGain) {
                                    eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                    DEBUGPRINT(eventWidthCondition1, "5. continue! %d - охрененный антивсплеск вау!!!\n", i6);
                                    needContinue = true;
                                    break;
                                } else if (i6 >= eventBeginIndex1 + minPossibleEventLen1) {
                                    float loss2p4 = dataPts.scaledData[i6] - noise.averData;
                                    float loss2pDefect3 = noise.minNoiseAmpl + (i6 - eventBeginIndex1) * possibleLoss1Sample;
                                    if (loss2p4 > loss2pDefect3) {
                                        eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                        DEBUGPRINT(eventWidthCondition1, "6. continue! [%d-%d]loss2p(%f) > (%f)conditionLoss\n",
                                                eventBeginIndex1, i6, loss2p4, loss2pDefect3);
                                        needContinue = true;
                                        break;
                                    }
                                }

                                // Rejects the event when the change accumulated from the start
                                // reaches the expected attenuation.
                                if (eventBeginIndex1 < i6) {
                                    float loss2pAll = dataPts.scaledData[i6] - dataPts.scaledData[eventBeginIndex1];
                                    float allNoise = (i6 - eventBeginIndex1) * possibleLoss1Sample;
                                    if (loss2pAll >= allNoise) {
                                        eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                                        DEBUGPRINT(eventWidthCondition1, "7. continue! [%d-%d]loss2p(%f) >= %f\n", eventBeginIndex1, i6, loss2pAll, allNoise);
                                        needContinue = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (!needContinue) {
                            // The same gainEvent object is filled for every insertion.
                            gainEvent.eventBeginDataIndex = eventBeginIndex1;
                            gainEvent.eventEndDataIndex = eventEndIndex;
                            gainEvent.isEndOfFiber = false;
                            gainEvent.reflectance = 0;
                            gainEvent.eventLoss = dataPts.scaledData[eventEndIndex] - dataPts.scaledData[eventBeginIndex1];
                            result.insertEvent(gainEvent);
                            eventWidthCondition1 = -1 <= i0 && -1 >= i0;
                            DEBUGPRINT(eventWidthCondition1, "inserted NONREF gain event from %d to %d\n", eventBeginIndex1, eventEndIndex);
                            // The scan resumes at the inserted event's end, and that end becomes
                            // the new left limit for noise windows. The continue skips the ++i0
                            // below.
                            leftBoundary = gainEvent.eventEndDataIndex;
                            i0 = gainEvent.eventEndDataIndex;
                            continue;
                        }
                    }
                }
                ++i0;
            }
        } // for (int kEvNo = 1; kEvNo < roughKeyEvents.numberOfKeyEvents; ++kEvNo)
        DEBUGPRINT("<<<<<<<<<<<<<<<<<<<<<<<<< non reflected gain search elapsed %d ns\n",
                System.nanoTime() - t0);
        return result;
    } // findNonReflectGainEvents()

    /**
     * Straight line y = a*x + b fitted by least squares over a range of sample indices.
     */
    public static class LSALineParameters {
        private float a, b;

        public LSALineParameters(float a, float b) {
            this.a = a;
            this.b = b;
        }

        public LSALineParameters() {
            this(0.f, 0.f);
        }

        float getA() {
            return a;
        }

        float getB() {
            return b;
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
            return a * x + b;
        }
    }

    /**
     * Nominal attenuation in dB/km by wavelength band: below 700 gives 5.0, below 800 gives 1.0,
     * below 900 gives 0.9, below 1400 gives 0.36, otherwise 0.22. For example, 1310 gives 0.36 and
     * 1550 gives 0.22.
     */
    private float getNominalAttKoeff_dBPerKm() {
        return 700 > genParams.nominalWaveLength ? 5.0f :
                (800 > genParams.nominalWaveLength ? 1.0f :
                        (900 > genParams.nominalWaveLength ? 0.9f :
                                (1400 > genParams.nominalWaveLength ? 0.36f : 0.22f)));
    }
} // SorFile.java
