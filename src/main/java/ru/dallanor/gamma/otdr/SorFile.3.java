package ru.dallanor.gamma.otdr;

import java.util.ArrayList;

public class SorFile { //extraction
    public int positiveDistanceIndex = 0;
    public float exactMaxData;
    public float exactMinData;
    private byte[] sorFileBuffer; // Фрагмент открытого sor файла
    private int bufferOffset = 0; // Смещение в массиве SOR файла
    public static class Map{
        public String blockID = null;
        public int revisionNo = 0; // 2
        public int size = 0; // 4 в байтах
        public short numberOfBlocks = 1;
        public MapItem[] mapItems = null;

        public void createMapItems(short numberOfBlocks) {
            if (this.mapItems != null) {
                this.mapItems = null;
            }
            this.mapItems = new MapItem[numberOfBlocks-1];
            this.numberOfBlocks = numberOfBlocks;
        }
    }
    public static class MapItem { // Информация о порядке расположения блоков в SOR файле(содержимое MAP)
        public String id = "";
        public int revisionNo = 0; // 2
        public int size = 0; // 4 в байтах
    }

    private byte[] extractByteArray(int n) {
        byte ret[] = new byte[n];
        for (int i = 0,  j = bufferOffset; j < bufferOffset + n; i++, j++) {
            if (j < sorFileBuffer.length)
                ret[i] = sorFileBuffer[j];
            else
                break;
        }
        bufferOffset += n;
        return ret;
    }
    private byte extractByte() {
        byte cur = 0;
        if (bufferOffset < sorFileBuffer.length) {
            cur = sorFileBuffer[bufferOffset++];
        }
        return cur;
    }
    private long extractUnsignedLong() {
        long cur = 0;
        if (bufferOffset+3 < sorFileBuffer.length) {
            cur = (((long) (sorFileBuffer[bufferOffset + 3] & 0xff) << 8
                    | (long) (sorFileBuffer[bufferOffset + 2] & 0xff)) << 8
                    | (long) (sorFileBuffer[bufferOffset + 1] & 0xff)) << 8
                    | (long) (sorFileBuffer[bufferOffset++] & 0xff);
            bufferOffset += 3;
        }
        return cur;
    }
    private int extractLong() {
        int cur = 0;
        if (bufferOffset+3 < sorFileBuffer.length) {
            cur = ((sorFileBuffer[bufferOffset + 3] << 8
                    | (int) (sorFileBuffer[bufferOffset + 2] & 0xff)) << 8
                    | (int) (sorFileBuffer[bufferOffset + 1] & 0xff)) << 8
                    | (int) (sorFileBuffer[bufferOffset++] & 0xff);
            bufferOffset += 3;

        }
        return cur;
    }
    private short extractShort() {
        short cur = 0;
        if (bufferOffset+1 < sorFileBuffer.length) {
            cur = (short) ((short) sorFileBuffer[bufferOffset + 1] << 8 | (short) (sorFileBuffer[bufferOffset] & 0xff));
            bufferOffset += 2;
        }
        return cur;
    }
    private int extractUnsignedShort() {
        int cur = 0;
        if (bufferOffset+1 < sorFileBuffer.length) {
            cur = ((int) (sorFileBuffer[bufferOffset + 1] & 0xff) << 8 | (int) (sorFileBuffer[bufferOffset] & 0xff));
            bufferOffset += 2;
        }
        return cur;
    }
    private boolean extractMapBlock() {
        startExtraction();

        this.map.blockID = this.extractString(); // ID конкретной опции "MAP" в текущем случае
        if (this.map.blockID.toUpperCase().compareToIgnoreCase("MAP") != 0)
        {
            return false;
        }
        this.map.revisionNo = this.extractUnsignedShort(); // Версия блока опций
        this.map.size = this.extractLong(); // Размер блока опции MAP
        short mapBlocks = this.extractShort(); // Количество опций см. ниже в этой же функции
        this.isDataPtsPresent = false;
        this.isSVPReferenceParamsPresent = false;
        this.m_isSVPPassFailThresholdsPresent = false;
        this.m_isSVPLinkedSorFilesPresent = false;
        keyEvents.deleteAllKeyEvents();
        lnkParams.deleteAllLandmarks();

        ArrayList<MapItem> mapItems = new ArrayList<>();

        this.map.numberOfBlocks = 1;
        do {
            this.map.numberOfBlocks++;
            MapItem item = new MapItem();
            item.id = this.extractString();
            item.revisionNo = this.extractUnsignedShort();
            item.size = this.extractLong();

            mapItems.add(item);

            if (0 == item.id.compareToIgnoreCase("Cksum") && this.map.numberOfBlocks == mapBlocks) {
                bufferOffset = this.map.size;
            }

        } while (bufferOffset < this.map.size && bufferOffset < sorFileBuffer.length);
        if (bufferOffset > this.map.size) { //Обнаружено противоречие
            bufferOffset = this.map.size;
        }

        //Сохранение информации о пунктах MapItems
        if (this.map.mapItems != null) {
            this.map.mapItems = null;
        }
        this.map.mapItems = new MapItem[this.map.numberOfBlocks - 1];
        for (int i=0; i<(this.map.numberOfBlocks - 1); i++) {
            this.map.mapItems[i] = mapItems.get(i);
            if (this.map.mapItems[i].id.compareTo("DataPts") == 0) {
                this.isDataPtsPresent = true;
            }
            if (this.map.mapItems[i].id.compareTo("SVPReferenceParams") == 0) {
                this.isSVPReferenceParamsPresent = true;
            }
            if (this.map.mapItems[i].id.compareTo("SVPPassFailThresholds") == 0) {
                this.m_isSVPPassFailThresholdsPresent = true;
                this.m_svpPassFailThresholds.m_readRevisionNumber = this.map.mapItems[i].revisionNo;
            }
            if (this.map.mapItems[i].id.compareTo("SVPLinkedSorFiles") == 0) {
                this.m_isSVPLinkedSorFilesPresent = true;
                this.m_svpLinkedSorFiles.m_readRevisionNumber = this.map.mapItems[i].revisionNo;
            }
        }

        if (!isSVPReferenceParamsPresent) {
            svpReferenceParams.clear();
        }
        return true;
    }

    private void extractGenParamsBlock() {
        this.genParams.blockID = this.extractString();
        this.genParams.languageCode = this.extractByteArray(2); // Кодировка
        this.genParams.cableID = this.extractString();
        this.genParams.fiberID = this.extractString();
        this.genParams.fiberType = this.extractShort();
        this.genParams.nominalWaveLength = this.extractShort();
        this.genParams.originatingLocation = this.extractString();
        this.
                genParams.terminatingLocation = this.extractString();
        this.genParams.cableCode = this.extractString();
        this.genParams.currentDataFlag = this.extractByteArray(2);
        this.genParams.userOffset = this.extractLong();
        this.genParams.userOffsetDistance = this.extractLong();
        this.genParams.operatorCode = this.extractString();
        this.genParams.comment = this.extractString();
    }

    private void extractSupParamsBlock() {
        this.supParams.blockID = this.extractString();
        this.supParams.supplierName = this.extractString();
        this.supParams.otdrMainFrameID = this.extractString();
        this.supParams.otdrMainFrameSN = this.extractString();
        this.supParams.opticalModuleID = this.extractString();
        this.supParams.opticalModuleSN = this.extractString();
        this.supParams.softwareRevision = this.extractString();
        this.supParams.other = this.extractString();
    }

    private boolean isGoodPulse(int wd) {
        if (0 >= wd) {
            return false;
        }
        final int maxMinorWD = 1000;
        if (wd < maxMinorWD) {
            return true;
        }
        final int sampleSizeWD = 100;
        if (wd / sampleSizeWD * sampleSizeWD == wd) {
            return true;
        }
        return false;
    }

    private int recoverBadBigPulse(int wd) {
        final int quotSampleSize = (2 << 14);
        final int quotSampleMirroring = 2;
        final int maxRecoveryAttempts = quotSampleMirroring * 10;
        int recoveryAttempts = 0;
        int resWD = wd;
        while (!isGoodPulse(resWD)) {
            resWD += quotSampleSize;
            recoveryAttempts++;
            if (maxRecoveryAttempts < recoveryAttempts) {
                resWD = 0;
                break;
            }
        }
        return resWD;
    }

    private int checkBigPulseWidth(int wd) {
        int res = wd;
        if (!isGoodPulse(wd)) {
            res = recoverBadBigPulse(wd);
        }
        return res;
    }

    private void extractFxdParamsBlock() {
        this.fxdParams.blockID = this.extractString();
        this.fxdParams.dateTimeStamp = this.extractUnsignedLong();
        this.fxdParams.unitsOfDistance = this.extractByteArray(2);

        if (this.fxdParams.unitsOfDistance[0] == 'k' &&
                this.fxdParams.unitsOfDistance[1] == 'm')
        {
            this.fxdParams.distanceMultiplier = 1;
        }
        else if (this.fxdParams.unitsOfDistance[0] == 'm' &&
                this.fxdParams.unitsOfDistance[1] == 't')
        {
            this.fxdParams.distanceMultiplier = 1.0f/1000;
        }
        else if (this.fxdParams.unitsOfDistance[0] == 'f' &&
                this.fxdParams.unitsOfDistance[1] == 't')
        {
            this.fxdParams.distanceMultiplier = 0.0003048f;
        }
        else if (this.fxdParams.unitsOfDistance[0] == 'k' &&
                this.fxdParams.unitsOfDistance[1] == 'f')
        {
            this.fxdParams.distanceMultiplier = 3.048e-1f;
        }
        else if (this.fxdParams.unitsOfDistance[0] == 'm' &&
                this.fxdParams.unitsOfDistance[1] == 'i')
        {
            this.fxdParams.distanceMultiplier = 1.609344f; // 1 миля = 5280 футам = 1.609344 км
        }
        else {
            this.fxdParams.distanceMultiplier = 1;
        }

        this.fxdParams.actualWaveLength = this.extractShort();
        this.fxdParams.acquisitionOffset = this.extractLong();
        this.fxdParams.acquisitionOffsetDistance = this.extractLong();
        this.fxdParams.totalNumberOfPulseWidthsUsed = this.extractShort();
        this.fxdParams.createFxdParamsItems(this.fxdParams.totalNumberOfPulseWidthsUsed);

        for (int i=0; i<this.fxdParams.totalNumberOfPulseWidthsUsed; i++) {
            this.fxdParams.pulseWidthsUsed[i] = this.extractShort();
            if (0 == this.supParams.opticalModuleID.compareTo("GammaDM-1")) {
                this.fxdParams.pulseWidthsUsed[i] = checkBigPulseWidth( this.fxdParams.pulseWidthsUsed[i]);
            }
        }

        for (int i=0; i<this.fxdParams.totalNumberOfPulseWidthsUsed; i++) {

            this.fxdParams.dataSpacing[i] = this.extractLong();
        }

        for (int i=0; i<this.fxdParams.totalNumberOfPulseWidthsUsed; i++) {
            this.fxdParams.numberOfDataPointsForEachPulseWidth[i] = this.extractLong();
        }

        this.fxdParams.groupIndex = this.extractLong();
        this.fxdParams.backscatterCoefficient = this.extractShort();

        this.fxdParams.numberOfAverages = this.extractLong();

        this.fxdParams.averagingTime = this.extractUnsignedShort();

        this.fxdParams.acquisitionRange = this.extractLong();

        this.fxdParams.acquisitionRangeDistance = this.extractLong();

        this.fxdParams.frontPannelOffset = this.extractLong();

        this.fxdParams.noiseFloorLevel = this.extractUnsignedShort();

        this.fxdParams.noiseFloorScaleFactor = this.extractShort();

        this.fxdParams.powerOffsetFirstPoint = this.extractUnsignedShort(); // беззнаковый вариант

        this.fxdParams.lossThreshold = this.extractUnsignedShort();

        this.fxdParams.reflectanceThreshold = this.extractUnsignedShort();

        this.fxdParams.endOfFiberThreshold = this.extractUnsignedShort();

        this.fxdParams.traceType = this.extractByteArray(2);
        for (int i=0; i<4; i++) {
            this.fxdParams.windowCoordinates[i] = this.extractLong();
        }
    }

    private void extractKeyEventsBlock() {
        KeyEventsItem c_currKeyEventsItem;

        this.keyEvents.blockID = this.extractString();
        short numberOfKeyEvents = this.extractShort();

        this.keyEvents.createKeyEventsItems(numberOfKeyEvents);

        for (int i = 0; i<this.keyEvents.numberOfKeyEvents(); i++) {
            c_currKeyEventsItem = new KeyEventsItem(this.keyEvents);
            c_currKeyEventsItem.eventNumber = this.extractShort();

            c_currKeyEventsItem.eventPropagationTime = this.extractLong();

            c_currKeyEventsItem.attenuationCoefficientLeadInFiber = this.extractShort();

            c_currKeyEventsItem.eventLoss = this.extractShort();

            c_currKeyEventsItem.eventReflectance = this.extractLong();

            c_currKeyEventsItem.eventCode = this.extractByteArray(6);

            c_currKeyEventsItem.lossMeasurmentTechnique = this.extractByteArray(2);

            for (int j = 0; j<5; j++) {
                c_currKeyEventsItem.markerLocations[j] = this.extractLong();
            }
            c_currKeyEventsItem.comment = this.extractString();

            this.keyEvents.events[i] = c_currKeyEventsItem;
        }

        this.keyEvents.endToEndLoss = this.extractLong();

        this.keyEvents.endToEndMarkerPosition[0] = this.extractLong();

        this.keyEvents.endToEndMarkerPosition[1] = this.extractLong();

        this.keyEvents.opticalReturnLoss = this.extractUnsignedShort();

        this.keyEvents.opticalReturnLossMarkerPosition[0] = this.extractLong();

        this.keyEvents.opticalReturnLossMarkerPosition[1] = this.extractLong();
    }

    private void extractLnkParamsBlock() {
        this.lnkParams.blockID = this.extractString();
        short noOfLandmarks = this.extractShort();
        this.lnkParams.createLnkParamsItems(noOfLandmarks);
        for (int i=0; i<noOfLandmarks; i++) {
            Landmark landmark = new Landmark();
            landmark.landmarkNumber = this.extractShort();

            landmark.landmarkCode = this.extractByteArray(2);

            landmark.landmarkLocation = this.extractLong();

            landmark.relatedEventNumber = this.extractShort();

            landmark.gpsInformation[0] = this.extractLong();

            landmark.gpsInformation[1] = this.extractLong();

            landmark.fiberCorrectionFactorLeadInFiber = this.extractShort();

            landmark.sheathMarkerEnteringLandmark = this.extractLong();

            landmark.sheathMarkerLeavingLandmark = this.extractLong();

            landmark.unitsOfSheathMarkerLeavingLandmark = this.extractByteArray(2);
            landmark.modeFieldDiameterLeavingLandmark = this.extractShort();
            landmark.comment = this.extractString();

            this.lnkParams.landmarks[i] = landmark;
        }
    }
    private void extractDataPtsBlock() {
        this.dataPts.blockID = this.extractString();
        int numberOfDataPoints = this.extractLong();
        int availableDataPoints = Math.max(0, (sorFileBuffer.length - bufferOffset) / 2);
        this.dataPts.numberOfDataPoints = Math.max(0, Math.min(numberOfDataPoints, availableDataPoints));
        this.dataPts.totalNumberScaleFactorsUsed = this.extractShort();

        this.dataPts.createDataPtsItems(this.dataPts.numberOfDataPoints,this.dataPts.totalNumberScaleFactorsUsed);
        this.dataPts.maxData = -2147.38530f;
        this.dataPts.minData = 2147.38530f;
        updatePositiveDistanceIndex();
        int point = 0;
        for (int i=0; i<this.dataPts.totalNumberScaleFactorsUsed; i++) {
            this.dataPts.totalDataPointsUsingScaleFactor[i] = this.extractLong();
            this.dataPts.scaleFactors[i] = this.extractShort();

            if (this.dataPts.totalNumberScaleFactorsUsed == 1 && this.dataPts.totalDataPointsUsingScaleFactor[0] != this.dataPts.numberOfDataPoints) {
                this.dataPts.totalDataPointsUsingScaleFactor[0] = this.dataPts.numberOfDataPoints;
            }

            for (int j = 0; j<this.dataPts.totalDataPointsUsingScaleFactor[i] && point < this.dataPts.data.length; j++) {
                this.dataPts.data[point] = this.extractUnsignedShort();
                this.dataPts.scaledData[point] = this.dataPts.scaleFactors[i] * this.dataPts.data[point] / 1000000f;
                if (point >= positiveDistanceIndex) {
                    this.dataPts.maxData = Math.max(this.dataPts.maxData, this.dataPts.scaledData[point]);
                    this.dataPts.minData = Math.min(this.dataPts.minData, this.dataPts.scaledData[point]);
                }
                point++;
            }
        }

        exactMaxData = this.dataPts.maxData;
        exactMinData = this.dataPts.minData;

        float MIN_LEVEL = 65;
        float MAX_LEVEL = -65;
        float MIN_STEP = 5;
        for (float l = MIN_LEVEL; l > this.dataPts.minData - 10; l -= MIN_STEP) {
            if (this.dataPts.minData >= l) {
                this.dataPts.minData = l;
                break;
            }
        }
        for (float l = MAX_LEVEL; l < this.dataPts.maxData + 10; l += MIN_STEP) {
            if (this.dataPts.maxData < l) {
                this.dataPts.maxData = l;
                break;
            }
        }
        recalcIndexAfterPulse();
    }

    public void extractSVPReferenceParamsBlock() {
        this.svpReferenceParams.blockID = this.extractString();

        this.svpReferenceParams.lossDeviation = this.extractUnsignedShort();
        this.svpReferenceParams.reflectanceDeviation = this.extractUnsignedShort();
        this.svpReferenceParams.lossCoefficientDeviation = this.extractUnsignedShort();
        this.svpReferenceParams.fullLossDeviation = this.extractUnsignedShort();
        this.svpReferenceParams.filterCode = this.extractByteArray( this.svpReferenceParams.filterCode.length );
        this.svpReferenceParams.isLowPower = this.extractByte();

        this.svpReferenceParams.isHighResolution = this.extractByte();

        this.svpReferenceParams.sorFileVersion = this.extractUnsignedShort();

        this.svpReferenceParams.opticalChannelIndex = this.extractByte();

        this.svpReferenceParams.fiberBreakThresholdM = this.extractUnsignedShort();
        this.svpReferenceParams.fiberElongationThresholdM = this.extractUnsignedShort();

        this.svpReferenceParams.eventsDeviationTestStartKm = this.extractUnsignedShort();
        this.svpReferenceParams.eventsDeviationTestEndKm = this.extractUnsignedShort();

        this.svpReferenceParams.connectorState = this.extractUnsignedShort();
        this.svpReferenceParams.reserved = this.extractByteArray( this.svpReferenceParams.reserved.length);
    }

    public void extractSVPPassFailThresholdsBlock() {
        this.m_svpPassFailThresholds.m_blockID = this.extractString();

        this.m_svpPassFailThresholds.m_spliceLoss =  this.extractUnsignedShort();
        this.m_svpPassFailThresholds.m_connectorLoss =  this.extractUnsignedShort();
        this.m_svpPassFailThresholds.m_reflectance = this.extractLong();

        this.m_svpPassFailThresholds.m_fiberSectionAttenuation =  this.extractUnsignedShort();
        this.m_svpPassFailThresholds.m_spanLoss =  this.extractUnsignedShort();
        this.m_svpPassFailThresholds.m_spanLength =  this.extractUnsignedLong();
        this.m_svpPassFailThresholds.m_spanORL =  this.extractUnsignedShort();

        this.m_svpPassFailThresholds.m_includeSpanStart = this.extractByte();
        this.m_svpPassFailThresholds.m_includeSpanEnd = this.extractByte();

        this.m_svpPassFailThresholds.m_passFailTestStartKm = this.extractUnsignedShort();
        this.m_svpPassFailThresholds.m_passFailTestEndKm = this.extractUnsignedShort();

        if( 201 <= this.m_svpPassFailThresholds.m_readRevisionNumber)
        {
            this.m_svpPassFailThresholds.m_macrobendDetectionWaveLength = (short)this.extractUnsignedShort();
            this.m_svpPassFailThresholds.m_macrobendDetectionLoss = this.extractUnsignedShort();
        }
    }

    public void extractSVPLinkedSorFiles() {
        this.m_svpLinkedSorFiles.m_blockID = this.extractString();
        int filesCountLinked = this.extractUnsignedShort();

        this.m_svpLinkedSorFiles.clear();
        if( 0 < filesCountLinked)
        {
            for( int i = 0; i < filesCountLinked; i++)
            {
                short fileNumber = (short)this.extractUnsignedShort();
                String fileName = this.extractString();

                this.m_svpLinkedSorFiles.setLinkedSorFileName( fileNumber, fileName);
            }
        }

        if( 201 <= this.m_svpLinkedSorFiles.m_readRevisionNumber)
        {
        }
    }

    public static class LSALineParameters
    {
        private float private_a;
        private float private_b;

        public LSALineParameters(float a, float b)
        {
            private_a = a;
            private_b = b;
        }

        public LSALineParameters()
        {
            this(0, 0);
        }

        float getA() { return private_a; }
        float getB() { return private_b; }

        void setA(float a) { private_a = a; }
        void setB(float b) { private_b = b; }

        float getY(long index)
        {
            return private_a * index + private_b;
        }
    }

    public LSALineParameters get2PLine(int firstPointIndex, int secondPointIndex)
    {
        LSALineParameters lineParam = new LSALineParameters();
        if (null == dataPts)
        {
            return lineParam;
        }
        if (null == dataPts.scaledData)
        {
            return lineParam;
        }

        double fp = dataPts.scaledData[firstPointIndex];
        double sp = dataPts.scaledData[secondPointIndex];
        double kLn = ((fp - sp) / (firstPointIndex - secondPointIndex));
        double bLn = (fp - kLn * firstPointIndex);
        lineParam.setA((float)kLn);
        lineParam.setB((float)bLn);

        return lineParam;
    }

    private double getAngleBetweenLSALinesViaAtan(LSALineParameters line1, LSALineParameters line2)
    {
        double angleBetweenLinesRad;
        double kLn1 = line1.getA();
        double kLn2 = line2.getA();

        if (0 != (kLn1 * kLn2 + 1))
        {
            angleBetweenLinesRad = Math.atan(Math.abs((kLn1 - kLn2) / (kLn1 * kLn2 + 1)));
        }
        else
        {
            angleBetweenLinesRad = Double.POSITIVE_INFINITY;
        }
        return angleBetweenLinesRad;
    }

    public double getAngleBetweenLSALines(LSALineParameters line1, LSALineParameters line2)
    {
        double angleBetweenLinesRad;
        double kLn1;
        double kLn2;
        double A;
        double B;
        double C;
        kLn1 = line1.getA();
        kLn2 = line2.getA();
        A = Math.abs(kLn1 * kLn2 + 1);
        B = Math.sqrt((kLn1 * kLn1 + 1));
        C = Math.sqrt((kLn2 * kLn2 + 1));
        angleBetweenLinesRad = Math.acos(A / (B * C));

        return angleBetweenLinesRad;
    }

    public Map map;
    public GenParams genParams;
    public SupParams supParams;
    public FxdParams fxdParams;
    public KeyEvents keyEvents;
    public LnkParams lnkParams;
    public DataPts dataPts;

    public SVPReferenceParams svpReferenceParams;
    public SVPPassFailThresholds m_svpPassFailThresholds;
    public SVPLinkedSorFiles m_svpLinkedSorFiles;

    public boolean isDataPtsPresent, isSVPReferenceParamsPresent;
    public boolean m_isSVPPassFailThresholdsPresent;
    public boolean m_isSVPLinkedSorFilesPresent;
}
