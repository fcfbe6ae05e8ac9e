package com.welroro.thaiidbridge;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends BridgeTestBase {

    @Test
    public void openingTheScreenStartsTheBridge() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(BridgeService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        BridgeHost.deliverStartCommands();
        assertEquals(200, get("/status", null).code);
    }

    @Test
    public void theAllowButtonAsksForTheFirstReaderAndWithNoneAsksNothing() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String ask = "ขอสิทธิ์ใช้ USB";
        int asked = count(BridgeCore.logText(), ask);
        screen.findViewById(R.id.allow).performClick();
        assertEquals(asked, count(BridgeCore.logText(), ask));

        UsbDevice d = StubReader.plugIn();
        screen.findViewById(R.id.allow).performClick();
        assertEquals(BridgeCore.logText(), ((TextView) screen.findViewById(R.id.log)).getText().toString());
        assertEquals(asked + 1, count(BridgeCore.logText(), ask));
        idle();   // the user presses Allow
        assertTrue(((UsbManager) app.getSystemService(Context.USB_SERVICE)).hasPermission(d));
    }

    @Test
    public void savedOriginsReachTheServer() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        BridgeHost.deliverStartCommands();
        assertEquals(403, get("/status", "https://kiosk.example").code);

        ((EditText) screen.findViewById(R.id.origins)).setText("https://kiosk.example,\nhttps://shop.example");
        screen.findViewById(R.id.save).performClick();
        BridgeHost.deliverStartCommands();
        assertEquals("https://kiosk.example,\nhttps://shop.example",
                app.getSharedPreferences(BridgeService.PREFS, 0).getString(BridgeService.PREF_ORIGINS, null));
        assertEquals("https://shop.example", get("/status", "https://shop.example").allowOrigin);
        assertEquals(200, get("/status", "https://kiosk.example").code);
        assertEquals(200, get("/status", "http://localhost:5173").code);
        Reply refused = get("/status", "https://evil.example");
        assertEquals(403, refused.code);
        assertEquals("origin_not_allowed", refused.body.get("error"));
        assertNull(refused.allowOrigin);
    }

    @Test
    public void theScreenShowsAFailedStart() throws Exception {
        try (ServerSocket other = new ServerSocket(8189, 1, InetAddress.getByName("127.0.0.1"))) {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            BridgeHost.deliverStartCommands();
            screen.pause().resume();
            String shown = ((TextView) screen.get().findViewById(R.id.status)).getText().toString();
            assertTrue(shown, shown.startsWith("เปิดพอร์ต 8189 ไม่ได้"));
            assertFalse(shown.contains("127.0.0.1:8189"));
        }
    }
}
