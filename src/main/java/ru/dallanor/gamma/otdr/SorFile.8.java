package ru.dallanor.gamma.otdr;

public class SorFile {

    public int activeCursor;
    public float dBOffset;          // y,db axis offset
    public int indexOffset;         // x axis offset
    private float pointWeight;
    public int positiveDistanceIndex;
    private float xStep;            // x axis step
    private float yStep;            // y,db axis step
    private boolean isCursorsFixed;
    private int m_numberOfDigitsAfterPointForKmDistance;

    public GenParams genParams;
    public FxdParams fxdParams;
    public KeyEvents keyEvents;
    public DataPts dataPts;
    public OTDRCursor cursor[];
    public boolean isDataPtsPresent;

    public enum MeasureMode {
        MEASURE_MODE_NULL, MEASURE_MODE_MARKER,
        MEASURE_MODE_2P_LOSS, MEASURE_MODE_APPROX_LOSS, MEASURE_MODE_LSA_LOSS,
        MEASURE_MODE_REFLECTANCE, MEASURE_MODE_ORL
    }

    public void checkCrusrors(MeasureMode measureMode) {
        if (!isDataPtsPresent) return;
        if (MeasureMode.MEASURE_MODE_LSA_LOSS == measureMode) {
            // In LSA mode the required order along the trace is 2 <= 0 <= 4 <= 1 <= 3. Each broken
            // pair is fixed in turn, and later checks see the values the earlier ones wrote, so
            // the order of these blocks matters.
            if (cursor[2].dataIndex > cursor[0].dataIndex) {
                // If the active cursor overran its neighbour, it is snapped back onto it and
                // activity passes to the neighbour. Otherwise the neighbour is pulled onto this
                // one.
                if (2 == activeCursor) {
                    cursor[2].dataIndex = cursor[0].dataIndex;
                    activeCursor = 0;
                } else {
                    cursor[0].dataIndex = cursor[2].dataIndex;
                    activeCursor = 2;
                }
            }
            if (cursor[1].dataIndex > cursor[3].dataIndex) {
                if (1 == activeCursor) {
                    cursor[1].dataIndex = cursor[3].dataIndex;
                    activeCursor = 3;
                } else {
                    cursor[3].dataIndex = cursor[1].dataIndex;
                    activeCursor = 1;
                }
            }
            if (cursor[0].dataIndex > cursor[4].dataIndex) {
                if (0 == activeCursor) {
                    cursor[0].dataIndex = cursor[4].dataIndex;
                    activeCursor = 4;
                } else {
                    cursor[4].dataIndex = cursor[0].dataIndex;
                    activeCursor = 0;
                }
            }
            if (cursor[1].dataIndex < cursor[4].dataIndex) {
                if (1 == activeCursor) {
                    cursor[1].dataIndex = cursor[4].dataIndex;
                    activeCursor = 4;
                } else {
                    cursor[4].dataIndex = cursor[1].dataIndex;
                    activeCursor = 1;
                }
            }
        } else if( MeasureMode.MEASURE_MODE_MARKER != measureMode ) {
            if( cursor[0].dataIndex > cursor[1].dataIndex ) {
                if( 0 == activeCursor ) {
                    cursor[0].dataIndex = cursor[1].dataIndex;
                    activeCursor = 1;
                } else {
                    cursor[1].dataIndex = cursor[0].dataIndex;
                    activeCursor = 0;
                }
            }
        }

        // Clamping every cursor by the same bounds keeps the order established above. If
        // numberOfDataPoints - 1 is below positiveDistanceIndex, the upper bound is applied last
        // and wins.
        for( int i = 0; i < cursor.length; i++ ) {
            if( positiveDistanceIndex > cursor[i].dataIndex ) {
                cursor[i].dataIndex = positiveDistanceIndex;
            }
            if( dataPts.numberOfDataPoints - 1 < cursor[i].dataIndex ) {
                cursor[i].dataIndex = dataPts.numberOfDataPoints - 1;
            }
        }
    }

    public void setActiveCursorWithRangeControl(int dataIndex, MeasureMode measureMode) {
        if (isCursorsFixed) {
            // Fixed cursors are moved by a separate routine, so none of the range rules below
            // apply.
            setFixedCursorsAccordingToActive(dataIndex, measureMode);
            return;
        }

        // Saved so that a handoff to a neighbour can be detected at the end.
        int previousActiveCursor = activeCursor;

        // in LSA mode each cursor is kept between its neighbours; reaching a neighbour switches to it
        if (MeasureMode.MEASURE_MODE_LSA_LOSS == measureMode)
        {
            switch (activeCursor) {
                case 0:
                    // The active cursor only hands off when it already sits exactly on a neighbour
                    // and is pushed further toward it. Otherwise the target is clamped at that
                    // neighbour.
                    if (cursor[4].getDataIndex() - cursor[0].getDataIndex() == 0 &&
                            dataIndex > cursor[4].getDataIndex() ) {
                        activeCursor = 4;
                    }
                    else if (cursor[0].getDataIndex() - cursor[2].getDataIndex() == 0 &&
                            dataIndex < cursor[2].getDataIndex() )
                        activeCursor = 2;
                    else
                        dataIndex = Math.min(dataIndex, cursor[4].getDataIndex());
                    dataIndex = Math.max(dataIndex, cursor[2].getDataIndex());

                    // Re-clamps the stored position of cursor 0 between cursors 2 and 4, even when
                    // the target will not be written.
                    int _Lpos = Math.min(cursor[4].getDataIndex(), cursor[0].getDataIndex() );
                    _Lpos = Math.max(cursor[2].getDataIndex(), _Lpos);
                    cursor[0].setDataIndex(_Lpos);
                    break;
                case 1:
                    if (cursor[3].getDataIndex() - cursor[1].getDataIndex() == 0 &&
                            dataIndex > cursor[3].getDataIndex() ) {
                        activeCursor = 3;
                    }
                    else if (cursor[1].getDataIndex() - cursor[4].getDataIndex() == 0 &&
                            dataIndex < cursor[4].getDataIndex() )
                        activeCursor = 4;
                    else
                        dataIndex = Math.min(dataIndex, cursor[3].getDataIndex());

                    dataIndex = Math.max(dataIndex, cursor[4].getDataIndex());

                    int _Ppos = Math.min(cursor[3].getDataIndex(), cursor[1].getDataIndex());
                    _Ppos = Math.max(cursor[4].getDataIndex(), _Ppos);
                    cursor[1].setDataIndex(_Ppos);
                    break;
                case 2:
                    if (cursor[0].getDataIndex() - cursor[2].getDataIndex() == 0 &&
                            dataIndex > cursor[0].getDataIndex() )
                        activeCursor = 0;
                    else
                        dataIndex = Math.min(dataIndex, cursor[0].getDataIndex());

                    // Cursor 2 has no neighbour below it, so only the final range clamp limits it
                    // from below.
                    int _Lpin = Math.min(cursor[0].getDataIndex(), cursor[2].getDataIndex());
                    cursor[2].setDataIndex(_Lpin);
                    break;
                case 3:
                    if (cursor[3].getDataIndex() - cursor[1].getDataIndex() == 0 &&
                            dataIndex < cursor[1].getDataIndex() ) {
                        activeCursor = 1;
                    }
                    else dataIndex = Math.max(dataIndex, cursor[1].getDataIndex());

                    // Cursor 3 has no neighbour above it, so only the final range clamp limits it
                    // from above.
                    int _Ppin = Math.max(cursor[1].getDataIndex(), cursor[3].getDataIndex());
                    cursor[3].setDataIndex(_Ppin);
                    break;
                case 4:
                    if (cursor[4].getDataIndex() - cursor[0].getDataIndex() == 0 &&
                            dataIndex < cursor[0].getDataIndex() ) {
                        activeCursor = 0;
                    }
                    else if (cursor[1].getDataIndex() - cursor[4].getDataIndex() == 0 &&
                            dataIndex > cursor[1].getDataIndex() )
                        activeCursor = 1;
                    else
                        dataIndex = Math.min(dataIndex, cursor[1].getDataIndex());

                    dataIndex = Math.max(dataIndex, cursor[0].getDataIndex());

                    int _Mpin = Math.min(cursor[1].getDataIndex(), cursor[4].getDataIndex());
                    _Mpin = Math.max(cursor[0].getDataIndex(), _Mpin);
                    cursor[4].setDataIndex(_Mpin);
                    break;
            }
        }
        else
            if (1 == activeCursor) {
                if (cursor[1].getDataIndex() - cursor[0].getDataIndex() == 0 &&
                        dataIndex < cursor[0].getDataIndex() ) {
                    activeCursor = 0;
                }
                else
                    dataIndex = Math.max(dataIndex, cursor[0].getDataIndex());
            }
            else
                if (0 == activeCursor) {
                    if (cursor[1].getDataIndex() - cursor[0].getDataIndex() == 0 &&
                            dataIndex > cursor[1].getDataIndex() )
                        activeCursor = 1;
                    else
                        dataIndex = Math.min(dataIndex, cursor[1].getDataIndex());
                }

        // After a handoff the new active cursor keeps its position and the requested index is
        // discarded. The neighbour is not jumped past in a single call.
        if( previousActiveCursor == activeCursor ) {
            if( dataIndex < positiveDistanceIndex ) dataIndex = positiveDistanceIndex;
            if( dataIndex > dataPts.numberOfDataPoints - 1) dataIndex = dataPts.numberOfDataPoints - 1;
            cursor[activeCursor].setDataIndex(dataIndex);
        }
    }

    public void moveActiveCursor(int dataIndexInc, MeasureMode mode) {
        // A relative step. The range rules are the same as for an absolute move.
        int i = cursor[activeCursor].getDataIndex() + dataIndexInc;
        setActiveCursorWithRangeControl(i, mode);
    }

    public void recalcXYSteps(OTDRApp app, float screenW, float screenH, SorFile sorFileBins) {
        if (dataPts.scaledData != null) {
            if (null == app) {
                // With screenH - 1, the span from minData to maxData fills the rows from 0 to
                // screenH - 1.
                this.yStep = (screenH - 1) / Math.abs((dataPts.maxData - dataPts.minData));
                this.xStep = screenW / dataPts.numberOfDataPoints;
                // pointWeight is the number of data points per pixel.
                pointWeight = 1 / xStep;
            } else {
                // Both traces get the same pixels per unit distance. For example, with the other
                // trace at xStep 2 and spacing 10 and this trace at spacing 20, this xStep becomes
                // 4. The offset is converted through time so that both traces start at the same
                // point.
                if (this != sorFileBins && sorFileBins != null) {
                    // take the scale of the other trace
                    indexOffset = getTimeIndex(Math.round(sorFileBins.getIndexTime(sorFileBins.indexOffset)));
                    this.yStep = sorFileBins.yStep;
                    dBOffset = sorFileBins.dBOffset;
                    this.xStep = sorFileBins.xStep * (float)this.fxdParams.dataSpacing[0] /
                            (float)sorFileBins.fxdParams.dataSpacing[0];
                    pointWeight = 1 / this.xStep;
                } else {
                    this.yStep = (screenH - 1) / Math.abs((dataPts.maxData - dataPts.minData));
                    this.xStep = screenW / dataPts.numberOfDataPoints;
                    this.yStep *= Float.valueOf(app.yScale);
                    this.xStep *= Float.valueOf(app.xScale);
                    pointWeight = 1 / this.xStep;
                }
            }
        }
    }

    public int getDistanceIndex(double km) {
        // Negative distances map to the same index as 0.
        if (km < 0) km = 0;

        double midx = positiveDistanceIndex;
        double limit = positiveDistanceIndex;

        // The trace may be made of segments with different pulse widths and data spacings. Each
        // segment is tried in turn, and km is reduced by the length of every segment that is
        // skipped.
        for (int i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
            limit += fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1;
            // The first segment's end is measured from index 0, so the offset added above is taken
            // off again.
            if (i == 0) limit -= positiveDistanceIndex;
            // distance between two data points in km
            double dataSpacingKmForSearch = fxdParams.dataSpacing[i] * 1.000000013351432e-10 / 10000. * 299792.46875
                    / (fxdParams.groupIndex * 9.999999747378752e-06);
            double estimateIndex = km / dataSpacingKmForSearch + midx;
            // When the estimate falls inside this segment it is accepted.
            if (!(estimateIndex > limit)) {
                midx = estimateIndex;
                break;
            }
            midx += fxdParams.numberOfDataPointsForEachPulseWidth[i];
            km -= fxdParams.numberOfDataPointsForEachPulseWidth[i] * dataSpacingKmForSearch;
        }
        double idx = Math.round(midx);
        if (idx < 0) idx = 0;
        // The result is always clamped to [0, numberOfDataPoints - 1]. With no data points this
        // yields -1.
        if (idx >= dataPts.numberOfDataPoints) idx = dataPts.numberOfDataPoints - 1;
        return (int)idx;
    }

    /**
     * Forward difference done in place. Ascending i reads [i + 1] before it is overwritten, and
     * the last element keeps its old value.
     */
    public void doDerivative() {
        // The limits start inverted so that any sample replaces them. They stay inverted when
        // there is no data or two points or fewer.
        dataPts.maxData = -2147.3853f;
        dataPts.minData = 2147.3853f;
        if (dataPts.scaledData == null) return;
        for (int i = 0; i < dataPts.numberOfDataPoints - 1; i++) {
            dataPts.scaledData[i] = dataPts.scaledData[i + 1] - dataPts.scaledData[i];
            // The last difference is left out of the min/max, as is the unchanged tail element.
            if (i < dataPts.numberOfDataPoints - 2) {
                dataPts.maxData = Math.max(dataPts.maxData, dataPts.scaledData[i]);
                dataPts.minData = Math.min(dataPts.minData, dataPts.scaledData[i]);
            }
        }
    }

    private void recalcNumberOfDigitsAfterPointForKmDistance() {
        m_numberOfDigitsAfterPointForKmDistance = 4;
        if (fxdParams.dataSpacing != null && fxdParams.dataSpacing.length > 0) {
            double s = fxdParams.dataSpacing[0] * 1.e-10 / 10000.0 * 2.9979246875E08
                    / (fxdParams.groupIndex * 1.e-5);

            // Finer spacing gives more digits, never fewer than 4. For s = 0.0005, log10(0.5)
            // truncates to 0, giving 6 digits. For s = 0.02, log10(20) truncates to 1, giving 5
            // digits.
            if (0.1 > s) {
                m_numberOfDigitsAfterPointForKmDistance = Math.max(4, 6 - (int) Math.log10(1000.0 * s));
            }
        }
    }

    // ORL
    public float calcORL(int b, int e) {
        return calcORL_listvin_adopted(b, e);
    }

    private float calcORL_listvin_adopted(int b, int e) {
        // Normalised so that b <= e.
        if (e < b) {
            int t = e;
            e = b;
            b = t;
        }

        // Rayleigh backscatter term for the nominal wavelength
        final double E10a = 0.8 / Math.pow(genParams.nominalWaveLength / 1000.0, 4) / 4.34;

        final double a = fxdParams.backscatterCoefficient / 10.;

        double E10 = Math.pow(10, (-a + 10 * Math.log10(fxdParams.pulseWidthsUsed[0])) / 10);

        double E11 = E10 / E10a
                / (299792.46875 / (fxdParams.groupIndex / 100000.0))
                / (fxdParams.pulseWidthsUsed[0] / 1e9 / 2.0);

        // attenuation coefficient at the test wavelength
        double E12n = getNominalAttKoeff_dBPerKm();

        double E15 = 0., E16 = 0.;
        // sum of reflections
        double L13 = 0.;
        int count = 0;

        for (int j = 0; j < keyEvents.numberOfKeyEvents(); j++) {
            int Ixc0c1 = getTimeIndex(keyEvents.events[j].eventPropagationTime);
            // Events before the start are skipped. b advances to each event, so E15 adds up the
            // distance from one event to the next.
            if (Ixc0c1 < b) continue;
            int end = Math.min(Ixc0c1, e);
            double sloss = keyEvents.events[j].attenuationCoefficientLeadInFiber / 1000.;
            // take the event's lead-in attenuation only when it is plausible
            if (!(0. >= sloss) && !(sloss > 5 * E12n)) {
                E12n = sloss;
            }
            double E12 = E12n / 4.34;
            E15 += recalcDistance(b, end) * E12;
            E16 += E12;
            count++;
            final double Aref = keyEvents.events[j].eventReflectance / 1000.;
            // Reflections count only for events strictly before e.
            if ((0 != Aref) && (Ixc0c1 < e)) {
                L13 += Math.pow(10, Aref / 10) * Math.exp(E12 * -2. * recalcDistance(keyEvents.events[j]));
            }
            if (Ixc0c1 > end) break;
            b = end;
        }

        // With no event at or after b, E16 stays 0. The quotient is then 0/0, and the NaN result
        // falls through to 0.
        if (count > 0) E16 /= count;

        final double result = E11 * E10a * ((1.0 - Math.exp(E15 * -2.0))
                / (E16 * 2.0)) + L13;
        return (0 < result) ? (float)(Math.log10(result) * -10) : 0.0f;
    }

    // Reflectance
    public float calcReflectance(int b, int e) {
        if ( null == dataPts.scaledData) return 0.0f;
        // Normalised so that b >= e, which is the reverse of calcORL. La2 is the later sample
        // minus the earlier one.
        if (e >= b) {
            int t = e;
            e = b;
            b = t;
        }

        float La2 = dataPts.scaledData[b] - dataPts.scaledData[e];
        return calcReflectance(La2);
    }

    /**
     * The log term is finite only when La2 is negative. La2 = 0 gives -Infinity, and a positive
     * La2 gives NaN. Only the first pulse width is used.
     */
    public float calcReflectance(float La2) {
        final float refl_als05 =
                -(fxdParams.backscatterCoefficient / 10
                        + 10 * (float)Math.log10(1.0f / fxdParams.pulseWidthsUsed[0]))
                        + 10 * (float)Math.log10( (float)Math.pow(10, -La2 * 0.2f ) - 1 );

        return refl_als05;
    }
}
