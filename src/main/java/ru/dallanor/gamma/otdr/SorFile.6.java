package ru.dallanor.gamma.otdr;

import android.util.Log;

public class SorFile {
	public enum MeasureMode {
		MEASURE_MODE_NULL,
		MEASURE_MODE_MARKER,
		MEASURE_MODE_2P_LOSS,
		MEASURE_MODE_APPROX_LOSS,
		MEASURE_MODE_LSA_LOSS,
		MEASURE_MODE_REFLECTANCE,
		MEASURE_MODE_ORL
	}

	private byte[] sorFileBuffer;
	private int sorFileBufferSize;
	private int bufferOffset;

	public float dBOffset;
	public int indexOffset;

	public Map map;
	public FxdParams fxdParams;
	private int justBeforePulseIndex;
	public int positiveDistanceIndex;
	public KeyEvents keyEvents;
	public int currentEventIndex;
	public int activeCursor;
	public String m_measureModeTag;
	public boolean isChecked;
	public LnkParams lnkParams;
	public DataPts dataPts;
	public Cksum cksum;
	public OTDRCursor[] cursor;
	public LSALineParameters[] lsaLine;
	public boolean isDataPtsPresent;

	// Straight line y = slope * x + intercept
	public static class LSALineParameters {
		private float slope;
		private float intercept;

		public LSALineParameters(float slope, float intercept) {
			this.slope = slope;
			this.intercept = intercept;
		}

		public LSALineParameters() {
			this(0, 0);
		}

		float getA() {return(slope);}
		float getB() {return(intercept);}
		void setA(float v) {slope = v;}
		void setB(float v) {intercept = v;}

		float getY(long x) {
			return((float)(slope*x + intercept));
		}
	}

	public static class DeadZones {
		public float eventDeadZone;
		public float eventDeadZoneTelcordia;
		public float attenuationDeadZone;

		DeadZones() {
			eventDeadZoneTelcordia = 0;
			attenuationDeadZone = 0;
		}
	}

	public DeadZones calcDeadZones(MeasureMode mode) {

		DeadZones dz = new DeadZones();
		// A value of -1 means the zone was not computed. This happens for every mode except LSA
		// loss, or when no scaled data is loaded.
		dz.eventDeadZone = -1;
		dz.eventDeadZoneTelcordia = -1;
		dz.attenuationDeadZone = -1;

		if (dataPts.scaledData != null && MeasureMode.MEASURE_MODE_LSA_LOSS == mode) {
			LSALineParameters line = getLSALine(cursor[ 1].getDataIndex(),
												cursor[ 3].getDataIndex());
			int deadZoneEnd = cursor[ 1].getDataIndex();

			// Walks back from cursor 1 while the trace stays within 0.05 of the LSA line, using
			// the difference rounded to 0.1. For example, a difference of 0.04 rounds to 0.0 and
			// continues, while 0.06 rounds to 0.1 and stops. The walk never goes past cursor 4.
			while ((cursor[ 4].getDataIndex() < deadZoneEnd) &&
				   Math.round((line.getY(deadZoneEnd) - dataPts.scaledData[deadZoneEnd])*10)/10.f < 0.05f)
				deadZoneEnd--;
			dz.attenuationDeadZone = 1000*
					((float) recalcDistance(cursor[4].getDataIndex(), deadZoneEnd));

			{
				int minIndex = cursor[4].getDataIndex();
				float min = dataPts.scaledData[minIndex];

				for (int i = cursor[4].getDataIndex(); i < cursor[1].getDataIndex(); i++) {
					if (min > dataPts.scaledData[i]) {
						min = dataPts.scaledData[i];
						minIndex = i;
					}
				}

				int cEnd = minIndex;

				// Advances until the trace has risen 1.5 above the minimum, using the difference
				// rounded to 0.1, but never past cursor 1.
				while ((cEnd < cursor[1].getDataIndex()) &&
					   (Math.round((dataPts.scaledData[cEnd] - min)*10)/10.f < 1.5F)) {
					cEnd++;
				}

				// Moves the left edge back to the level reached at cEnd. The event dead zone is
				// therefore the width of the dip at min + 1.5.
				while (minIndex > cursor[4].getDataIndex() &&
					   dataPts.scaledData[minIndex] - dataPts.scaledData[cEnd] < 0) {
					minIndex--;
				}
				dz.eventDeadZone = 1000*((float) recalcDistance(minIndex, cEnd));
				dz.eventDeadZoneTelcordia = 1000*
						((float) recalcDistance(cursor[4].getDataIndex(), cEnd));
			}
		}
		return dz;
	}

	/******************************************************************
	 * private boolean checkBlockSize(blockId, sBegin, blockSize)
	 *
	 * checks size of read operation
	 *****************************************************************/
	private boolean checkBlockSize(String blockId, int sBegin, int blockSize) {
		boolean result;

		int currentReadCount = bufferOffset - sBegin;
		result = true;

		if (blockSize != currentReadCount) {
			Log.e(blockId,
					String.format("corrupted block size detected, block size is %d not equal " +
					"actual size %d \n", currentReadCount, blockSize));
			// Moves the read position to where the map says the next block starts, so one bad
			// block does not shift all the blocks after it. extractSorFile ignores the false
			// result.
			bufferOffset = sBegin + blockSize;
			result = false;
		}
		return (result);
	}

	/*******************************************************************************
	 * public boolean extractSorFile()
	 ******************************************************************************/
	public boolean extractSorFile() {
		int i;
		boolean result = true;

		result = extractMapBlock();
		// After the map block is read, the result stays true. Size mismatches and unknown blocks
		// are only logged.
		if (!result)
			return (result);
		currentEventIndex = 0;
		for (i = 0; i < map.numberOfBlocks - 1; i++) {
			String blockId = map.mapItems[i].id;
			int blockSize = map.mapItems[i].size;
			int blockStartOffset = bufferOffset;

			if (map.mapItems[i].id.compareTo("GenParams") == 0)
				extractGenParamsBlock();
			else
			if (map.mapItems[i].id.compareTo("SupParams") == 0)
				extractSupParamsBlock();
			else
			if (map.mapItems[i].id.compareTo("FxdParams") == 0)
				extractFxdParamsBlock();
			else
			if (map.mapItems[i].id.compareTo("KeyEvents") == 0)
				extractKeyEventsBlock();
			else
			if (map.mapItems[i].id.compareTo("LnkParams") == 0)
				extractLnkParamsBlock();
			else
			if (map.mapItems[i].id.compareTo("DataPts") == 0)
				extractDataPtsBlock();
			else if (map.mapItems[i].id.compareTo("SVPReferenceParams") == 0)
				extractSVPReferenceParamsBlock();
			else if (map.mapItems[i].id.compareTo("SVPPassFailThresholds") == 0)
				extractSVPPassFailThresholdsBlock();
			else if (map.mapItems[i].id.compareTo("SVPLinkedSorFiles") == 0)
				extractSVPLinkedSorFiles();
			else {
				// Unknown blocks are skipped by the size given in the map. A Cksum block is
				// skipped without a log entry.
				if (map.mapItems[i].id.compareTo("Cksum") != 0) {
					Log.e(map.mapItems[i].id,
							String.format("Unknown block of size %d skipped\n",
									map.mapItems[i].size));
				}
				bufferOffset += map.mapItems[i].size;
			}
			checkBlockSize(blockId, blockStartOffset, blockSize);
		}
		isChecked = result;
		return (result);
	}

	// Tests whether rebuilding the file buffer changes the checksum,
	// i.e. whether there is data that has not been saved yet.
	public boolean hasUnsavedData() {
		boolean result = false;
		if (isDataPtsPresent || hasKeyEvents())
		{
			// The original checksum is restored, so checking for unsaved data leaves the stored
			// value unchanged. With no data points and no key events, the result is always false.
			int oldCksum = cksum.checksum;
			createSorFileBuffer();
			if (oldCksum != cksum.checksum)
				result = true;
			cksum.checksum = oldCksum;
		}

		return(result);
	}

	/**
	 * Unlike the two-argument overload, this keeps the caller's array, skips the checksum check,
	 * leaves sorFileBufferSize unchanged and ignores the parse result.
	 */
	public void createFromBuffer(byte[] fileBuffer) {
		sorFileBuffer = fileBuffer;
		extractSorFile();
	}

	/**********************************************************************************
	 * public boolean createFromBuffer(fileBuffer, showAlerts)
	*
	* returns whether the sor file was parsed successfully.
	*********************************************************************************/
	public boolean createFromBuffer(byte[] fileBuffer, boolean showAlerts) {
		boolean result;
	
		result = true;
		sorFileBuffer = fileBuffer.clone();
		sorFileBufferSize = sorFileBuffer.length;
		// The buffer is parsed only if the checksum matches. It is cloned so that later changes by
		// the caller do not reach the parsed data.
		if (!verifyCheckSum(true)) {
			if (showAlerts)
				OTDRActivity.showAlertDialog(R.string.FILE_CRC_ERROR, R.drawable.critical, R.string.errorCaption);
			result = false;
		} else {
			result = extractSorFile();
			if ((!result) && (showAlerts))
				OTDRActivity.showAlertDialog(R.string.FILE_PARSING_ERROR, R.drawable.critical, R.string.errorCaption);
		}
		return(result);
	}

	public boolean verifyCheckSum(boolean reportErrors) {
		// When reportErrors is false, the result stays true and the two CRCs are never compared.
		// The call then only refreshes cksum.checksum.
		boolean result = !reportErrors;
		int storedCrc, calcCrc, size;

		size = sorFileBufferSize;
		if (size < 2) {
			return (false);
		}
		storedCrc = sorFileBuffer[size - 1] & 0xff;
		storedCrc <<= 8;
		storedCrc |= sorFileBuffer[size - 2] & 0xff;
		// The checksum covers every byte except the last two, which hold the stored CRC with its
		// low byte first. For example, if the last two bytes are 0x34 then 0x12, storedCrc is
		// 0x1234.
		calcCrc = calcCRCCCITT16(sorFileBuffer, size - 2, 0xffff);
		if (reportErrors) {
			if (calcCrc != storedCrc) {
				System.err.println("CRC failed");
				System.err.printf(
						"storedCRC = 0x%x != 0x%x = calcTabCRC\n",
						storedCrc, calcCrc);
			} else
				result = true;
		}
		// cksum.checksum is overwritten on every call with a buffer of at least two bytes,
		// whatever the result. hasUnsavedData depends on this field.
		cksum.checksum = calcCrc;
		return (result);
	}

	// CRC-CCITT (16 bit) over the first 'index' bytes of buffer, starting from 'mask'
	static public int calcCRCCCITT16(byte[] buffer, int index, int mask) {
		int crc;
		int tabCrc;

		crc = mask;
		for (int i = 0; i < index; i++) {
			tabCrc = (byte) (crc >> 8);
			tabCrc &= 0xff;
			crc <<= 8;
			tabCrc |= crc;
			crc = tabCrc ^ (buffer[i] & 0xff);
			crc ^= (crc & 0xff) >> 4;
			crc ^= ((crc << 8) << 4) & 0xffff;
			crc ^= ((crc & 0xff) << 4) << 1;
			crc &= 0xffff;
		}
		return (crc & 0xffff);
	}

	// Resets cursors, scales, offsets and measure mode to their defaults.
	public void setDefaultMeasureParameters(OTDRApp otdrApp) {
		// Cursors 0 and 2 start after the pulse, cursors 1 and 3 start half the trace further on,
		// and cursor 4 sits between them. For example, with positiveDistanceIndex 100,
		// justBeforePulseIndex 80 and 2000 points, the cursors are at 100, 1100 and 600.
		final int windowWidthSamples = Math.max(justBeforePulseIndex, positiveDistanceIndex);
		final int depthTestEnd = positiveDistanceIndex + dataPts.numberOfDataPoints / 2;

		cursor[0].setDataIndex(windowWidthSamples);
		cursor[0].setShown(true);
		cursor[2].setDataIndex(windowWidthSamples);
		cursor[2].setShown(false);
		cursor[1].setDataIndex(depthTestEnd);
		cursor[1].setShown(true);
		cursor[3].setDataIndex(depthTestEnd);
		cursor[3].setShown(false);
		cursor[4].setDataIndex((cursor[0].getDataIndex() +
								cursor[1].getDataIndex())/2);
		cursor[4].setShown(false);
		activeCursor = 1;
		otdrApp.xScale = otdrApp.scaleList[0];  // Initialize xscale and yscale
		otdrApp.yScale = otdrApp.xScale;  
		indexOffset = positiveDistanceIndex;
		dBOffset = 0.0f;
		otdrApp.setMeasureMode(MeasureMode.MEASURE_MODE_2P_LOSS);
		m_measureModeTag = otdrApp.getMeasureMode().toString();
	}

	// This maps file data --> app data.
	private void setCursors(KeyEventsItem keyItem) {
		// Marker locations of an "LS" key item hold all five cursors,
		// otherwise only the first two.
		if ('L' == keyItem.lossMeasurmentTechnique[0] &&
			'S' == keyItem.lossMeasurmentTechnique[1]) {
			cursor[2].setDataIndex(getTimeIndex(keyItem.markerLocations[0]));
			cursor[0].setDataIndex(getTimeIndex(keyItem.markerLocations[1]));
			cursor[1].setDataIndex(getTimeIndex(keyItem.markerLocations[2]));
			cursor[3].setDataIndex(getTimeIndex(keyItem.markerLocations[3]));
			cursor[4].setDataIndex(getTimeIndex(keyItem.markerLocations[4]));

			lsaLine[0] = getLSALine(cursor[2].getDataIndex(), cursor[0].getDataIndex());
			lsaLine[1] = getLSALine(cursor[3].getDataIndex(), cursor[1].getDataIndex());
		}
		else {
			// The "2P" layout has MP[0] as cursor 0 and MP[1] as cursor 1.
			cursor[0].setDataIndex(getTimeIndex(keyItem.markerLocations[0]));
			cursor[1].setDataIndex(getTimeIndex(keyItem.markerLocations[1]));
		}
	}

	// Edits the given key event, or inserts a new one if keyEventNumber is not
	// a valid index, from the current cursor positions. Returns the index of the
	// key item, or a negative value on failure.
	public short fixEvent(MeasureMode measureMode, short keyEventNumber) {

		int keyItemIndex;
		int i;

		// Work on copies of the cursors and LSA lines
		OTDRCursor[] cursorCopy = new OTDRCursor[cursor.length];
		for (i = 0; i < cursorCopy.length; i++) {
			cursorCopy[i] = new OTDRCursor();
			cursorCopy[i].setDataIndex(cursor[i].getDataIndex());
		}
		LSALineParameters[] lsaLineCopy = new LSALineParameters[lsaLine.length];
		for (i = 0; i < lsaLineCopy.length; i++) {
			lsaLineCopy[i] = new LSALineParameters();
			lsaLineCopy[i].setA(lsaLine[i].getA());
			lsaLineCopy[i].setB(lsaLine[i].getB());
		}
		float reflectanceThresh = -(float) fxdParams.reflectanceThreshold/1000.f;
		byte[] LMT = new byte[2];
		int[] MP = new int[5];

		// The event position comes from cursor 4 in LSA mode and from cursor 0 otherwise.
		int eventLocation = Math.round(getIndexTime(
				cursorCopy[MeasureMode.MEASURE_MODE_LSA_LOSS == measureMode ? 4 : 0].getDataIndex()));
		int keyItemNumber = keyEventNumber;
		int relatedLandmarkIndex;

		if (0 <= keyItemNumber && keyItemNumber < keyEvents.numberOfKeyEvents()) {
			// Editing an existing key item: the new location must not reach
			// past any of its neighbours.
			for (keyItemIndex = 0; keyItemIndex < keyEvents.numberOfKeyEvents(); keyItemIndex++) {
				KeyEventsItem keyItem = keyEvents.events[keyItemIndex];
				if ((keyItemIndex < keyItemNumber && keyItem.eventPropagationTime >= eventLocation) ||
					(keyItemIndex > keyItemNumber && keyItem.eventPropagationTime <= eventLocation ) )
					break;
			}
			// If the move would pass a neighbour, the live cursors are reset from the stored item
			// and the event is left unchanged.
			if (keyItemIndex < keyEvents.numberOfKeyEvents()) {
				setCursors(keyEvents.events[keyItemNumber]);
				return((short) -1);
			}

			// Move the landmark attached to the key item along with it.
			Landmark landmark = lnkParams.getLandmark(keyEvents.events[keyItemNumber]);
			// The landmark only follows the event when it sits exactly at the event's old time.
			// Its location is updated only if the KML move succeeds.
			if (lnkParams.hasNonrelatedLandmarks() &&
					landmark != null &&
					landmark.landmarkLocation == keyEvents.events[keyItemNumber].eventPropagationTime) {
				double optPathM = recalcDistance(getTimeIndex(eventLocation)) * 1000.0;
				if (KmlProvider.moveKeyEventsLandmark(this, keyEvents.events[keyItemNumber], optPathM)) {
					landmark.landmarkLocation = eventLocation;
				}
			}
			relatedLandmarkIndex = -1;
		}
		else {
			keyItemNumber = keyEvents.insertKeyEvent(eventLocation);
			if (0 <= keyItemNumber && lnkParams.hasNonrelatedLandmarks()) {
				relatedLandmarkIndex = KmlProvider.createLandmarkForKeyEvent(
										this, keyEvents.events[keyItemNumber]);
			} else
				relatedLandmarkIndex = -1;
		}
		if (keyItemNumber < 0)
			return((short) keyItemNumber);

		if (MeasureMode.MEASURE_MODE_LSA_LOSS != measureMode) {
			// Left LSA cursor starts at the end of the previous event,
			// or right after the pulse for the first one.
			if (keyItemNumber > 0) {
				// The left LSA cursor starts at the previous item's right marker. That is MP[2]
				// for an "LS" item and MP[1] for a "2P" item.
				if (keyEvents.events[keyItemNumber - 1].lossMeasurmentTechnique[0] == 'L' &&
					keyEvents.events[keyItemNumber - 1].lossMeasurmentTechnique[1] == 'S') {
					cursorCopy[2].setDataIndex(getTimeIndex(keyEvents.events[keyItemNumber - 1].markerLocations[2]));
				} else {
					cursorCopy[2].setDataIndex(getTimeIndex(keyEvents.events[keyItemNumber - 1].markerLocations[1]));
				}
			} else {
				// For the first event, this keeps cursor 2 from lying to the right of cursor 0.
				cursorCopy[2].setDataIndex(Math.min(getIndexAfterPulse(), cursorCopy[0].getDataIndex()));
			}
			// In non-LSA modes, cursor 4 and cursor 0 share one copy, so the event position and
			// the loss reference are the same index.
			cursorCopy[4] = cursorCopy[0];

			if (MeasureMode.MEASURE_MODE_REFLECTANCE == measureMode) {
				int nextEventIndex;

				if (keyItemNumber < keyEvents.numberOfKeyEvents()-1)
					nextEventIndex = getTimeIndex(
							keyEvents.events[keyItemNumber+1].eventPropagationTime);
				else
					nextEventIndex = dataPts.numberOfDataPoints-1;

				// Move cursor 1 past the reflection, but not into the next event
				while (dataPts.scaledData[cursorCopy[1].getDataIndex()] <
					   dataPts.scaledData[cursorCopy[0].getDataIndex()]) {
					cursorCopy[1].setDataIndex(cursorCopy[1].getDataIndex()+1);
					if (cursorCopy[1].getDataIndex() >= nextEventIndex-1)
						break;
				}
				cursorCopy[1].setDataIndex(cursorCopy[1].getDataIndex()+getIndexAfterPulse()/2);
				if (cursorCopy[1].getDataIndex() >= nextEventIndex-1)
					cursorCopy[1].setDataIndex(nextEventIndex-1);

				// For the last event, the right LSA span is a tenth of the remaining points. For
				// example, with 2000 points and cursor 1 at 1000, cursor 3 is set to 1100.
				if (keyItemNumber < keyEvents.numberOfKeyEvents()-1)
					cursorCopy[3].setDataIndex(nextEventIndex);
				else
					cursorCopy[3].setDataIndex(cursorCopy[1].getDataIndex() +
							(dataPts.numberOfDataPoints-cursorCopy[1].getDataIndex())/10);

				// Clamp the right LSA cursor onto the start of the next event
				if (cursorCopy[3].getDataIndex() >= nextEventIndex)
					cursorCopy[3].setDataIndex(nextEventIndex);
			}
		}

		lsaLineCopy[0] = getLSALine(cursorCopy[2].getDataIndex(), cursorCopy[0].getDataIndex());
		lsaLineCopy[1] = getLSALine(cursorCopy[3].getDataIndex(), cursorCopy[1].getDataIndex());

		float eventLength = (float) recalcDistance(cursorCopy[2].getDataIndex(), cursorCopy[0].getDataIndex());
		float eventAtten = (lsaLineCopy[0].getY(cursorCopy[0].getDataIndex()) -
							lsaLineCopy[0].getY(cursorCopy[2].getDataIndex()))/eventLength;
		// A zero-length span between cursors 2 and 0 divides by zero. The attenuation is then
		// stored as 0.
		if (Float.isNaN(eventAtten) || Float.isInfinite(eventAtten))
			eventAtten = 0;

		float kl;
		short result;
		float reflectance;
		switch (measureMode) {
			case MEASURE_MODE_2P_LOSS:
				kl = dataPts.scaledData[cursor[1].getDataIndex()] -
					 dataPts.scaledData[cursor[0].getDataIndex()];
				LMT[0] = '2';
				LMT[1] = 'P';
				MP[0] = Math.round(getIndexTime(cursorCopy[0].getDataIndex()));
				MP[1] = Math.round(getIndexTime(cursorCopy[1].getDataIndex()));
				MP[2] = 0;
				MP[3] = 0;
				MP[4] = Math.round(getIndexTime(cursorCopy[0].getDataIndex()));
				result = (short) keyItemNumber;
				reflectance = 0;
				break;
			case MEASURE_MODE_APPROX_LOSS:
				kl = lsaLine[0].getY(cursor[1].getDataIndex()) -
					 lsaLine[0].getY(cursor[0].getDataIndex());
				LMT[0] = '2';
				LMT[1] = 'P';
				MP[0] = Math.round(getIndexTime(cursorCopy[0].getDataIndex()));
				MP[1] = Math.round(getIndexTime(cursorCopy[1].getDataIndex()));
				MP[2] = 0;
				MP[3] = 0;
				MP[4] = Math.round(getIndexTime(cursorCopy[0].getDataIndex()));
				result = (short) keyItemNumber;
				reflectance = 0;
				break;
			case MEASURE_MODE_LSA_LOSS:
				{
					// The loss is the vertical gap between the two fitted LSA lines at the event
					// position.
					kl =  (lsaLineCopy[1].getY(cursorCopy[4].getDataIndex()) -
						   lsaLineCopy[0].getY(cursorCopy[4].getDataIndex()));
					// Largest rise of the trace above its level at cursor 0
					float maxRise = 0;
					for (int i1 = cursorCopy[0].getDataIndex(); i1 <= cursorCopy[1].getDataIndex(); i1++) {
						maxRise = Math.max(dataPts.scaledData[cursorCopy[0].getDataIndex()] -
										   dataPts.scaledData[i1], maxRise);
					}
					reflectance = calcReflectance(-maxRise);
					// Reflectance below the threshold is reported as 0. That makes eventCode[0]
					// '0'.
					if (reflectanceThresh > reflectance)
						reflectance = 0;
					LMT[0] = 'L';
					LMT[1] = 'S';
					MP[0] = Math.round(getIndexTime(cursorCopy[2].getDataIndex()));
					MP[1] = Math.round(getIndexTime(cursorCopy[0].getDataIndex()));
					MP[2] = Math.round(getIndexTime(cursorCopy[1].getDataIndex()));
					MP[3] = Math.round(getIndexTime(cursorCopy[3].getDataIndex()));
					MP[4] = Math.round(getIndexTime(cursorCopy[4].getDataIndex()));
					result = (short) keyItemNumber;
					break;
				}
			case MEASURE_MODE_REFLECTANCE:
				kl = lsaLineCopy[1].getY(cursorCopy[4].getDataIndex()) -
					 lsaLineCopy[0].getY(cursorCopy[4].getDataIndex());
				reflectance = calcReflectance(cursor[0].getDataIndex(),
											   cursor[1].getDataIndex());
				LMT[0] = 'L';
				LMT[1] = 'S';
				MP[0] = Math.round(getIndexTime(cursorCopy[2].getDataIndex()));
				MP[1] = Math.round(getIndexTime(cursorCopy[0].getDataIndex()));
				MP[2] = Math.round(getIndexTime(cursorCopy[1].getDataIndex()));
				MP[3] = Math.round(getIndexTime(cursorCopy[3].getDataIndex()));
				MP[4] = Math.round(getIndexTime(cursorCopy[4].getDataIndex()));
				result = (short) keyItemNumber;
				break;
			default:
				kl = 0;
				result = -1;
				reflectance = 0;
				break;
		}
		if (result >= 0)
		{
			if (keyItemNumber > 0)
			{
				// The new or moved event follows the previous one, so the previous event stops
				// being the fiber end, and the stored end-to-end and ORL figures are cleared.
				if (keyEvents.events[keyItemNumber - 1].isEndOfFiber(false)) {
					// Previous event is no longer the end of fiber.
					keyEvents.events[keyItemNumber - 1].eventCode[1] = 'M';
					keyEvents.endToEndLoss = 0;
					keyEvents.endToEndMarkerPosition[0] = 0;
					keyEvents.endToEndMarkerPosition[1] = 0;
					keyEvents.opticalReturnLoss = 0;
					keyEvents.opticalReturnLossMarkerPosition[0] = 0;
					keyEvents.opticalReturnLossMarkerPosition[1] = 0;
				}
			}

			// eventNumber derives from position of key item
			keyEvents.events[keyItemNumber].eventNumber = (short) (keyItemNumber + 1);
			keyEvents.events[keyItemNumber].eventPropagationTime = eventLocation;
			keyEvents.events[keyItemNumber].attenuationCoefficientLeadInFiber = (short) Math.round(eventAtten * 1000);

			// The loss is clamped to the short range before the cast so that it cannot wrap. For
			// example, kl = 40 gives 40000, which is stored as 32767.
			float lossMilli = kl * 1000.f;
			// Clamp
			if (lossMilli < -32768) lossMilli = -32768;
			if (lossMilli > 32767) lossMilli = 32767;
			keyEvents.events[keyItemNumber].eventLoss = (short) Math.round(lossMilli);
			keyEvents.events[keyItemNumber].eventReflectance = Math.round(reflectance * 1000);
			keyEvents.events[keyItemNumber].lossMeasurmentTechnique = LMT;
			if (0.0f != reflectance)
				keyEvents.events[keyItemNumber].eventCode[0] = '1';
			else
				keyEvents.events[keyItemNumber].eventCode[0] = '0';

			float endOfFiberThresh = fxdParams.endOfFiberThreshold / 1000.f;

			// The event counts as 'E' when its right cursor lies in the last two data points. A
			// large loss on the last event gives 'D'. eventCode[1] must be set before the
			// isEndOfFiber checks below.
			if (cursorCopy[1].getDataIndex() >= dataPts.numberOfDataPoints-2)
			{
				keyEvents.events[keyItemNumber].eventCode[1] = 'E';
			}
			else if (Math.abs(kl) >= endOfFiberThresh &&
					 keyItemNumber == keyEvents.numberOfKeyEvents()-1)
				keyEvents.events[keyItemNumber].eventCode[1] = 'D';
			else
				keyEvents.events[keyItemNumber].eventCode[1] = 'A';

			if (keyEvents.events[keyItemNumber].isEndOfFiber(true)) {
				keyEvents.events[keyItemNumber].eventLoss = 0;
			}
			keyEvents.events[keyItemNumber].setLandmarkNumber(relatedLandmarkIndex);

			keyEvents.events[keyItemNumber].markerLocations = MP;
			keyEvents.events[keyItemNumber].comment = "";

			// Update the next event's left LSA marker and lead-in attenuation
			if (keyEvents.numberOfKeyEvents() >= 2 &&
				keyItemNumber < keyEvents.numberOfKeyEvents()-1) {
				int thisEventEndIndex = cursorCopy[1].getDataIndex();
				int nextEventEndIndex;
				// For an "LS" next item, its left LSA marker is moved to this event's right
				// cursor. The lead-in attenuation is measured up to the next item's cursor-0
				// marker.
				if (keyEvents.events[keyItemNumber + 1].lossMeasurmentTechnique[0] == 'L' &&
					keyEvents.events[keyItemNumber + 1].lossMeasurmentTechnique[1] == 'S') {
					nextEventEndIndex = getTimeIndex(keyEvents.events[keyItemNumber + 1].markerLocations[1]);
					keyEvents.events[keyItemNumber + 1].markerLocations[0] = Math.round(getIndexTime(thisEventEndIndex));
				} else {
					nextEventEndIndex = getTimeIndex(keyEvents.events[keyItemNumber + 1].markerLocations[0]);
				}
				lsaLineCopy[0] = getLSALine(thisEventEndIndex, nextEventEndIndex);

				float eventLen = (float)recalcDistance(thisEventEndIndex, nextEventEndIndex);
				float eventAtt = (lsaLineCopy[0].getY(nextEventEndIndex) -
								  lsaLineCopy[0].getY(thisEventEndIndex))/eventLen;
				if (Float.isNaN(eventAtt) || Float.isInfinite(eventAtt))
					eventAtt = 0;
                keyEvents.events[keyItemNumber + 1].attenuationCoefficientLeadInFiber = (short) Math.round(eventAtt * 1000);
			}

			if (keyEvents.events[keyItemNumber].isEndOfFiber(true)) {
				recalcAndFixFullLossAndORL();
			}
		}
		else {
			keyEvents.deleteEvent((short) keyItemNumber);
		}
		return(result);
	}
}
