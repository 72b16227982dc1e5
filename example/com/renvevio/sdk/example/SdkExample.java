/*
 * One short example of a game's side of the SDK, run under Robolectric with the KNOCK2 stand-in of
 * stubs/ in place of the KNOCK2 app (see README.md):
 *   mvn -q test -Dtest=SdkExample -Dpname=... -Dpkey=... -Dvid=... -Dtid=... -Dscore=...
 */
package com.renvevio.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.renvevio.knock2.sdk.KnockHost;
import com.renvevio.sdk.SDKUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /** The game's Activity: it hands its resume and pause to the SDK. */
    public static class GameActivity extends Activity {
        private final SDKUtil.ServiceCallback callback = new SDKUtil.ServiceCallback() {
            @Override
            public void callback(String func, int error_code, String error_message) {
                System.out.println("answer: func=" + func + " error_code=" + error_code
                        + " error_message=" + error_message);
            }
        };

        @Override
        protected void onResume() {
            super.onResume();
            // Binds to the KNOCK2 service. Requests wait until it is connected, and answers come
            // back to this callback.
            SDKUtil.onResume(this, callback);
        }

        @Override
        protected void onPause() {
            // Unbinds; after this, answers no longer reach the callback.
            SDKUtil.onPause(this);
            super.onPause();
        }
    }

    @Test
    public void run() {
        String pname = System.getProperty("pname", "com.example.game");
        String pkey = System.getProperty("pkey", "secret");
        // The SDK fills an empty vid with the device id. On this Robolectric device that is aid_
        // followed by the ANDROID_ID set below.
        String vid = System.getProperty("vid", "");
        String tid = System.getProperty("tid", "task1");
        // A score that is not a plain int throws NumberFormatException before anything is sent.
        int score = Integer.parseInt(System.getProperty("score", "100"));

        KnockHost host = new KnockHost(RuntimeEnvironment.getApplication());
        // Robolectric's device hides its serial, as recent Android does, and has no ANDROID_ID until given one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();

        System.out.println("checkKnock: " + SDKUtil.checkKnock(game));
        SDKUtil.taskComplete(game, pname, pkey, vid, tid);
        SDKUtil.updateRankScoreHighest(game, pname, pkey, vid, score);
        SDKUtil.updateRankScoreLowest(game, pname, pkey, vid, score);
        SDKUtil.clearSdkLog(game, pname, pkey);
        for (Intent request : host.deliver())
            System.out.println("request: " + request.getExtras());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getDeviceId: " + SDKUtil.getDeviceId(game));
        controller.pause();
    }
}
