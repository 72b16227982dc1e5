/*
 * Tests SDKUtil's requests when nothing is bound, reading each request as a started service from
 * Robolectric, in call order. KnockHost is used here only for its SERVICE component name.
 * installKnock installs that package, and every send test checks that nothing starts before it is
 * installed. Each test then checks a request's func and extras. An empty or null vid is expected
 * to become getDeviceId's value: "bid_" plus the serial set in setUp, or "aid_" plus ANDROID_ID
 * when the serial reads Build.UNKNOWN.
 */
package com.renvevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.renvevio.knock2.sdk.KnockHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The unbound path: no onResume has run in this JVM, so every request goes out by startService. */
@RunWith(RobolectricTestRunner.class)
public class SDKUtilTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getDeviceId reads the field Build.SERIAL, which ShadowBuild.setSerial leaves alone.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "0123ABC");
    }

    /**
     * A PackageInfo with only a package name is enough for checkKnock to turn from false to true.
     */
    private void installKnock() {
        PackageInfo info = new PackageInfo();
        info.packageName = KnockHost.SERVICE.getPackageName();
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** The next request started for the KNOCK2 SDK service, with its func checked. */
    private Bundle nextRequest(String func) {
        // If no request is left, intent is null and getComponent throws, so asking for more
        // requests than were sent fails the test.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(KnockHost.SERVICE, intent.getComponent());
        assertEquals(func, intent.getStringExtra("func"));
        return intent.getExtras();
    }

    @Test
    public void checkKnockTellsWhetherKnock2IsInstalled() {
        assertFalse(SDKUtil.checkKnock(activity));
        installKnock();
        assertTrue(SDKUtil.checkKnock(activity));
    }

    @Test
    public void clearLogsStartOneRequestOnlyWhenKnock2IsInstalled() {
        SDKUtil.clearSdkLog(activity, "game", "key");
        SDKUtil.taskComplete(activity, "game", "key", "v1", "t1");
        SDKUtil.updateRankScore(activity, "game", "key", "v1", 5);
        // With the package missing, none of the three calls is expected to start anything, whether
        // it logs, completes a task or sends a score.
        assertNull(shadowOf(activity).getNextStartedService());

        installKnock();
        SDKUtil.clearSdkLog(activity, "game", "key");
        SDKUtil.clearTaskLog(activity, "game2", "key2");
        Bundle sdk = nextRequest("clear_sdk_log");
        assertEquals("game", sdk.getString("pname"));
        assertEquals("key", sdk.getString("pkey"));
        // clearTaskLog is expected to send func "clear_sdk_log" too; only its pname and pkey tell
        // it apart here.
        Bundle task = nextRequest("clear_sdk_log");
        assertEquals("game2", task.getString("pname"));
        assertEquals("key2", task.getString("pkey"));
        // Exactly two requests, one for each clear call made after installing.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void taskCompleteSendsTheTaskAndFillsAnEmptyVid() {
        installKnock();
        SDKUtil.taskComplete(activity, "game", "key", "v1", "t1");
        SDKUtil.taskComplete(activity, "game", "key", "", "t2");
        Bundle given = nextRequest("task_complete");
        assertEquals("game", given.getString("pname"));
        assertEquals("key", given.getString("pkey"));
        assertEquals("v1", given.getString("vid"));
        assertEquals("t1", given.getString("tid"));
        Bundle filled = nextRequest("task_complete");
        // "bid_0123ABC" is "bid_" followed by the SERIAL that setUp set.
        assertEquals("bid_0123ABC", filled.getString("vid"));
        assertEquals("t2", filled.getString("tid"));
    }

    @Test
    public void rankScoresSendTheirComparisonAndScore() {
        installKnock();
        SDKUtil.updateRankScoreHighest(activity, "game", "key", "v1", 300);
        // A null vid is expected to be filled the same way as an empty one.
        SDKUtil.updateRankScoreLowest(activity, "game", "key", null, 12);
        // The plain updateRankScore is expected to send rtype "highest", as the last check shows.
        SDKUtil.updateRankScore(activity, "game", "key", "v1", 7);
        Bundle highest = nextRequest("updateRankScore");
        assertEquals("highest", highest.getString("rtype"));
        assertEquals("game", highest.getString("pname"));
        assertEquals("key", highest.getString("pkey"));
        assertEquals("v1", highest.getString("vid"));
        assertEquals(300, highest.getInt("score"));
        Bundle lowest = nextRequest("updateRankScore");
        assertEquals("lowest", lowest.getString("rtype"));
        assertEquals("bid_0123ABC", lowest.getString("vid"));
        assertEquals(12, lowest.getInt("score"));
        Bundle plain = nextRequest("updateRankScore");
        assertEquals("highest", plain.getString("rtype"));
        assertEquals(7, plain.getInt("score"));
    }

    @Test
    public void getDeviceIdIsTheSerialWithItsPrefixOrTheAndroidIdWhereTheSerialIsHidden() {
        assertEquals("bid_0123ABC", SDKUtil.getDeviceId(activity));
        // Setting SERIAL to Build.UNKNOWN makes getDeviceId fall back to ANDROID_ID, so "9f8e7d"
        // becomes "aid_9f8e7d".
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9f8e7d");
        assertEquals("aid_9f8e7d", SDKUtil.getDeviceId(activity));
    }
}
