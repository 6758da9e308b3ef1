/*
 * Records model input and output values as semicolon-separated rows in a CSV file, and event
 * strings as timestamped lines in a text file, both created in a folder under external storage.
 * Callers hand data to onDseInput, onDseOutput and printDseEventString, which only store or queue
 * it; two background threads started by the constructor drain the queues and do all file writing.
 * The volatile mDisabled flag is shared by all threads: once a missing folder or an IOException
 * sets it, both threads leave their loops and later callbacks are ignored. onDseInput must come
 * before onDseOutput for a row to carry input values.
 */
package bosch.dse.debug;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Prints logs of dseInput and dseOutput to .csv file.
 */
public class CsvDebugListener implements DebugListener {

    public static final String TAG = "CsvDebugListener";
    /**
     * how many lines of logs to write before flushing the buffer to disk.
     */
    private static final int FLUSH_LOG_LINES = 10;
    /**
     * how many lines of events to write before flushing the buffer to disk.
     */
    private static final int FLUSH_EVENT_LINES = 600;
    /**
     * Holds the input between onDseInput and the next onDseOutput, which clears it, so an output
     * with no new input before it is logged with empty input columns.
     */
    private double[] mLastDseInput;
    private int mNumLogs = 0;
    private int mNumEvents = 0;
    /**
     * Volatile so that the printer threads see a disable set on another thread and stop; this
     * class never sets it back to false.
     */
    private volatile boolean mDisabled = false;
    private Writer mModelLogFileStream = null;
    private Writer mEventLogFileStream = null;
    /**
     * Lock-free unbounded queues carry items from the calling thread to the printer threads, so
     * offer never blocks the caller.
     */
    private Queue<String> mEventQueue = new ConcurrentLinkedQueue<>();
    private Queue<DseIoRecord> mDseIOQueue = new ConcurrentLinkedQueue<>();
    private Thread mEventPrinterThread = null;
    private Thread mIOPrinterThread = null;

    /**
     * Never throws for file problems: the folder must already exist, because it is not created,
     * and any failure just disables the listener, which isEnabled then reports.
     */
    public CsvDebugListener(Context context, String folderName) {

        try {
            File externalStorage = Environment.getExternalStorageDirectory();
            File logFolder = new File(externalStorage.getAbsolutePath() + "/" + folderName);
            if (!logFolder.isDirectory()) {
                mDisabled = true;
            } else {
                // Both file names embed the creation time to the second, following the pattern
                // DSE_LOG_yyyyMMdd_HHmmss.csv and DSE_EVENTS_yyyyMMdd_HHmmss.txt.
                String logFileName = "DSE_LOG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".csv";
                String logFilePath = logFolder.getAbsolutePath() + "/" + logFileName;
                mModelLogFileStream = new FileWriter(logFilePath);
                // The header row is written and flushed before the threads start, so it is always
                // the first line and fixes the column order that writeDseIoToFile follows.
                writeHeaders(mModelLogFileStream);
                String eventFileName = "DSE_EVENTS_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt";
                String eventFilePath = logFolder.getAbsolutePath() + "/" + eventFileName;
                mEventLogFileStream = new FileWriter(eventFilePath);
                mEventPrinterThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Takes one event per pass and sleeps a second when the queue is empty, so
                        // an event can wait about a second before it is written; an interrupt only
                        // ends the sleep early. Events still queued when the flag is set are not
                        // written.
                        while (!mDisabled) {
                            String event = mEventQueue.poll();
                            if (event != null) {
                                writeEventToFile(event);
                            } else {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {

                                }
                            }
                        }
                    }
                });
                // Both writers are already open when the threads start, so the write methods never
                // see a null stream.
                mEventPrinterThread.start();
                mIOPrinterThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!mDisabled) {
                            DseIoRecord record = mDseIOQueue.poll();
                            if (record != null) {
                                writeDseIoToFile(record);
                            } else {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {

                                }
                            }
                        }
                    }
                });
                mIOPrinterThread.start();
            }

        } catch (IOException e) {
            // Both FileWriters are created before either thread starts, so a failure here leaves
            // no printer thread running.
            String msg = "Failed to write " + e.toString();
            mDisabled = true;
        }
    }

    /**
     * Called only from the event thread; the timestamp shows when the line is written, not when
     * the event was queued.
     */
    private void writeEventToFile(String event) {
        if (!mDisabled) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
                mEventLogFileStream.write(dateFormat.format(new Date()) + " ");
                mEventLogFileStream.write(event);
                mEventLogFileStream.write("\n");
                mNumEvents++;
                // The counter must exceed 600, so the writer is flushed once every 601 events;
                // lines in between stay buffered.
                if (mNumEvents > FLUSH_EVENT_LINES) {
                    mEventLogFileStream.flush();
                    mNumEvents = 0;
                }
            } catch (IOException e) {
                String msg = "Failed to write " + e.toString();
                mDisabled = true;
            }
        }
    }

    /**
     * Every name is followed by ';', the last one too, which matches the trailing separator on
     * data rows. An IOException is caught here and disables the listener rather than reaching the
     * caller.
     */
    private void writeHeaders(Writer writer) throws IOException {
        if (!mDisabled) {
            try {
                for (CsvColumn header : sInputHeaders) {
                    writer.write(header.columnName + ";");
                }
                for (CsvColumn header : sOutputHeaders) {
                    writer.write(header.columnName + ";");
                }
                writer.write("\n");writer.flush();
            } catch (IOException e) {
                String msg = "Failed to write " + e.toString();
                mDisabled = true;
            }
        }
    }

    public boolean isEnabled() {
        return !mDisabled;
    }

    @Override
    public void onDseInput(double[] dseInput) {
        // Only the array reference is kept, so changes the caller makes to it before onDseOutput
        // show up in the logged row.
        if (!mDisabled) {
            mLastDseInput = dseInput;
        }
    }

    @Override
    public void onDseOutput(double[] dseOutput) {
        if (!mDisabled) {
            // Pairs the output with the last stored input, or with null if none arrived since the
            // previous output; formatting happens later on the IO thread.
            mDseIOQueue.offer(new DseIoRecord(mLastDseInput, dseOutput));
            mLastDseInput = null;
        }
    }

    @Override
    public void printDseEventString(String event) {
        if (!mDisabled) {
            mEventQueue.offer(event);
        }
    }

    /**
     * Called from the IO thread for each queued record. A row holds the input values, then the
     * output values, each followed by ';'. The value at position i takes the type of header i: INT
     * and LONG cast to long, cutting toward zero (3.9 gives "3", -2.7 gives "-2"); FLOAT uses
     * Double.toString (12.5 gives "12.5").
     */
    public void writeDseIoToFile(DseIoRecord record) {
        if (!mDisabled) {
            try {
            double[] dseInput = record.dseInput;
            int inputIndex = 0;
            // With no input, one ';' per input header (34) keeps the output values under their own
            // headers; the empty array then makes the loop below write nothing.
            if (dseInput == null) {
                for (int i = 0; i < sInputHeaders.length; i++) {
                    mModelLogFileStream.write(";");
                }
                dseInput = new double[0];
            }
                for (double value : dseInput) {
                    String stringValue;
                    switch (sInputHeaders[inputIndex].columnType) {
                        case INT:
                        case LONG:
                            stringValue = Long.toString((long) value);
                            break;
                        // Default sits just above FLOAT with no break, so any other type is
                        // formatted as a double.
                        default:
                        case FLOAT:
                            stringValue = Double.toString(value);
                    }
                    mModelLogFileStream.write(stringValue + ";");
                    inputIndex++;
                }
                double[] dseOutput = record.dseOutput;
                int outputIndex = 0;
                // Output values continue on the same row, right after the input columns.
                for (double value : dseOutput) {
                    String stringValue;
                    switch (sOutputHeaders[outputIndex].columnType) {
                        case INT:
                        case LONG:
                            stringValue = Long.toString((long) value);
                            break;
                        default:
                        case FLOAT:
                            stringValue = Double.toString(value);
                    }
                    mModelLogFileStream.write(stringValue + ";");
                    outputIndex++;
                }
                mModelLogFileStream.write("\n");
                mNumLogs++;
                // The counter must exceed 10, so rows are flushed to disk every 11th row.
                if (mNumLogs > FLUSH_LOG_LINES) {
                    mModelLogFileStream.flush();
                    mNumLogs = 0;
                }
            } catch (IOException e) {
                // After this, both printer threads stop at their next loop check and no more items
                // are queued.
                String msg = "Failed to write " + e.toString();
                mDisabled = true;
            }
        }
    }

    /**
     * Position in this array matches position in the input array: entry 0 formats dseInput[0], and
     * so on for all 34 columns.
     */
    private static final CsvColumn[] sInputHeaders = {
        new CsvColumn("CAN_DATA_AVAILABLE", CsvColumn.CsvType.INT),
        new CsvColumn("TRIP_RESET", CsvColumn.CsvType.INT),
        new CsvColumn("CONNECTION_AVAILABLE", CsvColumn.CsvType.INT),
        new CsvColumn("DATA_TIMEOUT", CsvColumn.CsvType.INT),
        new CsvColumn("CURRENT_TIME", CsvColumn.CsvType.LONG),
        new CsvColumn("SAMPLE_TIMESTAMP", CsvColumn.CsvType.LONG),
        new CsvColumn("RADIO_TIMESTAMP", CsvColumn.CsvType.LONG),
        new CsvColumn("ENGINE_SPEED", CsvColumn.CsvType.FLOAT),
        new CsvColumn("VEHICLE_SPEED", CsvColumn.CsvType.FLOAT),
        new CsvColumn("CLUTCH_SWITCH", CsvColumn.CsvType.INT),
        new CsvColumn("BRAKE_SWITCH", CsvColumn.CsvType.INT),
        new CsvColumn("ACCELERATOR_PEDAL_POSITION", CsvColumn.CsvType.FLOAT),
        new CsvColumn("CC_STATUS", CsvColumn.CsvType.INT),
        new CsvColumn("CC_SET_SPEED", CsvColumn.CsvType.FLOAT),
        new CsvColumn("ENGINE_TORQUE", CsvColumn.CsvType.FLOAT),
        new CsvColumn("GSI_INDICATION", CsvColumn.CsvType.INT),
        new CsvColumn("ECO_SWITCH", CsvColumn.CsvType.INT),
        new CsvColumn("SS_ENGSTS", CsvColumn.CsvType.INT),
        new CsvColumn("SS_FUNCSTS", CsvColumn.CsvType.INT),
        new CsvColumn("SLOPE", CsvColumn.CsvType.FLOAT),
        new CsvColumn("SS_MNGREQ", CsvColumn.CsvType.INT),
        new CsvColumn("MASS", CsvColumn.CsvType.LONG),
        new CsvColumn("BRAKE_PEDAL_POSITION", CsvColumn.CsvType.FLOAT),
        new CsvColumn("GEAR_ECO_MODE", CsvColumn.CsvType.INT),
        new CsvColumn("TOT_VEHICLE_DISTANCE", CsvColumn.CsvType.LONG),
        new CsvColumn("ENGTYPE_VAR4", CsvColumn.CsvType.INT),
        new CsvColumn("GBXTYPE_VAR2", CsvColumn.CsvType.INT),
        new CsvColumn("TOT_FUEL", CsvColumn.CsvType.LONG),
        new CsvColumn("REVERSE_GEAR", CsvColumn.CsvType.INT),
        new CsvColumn("AUTOMODE", CsvColumn.CsvType.INT),
        new CsvColumn("WHEELBASE2", CsvColumn.CsvType.INT),
        new CsvColumn("KEY_STATUS", CsvColumn.CsvType.INT),
        new CsvColumn("REAR_AXLE_RATIO", CsvColumn.CsvType.FLOAT),
        new CsvColumn("DEBUG_LEVEL", CsvColumn.CsvType.INT),
    };

    /**
     * The 30 output columns follow the 34 input columns, so a full row has 64 values.
     */
    private static final CsvColumn[] sOutputHeaders = {
        new CsvColumn("SCORE_ACC", CsvColumn.CsvType.FLOAT),
        new CsvColumn("SCORETREND_ACC", CsvColumn.CsvType.INT),
        new CsvColumn("SCOREVALID_ACC", CsvColumn.CsvType.INT),
        new CsvColumn("SCORE_DEC", CsvColumn.CsvType.FLOAT),
        new CsvColumn("SCORETREND_DEC", CsvColumn.CsvType.INT),
        new CsvColumn("SCOREVALID_DEC", CsvColumn.CsvType.INT),
        new CsvColumn("SCORE_ENG", CsvColumn.CsvType.FLOAT),
        new CsvColumn("SCORETREND_ENG", CsvColumn.CsvType.INT),
        new CsvColumn("SCOREVALID_ENG", CsvColumn.CsvType.INT),
        new CsvColumn("SCORE_ECO", CsvColumn.CsvType.FLOAT),
        new CsvColumn("SCORETREND_ECO", CsvColumn.CsvType.INT),
        new CsvColumn("SCOREVALID_ECO", CsvColumn.CsvType.INT),
        new CsvColumn("NOTF_TEXT", CsvColumn.CsvType.INT),
        new CsvColumn("NOTF_SOUND", CsvColumn.CsvType.INT),
        new CsvColumn("NOTF_ICON", CsvColumn.CsvType.INT),
        new CsvColumn("VEHICLE_SUPPORTED", CsvColumn.CsvType.INT),
        new CsvColumn("BUSY", CsvColumn.CsvType.INT),
        new CsvColumn("TRIP_STARTED", CsvColumn.CsvType.INT),
        new CsvColumn("TRIP_ENDED", CsvColumn.CsvType.INT),
        new CsvColumn("TRIP_ACTIVE", CsvColumn.CsvType.INT),
        new CsvColumn("TRIP_VALID", CsvColumn.CsvType.INT),
        new CsvColumn("TRIP_BEGIN_FUEL", CsvColumn.CsvType.LONG),
        new CsvColumn("TRIP_END_FUEL", CsvColumn.CsvType.LONG),
        new CsvColumn("TRIP_BEGIN_ODOMETER", CsvColumn.CsvType.LONG),
        new CsvColumn("TRIP_END_ODOMETER", CsvColumn.CsvType.LONG),
        new CsvColumn("TRIP_DISTANCE", CsvColumn.CsvType.INT),
        new CsvColumn("TRIP_SECONDS", CsvColumn.CsvType.INT),
        new CsvColumn("TRIP_BEGIN_TIMESTAMP", CsvColumn.CsvType.LONG),
        new CsvColumn("TRIP_END_TIMESTAMP", CsvColumn.CsvType.LONG),
        new CsvColumn("TRIP_AVGCONSUMPTION", CsvColumn.CsvType.FLOAT),
    };

    /**
     * Pairs a header name with the type that picks integer or decimal formatting for that column.
     */
    private static class CsvColumn {

        public final String columnName;
        public final CsvType columnType;

        CsvColumn(String name, CsvType type) {
            columnName = name;
            columnType = type;
        }

        public enum CsvType {
            INT,
            LONG,
            FLOAT
        }
    }

    /**
     * Keeps one input and one output array together so they are written as a single row; the input
     * may be null.
     */
    private static class DseIoRecord {

        public double[] dseInput;
        public double[] dseOutput;

        public DseIoRecord(double[] input, double[] output) {
            dseInput = input;
            dseOutput = output;
        }
    }
}
