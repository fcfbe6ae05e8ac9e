package com.welroro.thaiidbridge;

import android.app.Notification;
import android.hardware.usb.UsbDevice;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeServiceTest extends BridgeTestBase {

    @Test
    public void theNotificationsStopActionStopsTheServiceAndFreesThePort() throws Exception {
        startBridge();
        Notification n = shadowOf(BridgeHost.service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        n.actions[0].actionIntent.send();
        BridgeHost.deliverStartCommands();
        assertNull(BridgeHost.service);
        new ServerSocket(8189, 1, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void unpluggingClosesTheReaderAndStatusSaysNoReader() throws Exception {
        startBridge();
        UsbDevice d = plugInAllowed();
        assertEquals(true, get("/status", null).body.get("card_present"));
        StubReader.unplug(d);
        idle();
        assertTrue(BridgeCore.logText(), BridgeCore.logText().contains("ถอดเครื่องอ่าน"));
        assertEquals("no_reader", get("/status", null).body.get("error"));
    }

    @Test
    public void statusAsksForThePermissionOncePerDevice() throws Exception {
        startBridge();
        StubReader.plugIn();
        int asked = count(BridgeCore.logText(), "ขอสิทธิ์ใช้ USB");
        assertEquals(409, get("/status", null).code);
        assertEquals("no_permission", get("/status", null).body.get("error"));
        assertEquals(asked + 1, count(BridgeCore.logText(), "ขอสิทธิ์ใช้ USB"));
        idle();   // the user presses Allow
        assertEquals(200, get("/status", null).code);
    }
}
