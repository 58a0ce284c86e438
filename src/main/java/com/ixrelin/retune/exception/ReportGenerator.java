/*
 * Writes ACRA crash reports into a directory as timestamped text files and keeps at most ten of
 * them there. send creates the directory if needed, sorts the files already in it oldest first by
 * modification time, and deletes from the front until nine remain. It then writes only the stack
 * trace and logcat fields of the report, each under a banner line. I/O failures while writing are
 * printed and are not rethrown.
 */
package com.ixrelin.retune.exception;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class ReportGenerator implements  ReportSender {

    /**
     * Directory that holds the report files; set once by the constructor.
     */
    private String reportLocation = "";

    public ReportGenerator(String fileLocation) {
        this.reportLocation = fileLocation;
    }

    @Override
    public void send(CrashReportData reportData) throws ReportSenderException {
        File file = new File(reportLocation);
        if (!file.exists()) {
            file.mkdirs();
        }

        //Delete old crash reports
        List<File> immutableOldCrashReports = Arrays.asList(file.listFiles());
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the
        // pruning loop below removes elements from it.
        List<File> oldCrashReports = new ArrayList<>(immutableOldCrashReports);
        Collections.sort(oldCrashReports, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Sorts ascending by lastModified, so index 0 is always the oldest remaining file.
                return lhs.lastModified() < rhs.lastModified() ? -1 : lhs.lastModified() > rhs.lastModified() ?  1 : 0;
            }
        });

        //Make room in the cache
        while (oldCrashReports.size() >= 10) {
            // Removes the oldest file first. With 12 files, three are deleted and nine remain, so
            // there are ten once the new report is written.
            oldCrashReports.get(0).delete();
            oldCrashReports.remove(0);
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The yyyyMMddHHmmssSSS stamp makes file names sort in the order the reports were written.
        String writeFile = this.reportLocation + File.separator + formatter.format(new Date()) + ".crashData";

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(writeFile));

            for(Map.Entry<ReportField, String> data : reportData.entrySet()) {

                // Only the STACK_TRACE and LOGCAT fields are written; every other field of the
                // report is dropped.
                if (data.getKey() == ReportField.STACK_TRACE || data.getKey() == ReportField.LOGCAT) {
                    writer.write(String.format("************************  %s *********************************\n", data.getKey().toString()));
                    writer.write(data.getValue() + "\n\n");
                }
            }
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // close is attempted even after a failed write, and any failure from close itself
                // is ignored.
                if (writer != null) { writer.close(); }
            } catch (Exception e) { }
        }
    }
}
