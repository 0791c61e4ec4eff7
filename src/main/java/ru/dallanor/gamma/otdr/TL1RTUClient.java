/*
 * Runs a daemon thread that drives an OTDR instrument over a TCP socket using colon-separated,
 * semicolon-terminated text commands. UI-thread methods and the reply handler only append entries
 * to commandQueue. The run loop sends the head entry when no reply is outstanding and no trace
 * bytes are expected, then passes received bytes to processBufferFromServer. processResponse
 * parses each text reply, updates the shared OTDRModuleParameters and queues follow-up commands. A
 * GET-MEAS-SOR reply switches the reader to raw trace bytes, which are parsed into the current
 * SorFile on the UI thread. The object's monitor guards most access to the shared queue and state.
 */
package ru.dallanor.gamma.otdr;

import android.app.AlertDialog;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class TL1RTUClient extends Thread
{
    /**
     * Application object fetched once in the constructor. The UI-thread trace handler and the
     * CONN-DEV-INIT branch check it for null before using it.
     */
    private OTDRApp             m_app                                   =                   null                ;
    /**
     * Read timeout in milliseconds, set on the socket after connecting. The loop issues a read
     * only after available() reports data.
     */
    private static final int    SO_TIMEOUT                              =                   60000               ;
    /**
     * Milliseconds allowed for socket.connect. If the connection is not made in time, run()
     * reports the failure and the loop never starts.
     */
    private static final int    CONNECT_TIMEOUT                         =                   10000               ;
    /**
     * Upper bound of the correlation counter. queueCommand wraps ctagIndex back to 0 after it, so
     * tags stay six digits, from ctag000000 to ctag999999.
     */
    private static final int    MAX_CTAG_VALUE                          =                   999999              ;
    /**
     * Averaging count the wizard aims for. When time averaging is off, the GET-MEAS-PLS-NAVR
     * branch picks the offered count nearest to it.
     */
    private final String        WIZARD_NAVR                             =                   "16000"             ;
    /**
     * Parsed with the mm-ss pattern in the GET-MEAS-PLS-TAVR branch. When time averaging is on, it
     * is matched to the nearest averaging duration the instrument offers.
     */
    private final String        WIZARD_TAVR                             =                   "03-00"             ; //mm-ss    3 min
    /**
     * Terminator of every command and reply. processBufferFromServer treats a reply as complete
     * once this character has been copied.
     */
    private       char          END_STATEMENT_CHAR                      =                   ';'                 ;
    /**
     * Reply status keywords searched by findParam. The more specific ones are checked first,
     * because "OK" is a substring of every OK_ variant.
     */
    private final String        okMessage                               =                   "OK"                ;
    private final String        okSignalMessage                         =                   "OK_SIGNAL"         ;
    private final String        okDevFaultMessage                       =                   "OK_DEV_FAULT"      ;
    private final String        okBadConnMessage                        =                   "OK_BAD_CONN"       ;
    private final String        okNotConnMessage                        =                   "OK_NOT_CONN"       ;
    private final String        okExtReflMessage                        =                   "OK_EXT_REFL"       ;
    private final String        okFantomMessage                         =                   "OK_FANTOM"         ;
    /**
     * Marks the reply to the final averaging step. The STEP-MEAS-ITER branch then stops stepping
     * and requests the finished trace.
     */
    private final String        okLastMessage                           =                   "OK_LAST"           ;
    /**
     * processResponse compares responseType against this field by reference. That matches because
     * findParam assigns this very field on a denial.
     */
    private final String        deniedMessage                           =                   "DENIED"            ;
    /**
     * Status keyword of the last reply, set by findParam as a side effect and then read by
     * processResponse. It is empty when no known keyword is present.
     */
    private       String        responseType                                                                    ;
    /**
     * Set by queueCommand for any GET-MEAS-PLS or GET-MEAS-PRM request. It is cleared on the UI
     * thread after the queue has drained and the parameters dialog has been refreshed.
     */
    private boolean             shouldUpdateMeasuringParametersDialog   =                   false               ;
    //### instrument/otdr state
    enum ConnectorState {UnknownConnectorState, NormalConnector, ActiveFiberConnector, BadConnector, UnconnectedConnector, DeviceFaulty, ExtremalReflectionFound, FantomFound};
    /**
     * Connector condition taken from the last STRT-MEAS-ITER reply. Its ordinal is written into
     * each received trace, so reordering ConnectorState would change the values stored in files.
     */
    private ConnectorState      m_connectorState                        =                   ConnectorState.NormalConnector;
    /**
     * True from a STRT-MEAS-ITER reply until the last step or a STOP-MEAS-ITER reply.
     * checkMultiWaveMeasurerState waits for it to become false before moving to the next
     * wavelength.
     */
    private boolean             m_isMeasuring                           =                   false               ;
    /**
     * Remembers whether the user asked for an averaged run. After the range probe, the wizard
     * tails use it to start the final measurement with AVER or LIVE.
     */
    private boolean             isLastRequestedStartMeasWithAverages    =                   false               ;
    /**
     * Keeps the empty-queue check in processResponse from queueing the range-probing LIVE start
     * more than once. It is reset by startMeas and whenever the range step switches to a new
     * range.
     */
    private boolean             isWizardSelectingRangeStarted           =                   false               ;
    /**
     * Wavelength currently measured by the multi-wavelength schedule. Null or empty means no
     * schedule is running.
     */
    private String              m_currentWaveLength                     =                   null                ;
    /**
     * Checked wavelengths, in wLList order, to be measured one after another during an averaged
     * multi-wavelength run.
     */
    private Vector<String>      m_waveLengthScheduler                   =                   new Vector<String>();
    //###networking
    private ConnectionParameters    connectionParameters                                                         ;
    /**
     * Created and connected in run(). processResponse and setMeasuringParametersAccordingSorFile
     * also query it, which relies on run() having created it first.
     */
    private Socket                  socket                                                                       ;
    /**
     * Loop flag for run(): the loop ends once this is null, so stopThread and every fatal error
     * path clear it instead of interrupting the thread. It is volatile so that a clear made on
     * another thread is seen by the loop.
     */
    private volatile Thread         thisThread                                                                   ;
    /**
     * Wraps the socket input; the loop reads from it only after available() reports bytes.
     */
    private DataInputStream         inputStream                                                                  ;
    /**
     * Wraps the socket output; sendCmdToServer writes each command through writeBytes, one byte
     * per character.
     */
    private DataOutputStream        outputStream                                                                 ;
    //### CAP Management
    enum InstrumentState {DISCONNECTED, CONNECTED, MEASURING, STOPPING_MEASURING, SETTING};
    /**
     * Coarse state reported to callers. Measuring paths set MEASURING and stopMeas sets
     * STOPPING_MEASURING. A finished trace, a live-fibre denial or completed initialisation set
     * CONNECTED, and leaving the loop sets DISCONNECTED.
     */
    private InstrumentState     instrumentState                         =                              InstrumentState.DISCONNECTED;
    /**
     * Next correlation tag number. It is formatted into each queued command and wraps at
     * MAX_CTAG_VALUE.
     */
    private int                 ctagIndex                               =                   0                   ;
    /**
     * Access block sent with every command; run() sets it before queueing the login.
     */
    private String              UID                                     =                   ""                  ;
    /**
     * Routing block sent with commands. It is empty until the CONN-DEV-INIT reply supplies it.
     */
    private String              SID                                     =                   ""                  ;
    /**
     * Raw text of the last GET-DEV-POWER reply, or "n/a" before the first one.
     */
    private String              S_POWER                                 =                   "n/a"               ;
    /**
     * Raw text of the GET-DEV-SERIAL reply, or "n/a" before it arrives.
     */
    private String              S_SERIAL                                =                   "n/a"               ;
    /**
     * Command awaiting its reply. While it is non-null the loop sends nothing more; it is cleared
     * once a reply ending in the terminator has been processed.
     */
    private CommandQueueElement lastCommand                             =                   null                ;
    /**
     * Binary trace bytes still to be received. While it is non-zero the loop sends no command, and
     * incoming bytes go to sorFileBuffer instead of the text parser.
     */
    private int                 awaitedSorFileDataCount                 =                   0                   ;
    /**
     * Trace buffer allocated from the size in the GET-MEAS-SOR reply and filled at
     * sorFileBufferIndex.
     */
    private byte[]              sorFileBuffer                           =                   null                ;
    /**
     * Copy of a complete trace handed to the UI thread. Non-null means a trace is still waiting to
     * be parsed, and a newer trace arriving meanwhile is dropped.
     */
    private byte[]              synchronizedSorFileBuffer               =                   null                ;
    /**
     * Next write position in sorFileBuffer; reset to 0 for each GET-MEAS-SOR reply.
     */
    private int                 sorFileBufferIndex                      =                   0                   ;
    /**
     * Text of the reply being assembled. sendCmdToServer resets it to an empty string before each
     * write, so the += in the parser never starts from null once a command has been sent.
     */
    private String              responseFromServer                      =                   null                ;
    /**
     * Pending commands in send order. The UI thread, the reply handler and the run loop all share
     * it.
     */
    LinkedList<CommandQueueElement> commandQueue                        =                   new LinkedList<CommandQueueElement>();
    /**
     * Current and offered measurement settings mirrored from the instrument. Replies fill it, and
     * the set methods edit it before queueing the matching command.
     */
    private OTDRModuleParameters otdrModuleParameters                   =                   null                ;

    /**
     * Step count taken from the STRT-MEAS-ITER reply and shown by the averaging progress dialog.
     */
    private       int           numberOfIterations                      =                   0                   ;
    /**
     * Steps completed in the current run. It is reset on each start and on each scheduled
     * wavelength.
     */
    private       int           iterationIndex                          =                   0                   ;
    /**
     * Mode of the active run, "AVER" or "LIVE". Null means no run is active or the current run is
     * ending. The trace handler and checkMultiWaveMeasurerState read null as a sign that the trace
     * just received is the final one.
     */
    private       String        strtMeasIterParam                       =                   null                ;
    /**
     * Compile-time switch for DEBUGPRINTF and DEBUGPRINTLN; with false they print nothing.
     */
    private static final boolean DEBUG                                  =                   false               ;
    /**
     * Becomes true once otdrModuleParameters.testInit() passes after a reply. The first such reply
     * moves the state to CONNECTED and opens the instrument menu.
     */
    private       boolean       instrumentInited                        =                   false               ;
    /**
     * Received bytes not yet consumed. queueBufferFromServer grows it at the end, and
     * dequeueBytesFromBufferFromServer trims it from the front.
     */
    private       byte[]        bufferFromServer                        =                   null                ;
    /**
     * Low-power warning, created lazily on the UI thread and reused so that repeated power checks
     * never stack several dialogs.
     */
    private       AlertDialog   criticalPowerAlertDialog                =                   null                ;

    /**
     * Builds the client without connecting; run() opens the socket. The thread is a daemon, so it
     * does not keep the process alive, and it runs at maximum priority.
     */
    public TL1RTUClient(ConnectionParameters connectionParameters)
    {
        m_app = OTDRActivity.getOTDRApp();
        this.connectionParameters = connectionParameters;
        // Must come after m_app is set, because it copies the saved preferences from it.
        createOTDRModuleParameters();
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Rough wizard tail, used when isWizardRoughParameters is set. It picks high resolution and a
     * pulse width from fixed range bands only, then queues the settings followed by the start. For
     * example, a 3 km fibre falls in the 4 km band, so pls is 512 and isHR stays OFF, and 512 is
     * then snapped to the nearest width in plsList.
     */
    private synchronized void OTDRWizard_IsWizardRangeSelected_Actions_before_2023_12(double rangeInKm)
    {
        int pls;
        // The final run keeps the averaging mode the user asked for in startMeas.
        if(isLastRequestedStartMeasWithAverages)
        {
            strtMeasIterParam =     "AVER";
        }
        else
        {
            strtMeasIterParam =     "LIVE";
        }

        // Reset first, so that only the two shortest bands switch high resolution on.
        otdrModuleParameters.isHR =      "OFF";
        // Bands are tested from the shortest up with inclusive upper limits, so a fibre of exactly
        // 0.5 km still gets pulse 16.
        if(0.3  >= rangeInKm)
        {
            otdrModuleParameters.isHR =      "ON";
            pls = 8;
        }
        else if(0.5 >= rangeInKm)
        {
            otdrModuleParameters.isHR =      "ON";
            pls = 16;
        }
        else if(1    >= rangeInKm)   { pls = 64; }
        else if(1.5  >= rangeInKm)   { pls = 128; }
        else if(2.5  >= rangeInKm)   { pls = 256; }
        else if(4 >= rangeInKm)   { pls = 512; }
        else if(7 >= rangeInKm)   { pls = 1000; }
        else if(10 >= rangeInKm)   { pls = 3000; }
        else if(25 >= rangeInKm)   { pls = 5000; }
        else if(35 >= rangeInKm)   { pls = 7500; }
        else if(45 >= rangeInKm)   { pls = 10000; }
        else                       { pls = 20000; }

        String plsString =      String.valueOf(pls);
        // getValueClosestToPreffered returns null after an alert if plsList is empty or holds a
        // non-numeric entry.
        otdrModuleParameters.pls = getValueClosestToPreffered(otdrModuleParameters.plsList, plsString);

        queueCommand("SET-MEAS-PRM-ISHR", SID, UID, otdrModuleParameters.isHR);
        queueCommand("SET-MEAS-PRM-PLS", SID, UID, otdrModuleParameters.pls);

        // The state becomes MEASURING before the start is queued, so callers see the run as
        // started at once.
        instrumentState =       InstrumentState.MEASURING;
        queueCommand("STRT-MEAS-ITER", SID, UID, strtMeasIterParam);
    }

    /**
     * Fine wizard tail. It grades the probe trace by its end-of-fibre to noise ratio, then chooses
     * filter, resolution, high resolution, low power and pulse width from the range band and the
     * grade. It stores them and queues them, followed by the start command.
     */
    private synchronized void OTDRWizard_IsWizardRangeSelected_Actions(double rangeInKm)
    {
        String      isLP;
        double      dBWizardEndOfFiberToNoiseRatio =    otdrModuleParameters.dBWizardEndOfFiberToNoiseRatio ;
        int         traceEstimate;
        // Grades run from 1 to 5 over ratio bands below 1, 2, 4 and 8. For example, a ratio of 5.3
        // fails the first three tests and gives grade 4.
        if(1 > dBWizardEndOfFiberToNoiseRatio)          { traceEstimate = 1; }
        else if(2 > dBWizardEndOfFiberToNoiseRatio)     { traceEstimate = 2; }
        else if(4 > dBWizardEndOfFiberToNoiseRatio)     { traceEstimate = 3; }
        else if(8 > dBWizardEndOfFiberToNoiseRatio)     { traceEstimate = 4; }
        else                                            { traceEstimate = 5; }

        DEBUGPRINTF(     "%.3f km, dBWizardEndOfFiberToNoiseRatio = %f; traceEstimate=%d\n", rangeInKm, dBWizardEndOfFiberToNoiseRatio, traceEstimate);

        int         pls;
        String      res;
        String      isFl;
        String      isHR;

        // a good trace gets the finest resolution, a poor one keeps the resolution and gets the filter
        if(2 < traceEstimate)
        {
            isFl =      "OFF";
            // Smallest sample spacing the instrument currently offers, taken from the list read
            // for the chosen range.
            res =       getMinValue(otdrModuleParameters.resList);
        }
        else
        {
            isFl =      "ON";
            // Keeps the resolution already set. While the range was being probed, the
            // GET-MEAS-PLS-RES branch had chosen the largest listed value.
            res =       otdrModuleParameters.res;
        }


        if( isLastRequestedStartMeasWithAverages )
        {
            strtMeasIterParam =     "AVER";
        }
        else
        {
            strtMeasIterParam =     "LIVE";
        }

        // Defaults for the band branches, which override only what differs. Pulse 4 survives only
        // in the two shortest bands with a grade above 3.
        pls = 4;
        isHR =      "OFF";
        isLP =      "OFF";

        // Grades above 3 get short pulses, often with low power or high resolution, and grades up
        // to 3 get the longer pulses. For example, 8 km with grade 2 takes the 10 km band and
        // pulse 512, while grade 5 in the same band gives pulse 100 with high resolution.
        if(0.3  >= rangeInKm)
        {
            isHR =      "ON";
            if(3 < traceEstimate)
            {
                isLP =      "ON";
            }
            else
            {
                pls = 8;
            }
        }
        else if(0.5 >= rangeInKm)
        {
            isHR =      "ON";
            if(3 < traceEstimate)
            {
                isLP =      "ON";
            }
            else
            {
                pls = 16;
            }
        }
        else if(1    >= rangeInKm)
        {
            if(3 < traceEstimate)
            {
                pls = 6;
                isLP =      "ON";
                isHR =      "ON";
            } else
            {
                pls = 64;
            }
        }
        else if(1.5  >= rangeInKm)
        {
            if(3 < traceEstimate)
            {
                pls = 6;
                isHR =      "ON";
            } else
            {
                pls = 128;
            }
        }
        else if(2.5  >= rangeInKm)
        {
            if(3 < traceEstimate)
            {
                pls = 32;
                isHR =      "ON";
            } else
            {
                pls = 256;
            }
        }
        else if(5  >= rangeInKm)   {
            if(3 < traceEstimate)
            {
                pls = 64;
                isHR =      "ON";
            } else
            {
                pls = 256;
            }
        }
        else if(10  >= rangeInKm)   {
            if(3 < traceEstimate)
            {
                pls = 100;
                isHR =      "ON";
            } else
            {
                pls = 512;
            }
        }
        else if(30 >= rangeInKm)   {
            if(3 < traceEstimate)
            {
                pls = 200;
            } else
            {
                pls = 1000;
            }
        }
        else if(40 >= rangeInKm)   {
            if(3 < traceEstimate)
            {
                pls = 512;
            }
            else
            {
                pls = 5000;
            }
        }
        else if(55 >= rangeInKm)   {
            if(3 < traceEstimate)
            {
                pls = 1000;
            }
            else
            {
                pls = 7500;
            }
        }
        else if(65 >= rangeInKm)   {
            if(3 < traceEstimate)
            {
                pls = 2000;
            }
            else
            {
                pls = 10000;
            }
        }
        else if(75 >= rangeInKm)   {
            if(3 < traceEstimate)
            {
                pls = 5000;
            }
            else
            {
                pls = 20000;
            }
        }
        else if(90 >= rangeInKm)   {
            // Past 75 km the grade no longer matters and pulse 20000 is used. Past 90 km the
            // filter is also switched on, overriding the grade-based choice made above.
            pls = 20000;
        }
        else
        {
            pls = 20000;
            isFl =      "ON";
        }
        String plsString =      String.valueOf(pls);
        // Snaps the band's pulse to the nearest width the instrument offers. For example, with
        // offered widths 5, 10 and 30, a wanted 6 becomes 5.
        String fittedPls =      getValueClosestToPreffered(otdrModuleParameters.plsList, plsString);

        // Parameters are stored before queueing, so the SET commands and the settings later
        // written into the trace agree.
        otdrModuleParameters.isHR =     isHR;
        otdrModuleParameters.isLP =     isLP;
        otdrModuleParameters.isFl =     isFl;
        otdrModuleParameters.pls =      fittedPls;
        otdrModuleParameters.res =      res;

        queueCommand("SET-MEAS-PRM-ISHR", SID, UID, otdrModuleParameters.isHR);
        queueCommand("SET-MEAS-PRM-ISLP", SID, UID, otdrModuleParameters.isLP);
        queueCommand("SET-MEAS-PRM-ISFL", SID, UID, otdrModuleParameters.isFl);
        queueCommand("SET-MEAS-PRM-PLS", SID, UID, otdrModuleParameters.pls);
        // Sends the resolution and then re-reads both averaging lists, whose replies choose the
        // count or duration.
        changeResPrivate();

        instrumentState =       InstrumentState.MEASURING;
        // The start is queued last, so every setting above reaches the instrument first. The NAVR
        // and TAVR reply branches also move any queued STRT-MEAS-ITER to the end of the queue.
        queueCommand("STRT-MEAS-ITER", SID, UID, strtMeasIterParam);
    }

    /**
     * Runs on the UI thread for each trace while the wizard is probing the range. It locates the
     * end of fibre and compares twice the fibre length with the range just measured. It then
     * either accepts the range and hands over to a wizard tail, or sets a new range so that the
     * probe repeats.
     */
    private synchronized void OTDRWizard_GET_MEAS_SOR_Actions_for_RangeDetermination(SorFile sorFile)
    {
        // When no end of fibre is found, an alert is raised and nothing is queued, so the probe
        // does not advance.
        if(sorFile.findEndOfFiber(true, true))
        {
            // The last key event is taken as the fibre end. Its propagation time is turned into a
            // sample index and then into kilometres.
            int eventIndex = sorFile.numberOfKeyEvents() - 1;
            int endOfFiberTimeIndex = sorFile.getTimeIndex(sorFile.keyEvents.events[eventIndex].eventPropagationTime);
            double trueRangeInKm = sorFile.recalcDistance(endOfFiberTimeIndex);
            // lMax is the range of the trace just measured; Double.valueOf requires it to be
            // numeric.
            double  measureRangeInKM =  Double.valueOf(otdrModuleParameters.lMax);

            String newRange = otdrModuleParameters.maxLMax;
            double diff = Double.valueOf(newRange);
            boolean isWizardRoughParameters = otdrModuleParameters.isWizardRoughParameters;
            // Rough mode tests against the full doubled fibre length, fine mode against 95 percent
            // of it. Example: a 12 km fibre measured at 80 km in fine mode gives 0.95*2*12 = 22.8,
            // which is below 80, so a shorter range is sought.
            double Threshold = isWizardRoughParameters ? 100 : 95;
            if( ( Threshold  / 100 * 2 * trueRangeInKm) < measureRangeInKM)
            {
                // Looks for the listed range nearest to twice the fibre length that is also above
                // it. The starting difference equals maxLMax, so any nearer candidate wins. With
                // ranges 20, 40 and 80 and a 12 km fibre the target is 24: 20 lies below it and 80
                // is further away, so 40 is chosen.
                double reClaculatedRangeInKm = 2 * trueRangeInKm;

                newRange = otdrModuleParameters.maxLMax;
                for(int i = 0; i < otdrModuleParameters.lMaxList.length; i++)
                {
                    String tempRangeInString = otdrModuleParameters.lMaxList[i];
                    double tempRangeInDouble = Double.valueOf(tempRangeInString);
                    double tempDiff = Math.abs(tempRangeInDouble - reClaculatedRangeInKm);
                    if(tempDiff < diff && reClaculatedRangeInKm < tempRangeInDouble)
                    {
                        diff = tempDiff;
                        newRange = tempRangeInString;
                    }
                }
            }
            else
            {
                // Picks the largest listed range strictly below the range just measured, or
                // minLMax if none is lower.
                newRange = otdrModuleParameters.minLMax;
                for(int i = 0; i < otdrModuleParameters.lMaxList.length; i++)
                {
                    String tempRangeInString = otdrModuleParameters.lMaxList[i];
                    double tempRangeInDouble = Double.valueOf(tempRangeInString);
                    if(tempRangeInDouble > Double.valueOf(newRange) && measureRangeInKM > tempRangeInDouble )
                    {
                        newRange = tempRangeInString ;
                    }
                }
            }

            // The measured range is kept once the fibre fills at least half of it, or when the
            // search returned that same range. Otherwise the range is switched and the probe
            // repeats. Example: a 12 km fibre at 80 km is under 40, and 40 differs from 80, so the
            // range changes to 40.
            if(trueRangeInKm < ( measureRangeInKM  * 0.50 ))
            {
                if(otdrModuleParameters.lMax.compareTo(newRange) != 0)
                {
                    //need resubmit measure
                }
                else
                {
                    otdrModuleParameters.isWizardRangeSelected = true;
                }
            }
            else
            {
                otdrModuleParameters.isWizardRangeSelected = true;
            }



            if(otdrModuleParameters.isWizardRangeSelected)
            {
                // The noise ratio is taken from this probe trace before the tail runs, because the
                // fine tail grades the final settings by it.
                otdrModuleParameters.dBWizardEndOfFiberToNoiseRatio =       sorFile.getDataToMaxNoiseRatio(endOfFiberTimeIndex, 10);
                // isWizardRoughParameters selects the band-only tail; otherwise the graded tail is
                // used.
                if(isWizardRoughParameters == false)
                {
                    OTDRWizard_IsWizardRangeSelected_Actions(trueRangeInKm);
                }
                else
                {
                    OTDRWizard_IsWizardRangeSelected_Actions_before_2023_12(trueRangeInKm);
                }
            }
            else
            {
                // Switching range clears the probe flag, so that the empty-queue check in
                // processResponse starts a new LIVE probe. The resolution and pulse lists are
                // re-read for the new range.
                instrumentState =       InstrumentState.MEASURING;
                otdrModuleParameters.lMax = newRange;
                isWizardSelectingRangeStarted = false;
                queueCommand("SET-MEAS-PRM-LMAX", SID, UID, otdrModuleParameters.lMax);
                queueCommand("GET-MEAS-PLS-RES", SID, UID, "");
                queueCommand("GET-MEAS-PLS-PLS", SID, UID, "");
            }
        }
        else
        {
            OTDRActivity.reactOnException(new Exception("EOF NOT found! WHY??????????"), OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }
    }


    /**
     * Appends the first length bytes of data after the bytes already buffered, starting from an
     * empty array when nothing is buffered. Example: 3 buffered bytes plus 5 newly read give an
     * 8-byte buffer with the new bytes at indices 3 to 7.
     */
    private void queueBufferFromServer(byte[] data, int length)
    {
        if(bufferFromServer == null)
        {
            bufferFromServer = new byte[0];
        }

        int newBufferLength = bufferFromServer.length + length;
        byte[] newBuffer =    new byte[newBufferLength];

        for (int i = 0; i < bufferFromServer.length; i++)
        {
            newBuffer[i] = bufferFromServer[i];
        }

        for (int i = bufferFromServer.length; i < newBufferLength; i++)
        {
            newBuffer[i] = data[i - bufferFromServer.length];
        }

        bufferFromServer = newBuffer.clone();
    }

    /**
     * Drops the first bytesCount bytes and shifts the rest to the front. Both callers pass an
     * index no larger than the buffer length. Example: an 8-byte buffer and a count of 3 leave the
     * last 5 bytes.
     */
    private void dequeueBytesFromBufferFromServer(int bytesCount)
    {
        int newBufferLength = bufferFromServer.length - bytesCount;
        byte[] newBuffer =    new byte[newBufferLength];

        for (int i = 0; i < newBufferLength; i++)
        {
            newBuffer[i] = bufferFromServer[bytesCount + i];
        }

        bufferFromServer = newBuffer.clone();
    }

    /**
     * Consumes buffered bytes in two phases per call. First, while a command awaits its reply, it
     * copies text up to one terminator. Then, if a trace is being received, it copies raw bytes
     * into sorFileBuffer. A completed trace is parsed on the UI thread, where cursor and offset
     * positions are carried over and the measurement flow continues.
     */
    private synchronized void processBufferFromServer()
    {
        // Stays 0, so trace copying always starts at the front of whatever the text phase left.
        int sorFileDataBlockBufferIndex = 0;

        if(null == bufferFromServer)
        {
            return;
        }

        if(0 == bufferFromServer.length)
        {
            return;
        }        

        // Without an outstanding command the text phase is skipped, and bytes stay buffered unless
        // a trace is awaited.
        if(lastCommand == null)
        {
        }
        else
        {
            int i;
            // Copies characters into responseFromServer one at a time, stopping after the first
            // terminator. Bytes after it stay buffered, so a chunk holding a reply plus the start
            // of trace data is split at the right place.
            for(i = 0; i < bufferFromServer.length; i++)
            {
                char symbol = (char)bufferFromServer[i];
                responseFromServer += symbol;
                if(END_STATEMENT_CHAR == symbol)
                {
                    // the statement terminator is consumed too
                    i++;
                    break;
                }
            }

            // Removes exactly the characters copied, terminator included.
            dequeueBytesFromBufferFromServer(i);

            if(responseFromServer.length() > 0)
            {
                // A reply counts as complete only when its last character is the terminator;
                // otherwise it keeps growing on later calls.
                if(END_STATEMENT_CHAR == responseFromServer.charAt(responseFromServer.length() - 1))
                {
                    // processResponse reads lastCommand, so it runs before lastCommand is cleared.
                    // A GET-MEAS-SOR reply sets awaitedSorFileDataCount inside it, so the trace
                    // phase below can begin in this same call.
                    processResponse();
                    lastCommand =       null;
                }
            }
        }

        if(0 != awaitedSorFileDataCount)
        {  // IF AWAITING SOR FILE

            int i;

            // Copies until the announced byte count is reached. Bytes past the end of the trace
            // stay buffered for the next text reply.
            for(i = sorFileDataBlockBufferIndex; i < bufferFromServer.length; i++)
            {
                try
                {
                    sorFileBuffer[sorFileBufferIndex] =     bufferFromServer[i];
                }
                catch(Exception e)
                {
                    // An index outside sorFileBuffer stops the loop and reports the error.
                    thisThread = null;
                    OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                    break;
                }
                sorFileBufferIndex++;

                // The pre-decrement yields the count still missing. At zero the current byte is
                // counted as consumed before the loop is left.
                if(0 == --awaitedSorFileDataCount)
                {
                    i++;
                    break;
                }
            }

            //### если в массиве ещё есть данные, тогда их надо удалить и освободить память
            //### что бы в след итерации можно было продолжить наполнять буфер
            dequeueBytesFromBufferFromServer(i);

            // The trace is complete; from here the loop may send commands again.
            if(0 == awaitedSorFileDataCount)
            {
                // If the UI thread has not yet taken the previous trace, this one is discarded.
                // awaitedSorFileDataCount is already 0, so sending resumes anyway.
                if(null != synchronizedSorFileBuffer)
                {
                    Log.w(getClass().getName(), "dropping sorFileBuffer because old not NULL !!!");
                    return;
                }
                else
                {
                    // The copy separates the UI-thread parse from sorFileBuffer, which the next
                    // GET-MEAS-SOR reply replaces.
                    synchronizedSorFileBuffer =     sorFileBuffer.clone();
                    // The rest runs later on the UI thread, outside this method's lock. Each
                    // return path there clears synchronizedSorFileBuffer, so the next trace is
                    // accepted.
                    OTDRActivity.getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if(null == m_app)
                            {
                                synchronizedSorFileBuffer =   null;
                                return;
                            }
                            SorFile sorFile =   m_app.getCurrentSorFile();
                            if(null != sorFile)
                            {
                                float dBOffset;
                                float indexOffsetTime;
                                boolean needReDoAuto = false;
                                float[] cursorTimes = new float[SorFile.MAX_CURSORS];
                                int i;
                                InstrumentState prevInstrumentState = instrumentState;
                                float evtTime;
                                float deltaTime;
                                // Cursor positions, the vertical offset and the trace end are
                                // saved as times before parsing, so that they can be restored on
                                // the new sampling grid. They come from the current trace, or from
                                // the reference trace when the current one has no data yet.
                                if(sorFile.isDataPtsPresent)
                                {
                                    indexOffsetTime =       sorFile.getIndexTime(sorFile.indexOffset);
                                    dBOffset =              sorFile.dBOffset;
                                    for(i = 0; i < SorFile.MAX_CURSORS; i++)
                                    {
                                        cursorTimes[i] =        sorFile.getIndexTime(sorFile.cursor[i].getDataIndex());
                                    }

                                    evtTime = sorFile.getIndexTime(sorFile.dataPts.numberOfDataPoints - 1);


                                    needReDoAuto =       false;
                                }
                                else
                                {
                                    SorFile referenceSorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
                                    if(null == referenceSorFile || false == referenceSorFile.isDataPtsPresent)
                                    {
                                        // With no usable source all saved times are zero, and the
                                        // automatic defaults are applied after parsing.
                                        needReDoAuto =       true;
                                        indexOffsetTime =                   dBOffset =                   evtTime =                    0F;
                                    }
                                    else
                                    {
                                        indexOffsetTime =       referenceSorFile.getIndexTime(referenceSorFile.indexOffset);
                                        dBOffset =              referenceSorFile.dBOffset;
                                        for(i = 0; i < SorFile.MAX_CURSORS; i++)
                                        {
                                            cursorTimes[i] =        referenceSorFile.getIndexTime(referenceSorFile.cursor[i].getDataIndex());
                                        }

                                        evtTime = referenceSorFile.getIndexTime(referenceSorFile.dataPts.numberOfDataPoints - 1);
                                        needReDoAuto =       false;
                                    }
                                }

                                // Parses the bytes into the same SorFile object. On failure the
                                // run is stopped, and the metadata below is still written.
                                boolean created = sorFile.createFromBuffer(synchronizedSorFileBuffer, true);
                                synchronizedSorFileBuffer =   null;
                                if(false == created)
                                {
                                    stopMeas();
                                }
                                // A trace without a timestamp gets the current time shifted into
                                // local time, in seconds.
                                if(0 == sorFile.fxdParams.dateTimeStamp)
                                {
                                    TimeZone timeZone = TimeZone.getDefault();
                                    long date =         new Date().getTime();
                                    date += timeZone.getOffset(date);
                                    sorFile.fxdParams.dateTimeStamp =       date / 1000;
                                }
                                // Writes the settings the trace was taken with, so that
                                // setMeasuringParametersAccordingSorFile can restore them from the
                                // file later.
                                sorFile.isSVPReferenceParamsPresent =     true;
                                // "ON" becomes filter code "ON", and any other value becomes "NO".
                                // These are the letters setMeasuringParametersAccordingSorFile
                                // compares against when reading them back.
                                if(otdrModuleParameters.isFl.toUpperCase().compareTo("ON") == 0)
                                {
                                    sorFile.svpReferenceParams.filterCode[0] =         'O';
                                    sorFile.svpReferenceParams.filterCode[1] =         'N';
                                }
                                else
                                {
                                    sorFile.svpReferenceParams.filterCode[0] =         'N';
                                    sorFile.svpReferenceParams.filterCode[1] =         'O';
                                }
                                if(otdrModuleParameters.isLP.toUpperCase().compareTo("ON") == 0)
                                {
                                    sorFile.svpReferenceParams.isLowPower =       (byte)1;
                                }
                                else
                                {
                                    sorFile.svpReferenceParams.isLowPower =       (byte)0;
                                }
                                if(otdrModuleParameters.isHR.toUpperCase().compareTo("ON") == 0)
                                {
                                    sorFile.svpReferenceParams.isHighResolution =       (byte)1;
                                }
                                else
                                {
                                    sorFile.svpReferenceParams.isHighResolution =       (byte)0;
                                }
                                sorFile.svpReferenceParams.sorFileVersion =     SorFile.SOR_FILE_VERSION;
                                try
                                {
                                    // curChan is parsed as a byte; a null or non-numeric value
                                    // falls back to channel 0.
                                    sorFile.svpReferenceParams.opticalChannelIndex =    Byte.valueOf(getOTDRModuleParameters().curChan);
                                }
                                catch(Exception e)
                                {
                                    sorFile.svpReferenceParams.opticalChannelIndex =    (byte)0;
                                }
                                // Stores the connector condition from the start reply as its enum
                                // ordinal.
                                sorFile.svpReferenceParams.connectorState =     m_connectorState.ordinal();
                                // Traces whose first pulse is wider than 20000 get an end-of-fibre
                                // threshold of at least 5000, in the file's units.
                                if(20000 < sorFile.fxdParams.pulseWidthsUsed[0])
                                {
                                    if(5000 > sorFile.fxdParams.endOfFiberThreshold)
                                    {
                                        sorFile.fxdParams.endOfFiberThreshold =         5000;
                                    }
                                }
                                float outTime = sorFile.getIndexTime(sorFile.dataPts.numberOfDataPoints - 1);
                                // Relative change of the trace end in percent against the saved
                                // end time. Example: a saved end time of 400 and a new one of 800
                                // give |800-400|/800*100 = 50, which is above 10, so defaults are
                                // reapplied instead of restoring cursors.
                                deltaTime = Math.abs(outTime - evtTime) / outTime * 100;
                                // The negated test is also true when deltaTime is NaN, as when
                                // both end times are 0, so such a trace falls back to the
                                // defaults.
                                if(needReDoAuto || !(10F >= deltaTime))
                                {
                                    // The defaults change what is shown, so the map view is
                                    // refreshed on a later UI pass.
                                    sorFile.setDefaultMeasureParameters(m_app);
                                    OTDRActivity.getActivity().runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            m_app.updateMapVisibility();
                                        }
                                    });
                                }
                                else
                                {
                                    // Saved times are mapped back to indices on the new grid, and
                                    // a negative offset index is clamped to 0.
                                    sorFile.indexOffset = sorFile.getTimeIndex(Math.round(indexOffsetTime));
                                    sorFile.dBOffset = dBOffset;
                                    if(0 > sorFile.indexOffset)
                                    {
                                        sorFile.indexOffset = 0;
                                    }
                                    for(i = 0; i < SorFile.MAX_CURSORS; i++)
                                    {
                                        sorFile.cursor[i].setDataIndex(sorFile.getTimeIndex(Math.round(cursorTimes[i])));
                                    }
                                }
                                // In wizard mode a trace either feeds the range search or, once
                                // the range is chosen, advances progress. Only a final trace, with
                                // strtMeasIterParam null, runs the analysis and the wizard's trace
                                // check.
                                if(otdrModuleParameters.isWizardMode)
                                {
                                    if(otdrModuleParameters.isWizardRangeSelected == false)
                                    {
                                        OTDRWizard_GET_MEAS_SOR_Actions_for_RangeDetermination(sorFile);
                                    }
                                    else
                                    {
                                        OTDRActivity.getActivity().tryUpdateAveragingProgressDialog(iterationIndex);
                                        if(strtMeasIterParam == null)
                                        {
                                            instrumentState = InstrumentState.CONNECTED;
                                            OTDRActivity.getActivity().tryDismissAveragingProgressDialog();

                                            sorFile.doAuto(m_app);
                                            // a trace rejected by the wizard check stops the wavelength schedule
                                            if(false == m_app.otdrWizardCheckTraceActions(sorFile, otdrModuleParameters))
                                            {
                                                if(isWavelengthShcedulerActive())
                                                {
                                                    cancelWaveLengthScheduler();
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Outside the wizard each trace closes the indefinite progress
                                    // dialog and advances the averaging dialog. The final one also
                                    // returns the state to CONNECTED.
                                    OTDRActivity.getActivity().tryDismissForeverProgressDialog();
                                    OTDRActivity.getActivity().tryUpdateAveragingProgressDialog(iterationIndex);
                                    if(strtMeasIterParam == null)
                                    {
                                        instrumentState = InstrumentState.CONNECTED;
                                        OTDRActivity.getActivity().tryDismissAveragingProgressDialog();
                                    }
                                }
                                // Passes whether the instrument state changed while this trace was
                                // handled.
                                m_app.updateOTDRView(prevInstrumentState != instrumentState);
                                m_app.updateEvents();

                                OTDRActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Refreshes the check marks of the trace list only while
                                        // that dialog is shown.
                                        TraceListDialog tld = (TraceListDialog)OTDRActivity.getActivity().getSupportFragmentManager().findFragmentByTag("traceListDialog");
                                        if (tld != null && tld.isVisible()) {
                                            tld.updateListChecks();
                                        }
                                    }
                                });

                                // Runs after the state updates above, because it moves to the next
                                // scheduled wavelength only when nothing of the current one is
                                // active or queued.
                                checkMultiWaveMeasurerState();
                            } //null != sorFile;
                            else
                            {
                                synchronizedSorFileBuffer =   null;
                            }
                        }
                    }); //RunOnUiThread
                } //null != synchronizedSorFileBuffer;
            } // 0 == awaitedSorFileDataCount
        } // 0 != awaitedSorFileDataCount
    }

    /**
     * Classifies the reply by its status keyword, stored in responseType. It returns the payload
     * between the last keyword line and the terminator line. Example: for "...OK\r\n   1310\r\n;"
     * the keyword is OK and the payload is "1310". A reply with no known keyword returns
     * "ER_RESPONSE_TYPE".
     */
    private String findParam(String response)
    {
        String result;
        String upperCaseResponse = response.toUpperCase();
        // DENIED and TRAP are tested first, and plain OK last, because OK is contained in every
        // OK_ keyword.
        if(upperCaseResponse.contains(deniedMessage))
        {
            responseType = deniedMessage;
        }
        else if(upperCaseResponse.contains("TRAP"))
        {
            responseType = "TRAP";
        }
        else if(upperCaseResponse.contains(okLastMessage))
        {
            responseType = okLastMessage;
        }
        else if(upperCaseResponse.contains(okSignalMessage))
        {
            responseType = okSignalMessage;
        }
        else if(upperCaseResponse.contains(okDevFaultMessage))
        {
            responseType = okDevFaultMessage;
        }
        else if(upperCaseResponse.contains(okBadConnMessage))
        {
            responseType = okBadConnMessage;
        }
        else if(upperCaseResponse.contains(okNotConnMessage))
        {
            responseType = okNotConnMessage;
        }
        else if(upperCaseResponse.contains(okExtReflMessage))
        {
            responseType = okExtReflMessage;
        }
        else if(upperCaseResponse.contains(okFantomMessage))
        {
            responseType = okFantomMessage;
        }
        else if(upperCaseResponse.contains(okMessage))
        {
            responseType = okMessage;
        }
        else
        {
            responseType = "";
        }

        if(responseType.length() == 0)
        {
            result = "ER_RESPONSE_TYPE";
        }
        else
        {
            // Each value line starts with a line break and a three-space indent. The payload
            // begins after the last keyword line and ends just before the "\r\n;" tail.
            String searchString =     responseType + "\r\n" + "   ";
            int startIndex =          response.lastIndexOf(searchString) + searchString.length();
            int endIndex =            response.indexOf("\r\n;") - 1;
            result =    new String(response.getBytes(), startIndex, endIndex - startIndex + 1);
        }
        return result;
    }

    /**
     * Splits a multi-value payload on the line break plus three-space indent that starts each
     * value, then strips leftover line breaks. Example: "1310\r\n   1550" gives {"1310", "1550"}.
     */
    private String[] getParamList(String param)
    {
        String[] result =   param.split("\r\n" + "   ");
        for(int i = 0; i < result.length; i++)
        {
            result[i] = result[i].replace("\r\n", "");
        }
        return result;
    }

    /**
     * Returns the entry with the smallest numeric value, as its original string. An unparsable
     * entry raises an alert and ends the scan; the best entry found before it is returned, or null
     * if there was none.
     */
    private String getMinValue(String[] list)
    {
        double minValue =         Double.MAX_VALUE;
        String result =     null;

        try
        {
            for (int i = 0; i < list.length; i++) {
                double currentValue = Double.valueOf(list[i]);
                if (currentValue < minValue) {
                    minValue = currentValue;
                    result = list[i];
                }
            }
        }
        catch(Exception e)
        {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }

        return result;
    }

    /**
     * Returns the entry with the largest numeric value. The scan starts from Double.MIN_VALUE, the
     * smallest positive double, so only entries above zero can be chosen and a list without one
     * returns null.
     */
    private String getMaxValue(String[] list)
    {
        double maxValue =         Double.MIN_VALUE;
        String result =     null;

        try
        {
            for (int i = 0; i < list.length; i++)
            {
                double currentValue = Double.valueOf(list[i]);
                if (currentValue > maxValue)
                {
                    maxValue = currentValue;
                    result = list[i];
                }
            }
        }
        catch(Exception e)
        {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }

        return result;
    }

    /**
     * Returns the entry numerically nearest to preffered, keeping the first one on ties. Example:
     * list 10, 30, 100 with preferred 20 gives 10, since 10 and 30 both differ by 10 and the first
     * wins. A null or non-numeric preferred value, a bad entry or an empty list yields null after
     * an alert.
     */
    private String getValueClosestToPreffered(String[] list, String preffered)
    {
        String result = null;
        try
        {
            double x =                Double.valueOf(preffered);
            double diff =             Double.MAX_VALUE;
            int index =         0;

            for (int i = 0; i < list.length; i++) {
                double delta = Math.abs(x - Double.valueOf(list[i]));
                if (delta < diff) {
                    diff = delta;
                    index = i;
                }
            }
            result = list[index];
        }
        catch(Exception e)
        {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
            result = null;
        }
        return result;
    }

    /**
     * Handles one complete reply to lastCommand. Denials are reported and end the handling early.
     * Otherwise the branch matching the command block stores the payload and queues follow-up
     * commands. The GET-MEAS-PLS branches read the allowed values and choose a setting from the
     * wizard target or the preferences, or read the current setting back when neither gives one.
     */
    private void processResponse()
    {
        DEBUGPRINTLN(responseFromServer);

        if(lastCommand == null)
            return;
        OTDRModuleParameters otdrModuleParametersPreferences;
        // Preferences come from a copy of the live parameters once those are fully initialised,
        // otherwise from the saved configuration. Either copy is discarded unless it also passes
        // testInit.
        if(otdrModuleParameters.testInit())
        {
            otdrModuleParametersPreferences =   otdrModuleParameters.clone();
        }
        else if(m_app != null && m_app.otdrConfiguration.prefferedOTDRModuleParameters != null)
        {
            otdrModuleParametersPreferences =   m_app.otdrConfiguration.prefferedOTDRModuleParameters.clone();
        }
        else
        {
            otdrModuleParametersPreferences =   null;
        }
        if(otdrModuleParametersPreferences != null)
        {
            if(!otdrModuleParametersPreferences.testInit())
            {
                otdrModuleParametersPreferences = null;
            }
        }

        String commandBlock =   lastCommand.commandBlock    ;
        String param =          findParam(responseFromServer); //данные с которыми работаем в этом методе
        String preffered = null;

        //## error check
        if(responseType == deniedMessage)
        {
            if(-1 != param.indexOf("ER_SIGNAL"))
            {
                OTDRActivity.showAlertDialog(R.string.LIVE_FIBER_ERROR_STRING, R.drawable.critical, R.string.errorCaption);
                // Clearing the queue also drops any queued start, step or trace read, so nothing
                // more of the current run is sent.
                removeAllCommandsFromQueue();
                // the run is dropped but the connection stays: back to CONNECTED, "please wait" closed
                m_isMeasuring =         false;
                strtMeasIterParam =     null;
                instrumentState =       InstrumentState.CONNECTED;
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run() {
                        OTDRActivity.getActivity().tryDismissForeverProgressDialog();
                    }
                });
            }
            else if(-1 != param.indexOf("ER_"))
            {
                // Shows the error with the command that caused it, then stops the loop by clearing
                // thisThread.
                final String message =    String.format("Error response:\"%s\"\ncommand:\"%s\"", param, lastCommand.command)   ;
                DEBUGPRINTLN(message);
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        new AlertDialog.Builder(OTDRActivity.getActivity()).setMessage(message).setIcon(R.drawable.critical).setTitle(R.string.errorCaption).create().show();
                    }
                });
                thisThread =            null;
            }
            // Denials never reach the branches below or the initialisation check.
            return;
        }

        // A parameter read-back should be one value. Stray CR and LF characters are stripped, and
        // their presence is reported along with the command, the reply and a hex dump of it.
        if(commandBlock.contains("GET-MEAS-PRM"))
        {
            String warning = "";
            String cleanParam = param;
            if(param.contains("\r"))
            {
                warning += "<жёсткий обман1>\n\"" + param + "\"\n";
                cleanParam = param.replace("\r", "");
            }
            if(param.contains("\n"))
            {
                warning += "<жёсткий обман2>\n\"" + param + "\"\n";
                cleanParam = cleanParam.replace("\n", "");
            }
            param = cleanParam;
            if(warning.length() > 0)
            {
                warning += "\n";
                warning += "CMD:\"" + lastCommand.command + "\"\n";
                warning += "RES:\"" + responseFromServer + "\"\n";
                for(int i = 0; i < responseFromServer.length(); i++)
                {
                    warning += String.format("%02X|", responseFromServer.getBytes()[i]);
                }
                warning += "\n";
                warning += "исправим в рукопашную! :(\n";
                OTDRActivity.reactOnException(new Exception(warning), OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
            }
        }

        // Derives features from the protocol revision date. A revision with exactly four
        // characters after its last dot is parsed as dd.MM.yyyy, others as yy.MM.dd, falling back
        // to dd.MM.yyyy if that fails. Revisions on or after the first fixed cutoff gain serial
        // and power reads, and on or after the second, channel management.
        if(commandBlock.compareTo("GET-PROT-REV") == 0)
        {
            otdrModuleParameters.protRev =      param;
            Calendar calendar =                 null;
            Calendar calendarLegacy =           null;
            Calendar calendarChannels =         null;

            boolean isLegacy =      ( 4 )   == ( otdrModuleParameters.protRev.length() - 1 - otdrModuleParameters.protRev.lastIndexOf('.') );
            SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd",  Locale.US);

            try
            {
                calendarLegacy =                    Calendar.getInstance();
                calendarLegacy.setTime(sdf.parse("12.09.20"));
                calendarChannels =                  Calendar.getInstance();
                calendarChannels.setTime(sdf.parse("15.09.30"));
                calendar =              Calendar.getInstance();
                calendar.setTime(sdf.parse(otdrModuleParameters.protRev));
            }
            catch(Exception e)
            {
                System.err.printf("TL1RTUClientM.processResponse1 exception: %s\n", e.getLocalizedMessage());
                calendar =                  null;
            }
            if(calendar != null && isLegacy == false)
            {
            }
            else
            {
                sdf = new SimpleDateFormat("dd.MM.yyyy");
                try
                {
                    calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(otdrModuleParameters.protRev));
                }
                catch(Exception e)
                {
                    System.err.printf("TL1RTUClientM.processResponse2 exception: %s\n", e.getLocalizedMessage());
                    calendar = null;
                }
            }
            if(null != calendar)
            {
                // equals or after makes each cutoff inclusive.
                if(calendar.equals(calendarLegacy) || calendar.after(calendarLegacy))
                {
                    otdrModuleParameters.supportSerialAndPower =            true;
                    queueCommand("GET-DEV-SERIAL", SID, UID, "");
                    queueCommand("GET-DEV-POWER", SID, UID, "");
                } else {
                    otdrModuleParameters.supportSerialAndPower =            false;
                }

                if(calendar.equals(calendarChannels) || calendar.after(calendarChannels))
                {
                    otdrModuleParameters.supportChannelManagement =         true;
                    queueCommand("GET-MEAS-PRM-NUMCH", SID, UID, "");
                } else {
                    otdrModuleParameters.supportChannelManagement =         false;
                    // Without channel management a single channel 0 is assumed, so queueSetAllPrm
                    // sends no channel command.
                    otdrModuleParameters.numChan =                          "1";
                    otdrModuleParameters.curChan =                          "0";
                }
            }
            else
            {
                // An unparsable revision gets neither feature and a single channel 0.
                otdrModuleParameters.supportSerialAndPower =            false;
                otdrModuleParameters.supportChannelManagement =         false;
                otdrModuleParameters.numChan =                          "1";
                otdrModuleParameters.curChan =                          "0";
            }
        }
        else if(commandBlock.compareTo("GET-PROT-VER") == 0)
        {
            otdrModuleParameters.protVer =      param;
        }
        else if(commandBlock.compareTo("GET-SOFT-NAME") == 0)
        {
            otdrModuleParameters.softName =      param;
            //после GET_SOFT_NAME GET_SOFT_VER
        }
        else if(commandBlock.compareTo("GET-SOFT-VER") == 0)
        {
            otdrModuleParameters.softVer =      param;
            //после GET_SOFT_VER GET_FULL_VER
        }
        else if(commandBlock.compareTo("GET-FULL-VER") == 0)
        {
            otdrModuleParameters.fullVer =      param;
        }
        else if(commandBlock.compareTo("GET-DEV-SERIAL") == 0)
        {
            S_SERIAL =                      param;
        }
        else if(commandBlock.compareTo("GET-DEV-POWER") == 0)
        {
            // A reply of 3 or less, or an unparsable reply left at 0, shows the low-power warning,
            // and a higher value closes it. Either way the info dialog is refreshed and another
            // read is scheduled, so each reply keeps the five-second polling going.
            S_POWER =                       param;
            long powerVoltage =             0;
            try
            {
                powerVoltage = Long.valueOf(param);
            }
            catch(Exception e)
            {
                OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
            }
            if(3 >= powerVoltage)
            {
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if(criticalPowerAlertDialog == null)
                        {
                            criticalPowerAlertDialog =  new AlertDialog.Builder(OTDRActivity.getActivity()).setMessage(R.string.textLowRemoteDevicePower).setIcon(R.drawable.critical).setTitle(R.string.app_name).create();
                        }
                        if(false == criticalPowerAlertDialog.isShowing())
                        {
                            if(false == OTDRActivity.getActivity().isFinishing())
                            {
                                criticalPowerAlertDialog.show();
                            }
                        }
                    }
                });
            }
            else
            {
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if(criticalPowerAlertDialog != null)
                        {
                            if(criticalPowerAlertDialog.isShowing())
                            {
                                criticalPowerAlertDialog.dismiss();
                            }
                        }
                    }
                });
            }
            OTDRActivity.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    OTDRActivity.getActivity().tryUpdateInstrumentInfoDialog();
                }
            });
            scheduleInstrumentPowerMeasure();
        }
        else if(commandBlock.compareTo("GET-MEAS-PLS-WL") == 0)
        {
            // Check marks are kept only while the number of wavelengths is unchanged; a new count
            // resets them all to unchecked. Two or more checked wavelengths mark the measurement
            // as multi-wavelength.
            otdrModuleParameters.wLList =       getParamList(param);
            if(null ==   otdrModuleParameters.wLCheckList || otdrModuleParameters.wLCheckList.length != otdrModuleParameters.wLList.length)
            {
                otdrModuleParameters.wLCheckList =  new boolean[otdrModuleParameters.wLList.length];
                for(int i = 0; i < otdrModuleParameters.wLCheckList.length; i++)
                {
                    otdrModuleParameters.wLCheckList[i] = false;
                }
            }
            int checkedCount =      0;
            for(int i = 0; i < otdrModuleParameters.wLCheckList.length; i++)
            {
                if(otdrModuleParameters.wLCheckList[i])
                {
                    checkedCount++;
                }
            }
            otdrModuleParameters.setMultiWaveMeasurementSelected(1 < checkedCount);
            printParamList("wLList", otdrModuleParameters.wLList);


            if(otdrModuleParametersPreferences != null)
            {
                preffered =     getValueClosestToPreffered(otdrModuleParameters.wLList, otdrModuleParametersPreferences.wL);
            }
            // Earlier queued reads and writes of the wavelength are removed, so only the command
            // chosen here is sent.
            removeCommandFromQueue("GET-MEAS-PRM-WL");
            removeCommandFromQueue("SET-MEAS-PRM-WL");
            if(preffered != null)
            {
                otdrModuleParameters.wL = preffered;
                queueCommand("SET-MEAS-PRM-WL", SID, UID, otdrModuleParameters.wL);
            }
            else
            {
                queueCommand("GET-MEAS-PRM-WL", SID, UID, "");
            }

            // testParameters decides whether the stored refractive index is sent or read back from
            // the instrument.
            if( otdrModuleParameters.testParameters())
            {
                queueCommand("SET-MEAS-PRM-RI", SID, UID, otdrModuleParameters.rI());
            }
            else
            {
                queueCommand("GET-MEAS-PRM-RI", SID, UID, "");
            }

        }
        else if(commandBlock.compareTo("GET-MEAS-PLS-LMAX") == 0)
        {
            // Besides the choices, it records maxLMax and minLMax for the wizard.
            otdrModuleParameters.lMaxList =     getParamList(param);
            printParamList("lMaxList", otdrModuleParameters.lMaxList);
            otdrModuleParameters.maxLMax =      getMaxValue(otdrModuleParameters.lMaxList);
            otdrModuleParameters.minLMax =      getMinValue(otdrModuleParameters.lMaxList);

            if(otdrModuleParametersPreferences != null)
            {
                preffered =     getValueClosestToPreffered(otdrModuleParameters.lMaxList, otdrModuleParametersPreferences.lMax);
            }
            // Earlier queued range reads and writes are removed, so only the choice made here is
            // sent.
            removeCommandFromQueue("GET-MEAS-PRM-LMAX");
            removeCommandFromQueue("SET-MEAS-PRM-LMAX");
            if(preffered != null)
            {
                otdrModuleParameters.lMax = preffered;
                queueCommand("SET-MEAS-PRM-LMAX", SID, UID, otdrModuleParameters.lMax);
            }
            else
            {
                queueCommand("GET-MEAS-PRM-LMAX", SID, UID, "");
            }
            // Resolution and pulse lists are re-read after the range command. A resolution list
            // read already queued is removed first, so it is not requested twice.
            removeCommandFromQueue("GET-MEAS-PLS-RES");
            queueCommand("GET-MEAS-PLS-RES", SID, UID, "");
            queueCommand("GET-MEAS-PLS-PLS", SID, UID, "");

        }
        else if(commandBlock.compareTo("GET-MEAS-PLS-RES") == 0)
        {
            otdrModuleParameters.resList =      getParamList(param);
            printParamList("resList", otdrModuleParameters.resList);

            boolean isWizardRoughParameters = otdrModuleParameters.isWizardRoughParameters;
            // While the range is being probed, and always in rough mode, the largest resolution
            // value is chosen. Otherwise the value nearest the preference is chosen.
            if(otdrModuleParameters.isWizardMode && (otdrModuleParameters.isWizardRangeSelected == false || isWizardRoughParameters))
            {
                preffered = getMaxValue(otdrModuleParameters.resList);
            }
            else if(otdrModuleParametersPreferences != null)
            {
                preffered =     getValueClosestToPreffered(otdrModuleParameters.resList, otdrModuleParametersPreferences.res);
            }

            removeCommandFromQueue("GET-MEAS-PRM-RES");
            removeCommandFromQueue("SET-MEAS-PRM-RES");

            if(preffered != null)
            {
                otdrModuleParameters.res = preffered;
                queueCommand("SET-MEAS-PRM-RES", SID, UID, otdrModuleParameters.res);
            }
            else
            {
                queueCommand("GET-MEAS-PRM-RES", SID, UID, "");
            }
            // Averaging lists are re-read after the resolution. A queued start is then moved
            // behind everything else, so it is sent after all settings.
            removeCommandFromQueue("GET-MEAS-PLS-NAVR");
            removeCommandFromQueue("GET-MEAS-PLS-TAVR");
            queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
            queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
            moveCommandToTheEndOfQueueIfExists("STRT-MEAS-ITER");



        }
        else if(commandBlock.compareTo("GET-MEAS-PLS-PLS") == 0)
        {
            otdrModuleParameters.plsList = getParamList(param);
            printParamList("plsList", otdrModuleParameters.plsList);
            // While the range is being probed the widest offered pulse is chosen.
            if(otdrModuleParameters.isWizardMode && (otdrModuleParameters.isWizardRangeSelected == false))
            {
                preffered = getMaxValue(otdrModuleParameters.plsList);
            }
            else if(otdrModuleParametersPreferences != null)
            {
                preffered = getValueClosestToPreffered(otdrModuleParameters.plsList, otdrModuleParametersPreferences.pls);
            }
            removeCommandFromQueue("GET-MEAS-PRM-PLS");
            removeCommandFromQueue("SET-MEAS-PRM-PLS");
            if(preffered != null)
            {
                otdrModuleParameters.pls = preffered;
                queueCommand("SET-MEAS-PRM-PLS", SID, UID, otdrModuleParameters.pls);
            }
            else
            {
                queueCommand("GET-MEAS-PRM-PLS", SID, UID, "");
            }
        }
        else if(commandBlock.compareTo("GET-MEAS-PLS-NAVR") == 0)
        {
            otdrModuleParameters.navrList = getParamList(param);
            printParamList("navrList", otdrModuleParameters.navrList);
            removeCommandFromQueue("GET-MEAS-PRM-NAVR");
            removeCommandFromQueue("SET-MEAS-PRM-NAVR");

            // A count is chosen only while time averaging is off, from the wizard target or the
            // preference. Otherwise the current count is read back.
            if(otdrModuleParameters.isTA.toUpperCase().compareTo("OFF") == 0)
            {
                if(otdrModuleParameters.isWizardMode)
                {
                    preffered = getValueClosestToPreffered(otdrModuleParameters.navrList, WIZARD_NAVR);
                }
                else if(otdrModuleParametersPreferences != null)
                {
                    preffered = getValueClosestToPreffered(otdrModuleParameters.navrList, otdrModuleParametersPreferences.nAvr);
                }
            }
            if(preffered != null)
            {
                otdrModuleParameters.nAvr = preffered;
                queueCommand("SET-MEAS-PRM-NAVR", SID, UID, otdrModuleParameters.nAvr);
            }
            else
            {
                queueCommand("GET-MEAS-PRM-NAVR", SID, UID, "");
            }
            moveCommandToTheEndOfQueueIfExists("STRT-MEAS-ITER");

        }
        else if(commandBlock.compareTo("GET-MEAS-PLS-TAVR") == 0)
        {
            otdrModuleParameters.tavrList =                 getParamList(param);
            printParamList("tavrList", otdrModuleParameters.tavrList);
            removeCommandFromQueue("GET-MEAS-PRM-TAVR");
            removeCommandFromQueue("SET-MEAS-PRM-TAVR");
            preffered = null;

            // With time averaging on, the wanted duration, either the wizard's fixed value or the
            // preference, is parsed as mm-ss when five characters or shorter and as HH-mm-ss
            // otherwise. Each offered duration is parsed the same way, and the one nearest in
            // milliseconds wins. Example: wanted 03-00 with offers 01-00 and 05-00 ties at two
            // minutes, and the first, 01-00, is kept.
            if(otdrModuleParameters.isTA.toUpperCase().compareTo("ON") == 0)
            {
                SimpleDateFormat sdf =      new SimpleDateFormat("HH-mm-ss");
                Calendar c =                null;
                if(otdrModuleParameters.isWizardMode)
                {
                    sdf.applyPattern("mm-ss");
                    try
                    {
                        c =                     Calendar.getInstance();
                        c.setTime(sdf.parse(WIZARD_TAVR));
                    }
                    catch(Exception e)
                    {
                        OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                        c =         null;
                    }
                }
                else if(otdrModuleParametersPreferences != null)
                {
                    if(5 >= otdrModuleParametersPreferences.tAvr.length())
                    {
                        sdf.applyPattern("mm-ss");
                    }
                    else
                    {
                        sdf.applyPattern("HH-mm-ss");
                    }
                    try
                    {
                        c =                     Calendar.getInstance();
                        c.setTime(sdf.parse(otdrModuleParametersPreferences.tAvr));
                    }
                    catch(Exception e)
                    {
                        OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                        c =         null;
                    }
                }

                if(c != null)
                {
                    long diff =         Long.MAX_VALUE;

                    for(int i = 0; i < otdrModuleParameters.tavrList.length; i++)
                    {
                        String timeInString = otdrModuleParameters.tavrList[i];
                        Calendar d;
                        if(5 >= timeInString.length())
                        {
                            sdf.applyPattern("mm-ss");
                        }
                        else
                        {
                            sdf.applyPattern("HH-mm-ss");
                        }
                        try
                        {
                            d = Calendar.getInstance();
                            d.setTime(sdf.parse(timeInString));
                        }
                        catch(Exception e)
                        {
                            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                            // An unparsable offer stops the search but keeps the best match found
                            // before it.
                            break;
                        }
                        long delta = Math.abs(d.getTimeInMillis() - c.getTimeInMillis());
                        if(delta < diff)
                        {
                            diff =         delta;
                            preffered =    otdrModuleParameters.tavrList[i];
                        }
                    }
                }
            }
            if(preffered != null)
            {
                otdrModuleParameters.tAvr =      preffered;
                queueCommand("SET-MEAS-PRM-TAVR", SID, UID, otdrModuleParameters.tAvr);
            }
            else
            {
                queueCommand("GET-MEAS-PRM-TAVR", SID, UID, "");
            }
            moveCommandToTheEndOfQueueIfExists("STRT-MEAS-ITER");

        }
        else if("SET-MEAS-PRM-WL" == commandBlock)
        {
            String saveWaveLength =     otdrModuleParameters.wL;
            String refrInd = "";
            removeCommandFromQueue("SET-MEAS-PRM-RI");
            removeCommandFromQueue("GET-MEAS-PRM-RI");
            if(otdrModuleParameters.hasRI())
            {
                refrInd =    otdrModuleParameters.rI(saveWaveLength);
            }
            if(!refrInd.isEmpty())
            {
                queueCommand("SET-MEAS-PRM-RI", SID, UID, refrInd);
            }
            else
            {
                queueCommand("GET-MEAS-PRM-RI", SID, UID, "");
            }

            removeCommandFromQueue("GET-MEAS-PLS-RES");
            removeCommandFromQueue("GET-MEAS-PRM-RES");
            removeCommandFromQueue("SET-MEAS-PRM-RES");
            queueCommand("GET-MEAS-PLS-RES", SID, UID, "");
            moveCommandToTheEndOfQueueIfExists("STRT-MEAS-ITER");
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-WL") == 0)
        {
            otdrModuleParameters.wL =            param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-LMAX") == 0)
        {
            otdrModuleParameters.lMax =         param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-RES") == 0)
        {
            otdrModuleParameters.res =          param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-PLS") == 0)
        {
            otdrModuleParameters.pls =          param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-NAVR") == 0)
        {
            otdrModuleParameters.nAvr =         param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-TAVR") == 0)
        {
            otdrModuleParameters.tAvr =         param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-BC") == 0)
        {
            otdrModuleParameters.bC =           param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-RI") == 0)
        {
            // setRI stores the refractive index read back from the instrument.
            otdrModuleParameters.setRI(param);
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-ISTA") == 0)
        {
            otdrModuleParameters.isTA =         param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-ISLP") == 0)
        {
            otdrModuleParameters.isLP =         param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-ISHR") == 0)
        {
            otdrModuleParameters.isHR =         param;
        }
        else if(commandBlock.compareTo("GET-MEAS-PRM-ISFL") == 0)
        {
            otdrModuleParameters.isFl =         param;
        }
        else if("GET-MEAS-PRM-NUMCH" == commandBlock)
        {
            // Chooses the channel to select. The preferred channel is used when it lies between 0
            // and numChan-1. Otherwise the current channel, replaced by the preference when one
            // exists, is used if in range, else channel 0. Example: 4 channels, a current channel
            // set and preferred 6 give channel 0. If nothing applies, the channel is read back.
            otdrModuleParameters.numChan =      param;
            preffered = null;
            if(otdrModuleParametersPreferences != null && otdrModuleParametersPreferences.curChan != null)
            {
                try
                {
                    int intCurChan = Integer.valueOf(otdrModuleParametersPreferences.curChan);
                    int intNumChan = Integer.valueOf(otdrModuleParameters.numChan);
                    if(0 <= intCurChan && intCurChan < intNumChan)
                    {
                        preffered =     String.valueOf(intCurChan);
                    }
                    else
                    {
                        preffered =     null;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    preffered =     null;
                }
            }
            if(preffered == null && otdrModuleParameters != null && otdrModuleParameters.curChan != null && (false == otdrModuleParameters.curChan.isEmpty()))
            {
                try
                {
                    preffered =     null;
                    int intNumChan = Integer.valueOf(otdrModuleParameters.numChan);
                    if(otdrModuleParametersPreferences != null && otdrModuleParametersPreferences.curChan != null)
                    {
                        otdrModuleParameters.curChan = otdrModuleParametersPreferences.curChan;
                    }
                    int intCurChan = Integer.valueOf(otdrModuleParameters.curChan);
                    if(0 <= intCurChan && intCurChan < intNumChan)
                    {
                        preffered =     otdrModuleParameters.curChan;
                    }
                    else
                    {
                        preffered =     "0";
                    }
                }
                catch(Exception e){}
            }
            if(preffered != null)
            {
                otdrModuleParameters.curChan = preffered;
                queueCommand("SET-MEAS-PRM-CURCH", SID, UID, otdrModuleParameters.curChan);
            }
            else
            {
                queueCommand("GET-MEAS-PRM-CURCH", SID, UID, "");
            }
        }
        else if("GET-MEAS-PRM-CURCH" == commandBlock)
        {
            otdrModuleParameters.curChan =      param;
        }
        else if("SET-MEAS-PRM-CURCH" == commandBlock)
        {
            DEBUGPRINTF("SET-MEAS-PRM-CURCH completed...");
        }
        else if(commandBlock.compareTo("CONN-DEV-INIT") == 0)
        {
            OTDRActivity.getActivity().runOnUiThread(
                new Runnable()
                {
                    public void run()
                    {
                        String message = SID + "\n" + OTDRActivity.getActivity().getString(R.string.instrumentInitialization);
                        OTDRActivity.getActivity().setForeverProgressDialogMessage(message);
                    }
                }
            );

            SorFile sorFile = null;
            if(m_app != null)
            {
                sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
            }
            if(null != sorFile && sorFile.isDataPtsPresent)
            {
                // Thresholds are stored in thousandths and sent with two decimals. The reflectance
                // sign is flipped, and locale commas are replaced by dots. Example: a
                // lossThreshold of 200 gives "0.20".
                String loseThresholdString =    String.format("%.2f",           sorFile.fxdParams.lossThreshold / 1000F);
                      loseThresholdString =     loseThresholdString.replace(",", ".");


                String reflectanceThresholdString =    String.format("%.2f",    -(float)sorFile.fxdParams.reflectanceThreshold / 1000F);
                      reflectanceThresholdString =     reflectanceThresholdString.replace(",", ".");


                String endOfFiberThresholdString =    String.format("%.2f",     sorFile.fxdParams.endOfFiberThreshold / 1000F);
                       endOfFiberThresholdString =     endOfFiberThresholdString.replace(",", ".");

                queueCommand("SET-AUTO-PRM-LT", SID, UID, loseThresholdString);
                queueCommand("SET-AUTO-PRM-RT", SID, UID, reflectanceThresholdString);
                queueCommand("SET-AUTO-PRM-ET", SID, UID, endOfFiberThresholdString);
            }

            // Commands queued above still carry the previous routing block; everything queued from
            // here on uses the one just received.
            SID =            param;

            // With complete preferences the switches are pushed to the instrument; otherwise they
            // are read back.
            if(otdrModuleParametersPreferences != null && otdrModuleParametersPreferences.testParameters())
            {
                otdrModuleParameters.isTA =         otdrModuleParametersPreferences.isTA;
                otdrModuleParameters.setRI(otdrModuleParametersPreferences.rI());
                otdrModuleParameters.bC =           otdrModuleParametersPreferences.bC;
                otdrModuleParameters.isFl =         otdrModuleParametersPreferences.isFl;
                otdrModuleParameters.isHR =         otdrModuleParametersPreferences.isHR;
                otdrModuleParameters.isLP =         otdrModuleParametersPreferences.isLP;

                queueCommand("SET-MEAS-PRM-ISTA", SID, UID, otdrModuleParameters.isTA);
                queueCommand("SET-MEAS-PRM-BC", SID, UID, otdrModuleParameters.bC);
                queueCommand("SET-MEAS-PRM-ISLP", SID, UID, otdrModuleParameters.isLP);
                queueCommand("SET-MEAS-PRM-ISHR", SID, UID, otdrModuleParameters.isHR);
                queueCommand("SET-MEAS-PRM-ISFL", SID, UID, otdrModuleParameters.isFl);
            }
            else
            {
                queueCommand("GET-MEAS-PRM-ISTA", SID, UID, "");
                queueCommand("GET-MEAS-PRM-BC",   SID, UID, "");
                queueCommand("GET-MEAS-PRM-ISLP", SID, UID, "");
                queueCommand("GET-MEAS-PRM-ISHR", SID, UID, "");
                queueCommand("GET-MEAS-PRM-ISFL", SID, UID, "");
            }

            // These two list reads start the chain: their replies choose the wavelength, range,
            // resolution, pulse and averaging.
            queueCommand("GET-MEAS-PLS-WL", SID, UID, "");
            queueCommand("GET-MEAS-PLS-LMAX", SID, UID, "");
        }
        else if(commandBlock.compareTo("STRT-MEAS-ITER") == 0)
        {
            // Start accepted. The status keyword becomes the connector state, the first step is
            // queued, and the payload, which must be an integer, gives the step count.
            m_isMeasuring = true;
            if(okMessage.compareTo(responseType) == 0)                  { m_connectorState = ConnectorState.NormalConnector;            }
            else if(okSignalMessage.compareTo(responseType) == 0)       { m_connectorState = ConnectorState.ActiveFiberConnector;       }
            else if(okBadConnMessage.compareTo(responseType) == 0)      { m_connectorState = ConnectorState.BadConnector;               }
            else if(okNotConnMessage.compareTo(responseType) == 0)      { m_connectorState = ConnectorState.UnconnectedConnector;       }
            else if(okExtReflMessage.compareTo(responseType) == 0)      { m_connectorState = ConnectorState.ExtremalReflectionFound;    }
            else if(okFantomMessage.compareTo(responseType) == 0)       { m_connectorState = ConnectorState.FantomFound;                }
            else if(okDevFaultMessage.compareTo(responseType) == 0)     { m_connectorState = ConnectorState.DeviceFaulty;               }
            else                                                        { m_connectorState = ConnectorState.UnknownConnectorState;      }

            // In wizard mode the indefinite progress dialog closes only for the final run, not for
            // the range probe.
            if(otdrModuleParameters.isWizardMode && otdrModuleParameters.isWizardRangeSelected)
            {
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run() {
                        OTDRActivity.getActivity().tryDismissForeverProgressDialog();
                    }
                });
            }
            queueCommand("STEP-MEAS-ITER", SID, UID, "");
            numberOfIterations =            Integer.valueOf(param);
            iterationIndex =                0;

            if(numberOfIterations > 0)
            {
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        OTDRActivity.getActivity().tryUpdateAveragingProgressDialogOrShowIfInactive(iterationIndex, numberOfIterations);
                    }
                });
            }
            OTDRActivity.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    OTDRActivity.getActivity().updateOptionsMenu();
                }
            });
        }
        else if(commandBlock.compareTo("STEP-MEAS-ITER") == 0)
        {
            // Each step reply counts one step. During range probing one step is enough: the run is
            // stopped fast, and the STOP reply fetches its trace.
            DEBUGPRINTF("step %d from %d completed\n", ++iterationIndex, numberOfIterations);
            if(otdrModuleParameters.isWizardMode && (otdrModuleParameters.isWizardRangeSelected == false))
            {
                queueCommand("STOP-MEAS-ITER", SID, UID, "FAST");
                strtMeasIterParam =             null;
            }
            else if(okLastMessage == responseType)
            {
                // On the last step, pending step and stop commands are dropped and the final trace
                // is requested. Other steps request an intermediate trace.
                m_isMeasuring = false;
                strtMeasIterParam =             null;
                removeCommandFromQueue("STOP-MEAS-ITER");
                removeCommandFromQueue("STEP-MEAS-ITER");
                queueCommand("GET-MEAS-SOR", SID, UID, "");
            }
            else
            {
                queueCommand("GET-MEAS-SOR", SID, UID, "");
            }
        }
        else if(commandBlock.compareTo("GET-MEAS-SOR") == 0)
        {
            // The payload is the trace size in bytes, read as a float and rounded. A negative size
            // or a failed allocation stops the client. Setting awaitedSorFileDataCount turns the
            // following bytes into trace data.
            int sorFileDataCount =          Math.round(Float.valueOf(param));
            DEBUGPRINTF("awaitedSorFileDataCount = %d\n", sorFileDataCount);
            if(0 > sorFileDataCount)
            {
                awaitedSorFileDataCount =   0;
                thisThread =                null;
                OTDRActivity.reactOnException(new Exception("Invalid SOR data size: " + param), OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                return;
            }
            try
            {
                sorFileBuffer =             new byte[sorFileDataCount];
            }
            catch(OutOfMemoryError e)
            {
                awaitedSorFileDataCount =   0;
                sorFileBuffer =             null;
                thisThread =                null;
                OTDRActivity.reactOnException(new Exception("Cannot allocate SOR data of size: " + param), OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                return;
            }
            awaitedSorFileDataCount =       sorFileDataCount;
            sorFileBufferIndex =            0;
            // During a run the next step is queued unless a start, step or stop is already
            // pending, so steps and trace reads alternate until the last step.
            if(strtMeasIterParam != null)
            {
                if(!hasPendingCommand("STRT-MEAS-ITER") && !hasPendingCommand("STEP-MEAS-ITER") && !hasPendingCommand("STOP-MEAS-ITER"))
                {
                    queueCommand("STEP-MEAS-ITER", SID, UID, "");
                }
            }
            else
            {
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        OTDRActivity.getActivity().updateOptionsMenu();
                    }
                });
            }
        }
        else if(commandBlock.compareTo("STOP-MEAS-ITER") == 0)
        {
            // A stopped run still fetches one last trace. strtMeasIterParam was already cleared by
            // stopMeas or by the probe's step branch, so that trace is handled as final.
            m_isMeasuring = false;
            queueCommand("GET-MEAS-SOR", SID, UID, "");
        }
        // Until initialisation completes, each reply re-tests the parameters. The first pass that
        // succeeds on a connected socket sets CONNECTED and opens the instrument menu.
        if(instrumentInited == false)
        {
            instrumentInited =      otdrModuleParameters.testInit();
            if(socket.isConnected())
            {                
                if(instrumentInited)
                {
                    instrumentState = InstrumentState.CONNECTED;
                    OTDRActivity.getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            OTDRActivity.getActivity().updateOptionsMenu();
                            OTDRActivity.getActivity().tryShowOptionsSubMenu(R.id.menuInstrument, true);
                        }
                    });
                }
            }
        }
        // Once the queue has drained, the parameters dialog is refreshed if any parameter was
        // read. In wizard mode with the range unchosen and a run requested, the LIVE probe is
        // started once; otherwise the indefinite progress dialog is closed.
        if(commandQueueEmpty())
        {
            OTDRActivity.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(shouldUpdateMeasuringParametersDialog)
                    {
                        OTDRActivity.getActivity().tryUpdateMeasuringParametersDialog();
                        shouldUpdateMeasuringParametersDialog = false;
                    }
                }
            });
            if(otdrModuleParameters.isWizardMode && (otdrModuleParameters.isWizardRangeSelected == false) && InstrumentState.MEASURING == instrumentState)
            {
                if(isWizardSelectingRangeStarted == false)
                {
                    isWizardSelectingRangeStarted = true;
                    strtMeasIterParam =             "LIVE"; //used via function
                    queueCommand("STRT-MEAS-ITER", SID, UID, "LIVE");
                }
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run() {
                        OTDRActivity.getActivity().setForeverProgressDialogMessage(R.string.selectingRange);
                    }
                });
            }
            else
            {
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run() {
                        OTDRActivity.getActivity().tryDismissForeverProgressDialog();
                    }
                });
            }


        }
    }

    /**
     * Wraps the name in a temporary element, because matching uses commandBlock alone.
     */
    private void removeCommandFromQueue(String commandBlock)
    {
        CommandQueueElement cqe =                 new CommandQueueElement();
                            cqe.commandBlock =    commandBlock;
        removeCommandFromQueue(cqe);
    }

    /**
     * Removes every queued entry whose command block matches exactly. The index advances only when
     * nothing was removed, so neighbouring matches are not skipped.
     */
    private void removeCommandFromQueue(CommandQueueElement cqe)
    {
        int i;
        for(i = 0; i < commandQueue.size();)
        {
            CommandQueueElement cqeInQueue = commandQueue.get(i);
            if(cqe.commandBlock.compareTo(cqeInQueue.commandBlock) == 0)
            {
                commandQueue.remove(i);
            }
            else
                i++;
        }
    }

    private void removeAllCommandsFromQueue()
    {
        commandQueue.clear();
    }

    /**
     * True while any command is queued. The command in flight has already left the queue and is
     * not counted.
     */
    private boolean hasPendingCommand()
    {
        return commandQueue.size() > 0;
    }

    /**
     * Case-insensitive search by command block. The command already sent and awaiting its reply is
     * not counted.
     */
    private boolean hasPendingCommand(String commandBlock)
    {
        boolean result =    false;
        String commandBlockUppercase =          commandBlock.toUpperCase();
        String commandInQueueBlockUppercase;

        for(int i = 0; i < commandQueue.size(); i++)
        {
            commandInQueueBlockUppercase = commandQueue.get(i).commandBlock.toUpperCase();
            if(commandBlockUppercase.compareTo(commandInQueueBlockUppercase) == 0)
            {
                result =  true;
                break;
            }
        }
        return result;
    }

    /**
     * Stable partition: other entries keep their order, and every matching entry is appended after
     * them in its own order. Example: [STRT, SET-A, SET-B] becomes [SET-A, SET-B, STRT]; with no
     * match the order is unchanged.
     */
    private synchronized void moveCommandToTheEndOfQueueIfExists(String commandBlock)
    {
        // Iterates a shallow copy, because the live list is cleared and refilled.
        LinkedList<CommandQueueElement> newList =  (LinkedList<CommandQueueElement>) commandQueue.clone();
        Vector<CommandQueueElement> collectedCopies =  new Vector<CommandQueueElement>();

        commandQueue.clear();
        for(CommandQueueElement cqe : newList)
        {
            if( cqe.commandBlock.compareTo(commandBlock) == 0)
            {
                collectedCopies.add(cqe);
            }
            else
            {
                commandQueue.add(cqe);
            }
        }
        for(CommandQueueElement cqe : collectedCopies)
        {
            commandQueue.add(cqe);
        }

        DEBUGPRINTF("+++ NEW COMMAND ORDER:\n");
        for(CommandQueueElement cqe : commandQueue)
        {
            DEBUGPRINTF("'%s'\n", cqe.command);
        }
        DEBUGPRINTF("----------------------\n");
    }

    /**
     * Builds the wire form block:routing:access:ctag:data; and appends it to the queue. Example:
     * GET-MEAS-PRM-WL with routing "", access "U", ctagIndex 7 and no data gives
     * "GET-MEAS-PRM-WL::U:ctag000007:;".
     */
    private void queueCommand(String commandBlock, String routingBlock, String accessBlock, String dataModeBlocks)
    {
        if(commandBlock.toUpperCase().contains("GET-MEAS-PLS") || commandBlock.toUpperCase().contains("GET-MEAS-PRM"))
        {
            shouldUpdateMeasuringParametersDialog =       true;
        }
        CommandQueueElement cqe =             new CommandQueueElement();
        cqe.commandBlock =                    commandBlock;
        cqe.routingBlock =                    routingBlock;
        cqe.accessBlock =                     accessBlock;
        String ctag =                         String.format("ctag%06d", ctagIndex);
        cqe.correlationBlock =                ctag;
        ctagIndex++;
        // Wraps after ctag999999 back to ctag000000.
        if(ctagIndex > MAX_CTAG_VALUE)
        {
            ctagIndex =         0;
        }
        cqe.dataModeBlocks =                  dataModeBlocks;
        cqe.command =                         cqe.commandBlock + ":" + cqe.routingBlock + ":" + cqe.accessBlock + ":" + cqe.correlationBlock + ":" + cqe.dataModeBlocks + ";";
        commandQueue.add(cqe);
    }

    /**
     * Writes one command followed by a newline and marks it as awaiting a reply. The reply text is
     * reset first, so nothing from an earlier reply leaks in.
     */
    private synchronized void sendCmdToServer(CommandQueueElement cqe)
    {
        String line =                             cqe.command + "\n";
        DEBUGPRINTF("sendCmdToServer:%s\n", line);
        try
        {
            responseFromServer =                  "";
            outputStream.writeBytes(line);
            // Set only after a successful write. On failure lastCommand keeps its previous value
            // and the loop stops.
            lastCommand =                             cqe;
        }
        catch(IOException e)
        {
            thisThread = null;
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }

    }

    public ConnectorState connectorState()
    {
        return m_connectorState;
    }

    public synchronized boolean isMeasuring()
    {
        return m_isMeasuring;
    }

    /**
     * Fresh parameters take only wizard mode, the refractive-index map if present, and the
     * trace-quality flag from saved preferences, and only when those pass testInit. Everything
     * else comes from the instrument.
     */
    private void createOTDRModuleParameters()
    {
        otdrModuleParameters = new OTDRModuleParameters();
        if(m_app != null && m_app.otdrConfiguration.prefferedOTDRModuleParameters != null && m_app.otdrConfiguration.prefferedOTDRModuleParameters.testInit())
        {
            otdrModuleParameters.isWizardMode =         m_app.otdrConfiguration.prefferedOTDRModuleParameters.isWizardMode;
            if(m_app.otdrConfiguration.prefferedOTDRModuleParameters.hasRI())
            {
                otdrModuleParameters.rIMap =            m_app.otdrConfiguration.prefferedOTDRModuleParameters.rIMap;
            }
            otdrModuleParameters.isCheckTraceQuality =  m_app.otdrConfiguration.prefferedOTDRModuleParameters.isCheckTraceQuality;
        }
    }

    /**
     * Advances the wavelength schedule once the previous wavelength is completely done. That
     * requires no run flag, no active mode, no trace read or start, step or stop queued, a settled
     * wizard range and an active schedule. It then starts an averaged run at the next wavelength
     * or ends the schedule, and returns true when it acted.
     */
    private synchronized boolean checkMultiWaveMeasurerState()
    {
        boolean result = false;

        if(false == m_isMeasuring && strtMeasIterParam == null &&
            false == hasPendingCommand("GET-MEAS-SOR") && false == hasPendingCommand("STEP-MEAS-ITER") &&
           false == hasPendingCommand("STOP-MEAS-ITER") && false == hasPendingCommand("STRT-MEAS-ITER") &&
            (otdrModuleParameters.isWizardMode == false || otdrModuleParameters.isWizardRangeSelected) &&
           isWavelengthShcedulerActive()
        )
        {
            int sorFileIndex;
            sorFileIndex =               m_app.getCurrentSorFileIndex();

            // Each wavelength goes to the next trace slot, wrapping to 0 after the last. Example:
            // with 4 slots, index 3 moves to 0.
            if(sorFileIndex == m_app.getSorFilesCount() - 1)
            {
                sorFileIndex = 0;
            }
            else
            {
                sorFileIndex++;
            }
            m_app.setCurrentSorFileIndex(sorFileIndex);
            // After the last scheduled wavelength this returns null, the schedule becomes inactive
            // and is cleared.
            m_currentWaveLength =          nextWaveLengthInScheduler();
            if(isWavelengthShcedulerActive())
            {
                iterationIndex =            0;
                OTDRActivity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        OTDRActivity.getActivity().tryUpdateAveragingProgressDialogOrShowIfInactive(iterationIndex, numberOfIterations);
                    }
                });

                otdrModuleParameters.wL =   m_currentWaveLength;
                queueCommand("SET-MEAS-PRM-WL", SID, UID, m_currentWaveLength);
                instrumentState =       InstrumentState.MEASURING;
                strtMeasIterParam =         "AVER"; //used via function
                queueCommand("STRT-MEAS-ITER", SID, UID, "AVER");
            }
            else
            {
                m_waveLengthScheduler.clear();
            }
            result =    true;

        }
        return result;
    }

    /**
     * Connects, queues the login and identification chain, then loops: send one queued command
     * when idle, read any available bytes, parse them, yield. The loop never blocks on the socket
     * and checks thisThread on each pass. On exit the socket is closed and the state becomes
     * DISCONNECTED.
     */
    public void run()
    {
        thisThread = Thread.currentThread();
        socket = new Socket();
        InputStream netInputStream;
        OutputStream netOutputStream;
        try
        {
            InetSocketAddress socketAddress = new InetSocketAddress(connectionParameters.host, connectionParameters.port);
            socket.connect(socketAddress, CONNECT_TIMEOUT);
            socket.setSoTimeout(SO_TIMEOUT);
            OTDRActivity.getActivity().runOnUiThread(new Runnable()
            {
                public void run() {
                    OTDRActivity.getActivity().setForeverProgressDialogMessage(R.string.connectingInstrument);
                }
            });
            //### Initializing protocol
            netInputStream =                                socket.getInputStream();
            netOutputStream =                               socket.getOutputStream();
            inputStream =                                   new DataInputStream(netInputStream);
            outputStream =                                  new DataOutputStream(netOutputStream);
            SID =            "";
            UID =            "RTUAdmin";
            // The login is queued first and the identification reads follow. CONN-DEV-INIT comes
            // last because its reply starts the parameter setup.
            queueCommand("ACT-USER", "", UID, "unchanged");
            queueCommand("GET-PROT-REV", SID, UID, "");
            queueCommand("GET-PROT-VER", SID, UID, "");
            queueCommand("GET-SOFT-NAME", SID, UID, "");
            queueCommand("GET-SOFT-VER", SID, UID, "");
            queueCommand("GET-FULL-VER", SID, UID, "");
            queueCommand("CONN-DEV-INIT", SID, UID, "SPI:/dev/svpdev/spi0:2250000");
            // Cleared before the loop, so the first queued command is sent on the first pass.
            lastCommand =                                       null;
            awaitedSorFileDataCount =       0;
            instrumentInited =                                      false;
        }
        catch(Exception e)
        {
            // A failed connect leaves thisThread null: the loop is skipped, the socket is closed,
            // and the progress dialog is dismissed.
            thisThread = null;
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }
        byte[] currentInputNetBuffer =        null;
        if(null != thisThread)
        {
            try
            {
                // Read chunk sized to the socket's receive buffer.
                currentInputNetBuffer =         new byte[socket.getReceiveBufferSize()];
            }
            catch(Exception e)
            {
                OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                currentInputNetBuffer =         null;
            }
        }
        int bytesRead =       0;
        while(null != thisThread)
        {
            synchronized(this) // the queue is shared with the UI thread's synchronized methods
            {
                // Strictly one command at a time: nothing is sent while a reply is outstanding or
                // trace bytes are still expected.
                if( false == commandQueueEmpty() && lastCommand == null && awaitedSorFileDataCount == 0 )
                {
                    sendCmdToServer(commandQueue.removeFirst());
                }
            }
            try
            {
                // Reading only when available() reports bytes keeps the loop from blocking, so a
                // cleared thisThread is noticed on the next pass.
                if(inputStream.available() > 0)
                {
                    bytesRead = inputStream.read(currentInputNetBuffer, 0, currentInputNetBuffer.length);
                    if(bytesRead > 0)
                    {
                        queueBufferFromServer(currentInputNetBuffer, bytesRead);
                    }
                }
            }
            catch(IOException e)
            {
                thisThread = null;
                OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
                break;
            }
            // Runs on every pass, even without new bytes, so data left over from an earlier chunk
            // is handled without waiting for more input.
            processBufferFromServer();
            Thread.yield();
        }
        try
        {
            socket.close();
        }
        catch(IOException e)
        {
            thisThread = null;
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }
        instrumentState =       InstrumentState.DISCONNECTED;
        DEBUGPRINTLN("TL1RTUCLient thread is stopped");
        OTDRActivity.getActivity().runOnUiThread(new Runnable()
        {
            public void run() {
        OTDRActivity.getActivity().tryDismissForeverProgressDialog();
            }
        });

    }

    /**
     * Ends the loop at its next pass; run() then closes the socket itself.
     */
    public void stopThread()
    {
        thisThread = null;
    }

    public InstrumentState getInstrumentState()
    {
        return instrumentState;
    }

    public OTDRModuleParameters getOTDRModuleParameters()
    {
        return otdrModuleParameters;
    }

    /**
     * Lock-taking entry point for callers outside the synchronized paths.
     */
    public synchronized void cancelWaveLengthSchedulerSync()
    {
        cancelWaveLengthScheduler();
    }

    private void cancelWaveLengthScheduler()
    {
        m_waveLengthScheduler.clear();
        m_currentWaveLength = null;
    }

    /**
     * Active only while a current wavelength is set and not empty.
     */
    private boolean isWavelengthShcedulerActive()
    {
        return m_currentWaveLength != null && !m_currentWaveLength.isEmpty();
    }

    /**
     * Returns the first entry when none is current, and the entry after the current one otherwise.
     * It returns null past the last entry, when the current one is not listed, or when fewer than
     * two are scheduled. Example: schedule 1310, 1550 with current 1550 gives null, ending the
     * schedule.
     */
    private String nextWaveLengthInScheduler()
    {
        String result = null;
        if(1 < m_waveLengthScheduler.size())
        {
            if(m_currentWaveLength != null)
            {
                int currentWaveLengthIndex =    m_waveLengthScheduler.indexOf(m_currentWaveLength);
                if(0 <= currentWaveLengthIndex)
                {
                    currentWaveLengthIndex++;
                    if(currentWaveLengthIndex < m_waveLengthScheduler.size())
                    {
                        result =  m_waveLengthScheduler.elementAt(currentWaveLengthIndex);
                    }
                }
            }
            else
            {
                result =  m_waveLengthScheduler.elementAt(0);
            }
        }
        return result;
    }

    /**
     * Starts a run. For an averaged multi-wavelength run the checked wavelengths are scheduled and
     * the first is set. Outside the wizard the start is queued at once. In wizard mode maximum
     * range is set and the lists are re-read; processResponse queues the start once the queue
     * drains.
     */
    public synchronized void startMeas(boolean withAverages)
    {
        instrumentState =       InstrumentState.MEASURING;
        isLastRequestedStartMeasWithAverages = withAverages;
        m_currentWaveLength = null;
        m_waveLengthScheduler.clear();
        if(withAverages && otdrModuleParameters.isMultiwavelengthMeasurement())
        {
            String waveLength;
            for(int i = 0; i < otdrModuleParameters.wLList.length; i++)
            {
                waveLength = otdrModuleParameters.wLList[i];
                if(otdrModuleParameters.wLCheckList[i])
                {
                    m_waveLengthScheduler.add(waveLength);
                }
            }
            m_currentWaveLength =          nextWaveLengthInScheduler();
            if(isWavelengthShcedulerActive())
            {
                otdrModuleParameters.wL =   m_currentWaveLength;
                queueCommand("SET-MEAS-PRM-WL", SID, UID, m_currentWaveLength);
            }
            else
            {
                m_waveLengthScheduler.clear();
            }
        }

        // The wizard probes from maxLMax; OTDRWizard_GET_MEAS_SOR_Actions_for_RangeDetermination
        // then narrows it.
        if(otdrModuleParameters.isWizardMode)
        {
            isWizardSelectingRangeStarted = false;
            otdrModuleParameters.isWizardRangeSelected = false;
            otdrModuleParameters.lMax = otdrModuleParameters.maxLMax;
            queueCommand("SET-MEAS-PRM-LMAX", SID, UID, otdrModuleParameters.lMax);
            queueCommand("GET-MEAS-PLS-RES", SID, UID, "");
            queueCommand("GET-MEAS-PLS-PLS", SID, UID, "");


            // Fine mode turns time averaging on and resets the switches before probing; rough mode
            // leaves them as they are.
            if(otdrModuleParameters.isWizardRoughParameters == false)
            {
                otdrModuleParameters.isTA =      "ON";
                changeIsTAvr();
                otdrModuleParameters.isFl =      "OFF";
                otdrModuleParameters.isHR =      "OFF";
                otdrModuleParameters.isLP =      "OFF";

                queueCommand("SET-MEAS-PRM-ISLP", SID, UID, otdrModuleParameters.isLP);
                queueCommand("SET-MEAS-PRM-ISHR", SID, UID, otdrModuleParameters.isHR);
                queueCommand("SET-MEAS-PRM-ISFL", SID, UID, otdrModuleParameters.isFl);
            }

        }
        else
        {
            strtMeasIterParam = withAverages ? "AVER" : "LIVE";
            queueCommand("STRT-MEAS-ITER", SID, UID, strtMeasIterParam);
        }
    }

    /**
     * Does nothing unless a run is active. Otherwise it drops queued starts, steps and trace reads
     * and queues a fast stop, whose reply fetches the last trace. Clearing strtMeasIterParam marks
     * that trace as final.
     */
    public synchronized void stopMeas()
    {
        if(strtMeasIterParam ==  null)
        {
            return;
        }
        instrumentState =       InstrumentState.STOPPING_MEASURING;
        removeCommandFromQueue("STRT-MEAS-ITER");
        removeCommandFromQueue("STEP-MEAS-ITER");
        removeCommandFromQueue("GET-MEAS-SOR");
        queueCommand("STOP-MEAS-ITER", SID, UID, "FAST");
        strtMeasIterParam = null;
    }

    /**
     * Replaces the parameter object with the one given and pushes all its settings; a null
     * argument is ignored.
     */
    public synchronized void setAllMeasureParameters(OTDRModuleParameters otdrModuleParameters)
    {
        if(null != otdrModuleParameters)
        {
            this.otdrModuleParameters =                     otdrModuleParameters;
            queueSetAllPrm();
        }
    }

    /**
     * Recreates a stored trace's settings on the instrument: channel, wavelength with its
     * refractive index, range, resolution, averaging, pulse, backscatter and switches. Several
     * values are only stored here, and the list read queued after each then picks the nearest
     * offered value through the preferences copy.
     */
    public synchronized int setMeasuringParametersAccordingSorFile(SorFile sorFile)
    {
        /*
            -1 = false == otdrModuleParameters.testInit()
            -2 = null == sorFile
            -3 = no data points in sorFile
            -4 = socket not connected
            0 success
         */

        int result = 0;
        System.out.printf("++++++++++++++STARTING setMeasuringParametersAccordingSorFile +++++++++++++++++++++++++\n");
        if(false == otdrModuleParameters.testInit())
        {
            result = -1;
        }
        else if(null == sorFile)
        {
            result = -2;
        }
        else if(false == sorFile.isDataPtsPresent)
        {
            result = -3;
        }
        else if(false == socket.isConnected())
        {
            result = -4;
        }
        else
        {
            showProgress(R.string.pleaseWait);
            if(otdrModuleParameters.supportChannelManagement)
            {
                // Only files of version 16 or newer carry a channel index; it is sent when it lies
                // between 0 and numChan-1.
                if(sorFile.isSVPReferenceParamsPresent && 16 <= sorFile.svpReferenceParams.sorFileVersion)
                {
                    try
                    {

                        int intNumChan = Integer.valueOf(otdrModuleParameters.numChan);
                        byte opticalChannelIndex = sorFile.svpReferenceParams.opticalChannelIndex;
                        if(0 <= opticalChannelIndex && opticalChannelIndex < intNumChan)
                        {
                            otdrModuleParameters.curChan = String.format("%d", opticalChannelIndex);
                            queueCommand("SET-MEAS-PRM-CURCH", SID, UID, otdrModuleParameters.curChan );
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Leaves wL at the entry matching the file's nominal wavelength, or at the last entry
            // when none matches. Entries are compared after removing the "SM " prefix and line
            // breaks.
            for(int i = 0; i < otdrModuleParameters.wLList.length; i++)
            {
                String wlString = otdrModuleParameters.wLList[i];
                otdrModuleParameters.wL = wlString;
                wlString = wlString.replace("SM ", "");
                wlString = wlString.replace("\r", "");
                wlString = wlString.replace("\n", "");
                long wlInt = Long.parseLong(wlString);
                if(wlInt == sorFile.genParams.nominalWaveLength)
                {
                    break;
                }
            }
            // groupIndex is held in hundred-thousandths: 146800 becomes "1.46800".
            String riString = String.format("%1.5f", sorFile.fxdParams.groupIndex / 100000D);
            riString = riString.replace(',', '.');
            otdrModuleParameters.setRI(otdrModuleParameters.wL, riString);
            queueCommand("SET-MEAS-PRM-RI", SID, UID, otdrModuleParameters.rI(otdrModuleParameters.wL));
            queueCommand("SET-MEAS-PRM-WL", SID, UID, otdrModuleParameters.wL);

            // The range is rounded to 0.1 km. An exact match within 0.0001 is used, else the
            // smallest listed range above it, else the first entry. Example: 23.96 rounds to 24.0;
            // with ranges 20 and 40 there is no match, so 40 is chosen.
            float acquisitionRange =        (float)sorFile.fxdParams.acquisitionRangeKm();
               acquisitionRange =           Math.round(acquisitionRange * 10F) / 10F;
            otdrModuleParameters.lMax =     null;
            for(int i = 0; i < otdrModuleParameters.lMaxList.length; i++)
            {
                String lMaxString = otdrModuleParameters.lMaxList[i];
                float lMaxFloat =    Float.valueOf(lMaxString);
                float delta = Math.abs(lMaxFloat - acquisitionRange);
                if(delta < 0.0001)
                {
                    otdrModuleParameters.lMax = lMaxString;
                    break;
                }
            }
            if(null == otdrModuleParameters.lMax)
            {
                int selectedIndex =     0;
                float deltaCandidate =   1000F;
                for(int i = 0; i < otdrModuleParameters.lMaxList.length; i++)
                {
                    float delta =          Float.valueOf(otdrModuleParameters.lMaxList[i]) - acquisitionRange;
                    if(delta > 0 && delta < deltaCandidate)
                    {
                        deltaCandidate =   delta;
                        selectedIndex =         i;
                    }
                }
                otdrModuleParameters.lMax = otdrModuleParameters.lMaxList[selectedIndex];
            }
            queueCommand("SET-MEAS-PRM-LMAX", SID, UID, otdrModuleParameters.lMax);


            // Spacing between two adjacent samples, times 100000 and rounded, then divided by 100
            // with two decimals. Example: 0.00051 gives 51 and "0.51".
            double   spacingInCentimeter =                      Math.round(sorFile.recalcDistance(sorFile.positiveDistanceIndex, sorFile.positiveDistanceIndex + 1) * 1000.0 * 100.0);
            otdrModuleParameters.res =                          String.format("%.2f", (float)(spacingInCentimeter / 100.0));
            otdrModuleParameters.res =                          otdrModuleParameters.res.replace(',', '.');
            queueCommand("GET-MEAS-PLS-RES", SID, UID, "");

            // averagingTime is held in tenths of a second. The seconds are formatted as a duration
            // in a zero-offset zone, with hours only when they are non-zero. Example: 1800 gives
            // 180 s, formatted "03-00".
            if(sorFile.fxdParams.averagingTime != 0)
            {
                int seconds = sorFile.fxdParams.averagingTime / 10;
                Calendar c =                Calendar.getInstance();
                TimeZone tz =               c.getTimeZone();
                tz.setRawOffset(0);
                c.setTimeZone(tz);
                c.setTimeInMillis(seconds * 1000);

                otdrModuleParameters.isTA =   "ON";
                SimpleDateFormat sdf;
                if(c.get(Calendar.HOUR) > 0)
                {
                    sdf = new SimpleDateFormat("HH-mm-ss");
                }
                else
                {
                    sdf = new SimpleDateFormat("mm-ss");
                }
                otdrModuleParameters.tAvr =      sdf.format(c.getTime());
            }
            else if(sorFile.fxdParams.numberOfAverages != 0)
            {
                // For software whose name contains IIT the stored count is divided by 4096. A
                // result of 0 is raised to 1.
                long averages =      otdrModuleParameters.softName.toUpperCase().contains("IIT") ? sorFile.fxdParams.numberOfAverages / 4096 : sorFile.fxdParams.numberOfAverages;
                if(0 == averages)
                {
                    averages =     1;
                }
                otdrModuleParameters.nAvr =      String.format("%d", averages);
                otdrModuleParameters.isTA =      "OFF";
            }
            // The averaging list read matching the mode follows, so the stored duration or count
            // is snapped to an offered value.
            queueCommand("SET-MEAS-PRM-ISTA", SID, UID, otdrModuleParameters.isTA);

            if(otdrModuleParameters.isTA.toUpperCase().compareTo("ON") == 0)
            {
                queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
            }
            else
            {
                queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
            }

            if(sorFile.fxdParams.totalNumberOfPulseWidthsUsed > 0)
            {
                // Only the first pulse width of the file is used.
                otdrModuleParameters.pls =      String.format("%d", sorFile.fxdParams.pulseWidthsUsed[0]);
                queueCommand("GET-MEAS-PLS-PLS", SID, UID, "");
            }

            // backscatterCoefficient is stored negative in tenths: -800 becomes "80.0".
            otdrModuleParameters.bC =          String.format("%.1f", sorFile.fxdParams.backscatterCoefficient / -10F);
            otdrModuleParameters.bC =           otdrModuleParameters.bC.replace(',', '.');
            queueCommand("SET-MEAS-PRM-BC", SID, UID, otdrModuleParameters.bC);

            // Switches are restored only when the file carries its own reference block; filter
            // code "NO" means off.
            if(sorFile.isSVPReferenceParamsPresent)
            {
                String filterCodeString = new String(sorFile.svpReferenceParams.filterCode);
                filterCodeString =  filterCodeString.toUpperCase();
                if(0 == filterCodeString.compareTo("NO"))
                {
                    otdrModuleParameters.isFl =      "OFF";
                }
                else
                {
                    otdrModuleParameters.isFl =      "ON";
                }
                if(0 == sorFile.svpReferenceParams.isLowPower)
                {
                    otdrModuleParameters.isLP =      "OFF";
                }
                else
                {
                    otdrModuleParameters.isLP =      "ON";
                }
                if(0 == sorFile.svpReferenceParams.isHighResolution)
                {
                    otdrModuleParameters.isHR =      "OFF";
                }
                else
                {
                    otdrModuleParameters.isHR =      "ON";
                }
                queueCommand("SET-MEAS-PRM-ISFL", SID, UID, otdrModuleParameters.isFl);
                queueCommand("SET-MEAS-PRM-ISLP", SID, UID, otdrModuleParameters.isLP);
                queueCommand("SET-MEAS-PRM-ISHR", SID, UID, otdrModuleParameters.isHR);
            }
        }
        return result;
    }

    /**
     * Pushes every stored setting in a fixed order: index and switches, then wavelength, range,
     * resolution and pulse. Then comes the averaging mode with either the duration or the count,
     * and the channel only when there is more than one.
     */
    private synchronized void queueSetAllPrm()
    {
        showProgress(R.string.pleaseWait);
        queueCommand("SET-MEAS-PRM-RI", SID, UID, otdrModuleParameters.rI());
        queueCommand("SET-MEAS-PRM-BC", SID, UID, otdrModuleParameters.bC);
        queueCommand("SET-MEAS-PRM-ISLP", SID, UID, otdrModuleParameters.isLP);
        queueCommand("SET-MEAS-PRM-ISHR", SID, UID, otdrModuleParameters.isHR);
        queueCommand("SET-MEAS-PRM-ISFL", SID, UID, otdrModuleParameters.isFl);

        queueCommand("SET-MEAS-PRM-WL", SID, UID, otdrModuleParameters.wL);
        queueCommand("SET-MEAS-PRM-LMAX", SID, UID, otdrModuleParameters.lMax);
        queueCommand("SET-MEAS-PRM-RES", SID, UID, otdrModuleParameters.res);
        queueCommand("SET-MEAS-PRM-PLS", SID, UID, otdrModuleParameters.pls);

        queueCommand("SET-MEAS-PRM-ISTA", SID, UID, otdrModuleParameters.isTA);
        if(otdrModuleParameters.isTA.compareTo("ON") == 0)
        {
            queueCommand("SET-MEAS-PRM-TAVR", SID, UID, otdrModuleParameters.tAvr);
        }
        else
        {
            queueCommand("SET-MEAS-PRM-NAVR", SID, UID, otdrModuleParameters.nAvr);
        }

        // A non-numeric channel count skips the channel command without any report.
        try
        {
            int intNumChan = Integer.valueOf(otdrModuleParameters.numChan);
            if(intNumChan > 1)
            {
                queueCommand("SET-MEAS-PRM-CURCH", SID, UID, otdrModuleParameters.curChan);
            }
        }
        catch(Exception e){}
    }

    /**
     * Sends the resolution and re-reads both averaging lists, whose replies pick the averaging
     * values.
     */
    private void changeResPrivate()
    {
        queueCommand("SET-MEAS-PRM-RES", SID, UID, otdrModuleParameters.res);
        queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
        queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
    }

    /**
     * Sends the averaging mode and re-reads both lists; the reply for the active mode chooses its
     * value.
     */
    private void changeIsTAvr()
    {
        queueCommand("SET-MEAS-PRM-ISTA", SID, UID, otdrModuleParameters.isTA);
        queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
        queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
    }

    /**
     * Sends a channel change only for an index in range that differs from the current one. Parse
     * errors are printed and ignored.
     */
    public synchronized void setCurChan(int index)
    {
        try
        {
            int intNumChan = Integer.valueOf(otdrModuleParameters.numChan);
            int intCurChan = Integer.valueOf(otdrModuleParameters.curChan);
            if(0 <= index && index < intNumChan && index != intCurChan)
            {
                otdrModuleParameters.curChan = String.valueOf(index);
                queueCommand("SET-MEAS-PRM-CURCH", SID, UID, otdrModuleParameters.curChan);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends only on an actual change. The SET-MEAS-PRM-WL reply then updates the refractive index
     * and re-reads the resolution list.
     */
    public synchronized void setWaveLength(int index)
    {
        if(otdrModuleParameters.wL.compareTo((otdrModuleParameters.wLList)[index]) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.wL = (otdrModuleParameters.wLList)[index];

            queueCommand("SET-MEAS-PRM-WL", SID, UID, otdrModuleParameters.wL);
        }
    }

    /**
     * A range change also re-reads the resolution and pulse lists.
     */
    public synchronized void setRange(int index)
    {
        if(otdrModuleParameters.lMax.compareTo((otdrModuleParameters.lMaxList)[index]) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.lMax = (otdrModuleParameters.lMaxList)[index];
            queueCommand("SET-MEAS-PRM-LMAX", SID, UID, otdrModuleParameters.lMax);
            queueCommand("GET-MEAS-PLS-RES", SID, UID, "");
            queueCommand("GET-MEAS-PLS-PLS", SID, UID, "");
        }

    }

    /**
     * Sends the new resolution and re-reads the averaging lists.
     */
    public synchronized void setResolution(int index)
    {
        if(otdrModuleParameters.res.compareTo((otdrModuleParameters.resList)[index]) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.res = (otdrModuleParameters.resList)[index];
            changeResPrivate();
        }
    }

    /**
     * Sends the new pulse width only when it differs from the stored one.
     */
    public synchronized void setPulseWidth(int index)
    {
        if(otdrModuleParameters.pls.compareTo((otdrModuleParameters.plsList)[index]) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.pls =  (otdrModuleParameters.plsList)[index];
            queueCommand("SET-MEAS-PRM-PLS", SID, UID, otdrModuleParameters.pls);
        }
    }

    /**
     * Applied only while CONNECTED; otherwise the value is not stored either.
     */
    public synchronized void setBackscatterCoefficient(String bC)
    {
        if(otdrModuleParameters.bC.compareTo(bC) != 0)
        {
            if(InstrumentState.CONNECTED == instrumentState)
            {
                showProgress(R.string.pleaseWait);
                otdrModuleParameters.bC =   bC;
                queueCommand("SET-MEAS-PRM-BC", SID, UID, otdrModuleParameters.bC);
            }
        }
    }

    /**
     * Threshold strings are sent as given, and only while CONNECTED.
     */
    public synchronized void setAnalysisLossThreshold(String lt)
    {
        if(InstrumentState.CONNECTED == instrumentState)
        {
            queueCommand("SET-AUTO-PRM-LT", SID, UID, lt);
        }
    }

    public synchronized void setAnalysisReflectanceThreshold(String rt)
    {
        if(InstrumentState.CONNECTED == instrumentState)
        {
            queueCommand("SET-AUTO-PRM-RT", SID, UID, rt);
        }
    }

    public synchronized void setAnalysisEndOfFiberThreshold(String et)
    {
        if(InstrumentState.CONNECTED == instrumentState)
        {
            queueCommand("SET-AUTO-PRM-ET", SID, UID, et);
        }
    }

    /**
     * Sends the new index and re-reads the resolution list after it.
     */
    public synchronized void setRefractiveIndex(String refractiveIndex)
    {
        if(otdrModuleParameters.rI().compareTo(refractiveIndex) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.setRI(refractiveIndex);
            queueCommand("SET-MEAS-PRM-RI", SID, UID, otdrModuleParameters.rI()) ;
            queueCommand("GET-MEAS-PLS-RES", SID, UID, "") ;
        }
    }

    /**
     * Switching the averaging mode re-reads both lists, so the value for the new mode can be
     * chosen.
     */
    public synchronized void setISTA(String ista)
    {
        if(otdrModuleParameters.isTA.compareTo(ista) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.isTA =     ista;
            queueCommand("SET-MEAS-PRM-ISTA", SID, UID, otdrModuleParameters.isTA);
            queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
            queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
        }
    }

    /**
     * A count change re-reads the duration list.
     */
    public synchronized void setNAVR(int index)
    {
        if(otdrModuleParameters.nAvr.compareTo((otdrModuleParameters.navrList)[index]) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.nAvr =  (otdrModuleParameters.navrList)[index];
            queueCommand("SET-MEAS-PRM-NAVR", SID, UID, otdrModuleParameters.nAvr);
            queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
        }
    }

    /**
     * A duration change re-reads the count list.
     */
    public synchronized void setTAVR(int index)
    {
        if(otdrModuleParameters.tAvr.compareTo((otdrModuleParameters.tavrList)[index]) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.tAvr =  (otdrModuleParameters.tavrList)[index];
            queueCommand("SET-MEAS-PRM-TAVR", SID, UID, otdrModuleParameters.tAvr);
            queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
        }
    }

    /**
     * Sends the low-power switch only when it changes.
     */
    public synchronized void setISLP(String islp)
    {
        if(otdrModuleParameters.isLP.compareTo(islp) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.isLP =     islp;
            queueCommand("SET-MEAS-PRM-ISLP", SID, UID, otdrModuleParameters.isLP);
        }
    }

    /**
     * Sends the high-resolution switch only when it changes.
     */
    public synchronized void setISHR(String ishr)
    {
        if(otdrModuleParameters.isHR.compareTo(ishr) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.isHR =     ishr;
            queueCommand("SET-MEAS-PRM-ISHR", SID, UID, otdrModuleParameters.isHR);
        }
    }

    /**
     * Sends the filter switch only when it changes.
     */
    public synchronized void setISFL(String isfl)
    {
        if(otdrModuleParameters.isFl.compareTo(isfl) != 0)
        {
            showProgress(R.string.pleaseWait);
            otdrModuleParameters.isFl =     isfl;
            queueCommand("SET-MEAS-PRM-ISFL", SID, UID, otdrModuleParameters.isFl);
        }
    }

    /**
     * One-shot power check 5000 ms later, on a new Timer thread.
     */
    private void scheduleInstrumentPowerMeasure()
    {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                timer.cancel(); // one check per timer: its thread ends here
                getInstrumentPower();
            }
        }
            , 5000
        );
    }

    /**
     * Queues a power read only when the queue is empty, and otherwise retries 5000 ms later. Once
     * thisThread is cleared the cycle ends.
     */
    private synchronized void getInstrumentPower()
    {
        if(thisThread != null)
        {
            if(!hasPendingCommand())
            {
                queueCommand("GET-DEV-POWER", SID, UID, "");
            }
            else
            {
                scheduleInstrumentPowerMeasure();
            }
        }
    }

    /**
     * Shows the indefinite progress dialog with the given message on the UI thread.
     */
    private void showProgress(final int descriptionStringResource)
    {
        OTDRActivity.getActivity().runOnUiThread(new Runnable()
        {
            public void run() {
        OTDRActivity.getActivity().setForeverProgressDialogMessage(descriptionStringResource, true);
            }
        });
    }



    private boolean commandQueueEmpty()
    {
        return commandQueue.isEmpty();
    }

    /**
     * Never returns null, so callers can build text from it directly.
     */
    public String getSID()
    {
        return SID == null ? "" : SID;
    }

    public String getS_POWER()
    {
        return S_POWER;
    }

    public String getS_SERIAL()
    {
        return S_SERIAL;
    }

    public ConnectionParameters getConnectionParameters()
    {
        return connectionParameters;
    }






    /**
     * One queued command. Queue searches match on commandBlock alone, and command holds the exact
     * text that is sent.
     */
    private class CommandQueueElement
    {
        CommandQueueElement()
        {
            command =                           null;
            commandBlock =                      null;
            routingBlock =                      null;
            accessBlock =                       null;
            correlationBlock =                  null;
            dataModeBlocks =                    null;
        }
        String                              command                                                               ;        //full command line "commandBlock:routingBlock:accessBlock:correlationBlock:dataModeBlocks;"
        String                              commandBlock                                                          ;
        String                              routingBlock                                                          ;
        String                              accessBlock                                                           ;
        String                              correlationBlock                                                      ;
        String                              dataModeBlocks                                                        ;
    }

    /**
     * Prints a list through DEBUGPRINTF, so it prints nothing while DEBUG is false.
     */
    private void printParamList(String paramName, String[] params)
    {
        DEBUGPRINTF("paramName = \"%s\"\n", paramName);
        for(int i = 0; i < params.length; i++)
        {
            DEBUGPRINTF("\"%s\"\n", params[i]);
        }
    }

    /**
     * Returns the stream from printf, or null when DEBUG is off; callers ignore the result.
     */
    private static PrintStream DEBUGPRINTF(String format, Object ...args)
    {
        PrintStream result;
        if(DEBUG)
        {
            result = System.out.printf(format, args);
        }
        else
        {
            result = null;
        }
        return result;
    }

    /**
     * Prints the line only when DEBUG is true.
     */
    private static void DEBUGPRINTLN(String string)
    {
        if(DEBUG)
        {
            System.out.println(string);
        }
    }
}
