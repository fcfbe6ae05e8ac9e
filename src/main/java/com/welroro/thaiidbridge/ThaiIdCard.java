/*
 * Reads a Thai national ID card (T=0) through an open CcidReader: selects the card's applet, then
 * reads each field by its offset and length. The card answers a read with 61 xx, and the data is
 * fetched with GET RESPONSE, whose P2 depends on the card's ATR. Text is TIS-620, trimmed and kept
 * as the card holds it. readAll returns the whole 200 body for BridgeCore.read.
 */
package com.welroro.thaiidbridge;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** อ่านข้อมูลบัตรประชาชนไทยด้วย APDU ผ่าน CcidReader */
final class ThaiIdCard {

    private static final byte[] SELECT = {
            0x00, (byte) 0xA4, 0x04, 0x00, 0x08,
            (byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01 };
    private static final Charset TIS620 = Charset.forName("TIS-620");

    // ช่องข้อมูล: ชื่อ, offset, ความยาว
    private static final Object[][] FIELDS = {
            {"cid", 0x0004, 13}, {"name_th", 0x0011, 100}, {"name_en", 0x0075, 100},
            {"birth_date", 0x00D9, 8}, {"gender", 0x00E1, 1}, {"issuer", 0x00F6, 100},
            {"issue_date", 0x0167, 8}, {"expire_date", 0x016F, 8}, {"address", 0x1579, 100} };
    private static final int PHOTO_AT = 0x017B, PHOTO_PART = 0xFF, PHOTO_PARTS = 20;

    /** ATR เป็น hex ตัวใหญ่ไม่มีช่องว่าง */
    final String atr;
    private final CcidReader reader;
    /** P2 ของ GET RESPONSE: 01 for a card whose ATR begins 3B 67, 00 for any other. */
    private final int getResponseP2;

    ThaiIdCard(CcidReader reader, byte[] atr) {
        this.reader = reader;
        StringBuilder sb = new StringBuilder();
        for (byte b : atr) sb.append(String.format("%02X", b));
        this.atr = sb.toString();
        getResponseP2 = atr.length > 1 && atr[0] == 0x3B && atr[1] == 0x67 ? 0x01 : 0x00;
    }

    JSONObject readAll(String readerName, boolean withPhoto) throws IOException, JSONException {
        byte[] sel = reader.transmit(SELECT);
        // 61 xx: the applet is selected and holds an answer that nothing here needs.
        if ((sel[sel.length - 2] & 0xFF) != 0x61) check(sel);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("reader", readerName);
        for (Object[] f : FIELDS) {
            o.put((String) f[0], new String(read((Integer) f[1], (Integer) f[2]), TIS620).trim());
        }
        if (withPhoto) {
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            for (int i = 0; i < PHOTO_PARTS; i++) photo.write(read(PHOTO_AT + i * PHOTO_PART, PHOTO_PART));
            o.put("photo", Base64.encodeToString(photo.toByteArray(), Base64.NO_WRAP));
        }
        return o;
    }

    /** อ่านหนึ่งช่อง: 80 B0 แล้ว GET RESPONSE เมื่อบัตรตอบ 61 xx */
    private byte[] read(int offset, int length) throws IOException {
        byte[] r = reader.transmit(new byte[] {
                (byte) 0x80, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, 0x02, 0x00, (byte) length });
        if ((r[r.length - 2] & 0xFF) == 0x61) {
            r = reader.transmit(new byte[] { 0x00, (byte) 0xC0, 0x00, (byte) getResponseP2, (byte) length });
        }
        return Arrays.copyOf(check(r), r.length - 2);
    }

    /** Only 90 00 ends a command well; any other final status word becomes an IOException. */
    private static byte[] check(byte[] r) throws IOException {
        int sw = ((r[r.length - 2] & 0xFF) << 8) | (r[r.length - 1] & 0xFF);
        if (sw != 0x9000) throw new IOException(String.format("บัตรตอบ SW=%04X", sw));
        return r;
    }
}
