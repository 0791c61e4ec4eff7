package ru.dallanor.gamma.otdr;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * class for otdr SOR file.
 */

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


	public void saveCSVFile(String filename) {
		try {
			boolean isTermometr = OTDRApp.isTermometrWaveLength(this);

			File sorFile = new File(filename);
			FileOutputStream foutStream = new FileOutputStream(sorFile);
			BufferedOutputStream bstream = new BufferedOutputStream(foutStream);

			String s = new String();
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int loadSorFileStream(InputStream inputStream) {
		sorFileBufferSize = 0;
		long freeMemory = OTDRActivity.getFreeMemory();

		try {
			DataInputStream sorFileInputStream;
			sorFileInputStream = new DataInputStream(inputStream);

			// The buffer is sized from available() and filled with readFully. If the stream
			// delivers fewer bytes, the read fails and the method returns 0.
			sorFileBufferSize = sorFileInputStream.available();
			if (0 == sorFileBufferSize) {
				System.err.println("Zero length stream");
				throw(new IOException("Stream length is zero: " + sorFileInputStream.toString()));
			} 
			else {
				// The size is checked against free memory before allocating, so oversized input
				// fails here rather than at allocation.
				if (freeMemory < sorFileBufferSize)
					throw(new Exception("Stream length is too big: " + sorFileBufferSize + ", free mem: " + freeMemory));
			}

			if (sorFileBuffer != null) {
				sorFileBuffer = null;
			}
			sorFileBuffer = new byte[sorFileBufferSize];
			sorFileInputStream.readFully(sorFileBuffer);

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

}
