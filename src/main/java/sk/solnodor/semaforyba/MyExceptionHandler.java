/*
 * Records each uncaught exception as a crash file, then lets the earlier default handler run. The
 * constructor captures that handler when the object is made, so the order of installation decides
 * the chain. Whatever was default before this object existed runs after the file is written.
 */
package sk.solnodor.semaforyba;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception's stack trace with its time into a file in dir, then hands it on
 * to the handler that was the default when this one was made.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private String dir;
    private Thread.UncaughtExceptionHandler prevHandler;

    public MyExceptionHandler(String dir) {
        this.dir = dir;
        prevHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Date date = new Date();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
        FileOutputStream fout = null;
        // Write and close failures are swallowed, so the previous handler is still reached even
        // when no file could be written.
        try {
            fout = new FileOutputStream(dir + "/crash_" + name + ".txt");
            fout.write((date + "\n" + Log.getStackTraceString(ex)).getBytes());
        } catch (IOException e) {
        } finally {
            try {
                if (fout != null) fout.close();
            } catch (IOException e) {
            }
        }
        // With no earlier handler, the chain ends here.
        if (prevHandler != null) {
            prevHandler.uncaughtException(thread, ex);
        }
    }
}
