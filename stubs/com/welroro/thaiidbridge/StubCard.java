/*
 * Stand-in for a Thai national ID card (a device: there is no card on these machines). Its memory
 * is filled from a card file, UTF-8 properties: the text fields in TIS-620, space-padded at the
 * offsets ThaiIdCard reads, the photo from the JPEG that `photo` names (beside the card file), the
 * ATR from `atr` (hex, 3B 67 by default). After its ATR it works at 372/1 (Fi/Di 11), or in the
 * specific mode (TA2 present) at TA1's rate; it takes no PPS. It answers as a T=0 card: SELECT of the applet, a read
 * (80 B0) with 61 xx, GET RESPONSE with the data and 90 00, and anything else with 6D 00.
 */
package com.welroro.thaiidbridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

final class StubCard {

    private static final byte[] APPLET = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
    private static final String[] TEXT = {"cid", "name_th", "name_en", "birth_date", "gender",
            "issuer", "issue_date", "expire_date", "address"};
    private static final int[] AT = {0x0004, 0x0011, 0x0075, 0x00D9, 0x00E1, 0x00F6, 0x0167, 0x016F, 0x1579};
    private static final int[] LENGTH = {13, 100, 100, 8, 1, 100, 8, 8, 100};
    private static final int PHOTO_AT = 0x017B, PHOTO_LENGTH = 20 * 0xFF;

    final byte[] atr;
    final int rate;   // the Fi/Di it works at
    private final byte[] memory = new byte[0x1579 + 100];
    private byte[] pending;   // what the last read left for GET RESPONSE

    /** The card file's properties, or null when there is no file (an empty slot). */
    static Properties file(File f) throws IOException {
        if (f == null || !f.isFile()) return null;
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    StubCard(File f) throws IOException {
        Properties p = file(f);
        atr = hex(p.getProperty("atr", "3B67000054484149204944"));
        int t0 = atr[1] & 0xFF, td1 = 1 + Integer.bitCount(t0 & 0xF0);
        rate = (t0 & 0x90) == 0x90 && (atr[td1] & 0x10) != 0 ? atr[2] & 0xFF : 0x11;
        Arrays.fill(memory, (byte) ' ');
        for (int i = 0; i < TEXT.length; i++) {
            byte[] b = p.getProperty(TEXT[i], "").getBytes(Charset.forName("TIS-620"));
            System.arraycopy(b, 0, memory, AT[i], Math.min(b.length, LENGTH[i]));
        }
        Arrays.fill(memory, PHOTO_AT, PHOTO_AT + PHOTO_LENGTH, (byte) 0);
        if (p.getProperty("photo") != null) {
            byte[] jpeg = Files.readAllBytes(new File(f.getParentFile(), p.getProperty("photo")).toPath());
            System.arraycopy(jpeg, 0, memory, PHOTO_AT, Math.min(jpeg.length, PHOTO_LENGTH));
        }
    }

    static byte[] hex(String s) {
        s = s.replaceAll("\\s", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** One command APDU in, the answer with SW1 SW2 out. */
    byte[] transmit(byte[] apdu) {
        int ins = apdu[1] & 0xFF, p2 = apdu[3] & 0xFF;
        if (apdu[0] == 0x00 && ins == 0xA4 && apdu.length >= 13
                && Arrays.equals(Arrays.copyOfRange(apdu, 5, 13), APPLET)) {
            return new byte[] {0x61, 0x0A};
        }
        if ((apdu[0] & 0xFF) == 0x80 && ins == 0xB0 && apdu.length >= 7) {
            int at = ((apdu[2] & 0xFF) << 8) | p2, n = apdu[6] & 0xFF;
            pending = Arrays.copyOfRange(memory, at, at + n);
            return new byte[] {0x61, (byte) n};
        }
        if (apdu[0] == 0x00 && ins == 0xC0 && apdu.length >= 5 && pending != null) {
            // A card whose ATR begins 3B 67 wants P2 = 01, any other P2 = 00.
            int want = atr.length > 1 && atr[0] == 0x3B && atr[1] == 0x67 ? 1 : 0;
            if (p2 != want) return new byte[] {0x6A, (byte) 0x86};
            byte[] out = Arrays.copyOf(pending, pending.length + 2);
            out[out.length - 2] = (byte) 0x90;
            pending = null;
            return out;
        }
        return new byte[] {0x6D, 0x00};
    }
}
