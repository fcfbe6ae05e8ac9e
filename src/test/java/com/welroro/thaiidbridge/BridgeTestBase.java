package com.welroro.thaiidbridge;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Puts the app's statics back for each test, and asks the bridge over HTTP as a web page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    static final File CARD = new File("stubs/card.properties");
    Application app;

    @Before
    public void fresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field core = BridgeCore.class.getDeclaredField("instance");
        core.setAccessible(true);
        core.set(null, null);
        StubReader.cardFile = CARD;
    }

    @After
    public void stopBridge() {
        if (BridgeHost.service != null) BridgeHost.service.destroy();
        else if (BridgeService.server != null) BridgeService.server.stop();
        BridgeHost.service = null;
        BridgeService.server = null;
        BridgeService.lastError = null;
    }

    /** Starts the service as opening the app does. */
    void startBridge() {
        BridgeService.start(app);
        BridgeHost.deliverStartCommands();
    }

    UsbDevice plugInAllowed() {
        UsbDevice d = StubReader.plugIn();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
        return d;
    }

    /** The user's answers and broadcasts are handled on the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final class Reply {
        int code;
        JSONObject body;
        String allowOrigin;
    }

    static Reply get(String path, String origin) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8189" + path))
                .timeout(Duration.ofSeconds(10));
        if (origin != null) request.header("Origin", origin);
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        Reply r = new Reply();
        r.code = response.statusCode();
        r.allowOrigin = response.headers().firstValue("Access-Control-Allow-Origin").orElse(null);
        r.body = new JSONObject(response.body());
        return r;
    }

    static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }
}
