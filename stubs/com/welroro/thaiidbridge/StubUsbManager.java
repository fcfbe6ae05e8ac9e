/*
 * Stand-in for the system's USB permission dialog: Robolectric's UsbManager ignores
 * requestPermission. Here the dialog is answered on the main thread, as a user pressing Allow:
 * the permission is granted and the app's PendingIntent is sent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED.
 */
package com.welroro.thaiidbridge;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StubUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        new Handler(Looper.getMainLooper()).post(() -> {
            grantPermission(device);
            Intent granted = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, granted);
            } catch (PendingIntent.CanceledException ignored) { }
        });
    }
}
