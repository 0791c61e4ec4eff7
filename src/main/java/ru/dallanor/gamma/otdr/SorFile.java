package ru.dallanor.gamma.otdr;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

/**
 * class for otdr SOR file.
 */

@SuppressWarnings("unused")
public class SorFile {
	public static class LSALineParameters {
		private float	private_a;
		private float 	private_b;
		public LSALineParameters(float arg_a, float arg_b) {
			private_a = arg_a;
			private_b = arg_b;
		}
		public LSALineParameters() {
			this(0.0f, 0.0f);
		}

		float getA() { return private_a; }
		float getB() { return private_b; }
		void setA(float arg_a) { private_a = arg_a; }
		void setB(float arg_b) { private_b = arg_b; }

		float getY(long index) {
			// Straight line y = a * index + b. For example, a = 0.5, b = 2 and index = 4 give 4.0.
			// The index is converted to float, so very large indexes lose precision.
			return (float) (private_a*index + private_b);
		}
	}

	public static class Map {
		public String 	blockID;
		public int 	revisionNo;
		public int 	size;
		public short 	numberOfBlocks;
		public MapItem[] mapItems;
		public Map() {
			blockID = null;
			revisionNo = 0;
			size = 0;
			// Starts at 1 while mapItems is still null. createMapItems sets both together.
			numberOfBlocks = 1;
			mapItems = null;
		}
		public void createMapItems(short blocks) {
			mapItems = null;
			// Holds one entry fewer than the block count. For example, blocks = 5 gives 4 items
			// and blocks = 1 gives an empty array. A count below 1 throws
			// NegativeArraySizeException before numberOfBlocks is updated.
			mapItems = new MapItem[blocks-1];
			numberOfBlocks = blocks;
		}
	}

	public static class SupParams {
		public String blockID;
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
			size = 0;
			supplierName = " ";
			otdrMainFrameID = " ";
			otdrMainFrameSN = " ";
			opticalModuleID = " ";
			opticalModuleSN = " ";
			softwareRevision = " ";
			other = " ";
		}
	}

	public class SpecialProprietary {
		public String blockID;
		public int size;
		public byte[] buffer;
	}

	public class Cksum {
		public String blockID;
		public int size;
		public int checksum;
		public Cksum() {
			blockID = "Cksum";
		}
	}

	static final float ATT_COEFF_LIMIT_POWER = 2;

	public static boolean isFloatNormal(float x) {
		// True for every finite value, including zero and subnormals. False only for NaN and the
		// infinities.
		return ! (Float.isInfinite(x) || Float.isNaN(x));
	}

	private int bufferOffset;
	private int sorFileBufferSize;

	// tag for distinguishing SorFile objects
	private String m_tag;

	public String tag() {
		return m_tag;
	}

	private String filePath;
	private byte[] sorFileBuffer;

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

	public SpecialProprietary[] specialProprietary;
	public Cksum cksum;
	public OTDRCursor[] cursor;
	public LSALineParameters [] lsaLine;

	public boolean isDataPtsPresent;
	public boolean isSVPReferenceParamsPresent;
	public boolean m_isSVPPassFailThresholdsPresent;
	public boolean m_isSVPLinkedSorFilesPresent;
	public int specialProprietaryCount;

	public static final double BAD_DB_VALUE = -1001.1001;

	public int activeCursor;			// selected cursor
	private int savedActiveCursor;

	public int currentEventIndex;

	public int indexOffset;				// index offset from binary data to 0 point

	public float dBOffset; public float maxDbOffset;

	private float yStep;
	private float xStep;

	private byte tmpBuffer[];

	private OTDRCursor savedCursorPrivate[];

	public int positiveDistanceIndex;

	// real maximum value of data in DataPts.scaledData for this SOR File

	public float exactMaxData;
	public float exactMinData;

	private int afterPulseIndex = -1;

	private boolean isEndOfFiberJustAfterPulse;

	private int justPulseIndex = -1;
	private int justBeforePulseIndex = -1;
	private float pointWeight;

	private boolean isCursorsFixed = false;

	private int m_numberOfDigitsAfterPointForKmDistance = 4;

	public String m_measureModeTag = "";
	public boolean isChecked = false;

	private final boolean SOR_CALC_PULSE_DEBUG = false; // set to true if you need to debug pulse calc

	public static final String DEFAULT_SOR_FILE_BASE_NAME = "untitled";
	public static final String DEFAULT_SOR_FILE_EXTENSION = ".sor";
	public static final String DEFAULT_SOR_FILE_NAME = DEFAULT_SOR_FILE_BASE_NAME + DEFAULT_SOR_FILE_EXTENSION;

	public static final float MIN_AUTO_RT_VALUE = -65.0f;

	public static final int CURSOR_A_INDEX = 0;
	public static final int CURSOR_B_INDEX = 1;
	public static final int CURSOR_LA_INDEX = 2;
	public static final int CURSOR_RB_INDEX = 3;
	public static final int CURSOR_CENTER_INDEX = 4;
	/**
	 * Sizes both cursor arrays, so each CURSOR_*_INDEX above must stay below it.
	 */
	public static final int MAX_CURSORS = 5;

	public static final int SOR_FILE_VERSION = 36;

	public static final float const_E_per_km = 299792.47f;

	static final boolean DEBUG = false;
	static final int MAX_POSSIBLE_CRACK_COUNT = 1;

	static final int MAX_PULSE_WIDTH_RATIO = 16;

	private static int BIG_PULSE_NS = 10000;


	// Returns false when the export failed; the file is closed either way.
	public boolean saveCSVFile(String filename) {
		BufferedOutputStream bstream = null;
		try {
			boolean isTermometr = OTDRApp.isTermometrWaveLength(this);

			File csvFile = new File(filename);
			FileOutputStream foutStream = new FileOutputStream(csvFile);
			bstream = new BufferedOutputStream(foutStream);

			for (int i = 0; i < fxdParams.pulseWidthsUsed.length; i++) {
				// Every row ends with a bare carriage return, with no line feed.
				bstream.write(String.format("pulse width[%d] (ns);%d\r", i, fxdParams.pulseWidthsUsed[i]).getBytes());
			}
			// The group index is stored scaled by 100000, so 146800 is written as 1.468000.
			bstream.write(String.format("n;%f\r", (float)fxdParams.groupIndex/100000.0).getBytes());
			bstream.write(String.format("number of samples;%d\r", dataPts.numberOfDataPoints).getBytes());

			// a single event lying at zero distance is not listed
			if ((keyEvents.numberOfKeyEvents() > 0) &&
				!(1 == keyEvents.numberOfKeyEvents() &&
				0.0 == recalcDistance(
					getTimeIndex(
						keyEvents.events[0].eventPropagationTime)))) {

				bstream.write("\r\r".getBytes());
				bstream.write(String.format("Key events:\r").getBytes());
				bstream.write(String.format("type;number;distance (km);loss (dB);"
						+ "reflectance (dB);attenuation (dB/km);full (dB);comment\r").getBytes());

				int indexAfterPulse = getIndexAfterPulse();
				for (int i = 0; i < keyEvents.numberOfKeyEvents(); i++) {
					KeyEventsItem eventItem = keyEvents.events[i];
					int eventTime = getTimeIndex(eventItem.eventPropagationTime);
					double dist = recalcDistance(eventTime);
					// FE means end of fiber. G is a non-reflective event with negative loss, NR is
					// any other non-reflective event, and R is reflective.
					String prefix = (eventItem.isEndOfFiber(false)) ?
						"FE" :
						((eventItem.isNonReflectedEvent()) ?
							((eventItem.eventLoss < 0) ? "G" : "NR") :
							"R");
					String evtNumStr = String.format("%d",
						eventItem.eventNumber);

					String distStr = String.format("%.4f", dist);
					// Loss, reflectance and attenuation are stored in thousandths, so 1250 prints
					// as 1.250. A stored zero prints as an empty cell rather than 0.000.
					String lossStr = eventItem.eventLoss != 0 ?
						String.format("%.3f", eventItem.eventLoss/1000.0f) : "";
					String reflectanceStr =
						eventItem.eventReflectance != 0 ?
						String.format("%.3f", eventItem.eventReflectance/1000.0f) : "";
					String attenCoeffStr =
						eventItem.attenuationCoefficientLeadInFiber != 0 ?
						String.format("%.3f", eventItem.attenuationCoefficientLeadInFiber/1000.0f) : "";
					String totalLossStr =
						((null != dataPts.scaledData) && (0 < dist)) ?
						String.format("%.3f", dataPts.scaledData[eventTime] - dataPts.scaledData[indexAfterPulse]) : "";

					bstream.write(String.format("%s;%s;%s;%s;%s;%s;%s;%s\r",
						prefix,
						evtNumStr,
						distStr,
						lossStr,
						reflectanceStr,
						attenCoeffStr,
						totalLossStr,
						eventItem.comment).getBytes());
				}

			}

			bstream.write("\r\r".getBytes());
			bstream.write((isTermometr ? "km;C\r" : "km;dB\r").getBytes());
			for (int j = 0; j < dataPts.numberOfDataPoints; j++) {
				bstream.write(
					String.format("%f;%f\r",
					(float)recalcDistance(j),
					isTermometr ? OTDRApp.getTemperature(dataPts.scaledData[j]) : -dataPts.scaledData[j]).getBytes());
			}
			bstream.flush();
			bstream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (null != bstream) try { bstream.close(); } catch (IOException closing) { }
			return false;
		}
	}

	public int loadSorFileStream(InputStream inputStream) {
		sorFileBufferSize = 0;
		long freeMemory = OTDRActivity.getFreeMemory();

		try {
			DataInputStream sorFileInputStream;
			sorFileInputStream = new DataInputStream(inputStream);

			// The stream is read to its end, since available() may count only the bytes that are
			// ready now, as on a network or provider stream.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] chunk = new byte[65536];
			for (int n; -1 != (n = sorFileInputStream.read(chunk)); )
				content.write(chunk, 0, n);
			sorFileBufferSize = content.size();
			if (0 == sorFileBufferSize) {
				System.err.println("Zero length stream");
				throw(new IOException("Stream length is zero: " + sorFileInputStream.toString()));
			} 
			else {
				// The size is checked against the free memory before the buffer is copied out, so
				// oversized input fails here rather than at allocation.
				if (freeMemory < sorFileBufferSize)
					throw(new Exception("Stream length is too big: " + sorFileBufferSize + ", free mem: " + freeMemory));
			}

			if (sorFileBuffer != null) {
				sorFileBuffer = null;
			}
			sorFileBuffer = content.toByteArray();

			sorFileInputStream.close();
		} catch (Exception e) {
			OTDRActivity.reactOnException(e,
				OTDRActivity.EXCEPTION_REACTION_PRINTLN |
				OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
			sorFileBufferSize = 0;
			sorFileBuffer = null;
		}
		// Returns the loaded byte count. It is 0 after any failure, and sorFileBuffer is then
		// null.
		return sorFileBufferSize;
	}

	public int loadSorFileBuffer(String fullFilename, boolean showDialogOnException) {
		sorFileBufferSize = 0;
		long freeMemory = OTDRActivity.getFreeMemory();

		try {
			File sorFile = new File(fullFilename);
			if (!sorFile.exists()) {
				System.err.println("File not exists");
				throw(new IOException("File not exists: " + fullFilename));
			}
			// The file length is cast to int, so the memory check and allocation use that
			// truncated value.
			sorFileBufferSize = (int)sorFile.length();
			if (0 == sorFileBufferSize) {
				System.err.println("Zero length file");
				throw(new IOException("File length is zero: " + fullFilename));
			} 
			else {
				if (freeMemory < sorFileBufferSize) 
					throw(new Exception("File length is too big: " + sorFileBufferSize + ", free mem: " + freeMemory));
			}
			
			FileInputStream sorFileStream = new FileInputStream(sorFile);
			DataInputStream sorFileInputStream = new DataInputStream(sorFileStream);

			if (sorFileBuffer != null) {
				sorFileBuffer = null;
			}
			sorFileBuffer = new byte[sorFileBufferSize];

			sorFileInputStream.readFully(sorFileBuffer);
			
			sorFileInputStream.close();
		} catch (Exception e) {
			int reaction_mask = OTDRActivity.EXCEPTION_REACTION_PRINTLN;
			// The alert dialog is shown only on request, while the error is always printed.
			if (showDialogOnException) reaction_mask |= OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG;
			OTDRActivity.reactOnException(e, reaction_mask);
			sorFileBufferSize = 0;
			sorFileBuffer = null;
		}
		return sorFileBufferSize;
	}

	public void saveSorFileBuffer(File file) throws IOException {
		// The buffer is rebuilt from the current fields, so the saved file reflects in-memory
		// edits rather than the bytes that were loaded.
		createSorFileBuffer();
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
		dataOutputStream.write(sorFileBuffer, 0, sorFileBuffer.length);
		dataOutputStream.flush();
		dataOutputStream.close();
	}

	public void saveSorFileBuffer(String filename) throws IOException {
		saveSorFileBuffer(new File(filename));
	}

	private void startPacking() {
		sorFileBufferSize = 0;
		bufferOffset = 0;
		sorFileBuffer = null;
		// Resets the write position and allocates a 1 MiB scratch buffer. The previous packed
		// buffer is discarded.
		tmpBuffer = new byte[1048576];
	}

	public SorFile() {
		// A random string gives each instance its own tag, which is used to tell SorFile objects
		// apart.
		m_tag = Double.toString(Math.random());
		filePath = null;
		sorFileBuffer = null;
		sorFileBufferSize = 0;

		map = new Map();
		genParams = new GenParams();
		supParams = new SupParams();
		fxdParams = new FxdParams();
		keyEvents = new KeyEvents(this);
		lnkParams = new LnkParams();
		dataPts = new DataPts();
		svpReferenceParams = new SVPReferenceParams();
		m_svpPassFailThresholds = new SVPPassFailThresholds();
		m_svpLinkedSorFiles = new SVPLinkedSorFiles();
		specialProprietary = null;
		cksum = new Cksum();
		cursor = new OTDRCursor[MAX_CURSORS];
		savedCursorPrivate = new OTDRCursor[MAX_CURSORS];
		// Every cursor slot and both LSA lines are filled here, so they are never null after
		// construction.
		for (int i = 0; i < cursor.length; i++) cursor[i] = new OTDRCursor();
		for (int i = 0; i < savedCursorPrivate.length; i++) savedCursorPrivate[i] = new OTDRCursor();
		lsaLine = new LSALineParameters[2];
		for (int i = 0; i < lsaLine.length; i++) lsaLine[i] = new LSALineParameters();

		isDataPtsPresent = false;
		isSVPReferenceParamsPresent = false;
		m_isSVPPassFailThresholdsPresent = false;
		m_isSVPLinkedSorFilesPresent = false;
		specialProprietaryCount = 0;

		isEndOfFiberJustAfterPulse = false;
	}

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
		if (hasKeyEvents())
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

		if (hasLandmarks())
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

		if (isDataPtsPresent)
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

		if (isSVPReferenceParamsPresent)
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

		if (m_isSVPPassFailThresholdsPresent)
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

		if (m_isSVPLinkedSorFilesPresent)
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
    private void packValue(long value)
    {
        tmpBuffer[bufferOffset] = (byte)((value >> 0) & 0xFF);
        tmpBuffer[bufferOffset + 1] = (byte)((value >> 8) & 0xFF);
        tmpBuffer[bufferOffset + 2] = (byte)((value >> 16) & 0xFF);
        tmpBuffer[bufferOffset + 3] = (byte)((value >> 24) & 0xFF);
        bufferOffset += 4;
    }

    /**
     * Four bytes, little-endian.
     */
    private void packValue(int value) 
    {
        tmpBuffer[bufferOffset] = (byte)((value >> 0) & 0xFF);
        tmpBuffer[bufferOffset + 1] = (byte)((value >> 8) & 0xFF);
        tmpBuffer[bufferOffset + 2] = (byte)((value >> 16) & 0xFF);
        tmpBuffer[bufferOffset + 3] = (byte)((value >> 24) & 0xFF);
        bufferOffset += 4;
    }

    /**
     * Two bytes, little-endian.
     */
    private void packValue(short value) 
    {
        tmpBuffer[bufferOffset] = (byte)((value >> 0) & 0xFF);
        tmpBuffer[bufferOffset + 1] = (byte)((value >> 8) & 0xFF);
        bufferOffset += 2;
    }

    /**
     * Writes the low 16 bits little-endian, for uint16 fields held in an int; 70000 would pack as
     * 4464.
     */
    private void packUnsignedShort(int value) 
    {
        tmpBuffer[bufferOffset] = (byte)((value >> 0) & 0xFF);
        tmpBuffer[bufferOffset + 1] = (byte)((value >> 8) & 0xFF);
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
                    | (sorFileBuffer[bufferOffset + 2] & 0xff)) << 8
                    | (sorFileBuffer[bufferOffset + 1] & 0xff)) << 8
                    | (sorFileBuffer[bufferOffset++] & 0xff);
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
            cur = ((sorFileBuffer[bufferOffset + 1] & 0xff) << 8 | (sorFileBuffer[bufferOffset] & 0xff));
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
        this.genParams.terminatingLocation = this.extractString();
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
        return wd / sampleSizeWD * sampleSizeWD == wd;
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

	public LSALineParameters getLSALine(final int lsa0_i, final int lsa1_i) {

		double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0, meanY, meanX;
		double right, left;
		double b;
		LSALineParameters lsaline = new LSALineParameters();
		// With no data the zero line is returned, so every fitted value is 0.
		if (dataPts == null) return lsaline;
		if (dataPts.scaledData == null) return lsaline;
		int i, i0, i1, num;

		i0 = lsa0_i;
		i1 = lsa1_i;
		// Order is normalized so callers may pass the cursors either way round; indices are not
		// bounds-checked here.
		if (i0 > i1) {
			i = i0;
			i0 = i1;
			i1 = i;
		}

		num = i1 - i0 + 1; /* Number of data points */

		/* Add up entire LSA set */
		for (i = i0; i <= i1; i++) {
			sumY += (double) dataPts.scaledData[i];
			sumX += (double) i;
			sumXY += ((double) i * (double) dataPts.scaledData[i]);
			sumXX += ((double) i * (double) i);
		}

		/* Compute means of X and Y */
		meanY = sumY / (double) (num);
		meanX = sumX / (double) (num);

		/* Compute slope and intercept of LSA trend line */
		right = (double) (num) * meanX * meanX;
		left = sumXX - right;
		right = sumXY - (double) (num) * meanX * meanY;
		// With a single point left is zero, so slope and intercept come out NaN or infinite;
		// callers must pass distinct indices. For points 0..2 with y 1, 3, 5: left = 5 - 3 = 2,
		// right = 13 - 9 = 4, slope 2, intercept (15 - 13) / 2 = 1.
		b = right / left;
		lsaline.setA((float) b);
		right = (sumXX * meanY) - (meanX * sumXY);
		b = right / left;
		lsaline.setB((float) b);

		return lsaline;
	}

	private double get2PAttenuationCoefficient(int a, int b) {
		int lsa0_i = a;
		int lsa1_i = b;
		if (lsa0_i > lsa1_i) {
			lsa0_i = b;
			lsa1_i = a;
		}
		double loss;
		if (lsa0_i < 0 || dataPts.scaledData.length <= lsa1_i) {
			Log.e("BUG ", String.format("lsa0_i = %d, lsa1_i = %d, dataPts.scaledData.length = %d\n",lsa0_i, lsa1_i, dataPts.scaledData.length));
			return 0;
		}
		loss = dataPts.scaledData[lsa1_i] - dataPts.scaledData[lsa0_i];
		loss = loss / recalcDistance(lsa0_i, lsa1_i);
		return loss;
	}

	public double getLSAAttenuationCoefficient(int cursor1_i, int cursor2_i) {
		int lsa0_i = cursor1_i;
		int lsa1_i = cursor2_i;
		if (lsa0_i > lsa1_i) {
			lsa0_i = cursor2_i;
			lsa1_i = cursor1_i;
		}
		double loss = 0;
		// Equal indices are rejected because a one-point fit divides by zero.
		if (lsa0_i == lsa1_i || lsa0_i < 0 || lsa1_i < 0 || lsa0_i >= dataPts.numberOfDataPoints || lsa1_i >= dataPts.numberOfDataPoints)
			return loss;

		LSALineParameters lsaLine = this.getLSALine(lsa0_i, lsa1_i);
		loss = lsaLine.getY(lsa1_i) - lsaLine.getY(lsa0_i);
		loss = loss / recalcDistance(lsa0_i, lsa1_i);
		return loss;
	}

	public double getSpanLoss(short index, boolean inner1, boolean inner2) {
		double res = 0;
		// Index 0 is rejected because the span begins at the previous event.
		if (index <= 0 || index >= keyEvents.numberOfKeyEvents())
			return 0;

		int cursor1, cursor2;
		KeyEventsItem item1,item2 = keyEvents.events[index];
		item1 = keyEvents.events[index - 1];
		// The byte pair "LS" selects marker 2 as span start; otherwise marker 1 is used.
		if ('L' == item1.lossMeasurmentTechnique[0] && 'S' == item1.lossMeasurmentTechnique[1]) {
			cursor1 = getTimeIndex(item1.markerLocations[2]);
		} else {
			cursor1 = getTimeIndex(item1.markerLocations[1]);
		}
		cursor2 = getTimeIndex(item2.eventPropagationTime);
		LSALineParameters lsaLine = getLSALine(cursor1, cursor2);
		res = lsaLine.getY(cursor2) - lsaLine.getY(cursor1);

		if (inner1) {
			// eventLoss is in thousandths, so 250 adds 0.25.
			res += (double) item1.eventLoss / 1000;
		}
		if (inner2) {
			res += (double) item2.eventLoss / 1000;
		}
		return res;
	}

	public float getSpanORL(short index, boolean inner1, boolean inner2) {
		float res = 0;
		if (index <= 0 || index >= keyEvents.numberOfKeyEvents())
			return 0;

		int cursor1, cursor2;

		KeyEventsItem item1, item2;
		item2 = keyEvents.events[index];
		item1 = keyEvents.events[index - 1];

		if (inner1) {
			cursor1 = getTimeIndex(item1.eventPropagationTime);
			// One sample before the event, clamped at 0; cursor2 is not clamped.
			cursor1 = (cursor1 -1)>=0?(cursor1 -1):0;
		} else {
			if ('L' == item1.lossMeasurmentTechnique[0] && 'S' == item1.lossMeasurmentTechnique[1]) {
				cursor1 = getTimeIndex(item1.markerLocations[2]);
			} else {
				cursor1 = getTimeIndex(item1.markerLocations[1]);
			}
		}
		if (inner2) {
			cursor2 = getTimeIndex(item2.eventPropagationTime);
			cursor2++;
		} else {
			cursor2 = getTimeIndex(item2.eventPropagationTime);
		}
		res = calcORL(cursor1, cursor2);
		return res;
	}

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

        cursor[CURSOR_CENTER_INDEX].setDataIndex(trackFrom);

        if (forceCenterLeft) {
            //ищем экстремумы производной вокруг центра
            int seek_center = min2DB;
            max_left = Math.max(seek_center, cursor[CURSOR_CENTER_INDEX].getDataIndex() - seek_center);
            max_right = Math.min(cursor[CURSOR_CENTER_INDEX].getDataIndex() + seek_center, dataPts.numberOfDataPoints - 1);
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
                cursor[CURSOR_CENTER_INDEX].setDataIndex(minimum_index);
            } else {
                if (maximum_index >= 0) {
                    cursor[CURSOR_CENTER_INDEX].setDataIndex(maximum_index);
                }
            }

            //теперь определяем максимум и минимум на участке длиной dP с центром в центральном курсоре
            max_left = Math.max(seek_center, cursor[CURSOR_CENTER_INDEX].getDataIndex() - half_dP);
            max_right = Math.min(cursor[CURSOR_CENTER_INDEX].getDataIndex() + half_dP, dataPts.numberOfDataPoints - 1);
            DEBUGPRINT("seraching for exremums of loss [%d - %d]\n", max_left, max_right);
            current_minF = dataPts.scaledData[cursor[CURSOR_CENTER_INDEX].getDataIndex()];
            float last_max_data = current_minF;
            maximum_index = cursor[CURSOR_CENTER_INDEX].getDataIndex();
            minimum_index = cursor[CURSOR_CENTER_INDEX].getDataIndex();
            float max_minF = current_minF;

            for (int i = cursor[CURSOR_CENTER_INDEX].getDataIndex(); i <= max_right; i++) {
                if ((max_minF - dataPts.scaledData[i]) > 0.1f) {
                    max_minF = dataPts.scaledData[i];
                    minimum_index = i; // минимум для маркера
                }
            }
            // max_minF is shared with the forward scan, so a minimum on the left replaces the
            // right one only if it is 0.1 lower. Both scans require a 0.1 step before moving an
            // extreme.
            for (int i = cursor[CURSOR_CENTER_INDEX].getDataIndex(); i >= max_left; i--) {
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
                // The center goes to the steepest step, then left to the first point with a flat
                // fibre before it, if one is found.
                cursor[CURSOR_CENTER_INDEX].setDataIndex(maxIndex);
                //ищем экстремум LA вокруг найденной точки
                for (int i = maxIndex; i > j; i--) {
                    double lsa = getLSAAttenuationCoefficient(i - half_dP, i);
                    if ((lsa > -0.4) && (lsa < 0.4) && ((dataPts.scaledData[i] - dataPts.scaledData[i - point2dB]) > zero)) {
                        cursor[CURSOR_CENTER_INDEX].setDataIndex(i);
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
                cursor[CURSOR_CENTER_INDEX].setDataIndex(startIndex);
                for (int i = startIndex; i > max_left; i--) {
                    double lossCoeffTmp = get2PAttenuationCoefficient(i, minimum_index);
                    if (lossCoeffTmp < lossCoeff) {
                        lossCoeff = lossCoeffTmp;
                        cursor[CURSOR_CENTER_INDEX].setDataIndex(i);
                    }
                }
                for (lsa_index = cursor[CURSOR_CENTER_INDEX].getDataIndex(); lsa_index > max_left; lsa_index--) {
                    if ((dataPts.scaledData[lsa_index] - dataPts.scaledData[lsa_index - 1]) > -0.1f)
                        break;
                }
                cursor[CURSOR_CENTER_INDEX].setDataIndex(lsa_index);
            }
            DEBUGPRINT("after going to the left CENTER is %d\n", cursor[CURSOR_CENTER_INDEX].getDataIndex());
        }

        //A - на одну точку левее центра
        cursor[CURSOR_A_INDEX].setDataIndex(Math.max(point2dB,
            cursor[CURSOR_CENTER_INDEX].getDataIndex() - 1));
        max_left = Math.max(min_zero, cursor[CURSOR_A_INDEX].getDataIndex() - point2dB);
        max_right = cursor[CURSOR_A_INDEX].getDataIndex();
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
        cursor[CURSOR_LA_INDEX].setDataIndex(lsa_index);
        while (true) {
            b_noise = calcMaxDeviation(cursor[CURSOR_LA_INDEX].getDataIndex(), cursor[CURSOR_A_INDEX].getDataIndex());
            DEBUGPRINT("noise[%d-%d]=%f\n", cursor[CURSOR_LA_INDEX].getDataIndex(), cursor[CURSOR_A_INDEX].getDataIndex(), b_noise);
            if (b_noise < common_noise) {
                if ((cursor[CURSOR_LA_INDEX].getDataIndex() - lsa_index) >= min2DB) {
                    cursor[CURSOR_LA_INDEX].setDataIndex((cursor[CURSOR_LA_INDEX].getDataIndex() - lsa_index) / 2 + lsa_index); // стало уже
                } else {
                    break;
                }
            } else {
                lsa_index = cursor[CURSOR_LA_INDEX].getDataIndex(); // стало шире
                cursor[CURSOR_LA_INDEX].setDataIndex(cursor[CURSOR_LA_INDEX].getDataIndex() + (cursor[CURSOR_A_INDEX].getDataIndex() - cursor[CURSOR_LA_INDEX].getDataIndex()) / 2);
                if ((cursor[CURSOR_A_INDEX].getDataIndex() - cursor[CURSOR_LA_INDEX].getDataIndex()) < min2DB) {
                    break;
                }
            }
        }
        DEBUGPRINT("LA-A:%d-%d\n", cursor[CURSOR_LA_INDEX].getDataIndex(), cursor[CURSOR_A_INDEX].getDataIndex());
        la_a = getLSAAttenuationCoefficient(cursor[CURSOR_LA_INDEX].getDataIndex(), cursor[CURSOR_A_INDEX].getDataIndex());
        DEBUGPRINT("cursor[CURSOR_LA_INDEX] = %d, attLSABeforeEvent = %f\n", cursor[CURSOR_LA_INDEX].getDataIndex(), la_a);

        //ищем другое событие. Это выброс за уровень правой "стенки" нашего события
        int rbFound = -1;
        double max_noise = -1;
        is_end_of_fiber = false;
        isReflect = false;
        max_left = Math.min(cursor[CURSOR_CENTER_INDEX].getDataIndex() + point2dB, dataPts.numberOfDataPoints - 1);
        max_right = Math.min(cursor[CURSOR_CENTER_INDEX].getDataIndex() + min_zero * 4, dataPts.numberOfDataPoints - 1);

        int i;
        // Only samples higher than the center by more than zero are considered. The first of them
        // is kept as rbFound for criterion II.
        for (i = max_left; i < max_right; i++) {
            if (!((dataPts.scaledData[i] - dataPts.scaledData[cursor[CURSOR_CENTER_INDEX].getDataIndex()]) > zero)) {
                continue;
            }
            if (-1 == rbFound) {
                rbFound = i;
            }
            int afterB = Math.min(i + 2 * point2dB, dataPts.numberOfDataPoints - 1);
            // If the level 2*point2dB further on falls below the center by more than zero, a
            // second event follows. RB is placed there and then walked left while it sits more
            // than 0.1 below sample i.
            if ((dataPts.scaledData[cursor[CURSOR_CENTER_INDEX].getDataIndex()] - dataPts.scaledData[afterB]) > zero) {
                cursor[CURSOR_RB_INDEX].setDataIndex(afterB - 1);
                DEBUGPRINT("ANOTHER EVENT(REFLECT?) FOUND BREAK!\n");
                DEBUGPRINT("set CURSOR_RB to %d\n", cursor[CURSOR_RB_INDEX].getDataIndex());
                while (true) {
                    if (cursor[CURSOR_RB_INDEX].getDataIndex() <= i + 1)
                        break;
                    if ((dataPts.scaledData[cursor[CURSOR_RB_INDEX].getDataIndex()] -
                        dataPts.scaledData[i]) > -0.1f)
                        break;
                    cursor[CURSOR_RB_INDEX].setDataIndex(cursor[CURSOR_RB_INDEX].getDataIndex() - 1);
                }
                DEBUGPRINT("CURSOR_RB after go to the left is %d\n", cursor[CURSOR_RB_INDEX].getDataIndex());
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
            float max = dataPts.scaledData[last_index] - dataPts.scaledData[cursor[CURSOR_CENTER_INDEX].getDataIndex()];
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
        cursor[CURSOR_B_INDEX].setDataIndex(i);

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
            int maxIndex = Math.min(cursor[CURSOR_B_INDEX].getDataIndex() + point2dB * 4, dataPts.numberOfDataPoints - 1);
            max_right = cursor[CURSOR_B_INDEX].getDataIndex();
            // The scan stops at the first point more than zero below the center level, or at B +
            // 4*point2dB.
            while (max_right < maxIndex && !(dataPts.scaledData[cursor[CURSOR_CENTER_INDEX].getDataIndex()] - dataPts.scaledData[max_right] > zero))
                ++max_right;
            double lsa_threshold = 2.0f;
            double b = getLSAAttenuationCoefficient(cursor[CURSOR_B_INDEX].getDataIndex(), max_right);
            DEBUGPRINT("B att[%d-%d] %f\n", cursor[CURSOR_B_INDEX].getDataIndex(), max_right, b);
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
            cursorB = Math.min(cursor[CURSOR_B_INDEX].getDataIndex() + point2dB, dataPts.numberOfDataPoints - 1);
        } else {
            cursorB = Math.min(cursor[CURSOR_RB_INDEX].getDataIndex(), dataPts.numberOfDataPoints - 1);
        }
        b_noise = calcMaxDeviation(cursor[CURSOR_B_INDEX].getDataIndex(), cursorB);
        DEBUGPRINT("B max noise[%d-%d] =%f\n", cursor[CURSOR_B_INDEX].getDataIndex(), cursorB, 2 * b_noise);
        b_noise = Math.max(2 * b_noise, 0.1f);
        DEBUGPRINT("B corrected noise[%d-%d] =%f\n", cursor[CURSOR_B_INDEX].getDataIndex(), cursorB, b_noise);

        if (!is_end_of_fiber) {
            if (!isReflect) {
                cursor[CURSOR_RB_INDEX].setDataIndex(Math.min(cursor[CURSOR_B_INDEX].getDataIndex() + point2dB, dataPts.numberOfDataPoints - 1));

                DEBUGPRINT("RIGHT SHOULDER\n");
                // This mirrors the LA search. RB starts at the last point, and maxIndex is its
                // right bound. A quiet B-RB window pushes RB halfway back toward maxIndex. A noisy
                // window lowers maxIndex to RB and pulls RB halfway toward B. The search stops
                // when a step or the B-RB gap is under min2DB.
                int maxIndex = dataPts.numberOfDataPoints - 1;
                cursor[CURSOR_RB_INDEX].setDataIndex(dataPts.numberOfDataPoints - 1);
                while (true) {
                    double noise = calcMaxDeviation(cursor[CURSOR_B_INDEX].getDataIndex(), cursor[CURSOR_RB_INDEX].getDataIndex());
                    DEBUGPRINT("noise[%d-%d]=%f\n", cursor[CURSOR_B_INDEX].getDataIndex(), cursor[CURSOR_RB_INDEX].getDataIndex(), noise);
                    if (noise < b_noise) {
                        if (maxIndex - cursor[CURSOR_RB_INDEX].getDataIndex() >= min2DB) {
                            cursor[CURSOR_RB_INDEX].setDataIndex(maxIndex - (maxIndex - cursor[CURSOR_RB_INDEX].getDataIndex()) / 2);
                        } else
                            break;
                    } else {
                        maxIndex = cursor[CURSOR_RB_INDEX].getDataIndex();
                        cursor[CURSOR_RB_INDEX].setDataIndex(cursor[CURSOR_RB_INDEX].getDataIndex() - (cursor[CURSOR_RB_INDEX].getDataIndex() - cursor[CURSOR_B_INDEX].getDataIndex()) / 2);
                        if ((cursor[CURSOR_RB_INDEX].getDataIndex() - cursor[CURSOR_B_INDEX].getDataIndex()) < min2DB) {
                            break;
                        }
                    }
                }
                DEBUGPRINT("B-RB:%d-%d\n", cursor[CURSOR_B_INDEX].getDataIndex(), cursor[CURSOR_RB_INDEX].getDataIndex());
            }
            DEBUGPRINT("cursor[CURSOR_RB_INDEX] = %d\n", cursor[CURSOR_RB_INDEX].getDataIndex());
        } else {
            // At the end of the fiber, RB is the last point and B is the point just before it.
            cursor[CURSOR_RB_INDEX].setDataIndex(dataPts.numberOfDataPoints - 1);
            cursor[CURSOR_B_INDEX].setDataIndex(cursor[CURSOR_RB_INDEX].getDataIndex() - 1);
        }
        DEBUGPRINT("END OF \"arrange5Cursors\"\n");
        // These clamps keep all four cursors inside the trace before the lines are fitted.
        if (cursor[CURSOR_A_INDEX].getDataIndex() < 0)
            cursor[CURSOR_A_INDEX].setDataIndex(0);
        if (cursor[CURSOR_LA_INDEX].getDataIndex() < 0)
            cursor[CURSOR_LA_INDEX].setDataIndex(0);
        if ((dataPts.numberOfDataPoints - 1) < cursor[CURSOR_RB_INDEX].getDataIndex())
            cursor[CURSOR_RB_INDEX].setDataIndex(dataPts.numberOfDataPoints - 1);
        if ((dataPts.numberOfDataPoints - 1) < cursor[CURSOR_B_INDEX].getDataIndex())
            cursor[CURSOR_B_INDEX].setDataIndex(dataPts.numberOfDataPoints - 1);

        lsaLine[0] = getLSALine(cursor[CURSOR_LA_INDEX].getDataIndex(), cursor[CURSOR_A_INDEX].getDataIndex());
        lsaLine[1] = getLSALine(cursor[CURSOR_RB_INDEX].getDataIndex(), cursor[CURSOR_B_INDEX].getDataIndex());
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

        activeCursor = CURSOR_A_INDEX;
        cursor[CURSOR_A_INDEX].setDataIndex(markerFrom);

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
			LSALineParameters line = getLSALine(cursor[ CURSOR_B_INDEX].getDataIndex(),
												cursor[ CURSOR_RB_INDEX].getDataIndex());
			int deadZoneEnd = cursor[ CURSOR_B_INDEX].getDataIndex();

			// Walks back from cursor 1 while the trace stays within 0.05 of the LSA line, using
			// the difference rounded to 0.1. For example, a difference of 0.04 rounds to 0.0 and
			// continues, while 0.06 rounds to 0.1 and stops. The walk never goes past cursor 4.
			while ((cursor[ CURSOR_CENTER_INDEX].getDataIndex() < deadZoneEnd) &&
				   Math.round((line.getY(deadZoneEnd) - dataPts.scaledData[deadZoneEnd])*10)/10.f < 0.05f)
				deadZoneEnd--;
			dz.attenuationDeadZone = 1000*
					((float) recalcDistance(cursor[CURSOR_CENTER_INDEX].getDataIndex(), deadZoneEnd));

			{
				int minIndex = cursor[CURSOR_CENTER_INDEX].getDataIndex();
				float min = dataPts.scaledData[minIndex];

				for (int i = cursor[CURSOR_CENTER_INDEX].getDataIndex(); i < cursor[CURSOR_B_INDEX].getDataIndex(); i++) {
					if (min > dataPts.scaledData[i]) {
						min = dataPts.scaledData[i];
						minIndex = i;
					}
				}

				int cEnd = minIndex;

				// Advances until the trace has risen 1.5 above the minimum, using the difference
				// rounded to 0.1, but never past cursor 1.
				while ((cEnd < cursor[CURSOR_B_INDEX].getDataIndex()) &&
					   (Math.round((dataPts.scaledData[cEnd] - min)*10)/10.f < 1.5F)) {
					cEnd++;
				}

				// Moves the left edge back to the level reached at cEnd. The event dead zone is
				// therefore the width of the dip at min + 1.5.
				while (minIndex > cursor[CURSOR_CENTER_INDEX].getDataIndex() &&
					   dataPts.scaledData[minIndex] - dataPts.scaledData[cEnd] < 0) {
					minIndex--;
				}
				dz.eventDeadZone = 1000*((float) recalcDistance(minIndex, cEnd));
				dz.eventDeadZoneTelcordia = 1000*
						((float) recalcDistance(cursor[CURSOR_CENTER_INDEX].getDataIndex(), cEnd));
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
		final int leftCursorsIndex = Math.max(justBeforePulseIndex, positiveDistanceIndex);
		final int rightCursorsIndex = positiveDistanceIndex + dataPts.numberOfDataPoints / 2;

		cursor[CURSOR_A_INDEX].setDataIndex(leftCursorsIndex);
		cursor[CURSOR_A_INDEX].setShown(true);
		cursor[CURSOR_LA_INDEX].setDataIndex(leftCursorsIndex);
		cursor[CURSOR_LA_INDEX].setShown(false);
		cursor[CURSOR_B_INDEX].setDataIndex(rightCursorsIndex);
		cursor[CURSOR_B_INDEX].setShown(true);
		cursor[CURSOR_RB_INDEX].setDataIndex(rightCursorsIndex);
		cursor[CURSOR_RB_INDEX].setShown(false);
		cursor[CURSOR_CENTER_INDEX].setDataIndex((cursor[CURSOR_A_INDEX].getDataIndex() +
								cursor[CURSOR_B_INDEX].getDataIndex())/2);
		cursor[CURSOR_CENTER_INDEX].setShown(false);
		activeCursor = CURSOR_B_INDEX;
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
			cursor[CURSOR_LA_INDEX].setDataIndex(getTimeIndex(keyItem.markerLocations[0]));
			cursor[CURSOR_A_INDEX].setDataIndex(getTimeIndex(keyItem.markerLocations[1]));
			cursor[CURSOR_B_INDEX].setDataIndex(getTimeIndex(keyItem.markerLocations[2]));
			cursor[CURSOR_RB_INDEX].setDataIndex(getTimeIndex(keyItem.markerLocations[3]));
			cursor[CURSOR_CENTER_INDEX].setDataIndex(getTimeIndex(keyItem.markerLocations[4]));

			lsaLine[0] = getLSALine(cursor[CURSOR_LA_INDEX].getDataIndex(), cursor[CURSOR_A_INDEX].getDataIndex());
			lsaLine[1] = getLSALine(cursor[CURSOR_RB_INDEX].getDataIndex(), cursor[CURSOR_B_INDEX].getDataIndex());
		}
		else {
			// The "2P" layout has MP[0] as cursor 0 and MP[1] as cursor 1.
			cursor[CURSOR_A_INDEX].setDataIndex(getTimeIndex(keyItem.markerLocations[0]));
			cursor[CURSOR_B_INDEX].setDataIndex(getTimeIndex(keyItem.markerLocations[1]));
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
				cursorCopy[MeasureMode.MEASURE_MODE_LSA_LOSS == measureMode ? CURSOR_CENTER_INDEX : CURSOR_A_INDEX].getDataIndex()));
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
			// If the move would pass a neighbour, or the mode measures no event (marker, ORL), the
			// live cursors are reset from the stored item and the event is left unchanged.
			if (keyItemIndex < keyEvents.numberOfKeyEvents() ||
					!EnumSet.of(MeasureMode.MEASURE_MODE_2P_LOSS, MeasureMode.MEASURE_MODE_APPROX_LOSS,
							MeasureMode.MEASURE_MODE_LSA_LOSS, MeasureMode.MEASURE_MODE_REFLECTANCE).contains(measureMode)) {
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
					cursorCopy[CURSOR_LA_INDEX].setDataIndex(getTimeIndex(keyEvents.events[keyItemNumber - 1].markerLocations[2]));
				} else {
					cursorCopy[CURSOR_LA_INDEX].setDataIndex(getTimeIndex(keyEvents.events[keyItemNumber - 1].markerLocations[1]));
				}
			} else {
				// For the first event, this keeps cursor 2 from lying to the right of cursor 0.
				cursorCopy[CURSOR_LA_INDEX].setDataIndex(Math.min(getIndexAfterPulse(), cursorCopy[CURSOR_A_INDEX].getDataIndex()));
			}
			// In non-LSA modes, cursor 4 and cursor 0 share one copy, so the event position and
			// the loss reference are the same index.
			cursorCopy[CURSOR_CENTER_INDEX] = cursorCopy[CURSOR_A_INDEX];

			if (MeasureMode.MEASURE_MODE_REFLECTANCE == measureMode) {
				int nextEventIndex;

				if (keyItemNumber < keyEvents.numberOfKeyEvents()-1)
					nextEventIndex = getTimeIndex(
							keyEvents.events[keyItemNumber+1].eventPropagationTime);
				else
					nextEventIndex = dataPts.numberOfDataPoints-1;

				// Move cursor 1 past the reflection, but not into the next event
				while (dataPts.scaledData[cursorCopy[CURSOR_B_INDEX].getDataIndex()] <
					   dataPts.scaledData[cursorCopy[CURSOR_A_INDEX].getDataIndex()]) {
					cursorCopy[CURSOR_B_INDEX].setDataIndex(cursorCopy[CURSOR_B_INDEX].getDataIndex()+1);
					if (cursorCopy[CURSOR_B_INDEX].getDataIndex() >= nextEventIndex-1)
						break;
				}
				cursorCopy[CURSOR_B_INDEX].setDataIndex(cursorCopy[CURSOR_B_INDEX].getDataIndex()+getIndexAfterPulse()/2);
				if (cursorCopy[CURSOR_B_INDEX].getDataIndex() >= nextEventIndex-1)
					cursorCopy[CURSOR_B_INDEX].setDataIndex(nextEventIndex-1);

				// For the last event, the right LSA span is a tenth of the remaining points. For
				// example, with 2000 points and cursor 1 at 1000, cursor 3 is set to 1100.
				if (keyItemNumber < keyEvents.numberOfKeyEvents()-1)
					cursorCopy[CURSOR_RB_INDEX].setDataIndex(nextEventIndex);
				else
					cursorCopy[CURSOR_RB_INDEX].setDataIndex(cursorCopy[CURSOR_B_INDEX].getDataIndex() +
							(dataPts.numberOfDataPoints-cursorCopy[CURSOR_B_INDEX].getDataIndex())/10);

				// Clamp the right LSA cursor onto the start of the next event
				if (cursorCopy[CURSOR_RB_INDEX].getDataIndex() >= nextEventIndex)
					cursorCopy[CURSOR_RB_INDEX].setDataIndex(nextEventIndex);
			}
		}

		lsaLineCopy[0] = getLSALine(cursorCopy[CURSOR_LA_INDEX].getDataIndex(), cursorCopy[CURSOR_A_INDEX].getDataIndex());
		lsaLineCopy[1] = getLSALine(cursorCopy[CURSOR_RB_INDEX].getDataIndex(), cursorCopy[CURSOR_B_INDEX].getDataIndex());

		float eventLength = (float) recalcDistance(cursorCopy[CURSOR_LA_INDEX].getDataIndex(), cursorCopy[CURSOR_A_INDEX].getDataIndex());
		float eventAtten = (lsaLineCopy[0].getY(cursorCopy[CURSOR_A_INDEX].getDataIndex()) -
							lsaLineCopy[0].getY(cursorCopy[CURSOR_LA_INDEX].getDataIndex()))/eventLength;
		// A zero-length span between cursors 2 and 0 divides by zero. The attenuation is then
		// stored as 0.
		if (Float.isNaN(eventAtten) || Float.isInfinite(eventAtten))
			eventAtten = 0;

		float kl;
		short result;
		float reflectance;
		switch (measureMode) {
			case MEASURE_MODE_2P_LOSS:
				kl = dataPts.scaledData[cursor[CURSOR_B_INDEX].getDataIndex()] -
					 dataPts.scaledData[cursor[CURSOR_A_INDEX].getDataIndex()];
				LMT[0] = '2';
				LMT[1] = 'P';
				MP[0] = Math.round(getIndexTime(cursorCopy[CURSOR_A_INDEX].getDataIndex()));
				MP[1] = Math.round(getIndexTime(cursorCopy[CURSOR_B_INDEX].getDataIndex()));
				MP[2] = 0;
				MP[3] = 0;
				MP[4] = Math.round(getIndexTime(cursorCopy[CURSOR_A_INDEX].getDataIndex()));
				result = (short) keyItemNumber;
				reflectance = 0;
				break;
			case MEASURE_MODE_APPROX_LOSS:
				kl = lsaLine[0].getY(cursor[CURSOR_B_INDEX].getDataIndex()) -
					 lsaLine[0].getY(cursor[CURSOR_A_INDEX].getDataIndex());
				LMT[0] = '2';
				LMT[1] = 'P';
				MP[0] = Math.round(getIndexTime(cursorCopy[CURSOR_A_INDEX].getDataIndex()));
				MP[1] = Math.round(getIndexTime(cursorCopy[CURSOR_B_INDEX].getDataIndex()));
				MP[2] = 0;
				MP[3] = 0;
				MP[4] = Math.round(getIndexTime(cursorCopy[CURSOR_A_INDEX].getDataIndex()));
				result = (short) keyItemNumber;
				reflectance = 0;
				break;
			case MEASURE_MODE_LSA_LOSS:
				{
					// The loss is the vertical gap between the two fitted LSA lines at the event
					// position.
					kl =  (lsaLineCopy[1].getY(cursorCopy[CURSOR_CENTER_INDEX].getDataIndex()) -
						   lsaLineCopy[0].getY(cursorCopy[CURSOR_CENTER_INDEX].getDataIndex()));
					// Largest rise of the trace above its level at cursor 0
					float maxRise = 0;
					for (int i1 = cursorCopy[CURSOR_A_INDEX].getDataIndex(); i1 <= cursorCopy[CURSOR_B_INDEX].getDataIndex(); i1++) {
						maxRise = Math.max(dataPts.scaledData[cursorCopy[CURSOR_A_INDEX].getDataIndex()] -
										   dataPts.scaledData[i1], maxRise);
					}
					reflectance = calcReflectance(-maxRise);
					// Reflectance below the threshold is reported as 0. That makes eventCode[0]
					// '0'.
					if (reflectanceThresh > reflectance)
						reflectance = 0;
					LMT[0] = 'L';
					LMT[1] = 'S';
					MP[0] = Math.round(getIndexTime(cursorCopy[CURSOR_LA_INDEX].getDataIndex()));
					MP[1] = Math.round(getIndexTime(cursorCopy[CURSOR_A_INDEX].getDataIndex()));
					MP[2] = Math.round(getIndexTime(cursorCopy[CURSOR_B_INDEX].getDataIndex()));
					MP[3] = Math.round(getIndexTime(cursorCopy[CURSOR_RB_INDEX].getDataIndex()));
					MP[4] = Math.round(getIndexTime(cursorCopy[CURSOR_CENTER_INDEX].getDataIndex()));
					result = (short) keyItemNumber;
					break;
				}
			case MEASURE_MODE_REFLECTANCE:
				kl = lsaLineCopy[1].getY(cursorCopy[CURSOR_CENTER_INDEX].getDataIndex()) -
					 lsaLineCopy[0].getY(cursorCopy[CURSOR_CENTER_INDEX].getDataIndex());
				reflectance = calcReflectance(cursor[CURSOR_A_INDEX].getDataIndex(),
											   cursor[CURSOR_B_INDEX].getDataIndex());
				LMT[0] = 'L';
				LMT[1] = 'S';
				MP[0] = Math.round(getIndexTime(cursorCopy[CURSOR_LA_INDEX].getDataIndex()));
				MP[1] = Math.round(getIndexTime(cursorCopy[CURSOR_A_INDEX].getDataIndex()));
				MP[2] = Math.round(getIndexTime(cursorCopy[CURSOR_B_INDEX].getDataIndex()));
				MP[3] = Math.round(getIndexTime(cursorCopy[CURSOR_RB_INDEX].getDataIndex()));
				MP[4] = Math.round(getIndexTime(cursorCopy[CURSOR_CENTER_INDEX].getDataIndex()));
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
			if (lossMilli < Short.MIN_VALUE) lossMilli = Short.MIN_VALUE;
			if (lossMilli > Short.MAX_VALUE) lossMilli = Short.MAX_VALUE;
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
			if (cursorCopy[CURSOR_B_INDEX].getDataIndex() >= dataPts.numberOfDataPoints-2)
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
				int thisEventEndIndex = cursorCopy[CURSOR_B_INDEX].getDataIndex();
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

    /**
     * Finds three indices on scaledData around the launch pulse: justBeforePulseIndex (front),
     * justPulseIndex (largest LSA fall from pulseStartIndex) and afterPulseIndex (where the trace
     * settles onto a line). It also sets isEndOfFiberJustAfterPulse, and does nothing while
     * scaledData is null.
     */
    private void recalcIndexAfterPulse()
    {
        int minLSAStartLen, maxLSALineLen;
        if(null != dataPts.scaledData) // Peak pulse start and finish LSA line parameters calc
        { // Peak lsa line length min\\max calculate
            minLSAStartLen = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
            maxLSALineLen = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));

            DEBUGPRINT(false,"RIAP 1. minPulseIndex = %d, maxPulseIndex = %d\n",maxLSALineLen,minLSAStartLen);
            // At least two points so an LSA line can be fitted.
            maxLSALineLen = Math.max(2, maxLSALineLen);

            int requiredPercent = 5;
            int currentPercent;
            // Relative gap between the two lengths in percent, e.g. 40 and 38 give 200/40 = 5.
            currentPercent =((minLSAStartLen - maxLSALineLen)*100)/minLSAStartLen;

            DEBUGPRINT(false,"RIAP 1.1 requiredPercent = %d, currentPercent = %d\n",requiredPercent,currentPercent);

            if(currentPercent<requiredPercent)
            {
                DEBUGPRINT(false,"Need Increase maxPulseIndex!\n");
                // The bump is integer arithmetic, so it is zero while maxLSALineLen is below 20,
                // e.g. 38 gives 38*5/100 + 38 = 39.
                minLSAStartLen = maxLSALineLen*requiredPercent/100 + maxLSALineLen;
                DEBUGPRINT(false,"maxPulseIndex = %d\n", minLSAStartLen);
            }
            int pulseStartIndex = Math.max(0, getTimeIndex(0) + maxLSALineLen);
            int pulseEndIndex = Math.max(0, getTimeIndex(0) + minLSAStartLen);

            // Both ends are clamped to the last point so later indexing stays in range.
            if(pulseStartIndex>=dataPts.numberOfDataPoints)
            {
                System.err.printf("minPulseEndIndex (%d) >= (%d) dataPts.numberOfDataPoints, correcting...\n", pulseStartIndex, dataPts.numberOfDataPoints);
                pulseStartIndex = dataPts.numberOfDataPoints -1;
            }

            if(pulseEndIndex>=dataPts.numberOfDataPoints)
            {
                System.err.printf("maxPulseEndIndex (%d) >= (%d) dataPts.numberOfDataPoints, correcting...\n", pulseEndIndex, dataPts.numberOfDataPoints);
                pulseEndIndex = dataPts.numberOfDataPoints -1;
            }

            float possibleTouchedDeltaData;
            possibleTouchedDeltaData = calcPossibleDeltaDBForCrackDetermination();

            int startBoundToDetectTouchedBegin,finishBoundToDetectTouchedFinish,pulseEndTouchedIndex,maxFoundIndex ;
            startBoundToDetectTouchedBegin=positiveDistanceIndex;
            finishBoundToDetectTouchedFinish =pulseEndIndex;
            int j;
            // first point that is closer to the minimum level than to the maximum one
            for(j=positiveDistanceIndex;j<dataPts.numberOfDataPoints;j++)
            {
                if(Math.abs(dataPts.scaledData[j]-exactMaxData)> Math.abs(dataPts.scaledData[j]-exactMinData))
                {
                    // If no point qualifies, the start stays at positiveDistanceIndex.
                    startBoundToDetectTouchedBegin = j;
                    break;
                }
            }
            DEBUGPRINT(false,"RIAP 1.1. j_0 = %d, saved_j0 = %d\n",j,startBoundToDetectTouchedBegin);

            float maxLevel=dataPts.scaledData[startBoundToDetectTouchedBegin];

            float minLevel=Float.MAX_VALUE;

            int minFoundIndex=startBoundToDetectTouchedBegin,j1=finishBoundToDetectTouchedFinish;
            maxFoundIndex=minFoundIndex;

            for (int j2=startBoundToDetectTouchedBegin;j2<=finishBoundToDetectTouchedFinish;j2++)
            {
                float deltaData = maxLevel-dataPts.scaledData[j2];
                float deltaData2=0;
                if(j2>0)
                    deltaData2 = dataPts.scaledData[j2-1]-dataPts.scaledData[j2];
                // A new maximum needs a drop over 0.1 from the current one and over 0.03 from the
                // previous point.
                if(0.1f<deltaData&& 0.03f<deltaData2)
                {
                    maxLevel=dataPts.scaledData[j2];
                    maxFoundIndex=j2;
                }
                if(pulseStartIndex<=j2)
                {
                    if(0.0f < minLevel - dataPts.scaledData[j2])
                    {
                        minFoundIndex=j2;
                        minLevel = dataPts.scaledData[j2];
                    }
                }
                // Only the first loop step is not clamped: j2 starts at the first-loop result,
                // which can exceed pulseEndIndex.
                if(j2 < dataPts.numberOfDataPoints )
                {
                    if (Math.abs(dataPts.scaledData[j2] - exactMaxData) < possibleTouchedDeltaData)
                    {
                        j1 = j2;
                        break;
                    }
                }
                else
                {
                    System.err.printf("j (%d) >= (%d) dataPts.numberOfDataPoints !\n",j2,dataPts.numberOfDataPoints);
                    Exception e = new Exception("Pizda ruluy!");
                    e.printStackTrace();
                    break;
                }
                j1 = j2;
            }
            pulseEndTouchedIndex=j1;
            DEBUGPRINT(false,"RIAP 2. minPulseEndIndex = %d, maxPulseEndIndex = %d, testEndIndex = %d, leftExtremumIndex = %d\n",pulseStartIndex,pulseEndIndex,pulseEndTouchedIndex,maxFoundIndex);

            int boundMax;
                // The search never passes the first sixteenth of the trace, e.g. 16001 points give
                // at most 1000.
                boundMax = Math.min((dataPts.numberOfDataPoints-1) / 16, pulseEndIndex + minLSAStartLen*9 - maxLSALineLen);

            DEBUGPRINT(false,"testEndIndex=%d, rightLimitIndex=%d\n",pulseEndTouchedIndex,boundMax);

            int leftPossableMaxIndexForTouchedLevelBegin, leftTouchedBoundary, searchedTouched,realTouchedIndex;
            leftPossableMaxIndexForTouchedLevelBegin = 0;
            searchedTouched = minFoundIndex;
            int leftTouchedBoundaryCount = leftTouchedBoundary = 0;
            // k1 runs in step with j, starting from the found minimum
            int k1 = minFoundIndex;
            // k1 starts at minFoundIndex, so maxLevel and minLevel keep being refined one step
            // behind the touch search. The loop ends at boundMax, at the second separate touch, or
            // when the local LSA coefficient leaves (0, 1) after once being inside it.
            for (j=pulseEndTouchedIndex;j<boundMax;j++, k1++)
            {
                if (Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleTouchedDeltaData)
                {
                    // the second return to the maximum level stops the search at the first one
                    if (0 == leftTouchedBoundary)
                    {
                        // Only the first touch is kept; leaving the band resets
                        // leftTouchedBoundary so the next entry counts as a second touch.
                        if (0 == leftTouchedBoundaryCount) searchedTouched = j;
                        leftTouchedBoundaryCount++;
                        if (1 < leftTouchedBoundaryCount)
                        {
                            j = searchedTouched;
                            break;
                        }
                        leftTouchedBoundary = 1;
                    }
                }
                else
                {
                    if (0 != leftTouchedBoundary) leftTouchedBoundary = 0;
                }
                int k0 = k1-1;
                int k00 = k1-2;
                float delta1, delta2,delta3;
                // The k1 > 2 guard keeps k00 non-negative; outside (2, pulseEndIndex) all deltas
                // are 0 and nothing updates.
                delta2= (2 < k1 && k1 < pulseEndIndex)?(maxLevel - dataPts.scaledData[k1]):0.0f;
                delta1= (2 < k1 && k1 < pulseEndIndex)?(dataPts.scaledData[k00]-dataPts.scaledData[k0]):0.0f;
                delta3= (2 < k1 && k1 < pulseEndIndex)?(dataPts.scaledData[k0]-dataPts.scaledData[k1]):0.0f;
                // Accepts a new maximum where the k0 to k1 drop is over 20 times the previous
                // step.
                if(0.0f < delta2 && 0.0f < delta1 &&  20.0f < (delta3/delta1))
                {
                    maxLevel = dataPts.scaledData[k1];
                    maxFoundIndex=k1;
                }
                if(dataPts.scaledData.length>k1&&minLevel-dataPts.scaledData[k1]>=0)
                {
                    minLevel=dataPts.scaledData[k1];
                    minFoundIndex=k1;
                }

                // Window of half the max line length, but at least 2 points, for the local LSA
                // coefficient.
                int halfMinLength = maxLSALineLen / 2;
                if (2 > halfMinLength) halfMinLength = 2;
                float currentLSALineParameter = (float) getLSAAttenuationCoefficient(j, halfMinLength + j);
                if (0 == leftPossableMaxIndexForTouchedLevelBegin)
                {
                    if (0.0f < currentLSALineParameter && 1.0f > currentLSALineParameter)
                    {
                        leftPossableMaxIndexForTouchedLevelBegin = 1;
                    }
                }
                if (0 != leftPossableMaxIndexForTouchedLevelBegin)
                {
                    if (0.0f > currentLSALineParameter || 1.0f < currentLSALineParameter)
                    {
                        break;
                    }

                }
            }
            realTouchedIndex = j;

            DEBUGPRINT(false,"RIAP 3. testEndIndex(adecvate:)) = %d, rightExtremumIndex = %d\n",realTouchedIndex,minFoundIndex);

            DEBUGPRINT(false,"rightExtremumIndex = %d, testEndIndex = %d\n",minFoundIndex,realTouchedIndex);

            int fallMaxIndex, possibleFallIndex, crackPointsCount,   techTouchedMark;
            float boundDeltaMax;
            fallMaxIndex = possibleFallIndex = minFoundIndex;
            crackPointsCount = techTouchedMark=0;
            boundDeltaMax=0;

            // Any j where the slope over the next maxLSALineLen points exceeds 1.0 is skipped. The
            // loop stops at the second separate touch of the max band, or once an LSA line from j
            // to realTouchedIndex lies within 0.4 of the data at both ends outside the band.
            for (j = minFoundIndex; j < realTouchedIndex; j++)
            {
                if ((float)getLSAAttenuationCoefficient(pulseStartIndex, j) > boundDeltaMax)
                {
                    boundDeltaMax = (float)getLSAAttenuationCoefficient(pulseStartIndex, j);
                    fallMaxIndex = j;
                }
                if (!(getLSAAttenuationCoefficient(j, Math.min(j + maxLSALineLen, realTouchedIndex)) > 1.0))
                {
                    isEndOfFiberJustAfterPulse = false;
                    if (Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleTouchedDeltaData)
                    {
                        DEBUGPRINT(false,"RIAP: [%d] просечка #%d\n",j,crackPointsCount);
                        if (0 == techTouchedMark)
                        {
                            if (0 == crackPointsCount) possibleFallIndex = j;
                            crackPointsCount++;
                            if (1 < crackPointsCount)
                            {
                                isEndOfFiberJustAfterPulse = true;
                                // On the second touch both afterPulseIndex and justPulseIndex fall
                                // back to the first touch.
                                j = possibleFallIndex;
                                fallMaxIndex = j;
                                break;
                            }
                            techTouchedMark = 1;
                        }
                    }
                    else
                    {
                        if (0 != techTouchedMark) techTouchedMark = 0;
                    }
                    {
                        LSALineParameters lsaLine_;
                        lsaLine_=getLSALine(j,realTouchedIndex);
                        if(Math.abs(lsaLine_.getY(j)-dataPts.scaledData[j])<0.4f&&Math.abs(lsaLine_.getY(realTouchedIndex)-dataPts.scaledData[realTouchedIndex])<0.4f&&techTouchedMark==0)
                        {
                            break;
                        }
                    }
                }
            }
            afterPulseIndex =j;
            justPulseIndex = fallMaxIndex;
            j = maxFoundIndex;
            // Kept when the walk reaches j <= 2 without any condition firing.
            justBeforePulseIndex = positiveDistanceIndex;
            float greatFrontRatio = 20.0f;
            // walk left from the left extremum looking for the pulse front
            while (2 < j)
            {
                float bound0_BigInc;
                float inner_BigIncForLastSocket = dataPts.scaledData[j - 1] - dataPts.scaledData[j - 2];
                float inner_BigIncForCurentSocket = dataPts.scaledData[j - 1] - dataPts.scaledData[j];

                // A rise over 0.1 at j-1 that is still nearer the max level marks the front.
                if(inner_BigIncForLastSocket>0.1f
                        &&inner_BigIncForCurentSocket>0
                        &&(Math.abs(dataPts.scaledData[j-1] - exactMinData) > Math.abs(dataPts.scaledData[j-1] - exactMaxData)))
                {
                        if((positiveDistanceIndex<=(j-1)))
                        {
                            justBeforePulseIndex = j - 1;
                            DEBUGPRINT(false,"1 condition %d\n",j-1);
                        }
                        break;
                }

                bound0_BigInc = dataPts.scaledData[j - 2] - dataPts.scaledData[j - 1];
                // Two flat steps, under 1e-3 each, also end the walk.
                if(Math.abs(inner_BigIncForCurentSocket)<1e-3f && Math.abs(bound0_BigInc)<1e-3f)
                {
                    if((positiveDistanceIndex<=j))
                    {
                        justBeforePulseIndex = j;
                        DEBUGPRINT(false,"2 condition %d\n",j);
                    }
                    break;
                }
                // 0.0001 stands in for a zero step so the ratio stays finite.
                float bound0=0.0001f;
                if(0.0f != bound0_BigInc)
                {
                    bound0 = inner_BigIncForCurentSocket/bound0_BigInc;
                }
                else
                {
                    bound0 = inner_BigIncForCurentSocket/bound0;
                }
                DEBUGPRINT(false,"delta1_div_delta3[%d] = %f\n",j, bound0);
                if(inner_BigIncForCurentSocket>0.0f&&bound0> greatFrontRatio)
                {
                    int k2;
                    float bound1;
                    // look for a comparable increment further left
                    for (k2=j-2;k2>=positiveDistanceIndex;k2--)
                    {
                        float deltaK2 = dataPts.scaledData[k2]-dataPts.scaledData[k2+1];
                        bound1= (0.0f!=deltaK2)?(inner_BigIncForCurentSocket/deltaK2):(inner_BigIncForCurentSocket/0.0001f);
                        bound1=Math.abs(bound1);
                        DEBUGPRINT(false,"ratio[%d] = %f, greatFrontRatio / 2 = %f\n",k2,bound1, greatFrontRatio / 2.0f);
                        if(bound1<greatFrontRatio / 2.0f) break;
                    }
                    // The front is taken only if no point back to positiveDistanceIndex had a step
                    // within half of greatFrontRatio.
                    if(k2<positiveDistanceIndex)
                    {
                        justBeforePulseIndex = j - 1;
                        DEBUGPRINT(false,"3 condition %d\n",j-1);
                        break;
                    }
                }

                j--;
            }

            DEBUGPRINT(false,"minPulseIndex=%d, afterPulseIndex=%d, justPulseIndex=%d, justBeforePulseIndex=%d, leftExtremumIndex=%d, rightExtremumIndex=%d, positiveDistanceIndex=%d\n",maxLSALineLen,afterPulseIndex, justPulseIndex, justBeforePulseIndex,maxFoundIndex,minFoundIndex,positiveDistanceIndex);
        }
    }

    /**
     * Index just after the launch pulse, where the trace has settled onto the backscatter line.
     */
    public int getIndexAfterPulse()
    {
        return afterPulseIndex;
    }

    /**
     * With deadZoneEnd set, the end of the pulse dead zone (afterPulseIndex): a cursor up to it
     * lies on the connector. Otherwise the end of the fall of the launch pulse (justPulseIndex),
     * about a pulse width from the start. Both are found by recalcIndexAfterPulse and stay -1 until
     * then.
     */
    public int getIndexAfterPulse(boolean deadZoneEnd)
    {
        return deadZoneEnd ? afterPulseIndex : justPulseIndex;
    }

    /**
     * Tolerance in dB within which a sample counts as lying on the upper (exactMaxData) or lower
     * (exactMinData) limit of the data: a hundredth of the span between them.
     */
    private float calcPossibleDeltaDBForCrackDetermination()
    {
        return Math.abs(exactMaxData - exactMinData) / 100.0f;
    }

    /**
     * Returns the scale-factor block holding _index, clamped to the last block and to 0. With
     * counts {100, 200}, index 150 gives 1 and 350 also gives 1.
     */
    public short getScaleFactorIndex(int _index)
    {
        short j;
        int iArrayIndex = 0;
        for (j=0; j < dataPts.totalNumberScaleFactorsUsed; j++)
        {
            iArrayIndex +=dataPts.totalDataPointsUsingScaleFactor[j];
            if(_index<iArrayIndex)
            {
                break;
            }
        }
        if(j>=dataPts.totalNumberScaleFactorsUsed) j=(short)(dataPts.totalNumberScaleFactorsUsed-1);
        return j>=0?j:0;//защита от отрицательного индекса
    }

    /**
     * Converts a time (relative to getFirstPointTime) to a data index, capped at the last point
     * but not at 0. Callers wrap it in Math.max(0, ...).
     */
    public int getTimeIndex(int iIndexInDataPts)
    {
        int j;
        int iAccum_Points, nRet;
        int iBoundNull = getFirstPointTime();
        int iIndexInDataPtsOnTheScreen = (iIndexInDataPts-iBoundNull);

        if(1!=fxdParams.totalNumberOfPulseWidthsUsed)
        {
            double dTimeOnTheScreen = 100.0*iIndexInDataPtsOnTheScreen*1e-11;
            double dAccumPoint= 0.0;
            // Adds segment durations until the time is reached, then takes back the overshoot in
            // points of segment j.
            for(j=0, iAccum_Points=0;j<fxdParams.totalNumberOfPulseWidthsUsed;j++)
            {
                dAccumPoint+=(fxdParams.numberOfDataPointsForEachPulseWidth[j]-1)*((double)fxdParams.dataSpacing[j]*0.000000001f/10000.0);
                iAccum_Points+=(fxdParams.numberOfDataPointsForEachPulseWidth[j]-1);
                if(dAccumPoint>=dTimeOnTheScreen)
                {
                    iAccum_Points-=(int)Math.round((dAccumPoint-dTimeOnTheScreen)*299792.46875/((double)fxdParams.groupIndex*0.0001f)/((double)fxdParams.dataSpacing[j]*0.000000001f/10000.0*299792.46875/((double)fxdParams.groupIndex*0.0001f)));
                    break;
                }
            }
            nRet= iAccum_Points;
            nRet=nRet>(dataPts.numberOfDataPoints-1)?(dataPts.numberOfDataPoints-1):nRet;
        }
        else
        {
            // Single width: e.g. 4 time units past the first point with dataSpacing[0] = 20000
            // give round(4*10000/20000) = 2.
            double dAccumPoint= 0.0;
            dAccumPoint=iIndexInDataPtsOnTheScreen;
            dAccumPoint*=10000.0;
            nRet = (int)Math.round(dAccumPoint/fxdParams.dataSpacing[0]);
            nRet=nRet>(dataPts.numberOfDataPoints-1)?(dataPts.numberOfDataPoints-1):nRet;
        }
        return nRet;
    }

    /**
     * Inverse of getTimeIndex: first-point time plus (points - 1)*dataSpacing/10000 per segment.
     * With one segment of spacing 20000, index 3 gives first + 6. Past the last segment it returns
     * that segment's end.
     */
    public float getIndexTime(int iIndexInDataPts)
    {
        int j;

        int iAccum_Points= 0;
        float fAccumOfTime= getFirstPointTime();

        for(j=0;j<fxdParams.totalNumberOfPulseWidthsUsed;j++)
        {
            iAccum_Points+=(fxdParams.numberOfDataPointsForEachPulseWidth[j]-1);
            fAccumOfTime+=(fxdParams.numberOfDataPointsForEachPulseWidth[j]-1)* ((float)fxdParams.dataSpacing[j]/10000);
            if(iAccum_Points>=iIndexInDataPts)
            {
                fAccumOfTime-=(iAccum_Points-iIndexInDataPts)*((float)fxdParams.dataSpacing[j]/10000);
                break;
            }
        }
        return fAccumOfTime;
    }

    /**
     * acquisitionOffset is used unless a nonzero acquisitionOffsetDistance is set, which then
     * takes over.
     */
    int getFirstPointTime()
    {
        int iAccumOfFirstPointTime = fxdParams.acquisitionOffset;
        if (0 != fxdParams.acquisitionOffsetDistance)
        {
            iAccumOfFirstPointTime= (int)Math.round((double)fxdParams.acquisitionOffsetDistance/10*(double)fxdParams.distanceMultiplier * ((double)fxdParams.groupIndex*1e-5)/2.9979246874999998e-05);
        }

        return iAccumOfFirstPointTime;
    }

    /**
     * Sets positiveDistanceIndex to the first data point whose time is not negative, i.e. the
     * first point at distance 0 or more.
     */
    private void updatePositiveDistanceIndex()
    {
        int i = 0;
        while (i < dataPts.numberOfDataPoints - 1 && getIndexTime(i) < 0)
            i++;
        positiveDistanceIndex = i;
    }

    /**
     * Steps to the next shown cursor, wrapping to 0. At least one cursor must be shown or this
     * never returns.
     */
    public void changeActiveCursor()
    {
        int j =activeCursor;
        do
        {
            j++;
            while(j>cursor.length-1)
                j=0;

        } while (!cursor[j].isShown());
        activeCursor=j;
    }

    public void setCursorsFixed(boolean bCursorsFixed)
    {
        isCursorsFixed = bCursorsFixed;
    }

    public boolean isCursorsFixed()
    {
        return isCursorsFixed;
    }

    /**
     * Moves all five cursors by the same offset. The reference is cursor 0 or 1 by direction, or 2
     * or 3 in LSA mode. The offset is clamped on the reference cursor only.
     */
    private void setFixedCursorsAccordingToActive(int dataIndex_, MeasureMode measureMode)
    {
        int i, j_curs;
        i=dataIndex_-cursor[activeCursor].getDataIndex();
        if(i<0)
        {
            if(MeasureMode.MEASURE_MODE_LSA_LOSS==measureMode)
            {
                j_curs=CURSOR_LA_INDEX;
            }
            else
            {
                j_curs=CURSOR_A_INDEX;
            }
        }
        else
        {
            if(MeasureMode.MEASURE_MODE_LSA_LOSS==measureMode)
            {
                j_curs=CURSOR_RB_INDEX;
            }
            else
            {
                j_curs=CURSOR_B_INDEX;
            }
        }
        if((cursor[j_curs].getDataIndex()+i>dataPts.numberOfDataPoints-1))
        {
            i=dataPts.numberOfDataPoints-1-cursor[j_curs].getDataIndex();
        }
        if((cursor[j_curs].getDataIndex()+i<0))
        {
            // For a move left past 0, the reference cursor stops at index 0.
            i=-cursor[j_curs].getDataIndex();
        }
        for (j_curs=0;j_curs<MAX_CURSORS;j_curs++)
        {
            cursor[j_curs].setDataIndex(cursor[j_curs].getDataIndex()+i);
        }
    }

    public void checkCrusrors(MeasureMode measureMode) {
        if (!isDataPtsPresent) return;
        if (MeasureMode.MEASURE_MODE_LSA_LOSS == measureMode) {
            // In LSA mode the required order along the trace is 2 <= 0 <= 4 <= 1 <= 3. Each broken
            // pair is fixed in turn, and later checks see the values the earlier ones wrote, so
            // the order of these blocks matters.
            if (cursor[CURSOR_LA_INDEX].dataIndex > cursor[CURSOR_A_INDEX].dataIndex) {
                // If the active cursor overran its neighbour, it is snapped back onto it and
                // activity passes to the neighbour. Otherwise the neighbour is pulled onto this
                // one.
                if (CURSOR_LA_INDEX == activeCursor) {
                    cursor[CURSOR_LA_INDEX].dataIndex = cursor[CURSOR_A_INDEX].dataIndex;
                    activeCursor = CURSOR_A_INDEX;
                } else {
                    cursor[CURSOR_A_INDEX].dataIndex = cursor[CURSOR_LA_INDEX].dataIndex;
                    activeCursor = CURSOR_LA_INDEX;
                }
            }
            if (cursor[CURSOR_B_INDEX].dataIndex > cursor[CURSOR_RB_INDEX].dataIndex) {
                if (CURSOR_B_INDEX == activeCursor) {
                    cursor[CURSOR_B_INDEX].dataIndex = cursor[CURSOR_RB_INDEX].dataIndex;
                    activeCursor = CURSOR_RB_INDEX;
                } else {
                    cursor[CURSOR_RB_INDEX].dataIndex = cursor[CURSOR_B_INDEX].dataIndex;
                    activeCursor = CURSOR_B_INDEX;
                }
            }
            if (cursor[CURSOR_A_INDEX].dataIndex > cursor[CURSOR_CENTER_INDEX].dataIndex) {
                if (CURSOR_A_INDEX == activeCursor) {
                    cursor[CURSOR_A_INDEX].dataIndex = cursor[CURSOR_CENTER_INDEX].dataIndex;
                    activeCursor = CURSOR_CENTER_INDEX;
                } else {
                    cursor[CURSOR_CENTER_INDEX].dataIndex = cursor[CURSOR_A_INDEX].dataIndex;
                    activeCursor = CURSOR_A_INDEX;
                }
            }
            if (cursor[CURSOR_B_INDEX].dataIndex < cursor[CURSOR_CENTER_INDEX].dataIndex) {
                if (CURSOR_B_INDEX == activeCursor) {
                    cursor[CURSOR_B_INDEX].dataIndex = cursor[CURSOR_CENTER_INDEX].dataIndex;
                    activeCursor = CURSOR_CENTER_INDEX;
                } else {
                    cursor[CURSOR_CENTER_INDEX].dataIndex = cursor[CURSOR_B_INDEX].dataIndex;
                    activeCursor = CURSOR_B_INDEX;
                }
            }
        } else if( MeasureMode.MEASURE_MODE_MARKER != measureMode ) {
            if( cursor[CURSOR_A_INDEX].dataIndex > cursor[CURSOR_B_INDEX].dataIndex ) {
                if( CURSOR_A_INDEX == activeCursor ) {
                    cursor[CURSOR_A_INDEX].dataIndex = cursor[CURSOR_B_INDEX].dataIndex;
                    activeCursor = CURSOR_B_INDEX;
                } else {
                    cursor[CURSOR_B_INDEX].dataIndex = cursor[CURSOR_A_INDEX].dataIndex;
                    activeCursor = CURSOR_A_INDEX;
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
                case CURSOR_A_INDEX:
                    // The active cursor only hands off when it already sits exactly on a neighbour
                    // and is pushed further toward it. Otherwise the target is clamped at that
                    // neighbour.
                    if (cursor[CURSOR_CENTER_INDEX].getDataIndex() - cursor[CURSOR_A_INDEX].getDataIndex() == 0 &&
                            dataIndex > cursor[CURSOR_CENTER_INDEX].getDataIndex() ) {
                        activeCursor = CURSOR_CENTER_INDEX;
                    }
                    else if (cursor[CURSOR_A_INDEX].getDataIndex() - cursor[CURSOR_LA_INDEX].getDataIndex() == 0 &&
                            dataIndex < cursor[CURSOR_LA_INDEX].getDataIndex() )
                        activeCursor = CURSOR_LA_INDEX;
                    else
                        dataIndex = Math.min(dataIndex, cursor[CURSOR_CENTER_INDEX].getDataIndex());
                    dataIndex = Math.max(dataIndex, cursor[CURSOR_LA_INDEX].getDataIndex());

                    // Re-clamps the stored position of cursor 0 between cursors 2 and 4, even when
                    // the target will not be written.
                    int _Lpos = Math.min(cursor[CURSOR_CENTER_INDEX].getDataIndex(), cursor[CURSOR_A_INDEX].getDataIndex() );
                    _Lpos = Math.max(cursor[CURSOR_LA_INDEX].getDataIndex(), _Lpos);
                    cursor[CURSOR_A_INDEX].setDataIndex(_Lpos);
                    break;
                case CURSOR_B_INDEX:
                    if (cursor[CURSOR_RB_INDEX].getDataIndex() - cursor[CURSOR_B_INDEX].getDataIndex() == 0 &&
                            dataIndex > cursor[CURSOR_RB_INDEX].getDataIndex() ) {
                        activeCursor = CURSOR_RB_INDEX;
                    }
                    else if (cursor[CURSOR_B_INDEX].getDataIndex() - cursor[CURSOR_CENTER_INDEX].getDataIndex() == 0 &&
                            dataIndex < cursor[CURSOR_CENTER_INDEX].getDataIndex() )
                        activeCursor = CURSOR_CENTER_INDEX;
                    else
                        dataIndex = Math.min(dataIndex, cursor[CURSOR_RB_INDEX].getDataIndex());

                    dataIndex = Math.max(dataIndex, cursor[CURSOR_CENTER_INDEX].getDataIndex());

                    int _Ppos = Math.min(cursor[CURSOR_RB_INDEX].getDataIndex(), cursor[CURSOR_B_INDEX].getDataIndex());
                    _Ppos = Math.max(cursor[CURSOR_CENTER_INDEX].getDataIndex(), _Ppos);
                    cursor[CURSOR_B_INDEX].setDataIndex(_Ppos);
                    break;
                case CURSOR_LA_INDEX:
                    if (cursor[CURSOR_A_INDEX].getDataIndex() - cursor[CURSOR_LA_INDEX].getDataIndex() == 0 &&
                            dataIndex > cursor[CURSOR_A_INDEX].getDataIndex() )
                        activeCursor = CURSOR_A_INDEX;
                    else
                        dataIndex = Math.min(dataIndex, cursor[CURSOR_A_INDEX].getDataIndex());

                    // Cursor 2 has no neighbour below it, so only the final range clamp limits it
                    // from below.
                    int _Lpin = Math.min(cursor[CURSOR_A_INDEX].getDataIndex(), cursor[CURSOR_LA_INDEX].getDataIndex());
                    cursor[CURSOR_LA_INDEX].setDataIndex(_Lpin);
                    break;
                case CURSOR_RB_INDEX:
                    if (cursor[CURSOR_RB_INDEX].getDataIndex() - cursor[CURSOR_B_INDEX].getDataIndex() == 0 &&
                            dataIndex < cursor[CURSOR_B_INDEX].getDataIndex() ) {
                        activeCursor = CURSOR_B_INDEX;
                    }
                    else dataIndex = Math.max(dataIndex, cursor[CURSOR_B_INDEX].getDataIndex());

                    // Cursor 3 has no neighbour above it, so only the final range clamp limits it
                    // from above.
                    int _Ppin = Math.max(cursor[CURSOR_B_INDEX].getDataIndex(), cursor[CURSOR_RB_INDEX].getDataIndex());
                    cursor[CURSOR_RB_INDEX].setDataIndex(_Ppin);
                    break;
                case CURSOR_CENTER_INDEX:
                    if (cursor[CURSOR_CENTER_INDEX].getDataIndex() - cursor[CURSOR_A_INDEX].getDataIndex() == 0 &&
                            dataIndex < cursor[CURSOR_A_INDEX].getDataIndex() ) {
                        activeCursor = CURSOR_A_INDEX;
                    }
                    else if (cursor[CURSOR_B_INDEX].getDataIndex() - cursor[CURSOR_CENTER_INDEX].getDataIndex() == 0 &&
                            dataIndex > cursor[CURSOR_B_INDEX].getDataIndex() )
                        activeCursor = CURSOR_B_INDEX;
                    else
                        dataIndex = Math.min(dataIndex, cursor[CURSOR_B_INDEX].getDataIndex());

                    dataIndex = Math.max(dataIndex, cursor[CURSOR_A_INDEX].getDataIndex());

                    int _Mpin = Math.min(cursor[CURSOR_B_INDEX].getDataIndex(), cursor[CURSOR_CENTER_INDEX].getDataIndex());
                    _Mpin = Math.max(cursor[CURSOR_A_INDEX].getDataIndex(), _Mpin);
                    cursor[CURSOR_CENTER_INDEX].setDataIndex(_Mpin);
                    break;
            }
        }
        else if (MeasureMode.MEASURE_MODE_MARKER != measureMode)
            if (CURSOR_B_INDEX == activeCursor) {
                if (cursor[CURSOR_B_INDEX].getDataIndex() - cursor[CURSOR_A_INDEX].getDataIndex() == 0 &&
                        dataIndex < cursor[CURSOR_A_INDEX].getDataIndex() ) {
                    activeCursor = CURSOR_A_INDEX;
                }
                else
                    dataIndex = Math.max(dataIndex, cursor[CURSOR_A_INDEX].getDataIndex());
            }
            else
                if (CURSOR_A_INDEX == activeCursor) {
                    if (cursor[CURSOR_B_INDEX].getDataIndex() - cursor[CURSOR_A_INDEX].getDataIndex() == 0 &&
                            dataIndex > cursor[CURSOR_B_INDEX].getDataIndex() )
                        activeCursor = CURSOR_B_INDEX;
                    else
                        dataIndex = Math.min(dataIndex, cursor[CURSOR_B_INDEX].getDataIndex());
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

    public void recalcXYSteps(OTDRApp app, float screenW, float screenH, SorFile scaleSource) {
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
                if (this != scaleSource && scaleSource != null) {
                    // take the scale of the other trace
                    indexOffset = getTimeIndex(Math.round(scaleSource.getIndexTime(scaleSource.indexOffset)));
                    this.yStep = scaleSource.yStep;
                    dBOffset = scaleSource.dBOffset;
                    this.xStep = scaleSource.xStep * (float)this.fxdParams.dataSpacing[0] /
                            (float)scaleSource.fxdParams.dataSpacing[0];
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
     * Distance in km from positiveDistanceIndex (km 0) to dataIndex, negative before it. Each
     * pulse-width segment counts its own point spacing, computed as in getDistanceIndex; the first
     * segment also extends before index 0 and the last one past the data.
     */
    public double recalcDistance(int dataIndex) {
        double km = 0;
        int segmentStart = 0;
        for (int i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
            double dataSpacingKm = fxdParams.dataSpacing[i] * 1.000000013351432e-10 / 10000. * 299792.46875
                    / (fxdParams.groupIndex * 9.999999747378752e-06);
            int lo = (0 == i) ? Integer.MIN_VALUE : segmentStart;
            int hi = (fxdParams.totalNumberOfPulseWidthsUsed - 1 == i) ? Integer.MAX_VALUE
                    : segmentStart + fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1;
            // points of this segment between positiveDistanceIndex and dataIndex, with sign
            km += (Math.max(lo, Math.min(hi, dataIndex)) - Math.max(lo, Math.min(hi, positiveDistanceIndex))) * dataSpacingKm;
            segmentStart = hi;
        }
        return km;
    }

    /**
     * Distance in km from index from to index to, negative when to lies before from. For example,
     * recalcDistance(p, p + 1) is the point spacing.
     */
    public double recalcDistance(int from, int to) {
        return recalcDistance(to) - recalcDistance(from);
    }

    // distance in km of a key event, from its propagation time
    public double recalcDistance(KeyEventsItem keyEvent) {
        return recalcDistance(getTimeIndex(keyEvent.eventPropagationTime));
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

    // The distance texts carry no unit. Their precision follows the point spacing, so m shows
    // three digits and cm five digits fewer than km.
    public String distanceKmString(double km) {
        recalcNumberOfDigitsAfterPointForKmDistance();
        return String.format("%." + m_numberOfDigitsAfterPointForKmDistance + "f", km);
    }

    public String distanceMString(double km) {
        recalcNumberOfDigitsAfterPointForKmDistance();
        return String.format("%." + Math.max(0, m_numberOfDigitsAfterPointForKmDistance - 3) + "f", km * 1000.0);
    }

    public String distanceCmString(double km) {
        recalcNumberOfDigitsAfterPointForKmDistance();
        return String.format("%." + Math.max(0, m_numberOfDigitsAfterPointForKmDistance - 5) + "f", km * 100000.0);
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

public void doAnalysisByTemplateEvents(SorFile templateSorFile)
{
	// The flag is cleared before the null checks, so a missing template leaves it 0 and the event
	// table untouched.
	this.keyEvents.flagOfComparisonWithTemplate = 0L;

	int afterPulseIndex;
	int minIndex;
	int maxIndex;
	double pointWeight0InMeters;

	if (null == templateSorFile)
	{
		return;
	}
	if (null == templateSorFile.keyEvents)
	{
		return;
	}

	afterPulseIndex = getIndexAfterPulse();
	// The table is emptied before findEndOfFiber so it searches this trace afresh instead of
	// returning an existing end event. That search only serves the length comparison, and the
	// table is emptied again below.
	this.keyEvents.deleteAllKeyEvents();
	this.keyEvents.breakageDistanceKM = 0;
	this.fxdParams.lossThreshold = templateSorFile.fxdParams.lossThreshold;
	this.fxdParams.reflectanceThreshold = templateSorFile.fxdParams.reflectanceThreshold;
	this.fxdParams.endOfFiberThreshold = templateSorFile.fxdParams.endOfFiberThreshold;
	this.fxdParams.backscatterCoefficient = templateSorFile.fxdParams.backscatterCoefficient;

	double endOfFiberEventCorrection;
	KeyEventsItem measuredEndOfFiberEvent = null;
	if (findEndOfFiber(true, false))
	{
		float endToEndLossDeviation;
		float endOfFiberDeviation;
		double fiberElongationLimit;
		Double templateDistance = templateSorFile.getEndOFiberDistance();
		Double measureDistance = this.getEndOFiberDistance();

		if (null == templateDistance || null == measureDistance)
		{
			this.keyEvents.flagOfComparisonWithTemplate |= 0x20L;
		}
		else
		{
			// The stored threshold is divided by 10, so 150 gives 15. A missing or non-positive
			// value gives 0, which selects the fallbacks below.
			if (templateSorFile.isSVPReferenceParamsPresent && templateSorFile.svpReferenceParams.fiberBreakThresholdM > 0)
				endToEndLossDeviation = templateSorFile.svpReferenceParams.fiberBreakThresholdM / 10f;
			else
				endToEndLossDeviation = 0;

			if (templateSorFile.isSVPReferenceParamsPresent && templateSorFile.svpReferenceParams.fiberElongationThresholdM > 0)
				endOfFiberDeviation = templateSorFile.svpReferenceParams.fiberElongationThresholdM / 10f;
			else
				endOfFiberDeviation = 0;

			double deltaDistanceMeters = (measureDistance - templateDistance) * 1000;
			// distance covered by one data point, in meters
			pointWeight0InMeters = ((double) fxdParams.dataSpacing[0] * 1e-10 / 10000.0) * 2.9979246875E08 / ((double) fxdParams.groupIndex * 1e-5);
			if (0 < endToEndLossDeviation)
			{
				endOfFiberEventCorrection = endToEndLossDeviation;
			}
			else
			{

				// Fallback tolerance is three data points or 15 m, whichever is larger. At 8 m per
				// point that is 24 m.
				endOfFiberEventCorrection = Math.max(pointWeight0InMeters * 3.0, 15);
			}
			if (0 < endOfFiberDeviation)
			{
				fiberElongationLimit = endOfFiberDeviation;
			}
			else
			{
				// Without a configured limit, lengthening is tolerated ten times more than
				// shortening.
				fiberElongationLimit = endOfFiberEventCorrection * 10;
			}
			// The check is asymmetric. Shortening is flagged beyond endOfFiberEventCorrection and
			// lengthening only beyond fiberElongationLimit. A delta between the two sets neither
			// 0x40 nor 0x80.
			if ((0 > deltaDistanceMeters) && (endOfFiberEventCorrection < Math.abs(deltaDistanceMeters)))
			{
				// shorter fiber
				this.keyEvents.flagOfComparisonWithTemplate |= 0x40L;
				this.keyEvents.breakageDistanceKM = measureDistance.floatValue();
				if (hasEndOfFiberEvent())
				{
					// This points at the end event just found in this trace, not in the template.
					// The loop below uses it in place of the template's end-of-fiber event, so
					// that event's markers follow the measured length.
					measuredEndOfFiberEvent = this.keyEvents.events[this.keyEvents.numberOfKeyEvents() - 1];
				}
			}
			else if (fiberElongationLimit < deltaDistanceMeters)
			{
				// longer fiber
				this.keyEvents.flagOfComparisonWithTemplate |= 0x80L;
				this.keyEvents.breakageDistanceKM = measureDistance.floatValue();
				if (hasEndOfFiberEvent())
				{
					measuredEndOfFiberEvent = this.keyEvents.events[this.keyEvents.numberOfKeyEvents() - 1];
				}
			}
			DEBUGPRINT("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD\n");
			DEBUGPRINT("deltaDistanceMeters = %.1f, pointWeight0InMeters = %.2f\n", deltaDistanceMeters, pointWeight0InMeters);
			DEBUGPRINT("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD\n");
		}
	}
	else
	{
		this.keyEvents.flagOfComparisonWithTemplate |= 0x20L;
	}
	// The loop moves cursor[0..4] for every template event. They are saved here and restored after
	// the loop, so the user's cursor positions survive the analysis.
	saveCursors();
	this.keyEvents.deleteAllKeyEvents();
	// first of all, add the connector event
	int firstEventTime = Math.round(getIndexTime(0));
	float reflectance = calcReflectanceFromConnecter(afterPulseIndex);
	if (!isFloatNormal(reflectance))
	{
		reflectance = 0;
	}
	short newEventIndex = this.keyEvents.insertKeyEvent(firstEventTime);
	if (-1 != newEventIndex)
	{
		this.keyEvents.events[newEventIndex].eventPropagationTime = firstEventTime;
		// Values are stored in thousandths: a reflectance of -45.2 becomes -45200.
		this.keyEvents.events[newEventIndex].eventReflectance = Math.round(reflectance * 1000);
		this.keyEvents.events[newEventIndex].lossMeasurmentTechnique[0] = 'O';
		this.keyEvents.events[newEventIndex].lossMeasurmentTechnique[1] = 'T';
		this.keyEvents.events[newEventIndex].markerLocations[0] = Math.round(getIndexTime(0));
		this.keyEvents.events[newEventIndex].markerLocations[1] = Math.round(getIndexTime(afterPulseIndex));
		this.keyEvents.events[newEventIndex].markerLocations[2] = 0;
		this.keyEvents.events[newEventIndex].markerLocations[3] = 0;
		this.keyEvents.events[newEventIndex].markerLocations[4] = 0;
		if (0 == reflectance)
			this.keyEvents.events[newEventIndex].eventCode[0] = '0';
		else
			this.keyEvents.events[newEventIndex].eventCode[0] = '1';
		this.keyEvents.events[newEventIndex].eventCode[1] = 'F';
		this.keyEvents.events[newEventIndex].setLandmarkNumber(-1);
	}

	DEBUGPRINT("number of template events is %d\n", templateSorFile.keyEvents.numberOfKeyEvents());
	for (int templateEventIndex = 0; templateEventIndex < templateSorFile.keyEvents.numberOfKeyEvents(); ++templateEventIndex)
	{
		KeyEventsItem eventItemPointerFromTemplate = templateSorFile.keyEvents.events[templateEventIndex];
		if (eventItemPointerFromTemplate.isEndOfFiber(true))
		{
			if (null != measuredEndOfFiberEvent)
			{
				eventItemPointerFromTemplate = measuredEndOfFiberEvent;
			}
		}
		MeasureMode mode = MeasureMode.MEASURE_MODE_NULL;
		// For LSA events, template marker 0 goes to cursor 2, marker 1 to cursor 0, and markers
		// 2–4 to cursors 1, 3 and 4. Cursor 3 is kept on the trace and cursor 1 before it.
		if ((('L' == eventItemPointerFromTemplate.lossMeasurmentTechnique[0]) || ('l' == eventItemPointerFromTemplate.lossMeasurmentTechnique[0]))
				&&
				(('S' == eventItemPointerFromTemplate.lossMeasurmentTechnique[1]) || ('s' == eventItemPointerFromTemplate.lossMeasurmentTechnique[1])))
		{
			cursor[CURSOR_LA_INDEX].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[0]));
			cursor[CURSOR_A_INDEX].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[1]));
			cursor[CURSOR_B_INDEX].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[2]));
			cursor[CURSOR_RB_INDEX].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[3]));
			cursor[CURSOR_CENTER_INDEX].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[4]));
			if (cursor[CURSOR_RB_INDEX].getDataIndex() > dataPts.numberOfDataPoints - 1)
				cursor[CURSOR_RB_INDEX].setDataIndex(dataPts.numberOfDataPoints - 1);

			if (cursor[CURSOR_B_INDEX].getDataIndex() >= cursor[CURSOR_RB_INDEX].getDataIndex())
				cursor[CURSOR_B_INDEX].setDataIndex(cursor[CURSOR_RB_INDEX].getDataIndex() - 1);

			mode = MeasureMode.MEASURE_MODE_LSA_LOSS;
			minIndex = cursor[CURSOR_CENTER_INDEX].getDataIndex();
			maxIndex = cursor[CURSOR_CENTER_INDEX].getDataIndex();
		}
		else
		{
			cursor[CURSOR_A_INDEX].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[0]));
			cursor[CURSOR_B_INDEX].setDataIndex(getTimeIndex(eventItemPointerFromTemplate.markerLocations[1]));
			minIndex = cursor[CURSOR_A_INDEX].getDataIndex();
			maxIndex = cursor[CURSOR_B_INDEX].getDataIndex();
			if (eventItemPointerFromTemplate.isReflectedEvent())
			{
				mode = MeasureMode.MEASURE_MODE_REFLECTANCE;
			}
			else
			{
				mode = MeasureMode.MEASURE_MODE_2P_LOSS;
			}
		}
		DEBUGPRINT("eventIndex(%d), maxIndex = %d\n", templateEventIndex, maxIndex);
		// One template event beyond the trace stops the loop, so every later template event is
		// skipped as well.
		if (maxIndex > dataPts.numberOfDataPoints - 1)
			break;

		// Events starting inside the pulse dead zone are not fixed again. They are compared with
		// the connector event only when the propagation times match exactly.
		if (minIndex < afterPulseIndex)
		{
			if ((0 < keyEvents.numberOfKeyEvents()) && (templateSorFile.isSVPReferenceParamsPresent))
			{
				if ((templateSorFile.svpReferenceParams.isEventCanGenerateFaultMessages(keyEvents.events[0]) && (keyEvents.events[0].eventPropagationTime == eventItemPointerFromTemplate.eventPropagationTime)))
				{
					keyEvents.events[0].templateEventReflectance = eventItemPointerFromTemplate.eventReflectance;
					float reflectanceValue = keyEvents.events[0].eventReflectance / 1000.0f;
					float referenceReflectance = (float) eventItemPointerFromTemplate.eventReflectance / 1000.0f;
					float delta = reflectanceValue - referenceReflectance;
					// Only a reflectance increase above the deviation is flagged, and a deviation
					// of 0 disables the check.
					if (((float) templateSorFile.svpReferenceParams.reflectanceDeviation / 1000.0f < delta) && (0 != templateSorFile.svpReferenceParams.reflectanceDeviation))
						keyEvents.events[0].flagOfComparisonWithTemplate |= 2L;
				}
			}
			continue;
		}

		DEBUGPRINT("trying to fix event for template event number %d\n", templateEventIndex);
		// Passing -1 asks fixEvent for a new event from the current cursors and mode. A negative
		// result skips the comparison.
		newEventIndex = fixEvent(mode, (short) -1);
		DEBUGPRINT("newEventIndex = %d\n", newEventIndex);
		if ((0 <= newEventIndex) && (templateSorFile.isSVPReferenceParamsPresent))
		{
			KeyEventsItem fixedEventItem = keyEvents.events[newEventIndex];
			fixedEventItem.flagOfComparisonWithTemplate = 0;
			fixedEventItem.templateEventReflectance = eventItemPointerFromTemplate.eventReflectance;
			fixedEventItem.templateEventLoss = eventItemPointerFromTemplate.eventLoss;
			fixedEventItem.templateAttenuationCoefficientLeadInFiber = eventItemPointerFromTemplate.attenuationCoefficientLeadInFiber;
			if (templateSorFile.svpReferenceParams.isEventCanGenerateFaultMessages(fixedEventItem))
			{
				// changing in one exact event
				float eventReflectanceChange = fixedEventItem.deltaReflectance(eventItemPointerFromTemplate);
				float eventLossChange = fixedEventItem.deltaLoss(eventItemPointerFromTemplate);
				float attenuationCoefficientLeadInFiberChange = fixedEventItem.deltaAttenuationCoefficientLeadInFiber(eventItemPointerFromTemplate);
				if ((eventReflectanceChange > (float) templateSorFile.svpReferenceParams.reflectanceDeviation / 1000.0f) && (templateSorFile.svpReferenceParams.reflectanceDeviation != 0))
					fixedEventItem.flagOfComparisonWithTemplate |= 2L;

				// Loss is not compared for the template's end-of-fiber event, because
				// findEndOfFiber stores 0 as that event's loss.
				if (!eventItemPointerFromTemplate.isEndOfFiber(false) && (Math.abs(eventLossChange) > (float) templateSorFile.svpReferenceParams.lossDeviation / 1000.0f) && (templateSorFile.svpReferenceParams.lossDeviation != 0))
					fixedEventItem.flagOfComparisonWithTemplate |= 1L;

				if ((Math.abs(attenuationCoefficientLeadInFiberChange) > (float) templateSorFile.svpReferenceParams.lossCoefficientDeviation / 1000.0f) && (templateSorFile.svpReferenceParams.lossCoefficientDeviation != 0))
					fixedEventItem.flagOfComparisonWithTemplate |= 4L;

				// A change between reflective '1' and non-reflective '0' sets 0x100.
				if ((fixedEventItem.eventCode[0]) != (eventItemPointerFromTemplate.eventCode[0]))
					fixedEventItem.flagOfComparisonWithTemplate |= 0x100L;
			}
		}
	}
	restoreCursors();
	// This runs after all events are fixed so the table flag is the OR of every event's bits: 1
	// loss, 2 reflectance, 4 attenuation, 0x100 event type.
	for (int eventIndex = 0; eventIndex < keyEvents.numberOfKeyEvents(); ++eventIndex)
	{
		keyEvents.flagOfComparisonWithTemplate |= keyEvents.events[eventIndex].flagOfComparisonWithTemplate;
	}

	// now recalc full loss and optical return loss using the template markers
	keyEvents.endToEndMarkerPosition[0] = templateSorFile.keyEvents.endToEndMarkerPosition[0];
	keyEvents.endToEndMarkerPosition[1] = templateSorFile.keyEvents.endToEndMarkerPosition[1];
	float endToEndLossValue;
	afterPulseIndex = getIndexAfterPulse();
	maxIndex = getTimeIndex(keyEvents.endToEndMarkerPosition[1]);
	// End-to-end loss runs from the after-pulse point to the template's second end-to-end marker,
	// stored in thousandths.
	endToEndLossValue = dataPts.scaledData[maxIndex] - dataPts.scaledData[afterPulseIndex];
	keyEvents.endToEndLoss = Math.round(endToEndLossValue * 1000);

	keyEvents.opticalReturnLossMarkerPosition[0] = templateSorFile.keyEvents.opticalReturnLossMarkerPosition[0];
	keyEvents.opticalReturnLossMarkerPosition[1] = templateSorFile.keyEvents.opticalReturnLossMarkerPosition[1];

	float orl;
	orl = calcORL(getTimeIndex(keyEvents.opticalReturnLossMarkerPosition[0]), getTimeIndex(keyEvents.opticalReturnLossMarkerPosition[1]));
	if (!isFloatNormal(orl))
		orl = 0;
	keyEvents.opticalReturnLoss = Math.round(orl * 1000);
	if (templateSorFile.isSVPReferenceParamsPresent)
	{
		keyEvents.templateEndToEndLoss = templateSorFile.keyEvents.endToEndLoss;
		keyEvents.templateOpticalReturnLoss = templateSorFile.keyEvents.opticalReturnLoss;
		// Only a full-loss increase above fullLossDeviation sets 8, and a deviation of 0 disables
		// it.
		if (((float) (keyEvents.endToEndLoss - templateSorFile.keyEvents.endToEndLoss) / 1000.0f > (float) templateSorFile.svpReferenceParams.fullLossDeviation / 1000.0f) && (templateSorFile.svpReferenceParams.fullLossDeviation != 0))
			keyEvents.flagOfComparisonWithTemplate |= 8L;
	}
}

/**
 * Picks the point before afterPulseIndex with the smallest scaledData. With afterPulseIndex 0 the
 * loop does nothing and the difference is taken at index 0 against itself.
 */
public float calcReflectanceFromConnecter(int afterPulseIndex)
{
	int maxIndex = 0;
	for (int index = 0; index < afterPulseIndex; ++index)
	{
		if (dataPts.scaledData[maxIndex] > dataPts.scaledData[index])
			maxIndex = index;
	}
	return calcReflectance(dataPts.scaledData[maxIndex] - dataPts.scaledData[afterPulseIndex]);
}

/**
 * If the last event is already an end of fiber, it is returned as is, unless forManualAdding is
 * set, in which case it is deleted and searched for again. Returns true only when a new end event
 * was appended as the last entry.
 */
public boolean findEndOfFiber(boolean forManualAdding, boolean isAddingFiberSelated)
{
	if (0 < keyEvents.numberOfKeyEvents())
	{
		// seek end of fiber event
		if (keyEvents.events[keyEvents.numberOfKeyEvents() - 1].isEndOfFiber(true))
		{
			if (forManualAdding)
				keyEvents.deleteEvent((short) (keyEvents.numberOfKeyEvents() - 1));
			else
			{
				return true;
			}
		}
	}

	/* choose initial data index */
	int indexAfterPulse = getIndexAfterPulse();
	// The lead-in fiber search starts at the later of the after-pulse point and the end of the
	// last event. That end is marker 1 for two-point events and marker 2 for LSA ones. An empty
	// table starts at the after-pulse point.
	int refletanceAndSplitterDeadZoneEndDataIndex =
			Math.max(indexAfterPulse,
					((keyEvents.numberOfKeyEvents() > 0) ? ( // last event in table:
							// second marker unless it is an LSA event, third marker otherwise
							((('L' != keyEvents.events[keyEvents.numberOfKeyEvents() - 1].lossMeasurmentTechnique[0] && ('l' != keyEvents.events[keyEvents.numberOfKeyEvents() - 1].lossMeasurmentTechnique[0])) || ('S' != keyEvents.events[keyEvents.numberOfKeyEvents() - 1].lossMeasurmentTechnique[1] && ('s' != keyEvents.events[keyEvents.numberOfKeyEvents() - 1].lossMeasurmentTechnique[1]))) ?
									getTimeIndex(keyEvents.events[keyEvents.numberOfKeyEvents() - 1].markerLocations[1]) :
									getTimeIndex(keyEvents.events[keyEvents.numberOfKeyEvents() - 1].markerLocations[2]))) : 0));
	/* looking for reflectance events */
	RoughKeyEvents roughKeyEvents = findReflectRoughEventsAndEndOfFiber(indexAfterPulse, fxdParams.endOfFiberThreshold / 1000.0f, fxdParams.reflectanceThreshold / 1000.0f);
	if (null == roughKeyEvents)
	{
		DEBUGPRINT("1. findEndOfFiber: NULL == roughKeyEvents\n");
		return false;
	}
	/* if found */
	if (0 < roughKeyEvents.numberOfKeyEvents)
	{
		/* calc linear coefficients for 1-st and last regions */
		int[] markerIndexes = new int[5];
		int eventIndex = roughKeyEvents.numberOfKeyEvents - 1;
		if (isAddingFiberSelated)
		{
			if (roughKeyEvents.events[eventIndex].eventBeginDataIndex < afterPulseIndex)
			{
				roughKeyEvents.events[eventIndex].eventBeginDataIndex = afterPulseIndex;
				roughKeyEvents.events[eventIndex].eventEndDataIndex = Math.min(roughKeyEvents.events[eventIndex].eventBeginDataIndex + 1, this.dataPts.numberOfDataPoints - 1);
			}
		}
		{
			// Marker 4 is the event start and marker 0 the point before it. Markers 2–0 bound the
			// lead-in fit. Markers 1–3 are the last two points, used for the tail fit.
			markerIndexes[4] = roughKeyEvents.events[eventIndex].eventBeginDataIndex;
			markerIndexes[0] = Math.max(0, roughKeyEvents.events[eventIndex].eventBeginDataIndex - 1);
			if (0 < eventIndex)
				markerIndexes[2] = Math.max(refletanceAndSplitterDeadZoneEndDataIndex, roughKeyEvents.events[eventIndex - 1].eventEndDataIndex);
			else
				markerIndexes[2] = refletanceAndSplitterDeadZoneEndDataIndex;
			markerIndexes[3] = dataPts.numberOfDataPoints - 1;
			markerIndexes[1] = dataPts.numberOfDataPoints - 1 - 1;

			lsaLine[0] = getLSALine(markerIndexes[2], markerIndexes[0]);
			lsaLine[1] = getLSALine(markerIndexes[3], markerIndexes[1]);

			/* calculate end of fiber event parameters */
			if (0.0f == roughKeyEvents.events[eventIndex].reflectance)
			{
				/* Looking for a real reflection */
				int indexMinScaledY;
				indexMinScaledY = roughKeyEvents.events[eventIndex].eventBeginDataIndex;
				for (int iLinear = roughKeyEvents.events[eventIndex].eventBeginDataIndex; iLinear < roughKeyEvents.events[eventIndex].eventEndDataIndex; iLinear++)
				{
					if (dataPts.scaledData[iLinear] < dataPts.scaledData[indexMinScaledY])
						indexMinScaledY = iLinear;
				}
				roughKeyEvents.events[eventIndex].reflectance = calcReflectance(roughKeyEvents.events[eventIndex].eventBeginDataIndex, indexMinScaledY);
			}

			// event loss
			roughKeyEvents.events[eventIndex].eventLoss = lsaLine[1].getY(markerIndexes[4]) - lsaLine[0].getY(markerIndexes[4]);
			if (!isFloatNormal(roughKeyEvents.events[eventIndex].eventLoss))
				roughKeyEvents.events[eventIndex].eventLoss = 0;
			if (!isFloatNormal(roughKeyEvents.events[eventIndex].reflectance))
				roughKeyEvents.events[eventIndex].reflectance = 0;

			// add new event in table
			int eventPropagationTime = Math.round(getIndexTime(roughKeyEvents.events[eventIndex].eventBeginDataIndex));
			short newEventIndex;
			if (-1 == (newEventIndex = keyEvents.insertKeyEvent(eventPropagationTime)))
			{
				DEBUGPRINT("2. findEndOfFiber: eventIndex = -1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!!\n");
				return false;
			}
			// An insert that is not last means a later event already exists, so the result is not
			// treated as the end of fiber.
			if (newEventIndex != keyEvents.numberOfKeyEvents() - 1)
			{
				DEBUGPRINT("3. findEndOfFiber: eventIndex != keyEvents->numberOfKeyEvents - 1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!!\n");
				return false;
			}

			keyEvents.events[newEventIndex].eventPropagationTime = eventPropagationTime;
			keyEvents.events[newEventIndex].eventReflectance = Math.round(roughKeyEvents.events[eventIndex].reflectance * 1000);
			float attenuationCoefficientLeadInFiberRawValue;
			{
				float leadInLength;
				// Slope of the lead-in line over the recalcDistance length between markers 2 and
				// 0, stored ×1000 as a short.
				attenuationCoefficientLeadInFiberRawValue = lsaLine[0].getY(markerIndexes[0]) - lsaLine[0].getY(markerIndexes[2]);
				leadInLength = (float) recalcDistance(markerIndexes[2], markerIndexes[0]);
				attenuationCoefficientLeadInFiberRawValue /= leadInLength;
			}
			keyEvents.events[newEventIndex].attenuationCoefficientLeadInFiber = (short) (int) ((attenuationCoefficientLeadInFiberRawValue) * 1000);
			keyEvents.events[newEventIndex].lossMeasurmentTechnique[0] = 'L';
			keyEvents.events[newEventIndex].lossMeasurmentTechnique[1] = 'S';

			keyEvents.events[newEventIndex].markerLocations[0] = Math.round(getIndexTime(markerIndexes[2]));
			keyEvents.events[newEventIndex].markerLocations[1] = Math.round(getIndexTime(markerIndexes[0]));
			keyEvents.events[newEventIndex].markerLocations[2] = Math.round(getIndexTime(markerIndexes[1]));
			keyEvents.events[newEventIndex].markerLocations[3] = Math.round(getIndexTime(markerIndexes[3]));
			keyEvents.events[newEventIndex].markerLocations[4] = Math.round(getIndexTime(markerIndexes[4]));
			if (keyEvents.events[newEventIndex].eventReflectance == 0)
			{
				keyEvents.events[newEventIndex].eventCode[0] = '0';
			}
			else
			{
				keyEvents.events[newEventIndex].eventCode[0] = '1';
			}
			// An event starting at the last point means the trace ran out before an end was found.
			if (roughKeyEvents.events[eventIndex].eventBeginDataIndex == dataPts.numberOfDataPoints - 1)
			{
				keyEvents.events[newEventIndex].eventCode[1] = 'O';
				keyEvents.events[newEventIndex].comment = "out of range without finding end of fiber";
			}
			else
			{
				keyEvents.events[newEventIndex].eventCode[1] = 'E';
				keyEvents.events[newEventIndex].comment = "end of fiber";
			}
			keyEvents.events[newEventIndex].setLandmarkNumber(-1);
			// Clamped to the short range: 40 dB becomes 40000 and 50 dB becomes 32767.
			float eventLossValue = (float) Math.round(roughKeyEvents.events[eventIndex].eventLoss * 1000);
			if (eventLossValue < Short.MIN_VALUE)
				eventLossValue = Short.MIN_VALUE;
			if (eventLossValue > Short.MAX_VALUE)
				eventLossValue = Short.MAX_VALUE;
			if (keyEvents.events[newEventIndex].isEndOfFiber(true))
				keyEvents.events[newEventIndex].eventLoss = 0;
			else
				keyEvents.events[newEventIndex].eventLoss = (short) eventLossValue;
		}
	}
	else
	{
		return false;
	}
	return true;
}

/**
 * Distance in km of the end-of-fiber event, the last event when its code is E or D, or null when
 * there is none.
 */
public Double getEndOFiberDistance()
{
	return hasEndOfFiberEvent() ? recalcDistance(keyEvents.events[keyEvents.numberOfKeyEvents() - 1]) : null;
}

	/**
	 * These are interval bounds, inclusive on both ends: the interval holds right - left + 1
	 * points.
	 */
	class RoughEventLimit {
		public int left, right;
		public RoughEventLimit() { left = 0; right = 0; }
		public RoughEventLimit(int left, int right) { this.left = left; this.right = right; }
	}

	/**
	 * Scans the sorted intervals from the end of previousItem and returns the first reflective
	 * event, non-reflective end of fiber or noise stop, or null if none is found. previousItem and
	 * events must be non-null, because some paths read them without a check. Throughout the scan a
	 * drop in scaledData marks a reflective peak, a rise marks loss, and points near exactMaxData
	 * count as noise.
	 */
	private RoughKeyEventsItem findNextReflection(float et, float minRT, int startIndex, int peakPulseOffset, RoughKeyEventsItem previousItem, RoughEventLimit pollEventIntervalSorted[], RoughKeyEvents events) {
		int minPulseWidthDataPoints, maxPulseWidthDataPoints;
		minPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
		maxPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
		if (minPulseWidthDataPoints < 1)
			minPulseWidthDataPoints = 1;
		if (maxPulseWidthDataPoints < 3)
			maxPulseWidthDataPoints = 3;
		// Equal limits are pulled apart by 10 %, but rounding keeps them equal below 5: 3 becomes
		// 3.3 and rounds to 3, 4 becomes 4.4 and rounds to 4, 5 becomes 5.5 and rounds to 6.
		if (maxPulseWidthDataPoints == minPulseWidthDataPoints)
			maxPulseWidthDataPoints = Math.round(maxPulseWidthDataPoints * 1.1f);
		// startIndex is never shorter than the widest pulse, and the reflection window is three
		// times it. For example, 20 gives 60.
		startIndex = Math.max(startIndex, maxPulseWidthDataPoints);
		final int searchRange = 3 * startIndex;

		DEBUGPRINT ("startIndex = %d, justPulseIndex = %d, peakPulseOffset = %d, minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n", startIndex, justPulseIndex, peakPulseOffset, minPulseWidthDataPoints, maxPulseWidthDataPoints);

		int dataIndex = previousItem.eventEndDataIndex;
		float possibleDeltaDBForNoiseDetermination = calcPossibleDeltaDBForCrackDetermination();
		float attenuationCoefficient = getNominalAttKoeff_dBPerKm();
		// sectionLossMagnitude is the fiber loss expected across one sample step. For example, 0.2
		// per km times 0.005 km gives 0.001.
		float samplingInterval = (float)recalcDistance(positiveDistanceIndex, positiveDistanceIndex + 1);
		float sectionLossMagnitude = attenuationCoefficient * samplingInterval;
		DEBUGPRINT ("REFLECT DETERMINATION possibleLoss0 = %f\n", (double)(peakPulseOffset * sectionLossMagnitude));
		RoughKeyEventsItem e = null;
		long someActionCounter = 0;
		for (int i = 0; i < pollEventIntervalSorted.length && e == null; ++i) {
			int dataIndexLimit = pollEventIntervalSorted[i].right;
			DEBUGPRINT ("left=%d, dataIndex=%d, dataIndexLimit=%d\n", pollEventIntervalSorted[i].left, dataIndex, dataIndexLimit);
			// The intervals must be sorted by left. Once dataIndex lies before one interval it
			// lies before all later ones, so the search ends here instead of jumping the gap.
			if (dataIndex < pollEventIntervalSorted[i].left)
				break;
			if (dataIndex > dataIndexLimit)
				continue;
			int minPeakPulseOffset = Math.min(3, peakPulseOffset);
			int firstInterestingDataIndex = previousItem.eventEndDataIndex + startIndex + 1;
			int lastInterestingDataIndex = pollEventIntervalSorted[i].right - minPeakPulseOffset - 1;
			int intervalDataPointsCount = pollEventIntervalSorted[i].right - pollEventIntervalSorted[i].left + 1;
			boolean exclusionArray[] = new boolean[intervalDataPointsCount];
			for (int m = 0; m < intervalDataPointsCount; ++m)
				exclusionArray[m] = false;
			while (dataIndex < dataIndexLimit) {
				if (Math.abs(dataPts.scaledData[dataIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination) {
					// count the runs of points at the maximum level (cracks) just after the current point
					int crackLengthInDataPoints = 0, crackCounter = 0, upperLimitDataIndex = Math.min(dataIndexLimit, dataIndex + maxPulseWidthDataPoints);
					boolean insideCrack = false;
					for (int j = dataIndex; j <= upperLimitDataIndex; ++j) {
						if (!insideCrack && Math.abs(dataPts.scaledData[j] - exactMinData) < possibleDeltaDBForNoiseDetermination) {
							DEBUGPRINT ("%d - охрененный всплеск вау!!!\n", j);
							crackCounter = 0;
							break;
						}
						if (!insideCrack && Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleDeltaDBForNoiseDetermination) {
							++crackCounter;
							insideCrack = true;
						}
						if (Math.abs(dataPts.scaledData[j] - exactMaxData) >= possibleDeltaDBForNoiseDetermination)
							insideCrack = false;
						if (insideCrack)
							++crackLengthInDataPoints;
						else
							crackLengthInDataPoints = 0;
						if (crackCounter > 1)
							break;
					}
					if (crackLengthInDataPoints > maxPulseWidthDataPoints)
					{
						DEBUGPRINT ("dataIndex = %d - buggy trace with zero line detected.... can't search events! crackLengthInDataPoints = %d > %d = maxPulseWidthDataPoints\n", dataIndex, crackLengthInDataPoints, maxPulseWidthDataPoints);
						// A noise or zero-line stop is returned as an end of fiber with zero
						// reflectance at the current point.
						e = new RoughKeyEventsItem();
						e.eventBeginDataIndex = dataIndex;
						e.eventExtremumDataIndex = dataIndex;
						e.eventEndDataIndex = dataIndex;
						e.reflectance = 0;
						e.isEndOfFiber = true;
						break;
					}
					if (crackCounter > 1)
					{
						DEBUGPRINT ("dataIndex = %d - noise detected.... can't search events! crackCounter = %d\n", dataIndex, crackCounter);
						e = new RoughKeyEventsItem();
						e.eventBeginDataIndex = dataIndex;
						e.eventExtremumDataIndex = dataIndex;
						e.eventEndDataIndex = dataIndex;
						e.reflectance = 0;
						e.isEndOfFiber = true;
						break;
					}
				}
				int nextIndex = dataIndex + 1;
				int tstIndex1 = Math.min(nextIndex, pollEventIntervalSorted[i].right);
				int tstIndex2 = Math.min(dataIndex + peakPulseOffset, pollEventIntervalSorted[i].right);
				float delta1 = dataPts.scaledData[dataIndex] - dataPts.scaledData[tstIndex1];
				float delta2 = dataPts.scaledData[tstIndex2] - dataPts.scaledData[dataIndex];
				double possibleLoss = (tstIndex2 - dataIndex) * sectionLossMagnitude;
				// the detailed debug output is switched on only for dataIndex == -1
				DEBUGPRINT(dataIndex == -1, "exactMaxData = %f, possibleDeltaDBForNoiseDetermination = %f\n", exactMaxData, possibleDeltaDBForNoiseDetermination);
				DEBUGPRINT(dataIndex == -1, "delta1 > 0 ? %s; delta2(%f) < (%f)possibleLoss ? %s , tstIndex2 = %d\n", delta1 > 0 ? "yes" : "no", delta2, possibleLoss, delta2 < possibleLoss ? "yes" : "no", tstIndex2);
				// This is a candidate reflection: the next point is lower, and the rise over
				// peakPulseOffset points stays below the fiber loss expected there. For example, 5
				// points at 0.001 dB each allow up to 0.005.
				if (delta1 > 0 && delta2 < possibleLoss) {
					// This skips a dip at noise level within minPulseWidthDataPoints of the last
					// key event's end.
					if (events != null && events.events != null && events.events.length > 0
							&& dataIndex - events.events[events.events.length - 1].eventEndDataIndex <= minPulseWidthDataPoints
							&& Math.abs(dataPts.scaledData[dataIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination)
					{
						DEBUGPRINT (dataIndex == -1, "[%d] послеимпульсная просечка\n", dataIndex);
						dataIndex = nextIndex;
						continue;
					}
					// The fits need startIndex points before and minPeakPulseOffset points after.
					// If the trace bends by less than 0.1 degree, the point is passed over.
					if (dataIndex > firstInterestingDataIndex && dataIndex < lastInterestingDataIndex)
					{
						LSALineParameters lsaLine1 = getLSALine(dataIndex - startIndex, dataIndex);
						LSALineParameters lsaLine2 = getLSALine(dataIndex, dataIndex + minPeakPulseOffset);
						double angle = getAngleBetweenLSALines(lsaLine1, lsaLine2) * (180 / Math.PI);
						if (angle < 0.1f)
						{
							DEBUGPRINT (dataIndex == -1, "[%d]angle = %f\n", dataIndex, angle);
							dataIndex = nextIndex;
							continue;
						}
					}
					DEBUGPRINT (dataIndex == -1, "[%d]reflect?\n", dataIndex);
					// Both edge values start from the first one-step drop.
					float fallingEdgeReflection = dataPts.scaledData[dataIndex] - dataPts.scaledData[nextIndex];
					float risingEdgeReflection = dataPts.scaledData[dataIndex] - dataPts.scaledData[nextIndex];
					int eventEndDataIndex = dataIndex + searchRange;
					// The window stops 2 before dataIndexLimit because j + 2 is read inside it.
					int eventEndDataIndexLimit = Math.min(eventEndDataIndex, dataIndexLimit - 2);
					DEBUGPRINT (dataIndex == -1, "testEndIndex = %d\n", eventEndDataIndexLimit);
					// maxIndex follows the largest one-step drop, which starts the falling edge.
					// extremumIndex follows the lowest point. minIndex follows the steepest rise
					// within maxPulseWidthDataPoints, which ends the pulse.
					int maxIndex = dataIndex, extremumIndex = dataIndex, minIndex = dataIndex;
					for (int j = dataIndex; j < eventEndDataIndexLimit; ) {
						++someActionCounter;
						double loss = (j - dataIndex) * sectionLossMagnitude;
						// The window stops once the level has risen more than twice the fiber loss
						// expected since dataIndex.
						if (dataIndex < j && dataPts.scaledData[j] - dataPts.scaledData[dataIndex] > loss * 2.0) {
							DEBUGPRINT (dataIndex == -1, "%d = просечка-спад!!!\n", j);
							break;
						}
						int next = j + 1;
						if (dataPts.scaledData[j] - dataPts.scaledData[next] <= risingEdgeReflection
								&& dataPts.scaledData[j] - dataPts.scaledData[j + 2] <= 0
								&& j <= dataIndex + maxPulseWidthDataPoints) {
							risingEdgeReflection = dataPts.scaledData[j] - dataPts.scaledData[next];
							DEBUGPRINT (dataIndex == -1, "1. minIndex updated %d\n", next);
							minIndex = next;
						}
						if (dataPts.scaledData[j] - dataPts.scaledData[next] > fallingEdgeReflection
								&& dataPts.scaledData[dataIndex] - dataPts.scaledData[next] > 0) {
							fallingEdgeReflection = dataPts.scaledData[j] - dataPts.scaledData[next];
							maxIndex = j;
						}
						if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[j] > 0
								&& dataPts.scaledData[dataIndex] - dataPts.scaledData[j] > 0)
							extremumIndex = j;
						// The look-ahead indices are kept inside the data, with t2 leaving a
						// margin of 2.
						int t1 = Math.min(next, dataPts.numberOfDataPoints - 1);
						int t2 = Math.min(j + maxPulseWidthDataPoints * 2, dataPts.numberOfDataPoints - 1 - 2);
						loss = (t2 - j) * sectionLossMagnitude;
						// After the pulse shape is complete and the trace is rising again, a rise
						// over the next 2 * maxPulseWidthDataPoints that exceeds the expected loss
						// ends the window. The edges are still tracked up to t2.
						if (maxIndex < extremumIndex && minIndex >= extremumIndex
								&& dataPts.scaledData[t1] - dataPts.scaledData[j] > 0
								&& dataPts.scaledData[j + 2] - dataPts.scaledData[j] > 0) {
							final float lossMultiplicity = 1.0f;
							double possibleFall = lossMultiplicity * loss;
							if (dataPts.scaledData[t2] - dataPts.scaledData[j] > possibleFall) {
								DEBUGPRINT (dataIndex == -1, "[%d] это, братцы, спад!, possibleLoss * lossMultiplicity = %f[%d - %d]\n", j, possibleFall, j, t2);
								DEBUGPRINT (dataIndex == -1, "maxIndex=%d, extremumIndex=%d, minIndex=%d\n", maxIndex, extremumIndex, minIndex);
								for (; j < t2; ++j) {
									int newRisingEdgeIndex = j + 1;
									// A new drop of more than half the falling edge, deeper than
									// the loss model allows, stops the tracking at a second event.
									if (dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex] > fallingEdgeReflection / 2
											&& dataPts.scaledData[maxIndex] - dataPts.scaledData[j] + (j - maxIndex) * attenuationCoefficient * samplingInterval < dataPts.scaledData[j] - dataPts.scaledData[minIndex]) {
										DEBUGPRINT (dataIndex == -1, "1. new gross detected at %d - oops!!!\n", j);
										break;
									}
									if (dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex] <= risingEdgeReflection
											&& dataPts.scaledData[j] - dataPts.scaledData[j + 2] <= 0
											&& j <= dataIndex + maxPulseWidthDataPoints) {
										risingEdgeReflection = dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex];
										DEBUGPRINT (dataIndex == -1, "2. minIndex updated %d\n", newRisingEdgeIndex);
										minIndex = newRisingEdgeIndex;
									}
									if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[j] > 0
											&& dataPts.scaledData[dataIndex] - dataPts.scaledData[j] > 0)
										extremumIndex = j;
									if (dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex] > fallingEdgeReflection
											&& dataPts.scaledData[dataIndex] - dataPts.scaledData[newRisingEdgeIndex] > 0) {
										fallingEdgeReflection = dataPts.scaledData[j] - dataPts.scaledData[newRisingEdgeIndex];
										maxIndex = j;
									}
								}
								break;
							}
						}
						j = next;
					}
					// When the extremum sits at the lowest level, the width limit and the
					// end-of-fiber tests change.
					boolean extremumNearTheMinimumData = Math.abs(dataPts.scaledData[extremumIndex] - exactMinData) < possibleDeltaDBForNoiseDetermination;
					DEBUGPRINT (dataIndex == -1, "dataIndex=%d,extremumIndex=%d,extremumNearTheMinimumData=%s\n", dataIndex, extremumIndex, extremumNearTheMinimumData ? "yes" : "no");
					boolean isContinue = false;
					if (!extremumNearTheMinimumData) {
						int afterExtremumIndex = extremumIndex + 1;
						int afterMinIndex = minIndex + 1;
						if (afterMinIndex > afterExtremumIndex && afterExtremumIndex > maxIndex) {
							float afterPulseDeviationFactor = getDeviationFactor(getLSALine(maxIndex, afterExtremumIndex), afterExtremumIndex, afterMinIndex);
							// A deviation factor under 0.07 between the extremum and the rise end
							// rejects the candidate.
							if (0.07f > afterPulseDeviationFactor) {
								DEBUGPRINT (dataIndex == -1, ">>> fake reflection detected due to afterPulseDeviationFactor[%d,%d,%d]=%f<%f(criteria)\n", maxIndex, afterExtremumIndex, afterMinIndex, afterPulseDeviationFactor, 0.07f);
								isContinue = true;
							}
						}
					}
					// The indices must keep dataIndex <= maxIndex < extremumIndex <= minIndex.
					if (dataIndex > maxIndex || maxIndex >= extremumIndex || extremumIndex > minIndex)
						isContinue = true;
					DEBUGPRINT (dataIndex == -1, "1. isContinue=%s\n", isContinue ? "yes" : "no");
					DEBUGPRINT (dataIndex == -1, "[%d](dataIndexLimit=%d, startIndex=%d), maxIndex=%d, extremumIndex=%d, minIndex=%d\n", dataIndex, dataIndexLimit, startIndex, maxIndex, extremumIndex, minIndex);
					// These are written as negated comparisons so that a NaN sample also fails.
					// The levels must satisfy start >= falling-edge point > extremum <= rise end,
					// or the candidate is dropped.
					if (!(dataPts.scaledData[dataIndex] - dataPts.scaledData[maxIndex] >= 0)
							|| !(dataPts.scaledData[maxIndex] - dataPts.scaledData[extremumIndex] > 0)
							|| !(dataPts.scaledData[minIndex] - dataPts.scaledData[extremumIndex] >= 0))
						isContinue = true;
					DEBUGPRINT (dataIndex == -1, "2. isContinue=%s\n", isContinue ? "yes" : "no");
					DEBUGPRINT (dataIndex == -1, "eventEndDataIndex0=%d\n", eventEndDataIndex);
					int eventBeginDataIndex;
					boolean isEndOfFiber;
					if (!isContinue) {
						int lsaEndIndex = Math.min(minIndex + startIndex, dataIndexLimit);
						eventEndDataIndex = maxIndex;
						int lsaBeginIndex = eventEndDataIndex;
						// The end search moves forward from maxIndex past the extremum until it
						// reaches noise level. It stops early after 2 * maxPulseWidthDataPoints,
						// or when the level rises more than the expected loss, or when the slope
						// after the pulse drops below 1.0.
						for (; eventEndDataIndex < dataIndexLimit && (eventEndDataIndex <= extremumIndex || !(Math.abs(dataPts.scaledData[eventEndDataIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination)); ++eventEndDataIndex) {
							if (eventEndDataIndex - maxIndex > maxPulseWidthDataPoints * 2) {
								DEBUGPRINT (dataIndex == -1, "LONG END OF PULSE [%d-%d]\n", maxIndex, eventEndDataIndex);
								break;
							}
							float tstVal1 = (float)getLSAAttenuationCoefficient(dataIndex, lsaBeginIndex);
							int distanceDataPoints = eventEndDataIndex - dataIndex;
							double possibleLossToEnd = distanceDataPoints * sectionLossMagnitude;
							if (dataPts.scaledData[eventEndDataIndex] - dataPts.scaledData[dataIndex] > possibleLossToEnd
									&& minPulseWidthDataPoints <= distanceDataPoints && tstVal1 > 0) {
								DEBUGPRINT (dataIndex == -1, "dataPts.scaledData[%d] - dataPts.scaledData[%d] = %f ? %f = possibleLoss, tstVal1=%f \n", eventEndDataIndex, dataIndex, dataPts.scaledData[eventEndDataIndex] - dataPts.scaledData[dataIndex], possibleLossToEnd, tstVal1);
								break;
							}
							LSALineParameters testLine = getLSALine(lsaBeginIndex, lsaEndIndex);
							if (eventEndDataIndex > minIndex && lsaBeginIndex != lsaEndIndex) {
								// This is the slope per distance unit. For example, a rise of 0.5
								// over 100 points of 0.005 gives 1.0, which does not stop the
								// search.
								float tstVal = (testLine.getY(lsaEndIndex) - testLine.getY(lsaBeginIndex)) / ((lsaEndIndex - lsaBeginIndex) * samplingInterval);
								DEBUGPRINT (dataIndex == -1, "2. tstVal[%d-%d] = %f\n", lsaBeginIndex, lsaEndIndex, tstVal);
								if (tstVal < 1.0f && tstVal1 > 0)
									break;
							}
							if (lsaBeginIndex < dataIndexLimit)
								++lsaBeginIndex;
							if (lsaEndIndex < dataIndexLimit)
								++lsaEndIndex;
						}
						DEBUGPRINT (dataIndex == -1, "eventEndDataIndex1=%d\n", eventEndDataIndex);
						DEBUGPRINT (dataIndex == -1, "[%d] before minimization (dataIndexLimit=%d, startIndex=%d), maxIndex=%d, extremumIndex=%d, minIndex=%d\n", dataIndex, dataIndexLimit, startIndex, maxIndex, extremumIndex, minIndex);
						float averDeltaSample = 0;
						{
							int counter = 0;
							for (int ii = dataIndex; ii > Math.max(dataIndex - startIndex, pollEventIntervalSorted[i].left); --ii) {
								averDeltaSample += Math.abs(dataPts.scaledData[ii] - dataPts.scaledData[ii - 1]);
								++counter;
							}
							averDeltaSample = averDeltaSample / Math.max(1, counter) * 2;
							if (averDeltaSample > 0.5)
								averDeltaSample = .5f;
						}
						DEBUGPRINT (dataIndex == -1, "averDeltaSample = %f\n", averDeltaSample);
						eventBeginDataIndex = maxIndex;
						// The begin point advances along the falling edge while each step keeps
						// falling and the step before it stays below averDeltaSample.
						for (int k = maxIndex; k < minIndex; ++k) {
							int t1 = k + 1;
							if (t1 > dataIndexLimit)
								break;
							DEBUGPRINT (dataIndex == -1, "i = %d\n", k);
							DEBUGPRINT (dataIndex == -1, "delta1 = %f\n", dataPts.scaledData[t1] - dataPts.scaledData[k]);
							if (dataPts.scaledData[t1] - dataPts.scaledData[k] >= 0)
								break;
							DEBUGPRINT (dataIndex == -1, "delta2 = %f\n", dataPts.scaledData[k - 1] - dataPts.scaledData[k]);
							if (dataPts.scaledData[k - 1] - dataPts.scaledData[k] >= averDeltaSample)
								break;
							eventBeginDataIndex = k;
						}
						DEBUGPRINT (dataIndex == -1, "middle minimization maxIndex = %d\n", eventBeginDataIndex);
						// It then walks back toward dataIndex until the two preceding steps are
						// both flatter than averDeltaSample. This reads two points back.
						for (; eventBeginDataIndex > dataIndex; --eventBeginDataIndex) {
							if (dataPts.scaledData[eventBeginDataIndex - 1] - dataPts.scaledData[eventBeginDataIndex] < averDeltaSample
									&& dataPts.scaledData[eventBeginDataIndex - 2] - dataPts.scaledData[eventBeginDataIndex - 1] < averDeltaSample)
								break;
						}
						DEBUGPRINT (dataIndex == -1, "after minimization maxIndex = %d\n", eventBeginDataIndex);
						DEBUGPRINT (dataIndex == -1, "BEFORE LSA Line end pulse calibrating: eventBeginDataIndex = %d, eventEndDataIndex = %d\n", eventBeginDataIndex, eventEndDataIndex);
						// The end point moves on until the trace flattens below averDeltaSample
						// over the next two points, falls again toward the next peak, or reaches
						// noise past the extremum.
						for (; eventEndDataIndex < dataIndexLimit; ++eventEndDataIndex) {
							if (eventEndDataIndex + 2 >= dataPts.numberOfDataPoints)
								break;
							int peakIndex = eventEndDataIndex + peakPulseOffset;
							if (peakIndex >= dataPts.numberOfDataPoints || eventEndDataIndex > extremumIndex && Math.abs(dataPts.scaledData[eventEndDataIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination)
								break;
							if (dataPts.scaledData[eventEndDataIndex + 1] - dataPts.scaledData[eventEndDataIndex] < averDeltaSample && dataPts.scaledData[eventEndDataIndex + 2] - dataPts.scaledData[eventEndDataIndex] < averDeltaSample) {
								DEBUGPRINT (dataIndex == -1, "averDeltaSample = %f, dataPts.scaledData[%d] - dataPts.scaledData[%d] = %f, dataPts.scaledData[%d] - dataPts.scaledData[%d] = %f\n", averDeltaSample, eventEndDataIndex + 1, eventEndDataIndex, dataPts.scaledData[eventEndDataIndex + 1] - dataPts.scaledData[eventEndDataIndex], eventEndDataIndex + 2, eventEndDataIndex, dataPts.scaledData[eventEndDataIndex + 2] - dataPts.scaledData[eventEndDataIndex]);
								break;
							}
							if (dataPts.scaledData[eventEndDataIndex] - dataPts.scaledData[eventEndDataIndex + 1] > 0 && dataPts.scaledData[eventEndDataIndex] - dataPts.scaledData[peakIndex] > 0)
								break;
						}
						DEBUGPRINT (dataIndex == -1, "eventEndDataIndex2=%d\n", eventEndDataIndex);
						DEBUGPRINT (dataIndex == -1, "AFTER LSA Line end pulse calibrating: eventBeginDataIndex = %d, eventEndDataIndex = %d\n", eventBeginDataIndex, eventEndDataIndex);
						DEBUGPRINT (dataIndex == -1, "eventBeginDataIndex = %d, eventEndDataIndex = %d\n", eventBeginDataIndex, eventEndDataIndex);
						int pulseWidthDataPoints = eventEndDataIndex - eventBeginDataIndex;
						// && binds tighter than ||. If the extremum is not at exactMinData, the
						// pulse must be at least minPulseWidthDataPoints wide; if it is, half of
						// that is enough. A minimum of 6 gives 6 and 3.
						if (!extremumNearTheMinimumData && minPulseWidthDataPoints > pulseWidthDataPoints || minPulseWidthDataPoints / 2 > pulseWidthDataPoints) {
							DEBUGPRINT (dataIndex == -1, "NOISE ^ total pulse! minPulseWidthDataPoints(%d) > (%d)eventEndDataIndex - eventBeginDataIndex!\n", minPulseWidthDataPoints, pulseWidthDataPoints);
							isContinue = true;
						} else {
							int index0ForDeviation = events.numberOfKeyEvents > 0 ? events.events[events.numberOfKeyEvents - 1].eventEndDataIndex : 0;
							// The baseline runs from the last key event's end, but reaches back no
							// more than 1 pulse width (for pulses of at least BIG_PULSE_NS) or 3
							// pulse widths. For example, begin 500 and width 20 on a short pulse
							// give 440.
							index0ForDeviation = Math.max(eventBeginDataIndex - (BIG_PULSE_NS <= fxdParams.pulseWidthsUsed[0] ? 1 : 3) * pulseWidthDataPoints, index0ForDeviation);
							DEBUGPRINT (dataIndex == -1, "index0ForDeviation = %d\n", index0ForDeviation);
							// The candidate is rejected if its slope is too flat or its spread is
							// below 1.5 times the baseline spread.
							float minStandardDeviation = calcStandardDeviation(index0ForDeviation, eventBeginDataIndex) * 1.5f;
							float pulseStandardDeviation = calcStandardDeviation(eventBeginDataIndex, eventEndDataIndex);
							float pulseLSAAttCoeff = (float)getLSAAttenuationCoefficient(eventBeginDataIndex, eventEndDataIndex);
							DEBUGPRINT (dataIndex == -1, "pulseStandardDeviation = %f, minStandardDeviation = %f, pulseLSAAttCoeff = %f\n", pulseStandardDeviation, minStandardDeviation, pulseLSAAttCoeff);
							float minPulseLSAAttCoeff = 60000 < fxdParams.pulseWidthsUsed[0] ? 0.02f : 0.1f;
							if (minPulseLSAAttCoeff > pulseLSAAttCoeff) {
								DEBUGPRINT (dataIndex == -1, "NOISE ^ pulse attenuation!\n");
								isContinue = true;
							} else if (minStandardDeviation > pulseStandardDeviation) {
								DEBUGPRINT (dataIndex == -1, "NOISE ^ standard deviation!\n");
								isContinue = true;
							}
						}
						DEBUGPRINT (dataIndex == -1, "fallingDataIndex = %d\n", minIndex);
						int tmpPulseWidthDataPoints = minIndex - eventBeginDataIndex;
						if (tmpPulseWidthDataPoints > maxPulseWidthDataPoints) {
							// A pulse more than 350 % over the maximum width is rejected. With a
							// maximum of 10, 45 passes and 46 does not.
							if (350.0f < (tmpPulseWidthDataPoints - maxPulseWidthDataPoints) * 100.0f / maxPulseWidthDataPoints) {
								DEBUGPRINT (dataIndex == -1, "LONG ^ pulse  (tmpPulseWidthDataPoints=%d, maxPulseWidthDataPoints=%d)!\n", tmpPulseWidthDataPoints, maxPulseWidthDataPoints);
								isContinue = true;
							}
						} else if (tmpPulseWidthDataPoints < minPulseWidthDataPoints && 30.0f < (minPulseWidthDataPoints - tmpPulseWidthDataPoints) * 100.0f / minPulseWidthDataPoints) {
							DEBUGPRINT (dataIndex == -1, "NOISE ^ pulse 1 (tmpPulseWidthDataPoints=%d, minPulseWidthDataPoints=%d)!\n", tmpPulseWidthDataPoints, minPulseWidthDataPoints);
							isContinue = true;
						}
						eventEndDataIndex = eventEndDataIndex > dataIndexLimit ? dataIndexLimit : eventEndDataIndex;
						int rightAdditionIndex = Math.min(eventEndDataIndex + startIndex, dataIndexLimit);
						float prevAttCoeff = (float)getLSAAttenuationCoefficient(eventBeginDataIndex - startIndex, eventBeginDataIndex);
						float tstVal0 = (float)getLSAAttenuationCoefficient(eventEndDataIndex, rightAdditionIndex);
						int leftAdditionIndex = eventEndDataIndex;
						// The window after the pulse grows while its slope stays at least 1.0 and
						// steeper than the slope before the pulse.
						while (tstVal0 >= 1.0f && prevAttCoeff < tstVal0) {
							tstVal0 = (float)getLSAAttenuationCoefficient(leftAdditionIndex, rightAdditionIndex);
							++leftAdditionIndex;
							if (++rightAdditionIndex > dataIndexLimit)
								break;
						}
						int noiseTestEndIndex = Math.min(rightAdditionIndex, dataIndexLimit);
						// noiseDetectorCount is the number of noise-level points that ends the
						// fiber: a fifth of the window, capped by justPulseIndex and never below
						// 3.
						int noiseDetectorCount = Math.min(justPulseIndex, (noiseTestEndIndex - eventEndDataIndex) / 5);
						if (3 > noiseDetectorCount)
							noiseDetectorCount = 3;
						DEBUGPRINT (dataIndex == -1, "justPulseIndex=%d\n", justPulseIndex);
						DEBUGPRINT (dataIndex == -1, "noiseDetectorCount=%d\n", noiseDetectorCount);
						DEBUGPRINT (dataIndex == -1, "possibleDeltaDBForNoiseDetermination=%f\n", possibleDeltaDBForNoiseDetermination);
						// search for the end of fiber behind the pulse
						int k = eventEndDataIndex;
						int noiseCount = 0;
						int eofCounter = 0;
						isEndOfFiber = false;
						// This stops at a point lower than the extremum. Each point at least et
						// above the begin level counts toward an end of fiber.
						while (k <= noiseTestEndIndex) {
							if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[k] > 0 && dataPts.scaledData[dataIndex] - dataPts.scaledData[k] > 0) {
								DEBUGPRINT (dataIndex == -1, "%d - новый extremum! это подозрительно!!! очень! надо выходить из цикла поиска!!!\n", k);
								break;
							}
							if (dataPts.scaledData[k] - dataPts.scaledData[eventBeginDataIndex] >= et) {
								++eofCounter;
								DEBUGPRINT (dataIndex == -1, "[%d]: extremumNearTheMinimumData=%s, eventBeginDataIndex=%d,startIndex=%d, \n", dataIndex, String.valueOf(extremumNearTheMinimumData), eventBeginDataIndex, startIndex);
								isEndOfFiber = extremumNearTheMinimumData && eventBeginDataIndex > startIndex;
								// From the second such point, a jump of 10 or a point at noise
								// level within testWidth is tested as a crack. Only if the trace
								// drops back and shows no et rise within testWidth does the search
								// go on past it. Otherwise this is the end of fiber.
								if (eofCounter > 1 && (!extremumNearTheMinimumData || eventBeginDataIndex < startIndex)) {
									DEBUGPRINT (dataIndex == -1, "[minRT = %f]: reflect END of fiber from %d to %d \n", minRT, eventBeginDataIndex, eventEndDataIndex);
									int testWidth = Math.max(pulseWidthDataPoints, maxPulseWidthDataPoints);
									int testLimit = Math.min(k + testWidth, dataIndexLimit);
									DEBUGPRINT (dataIndex == -1, "testing %d to %d \n", k, testLimit);
									boolean crackExitFound = false;
									int crackIndex = k;
									while (crackIndex < testLimit
											&& !(dataPts.scaledData[crackIndex] - dataPts.scaledData[eventEndDataIndex] >= 10.0f)
											&& !(Math.abs(dataPts.scaledData[crackIndex] - exactMaxData) < possibleDeltaDBForNoiseDetermination))
										++crackIndex;
									if (crackIndex < testLimit) {
										DEBUGPRINT (dataIndex == -1, "%d похоже на просечку!\n", crackIndex);
										int crackSearchLimit = Math.min(crackIndex + testWidth, dataIndexLimit - 1);
										for (int m = crackIndex; m < crackSearchLimit; ++m) {
											if (dataPts.scaledData[crackIndex] - dataPts.scaledData[m] >= 10.0f && dataPts.scaledData[m + 1] - dataPts.scaledData[m] >= 0.0f) {
												DEBUGPRINT (dataIndex == -1, "%d похоже на выход из просечки!\n", m);
												int exitLimit = Math.min(testWidth + m, dataIndexLimit);
												for (; m < exitLimit; ++m) {
													if (dataPts.scaledData[m] - dataPts.scaledData[eventBeginDataIndex] >= et) {
														DEBUGPRINT (dataIndex == -1, "%d все таки затухание конца волокна!\n", m);
														break;
													}
												}
												if (m >= exitLimit) {
													crackExitFound = true;
													k = m;
												}
												break;
											}
										}
									}
									if (!crackExitFound) {
										isEndOfFiber = true;
										break;
									}
								}
								DEBUGPRINT (dataIndex == -1, "EOF#%d loss from %d to %d\n", eofCounter, eventBeginDataIndex, k);
							}
							if (Math.abs(dataPts.scaledData[k] - exactMaxData) < possibleDeltaDBForNoiseDetermination && ++noiseCount >= noiseDetectorCount) {
								DEBUGPRINT ("dataIndex = %d, noiseCount = %d reaches EOF condition!!!\n", dataIndex, noiseCount);
								isEndOfFiber = true;
								break;
							}
							++k;
						}
						// This keeps minIndex inside the event, at most eventEndDataIndex - 1.
						if (minIndex > eventEndDataIndex) {
							int correctedMinIndex = eventEndDataIndex - 1;
							DEBUGPRINT (dataIndex == -1, "Correcting minIndex from %d to %d", minIndex, correctedMinIndex);
							minIndex = correctedMinIndex;
						}
						// check the pulse shape by the sign changes of its derivative
						float derivatives[] = new float[minPulseWidthDataPoints + 1];
						// The criterion starts at the larger of averDeltaSample / 14 and half the
						// reflection depth.
						float derivativeCriteria = Math.max(averDeltaSample / 14.0f, Math.abs(dataPts.scaledData[dataIndex] - dataPts.scaledData[extremumIndex]) * 0.5f);
						DEBUGPRINT (dataIndex == -1, "Initial direvative_criteria[%d - %d] = %f\n", dataIndex, extremumIndex, derivativeCriteria);
						float previousExtremum = Float.NaN;
						int derivativeCount = 0;
						k = eventBeginDataIndex;
						while (k < Math.min(eventEndDataIndex, dataIndexLimit)) {
							if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[k] > 0) {
								DEBUGPRINT (dataIndex == -1, "1. continue i = %d\n", k);
								isContinue = true;
								break;
							}
							int beforeMinIndex = minIndex - 1;
							// If the trace dips below the point before minIndex, the walk stops.
							// The candidate is rejected unless that point is at exactMinData.
							if (k > beforeMinIndex && dataPts.scaledData[beforeMinIndex] - dataPts.scaledData[k] > 0 && dataPts.scaledData[beforeMinIndex] - dataPts.scaledData[k + 1] > 0) {
								DEBUGPRINT (dataIndex == -1, "1.1 continue i = %d\n", k);
								if (possibleDeltaDBForNoiseDetermination < Math.abs(dataPts.scaledData[beforeMinIndex] - exactMinData))
									isContinue = true;
								break;
							}
							if (k <= eventBeginDataIndex + minPulseWidthDataPoints) {
								float derivative = dataPts.scaledData[k] - dataPts.scaledData[k + 1];
								derivatives[derivativeCount] = derivative;
								if (k > eventBeginDataIndex) {
									int previousCount = derivativeCount - 1;
									float previousDerivative = derivatives[previousCount];
									// A significant peak in the derivative records
									// previousExtremum and raises the criterion to half the
									// smaller of the two steps around it.
									if (previousDerivative >= 0 && derivative < 0 && (previousDerivative >= derivativeCriteria || derivative < -derivativeCriteria)) {
										previousExtremum = dataPts.scaledData[k];
										derivativeCriteria = Math.max(derivativeCriteria, Math.min(Math.abs(derivatives[previousCount]), Math.abs(derivatives[derivativeCount])) * 0.5f);
										DEBUGPRINT (dataIndex == -1, "previousExtremum[%d]=%f, new criteria = %f\n", k, previousExtremum, derivativeCriteria);
									}
									if (!Float.isNaN(previousExtremum)) {
										float lastDerivative = derivatives[previousCount];
										if (lastDerivative <= 0) {
											float currentDerivative = derivatives[derivativeCount];
											// A later significant valley whose depth from the
											// begin point is less than its rise from
											// previousExtremum marks a noisy pulse.
											if (currentDerivative > 0 && (lastDerivative <= -derivativeCriteria || currentDerivative > derivativeCriteria)
													&& dataPts.scaledData[eventBeginDataIndex] - dataPts.scaledData[k] < dataPts.scaledData[k] - previousExtremum) {
												DEBUGPRINT (dataIndex == -1, "1.5. шумноватый minimax continue i = %d\n", k);
												isContinue = true;
												break;
											}
										}
									}
								}
								++derivativeCount;
							}
							// If all points within aroundWidth on both sides lie below both the
							// begin and end levels, the candidate is rejected.
							if (!isContinue && !extremumNearTheMinimumData) {
								int aroundWidth = Math.max(pulseWidthDataPoints, maxPulseWidthDataPoints);
								boolean leftAndRightDataAreAbove = true;
								for (int left = Math.max(eventBeginDataIndex - aroundWidth, this.positiveDistanceIndex); left < eventBeginDataIndex; ++left) {
									if (dataPts.scaledData[left] >= dataPts.scaledData[eventBeginDataIndex] || dataPts.scaledData[left] >= dataPts.scaledData[eventEndDataIndex]) {
										leftAndRightDataAreAbove = false;
										break;
									}
								}
								if (leftAndRightDataAreAbove) {
									for (int right = eventEndDataIndex + 1; right <= Math.min(eventEndDataIndex + aroundWidth, dataPts.scaledData.length - 1); ++right) {
										if (dataPts.scaledData[right] >= dataPts.scaledData[eventBeginDataIndex] || dataPts.scaledData[right] >= dataPts.scaledData[eventEndDataIndex]) {
											leftAndRightDataAreAbove = false;
											break;
										}
									}
								}
								if (leftAndRightDataAreAbove) {
									DEBUGPRINT (dataIndex == -1, "leftAndRightDataAreAbove !!!\n");
									isContinue = true;
								}
							}
							// A step before minIndex that is steeper than the falling edge rejects
							// the candidate, unless it is an end of fiber.
							if (k < minIndex && !isEndOfFiber
									&& dataPts.scaledData[k] - dataPts.scaledData[k + 1] > fallingEdgeReflection
									&& dataPts.scaledData[k] - dataPts.scaledData[k + 2] > 0) {
								DEBUGPRINT (dataIndex == -1, "3. continue i = %d\n", k);
								isContinue = true;
								break;
							}
							++k;
						}
						DEBUGPRINT (dataIndex == -1, "past [%d-%d]isContinue = %s\n", leftAdditionIndex, rightAdditionIndex, isContinue ? "yes" : "no");
						// maxIndex is moved to the begin point so that the marking below starts
						// there.
						maxIndex = eventBeginDataIndex;
					} else {
						// A candidate rejected early keeps dataIndex as its begin point and is not
						// an end of fiber.
						isEndOfFiber = false;
						eventBeginDataIndex = dataIndex;
					}
					float reflectance = calcReflectance(eventBeginDataIndex, extremumIndex);
					// A NaN or infinite reflectance is treated as 0.
					if (Float.isNaN(reflectance) || Float.isInfinite(reflectance))
						reflectance = 0;
					// A weak or zero reflectance must exceed the smallest preceding noise dip by
					// 5, or the candidate is rejected. If no dip is found, the comparison uses
					// Float.MAX_VALUE.
					if ((0 == reflectance || reflectance - minRT < 0) && !isEndOfFiber) {
						// compare with the strongest noise reflection just before the event
						float previousMaxNoiseReflection = Float.MAX_VALUE;
						int lowIndex = eventBeginDataIndex, highIndex = eventBeginDataIndex;
						for (int ii = eventBeginDataIndex - 1; ii > Math.max(eventBeginDataIndex - startIndex, pollEventIntervalSorted[i].left); --ii) {
							if (dataPts.scaledData[lowIndex] > dataPts.scaledData[ii]) {
								lowIndex = ii;
								if (highIndex > ii)
									highIndex = lowIndex;
							}
							if (dataPts.scaledData[highIndex] < dataPts.scaledData[ii]) {
								previousMaxNoiseReflection = Math.min(previousMaxNoiseReflection, dataPts.scaledData[lowIndex] - dataPts.scaledData[ii]);
								highIndex = ii;
							}
						}
						float previousMaxNoiseReflectance = calcReflectance(previousMaxNoiseReflection);
						DEBUGPRINT (dataIndex == -1, "previousMaxNoiseReflection = %f, reflectance = %f\n", previousMaxNoiseReflectance, reflectance);
						if (reflectance - previousMaxNoiseReflectance < 5.0f) {
							DEBUGPRINT (dataIndex == -1, "[%d, %d] reflectance = %f, reflectance - minRT = %f,  isEndOfFiber = %s\n", eventBeginDataIndex, eventEndDataIndex, reflectance, reflectance - minRT, isEndOfFiber ? "true" : "false");
							isContinue = true;
						}
					}
					// Points of a rejected reflection that is not an end of fiber skip the
					// non-reflective end test below. Indices outside the interval are ignored.
					for (int ii = maxIndex; ii < minIndex; ++ii) {
						int iFactor = ii - pollEventIntervalSorted[i].left;
						if (iFactor >= 0 && intervalDataPointsCount > iFactor)
							exclusionArray[iFactor] = !isEndOfFiber;
					}
					if (isContinue) {
						if (minIndex >= Math.min(maxIndex, extremumIndex))
							minIndex = nextIndex;
						DEBUGPRINT (dataIndex == -1, "nextIndex=%d", minIndex);
						// The scan always resumes at least one point later, so it never stalls.
						dataIndex = Math.max(nextIndex, minIndex);
						continue;
					}
					e = new RoughKeyEventsItem();
					e.eventBeginDataIndex = eventBeginDataIndex;
					e.eventExtremumDataIndex = extremumIndex;
					e.eventEndDataIndex = eventEndDataIndex;
					e.reflectance = reflectance;
					e.isEndOfFiber = isEndOfFiber;

					DEBUGPRINT (dataIndex == -1 || isEndOfFiber, "reflect %s event from %d to %d,", isEndOfFiber ? "End Of Fiber" : " ", e.eventBeginDataIndex, e.eventEndDataIndex);
					DEBUGPRINT (dataIndex == -1 || isEndOfFiber, "maxIndex=%d, extremumIndex=%d, minIndex=%d\n", maxIndex, extremumIndex, minIndex);
					break;
				}
				int index = dataIndex - pollEventIntervalSorted[i].left;
				boolean ignoreNonReflectEofSearching = index >= 0 && intervalDataPointsCount > index ? exclusionArray[index] : false;
				DEBUGPRINT (dataIndex == -1, "[%d] MUST %s IGNORE NONREFLECT EOF SEARCHING\n", dataIndex, ignoreNonReflectEofSearching ? "" : "NOT");
				// A non-reflective end needs the next point to rise by more than 0.05 and a total
				// rise of et, either on the fitted line or at one of about 10 sampled points. No
				// point in the window may fall below the start. For example, a 50-point window
				// samples every 5th point.
				if (!ignoreNonReflectEofSearching) {
					int eventEndDataIndex0 = dataIndex + maxPulseWidthDataPoints, eventEndDataIndex0Limit = Math.min(eventEndDataIndex0, dataIndexLimit);
					LSALineParameters lineForTestingHalt = getLSALine(dataIndex, eventEndDataIndex0Limit);
					float testLoss = lineForTestingHalt.getY(eventEndDataIndex0Limit) - lineForTestingHalt.getY(dataIndex);
					DEBUGPRINT (dataIndex == -1, "testLoss[%d-%d] = %f\n", dataIndex, eventEndDataIndex0Limit, testLoss);
					int tstIndex3 = Math.min(dataIndex + 2, dataIndexLimit);
					boolean sharpFallingEdgeObserved = false;
					if ((dataPts.scaledData[tstIndex1] - dataPts.scaledData[dataIndex]) >= et && (dataPts.scaledData[tstIndex3] - dataPts.scaledData[dataIndex]) >= et)
						sharpFallingEdgeObserved = true;
					if (dataPts.scaledData[nextIndex] - dataPts.scaledData[dataIndex] > 0.05f) {
						int testEndIndex = Math.min(eventEndDataIndex0, dataIndexLimit);
						int step = (testEndIndex - nextIndex) / 10;
						if (step < 1) step = 1;
						for (int k = nextIndex; k <= testEndIndex; k += step) {
							if (Math.abs(dataPts.scaledData[k] - exactMaxData) < possibleDeltaDBForNoiseDetermination || ((dataPts.scaledData[k] - dataPts.scaledData[dataIndex]) >= et)) {
								sharpFallingEdgeObserved = true;
								break;
							}
						}
						DEBUGPRINT (dataIndex == -1, "testLoss = %f, et = %f\n", testLoss, et);
						boolean isContinue = false;

						if (testLoss >= et || sharpFallingEdgeObserved) {
							for (int k = dataIndex; k < eventEndDataIndex0Limit; ++k) {
								if (dataPts.scaledData[dataIndex] - dataPts.scaledData[k] > 0) {
									isContinue = true;
									break;
								}
							}
						} else {
							isContinue = true;
						}
						DEBUGPRINT (dataIndex == -1, "isContinue = %s, isEndOfFiber = %s\n", isContinue ? "yes" : "no", sharpFallingEdgeObserved ? "yes" : "no");

						if (!isContinue && sharpFallingEdgeObserved) {
							e = new RoughKeyEventsItem();
							e.eventBeginDataIndex = dataIndex;
							e.eventEndDataIndex  = eventEndDataIndex0Limit;
							e.reflectance = 0.0f;
							e.isEndOfFiber = true;
							DEBUGPRINT ("non reflect END from %d to %d \n", e.eventBeginDataIndex, e.eventEndDataIndex);
							break;
						}
					}
				}
				dataIndex = nextIndex;
			}
		}
		// A zero-reflectance find within startIndex of the previous key event's begin also marks
		// that previous event as the end of fiber.
		if (events.numberOfKeyEvents > 0 && e != null) {
			if ((dataIndex - events.events[events.numberOfKeyEvents - 1].eventBeginDataIndex <= startIndex) && e.reflectance == 0) {
				DEBUGPRINT ("END OF FIBER OF IN PREVIOUS EVENT[%d-%d] FOUND\n", events.events[events.numberOfKeyEvents - 1].eventBeginDataIndex, events.events[events.numberOfKeyEvents - 1].eventEndDataIndex);
				events.events[events.numberOfKeyEvents - 1].isEndOfFiber = true;
			}
		}
		DEBUGPRINT ("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n");
		DEBUGPRINT ("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ someActionCounter = %d\n", someActionCounter);
		DEBUGPRINT ("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n");
		return e;
	}

////////////////////////////////////////////////////////////////
    private RoughKeyEvents findNonReflectGainEvents(RoughKeyEvents roughKeyEvents,
                                                    float minSplice_dB) {
        // Copies every input event into the result, then scans each gap between consecutive events
        // for a non-reflective stretch where the trace drops less than fiber attenuation predicts,
        // and inserts each one found as a gain event. With fewer than two input events no gap is
        // scanned and the copy is returned unchanged.
        long t0 = System.nanoTime();

        int minPulseWidthDataPoints;
        int maxPulseWidthDataPoints;

        RoughKeyEventsItem gainEvent = new RoughKeyEventsItem();
        RoughKeyEvents result = new RoughKeyEvents();

        for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; ++i) {
            result.insertEvent(roughKeyEvents.events[i]);
        }

        minPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
        maxPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
        if (minPulseWidthDataPoints < 1) minPulseWidthDataPoints = 1;
        if (maxPulseWidthDataPoints < 3) maxPulseWidthDataPoints = 3;
        DEBUGPRINT("minPulseWidthDataPoints0 = %d, maxPulseWidthDataPoints0 = %d\n", minPulseWidthDataPoints, maxPulseWidthDataPoints);

        float nomAtKf_dBKm = getNominalAttKoeff_dBPerKm();

        // Length of one sample in km. Multiplied by the nominal dB/km it gives the expected loss
        // per sample, e.g. 0.22 dB/km * 0.002 km = 0.00044 dB.
        float sampleLength = (float) (recalcDistance(positiveDistanceIndex, positiveDistanceIndex + 1)); //  в км

        // Half the splice threshold, capped at 0.01 dB. A zero threshold counts as 0.01, so it
        // gives 0.005; 0.05 gives 0.01.
        float minLT = Math.min((0.f == minSplice_dB ? 0.01f : minSplice_dB) / 2.f, 0.01f);
        float possibleLoss1Sample = nomAtKf_dBKm * sampleLength * 1.f;

        float possibleGain = calcPossibleDeltaDBForCrackDetermination();

        // Starts at 1 because each pass looks at the gap between event kEvNo-1 and event kEvNo.
        for (int kEvNo = 1; kEvNo < roughKeyEvents.numberOfKeyEvents; ++kEvNo) {
            int eventBeginIndex;

            // границы интересующей зоны
            int leftBoundary = roughKeyEvents.events[kEvNo - 1].eventEndDataIndex;
            int rightBoundary = roughKeyEvents.events[kEvNo].eventBeginDataIndex;

            int abonentLeftBoundary = roughKeyEvents.events[kEvNo - 1].eventEndDataIndex;
            int abonentRightBoundary = roughKeyEvents.events[kEvNo].eventBeginDataIndex;
            int leftEventPadding = 0, rightEventPadding;

            // дополнительный код для корректирования границ интервала(тут идет предварительное определения
            // размеров зоны левого и правого свариваемых абонентов).
            if ((rightEventPadding = minPulseWidthDataPoints / 2) < 1)
                rightEventPadding = 1;
            // Starts the scan half a minimum pulse width, and at least one sample, past the end of
            // the previous event.
            abonentLeftBoundary += rightEventPadding;
            // конец дополнительного кода
            boolean debugFlag;
            // Воронки первого рода

            // i0 продвигается вручную: после вставленного события поиск продолжается с его конца
            for (int i0 = abonentLeftBoundary; i0 < abonentRightBoundary; ) {
                boolean needContinue = false;
                int maxPossibleEventLen;
                // A window is never shorter than 3 samples. It is widened to half the maximum
                // pulse width, then cut so it does not run past the next event.
                int minPossibleEventLen = maxPossibleEventLen = Math.max(minPulseWidthDataPoints, 3);

                maxPossibleEventLen = Math.max(maxPulseWidthDataPoints / 2, minPossibleEventLen);
                if (i0 + maxPossibleEventLen > abonentRightBoundary)
                    maxPossibleEventLen = abonentRightBoundary - i0;
                float possibleLoss = maxPossibleEventLen * possibleLoss1Sample;

                float loss2p = dataPts.scaledData[1 + i0] - dataPts.scaledData[i0];
                float tstLoss = dataPts.scaledData[i0 + maxPossibleEventLen] - dataPts.scaledData[i0];
                // Debug gate, true only when i0 equals -1; it switches tracing on for a single
                // index.
                debugFlag = i0 == -1;
                DEBUGPRINT(debugFlag, "[%d] tstLoss=%f, possibleLoss = %f, minLT = %f, possibleLoss1Sample = %f\n",
                        i0, tstLoss, possibleLoss, minLT, possibleLoss1Sample);

                // A window becomes a candidate when its first step rises less than a fifth of the
                // per-sample loss and its total loss falls short of the expected attenuation by
                // more than minLT.
                if (loss2p < possibleLoss1Sample / 5.f && tstLoss < possibleLoss - minLT) {
                    DEBUGPRINT(debugFlag, "[%d-%d] gain? %f\n", i0, i0 + maxPossibleEventLen, tstLoss);

                    // Tестим на наличие локальных максимумов
                    int i1;
                    // Rejects the window when any inner sample sits 0.009 or more below the
                    // window's end sample.
                    for (i1 = i0 + 1; i1 < i0 + maxPossibleEventLen; ++i1) {
                        float loss2p1 = dataPts.scaledData[i0 + maxPossibleEventLen] - dataPts.scaledData[i1];
                        if (loss2p1 >= 0.009) {
                            DEBUGPRINT(debugFlag, "[%d - %d], %d. continue!: loss2p=%f\n", i1, i0 + maxPossibleEventLen, 0, loss2p1);
                            needContinue = true;
                            break;
                        }
                    }
                    // Tест окончен
                    if (!needContinue) {
                        // Считаем шум
                        int minIndex = Math.max(i0 - maxPulseWidthDataPoints, leftBoundary);
                        if (i0 - minIndex < minPulseWidthDataPoints)
                            minIndex = Math.max(i0 - minPulseWidthDataPoints, positiveDistanceIndex);

                        int maxIndex = Math.min(i0, minIndex + maxPulseWidthDataPoints);
                        Noise noise = new Noise();
                        noise.recalcNoiseValues(minIndex, maxIndex);
                        DEBUGPRINT(debugFlag, "[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f\n",
                                minIndex, maxIndex, noise.maxNoisePeriod, noise.minNoisePeriod, noise.averNoisePeriod, noise.minNoiseAmpl,
                                noise.averNoiseAmpl, noise.maxNoiseAmpl, noise.averData);
                        //
                        // Собственно поиск неотражательной воронки
                        int minPossibleEventLen1 = 0 == noise.averNoisePeriod ? minPulseWidthDataPoints :
                                Math.max(minPulseWidthDataPoints, noise.averNoisePeriod);
                        int maxPossibleEventLen1 = 0 == noise.averNoisePeriod ? maxPulseWidthDataPoints :
                                Math.max(maxPulseWidthDataPoints, noise.averNoisePeriod);
                        DEBUGPRINT(debugFlag, "After noise correcting: minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n",
                                minPossibleEventLen1, maxPossibleEventLen1);

                        // ищем границы в точках заведомо не слившихся с другой воронкой
                        leftEventPadding = Math.max(minPossibleEventLen1, 10 * noise.averNoisePeriod);
                        eventBeginIndex = Math.max(i0 - leftEventPadding, leftBoundary);
                        if (eventBeginIndex < positiveDistanceIndex) {
                            eventBeginIndex = positiveDistanceIndex;
                        }
                        // linear approximation
                        float leftAtKf = (float) getLSAAttenuationCoefficient(eventBeginIndex, i0);

                        // Ищем правую границу аналогично
                        int firstEndCandidate = Math.min(i0 + leftEventPadding, abonentRightBoundary);
                        // possibleLoss is fixed here from the first end candidate and stays the
                        // same through the end search.
                        possibleLoss = (firstEndCandidate - i0) * possibleLoss1Sample;

                        loss2p = dataPts.scaledData[firstEndCandidate] - dataPts.scaledData[i0];
                        float minTestLoss2p = loss2p;

                        // выбираем правую границу эвента вернее - ищем
                        int eventEndIndex = i0;
                        int eventBeginIndex1 = i0;
                        // eventEndIndex advances from i0 one step per pass while i3 runs from
                        // firstEndCandidate. The search stops when the fitted slope is within a
                        // factor of 2 of the left slope, or the fitted loss is within a factor of
                        // 2 of possibleLoss, and in either case the next step is at least a normal
                        // one-sample loss.
                        for (int i3 = firstEndCandidate; i3 <= abonentRightBoundary; ++i3) {
                            float rightAtKf = (float) getLSAAttenuationCoefficient(eventEndIndex, i3);

                            DEBUGPRINT(debugFlag, "[%d-%d] tmpAttCoeff = %f ? %f = leftAttCoeff\n",
                                    eventEndIndex, i3, rightAtKf, leftAtKf);
                            float loss2p1 = dataPts.scaledData[eventEndIndex + 1] - dataPts.scaledData[eventEndIndex];
                            if (rightAtKf < 2 * leftAtKf && rightAtKf > leftAtKf / 2 && loss2p1 >= possibleLoss1Sample) { // нашли предел
                                DEBUGPRINT(debugFlag, "%d-%d:tmpAttCoeff condition!\n",
                                        eventEndIndex, i3);
                                break;
                            }

                            // linear approximation
                            LSALineParameters lsaLine = getLSALine(eventEndIndex, i3);
                            tstLoss = lsaLine.getY(i3) - lsaLine.getY(eventEndIndex);
                            if (tstLoss < 2 * possibleLoss && tstLoss > possibleLoss / 2 && loss2p1 >= possibleLoss1Sample) { // нашли предел
                                DEBUGPRINT(debugFlag, "%d-%d:tstLoss(%f) condition! possibleLoss(%f)\n",
                                        eventEndIndex, i3, tstLoss, possibleLoss);
                                break;
                            }

                            // Remembers the position where the fitted loss was smallest as the
                            // starting candidate.
                            if (minTestLoss2p > tstLoss) {
                                minTestLoss2p = tstLoss;
                                eventBeginIndex1 = eventEndIndex;
                            }

                            // Условие останова по длинне зоны поиска
                            if (eventEndIndex - i0 > 10 * minPossibleEventLen1) {
                                DEBUGPRINT(debugFlag, "1. continue! too long gain [%d-%d]\n", i0, eventEndIndex);
                                needContinue = true;
                                break;
                            }
                            ++eventEndIndex;
                        }

                        DEBUGPRINT(debugFlag, "1. eventEndIndex=%d, minDeltaIndex=%d\n", eventEndIndex, eventBeginIndex1);

                        DEBUGPRINT(debugFlag, "Minimize attCoeff...\n");
                        float minTmpAtKf = Float.MAX_VALUE;
                        int tmpEventBeginIndex = eventBeginIndex1;
                        // Moving right only while the trace does not rise, picks the start with
                        // the smallest fitted slope to the end.
                        for (int i5 = tmpEventBeginIndex; i5 < eventEndIndex; ++i5) {
                            float loss2p2 = dataPts.scaledData[i5 + 1] - dataPts.scaledData[i5];
                            if (loss2p2 > 0) {
                                DEBUGPRINT(debugFlag, "loss2p[%d-%d] = %f, ... break!\n", i5, i5 + 1, loss2p2);
                                break;
                            }

                            // linear approximation
                            float tmpAtKf = (float) getLSAAttenuationCoefficient(i5, eventEndIndex);
                            if (minTmpAtKf > tmpAtKf) {
                                eventBeginIndex1 = i5;
                                minTmpAtKf = tmpAtKf;
                            }
                        }

                        DEBUGPRINT(debugFlag, "after minimize attCoeff: eventBeginIndex = %d\n", eventBeginIndex1);

                        // Moves the start back toward i0 while either of the two preceding steps
                        // is at or above the average per-sample noise delta.
                        while (eventBeginIndex1 > i0) {
                            float loss2p2 = dataPts.scaledData[eventBeginIndex1 - 1] - dataPts.scaledData[eventBeginIndex1];
                            float loss2p3 = dataPts.scaledData[eventBeginIndex1 - 2] - dataPts.scaledData[eventBeginIndex1 - 1];
                            if (loss2p2 < noise.averDeltaSample && loss2p3 < noise.averDeltaSample) {
                                break; // в пределах шума, но неясно в каком направлении
                            }
                            --eventBeginIndex1;
                        }

                        DEBUGPRINT(debugFlag, "after go left to min delta: eventBeginIndex = %d\n", eventBeginIndex1);

                        if (!needContinue) {
                            // Minimum accepted event length, at least 1 sample. For example, a
                            // minimum pulse of 4 and a noise-corrected length of 7 give max(2, 3)
                            // = 3.
                            int minPossibleEventLen2 = Math.max(1, Math.max(minPulseWidthDataPoints / 2, minPossibleEventLen1 / 2));
                            if (eventEndIndex - eventBeginIndex1 < minPossibleEventLen2) {
                                DEBUGPRINT(debugFlag, "2. continue! eventLen(%d) < (%d)minPossibleEventLen\n",
                                        eventEndIndex - eventBeginIndex1, minPossibleEventLen2);
                                needContinue = true;
                            }
                        }

                        if (!needContinue) {
                            // Контрольная проверка на анти-конверсный всплеск
                            loss2p = dataPts.scaledData[eventEndIndex] - dataPts.scaledData[eventBeginIndex1];
                            // Увеличим шум на некоторый "аппаратный" показатель
                            float additionalNoise = 0 != noise.averNoisePeriod ?
                                    noise.maxNoiseAmpl : 0;

                            // Expected loss over the event, less minLT, and less the maximum noise
                            // amplitude when a noise period was measured. A real loss above this
                            // is not a gain.
                            float tstLoss1 = (eventEndIndex - eventBeginIndex1) * possibleLoss1Sample - minLT;
                            if (loss2p > (tstLoss1 -= additionalNoise)) {
                                DEBUGPRINT(debugFlag, "3. continue! loss2p=%f > %f=conditionLoss\n", loss2p, tstLoss1);
                                needContinue = true;
                            }
                        }

                        if (!needContinue) {
                            // Контрольная проверка на физическую неустранимость.
                            int tmpEventEndIndex = Math.min(Math.max(eventEndIndex, eventBeginIndex1 + maxPossibleEventLen1), rightBoundary - 1);
                            for (int i6 = eventBeginIndex1; i6 <= tmpEventEndIndex; i6++) {
                                // A sample within possibleGain of the lower or upper detection
                                // bound rejects the event.
                                if (Math.abs(dataPts.scaledData[i6] - exactMinData) < possibleGain) {
                                    DEBUGPRINT(debugFlag, "4. continue! %d - охрененный всплеск вау!!!\n", i6);
                                    needContinue = true;
                                    break;
                                } else if (Math.abs(dataPts.scaledData[i6] - exactMaxData) < possibleGain) {
                                    DEBUGPRINT(debugFlag, "5. continue! %d - охрененный антивсплеск вау!!!\n", i6);
                                    needContinue = true;
                                    break;
                                } else if (i6 >= eventBeginIndex1 + minPossibleEventLen1) {
                                    float loss2p4 = dataPts.scaledData[i6] - noise.averData;
                                    float loss2pDefect3 = noise.minNoiseAmpl + (i6 - eventBeginIndex1) * possibleLoss1Sample;
                                    if (loss2p4 > loss2pDefect3) {
                                        DEBUGPRINT(debugFlag, "6. continue! [%d-%d]loss2p(%f) > (%f)conditionLoss\n",
                                                eventBeginIndex1, i6, loss2p4, loss2pDefect3);
                                        needContinue = true;
                                        break;
                                    }
                                }

                                // Rejects the event when the change accumulated from the start
                                // reaches the expected attenuation.
                                if (eventBeginIndex1 < i6) {
                                    float loss2pAll = dataPts.scaledData[i6] - dataPts.scaledData[eventBeginIndex1];
                                    float allNoise = (i6 - eventBeginIndex1) * possibleLoss1Sample;
                                    if (loss2pAll >= allNoise) {
                                        DEBUGPRINT(debugFlag, "7. continue! [%d-%d]loss2p(%f) >= %f\n", eventBeginIndex1, i6, loss2pAll, allNoise);
                                        needContinue = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (!needContinue) {
                            // The same gainEvent object is filled for every insertion.
                            gainEvent.eventBeginDataIndex = eventBeginIndex1;
                            gainEvent.eventEndDataIndex = eventEndIndex;
                            gainEvent.isEndOfFiber = false;
                            gainEvent.reflectance = 0;
                            gainEvent.eventLoss = dataPts.scaledData[eventEndIndex] - dataPts.scaledData[eventBeginIndex1];
                            result.insertEvent(gainEvent);
                            DEBUGPRINT(debugFlag, "inserted NONREF gain event from %d to %d\n", eventBeginIndex1, eventEndIndex);
                            // The scan resumes at the inserted event's end, and that end becomes
                            // the new left limit for noise windows. The continue skips the ++i0
                            // below.
                            leftBoundary = gainEvent.eventEndDataIndex;
                            i0 = gainEvent.eventEndDataIndex;
                            continue;
                        }
                    }
                }
                ++i0;
            }
        } // for (int kEvNo = 1; kEvNo < roughKeyEvents.numberOfKeyEvents; ++kEvNo)
        DEBUGPRINT("<<<<<<<<<<<<<<<<<<<<<<<<< non reflected gain search elapsed %d ns\n",
                System.nanoTime() - t0);
        return result;
    } // findNonReflectGainEvents()

    /**
     * Nominal attenuation in dB/km by wavelength band: below 700 gives 5.0, below 800 gives 1.0,
     * below 900 gives 0.9, below 1400 gives 0.36, otherwise 0.22. For example, 1310 gives 0.36 and
     * 1550 gives 0.22.
     */
    private float getNominalAttKoeff_dBPerKm() {
        return 700 > genParams.nominalWaveLength ? 5.0f :
                (800 > genParams.nominalWaveLength ? 1.0f :
                        (900 > genParams.nominalWaveLength ? 0.9f :
                                (1400 > genParams.nominalWaveLength ? 0.36f : 0.22f)));
    }

	private RoughKeyEvents findNonReflectLossEvents(RoughKeyEvents keyEvents, float keyEventLossThresh) {
		final long tt0 = System.nanoTime();
		RoughKeyEventsItem eventData = new RoughKeyEventsItem();
		RoughKeyEvents events = new RoughKeyEvents();

		// initial copy data to out
		for (int i = 0; i < keyEvents.numberOfKeyEvents; i++) {
			events.insertEvent(keyEvents.events[i]);
		}

		final float maxPhotodetectorBandWidthMHz = getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]);
		int minPulseWidth = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],
				maxPhotodetectorBandWidthMHz);
		final float minPhotodetectorBandWidthMHz = getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]);
		int maxPulseWidth = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],
				minPhotodetectorBandWidthMHz);

		// Clamped so that the half-width start offset and the period stay usable.
		if (minPulseWidth < 1) {
			minPulseWidth = 1;
		}
		if (maxPulseWidth < 3) {
			maxPulseWidth = 3;
		}

		DEBUGPRINT("minPulseWidthDataPoints0 = %d, maxPulseWidthDataPoints0 = %d\n", minPulseWidth, maxPulseWidth);

		final float nominalAttenuationCoefficient = getNominalAttKoeff_dBPerKm(); // dB/km
		final float dataPointsDistance = (float) recalcDistance(positiveDistanceIndex, positiveDistanceIndex + 1); // km

		/**
		 * loss for one point searching step (=1f)
		 */
		final float possibleLossSearchStep = 1f;
		/* dB */
		float possibleLoss1Sample = nominalAttenuationCoefficient * dataPointsDistance * possibleLossSearchStep;

		DEBUGPRINT("possibleLoss1Sample = %f\n", possibleLoss1Sample);

		// A zero keyEventLossThresh falls back to 0.01. After halving and capping, e.g. 0 gives
		// 0.005 and 0.5 gives 0.01.
		float minLossThreshold = (0f == keyEventLossThresh) ? 0.01f : keyEventLossThresh;

		/**
		 * this parameter scales the loss event criteria
		 */
		final float possibleLossCoeff = 1.0f;

		final float maxLossThreshold = 0.01f;
		minLossThreshold /= 2f;
		if (minLossThreshold > maxLossThreshold) {
			minLossThreshold = maxLossThreshold;
		}

		// Only the gaps between consecutive events are searched, so with fewer than two key events
		// the result is just the copy.
		for (int evtIndex = 1; evtIndex < keyEvents.numberOfKeyEvents; evtIndex++) {
			final int e0 = keyEvents.events[evtIndex - 1].eventEndDataIndex;
			final int e1 = keyEvents.events[evtIndex].eventBeginDataIndex;
			int eventEndIndex = keyEvents.events[evtIndex - 1].eventEndDataIndex;
			int eventBeginIndex = keyEvents.events[evtIndex].eventBeginDataIndex;

			// Scanning starts half a minimum pulse (at least one point) after the previous event.
			// Since evtTstIndex < e1, the read at evtTstIndex + 1 stays within the gap.
			for (int evtTstIndex = e0 + Math.max(minPulseWidth / 2, 1); evtTstIndex < e1; evtTstIndex++) {
				final int period = Math.min(minPulseWidth * 3, maxPulseWidth);
				// tmpPeriod: period tacking to event ends
				final int tmpPeriod = evtTstIndex + period > e1 ? e1 - evtTstIndex : period;
				/* dB, possible loss for the elapsed pulse width, very un-precisely */
				final float possibleLoss = tmpPeriod * possibleLoss1Sample;
				final float tstLoss1 = dataPts.scaledData[evtTstIndex + 1] - dataPts.scaledData[evtTstIndex];
				final float tstLoss = dataPts.scaledData[evtTstIndex + tmpPeriod] - dataPts.scaledData[evtTstIndex];
				// events for debugging
				final boolean debugIf = 1343 <= evtTstIndex && 1347 >= evtTstIndex;
				DEBUGPRINT(debugIf, "[%d] tstLoss=%f, possibleLoss = %f, minLT = %f\n", evtTstIndex, tstLoss, possibleLoss,
						minLossThreshold);
				// A candidate needs both a one-step rise above the nominal per-sample loss and a
				// window rise above nominal loss plus threshold.
				if (!(tstLoss1 > possibleLoss1Sample && tstLoss > possibleLoss + minLossThreshold)) {
					continue;
				}
				DEBUGPRINT(debugIf, "[%d-%d] loss? %f\n", evtTstIndex, evtTstIndex + tmpPeriod, tstLoss);
				// The noise window ends at the candidate and does not reach back past the last
				// event end, unless that leaves fewer than minPulseWidth points.
				int startIndex = Math.max(evtTstIndex - maxPulseWidth, eventEndIndex);
				if (evtTstIndex - startIndex < minPulseWidth) {
					// too short area for precise accumulating
					startIndex = Math.max(evtTstIndex - minPulseWidth, positiveDistanceIndex);
				}
				final int endIndex = Math.min(evtTstIndex, startIndex + maxPulseWidth);
				final Noise noise = new Noise();
				noise.recalcNoiseValues(startIndex, endIndex);
				// events for debugging
				DEBUGPRINT(debugIf,
						"[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f, averDeltaSample=%f\n",
						startIndex, endIndex, noise.maxNoisePeriod, noise.minNoisePeriod, noise.averNoisePeriod,
						noise.minNoiseAmpl, noise.averNoiseAmpl, noise.maxNoiseAmpl, noise.averData, noise.averDeltaSample);

				int minPulseWidthDataPoints = minPulseWidth;
				if (minPulseWidthDataPoints < noise.averNoisePeriod) {
					minPulseWidthDataPoints = noise.averNoisePeriod;
				}
				int maxPulseWidthDataPoints = maxPulseWidth;
				if (maxPulseWidthDataPoints < noise.averNoisePeriod) {
					maxPulseWidthDataPoints = noise.averNoisePeriod;
				}
				DEBUGPRINT(debugIf, "After noise correcting: minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n",
						minPulseWidthDataPoints, maxPulseWidthDataPoints);

				// Short noise periods are widened tenfold, e.g. averNoisePeriod 3 gives 30 and 6
				// gives 6, but never below minPulseWidth.
				final int tstIndex = Math.max(minPulseWidth, (noise.averNoisePeriod < 5 ? 10 : 1) * noise.averNoisePeriod);
				// Max keeps the left slope window starting no earlier than the previous event end.
				final int startIndex0 = Math.max(evtTstIndex - tstIndex, eventEndIndex);
				int leftStartIndex = (startIndex0 < positiveDistanceIndex) ? positiveDistanceIndex : startIndex0;
				final float leftAttCoeff = (float) getLSAAttenuationCoefficient(leftStartIndex, evtTstIndex);
				DEBUGPRINT(debugIf, "leftAttCoeff[%d-%d]=%f, tstIndex = %d\n", leftStartIndex, evtTstIndex, leftAttCoeff,
						tstIndex);

				final int endIndex1 = Math.min(tstIndex + evtTstIndex, eventBeginIndex);
				final float possibleLoss1 = (endIndex1 - evtTstIndex) * possibleLoss1Sample;
				float maxLossPerSearchStep = dataPts.scaledData[endIndex1] - dataPts.scaledData[evtTstIndex];
				final float startAttCoeff0 = (float) getLSAAttenuationCoefficient(evtTstIndex, endIndex1);
				DEBUGPRINT(debugIf, "startAttCoeff[%d-%d]=%f\n", evtTstIndex, endIndex1, startAttCoeff0);

				int k = evtTstIndex;
				int maxDeltaIndex = k;
				boolean badEvent = false;
				int tmpEndIndex = endIndex1;
				// A window of fixed length slides right until the trace flattens back to normal
				// fibre (break) or the event is rejected (badEvent). tmpEndIndex <= e1 keeps every
				// read within the gap. maxDeltaIndex keeps the window start with the largest LSA
				// loss.
				while (tmpEndIndex <= e1) {
					/**
					 * dB per one stepIn
					 */
					float tmpAttCoeff = (float) getLSAAttenuationCoefficient(k, tmpEndIndex);

					final float tmpMin = 10 * startAttCoeff0;
					if (tmpAttCoeff > tmpMin) {
						DEBUGPRINT(debugIf, "0. continue! tmpAttCoeff[%d-%d]=%f>%f=10*startAttCoeff\n", k, tmpEndIndex,
								tmpAttCoeff, tmpMin);
						badEvent = true;
						break; // UNCOMPRESSIBLE EVENT !
					}

					// Two-point slope over the window in dB/km, used together with the LSA slope.
					final float localAttCoeff = (dataPts.scaledData[tmpEndIndex] - dataPts.scaledData[k])
							/ ((tmpEndIndex - k) * dataPointsDistance);

					DEBUGPRINT(debugIf, "[%d-%d] tmpAttCoeff = %f ? %f = leftAttCoeff\n", k, tmpEndIndex, tmpAttCoeff,
							leftAttCoeff);

					if (tmpAttCoeff > 0) {
						if (tmpAttCoeff < startAttCoeff0 / 15) {
							DEBUGPRINT(debugIf, "[%d-%d] tmpAttCoeff = %f<%f = startAttCoeff / 15\n", k, tmpEndIndex,
									tmpAttCoeff, startAttCoeff0 / 15);
							break;
						}
					}

					if (tmpAttCoeff < leftAttCoeff * 1.2f && tmpAttCoeff > 0 && localAttCoeff < leftAttCoeff * 1.2f
							&& localAttCoeff > 0) {
						break; // COMPRESSIBLE EVENT !
					}

					final LSALineParameters p = getLSALine(k, tmpEndIndex);
					final float lsaLoss = p.getY(tmpEndIndex) - p.getY(k);
					DEBUGPRINT(debugIf, "[%d-%d]:tstLoss(%f) ? (%f)possibleLossCoeff * possibleLoss\n", k, tmpEndIndex, lsaLoss,
							possibleLossCoeff * possibleLoss1);

					if (lsaLoss > 0 && lsaLoss < possibleLossCoeff * possibleLoss1) {
						DEBUGPRINT(debugIf, "%d-%d:tstLoss(%f) < (%f)possibleLossCoeff * possibleLoss\n", k, tmpEndIndex, lsaLoss,
								possibleLossCoeff * possibleLoss1);
						break;
					}

					if (maxLossPerSearchStep < lsaLoss) {
						maxLossPerSearchStep = lsaLoss;
						maxDeltaIndex = k;
					}

					// Rejects events longer than ten noise-corrected minimum pulse widths.
					if (k - evtTstIndex > 10 * minPulseWidthDataPoints) {
						DEBUGPRINT(debugIf, "1. continue! too long loss [%d-%d]\n", evtTstIndex, k);
						badEvent = true;
						break; // too long loss event
					}

					k++;
					tmpEndIndex++;
				}
				if (badEvent) {
					continue;
				}
				DEBUGPRINT(debugIf, "1. eventEndIndex=%d, maxDeltaIndex=%d\n", k, maxDeltaIndex);

				// ################### MAXIMIZE ATTENUATION COEFFICIENT #############################

				DEBUGPRINT(debugIf, "Maximize attCoeff...\n");
				// Float.MIN_VALUE is the smallest positive float, so the first point above
				// leftAttCoeff always passes the ratio test. After that the begin index moves left
				// only when the slope grows by more than 10 %.
				float possibleAttCoeff = Float.MIN_VALUE;
				int eventBeginIndex1 = maxDeltaIndex;
				for (int i = maxDeltaIndex; i < k; i++) {
					final float deltaLoss = dataPts.scaledData[i + 1] - dataPts.scaledData[i];
					if (deltaLoss < -2f * noise.averNoiseAmpl) {
						DEBUGPRINT(debugIf, "loss2p[%d-%d] = %f, ... break!\n", i, i + 1, deltaLoss);
						break;
					}
					final float tmpAttCoeff = (float) getLSAAttenuationCoefficient(i, k);
					if (tmpAttCoeff <= leftAttCoeff) {
						DEBUGPRINT(debugIf, "tmpAttCoeff[%d-%d]=%f<%f=leftAttCoeff, ... break!\n", i, k,
								tmpAttCoeff, leftAttCoeff);
						break;
					}
					if (tmpAttCoeff / possibleAttCoeff > 1.1f) {
						possibleAttCoeff = tmpAttCoeff;
						eventBeginIndex1 = i;
					}
				}
				DEBUGPRINT(debugIf, "after maximize attCoeff: eventBeginIndex = %d\n", eventBeginIndex1);

				// ################### GO LEFT TO NORMAL LINE #############################

				final int lsaPeriod = Math.max(noise.averNoisePeriod * 2, minPulseWidthDataPoints);
				// When both noise periods are zero the limit is 0, which turns off the
				// negative-run stop below.
				final int negativePeriodLimit = noise.averNoisePeriod == 0 ? noise.maxNoisePeriod : noise.averNoisePeriod;
				// number of successive points with a trend loss not above the noise
				int negativeCount = 0;
				int negativeBegin = eventBeginIndex1;
				// Walks the begin index left until the two last steps are below the noise level
				// and the trend matches the fibre slope. Since eventBeginIndex1 > evtTstIndex >=
				// e0 + 1, the read at eventBeginIndex1 - 2 never goes before e0.
				while (eventBeginIndex1 > evtTstIndex) {
					final int lsaStart = Math.max(eventBeginIndex1 - lsaPeriod, e0);
					final LSALineParameters p = getLSALine(lsaStart, eventBeginIndex1);
					final float trendLoss = p.getY(eventBeginIndex1) - p.getY(lsaStart);
					final float trendLen = eventBeginIndex1 - lsaStart;
					final float trendPossibleLoss = possibleLoss1Sample * trendLen;
					// A run of negativePeriodLimit successive points whose trend loss is within
					// noise plus nominal fibre loss moves the begin back to where that run
					// started.
					if (negativePeriodLimit != 0 && trendLoss < noise.averNoiseAmpl + trendPossibleLoss) {
						if (negativeCount == 0) {
							negativeBegin = eventBeginIndex1;
						}
						negativeCount++;
						if (negativeCount >= negativePeriodLimit) {
							DEBUGPRINT(debugIf, "[%d-%d] long negative period found!\n", negativeBegin, eventBeginIndex1);
							eventBeginIndex1 = negativeBegin;
							break;
						}
					} else {
						negativeCount = 0;
					}
					final float tstAttCoeff = trendLoss / (trendLen * dataPointsDistance);
					final boolean isNormalLine = trendLoss > 0 && trendLoss < trendPossibleLoss * 2f
							&& tstAttCoeff > leftAttCoeff / 2f && tstAttCoeff < leftAttCoeff * 1.2f;
					final float tmpVal0 = dataPts.scaledData[eventBeginIndex1] - dataPts.scaledData[eventBeginIndex1 - 1];
					final float tmpVal1 = dataPts.scaledData[eventBeginIndex1 - 1] - dataPts.scaledData[eventBeginIndex1 - 2];
					DEBUGPRINT(debugIf, "[%d-%d]tstLoss=%f,2*possibleLoss=%f,tstAttCoeff=%f,leftAttCoeff=%f\n", lsaStart,
							eventBeginIndex1, trendLoss, trendPossibleLoss * 2f, tstAttCoeff, leftAttCoeff);
					final float level = Math.max(noise.averNoiseAmpl, Math.max(0.015f, noise.averDeltaSample));
					DEBUGPRINT(debugIf, "tmpVal0=%f,tmpVal1=%f,level=%f\n", tmpVal0, tmpVal1, level);
					if (tmpVal0 < level && tmpVal1 < level && isNormalLine) {
						break;
					}
					eventBeginIndex1--;
				}
				DEBUGPRINT(debugIf, "after go left to min delta: eventBeginIndex = %d\n", eventBeginIndex1);

				// ################### FINAL CHECKS #############################

				if (!badEvent) {
					// Minimum event length, e.g. minPulseWidth 8 and averNoisePeriod 2 give 6.
					final int minPossibleEventLen = Math.max(1, Math.max((minPulseWidth * 3) / 4, noise.averNoisePeriod));
					final int eventLen = k - eventBeginIndex1;
					if (eventLen < minPossibleEventLen) {
						DEBUGPRINT(debugIf, "2. continue! eventLen(%d) < (%d)minPossibleEventLen\n", eventLen,
								minPossibleEventLen);
						badEvent = true;
					}
				}
				if (!badEvent) {
					final float loss2p = dataPts.scaledData[k] - dataPts.scaledData[eventBeginIndex1];
					// The total loss must stand out from the largest sample step or three quarters
					// of the peak noise.
					final float criteria = Math.max(noise.maxDeltaSample, noise.maxNoiseAmpl * 0.75f);
					if (loss2p < criteria) {
						DEBUGPRINT(debugIf,
								"3. continue! loss2p=%f<%f=criteria(noise.maxDeltaSample=%f,noise.maxNoiseAmpl=%f)\n",
								loss2p, criteria, noise.maxDeltaSample, noise.maxNoiseAmpl);
						badEvent = true;
					}
				}
				if (!badEvent) {
					final int limit = Math.min(eventBeginIndex1 + maxPulseWidthDataPoints, e1);
					// Averages up to three points (fewer near e1) and requires them to stay above
					// the noise average plus nominal loss from the event begin.
					for (int j = minPulseWidthDataPoints + eventBeginIndex1; j < limit; j++) {
						// average of up to three points inside the span
						float sum = dataPts.scaledData[j];
						int numberOfPoints;
						if (j + 1 < e1) {
							sum += dataPts.scaledData[j + 1];
							numberOfPoints = 2;
						} else {
							numberOfPoints = 1;
						}
						if (j + 2 < e1) {
							sum += dataPts.scaledData[j + 2];
							numberOfPoints++;
						}
						final float loss2p = sum / numberOfPoints - noise.averData;
						final float tmpPossibleLoss = possibleLoss1Sample * (j - eventBeginIndex1);
						if (loss2p < tmpPossibleLoss) {
							DEBUGPRINT(debugIf, "4. continue! [%d-%d]loss2p(%f) < (%f)possibleLoss\n", eventBeginIndex1, j,
									loss2p, tmpPossibleLoss);
							badEvent = true;
							break;
						}
					}
				}
				if (!badEvent) {
					// Every point of the event must lie above its begin, and no more than the
					// noise amplitude below the nominal loss line.
					for (int j = eventBeginIndex1 + 1; j <= k; j++) {
						final float loss2p = dataPts.scaledData[j] - dataPts.scaledData[eventBeginIndex1];
						if (loss2p <= 0f) {
							DEBUGPRINT(debugIf, "5. continue! [%d-%d]loss2p(%f) <= 0\n", eventBeginIndex1, j, loss2p);
							badEvent = true;
							break;
						}
						final float tmpLossThreshold = possibleLoss1Sample * (j - eventBeginIndex1) - noise.averNoiseAmpl;
						if (loss2p < tmpLossThreshold) {
							DEBUGPRINT(debugIf, "6. continue! [%d-%d]loss2p(%f) < %f\n", eventBeginIndex1, j, loss2p,
									tmpLossThreshold);
							badEvent = true;
							break;
						}
					}
				}
				if (badEvent) {
					continue;
				}

				// The same item object eventData is filled for every inserted event.
				eventData.eventBeginDataIndex = eventBeginIndex1;
				eventData.eventEndDataIndex = k;
				eventData.isEndOfFiber = false;
				eventData.reflectance = 0;
				eventData.eventLoss = dataPts.scaledData[k] - dataPts.scaledData[eventBeginIndex1];
				events.insertEvent(eventData);
				DEBUGPRINT(debugIf, "inserted NONREF loss event from %d to %d\n", eventBeginIndex1, k);

				// Updating eventEndIndex keeps later noise windows from reaching back into the
				// inserted event.
				eventEndIndex = eventData.eventEndDataIndex;
				// the loop step brings the search back to the end of the inserted event
				evtTstIndex = eventData.eventEndDataIndex - 1;
			}
		}

		DEBUGPRINT("<<<<<<<<<<<<<<<<<<<<<<<<< non reflected loss search elapsed %d ns\n", System.nanoTime() - tt0);

		return events;
	}

	public String getDeviationFactorString(LSALineParameters lp, int i, int j){
		return String.format("%f", getDeviationFactor(lp, i, j));
	}

	// Signed RMS deviation of the data from the line; 0 if the data crosses or touches the line
	private float getDeviationFactor(LSALineParameters lp, int i, int j){
		if(j == i) return 0.0f;
		if(i > j){
			int tmpI = j;
			j = i; i = tmpI;
		}
		float sqrSum = 0.0f;
		float sign = 0.0f;
		// Compares each point with the line at the same index. Both ends are inclusive.
		for(int ii = i; ii <= j; ++ii){
			float deviation = dataPts.scaledData[ii] - lp.getY(ii);
			// The sign records which side of the line the data lies on. A point on the other side,
			// or on the line once a side is set, returns 0.
			if(0.0f > deviation){
				if(0.0f < sign)
					return 0.0f;
				else
					sign = -1.0f;
			}
			else if(0.0f < deviation){
				if(0.0f > sign)
					return 0.0f;
				else
					sign = 1.0f;
			}
			else
				if(0.0f != sign)
					return 0.0f;
			sqrSum += Math.pow(deviation, 2);
		}
		// Averages over j-i+1 points, so i=2, j=5 divides by 4.
		return sign * (float)Math.sqrt(sqrSum / (j - i + 1));
	}

	private static double calcAbsDeviation(double valExactly, double val){
		// Relative deviation, so nominal 0.20 and measured 0.23 give 0.15.
		return Math.abs((val - valExactly) / valExactly);
	}

	// Widens the interval before the event until its attenuation is within 20% of the nominal one
	private static int getCalculableNoisePeriodInterval(SorFile sor, RoughKeyEvents rawEvents, int rawIndex){
		// Returned unchanged when rawIndex is outside the event list.
		int noisePeriodInterval = sor.justPulseIndex;
		if(rawIndex >= 0 && rawEvents.numberOfKeyEvents > rawIndex){
			int endIndex = rawEvents.events[rawIndex].eventBeginDataIndex - 1;
			int beginIndex = Math.max(sor.positiveDistanceIndex, endIndex - sor.justPulseIndex);
			{
				final float nomimnalDbPerKm = sor.getNominalAttKoeff_dBPerKm();
				float dbPerKm = 0.0f;
				do{
					dbPerKm = (float)sor.getLSAAttenuationCoefficient(beginIndex, endIndex);
					if(0.2f > calcAbsDeviation(nomimnalDbPerKm, dbPerKm))
						break;
					// Steps back one pulse width at a time and never goes below
					// positiveDistanceIndex.
					beginIndex = Math.max(sor.positiveDistanceIndex, beginIndex - sor.justPulseIndex);
				}while(beginIndex > sor.positiveDistanceIndex);
				noisePeriodInterval = endIndex - beginIndex;
				DEBUGPRINT("CalculableNoisePeriodInterval[%d,%d] nomimnalDbPerKm(%f) dbPerKm(%f)\n",
						beginIndex, endIndex, nomimnalDbPerKm, dbPerKm);
			}
		}
		return noisePeriodInterval;
	}

    /**
     * Searches the spans between the given rough events for non-reflective events and returns
     * the given events together with the ones found.
     */
    private RoughKeyEvents findNonReflectRoughEvents(RoughKeyEvents events) {
        // The result starts with every given event; found events are added to it.
        RoughKeyEvents fragileEvents = new RoughKeyEvents();
        for(int i = 0; i < events.numberOfKeyEvents; ++i) {
            fragileEvents.insertEvent(events.events[i]);
        }

        // Both pulse widths in data points come from the first used pulse width only.
        int minPulseWidthDataPoints0 = getPulseWidthOnTheScreenInDataPoints(this.fxdParams.pulseWidthsUsed[0], getMaxPhotodetectorBandWidthMHz(this.fxdParams.pulseWidthsUsed[0]));
        int maxPulseWidthDataPoints0 = getPulseWidthOnTheScreenInDataPoints(this.fxdParams.pulseWidthsUsed[0], getMinPhotodetectorBandWidthMHz(this.fxdParams.pulseWidthsUsed[0]));
        DEBUGPRINT("NONREF rough test: initial minPulseWidthDataPoints0 %d, maxPulseWidthDataPoints0 %d \n",minPulseWidthDataPoints0,maxPulseWidthDataPoints0);

        // Fitted lines use at least 3 points, even when the difference between the two indices is
        // smaller or negative.
        int lsaLineDatapoints = this.justPulseIndex - this.positiveDistanceIndex;
        if(lsaLineDatapoints < 3) {
            lsaLineDatapoints = 3;
        }

        // The minimum event length is 75% of the narrowest pulse width, but at least 1. For
        // example, 8 points give 6, and 1 point gives 0, which is raised to 1.
        int minPossibleEventPropagationPoints = Math.max(1, 75*minPulseWidthDataPoints0/100);

        int tmpMinCriteria = 3;
        // Below 3 points the criterion is 1, below 5 it is 2, otherwise it is 3.
        if(3 > this.justPulseIndex) {
            tmpMinCriteria = 1;
        }else if(5 > this.justPulseIndex)
        {
            tmpMinCriteria = 2;
        }

        // For example, a narrowest pulse width of 20 gives a minimum length of 15 and a criterion
        // of 5.
        tmpMinCriteria = Math.max(tmpMinCriteria, minPossibleEventPropagationPoints/3);
        // The maximum event length is 130% of the larger of the widest pulse width and
        // afterPulseIndex, with integer division. For example, max(10, 12) gives 12 * 130 / 100 =
        // 15.
        int maxPossibleEventPropagationPoints = (Math.max(maxPulseWidthDataPoints0, this.afterPulseIndex)) * 130/100;

        // startPoint is the larger of afterPulseIndex and the maximum event length; noise windows
        // never start before it.
        int startPoint;
        if(this.afterPulseIndex < maxPossibleEventPropagationPoints) {
            startPoint = maxPossibleEventPropagationPoints;
        }else {
            startPoint = afterPulseIndex;
        }


        DEBUGPRINT("NONREF rough test: lsaLineDatapoints %d, minPossibleEventPropagationPoints %d, maxPossibleEventPropagationPoints %d \n",lsaLineDatapoints,minPossibleEventPropagationPoints,maxPossibleEventPropagationPoints);
        DEBUGPRINT("afterPulseIndex=%d,justPulseIndex=%d,startIndex=%d\n",afterPulseIndex,this.justPulseIndex,startPoint);
        int lsaLineCheckCriteria = lsaLineDatapoints;
        int maxTotalNoisePeriod = 0;

        // Only the gaps between neighbouring events are scanned. With fewer than two events the
        // result holds just the copied input events.
        for(int i = 1; i < events.numberOfKeyEvents; ++i) {
            int leftLimit = events.events[i - 1].eventEndDataIndex;
            int rightLimit = events.events[i].eventBeginDataIndex - 1;
            // The noise window is never longer than twice the maximum event length.
            int minCalculableNoiseInterval = Math.min(2 * maxPossibleEventPropagationPoints, getCalculableNoisePeriodInterval(this, events, i));
            DEBUGPRINT("%d NONREF scanning in interval [%d, %d], minCalculabeNoiseInterval = %d...\n",i,leftLimit,rightLimit, minCalculableNoiseInterval);

            // Event state: a value of -1 means not set. All of it is cleared together when an
            // event is reset.
            int dataIndex = leftLimit; // current scanning position
            int lastEventEndIndex = dataIndex;
            int possibleEventStartIndex = -1;
            int nextPossibleDataIndex = -1;
            boolean isGain = false;
            boolean isLoss = false;
            float prevDeviationFactor = 0.0f;
            float possibleEventDeviationFactor = 0.0f;
            float minimalEventNoiseThreshold = 0.0f;
            int possibleEventEndIndex = -1;
            int possibleEventDeadZoneEndIndex = -1;
            int storedDataIndex = -1;

            while(rightLimit > dataIndex) {
                int lsaLineCheckCriteriaLocal = lsaLineCheckCriteria;
                // Within the check length after the previous event's end, and past the afterpulse,
                // the line is shortened to the distance from that end. It is never shorter than
                // the narrowest pulse width. For example, a length of 20, a distance of 5 and a
                // pulse width of 8 give 8.
                boolean isNearPulse = dataIndex - leftLimit < lsaLineCheckCriteriaLocal;
                if (isNearPulse && leftLimit > this.afterPulseIndex) {
                    lsaLineCheckCriteriaLocal = Math.max(minPulseWidthDataPoints0, dataIndex - leftLimit);
                }

                int lsaLineCheckCriteria2 = lsaLineDatapoints > lsaLineCheckCriteriaLocal ? lsaLineCheckCriteriaLocal : lsaLineDatapoints;
                int offsetFactor = 0;
                if(possibleEventStartIndex >= 0) {
                    // Once an event is open, deviation is measured from half a check window past
                    // the line end. For example, a window of 10 gives an offset of 5.
                    offsetFactor = lsaLineCheckCriteria2 * 50/100;
                }
                int lineEndIndex = dataIndex + lsaLineCheckCriteriaLocal;
                int checkEndIndex = lineEndIndex + lsaLineCheckCriteria2;
                // Scanning of this gap stops once the fitted line would reach the next event.
                if (rightLimit <= lineEndIndex) {
                    DEBUGPRINT("RIGHT LIMIT OF %d REACHED BY i2(%d)!\n",rightLimit, lineEndIndex);
                    break;
                }

                LSALineParameters line = getLSALine(dataIndex, lineEndIndex);

                // While searching for a start, deviations within ±0.025 count as flat. Once an
                // event is open, any nonzero deviation counts.
                float absDeviationFactorThreshold = 0.025f;
                if(possibleEventStartIndex >= 0)
                {
                    absDeviationFactorThreshold = 0.f;
                }

                float deviationFactor = getDeviationFactor(line, lineEndIndex + offsetFactor, checkEndIndex);
                DEBUGPRINT(lineEndIndex == -1,"[%d - %d, %d], LSA Line: y = %fx+%f, deviationFactor=%f, absDeviationFactorThreshold=%f\n",dataIndex,lineEndIndex,checkEndIndex,line.getA(),line.getB(),deviationFactor,absDeviationFactorThreshold);

                boolean resetPossibleEvent;
                checkBlock:
                {
                    if (!(absDeviationFactorThreshold < deviationFactor) && !(-absDeviationFactorThreshold > deviationFactor)) {
                        // deviation is inside the threshold: look for the end of the possible event
                        if (0.0f != prevDeviationFactor && possibleEventStartIndex >= 0 && possibleEventEndIndex < 0 && 0.0f == deviationFactor) {
                            int propagationToNonMeetCondition = lineEndIndex - possibleEventStartIndex;
                            int tmpMinCriteriaLocal = Math.min(lsaLineCheckCriteriaLocal, tmpMinCriteria);
                            DEBUGPRINT(lineEndIndex == -1,"[%d, %d] propagationToNonMeetCondition(%d)?(%d)tmpMinCriteria\n",possibleEventStartIndex,lineEndIndex,propagationToNonMeetCondition,tmpMinCriteriaLocal);
                            // If the event is shorter than the minimum criterion it is reset, and
                            // the end search below does not run.
                            if (propagationToNonMeetCondition < tmpMinCriteriaLocal) {
                                DEBUGPRINT(lineEndIndex == -1,"[%d, %d] too short propagationToNonMeetCondition(%d)<(%d)tmpMinCriteria\n",possibleEventStartIndex,lineEndIndex,propagationToNonMeetCondition,tmpMinCriteriaLocal);
                                resetPossibleEvent = true;
                            } else {
                                resetPossibleEvent = false;
                            }
                            // The end-fitting line length is the event length so far, raised to at
                            // least minPossibleEventPropagationPoints and capped at
                            // lsaLineDatapoints. For example, with a minimum of 6 and a cap of 20,
                            // a length of 4 becomes 6 and 30 becomes 20.
                            int endLineLength = Math.min(Math.max(minPossibleEventPropagationPoints, propagationToNonMeetCondition), lsaLineDatapoints);
                            for (int endSearchIndex = possibleEventStartIndex; !resetPossibleEvent && rightLimit > endSearchIndex; endSearchIndex++) {
                                possibleEventEndIndex = endSearchIndex + endLineLength;
                                int endCheckIndex = possibleEventEndIndex + endLineLength;
                                float endDeviationFactor = getDeviationFactor(getLSALine(endSearchIndex, possibleEventEndIndex), possibleEventEndIndex, endCheckIndex);
                                DEBUGPRINT(lineEndIndex == -1,"[%d,%d,%d] finding event end... tmpdevfactor=%f\n",endSearchIndex,possibleEventEndIndex,endCheckIndex,endDeviationFactor);
                                int endPropagation = possibleEventEndIndex - possibleEventStartIndex;
                                if (endPropagation > maxPossibleEventPropagationPoints) {
                                    DEBUGPRINT(lineEndIndex == -1,"[%d,%d,%d] find end of event reset possible event at point %d due to long propagation %d, max(%d)\n",endSearchIndex,possibleEventEndIndex,endCheckIndex,possibleEventStartIndex,endPropagation,maxPossibleEventPropagationPoints);
                                    possibleEventEndIndex = lineEndIndex;
                                    resetPossibleEvent = true;
                                    break checkBlock;
                                }
                                // The end is reached once the deviation has the event's own sign:
                                // positive for a gain, negative for a loss.
                                if (isGain && 0.0f < endDeviationFactor || isLoss && 0.0f > endDeviationFactor) {
                                    // move the event end to the deviation extremum
                                    int extremumEndIndex = possibleEventEndIndex;
                                    boolean isAttenuationValid = false;
                                    int nextSearchIndex = endSearchIndex + 1;
                                    // The end is followed forward while the deviation keeps
                                    // growing in the same direction. Until the attenuation test
                                    // has passed once, the end keeps moving whatever the deviation
                                    // does.
                                    while (rightLimit > nextSearchIndex) {
                                        int nextEndIndex = nextSearchIndex + endLineLength;
                                        int nextCheckIndex = nextEndIndex + endLineLength;
                                        if (!isAttenuationValid) {
                                            float attenuation = (float) getLSAAttenuationCoefficient(nextSearchIndex, nextEndIndex);
                                            // For a gain the attenuation must be positive; for a
                                            // loss it must be below 2.0.
                                            if (isGain ? 0.0f < attenuation : isLoss && 2.0f > attenuation) {
                                                isAttenuationValid = true;
                                            }
                                            if (!isAttenuationValid) {
                                                DEBUGPRINT(lineEndIndex == -1,"bad att coeff[%d, %d]=%f\n",nextSearchIndex,nextEndIndex,attenuation);
                                            }
                                        }
                                        float nextDeviationFactor = getDeviationFactor(getLSALine(nextSearchIndex, nextEndIndex), nextEndIndex, nextCheckIndex);
                                        if (isAttenuationValid
                                                && !(0.0f < endDeviationFactor && endDeviationFactor <= nextDeviationFactor)
                                                && !(0.0f > endDeviationFactor && endDeviationFactor >= nextDeviationFactor)) {
                                            break;
                                        }
                                        endSearchIndex = nextSearchIndex;
                                        endCheckIndex = nextCheckIndex;
                                        extremumEndIndex = nextEndIndex;
                                        nextSearchIndex++;
                                        endDeviationFactor = nextDeviationFactor;
                                    }
                                    if (possibleEventEndIndex != extremumEndIndex) {
                                        DEBUGPRINT(lineEndIndex == -1,"Event end tuned to extremum: [%d, %d, %d], tmp_dataIndex=%d, extremum_deviationFactor=%f\n",endSearchIndex,extremumEndIndex,endCheckIndex,endSearchIndex,endDeviationFactor);
                                        possibleEventEndIndex = extremumEndIndex;
                                    }
                                    // For a loss, the end first steps left over samples at least
                                    // as high as the end sample, never reaching lineEndIndex. It
                                    // then moves to the highest sample after the start.
                                    if (isLoss) {
                                        float endValue = dataPts.scaledData[possibleEventEndIndex];
                                        int leftIndex = possibleEventEndIndex - 1;
                                        while (lineEndIndex < leftIndex && dataPts.scaledData[leftIndex] >= endValue) {
                                            leftIndex--;
                                            possibleEventEndIndex--;
                                        }
                                        DEBUGPRINT(lineEndIndex == -1,"After go to left j2 is: %d, i2 is %d\n",possibleEventEndIndex,lineEndIndex);
                                        int highestIndex = possibleEventEndIndex;
                                        for (int k = possibleEventEndIndex; possibleEventStartIndex < k; k--) {
                                            if (dataPts.scaledData[k] > dataPts.scaledData[highestIndex]) {
                                                highestIndex = k;
                                            }
                                        }
                                        if (highestIndex != possibleEventEndIndex) {
                                            DEBUGPRINT(lineEndIndex == -1,"max_j2 tuned: from %d to %d\n",possibleEventEndIndex,highestIndex);
                                            possibleEventEndIndex = highestIndex;
                                        }
                                    }
                                    // The earliest end found is kept as the point to rewind to
                                    // when the event is later reset.
                                    if (-1 == nextPossibleDataIndex || nextPossibleDataIndex > possibleEventEndIndex) {
                                        nextPossibleDataIndex = possibleEventEndIndex;
                                    }
                                    DEBUGPRINT(lineEndIndex == -1,"nextPossibleDataIndex = %d\n",nextPossibleDataIndex);
                                    // Setting the dead-zone end is what lets the acceptance block
                                    // below run for this event.
                                    possibleEventDeadZoneEndIndex = possibleEventEndIndex;
                                    break checkBlock;
                                }
                            }
                            // The search ran out without finding an end, or was skipped, so the
                            // end falls back to the current line end.
                            possibleEventEndIndex = lineEndIndex;
                        } else {
                            resetPossibleEvent = false;
                        }
                    } else {
                        if(possibleEventStartIndex<0) {
                            // search local extremum
                            int extremum_dataIndex = dataIndex;
                            int extremum_lineEndIndex = lineEndIndex;
                            int extremum_checkEndIndex = checkEndIndex;
                            float extremum_deviationFactor = deviationFactor;
                            // The line is slid forward while its deviation keeps growing with the
                            // same sign; ties also move it. The slide stops once more than the
                            // narrowest pulse width has been passed without growth.
                            for (int searchIndex = dataIndex + 1; rightLimit > searchIndex; searchIndex++) {
                                int tmp_lineEndIndex = searchIndex + lsaLineCheckCriteriaLocal;
                                int tmp_checkEndIndex = tmp_lineEndIndex + lsaLineCheckCriteria2;
                                int tmp_pointsProcessed = tmp_lineEndIndex - lineEndIndex;
                                float tmp_deviationFactor = getDeviationFactor(getLSALine(searchIndex, tmp_lineEndIndex),tmp_lineEndIndex+ offsetFactor,tmp_checkEndIndex);
                                if((0.f < extremum_deviationFactor && tmp_deviationFactor >= extremum_deviationFactor) ||
                                        (0.f > extremum_deviationFactor && tmp_deviationFactor <= extremum_deviationFactor)
                                        )
                                {
                                    extremum_dataIndex = searchIndex;
                                    extremum_deviationFactor = tmp_deviationFactor;
                                    extremum_lineEndIndex = tmp_lineEndIndex;
                                    extremum_checkEndIndex = tmp_checkEndIndex;
                                }
                                else if(tmp_pointsProcessed >  minPulseWidthDataPoints0)
                                {
                                    DEBUGPRINT(lineEndIndex == -1,"tmp_datapoinmtsProcessed=%d !\n",tmp_pointsProcessed);
                                    break;
                                }
                            }

                            int eventLineStartIndex;
                            if (lineEndIndex != extremum_lineEndIndex)
                            {
                                DEBUGPRINT(extremum_lineEndIndex == -1,"Tuned to extremum: [%d, %d, %d], dataIndex=%d, deviationFactor=%f\n",extremum_dataIndex,extremum_lineEndIndex,extremum_checkEndIndex,extremum_dataIndex,extremum_deviationFactor);
                                eventLineStartIndex = extremum_dataIndex;
                                lineEndIndex = extremum_lineEndIndex;
                                checkEndIndex = extremum_checkEndIndex;
                                dataIndex = extremum_dataIndex;
                            } else {
                                eventLineStartIndex = dataIndex;
                                extremum_deviationFactor = deviationFactor;
                            }
// end of condition to find local extremum
                            boolean continueCheckMaster = true;

                            // Close to the previous event, a line is fitted just after the line
                            // end and its deviation is taken on the points just before it. The
                            // candidate is kept only when that deviation has the opposite sign of
                            // the extremum deviation.
                            if (isNearPulse) {
                                int nearLeft = Math.min(lineEndIndex + minPulseWidthDataPoints0, rightLimit);
                                int nearRight = Math.max(lineEndIndex - minPulseWidthDataPoints0, leftLimit);
                                float nearDeviationFactor = getDeviationFactor(getLSALine(lineEndIndex, nearLeft), nearRight, lineEndIndex);
                                continueCheckMaster = (0.f < extremum_deviationFactor && 0.f > nearDeviationFactor) || (0.f > extremum_deviationFactor && 0.f < nearDeviationFactor);
                            }

                            if(continueCheckMaster)
                            {
                                // The noise reference window ends at the line end and starts
                                // minCalculableNoiseInterval points earlier. Its start is raised
                                // to at least startPoint and lastEventEndIndex, then lowered to at
                                // most eventLineStartIndex. For example, a line end of 500, an
                                // interval of 40, startPoint 30, last event end 480 and line start
                                // 470 give [470, 500].
                                int deadZoneLeft = Math.max(lineEndIndex - minCalculableNoiseInterval, startPoint);
                                if (deadZoneLeft < lastEventEndIndex)
                                    deadZoneLeft = lastEventEndIndex;
                                if (deadZoneLeft > eventLineStartIndex)
                                    deadZoneLeft = eventLineStartIndex;
                                int deadZoneRight = lineEndIndex;
                                if(rightLimit<=lineEndIndex)
                                {
                                    deadZoneRight = rightLimit - 1;
                                }
                                // If the clamps above leave the window empty or inverted, it is
                                // widened to exactly one step so that a line can still be fitted
                                // over it.
                                if(deadZoneLeft >= deadZoneRight) {
                                    deadZoneLeft = deadZoneRight - 1;
                                }
                                LSALineParameters lineDeadZone = getLSALine(deadZoneLeft, deadZoneRight);
                                float[] deadZoneDeviations  = calcMinAverMaxDeviation(lineDeadZone, deadZoneLeft, deadZoneRight);
                                float maximalEventNoiseThreshold = deadZoneDeviations[2];
                                float averageEventNoiseThreshold = deadZoneDeviations[1];
                                minimalEventNoiseThreshold = deadZoneDeviations[0];

                                // The line fitted over the noise window is also measured after the
                                // line end, to compare spread during the candidate with spread
                                // before it.
                                float[] duringEventDeviations = calcMinAverMaxDeviation(lineDeadZone, lineEndIndex, checkEndIndex);
                                float maximalDuringEventNoiseThreshold = duringEventDeviations[2];
                                float averageDuringEventNoiseThreshold = duringEventDeviations[1];
                                float minimalDuringEventNoiseThreshold = duringEventDeviations[0];

                                DEBUGPRINT(lineEndIndex == -1, "[%d - %d], DEVIATIONS: min(%f), aver(%f), max(%f)\n", deadZoneLeft, lineEndIndex, minimalEventNoiseThreshold, averageEventNoiseThreshold, maximalEventNoiseThreshold);


                                Noise noise = new Noise();

                                noise.recalcNoiseValues(deadZoneLeft, deadZoneRight);

                                DEBUGPRINT(lineEndIndex == -1,"[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f, averDeltaSample=%f\n",noise.m_left,noise.m_right,noise.maxNoisePeriod,noise.minNoisePeriod,noise.averNoisePeriod,noise.minNoiseAmpl,noise.averNoiseAmpl,noise.maxNoiseAmpl,noise.averData,noise.averDeltaSample);


                                if (maxTotalNoisePeriod < noise.maxNoisePeriod) {
                                    DEBUGPRINT("Correcting maxTotalNoisePeriod from %d to %d of interval [%d, %d]\n",maxTotalNoisePeriod,noise.maxNoisePeriod,noise.m_left,noise.m_right);
                                    maxTotalNoisePeriod = noise.maxNoisePeriod;
                                }

                                // the noise period is longer than the check line: widen the line and rescan
                                if (0.1 <  noise.maxNoiseAmpl && lsaLineCheckCriteria < noise.maxNoisePeriod)
                                {
                                    int recalcedCheckCriteria = noise.maxNoisePeriod * 200/100;
                                    DEBUGPRINT("!!! WARNING: [%d] !!! lsaLineDatapoints %d < %d minLSALineCheckCriteria ! recalced(%d) !!!\n",lineEndIndex,lsaLineCheckCriteria,noise.maxNoisePeriod,recalcedCheckCriteria);
                                    dataIndex = Math.max(leftLimit, lineEndIndex - recalcedCheckCriteria);
                                    lsaLineCheckCriteria = recalcedCheckCriteria;
                                    continue;
                                }

                                // A candidate counts as an event only if both the maximum and the
                                // average spread after the line end are at least 1.3 times those
                                // in the noise window.
                                if((maximalEventNoiseThreshold * 1.3 <= maximalDuringEventNoiseThreshold) && (averageEventNoiseThreshold *1.3 <= averageDuringEventNoiseThreshold))
                                {
                                    // From 5% into the check window up to its end, the line fitted
                                    // through the whole span must stay beyond the pre-event line
                                    // by more than the minimal noise spread, in the direction of
                                    // the deviation. For example, a line end of 100 and a check
                                    // end of 120 start the test at 101.
                                    LSALineParameters tmp_lsaline = getLSALine(eventLineStartIndex, checkEndIndex);
                                    boolean lsaCheckFailed = false;
                                    for(int checkIndex =  lineEndIndex + 5 * (checkEndIndex-lineEndIndex)/100; !(lsaCheckFailed) && (checkEndIndex >= checkIndex ) ; ++checkIndex)
                                    {
                                        float lineDelay = tmp_lsaline.getY(checkIndex) - line.getY(checkIndex);
                                        if( (0.f < extremum_deviationFactor && lineDelay <= minimalEventNoiseThreshold) || (0.f > extremum_deviationFactor && lineDelay >= -minimalEventNoiseThreshold))
                                        {
                                            DEBUGPRINT(lineEndIndex == -1,"[%d] LSA check failed at %d (deviationFactor(%f) (%f)dY), minimalEventNoiseThreshold(%f)...\n",lineEndIndex,checkIndex,extremum_deviationFactor,lineDelay,minimalEventNoiseThreshold);
                                            lsaCheckFailed = true;
                                        }
                                    }

                                    boolean eventTrendCheckFailed = false;
                                    if (!lsaCheckFailed) {
                                        // The step is a tenth of the minimum event length, but at
                                        // least 1. For example, a minimum of 30 gives step 3 and
                                        // tests ends 103, 106, … below 127 for a line end of 100.
                                        int step = Math.max(1, minPossibleEventPropagationPoints/10);
                                        int trendEndIndex = lineEndIndex + step;
                                        float trendStart = getLSALine(lineEndIndex, trendEndIndex).getA();
                                        int eventTrendCheckLimit = lineEndIndex + minPossibleEventPropagationPoints - step;

                                        while (!eventTrendCheckFailed && eventTrendCheckLimit > trendEndIndex) {
                                            float trendCurrent = getLSALine(lineEndIndex, trendEndIndex).getA();
                                            // The trend fails only when both the least-squares
                                            // slope and the two-point slope have turned against
                                            // the first slope.
                                            if (trendCurrent < 0.0F && trendStart > 0.0F || trendCurrent > 0.0F && trendStart < 0.0F) {
                                                float trend2P = get2PLine(lineEndIndex, trendEndIndex).getA();
                                                if (trendStart < 0.0F && trend2P > 0.0F || trendStart > 0.0F && trend2P < 0.0F) {
                                                    eventTrendCheckFailed = true;
                                                    DEBUGPRINT(lineEndIndex == -1,"[%d-%d] event trend check failed!\n",lineEndIndex, trendEndIndex);
                                                    break;
                                                }
                                            }

                                            trendEndIndex += step;
                                        }
                                    }

                                    if (!lsaCheckFailed && !eventTrendCheckFailed) {
                                        DEBUGPRINT(lineEndIndex == -1,"Event? at point %d deviation factor %f i1,i2,i3[%d,%d,%d], storedDataIndex=%d\n", lineEndIndex,extremum_deviationFactor,eventLineStartIndex,lineEndIndex,checkEndIndex,dataIndex);
                                        // A negative deviation marks a gain. The start is taken at
                                        // the steepest drop before the data begins to rise,
                                        // looking at most the widest pulse width ahead.
                                        if (0.f > extremum_deviationFactor) {
                                            int deltaSearchEnd = Math.min(lineEndIndex + maxPulseWidthDataPoints0, rightLimit - 1);
                                            // search for the minimal data delta before the slope changes its sign
                                            int deltaIndex = lineEndIndex + 1;
                                            float minDelta = dataPts.scaledData[deltaIndex] - dataPts.scaledData[lineEndIndex];
                                            int minDeltaIndex = lineEndIndex;

                                            while (deltaIndex < deltaSearchEnd) {
                                                int nextDeltaIndex = deltaIndex + 1;
                                                float delta = dataPts.scaledData[nextDeltaIndex] - dataPts.scaledData[deltaIndex];
                                                DEBUGPRINT(lineEndIndex == -1,"minDelta=%f, tmpDelta[%d-%d]=%f\n",minDelta,nextDeltaIndex,deltaIndex,delta);

                                                if (delta > 0.0F) {
                                                    break;
                                                }

                                                if (delta < minDelta) {
                                                    minDeltaIndex = deltaIndex;
                                                    minDelta = delta;
                                                }
                                                deltaIndex = nextDeltaIndex;
                                            }

                                            if (lineEndIndex != minDeltaIndex) {
                                                DEBUGPRINT(lineEndIndex == -1,"possibleEventStartIndex moved to minDelta at %d.\n",minDeltaIndex);
                                            }

                                            // The start is then moved back, by at most the
                                            // narrowest pulse width and never before the line
                                            // start, to the highest sample.
                                            int walkBackLimit = Math.max(eventLineStartIndex, minDeltaIndex - minPulseWidthDataPoints0);
                                            possibleEventStartIndex = minDeltaIndex;
                                            for (int k = minDeltaIndex; k > walkBackLimit; k--) {
                                                if (dataPts.scaledData[possibleEventStartIndex] < dataPts.scaledData[k]) {
                                                    possibleEventStartIndex = k;
                                                }
                                            }

                                            isGain = true;
                                            isLoss = false;
                                        } else if (0.f < extremum_deviationFactor) {
                                            int deltaSearchEnd = Math.min(lineEndIndex + maxPulseWidthDataPoints0, rightLimit - 1);
                                            // search for the maximal data delta before the slope changes its sign
                                            int deltaIndex = lineEndIndex + 1;
                                            float maxDelta = dataPts.scaledData[deltaIndex] - dataPts.scaledData[lineEndIndex];

                                            possibleEventStartIndex = lineEndIndex;
                                            while (deltaIndex < deltaSearchEnd) {
                                                int nextDeltaIndex = deltaIndex + 1;
                                                float delta = dataPts.scaledData[nextDeltaIndex] - dataPts.scaledData[deltaIndex];
                                                DEBUGPRINT(lineEndIndex == -1,"maxDelta=%f, tmpDelta[%d-%d]=%f\n",maxDelta,nextDeltaIndex,deltaIndex,delta);

                                                if (delta <= 0.0F) {
                                                    break;
                                                }

                                                if (delta > maxDelta) {
                                                    possibleEventStartIndex = deltaIndex;
                                                    maxDelta = delta;
                                                }
                                                deltaIndex = nextDeltaIndex;
                                            }

                                            if (lineEndIndex != possibleEventStartIndex) {
                                                DEBUGPRINT(lineEndIndex == -1,"possibleEventStartIndex moved to maxDelta at %d.\n",possibleEventStartIndex);
                                            }
                                            LSALineParameters lineBeforeEvent = getLSALine(eventLineStartIndex, possibleEventStartIndex);

                                            int walkBackLimit = Math.max(eventLineStartIndex, possibleEventStartIndex - minPulseWidthDataPoints0);
                                            int walkIndex = possibleEventStartIndex;

                                            // Walking back from the start, samples on or above the
                                            // pre-event line are skipped. From the first sample
                                            // below it, the lowest sample becomes the start, until
                                            // a sample rises above the line. If no sample below
                                            // the line is found, the start stays unchanged.
                                            while (walkIndex > walkBackLimit && !(dataPts.scaledData[walkIndex] < lineBeforeEvent.getY(walkIndex))) {
                                                --walkIndex;
                                            }
                                            if (walkIndex <= walkBackLimit) {
                                                walkIndex = -1;
                                            }
                                            while (walkIndex > walkBackLimit) {
                                                if (dataPts.scaledData[possibleEventStartIndex] > dataPts.scaledData[walkIndex]) {
                                                    possibleEventStartIndex = walkIndex;
                                                }
                                                if (dataPts.scaledData[walkIndex] > lineBeforeEvent.getY(walkIndex)) {
                                                    break;
                                                }
                                                --walkIndex;
                                            }

                                            if (lineEndIndex != possibleEventStartIndex )
                                            {
                                                DEBUGPRINT(lineEndIndex == -1,"possibleEventStartIndex finally moved to  %d.\n",possibleEventStartIndex);
                                            }

                                            isGain = false;
                                            isLoss = true;
                                        }else
                                        {
                                            // A deviation of exactly zero opens an event with
                                            // neither gain nor loss set.
                                            possibleEventStartIndex = lineEndIndex;
                                        }

                                        String eventType = "unknown";
                                        if (isLoss) {
                                            eventType = "loss";
                                        } else if (isGain) {
                                            eventType = "gain";
                                        }
                                        if (lineEndIndex != possibleEventStartIndex) {
                                            DEBUGPRINT(lineEndIndex == -1,"'%s' possibleEventStartIndex tuned to %d.\n",eventType,possibleEventStartIndex);
                                        } else  {
                                            DEBUGPRINT(lineEndIndex == -1,"'%s' possibleEventStartIndex not tuned.\n",eventType);
                                        }

                                        possibleEventDeviationFactor = extremum_deviationFactor;
                                        // The stored scan position is the rewind point, plus one,
                                        // used if this event is later reset.
                                        storedDataIndex = dataIndex;
                                    }

                                }else
                                {
                                    DEBUGPRINT(lineEndIndex == -1,"just noise at %d, maximalEventNoiseThreshold = %f, maximalDuringEventNoiseThreshold = %f, averageEventNoiseThreshold = %f, averageDuringEventNoiseThreshold = %f, minimalEventNoiseThreshold = %f, minimalDuringEventNoiseThreshold = %f, skipping...\n",
                                            lineEndIndex, maximalEventNoiseThreshold,maximalDuringEventNoiseThreshold,averageEventNoiseThreshold,averageDuringEventNoiseThreshold,minimalEventNoiseThreshold,minimalDuringEventNoiseThreshold);
                                }
                            }else
                            {
                                DEBUGPRINT(lineEndIndex == -1,"[%d] FAILED BACK HOBOT!\n",lineEndIndex);
                            }
                            deviationFactor = extremum_deviationFactor;
                            resetPossibleEvent = false;
                        } else {
                            int propagation = lineEndIndex - possibleEventStartIndex;
                            // A sign flip against the event's deviation closes the event, unless
                            // it comes sooner than the minimum event length, in which case the
                            // event is dropped.
                            if( (0.f < possibleEventDeviationFactor && 0.f > deviationFactor) || (0.f > possibleEventDeviationFactor && 0.f < deviationFactor))
                            {
                                if(minPossibleEventPropagationPoints > propagation)
                                {
                                    DEBUGPRINT(lineEndIndex == -1,"[%d] FAST SIGN CHANGED! %f to %f !!! \n",lineEndIndex,possibleEventDeviationFactor,deviationFactor);
                                    resetPossibleEvent = true;
                                }else
                                {
                                    DEBUGPRINT(lineEndIndex == -1,"[%d] Possible Event END Found! \n",lineEndIndex);
                                    possibleEventEndIndex  = lineEndIndex;
                                    possibleEventDeadZoneEndIndex  = possibleEventEndIndex;
                                    resetPossibleEvent = false;
                                }
                            } else {
                                resetPossibleEvent = false;
                            }
                            // An event that is still short and whose deviation is below the
                            // minimal noise spread is dropped.
                            if(propagation < tmpMinCriteria && (Math.abs(deviationFactor) < minimalEventNoiseThreshold))
                            {
                                DEBUGPRINT(lineEndIndex == -1,"[%d] low deviationFactor %f detected (noise threshold is %f )!!! \n",lineEndIndex,deviationFactor,minimalEventNoiseThreshold);
                                resetPossibleEvent = true;
                            }
                            if(propagation > maxPossibleEventPropagationPoints)
                            {
                                DEBUGPRINT(lineEndIndex == -1,"reset possible event at point %d due to long propagation %d, max(%d)\n",possibleEventStartIndex,propagation,maxPossibleEventPropagationPoints);
                                resetPossibleEvent = true;
                            }
                        }

                        // the event end moves here only when the deviation factor changes its sign
                        int prev_possibleEventEndIndex = possibleEventEndIndex;
                        possibleEventEndIndex = lineEndIndex;
                        if (resetPossibleEvent || !((0.f < prevDeviationFactor && 0.f > deviationFactor) || (0.f > prevDeviationFactor && 0.f < deviationFactor))) {
                            possibleEventEndIndex = prev_possibleEventEndIndex;
                        }
                    }
                }

                // When the scan reaches the last point of the gap with an event still open and no
                // dead-zone end, the dead-zone end is taken from the check window and capped at
                // rightLimit.
                if (!resetPossibleEvent && possibleEventStartIndex >= 0 && dataIndex == rightLimit - 1 && possibleEventDeadZoneEndIndex < 0) {
                    possibleEventDeadZoneEndIndex = checkEndIndex - 1;
                    if (rightLimit < possibleEventDeadZoneEndIndex) {
                        possibleEventDeadZoneEndIndex = rightLimit;
                    }

                    if (possibleEventEndIndex < 0) {
                        possibleEventEndIndex = possibleEventDeadZoneEndIndex;
                    }
                    DEBUGPRINT("close to next reflection possibleEventDeadZoneEndIndex added = %d\n",possibleEventDeadZoneEndIndex);

                }


                // The candidate is accepted only if it is not reset and its start lies before its
                // dead-zone end. Its length must be within the minimum and maximum event lengths.
                if (!resetPossibleEvent && possibleEventStartIndex >= 0 && possibleEventStartIndex < possibleEventDeadZoneEndIndex) {
                    int tmpPropagation = possibleEventEndIndex - possibleEventStartIndex;
                    if(tmpPropagation < minPossibleEventPropagationPoints)
                    {
                        DEBUGPRINT(lineEndIndex == -1,"[%d, %d] too short event detected tmpPropagation(%d)<(%d)minPossibleEventPropagationPoints\n",possibleEventStartIndex,possibleEventEndIndex,tmpPropagation,minPossibleEventPropagationPoints);
                        resetPossibleEvent = true;
                    }else
                    if(tmpPropagation > maxPossibleEventPropagationPoints)
                    {
                        DEBUGPRINT(lineEndIndex == -1,"[%d, %d] too long event detected tmpPropagation(%d)>(%d)maxPossibleEventPropagationPoints\n",possibleEventStartIndex,possibleEventEndIndex,tmpPropagation,maxPossibleEventPropagationPoints);
                        resetPossibleEvent = true;
                    }
                    if(!resetPossibleEvent) {
                        // The stored event width is clamped in order: first raised to at least the
                        // narrowest pulse width, then capped at maxPossibleEventPropagationPoints,
                        // then capped at afterPulseIndex. The last cap wins, so the result can end
                        // up below the pulse width. For example, 4 with pulse width 8, max 15 and
                        // afterPulseIndex 6 becomes 8, then 8, then 6.
                        int eventPropagation = possibleEventDeadZoneEndIndex - possibleEventStartIndex;
                        if(eventPropagation < minPulseWidthDataPoints0)
                        {
                            DEBUGPRINT(lineEndIndex == -1, "1. correcting eventPropagation from %d to %d\n",eventPropagation,minPulseWidthDataPoints0);
                            eventPropagation = minPulseWidthDataPoints0;
                        }
                        if(maxPossibleEventPropagationPoints < eventPropagation)
                        {
                            DEBUGPRINT(lineEndIndex == -1, "2. correcting eventPropagation from %d to %d\n",eventPropagation,maxPossibleEventPropagationPoints);
                            eventPropagation = maxPossibleEventPropagationPoints;
                        }
                        if(afterPulseIndex < eventPropagation)
                        {
                            DEBUGPRINT(lineEndIndex == -1, "3. correcting eventPropagation from %d to %d\n",eventPropagation,afterPulseIndex);
                            eventPropagation = afterPulseIndex;
                        }

                        int eventEndIndex = eventPropagation + possibleEventStartIndex;

                        boolean isBadEventResolution = false;
                        // check for noise
                        float eventDelta = Math.abs(dataPts.scaledData[eventEndIndex] - dataPts.scaledData[possibleEventStartIndex]);
                        float maxDeltaToEnd = 0.0f;
                        float maxDeltaFromStart = 0.0f;

                        for (int k = possibleEventStartIndex + 1; k <= eventEndIndex - 1; ++k) {
                            if (isGain) {
                                if (dataPts.scaledData[k] > dataPts.scaledData[possibleEventStartIndex]) {
                                    maxDeltaFromStart = Math.max(maxDeltaFromStart, dataPts.scaledData[k] - dataPts.scaledData[possibleEventStartIndex]);
                                }
                            } else if (isLoss) {
                                maxDeltaFromStart = Math.max(maxDeltaFromStart, Math.abs(dataPts.scaledData[k] - dataPts.scaledData[possibleEventStartIndex]));
                            }
                            maxDeltaToEnd = Math.max(maxDeltaToEnd, Math.abs(dataPts.scaledData[eventEndIndex] - dataPts.scaledData[k]));
                        }

                        String eventType = "uknown";
                        if (eventDelta < maxDeltaFromStart && eventDelta < maxDeltaToEnd) {
                            DEBUGPRINT("1. Check for noise failed for NONREF %s event from %d to %d !\n",isLoss ? "loss" : (isGain ? "gain" : "uknown"),possibleEventStartIndex,eventEndIndex);
                            isBadEventResolution = true;
                        }


                        // check 2: LSA and 2P lines are crossing inside of event
                        if(!isBadEventResolution)
                        {
                            LSALineParameters tmp_lsaline = getLSALine(possibleEventStartIndex,eventEndIndex);
                            LSALineParameters tmp_lineP2 = get2PLine(possibleEventStartIndex, eventEndIndex);
                            float lsaA = tmp_lsaline.getA();
                            float twoPointA = tmp_lineP2.getA();
                            // The event is rejected when the least-squares slope and the two-point
                            // slope over the event have opposite signs. A zero slope on either
                            // side does not reject it.
                            if((lsaA < 0.0F && twoPointA > 0.0F) || (lsaA > 0.0F && twoPointA < 0.0F)) {
                                DEBUGPRINT("2. Check LSA&2P cross failed for NONREF %s event from %d to %d !\n",isLoss ? "loss" : (isGain ? "gain" : "uknown"),possibleEventStartIndex,eventEndIndex);
                                isBadEventResolution = true;
                            }
                        }

                        if (!isBadEventResolution) {
                            RoughKeyEventsItem item = new RoughKeyEventsItem();
                            item.eventBeginDataIndex = possibleEventStartIndex;
                            item.eventEndDataIndex = eventEndIndex;
                            item.isEndOfFiber = false;
                            item.reflectance = 0.0f;
                            // The loss is the difference in scaled data between end and start;
                            // reflectance is zero for these events.
                            item.eventLoss = dataPts.scaledData[eventEndIndex] -  dataPts.scaledData[possibleEventStartIndex];
                            fragileEvents.insertEvent(item);
                            if (isLoss) {
                                eventType = "loss";
                            } else if (isGain) {
                                eventType = "gain";
                            }
                            DEBUGPRINT(lineEndIndex == -1,"inserted NONREF %s event from %d to %d, events number is %d\n",eventType,possibleEventStartIndex,eventEndIndex,fragileEvents.numberOfKeyEvents);
                            // Scanning resumes at the earlier of the stored end and the found end.
                            // The stored end also bounds the next noise window.
                            if(possibleEventEndIndex >= 0)
                            {
                                dataIndex = Math.min(item.eventEndDataIndex,possibleEventEndIndex);
                            }else
                            {
                                dataIndex = item.eventEndDataIndex;
                            }
                            lastEventEndIndex = item.eventEndDataIndex;
                            storedDataIndex = -1;
                        } else {
                            // On rejection the rewind targets are only lowered, and only if
                            // already set, because -1 is never greater than a valid start.
                            if (possibleEventStartIndex < nextPossibleDataIndex) {
                                nextPossibleDataIndex = possibleEventStartIndex;
                            }
                            if (possibleEventStartIndex < storedDataIndex) {
                                storedDataIndex = possibleEventStartIndex;
                            }
                        }
                        // The event state is cleared whether the event was accepted or rejected.
                        resetPossibleEvent = true;
                    }
                }
                // On reset, scanning rewinds to the earliest found end if that is behind the
                // current position, otherwise to one past the stored start. It does not advance by
                // one first.
                if(resetPossibleEvent)
                {
                    if ((nextPossibleDataIndex >= 0) && (dataIndex > nextPossibleDataIndex)) {
                        // reset to the start of calculable area
                        DEBUGPRINT(lineEndIndex == -1, "restore dataIndex = %d from nextPossibleDataIndex = %d\n",dataIndex,nextPossibleDataIndex);
                        dataIndex = nextPossibleDataIndex;
                    }else if ((storedDataIndex >= 0) && (dataIndex > storedDataIndex)) {
                        // reset to the start of calculable area
                        DEBUGPRINT(lineEndIndex == -1, "restore dataIndex = %d from storedDataIndex = %d+1=%d\n",dataIndex,storedDataIndex,storedDataIndex+1);
                        dataIndex = storedDataIndex + 1;
                    }

                    possibleEventStartIndex = -1;
                    nextPossibleDataIndex = -1;
                    isGain = false;
                    isLoss = false;
                    prevDeviationFactor = 0.0f;
                    possibleEventDeviationFactor = 0.0f;
                    minimalEventNoiseThreshold = 0.0f;
                    possibleEventEndIndex = -1;
                    possibleEventDeadZoneEndIndex = -1;
                    storedDataIndex = -1;
                }else
                {
                    // The deviation is remembered for the sign-change tests on the next step.
                    ++dataIndex;
                    prevDeviationFactor = deviationFactor;
                }
                DEBUGPRINT(lineEndIndex == -1,"next dataIndex = %d\n",dataIndex);
            }
        }

        return fragileEvents;
    }

    /**
     * Copies every rough event into a new collection, then scans each gap between consecutive
     * rough events for non-reflective loss events (scaledData rising) and gain events (scaledData
     * falling), inserting each one that passes all checks. With fewer than two rough events no gap
     * is scanned and only the copy is returned.
     */
    private RoughKeyEvents findNonReflectEvents(RoughKeyEvents roughKeyEvents, float keyEventLossThresh) {

        long startTime = System.nanoTime();

        RoughKeyEventsItem spareEvent = new RoughKeyEventsItem();
        RoughKeyEvents nonReflectEvents = new RoughKeyEvents();

        for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; ++i)
            nonReflectEvents.insertEvent(roughKeyEvents.events[i]);

        // первоначальная оценка максимальной и минимальной ширин импульса,
        // которые мы можем пытаться найти
        int minPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
        int maxPulseWidthDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));


        if ( minPulseWidthDataPoints < 1)
            minPulseWidthDataPoints = 1;

        if ( maxPulseWidthDataPoints < 3)
            maxPulseWidthDataPoints = 3;

        DEBUGPRINT("minPulseWidthDataPoints0 = %d, maxPulseWidthDataPoints0 = %d\n", minPulseWidthDataPoints, maxPulseWidthDataPoints);


        final float attCoeff = getNominalAttKoeff_dBPerKm();

        float possibleLoss1Sample;

        // минимальное значение потерь, которое мы можем пытаться искать на наших
        // данных (по умолчанию 0.01 дБ)
        float keyEventLossThresh_dB = 0 != keyEventLossThresh ?
                keyEventLossThresh : 0.01f;
        // minLT
        float minLossThresh;

        // The distance between two adjacent points is taken once at positiveDistanceIndex and used
        // for every gap. minLossThresh below is half the requested threshold capped at 0.01: 0.05
        // gives 0.01, and 0, which defaults to 0.01, gives 0.005.
        float dDistance =(float) recalcDistance(positiveDistanceIndex, positiveDistanceIndex + 1);


        //минимально допустимое значение потерь для отсечки шумов
        minLossThresh = Math.min(keyEventLossThresh_dB / 2, 0.01f);
        //ожидаемое значение потерь между двумя соседними точками
        possibleLoss1Sample = attCoeff * dDistance * 1;
        // Example: attCoeff 0.2 and dDistance 0.0025 give an expected loss of 0.0005 per sample.
        DEBUGPRINT("possibleLoss1Sample = %f\n", possibleLoss1Sample);

        float possibleDeltaDBForCrackDetermination = calcPossibleDeltaDBForCrackDetermination();

        // проход по промежуткам между известными событиями
        for (int currKeyEventIndex = 1; currKeyEventIndex < roughKeyEvents.numberOfKeyEvents; ++currKeyEventIndex) {

            // предыдущее известное событие: его конец имеет индекс eventEndIndex
            // текущее событие: его начало имеет индекс eventBeginIndex.

            int eventEndIndex12;
            // The 12/23 indices are the fixed bounds of this gap. eventEndIndex1 moves to the end
            // of each inserted event, so later candidates do not reach back into it.
            // eventBeginIndex2 stays fixed and caps every window on the right.
            int eventBeginIndex23;
            int eventEndIndex1;
            int eventBeginIndex2;

            eventEndIndex12 = roughKeyEvents.events[currKeyEventIndex - 1].eventEndDataIndex;
            eventBeginIndex23 = roughKeyEvents.events[currKeyEventIndex].eventBeginDataIndex;

            // конец последнего учтенного события (сдвигается при вставке нового)
            eventEndIndex1 = roughKeyEvents.events[currKeyEventIndex - 1].eventEndDataIndex;
            eventBeginIndex2 = roughKeyEvents.events[currKeyEventIndex].eventBeginDataIndex;

            {
                final int MAX_STEP = 1;
                final int STEP = 3 * MAX_STEP;

                // Example: a minimum width of 4 gives a step of 12, capped at the maximum width,
                // and a margin of 2 points kept after the last event end.
                int MUL = minPulseWidthDataPoints / 2;

                if (MUL < 1)
                    MUL = 1;

                // Every path through the body advances currData by one point, a whole step, or to
                // the end of an inserted event.
                for (int currData = eventEndIndex12; currData < eventBeginIndex23; ) {

                    // не подходим к концу последнего события ближе, чем на MUL точек
                    if (currData < eventEndIndex1 + MUL)
                        currData = eventEndIndex1 + MUL;

                    int stepSize = STEP * minPulseWidthDataPoints;

                    if (stepSize > maxPulseWidthDataPoints)
                        stepSize = maxPulseWidthDataPoints;

                    // The step is cut so that currData + stepSize never passes the start of the
                    // next known event.
                    if (currData + stepSize > eventBeginIndex2)
                        stepSize = eventBeginIndex2 - currData;

                    final float possibleLoss = possibleLoss1Sample * stepSize;

                    // The first-sample change, the two-point change across the step and the fitted
                    // change across the step are tested together.
                    float tstBeforeLoss = dataPts.scaledData[currData + 1] - dataPts.scaledData[currData];
                    float tstLoss = dataPts.scaledData[currData + stepSize] - dataPts.scaledData[currData];

                    LSALineParameters lsaLine = getLSALine(currData, currData + stepSize);
                    float lossLSA = lsaLine.getY(currData + stepSize) - lsaLine.getY(currData);

                    // All three changes exactly zero means a flat stretch, so the whole step is
                    // skipped rather than one point.
                    if (tstBeforeLoss == 0 && tstLoss == 0 && lossLSA == 0) {
                        // ровный участок - пропускаем целый шаг
                        currData += stepSize;
                        continue;
                    }

                    boolean debugFlag = (currData == 8320);

                    DEBUGPRINT(debugFlag, "[%d] tstLoss=%f, possibleLoss = %f, minLT = %f\n", currData, tstLoss, possibleLoss, minLossThresh);

                    // Loss branch. The first sample must rise more than the expected fiber loss
                    // per sample. The step change and the fitted change must both exceed the
                    // expected loss over the step plus minLossThresh. Example: 0.0005 per sample,
                    // a step of 12 and a threshold of 0.005 give a bar of 0.011.
                    if (tstBeforeLoss > possibleLoss1Sample) {
                        // ЗАЧАТКИ события потери

                        if ((tstLoss > possibleLoss + minLossThresh) &&
                                (lossLSA > possibleLoss + minLossThresh)) {

                            DEBUGPRINT(debugFlag, "[%d-%d] loss? %f\n", currData, currData + stepSize, tstLoss);

                            // участок для оценки шумов перед предполагаемым событием:
                            // не дальше максимально возможной ширины импульса
                            // и не левее конца последнего события
                            int tmpIndex = Math.max(currData - maxPulseWidthDataPoints, eventEndIndex1);

                            // The noise window ends at currData and starts up to the maximum width
                            // earlier, but not before the last event end. If that leaves fewer
                            // than the minimum width of points, the start is bounded by
                            // positiveDistanceIndex instead. Example: currData 1000, last end 998,
                            // min 4, max 20 gives a window of 996 to 1000.
                            if (currData - tmpIndex < minPulseWidthDataPoints)
                                tmpIndex = Math.max(currData - minPulseWidthDataPoints, positiveDistanceIndex);

                            // конечная позиция = минимум из начальной позиции, увеличенной
                            // на максимально возможную ширину импульса, и позиции currData
                            int end = Math.min(currData, tmpIndex + maxPulseWidthDataPoints);

                            // The noise statistics of this window drive every threshold and period
                            // used below.
                            Noise roughNoiseValues = new Noise();
                            roughNoiseValues.recalcNoiseValues(tmpIndex, end);

                            DEBUGPRINT(debugFlag, "[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f, averDeltaSample=%f\n", tmpIndex, end,
                                    roughNoiseValues.maxNoisePeriod, roughNoiseValues.minNoisePeriod, roughNoiseValues.averNoisePeriod, roughNoiseValues.minNoiseAmpl, roughNoiseValues.averNoiseAmpl, roughNoiseValues.maxNoiseAmpl, roughNoiseValues.averData, roughNoiseValues.averDeltaSample);

                            int maxNoise = roughNoiseValues.maxNoisePeriod;

                            // Zero stays zero, which disables the run test at the end search.
                            // Otherwise the value is at least 3.
                            if (0 != maxNoise && maxNoise < 3)
                                maxNoise = 3;

                            boolean escape = false;

                            {

                                // max_i
                                int margin1 = Math.max(2, minPulseWidthDataPoints);
                                // The margin is at least 2, the minimum width and the maximum
                                // noise period, but never more than the step. Each point inside it
                                // must rise at least minNoiseAmpl above currData, or the start is
                                // treated as noise.
                                margin1 = Math.max(margin1, roughNoiseValues.maxNoisePeriod);
                                margin1 = Math.min(margin1, stepSize);

                                for (int i = currData + 1; i < currData + margin1; ++i)
                                    if ((dataPts.scaledData[i] - dataPts.scaledData[currData]) < roughNoiseValues.minNoiseAmpl) {

                                        DEBUGPRINT(debugFlag, "[%d - %d], 0. continue!: loss2p=%f\n", currData, i, (dataPts.scaledData[i] - dataPts.scaledData[currData]));
                                        escape = true;
                                        break;

                                    }
                            }


                            // A rejected candidate advances only one point, so the next start is
                            // tried.
                            if (escape) {
                                currData++;
                                continue;
                            }

                            int minPulseWidthDataPoints1 = minPulseWidthDataPoints;

                            // Both widths are widened to at least the average noise period.
                            if (minPulseWidthDataPoints1 < roughNoiseValues.averNoisePeriod)
                                minPulseWidthDataPoints1 = roughNoiseValues.averNoisePeriod;

                            int maxPulseWidthDataPoints1 = maxPulseWidthDataPoints;

                            if (maxPulseWidthDataPoints1 < roughNoiseValues.averNoisePeriod)
                                maxPulseWidthDataPoints1 = roughNoiseValues.averNoisePeriod;

                            DEBUGPRINT(debugFlag, "After noise correcting: minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n", minPulseWidthDataPoints1, maxPulseWidthDataPoints1);

                            int param;

                            // Short noise periods are scaled by 10, others are used as is, and the
                            // result is never below the minimum width. Example: a period of 4
                            // gives 40, 5 gives 5, and 3 with a minimum width of 8 gives 30.
                            if (roughNoiseValues.averNoisePeriod < 5)
                                param = 10;
                            else
                                param = 1;

                            int newResolution = roughNoiseValues.averNoisePeriod * param;

                            if (newResolution < minPulseWidthDataPoints)
                                newResolution = minPulseWidthDataPoints;

                            int tstIndex = currData - newResolution;

                            // The left reference window never starts before the last event end
                            // nor before positiveDistanceIndex. Example: currData 1000,
                            // resolution 30, last end 900 gives 970 to 1000.
                            tstIndex = Math.max(tstIndex, eventEndIndex1);

                            if (tstIndex < positiveDistanceIndex)
                                tstIndex = positiveDistanceIndex;

                            float leftAttKoeff = (float) getLSAAttenuationCoefficient(tstIndex, currData);

                            DEBUGPRINT(debugFlag, "leftAttCoeff[%d-%d]=%f, tstIndex = %d\n",
                                    tstIndex, currData, leftAttKoeff, newResolution);

                            int beginIndex = currData;
                            // The starting window never reaches past the next event begin.
                            int endIndex = Math.min(currData + newResolution, eventBeginIndex2);

                            final float possibleLossRes = possibleLoss1Sample * (endIndex - beginIndex);

                            float minDelta = dataPts.scaledData[endIndex] - dataPts.scaledData[beginIndex];
                            float startAttCoeff = (float) getLSAAttenuationCoefficient(beginIndex, endIndex);

                            DEBUGPRINT(debugFlag, "startAttCoeff[%d-%d]=%f\n", beginIndex, endIndex, startAttCoeff);

                            // The fixed-length window [endIndex1, endIndex] slides right one point
                            // per pass. endIndex1 is the candidate end.
                            int endIndex1 = beginIndex;
                            int minDeltaIndex = endIndex1;

                            int previousIndex = beginIndex + 1;

                            final int negativeCriteria = maxNoise;

                            // ищем конец события потерь
                            for (int nonRisingCount = 0; endIndex <= eventBeginIndex23;) {

                                // nonRisingCount counts consecutive non-rising samples. While it is
                                // zero, previousIndex follows endIndex1 - 1. While it counts,
                                // previousIndex stays at the last point before the run, so the end
                                // falls back there once the run reaches negativeCriteria.
                                if (0 == nonRisingCount)
                                    previousIndex = endIndex1 - 1;

                                float beforeDelta = dataPts.scaledData[endIndex1] - dataPts.scaledData[previousIndex];

                                // A negativeCriteria of zero, from a zero noise period, turns off
                                // the non-rising run test.
                                if (0 != negativeCriteria && beforeDelta <= 0) {
                                    if (++nonRisingCount >= negativeCriteria) {
                                        DEBUGPRINT(debugFlag, "[%d-%d] found long negative while finding end of event!\n",
                                                previousIndex, endIndex1);
                                        endIndex1 = previousIndex;
                                        break;
                                    }
                                } else
                                    nonRisingCount = 0;

                                float tmpAttCoeff = (float) getLSAAttenuationCoefficient(endIndex1, endIndex);

                                // A fitted slope above 10 times the starting slope rejects the
                                // whole candidate.
                                if (tmpAttCoeff > 10 * startAttCoeff) {
                                    DEBUGPRINT(debugFlag, "1. continue! tmpAttCoeff[%d-%d]=%f>%f=10*startAttCoeff\n",
                                            endIndex1, endIndex, tmpAttCoeff, 10 * startAttCoeff);
                                    escape = true;
                                    break;
                                }

                                // коэффициент затухания по двум крайним точкам
                                float tmpAttCoeff2p = (dataPts.scaledData[endIndex] - dataPts.scaledData[endIndex1])
                                        / ((endIndex - endIndex1) * dDistance);

                                DEBUGPRINT(debugFlag, "[%d-%d] tmpAttCoeff = %f ? %f = leftAttCoeff\n", endIndex1, endIndex, tmpAttCoeff, leftAttKoeff);

                                // A positive slope below one fifteenth of the starting slope means
                                // the event has ended.
                                if (tmpAttCoeff > 0 && tmpAttCoeff < startAttCoeff / 15) {
                                    DEBUGPRINT(debugFlag, "[%d-%d] tmpAttCoeff = %f<%f = startAttCoeff / 15\n",
                                            endIndex1, endIndex, tmpAttCoeff, startAttCoeff / 15);
                                    break;
                                }

                                // затухание вернулось к уровню до события
                                if (tmpAttCoeff < 1.5f * leftAttKoeff && tmpAttCoeff > 0 &&
                                        tmpAttCoeff2p < 1.5f * leftAttKoeff && tmpAttCoeff2p > 0)
                                    break;

                                // A positive fitted loss below the expected fiber loss over the
                                // resolution also means the event has ended.
                                LSALineParameters lsaLine1 = getLSALine(endIndex1, endIndex);

                                float tstLoss1 = lsaLine1.getY(endIndex) - lsaLine1.getY(endIndex1);

                                DEBUGPRINT(debugFlag, "[%d-%d]:tstLoss(%f) ? (%f)possibleLossCoeff * possibleLoss\n", endIndex1, endIndex, tstLoss1, possibleLossRes * 1);

                                if (tstLoss1 > 0 && tstLoss1 < possibleLossRes * 1) {

                                    DEBUGPRINT(debugFlag, "%d-%d:tstLoss(%f) < (%f)possibleLossCoeff * possibleLoss\n", endIndex1, endIndex, tstLoss1, possibleLossRes * 1);

                                    break;
                                }
                                // minDeltaIndex ends at the last window start whose fitted rise
                                // over its first 3 points exceeded the stored minDelta. It seeds
                                // the search for the event begin.
                                int riseEndIndex = Math.min(endIndex1 + 3, endIndex);

                                if (minDelta < lsaLine1.getY(riseEndIndex) - lsaLine1.getY(endIndex1)) {
                                    minDelta = tstLoss1;
                                    minDeltaIndex = endIndex1;
                                }

                                // Rejects the candidate once the end runs more than 3 times the
                                // widened maximum width past currData, e.g. 60 points for a width
                                // of 20.
                                if (endIndex1 - currData > 3 * maxPulseWidthDataPoints1 ) {
                                    DEBUGPRINT(debugFlag, "1.1 continue! too long loss [%d-%d]\n", currData, endIndex1);
                                    escape = true;
                                    break;
                                }
                                endIndex++;
                                endIndex1++;
                            }

                            if (escape) {
                                currData++;
                                continue;
                            }

                            DEBUGPRINT(debugFlag, "1. eventEndIndex=%d, maxDeltaIndex=%d\n", endIndex1, minDeltaIndex);

                            // сдвигаем конец влево, пока данные слева не меньше
                            while (endIndex1 > currData && !(dataPts.scaledData[endIndex1 - 1] < dataPts.scaledData[endIndex1]))
                                --endIndex1;

                            DEBUGPRINT(debugFlag, "1.1 after correcting the end to the left eventEndIndex=%d\n", endIndex1);

                            // сдвигаем конец вправо в пределах периода шума, пока данные растут
                            int endIndex2 = endIndex1;

                            // Moves the end right by at most maxNoisePeriod points while each
                            // point is higher than the current end, stopping at the first one that
                            // is not.
                            for (int tmpIndex1 = endIndex1 + 1; tmpIndex1 <= endIndex1 + roughNoiseValues.maxNoisePeriod && dataPts.scaledData[tmpIndex1] > dataPts.scaledData[endIndex2]; ++tmpIndex1)
                                endIndex2 = tmpIndex1;

                            DEBUGPRINT(debugFlag, "1.2 after correcting the end according to noise period eventEndIndex=%d\n", endIndex2);

                            DEBUGPRINT(debugFlag, "Maximize attCoeff... from index=%d\n", minDeltaIndex);

                            // Float.MIN_VALUE is the smallest positive float, so the first
                            // positive slope gives a huge ratio and is always taken. After that,
                            // minDeltaIndex moves only to a 3-point window at least 10% steeper
                            // than the best so far.
                            float maxAttCoeff = Float.MIN_VALUE;

                            for (int i = minDeltaIndex; i < endIndex2; ++i) {

                                float delta = dataPts.scaledData[i + 1] - dataPts.scaledData[i];

                                // A drop of more than twice the average noise amplitude, or a
                                // slope no steeper than the left slope, stops the search.
                                if (delta < -2 * roughNoiseValues.averNoiseAmpl) {
                                    DEBUGPRINT(debugFlag, "loss2p[%d-%d] = %f, ... break!\n", i, i + 1, delta);
                                    break;
                                }

                                float tmpAttCoeff = (float) getLSAAttenuationCoefficient(i, Math.min(i + 3, endIndex2));

                                if (tmpAttCoeff <= leftAttKoeff) {
                                    DEBUGPRINT(debugFlag, "tmpAttCoeff[%d-%d]=%f<%f=leftAttCoeff, ... break!\n", i, endIndex2, tmpAttCoeff, leftAttKoeff);
                                    break;
                                }

                                if (tmpAttCoeff / maxAttCoeff > 1.1f) {
                                    minDeltaIndex = i;
                                    maxAttCoeff = tmpAttCoeff;
                                }
                            }

                            DEBUGPRINT(debugFlag, "after maximize attCoeff: eventBeginIndex = %d\n", minDeltaIndex);

                            // search for more possible begin in the place near the found

                            int maxDelta = Math.max(2 * roughNoiseValues.averNoisePeriod, minPulseWidthDataPoints1);

                            // Falls back from the average to the maximum noise period. A nonzero
                            // value is raised to at least 3, and zero turns off the noise tail
                            // check.
                            int correctingPeriod = 0 != roughNoiseValues.averNoisePeriod ? roughNoiseValues.averNoisePeriod : roughNoiseValues.maxNoisePeriod;

                            if (0 != correctingPeriod && correctingPeriod < 3)
                                correctingPeriod = 3;

                            int eventBeginIndex = minDeltaIndex;

                            // Walks the begin left from minDeltaIndex towards currData. Each
                            // position fits a line over up to maxDelta points to its left, bounded
                            // by the original gap start rather than the last inserted event.
                            for (int noiseTailCount = 0; eventBeginIndex > beginIndex; --eventBeginIndex) {

                                int minBeginIndex1 = Math.max(eventBeginIndex - maxDelta, eventEndIndex12);

                                LSALineParameters lsaLine1 = getLSALine(minBeginIndex1, eventBeginIndex);

                                float tstLossLSA = lsaLine1.getY(eventBeginIndex) - lsaLine1.getY(minBeginIndex1);

                                float possibleLossLSA = possibleLoss1Sample * (eventBeginIndex - minBeginIndex1);

                                // контроль наличия "хвоста шумов"
                                if (0 != correctingPeriod && tstLossLSA < roughNoiseValues.averNoiseAmpl + possibleLossLSA) {
                                    // The first failing position is remembered. After
                                    // correctingPeriod consecutive failures the begin snaps back
                                    // to it.
                                    if (0 == noiseTailCount)
                                        minDeltaIndex = eventBeginIndex;

                                    if (++noiseTailCount >= correctingPeriod) {
                                        DEBUGPRINT(debugFlag, "[%d-%d] long negative period found!\n", minDeltaIndex, eventBeginIndex);
                                        eventBeginIndex = minDeltaIndex;
                                        break;
                                    }
                                } else
                                    noiseTailCount = 0;

                                float tstAttKoeff = tstLossLSA / ((eventBeginIndex - minBeginIndex1) * dDistance);

                                // cond2 holds when the fitted stretch looks like plain fiber:
                                // positive loss below twice the expected loss, and a slope between
                                // half and 1.2 times the left slope.
                                boolean cond2 = (tstLossLSA > 0 && tstLossLSA < 2 * possibleLossLSA) && tstAttKoeff > leftAttKoeff / 2 && tstAttKoeff < 1.2f * leftAttKoeff;

                                float tmpVal0 = dataPts.scaledData[eventBeginIndex] - dataPts.scaledData[eventBeginIndex - 1];
                                float tmpVal1 = dataPts.scaledData[eventBeginIndex - 1] - dataPts.scaledData[eventBeginIndex - 2];

                                DEBUGPRINT(debugFlag, "[%d-%d]tstLoss=%f,2*possibleLoss=%f,tstAttCoeff=%f,leftAttCoeff=%f\n", minBeginIndex1, eventBeginIndex, tstLossLSA, 2 * possibleLossLSA, tstAttKoeff, leftAttKoeff);

                                // The level is never below 0.015, the average sample change or the
                                // average noise amplitude.
                                final float level = Math.max(Math.max(0.015f, roughNoiseValues.averDeltaSample), roughNoiseValues.averNoiseAmpl);

                                DEBUGPRINT(debugFlag, "tmpVal0=%f,tmpVal1=%f,level=%f\n", tmpVal0, tmpVal1, level);

                                if (tmpVal0 < level && tmpVal1 < level && cond2)
                                    break;
                            }

                            DEBUGPRINT(debugFlag, "after go left to min delta: eventBeginIndex = %d\n", eventBeginIndex);

                            {
                                // Example: a minimum width of 4 gives 12 / 5 = 2, a widened width
                                // of 8 gives 4, and a noise period of 2 gives max(3, 4) = 4
                                // points.
                                int allowableMinLen = Math.max(3, Math.max( Math.max(STEP * minPulseWidthDataPoints / 5, minPulseWidthDataPoints1 / 2), roughNoiseValues.minNoisePeriod));
                                int eventLen = endIndex2 - eventBeginIndex;

                                if (eventLen < allowableMinLen) {
                                    DEBUGPRINT(debugFlag, "2. continue! eventLen(%d) < (%d)minPossibleEventLen\n", eventLen, allowableMinLen);
                                    escape = true;
                                }
                            }

                            if (!escape) {

                                // вычисляем значения потерь двумя методами
                                LSALineParameters lsaLine1 = getLSALine(eventBeginIndex, endIndex2);

                                float lossLSA1 = lsaLine1.getY(endIndex2) - lsaLine1.getY(eventBeginIndex);

                                float loss2p = dataPts.scaledData[endIndex2] - dataPts.scaledData[eventBeginIndex];
                                // Both the two-point loss and the fitted loss must reach the
                                // expected fiber loss plus both thresholds. Example: 10 points at
                                // 0.0005, a threshold of 0.005 and a noise amplitude of 0.01 give
                                // 0.02.
                                float conditionDelta = (endIndex2 - eventBeginIndex) * possibleLoss1Sample + minLossThresh + roughNoiseValues.averNoiseAmpl;

                                if (loss2p < conditionDelta || lossLSA1 < conditionDelta) {

                                    DEBUGPRINT(debugFlag, "3. continue! loss2p=%f|lossLSA=%f<%f=criteria(noise.maxDeltaSample=%f,noise.maxNoiseAmpl=%f)\n",
                                            loss2p, lossLSA1, conditionDelta, roughNoiseValues.maxDeltaSample, roughNoiseValues.maxNoiseAmpl);
                                    escape = true;
                                }
                            }

                            if (!escape) {
                                // уровень после начала события (среднее по трем точкам) относительно
                                // среднего уровня шумов до события
                                int maxIndex = Math.min(eventBeginIndex + maxPulseWidthDataPoints1, eventBeginIndex23);

                                for (int tmpj = eventBeginIndex + minPulseWidthDataPoints1; tmpj < maxIndex; ++tmpj) {
                                    float sum = dataPts.scaledData[tmpj];
                                    int count = 1;

                                    if (tmpj + 1 < eventBeginIndex23) {
                                        sum += dataPts.scaledData[tmpj + 1];
                                        ++count;
                                    }

                                    if (tmpj + 2 < eventBeginIndex23) {
                                        sum += dataPts.scaledData[tmpj + 2];
                                        ++count;
                                    }

                                    float loss2p = sum / count - roughNoiseValues.averData;
                                    float conditionLoss = (tmpj - eventBeginIndex) * possibleLoss1Sample;

                                    if (loss2p < conditionLoss) {
                                        DEBUGPRINT(debugFlag, "4. continue! [%d-%d]loss2p(%f) < (%f)possibleLoss\n", eventBeginIndex, tmpj, loss2p, conditionLoss);
                                        escape = true;
                                        break;
                                    }
                                }
                            }

                            if (!escape) {
                                // потери внутри события должны монотонно нарастать
                                for (int tmpj = eventBeginIndex + 1; tmpj <= endIndex2; ++tmpj) {
                                    float loss2p = dataPts.scaledData[tmpj] - dataPts.scaledData[eventBeginIndex];

                                    if (loss2p <= 0) {
                                        DEBUGPRINT(debugFlag, "5. continue! [%d-%d]loss2p(%f) <= 0\n", eventBeginIndex, tmpj, loss2p);
                                        escape = true;
                                        break;
                                    }

                                    float conditionLoss = (tmpj - eventBeginIndex) * possibleLoss1Sample - roughNoiseValues.averNoiseAmpl;

                                    if (loss2p < conditionLoss) {
                                        DEBUGPRINT(debugFlag, "6. continue! [%d-%d]loss2p(%f) < %f\n", eventBeginIndex, tmpj, loss2p, conditionLoss);
                                        escape = true;
                                        break;
                                    }
                                }
                            }

                            if (!escape && 0 != roughNoiseValues.averNoisePeriod) {
                                int maxIndex = Math.min(roughNoiseValues.maxNoisePeriod + endIndex2, eventBeginIndex23);
                                // Shape test. Near the begin, a rise more than twice the remaining
                                // rise rejects the event. Near the end, a rise less than half the
                                // remaining rise rejects it. Example: begin 100, end 120, min
                                // width 4 give halfLen 4, testing points below 104 and above 116.
                                int halfLen = Math.min((endIndex2 + eventBeginIndex) / 2 - eventBeginIndex, minPulseWidthDataPoints);

                                for (int tmpj = Math.max(eventBeginIndex - roughNoiseValues.maxNoisePeriod, eventEndIndex12); tmpj < maxIndex; ++tmpj) {
                                    if (tmpj < eventBeginIndex + halfLen) {
                                        // 1 я "половина шума" или вне события

                                        float cmpVal1 = dataPts.scaledData[tmpj] - dataPts.scaledData[eventBeginIndex];
                                        float cmpVal2 = (dataPts.scaledData[endIndex2] - dataPts.scaledData[tmpj]) * 2;

                                        if (cmpVal1 > cmpVal2) {
                                            DEBUGPRINT(debugFlag, "7. continue! cmpVal1[%d-%d]=%f>%f=cmpVal2[%d-%d]\n", eventBeginIndex, tmpj, cmpVal1, cmpVal2, tmpj, endIndex2);
                                            escape = true;
                                            break;
                                        }
                                    } else if (tmpj > endIndex2 - halfLen) {
                                        // 2 я "половина шума"

                                        float cmpVal1 = dataPts.scaledData[tmpj] - dataPts.scaledData[eventBeginIndex];
                                        float cmpVal2 = (dataPts.scaledData[endIndex2] - dataPts.scaledData[tmpj]) / 2;

                                        if (cmpVal1 < cmpVal2) {
                                            DEBUGPRINT(debugFlag, "8. continue! cmpVal1[%d-%d]=%f<%f=cmpVal2[%d-%d]\n", eventBeginIndex, tmpj, cmpVal1, cmpVal2, tmpj, endIndex2);
                                            escape = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Inserted as a non-reflective event with zero reflectance, and its
                            // loss is the two-point rise. The scan resumes at its end.
                            if (!escape) {
                                // это реально найденное событие

                                RoughKeyEventsItem currentEvent = spareEvent;

                                currentEvent.eventBeginDataIndex = eventBeginIndex;
                                currentEvent.eventEndDataIndex = endIndex2;
                                currentEvent.isEndOfFiber = false;
                                currentEvent.reflectance = 0;

                                currentEvent.eventLoss = (dataPts.scaledData[endIndex2] - dataPts.scaledData[eventBeginIndex]);

                                nonReflectEvents.insertEvent(currentEvent);

                                DEBUGPRINT(debugFlag, "inserted NONREF loss event from %d to %d\n", eventBeginIndex, endIndex2);

                                // продолжаем поиск за вставленным событием
                                eventEndIndex1 = currentEvent.eventEndDataIndex;
                                currData = currentEvent.eventEndDataIndex;
                            } else
                                currData++;

                            continue;
                        }
                    }

                    // Gain branch. The first sample must change by less than a fifth of the
                    // expected loss, and both the step change and the fitted change must be below
                    // the expected loss minus minLossThresh.
                    if (tstBeforeLoss < possibleLoss1Sample / 5) {

                        // событие усиления сигнала
                        if ((tstLoss < possibleLoss - minLossThresh) &&
                                (lossLSA < possibleLoss - minLossThresh)) {

                            DEBUGPRINT(debugFlag, "[%d-%d] gain? %f\n", currData, currData + stepSize, tstLoss);

                            int tmpIndex = Math.max(currData - maxPulseWidthDataPoints, eventEndIndex1);

                            if (currData - tmpIndex < minPulseWidthDataPoints)
                                tmpIndex = Math.max(currData - minPulseWidthDataPoints, positiveDistanceIndex);

                            int end = Math.min(currData, tmpIndex + maxPulseWidthDataPoints);

                            Noise roughNoiseValues = new Noise();
                            roughNoiseValues.recalcNoiseValues(tmpIndex, end);

                            DEBUGPRINT(debugFlag, "[%d - %d], NOISE: maxPeriod=%d,minPeriod=%d,averPeriod=%d,minAmpl=%f,averAmpl=%f,maxAmpl=%f,averData=%f\n", tmpIndex, end,
                                    roughNoiseValues.maxNoisePeriod, roughNoiseValues.minNoisePeriod, roughNoiseValues.averNoisePeriod, roughNoiseValues.minNoiseAmpl, roughNoiseValues.averNoiseAmpl, roughNoiseValues.maxNoiseAmpl, roughNoiseValues.averData);

                            boolean escape = false;

                            {

                                int margin1 = 2;
                                margin1 = Math.max(margin1, minPulseWidthDataPoints);

                                // Each point in the margin must fall more than minNoiseAmpl /
                                // minNoisePeriod below currData. When either statistic is not
                                // positive the bar is 0, so any point that does not fall rejects
                                // the candidate. The loop never passes the end of the data.
                                for (int i = currData + 1; i < Math.min(currData + margin1, dataPts.scaledData.length); ++i) {
                                    float loss2p = dataPts.scaledData[i] - dataPts.scaledData[currData];
                                    float cmpVal = (roughNoiseValues.minNoiseAmpl > 0 && roughNoiseValues.minNoisePeriod > 0)
                                            ? roughNoiseValues.minNoiseAmpl / roughNoiseValues.minNoisePeriod : 0;

                                    if (loss2p > -cmpVal) {

                                        DEBUGPRINT(debugFlag, "[%d - %d], 0. continue!: loss2p=%f>%f=-cmpVal\n", currData, i, loss2p, -cmpVal);

                                        escape = true;
                                        break;

                                    }
                                }

                                if (escape) {
                                    currData++;
                                    continue;
                                }

                            }

                            int minPulseWidthDataPoints1 = minPulseWidthDataPoints;

                            if (minPulseWidthDataPoints1 < roughNoiseValues.averNoisePeriod)
                                minPulseWidthDataPoints1 = roughNoiseValues.averNoisePeriod;

                            int maxPulseWidthDataPoints1 = maxPulseWidthDataPoints;

                            if (maxPulseWidthDataPoints1 < roughNoiseValues.averNoisePeriod)
                                maxPulseWidthDataPoints1 = roughNoiseValues.averNoisePeriod;

                            DEBUGPRINT(debugFlag, "After noise correcting: minPulseWidthDataPoints = %d, maxPulseWidthDataPoints = %d\n", minPulseWidthDataPoints1, maxPulseWidthDataPoints1);

                            // Unlike the loss branch, this is always 10 times the average period,
                            // with no switch at 5. Example: a period of 6 gives 60.
                            int newResolution = Math.max(minPulseWidthDataPoints1, 10 * roughNoiseValues.averNoisePeriod);

                            int tstIndex = currData - newResolution;

                            tstIndex = Math.max(tstIndex, eventEndIndex1);

                            if (tstIndex < positiveDistanceIndex)
                                tstIndex = positiveDistanceIndex;

                            float leftAttKoeff = (float) getLSAAttenuationCoefficient(tstIndex, currData);

                            int beginIndex = currData;
                            int endIndex = Math.min(currData + newResolution, eventBeginIndex2);

                            final float possibleLossRes = possibleLoss1Sample * (endIndex - beginIndex);

                            float minDelta = dataPts.scaledData[endIndex] - dataPts.scaledData[beginIndex];

                            // длина участка роста, после которого считаем, что событие кончилось
                            int positiveCriteria = roughNoiseValues.minNoisePeriod;
                            // Falls back from the minimum to the average to the maximum noise
                            // period. A nonzero value is at least 2, and zero turns off the run
                            // test.
                            if (0 == positiveCriteria)
                                positiveCriteria = roughNoiseValues.averNoisePeriod;
                            if (0 == positiveCriteria)
                                positiveCriteria = roughNoiseValues.maxNoisePeriod;

                            if (0 != positiveCriteria && positiveCriteria < 2)
                                positiveCriteria = 2;

                            int endIndex1 = beginIndex;
                            int previousIndex = beginIndex;
                            int minDeltaIndex = beginIndex;

                            for (int nonFallingCount = 0; endIndex <= eventBeginIndex23;) {

                                if (0 == nonFallingCount)
                                    previousIndex = endIndex1 - 1;

                                float beforeDelta = dataPts.scaledData[endIndex1] - dataPts.scaledData[previousIndex];

                                if (0 != positiveCriteria && beforeDelta >= 0 ) {

                                    if (++nonFallingCount >= positiveCriteria) {
                                            DEBUGPRINT(debugFlag, "[%d-%d] found long positive while finding end of event!\n", previousIndex, endIndex1);
                                            endIndex1 = previousIndex;
                                            break;
                                    }

                                } else
                                    nonFallingCount = 0;


                                float tmpAttCoeff = (float) getLSAAttenuationCoefficient(endIndex1, endIndex);

                                DEBUGPRINT(debugFlag, "[%d-%d] tmpAttCoeff = %f ? %f = leftAttCoeff\n", endIndex1, endIndex, tmpAttCoeff, leftAttKoeff);


                                float tstBeforeLoss1 = dataPts.scaledData[endIndex1 + 1] - dataPts.scaledData[endIndex1];

                                // The end is found when the slope is back within a factor of 2 of
                                // the left slope and the next sample rises by at least the
                                // expected loss per sample.
                                if ((tmpAttCoeff < 2 * leftAttKoeff && tmpAttCoeff > leftAttKoeff / 2 && tstBeforeLoss1 >= possibleLoss1Sample)) {
                                    DEBUGPRINT(debugFlag, "%d-%d:tmpAttCoeff condition!\n", endIndex1, endIndex);
                                    break;
                                }

                                LSALineParameters lsaLine1 = getLSALine(endIndex1, endIndex);

                                float tstLoss1 = lsaLine1.getY(endIndex) - lsaLine1.getY(endIndex1);

                                if ( (tstLoss1 < 2 * possibleLossRes && tstLoss1 > possibleLossRes / 2) && tstBeforeLoss1 >= possibleLoss1Sample) {
                                    DEBUGPRINT(debugFlag, "%d-%d:tstLoss(%f) condition! possibleLoss(%f)\n", endIndex1, endIndex, tstLoss1, possibleLossRes);
                                    break;
                                }

                                // Keeps the window start with the smallest, most negative, fitted
                                // change. It seeds the begin below.
                                if (minDelta > tstLoss1 ) {
                                    minDelta = tstLoss1;
                                    minDeltaIndex = endIndex1;
                                }

                                // An escape here still passes through the end and begin
                                // corrections, but every check after them is skipped.
                                if (endIndex1 - currData > 3 * maxPulseWidthDataPoints1 ) {
                                    DEBUGPRINT(debugFlag, "1. continue! too long gain [%d-%d]\n", currData, endIndex1);
                                    escape = true;
                                    break;
                                }

                                endIndex++;
                                endIndex1++;
                            } // ищем конец gain события


                            DEBUGPRINT(debugFlag, "1. eventEndIndex=%d, minDeltaIndex=%d\n", endIndex1, minDeltaIndex);

                            int endIndex2 = endIndex1;

                            // post fix of endIndex2 according to noise determined before
                            {
                                // Unlike the loss branch, this moves the end to any lower point
                                // within maxNoisePeriod rather than stopping at the first higher
                                // one. It is capped at the last data index.
                                int MAX_INDEX = Math.min(endIndex2 + roughNoiseValues.maxNoisePeriod, dataPts.scaledData.length - 1);


                                for ( int i = endIndex2 + 1; i <= MAX_INDEX; ++i)
                                    if (dataPts.scaledData[i] < dataPts.scaledData[endIndex2 ])
                                        endIndex2 = i;

                            }

                            DEBUGPRINT(debugFlag, "1.1 after correcting the end according to noise period eventEndIndex=%d\n", endIndex2);

                            {
                                DEBUGPRINT(debugFlag, "Minimize attCoeff...\n");
                                // The begin moves to the start of the window reaching endIndex2
                                // with the smallest fitted slope. The first rising sample stops
                                // this.
                                float minAttCoeff = Float.MAX_VALUE;

                                for (int i = minDeltaIndex; i < endIndex2; ++i) {

                                    float delta = dataPts.scaledData[i + 1] - dataPts.scaledData[i];

                                    if (delta > 0) {
                                        DEBUGPRINT(debugFlag, "loss2p[%d-%d] = %f, ... break!\n", i, i + 1, delta);
                                        break;
                                    }

                                    float tmpAttCoeff = (float) getLSAAttenuationCoefficient(i, endIndex2);

                                    if (minAttCoeff > tmpAttCoeff) {
                                        minAttCoeff = tmpAttCoeff;
                                        minDeltaIndex = i;
                                    }
                                }
                            }

                            DEBUGPRINT(debugFlag, "after minimize attCoeff: eventBeginIndex = %d\n", minDeltaIndex);

                            // идем влево, пока перепады не станут меньше средних
                            int eventBeginIndex = minDeltaIndex;

                            for (; eventBeginIndex > beginIndex; --eventBeginIndex) {

                                float tstBeforeLoss1 = dataPts.scaledData[eventBeginIndex - 1] - dataPts.scaledData[eventBeginIndex];
                                float tstBeforeLoss2 =  dataPts.scaledData[eventBeginIndex - 2] - dataPts.scaledData[eventBeginIndex - 1];

                                // Stops when the drop into the begin is at most min(0.001,
                                // averDeltaSample) and the drop before it is below
                                // averDeltaSample.
                                if (Math.min(0.001, roughNoiseValues.averDeltaSample) >= tstBeforeLoss1 &&
                                        tstBeforeLoss2 < roughNoiseValues.averDeltaSample)
                                   break;
                            }

                            DEBUGPRINT(debugFlag, "after go left to min delta: eventBeginIndex = %d\n", eventBeginIndex);

                            if (!escape) {
                                int allowableMinLen = Math.max(3, Math.max(Math.max(minPulseWidthDataPoints / 2, minPulseWidthDataPoints1 / 2), roughNoiseValues.minNoisePeriod));
                                int eventLen = endIndex2 - eventBeginIndex;
                                if (eventLen < allowableMinLen) {
                                    DEBUGPRINT(debugFlag, "2. continue! eventLen(%d) < (%d)minPossibleEventLen\n", eventLen, allowableMinLen);
                                    escape = true;
                                }
                            }

                            if (!escape) {
                                LSALineParameters lsaLine1 = getLSALine(eventBeginIndex, endIndex2);

                                float lossLSA1 = lsaLine1.getY(endIndex2) - lsaLine1.getY(eventBeginIndex);

                                float loss2p = dataPts.scaledData[endIndex2] - dataPts.scaledData[eventBeginIndex];
                                // Example: 10 points at 0.0005, a threshold of 0.005 and a noise
                                // amplitude of 0.01 give -0.01. Both the fitted and the two-point
                                // change must fall below it.
                                float conditionLoss = possibleLoss1Sample * (endIndex2 - eventBeginIndex) - minLossThresh - roughNoiseValues.averNoiseAmpl;

                                if ( (lossLSA1 > conditionLoss) | (loss2p > conditionLoss) ) {

                                    DEBUGPRINT(debugFlag, "3. continue! loss2p=%f|conditionLoss=%f > %f=conditionLoss\n", loss2p, conditionLoss, conditionLoss);

                                    escape = true;

                                }
                            }

                            if (!escape) {

                                // Checks from the begin to the later of the end and begin plus the
                                // widened maximum width, never reaching the next event's first
                                // point.
                                int eventLenThatIsAllowable = Math.min(Math.max(endIndex2, eventBeginIndex + maxPulseWidthDataPoints1), eventBeginIndex23 - 1);

                                for (int j = eventBeginIndex; j <= eventLenThatIsAllowable; ++j) {
                                    // проверка на вспышку
                                    if (Math.abs(dataPts.scaledData[j] - exactMinData) < possibleDeltaDBForCrackDetermination) {
                                        DEBUGPRINT(debugFlag, "4. continue! %d - охрененный всплеск вау!!!\n", j);
                                        escape = true;
                                        break;
                                    }

                                    if (Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleDeltaDBForCrackDetermination) {
                                        DEBUGPRINT(debugFlag, "5. continue! %d - охрененный антивсплеск вау!!!\n", j);
                                        escape = true;
                                        break;
                                    }


                                    // Past the minimum width, a level above the pre-event mean by
                                    // more than the expected loss plus minNoiseAmpl rejects the
                                    // event.
                                    if (j >= eventBeginIndex + minPulseWidthDataPoints1 ) {

                                        float tmpLossThresh = dataPts.scaledData[j] - roughNoiseValues.averData;

                                        float conditionLoss = (j - eventBeginIndex) * possibleLoss1Sample + roughNoiseValues.minNoiseAmpl;

                                        if (tmpLossThresh > conditionLoss) {
                                            DEBUGPRINT(debugFlag, "6. continue! [%d-%d]loss2p(%f) > (%f)conditionLoss\n", eventBeginIndex, j, tmpLossThresh, conditionLoss);
                                            escape = true;
                                            break;
                                        }

                                    }

                                    // Any point whose change from the begin reaches the expected
                                    // fiber loss rejects the event, so a gain must stay below the
                                    // fiber slope.
                                    if (eventBeginIndex < j && dataPts.scaledData[j] - dataPts.scaledData[eventBeginIndex] >= possibleLoss1Sample * (j - eventBeginIndex)
                                            // дополнительный контроль по исходным данным
                                            ) {
                                        DEBUGPRINT(debugFlag, "7. continue! [%d-%d]loss2p(%f) >= %f\n", eventBeginIndex, j, dataPts.scaledData[j] - dataPts.scaledData[eventBeginIndex], possibleLoss1Sample * (j - eventBeginIndex));
                                        escape = true;
                                        break;
                                    }

                                    // The same shape test as for losses, mirrored for falling
                                    // data.
                                    if (0 != roughNoiseValues.averNoisePeriod) {
                                        if (j < (endIndex2 + eventBeginIndex) / 2) {
                                            // 1 я "половина шума" или вне события

                                            float cmpVal1 = dataPts.scaledData[eventBeginIndex] - dataPts.scaledData[j];
                                            float cmpVal2 = 2 * (dataPts.scaledData[j] - dataPts.scaledData[endIndex2]);

                                            if (cmpVal1 > cmpVal2) {
                                                DEBUGPRINT(debugFlag, "8. continue! cmpVal1[%d-%d]=%f>%f=cmpVal2[%d-%d]\n", eventBeginIndex, j, cmpVal1, cmpVal2, j, endIndex2);
                                                escape = true;
                                                break;
                                            }

                                        } else if (j < endIndex2 + roughNoiseValues.maxNoisePeriod) {
                                            // 2 я "половина шума"

                                            float cmpVal1 = dataPts.scaledData[eventBeginIndex] - dataPts.scaledData[j];
                                            float cmpVal2 = (dataPts.scaledData[j] - dataPts.scaledData[endIndex2])/ 2 ;

                                            if (cmpVal1 < cmpVal2) {
                                                DEBUGPRINT(debugFlag, "9. continue! cmpVal1[%d-%d]=%f<%f=cmpVal2[%d-%d]\n", eventBeginIndex, j, cmpVal1, cmpVal2, j, endIndex2);
                                                escape = true;
                                                break;
                                            }
                                        }

                                    }
                                }
                            }

                            // Inserted like a loss event, with a negative two-point loss. The scan
                            // resumes at its end.
                            if (!escape) {
                                // это реально найденное событие

                                RoughKeyEventsItem currentEvent = spareEvent;

                                currentEvent.eventBeginDataIndex = eventBeginIndex;
                                currentEvent.eventEndDataIndex = endIndex2;
                                currentEvent.isEndOfFiber = false;
                                currentEvent.reflectance = 0;

                                currentEvent.eventLoss = (dataPts.scaledData[endIndex2] - dataPts.scaledData[eventBeginIndex]);

                                nonReflectEvents.insertEvent(currentEvent);

                                DEBUGPRINT(debugFlag, "inserted NONREF gain event from %d to %d\n", eventBeginIndex, endIndex2);

                                // продолжаем поиск за вставленным событием
                                eventEndIndex1 = currentEvent.eventEndDataIndex;
                                currData = currentEvent.eventEndDataIndex;
                            } else
                                currData++;

                            continue;
                        }
                    }

                    // стандартная ситуация
                    ++currData;

                }

            }
        }

        DEBUGPRINT("<<<<<<<<<<<<<<<<<<<<<<<<< non reflected loss search elapsed %d ns\n", System.nanoTime() - startTime);

        return nonReflectEvents;
    }

	/**
	 * Reflection events and end of fiber come first, because the non-reflection search works from
	 * them.
	 */
	private RoughKeyEvents doRoughAuto(float endThreshold, float reflectanceThreshold, float lossThreshold) {

		// Find reflection events and the end of fiber first, then the non reflection
		// events

		int reflectionStartDataIndex = getIndexAfterPulse();
		// The search never starts before index 3.
		int startIndex = 3 > reflectionStartDataIndex ? 3 : reflectionStartDataIndex;

		/* Find reflection events */
		RoughKeyEvents reflectKeyEvents = new RoughKeyEvents();

		DEBUGPRINT("^^^^^^^^^^^^^^^^^^^^^^^^^^REFLECTED EVENTS SEARCHING STARTED^^^^^^^^^^^^^^^^^^^^^^^^^^\n");
		long begintime = System.nanoTime();
		reflectKeyEvents = findReflectRoughEventsAndEndOfFiber(startIndex, endThreshold, reflectanceThreshold);
		DEBUGPRINT(">>>>>>>>>>>>>>>>>>>>>>>>>>>> findReflectRoughEventsAndEndOfFiber elapsed %d ns\n",
				System.nanoTime() - begintime);

		/* find non reflection events */
		begintime = System.nanoTime();
		RoughKeyEvents refinedNonreflectRoughEventsList = findNonReflectRoughEvents(reflectKeyEvents);
		DEBUGPRINT(">>>>>>>>>>>>>>>>>>>>>>>>>>>> findNonReflectRoughEvents elapsed %d ns\n",
				System.nanoTime() - begintime);
		return refinedNonreflectRoughEventsList;
	}

	/**
	 * Function to find all the reflection events, until the end of the fiber point.
	 */
	private RoughKeyEvents findReflectRoughEventsAndEndOfFiber(int startIndex,
			float E_END_POINT_ZERO_LINE_ATT_COEFF_CRITERIA, float E_END_POINT_BEFORE_AFTER_ATT_COEFF_CRITERIA) {

		float f; // temporary float value
		RoughKeyEvents roughKeyEvents = new RoughKeyEvents();
		RoughKeyEventsItem currentReflectEvent = new RoughKeyEventsItem();
		RoughKeyEvents returnEvents;
		RoughEventLimit[] limits; // each array element: left and right bounds to find next reflection, also there are no other events between it
		int i, j, k, l;
		// detection parameter: rough reflection threshold in dB
		float reflectionThreshold = -65.0f;

		/////////// initialisation: the first event spans the launch pulse ////////////////////
		currentReflectEvent.eventBeginDataIndex = 0;
		currentReflectEvent.eventEndDataIndex = startIndex;
		currentReflectEvent.reflectance = calcReflectanceFromConnecter(startIndex);
		currentReflectEvent.isEndOfFiber = isEndOfFiberJustAfterPulse; // indicates that the end of fiber is immediately
																		// after the pulse
		roughKeyEvents.insertEvent(currentReflectEvent);
		// End of fiber right after the pulse: only the launch event is returned.
		if (currentReflectEvent.isEndOfFiber) { // end of fiber point found...reflective events stop immediately!
			return roughKeyEvents;
		}

		/* Calc the peak offset after the pulse in data points */
		f = (getIndexTime(startIndex) - getIndexTime(0)) * 100.0f / 1000.0f;
		f = Math.min(fxdParams.pulseWidthsUsed[0], f);
		int peakPos = Math.round(getTimeIndex(
				(int) (getIndexTime(0) + f * 10 / 3)));
		// Keeps the peak offset at least one point.
		if (peakPos < 1) {
			peakPos = 1;
		}
		/*************************************************************/
		// Find all reflection events from the correct start point, to the end of fiber
		// criteria.
		for (; reflectionThreshold >= -65.0f; reflectionThreshold -= 5.0f) {

			DEBUGPRINT("+++++++++++++ ANALYSIS FOR REFLECTION THRESHOLD = %f +++++++++++++\n", reflectionThreshold);

			// create limits (max size is the total number of current reflectEvent items)
			if (roughKeyEvents.numberOfKeyEvents > 0) {
				// Each pass restarts the search from the first event.
				currentReflectEvent = roughKeyEvents.events[0];
			}
			limits = roughKeyEvents.numberOfKeyEvents > 0 ? new RoughEventLimit[roughKeyEvents.numberOfKeyEvents]
					: new RoughEventLimit[] { new RoughEventLimit(0, dataPts.numberOfDataPoints - 1) };
			for (i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
				// Limit i runs from just after event i-1's end to just after event i's begin; the
				// last limit reaches the last data point. All are clamped to the trace.
				j = i > 0 ? Math.min(roughKeyEvents.events[i - 1].eventEndDataIndex + 1,
						dataPts.numberOfDataPoints - 1) : 0;
				k = i < roughKeyEvents.numberOfKeyEvents - 1
						? Math.min(roughKeyEvents.events[i].eventBeginDataIndex + 1,
								dataPts.numberOfDataPoints - 1)
						: dataPts.numberOfDataPoints - 1;
				limits[i] = new RoughEventLimit(j, k);
			}

			/* find all reflection events */
			while (currentReflectEvent != null) {
				// first try to find a reflection event
				currentReflectEvent = findNextReflection(E_END_POINT_ZERO_LINE_ATT_COEFF_CRITERIA, reflectionThreshold,
						startIndex, peakPos, currentReflectEvent, limits, roughKeyEvents);
				if (currentReflectEvent != null) {
					roughKeyEvents.insertEvent(currentReflectEvent);
					if (currentReflectEvent.isEndOfFiber) { // end of fiber point found...reflective events stop
															// immediately!
						break;
					}
				}
			}
			// The inner break only leaves the while loop, so the threshold loop needs its own exit
			// on end of fiber.
			if (currentReflectEvent != null && currentReflectEvent.isEndOfFiber) { // end of fiber point found...break
																					// immediately!
				break;
			}
		}

		/*************************************************************************/
		// Check Reflection events, if it is an end of fiber
		i = 0;
		returnEvents = new RoughKeyEvents();

		DEBUGPRINT("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB\n");

		int eventIdxToCheckEndOfFiber;
		// kept over the events: the previous checked event was suspected to be the end
		// of fiber
		boolean isPreviousSuspicious = false;
		for (; i < roughKeyEvents.numberOfKeyEvents; i++) {
			DEBUGPRINT("------------------REFL#%d[%d, %d]------------------\n", i,
					roughKeyEvents.events[i].eventBeginDataIndex, roughKeyEvents.events[i].eventEndDataIndex);
			DEBUGPRINT("R = %f\n", roughKeyEvents.events[i].reflectance);
			// check end of fiber criteria: compare with the next event that has an
			// extremum
			eventIdxToCheckEndOfFiber = i + 1;
			boolean cantBeEOF = false;
			// Searches for the first following event with an extremum, never comparing against the
			// last event. If this event's extremum is higher, it cannot be the end of fiber. If no
			// pair is found, cantBeEOF stays false.
			for (; eventIdxToCheckEndOfFiber < roughKeyEvents.numberOfKeyEvents - 1; eventIdxToCheckEndOfFiber++) {
				if (roughKeyEvents.events[i].eventExtremumDataIndex >= 0
						&& roughKeyEvents.events[eventIdxToCheckEndOfFiber].eventExtremumDataIndex >= 0) {
					DEBUGPRINT("extr[%d] = %f ? extr[%d] = %f\n", roughKeyEvents.events[i].eventExtremumDataIndex,
							dataPts.scaledData[roughKeyEvents.events[i].eventExtremumDataIndex],
							roughKeyEvents.events[eventIdxToCheckEndOfFiber].eventExtremumDataIndex,
							dataPts.scaledData[roughKeyEvents.events[eventIdxToCheckEndOfFiber].eventExtremumDataIndex]);
					cantBeEOF = dataPts.scaledData[roughKeyEvents.events[i].eventExtremumDataIndex] > dataPts.scaledData[roughKeyEvents.events[eventIdxToCheckEndOfFiber].eventExtremumDataIndex];
					break;
				} else {
					continue; // next
				}
			}
			DEBUGPRINT("Does this event can be end of fiber? -%s \n", cantBeEOF ? "no!!!" : "yes!!!");

			if (!cantBeEOF) { // can really be end of fiber...maybe?
				// check if there is pure noise area after this event
				if (i > 0 && roughKeyEvents.numberOfKeyEvents - 1 > i) {
					// POINT A
					int afterI_BeginPointNoise = roughKeyEvents.events[i].eventEndDataIndex;
					// Noise window after the event is twice the event width, capped at the next
					// event's begin; e.g. event [100,110] gives [110,130].
					int afterI_EndPointNoise = Math.min(
							roughKeyEvents.events[i].eventEndDataIndex
									+ (roughKeyEvents.events[i].eventEndDataIndex - roughKeyEvents.events[i].eventBeginDataIndex) * 2,
							roughKeyEvents.events[i + 1].eventBeginDataIndex);
					int afterI_BeginPointORG = roughKeyEvents.events[i + 1].eventBeginDataIndex;
					// POINT B
					int beforeI_EndPointEvent = roughKeyEvents.events[i].eventBeginDataIndex;
					// Window before the event is also two widths long but never starts before the
					// previous event's end.
					int beforeI_SeperatePointEvent = roughKeyEvents.events[i].eventBeginDataIndex
							- (roughKeyEvents.events[i].eventEndDataIndex - roughKeyEvents.events[i].eventBeginDataIndex)
									* 2;
					beforeI_SeperatePointEvent = Math.max(beforeI_SeperatePointEvent,
							roughKeyEvents.events[i - 1].eventEndDataIndex);
					int beforeI_BeginPointORG = roughKeyEvents.events[i - 1].eventEndDataIndex;

					// This guard keeps the divisions by the window lengths below nonzero.
					if (beforeI_EndPointEvent > beforeI_SeperatePointEvent
							&& afterI_EndPointNoise > afterI_BeginPointNoise) {
						// POINT C! is there really pure noise here?
						// 1). first check point B, av attenuation.. (from beforeI_SeperatePointEvent to
						// beforeI_EndPointEvent)
						int sliding = roughKeyEvents.events[i].eventEndDataIndex
								- roughKeyEvents.events[i].eventBeginDataIndex; // step: the event width
						float firstAttCoeff = (float) getLSAAttenuationCoefficient(beforeI_SeperatePointEvent,
								beforeI_EndPointEvent);
						float avAttCoeffOfAllCleanEvents = 0, att;
						float avCleanNoiseA = 0;
						int cnt = 0; // counter
						int correctedReflectionStart = beforeI_SeperatePointEvent;
						int correctedReflectionEnd = beforeI_EndPointEvent;
						int correctedNoiseStart = beforeI_BeginPointORG;
						// Slides the window left by one event width while its start stays at or
						// after the previous event's end. Only attenuations under twice the first
						// window's count toward the average.
						while (correctedReflectionStart >= correctedNoiseStart) {
							att = (float) getLSAAttenuationCoefficient(correctedReflectionStart,
									correctedReflectionEnd);
							if (att < 2 * firstAttCoeff) {
								avAttCoeffOfAllCleanEvents += att;
								cnt++;
							}
							correctedReflectionStart -= sliding;
							correctedReflectionEnd -= sliding;
						}
						avAttCoeffOfAllCleanEvents /= Math.max(1, cnt);
						// An average below 0.15 is replaced by the attenuation over the whole span
						// since the previous event.
						if (0.15 > avAttCoeffOfAllCleanEvents) {
							avAttCoeffOfAllCleanEvents = (float) getLSAAttenuationCoefficient(beforeI_BeginPointORG,
									beforeI_EndPointEvent);
						}
						// Noise level is the mean absolute step between neighbouring samples.
						for (j = beforeI_SeperatePointEvent; j < beforeI_EndPointEvent; j++) {
							avCleanNoiseA += Math.abs(dataPts.scaledData[j] - dataPts.scaledData[j + 1]);
						}
						avCleanNoiseA /= (beforeI_EndPointEvent - beforeI_SeperatePointEvent);
						// 2). check the sliding area starting at afterI_BeginPointNoise
						boolean isAllBelowNoise = true;
						cnt = 0; // calculate average linear attenuation coefficient of the sliding area
						k = afterI_BeginPointNoise; // first point in the moving area
						l = afterI_EndPointNoise; // last point in the moving area
						f = 0.0f;
						// Windows slide right by the event width until the window end passes the
						// next event's begin. The first end is never past that point, so cnt is at
						// least 1 at the division below.
						for (; l <= afterI_BeginPointORG; l += sliding) {
							float avNoiseB = 0;
							for (j = k; j < l; j++) {
								avNoiseB += Math.abs(dataPts.scaledData[j] - dataPts.scaledData[j + 1]);
							}
							avNoiseB /= (l - k);
							// the noise in the moving area is not much larger than before the event
							if (0.0f == avCleanNoiseA || avNoiseB < 40.0f * avCleanNoiseA) {
								isAllBelowNoise = false;
							}
							f += (float) getLSAAttenuationCoefficient(k, l);
							cnt++;
							k += sliding;
						}

						// End of fiber only when every window's noise is at least 40 times the
						// noise before the event.
						if (isAllBelowNoise) { // only large noise after the event: end of fiber
							roughKeyEvents.events[i].isEndOfFiber = true;
							DEBUGPRINT("END OF FIBER CRITERIA!!!\n");
						} else { // additionally check if the average att coeff of the moving area is much
									// larger than before the event
							float avAttCoeffOfMovingArea = f / cnt;
							// Needs more than 0.5 and more than 20 times the clean attenuation
							// before the event.
							if (0.5f < avAttCoeffOfMovingArea && 0.0f < avAttCoeffOfAllCleanEvents
									&& avAttCoeffOfAllCleanEvents * 20 < avAttCoeffOfMovingArea) {
								// It is no end of fiber if a following reflection event is stronger
								float maxR = -650.0f;
								// Collects the strongest reflectance of the following events,
								// stopping at the first one with zero reflectance. -650 is a floor
								// below any expected value.
								for (j = i + 1; j < roughKeyEvents.events.length
										&& 0.0f != roughKeyEvents.events[j].reflectance; j++) {
									maxR = Math.max(maxR, roughKeyEvents.events[j].reflectance);
									DEBUGPRINT("[%d]maxNextReflectance = %f\n", j, maxR);
								}
								boolean mustBeImportantEvent = maxR > roughKeyEvents.events[i].reflectance;

								if (mustBeImportantEvent) {
									DEBUGPRINT("cantBeEOF - true!\n");
								} else {
									roughKeyEvents.events[i].isEndOfFiber = true;
									DEBUGPRINT("END OF FIBER CRITERIA ATT COEFF!!!\n");
								}
							}
						}
					}
				}
				// Stops checking all later events.
				if (roughKeyEvents.events[i].isEndOfFiber) {
					break; // end of fiber found, the following events are not checked
				}
				// check here if current event found is faulty reflection event registered as a
				// EOF event
				if (roughKeyEvents.events[i].eventBeginDataIndex > startIndex) {
					boolean mustCheckPossibleEOF = false, isNonReflectNext = false;
					int cursp;
					// Verify with att coeff after this event, starting one pulse width after the
					// end of this event
					int pulseWidthInDataPoints = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],
							getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
					// Start one pulse width after the event end, capped so that cursp + 1 stays
					// inside the range.
					cursp = roughKeyEvents.events[i].eventEndDataIndex + pulseWidthInDataPoints;
					int d_end;
					if (i < roughKeyEvents.numberOfKeyEvents - 1) {
						d_end = roughKeyEvents.events[i + 1].eventBeginDataIndex;
						cursp = Math.min(cursp, roughKeyEvents.events[i + 1].eventBeginDataIndex - 1);
					} else {
						d_end = dataPts.numberOfDataPoints - 1;
						cursp = Math.min(cursp, dataPts.numberOfDataPoints - 2);
					}
					// move right to the first point whose next three samples are all greater, as
					// startpoint for the following att coeff check
					int correctRightStartPoint;
					for (; cursp < d_end; cursp++) {
						int[] rightPoints = new int[3];
						int numDroppingPoints = 0;
						for (j = 0; j < rightPoints.length; j++) {
							rightPoints[j] = Math.min(cursp + j + 1, d_end - 1);
							if (dataPts.scaledData[cursp]
									- dataPts.scaledData[rightPoints[j]] < 0.0f) {
								numDroppingPoints++;
							}
						}
						// j is 3 here, so all three following samples must be greater. If none
						// qualifies, cursp ends at d_end.
						if (numDroppingPoints == j) {
							break;
						}
					}
					correctRightStartPoint = cursp;
					// no check is needed if some area from the start point has a moderate att coeff
					mustCheckPossibleEOF = true;
					if (!isPreviousSuspicious) {
						// Steps back from d_end in steps of startIndex, which is at least 3. Any
						// window with attenuation inside (-2, 2) clears the check. Skipped while
						// the previous event is suspicious.
						for (j = d_end; j > correctRightStartPoint + startIndex; j -= startIndex) {
							f = (float) getLSAAttenuationCoefficient(correctRightStartPoint, j);
							if (f < 2.0f && f > -2.0f) {
								mustCheckPossibleEOF = false;
								DEBUGPRINT("!mustCheck[%d-%d]%f\n", correctRightStartPoint, j, f);
								break;
							}
						}
					}
					// The next and last event has zero reflectance, so it counts as
					// non-reflective.
					if (roughKeyEvents.numberOfKeyEvents - 2 == i
							&& roughKeyEvents.events[roughKeyEvents.numberOfKeyEvents - 1].reflectance == 0.0f) {
						isNonReflectNext = true; // is also must be checked!
					}

					DEBUGPRINT("event#%d mustCheck? %s isNonReflectNext? %s\n", i, mustCheckPossibleEOF ? "yes!" : "no.",
							isNonReflectNext ? "yes!" : "no.");

					if (mustCheckPossibleEOF || isNonReflectNext) {
						// Window of at most startIndex points, whose start moves back one pulse
						// width from its end. E.g. start 500, startIndex 20, d_end 600 gives end
						// 520.
						int attePointEndLocation = Math.min(d_end, correctRightStartPoint + startIndex);
						if (attePointEndLocation >= correctRightStartPoint) {
							correctRightStartPoint = attePointEndLocation - pulseWidthInDataPoints;
						}
						if (correctRightStartPoint < this.positiveDistanceIndex) {
							correctRightStartPoint = this.positiveDistanceIndex;
						}
						f = (float) getLSAAttenuationCoefficient(correctRightStartPoint, attePointEndLocation);
						DEBUGPRINT("event#%d attenuation[%d-%d]=%f\n", i, correctRightStartPoint, attePointEndLocation,
								f);

						float lowLimit, highLimit; // choose the limit of attenuation coefficient depending on if the
													// next event is non reflective event
						if (isNonReflectNext) {
							// Tighter limits when the next event is non-reflective.
							lowLimit = -10.0f;
							highLimit = 10.0f;
						} else {
							lowLimit = -200.0f;
							highLimit = 200.0f;
						}
						// Two suspicious events in a row flag the earlier one as end of fiber
						// without a break; the return loop below then stops at that event, so
						// later events are dropped anyway.
						if (f < lowLimit || f > highLimit) {
							DEBUGPRINT("isPreviousSuspicious = %s\n", isPreviousSuspicious ? "yes" : "no");
							if (isNonReflectNext) { // just only now the current event is really EOF event
								roughKeyEvents.events[i].isEndOfFiber = true;
								break; // all coming events are wrong...finish
							} else if (isPreviousSuspicious) { // previous ref event is suspicious too, so say
																// previous is eof
								roughKeyEvents.events[i - 1].isEndOfFiber = true;
							} else {
								isPreviousSuspicious = true;
								// Skips the reset below so the suspicion carries over to the next
								// checked event.
								continue;
							}
						} else {
							// say that this event is not suspected!
							isPreviousSuspicious = false;
						}
					}
				}
			}
		}

		/*************************************************************************/
		DEBUGPRINT("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE\n");
		/* And now return the reflection events */
		// Get the reflection events up to the end of fiber event
		boolean foundEOFEvent = false;
		// Copies events up to and including the first one flagged as end of fiber.
		for (i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
			returnEvents.insertEvent(roughKeyEvents.events[i]);
			if (roughKeyEvents.events[i].isEndOfFiber) {
				foundEOFEvent = true;
				break;
			}
		}
		// if at the end there is no EOF event set, add one EOF event at the last data
		// point if the attenuation allows it
		if (!foundEOFEvent) {
			// With no flagged event, a zero-width end event is added at the last data point only
			// if the attenuation after the last event is below 0.5.
			float lastFossAtten = returnEvents.numberOfKeyEvents > 0
					? (float) getLSAAttenuationCoefficient(
							returnEvents.events[returnEvents.numberOfKeyEvents - 1].eventEndDataIndex,
							dataPts.numberOfDataPoints - 1)
					: 0.0f; // attenuation coefficient from the last event until the last data point
			if (lastFossAtten < 0.5f) {
				RoughKeyEventsItem lastEvent = new RoughKeyEventsItem();
				lastEvent.eventBeginDataIndex = dataPts.numberOfDataPoints - 1;
				lastEvent.eventEndDataIndex = dataPts.numberOfDataPoints - 1;
				lastEvent.isEndOfFiber = true;
				returnEvents.insertEvent(lastEvent);
			}
		}

		DEBUGPRINT("startIndex = %d, peakPulseOffset = %d\n", startIndex, peakPos);
		return returnEvents; // ONLY THE REFLECTION EVENTS UP TO THE END OF FIBER ARE RETURNED!
	}

	/**
	 * Returns the index of the kept event, or after a deletion the result of checking the previous
	 * index again; -1 for an out-of-range index. First and last events are only removed when
	 * cursor arrangement fails.
	 */
	private int checkRoughEvent(RoughKeyEvents rkl, int indexOfEventInRkl, float minSignificantLoss, float rt) {
		int i = -1;
		RoughKeyEventsItem prev_evt = null, next_evt = null;
		if (indexOfEventInRkl >= 0 && rkl.numberOfKeyEvents > indexOfEventInRkl) {
			if (indexOfEventInRkl > 0) {
				prev_evt = rkl.events[indexOfEventInRkl - 1];
			}
			if (rkl.numberOfKeyEvents - 1 > indexOfEventInRkl) {
				next_evt = rkl.events[indexOfEventInRkl + 1];
			}

			RoughKeyEventsItem refEvent = rkl.events[indexOfEventInRkl];
			boolean is5P = false;
			// Rearrange the cursors here
			if (refEvent.isCursors5PArranged()) {
				refEvent.optimizeRightLSALine(this, next_evt);
				refEvent.recalcEventLoss(this);
			} else {
				refEvent.arrangeCursors(this, prev_evt, next_evt);
			}

			if (refEvent.isCursors5PArranged()) {
				is5P = true;
				i = indexOfEventInRkl;
			} else if (refEvent.isCursors2PArranged()) {
				i = indexOfEventInRkl;
			} else {
				System.err.printf("[%d] Erro case! checkRoughEvent cursors arrangement algo failed! Deleting...\n",
						indexOfEventInRkl);
				rkl.deleteEvent(indexOfEventInRkl);
				i = checkRoughEvent(rkl, indexOfEventInRkl - 1, minSignificantLoss, rt); // delete this incorrect event,
																											// check again!
			}

			DEBUGPRINT(false, "[%d] Checking rough event[%d-%d] %s: loss(%f), refl(%f)...\n", indexOfEventInRkl,
					refEvent.eventBeginDataIndex, refEvent.eventEndDataIndex, is5P ? "5P" : "2P", refEvent.eventLoss,
					refEvent.reflectance);

			if (prev_evt != null && next_evt != null) {
				// Zero reflectance marks a non-reflective event; nonzero reflectance below rt is
				// removed.
				if (0.0f != refEvent.reflectance && rt > refEvent.reflectance) {
					// low reflectance, delete...check again!
					DEBUGPRINT(false, "[%d] low reflectance[%d-%d] = %f < %f = rt, deleting...\n", indexOfEventInRkl,
							refEvent.eventBeginDataIndex, refEvent.eventEndDataIndex, refEvent.reflectance, rt);
					rkl.deleteEvent(indexOfEventInRkl);
					i = checkRoughEvent(rkl, indexOfEventInRkl - 1, minSignificantLoss, rt); // delete this incorrect
																										// event, check
																										// again!
				} else if (refEvent.eventLoss < minSignificantLoss && refEvent.eventLoss > -minSignificantLoss
						&& 0.0f == refEvent.reflectance) {
					// very low event loss, and there must not be a reflectance value, then delete...
					// check again!
					DEBUGPRINT(false, "[%d] low loss[%d-%d] = abs(%f) < abs(%f) = lt, deleting...\n", indexOfEventInRkl,
							refEvent.eventBeginDataIndex, refEvent.eventEndDataIndex, refEvent.eventLoss,
							minSignificantLoss);
					if (is5P) {
						DEBUGPRINT(false, "5P cursors: [%d-%d]%d[%d-%d]\n", refEvent.cursors[2], refEvent.cursors[0],
								refEvent.cursors[4], refEvent.cursors[1], refEvent.cursors[3]);
					} else {
						DEBUGPRINT(false, "2P cursors: [%d,%d]\n", refEvent.cursors[0], refEvent.cursors[1]);
					}
					rkl.deleteEvent(indexOfEventInRkl);
					i = checkRoughEvent(rkl, indexOfEventInRkl - 1, minSignificantLoss, rt); // delete this incorrect
																										// event, check
																										// again!
				}
			}
		}
		return i;
	}

    public void doAuto(OTDRApp app) {
        // ----------------- prologue / preparation ----------------------
        float lossThreshold, endThreshold, reflectanceThreshold;         // in dB!

        // Thresholds are kept in fxdParams in thousandths of a dB; e.g. 50 becomes 0.05 dB. The
        // reflectance threshold is stored positive and negated here, so 65000 becomes -65 dB.
        endThreshold = ((float)  fxdParams.endOfFiberThreshold) / 1000.0f;
        reflectanceThreshold = -(((float)  fxdParams.reflectanceThreshold) / 1000.0f);
        lossThreshold = ((float)  fxdParams.lossThreshold) / 1000.0f;

        // The key events are rebuilt from scratch on every call. An event whose insertKeyEvent
        // returns -1 is reported and skipped.
        keyEvents.deleteAllKeyEvents();

        // A zero threshold means unset and falls back to the default. The test is made after
        // scaling, so only a stored 0 triggers it.
        if (0.0f == lossThreshold)
            lossThreshold = 0.05f; // in dB!

        if (0.0f == reflectanceThreshold)
            reflectanceThreshold = -65.0f; // in dB!


        if (0.0f == endThreshold)
            endThreshold = 5.0f; // in dB
        // -------------- finding of rough events, using rough data -------------
        RoughKeyEvents roughEvents = doRoughAuto(endThreshold, reflectanceThreshold, lossThreshold);

        DEBUGPRINT(false, "Filter events: lt(%f), rt(%f), et(%f)...\n", lossThreshold, reflectanceThreshold, endThreshold);
        int i=0;
        while (roughEvents.numberOfKeyEvents > i) {
            // checkRoughEvent returns an index and the loop then steps one past it, so the next
            // check starts right after whatever index it hands back, not simply at i + 1.
            i = checkRoughEvent(roughEvents, i, lossThreshold, reflectanceThreshold);
            i++;
        }


        // dA holds the end index of the previous event, so the lead-in attenuation is fitted from
        // that end up to the sample just before the current event. It stays -1 for the first
        // event, which gets 0.
        int dA = -1;
        short keyEventIndex;
        int roughEventIndex = 0;
        while (roughEventIndex < roughEvents.numberOfKeyEvents) {
            RoughKeyEventsItem roughEvent = roughEvents.events[roughEventIndex];
            int eventTime = Math.round(getIndexTime(roughEvent.eventBeginDataIndex));

            keyEventIndex = keyEvents.insertKeyEvent(eventTime);
            DEBUGPRINT(false, "inserted key event [%d].\n", keyEventIndex);
            if (keyEventIndex == -1) {
                System.err.printf("Error: [%d] can't insert event!\n", roughEventIndex);
                roughEventIndex++;
                continue;
            }

            keyEvents.events[keyEventIndex].eventPropagationTime = eventTime;
            keyEvents.events[keyEventIndex].eventReflectance = (int) (roughEvent.reflectance * 1000.0f);
            double leadInAttCoeff;
            if (dA >= 0)
                leadInAttCoeff = getLSAAttenuationCoefficient(dA, roughEvent.eventBeginDataIndex - 1);
            else // для первого события там может быть всякое
                leadInAttCoeff = 0;

            dA = roughEvent.eventEndDataIndex;

            // The value is stored in thousandths and clamped to the short range before the cast so
            // it cannot wrap; e.g. 0.35 becomes 350, and 40.0 becomes 32767 instead of a negative
            // number.
            leadInAttCoeff *= 1000;

            if (leadInAttCoeff > Short.MAX_VALUE)
                leadInAttCoeff = Short.MAX_VALUE;

            if (leadInAttCoeff < Short.MIN_VALUE)
                leadInAttCoeff = Short.MIN_VALUE;

            keyEvents.events[keyEventIndex].attenuationCoefficientLeadInFiber = (short) Math.round(leadInAttCoeff);

            if (roughEvent.isCursors5PArranged()) { // 5-point technique

                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[0] = (byte) 'L';
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[1] = (byte) 'S';


                // Marker order is: section start, before the event, after the event, section end,
                // the event itself. This is the same index mapping as measCursors in
                // doAuto_before20250109 (2, 0, 1, 3, 4).
                keyEvents.events[keyEventIndex].markerLocations[0] = Math.round(getIndexTime(roughEvent.cursors[RoughKeyEventsItem.LSA_IDX_B2]));
                keyEvents.events[keyEventIndex].markerLocations[1] = Math.round(getIndexTime(roughEvent.cursors[RoughKeyEventsItem.LSA_IDX_A1]));
                keyEvents.events[keyEventIndex].markerLocations[2] = Math.round(getIndexTime(roughEvent.cursors[RoughKeyEventsItem.LSA_IDX_A2]));
                keyEvents.events[keyEventIndex].markerLocations[3] = Math.round(getIndexTime(roughEvent.cursors[RoughKeyEventsItem.LSA_IDX_B1]));
                keyEvents.events[keyEventIndex].markerLocations[4] = Math.round(getIndexTime(roughEvent.cursors[RoughKeyEventsItem.LSA_IDX_E3]));

            } else {// fast 2-point here
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[0] = '2';
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[1] = 'P';
                keyEvents.events[keyEventIndex].markerLocations[0] = Math.round(getIndexTime(roughEvent.cursors[RoughKeyEventsItem.LSA_IDX_A1]));
                keyEvents.events[keyEventIndex].markerLocations[1] = Math.round(getIndexTime(roughEvent.cursors[RoughKeyEventsItem.LSA_IDX_A2]));

                // In 2-point mode the section markers are zeroed and the event marker repeats
                // cursor 0.
                keyEvents.events[keyEventIndex].markerLocations[2] = 0;
                keyEvents.events[keyEventIndex].markerLocations[3] = 0;
                keyEvents.events[keyEventIndex].markerLocations[4] = Math.round(getIndexTime(roughEvent.cursors[RoughKeyEventsItem.LSA_IDX_A1]));
            }

            // The code is decided from the truncated int, so a reflectance of -0.0004 dB gives
            // (int) -0.4 == 0 and is coded non-reflective.
            if (keyEvents.events[keyEventIndex].eventReflectance == 0)
                keyEvents.events[keyEventIndex].eventCode[0] = KeyEventsItem.EVENT_TYPE_NON_REFLECTED; // non-reflection
            else keyEvents.events[keyEventIndex].eventCode[0] = KeyEventsItem.EVENT_TYPE_REFLECTED; // reflection

            if (roughEventIndex == roughEvents.numberOfKeyEvents - 1) {
                DEBUGPRINT(false, "eventIndex = %d\n", keyEventIndex);
                // The last event is 'O' only when it starts at the very last data point. Any other
                // last event is an ordinary end 'E'.
                if (roughEvent.eventBeginDataIndex == dataPts.numberOfDataPoints-1) {
                    DEBUGPRINT(false, "---------------------------END OF FIBER TYPE O!!!\n");
                    keyEvents.events[keyEventIndex].eventCode[1] = 'O';
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_OUT_OF_RANGE);
                }
                else {
                    DEBUGPRINT(false, "---------------------------END OF FIBER TYPE E!!!\n");
                    keyEvents.events[keyEventIndex].eventCode[1] = 'E';
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_END_OF_FIBER);
                }
            } else {
                keyEvents.events[keyEventIndex].eventCode[1] = 'F';
                if (keyEvents.events[keyEventIndex].eventPropagationTime == 0) // start
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_BEGIN_OF_FIBER);
                else if (keyEvents.events[keyEventIndex].isReflectedEvent())
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_REFLECTED);
                else if (keyEvents.events[keyEventIndex].isNonReflectedEvent()) {
                    if (0 < roughEvent.eventLoss)
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_LOSS);
                    else
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_GAIN);
                } else
                    keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_SOFT);
            }

            keyEvents.events[keyEventIndex].setLandmarkNumber(-1); // 0xFFFF

            // Math.round returns an int, and it is clamped to the short range before the cast;
            // e.g. 0.1234 dB becomes 123. End-of-fiber events always store 0.
            float lossMilliDb = (float) Math.round(roughEvent.eventLoss * 1000.0f);
            if (lossMilliDb < Short.MIN_VALUE)
                lossMilliDb = Short.MIN_VALUE;

            if (lossMilliDb > Short.MAX_VALUE)
                lossMilliDb = Short.MAX_VALUE;

            if (keyEvents.events[keyEventIndex].isEndOfFiber(true))
                keyEvents.events[keyEventIndex].eventLoss = 0;
            else keyEvents.events[keyEventIndex].eventLoss = (short) lossMilliDb;

            roughEventIndex++;
        }


        // ----------- calculating essentials: end-to-end loss and ORL -----------------------
        recalcAndFixFullLossAndORL();

        // done!
        DEBUGPRINT("added %d landmarks\n", KmlProvider.reallocateKeyEventsLandmarks(this));
    }

    public void doAuto_before20250109(OTDRApp app) {
        float lossThreshold, endThreshold, reflectanceThreshold;         // in dB!

        endThreshold = ((float)  fxdParams.endOfFiberThreshold) / 1000.0f;
        reflectanceThreshold = -(((float)  fxdParams.reflectanceThreshold) / 1000.0f);
        lossThreshold = ((float)  fxdParams.lossThreshold) / 1000.0f;

        keyEvents.deleteAllKeyEvents();

        if (0.0f == lossThreshold)
            lossThreshold = 0.05f; // in dB!

        if (0.0f == reflectanceThreshold)
            reflectanceThreshold = -65.0f; // in dB!


        if (0.0f == endThreshold)
            endThreshold = 5.0f; // in dB

        // -------------- finding of rough events, using rough data -------------
        RoughKeyEvents roughEvents = doRoughAuto(endThreshold, reflectanceThreshold, lossThreshold);

        // -------------- recalc essentials - linear approximation, linearity coefficients and etc. -------------

        // measCursors: 0 - before the event, 1 - after the event, 2 - start of the section, 3 - end of the section, 4 - event
        int[] measCursors = new int[5];

        int dA = -1;
        short keyEventIndex;
        int i = 1;
        // Each inner event needs events[i + 1] for its section end. After any deletion the scan
        // restarts at 1, because the neighbours' cursors have changed.
        while (i < roughEvents.numberOfKeyEvents - 1) { // inner events only; the first and the last ones are kept

            measCursors[4] = roughEvents.events[i].eventBeginDataIndex; // event absolutely
            measCursors[0] = roughEvents.events[i].eventBeginDataIndex - 1; // before
            if (i > 0)
                measCursors[2] = roughEvents.events[i - 1].eventEndDataIndex;
            else
                measCursors[2] = 0;
            measCursors[1] = roughEvents.events[i].eventEndDataIndex; // after

            measCursors[3] = roughEvents.events[i + 1].eventBeginDataIndex;

            lsaLine[0] = getLSALine(measCursors[2], measCursors[0]);
            lsaLine[1] = getLSALine(measCursors[3], measCursors[1]);

            // the loss from the approximation lines must have the same sign as the loss from the rough analysis
            // (0 < loss == "потеря" и loss < 0 == "усиление"); otherwise the loss is reset to zero
            float met = lsaLine[1].getY(measCursors[4]) - lsaLine[0].getY(measCursors[4]);
            // met is the step between the two fitted lines at the event point. A sign opposite to
            // the rough loss zeroes it, and NaN or infinity from a degenerate fit is zeroed too.
            if ((0.0f < roughEvents.events[i].eventLoss && met < 0.0f) || (0.0f > roughEvents.events[i].eventLoss && met > 0.0f)) {
                DEBUGPRINT(false, "[%d, %d] несостыковочка, однако!!! calculated eventLoss=%f|%f=roughKeyEvents.events[%d].eventLoss - approx from analysis\n",
                        roughEvents.events[i].eventBeginDataIndex, roughEvents.events[i].eventEndDataIndex, met, roughEvents.events[i].eventLoss, i);
                met = 0.0f;
            }
            roughEvents.events[i].eventLoss = met;


            if (Float.isInfinite(roughEvents.events[i].eventLoss) || Float.isNaN(roughEvents.events[i].eventLoss))
                roughEvents.events[i].eventLoss = 0.0f;

            // A non-reflective event whose loss lies strictly within plus or minus lossThreshold
            // is deleted; e.g. 0.03 dB with lt = 0.05.
            if (roughEvents.events[i].eventLoss < lossThreshold && roughEvents.events[i].eventLoss > -lossThreshold && roughEvents.events[i].reflectance == 0.0f
                && i < roughEvents.numberOfKeyEvents) {
                // a tiny non-reflective event below the loss threshold is a false one: delete it and start over
                DEBUGPRINT(false, "[%d] OOOOHHHHH, false event[%d-%d] fixed!!! eventLoss = %f, lt = %f\n",
                        i, roughEvents.events[i].eventBeginDataIndex, roughEvents.events[i].eventEndDataIndex,
                        roughEvents.events[i].eventLoss, lossThreshold);
                DEBUGPRINT(false, "cursors: [%d-%d]%d[%d-%d]\n",
                        measCursors[2], measCursors[0], measCursors[4], measCursors[1], measCursors[3]);
                roughEvents.deleteEvent(i);
                i = 1;
                continue;
            }
            i++;
        }

        // ------------- converting to keyevents array -----------------------------

        int j = 0;
        while (j < roughEvents.numberOfKeyEvents) {
            DEBUGPRINT(false, "roughEvent[%d], beginIndex = %d, endIndex = %d, reflectance = %f\n",
                    j, roughEvents.events[j].eventBeginDataIndex, roughEvents.events[j].eventEndDataIndex, roughEvents.events[j].reflectance);


            // inner reflective events below the reflectance threshold are skipped
            if (j != roughEvents.numberOfKeyEvents - 1 && j != 0 && 0.0f != roughEvents.events[j].reflectance && reflectanceThreshold > roughEvents.events[j].reflectance) {
                DEBUGPRINT(false, "reflectance = %f < %f = rt", roughEvents.events[j].reflectance, reflectanceThreshold);
                j++;
                continue;
            }


            measCursors[4] = roughEvents.events[j].eventBeginDataIndex; // event absolutely
            measCursors[0] = Math.max(0, roughEvents.events[j].eventBeginDataIndex - 1);
            if (j > 0)
                measCursors[2] = roughEvents.events[j - 1].eventEndDataIndex;
            else
                measCursors[2] = 0;
            // For the last event the section runs to the final data point, and the "after" cursor
            // is the point just before it.
            if (j == roughEvents.numberOfKeyEvents - 1) { // last event
                measCursors[3] = dataPts.numberOfDataPoints - 1;
                measCursors[1] = measCursors[3] - 1;
            } else {
                measCursors[1] = roughEvents.events[j].eventEndDataIndex;
                measCursors[3] = roughEvents.events[j + 1].eventBeginDataIndex;
            }

            lsaLine[0] = getLSALine(measCursors[2], measCursors[0]);
            lsaLine[1] = getLSALine(measCursors[3], measCursors[1]);

            if (j == roughEvents.numberOfKeyEvents - 1) {
                if (0.0f == roughEvents.events[j].reflectance) { // nothing is known about the reflection of the last event
                    // try to find a minimum.
                    int targetPoint = roughEvents.events[j].eventBeginDataIndex;
                    // targetPoint ends as the lowest scaledData sample in [begin, end), starting
                    // from begin itself if nothing is lower.
                    for (int i0 = roughEvents.events[j].eventBeginDataIndex; i0 < roughEvents.events[j].eventEndDataIndex; i0++) {
                        if (dataPts.scaledData[i0] < dataPts.scaledData[targetPoint])
                            targetPoint = i0;
                    }

                    roughEvents.events[j].reflectance = calcReflectance(roughEvents.events[j].eventBeginDataIndex, targetPoint);
                }

                roughEvents.events[j].eventLoss = lsaLine[1].getY(measCursors[4]) - lsaLine[0].getY(measCursors[4]);


                if (Float.isInfinite(roughEvents.events[j].eventLoss) || Float.isNaN(roughEvents.events[j].eventLoss))
                    roughEvents.events[j].eventLoss = 0.0f;
            }

            if (Float.isInfinite(roughEvents.events[j].reflectance) || Float.isNaN(roughEvents.events[j].reflectance))
                roughEvents.events[j].reflectance = 0.0f;

            int eventTime = Math.round(getIndexTime(roughEvents.events[j].eventBeginDataIndex));
            keyEventIndex = keyEvents.insertKeyEvent(eventTime);
            if (keyEventIndex == -1) {
                DEBUGPRINT(false, "eventIndex = -1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!! \n");

            } else {
                keyEvents.events[keyEventIndex].eventPropagationTime = eventTime;
                keyEvents.events[keyEventIndex].eventReflectance = (int) (roughEvents.events[j].reflectance * 1000.0f);

                float coefficient;

                // The slope of the lead-in fit is taken over the distance from section start to
                // the point before the event, times 1000. With no samples in between, as for a
                // first event at index 0, it is 0.
                if (measCursors[2] < measCursors[0]) { // if attenuation could be calculated...
                    float eventLength = (float) recalcDistance(measCursors[2], measCursors[0]);
                    coefficient = ((lsaLine[0].getY(measCursors[0]) - lsaLine[0].getY(measCursors[2])) / eventLength
                    ) * 1000.0f;
                } else
                    coefficient = 0.0f;

                // overflow check
                if (coefficient > Short.MAX_VALUE)
                    coefficient = Short.MAX_VALUE;

                if (coefficient < Short.MIN_VALUE)
                    coefficient = Short.MIN_VALUE;

                keyEvents.events[keyEventIndex].attenuationCoefficientLeadInFiber = (short) Math.round(coefficient);

                // automatic 5-point strictly :)
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[0] = (byte) 'L';
                keyEvents.events[keyEventIndex].lossMeasurmentTechnique[1] = (byte) 'S';
                keyEvents.events[keyEventIndex].markerLocations[0] = Math.round(getIndexTime(measCursors[2]));
                keyEvents.events[keyEventIndex].markerLocations[1] = Math.round(getIndexTime(measCursors[0]));
                keyEvents.events[keyEventIndex].markerLocations[2] = Math.round(getIndexTime(measCursors[1]));
                keyEvents.events[keyEventIndex].markerLocations[3] = Math.round(getIndexTime(measCursors[3]));
                keyEvents.events[keyEventIndex].markerLocations[4] = Math.round(getIndexTime(measCursors[4]));

                if (keyEvents.events[keyEventIndex].eventReflectance == 0)
                    keyEvents.events[keyEventIndex].eventCode[0] = KeyEventsItem.EVENT_TYPE_NON_REFLECTED; // non-reflection
                else keyEvents.events[keyEventIndex].eventCode[0] = KeyEventsItem.EVENT_TYPE_REFLECTED; // reflection

                if (j == roughEvents.numberOfKeyEvents - 1) { // it is the last event at the curve!
                    DEBUGPRINT(false, "eventIndex = %d\n", (int) keyEventIndex);
                    if (roughEvents.events[j].eventBeginDataIndex == dataPts.numberOfDataPoints-1) {
                        DEBUGPRINT(false, "---------------------------END OF FIBER TYPE O!!!\n");
                        keyEvents.events[keyEventIndex].eventCode[1] = 'O';
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_OUT_OF_RANGE);
                    }
                    else {
                        DEBUGPRINT(false, "---------------------------END OF FIBER TYPE E!!!\n");
                        keyEvents.events[keyEventIndex].eventCode[1] = 'E';
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_END_OF_FIBER);
                    }
                } else {
                    keyEvents.events[keyEventIndex].eventCode[1] = 'F';
                    if (keyEvents.events[keyEventIndex].eventPropagationTime == 0) // start
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_BEGIN_OF_FIBER);
                    else if (keyEvents.events[keyEventIndex].isReflectedEvent())
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_REFLECTED);
                    else if (keyEvents.events[keyEventIndex].isNonReflectedEvent()) {
                        if (0 < roughEvents.events[j].eventLoss)
                            keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_LOSS);
                        else
                            keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_GAIN);
                    } else
                        keyEvents.events[keyEventIndex].comment = OTDRActivity.getActivity().getString(R.string.KEY_EVENTS_SOFT);
                }

                keyEvents.events[keyEventIndex].setLandmarkNumber(-1); // 0xFFFF

                float lossMilliDb = (float) Math.round(roughEvents.events[j].eventLoss * 1000.0f);
                if (lossMilliDb < Short.MIN_VALUE)
                    lossMilliDb = Short.MIN_VALUE;

                if (lossMilliDb > Short.MAX_VALUE)
                    lossMilliDb = Short.MAX_VALUE;

                if (keyEvents.events[keyEventIndex].isEndOfFiber(true))
                    keyEvents.events[keyEventIndex].eventLoss = 0;
                else keyEvents.events[keyEventIndex].eventLoss = (short) lossMilliDb;

            }
            j++;
        }


        // ----------- calculating essentials: end-to-end loss and ORL -----------------------
        recalcAndFixFullLossAndORL();

        // done!
        DEBUGPRINT("added %d landmarks\n", KmlProvider.reallocateKeyEventsLandmarks(this));
        // Selects the first event when there is any, otherwise -1 as the field expects.
        if (numberOfKeyEvents() > 0)
            currentEventIndex = 0;
        else
            currentEventIndex = -1;
    }

    // recalculates the end-to-end loss and ORL between the after-pulse index and the last key event
    private void recalcAndFixFullLossAndORL() {

        // Does nothing without scaled data. With no key events the previous loss and ORL values
        // stay untouched.
        if (dataPts.scaledData == null)
            return;

        if (keyEvents.numberOfKeyEvents() > 0) {
            // index of the fiber end (corresponds to the last event)
            int afterPulseIndex = this.afterPulseIndex;
            // The fiber end index is recovered from the last key event's time, so it depends on
            // getTimeIndex inverting getIndexTime.
            int fiberEndIndex = getTimeIndex(keyEvents.events[keyEvents.numberOfKeyEvents() - 1].eventPropagationTime);

            float endToEndLoss = (dataPts.scaledData[fiberEndIndex] - dataPts.scaledData[afterPulseIndex]);

            // Loss and ORL are stored in thousandths of a dB. The marker positions are truncated
            // by the cast, unlike the rounded event markers.
            keyEvents.endToEndLoss = Math.round(endToEndLoss * 1000.0f);
            keyEvents.endToEndMarkerPosition[0] = (int) getIndexTime(afterPulseIndex);
            keyEvents.endToEndMarkerPosition[1] = (int) getIndexTime(fiberEndIndex);

            float orl = calcORL(afterPulseIndex, fiberEndIndex);

            keyEvents.opticalReturnLoss = Math.round(1000.0f * orl);
            keyEvents.opticalReturnLossMarkerPosition[0] = (int) getIndexTime(afterPulseIndex);
            keyEvents.opticalReturnLossMarkerPosition[1] = (int) getIndexTime(fiberEndIndex);

            DEBUGPRINT("[%d, %d] endToEndLoss = %f, line ORL = %f\n", afterPulseIndex, fiberEndIndex,
                    endToEndLoss, orl);
        }
    }

    /**
     * Returns the population standard deviation (divided by n) of the samples around their own
     * least-squares line. The range is inclusive and may be given in either order, and a
     * single-point range returns 0.
     */
    public float calcStandardDeviation(int startIndex, int endIndex) {
        LSALineParameters lineParams;
        float deviation = 0.0f;
        float standardDeviation = 0.0f;


        if (endIndex == startIndex)
            return 0.0f;

        if (startIndex > endIndex) {
            int tempIndex = endIndex;
            endIndex = startIndex;
            startIndex = tempIndex;
        }

        lineParams = getLSALine(startIndex, endIndex);

        // calcuate a standard deviation
        for (int i0 = startIndex; i0 <= endIndex; i0++)
            deviation = (float) (deviation + Math.pow(dataPts.scaledData[i0] - lineParams.getY(i0), 2));


        // n counts both ends: indices 10..19 give 10 samples.
        float variance = deviation / (float) (endIndex - startIndex + 1);

        standardDeviation = (float) Math.sqrt(variance);

        return standardDeviation;
    }

    /**
     * Largest absolute residual between the samples and their own fitted line over the inclusive
     * range. It is 0 when every point lies on the line.
     */
    private float calcMaxDeviation(int startIndex, int endIndex) {

        if (startIndex > endIndex) {
            int tempIndex = endIndex;
            endIndex = startIndex;
            startIndex = tempIndex;
        }

        LSALineParameters aLine = getLSALine(startIndex, endIndex);
        float maxDeviation = 0.0f;

        for (int i = startIndex; i <= endIndex; i++) {
            float v = Math.abs(aLine.getY(i) - dataPts.scaledData[i]);
            maxDeviation = Math.max(maxDeviation, v);
        }

        return maxDeviation;
    }

    /**
     * result[0] is the smallest non-zero residual against the given line, result[1] the mean of
     * all residuals including zeros, and result[2] the largest. If every residual is 0, result[0]
     * stays Float.MAX_VALUE.
     */
    private float[] calcMinAverMaxDeviation(LSALineParameters params, int startIndex, int endIndex) {
        float min = Float.MAX_VALUE, max = Float.MIN_VALUE, average = 0.0f;
        int averCount = 0;

        if (startIndex > endIndex) {
            int tempIndex = endIndex;
            endIndex = startIndex;
            startIndex = tempIndex;
        }

        float[] result = new float[3];

        for (int i0 = startIndex; i0 <= endIndex; i0++) {
            float v = Math.abs(params.getY(i0) - dataPts.scaledData[i0]);
            if (v > 0.0f)
                min = Math.min(min, v);
            average += v;
            averCount++;
            max = Math.max(max, v);
        }

        if (averCount > 0)
            average /= averCount;

        result[0] = min;
        result[1] = average;
        result[2] = max;

        return result;
    }

    // sorts in descending order
    private float[] bSort(int size, float[] arr) {
        // Swaps when current <= next, which moves smaller values toward the end. The array is
        // sorted in place and the same array is returned.
        for (int i = size - 1; i >= 0; i--) {
            for (int j = 0; j <= i; j++) {
                float current = arr[j];
                float next = arr[j + 1];
                if (current <= next) {
                    arr[j + 1] = current;
                    arr[j] = next;
                }
            }
        }
        return arr;
    }

    /**
     * Converts scaledData in place from dB to linear level: 10^(x / -5), so 5 becomes 0.1 and 0
     * becomes 1. Calling it twice transforms already converted values again.
     */
    public void convertToPowerLevels() {
        if (!isDataPtsPresent)
            return;

        if (dataPts.scaledData == null)
            return;

        dataPts.maxData = -2147.3853f;
        dataPts.minData = 2147.3853f;
        // maxData and minData start from fixed seeds and are rebuilt from the converted samples.
        for (int q = 0; q < dataPts.numberOfDataPoints; q++) {
            dataPts.scaledData[q] = (float) Math.pow(10, dataPts.scaledData[q] / -5.0f);
            dataPts.maxData = Math.max(dataPts.maxData, dataPts.scaledData[q]);
            dataPts.minData = Math.min(dataPts.minData, dataPts.scaledData[q]);
        }
    }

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
        float[] sourceData = data.clone();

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
        // For a window of 7 this is 3, the middle of the window. The loop starts here so the first
        // window index, dataIndex - nOffset, is never negative. The first nOffset points are left
        // unfiltered.
        int nOffset = nOfA / 2;

        DEBUGPRINT("nOfA = %d\n", nOfA);

        for (int dataIndex = nOffset ; dataIndex < dataPts.numberOfDataPoints ; dataIndex++) {

            for (int k = 0 ; k < nOfA ; k++) {
                // Indices past the end are clamped to the last point, so windows near the end
                // repeat the last sample.
                window[k] = sourceData[Math.min(dataIndex - nOffset + k, dataPts.numberOfDataPoints - 1)];
            }

            window = bSort(nOfA - 1, window);

            try {
                // Takes the middle value of the sorted window, its median.
                data[dataIndex] = window[nOffset];
            }
            catch (Exception e) {
                e.printStackTrace();
                System.err.printf("\n----------------\ndataIndex = %d (from %d), n_offset = %d (from %d)\n----------------\n",
                        dataIndex, dataPts.numberOfDataPoints, nOffset,
                        nOfA);
            }
        }

        return data;
    }

    // Median filter over the scaled data; the raw data is updated accordingly.
    public void doMedian() {

        // Same filter as doMedian(float[]), applied to scaledData in place.
        float[] sourceData = dataPts.scaledData.clone();

        int nOfA = getIndexAfterPulse(true) / 3;

        if (nOfA < 3) {
            nOfA = 3;
        }

        // the window size must be odd
        if (nOfA == nOfA / 2 * 2) {
            nOfA++;
        }

        float[] window = new float[nOfA];
        int nOffset = nOfA / 2;

        DEBUGPRINT("nOfA = %d\n", nOfA);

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
                        dataIndex, dataPts.numberOfDataPoints, nOffset,
                        nOfA);
            }

            // Keeps the integer data in step with the filtered scaled value. A scaled value of 2.5
            // with scale factor 1000 gives round(2.5 * 1e6 / 1000) = 2500.
            dataPts.data[dataIndex] = (int) Math.round((double) dataPts.scaledData[dataIndex] * 1E06
                    / (double) dataPts.scaleFactors[0]);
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
                    minPulseIndex,
                    stdPulseIndex, numberOfLocalSamples);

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
                    DEBUGPRINT("inhomogeneityWeights[%d] = %f\n", i,
                            dataPts.inhomogeneityWeights[i]);
                    dataPts.inhomogeneityWeights[i] = 0.0F;
                }

                if (dataPts.inhomogeneityWeights[i] > 1.0F) {
                    DEBUGPRINT("inhomogeneityWeights[%d] = %f\n", i,
                            dataPts.inhomogeneityWeights[i]);
                    dataPts.inhomogeneityWeights[i] = 1.0F;
                }
            }

            dataPts.averageInhomogeneityWeight /= (float) (toIndex - fromIndex + 1);

            DEBUGPRINT("averageInhomogeneityWeight = %f\n", dataPts.averageInhomogeneityWeight);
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

    /**
     * Deletes the key events whose data index lies between the two indices, both included. The
     * indices may come in either order.
     */
    public void deleteEventsBetweenCursors(int index1, int index2) {
        int from = Math.min(index1, index2);
        int to = Math.max(index1, index2);
        // from the last event down, so the events still to be checked keep their indices
        for (int i = numberOfKeyEvents() - 1; i >= 0; i--) {
            int index = getTimeIndex(keyEvents.events[i].eventPropagationTime);
            if (from <= index && index <= to) {
                keyEvents.deleteEvent((short) i);
            }
        }
        if (currentEventIndex >= numberOfKeyEvents()) {
            currentEventIndex = numberOfKeyEvents() - 1;
        }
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

    /**
     * TQ_Bad when there is no trace, when the fiber ends right after the launch pulse (not
     * connected), or when the level after the pulse stands less than the end-of-fiber threshold
     * above the noise at the trace end (dirty connector). TQ_Good otherwise.
     */
    public TraceQuality checkTraceQuality() {
        if (!isDataPtsPresent || null == dataPts.scaledData || afterPulseIndex < 0 || isEndOfFiberJustAfterPulse) {
            return TraceQuality.TQ_Bad;
        }
        return (getDataToMaxNoiseRatio(afterPulseIndex, 10) < fxdParams.endOfFiberThreshold / 1000.0) ?
                TraceQuality.TQ_Bad : TraceQuality.TQ_Good;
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

            cursor[CURSOR_LA_INDEX].setDataIndex(getTimeIndex(item.markerLocations[0]));
            cursor[CURSOR_A_INDEX].setDataIndex(getTimeIndex(item.markerLocations[1]));
            cursor[CURSOR_B_INDEX].setDataIndex(getTimeIndex(item.markerLocations[2]));
            cursor[CURSOR_RB_INDEX].setDataIndex(getTimeIndex(item.markerLocations[3]));
            cursor[CURSOR_CENTER_INDEX].setDataIndex(getTimeIndex(item.markerLocations[4]));

            lsaLine[0] = getLSALine(cursor[CURSOR_LA_INDEX].getDataIndex(),
                                    cursor[CURSOR_A_INDEX].getDataIndex());
            lsaLine[1] = getLSALine(cursor[CURSOR_RB_INDEX].getDataIndex(),
                                    cursor[CURSOR_B_INDEX].getDataIndex());
        }

        else { // 2p line

            mode = MeasureMode.MEASURE_MODE_2P_LOSS;

            cursor[CURSOR_A_INDEX].setDataIndex(getTimeIndex(item.markerLocations[0]));
            cursor[CURSOR_B_INDEX].setDataIndex(getTimeIndex(item.markerLocations[1]));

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
            return (noiseLevel - (double)dataPts.scaledData[index]);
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

    /**
     * Data points covered by the pulse on the trace: the pulse width combined with the
     * photodetector rise time 0.35 / bandwidth (root of the sum of squares), over the time of one
     * point (dataSpacing is 100 ps per 10000 points). The times of the trace are one way, so the
     * light sent back covers half of that duration. At least one point.
     */
    private int getPulseWidthOnTheScreenInDataPoints(float pulseWidthNs, float bandwidthMHz) {
        double durationNs = Math.hypot(pulseWidthNs, 350.0 / bandwidthMHz);
        int points = Math.max(1, (int) Math.round(durationNs / 2 * 100000.0 / fxdParams.dataSpacing[0]));
        DEBUGPRINT(SOR_CALC_PULSE_DEBUG, "pulse %f ns, bandwidth %f MHz: %d points\n", pulseWidthNs, bandwidthMHz, points);
        return points;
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
                short totalKeyEvents = (short) (numberOfKeyEvents() + 1);
                KeyEventsItem[] newEvents = new KeyEventsItem[totalKeyEvents];
                // The slot at afterIndex keeps the fresh default item; every other slot takes the
                // next old event in order. For example, 3 events with afterIndex 1 give [e0, new,
                // e1, e2], renumbered 1 to 4.
                for (i = 0, j = 0; i < totalKeyEvents; i++) {
                    newEvents[i] = new KeyEventsItem(this);
                    if (i != afterIndex) {
                        newEvents[i] = events[j];
                        j = (short) (j + 1);
                    }
                    newEvents[i].eventNumber = (short) (i + 1);
                }

                // This rebuilds events with default items, which are all overwritten by the loop
                // below, so the saved order in newEvents is what survives.
                createKeyEventsItems(totalKeyEvents);

                for (j = 0; j < totalKeyEvents; j++)
                    events[j] = newEvents[j];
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
            for (i = 0; i < numberOfKeyEvents(); i++) {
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
                // The landmark is removed while the event is still in the array, before the array
                // is rebuilt.
                SorFile.this.lnkParams.deleteLandmark(events[indexOfEventToBeDeleted]);

                KeyEventsItem[] oldEvents = events.clone();
                // Deleting the only event leaves events null; the loop then skips that one index,
                // so nothing is written to the null array.
                createKeyEventsItems((short) (events.length - 1));

                for (i = 0, j = 0; i < oldEvents.length; i++) {
                    if (indexOfEventToBeDeleted != i) {
                        events[j] = oldEvents[i];
                        events[j].eventNumber = (short) (j + 1);
                        j = (short) (j + 1);
                    }
                }
                // Landmarks after the deleted event move left by one, keyed by its 1-based number.
                SorFile.this.lnkParams
                        .shiftLandmarksLeft(indexOfEventToBeDeleted + 1);
            }
        }

        public KeyEventsItem getEventInNeighborhood(int eventTime,
                int neighborhood) {

            KeyEventsItem closestEvent = null;

            int minDiff = Integer.MAX_VALUE, diff;
            // The distance must be strictly less than neighborhood, so a neighborhood of 0 or less
            // returns null. Ties keep the earlier event, and a copy is returned so the caller
            // cannot alter the list.
            for (int i = 0; i < numberOfKeyEvents(); i++)
                if ((diff = Math.abs(events[i].eventPropagationTime - eventTime)) < neighborhood
                        && diff < minDiff) {
                    minDiff = diff;
                    closestEvent = events[i].copy();
                }

            return closestEvent;
        }

        private KeyEventsItem getClosestEventInNeighborhood(int eventTime,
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
                if ((diff = Math.abs(events[i].eventPropagationTime - eventTime)) < neighborhood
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

            eventNumber = 1;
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

            if (eventNumber >= 0) {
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
                            // The events bound to the renumbered landmarks take the new numbers.
                            refreshLandmarkNumbersInKeyEventsBlock();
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
                    landmarks[landmarkIndex] = new Landmark();
                    for (int k = 0; k < landmarks.length; k++) {
                        if (k != landmarkIndex) {
                            landmarks[k] = oldLandmarks[kd];
                            landmarks[k].landmarkNumber = (short) (k + 1);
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
                // Landmarks after an inserted one were renumbered, so their events follow.
                refreshLandmarkNumbersInKeyEventsBlock();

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
              int landmarkIndex = 0;
            Landmark ld = createLandmark(latitude,longitude);

            // The placeholder created here is replaced by ld below.
            if(!hasLandmarks()) {
                createLnkParamsItems((short)1);

            }
            else {
              // The landmark is appended at the tail regardless of distance order. The new index
              // is the old length, e.g. 3 landmarks give index 3 and number 4.
              landmarks = Arrays.copyOf(landmarks,landmarks.length + 1);
              landmarkIndex = landmarks.length -1;
            }

            ld.landmarkNumber =  (short)(landmarkIndex + 1);
            if(null != keyEvent) keyEvent.setLandmarkNumber(ld.landmarkNumber);
            // Without a key event the landmark is unbound (related number 0) and located at
            // sampleNumber.
            ld.relatedEventNumber = null == keyEvent ? 0 : keyEvent.eventNumber;
            ld.landmarkLocation = null == keyEvent ? sampleNumber : keyEvent.eventPropagationTime;

            landmarks[landmarkIndex] = ld;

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
        return 6.371E06  * c;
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
        double fractionalMinutes = (v - hours) * 60;
        long minutes = (long)fractionalMinutes;
        long secs = (long)((fractionalMinutes - minutes) * 60 * 100);
        return hours* 1000000L  + minutes* 10000L + secs;
    }

    private double gpsLongCoordToFloat(long v) {
        long hours = v / 1000000;
        long minutes = (v - hours* 1000000) / 10000;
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
        public void deleteEvent(final int position) {

            if (numberOfKeyEvents <= 0) {
                return;
            }
            if (position < 0 || position >= numberOfKeyEvents) {
                return;
            }
            RoughKeyEventsItem[] newEvents = new RoughKeyEventsItem[numberOfKeyEvents - 1];
            for (int i = 0; i < numberOfKeyEvents - 1; i++) {
                newEvents[i] = new RoughKeyEventsItem();
            }

            for (int curNumEvent = 0, curNumNewEvent = 0; curNumEvent < numberOfKeyEvents; curNumEvent++) {
                if (position != curNumEvent) {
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
            return cursors[LSA_IDX_A1]>= 0 && cursors[LSA_IDX_A2]>= 0;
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

                eventLoss = endLSALine.getY(cursors[LSA_IDX_E3]) - begLSALine.getY(cursors[LSA_IDX_E3]);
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

    enum TraceQuality {
        TQ_Good,
        TQ_Bad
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
                // A new range starts from no results, so a second call does not add to the first.
                averData = minNoiseAmpl = maxNoiseAmpl = averNoiseAmpl = minDeltaSample = maxDeltaSample = averDeltaSample = 0f;
                minInflectionData = maxInflectionData = 0f;
                averDataCounter = maxNoisePeriod = averNoisePeriod = minNoisePeriod = averNoiseAmplCounter = averDeltaSampleCounter = 0;
                isRising = isFalling = hasMinInflectionData = hasMaxInflectionData = false;
                convexToUpIndex = convexToDownIndex = minInflectionIndex = maxInflectionIndex = -1;
                float pulseWidth = SorFile.this.fxdParams.pulseWidthsUsed[0];
                int pulseWidthPoints = SorFile.this.getPulseWidthOnTheScreenInDataPoints(pulseWidth,
                        SorFile.this.getMinPhotodetectorBandWidthMHz(SorFile.this.fxdParams.pulseWidthsUsed[0]));

                // Starts one past left because each step compares a sample with the one before it.
                // So averData averages samples left+1..right only. For example, left=2 and right=5
                // gives samples 3, 4 and 5 and three deltas. When left equals right the loop never
                // runs and all results stay 0.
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
