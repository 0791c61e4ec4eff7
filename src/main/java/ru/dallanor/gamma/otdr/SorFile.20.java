package ru.dallanor.gamma.otdr;

import java.util.Arrays;

public class SorFile {
    public LnkParams lnkParams;
    public KeyEvents keyEvents;

    public class DataPts {
        public String blockID = "DataPts";
        public int size;
        public int numberOfDataPoints = 0;
        public short totalNumberScaleFactorsUsed = 0;
        public int[] totalDataPointsUsingScaleFactor = null;
        public short[] scaleFactors = null;
        public int[] data = null;
        public float[] scaledData = null;
        public float[] inhomogeneityWeights = null;
        public float maxData = -2147.3853f;
        public float minData = 2147.3853f;
        public float averageInhomogeneityWeight;

        /**
         * Earlier arrays are dropped and the new ones are zero-filled, while inhomogeneityWeights
         * stays null. A negative count throws NegativeArraySizeException before the counts are
         * updated.
         */
        public void createDataPtsItems(int pointsNum, short refAdjustPtsNum) {
            if (totalDataPointsUsingScaleFactor != null) totalDataPointsUsingScaleFactor = null;
            if (scaleFactors != null) scaleFactors = null;
            if (data != null) data = null;
            if (scaledData != null) scaledData = null;
            if (inhomogeneityWeights != null) inhomogeneityWeights = null;

            totalDataPointsUsingScaleFactor = new int[refAdjustPtsNum];
            scaleFactors = new short[refAdjustPtsNum];
            data = new int[pointsNum];
            scaledData = new float[pointsNum];

            totalNumberScaleFactorsUsed = refAdjustPtsNum;
            numberOfDataPoints = pointsNum;
        }

    }

    class SVPReferenceParams {
        private final static int RESERVED_SIZE = 243;
        private final static int CONNECTOR_STATE_SZIE = Short.BYTES;
        private final static int FIBER_ATTACH_THRESHOLD_SZIE = Short.BYTES;
        private final static int FIBER_BREAK_THRESHOLD_SZIE = Short.BYTES;
        private final static int EVENTS_DEVIATION_TEST_END_SZIE = Short.BYTES;
        private final static int EVENTS_DEVIATION_TEST_START_SZIE = Short.BYTES;

        public String blockID = "SVPReferenceParams";
        public int size;
        public int lossDeviation;
        public int reflectanceDeviation;
        public int lossCoefficientDeviation;
        public int fullLossDeviation;
        public byte[] filterCode = new byte[2];
        public byte isLowPower;
        public byte isHighResolution;

        public byte opticalChannelIndex;
        public int fiberBreakThresholdM;
        public int fiberElongationThresholdM;
        public int connectorState;
        public int sorFileVersion;

        public int eventsDeviationTestStartKm;
        public int eventsDeviationTestEndKm;

        public byte[] reserved = new byte[RESERVED_SIZE];

        public SVPReferenceParams() {
            clear();
        }

        /**
         * sorFileVersion and the deviation test range keep their values.
         */
        public void clear() {
            lossDeviation = 0;
            reflectanceDeviation = 0;
            lossCoefficientDeviation = 0;
            fullLossDeviation = 0;
            filterCode[0] = 'N';
            filterCode[1] = 'O';
            isLowPower = 0;
            isHighResolution = 0;

            opticalChannelIndex = 0;
            fiberBreakThresholdM = 0;
            fiberElongationThresholdM = 0;
            connectorState = 0;

            for (int i = 0; i < reserved.length; i++) {
                reserved[i] = 0;
            }
        }

        // the event is tested only inside the configured [start, end] distance range (values in 1/100 km)
        private boolean isEventCanGenerateFaultMessages(KeyEventsItem event) {
            double eventDistance = recalcDistance(event);
            // A bound of 0 or less disables that side, and both bounds are inclusive. Example:
            // start 150 is 1.5 km, so an event at 1.2 km is excluded.
            boolean testStartCondition = !(eventsDeviationTestStartKm > 0 && (eventsDeviationTestStartKm / 100.0) > eventDistance);
            boolean testEndCondition = !(eventsDeviationTestEndKm > 0 && (eventsDeviationTestEndKm / 100.0) < eventDistance);

            return testStartCondition && testEndCondition;
        }
    }

    public class LnkParams {

        static final int LONGITUDE_INDEX = 0;
        static final int LATITUDE_INDEX = 1;

        public String blockID = "LnkParams";
        public int size;
        public Landmark[] landmarks;

        public LnkParams() {
            deleteAllLandmarks();
        }

        private boolean isLandmarkBelongsToKeyEvent(Landmark landmark,KeyEventsItem keyEvent) {
            boolean isBelongsToKeyEvent = false;

            // A null event matches no landmark.
            if (null == keyEvent) return isBelongsToKeyEvent;

            if (landmark.relatedEventNumber == keyEvent.eventNumber) {
                isBelongsToKeyEvent = true;
            }
            return  isBelongsToKeyEvent;
        }

        private void refreshLandmarkNumbersInKeyEventsBlock() {//update only related landmark numbers
            if (null != keyEvents.events)
            {
                for (KeyEventsItem event : keyEvents.events) {
                    if(null != landmarks) {
                        for (Landmark landmark : landmarks) {
                            if (lnkParams.isLandmarkBelongsToKeyEvent(landmark,event)) {
                                event.setLandmarkNumber(landmark.landmarkNumber);
                            }
                        }

                    }

                }
            }
        }


        private KeyEventsItem getKeyEvent(Landmark l) {
            KeyEventsItem keyEvent = null;
            int eventNumber = l.relatedEventNumber;
            eventNumber -= 1;

            if (eventNumber > 0) {
                if (keyEvents.events != null && keyEvents.events.length > eventNumber) {
                    keyEvent = keyEvents.events[eventNumber];
                }
            }
            return keyEvent;
        }

        public Landmark getLandmark(KeyEventsItem event) {
            Landmark ldm = null;
            // Returns the first landmark bound to the event, or null when there is none or the
            // event is null.
            for (short i = 0; i < (landmarks == null ? 0 : landmarks.length); i++) {
                if (isLandmarkBelongsToKeyEvent(landmarks[i], event)) {
                    ldm = landmarks[i];
                    break;
                }
            }
            return ldm;
        }

        public void deleteAllLandmarks() {
            landmarks = null;

            if(hasKeyEvents()) {
                for (KeyEventsItem event : keyEvents.events) {
                    // -1 marks an event as having no landmark.
                    event.setLandmarkNumber(-1);
                }
            }
        }

        private void shiftLandmarksRight(int fromKeyEventNumber) {
            if (null != landmarks) {
                for (Landmark landmark : landmarks) {
                    // Only bound landmarks (number above 0) at or after fromKeyEventNumber are
                    // renumbered; unbound ones keep 0.
                    if (landmark.relatedEventNumber > 0) {
                        if(fromKeyEventNumber <= landmark.relatedEventNumber) {
                            landmark.relatedEventNumber++;
                        }
                    }
                }
            }
        }

        private void shiftLandmarksLeft(int fromKeyEventNumber) {
            if (null != landmarks) {
                for (Landmark landmark : landmarks) {
                    if (landmark.relatedEventNumber > 0) {
                        if(fromKeyEventNumber <= landmark.relatedEventNumber) {
                            landmark.relatedEventNumber--;
                        }
                    }
                }
            }
        }


        public void deleteLandmark(Landmark landmark) {
            for (short i = 0; i < (landmarks == null ? 0 : landmarks.length); i++) {
                // Matches by reference, not by contents.
                if (landmarks[i] == landmark) {

                    deleteLandmark(i);
                    break;
                }
            }
        }

        public void deleteLandmark(KeyEventsItem event) {
            for (short i = 0; i < (landmarks == null ? 0 : landmarks.length); i++) {
                if (isLandmarkBelongsToKeyEvent(landmarks[i],event)) {
                    deleteLandmark(i);
                    break;
                }
            }
        }

        public void deleteLandmark(short landmarkIndexToBeRemovedByKeyEvent) {
            if (null != landmarks) {
                if (landmarks.length > 0) {
                    if (landmarks.length >  landmarkIndexToBeRemovedByKeyEvent) {
                        if (landmarkIndexToBeRemovedByKeyEvent >= 0) {
                            // The bound event is unbound (-1) before the array shrinks.
                            KeyEventsItem event =  getKeyEvent(landmarks[landmarkIndexToBeRemovedByKeyEvent]);
                            if(null != event) {
                                event.setLandmarkNumber(-1);
                            }

                            Landmark[] oldLandmarks = landmarks.clone();
                            // Deleting the only landmark leaves landmarks null, not an empty
                            // array, because createLnkParamsItems allocates nothing for 0. The
                            // fresh entries it creates are all overwritten by the kept ones below.
                            createLnkParamsItems((short) (landmarks.length - 1));

                            int ldmScanner = 0;
                            for (int j = 0; j < oldLandmarks.length; j++) {
                                if (landmarkIndexToBeRemovedByKeyEvent != j) {
                                    landmarks[ldmScanner] = oldLandmarks[j];
                                    ldmScanner++;
                                    // Remaining landmarks are renumbered 1..n in order. Deleting
                                    // index 1 of numbers 1,2,3 leaves 1,2.
                                    landmarks[ldmScanner - 1].landmarkNumber = (short) ldmScanner;
                                }
                            }
                        }
                    }
                }
            }
        }

        private short insertOrUpdateLandmarkForKeyEvent(KeyEventsItem keyEvent, Landmark newLandmark) {

            int landmarkIndex = -1;
            int relocateLandmarkIndex = -1; //index of landmark with the same RelatedEventNumber

            short landMarksNumber = totalNumberOfLandmarks();
            if (landMarksNumber > 0) {

                for (int i = 0; i < landmarks.length; i++) {
                    //A search for an insertion point uses in this statement is it order of increasing the RelatedEventNumber (and therefore order of increasing distance of key event) ?

                    if (landmarks[i].landmarkLocation > keyEvent.eventPropagationTime) {
                        // The first landmark located after the event in array order becomes the
                        // insertion point. If a landmark already bound to the same event is
                        // reached first, it is updated in place instead.
                        landmarkIndex = i;
                        break;
                    } else if (landmarks[i].relatedEventNumber != 0 && landmarks[i].relatedEventNumber == keyEvent.eventNumber) {
                        relocateLandmarkIndex = i;
                        break;
                    }
                }

                // The new entry goes at landmarkIndex, and the old entries fill the remaining
                // slots in their order.
                if (-1 == relocateLandmarkIndex) {
                    Landmark[] oldLandmarks = landmarks;
                    landmarks = new Landmark[landmarks.length + 1];
                    if (-1 == landmarkIndex) { //append to tail
                        landmarkIndex = oldLandmarks.length;
                    }

                    int kd = 0;
                    landmarks[(short) landmarkIndex] = new Landmark();
                    for (int k = 0; k < landmarks.length; k++) {
                        if (k != landmarkIndex) {
                            landmarks[k] = oldLandmarks[kd];
                            kd++;
                        }
                    }

                } else {
                    landmarkIndex = relocateLandmarkIndex;
                }
            } else {
                createLnkParamsItems((short)1);
                landmarkIndex = 0;
            }

            // A negative or out-of-range index is reported as -1.
            if (landmarkIndex < 0 || landmarks.length <= landmarkIndex) {//something went wrong
                landmarkIndex = -1;
            } else {
                // The landmark takes number index + 1 and its location comes from the event.
                // Coordinates, code and comment come from newLandmark.
                landmarks[landmarkIndex].landmarkNumber = (short) (landmarkIndex + 1);
                //set landmark number in keyEvent
                keyEvent.setLandmarkNumber(landmarks[landmarkIndex].landmarkNumber);

                landmarks[landmarkIndex].relatedEventNumber = keyEvent.eventNumber;
                landmarks[landmarkIndex].landmarkLocation = keyEvent.eventPropagationTime;

                landmarks[landmarkIndex].gpsInformation[LONGITUDE_INDEX] = newLandmark.gpsInformation[LONGITUDE_INDEX];
                landmarks[landmarkIndex].gpsInformation[LATITUDE_INDEX] = newLandmark.gpsInformation[LATITUDE_INDEX];

                landmarks[landmarkIndex].landmarkCode[0] = newLandmark.landmarkCode[0];
                landmarks[landmarkIndex].landmarkCode[1] = newLandmark.landmarkCode[1];

                landmarks[landmarkIndex].comment = newLandmark.comment;
            }
            return (short) landmarkIndex;
        }


        private Landmark createLandmark(double newLatitude, double newLongitude) {
            Landmark newLandmark = new Landmark();
            // Packed values up to 180 degrees (180000000) fit in an int.
            newLandmark.gpsInformation[LONGITUDE_INDEX] = (int) gpsFloatCoordToLong(newLongitude); //Longitude
            newLandmark.gpsInformation[LATITUDE_INDEX] = (int) gpsFloatCoordToLong(newLatitude); //Latitude
            newLandmark.landmarkCode[0] = 'O'; //*OT*
            newLandmark.landmarkCode[1] = 'T';
            newLandmark.comment = "GPS";
            return newLandmark;
        }


        public short insertOrUpdateLandmarkForKeyEvent(KeyEventsItem keyEvent, double newLatitude, double newLongitude) {
            Landmark newLandmark = createLandmark(newLatitude, newLongitude);
            return insertOrUpdateLandmarkForKeyEvent(keyEvent, newLandmark);
        }


        public short appendLandmark(KeyEventsItem keyEvent,int sampleNumber,double latitude, double longitude) {
              int landMarkNumber = 0;
            Landmark ld = createLandmark(latitude,longitude);

            // The placeholder created here is replaced by ld below.
            if(!hasLandmarks()) {
                createLnkParamsItems((short)1);

            }
            else {
              // The landmark is appended at the tail regardless of distance order. The new index
              // is the old length, e.g. 3 landmarks give index 3 and number 4.
              landmarks = Arrays.copyOf(landmarks,landmarks.length + 1);
              landMarkNumber = landmarks.length -1;
            }

            ld.landmarkNumber =  (short)(landMarkNumber + 1);
            if(null != keyEvent) keyEvent.setLandmarkNumber(ld.landmarkNumber);
            // Without a key event the landmark is unbound (related number 0) and located at
            // sampleNumber.
            ld.relatedEventNumber = (short) (null == keyEvent ? 0 : keyEvent.eventNumber);
            ld.landmarkLocation = (int)(null == keyEvent ? sampleNumber : keyEvent.eventPropagationTime);

            landmarks[landMarkNumber] = ld;

            return ld.landmarkNumber;
        }


        public LandmarkRelocationResult relocateLandmarkForKeyEvent(KeyEventsItem keyEvent, double newLatitude, double newLongitude) {
            // With fewer than two landmarks there is no interval to place the point in, so
            // IncompleteTraceLine is returned.
            if (null != landmarks)
                if (landmarks.length >= 2) {
                    Landmark landmark = getLandmark(keyEvent);
                    // Landmark numbers are kept as array index + 1 throughout this class, and the
                    // old index is derived from that rule.
                    int oldLandmarkIndex = (null != landmark ? landmark.landmarkNumber - 1 : -1);
                    double minDistance = Double.MAX_VALUE;
                    int landmarkIndexIntervalAnchor = -1;
                    int landmarkIndexIntervalDeterminant = -1;
                    int newLandMarkNumber = -1;
                    int newLandMarkIndex = -1;

                    // the nearest landmark (the fiber begin one excluded)
                    for (int i = 1; i < landmarks.length; i++) {
                        double dist = getDistanceFromLandmark(landmarks[i], newLatitude, newLongitude);
                        if (dist < minDistance) {
                            minDistance = dist;
                            landmarkIndexIntervalAnchor = landmarkIndexIntervalDeterminant = i;
                        }
                    }

                    // the new point lies beyond the interval ending at the nearest landmark
                    if (landmarkIndexIntervalAnchor > 0) {
                        // The point lies before the nearest landmark if it is closer to the
                        // previous one than that interval is long. Otherwise it lies past it, and
                        // the insertion slot moves one further. The anchor is never below 1, so l1
                        // always exists.
                        Landmark l1 = landmarks[landmarkIndexIntervalAnchor - 1];
                        Landmark l2 = landmarks[landmarkIndexIntervalAnchor];
                        double distToL1 = getDistanceFromLandmark(l1, newLatitude, newLongitude);
                        double intervalLength = getDistanceBetweenLandmarks(l1, l2);
                        if (intervalLength < distToL1) {
                            landmarkIndexIntervalDeterminant = landmarkIndexIntervalAnchor + 1;
                        }
                    }

                    newLandMarkIndex = landmarkIndexIntervalDeterminant - 1;

                    DEBUGPRINT("oldLandmarkIndex was %d\n",oldLandmarkIndex);
                    DEBUGPRINT("LANDMARK INDEX INTERVAL [%d, %d]\n",newLandMarkIndex,landmarkIndexIntervalDeterminant);

                    // The determinant stays -1 only when no distance compared below
                    // Double.MAX_VALUE, for example NaN from unusable coordinates. That case
                    // yields IntervalNotFound.
                    if (-1 != newLandMarkIndex && -1 != landmarkIndexIntervalDeterminant) {
                        // A landmark moved forward leaves its old slot, so every slot up to the
                        // target shifts left by one and the target becomes determinant - 1. A new
                        // landmark, or one moved backward, goes at the determinant itself.
                        // Example: old index 1 and determinant 3 give new index 2.
                        newLandMarkIndex = (-1 == oldLandmarkIndex || landmarkIndexIntervalDeterminant <= oldLandmarkIndex) ? landmarkIndexIntervalDeterminant : newLandMarkIndex;
                        newLandMarkNumber = newLandMarkIndex + 1;
                        DEBUGPRINT("newLandMarkIndex is %d\n",newLandMarkIndex);
                        {
                            // This check runs before anything is changed, so a
                            // KeyEventsDisbalanceDetected result leaves the landmarks untouched.
                            // Every other bound landmark before the slot must have an event no
                            // later than keyEvent, and every one at or after it must have none
                            // earlier.
                            for (int i = 0; i < landmarks.length; i++) {
                                if (landmark == null || i != landmark.landmarkNumber - 1) {
                                    if (landmarks[i].relatedEventNumber >= 1) {
                                        int eventNumberIndex = landmarks[i].relatedEventNumber - 1;
                                        if(eventNumberIndex >= 0 && eventNumberIndex < keyEvents.events.length) {
                                            KeyEventsItem oldLandmarkEventNumberInstance = keyEvents.events[eventNumberIndex];
                                            if ((i < landmarkIndexIntervalDeterminant && oldLandmarkEventNumberInstance.eventPropagationTime > keyEvent.eventPropagationTime) || (i >= landmarkIndexIntervalDeterminant && oldLandmarkEventNumberInstance.eventPropagationTime < keyEvent.eventPropagationTime))
                                                return LandmarkRelocationResult.KeyEventsDisbalanceDetected; //key events order disagrees with the new landmark order
                                        }
                                    }
                                }
                            }
                        }

                        if(null == landmark) {
                            Landmark[] backupOfOldLandmarks = landmarks.clone();
                            landmarks = Arrays.copyOf(landmarks, landmarks.length + 1);

                            int j = newLandMarkIndex+1;
                            //reindex oldLandmarks
                            DEBUGPRINT("newLandMarkIndex = %d, newLandMarkNumber = %d\n",newLandMarkIndex, newLandMarkNumber);

                            landmarks[newLandMarkIndex] = createLandmark(newLatitude,newLongitude);
                            landmarks[newLandMarkIndex].landmarkNumber = (short)newLandMarkNumber;
                            // The event gets its landmark number through this binding, in
                            // refreshLandmarkNumbersInKeyEventsBlock at the end.
                            landmarks[newLandMarkIndex].relatedEventNumber = keyEvent.eventNumber;
                            landmarks[newLandMarkIndex].landmarkLocation = keyEvent.eventPropagationTime;

                            // Every landmark from the new slot on moves one position right and its
                            // number grows by one, keeping number = index + 1.
                            while(j < landmarks.length) {
                                landmarks[j] = backupOfOldLandmarks[j-1];
                                landmarks[j].landmarkNumber++;
                                j++;
                            }
                        }
                        else { //edit
                            // The fiber begin landmark at index 0 is never moved.
                            if (keyEvent.isBeginOfFiber() && 0 == oldLandmarkIndex)
                            {
                                return LandmarkRelocationResult.FiberBeginRelocationDetected;
                            }
                            else {

                                Landmark[] oldLd = landmarks.clone();
                                Landmark tail = new Landmark();

                                // Only the coordinates and the number change; the binding and
                                // landmarkLocation stay as they were.
                                landmark.landmarkNumber = (short) (newLandMarkNumber);
                                landmark.gpsInformation[LONGITUDE_INDEX] = (int) gpsFloatCoordToLong(newLongitude); //Longitude
                                landmark.gpsInformation[LATITUDE_INDEX] = (int) gpsFloatCoordToLong(newLatitude); //Latitude

                                int i = 0;
                                int j = 0;

                                // Slots between the new and old index shift by one toward the old
                                // slot and are renumbered. If the two indexes are equal, nothing
                                // shifts.
                                if (newLandMarkIndex < oldLandmarkIndex) {
                                    i = newLandMarkIndex + 1;
                                    j = newLandMarkIndex;
                                    while (i <= oldLandmarkIndex) {
                                        landmarks[i] = oldLd[j];
                                        j++;
                                        landmarks[i].landmarkNumber = (short)  (i+1);
                                        i++;
                                    }
                                }

                                else if (oldLandmarkIndex < newLandMarkIndex) {
                                    i = oldLandmarkIndex;
                                    j = oldLandmarkIndex + 1;
                                    while (j <= newLandMarkIndex) {
                                        landmarks[i] = oldLd[j];
                                        landmarks[i].landmarkNumber = (short)  (i+1);
                                        j++;
                                        i++;
                                    }
                                }

                                landmarks[newLandMarkIndex] = landmark;
                                DEBUGPRINT("newLandMarkIndex =  %d, oldLandmarkIndex = %d\n",newLandMarkIndex, oldLandmarkIndex);
                            }
                        }

                        // Shifting renumbered landmarks, so events bound to them get the new
                        // numbers. Events without a landmark are not touched.
                        refreshLandmarkNumbersInKeyEventsBlock();

                        return LandmarkRelocationResult.Success;

                    }
                    else {
                        return LandmarkRelocationResult.IntervalNotFound;
                    }

            }

            return LandmarkRelocationResult.IncompleteTraceLine;

        }


    public boolean hasNonrelatedLandmarks() {
        boolean hasLandmarksNotBindedToKeyEvent = false;

        if (null != landmarks) {
            for (Landmark landmark : landmarks) {
                // A related event number below 1 means the landmark is not bound to any key event.
                if (1 > landmark.relatedEventNumber) {
                    hasLandmarksNotBindedToKeyEvent = true;
                    break;
                }
            }
        }
        return  hasLandmarksNotBindedToKeyEvent;
    }

    public double getDistanceFromLandmark(Landmark l, double latitude, double longitude) {
        double lat1 = getLatitude(l);
        double lon1 = getLongitude(l);

        // haversine formula, result in meters

        double dLat = toRadians(latitude - lat1);
        double dLon = toRadians(longitude - lon1);
        lat1 = toRadians(lat1);
        latitude = toRadians(latitude);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(latitude) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // The mean Earth radius of 6371 km makes the distance come out in meters.
        double d = 6.371E06  * c;
        return d;
    }


    public double getDistanceBetweenLandmarks(Landmark l1, Landmark l2) {
        return getDistanceFromLandmark(l1,getLatitude(l2),getLongitude(l2));
    }


    private double toRadians(double angle) {
        return Math.PI * angle / 180.0;
    }

    public double getLatitude(Landmark l) {
        return gpsLongCoordToFloat(l.gpsInformation[LATITUDE_INDEX]);
    }
    public double getLongitude(Landmark l) {
        return gpsLongCoordToFloat(l.gpsInformation[LONGITUDE_INDEX]);
    }

    // decimal degrees to DDD MM SS.SS packed as DDD * 1000000 + MM * 10000 + SSSS (seconds in 1/100)
    private long gpsFloatCoordToLong(double v) {
        // Each part is truncated toward zero, so a negative coordinate stays negative in every
        // part, and seconds lose anything below 1/100. Example: 37.5 gives 37 degrees, 30 minutes
        // and 0 seconds, packed as 37300000.
        long hours = (long)v;
        double v3 = (v - hours) * 60;
        long minutes = (long)v3;
        long part = (long)((v3 - minutes) * 60 * 100);
        long value = hours* 1000000L  + minutes* 10000L + part;
        return value;
    }

    private double gpsLongCoordToFloat(long v) {
        long hours = (long)(v / 1000000);
        long minutes = (long)((v - hours* 1000000) / 10000);
        double secs = (v - hours* 1000000 - minutes * 10000);
        // This is the inverse of gpsFloatCoordToLong. 37300000 gives 37 + 30/60 = 37.5 degrees.
        return ((minutes * 60 + hours * 3600) + secs / 100) / 3600;
    }

    public void createLnkParamsItems(short numLandmarks) {
        if (landmarks != null) {
            landmarks = null;
        }
        // Existing landmarks are discarded, and a count of 0 or less leaves landmarks null. Each
        // entry is a fresh Landmark.
        if (numLandmarks > 0) {
            landmarks = new Landmark[numLandmarks];
            for (int i = 0; i < landmarks.length; i++) {
                landmarks[i] = new Landmark();
            }
        }
    }


    private short totalNumberOfLandmarks()
    {
        // Returns 0 for both a null and an empty array.
        return (null != landmarks && landmarks.length > 0 ? (short) landmarks.length : 0);
    }

}


    enum LandmarkRelocationResult {
        Success,
        IncompleteTraceLine,
        IntervalNotFound,
        FiberBeginRelocationDetected,
        KeyEventsDisbalanceDetected,
        NotImplementedYetCase
    }

}
