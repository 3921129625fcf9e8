/*
 * Runs the app as a printed walk-through rather than a check: it starts the server replacement and
 * the service, opens the launcher screen, prints its welcome text and the first dialog, then taps
 * the dialog's positive button. Each route line is then fed to the host and kept for about a
 * second while the host is stepped every 50 ms. Per line it prints the speed, the foreground
 * notification's title and the countdown screen's junction and seconds. Nothing is asserted; the
 * console output is the result.
 */
package sk.solnodor.semaforyba;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the app on its host, Robolectric, started from the launcher, with
 * the server replacement running and the GPS stand-in driving stubs/gps/route.txt in real time.
 */
@RunWith(Host.Runner.class)
public class Start {
    @Rule
    public Host host = new Host();

    @Test
    public void run() throws Exception {
        System.out.println("server replacement on port " + host.server());
        host.service();
        MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println("main screen:\n" + ((TextView) main.findViewById(R.id.tv_welcome)).getText());
        // Advances the main looper 300 ms before the latest dialog is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("dialog: " + shadowOf(terms).getTitle() + "\n" + shadowOf(terms).getMessage()
                + "\n[" + terms.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
                + terms.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] <- tapped");
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String shown = "";
        for (String line : Files.readAllLines(Paths.get("stubs/gps/route.txt"))) {
            // Each line left holds three numbers separated by semicolons; the third is printed as
            // km/h.
            if (line.startsWith("#")) continue;
            String[] f = line.split(";");
            // The deadline is taken before the position is fed in, so one line lasts one second of
            // wall time all told.
            long next = System.currentTimeMillis() + 1000;
            host.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]));
            while (System.currentTimeMillis() < next) {
                Thread.sleep(50);
                host.step();
            }
            String now = f[2] + " km/h";
            // The service may be missing, and then no notification is printed.
            Notification n = host.service == null ? null : shadowOf(host.service.get()).getLastForegroundNotification();
            if (n != null) now += " | notification: " + n.extras.getString(Notification.EXTRA_TITLE);
            TimerActivity timer = host.showing(TimerActivity.class);
            if (timer != null) {
                now += " | countdown: " + ((TextView) timer.findViewById(R.id.tv_junction)).getText() + " "
                        + ((TextView) timer.findViewById(R.id.tv_countdown)).getText() + " s";
            } else if (shown.contains("countdown:")) {
                now += " | countdown closed";
            }
            System.out.println(now);
            shown = now;
        }
    }
}
