/*
 * Drives Methods call by call, as the host would, and checks both the JSON reply and the exact
 * CPCL text that reached the printer. Before each test, a Robolectric RFCOMM socket for MAC is
 * created and its output is piped into a 1 MiB buffer. The callback keeps only the latest reply,
 * so every assertion must follow the call it checks. Bytes the printer answers with are queued on
 * the socket's input before the call that reads them. After each test the port is closed. The
 * first group of tests covers one job each; the second covers codes, fallbacks and failures.
 */
package com.example.hanyin_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls Methods as the uni-app host does, with Robolectric's Bluetooth socket as the printer. */
@RunWith(RobolectricTestRunner.class)
public class MethodsTest {

    /**
     * OK is the msg expected for a positive result code and FAILED for a code of zero or less, as
     * onlyPositiveCodesAreSuccess shows.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private static final String OK = "指令执行正常";
    private static final String FAILED = "指令执行异常";

    private final Methods plugin = new Methods();
    /**
     * The cast means a reply that is not a JSONObject fails the test with ClassCastException.
     */
    private final UniJSCallback callback = data -> reply = (JSONObject) data;
    private JSONObject reply;
    private BluetoothSocket socket;
    private PipedInputStream printer;

    @Before
    public void givePrinterALargePipe() throws IOException {
        // The tests expect PortOpenBT with the same MAC to reach this socket, and
        // connectsToAGoodAddress checks that it ends up connected.
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The pipe is large because writes into a full pipe block, and the test thread reads only
        // after each call returns.
        printer = new PipedInputStream(1 << 20);
        shadowOf(socket).setOutputStream(new PipedOutputStream(printer));
    }

    @After
    public void disconnect() throws Exception {
        // A null callback is passed because the reply to this close is not checked. Closing keeps
        // an open port from carrying over to the next test.
        plugin.PortClose(null);
    }

    private static JSONObject options(String json) {
        return JSON.parseObject(json);
    }

    private void connect() throws Exception {
        plugin.PortOpenBT(options("{mac:'" + MAC + "'}"), callback);
        // State 0 is the success reply of PortOpenBT.
        assertEquals(0, reply.getIntValue("state"));
    }

    /** What reached the printer since the last look. */
    private String printed() throws IOException {
        // Reading everything available empties the pipe, so each look shows only what the calls
        // since the last look sent.
        byte[] bytes = new byte[printer.available()];
        printer.read(bytes, 0, bytes.length);
        return new String(bytes, Charset.forName("GB18030"));
    }

    private void printerSends(byte... bytes) throws IOException {
        // The queued bytes come back from the socket's input stream, so they must be queued before
        // the call that reads them.
        shadowOf(socket).getInputStreamFeeder().write(bytes);
    }

    private void assertReply(int state, String msg) {
        assertEquals(state, reply.getIntValue("state"));
        assertEquals(msg, reply.getString("msg"));
    }

    private void assertSent(String cpcl) throws IOException {
        // The expected state is the byte count of the command in GB18030. "FORM\r\n" gives 6, and
        // each of 汉 and 印 counts 2.
        assertReply(cpcl.getBytes(Charset.forName("GB18030")).length, OK);
        assertEquals(cpcl, printed());
    }

    private static String png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG at quality 100 is lossless, so the black and white pixels decode exactly. The Base64
        // text has no data-URL prefix; callers add one where needed.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ---- one test a job ----

    @Test
    public void connectsToAGoodAddress() throws Exception {
        plugin.PortOpenBT(options("{mac:'" + MAC + "'}"), callback);
        assertReply(0, "连接成功");
        assertTrue(socket.isConnected());
    }

    @Test
    public void reportsAndClosesTheConnection() throws Exception {
        // Checks the full cycle in order: connected, closed, reported closed, and a second close
        // reported as failed with state false.
        connect();
        plugin.IsOpened(callback);
        assertEquals(JSON.parseObject("{state:true,msg:'连接'}"), reply);
        plugin.PortClose(callback);
        assertEquals(JSON.parseObject("{state:true,msg:'断开成功'}"), reply);
        plugin.IsOpened(callback);
        assertEquals(JSON.parseObject("{state:false,msg:'断开'}"), reply);
        plugin.PortClose(callback);
        assertEquals(JSON.parseObject("{state:false,msg:'断开失败'}"), reply);
    }

    @Test
    public void laysOutAndPrintsALabelPage() throws Exception {
        connect();
        // The fields go into the "!" line in the order offset, horizontal, vertical, height, qty.
        plugin.PrintAreaSize(options("{offset:'0',Horizontal:'200',Vertical:'200',Height:'400',Qty:'1'}"), callback);
        assertSent("! 0 200 200 400 1\r\n");
        plugin.Form(callback);
        assertSent("FORM\r\n");
        plugin.Note(options("{note:'first'}"), callback);
        assertSent("; first\r\n");
        plugin.Count(options("{ml:'1'}"), callback);
        assertSent("COUNT 1\r\n");
        plugin.Print(callback);
        assertSent("PRINT\r\n");
        plugin.Abort(callback);
        assertSent("ABORT\r\n");
        // PoPrint's reply carries msg only and no state, so the whole object is compared.
        plugin.PoPrint(callback);
        assertEquals(JSON.parseObject("{msg:'" + OK + "'}"), reply);
        assertEquals("POPRINT\r\n", printed());
    }

    @Test
    public void printsText() throws Exception {
        connect();
        // command 90 picks TEXT90. In PrintTextCPCL, command 1 picks TEXT270, and centring "AB" at
        // font 24 in width 100 gives x = 10 + (100 − 2 × 12) / 2 = 48. PrintCodepageTextCPCL puts
        // N in the size position.
        plugin.Text(options("{command:90,font:'24',size:'0',x:'10',y:'20',data:'汉印'}"), callback);
        assertSent("TEXT90 24 0 10 20 汉印\r\n");
        plugin.PrintTextCPCL(options("{command:1,font:24,x:'10',y:'20',data:'AB',N:0,Iscenter:true,width:100}"), callback);
        assertSent("TEXT270 24 0 48 20 AB\r\n");
        plugin.PrintCodepageTextCPCL(options("{command:0,font:55,x:'1',y:'2',data:'abc',N:1}"), callback);
        assertSent("TEXT 55 1 1 2 abc\r\n");
        plugin.Align(options("{align:'center'}"), callback);
        assertSent("CENTER\r\n");
        plugin.Align(options("{align:'right'}"), callback);
        assertSent("RIGHT\r\n");
        plugin.SetMag(options("{width:'2',height:'3'}"), callback);
        assertSent("SETMAG 2 3\r\n");
        plugin.Setlp(options("{font:'5',size:'1',spacing:'40'}"), callback);
        assertSent("SETLP 5 1 40\r\n");
        plugin.SetBold(options("{bold:'1'}"), callback);
        assertSent("SETBOLD 1\r\n");
        plugin.Underline(options("{ul:true}"), callback);
        assertSent("UNDERLINE ON\r\n");
        plugin.Setlf(options("{setlf:'30'}"), callback);
        assertSent("SETLF 30\r\n");
        plugin.PageWidth(options("{pw:'576'}"), callback);
        assertSent("PAGE-WIDTH 576\r\n");
    }

    @Test
    public void wrapsAndCentresText() throws Exception {
        connect();
        // 汉印 fills the 48-dot width, so AB moves to y = 10 + 24 = 34. Bold adds SETBOLD 1 and
        // SETBOLD 0 around the lines. In the second call the width is a string and isdouble
        // doubles widths: ABCD is 4 × 12 × 2 = 96, which fits one line.
        plugin.AutLine(options("{x:'0',y:'10',size:24,isbole:true,str:'汉印AB',type:1,width:48}"), callback);
        assertSent("SETBOLD 1\r\nTEXT 24 0 0 10 汉印\r\nTEXT 24 0 0 34 AB\r\nSETBOLD 0\r\n");
        plugin.AutLine(options("{x:'0',y:'0',size:24,isdouble:true,str:'ABCD',type:2,width:'96'}"), callback);
        assertSent("SETMAG 2 2\r\nTEXT 24 0 0 0 ABCD\r\nSETMAG 0 0\r\n");
        // 汉印 is 48 dots wide inside 200, so x = 10 + (200 − 48) / 2 = 86.
        plugin.AutCenter(options("{command:0,x:'10',y:'5',width:200,size:24,str:'汉印'}"), callback);
        assertSent("TEXT 24 0 86 5 汉印\r\n");
        // Two lines of 24 dots give 48. Measuring sends nothing to the printer.
        plugin.GetAutLineHeight(options("{x:'0',y:'0',width:48,size:24,isbole:false,isdouble:false,str:'汉印AB'}"),
                callback);
        assertEquals(JSON.parseObject("{textHeight:48}"), reply);
        assertEquals("", printed());
    }

    @Test
    public void printsBarcodes() throws Exception {
        connect();
        // undertext wraps the code in a BARCODE-TEXT line built from number, size and offset, and
        // a BARCODE-TEXT OFF line. command 1 gives the vertical VBARCODE.
        plugin.Barcode(options("{command:1,type:'UPCA',width:'1',ratio:'1',height:'50',x:'0',y:'0',undertext:true,"
                + "number:'7',size:'0',offset:'5',data:'123456789012'}"), callback);
        assertSent("BARCODE-TEXT 7 0 5\r\nVBARCODE UPCA 1 1 50 0 0 123456789012\r\nBARCODE-TEXT OFF\r\n");
        // The QR data goes on its own line, prefixed with MA,. In the next call, command 1 makes
        // the PDF417 code vertical.
        plugin.PrintQR(options("{command:0,m:'2',u:'6',x:'10',y:'20',data:'hello'}"), callback);
        assertSent("BARCODE QR 10 20 M 2 U 6\r\nMA,hello\r\nENDQR\r\n");
        plugin.PrintPDF417(options("{command:1,xd:'2',yd:'6',x:'10',y:'20',c:'3',s:'2',data:'pdf'}"), callback);
        assertSent("VBARCODE PDF-417 10 20 XD 2 YD 6 C 3 S 2\r\npdf\r\nENDPDF\r\n");
    }

    @Test
    public void drawsLinesAndBoxes() throws Exception {
        connect();
        plugin.Box(options("{x0:'0',y0:'0',x1:'100',y1:'50',width:'2'}"), callback);
        assertSent("BOX 0 0 100 50 2\r\n");
        plugin.Line(options("{x0:'0',y0:'60',x1:'100',y1:'60',width:'1'}"), callback);
        assertSent("LINE 0 60 100 60 1\r\n");
        plugin.InverseLine(options("{x0:'0',y0:'0',x1:'100',y1:'0',width:'30'}"), callback);
        assertSent("INVERSE-LINE 0 0 100 0 30\r\n");
        // Takes numbers rather than strings and sends two lines, BACKGROUND then BACKTEXT.
        plugin.PrintBackground(options("{x:5,y:6,size:24,background:100,data:'bg'}"), callback);
        assertSent("BACKGROUND 100\r\nBACKTEXT 24 0 5 6 bg\r\n");
    }

    @Test
    public void printsImagesFromADataUrlAndAFile() throws Exception {
        connect();
        // A 10 × 2 image needs (10 + 7) / 8 = 2 bytes a row. Pixel (0,0) sets bit 0x80 of byte 0,
        // and pixel (9,1) sets bit 0x40 of row 1's second byte, giving 80 00 00 40.
        Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(9, 1, Color.BLACK);
        plugin.Expanded(options("{x:'10',y:'20',img:'data:image/png;base64," + png(image) + "'}"), callback);
        assertSent("EXPANDED-GRAPHICS 2 2 10 20 80000040\r\n");
        // The reply also carries the decoded Bitmap.
        assertEquals(10, ((Bitmap) reply.get("bitmap")).getWidth());

        File file = File.createTempFile("label", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.getDecoder().decode(png(image)));
        }
        // fluentPut avoids quoting the path inside JSON text, where backslashes in a path would
        // need escaping.
        plugin.ExpandedUrl(options("{x:'1',y:'2'}").fluentPut("img", file.getPath()), callback);
        assertSent("EXPANDED-GRAPHICS 2 2 1 2 80000040\r\n");
    }

    @Test
    public void setsUpThePrinter() throws Exception {
        connect();
        plugin.Encoding(options("{type:'GB18030'}"), callback);
        assertSent("ENCODING GB18030\r\n");
        plugin.Country(options("{codepage:'CHINA'}"), callback);
        // State 15 is the byte length of "COUNTRY CHINA\r\n", but msg is a settings message rather
        // than OK.
        assertEquals(JSON.parseObject("{state:15,msg:'设置打印机编码'}"), reply);
        assertEquals("COUNTRY CHINA\r\n", printed());
        plugin.LanguageEncode(options("{LanguageEncode:'UTF-8'}"), callback);
        assertEquals(JSON.parseObject("{msg:'设置SDK编码'}"), reply);
        // Under UTF-8, 汉 takes 3 bytes, so the state is 2 + 3 + 2 = 7. The pipe decodes as
        // GB18030, so the expected text is the UTF-8 bytes read back as GB18030.
        plugin.Note(options("{note:'汉'}"), callback);
        byte[] utf8 = "; 汉\r\n".getBytes(Charset.forName("UTF-8"));
        assertReply(utf8.length, OK);
        assertEquals(new String(utf8, Charset.forName("GB18030")), printed());
        // Switching back to GB18030 keeps the byte counts checked by the assertSent calls below
        // right.
        plugin.LanguageEncode(options("{LanguageEncode:'GB18030'}"), callback);
        plugin.Contrast(options("{contrast:'1'}"), callback);
        assertSent("CONTRAST 1\r\n");
        plugin.Speed(options("{speed:'3'}"), callback);
        assertSent("SPEED 3\r\n");
        plugin.SetSp(options("{setsp:'-5'}"), callback);
        assertSent("SETSP -5\r\n");
        plugin.Prefeed(options("{prefeed:'8'}"), callback);
        assertSent("PREFEED 8\r\n");
        plugin.Postfeed(options("{postfeed:'9'}"), callback);
        assertSent("POSTFEED 9\r\n");
        plugin.Beep(options("{beep:'2'}"), callback);
        assertSent("BEEP 2\r\n");
        plugin.Wait(options("{wait:'4'}"), callback);
        assertSent("WAIT 4\r\n");
        plugin.ReverseFeed(options("{feed:12}"), callback);
        assertSent("REVERSE-FEED 12\r\n");
        // page 1 selects GAP-SENSE.
        plugin.papertypeCPCL(options("{page:1}"), callback);
        assertEquals(JSON.parseObject("{msg:'设置打印机纸张类型1'}"), reply);
        assertEquals("GAP-SENSE\r\n", printed());
    }

    @Test
    public void readsThePrinterState() throws Exception {
        connect();
        // The status byte is queued first. Getstatus sends ESC h and reports the byte as its
        // state; 2 means out of paper.
        printerSends((byte) 2);
        plugin.Getstatus(callback);
        assertReply(2, "打印机缺纸");
        assertEquals("\u001bh", printed());

        plugin.openEndStatic(options("{isopen:true}"), callback);
        assertEquals(JSON.parseObject("{msg:'设置打印完成时状态开关'}"), reply);
        // Only the CR LF ending of the end-status command is checked.
        assertTrue(printed().endsWith("\r\n"));
        printerSends((byte) 0);
        // time is in seconds, so this waits up to one second for the queued 0, which means printed
        // successfully.
        plugin.getEndStatus(options("{time:1}"), callback);
        assertReply(0, "打印成功");

        // The serial number is read up to the newline and returned in state as a trimmed string.
        printerSends("SN-0042\r\n".getBytes(Charset.forName("GB18030")));
        plugin.GetPrintSN(callback);
        assertEquals(JSON.parseObject("{state:'SN-0042'}"), reply);
        assertFalse(printed().isEmpty());
    }

    @Test
    public void writesAndReadsRawData() throws Exception {
        connect();
        // bData is Base64. The three raw bytes are sent unchanged, and the state is their count.
        plugin.WriteData(options("{bData:'" + Base64.getEncoder().encodeToString(new byte[]{0x1B, 0x40, 0x41}) + "'}"),
                callback);
        assertReply(3, "发数据函数");
        assertEquals("\u001b@A", printed());
        // Sending 300 ms later checks that ReadData waits for data within its 2-second limit
        // instead of returning at once.
        new Thread(() -> { // the printer answers while ReadData waits
            try {
                Thread.sleep(300);
                printerSends((byte) 0x4F, (byte) 0x4B);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        plugin.ReadData(options("{second:2}"), callback);
        assertEquals("OK", new String(reply.getBytes("data"), Charset.forName("GB18030")));
    }

    // ---- the rules that the jobs rest on ----

    @Test
    public void onlyPositiveCodesAreSuccess() {
        assertEquals(OK, Methods.isSucceed(1));
        assertEquals(FAILED, Methods.isSucceed(0));
    }

    @Test
    public void refusesBadAddressesAndFailedConnects() throws Exception {
        // A malformed address gives -2 before any connect is tried.
        plugin.PortOpenBT(options("{mac:'00:11:22'}"), callback);
        assertReply(-2, "蓝牙地址错误");
        // With the socket already closed, connecting fails and the reply is -1.
        socket.close(); // Robolectric's socket refuses to connect once it is closed
        plugin.PortOpenBT(options("{mac:'" + MAC + "'}"), callback);
        assertReply(-1, "连接异常");
    }

    @Test
    public void unknownCommandsAndNamesFallBackOrFail() throws Exception {
        connect();
        // Command 45 falls back to plain TEXT, and "left" gives LEFT. In the Barcode call, type QR
        // falls back to code 128.
        plugin.Text(options("{command:45,font:'24',size:'0',x:'1',y:'2',data:'t'}"), callback);
        assertSent("TEXT 24 0 1 2 t\r\n");
        plugin.Align(options("{align:'left'}"), callback);
        assertSent("LEFT\r\n");
        plugin.Barcode(options("{command:0,type:'QR',width:'1',ratio:'1',height:'50',x:'0',y:'0',data:'1'}"), callback);
        assertSent("BARCODE 128 1 1 50 0 0 1\r\n");

        // An unknown command or layout type fails with state 0 or −1 and msg FAILED, and the check
        // at the end shows none of these three calls sent anything.
        plugin.PrintTextCPCL(options("{command:2,font:24,x:'1',y:'2',data:'t',Iscenter:false}"), callback);
        assertReply(0, FAILED);
        plugin.Barcode(options("{command:2,type:'UPCA',width:'1',ratio:'1',height:'50',x:'0',y:'0',data:'1'}"), callback);
        assertReply(-1, FAILED);
        plugin.AutLine(options("{x:'0',y:'0',size:24,str:'t',type:3,width:48}"), callback);
        assertReply(0, FAILED);
        assertEquals("", printed());
    }

    @Test
    public void unknownPrinterRepliesAndSilenceAreReported() throws Exception {
        connect();
        // A status byte with no known meaning is reported as "other error" with the byte as its
        // state. With time 0 and nothing queued, getEndStatus times out with −1.
        printerSends((byte) 3);
        plugin.Getstatus(callback);
        assertReply(3, "其他出错");
        plugin.getEndStatus(options("{time:0}"), callback);
        assertReply(-1, "获取状态超时");
    }

    @Test
    public void badImagesAreRefused() throws Exception {
        connect();
        // An image string without a comma makes Expanded throw, rather than reply with FAILED.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> plugin.Expanded(options("{x:'0',y:'0',img:'no comma here'}"), callback));
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-label.png");
        // A file that does not exist fails with −1 and sends nothing.
        plugin.ExpandedUrl(options("{x:'0',y:'0'}").fluentPut("img", missing.getPath()), callback);
        assertReply(-1, FAILED);
        assertEquals("", printed());
    }

    @Test
    public void commandsFailWithNoPortOpen() throws Exception {
        // Without PortOpenBT there is no port to write to, so any command replies −1 and FAILED.
        plugin.Print(callback);
        assertReply(-1, FAILED);
    }
}
