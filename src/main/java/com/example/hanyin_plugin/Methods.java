/*
 * Bridges uni-app script calls to the static PrinterHelper functions of a CPCL label-printer SDK,
 * one annotated method per SDK function. Each method reads named keys from the JSON options,
 * sometimes maps a number or a string to a PrinterHelper constant, makes one SDK call and, when a
 * callback is given, returns a small JSON object, usually holding state (the raw result) and msg
 * (a Chinese text). Most methods turn the int result into text through isSucceed, where only a
 * positive value counts as normal. The connection, status and end-status calls use their own code
 * tables instead. The result text goes into the static field msg, which all instances share. The
 * class keeps no page or connection state of its own, so any order of calls the printer needs is
 * left to the script caller.
 */
package com.example.hanyin_plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import cpcl.PrinterHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uni-app module whose public methods marked with UniJSMethod can be called from script. Every
 * method forwards at once to a static PrinterHelper function, so all instances drive the same SDK
 * state.
 */
public class Methods extends UniModule {

    /**
     * Application context taken from NativeActivity's static getter once, when the class is first
     * loaded. Because the field is static, every module instance shares this one reference.
     */
    private static Context context = NativeActivity.getAppContext();
    /**
     * Result object for PortOpenBT, PortClose and IsOpened, which assign this instance field. The
     * other methods declare a local JSONObject of the same name, which shadows this field inside
     * them.
     */
    JSONObject data;
    /**
     * Key under which PortOpenBT looks up the Bluetooth address. It is a public static that is not
     * final, so reassigning it changes the key for every instance at once.
     */
    public static  String MAC = "mac";
    /**
     * Last result text. It is static and shared by all instances, stays null until some method
     * sets it, and is overwritten by most calls before they build their callback object. Several
     * methods, such as papertypeCPCL, GetPrintSN and LanguageEncode, never touch it, and PortClose
     * and IsOpened set it only when a callback is present.
     */
    public static  String msg = null;

    /**
     * 指令返回结果处理
     * @param isOk SDK返回的结果
     * @return 结果描述
     */
    @UniJSMethod(uiThread = true)
    public static String isSucceed(int isOk) {
        // Only a strictly positive SDK return counts as success. For example, 1 gives the normal
        // text, while 0 or -1 gives the abnormal text. Methods that skip their SDK call for an
        // unknown command keep code at 0 and therefore report abnormal.
        if (isOk > 0) {
            return "指令执行正常";
        } else {
            return "指令执行异常";
        }
    }


    /**
     * 打开打印机
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PortOpenBT(JSONObject options, UniJSCallback callback) throws Exception {
        // Looks up the address under the key held in MAC, which is "mac" by default. A missing key
        // yields null, and that null is handed to the SDK unchanged.
        String mac = options.getString(MAC);
        int code = PrinterHelper.PortOpenBT(mac);
        // Here success is 0, not a positive value as in isSucceed. Codes -1, -2 and -3 each get
        // their own failure text, and any other value, for example 1, falls to the unknown-error
        // text. The raw code is still returned as state, so script can branch on the number.
        switch (code){
            case -1:
                msg = "连接异常";
                break;
            case -2:
                msg = "蓝牙地址错误";
                break;
            case -3:
                msg = "打印机与SDK不匹配";
                break;
            case 0:
                msg = "连接成功";
                break;
            default:
                msg = "未知错误";
                break;
        }

        // The SDK call and the msg update run even when no callback is given; only the report back
        // to script is skipped.
        if (callback != null) {
            data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }

    }

    /**
     * 断开打印机连接
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PortClose(UniJSCallback callback) throws Exception {
        // The port is closed whether or not a callback exists, but msg is updated only inside the
        // callback branch. state carries the boolean itself, so script receives true or false
        // rather than a number.
        boolean code = PrinterHelper.PortClose();
        if (callback != null) {
            data = new JSONObject();
            data.put("state", code);
            if (code) {
                msg = "断开成功";
            } else {
                msg = "断开失败";
            }
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void IsOpened(UniJSCallback callback) throws Exception {
        // The SDK's boolean goes back unchanged as state and chooses between the connected and
        // disconnected texts. As in PortClose, msg changes only when a callback is present.
        boolean code = PrinterHelper.IsOpened();
        if (callback != null) {
            data = new JSONObject();
            data.put("state", code);
            if (code) {
                msg = "连接";
            } else {
                msg = "断开";
            }
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *打印区，在横向有偏移的情况下，我们要限制可打印范围，可以使用本指令，可以减少页面大小
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PrintAreaSize(JSONObject options, UniJSCallback callback) throws Exception {
        // Keys are case-sensitive and mixed here: offset is lower case, while Horizontal,
        // Vertical, Height and Qty start with a capital, so script must spell them the same way.
        // All five values are forwarded as strings, and a missing key becomes null, not a default.
        String offset = options.getString("offset");
        String Horizontal = options.getString("Horizontal");
        String Vertical = options.getString("Vertical");
        String Height = options.getString("Height");
        String Qty = options.getString("Qty");
        int code = PrinterHelper.printAreaSize(offset,Horizontal,Vertical,Height,Qty);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *用于结束标签输出，指示打印机去打印生成的图片
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Print(UniJSCallback callback) throws Exception {
        // Takes no options, and its int result goes through isSucceed like the other parameterless
        // commands.
        int code = PrinterHelper.Print();

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *CPCL，扩展中文支持文字打印功能；支持设置打印汉字字体；
     *若本条配置命令没有调用或者调用参数不对，打印时采取默认参数。
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Encoding(JSONObject options, UniJSCallback callback) throws Exception {
        // The type string is forwarded as is. Unlike Align or Barcode, no mapping to a
        // PrinterHelper constant happens here.
        String type = options.getString("type");

        int code = PrinterHelper.Encoding(type);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *使用此命令打印机将立刻获得控制权，将不会响应打印代码，直到打印结束。
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Form(UniJSCallback callback) throws Exception {
        // Same report shape as Print: state is the SDK's int and msg comes from isSucceed.
        int code = PrinterHelper.Form();

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *在格式开始区与格式结束区之间插入一条注释，注释不会打印在标签上
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Note(JSONObject options, UniJSCallback callback) throws Exception {
        // A missing note key sends null to the SDK; no empty-string default is substituted.
        String note = options.getString("note");
        int code = PrinterHelper.Note(note);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void Abort(UniJSCallback callback) throws Exception {
        // Parameterless like Print and Form; the result is judged only by its sign through
        // isSucceed.
        int code = PrinterHelper.Abort();

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *计数器
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Count(JSONObject options, UniJSCallback callback) throws Exception {
        String ml = options.getString("ml");
        // The counter value is read under the key ml and forwarded as a string.
        int code = PrinterHelper.Count(ml);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *设置字体放大（二进制的字体），Width是宽度，Height是高度。
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void SetMag(JSONObject options, UniJSCallback callback) throws Exception {
        // The keys are lower-case width and height, although the local names are capitalised; both
        // go to SetMag as strings in that order.
        String Width = options.getString("width");
        String Height = options.getString("height");
        int code = PrinterHelper.SetMag(Width,Height);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *打印汉字文字
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PrintTextCPCL(JSONObject options, UniJSCallback callback) throws Exception {
        // fastjson's getIntValue returns 0 for a missing key, so command, font, N and width
        // quietly default to 0. With command at 0, an options object without command prints
        // horizontal TEXT.
        int Command = options.getIntValue("command");
        int font = options.getIntValue("font");
        String x = options.getString("x");
        String y = options.getString("y");
        String Data = options.getString("data");
        int N = options.getIntValue("N");
        // getBoolean returns a boxed Boolean that is unboxed into boolean here. A missing Iscenter
        // key therefore throws NullPointerException before any SDK call.
        boolean Iscenter = options.getBoolean("Iscenter");
        int Width = options.getIntValue("width");

        int code = 0;
        // Command 0 selects PrinterHelper.TEXT and command 1 selects TEXT270. Any other value, for
        // example 2, calls nothing, leaves code at 0, and so reports the abnormal text with state
        // 0.
        if (Command == 0){
             code = PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,font,x,y,Data,N,Iscenter,Width);
        }else if (Command == 1){
             code = PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT270,font,x,y,Data,N,Iscenter,Width);
        }
        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *打印汉字,使用codepage指定的代码显示打印
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PrintCodepageTextCPCL(JSONObject options, UniJSCallback callback) throws Exception {
        // Same command rule as PrintTextCPCL, without centring or width. N is forwarded as an int
        // and is 0 when absent.
        int Command = options.getIntValue("command");
        int font = options.getIntValue("font");
        String x = options.getString("x");
        String y = options.getString("y");
        String Data = options.getString("data");
        int N = options.getIntValue("N");

        int code = 0;
        if (Command == 0){
            code = PrinterHelper.PrintCodepageTextCPCL(PrinterHelper.TEXT,font,x,y,Data,N);
        }else if (Command == 1){
            code = PrinterHelper.PrintCodepageTextCPCL(PrinterHelper.TEXT270,font,x,y,Data,N);
        }
        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *文字打印，可用来打印普通文本内容。
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Text(JSONObject options, UniJSCallback callback) throws Exception {

        // Here command is an angle, not a 0/1 switch. font and size stay strings and are passed to
        // the SDK before x and y.
        int Command = options.getIntValue("command");
        String font = options.getString("font");
        String x = options.getString("x");
        String y = options.getString("y");
        String Data = options.getString("data");
        String size = options.getString("size");

        int code = 0;

        // The values 0, 90, 180 and 270 each pick the TEXT constant for that rotation.
        switch (Command){
            case 0:
                code = PrinterHelper.Text(PrinterHelper.TEXT,font,size,x,y,Data);
                break;
            case 90:
                code = PrinterHelper.Text(PrinterHelper.TEXT90,font,size,x,y,Data);
                break;
            case 180:
                code = PrinterHelper.Text(PrinterHelper.TEXT180,font,size,x,y,Data);
                break;
            case 270:
                code = PrinterHelper.Text(PrinterHelper.TEXT270,font,size,x,y,Data);
                break;
            // Any other angle, for example 45, and a missing command (0 through getIntValue) both
            // fall back to unrotated TEXT. Because of this default, this method always reaches the
            // SDK.
            default:
                code = PrinterHelper.Text(PrinterHelper.TEXT,font,size,x,y,Data);
        }
        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *设置对齐方式
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Align(JSONObject options, UniJSCallback callback) throws Exception {
        // align must be present, because a switch on a null String throws NullPointerException
        // before the SDK is called.
        String Align = options.getString("align");

        String PrinterAlign;

        // Only the exact lower-case strings center and right are recognised. Anything else,
        // including "Center" or an empty string, maps to LEFT.
        switch (Align) {
            case "center":
                PrinterAlign = PrinterHelper.CENTER;
                break;
            case "right":
                PrinterAlign = PrinterHelper.RIGHT;
                break;
            default:
                PrinterAlign = PrinterHelper.LEFT;
        }

        int code = PrinterHelper.Align(PrinterAlign);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *打印条形码（一维码）
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Barcode(JSONObject options, UniJSCallback callback) throws Exception {

        int Command = options.getIntValue("command");
        String Width = options.getString("width");
        String Ratio = options.getString("ratio");
        String Height = options.getString("height");
        // undertext stays a boxed Boolean, so a missing key passes null to the SDK rather than
        // false.
        Boolean Undertext = options.getBoolean("undertext");
        String Number = options.getString("number");
        String X = options.getString("x");
        String Y = options.getString("y");
        String Size = options.getString("size");
        String Offset = options.getString("offset");
        String Data = options.getString("data");
        String direction = null;
        String Type_Bar = null;
        String Type = options.getString("type");

        // Command 0 gives horizontal BARCODE and command 1 gives VBARCODE. Any other value leaves
        // direction null, and that null is still passed to the SDK.
        if (Command == 0){
            direction = PrinterHelper.BARCODE;
        } else if (Command == 1){
            direction = PrinterHelper.VBARCODE;
        }

        // type must be present, because switching on null throws. Each known name maps
        // case-sensitively to the PrinterHelper constant with the same name, so "CODE128" or
        // "Code39" is not matched.
        switch (Type){
            case "UPCA":
                Type_Bar = PrinterHelper.UPCA;
                break;
            case "UPCA2":
                Type_Bar = PrinterHelper.UPCA2;
                break;
            case "UPCA5":
                Type_Bar = PrinterHelper.UPCA5;
                break;
            case "UPCE":
                Type_Bar = PrinterHelper.UPCE;
                break;
            case "UPCE2":
                Type_Bar = PrinterHelper.UPCE2;
                break;
            case "UPCE5":
                Type_Bar = PrinterHelper.UPCE5;
                break;
            case "EAN13":
                Type_Bar = PrinterHelper.EAN13;
                break;
            case "EAN132":
                Type_Bar = PrinterHelper.EAN132;
                break;
            case "EAN135":
                Type_Bar = PrinterHelper.EAN135;
                break;
            case "EAN8":
                Type_Bar = PrinterHelper.EAN8;
                break;
            case "EAN82":
                Type_Bar = PrinterHelper.EAN82;
                break;
            case "EAN85":
                Type_Bar = PrinterHelper.EAN85;
                break;
            case "code39":
                Type_Bar = PrinterHelper.code39;
                break;
            case "code39C":
                Type_Bar = PrinterHelper.code39C;
                break;
            case "F39":
                Type_Bar = PrinterHelper.F39;
                break;
            case "F39C":
                Type_Bar = PrinterHelper.F39C;
                break;
            case "code93":
                Type_Bar = PrinterHelper.code93;
                break;
            case "I2OF5":
                Type_Bar = PrinterHelper.I2OF5;
                break;
            case "I2OF5C":
                Type_Bar = PrinterHelper.I2OF5C;
                break;
            case "I2OF5G":
                Type_Bar = PrinterHelper.I2OF5G;
                break;
            case "code128":
                Type_Bar = PrinterHelper.code128;
                break;
            case "UCCEAN128":
                Type_Bar = PrinterHelper.UCCEAN128;
                break;
            case "CODABAR":
                Type_Bar = PrinterHelper.CODABAR;
                break;
            case "CODABAR16":
                Type_Bar = PrinterHelper.CODABAR16;
                break;
            case "MSI":
                Type_Bar = PrinterHelper.MSI;
                break;
            case "MSI10":
                Type_Bar = PrinterHelper.MSI10;
                break;
            case "MSI1010":
                Type_Bar = PrinterHelper.MSI1010;
                break;
            case "MSI1110":
                Type_Bar = PrinterHelper.MSI1110;
                break;
            case "POSTNET":
                Type_Bar = PrinterHelper.POSTNET;
                break;
            case "FIM":
                Type_Bar = PrinterHelper.FIM;
                break;
            // Any unrecognised symbology name falls back to code128, so the call still goes out.
            default:
                Type_Bar = PrinterHelper.code128;
        }

        // The argument order differs from the order the keys were read: direction and type, then
        // width, ratio and height, then x and y, then the under-text flag, and finally number,
        // size, offset and data.
        int code = PrinterHelper.Barcode(direction,Type_Bar,Width,Ratio,Height,X,Y,Undertext,Number,Size,Offset,Data);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *SDK函数，打印二维码
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PrintQR(JSONObject options, UniJSCallback callback) throws Exception {

        // m and u are forwarded as strings. The direction rule matches Barcode, except that an
        // unknown command skips the SDK call entirely and reports code 0 as abnormal.
        int Command = options.getIntValue("command");
        String M = options.getString("m");
        String U = options.getString("u");
        String X = options.getString("x");
        String Y = options.getString("y");
        String Data = options.getString("data");

        int code = 0;
        if (Command == 0){
            code = PrinterHelper.PrintQR(PrinterHelper.BARCODE,X,Y,M,U,Data);
        } else if (Command == 1){
            code = PrinterHelper.PrintQR(PrinterHelper.VBARCODE,X,Y,M,U,Data);
        }
        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *SDK函数，打印PDF417条码
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PrintPDF417(JSONObject options, UniJSCallback callback) throws Exception {
        // Same 0/1 command rule as PrintQR; any other value skips the call and reports abnormal.
        int Command = options.getIntValue("command");
        String XD = options.getString("xd");
        String YD = options.getString("yd");
        String X = options.getString("x");
        String Y = options.getString("y");
        String C = options.getString("c");
        String S = options.getString("s");
        String Data = options.getString("data");
        int code = 0;

        if (Command == 0){
            // x and y come before xd and yd in the SDK call, even though xd and yd are read first.
            // The c and s values follow, then the data.
            code = PrinterHelper.PrintPDF417(PrinterHelper.BARCODE,X,Y,XD,YD,C,S,Data);
        } else if (Command == 1){
            code = PrinterHelper.PrintPDF417(PrinterHelper.VBARCODE,X,Y,XD,YD,C,S,Data);
        }
        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *
     * 绘制矩形框
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Box(JSONObject options, UniJSCallback callback) throws Exception {
        // Two corner points and a width, all as strings. This method checks neither their order
        // nor their range.
        String X0 = options.getString("x0");
        String Y0 = options.getString("y0");
        String X1 = options.getString("x1");
        String Y1 = options.getString("y1");
        String Width = options.getString("width");

        int code = PrinterHelper.Box(X0,Y0,X1,Y1,Width);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *此条命令将用来绘制横线功能, 或者用来绘制图片的黑色部分，生成二值化图片
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Line(JSONObject options, UniJSCallback callback) throws Exception {
        // Uses the same five keys as Box and InverseLine, so one options object can be reused
        // across the three drawing calls.
        String X0 = options.getString("x0");
        String Y0 = options.getString("y0");
        String X1 = options.getString("x1");
        String Y1 = options.getString("y1");
        String Width = options.getString("width");

        int code = PrinterHelper.Line(X0,Y0,X1,Y1,Width);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *反转字体
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void InverseLine(JSONObject options, UniJSCallback callback) throws Exception {
        // Same key set and string forwarding as Line; only the SDK function differs.
        String X0 = options.getString("x0");
        String Y0 = options.getString("y0");
        String X1 = options.getString("x1");
        String Y1 = options.getString("y1");
        String Width = options.getString("width");

        int code = PrinterHelper.InverseLine(X0,Y0,X1,Y1,Width);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *转换图片
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Expanded(JSONObject options, UniJSCallback callback) throws Exception {
        String X = options.getString("x");
        String Y = options.getString("y");
        String Url = options.getString("img");
        // type and light default to 0 when absent.
        int Type = options.getIntValue("type");
        int Light = options.getIntValue("light");

        // img must be a data URI of the form data:image/png;base64,<payload>. The text is split on
        // commas and element 1, the part after the first comma, is Base64-decoded. A string with
        // no comma throws ArrayIndexOutOfBoundsException, and a missing img throws
        // NullPointerException.
        byte[] imageByte = Base64.decode(Url.split(",")[1], Base64.DEFAULT);
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, and
        // that null goes straight to the SDK.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);


        int code = PrinterHelper.Expanded(X,Y,bitmap,Type,Light);
        msg = isSucceed(code);
        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            data.put("bitmap", bitmap);
            callback.invoke(data);
        }
    }

    /**
     *转换图片URL
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void ExpandedUrl(JSONObject options, UniJSCallback callback) throws Exception {
        String X = options.getString("x");
        String Y = options.getString("y");
        String Url = options.getString("img");


        // This overload receives the img string unchanged, with no Base64 splitting. type and
        // light are not read for this path.
        int code = PrinterHelper.Expanded(X,Y,Url);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *设置对比度
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Contrast(JSONObject options, UniJSCallback callback) throws Exception {
        // The contrast level is forwarded as a string, without parsing or range checks.
        String Contrast = options.getString("contrast");

        int code = PrinterHelper.Contrast(Contrast);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *速度
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Speed(JSONObject options, UniJSCallback callback) throws Exception {
        String Speed = options.getString("speed");
        // The speed string goes to the SDK as is.
        int code = PrinterHelper.Speed(Speed);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 用于打印纵向偏移的设置，向上为负数即抬高打印纸，向下为正数
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void SetSp(JSONObject options, UniJSCallback callback) throws Exception {
        // setsp is read as a string, so a negative offset such as "-10" travels as text. No
        // parsing happens here.
        String Setsp = options.getString("setsp");

        int code = PrinterHelper.SetSp(Setsp);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *打印纸张向前走纸
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Prefeed(JSONObject options, UniJSCallback callback) throws Exception {
        String Prefeed = options.getString("prefeed");
        // Only the prefeed key is read; Postfeed uses its own postfeed key, so the two amounts are
        // set independently.
        int code = PrinterHelper.Prefeed(Prefeed);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *打印纸张向后走纸
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Postfeed(JSONObject options, UniJSCallback callback) throws Exception {
        String Postfeed = options.getString("postfeed");
        // Mirrors Prefeed with the postfeed key.
        int code = PrinterHelper.Postfeed(Postfeed);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *蜂鸣声控制
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Beep(JSONObject options, UniJSCallback callback) throws Exception {
        String Beep = options.getString("beep");
        // The beep value is forwarded as a string, and the result is judged through isSucceed.
        int code = PrinterHelper.Beep(Beep);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *字体下划线
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Underline(JSONObject options, UniJSCallback callback) throws Exception {
        // ul is unboxed to boolean, so a missing key throws NullPointerException.
        boolean UL = options.getBoolean("ul");
        int code = PrinterHelper.Underline(UL);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *等待
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Wait(JSONObject options, UniJSCallback callback) throws Exception {
        String Wait = options.getString("wait");
        // The wait value is a string, and no delay happens in this method itself; it is only
        // passed to the SDK.
        int code = PrinterHelper.Wait(Wait);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *设置打印宽度跟 Setlp 类似，可以用PAGE-WIDTH指定打印宽度，以便页首和页脚的行居中对齐。
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PageWidth(JSONObject options, UniJSCallback callback) throws Exception {
        String Pw = options.getString("pw");
        // pw is forwarded as a string.
        int code = PrinterHelper.PageWidth(Pw);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     *文本字体行间距
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Setlf(JSONObject options, UniJSCallback callback) throws Exception {
        String Setlf = options.getString("setlf");
        // The line-spacing value comes from key setlf and is passed as a string.
        int code = PrinterHelper.Setlf(Setlf);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 除条形码和二维码之外的所有TEXT 的某些特性
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Setlp(JSONObject options, UniJSCallback callback) throws Exception {
        String Font = options.getString("font");
        String Size = options.getString("size");
        String Spacing = options.getString("spacing");
        // font, size and spacing go to the SDK as strings, in that order.
        int code = PrinterHelper.Setlp(Font,Size,Spacing);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 设置打印文字粗体，当bold=0,时文字打印为非粗体，当bold=! 0时，文字打印为粗体
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void SetBold(JSONObject options, UniJSCallback callback) throws Exception {
        String Bold = options.getString("bold");
        // bold is forwarded as a string and is not compared with 0 here; the SDK interprets it.
        int code = PrinterHelper.SetBold(Bold);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 获取打印机的打印状态
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Getstatus(UniJSCallback callback) throws Exception {
        int code = PrinterHelper.getstatus();
        // Status codes differ from isSucceed: 0 is ready, 1 printing, 2 out of paper and 6 cover
        // open. Any other value, for example 3 or -1, gets the generic error text, and the raw
        // code is still sent as state.
        if (code == 0){
            msg = "打印机准备就绪";
        }else if (code == 1){
            msg = "打印机打印中";
        }else if (code == 2){
            msg = "打印机缺纸";
        }else if (code == 6){
            msg = "打印机开盖";
        }else {
            msg = "其他出错";
        }

        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 输出指定文字并自动换行
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void AutLine(JSONObject options, UniJSCallback callback) throws Exception {
        String X = options.getString("x");
        String Y = options.getString("y");
        // size and type are read with getInteger and unboxed into int, so both keys must be
        // present or a NullPointerException is thrown. Isbold and Isdouble stay boxed and are
        // passed on even when null.
        int Size = options.getInteger("size");
        // The key is spelled isbole, and GetAutLineHeight reads the same spelling, so script must
        // send isbole for the bold flag. Both flags stay boxed here.
        Boolean Isbold = options.getBoolean("isbole");
        Boolean Isdouble = options.getBoolean("isdouble");
        String Str = options.getString("str");
        int type = options.getInteger("type");
        int code = 0;
        // type 1 reads width as an int and calls AutLine; type 2 reads width as a string and calls
        // AutLine2. Any other type calls neither and reports code 0 as abnormal.
        if (type == 1){
            // getInteger is unboxed here too, so type 1 also needs a width key present.
            int Width = options.getInteger("width");
             code = PrinterHelper.AutLine(X,Y,Width,Size,Isbold,Isdouble,Str);
        }else if (type == 2){
            String Width = options.getString("width");
             code = PrinterHelper.AutLine2(X,Y,Width,Size,Isbold,Isdouble,Str);
        }

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 文本居中打印
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void AutCenter(JSONObject options, UniJSCallback callback) throws Exception {
        int Command = options.getIntValue("command");
        String Y = options.getString("y");
        String X = options.getString("x");
        // Missing width or size become 0. The command handling is the same as in PrintTextCPCL.
        int Width = options.getIntValue("width");
        int Size = options.getIntValue("size");
        // str is the text to centre, forwarded as is, and may be null when absent.
        String Str = options.getString("str");

        int code = 0;
        if (Command == 0){
             code = PrinterHelper.AutCenter(PrinterHelper.TEXT,X,Y,Width,Size,Str);
        }else if (Command == 1){
             code = PrinterHelper.AutCenter(PrinterHelper.TEXT270,X,Y,Width,Size,Str);
        }

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 设置打印机纸张类型
     * @param options JSON参数
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void papertypeCPCL(JSONObject options, UniJSCallback callback) throws Exception {
        // page defaults to 0 when absent.
        int Page = options.getIntValue("page");

        // The SDK call is used only as a statement, so no status is reported. The callback just
        // echoes the page number: page 2, for example, gives the paper-type text followed by 2,
        // with no state key.
        PrinterHelper.papertype_CPCL(Page);

        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("msg", "设置打印机纸张类型"+ Page);
            callback.invoke(data);
        }
    }

    /**
     * 结束标签输出
     * @param callback uni-app回调函数
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PoPrint(UniJSCallback callback) throws Exception {
        int code = PrinterHelper.PoPrint();

        // The code goes through isSucceed, but only msg is put into the callback object, so script
        // cannot see the raw code for this call.
        msg = isSucceed(code);
        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 设置打印完成时状态开关
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void openEndStatic(JSONObject options, UniJSCallback callback) throws Exception {
        // isopen is unboxed to boolean, so a missing key throws NullPointerException. The callback
        // carries fixed text and no state.
        boolean isopen = options.getBoolean("isopen");

        PrinterHelper.openEndStatic(isopen);

        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("msg", "设置打印完成时状态开关");
            callback.invoke(data);
        }
    }

    /**
     * 获取打印完成状态
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void getEndStatus(JSONObject options, UniJSCallback callback) throws Exception {
        // time defaults to 0 when absent and is passed straight to getEndStatus.
        int time = options.getIntValue("time");

        int code = PrinterHelper.getEndStatus(time);
        // Codes: -1 timeout, 0 printed, 1 failed for lack of paper, 2 failed because the cover is
        // open. Any other value gets the generic error text.
        switch (code){
            case -1:
                msg = "获取状态超时";
                break;
            case 0:
                msg = "打印成功";
                break;
            case 1:
                msg = "打印失败(缺纸)";
                break;
            case 2:
                msg = "打印失败(开盖)";
                break;
            default:
                msg = "获取错误";
                break;
        }
        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 反馈剥离收废纸
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void ReverseFeed(JSONObject options, UniJSCallback callback) throws Exception {
        // feed is an int and is 0 when missing.
        int feed = options.getIntValue("feed");

        int code = PrinterHelper.ReverseFeed(feed);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 打印页背景
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void PrintBackground(JSONObject options, UniJSCallback callback) throws Exception {

        // Unlike most drawing calls, the position, size and background values here are ints, each
        // 0 when absent. Only the data stays a string.
        int x = options.getIntValue("x");
        int y = options.getIntValue("y");
        int size = options.getIntValue("size");
        int background = options.getIntValue("background");
        String bgData = options.getString("data");

        int code = PrinterHelper.PrintBackground(x,y,size,background,bgData);

        msg = isSucceed(code);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", msg);
            callback.invoke(data);
        }
    }

    /**
     * 获取打印机序列号
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void GetPrintSN(UniJSCallback callback) throws Exception {

        // The serial-number string itself is sent under state, and no msg is added.
        String code = PrinterHelper.getPrintSN();
        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            callback.invoke(data);
        }
    }

    /**
     * 返回文字高度
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void GetAutLineHeight(JSONObject options, UniJSCallback callback) throws Exception {
        // Reads the same keys as AutLine, including isbole, but unboxes width, size and both
        // flags. A missing one of these four throws NullPointerException. Only textHeight is
        // returned, with no state or msg.
        String Y = options.getString("y");
        String X = options.getString("x");
        int Width = options.getInteger("width");
        int Size = options.getInteger("size");
        boolean Isbold = options.getBoolean("isbole");
        boolean Isdouble = options.getBoolean("isdouble");
        String Str = options.getString("str");

        int textHeight = PrinterHelper.getAutLineHeight(X,Y,Width,Size,Isbold,Isdouble,Str);

        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("textHeight", textHeight);
            callback.invoke(data);
        }
    }

    /**
     * 国家码
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void Country(JSONObject options, UniJSCallback callback) throws Exception {

        String codepage = options.getString("codepage");

        // The SDK code goes back as state with fixed text; it is not judged through isSucceed.
        int code = PrinterHelper.Country(codepage);

        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("state", code);
            data.put("msg", "设置打印机编码");
            callback.invoke(data);
        }
    }

    /**
     * SDK编码
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void LanguageEncode(JSONObject options, UniJSCallback callback) throws Exception {

        String LanguageEncode = options.getString("LanguageEncode");

        // Assigns PrinterHelper's public static LanguageEncode field directly, so the value is
        // held by the SDK class rather than by this module instance. A missing key stores null.
        PrinterHelper.LanguageEncode = LanguageEncode;

        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("msg", "设置SDK编码");
            callback.invoke(data);
        }
    }

    /**
     * 发数据
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void WriteData(JSONObject options, UniJSCallback callback) throws Exception {

        // The bytes come from getBytes on bData. state carries the SDK's return and msg is fixed
        // text.
        byte[] bData = options.getBytes("bData");
        int code = PrinterHelper.WriteData(bData);

        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("msg", "发数据函数");
            data.put("state", code);
            callback.invoke(data);
        }
    }

    /**
     * 读数据
     * @param options
     * @param callback
     * @throws Exception
     */
    @UniJSMethod(uiThread = true)
    public void ReadData(JSONObject options, UniJSCallback callback) throws Exception {

        // second is 0 when absent.
        int second = options.getIntValue("second");

        // The returned byte array is placed under data as is, beside a fixed msg.
        byte[] readData = PrinterHelper.ReadData(second);

        // 然后回调 code 到uni-app
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("msg", "发数据函数");
            data.put("data", readData);
            callback.invoke(data);
        }
    }


    /**
     * Empty. The connection opened by PortOpenBT is not closed here; in this class only PortClose
     * does that.
     */
    @UniJSMethod(uiThread = true)
    public void destroy() {

    }

}
