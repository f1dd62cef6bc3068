// Stand-in for the printer maker's SDK class cpcl.PrinterHelper, which no registry serves. It is
// written from its callers in Methods: it opens a Bluetooth RFCOMM link, turns each call into CPCL
// text, writes it to the printer and reads what the printer sends back. Static members only, just
// those that Methods calls.
package cpcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PrinterHelper {

    public static final String TEXT = "TEXT";
    public static final String TEXT90 = "TEXT90";
    public static final String TEXT180 = "TEXT180";
    public static final String TEXT270 = "TEXT270";
    public static final String BARCODE = "BARCODE";
    public static final String VBARCODE = "VBARCODE";
    public static final String LEFT = "LEFT";
    public static final String CENTER = "CENTER";
    public static final String RIGHT = "RIGHT";

    public static final String UPCA = "UPCA";
    public static final String UPCA2 = "UPCA2";
    public static final String UPCA5 = "UPCA5";
    public static final String UPCE = "UPCE";
    public static final String UPCE2 = "UPCE2";
    public static final String UPCE5 = "UPCE5";
    public static final String EAN13 = "EAN13";
    public static final String EAN132 = "EAN132";
    public static final String EAN135 = "EAN135";
    public static final String EAN8 = "EAN8";
    public static final String EAN82 = "EAN82";
    public static final String EAN85 = "EAN85";
    public static final String code39 = "39";
    public static final String code39C = "39C";
    public static final String F39 = "F39";
    public static final String F39C = "F39C";
    public static final String code93 = "93";
    public static final String I2OF5 = "I2OF5";
    public static final String I2OF5C = "I2OF5C";
    public static final String I2OF5G = "I2OF5G";
    public static final String code128 = "128";
    public static final String UCCEAN128 = "UCCEAN128";
    public static final String CODABAR = "CODABAR";
    public static final String CODABAR16 = "CODABAR16";
    public static final String MSI = "MSI";
    public static final String MSI10 = "MSI10";
    public static final String MSI1010 = "MSI1010";
    public static final String MSI1110 = "MSI1110";
    public static final String POSTNET = "POSTNET";
    public static final String FIM = "FIM";

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String CRLF = "\r\n";

    private static BluetoothSocket socket = null;
    /** The SDK's text encoding, a Java charset name; Encoding sets it too. */
    public static String LanguageEncode = "GB18030";

    // ---- the link ----

    public static int PortOpenBT(String mac) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            return -2;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -1;
        }
        BluetoothSocket opened = null;
        try {
            opened = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
            opened.connect();
        } catch (IOException | RuntimeException e) {
            closeQuietly(opened);
            return -1;
        }
        socket = opened;
        return 0;
    }

    public static boolean PortClose() {
        if (socket == null) {
            return false;
        }
        BluetoothSocket closing = socket;
        socket = null;
        try {
            closing.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean IsOpened() {
        return socket != null && socket.isConnected();
    }

    // ---- page and settings ----

    public static int printAreaSize(String offset, String horizontal, String vertical, String height, String qty) {
        return send(line("!", offset, horizontal, vertical, height, qty));
    }

    public static int Print() {
        return send(line("PRINT"));
    }

    public static int PoPrint() {
        return send(line("POPRINT"));
    }

    public static int Form() {
        return send(line("FORM"));
    }

    public static int Abort() {
        return send(line("ABORT"));
    }

    public static int Note(String note) {
        return send(line(";", note));
    }

    public static int Encoding(String type) {
        try {
            Charset.forName(type);
        } catch (RuntimeException e) {
            return -1;
        }
        int written = send(line("ENCODING", type));
        if (written > 0) {
            LanguageEncode = type;
        }
        return written;
    }

    public static int Country(String codepage) {
        return send(line("COUNTRY", codepage));
    }

    public static int Count(String ml) {
        return send(line("COUNT", ml));
    }

    public static int Contrast(String contrast) {
        return send(line("CONTRAST", contrast));
    }

    public static int Speed(String speed) {
        return send(line("SPEED", speed));
    }

    public static int SetSp(String sp) {
        return send(line("SETSP", sp));
    }

    public static int Prefeed(String feed) {
        return send(line("PREFEED", feed));
    }

    public static int Postfeed(String feed) {
        return send(line("POSTFEED", feed));
    }

    public static int Beep(String beep) {
        return send(line("BEEP", beep));
    }

    public static int Wait(String wait) {
        return send(line("WAIT", wait));
    }

    public static int PageWidth(String width) {
        return send(line("PAGE-WIDTH", width));
    }

    public static int Setlf(String lf) {
        return send(line("SETLF", lf));
    }

    public static int SetBold(String bold) {
        return send(line("SETBOLD", bold));
    }

    public static int SetMag(String width, String height) {
        return send(line("SETMAG", width, height));
    }

    public static int Setlp(String font, String size, String spacing) {
        return send(line("SETLP", font, size, spacing));
    }

    public static int Underline(boolean on) {
        return send(line("UNDERLINE", on ? "ON" : "OFF"));
    }

    public static int Align(String align) {
        return send(line(align));
    }

    public static int papertype_CPCL(int page) {
        String[] types = {"JOURNAL", "GAP-SENSE", "BAR-SENSE"};
        if (page < 0 || page >= types.length) {
            return -1;
        }
        return send(line(types[page]));
    }

    public static int ReverseFeed(int feed) {
        return send(line("REVERSE-FEED", String.valueOf(feed)));
    }

    public static int openEndStatic(boolean open) {
        return send(line("! U1 setvar \"device.end_status\" \"" + (open ? "on" : "off") + "\""));
    }

    public static int WriteData(byte[] data) {
        return write(data);
    }

    // ---- text ----

    public static int Text(String command, String font, String size, String x, String y, String data) {
        return send(line(command, font, size, x, y, data));
    }

    public static int PrintCodepageTextCPCL(String command, int font, String x, String y, String data, int n) {
        return send(line(command, String.valueOf(font), String.valueOf(n), x, y, data));
    }

    public static int PrintTextCPCL(String command, int font, String x, String y, String data, int n,
                                    boolean center, int width) {
        String left = x;
        if (center) {
            Integer start = number(x);
            if (start == null || data == null) {
                return -1;
            }
            int textWidth = textWidth(data, font, false) * (n > 0 ? n : 1);
            left = String.valueOf(start + Math.max(0, (width - textWidth) / 2));
        }
        String text = line(command, String.valueOf(font), "0", left, y, data);
        if (n > 0 && text != null) {
            text = line("SETMAG", String.valueOf(n), String.valueOf(n)) + text + line("SETMAG", "0", "0");
        }
        return send(text);
    }

    public static int AutCenter(String command, String x, String y, int width, int size, String str) {
        Integer start = number(x);
        if (start == null || str == null) {
            return -1;
        }
        String left = String.valueOf(start + Math.max(0, (width - textWidth(str, size, false)) / 2));
        return send(line(command, String.valueOf(size), "0", left, y, str));
    }

    public static int AutLine(String x, String y, int width, int size, Boolean bold, Boolean isdouble, String str) {
        Integer top = number(y);
        if (x == null || top == null || str == null) {
            return -1;
        }
        boolean dbl = Boolean.TRUE.equals(isdouble);
        List<String> lines = wrap(str, width, size, dbl);
        int height = lineHeight(size, dbl);
        StringBuilder text = new StringBuilder();
        if (Boolean.TRUE.equals(bold)) {
            text.append(line("SETBOLD", "1"));
        }
        if (dbl) {
            text.append(line("SETMAG", "2", "2"));
        }
        for (int i = 0; i < lines.size(); i++) {
            text.append(line(TEXT, String.valueOf(size), "0", x, String.valueOf(top + i * height), lines.get(i)));
        }
        if (dbl) {
            text.append(line("SETMAG", "0", "0"));
        }
        if (Boolean.TRUE.equals(bold)) {
            text.append(line("SETBOLD", "0"));
        }
        return send(text.toString());
    }

    public static int AutLine2(String x, String y, String width, int size, Boolean bold, Boolean isdouble, String str) {
        Integer lineWidth = number(width);
        if (lineWidth == null) {
            return -1;
        }
        return AutLine(x, y, lineWidth, size, bold, isdouble, str);
    }

    public static int getAutLineHeight(String x, String y, int width, int size, boolean bold, boolean isdouble, String str) {
        if (str == null) {
            return 0;
        }
        return wrap(str, width, size, isdouble).size() * lineHeight(size, isdouble);
    }

    // ---- codes, lines and images ----

    public static int Barcode(String direction, String type, String width, String ratio, String height, String x,
                              String y, Boolean undertext, String number, String size, String offset, String data) {
        String bar = line(direction, type, width, ratio, height, x, y, data);
        if (bar != null && Boolean.TRUE.equals(undertext)) {
            String on = line("BARCODE-TEXT", number, size, offset);
            bar = on == null ? null : on + bar + line("BARCODE-TEXT", "OFF");
        }
        return send(bar);
    }

    public static int PrintQR(String command, String x, String y, String m, String u, String data) {
        return send(join(line(command, "QR", x, y, "M", m, "U", u), data == null ? null : line("MA," + data), line("ENDQR")));
    }

    public static int PrintPDF417(String command, String x, String y, String xd, String yd, String c, String s,
                                  String data) {
        return send(join(line(command, "PDF-417", x, y, "XD", xd, "YD", yd, "C", c, "S", s), line(data),
                line("ENDPDF")));
    }

    public static int Box(String x0, String y0, String x1, String y1, String width) {
        return send(line("BOX", x0, y0, x1, y1, width));
    }

    public static int Line(String x0, String y0, String x1, String y1, String width) {
        return send(line("LINE", x0, y0, x1, y1, width));
    }

    public static int InverseLine(String x0, String y0, String x1, String y1, String width) {
        return send(line("INVERSE-LINE", x0, y0, x1, y1, width));
    }

    public static int PrintBackground(int x, int y, int size, int background, String data) {
        return send(join(line("BACKGROUND", String.valueOf(background)),
                line("BACKTEXT", String.valueOf(size), "0", String.valueOf(x), String.valueOf(y), data)));
    }

    public static int Expanded(String x, String y, String path) {
        if (path == null) {
            return -1;
        }
        String file = path.startsWith("file://") ? path.substring("file://".length()) : path;
        if (!new File(file).isFile()) {
            return -1;
        }
        return Expanded(x, y, BitmapFactory.decodeFile(file), 0, 0);
    }

    public static int Expanded(String x, String y, Bitmap bitmap, int type, int light) {
        if (bitmap == null || x == null || y == null) {
            return -1;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] dots = new byte[rowBytes * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = bitmap.getPixel(col, row);
                double luminance = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
                if (Color.alpha(pixel) >= 128 && luminance < 128 + light) {
                    dots[row * rowBytes + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
        }
        String head = (type == 0 ? "EXPANDED-GRAPHICS" : "COMPRESSED-GRAPHICS") + " " + rowBytes + " " + height
                + " " + x + " " + y + " ";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (type == 0) {
            StringBuilder hex = new StringBuilder(head);
            for (byte b : dots) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            out.writeBytes(hex.append(CRLF).toString().getBytes(charset()));
        } else {
            out.writeBytes(head.getBytes(charset()));
            out.writeBytes(dots);
            out.writeBytes(CRLF.getBytes(charset()));
        }
        return write(out.toByteArray());
    }

    // ---- reading ----

    public static int getstatus() {
        if (write(new byte[]{0x1B, 0x68}) < 0) {
            return -1;
        }
        byte[] reply = read(1000, 1);
        return reply.length == 0 ? -1 : reply[0] & 0xFF;
    }

    public static int getEndStatus(int time) {
        byte[] reply = read(time * 1000L, 1);
        return reply.length == 0 ? -1 : reply[0] & 0xFF;
    }

    public static String getPrintSN() {
        if (send(line("! U1 getvar \"device.serial_number\"")) < 0) {
            return "";
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 1000;
        while (true) {
            byte[] next = read(Math.max(0, deadline - System.currentTimeMillis()), 1);
            if (next.length == 0 || next[0] == '\n') {
                break;
            }
            text.write(next[0]);
        }
        return new String(text.toByteArray(), charset()).trim();
    }

    public static byte[] ReadData(int second) {
        return read(second * 1000L, Integer.MAX_VALUE);
    }

    // ---- helpers ----

    /** One CPCL line of the given words, or null when one of them is missing. */
    private static String line(String... words) {
        for (String word : words) {
            if (word == null) {
                return null;
            }
        }
        return String.join(" ", words) + CRLF;
    }

    /** The given lines in order, or null when one of them is missing. */
    private static String join(String... lines) {
        for (String text : lines) {
            if (text == null) {
                return null;
            }
        }
        return String.join("", lines);
    }

    private static Charset charset() {
        return Charset.forName(LanguageEncode);
    }

    private static int send(String text) {
        return text == null ? -1 : write(text.getBytes(charset()));
    }

    private static int write(byte[] bytes) {
        if (bytes == null || !IsOpened()) {
            return -1;
        }
        try {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
            return bytes.length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Waits up to millis for a byte, then takes at most max of those that are there. */
    private static byte[] read(long millis, int max) {
        if (!IsOpened()) {
            return new byte[0];
        }
        try {
            InputStream in = socket.getInputStream();
            long deadline = System.currentTimeMillis() + millis;
            while (in.available() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            byte[] bytes = new byte[Math.min(in.available(), max)];
            int count = in.read(bytes, 0, bytes.length);
            return count == bytes.length ? bytes : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new byte[0];
        }
    }

    private static List<String> wrap(String str, int width, int size, boolean isdouble) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int used = 0;
        for (char c : str.toCharArray()) {
            int w = textWidth(String.valueOf(c), size, isdouble);
            if (used + w > width && current.length() > 0) {
                lines.add(current.toString());
                current.setLength(0);
                used = 0;
            }
            current.append(c);
            used += w;
        }
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }

    private static int textWidth(String text, int size, boolean isdouble) {
        int width = 0;
        for (char c : text.toCharArray()) {
            width += c > 0x7F ? size : size / 2;
        }
        return isdouble ? width * 2 : width;
    }

    private static int lineHeight(int size, boolean isdouble) {
        return isdouble ? size * 2 : size;
    }

    private static Integer number(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing more to do with a socket that failed to connect
            }
        }
    }
}
