/*
 * Finds attached CCID-class USB card readers, asks for USB permission, and answers status and read
 * requests as a Result that pairs an HTTP-style code with a JSON body. A single shared instance
 * keeps one open CcidReader for the first listed device. It reuses that reader while the same
 * deviceId keeps appearing, and closes it when the device changes, disappears, fails or is
 * detached. status and read are synchronized so only one USB exchange runs at a time. read powers
 * the card on, hands it to ThaiIdCard, and powers it off in a finally block.
 */
package com.welroro.thaiidbridge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** แกนกลาง: หาเครื่องอ่าน CCID, ขอสิทธิ์ USB, อ่านบัตรผ่าน CcidReader/ThaiIdCard และเก็บ log ในแอป */
final class BridgeCore {

    /**
     * setPackage in requestPermission limits this broadcast to this app's own package.
     */
    static final String ACTION_USB_PERMISSION = "com.welroro.thaiidbridge.USB_PERMISSION";

    /**
     * code is 200, 409 or 500 in this class, and body is the JSON envelope sent back to the
     * caller.
     */
    static final class Result {
        final int code;
        final JSONObject body;

        Result(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private static BridgeCore instance;

    /**
     * Builds the instance lazily on the application context, so a passed-in Activity or Service is
     * not held. Synchronized so two concurrent first calls cannot create two instances.
     */
    static synchronized BridgeCore get(Context c) {
        if (instance == null) instance = new BridgeCore(c.getApplicationContext());
        return instance;
    }

    // ---- log ในแอป (เก็บล่าสุด 60 บรรทัด, ใหม่สุดอยู่บน) ----
    private static final ArrayDeque<String> LOG = new ArrayDeque<>();

    /**
     * LOG has its own lock, separate from the instance lock, so log can be called from inside
     * synchronized status/read and from static code. The newest line goes first, and once a 61st
     * line arrives the oldest is removed.
     */
    static void log(String s) {
        String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "  " + s;
        Log.i("ThaiIDBridge", s);
        synchronized (LOG) {
            LOG.addFirst(line);
            while (LOG.size() > 60) LOG.removeLast();
        }
    }

    /**
     * Joins under the same lock so a caller never sees the deque mid-trim; returns an empty string
     * when nothing has been logged.
     */
    static String logText() {
        synchronized (LOG) { return String.join("\n", LOG); }
    }

    private final Context ctx;
    private final UsbManager usb;
    /**
     * The currently open reader, or null; it is only replaced through open, drop or
     * deviceDetached.
     */
    private CcidReader reader;
    private int askedFor = -1; // deviceId ที่ถามสิทธิ์ไปแล้ว (กันเด้งถามซ้ำ)

    private BridgeCore(Context ctx) {
        this.ctx = ctx;
        this.usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns an empty list when the USB service is unavailable; callers treat element 0 as the
     * reader to use.
     */
    List<UsbDevice> devices() {
        List<UsbDevice> out = new ArrayList<>();
        if (usb == null) return out;
        for (UsbDevice d : usb.getDeviceList().values()) {
            if (CcidReader.isCcid(d)) out.add(d);
        }
        return out;
    }

    boolean hasPermission(UsbDevice d) {
        return usb.hasPermission(d);
    }

    void requestPermission(UsbDevice d) {
        // The id is recorded before asking so noPermission will not raise the dialog again for
        // this device. On API 31+ the intent is mutable so the system can add the device and grant
        // extras to the broadcast.
        askedFor = d.getDeviceId();
        Intent i = new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        usb.requestPermission(d, PendingIntent.getBroadcast(ctx, 0, i, flags));
        log("ขอสิทธิ์ใช้ USB: " + CcidReader.nameOf(d));
    }

    /** เครื่องอ่านถูกถอด — ปิดและทิ้ง reader ทันที */
    synchronized void deviceDetached() {
        // Also resets askedFor, so a re-plugged reader triggers a fresh permission prompt. Being
        // synchronized, this waits for an in-progress status or read to finish.
        if (reader != null) {
            log("ถอดเครื่องอ่าน: " + CcidReader.nameOf(reader.device));
            reader.close();
            reader = null;
        }
        askedFor = -1;
    }

    private CcidReader open(UsbDevice d) throws IOException {
        // Repeated status polls on one device open the USB interface once; a different deviceId
        // closes the old reader first.
        if (reader != null && reader.device.getDeviceId() == d.getDeviceId()) return reader;
        if (reader != null) reader.close(); // เจอเครื่องใหม่ → ทิ้งตัวเก่า
        reader = new CcidReader(usb, d);
        log("เชื่อมต่อ " + CcidReader.nameOf(d) + " · " + reader.featuresText());
        return reader;
    }

    /**
     * Forces the next open to start a fresh connection.
     */
    private void drop() {
        if (reader != null) reader.close();
        reader = null;
    }

    private Result noPermission(UsbDevice d, JSONArray names) throws JSONException {
        // A second poll for the same deviceId returns the same 409 body without another dialog.
        if (askedFor != d.getDeviceId()) requestPermission(d); // ถามสิทธิ์ครั้งเดียวต่อเครื่อง
        JSONObject o = new JSONObject();
        o.put("ok", false);
        o.put("readers", names);
        o.put("card_present", false);
        o.put("reader", CcidReader.nameOf(d));
        o.put("error", "no_permission");
        o.put("detail", "ยังไม่ได้อนุญาตให้แอป ThaiID Bridge ใช้เครื่องอ่านบัตร: กด \"อนุญาต\" ที่หน้าต่างบนมือถือ หรือเปิดแอปแล้วกดปุ่มอนุญาต USB");
        return new Result(409, o);
    }

    // ===== สถานะ — ไม่จ่ายไฟบัตร =====

    synchronized Result status() {
        try {
            List<UsbDevice> ds = devices();
            JSONArray names = new JSONArray();
            for (UsbDevice d : ds) names.put(CcidReader.nameOf(d));

            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("readers", names);
            // No readers is still ok:true with status 200 and error no_reader, and any stale
            // reader is dropped.
            if (ds.isEmpty()) {
                drop();
                o.put("card_present", false);
                o.put("reader", JSONObject.NULL);
                o.put("error", "no_reader");
                return new Result(200, o);
            }
            UsbDevice d = ds.get(0);
            if (!hasPermission(d)) return noPermission(d, names);

            boolean card;
            try {
                card = open(d).slotStatus() != CcidReader.ICC_ABSENT;
            } catch (IOException e) {
                // Drops the broken connection before rethrowing, so the outer catch returns 500
                // usb_error and the next poll reconnects.
                drop();
                throw e;
            }
            o.put("card_present", card);
            o.put("reader", CcidReader.nameOf(d));
            o.put("error", card ? JSONObject.NULL : "no_card");
            return new Result(200, o);
        } catch (Exception e) {
            // ห่อทุกข้อผิดพลาดเป็น usb_error
            return error(500, "usb_error", e);
        }
    }

    // ===== อ่านบัตร — อ่านสด ไม่มีแคช =====

    synchronized Result read(boolean withPhoto) {
        // Start time for the elapsed seconds in the success log; for example, 2340 ms prints as
        // 2.3.
        long t0 = System.currentTimeMillis();
        // Stays null until a device is chosen, so early failures report reader as JSON null.
        String name = null;
        try {
            List<UsbDevice> ds = devices();
            if (ds.isEmpty()) return simple(409, "no_reader", null);
            UsbDevice d = ds.get(0);
            name = CcidReader.nameOf(d);

            JSONArray names = new JSONArray();
            for (UsbDevice x : ds) names.put(CcidReader.nameOf(x));
            if (!hasPermission(d)) return noPermission(d, names);

            CcidReader r = open(d);
            // Checks the slot before power-on so an empty reader answers 409 no_card without a
            // power cycle.
            if (r.slotStatus() == CcidReader.ICC_ABSENT) return simple(409, "no_card", name);

            byte[] atr = r.powerOn();
            try {
                ThaiIdCard card = new ThaiIdCard(r, atr);
                JSONObject out = card.readAll(name, withPhoto);
                log(String.format(Locale.US, "อ่านบัตรสำเร็จ%s · %.1f วินาที · ATR %s",
                        withPhoto ? " (มีรูป)" : "", (System.currentTimeMillis() - t0) / 1000.0, card.atr));
                return new Result(200, out);
            } finally {
                // Runs whether readAll succeeds or throws, before the catch blocks below.
                r.powerOff();
            }
        } catch (CcidReader.NoCardException e) {
            return simple(409, "no_card", name);
        } catch (Exception e) {
            drop();
            Result res = error(500, "read_failed", e);
            try {
                res.body.put("reader", name == null ? JSONObject.NULL : name);
            } catch (JSONException ignore) {}
            return res;
        }
    }

    // ===== envelope ของ error =====

    private Result simple(int code, String err, String reader) {
        // Envelope without detail; reader is either the name or JSON null.
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("error", err);
            o.put("reader", reader == null ? JSONObject.NULL : reader);
        } catch (JSONException ignore) {}
        return new Result(code, o);
    }

    private Result error(int code, String err, Exception e) {
        // Falls back to toString when the message is null, so detail is never empty of the
        // exception type.
        String detail = e.getMessage() == null ? e.toString() : e.getMessage();
        log("ผิดพลาด (" + err + "): " + detail);
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("error", err);
            o.put("detail", detail);
        } catch (JSONException ignore) {}
        return new Result(code, o);
    }
}
