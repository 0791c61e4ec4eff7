package ru.dallanor.gamma.otdr;

public class SorFile {
    public int activeCursor;
    public float exactMaxData;
    public int positiveDistanceIndex;
    public GenParams genParams;
    public FxdParams fxdParams;
    public KeyEvents keyEvents;
    public DataPts dataPts;
    public OTDRCursor cursor[];
    public LSALineParameters lsaLine[];

    // курсоры: 0 - A, 1 - B, 2 - LA, 3 - RB, 4 - центр
    public void arrange5Cursors(int trackFrom, boolean forceCenterLeft) {
        int point2dB;
        int min2DB;
        int min_zero;
        double zero;
        float lowest_minF;
        int max_left;
        int max_right;
        int half_dP;
        int lsa_index;
        double common_noise;
        double b_noise;
        double la_a;
        boolean isReflect;
        boolean is_end_of_fiber;

        min2DB = getIndexAfterPulse(true);
        min_zero = getIndexAfterPulse(false);

        DEBUGPRINT("BEGIN OF \"arrange5Cursors\"\n");
        lowest_minF = (float) Math.log10(1 + Math.pow(10, (fxdParams.backscatterCoefficient / 10.0f + (float) Math.log10(1.0f / fxdParams.pulseWidthsUsed[0]) * 10.0f + -80.0f) / 10.0f)) * 5.0f;
        DEBUGPRINT("lowest_minF = %f dB\n", lowest_minF);

        // Both windows are at least 6 points wide, so half_dP is at least 3 and the index offsets
        // below never reach zero.
        min_zero = Math.max(min_zero, 6);
        min2DB = Math.max(min2DB, 6);
        point2dB = min2DB;

        //минимальное расстояние между центром и плечом
        half_dP = point2dB / 2;

        // zero is the typical loss over one sample spacing. It is the level change that counts as
        // real throughout this method, and computing it needs at least two data points.
        zero = typicalAttenuation(genParams.nominalWaveLength) *
            recalcDistance(dataPts.numberOfDataPoints - 2, dataPts.numberOfDataPoints - 1);

        DEBUGPRINT("wl = %d, zero = %f, resolution(m) = %f, indexAfterPulse = %d, dP = %d, half_dP = %d\n",
            genParams.nominalWaveLength,
            zero,
            1000 * recalcDistance(dataPts.numberOfDataPoints - 2, dataPts.numberOfDataPoints - 1),
            min_zero,
            point2dB,
            half_dP);

        cursor[4].setDataIndex(trackFrom);

        if (forceCenterLeft) {
            //ищем экстремумы производной вокруг центра
            int seek_center = min2DB;
            max_left = Math.max(seek_center, cursor[4].getDataIndex() - seek_center);
            max_right = Math.min(cursor[4].getDataIndex() + seek_center, dataPts.numberOfDataPoints - 1);
            // delta is the slope span: at least 3 points, or a tenth of the window, so
            // seek_center=50 gives 5.
            int delta = Math.max(3, seek_center / 10);
            double scaledZero = typicalAttenuation(genParams.nominalWaveLength) * recalcDistance(max_left, max_left + delta);
            float min_deviation = Float.MAX_VALUE;
            float max_deviation = Float.MIN_VALUE;
            int minimum_index = -1;
            int maximum_index = -1;
            float current_minF;
            float tmp_maxf;
            // The forward scan stops at the first sample within 0.1 of exactMaxData. An extreme is
            // replaced only when it beats the previous one by more than scaledZero, so noise does
            // not move it. Because Float.MIN_VALUE is positive, a maximum is first taken only for
            // a difference above scaledZero.
            for (int i = trackFrom; i < max_right - delta; i++) {

                if (Math.abs(dataPts.scaledData[i] - exactMaxData) < 0.1f) {
                    DEBUGPRINT("bottom detected at %d\n", i);
                    break;
                }

                current_minF = dataPts.scaledData[i + delta] - dataPts.scaledData[i];

                if (min_deviation - current_minF > scaledZero) {
                    min_deviation = current_minF;
                    minimum_index = i;
                }
                if (scaledZero < current_minF - max_deviation) {
                    max_deviation = current_minF;
                    maximum_index = i;
                }

            }
            // A maximum that was never found (-1) falls back to trackFrom. The maximum is then
            // clamped so that i + delta stays inside scaledData.
            maximum_index = Math.max(maximum_index, trackFrom);
            if (maximum_index + delta > (dataPts.numberOfDataPoints - 1)) {
                maximum_index = (dataPts.numberOfDataPoints - 1) - delta;
            }
            // The backward scan runs from the maximum down to max_left and updates on any strict
            // improvement. It keeps the extremes found by the forward scan.
            for (int i = maximum_index; i >= max_left; i--) {
                tmp_maxf = dataPts.scaledData[i + delta] - dataPts.scaledData[i];
                if (min_deviation > tmp_maxf) {
                    minimum_index = i;
                    min_deviation = tmp_maxf;

                }
                if (max_deviation < tmp_maxf) {
                    maximum_index = i;
                    max_deviation = tmp_maxf;
                }
            }
            DEBUGPRINT("[%d-%d] minDerivative[%d]=%f;maxDerivative[%d]=%f,derivativeZero=%f\n",
                max_left, max_right - delta, minimum_index, min_deviation, maximum_index, max_deviation, scaledZero);
            // The center moves to the steepest drop only if that drop lies left of the steepest
            // rise. Otherwise it moves to the rise. If neither was found, the center stays at
            // trackFrom.
            if ((minimum_index >= 0) && (minimum_index < maximum_index)) {
                cursor[4].setDataIndex(minimum_index);
            } else {
                if (maximum_index >= 0) {
                    cursor[4].setDataIndex(maximum_index);
                }
            }

            //теперь определяем максимум и минимум на участке длиной dP с центром в центральном курсоре
            max_left = Math.max(seek_center, cursor[4].getDataIndex() - half_dP);
            max_right = Math.min(cursor[4].getDataIndex() + half_dP, dataPts.numberOfDataPoints - 1);
            DEBUGPRINT("seraching for exremums of loss [%d - %d]\n", max_left, max_right);
            current_minF = dataPts.scaledData[cursor[4].getDataIndex()];
            float last_max_data = current_minF;
            maximum_index = cursor[4].getDataIndex();
            minimum_index = cursor[4].getDataIndex();
            float max_minF = current_minF;

            for (int i = cursor[4].getDataIndex(); i <= max_right; i++) {
                if ((max_minF - dataPts.scaledData[i]) > 0.1f) {
                    max_minF = dataPts.scaledData[i];
                    minimum_index = i; // минимум для маркера
                }
            }
            // max_minF is shared with the forward scan, so a minimum on the left replaces the
            // right one only if it is 0.1 lower. Both scans require a 0.1 step before moving an
            // extreme.
            for (int i = cursor[4].getDataIndex(); i >= max_left; i--) {
                if ((max_minF - dataPts.scaledData[i]) > 0.1f) {
                    max_minF = dataPts.scaledData[i];
                    minimum_index = i; // минимум для маркера
                }
                if ((dataPts.scaledData[i] - last_max_data) > 0.1f) {
                    last_max_data = dataPts.scaledData[i]; // максимум
                    maximum_index = i;  // индекс максимума
                }
            }
            DEBUGPRINT("the minimum of loss is %d\n", minimum_index);

            // Both indices are clamped to [positiveDistanceIndex, n-1] before the rise from
            // minimum to maximum is measured.
            float minF = dataPts.scaledData[Math.min(Math.max(positiveDistanceIndex, maximum_index), dataPts.numberOfDataPoints - 1)] -
                dataPts.scaledData[Math.min(Math.max(positiveDistanceIndex, minimum_index), dataPts.numberOfDataPoints - 1)];
            DEBUGPRINT("maximumDbIndex = %d, minimumDbIndex = %d\n", maximum_index, minimum_index);
            DEBUGPRINT("is reflect? tmpF=%f ? %f=lowest_minF\n", minF, lowest_minF);
            // The event counts as non-reflective if that rise is below lowest_minF or if the
            // maximum does not lie left of the minimum.
            if ((minF < lowest_minF) || (maximum_index >= minimum_index)) {
                DEBUGPRINT("NONREFLECT EVENT!\n");
                int maxIndex = Math.min(minimum_index, dataPts.numberOfDataPoints - 2);
                int endIndex = Math.min(maxIndex + point2dB, dataPts.numberOfDataPoints - 2);
                double maxDiff = 0;
                for (int i = maxIndex; i < endIndex; i++) {
                    double averageAttDiff = Math.abs(dataPts.scaledData[i] - dataPts.scaledData[i + 1]);
                    if (averageAttDiff > maxDiff) {
                        maxDiff = averageAttDiff;
                        maxIndex = i;

                    }
                }
                int j = Math.max(point2dB, maxIndex - point2dB);
                //ищем экстремум LA вокруг найденной точки
                for (int i = maxIndex; i > j; i--) {
                    double lsa = getLSAAttenuationCoefficient(i - half_dP, i);
                    if ((lsa > -0.4) && (lsa < 0.4) && ((dataPts.scaledData[i] - dataPts.scaledData[i - point2dB]) > zero)) {
                        break;
                    }
                }
            } else {
                DEBUGPRINT("REFLECT EVENT!\n");
                // The center is set to the start index left of the minimum, within min_zero
                // samples, that gives the smallest two-point coefficient. It then walks left while
                // each earlier sample is at least 0.1 higher, stopping at max_left.
                int startIndex = Math.max(0, minimum_index - 1);
                max_left = Math.max(point2dB, minimum_index - min_zero);

                double lossCoeff = get2PAttenuationCoefficient(startIndex, minimum_index);
                cursor[4].setDataIndex(startIndex);
                for (int i = startIndex; i > max_left; i--) {
                    double lossCoeffTmp = get2PAttenuationCoefficient(i, minimum_index);
                    if (lossCoeffTmp < lossCoeff) {
                        lossCoeff = lossCoeffTmp;
                        cursor[4].setDataIndex(i);
                    }
                }
                for (lsa_index = cursor[4].getDataIndex(); lsa_index > max_left; lsa_index--) {
                    if ((dataPts.scaledData[lsa_index] - dataPts.scaledData[lsa_index - 1]) > -0.1f)
                        break;
                }
                cursor[4].setDataIndex(lsa_index);
            }
            DEBUGPRINT("after going to the left CENTER is %d\n", cursor[4].getDataIndex());
        }

        //A - на одну точку левее центра
        cursor[0].setDataIndex(Math.max(point2dB,
            cursor[4].getDataIndex() - 1));
        max_left = Math.max(min_zero, cursor[0].getDataIndex() - point2dB);
        max_right = cursor[0].getDataIndex();
        common_noise = calcMaxDeviation(max_left, max_right);
        DEBUGPRINT("-A max noise[%d-%d] = %f\n", max_left, max_right, 2 * common_noise);
        //минимум в 0.1 дБ нужно учесть
        common_noise = Math.max(2 * common_noise, 0.1f);
        DEBUGPRINT("corrected noise[%d-%d] =%f\n", max_left, max_right, common_noise);
        //расставляем маркера по значению максимального отклонения от линейной аппроксимации
        DEBUGPRINT("LEFT SHOULDER\n");
        // LA is found by bisection, with lsa_index as its left bound. If the LA-A window is
        // quieter than common_noise, LA moves halfway back toward lsa_index. Otherwise lsa_index
        // is raised to LA and LA moves halfway toward A. For example, with A=100 and LA=6, a noisy
        // window gives lsa_index=6 and LA=53; a quiet window after that gives LA=29. The search
        // stops once the step or the LA-A gap drops below min2DB.
        lsa_index = min2DB;
        cursor[2].setDataIndex(lsa_index);
        while (true) {
            b_noise = calcMaxDeviation(cursor[2].getDataIndex(), cursor[0].getDataIndex());
            DEBUGPRINT("noise[%d-%d]=%f\n", cursor[2].getDataIndex(), cursor[0].getDataIndex(), b_noise);
            if (b_noise < common_noise) {
                if ((cursor[2].getDataIndex() - lsa_index) >= min2DB) {
                    cursor[2].setDataIndex((cursor[2].getDataIndex() - lsa_index) / 2 + lsa_index); // стало уже
                } else {
                    break;
                }
            } else {
                lsa_index = cursor[2].getDataIndex(); // стало шире
                cursor[2].setDataIndex(cursor[2].getDataIndex() + (cursor[0].getDataIndex() - cursor[2].getDataIndex()) / 2);
                if ((cursor[0].getDataIndex() - cursor[2].getDataIndex()) < min2DB) {
                    break;
                }
            }
        }
        DEBUGPRINT("LA-A:%d-%d\n", cursor[2].getDataIndex(), cursor[0].getDataIndex());
        la_a = getLSAAttenuationCoefficient(cursor[2].getDataIndex(), cursor[0].getDataIndex());
        DEBUGPRINT("cursor[CURSOR_LA_INDEX] = %d, attLSABeforeEvent = %f\n", cursor[2].getDataIndex(), la_a);

        //ищем другое событие. Это выброс за уровень правой "стенки" нашего события
        int rbFound = -1;
        double max_noise = -1;
        is_end_of_fiber = false;
        isReflect = false;
        max_left = Math.min(cursor[4].getDataIndex() + point2dB, dataPts.numberOfDataPoints - 1);
        max_right = Math.min(cursor[4].getDataIndex() + min_zero * 4, dataPts.numberOfDataPoints - 1);

        int i;
        // Only samples higher than the center by more than zero are considered. The first of them
        // is kept as rbFound for criterion II.
        for (i = max_left; i < max_right; i++) {
            if (!((dataPts.scaledData[i] - dataPts.scaledData[cursor[4].getDataIndex()]) > zero)) {
                continue;
            }
            if (-1 == rbFound) {
                rbFound = i;
            }
            int afterB = Math.min(i + 2 * point2dB, dataPts.numberOfDataPoints - 1);
            // If the level 2*point2dB further on falls below the center by more than zero, a
            // second event follows. RB is placed there and then walked left while it sits more
            // than 0.1 below sample i.
            if ((dataPts.scaledData[cursor[4].getDataIndex()] - dataPts.scaledData[afterB]) > zero) {
                cursor[3].setDataIndex(afterB - 1);
                DEBUGPRINT("ANOTHER EVENT(REFLECT?) FOUND BREAK!\n");
                DEBUGPRINT("set CURSOR_RB to %d\n", cursor[3].getDataIndex());
                while (true) {
                    if (cursor[3].getDataIndex() <= i + 1)
                        break;
                    if ((dataPts.scaledData[cursor[3].getDataIndex()] -
                        dataPts.scaledData[i]) > -0.1f)
                        break;
                    cursor[3].setDataIndex(cursor[3].getDataIndex() - 1);
                }
                DEBUGPRINT("CURSOR_RB after go to the left is %d\n", cursor[3].getDataIndex());
                isReflect = true;
                break;
            }
            //ищем границу события и расставляем В
            int beforeB = i;
            double b = getLSAAttenuationCoefficient(beforeB, afterB);

            if (0 >= max_noise) {
                max_noise = calcMaxDeviation(beforeB, afterB);
                max_noise *= 2;
            }

            // The slope limit is 2*|la_a|, clamped to [0.4, 2]. For example, la_a=0.1 gives 0.4,
            // la_a=0.5 gives 1.0, and la_a=3 gives 2.
            double lsa_threshold = Math.abs(la_a) * 2;
            if (lsa_threshold < 0.4f)
                lsa_threshold = 0.4f;
            if (lsa_threshold > 2)
                lsa_threshold = 2;
            DEBUGPRINT("[%d, %d] att_lsa = %f, criteria = %f\n", beforeB, afterB, b, lsa_threshold);
            if ((b > -lsa_threshold) && (b < lsa_threshold)) {
                DEBUGPRINT("B: att_lsa[%d, %d]=%f, OK!\n", beforeB, afterB, b);
                break;
            }
            int last_index = Math.min(beforeB + point2dB, dataPts.numberOfDataPoints - 1);
            float max = dataPts.scaledData[last_index] - dataPts.scaledData[cursor[4].getDataIndex()];
            // End of fiber is declared when the headroom left up to maxData is smaller than the
            // rise above the center.
            float minimum = dataPts.maxData - dataPts.scaledData[last_index];
            if (minimum < max) {
                DEBUGPRINT("end of fiber criteria I: %f < %f!!!\n", minimum, max);
                is_end_of_fiber = true;
                break;
            }
        }
        // If no break occurred, i equals max_right, so B sits at the end of the search window.
        cursor[1].setDataIndex(i);

        if (!is_end_of_fiber && (-1 != rbFound)) {
            // Criterion II steps right from rbFound in half_dP strides. It stops as soon as the
            // slope from rbFound drops below 2.
            for (int j = Math.min(rbFound + point2dB, dataPts.numberOfDataPoints - 1); j < dataPts.numberOfDataPoints - 1; j += half_dP) {
                if (getLSAAttenuationCoefficient(rbFound, j) < 2)
                    break;
                float max = dataPts.scaledData[j] - dataPts.scaledData[rbFound];
                float minimum = dataPts.maxData - dataPts.scaledData[j];
                if (minimum < max) {
                    DEBUGPRINT("end of fiber criteria II: %f < %f!!!, from index %d to index %d\n", minimum, max, rbFound, j);
                    is_end_of_fiber = true;
                    break;
                }
            }
        }
        if (!isReflect && !is_end_of_fiber) {
            //идем вправо от B, пока уровень не опустится ниже центра более чем на zero
            int maxIndex = Math.min(cursor[1].getDataIndex() + point2dB * 4, dataPts.numberOfDataPoints - 1);
            max_right = cursor[1].getDataIndex();
            // The scan stops at the first point more than zero below the center level, or at B +
            // 4*point2dB.
            while (max_right < maxIndex && !(dataPts.scaledData[cursor[4].getDataIndex()] - dataPts.scaledData[max_right] > zero))
                ++max_right;
            double lsa_threshold = 2.0f;
            double b = getLSAAttenuationCoefficient(cursor[1].getDataIndex(), max_right);
            DEBUGPRINT("B att[%d-%d] %f\n", cursor[1].getDataIndex(), max_right, b);
            if (b > lsa_threshold) {
                DEBUGPRINT("end of fiber criteria III: %f > %f!!!\n", b, lsa_threshold);
                is_end_of_fiber = true;
            }
        }
        if (is_end_of_fiber)
            DEBUGPRINT("END OF FIBER FOUND!!!!!!!!!!!!!!!!!\n");

        // For a reflective event, B's noise window ends at RB instead of B + point2dB.
        int cursorB;
        if (!isReflect) {
            cursorB = Math.min(cursor[1].getDataIndex() + point2dB, dataPts.numberOfDataPoints - 1);
        } else {
            cursorB = Math.min(cursor[3].getDataIndex(), dataPts.numberOfDataPoints - 1);
        }
        b_noise = calcMaxDeviation(cursor[1].getDataIndex(), cursorB);
        DEBUGPRINT("B max noise[%d-%d] =%f\n", cursor[1].getDataIndex(), cursorB, 2 * b_noise);
        b_noise = Math.max(2 * b_noise, 0.1f);
        DEBUGPRINT("B corrected noise[%d-%d] =%f\n", cursor[1].getDataIndex(), cursorB, b_noise);

        if (!is_end_of_fiber) {
            if (!isReflect) {
                cursor[3].setDataIndex(Math.min(cursor[1].getDataIndex() + point2dB, dataPts.numberOfDataPoints - 1));

                DEBUGPRINT("RIGHT SHOULDER\n");
                // This mirrors the LA search. RB starts at the last point, and maxIndex is its
                // right bound. A quiet B-RB window pushes RB halfway back toward maxIndex. A noisy
                // window lowers maxIndex to RB and pulls RB halfway toward B. The search stops
                // when a step or the B-RB gap is under min2DB.
                int maxIndex = dataPts.numberOfDataPoints - 1;
                cursor[3].setDataIndex(dataPts.numberOfDataPoints - 1);
                while (true) {
                    double noise = calcMaxDeviation(cursor[1].getDataIndex(), cursor[3].getDataIndex());
                    DEBUGPRINT("noise[%d-%d]=%f\n", cursor[1].getDataIndex(), cursor[3].getDataIndex(), noise);
                    if (noise < b_noise) {
                        if (maxIndex - cursor[3].getDataIndex() >= min2DB) {
                            cursor[3].setDataIndex(maxIndex - (maxIndex - cursor[3].getDataIndex()) / 2);
                        } else
                            break;
                    } else {
                        maxIndex = cursor[3].getDataIndex();
                        cursor[3].setDataIndex(cursor[3].getDataIndex() - (cursor[3].getDataIndex() - cursor[1].getDataIndex()) / 2);
                        if ((cursor[3].getDataIndex() - cursor[1].getDataIndex()) < min2DB) {
                            break;
                        }
                    }
                }
                DEBUGPRINT("B-RB:%d-%d\n", cursor[1].getDataIndex(), cursor[3].getDataIndex());
            }
            DEBUGPRINT("cursor[CURSOR_RB_INDEX] = %d\n", cursor[3].getDataIndex());
        } else {
            // At the end of the fiber, RB is the last point and B is the point just before it.
            cursor[3].setDataIndex(dataPts.numberOfDataPoints - 1);
            cursor[1].setDataIndex(cursor[3].getDataIndex() - 1);
        }
        DEBUGPRINT("END OF \"arrange5Cursors\"\n");
        // These clamps keep all four cursors inside the trace before the lines are fitted.
        if (cursor[0].getDataIndex() < 0)
            cursor[0].setDataIndex(0);
        if (cursor[2].getDataIndex() < 0)
            cursor[2].setDataIndex(0);
        if ((dataPts.numberOfDataPoints - 1) < cursor[3].getDataIndex())
            cursor[3].setDataIndex(dataPts.numberOfDataPoints - 1);
        if ((dataPts.numberOfDataPoints - 1) < cursor[1].getDataIndex())
            cursor[1].setDataIndex(dataPts.numberOfDataPoints - 1);

        lsaLine[0] = getLSALine(cursor[2].getDataIndex(), cursor[0].getDataIndex());
        lsaLine[1] = getLSALine(cursor[3].getDataIndex(), cursor[1].getDataIndex());
    }

    private short smartMarkerAnalysisByIndex(int markerFrom, boolean forceCenterLeft) {
        int firstPulseIndex;
        short eventNumber = -1;
        // A marker outside the trace returns -1 before the cursors are saved, so nothing needs
        // restoring.
        if (markerFrom < 0)
            return -1;
        if (markerFrom >= dataPts.numberOfDataPoints)
            return -1;

        saveCursors();

        activeCursor = 0;
        cursor[0].setDataIndex(markerFrom);

        // A marker still within the initial pulse becomes event 0, the connector at distance zero,
        // and no cursors are arranged.
        if (getIndexAfterPulse(true) >= markerFrom) {
            firstPulseIndex = getIndexAfterPulse();
            // this the event before first pulse

            if ((1 > keyEvents.numberOfKeyEvents()) || (keyEvents.events[0].eventPropagationTime > 0)) {
                keyEvents.insertEvent((short) 0);
            }
            keyEvents.events[0].eventPropagationTime = 0;
            keyEvents.events[0].attenuationCoefficientLeadInFiber = 0;
            keyEvents.events[0].eventLoss = 0;
            keyEvents.events[0].eventReflectance = (int) (1000 * calcReflectanceFromConnecter(firstPulseIndex));
            keyEvents.events[0].eventCode[0] = '1';
            keyEvents.events[0].eventCode[1] = 'F';
            keyEvents.events[0].setLandmarkNumber(-1);
            keyEvents.events[0].lossMeasurmentTechnique[0] = 'O';
            keyEvents.events[0].lossMeasurmentTechnique[1] = 'T';
            keyEvents.events[0].markerLocations[0] = 0;
            keyEvents.events[0].markerLocations[1] = Math.round(getIndexTime(firstPulseIndex));
            keyEvents.events[0].markerLocations[2] = 0;
            keyEvents.events[0].markerLocations[3] = 0;
            keyEvents.events[0].markerLocations[4] = 0;
            keyEvents.events[0].comment = "connector";
            eventNumber = 0;
        } else {
            arrange5Cursors(markerFrom, forceCenterLeft);
            // Any negative result from fixEvent is reported as -1.
            eventNumber = fixEvent(MeasureMode.MEASURE_MODE_LSA_LOSS, (short) -1);
            if (eventNumber < 0)
                eventNumber = -1;
        }

        // The cursors moved by arrange5Cursors are put back, so callers see only the returned
        // event number.
        restoreCursors();
        return eventNumber;
    }

    public short smartMarkerAnalysisByDistance(double markerFrom, boolean forceCenterLeft) {
        return smartMarkerAnalysisByIndex(getDistanceIndex(markerFrom), forceCenterLeft);

    }

    public enum MeasureMode {
        MEASURE_MODE_NULL,
        MEASURE_MODE_MARKER,
        MEASURE_MODE_2P_LOSS,
        MEASURE_MODE_APPROX_LOSS,
        MEASURE_MODE_LSA_LOSS,
        MEASURE_MODE_REFLECTANCE,
        MEASURE_MODE_ORL
    }
}
