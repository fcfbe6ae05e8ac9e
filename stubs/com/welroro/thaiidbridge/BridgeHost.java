/*
 * The start command's launcher, standing in for Android's part on these machines (run it with
 * `mvn -q test -Dtest=BridgeHost -Dcard=stubs/card.properties`). Under Robolectric it plugs the
 * stand-in reader in without permission, opens MainActivity as the launcher would, delivers each
 * start intent the app sends to BridgeService (a service that stopped itself is destroyed), and
 * keeps the main looper running until stopped with Ctrl-C.
 */
package com.welroro.thaiidbridge;

import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeHost {

    /** The running service, or null. */
    static ServiceController<BridgeService> service;
    private static int startId;

    @Test
    public void serve() throws InterruptedException {
        StubReader.cardFile = new File(System.getProperty("card", "stubs/card.properties"));
        StubReader.plugIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        deliverStartCommands();
        System.out.println(BridgeService.lastError != null ? BridgeService.lastError
                : "ThaiID Bridge: http://127.0.0.1:8189 (card file " + StubReader.cardFile + "; Ctrl-C stops)");
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartCommands();
            Thread.sleep(20);
        }
    }

    /** Hands each start intent the app has sent to BridgeService, as Android does. */
    static void deliverStartCommands() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(BridgeService.class, i).create().startCommand(0, ++startId);
            } else {
                service.get().onStartCommand(i, 0, ++startId);
            }
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }
}
