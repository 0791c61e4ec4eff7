package ru.dallanor.gamma.otdr;

public class SorFile {

    public FxdParams fxdParams;
    public DataPts dataPts;

    enum LandmarkRelocationResult {
        Success,
        IncompleteTraceLine,
        IntervalNotFound,
        FiberBeginRelocationDetected,
        KeyEventsDisbalanceDetected,
        NotImplementedYetCase
    }

    public enum TraceType {
        StandardTrace, ReverseTrace, DifferenceTrace, ReferenceTrace
    }

    // Noise amplitudes, periods and averages of the scaled trace data between two positions.
    class Noise {
        public float averData = 0;
        private int averDataCounter = 0;

        public float minNoiseAmpl = 0f;
        public float maxNoiseAmpl = 0f;
        public float averNoiseAmpl = 0f;

        public int maxNoisePeriod = 0;
        public int averNoisePeriod = 0;
        public int minNoisePeriod = 0;

        public float minDeltaSample = 0f;
        public float maxDeltaSample = 0f;
        public float averDeltaSample = 0f;

        private int averNoiseAmplCounter = 0;
        private int averDeltaSampleCounter = 0;

        private boolean isRising = false;
        private boolean isFalling = false;

        private int convexToUpIndex = -1;
        private int convexToDownIndex = -1;

        private float minInflectionData = 0;
        private float maxInflectionData = 0;

        private boolean hasMinInflectionData = false;
        private boolean hasMaxInflectionData = false;

        private int minInflectionIndex = -1;
        private int maxInflectionIndex = -1;

        private int m_left = -1, m_right = -1;

        public void recalcNoiseValues(final int left, final int right) {
            boolean isDebugPrint = left >= -1 && right <= -1;

            int actualLeft = left;
            int actualRight = right;
            // Swapping the ends lets callers pass them in either order.
            if (left > right) {
                actualRight = left;
                actualLeft = right;
            }

            m_left = actualLeft;
            m_right = actualRight;
            
            // An empty trace or an end outside the data leaves every result untouched.
            if (SorFile.this.dataPts.scaledData != null && SorFile.this.dataPts.scaledData.length > 0 && actualLeft >= 0
                    && actualRight >= 0 && actualLeft < SorFile.this.dataPts.scaledData.length
                    && actualRight < SorFile.this.dataPts.scaledData.length) {
                float pulseWidth = SorFile.this.fxdParams.pulseWidthsUsed[0];
                int pulseWidthPoints = SorFile.this.getPulseWidthOnTheScreenInDataPoints(pulseWidth,
                        SorFile.this.getMinPhotodetectorBandWidthMHz(SorFile.this.fxdParams.pulseWidthsUsed[0]));

                // Starts one past left because each step compares a sample with the one before it.
                // So averData averages samples left+1..right only. For example, left=2 and right=5
                // gives samples 3, 4 and 5 and three deltas. When left equals right the loop never
                // runs and all averages stay as they were.
                for (int idx = actualLeft + 1; idx <= actualRight; ++idx) {
                    averData += SorFile.this.dataPts.scaledData[idx];
                    averDataCounter++;

                    float deltaSample = SorFile.this.dataPts.scaledData[idx] - SorFile.this.dataPts.scaledData[idx - 1];
                    averDeltaSample += deltaSample;
                    averDeltaSampleCounter++;
                    maxDeltaSample = Math.max(maxDeltaSample, deltaSample);
                    // Zero doubles as "not set yet" here and in the other minimum fields, so a
                    // stored minimum of exactly 0 is overwritten by the next value.
                    if (0f == minDeltaSample) {
                        minDeltaSample = deltaSample;
                    } else {
                        minDeltaSample = Math.min(minDeltaSample, deltaSample);
                    }

                    // A fall right after a rise marks idx-1 as a peak, and a rise right after a
                    // fall marks a trough. Equal neighbours match neither branch and leave the
                    // flags as they are, so on a plateau the turn is placed at its last sample.
                    if (SorFile.this.dataPts.scaledData[idx] - SorFile.this.dataPts.scaledData[idx - 1] < 0) {
                        if (isFalling) {
                            convexToDownIndex = idx - 1;
                            SorFile.DEBUGPRINT(isDebugPrint, "convexToDownIndex=%d\n",convexToDownIndex);

                            if (convexToUpIndex >= 0 && convexToDownIndex >= 0
                                    && convexToUpIndex < convexToDownIndex) {
                                int period = Math.abs(convexToDownIndex - convexToUpIndex);
                                // Only swings whose half-cycle is shorter than the pulse width in
                                // points count as noise; longer ones are left out of the period
                                // and amplitude figures. The distance from trough to peak is half
                                // a cycle, hence the doubling. For example, a trough at 10 and a
                                // peak at 13 give a period of 6, counted only if pulseWidthPoints
                                // > 3.
                                if (period < pulseWidthPoints) {
                                    if(minNoisePeriod==0){
                                        minNoisePeriod = period*2;
                                    }
                                    minNoisePeriod = Math.min(minNoisePeriod, period*2);
                                    maxNoisePeriod = Math.max(maxNoisePeriod, period*2);
                                    float noiseAmplitude = Math.abs(
                                            SorFile.this.dataPts.scaledData[convexToUpIndex] - SorFile.this.dataPts.scaledData[convexToDownIndex]);
                                    if(0f==minNoiseAmpl){
                                        minNoiseAmpl = noiseAmplitude;
                                    }
                                    minNoiseAmpl = Math.min(minNoiseAmpl, noiseAmplitude);
                                    averNoiseAmpl += noiseAmplitude;
                                    averNoiseAmplCounter++;
                                }
                            }

                            // Starts from 0, so only peaks above 0 are kept as maxInflectionData,
                            // yet hasMaxInflectionData is set for every peak.
                            if (maxInflectionData < SorFile.this.dataPts.scaledData[convexToDownIndex]) {
                                maxInflectionData = SorFile.this.dataPts.scaledData[convexToDownIndex];
                                maxInflectionIndex = convexToDownIndex;
                            }
                            hasMaxInflectionData = true;
                        }
                        isFalling = false;
                        isRising = true;

                    } else if (SorFile.this.dataPts.scaledData[idx] - SorFile.this.dataPts.scaledData[idx - 1] > 0) {
                        if (isRising) {
                            convexToUpIndex = idx - 1;
                            SorFile.DEBUGPRINT(isDebugPrint, "convexToUpIndex=%d\n",convexToUpIndex);
                            if (convexToDownIndex >= 0 && convexToUpIndex >= 0
                                    && convexToDownIndex < convexToUpIndex) {
                                int period = Math.abs(convexToUpIndex - convexToDownIndex);
                                if (period < pulseWidthPoints) {
                                    if(minNoisePeriod==0){
                                        minNoisePeriod = period*2;
                                    }
                                    minNoisePeriod = Math.min(minNoisePeriod, period*2);
                                    maxNoisePeriod = Math.max(maxNoisePeriod, period*2);
                                    float noiseAmplitude = Math.abs(
                                            SorFile.this.dataPts.scaledData[convexToUpIndex] - SorFile.this.dataPts.scaledData[convexToDownIndex]);
                                    if(0f==minNoiseAmpl){
                                        minNoiseAmpl = noiseAmplitude;
                                    }
                                    minNoiseAmpl = Math.min(minNoiseAmpl, noiseAmplitude);
                                    averNoiseAmpl += noiseAmplitude;
                                    averNoiseAmplCounter++;
                                }
                            }
                            if (minInflectionData > SorFile.this.dataPts.scaledData[convexToUpIndex]
                                    || 0f == minInflectionData) {
                                minInflectionData = SorFile.this.dataPts.scaledData[convexToUpIndex];
                                minInflectionIndex = convexToUpIndex;
                            }
                            hasMinInflectionData = true;
                        }
                        isRising = false;
                        isFalling = true;
                    }
                }
                SorFile.DEBUGPRINT(isDebugPrint, "minInflectionIndex=%d,maxInflectionIndex=%d\n",minInflectionIndex,maxInflectionIndex);
                if (hasMinInflectionData && hasMaxInflectionData) {
                    // This is the spread between the highest peak and the lowest trough in the
                    // range, not the largest single swing.
                    maxNoiseAmpl = Math.abs(maxInflectionData - minInflectionData);
                }
                // This is the midpoint of the shortest and longest periods, not the mean of all
                // periods: 4 and 10 give 7.
                averNoisePeriod = (minNoisePeriod + maxNoisePeriod)/2;
                if(averNoiseAmplCounter>0){
                    averNoiseAmpl/=averNoiseAmplCounter; 
                }
                if(averDeltaSampleCounter>0){
                    averDeltaSample/=averDeltaSampleCounter;
                }
                if(averDataCounter>0){
                    averData/=averDataCounter;
                }
            }
        }    
    }
}
