/*
 * Runs a script of plugin calls against a simulated printer. It reads package.json, builds the
 * first Android plugin class there and points a Robolectric Bluetooth socket's output at a 1 MiB
 * pipe. It then walks the calls file line by line. A "printer" line queues hex bytes for the
 * socket to hand back. Any other line names a plugin method and its JSON options; the method is
 * invoked reflectively, its replies are printed, and then the bytes that reached the pipe are
 * printed. A "printer" line has to come before the call that reads those bytes.
 */
package com.example.hanyin_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the uni-app host's part: creates the module that package.json registers and runs the calls
 * file named by the system property calls, printing each reply and what reached the printer.
 * Robolectric's Bluetooth socket is the printer's end. Run it with
 * mvn -q test -Dtest=HostExample -Dcalls=example/label.txt
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Leaves null, numbers, strings, booleans, byte arrays and nested JSON objects as they are,
     * and turns any other value, such as a Bitmap in a reply, into its toString text so every
     * reply still prints as one JSON line.
     */
    private static final ValueFilter PLAIN = (object, name, value) ->
            value == null || value instanceof Number || value instanceof String || value instanceof Boolean
                    || value instanceof byte[] || value instanceof JSONObject ? value : String.valueOf(value);

    @Test
    public void run() throws Exception {
        // Follows _dp_nativeplugin.android.plugins[0].class. Only the first plugin is used, and a
        // missing key gives null and then a NullPointerException on the next getter.
        JSONObject plugin = JSON.parseObject(read("package.json")).getJSONObject("_dp_nativeplugin")
                .getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        // The plugin class needs an accessible no-argument constructor, or newInstance throws
        // before any call runs.
        Object module = Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();

        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // A PipedOutputStream blocks once the pipe is full, and this thread drains the pipe only
        // after each call returns, so the buffer must hold a whole call's output.
        PipedInputStream printer = new PipedInputStream(1 << 20);
        shadowOf(socket).setOutputStream(new PipedOutputStream(printer));

        // The calls file defaults to example/label.txt, resolved against the working directory.
        // trim() below also strips the CR that a CRLF file leaves on each line.
        for (String line : read(System.getProperty("calls", "example/label.txt")).split("\n")) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of 2 keeps JSON that contains spaces in one piece: "Note {note:'a b'}"
            // gives "Note" and "{note:'a b'}".
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("printer")) {
                // The bytes are queued on the socket's input side, so only a later call that reads
                // will see them.
                shadowOf(socket).getInputStreamFeeder().write(hex(rest));
            } else {
                call(module, words[0], rest);
                System.out.print(shown(printer));
            }
        }
    }

    /**
     * Arguments are filled by parameter type: the shared callback, the parsed options (an empty
     * object when no JSON follows the name), and null for any other type. Only the first annotated
     * public method with that name is called, and getMethods has no set order among overloads. A
     * primitive parameter given null makes invoke throw IllegalArgumentException, which is printed
     * rather than thrown.
     */
    private static void call(Object module, String name, String json) throws IllegalAccessException {
        JSONObject options = json.isEmpty() ? new JSONObject() : JSON.parseObject(json);
        UniJSCallback callback = data -> System.out.println(name + " -> " + JSON.toJSONString(data, PLAIN));
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == UniJSCallback.class ? callback : types[i] == JSONObject.class ? options : null;
                }
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException | IllegalArgumentException e) {
                    // An InvocationTargetException is unwrapped so the plugin's own exception and
                    // message are printed.
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    System.out.println(name + " -> " + cause.getClass().getName() + ": " + cause.getMessage());
                }
                return;
            }
        }
        // Reached when no public method with this name carries @UniJSMethod.
        System.out.println(name + " -> no such method");
    }

    /** What reached the printer since the last look: CR LF as line ends, other control bytes as \xNN. */
    private static String shown(PipedInputStream printer) throws IOException {
        // available() counts only bytes already in the pipe, so the read never waits. An empty
        // pipe gives an empty array and an empty result.
        byte[] bytes = new byte[printer.available()];
        printer.read(bytes, 0, bytes.length);
        // Bytes the plugin wrote in another encoding appear garbled here, because they are always
        // decoded as GB18030.
        String text = new String(bytes, Charset.forName("GB18030"));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only the CR LF pair becomes a line break and its LF is skipped. A lone CR or LF is
            // shown as \x0D or \x0A, and ESC as \x1B.
            if (text.startsWith("\r\n", i)) {
                shown.append('\n');
                i++;
            } else {
                shown.append(c < 0x20 || c == 0x7F ? String.format("\\x%02X", (int) c) : String.valueOf(c));
            }
        }
        // Ends the text with a newline so the next reply starts on a fresh line.
        if (shown.length() > 0 && shown.charAt(shown.length() - 1) != '\n') {
            shown.append('\n');
        }
        // Indents every non-empty line by four spaces so printer output sits under the reply that
        // came before it.
        return shown.toString().replaceAll("(?m)^(?=.)", "    ");
    }

    private static byte[] hex(String text) {
        // Whitespace is dropped first, so "4F 4B" gives {0x4F, 0x4B}. An odd last digit is
        // ignored, and a non-hex pair throws NumberFormatException.
        String digits = text.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String read(String path) throws IOException {
        // The path is relative to the working directory, and the file is read as UTF-8.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
