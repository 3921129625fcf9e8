package sk.solnodor.semaforyba;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;
import static sk.solnodor.semaforyba.RulesTest.light;
import static sk.solnodor.semaforyba.RulesTest.stop;

/** The countdown screen, opened by the TIMEOUT broadcast as the service sends it. */
@RunWith(Host.Runner.class)
public class TimerTest {
    @Rule
    public Host host = new Host();

    TimerActivity open(long mainGreen, long leftGreen, long rightGreen) throws Exception {
        host.app.sendBroadcast(RulesTest.timeout(host.service(), stop(0,
                light(102, "Lamačská cesta (rovno)", 2, 1, 0, 13, mainGreen),
                light(101, "Lamačská cesta (vľavo)", 6, 1, 0, 12, leftGreen),
                light(103, "Lamačská cesta (vpravo)", 1, 1, 0, 12, rightGreen),
                light(121, "Karloveská radiála pri Botanickej záhrade (rovno)", 2, 3, 90, 30, 20000),
                light(111, "Brnianska (vpravo)", 9, 2, 180, 60, 30000))));
        host.step();
        return host.showing(TimerActivity.class);
    }

    LightHolder side(TimerActivity timer, int column) {
        return (LightHolder) ((ViewGroup) timer.findViewById(column)).getChildAt(0).getTag();
    }

    @Test
    public void countsDownToGreen() throws Exception {
        App.getApp().ntf_timeout = 2;
        int[] beeps = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps[0]++);
        long green = System.currentTimeMillis() + 5500;
        TimerActivity timer = open(5500, 3500, 8400);
        TextView countdown = timer.findViewById(R.id.tv_countdown);
        host.await(() -> countdown.getText().length() > 0);
        assertEquals((green - System.currentTimeMillis()) / 1000.0 + 0.5, Integer.parseInt(countdown.getText().toString()), 0.7);
        assertEquals("Lamačská cesta (rovno)", ((TextView) timer.findViewById(R.id.tv_junction)).getText().toString());
        LightHolder left = side(timer, R.id.left_lights_h), right = side(timer, R.id.right_lights_h);
        assertEquals(101, left.model.light_id);
        assertEquals(103, right.model.light_id);
        assertEquals(Integer.parseInt(countdown.getText().toString()) + 3, Integer.parseInt(right.tv.getText().toString()));
        host.await(() -> left.is_yellow);
        host.await(() -> left.is_green);
        host.await(() -> beeps[0] == 1);
        assertEquals("2", countdown.getText().toString());
        host.await(timer::isDestroyed);
    }
}
