/*
 * A plain stand-in of what Android does between a game and the KNOCK2 app, which Robolectric
 * cannot do across packages: it installs com.renvevio.knock2, hands bindService the binder of the
 * SdkService stand-in, and hands that stand-in each request that startService sent.
 */
package com.renvevio.knock2.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class KnockHost {
    public static final ComponentName SERVICE =
            new ComponentName("com.renvevio.knock2", "com.renvevio.knock2.sdk.SdkService");

    private final Application app;
    private final SdkService service;

    public KnockHost(Application app) {
        this.app = app;
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        service = Robolectric.buildService(SdkService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service.onBind(null));
    }

    /**
     * Runs the main looper, then hands the stand-in each request that startService sent, in order,
     * and returns them. Its answers reach the game when the main looper runs next.
     */
    public List<Intent> deliver() {
        List<Intent> delivered = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records the bind intent among the started ones; it carries no request.
            if (intent.getExtras() == null)
                continue;
            delivered.add(intent);
            service.onStartCommand(intent, 0, delivered.size());
        }
        return delivered;
    }
}
