/*
 * Drives a USB smart-card reader over the CCID bulk protocol: the constructor finds the CCID
 * interface and its bulk endpoints, claims it, and reads the reader's feature bits from the raw
 * descriptors. The public calls slotStatus, powerOn, transmit and powerOff each build one command
 * and pass it to xfer. xfer writes one packet and reads back the reply whose sequence byte
 * matches. Those calls are synchronized, so the shared sequence counter and connection serve one
 * exchange at a time. powerOn must come before transmit, because it also sets the T=0 parameters
 * on readers that don't negotiate them.
 */
package com.welroro.thaiidbridge;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;

/**
 * CCID (USB-IF Chip/Smart Card Interface Devices) driver — ส่งคำสั่ง CCID
 * ผ่าน USB bulk endpoint ของเครื่องอ่านโดยตรง:
 *   SLOT_STATUS, ICC POWER ON, SET_PARAMETERS (T=0), XFR_BLOCK (APDU พร้อม
 *   SW1/SW2), ICC POWER OFF
 * ถ้าเครื่องอ่านไม่มี auto-PPS / auto-parameter จะตั้งพารามิเตอร์จาก ATR เอง
 */
final class CcidReader {

    static final int USB_CLASS_CCID = 11;

    // PC → RDR message types
    private static final int PC_TO_RDR_ICC_POWER_ON  = 0x62;
    private static final int PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final int PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    private static final int PC_TO_RDR_XFR_BLOCK     = 0x6F;
    private static final int PC_TO_RDR_SET_PARAMETERS = 0x61;

    static final int ICC_ACTIVE = 0, ICC_INACTIVE = 1, ICC_ABSENT = 2;

    private static final int FEAT_AUTO_PARAM_ATR = 0x00000002;
    private static final int FEAT_AUTO_PPS       = 0x000000C0;
    private static final int FEAT_LEVEL_MASK     = 0x00070000;

    private static final int TIMEOUT_MS = 5000;

    static final class NoCardException extends IOException {
        NoCardException() { super("no_card"); }
    }

    /**
     * A device counts as a reader if either the device class or any one interface class is CCID,
     * so composite devices with a CCID interface also qualify.
     */
    static boolean isCcid(UsbDevice d) {
        if (d.getDeviceClass() == USB_CLASS_CCID) return true;
        for (int i = 0; i < d.getInterfaceCount(); i++)
            if (d.getInterface(i).getInterfaceClass() == USB_CLASS_CCID) return true;
        return false;
    }

    static String nameOf(UsbDevice d) {
        String m = d.getManufacturerName(), p = d.getProductName();
        String n = ((m == null ? "" : m.trim()) + " " + (p == null ? "" : p.trim())).trim();
        // With neither name present, the vendor and product IDs are used, e.g. 0x1A2B and 0x0003
        // give "USB CCID 1A2B:0003".
        if (n.isEmpty()) n = String.format("USB CCID %04X:%04X", d.getVendorId(), d.getProductId());
        return n;
    }

    final UsbDevice device;
    private final UsbDeviceConnection conn;
    private final UsbInterface intf;
    private final UsbEndpoint epIn, epOut;
    private final int features;      // dwFeatures จาก class descriptor 0x21
    /**
     * Wraps from 127 to -128 as a byte, which is fine because xfer compares replies against the
     * same byte value.
     */
    private byte seq = 0;

    CcidReader(UsbManager mgr, UsbDevice d) throws IOException {
        device = d;
        UsbInterface ui = null;
        // Takes the first CCID-class interface only; later ones are ignored.
        for (int i = 0; i < d.getInterfaceCount() && ui == null; i++) {
            UsbInterface x = d.getInterface(i);
            if (x.getInterfaceClass() == USB_CLASS_CCID) ui = x;
        }
        if (ui == null) throw new IOException("ไม่ใช่เครื่องอ่านแบบ CCID");
        intf = ui;
        UsbEndpoint in = null, out = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint e = intf.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // Any bulk endpoint that is not IN is taken as OUT; if several exist, the last one
                // of each direction wins.
                if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e; else out = e;
            }
        }
        if (in == null || out == null) throw new IOException("ไม่พบ bulk endpoint ของเครื่องอ่าน");
        epIn = in; epOut = out;
        conn = mgr.openDevice(d);
        if (conn == null) throw new IOException("เปิดอุปกรณ์ USB ไม่ได้ (ยังไม่ได้อนุญาต?)");
        // The connection is closed here on failure, because the constructor throws and close()
        // will never be reached.
        if (!conn.claimInterface(intf, true)) {
            conn.close();
            throw new IOException("claimInterface ไม่สำเร็จ");
        }
        features = readFeatures(conn.getRawDescriptors(), intf.getId());
    }

    /** อ่าน dwFeatures จาก CCID class descriptor */
    private static int readFeatures(byte[] raw, int intfId) {
        if (raw == null) return 0;
        int off = 0;
        boolean inOurIntf = false;
        // Walks the descriptor chain by each descriptor's own length byte, remembering whether the
        // latest interface descriptor is our CCID interface, so that only the class descriptor
        // that follows it is read.
        while (off + 1 < raw.length) {
            int len = raw[off] & 0xFF, type = raw[off + 1] & 0xFF;
            // A length below 2 would never advance off, so the walk stops instead of looping
            // forever.
            if (len < 2) break;
            if (type == 0x04 && off + 5 < raw.length) {       // INTERFACE
                // Offset 2 is the interface number and offset 5 the interface class in a standard
                // interface descriptor.
                inOurIntf = (raw[off + 2] & 0xFF) == intfId
                        && (raw[off + 5] & 0xFF) == USB_CLASS_CCID;
            } else if (type == 0x21 && inOurIntf && len >= 44 && off + 44 <= raw.length) {
                // dwFeatures sits at offset 40 of the 0x21 class descriptor, which is why at least
                // 44 bytes are required.
                return le32(raw, off + 40);                   // dwFeatures
            }
            off += len;
        }
        // With no descriptor found, features stays 0, so powerOn will always send SET_PARAMETERS
        // itself.
        return 0;
    }

    String featuresText() {
        // Only the exchange-level bits are kept; a value of 0 is reported as Character level.
        int lvl = features & FEAT_LEVEL_MASK;
        String l = lvl == 0x00010000 ? "TPDU" : lvl == 0x00020000 ? "Short APDU"
                : lvl == 0x00040000 ? "Extended APDU" : "Character";
        return String.format("dwFeatures=%08X (%s)", features, l);
    }

    void close() {
        // Each step is guarded on its own so that a failed release still lets the connection
        // close.
        try { conn.releaseInterface(intf); } catch (Exception ignored) { }
        try { conn.close(); } catch (Exception ignored) { }
    }

    synchronized int slotStatus() throws IOException {
        return xfer(PC_TO_RDR_GET_SLOT_STATUS, new byte[0], 0, 0, 0).icc();
    }

    /** จ่ายไฟ + ดึง ATR; ลองเลือกแรงดันอัตโนมัติก่อน แล้ว 5V ถ้าไม่ตอบ */
    synchronized byte[] powerOn() throws IOException {
        Resp r = null;
        for (int volt : new int[] {0, 1}) {   // 0 = automatic, 1 = 5V
            r = xfer(PC_TO_RDR_ICC_POWER_ON, new byte[0], volt, 0, 0);
            // Stops at the first voltage that returns an ATR; otherwise r keeps the 5V attempt,
            // which is the one checked below.
            if (!r.failed() && r.data.length > 0) break;
        }
        if (r.failed() || r.data.length == 0) {
            // Absence is read from the slot bits of the failing reply, so a missing card is told
            // apart from other power-on errors.
            if (r.icc() == ICC_ABSENT) throw new NoCardException();
            throw new IOException(String.format("IccPowerOn ล้มเหลว (status=%02X error=%02X)", r.status, r.error));
        }
        byte[] atr = r.data;
        // For example, features 0x000400BA has bit 0x80 of the auto-PPS mask set, so parameters
        // are left to the reader.
        if ((features & (FEAT_AUTO_PPS | FEAT_AUTO_PARAM_ATR)) == 0) setParamsT0(atr);
        return atr;
    }

    synchronized void powerOff() {
        try { xfer(PC_TO_RDR_ICC_POWER_OFF, new byte[0], 0, 0, 0); } catch (IOException ignored) { }
    }

    /** ตั้งพารามิเตอร์ T=0 จาก Fi/Di และ guard time ที่อ่านจาก ATR (ค่าเริ่มต้น 372/1) — ทำเฉพาะเครื่องที่ไม่มี auto-PPS / auto-parameter */
    private void setParamsT0(byte[] atr) {
        int fidi = 0x11, guard = 0x00;
        if (atr.length > 2) {
            // T0 at index 1 tells which interface bytes follow: bit 0x10 means TA1 (Fi/Di), 0x20
            // TB1 (skipped), 0x40 TC1 (extra guard time), and 0x80 TD1, whose bit 0x10 means TA2.
            int t0 = atr[1] & 0xFF, p = 2, ta1 = fidi;
            if ((t0 & 0x10) != 0 && p < atr.length) ta1 = atr[p++] & 0xFF;
            if ((t0 & 0x20) != 0) p++;
            if ((t0 & 0x40) != 0 && p < atr.length) guard = atr[p++] & 0xFF;
            // No PPS is sent, so the card stays at 372/1 unless TA2 puts it in the specific mode,
            // where it works at TA1's rate at once.
            if ((t0 & 0x80) != 0 && p < atr.length && (atr[p] & 0x10) != 0) fidi = ta1;
        }
        // Field order is Fi/Di, T=0 checksum flags, guard time, waiting integer 10, and clock stop
        // not allowed.
        byte[] b = new byte[] { (byte) fidi, 0x00, (byte) guard, 10, 0x00 };
        try {
            Resp r = xfer(PC_TO_RDR_SET_PARAMETERS, b, 0, 0, 0);  // protocol=0 (T=0)
            if (r.failed()) {   // ยอมถอยไป default 372/1
                b[0] = 0x11;
                xfer(PC_TO_RDR_SET_PARAMETERS, b, 0, 0, 0);
            }
        } catch (IOException ignored) { }
    }

    /** ส่ง 1 APDU คืน response APDU (รวม SW1/SW2 ท้ายข้อมูล) */
    synchronized byte[] transmit(byte[] apdu) throws IOException {
        Resp r = xfer(PC_TO_RDR_XFR_BLOCK, apdu, 0, 0, 0);  // level param = 0: APDU เดียว
        if (r.failed()) {
            if (r.icc() == ICC_ABSENT) throw new NoCardException();
            throw new IOException(String.format("XfrBlock ล้มเหลว (status=%02X error=%02X)", r.status, r.error));
        }
        // A valid response carries at least SW1 and SW2, so anything shorter is rejected before
        // callers index the status word.
        if (r.data.length < 2) throw new IOException("คำตอบจากบัตรสั้นเกินไป");
        return r.data;
    }

    // ------------ packet engine ------------

    static final class Resp {
        int type, status, error; byte[] data;
        /**
         * The two low bits of bStatus hold the slot state: 0 active, 1 inactive, 2 absent.
         */
        int icc() { return status & 0x03; }
        /**
         * The two top bits equal 1 mark a failed command; 2 marks a time-extension request, which
         * xfer handles itself.
         */
        boolean failed() { return ((status >> 6) & 0x03) == 1; }
    }

    private Resp xfer(int msgType, byte[] body, int p1, int p2, int p3) throws IOException {
        byte s = seq++;
        // Every message has a 10-byte header, with the body length packed little-endian into bytes
        // 1–4.
        byte[] pkt = new byte[10 + body.length];
        pkt[0] = (byte) msgType;
        pkt[1] = (byte) body.length;
        pkt[2] = (byte) (body.length >> 8);
        pkt[3] = (byte) (body.length >> 16);
        pkt[4] = (byte) (body.length >> 24);
        pkt[5] = 0;          // bSlot
        pkt[6] = s;          // bSeq
        pkt[7] = (byte) p1;  // Icc: bPowerSelect / APDU: bBWI
        pkt[8] = (byte) p2;  // Icc: 0 / APDU: wLevelParameter (lo)
        pkt[9] = (byte) p3;
        System.arraycopy(body, 0, pkt, 10, body.length);

        int sent = conn.bulkTransfer(epOut, pkt, pkt.length, TIMEOUT_MS);
        if (sent != pkt.length) throw new IOException("ส่งข้อมูลไปเครื่องอ่านไม่สำเร็จ");

        byte[] buf = new byte[65548];
        int got = 0, need = 10;
        while (true) {
            // Reads land after the bytes already received, in pieces of at most 16384, until the
            // full message is in.
            int n = conn.bulkTransfer(epIn, buf, got, Math.min(buf.length - got, 16384), TIMEOUT_MS);
            if (n < 0) {
                throw new IOException("เครื่องอ่านไม่ตอบ (timeout)");
            }
            got += n;
            // Once the header is in, the total length becomes 10 plus dwLength, e.g. dwLength 0x14
            // makes need 30.
            if (got >= 10) need = 10 + le32(buf, 1);
            if (need > buf.length) throw new IOException("คำตอบยาวเกิน");
            if (got >= need) {
                if (buf[6] != s) { // seq ไม่ตรง — เป็นคำตอบค้าง (stale) อ่านต่อจนกว่าจะตรง
                    // The buffer restarts so that the next message is read from offset 0.
                    got = 0; need = 10; continue;
                }
                Resp r = new Resp();
                r.type = buf[0] & 0xFF;
                r.status = buf[7] & 0xFF;
                r.error = buf[8] & 0xFF;
                // The card asked for more time; the real reply follows, so the next message is
                // awaited with the same sequence number.
                if (((r.status >> 6) & 0x03) == 2) {   // time extension — อ่านใหม่ต่อ
                    got = 0; need = 10; continue;
                }
                // Only the payload after the header is kept, exactly dwLength bytes long.
                r.data = Arrays.copyOfRange(buf, 10, need);
                return r;
            }
        }
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8)
                | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }
}
