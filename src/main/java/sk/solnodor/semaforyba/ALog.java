/*
 * Appends timestamped log lines to one file per day under the app's external files directory and
 * mirrors each line to logcat, all gated by App.log_enabled. The three l overloads all lead to
 * l(tag, line), which shares the class lock with clearOldLogs so appends and deletions never
 * overlap. getLogName rebuilds the same daily file name that the writer uses.
 */
package sk.solnodor.semaforyba;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ALog {
    /**
     * Built once at class load; nothing here creates the directory, so until it exists each write
     * fails quietly.
     */
    private static final String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/sk.solnodor.semaforyba/files";



    public static synchronized void l(String line) {
        l("smfr", line);
    }

    public static synchronized void l(String tag, String line) {
        if (!App.log_enabled) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS ", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date date = new Date();
        String datetime = sdf.format(date);

        // one log file per day
        String fname = sdf2.format(date) + ".log";
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(logFilePath + File.separator + fname, true);

            fout.write(datetime.getBytes());

            String wrline = line;

            // Lines with the default tag are written bare; any other tag is prefixed, e.g. tag
            // "app" gives "14:03:07.250 app: checking pref_do_log true".
            if (!tag.equals("smfr")) wrline = tag + ": " + line;
            fout.write(wrline.getBytes());
            fout.write('\n');


        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            // Errors while opening or writing are swallowed, so logging never throws to the
            // caller; the stream is still flushed and closed here.
            try {
                if (fout!=null) {
                    fout.flush();
                    fout.close();
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }



        Log.d(tag, line);
    }
    public static synchronized void l(String tag, Throwable ex) {
        l(tag, Log.getStackTraceString(ex));
    }

    public static String getLogName() {
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date date = new Date();
        String fname = sdf2.format(date) + ".log";
        return logFilePath + File.separator + fname;
    }


    public static String getLogPath() {
        return logFilePath;
    }

    // deletes log files older than one week
    public static synchronized void clearOldLogs() {
        File dir = new File(logFilePath);
        File[] fls = dir.listFiles();
        if (fls!=null) {
            for (int i = 0; i < fls.length; i++) {
                // The cutoff is 604,800,000 ms (seven days) before now, judged by modification
                // time, and only .log files are touched; listFiles returns null when the directory
                // is missing.
                if (fls[i].getName().endsWith(".log") && fls[i].lastModified() < System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)) fls[i].delete();
            }
        }
    }

}
