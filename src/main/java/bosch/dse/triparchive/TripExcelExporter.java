/*
 * Writes a list of trips to a binary .xls workbook with a single sheet. exportTrips first checks
 * that the header map has a non-null string for every ExportStringId and that the path is
 * non-empty, then builds the header names and hands off to writeToFile. writeToFile holds an
 * exclusive lock on the file while writeWorkbook puts the headers in row 0 and one trip per row
 * from row 1. buildHeaderNames and buildRowValues must list columns in the same order, since
 * nothing else ties a value to its header.
 */
package bosch.dse.triparchive;

import bosch.dse.realtime.NotificationTextId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;

/**
 * Class for exporting trip information to a Microsoft Excel Spreadsheet file
 */
class TripExcelExporter {

    /**
     * Builds the whole workbook in memory and only then writes it to the stream; the stream is
     * flushed but not closed, because writeToFile owns it and must release its lock first.
     */
    private static void writeWorkbook(
            List<TripDetail> details, List<String> headerString,
            FileOutputStream fos) throws IOException {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Trip Detail");
        writeHeaderRow(sheet, headerString);
        writeDetailRows(sheet, details);
        workbook.write(fos);
        fos.flush();
        workbook.close();
    }

    /**
     * Fills row 0 left to right from column 0, one cell per header string, so n names span columns
     * 0 to n-1.
     */
    private static void writeHeaderRow(HSSFSheet sheet, List<String> data) {
        int columnIndex = 0;
        Row row = sheet.createRow(0);

        for (String str : data) {
            row.createCell(columnIndex).setCellValue(str);
            columnIndex++;
        }
    }

    /**
     * Every constant of ExportStringId must map to a non-null value, including ones
     * buildHeaderNames never reads; one absent or null entry, or a null map, makes the export
     * return false before any file is touched.
     */
    private static boolean validateHeaderMap(Map<ExportStringId, String> map) {
        if (map == null) {
            return false;
        }

        List<ExportStringId> missingValues = new ArrayList<>();

        for (ExportStringId id : ExportStringId.values()) {
            boolean isValid = map.get(id) != null;

            if (!isValid)
                missingValues.add(id);
        }

        if (missingValues.size() != 0) {
            String failMsg = "The table headers missing some expected values: " + missingValues.toString();
            return false;
        }

        return true;
    }

    /**
     * Trip i goes to row i + 1 because row 0 holds the headers. Each value becomes text through
     * String.valueOf, so an Integer 42 is stored as the string "42" and a null VIN would appear as
     * "null".
     */
    private static void writeDetailRows(HSSFSheet sheet,
            List<TripDetail> details) {
        for (int i = 0; i < details.size(); i++) {
            Row row = sheet.createRow(i + 1);
            TripDetail detail = details.get(i);
            int columnIndex = 0;

            for (Object o : buildRowValues(detail)) {
                row.createCell(columnIndex).setCellValue(String.valueOf(o));
                columnIndex++;
            }
        }
    }

    /**
     * Yields 15 fixed columns followed by one count per exportable notification, in the same order
     * as buildHeaderNames. A trip's statistics object and event map must be non-null, or a
     * NullPointerException escapes exportTrips, which catches only IOException.
     */
    private static List<Object> buildRowValues(TripDetail detail) {
        List<Object> rowValues = new ArrayList<>();
        rowValues.add(detail.getVin());
        rowValues.add(detail.getDriverName());
        rowValues.add(detail.getDateTimeStart());
        rowValues.add(detail.getDateTimeEnd());
        appendIntOrBlank(rowValues, detail.getEvaluatedSeconds());
        appendIntOrBlank(rowValues, detail.getEvaluatedM());
        appendIntOrBlank(rowValues, detail.getOdometerStart());
        appendIntOrBlank(rowValues, detail.getOdometerEnd());
        appendIntOrBlank(rowValues, detail.getTotalFuelStart());
        appendIntOrBlank(rowValues, detail.getTotalFuelEnd());
        appendDoubleOrBlank(rowValues, detail.getTripStatistics().getAverageFuelConsumption());
        appendIntOrBlank(rowValues, detail.getEcoScore());
        appendIntOrBlank(rowValues, detail.getAccelerationScore());
        appendIntOrBlank(rowValues, detail.getDecelerationScore());
        appendIntOrBlank(rowValues, detail.getEngineUseScore());

        Map<NotificationTextId, Integer> eventMap = detail.getEventCounter();

        // Walks the enum rather than the map so every row has the same columns in the same order;
        // an event missing from the map is written as 0.
        for (NotificationTextId notiId : NotificationTextId.values()) {
            if (notiId.isExportable()) {
                Integer value = eventMap.get(notiId);

                if (value == null)
                    value = 0;

                rowValues.add(value);
            }
        }

        return rowValues;
    }

    /**
     * Negative values mean no value and become an empty cell: -1 gives "" while 0 is kept as 0.
     */
    private static void appendIntOrBlank(List<Object> rowValues, int value) {
        if (value >= 0)
            rowValues.add(value);
        else
            rowValues.add("");
    }

    /**
     * Same rule for doubles, so the -1.0 that TripStatistics starts averageFuelConsumption with
     * exports as a blank cell.
     */
    private static void appendDoubleOrBlank(List<Object> rowValues,
            double value) {
        if (value >= 0)
            rowValues.add(value);
        else
            rowValues.add("");
    }

    /**
     * Returns true only when the file was fully written; invalid headers, an empty path or an
     * IOException give false, the last after printing its stack trace.
     */
    public static boolean exportTrips(String filePath,
            List<TripDetail> tripDetail,
            Map<ExportStringId, String> headerMap) {
        if (!validateHeaderMap(headerMap) || !isValidPath(filePath)) {
            return false;
        }

        List<String> headerString = buildHeaderNames(headerMap);

        try {
            writeToFile(filePath, tripDetail, headerString);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only null and empty strings are rejected; a missing or unwritable directory shows up later
     * as an IOException.
     */
    private static boolean isValidPath(String filePath) {
        boolean isValid = (filePath != null && !filePath.isEmpty());

        if (!isValid) {
            String failMsg = "Path \"" + filePath + "\" is invalid.";
        }

        return isValid;
    }

    private static void writeToFile(String filePath,
            List<TripDetail> tripDetail, List<String> headerString) throws
            IOException {
        FileOutputStream fos = new FileOutputStream(new File(filePath));
        FileLock lock;
        try {
            // lock() blocks until an exclusive lock on the whole file can be taken; if that fails
            // the stream is closed before rethrowing so the handle is not left open.
            lock = fos.getChannel().lock();
        } catch (IOException | RuntimeException e) {
            fos.close();
            throw e;
        }

        try {
            writeWorkbook(tripDetail, headerString, fos);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on success and failure alike; the lock is released before the stream is closed
            // because releasing a lock on a closed channel throws.
            lock.release();
            fos.close();
        }
    }

    /**
     * Header order must mirror buildRowValues exactly; each exportable notification's header is
     * looked up through ExportStringId.findNotiStringId, in enum order.
     */
    private static List<String> buildHeaderNames(
            Map<ExportStringId, String> stringMap) {
        List<String> headerString = new ArrayList<String>();
        headerString.add(stringMap.get(ExportStringId.STRING_VIN));
        headerString.add(stringMap
                .get(ExportStringId.STRING_DRIVER_NICKNAME));
        headerString.add(stringMap.get(ExportStringId.STRING_START_TIME));
        headerString.add(stringMap.get(ExportStringId.STRING_END_TIME));
        headerString.add(stringMap
                .get(ExportStringId.STRING_EVALUATED_SECONDS));
        headerString.add(stringMap
                .get(ExportStringId.STRING_EVALUATED_DISTANCE));
        headerString.add(stringMap.get(ExportStringId.STRING_ODOMETER_START)
        );
        headerString.add(stringMap.get(ExportStringId.STRING_ODOMETER_END));
        headerString.add(stringMap.get(ExportStringId.STRING_FUEL_START));
        headerString.add(stringMap.get(ExportStringId.STRING_FUEL_END));
        headerString.add(stringMap.get(ExportStringId.STRING_AVG_FUEL));
        headerString.add(stringMap.get(ExportStringId.STRING_SCORE_ECO));
        headerString.add(stringMap.get(ExportStringId.STRING_SCORE_ACCELERATION
        ));
        headerString.add(stringMap.get(ExportStringId.STRING_SCORE_DECELERATION
        ));
        headerString.add(
                stringMap.get(ExportStringId.STRING_SCORE_ENGINEUSE));

        for (NotificationTextId notiId : NotificationTextId.values()) {
            if (notiId.isExportable()) {
                headerString.add(stringMap.get(
                        ExportStringId.findNotiStringId(notiId)));
            }
        }

        return headerString;
    }
}
