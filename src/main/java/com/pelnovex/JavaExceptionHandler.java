/*
 * Installs a process-wide default handler for uncaught exceptions. It appends an entry to a log
 * file with the time, the thread name, the message and the full stack trace, then passes the
 * exception on to the handler installed before it. registerExceptionHandler keeps the target
 * folder and file name in static fields and remembers both the earlier handler and its own.
 * getStackTrace produces the trace text that is written.
 */
package com.pelnovex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JavaExceptionHandler {
    /**
     * Folder and file name that entries are written to; each registration overwrites both.
     */
    private static String targetLogFilePath;
    private static String targetLogFileName;
    private static Thread.UncaughtExceptionHandler orgUncaughtExceptionHandler;
    private static Thread.UncaughtExceptionHandler ownUncaughtExceptionHandler;

    public static void registerExceptionHandler(String logFilePath, String logName){
        targetLogFilePath = logFilePath;
        targetLogFileName = logName;
        // The previous default handler is kept so the usual crash handling still runs after
        // logging. A second registration keeps the one from before the first, so this handler never
        // passes an exception on to itself.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if(current != ownUncaughtExceptionHandler) orgUncaughtExceptionHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                String timestamp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
                String summary = "From Java : " + t.getName() + "\n" + e.getMessage();
                String stackTrace = getStackTrace(e);

                // Write the entry to the log file
                BufferedWriter writer = null;
                try {
                    // The folder and any missing parents are created only when it does not exist
                    // yet. The file is then opened in append mode as UTF-8, so entries pile up
                    // across crashes instead of replacing each other.
                    File logFile = new File(logFilePath);
                    if (!logFile.exists()) {
                        logFile.mkdirs();
                    }
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream((targetLogFilePath + File.separator + targetLogFileName), true), "utf-8"));
                    // Each entry is a blank line, the time between << and >>, the summary lines
                    // and then the trace.
                    writer.newLine();
                    writer.write(String.format("%s %s %s", "<<", timestamp, ">>"));
                    writer.newLine();
                    writer.write(summary);
                    writer.newLine();
                    writer.write(stackTrace);
                    writer.newLine();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Pass the exception on to the handler from before
                orgUncaughtExceptionHandler.uncaughtException(t, e);
            }
        });
        // Read back after installing, so the next registration can tell this handler apart from
        // one installed by other code.
        ownUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    }
    /**
     * Renders the trace, causes included, as printStackTrace would print it to a stream.
     */
    private static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
