package ru.dallanor.gamma.otdr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import java.io.File;
import java.io.PrintStream;

public class SorFile {

    private String filePath;

    private byte[] sorFileBuffer;
    private int sorFileBufferSize;

    public DataPts dataPts;

    public boolean isDataPtsPresent;

    public OTDRCursor[] cursor;

    private OTDRCursor[] savedCursorPrivate;
    public LSALineParameters[] lsaLine;

    public FxdParams fxdParams;

    public KeyEvents keyEvents;

    public LnkParams lnkParams;

    public int activeCursor;
    private int savedActiveCursor;

    private float xStep;

    private float yStep;

    private float pointWeight;


    // Applies the median filter to the data converted from levels to linear values.
    public void doMedianFromLevels() {

        if (!isDataPtsPresent) {
            return;
        }

        if (dataPts.scaledData == null) {
            return;
        }

        float[] linearData = new float[dataPts.numberOfDataPoints];

        for (int i = 0 ; i < dataPts.numberOfDataPoints ; i++) {
            // Converts each level to a linear value as 10^(level / -5); a level of 10 gives 10^-2
            // = 0.01.
            linearData[i] = (float) Math.pow(10.0, dataPts.scaledData[i] / -5.0F);
        }

        float[] filteredData = doMedian(linearData);

        for (int i = 0 ; i < dataPts.numberOfDataPoints ; i++) {
            // Inverse of the conversion above: log10(0.01) * -5 = 10. The median only picks values
            // from its input, so every value passed to log10 is one of the converted values.
            dataPts.scaledData[i] = (float) Math.log10(filteredData[i]) * -5.0F;
        }
    }

    // Median filter over the given data; the data array is modified and returned.
    public float[] doMedian(float[] data) {

        // The windows read from this copy, so values already filtered in this pass never feed
        // later windows.
        float[] sourceData = (float[]) data.clone();

        // The window size is a third of the index after the pulse, at least 3 and made odd. For
        // example, 20 gives 6, which becomes 7, and 2 gives 0, which becomes 3.
        int nOfA = getIndexAfterPulse(true) / 3;

        if (nOfA < 3) {
            nOfA = 3;
        }

        // the window size must be odd
        if (nOfA == nOfA / 2 * 2) {
            nOfA++;
        }

        float[] window = new float[nOfA];
        // For a window of 7 this is 4. The loop starts here so the first window index, dataIndex -
        // nOffset, is never negative. The first nOffset points are left unfiltered.
        int nOffset = nOfA / 2 + 1;

        DEBUGPRINT("nOfA = %d\n", Integer.valueOf(nOfA));

        for (int dataIndex = nOffset ; dataIndex < dataPts.numberOfDataPoints ; dataIndex++) {

            for (int k = 0 ; k < nOfA ; k++) {
                // Indices past the end are clamped to the last point, so windows near the end
                // repeat the last sample.
                window[k] = sourceData[Math.min(dataIndex - nOffset + k, dataPts.numberOfDataPoints - 1)];
            }

            window = bSort(nOfA - 1, window);

            try {
                // Takes the value at position nOffset of the sorted window.
                data[dataIndex] = window[nOffset];
            }
            catch (Exception e) {
                e.printStackTrace();
                System.err.printf("\n----------------\ndataIndex = %d (from %d), n_offset = %d (from %d)\n----------------\n",
                        Integer.valueOf(dataIndex), Integer.valueOf(dataPts.numberOfDataPoints), Integer.valueOf(nOffset),
                        Integer.valueOf(nOfA));
            }
        }

        return data;
    }

    // Median filter over the scaled data; the raw data is updated accordingly.
    public void doMedian() {

        // Same filter as doMedian(float[]), applied to scaledData in place.
        float[] sourceData = (float[]) dataPts.scaledData.clone();

        int nOfA = getIndexAfterPulse(true) / 3;

        if (nOfA < 3) {
            nOfA = 3;
        }

        // the window size must be odd
        if (nOfA == nOfA / 2 * 2) {
            nOfA++;
        }

        float[] window = new float[nOfA];
        int nOffset = nOfA / 2 + 1;

        DEBUGPRINT("nOfA = %d\n", Integer.valueOf(nOfA));

        for (int dataIndex = nOffset ; dataIndex < dataPts.numberOfDataPoints ; dataIndex++) {

            for (int k = 0 ; k < nOfA ; k++) {
                window[k] = sourceData[Math.min(dataIndex - nOffset + k, dataPts.numberOfDataPoints - 1)];
            }

            window = bSort(nOfA - 1, window);

            try {
                dataPts.scaledData[dataIndex] = window[nOffset];
            }
            catch (Exception e) {
                e.printStackTrace();
                System.err.printf("\n----------------\ndataIndex = %d (from %d), n_offset = %d (from %d)\n----------------\n",
                        Integer.valueOf(dataIndex), Integer.valueOf(dataPts.numberOfDataPoints), Integer.valueOf(nOffset),
                        Integer.valueOf(nOfA));
            }

            // Keeps the integer data in step with the filtered scaled value. A scaled value of 2.5
            // with scale factor 1000 gives round(2.5 * 1e6 / 1000) = 2500.
            dataPts.data[dataIndex] = (int) Math.round((double) dataPts.scaledData[dataIndex] * 1E06
                    / (double) (float) dataPts.scaleFactors[0]);
        }
    }

    public void calcInhomogeneityWeights(int fromIndex, int toIndex) {

        if ((dataPts.scaledData != null) && (dataPts.scaledData.length > 0)) {

            if (dataPts.inhomogeneityWeights != null) {
                dataPts.inhomogeneityWeights = null;
            }

            dataPts.inhomogeneityWeights = new float[dataPts.scaledData.length];

            int minPulseIndex = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],
                    getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
            int stdPulseIndex = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],
                    getStandardPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));

            int numberOfLocalSamples;
            // At least 3 local samples, so each weight sums at least two differences.
            if (stdPulseIndex < 3) {
                numberOfLocalSamples = 3;
            }
            else {
                numberOfLocalSamples = stdPulseIndex;
            }

            DEBUGPRINT("minPulseIndex = %d, stdPulseIndex = %d, numberOfLocalSamples = %d\n",
                    Integer.valueOf(minPulseIndex),
                    Integer.valueOf(stdPulseIndex), Integer.valueOf(numberOfLocalSamples));

            // The weighted range ends early enough that every point in it has numberOfLocalSamples
            // - 1 following points.
            if (toIndex > dataPts.inhomogeneityWeights.length - numberOfLocalSamples - 1) {
                toIndex = dataPts.inhomogeneityWeights.length - numberOfLocalSamples - 1;
            }

            for (int i = 0 ; i < dataPts.inhomogeneityWeights.length ; i++) {
                dataPts.inhomogeneityWeights[i] = 0.0F;
            }

            float minWeight = Float.MAX_VALUE;
            // Float.MIN_VALUE is the smallest positive float. The weights are sums of absolute
            // values, so they are never below it unless they are zero.
            float maxWeight = Float.MIN_VALUE;

            // sum of differences to the following local samples
            for (int i = fromIndex ; i <= toIndex ; i++) {
                // With 3 local samples, point i is compared with points i+1 and i+2.
                int last = Math.min(dataPts.inhomogeneityWeights.length, i + numberOfLocalSamples);
                for (int k = i + 1 ; k < last ; k++) {
                    dataPts.inhomogeneityWeights[i] += Math.abs(dataPts.scaledData[i] - dataPts.scaledData[k]);
                }
                dataPts.inhomogeneityWeights[i] = Math.abs(dataPts.inhomogeneityWeights[i]);
                minWeight = Math.min(minWeight, dataPts.inhomogeneityWeights[i]);
                maxWeight = Math.max(maxWeight, dataPts.inhomogeneityWeights[i]);
            }

            // normalization to [0, 1]
            dataPts.averageInhomogeneityWeight = 0.0F;

            // Maps weights in [fromIndex, toIndex] linearly so that the smallest becomes 0 and the
            // largest becomes 1.
            for (int i = fromIndex ; i <= toIndex ; i++) {

                dataPts.inhomogeneityWeights[i] = (dataPts.inhomogeneityWeights[i] - minWeight) / (maxWeight - minWeight);
                // The sum is taken before the clamps below, so the average uses the unclamped
                // values.
                dataPts.averageInhomogeneityWeight += dataPts.inhomogeneityWeights[i];

                if (dataPts.inhomogeneityWeights[i] < 0.0F) {
                    DEBUGPRINT("inhomogeneityWeights[%d] = %f\n", Integer.valueOf(i),
                            Float.valueOf(dataPts.inhomogeneityWeights[i]));
                    dataPts.inhomogeneityWeights[i] = 0.0F;
                }

                if (dataPts.inhomogeneityWeights[i] > 1.0F) {
                    DEBUGPRINT("inhomogeneityWeights[%d] = %f\n", Integer.valueOf(i),
                            Float.valueOf(dataPts.inhomogeneityWeights[i]));
                    dataPts.inhomogeneityWeights[i] = 1.0F;
                }
            }

            dataPts.averageInhomogeneityWeight /= (float) (toIndex - fromIndex + 1);

            DEBUGPRINT("averageInhomogeneityWeight = %f\n", Float.valueOf(dataPts.averageInhomogeneityWeight));
        }
    }

    public String getFileName() {

        File file;

        try {
            // A null or empty path falls back to the name "untitled.sor".
            file = hasFilePath() ? new File(filePath) : new File("untitled.sor");
        }
        catch (Exception e) {
            e.printStackTrace();
            file = null;
        }

        return file.getName();
    }

    public boolean hasFilePath() {
        return ((filePath != null) && !filePath.isEmpty());
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void saveCursors() {
        // Exactly five cursors are copied. Copies are made here, so later cursor edits do not
        // change the saved set.
        for (int i = 0 ; i < 5 ; i++) {
            savedCursorPrivate[i] = new OTDRCursor(cursor[i]);
        }
        savedActiveCursor = activeCursor;
    }

    public void restoreCursors() {
        for (int i = 0 ; i < 5 ; i++) {
            cursor[i] = new OTDRCursor(savedCursorPrivate[i]);
        }
        activeCursor = savedActiveCursor;
    }

    public boolean hasKeyEvents() {
        return ((keyEvents != null) && (keyEvents.events != null) && (keyEvents.events.length > 0));
    }

    public short numberOfKeyEvents() {

        short n = 0;
        if (keyEvents != null) {
            n = keyEvents.numberOfKeyEvents();
        }
        return n;
    }

    public KeyEventsItem getKeyEvent(int index) {

        KeyEventsItem keyEventItem = null;

        // Returns null for any index outside 0 to numberOfKeyEvents() - 1.
        if ((index >= 0) && (index < numberOfKeyEvents())) {
            keyEventItem = keyEvents.events[index];
        }

        return keyEventItem;
    }

    public boolean hasLandmarks() {
        return ((lnkParams != null) && (lnkParams.landmarks != null) && (lnkParams.landmarks.length > 0));
    }

    public short totalNumberOfLandmarks() {
        // Requires lnkParams to be non-null. Unlike hasLandmarks, there is no check here.
        return lnkParams.totalNumberOfLandmarks();
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(OTDRActivity.getActivity())
                .setMessage(message)
                .setTitle(R.string.errorCaption)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    // The OK button has no action of its own; clicking it only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        messageDialogBuilder.create().show();
    }

    public boolean hasEndOfFiberEvent() {

        // Requires keyEvents to be non-null. Only the second character of the last event's code is
        // tested, for D or E in either case.
        if (keyEvents.numberOfKeyEvents() > 0) {

            KeyEventsItem lastEvent = keyEvents.events[keyEvents.numberOfKeyEvents() - 1];

            if (    ('D' == lastEvent.eventCode[1]) ||
                    ('E' == lastEvent.eventCode[1]) ||
                    ('d' == lastEvent.eventCode[1]) ||
                    ('e' == lastEvent.eventCode[1]) ) {
                return true;
            }
        }

        return false;
    }

    private void recalculateEvent(KeyEventsItem item) {

        // event index
        short eventIndex = (short)(item.eventNumber - 1);

        // fixEvent works through the shared cursors, so the user's cursors are saved here and
        // restored after it.
        saveCursors();

        MeasureMode mode;

        // Only the technique code "LS" uses the five-marker least-squares setup. Every other code
        // is treated as a two-point loss.
        if ( ('L' == item.lossMeasurmentTechnique[0]) && ('S' == item.lossMeasurmentTechnique[1]) ) {

            mode = MeasureMode.MEASURE_MODE_LSA_LOSS;

            cursor[2].setDataIndex(getTimeIndex(item.markerLocations[0]));
            cursor[0].setDataIndex(getTimeIndex(item.markerLocations[1]));
            cursor[1].setDataIndex(getTimeIndex(item.markerLocations[2]));
            cursor[3].setDataIndex(getTimeIndex(item.markerLocations[3]));
            cursor[4].setDataIndex(getTimeIndex(item.markerLocations[4]));

            lsaLine[0] = getLSALine(cursor[2].getDataIndex(),
                                    cursor[0].getDataIndex());
            lsaLine[1] = getLSALine(cursor[3].getDataIndex(),
                                    cursor[1].getDataIndex());
        }

        else { // 2p line

            mode = MeasureMode.MEASURE_MODE_2P_LOSS;

            cursor[0].setDataIndex(getTimeIndex(item.markerLocations[0]));
            cursor[1].setDataIndex(getTimeIndex(item.markerLocations[1]));

        }

        fixEvent(mode, eventIndex);

        // restore
        restoreCursors();
     }

    /*
     *  Updates event lines in the current file (merge)
     *  with the given line events.
     *  Lines from the given file are selected by their position on the measurement time axis.
     *  No param check: caller must ensure the correctness of the parameters passed.
     */
    public boolean copyKeyEvents(SorFile fileSource,
                                 float fromMeasurementTime, float toMeaurementTime,
                                 boolean replaceAll,
                                 boolean backup,
                                 boolean recalculatePropagationTime) {

        KeyEventsItem copiedEvent;

        if (replaceAll) {
            // With replaceAll, both events and landmarks are cleared before copying, so landmarks
            // from the cleared events do not remain.
            keyEvents.deleteAllKeyEvents();
            lnkParams.deleteAllLandmarks();
        }

        // update (no removal)

        if (null != fileSource.keyEvents.events) {
            for (KeyEventsItem itemFromSource : fileSource.keyEvents.events) {

                // selection (condition is on eventPropagationTime, not eventNumber)
                if ((fromMeasurementTime <= itemFromSource.eventPropagationTime) &&
                    (toMeaurementTime >= itemFromSource.eventPropagationTime)) {

                    copiedEvent = keyEvents.insertKeyEvent(itemFromSource.copy(), backup);

                    if (null == copiedEvent) { // not inserted
                        // Returns at the first event that fails to insert. Events copied before it
                        // stay in this file.
                        return false;
                    }

                    if (recalculatePropagationTime) {
                        recalculateEvent(copiedEvent);
                    }

                    /*
                     * Linked landmark for copied event
                     */

                    if (fileSource.lnkParams.landmarks != null) {
                        for (Landmark lnkLandmark : fileSource.lnkParams.landmarks) {
                            // Landmarks are matched by the source event's number, then attached to
                            // the copied event.
                            if (lnkLandmark.relatedEventNumber == itemFromSource.eventNumber) {
                                lnkParams.insertOrUpdateLandmarkForKeyEvent(copiedEvent, lnkLandmark);
                            }
                        }
                    }

                }
            }
        }

        return true;
    }

    private boolean isStandardTrace() {
        return ((('S' == fxdParams.traceType[0]) || ('s' == fxdParams.traceType[0])) &&
                (('T' == fxdParams.traceType[1]) || ('t' == fxdParams.traceType[1])));
    }

    public boolean isReverseTrace() {
        return ((('R' == fxdParams.traceType[0]) || ('r' == fxdParams.traceType[0])) &&
                (('T' == fxdParams.traceType[1]) || ('t' == fxdParams.traceType[1])));
    }

    private boolean isDifferenceTrace() {
        return ((('D' == fxdParams.traceType[0]) || ('d' == fxdParams.traceType[0])) &&
                (('T' == fxdParams.traceType[1]) || ('t' == fxdParams.traceType[1])));
    }

    private boolean isReferenceTrace() {
        return ((('R' == fxdParams.traceType[0]) || ('r' == fxdParams.traceType[0])) &&
                (('F' == fxdParams.traceType[1]) || ('f' == fxdParams.traceType[1])));
    }

    public TraceType getTraceType() {
        // Codes that match none of the four types below read as a standard trace.
        TraceType traceType = TraceType.StandardTrace;

        if (isStandardTrace()) {
            traceType = TraceType.StandardTrace;
        }
        else if (isReverseTrace()) {
            traceType = TraceType.ReverseTrace;
        }
        else if (isDifferenceTrace()) {
            traceType = TraceType.DifferenceTrace;
        }
        else if (isReferenceTrace()) {
            traceType = TraceType.ReferenceTrace;
        }

        return traceType;
    }

    public void setTraceType(int type) {

        for (TraceType t : TraceType.values()) {
            // An int that is not an ordinal of TraceType leaves the trace type unchanged.
            if (t.ordinal() == type) {
                setTraceType(t);
            }
        }
    }

    public void setTraceType(TraceType traceType) {
        switch (traceType) {
            case DifferenceTrace: {
                // Codes are written in upper case. The readers accept either case.
                fxdParams.traceType[0] = 'D';
                fxdParams.traceType[1] = 'T';
                break;
             }
            case ReferenceTrace: {
                fxdParams.traceType[0] = 'R';
                fxdParams.traceType[1] = 'F';
                break;
            }
            case ReverseTrace: {
                fxdParams.traceType[0] = 'R';
                fxdParams.traceType[1] = 'T';
                break;
            }
            default: {
                fxdParams.traceType[0] = 'S';
                fxdParams.traceType[1] = 'T';
            }
        }
    }

    public double getDataToMaxNoiseRatio(int index, int percentOfDataPoints) {

        if ((dataPts.scaledData != null) &&
            (index >= 0) && (index < dataPts.scaledData.length))
        {
            double noiseLevel = Double.MAX_VALUE;
            // Noise is the minimum over the last percentOfDataPoints percent of points. With 1000
            // points and 10 percent, that is the last 100 points. Percentages above 100 scan the
            // whole trace. With 0 percent no points are scanned, and the result is based on
            // Double.MAX_VALUE.
            int i = (dataPts.scaledData.length * percentOfDataPoints) / 100;
            int dataIndex = dataPts.scaledData.length - i;

            if (dataIndex < 0) {
                dataIndex = 0;
            }

            for (int k = dataIndex; k < dataPts.scaledData.length; ++k) {
                if (noiseLevel > dataPts.scaledData[k]) {
                    noiseLevel = dataPts.scaledData[k];
                }
            }

            // Noise level minus the value at index.
            return ((double)noiseLevel - (double)dataPts.scaledData[index]);
        }

        // Returned when scaledData is null or index is outside it.
        return -1001.1001;

    }

    public boolean isSorFileBufferNull() {
        // A buffer with a recorded size of 0 also counts as null.
        return ((sorFileBuffer == null) || (sorFileBufferSize == 0));
    }

    float getXStep() {
        return xStep;
    }

    float getYStep() {
        return yStep;
    }

    float getPointWeight() {
        return pointWeight;
    }

    /**
     * Both overloads print nothing and return null, so the DEBUGPRINT calls have no effect.
     */
    public static PrintStream DEBUGPRINT(String format, Object ... objects) {
        return null;
    }

    public static PrintStream DEBUGPRINT(boolean includeDebugFlag, String format, Object ... objects ) {
        return null;
    }

    private float getMaxPhotodetectorBandWidthMHz(float pulseWidth) {
        // Pulse widths under 300 give 30 MHz; all others give 3 MHz.
        return ((pulseWidth < 300) ? 30f : 3f);
    }

    private float getMinPhotodetectorBandWidthMHz(float pulseWidth) {
        return ((pulseWidth < 300) ? 1f : 0.33f);
    }

    private float getStandardPhotodetectorBandWidthMHz(float pulseWidth) {
        // Always 10 MHz, whatever the pulse width.
        return 10f;
    }

    public static double typicalAttenuation(int wavelength) {
        switch (wavelength) {
            case 850: {
                return 3.0;
            }
            case 1300: {
                return 0.75;
            }
            case 1310: {
                return 0.33;
            }
            case 1380: {
                return 0.5;
            }
            case 1490: {
                return 0.24;
            }
            case 1550: {
                return 0.22;
            }
            case 1625: {
                return 0.23;
            }
        }
        // Any wavelength not listed gets 0.33, the same value as 1310.
        return 0.33;
    }

    /*
     * Enums related to the OTDR data.
     */

    public enum TraceType {StandardTrace, ReverseTrace, DifferenceTrace, ReferenceTrace};

    public static enum MeasureMode {
        MEASURE_MODE_NULL,
        MEASURE_MODE_MARKER,
        MEASURE_MODE_2P_LOSS,
        MEASURE_MODE_APPROX_LOSS,
        MEASURE_MODE_LSA_LOSS,
        MEASURE_MODE_REFLECTANCE,
        MEASURE_MODE_ORL
    }
}
