package ru.dallanor.gamma.otdr;

@SuppressWarnings("unused")
public class SorFile
{
    /**
     * Header block that lists the other blocks. numberOfBlocks includes the Map itself, while
     * mapItems holds one entry per other block.
     */
    public static class Map
    {
        public String blockID = null;
        public int revisionNo = 0; // uint16
        public int size = 0; // uint32
        public short numberOfBlocks = 1;
        public MapItem[] mapItems = null;

        /**
         * Replaces any previous entries; the new array has numberOfBlocks_ - 1 slots, each null
         * until filled.
         */
        public void createMapItems(short numberOfBlocks_)
        {
            mapItems = null;
            mapItems = new MapItem[numberOfBlocks_ - 1];
            numberOfBlocks = numberOfBlocks_;
        }
    };

    /**
     * One Map entry: a block's id, revision and byte size.
     */
    public static class MapItem
    {
        public String id = "";
        public int revisionNo = 0; // uint16
        public int size = 0; // uint32
    }

    /**
     * Packs each present block into tmpBuffer in file order and records its size. It then places
     * the Map in front and fills in the checksum.
     */
    public void createSorFileBuffer()
    {
        // Staging for map entries. The 255 slots allow at most 255 blocks after the Map; one more
        // throws on the store.
        MapItem[] mapItems = new MapItem[255];
        startPacking();

        map.blockID = "Map";
        map.numberOfBlocks = 1;
        map.revisionNo = 200;
        int startOffset = bufferOffset;
        // numberOfBlocks counts the Map block itself, so it is raised before each block is packed
        // and that block's entry lands at index numberOfBlocks - 2. GenParams, the first block
        // after the Map, goes to index 0.
        map.numberOfBlocks++;
        genParams.blockID = "GenParams";
        packValue(genParams.blockID);
        packValue(genParams.languageCode);
        packValue(genParams.cableID);
        packValue(genParams.fiberID);
        packValue(genParams.fiberType);
        packValue(genParams.nominalWaveLength);
        packValue(genParams.originatingLocation);
        packValue(genParams.terminatingLocation);
        packValue(genParams.cableCode);
        packValue(genParams.currentDataFlag);
        packValue(genParams.userOffset);
        packValue(genParams.userOffsetDistance);
        packValue(genParams.operatorCode);
        packValue(genParams.comment);
        // The block size runs from the start of the block id, including its nul, through the last
        // field.
        genParams.size = bufferOffset - startOffset;
        mapItems[map.numberOfBlocks - 2] = new MapItem();
        mapItems[map.numberOfBlocks - 2].id = genParams.blockID;
        mapItems[map.numberOfBlocks - 2].size = genParams.size;
        mapItems[map.numberOfBlocks - 2].revisionNo = map.revisionNo;

        startOffset = bufferOffset;
        map.numberOfBlocks++;
        supParams.blockID = "SupParams";
        packValue(supParams.blockID);
        packValue(supParams.supplierName);
        packValue(supParams.otdrMainFrameID);
        packValue(supParams.otdrMainFrameSN);
        packValue(supParams.opticalModuleID);
        packValue(supParams.opticalModuleSN);
        packValue(supParams.softwareRevision);
        packValue(supParams.other);
        supParams.size = bufferOffset - startOffset;
        mapItems[map.numberOfBlocks - 2] = new MapItem();
        mapItems[map.numberOfBlocks - 2].id = supParams.blockID;
        mapItems[map.numberOfBlocks - 2].size = supParams.size;
        mapItems[map.numberOfBlocks - 2].revisionNo = map.revisionNo;

        startOffset = bufferOffset;
        map.numberOfBlocks++;
        fxdParams.blockID = "FxdParams";
        packValue(fxdParams.blockID);
        packValue(fxdParams.dateTimeStamp);
        packValue(fxdParams.unitsOfDistance);
        packValue(fxdParams.actualWaveLength);
        packValue(fxdParams.acquisitionOffset);
        packValue(fxdParams.acquisitionOffsetDistance);
        packValue(fxdParams.totalNumberOfPulseWidthsUsed);
        // pulseWidthsUsed, dataSpacing and numberOfDataPointsForEachPulseWidth must each hold at
        // least totalNumberOfPulseWidthsUsed entries. They are written as three consecutive runs,
        // not interleaved.
        for (int i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++)
            packValue((short)fxdParams.pulseWidthsUsed[i]);
        for (int i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++)
            packValue(fxdParams.dataSpacing[i]);
        for (int i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++)
            packValue(fxdParams.numberOfDataPointsForEachPulseWidth[i]);
        packValue(fxdParams.groupIndex);
        packValue(fxdParams.backscatterCoefficient);
        packValue(fxdParams.numberOfAverages);
        packUnsignedShort(fxdParams.averagingTime);
        packValue(fxdParams.acquisitionRange);
        packValue(fxdParams.acquisitionRangeDistance);
        packValue(fxdParams.frontPannelOffset);
        packUnsignedShort(fxdParams.noiseFloorLevel);
        packValue(fxdParams.noiseFloorScaleFactor);
        packUnsignedShort(fxdParams.powerOffsetFirstPoint);
        packUnsignedShort(fxdParams.lossThreshold);
        packUnsignedShort(fxdParams.reflectanceThreshold);
        packUnsignedShort(fxdParams.endOfFiberThreshold);
        packValue(fxdParams.traceType);
        // Every element is written, so the array length fixes this part of the block layout.
        for (int i = 0; i < fxdParams.windowCoordinates.length; i++)
            packValue(fxdParams.windowCoordinates[i]);
        fxdParams.size = bufferOffset - startOffset;
        mapItems[map.numberOfBlocks - 2] = new MapItem();
        mapItems[map.numberOfBlocks - 2].id = fxdParams.blockID;
        mapItems[map.numberOfBlocks - 2].size = fxdParams.size;
        mapItems[map.numberOfBlocks - 2].revisionNo = map.revisionNo;

		// Optional blocks are packed and counted only when present, so numberOfBlocks and the Map
		// list only the blocks written.
		if (true == hasKeyEvents())
		{
            startOffset = bufferOffset;
            map.numberOfBlocks++;
            keyEvents.blockID = "KeyEvents";
            packValue(keyEvents.blockID);
            // The written count and the loop bound both come from numberOfKeyEvents(), so events
            // must hold at least that many entries.
            packValue(keyEvents.numberOfKeyEvents());
            for (int i = 0; i < keyEvents.numberOfKeyEvents(); i++)
            {
                packValue(keyEvents.events[i].eventNumber);
                packValue(keyEvents.events[i].eventPropagationTime);
                packValue(keyEvents.events[i].attenuationCoefficientLeadInFiber);
                packValue(keyEvents.events[i].eventLoss);
                packValue(keyEvents.events[i].eventReflectance);
                packValue(keyEvents.events[i].eventCode);
                packValue(keyEvents.events[i].lossMeasurmentTechnique);
                // All marker locations are written, so the array length fixes each event's size.
                for (int j = 0; j < keyEvents.events[i].markerLocations.length; j++)
                    packValue(keyEvents.events[i].markerLocations[j]);
                packValue(keyEvents.events[i].comment);
            }
            packValue(keyEvents.endToEndLoss);
            for (int i = 0; i < keyEvents.endToEndMarkerPosition.length; i++)
                packValue(keyEvents.endToEndMarkerPosition[i]);
            packUnsignedShort(keyEvents.opticalReturnLoss);
            for (int i = 0; i < keyEvents.opticalReturnLossMarkerPosition.length; i++)
                packValue(keyEvents.opticalReturnLossMarkerPosition[i]);
            keyEvents.size = bufferOffset - startOffset;
            mapItems[map.numberOfBlocks - 2] = new MapItem();
            mapItems[map.numberOfBlocks - 2].id = keyEvents.blockID;
            mapItems[map.numberOfBlocks - 2].size = keyEvents.size;
            mapItems[map.numberOfBlocks - 2].revisionNo = map.revisionNo;
        }

		if (true == hasLandmarks())
		{
            startOffset = bufferOffset;
            map.numberOfBlocks++;
            lnkParams.blockID = "LnkParams";
            packValue(lnkParams.blockID);
            short ni = totalNumberOfLandmarks();
            packValue(ni);
            for (int i = 0; i < ni; i++)
            {
                packValue(lnkParams.landmarks[i].landmarkNumber);
                packValue(lnkParams.landmarks[i].landmarkCode);
                packValue(lnkParams.landmarks[i].landmarkLocation);
                packValue(lnkParams.landmarks[i].relatedEventNumber);
                for (int j = 0; j < lnkParams.landmarks[i].gpsInformation.length; j++)
                    packValue(lnkParams.landmarks[i].gpsInformation[j]);
                packValue(lnkParams.landmarks[i].fiberCorrectionFactorLeadInFiber);
                packValue(lnkParams.landmarks[i].sheathMarkerEnteringLandmark);
                packValue(lnkParams.landmarks[i].sheathMarkerLeavingLandmark);
                packValue(lnkParams.landmarks[i].unitsOfSheathMarkerLeavingLandmark);
                packValue(lnkParams.landmarks[i].modeFieldDiameterLeavingLandmark);
                packValue(lnkParams.landmarks[i].comment);
            }
            lnkParams.size = bufferOffset - startOffset;
            mapItems[map.numberOfBlocks - 2] = new MapItem();
            mapItems[map.numberOfBlocks - 2].id = lnkParams.blockID;
            mapItems[map.numberOfBlocks - 2].size = lnkParams.size;
            mapItems[map.numberOfBlocks - 2].revisionNo = map.revisionNo;
        }

		if (true == isDataPtsPresent)
		{
            startOffset = bufferOffset;
            map.numberOfBlocks++;
            dataPts.blockID = "DataPts";
            packValue(dataPts.blockID);
            packValue(dataPts.numberOfDataPoints);
            packValue(dataPts.totalNumberScaleFactorsUsed);
            // k runs on across all scale-factor groups, so data must hold at least the sum of
            // totalDataPointsUsingScaleFactor. With groups of 3 and 2 points, data[0] to data[4]
            // are written.
            for (int i = 0, k = 0; i < dataPts.totalNumberScaleFactorsUsed; i++)
            {
                packValue(dataPts.totalDataPointsUsingScaleFactor[i]);
                packValue(dataPts.scaleFactors[i]);
                for (int j = 0; j < dataPts.totalDataPointsUsingScaleFactor[i]; j++)
                {
                    packUnsignedShort(dataPts.data[k]);
                    k++;
                }
            }
            dataPts.size = bufferOffset - startOffset;
            mapItems[map.numberOfBlocks - 2] = new MapItem();
            mapItems[map.numberOfBlocks - 2].id = dataPts.blockID;
            mapItems[map.numberOfBlocks - 2].size = dataPts.size;
            mapItems[map.numberOfBlocks - 2].revisionNo = map.revisionNo;
        }

		if (true == isSVPReferenceParamsPresent)
		{
            startOffset = bufferOffset;
            map.numberOfBlocks++;
            svpReferenceParams.blockID = "SVPReferenceParams";
            packValue(svpReferenceParams.blockID);

            packUnsignedShort(svpReferenceParams.lossDeviation);
            packUnsignedShort(svpReferenceParams.reflectanceDeviation);
            packUnsignedShort(svpReferenceParams.lossCoefficientDeviation);
            packUnsignedShort(svpReferenceParams.fullLossDeviation);
            packValue(svpReferenceParams.filterCode);
            packValue(svpReferenceParams.isLowPower);
            packValue(svpReferenceParams.isHighResolution);
            packUnsignedShort(svpReferenceParams.sorFileVersion);
            packValue(svpReferenceParams.opticalChannelIndex);
            packUnsignedShort(svpReferenceParams.fiberBreakThresholdM);
            packUnsignedShort(svpReferenceParams.fiberElongationThresholdM);
            packUnsignedShort(svpReferenceParams.eventsDeviationTestStartKm);
            packUnsignedShort(svpReferenceParams.eventsDeviationTestEndKm);
            packUnsignedShort(svpReferenceParams.connectorState);
            packValue(svpReferenceParams.reserved);
            svpReferenceParams.size = bufferOffset - startOffset;
            mapItems[map.numberOfBlocks - 2] = new MapItem();
            mapItems[map.numberOfBlocks - 2].id = svpReferenceParams.blockID;
            mapItems[map.numberOfBlocks - 2].size = svpReferenceParams.size;
            mapItems[map.numberOfBlocks - 2].revisionNo = map.revisionNo;
		}

		if (true == m_isSVPPassFailThresholdsPresent)
		{
            startOffset = bufferOffset;
            map.numberOfBlocks++;
            m_svpPassFailThresholds.m_blockID = "SVPPassFailThresholds";
            packValue(m_svpPassFailThresholds.m_blockID);

            packUnsignedShort(m_svpPassFailThresholds.m_spliceLoss);
            packUnsignedShort(m_svpPassFailThresholds.m_connectorLoss);
            packValue(m_svpPassFailThresholds.m_reflectance);
            packUnsignedShort(m_svpPassFailThresholds.m_fiberSectionAttenuation);
            packUnsignedShort(m_svpPassFailThresholds.m_spanLoss);
            packValue(m_svpPassFailThresholds.m_spanLength);
            packUnsignedShort(m_svpPassFailThresholds.m_spanORL);
            packValue(m_svpPassFailThresholds.m_includeSpanStart);
            packValue(m_svpPassFailThresholds.m_includeSpanEnd);
            packUnsignedShort(m_svpPassFailThresholds.m_passFailTestStartKm);
            packUnsignedShort(m_svpPassFailThresholds.m_passFailTestEndKm);
            packUnsignedShort(m_svpPassFailThresholds.m_macrobendDetectionWaveLength);
            packUnsignedShort(m_svpPassFailThresholds.m_macrobendDetectionLoss);
            m_svpPassFailThresholds.m_size = bufferOffset - startOffset;
            mapItems[map.numberOfBlocks - 2] = new MapItem();
            mapItems[map.numberOfBlocks - 2].id = m_svpPassFailThresholds.m_blockID;
            mapItems[map.numberOfBlocks - 2].size = m_svpPassFailThresholds.m_size;
            // This entry's revision is fixed at 201, independent of map.revisionNo.
            mapItems[map.numberOfBlocks - 2].revisionNo = 201;
		}

		if (true == m_isSVPLinkedSorFilesPresent)
		{
            startOffset = bufferOffset;
            map.numberOfBlocks++;
            m_svpLinkedSorFiles.m_blockID = "SVPLinkedSorFiles";
            packValue(m_svpLinkedSorFiles.m_blockID);

            // The count is written as an unsigned 16-bit value. Entries follow in the map's
            // iteration order, each an index and a nul-terminated name.
            packUnsignedShort(m_svpLinkedSorFiles.m_linkedSorFilesNamesMap.size());
            for (final java.util.Map.Entry<Short, String> elementToSave: m_svpLinkedSorFiles.m_linkedSorFilesNamesMap.entrySet())
            {
                final short linkedSorFileIndex = elementToSave.getKey();
                final String linkedSorFileName = elementToSave.getValue();
                packUnsignedShort(linkedSorFileIndex);
                packValue(linkedSorFileName);
            }
            m_svpLinkedSorFiles.m_size = bufferOffset - startOffset;
            mapItems[map.numberOfBlocks - 2] = new MapItem();
            mapItems[map.numberOfBlocks - 2].id = m_svpLinkedSorFiles.m_blockID;
            mapItems[map.numberOfBlocks - 2].size = m_svpLinkedSorFiles.m_size;
            // Fixed at 200 here rather than taken from map.revisionNo.
            mapItems[map.numberOfBlocks - 2].revisionNo = 200;
		}

        for (int i = 0; i < specialProprietaryCount; i++)
        {
            map.numberOfBlocks++;
            packValue(specialProprietary[i].blockID);
            packValue(specialProprietary[i].buffer);
            mapItems[map.numberOfBlocks - 2] = new MapItem();
            mapItems[map.numberOfBlocks - 2].id = specialProprietary[i].blockID;
            // No startOffset is taken here; the size is summed as id, nul and raw buffer length.
            // It equals the packed byte count only under the same one-byte-per-char rule.
            mapItems[map.numberOfBlocks - 2].size = specialProprietary[i].blockID.length() + 1 + specialProprietary[i].buffer.length;
            mapItems[map.numberOfBlocks - 2].revisionNo = map.revisionNo;
        }

        startOffset = bufferOffset;
        map.numberOfBlocks++;
        cksum.blockID = "Cksum";
        packValue(cksum.blockID);
        // The checksum is packed as zero so the block has its final size; the real value is
        // written once the whole buffer is assembled.
        cksum.checksum = 0;
        packUnsignedShort(cksum.checksum);
        cksum.size = bufferOffset - startOffset;
        mapItems[map.numberOfBlocks - 2] = new MapItem();
        mapItems[map.numberOfBlocks - 2].id = cksum.blockID;
        mapItems[map.numberOfBlocks - 2].size = cksum.size;
        mapItems[map.numberOfBlocks - 2].revisionNo = map.revisionNo;

        // The Map lists every block except itself, so it gets numberOfBlocks - 1 entries, copied
        // from the local array.
        map.createMapItems(map.numberOfBlocks);
        // Map header: "Map" plus its nul is 4 bytes, then 2 for revisionNo, 4 for size and 2 for
        // numberOfBlocks, 12 in all.
        map.size = map.blockID.length() + 1; // + nul termination;
        map.size += 2; /* revisionNo */
        map.size += 4; /* size */
        map.size += 2; /* numberOfBlocks */

        for (int i = 0; i < map.numberOfBlocks - 1; i++)
        {
            map.mapItems[i] = new MapItem();
            map.mapItems[i].id = mapItems[i].id;
            map.mapItems[i].revisionNo = mapItems[i].revisionNo;
            map.mapItems[i].size = mapItems[i].size;

            // Each entry adds its id, a nul, then 2 and 4 bytes; "GenParams" gives 9 + 1 + 6 = 16.
            // Lengths count chars, so they match the packed bytes only when each id encodes to one
            // byte per char.
            map.size += map.mapItems[i].id.length() + 1; // + nul termination;
            map.size += 2; /* revisionNo */
            map.size += 4; /* size */
        }
        // The Map goes first in the final buffer, but its size was unknown while the blocks were
        // packed, so the packed blocks are copied forward by map.size bytes. With 50 map bytes and
        // 900 block bytes, block data starts at index 50 of a 950-byte buffer.
        sorFileBuffer = new byte[bufferOffset + map.size];
        sorFileBufferSize = bufferOffset + map.size;
        // shift buffer
        for (int i = map.size; i < sorFileBufferSize; i++)
            sorFileBuffer[i] = tmpBuffer[i - map.size];

        tmpBuffer = null; 
        bufferOffset = 0;
        // The scratch buffer is replaced by one exactly map.size long, so packing more Map bytes
        // than were counted throws.
        tmpBuffer = new byte[map.size];
        // pack map.
        packValue(map.blockID);
        packUnsignedShort(map.revisionNo);
        packValue(map.size);
        packValue(map.numberOfBlocks);
        for (int i = 0; i < map.numberOfBlocks - 1; i++)
        {
            packValue(map.mapItems[i].id);
            packUnsignedShort(map.mapItems[i].revisionNo);
            packValue(map.mapItems[i].size);
        }
        // A mismatch is only reported; the method carries on and still fills sorFileBuffer.
        if (bufferOffset != map.size)
            showMessageDialog(String.format("error sor file map size = %d, bufferOffset = %d", map.size, bufferOffset));
        for (int i = 0; i < map.size; i++)
            sorFileBuffer[i] = tmpBuffer[i];

        verifyCheckSum(false);    
        // Cksum is always packed last, so its two placeholder bytes are the final two of the
        // buffer. After verifyCheckSum(false) they are overwritten with cksum.checksum, low byte
        // first.
        sorFileBuffer[sorFileBufferSize - 2] = (byte)((cksum.checksum) & 0xFF);
        sorFileBuffer[sorFileBufferSize - 1] = (byte)((cksum.checksum >> 8) & 0xFF);
        tmpBuffer = null;
        if (sorFileBufferSize != sorFileBuffer.length)
            showMessageDialog(String.format("error sor file sorFileBuffer.length = %d, sorFileBufferSize = %d", sorFileBuffer.length, sorFileBufferSize));
    }

    /**
     * Writes the getBytes() bytes in the platform default charset, then a nul, with no length
     * prefix; an empty string packs as one zero byte. No pack method checks bounds, so tmpBuffer
     * must have room or the store throws ArrayIndexOutOfBoundsException.
     */
    private void packValue(String s) 
    {
        byte b[] = s.getBytes();
        for (int i = 0; i < b.length; i++)
        {
            tmpBuffer[bufferOffset] = b[i];
            bufferOffset++;
        }
        tmpBuffer[bufferOffset] = 0x00;
        bufferOffset++;
    }

    /**
     * Writes the raw bytes with no terminator or length, so nothing in the packed data marks where
     * they end.
     */
    private void packValue(byte[] s) 
    {
        for (int i = 0; i < s.length; i++)
        {
            tmpBuffer[bufferOffset] = s[i];
            bufferOffset++;
        }
    }

    private void packValue(byte s) 
    {
        tmpBuffer[bufferOffset] = s;
        bufferOffset++;
    }

    /**
     * Only the low 32 bits are written, little-endian: 0x12345678 packs as 78 56 34 12.
     */
    private void packValue(long size)
    {
        tmpBuffer[bufferOffset] = (byte)((size >> 0) & 0xFF);
        tmpBuffer[bufferOffset + 1] = (byte)((size >> 8) & 0xFF);
        tmpBuffer[bufferOffset + 2] = (byte)((size >> 16) & 0xFF);
        tmpBuffer[bufferOffset + 3] = (byte)((size >> 24) & 0xFF);
        bufferOffset += 4;
    }

    /**
     * Four bytes, little-endian.
     */
    private void packValue(int size) 
    {
        tmpBuffer[bufferOffset] = (byte)((size >> 0) & 0xFF);
        tmpBuffer[bufferOffset + 1] = (byte)((size >> 8) & 0xFF);
        tmpBuffer[bufferOffset + 2] = (byte)((size >> 16) & 0xFF);
        tmpBuffer[bufferOffset + 3] = (byte)((size >> 24) & 0xFF);
        bufferOffset += 4;
    }

    /**
     * Two bytes, little-endian.
     */
    private void packValue(short size) 
    {
        tmpBuffer[bufferOffset] = (byte)((size >> 0) & 0xFF);
        tmpBuffer[bufferOffset + 1] = (byte)((size >> 8) & 0xFF);
        bufferOffset += 2;
    }

    /**
     * Writes the low 16 bits little-endian, for uint16 fields held in an int; 70000 would pack as
     * 4464.
     */
    private void packUnsignedShort(int size) 
    {
        tmpBuffer[bufferOffset] = (byte)((size >> 0) & 0xFF);
        tmpBuffer[bufferOffset + 1] = (byte)((size >> 8) & 0xFF);
        bufferOffset += 2;
    }

    /**
     * Rewinds the shared cursor so extraction starts at the first byte.
     */
    private void startExtraction() 
    {
        bufferOffset = 0;
    }

    /**
     * Reads a nul-terminated string at bufferOffset. If no nul comes before the end, every
     * remaining byte belongs to the string. If bufferOffset is already at or past the end, the
     * length is 0.
     */
    private String extractString() 
    {
        // measure the string up to its nul terminator without moving bufferOffset
        int offset = bufferOffset;
        int len = 0;
        if (offset < sorFileBuffer.length)
        {
            while (sorFileBuffer[offset] != 0x00)
            {
                len++;
                offset++;
                if (offset >= sorFileBuffer.length)
                    break;
            }
        }
        byte[] stringBuffer = extractByteArray(len);
        // Steps over the nul terminator.
        bufferOffset++;
        return new String(stringBuffer);
    }

    private byte[] sorFileBuffer;
    private byte[] tmpBuffer;
    /**
     * Cursor shared by packing into tmpBuffer and extracting from sorFileBuffer. It is set to 0
     * before the Map is packed and by startExtraction.
     */
    private int bufferOffset;
    private int sorFileBufferSize;	

    public SorFile.Map map;
    public SorFile.GenParams genParams;
    public SorFile.SupParams supParams;
    public SorFile.FxdParams fxdParams;
    public SorFile.KeyEvents keyEvents;
    public SorFile.LnkParams lnkParams;
    public SorFile.DataPts dataPts;
    public boolean isDataPtsPresent;
    public SorFile.SVPReferenceParams svpReferenceParams;
    public boolean isSVPReferenceParamsPresent;
    public SorFile.SVPPassFailThresholds m_svpPassFailThresholds;
    public boolean m_isSVPPassFailThresholdsPresent;
    public boolean m_isSVPLinkedSorFilesPresent;
    public SorFile.SVPLinkedSorFiles m_svpLinkedSorFiles;
    public SorFile.SpecialProprietary[] specialProprietary;
    public int specialProprietaryCount;
    public SorFile.Cksum cksum;
}
