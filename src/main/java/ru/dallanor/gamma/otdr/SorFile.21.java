package ru.dallanor.gamma.otdr;
import java.util.ArrayList;

public class SorFile {

    public DataPts dataPts;

    public enum MeasureMode {

        MEASURE_MODE_NULL, MEASURE_MODE_MARKER,

        MEASURE_MODE_2P_LOSS,

        MEASURE_MODE_APPROX_LOSS,

        MEASURE_MODE_LSA_LOSS,

        MEASURE_MODE_REFLECTANCE, MEASURE_MODE_ORL
    }

    public int positiveDistanceIndex;

    public OTDRCursor[] cursor;

    public LSALineParameters[] lsaLine;

    public static class LSALineParameters {

        private float private_a, private_b;

        public LSALineParameters(float a, float b) {
            private_a = a;
            private_b = b;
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

        /**
         * Evaluates the line y = a*x + b in float.
         */
        float getY(long x) {
            return private_a*x + private_b;
        }
    }

    /**
     * Not static, because setDataIndex reads positiveDistanceIndex and dataPts of the enclosing
     * SorFile.
     */
    public class OTDRCursor {
        public static final int STATE_FREE = 0;

        public static final int STATE_CAN_DRAG = 1;

        public static final int STATE_DRAG = 2;

        private int dataIndex;

        private boolean shown;

        private int state;

        public OTDRCursor() {
            dataIndex = 0;
            shown = false;
            state = STATE_FREE;
        }

        public OTDRCursor(boolean shown) {
            dataIndex = 0;
            this.shown = shown;
            state = STATE_FREE;
        }

        public OTDRCursor(int dataIndex, boolean shown) {
            this.dataIndex = dataIndex;
            this.shown = shown;
            state = STATE_FREE;
        }

        public OTDRCursor(int dataIndex, boolean shown, int state) {
            this.dataIndex = dataIndex;
            this.shown = shown;
            this.state = state;
        }

        public OTDRCursor(OTDRCursor cursor) {
            dataIndex = cursor.dataIndex;
            shown = cursor.shown;
            state = cursor.state;
        }

        public int getDataIndex() {
            return dataIndex;
        }

        /**
         * Clamps to [positiveDistanceIndex, numberOfDataPoints-1]. The upper bound is applied
         * last, so it wins if the range is empty. Example: with 5 and 100 points, -3 becomes 5 and
         * 250 becomes 99.
         */
        public void setDataIndex(int newDataIndex) {

            dataIndex = newDataIndex < positiveDistanceIndex ? positiveDistanceIndex : newDataIndex ;
            dataIndex = dataIndex < dataPts.numberOfDataPoints -  1 ? dataIndex : dataPts.numberOfDataPoints -1 ;
        }

        public boolean isShown() {
            return shown;
        }

        public void setShown(boolean shown) {
            this.shown = shown;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    class RoughEventLimit {

        public int left, right;

        public RoughEventLimit() {
            left = 0;
            right = 0;
        }

        public RoughEventLimit(int left, int right) {
            this.left = left;
            this.right = right;
        }
    }

    public static class RoughKeyEvents {

        public short numberOfKeyEvents;

        public RoughKeyEventsItem[] events;

        public RoughKeyEvents() {
            numberOfKeyEvents = 0;
            events = null;
        }

        /**
         * Drops any existing items and allocates fresh default ones. A count of zero or less
         * leaves events null.
         */
        public void createKeyEventsItems(final short numberOfKeyEvents) {

            if (events != null) {
                events = null;
            }
            this.numberOfKeyEvents = numberOfKeyEvents;
            if (numberOfKeyEvents > 0) {
                events = new RoughKeyEventsItem[numberOfKeyEvents];
                for (int i = 0; i < this.numberOfKeyEvents; i++) {
                    events[i] = new RoughKeyEventsItem();
                }
            }
        }

        /**
         * Adds a copy of the event, keeping the list ordered by begin index. It goes in between
         * two stored events when it starts at or after the earlier one's end and ends at or before
         * the later one's begin. It replaces a stored event with the same begin index, or is
         * appended when it starts at or after the last event's end. Otherwise it is dropped and
         * the count does not change. Example: stored begins 10 and 50 with ends 20 and 60;
         * inserting begin 30, end 40 gives begins 10, 30, 50 and a count of 3.
         */
        public void insertEvent(final RoughKeyEventsItem event) {

            boolean needToShift = false;
            RoughKeyEventsItem insertedEvent = new RoughKeyEventsItem(event);
            if (numberOfKeyEvents > 0) {
                RoughKeyEventsItem[] newEvents = new RoughKeyEventsItem[numberOfKeyEvents + 1];
                for (int i = 0; i < numberOfKeyEvents + 1; i++) {
                    newEvents[i] = new RoughKeyEventsItem();
                }
                int curNumEvent = 0, curNumNewEvent = 0;

                while (curNumEvent < numberOfKeyEvents) {

                    // Index 0 is skipped, so this branch never places the new event before the
                    // first stored one.
                    if (curNumEvent > 0 &&
                            insertedEvent.eventBeginDataIndex < events[curNumEvent].eventBeginDataIndex &&
                            insertedEvent.eventBeginDataIndex >= events[curNumEvent - 1].eventEndDataIndex &&
                            insertedEvent.eventEndDataIndex <= events[curNumEvent].eventBeginDataIndex
                            ) {
                        newEvents[curNumNewEvent++] = insertedEvent;
                    }

                    // A matching begin index overwrites that slot instead of growing the list, so
                    // the count stays the same.
                    if (insertedEvent.eventBeginDataIndex == events[curNumEvent].eventBeginDataIndex) {
                        newEvents[curNumNewEvent] = insertedEvent;
                        needToShift = true;
                    } else {
                        newEvents[curNumNewEvent] = events[curNumEvent];
                    }
                    curNumEvent++;
                    curNumNewEvent++;
                }
                if(curNumEvent != curNumNewEvent){
                    numberOfKeyEvents++;
                }
                // Runs only when nothing was inserted or replaced. events still holds the old
                // array here, so numberOfKeyEvents-1 is the old last event.
                if(!needToShift && curNumEvent == curNumNewEvent)
                {
                    if(insertedEvent.eventBeginDataIndex >=
                            events[numberOfKeyEvents-1].eventEndDataIndex){
                        newEvents[numberOfKeyEvents++] = insertedEvent;
                    }
                }
                // createKeyEventsItems discards the current array, so newEvents has to be complete
                // before this call and is copied back right after it.
                createKeyEventsItems(numberOfKeyEvents);
                for (int i = 0; i < numberOfKeyEvents; i++) {
                    events[i] = newEvents[i];
                }
            } else {
                createKeyEventsItems((short) 1);
                events[0] = insertedEvent;
            }
        }

        /**
         * An out-of-range position is ignored. Deleting the only event leaves the count at 0 and
         * events null.
         */
        public void deleteEvent(final int marcerPos) {

            if (numberOfKeyEvents <= 0) {
                return;
            }
            if (marcerPos < 0 || marcerPos >= numberOfKeyEvents) {
                return;
            }
            RoughKeyEventsItem[] newEvents = new RoughKeyEventsItem[numberOfKeyEvents - 1];
            for (int i = 0; i < numberOfKeyEvents - 1; i++) {
                newEvents[i] = new RoughKeyEventsItem();
            }

            for (int curNumEvent = 0, curNumNewEvent = 0; curNumEvent < numberOfKeyEvents; curNumEvent++) {
                if (marcerPos != curNumEvent) {
                    newEvents[curNumNewEvent++] = events[curNumEvent];
                }
            }
            createKeyEventsItems((short) (numberOfKeyEvents - 1));
            for (int i = 0; i < numberOfKeyEvents; i++) {
                events[i] = newEvents[i];
            }
        }

    }

    public static class RoughKeyEventsItem {
        public int	eventBeginDataIndex;
        public int	eventExtremumDataIndex;
        public int	eventEndDataIndex;
        public float reflectance;
        public float eventLoss;
        public boolean isEndOfFiber;

        /**
         * Five cursor indexes addressed by the LSA_IDX_* constants; -1 marks an unset cursor. Only
         * slots A1 and A2 decide whether any layout is arranged. E3 then tells five-point from
         * two-point.
         */
        private int[] cursors;
        private boolean isCursorsArranged() {
            return cursors[0]>= 0 && cursors[1]>= 0;
        }
        private boolean isCursors5PArranged() {
            return isCursorsArranged() && cursors[LSA_IDX_E3] >= 0;
        }
        private boolean isCursors2PArranged() {
            return isCursorsArranged() && cursors[LSA_IDX_E3] < 0;
        }

        public RoughKeyEventsItem() {
            eventBeginDataIndex = -1;
            eventExtremumDataIndex = -1;
            eventEndDataIndex = -1;
            reflectance = 0.0f;
            eventLoss = 0.0f;
            isEndOfFiber = false;
            cursors = new int[5];
            for(int i = 0; i < cursors.length; i++)
            {
                cursors[i] = -1;
            }
        }

        /**
         * The cursor array is copied element by element, so edits to the copy do not reach the
         * original.
         */
        public RoughKeyEventsItem(final RoughKeyEventsItem   item) {
            cursors = null;
            eventBeginDataIndex = item.eventBeginDataIndex;
            eventExtremumDataIndex = item.eventExtremumDataIndex;
            eventEndDataIndex = item.eventEndDataIndex;
            reflectance = item.reflectance;
            eventLoss = item.eventLoss;
            isEndOfFiber = item.isEndOfFiber;
            cursors = new int[item.cursors.length];
            for (int i = 0; i < item.cursors.length; i++) {
                cursors[i] = item.cursors[i];
            }
        }

        /**
         * With technique "LS", five marker locations are read in the order B2, A1, A2, B1, E3.
         * Otherwise only two are read, as A1 and A2. In both cases the event ends at A2.
         */
        public RoughKeyEventsItem(final SorFile sor_file ,
                                  final KeyEventsItem  item) {
            cursors = null;
            eventBeginDataIndex =
                    sor_file.getTimeIndex(item.eventPropagationTime);

            cursors = new int[5];

            // loss measurement technique "LS"
            if( ('L' == item.lossMeasurmentTechnique[0]) &&
                    ('S' == item.lossMeasurmentTechnique[1]) ) {
                cursors[LSA_IDX_B2] = sor_file.getTimeIndex(item.markerLocations[0]);
                cursors[LSA_IDX_A1] = sor_file.getTimeIndex(item.markerLocations[1]);
                cursors[LSA_IDX_A2] = sor_file.getTimeIndex(item.markerLocations[2]);
                cursors[LSA_IDX_B1] = sor_file.getTimeIndex(item.markerLocations[3]);
                cursors[LSA_IDX_E3] = sor_file.getTimeIndex(item.markerLocations[4]);
                eventEndDataIndex =  cursors[LSA_IDX_A2];
            }
            else {
                cursors[LSA_IDX_B2] = -1;
                cursors[LSA_IDX_A1] = sor_file.getTimeIndex(item.markerLocations[0]);
                cursors[LSA_IDX_A2] = sor_file.getTimeIndex(item.markerLocations[1]);
                cursors[LSA_IDX_B1] = -1;
                cursors[LSA_IDX_E3] = -1;
                eventEndDataIndex =  cursors[LSA_IDX_A2];
            }

            isEndOfFiber = item.isEndOfFiber(true);
            eventExtremumDataIndex = eventBeginDataIndex;
            // Picks the lowest sample in [begin, end] inclusive, keeping the first one on ties. If
            // end is below begin, the extremum stays at begin.
            for(int i = eventBeginDataIndex; i <= eventEndDataIndex; i++)
            {
                if(sor_file.dataPts.scaledData[eventExtremumDataIndex] >
                        sor_file.dataPts.scaledData[i])
                {
                    eventExtremumDataIndex = i;
                }
            }
            // Stored values are thousandths, e.g. 350 becomes 0.35.
            reflectance = item.eventReflectance / 1000.0f;
            eventLoss  = item.eventLoss / 1000.0f;
        }

        /**
         * Five-point layout: loss is the vertical gap between the right and left fitted lines at
         * E3. Two-point layout: loss is scaledData[A2] minus scaledData[A1]. With neither layout,
         * eventLoss is left unchanged and false is returned.
         */
        private boolean recalcEventLoss(final SorFile file) {
            boolean recalced = false;
            if( isCursors5PArranged() ) {
                LSALineParameters begLSALine =
                        file.getLSALine(cursors[LSA_IDX_B2], cursors[LSA_IDX_A1]);
                LSALineParameters endLSALine =
                        file.getLSALine(cursors[LSA_IDX_A2], cursors[LSA_IDX_B1]);

                eventLoss = (float) (endLSALine.getY(cursors[LSA_IDX_E3]) - begLSALine.getY(cursors[LSA_IDX_E3]));
                recalced = true;
            } else if( isCursors2PArranged() ) {
                eventLoss = file.dataPts.scaledData[cursors[LSA_IDX_A2]] -
                        file.dataPts.scaledData[cursors[LSA_IDX_A1]];
                recalced = true;
            }
            return recalced;
        }

        /**
         * optDataPoints holds [moving point, fixed point], and index 0 is overwritten with the
         * result. The moving point steps one index at a time toward the midpoint. It stops early
         * once the attenuation coefficient is within 0.02 of the nominal one, and otherwise the
         * closest point seen is kept. Example: left 100, right 120 tests 100 to 109; left 120,
         * right 100 tests 120 down to 111.
         */
        private boolean optimizeLSALine(final SorFile file,
                                        ArrayList<Integer> optDataPoints) {

            boolean optimized = false;
            int leftDataPoint = optDataPoints.get(0);
            int rightDataPoint = optDataPoints.get(1);

            // Points fewer than 4 indexes apart are not adjusted.
            if( Math.abs(rightDataPoint - leftDataPoint) < 4 )
                return false;

            double nominalAttCoeff = file.getNominalAttKoeff_dBPerKm();
            int sign = leftDataPoint < rightDataPoint ? 1 : -1;
            double mostCloseDifference = Double.MAX_VALUE;
            int mostCloseDataPoint = -1;
            int dataPoint = leftDataPoint;

            // move the first point towards the middle of the interval until the
            // attenuation coefficient is close enough to the nominal one
            do
            {
                double attCoeff =
                        file.getLSAAttenuationCoefficient(dataPoint, rightDataPoint);
                double difference = Math.abs(nominalAttCoeff - attCoeff);

                if(mostCloseDifference > difference) {
                    mostCloseDataPoint = dataPoint;
                    mostCloseDifference = difference;
                }

                optimized =
                        mostCloseDataPoint >= 0 &&
                                mostCloseDifference <= 0.02f;
                dataPoint += sign;
            }
            while((leftDataPoint >= rightDataPoint || dataPoint < (rightDataPoint + leftDataPoint) / 2) &&
                    (leftDataPoint <= rightDataPoint || dataPoint > (rightDataPoint + leftDataPoint) / 2) &&
                    !optimized);

            // Once any difference was comparable, the closest point is returned and reported as
            // optimized, even if it never came within 0.02. It stays -1 only if every difference
            // was NaN.
            if (mostCloseDataPoint >= 0) {
                optDataPoints.set(0, mostCloseDataPoint);
                optimized = true;
            }

            return optimized;
        }

        /**
         * Overwrites B2 and A1 even when optimization fails. B2 moves from the previous event's
         * end toward A1.
         */
        private boolean optimizeLeftLSALine(final SorFile file,
                         final RoughKeyEventsItem prevEvent) {

            boolean optimized = false;
            if (prevEvent != null) {
                cursors[LSA_IDX_B2] = prevEvent.eventEndDataIndex;
                cursors[LSA_IDX_A1] = Math.max(0, eventBeginDataIndex - 1);

                ArrayList<Integer> optDataPoints = new ArrayList<Integer>();

                optDataPoints.add(cursors[LSA_IDX_B2]);
                optDataPoints.add(cursors[LSA_IDX_A1]);

                optimized = optimizeLSALine(file, optDataPoints);

                if (optimized) {
                    cursors[LSA_IDX_B2] = optDataPoints.get(0);
                }
            }
            return optimized;
        }

        /**
         * Overwrites A2 and B1 even when optimization fails. B1 moves from the next event's begin
         * toward A2.
         */
        private boolean optimizeRightLSALine(final SorFile file,
                                            final RoughKeyEventsItem nextEvent) {

            boolean optimized = false;
            if (nextEvent != null) {
                cursors[LSA_IDX_A2] = eventEndDataIndex;
                cursors[LSA_IDX_B1] = nextEvent.eventBeginDataIndex;

                ArrayList<Integer> optDataPoints = new ArrayList<Integer>();

                optDataPoints.add(cursors[LSA_IDX_B1]);
                optDataPoints.add(cursors[LSA_IDX_A2]);

                optimized = optimizeLSALine(file, optDataPoints);

                if (optimized) {
                    cursors[LSA_IDX_B1] = optDataPoints.get(0);
                }
            }

            return optimized;
        }

        /**
         * The first event (no previous) gets the two-point layout A1=begin, A2=end. The last event
         * (no next) uses the final data point as B1. Any other event uses the next event's begin.
         * In both of those cases B2 starts at the previous event's end and A1 one index before the
         * begin, clamped at 0.
         */
        private void arrangeCursors(final SorFile file,
                                    final RoughKeyEventsItem prevEvent,
                                    final RoughKeyEventsItem nextEvent) {

            if( prevEvent == null) {
                cursors[LSA_IDX_B2] = -1;
                cursors[LSA_IDX_E3] = -1;
                cursors[LSA_IDX_B1] = -1;
                cursors[LSA_IDX_A1] = eventBeginDataIndex;
                cursors[LSA_IDX_A2] = eventEndDataIndex;
            } else if(nextEvent == null){
                cursors[LSA_IDX_B2] = prevEvent.eventEndDataIndex;
                cursors[LSA_IDX_E3] = eventBeginDataIndex;
                cursors[LSA_IDX_B1] = file.dataPts.numberOfDataPoints-1;
                cursors[LSA_IDX_A1] = Math.max(0, eventBeginDataIndex - 1);
                cursors[LSA_IDX_A2] = eventEndDataIndex;

                // A zero reflectance on the last event is recomputed from the lowest sample in
                // [begin, end). The end index itself is excluded.
                if(reflectance == 0){
                    int spl_index = eventBeginDataIndex;
                    for(int j = eventBeginDataIndex; j < eventEndDataIndex; j++){
                        if(file.dataPts.scaledData[j] < file.dataPts.scaledData[spl_index]){
                            spl_index = j;
                        }
                    }
                    reflectance = file.calcReflectance(eventBeginDataIndex, spl_index);
                }
            } else {
                cursors[LSA_IDX_B2] = prevEvent.eventEndDataIndex;
                cursors[LSA_IDX_E3] = eventBeginDataIndex;
                cursors[LSA_IDX_B1] = nextEvent.eventBeginDataIndex;
                cursors[LSA_IDX_A1] = Math.max(0, eventBeginDataIndex - 1);
                cursors[LSA_IDX_A2] = eventEndDataIndex;
            }

            // With no next event, optimizeRightLSALine does nothing, so B1 stays on the last data
            // point.
            if( isCursors5PArranged() ) {
                optimizeLeftLSALine(file, prevEvent);
                optimizeRightLSALine(file, nextEvent);

                //Проверка на правильность выбора точек LSA
                //на основании угла между LSA линиями.
                LSALineParameters begLSALine =
                        file.getLSALine(cursors[LSA_IDX_B2], cursors[LSA_IDX_A1]);
                LSALineParameters endLSALine =
                        file.getLSALine(cursors[LSA_IDX_A2], cursors[LSA_IDX_B1]);
                double angle = file.getAngleBetweenLSALinesViaAtan(begLSALine, endLSALine);
                // When the angle between the two lines is not finite or is at least 0.2 degrees,
                // the cursors fall back to the two-point layout.
                if (
                        !Double.isFinite(angle) ||
                        Math.toDegrees(angle) >= 0.2)
                {
                    cursors[LSA_IDX_B2] = -1;
                    cursors[LSA_IDX_E3] = -1;
                    cursors[LSA_IDX_B1] = -1;
                    cursors[LSA_IDX_A1] = eventBeginDataIndex;
                    cursors[LSA_IDX_A2] = eventEndDataIndex;
                }
            }


            recalcEventLoss(file);

            // Fitted lines can yield NaN or infinity, and such values are stored as 0.
            reflectance = !Float.isFinite(reflectance) ? 0 : reflectance ;
            eventLoss = !Float.isFinite(eventLoss) ? 0 : eventLoss ;
        }

        static private final int LSA_IDX_A1 = 0;
        static private final int LSA_IDX_A2 = 1;
        static private final int LSA_IDX_B2 = 2;
        static private final int LSA_IDX_B1 = 3;
        static private final int LSA_IDX_E3 = 4;
    }

    public static class MapItem {
        public String	id;
        public int		revisionNo;
        public int		size;

        public MapItem() {
            id = "";
            revisionNo = 0;
            size = 0;
        }
    }

    public class SpecialProprietary {
        public String	blockID;
        public byte[]	buffer;
        public int		size;
    }

    public class Cksum {
        public String	blockID;
        public int		size;
        public int		checksum;

        public Cksum() {
            blockID = "Cksum";
        }
    }

    class SVPPassFailThresholds {
        /**
         * Flag values are distinct powers of two, so results combine as a bit mask; splice loss
         * plus reflectance is 5.
         */
        public final int PASS_FAIL_SUCCESS = 0;
        public final int PASS_FAIL_SPLICE_LOSS = 1;
        public final int PASS_FAIL_CONNECTOR_LOSS = 2;
        public final int PASS_FAIL_REFLECTANCE = 4;
        public final int PASS_FAIL_FIBER_SECTION_ATTENUATION = 8;
        public final int PASS_FAIL_SPAN_LOSS = 16;
        public final int PASS_FAIL_SPAN_LENGTH = 32;
        public final int PASS_FAIL_SPAN_ORL = 64;
        public final int PASS_FAIL_MACROBEND = 128;
        public final int DEFAULT_PASS_FAIL_SPICE_LOSS = 1000;
        public final int DEFAULT_PASS_FAIL_CONNECTOR_LOSS = 1000;
        public final int DEFAULT_PASS_FAIL_REFLECTANCE = -40000;
        public final int DEFAULT_PASS_FAIL_FIBER_SECTION_ATTENUATION = 400;
        public final int DEFAULT_PASS_FAIL_SPAN_LOSS = 45000;
        public final int DEFAULT_PASS_FAIL_SPAN_LENGTH = 0;
        public final int DEFAULT_PASS_FAIL_SPAN_ORL = 27000;
        public final int DEFAULT_PASS_FAIL_INCLUDE_SPAN_START = 0;
        public final int DEFAULT_PASS_FAIL_INCLUDE_SPAN_END = 0;
        public final int DEFAULT_PASS_FAIL_TEST_START_KM = 0;
        public final int DEFAULT_PASS_FAIL_TEST_END_KM = 0;
        public final int DEFAULT_PASS_FAIL_MACROBEND_DETECTION_WL = 1550;
        public final int DEFAULT_PASS_FAIL_MACROBEND_DETECTION_LOSS = 500;
        public final int m_revisionNo = 201;
        public String	m_blockID;
        public int		m_spliceLoss;
        public int		m_connectorLoss;
        public int		m_reflectance;
        public int		m_fiberSectionAttenuation;
        public int		m_spanLoss;
        public long		m_spanLength;
        public int		m_spanORL;
        public byte		m_includeSpanStart;
        public byte		m_includeSpanEnd;
        public int		m_passFailTestStartKm;
        public int		m_passFailTestEndKm;
        public short	m_macrobendDetectionWaveLength;
        public int		m_macrobendDetectionLoss;
        public int		m_size;
        private int		m_readRevisionNumber;

        public SVPPassFailThresholds() {
            m_blockID = "SVPPassFailThresholds";
            m_spliceLoss = DEFAULT_PASS_FAIL_SPICE_LOSS;
            m_connectorLoss = DEFAULT_PASS_FAIL_CONNECTOR_LOSS;
            m_reflectance = DEFAULT_PASS_FAIL_REFLECTANCE;
            m_fiberSectionAttenuation = DEFAULT_PASS_FAIL_FIBER_SECTION_ATTENUATION;
            m_spanLoss = DEFAULT_PASS_FAIL_SPAN_LOSS;
            m_spanLength = DEFAULT_PASS_FAIL_SPAN_LENGTH;
            m_spanORL = DEFAULT_PASS_FAIL_SPAN_ORL;
            // These final fields have constant initializers, which lets int constants be assigned
            // to byte and short fields without a cast. Making the initializers non-constant would
            // stop this from compiling.
            m_includeSpanStart = DEFAULT_PASS_FAIL_INCLUDE_SPAN_START;
            m_includeSpanEnd = DEFAULT_PASS_FAIL_INCLUDE_SPAN_END;
            m_passFailTestStartKm = DEFAULT_PASS_FAIL_TEST_START_KM;
            m_passFailTestEndKm = DEFAULT_PASS_FAIL_TEST_END_KM;
            m_macrobendDetectionWaveLength = DEFAULT_PASS_FAIL_MACROBEND_DETECTION_WL;
            m_macrobendDetectionLoss = DEFAULT_PASS_FAIL_MACROBEND_DETECTION_LOSS;
            m_size = 0;
            m_readRevisionNumber = 0;
        }
    }

    public static class Landmark {
        public short	landmarkNumber = 1;
        public byte[]	landmarkCode;
        public int		landmarkLocation;
        public short	relatedEventNumber;
        public int[]	gpsInformation;
        public short	fiberCorrectionFactorLeadInFiber;
        public int		sheathMarkerEnteringLandmark;
        public int		sheathMarkerLeavingLandmark;
        public byte[]	unitsOfSheathMarkerLeavingLandmark;
        public short	modeFieldDiameterLeavingLandmark;
        String			comment;

        public Landmark() {
            landmarkCode = new byte[2];
            landmarkCode[1] = 0;
            landmarkCode[0] = 0;
            landmarkLocation = 0;
            relatedEventNumber = 1;
            gpsInformation = new int[2];
            gpsInformation[1] = 0;
            gpsInformation[0] = 0;
            fiberCorrectionFactorLeadInFiber = 0;
            sheathMarkerEnteringLandmark = 0;
            sheathMarkerLeavingLandmark = 0;
            unitsOfSheathMarkerLeavingLandmark = new byte[2];
            unitsOfSheathMarkerLeavingLandmark[0] = 'F';
            unitsOfSheathMarkerLeavingLandmark[1] = 'T';
            modeFieldDiameterLeavingLandmark = 88;
            comment = " ";
        }
    }

    public static class DeadZones {
        public float	eventDeadZone;
        public float	eventDeadZoneTelcordia = 0.0f;
        public float	attenuationDeadZone = 0.0f;

        /**
         * Package-private, so only this package can create instances. eventDeadZone starts at 0 by
         * default.
         */
        DeadZones() {
        }
    }

    enum TraceQuality {
        TQ_Good,
        TQ_Bad
    }
}
