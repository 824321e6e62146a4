package example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import gr.galrilix.harmonia.MainActivity;
import io.flutter.plugin.common.MethodChannel;
import standin.lock.StandInLock;
import standin.webservice.LockWebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Dart side of the app: launches MainActivity under Robolectric, reads one channel call
 * per line from standard input ("method name=value ...", a value in double quotes is text), sends it on the "TessaLocksPlugin"
 * channel, runs the main looper until the reply comes, and prints the reply; between calls the
 * main looper keeps running. The locks' web
 * service runs on loopback and a stand-in lock advertises, both from the data file (the first
 * argument, or stubs/data/service.json); BLUETOOTH=off turns Bluetooth off, LOCK=away puts the
 * lock out of range.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    static final long REPLY_WAIT_MS = 12000;
    static final String END_OF_INPUT = "\u0004";

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("standin.data", args[0]);
        }
        Result result = JUnitCore.runClasses(DartSide.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        ShadowLog.stream = System.err;
        String dataFile = System.getProperty("standin.data", LockWebService.DEFAULT_DATA_FILE);
        LockWebService service = new LockWebService(Paths.get(dataFile)).start();
        System.setProperty("tesalock.baseUrl", service.getBaseUrl());
        StandInLock.install(RuntimeEnvironment.getApplication(), new File(dataFile));
        StandInLock.setInRange(!"away".equals(System.getenv("LOCK")));
        StandInLock.setBluetoothEnabled(!"off".equals(System.getenv("BLUETOOTH")));
        MethodChannel channel = launch();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Standard input is read on its own thread, so that the main looper keeps running between
        // calls, as it does on a phone: replies of downloads that end after a call's reply are
        // handled before the next call.
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String read; (read = in.readLine()) != null; ) {
                    lines.put(read);
                }
            } catch (Exception ignored) {
            }
            lines.add(END_OF_INPUT);
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready: one call a line, as 'method name=value ...'");
        String line;
        while (!(line = nextLine(lines)).equals(END_OF_INPUT)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                int equals = words[i].indexOf('=');
                arguments.put(words[i].substring(0, equals), value(words[i].substring(equals + 1)));
            }
            System.out.println(words[0] + " -> " + call(channel, words[0], arguments.isEmpty() ? null : arguments));
        }
    }

    /** Runs the main looper until the next line of input comes. */
    static String nextLine(BlockingQueue<String> lines) throws InterruptedException {
        String line;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while ((line = lines.poll(20, TimeUnit.MILLISECONDS)) == null);
        return line;
    }

    /** Starts the app as a phone does and returns the Dart side's end of the plugin's channel. */
    public static MethodChannel launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return new MethodChannel(activity.getFlutterEngine().getDartExecutor(), "TessaLocksPlugin");
    }

    static Object value(String text) {
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        } else if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException notInteger) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException notNumber) {
                return text;
            }
        }
    }

    /** Sends one call and runs the main looper until its reply comes; returns the reply as text. */
    public static String call(MethodChannel channel, String method, Object arguments) throws InterruptedException {
        final String[] reply = new String[1];
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = String.valueOf(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + ": " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        long deadline = System.currentTimeMillis() + REPLY_WAIT_MS;
        while (reply[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply[0] == null) {
                Thread.sleep(20);
            }
        }
        return reply[0] == null ? "no reply" : reply[0];
    }
}
