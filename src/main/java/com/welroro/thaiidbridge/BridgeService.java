/*
 * Runs as a foreground service that owns one BridgeServer, shared through a static field, and
 * listens for USB detach broadcasts so BridgeCore can release its open reader. Each start command
 * re-posts the notification, reloads extra origins from preferences and starts the server. A start
 * failure is recorded in lastError instead of crashing. The notification's stop action sends
 * ACTION_STOP back here, and onDestroy then unregisters the receiver, stops the server and closes
 * the reader.
 */
package com.welroro.thaiidbridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/** โฮสในเบื้องหลัง: foreground service ถือ HTTP server ตัวเดียว + ดักถอดเครื่องอ่าน */
public class BridgeService extends Service {

    static final String PREFS = "bridge";
    /**
     * Key for the extra origins string passed to server.setOrigins; a missing key yields an empty
     * string.
     */
    static final String PREF_ORIGINS = "extra_origins";
    static final String ACTION_STOP = "com.welroro.thaiidbridge.STOP";

    /**
     * Created once in onStartCommand and then reused by later start commands. Volatile so other
     * threads see the same instance.
     */
    static volatile BridgeServer server;
    /**
     * Null after a successful start; otherwise it holds the message from the last failed start.
     */
    static volatile String lastError;

    private static final String CHANNEL = "bridge";

    static void start(Context c) {
        Intent i = new Intent(c, BridgeService.class);
        // On API 26+ this requires the service to call startForeground soon after starting, which
        // goForeground does in onStartCommand.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    private final BroadcastReceiver detach = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Runs on the main thread and blocks until any in-progress read releases the
            // BridgeCore lock.
            BridgeCore.get(c).deviceDetached();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter f = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Android 13+ requires an export flag for runtime receivers. It is exported so the
        // system's detach broadcast is delivered.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(detach, f, Context.RECEIVER_EXPORTED);
        else registerReceiver(detach, f);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns before goForeground so stopping does not re-post the notification.
        // START_NOT_STICKY stops the system from recreating the service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        goForeground();
        if (server == null) server = new BridgeServer(this);
        // เปิดเซิร์ฟแล้วยอมผิดได้ — พอร์ต 8189 เปิดไม่ได้ก็แค่เก็บข้อความผิดพลาดไว้ ไม่ crash
        server.setOrigins(getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_ORIGINS, ""));
        try {
            server.start();
            lastError = null;
        } catch (IOException e) {
            lastError = "เปิดพอร์ต 8189 ไม่ได้: " + e.getMessage();
            BridgeCore.log(lastError);
        }
        // Asks the system to recreate the service after it is killed, with a null intent, which
        // the check above handles.
        return START_STICKY;
    }

    private void goForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist only on API 26+, and this one is created once with low importance.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "ThaiID Bridge", NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, BridgeService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // Ongoing, so the user cannot swipe the notification away while the service runs.
        Notification n = b.setSmallIcon(R.drawable.ic_card)
                .setContentTitle("ThaiID Bridge ทำงานอยู่")
                .setContentText("http://127.0.0.1:8189 · เสียบเครื่องอ่านบัตรแล้วเปิดหน้าอ่านบัตร")
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "หยุด", stop).build())
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 29) {
            // ระบุชนิดของ foreground service — ใช้ USB → CONNECTED_DEVICE
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(1, n);
        }
    }

    @Override
    public void onDestroy() {
        // Swallows an unregister failure so the server is still stopped and the reader closed.
        try { unregisterReceiver(detach); } catch (Exception ignore) {}
        if (server != null) server.stop();
        BridgeCore.get(this).deviceDetached();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
