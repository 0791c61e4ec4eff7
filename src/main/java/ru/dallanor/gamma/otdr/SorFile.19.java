package ru.dallanor.gamma.otdr;
import java.util.Date;
import java.util.HashMap;

public class SorFile {
    public int positiveDistanceIndex;
    public KeyEvents keyEvents;
    public LnkParams lnkParams;

    public static class Map
    {
        public String blockID;
        public int revisionNo;
        public int size;
        public short numberOfBlocks; // Non-Supplier blocks
        public MapItem[] mapItems;

        public Map() {
            blockID = null;
            revisionNo = 0;
            size = 0;
            numberOfBlocks = 1;
            mapItems = null;
        }

        public void createMapItems(short numberOfBlocks) {
            mapItems = null;
            // The array holds one item fewer than numberOfBlocks. A value of 1 gives an empty
            // array and 0 throws NegativeArraySizeException.
            mapItems = new MapItem[numberOfBlocks - 1];
            this.numberOfBlocks = numberOfBlocks;
        }
    }

    public static class MapItem {
        public String id;
        public int revisionNo;
        public int size;

        public MapItem() {
            id = "";
            revisionNo = 0;
            size = 0;
        }
    }

    static public class GenParams
    {
        public String blockID;
        public int size; // Size of this block
        public byte[] languageCode; // value = 'E', 'N'
        public String cableID;
        public String fiberID;
        public short fiberType; // 652 -- G.652 by default
        public short nominalWaveLength; // 1310 by default
        public String originatingLocation;
        public String terminatingLocation;
        public String cableCode;

        public byte[] currentDataFlag; // 'B', 'C' by default

        public int userOffset;
        public int userOffsetDistance;
        public String operatorCode;
        public String comment;

        public GenParams() {
            blockID = "GenParams";
            languageCode = new byte[2];
            languageCode[0] = (byte) 'E';
            languageCode[1] = (byte) 'N';
            cableID = " ";
            fiberID = " ";
            fiberType = 652;
            nominalWaveLength = 1310;
            originatingLocation = " ";
            terminatingLocation = " ";
            cableCode = " ";
            currentDataFlag = new byte[2];
            currentDataFlag[0] = (byte) 'B';
            currentDataFlag[1] = (byte) 'C';
            userOffset = 0;
            userOffsetDistance = 0;
            operatorCode = " ";
            comment = " ";
        }
    }

    public static class SupParams
    {
        public String blockID;

        // Size of this block
        public int size;
        public String supplierName;
        public String otdrMainFrameID;
        public String otdrMainFrameSN;
        public String opticalModuleID;
        public String opticalModuleSN;
        public String softwareRevision;
        public String other;

        public SupParams() {
            blockID = "SupParams";
            supplierName = " ";
            otdrMainFrameID = " ";
            otdrMainFrameSN = " ";
            opticalModuleID = " ";
            opticalModuleSN = " ";
            softwareRevision = " ";
            other = " ";

        }
    }

    public class FxdParams
    {
        public String blockID;
        public int size; // Size of this block
        public long dateTimeStamp;
        public byte[] unitsOfDistance; // value = 'k', 'm' -- km by default
        public short actualWaveLength;
        public int acquisitionOffset;
        public int acquisitionOffsetDistance;
        public short totalNumberOfPulseWidthsUsed;
        public int[] pulseWidthsUsed;
        public int[] dataSpacing;
        public int[] numberOfDataPointsForEachPulseWidth;
        public int groupIndex;
        public short backscatterCoefficient;
        public int numberOfAverages;
        public int averagingTime;
        private int acquisitionRange;
        private int acquisitionRangeDistance;
        public int frontPannelOffset;
        public int noiseFloorLevel;
        public short noiseFloorScaleFactor;
        public int powerOffsetFirstPoint;
        public int lossThreshold;
        public int reflectanceThreshold;
        public int endOfFiberThreshold;
        private byte[] traceType;
        public int[] windowCoordinates;
        public float distanceMultiplier;

        public FxdParams() {
            Date currentDate = new Date();
            blockID = "FxdParams";
            // Integer division truncates milliseconds to whole seconds. For example, 5500 ms gives
            // 5.
            dateTimeStamp = currentDate.getTime() / 1000;

            unitsOfDistance = new byte[2];
            unitsOfDistance[0] = (byte) 'k';
            unitsOfDistance[1] = (byte) 'm';

            actualWaveLength = 1310;
            acquisitionOffset = 0;
            acquisitionOffsetDistance = 0;
            totalNumberOfPulseWidthsUsed = 0;
            pulseWidthsUsed = null;
            dataSpacing = null;
            numberOfDataPointsForEachPulseWidth = null;
            groupIndex = 0;
            backscatterCoefficient = 800;
            numberOfAverages = 0;
            averagingTime = 0;
            acquisitionRange = 0;
            acquisitionRangeDistance = 0;
            frontPannelOffset = 0;
            noiseFloorLevel = 65535;
            noiseFloorScaleFactor = 1000;
            powerOffsetFirstPoint = 0;
            lossThreshold = 200;
            reflectanceThreshold = 40000;
            endOfFiberThreshold = 3000;
            traceType = new byte[2];
            traceType[0] = (byte) 'S';
            traceType[1] = (byte) 'T';
            windowCoordinates = new int[4];
            windowCoordinates[0] = 0;
            windowCoordinates[1] = 0;
            windowCoordinates[2] = 0;
            windowCoordinates[3] = 0;
            distanceMultiplier = 1.f;
        }

        void createFxdParamsItems(short totalNumberOfPulseWidthsUsed) {

            if (pulseWidthsUsed != null) {
                pulseWidthsUsed = null;
            }
            if (dataSpacing != null) {
                dataSpacing = null;
            }
            if (numberOfDataPointsForEachPulseWidth != null) {
                numberOfDataPointsForEachPulseWidth = null;
            }
            // quantity of pulse width
            pulseWidthsUsed = new int[totalNumberOfPulseWidthsUsed];
            // quantity of pulse width
            dataSpacing = new int[totalNumberOfPulseWidthsUsed];
            // quantity of pulse width
            numberOfDataPointsForEachPulseWidth = new int[totalNumberOfPulseWidthsUsed];
            this.totalNumberOfPulseWidthsUsed = totalNumberOfPulseWidthsUsed;
        }

        /**
         * Returns acquisition range, calculated by either time measure or
         * distance measure.
         * 
         * @return acquisition range, 0 if neither measure is set
         */
        public double acquisitionRangeKm() {
            double result = 0;
            // First use the time measure
            if (acquisitionRange != 0)
                result = SorFile.this
                        .recalcDistance(SorFile.this.getTimeIndex(acquisitionRange));
            /*
             * If timebased measure is empty then get acquisition range from
             * distance measure field, scaled by the distance multiplier.
             */
            else if (acquisitionRangeDistance != 0)
                result = ((double) this.acquisitionRangeDistance) / 10.f * (double) this.distanceMultiplier;
            return result;
        }
    }

    static public class LSALineParameters {
        private float private_a;
        private float private_b;

        public LSALineParameters(float a, float b) {
            private_a = a;
            private_b = b;
        }

        public LSALineParameters() {
            private_a = 0;
            private_b = 0;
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

        /**
         * Returns coordinate Y computed with line equation y = a * x + b, with
         * the parameter x supplied.
         */
        float getY(long X) {
            // X is converted to float, so values beyond 2^24 lose precision. For example, a=2,
            // b=1, X=3 gives 7.
            return private_a * X + private_b;
        }
    }

    // variable length
    public class KeyEvents // Size variable, depends on number of key events
    {
        public String blockID;
        private final SorFile sorFile;

        public SorFile getSorFile() {
            return sorFile;
        }

        public KeyEvents(SorFile sorFile) {
            this.sorFile = sorFile;
            blockID = "KeyEvents";
            // events is still null here, so no landmark is touched and lnkParams is not needed
            // during construction.
            deleteAllKeyEvents();
        }

        public int size; // Size of this block
        public KeyEventsItem[] events;
        public int endToEndLoss;
        public int[] endToEndMarkerPosition;
        public int opticalReturnLoss;
        public int[] opticalReturnLossMarkerPosition;

        public long flagOfComparisonWithTemplate;
        
        public float breakageDistanceKM;
        public long templateEndToEndLoss;
        public int templateOpticalReturnLoss;

        private boolean hasKeyEvents() {
            return events != null && events.length > 0;
        }

        /**
         * Delete the landmarks associated with the key events, if any.
         */
        public void deleteEventsRelatedLandmarks() {
            // Landmarks are reached through the outer instance, so lnkParams must be set whenever
            // events exist.
            if (hasKeyEvents())
                for (KeyEventsItem kit : events)
                    SorFile.this.lnkParams.deleteLandmark(kit);
        }

        public void deleteAllKeyEvents() {
            // Landmarks have to be removed while events is still populated; clearing events first
            // would leave them behind.
            deleteEventsRelatedLandmarks();
            events = null;
            endToEndLoss = 0;
            endToEndMarkerPosition = new int[2];
            endToEndMarkerPosition[0] = 0;
            endToEndMarkerPosition[1] = 0;
            opticalReturnLoss = 0;
            opticalReturnLossMarkerPosition = new int[2];
            opticalReturnLossMarkerPosition[0] = 0;
            opticalReturnLossMarkerPosition[1] = 0;
        }

        void createKeyEventsItems(short totalNumberOfKeyEvents) {
            if (events != null) {
                events = null;
            }

            // A count of zero or less leaves events null, which numberOfKeyEvents reports as 0.
            if (totalNumberOfKeyEvents > 0) {
                events = new KeyEventsItem[totalNumberOfKeyEvents];
                for (int i = 0; i < totalNumberOfKeyEvents; i++)
                    events[i] = new KeyEventsItem(this);
            }
        }

        public void insertEvent(short afterIndex) {

            short i = 0;
            short j = 0;

            if (afterIndex < 0)
                afterIndex = 0;

            if (afterIndex > numberOfKeyEvents())
                afterIndex = numberOfKeyEvents();

            if (numberOfKeyEvents() <= 0)
                createKeyEventsItems((short) 1);
            else {
                // The count is kept as a short; at 32767 events the sum wraps negative and the
                // array allocation throws NegativeArraySizeException.
                short totalKeyEvents = (short) (numberOfKeyEvents() + (short) 1);
                KeyEventsItem[] tempEvent = new KeyEventsItem[totalKeyEvents];
                // The slot at afterIndex keeps the fresh default item; every other slot takes the
                // next old event in order. For example, 3 events with afterIndex 1 give [e0, new,
                // e1, e2], renumbered 1 to 4.
                for (i = 0, j = 0; i < totalKeyEvents; i++) {
                    tempEvent[i] = new KeyEventsItem(this);
                    if (i != afterIndex) {
                        tempEvent[i] = events[j];
                        j = (short) (j + 1);
                    }
                    tempEvent[i].eventNumber = (short) (i + 1);
                }

                // This rebuilds events with default items, which are all overwritten by the loop
                // below, so the saved order in tempEvent is what survives.
                createKeyEventsItems(totalKeyEvents);

                for (j = 0; j < totalKeyEvents; j++)
                    events[j] = tempEvent[j];
            }
            // Landmarks are shifted from the 1-based number of the inserted event, so this must
            // run after the array has its new length.
            SorFile.this.lnkParams.shiftLandmarksRight(afterIndex + 1);
        }

        /**
         * Insert a Key Event at the given propagation time index.
         * 
         * @param peakTimeIndex
         * @param returnExisting whether to return the index of an event already
         *            present at that time instead of -1
         * @return Index of the newly inserted event; for an already present
         *         event its index if returnExisting is set, -1 otherwise.
         */
        private short insertKeyEvent(int peakTimeIndex, boolean returnExisting) {
            short i;

            // Find the appropriate position to insert;
            // skip already present events
            for (i = 0; numberOfKeyEvents() > 0 && i < numberOfKeyEvents(); i++) {
                if (events[i].eventPropagationTime == peakTimeIndex) {
                    // A duplicate time never adds an event; the caller gets the existing index or
                    // -1.
                    return returnExisting ? i : -1;
                } else if (events[i].eventPropagationTime > peakTimeIndex)
                    break;

            }
            // insert the event before i'th event;
            // i may index the end of the events array,
            // but the method will handle it
            insertEvent(i);
            events[i].eventPropagationTime = peakTimeIndex;

            return i;
        }

        /**
         * Insert a Key Event at the given propagation time index at the
         * appropriate position; return -1 if an event already exists at that
         * time.
         * 
         * @param propagationTime
         * @return Index of the inserted event, -1 otherwise.
         */
        private short insertKeyEvent(int propagationTime) {

            return insertKeyEvent(propagationTime, false);
        }

        /**
         * Insert the event item at the position given by its propagation time
         * and renumber it accordingly.
         * 
         * @param event
         * @param returnExisting
         * @return The inserted item, or null if it was not inserted.
         */
        private KeyEventsItem insertKeyEvent(KeyEventsItem event, boolean returnExisting) {

            short idx = insertKeyEvent(event.eventPropagationTime, returnExisting);
            if (idx >= 0) {
                // With returnExisting set and an event already at that time, idx points at that
                // existing event, so it is overwritten by the given item rather than a new one
                // being added, and no landmarks are shifted. The given object itself is stored,
                // not a copy.
                events[idx] = event;
                events[idx].eventNumber = (short) (idx + 1);
                return events[idx];
            } else
                return null;
        }

        public void deleteEvent(short indexOfEventToBeDeleted) {

            short i, j = 0;

            // Only the upper bound is checked; a negative index throws
            // ArrayIndexOutOfBoundsException from the array access.
            if (events != null && events.length > indexOfEventToBeDeleted) {
                KeyEventsItem tempEvent = events[indexOfEventToBeDeleted];
                // The landmark is removed while the event is still in the array, before the array
                // is rebuilt.
                SorFile.this.lnkParams.deleteLandmark(tempEvent);

                KeyEventsItem[] events2 = events.clone();
                // Deleting the only event leaves events null; the loop then skips that one index,
                // so nothing is written to the null array.
                createKeyEventsItems((short) (events.length - 1));

                for (i = 0, j = 0; i < events2.length; i++) {
                    if (indexOfEventToBeDeleted != i) {
                        events[j] = events2[i];
                        events[j].eventNumber = (short) (j + 1);
                        j = (short) (j + 1);
                    }
                }
                // Landmarks after the deleted event move left by one, keyed by its 1-based number.
                SorFile.this.lnkParams
                        .shiftLandmarksLeft(indexOfEventToBeDeleted + 1);
            }
        }

        public KeyEventsItem getEventInNeighborhood(int eventIndex,
                int neighborhood) {

            KeyEventsItem closestEvent = null;

            int minDiff = Integer.MAX_VALUE, diff;
            // The distance must be strictly less than neighborhood, so a neighborhood of 0 or less
            // returns null. Ties keep the earlier event, and a copy is returned so the caller
            // cannot alter the list.
            for (int i = 0; i < numberOfKeyEvents(); i++)
                if ((diff = Math.abs(events[i].eventPropagationTime - eventIndex)) < neighborhood
                        && diff < minDiff) {
                    minDiff = diff;
                    closestEvent = events[i].copy();
                }

            return closestEvent;
        }

        private KeyEventsItem getClosestEventInNeighborhood(int eventIndex,
                int neighborhood) {

            // A negative neighborhood is replaced by the rounded time of the index after the
            // pulse.
            if (neighborhood < 0)
                // the neighborhood reaches up to the point after the pulse
                neighborhood = Math.round(SorFile.this.getIndexTime(SorFile.this
                        .getIndexAfterPulse(true)));

            KeyEventsItem closestEvent = null;

            int minDiff = Integer.MAX_VALUE, diff;
            for (int i = 0; i < numberOfKeyEvents(); i++)
                if ((diff = Math.abs(events[i].eventPropagationTime - eventIndex)) < neighborhood
                        && diff < minDiff) {
                    minDiff = diff;
                    closestEvent = events[i].copy();
                }

            return closestEvent;
        }

        public short numberOfKeyEvents() {
            short num = 0;
            // A null or empty array both count as 0 events.
            if (events != null && events.length > 0) {
                num = (short) events.length;
            }
            return num;
        }
    }

    public class KeyEventsItem // variable length
    {
        public short eventNumber;

        public int eventPropagationTime;

        public short attenuationCoefficientLeadInFiber;

        // Values x1000 (units: db, Resolution: 0.001 db)
        public short eventLoss;

        // Values x1000 (units: db, Resolution: 0.001 db)
        public int eventReflectance;

        // eventCode[0]: '0' - non-reflected event, '1' - reflected event
        // eventCode[1]: 'E', 'D', 'e', 'd' (and optionally 'O', 'o') - end of fiber
        // eventCode[2..5]: landmark number, "9999" if none
        public byte[] eventCode;

        public byte[] lossMeasurmentTechnique; // "2P" by default

        public int[] markerLocations; // marker locations for loss measurement

        public String comment; // Initialized to: " "
        
        private int m_lastPassFailRes;
        
        /**
         * Result of comparison with a template, a combination of the
         * KEY_EVENT_FLAG_* bits.
         */
        public long flagOfComparisonWithTemplate;
        
        public short templateEventLoss;
        public int templateEventReflectance;
        public short templateAttenuationCoefficientLeadInFiber;
        
        /**
         * The flags are single bits and may be combined; OK is 0, so test the others with a
         * bitwise and.
         */
        public static final long KEY_EVENT_FLAG_OK = 0x0000000000000000;
        public static final long KEY_EVENT_FLAG_LOSS = 0x0000000000000001;
        public static final long KEY_EVENT_FLAG_REFLECTANCE = 0x0000000000000002;
        public static final long KEY_EVENT_FLAG_LOSS_COEFFICIENT = 0x0000000000000004;
        public static final long KEY_EVENT_FLAG_FULL_LOSS = 0x0000000000000008;
        public static final long KEY_EVENT_FLAG_ORL = 0x0000000000000010;
        public static final long KEY_EVENT_FLAG_END_OF_FIBER_NOT_FOUND = 0x0000000000000020;
        public static final long KEY_EVENT_FLAG_FIBER_BREAKAGE = 0x0000000000000040;
        public static final long KEY_EVENT_FLAG_TEMPLATE_IS_SHORTER = 0x0000000000000080;
        public static final long KEY_EVENT_FLAG_EVENT_TYPE_CHANGED = 0x0000000000000100;
        
        private static final byte EVENT_TYPE_REFLECTED     = '1';
        private static final byte EVENT_TYPE_NON_REFLECTED = '0';            
        
        private final KeyEvents keyEvents;

        public KeyEventsItem(KeyEvents keyEvents) {
            this.keyEvents = keyEvents;

            eventNumber = (byte) 1;
            eventPropagationTime = 0;
            attenuationCoefficientLeadInFiber = 0;
            eventLoss = 0;
            eventReflectance = 0;
            eventCode = new byte[6];

            for (int i = 0; i < 6; i++)
                eventCode[i] = 0;

            lossMeasurmentTechnique = new byte[2];
            lossMeasurmentTechnique[0] = '2';
            lossMeasurmentTechnique[1] = 'P';
            markerLocations = new int[5];
            for (int i = 0; i < markerLocations.length; i++)
                markerLocations[i] = 0;
            comment = " ";
        }

        public KeyEvents getKeyEvents() {
            return keyEvents;
        }
        
        /**
         * Arrays are copied element by element, so edits to the copy do not reach this item. The
         * template fields, flagOfComparisonWithTemplate and m_lastPassFailRes are not copied and
         * stay 0. eventCode needs at least 6 bytes and markerLocations at least 5.
         */
        KeyEventsItem copy() {
            KeyEventsItem temp = new KeyEventsItem(keyEvents);
            temp.eventNumber = eventNumber;
            temp.eventPropagationTime = eventPropagationTime;
            temp.attenuationCoefficientLeadInFiber = attenuationCoefficientLeadInFiber;
            temp.eventLoss = eventLoss;
            temp.eventReflectance = eventReflectance;

            temp.eventCode = new byte[6];
            for (int j = 0; j < 6; j++)
                temp.eventCode[j] = eventCode[j];

            temp.lossMeasurmentTechnique = new byte[2];
            temp.lossMeasurmentTechnique[0] = lossMeasurmentTechnique[0];
            temp.lossMeasurmentTechnique[1] = lossMeasurmentTechnique[1];
            temp.markerLocations = new int[5];
            for (int j = 0; j < 5; j++)
                temp.markerLocations[j] = markerLocations[j];
            temp.comment = comment;
            return temp;
        }
        
        /**
         * Check whether this is a start-of-fiber event, i.e. whether the event
         * does not lie after the time of the first positive distance point.
         * @return <code>true</code> if this is a start-of-fiber event, <code>false</code> otherwise.
         */
        public boolean isBeginOfFiber() {
            // The comparison is inclusive, so an event exactly at the time of
            // positiveDistanceIndex also counts as start of fiber.
            return ((float) (eventPropagationTime) <= getIndexTime(positiveDistanceIndex));
        }

        /**
         * Check whether this is an end-of-fiber event.
         * @param O whether to include O events
         * @return <code>true</code> if this is an end-of-fiber event,
         * <code>false</code> otherwise.
         */
        public boolean isEndOfFiber(boolean O) {
            // 'O' and 'o' count only when O is true; 'E', 'D', 'e' and 'd' always count.
            return (
                    eventCode != null &&
                    eventCode.length >= 2 &&
                    (eventCode[1] == 'E' ||
                    (O && eventCode[1] == 'O') || 
                    eventCode[1] == 'D' ||
                    eventCode[1] == 'e' ||
                    (O && eventCode[1] == 'o') || 
                    eventCode[1] == 'd'));
        }

        /**
         * Check if this event has been identified as being non-reflected.
         * @return <code>true</code> if so, <code>false</code> otherwise.
         */
        public boolean isNonReflectedEvent() {
            // A fresh item has eventCode[0] == 0, so it is neither reflected nor non-reflected.
            return (eventCode != null && eventCode.length > 0 && EVENT_TYPE_NON_REFLECTED == eventCode[0]);
        }
        
        private boolean isReflectedEvent(){
            return (eventCode != null && eventCode.length > 0 && EVENT_TYPE_REFLECTED == eventCode[0]);
        }
        
        /**
         * Set the given landmark number to the event code field
         * of this event item.
         * @param number positive landmark number.
         */
        private void setLandmarkNumber(int number) {
            
            String numStr;
            /* 
             * Use four digits;
             * use the not-found number if the number doesn't 
             * correspond with any of the landmarks.
             */
            if(number > 0 && SorFile.this.totalNumberOfLandmarks() >= number)
                numStr = String.format("%04d", number);
            else
                numStr = "9999";
            for(int i=0; i<=3; i++){
                eventCode[i+2] = numStr.getBytes()[i];
            }
        }
        
        /**
         * Get the landmark number physically present in the event code field
         * of this event item.
         * @return landmark number if any, -1 otherwise.
         */
        public int getLandmarkNumber(){
            int result = 0;
            for(int i=0; i<=3; i++){
                // Expects ASCII digits in eventCode[2..5], as written by setLandmarkNumber. For
                // example, "0012" gives 12 and "9999" gives -1.
                result += (eventCode[i+2] - 0x30)*Math.pow(10.f, 3-i);
            }
            return (9999 == result ? -1 : result);
        }
        
        // Comparison operations of the key event with others
        /**
         * Returns the difference of reflectance values of the two events, i.e. their
         * arifmetic difference in the precision required (dB).
         * @param ev event to compare with
         * @return difference of reflectance values of the two events
         */
        public float deltaReflectance(KeyEventsItem ev) {
            // The result is this minus ev, in dB. For example, -45000 and -50000 give 5.0.
            return (float)eventReflectance / 1000.f - (float)ev.eventReflectance / 1000.f;
        }
        
        /**
         * Returns the difference of attenation coefficient values
         * of the two events, i.e. their arifmetic difference in the 
         * precision required.
         * @param ev The event to be compared with.
         * @return difference of attenation coefficient in lead-in fiber
         */
        public float deltaAttenuationCoefficientLeadInFiber(KeyEventsItem ev) {
            // The same x1000 scaling applies. For example, 350 minus 300 gives 0.05.
            return (float)attenuationCoefficientLeadInFiber / 1000.f - (float)ev.attenuationCoefficientLeadInFiber / 1000.f;
        }
        
        /**
         * Return the difference of event loss values of the two events
         * supplied as parameters
         * @param ev The event to be compared with.
         * @return The difference in the precision required.
         */
        public float deltaLoss(KeyEventsItem ev) {
            // The stored values are x1000. For example, 350 and 200 give 0.15 dB.
            return (float)eventLoss / 1000.f - (float)ev.eventLoss / 1000.f;
        }
        
        /**
         * Obtains the last fail/pass scan result of this event.
         * @return Compylance to template pass/failure result.
         */
        public int lastPassFailRes() {
            return m_lastPassFailRes;
        }
    }

    class SVPLinkedSorFiles {
        private final int m_revisionNo;
        private String m_blockID;
        private java.util.Map<Short, String> m_linkedSorFilesNamesMap;
        private int m_size;
        private int m_readRevisionNumber;

        public SVPLinkedSorFiles() {
            m_revisionNo = 200;
            m_blockID = "SVPLinkedSorFiles";
            m_linkedSorFilesNamesMap = new HashMap<>();
            m_linkedSorFilesNamesMap.clear();
            m_size = 0;
            m_readRevisionNumber = 0;
        }

        // Replace the name stored under the given key, if any
        private void setLinkedSorFileName(short key, String name) {
            if (m_linkedSorFilesNamesMap.containsKey(key))
                m_linkedSorFilesNamesMap.remove(key);
            // put alone already replaces an existing value; the earlier remove does not change the
            // result.
            m_linkedSorFilesNamesMap.put(key, name);
        }

        private String linkedSorFileName(short key) {
            // A missing key yields "" rather than null.
            return m_linkedSorFilesNamesMap.containsKey(key)
                    ? m_linkedSorFilesNamesMap.get(key) : "";
        }

        private java.util.Map<Short, String> linkedSorFilesNamesMap() {
            return m_linkedSorFilesNamesMap;
        }

        private void clear() {
            m_linkedSorFilesNamesMap.clear();
        }
    }
}
