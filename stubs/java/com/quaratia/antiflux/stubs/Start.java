package com.quaratia.antiflux.stubs;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quaratia.antiflux.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: runs the game from MainActivity under Robolectric, draws frames on the real clock and
 * hands the lines typed on standard input to the activity (forms in the README). It stops at the
 * end of its input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    static final String END = "";

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) if (!line.trim().isEmpty()) lines.add(line.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        DeviceHost host = new DeviceHost();
        long waitUntil = 0;
        while (true)
        {
            host.frame();
            Thread.sleep(16);
            if (System.currentTimeMillis() < waitUntil) continue;
            String line = lines.poll();
            if (line == null) continue;
            if (line == END) break;
            System.out.println("> " + line);
            String[] w = line.split("\\s+");
            switch (w[0])
            {
                case "touch":
                    int action = w[1].equals("down") ? MotionEvent.ACTION_DOWN : w[1].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    host.touch(action, Float.parseFloat(w[2]), Float.parseFloat(w[3]));
                    break;
                case "key":
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
                    if (w.length < 3 || w[2].equals("down")) host.key(code, true);
                    if (w.length < 3 || w[2].equals("up")) host.key(code, false);
                    break;
                case "axis":
                    host.axis(MotionEvent.axisFromString("AXIS_" + w[1]), Float.parseFloat(w[2]));
                    break;
                case "wait":
                    waitUntil = System.currentTimeMillis() + (long) (Float.parseFloat(w[1]) * 1000);
                    break;
                default:
                    System.out.println("? " + line);
            }
        }
        System.out.println("End of input: state " + host.engine.engineState);
    }
}
