/*
 * Stand-in for a USB CCID card reader (a device: there is none on these machines). plugIn adds a
 * UsbDevice with one CCID interface (class 11, bulk IN 0x81 / OUT 0x02) to Robolectric's
 * UsbManager, without permission; unplug removes it and sends the detach broadcast as the system
 * does. As the shadow of UsbDeviceConnection it answers each bulk OUT message as a CCID reader
 * would, the reply handed out by the next bulk IN read with the sequence byte echoed. Its slot
 * holds the card in cardFile (see StubCard), read again at each power-on; no file is an empty slot.
 * It starts at the card's rate, as a reader that sets itself up from the ATR; SetParameters changes
 * it, and while it differs from the card's the card is mute.
 */
package com.welroro.thaiidbridge;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class StubReader extends ShadowUsbDeviceConnection {

    /** The card in the slot; null or a missing file is an empty slot. */
    static volatile File cardFile;

    private StubCard card;   // the powered card, null while off
    private byte[] reply;    // what the next bulk IN read returns
    private int rate;        // the Fi/Di the reader talks at

    static UsbDevice plugIn() {
        UsbInterface intf = new UsbInterface(0, 0, "CCID", CcidReader.USB_CLASS_CCID, 0, 0);
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, "", 0x80, 50);
        conf.setInterfaces(new UsbInterface[] {intf});
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04E6, 0x5116, 0, 0, 0,
                "Stand-in", "CCID Reader", "1.00", new UsbConfiguration[] {conf}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager()).addOrUpdateUsbDevice(d, false);
        return d;
    }

    static void unplug(UsbDevice d) {
        shadowOf(usbManager()).removeUsbDevice(d);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The interface descriptor, then the CCID class descriptor with dwFeatures at offset 40. */
    @Implementation
    protected byte[] getRawDescriptors() {
        Properties p;
        try {
            p = StubCard.file(cardFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int features = (int) Long.parseLong(p == null ? "0" : p.getProperty("features", "0"), 16);
        byte[] raw = new byte[9 + 54];
        raw[0] = 9; raw[1] = 0x04; raw[4] = 2; raw[5] = CcidReader.USB_CLASS_CCID;
        raw[9] = 54; raw[10] = 0x21;
        for (int i = 0; i < 4; i++) raw[9 + 40 + i] = (byte) (features >> (8 * i));
        return raw;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
        return bulkTransfer(ep, buf, 0, len, timeout);
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            try {
                reply = answer(Arrays.copyOfRange(buf, off, off + len));
            } catch (IOException e) {
                return -1;
            }
            return len;
        }
        if (reply == null) return -1;   // nothing to read: a timeout
        int n = Math.min(len, reply.length);
        System.arraycopy(reply, 0, buf, off, n);
        reply = n < reply.length ? Arrays.copyOfRange(reply, n, reply.length) : null;
        return n;
    }

    private byte[] answer(byte[] m) throws IOException {
        byte seq = m[6];
        switch (m[0]) {
            case 0x65:   // GetSlotStatus → SlotStatus
                return message(0x81, seq, slot(), 0, new byte[0]);
            case 0x62:   // IccPowerOn → DataBlock with the ATR
                if (slot() == 2) return message(0x80, seq, 0x40 | 2, 0xFE, new byte[0]);  // ICC_MUTE
                card = new StubCard(cardFile);
                rate = card.rate;
                return message(0x80, seq, 0, 0, card.atr);
            case 0x61:   // SetParameters → Parameters
                rate = m[10] & 0xFF;
                return message(0x82, seq, slot(), 0, Arrays.copyOfRange(m, 10, m.length));
            case 0x6F:   // XfrBlock → DataBlock with the card's answer
                if (slot() != 0 || rate != card.rate) return message(0x80, seq, 0x40 | slot(), 0xFE, new byte[0]);
                return message(0x80, seq, 0, 0, card.transmit(Arrays.copyOfRange(m, 10, m.length)));
            case 0x63:   // IccPowerOff → SlotStatus
                card = null;
                return message(0x81, seq, slot(), 0, new byte[0]);
            default:     // command not supported
                return message(0x81, seq, 0x40 | slot(), 0, new byte[0]);
        }
    }

    /** 0 powered, 1 card in, 2 empty. */
    private int slot() {
        if (cardFile == null || !cardFile.isFile()) {
            card = null;   // taken out
            return 2;
        }
        return card != null ? 0 : 1;
    }

    private static byte[] message(int type, byte seq, int status, int error, byte[] data) {
        byte[] out = new byte[10 + data.length];
        out[0] = (byte) type;
        for (int i = 0; i < 4; i++) out[1 + i] = (byte) (data.length >> (8 * i));
        out[6] = seq;
        out[7] = (byte) status;
        out[8] = (byte) error;
        System.arraycopy(data, 0, out, 10, data.length);
        return out;
    }
}
