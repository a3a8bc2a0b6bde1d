package com.example.fysion_ex10;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in the Robolectric host until its standard input ends.
 * A line "stop" taps the notification's stop action; the end of input closes the app.
 * Started by the README's start command, a plain java run with the test class path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String EOF = "\0";

    public static void main(String[] args) {
        JUnitCore.main(AppHost.class.getName());
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
            } catch (Exception ignored) {
            }
            input.add(EOF);
        }, "stdin");
        reader.setDaemon(true);

        AndroidHost host = new AndroidHost(System.out);
        while (!AndroidHost.listening()) host.step();
        System.out.println("app up: control port 127.0.0.1:" + VpnControlService.CONTROL_PORT + " (one JSON line a connection);"
                + " type 'stop' to tap the notification's stop action, end input to close the app");
        reader.start();
        while (true) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            if (EOF.equals(line)) {
                System.out.println("input ended: closing the app");
                host.finish();
            } else if ("stop".equals(line)) {
                if (host.notification() == null) System.out.println("no notification to tap");
                else host.tapStop();
            }
            host.step();
        }
    }
}
