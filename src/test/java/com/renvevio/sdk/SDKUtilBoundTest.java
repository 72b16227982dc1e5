/*
 * Tests SDKUtil once bound: setUp builds a KnockHost, which installs the knock2 package and hands
 * bindService its SdkService's Messenger binder, then calls onResume with a callback that records
 * every answer. Requests made after onResume are expected to wait until host.deliver runs the main
 * looper and connects, then reach SdkService in call order. Answers reach the callback only when
 * the main looper runs again. tearDown calls onPause to release the binding.
 */
package com.renvevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renvevio.knock2.sdk.KnockHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bound path, through the KNOCK2 stand-in of stubs/: every test starts with onResume. */
@RunWith(RobolectricTestRunner.class)
public class SDKUtilBoundTest {
    /**
     * Answers are kept in arrival order, and the tests compare the whole list at once.
     */
    private final List<String> answers = new ArrayList<>();
    private final SDKUtil.ServiceCallback callback = new SDKUtil.ServiceCallback() {
        @Override
        public void callback(String func, int error_code, String error_message) {
            // A null error_message is written as the text "null", as in "task_complete 0 null".
            answers.add(func + " " + error_code + " " + error_message);
        }
    };
    private Activity activity;
    private KnockHost host;

    @Before
    public void setUp() {
        // Built before onResume, so the package and the binder are registered before the SDK
        // binds.
        host = new KnockHost(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKUtil.onResume(activity, callback);
    }

    @After
    public void tearDown() {
        SDKUtil.onPause(activity);
    }

    @Test
    public void queuedRequestsGoOutInOrderOnceBoundAndTheirAnswersReachTheCallback() {
        SDKUtil.taskComplete(activity, "game", "key", "v1", "t1");
        // The empty pkey makes SdkService answer error_code 1 with "pkey is empty", as the last
        // assertion expects.
        SDKUtil.updateRankScoreLowest(activity, "game", "", "v1", 9);
        // Until connected, only binds to the KNOCK2 service were made: the requests wait.
        List<Intent> binds = shadowOf(activity).getAllStartedServices();
        assertFalse(binds.isEmpty());
        for (Intent bind : binds) {
            assertEquals(KnockHost.SERVICE, bind.getComponent());
            assertNull(bind.getExtras());
        }

        // deliver idles the main looper first, which lets the connection complete, and skips the
        // bind intents, whose extras are null.
        List<Intent> requests = host.deliver();
        assertEquals(2, requests.size());
        assertEquals("task_complete", requests.get(0).getStringExtra("func"));
        assertEquals("lowest", requests.get(1).getStringExtra("rtype"));
        // SdkService's answers are posted to the main looper, so they arrive only on this second
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in answers only a client that registered with a replyTo.
        assertEquals(Arrays.asList("task_complete 0 null", "updateRankScore 1 pkey is empty"), answers);
    }

    @Test
    public void onPauseUnbindsAndLaterAnswersMissTheOldCallback() {
        SDKUtil.taskComplete(activity, "game", "key", "v1", "t1");
        assertEquals(1, host.deliver().size());
        // onPause runs before the looper idles, so SdkService's answer to the delivered request is
        // still queued.
        SDKUtil.onPause(activity);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        shadowOf(Looper.getMainLooper()).idle();
        // Even after idling, the callback from before onPause is expected to record nothing.
        assertTrue(answers.isEmpty());
    }
}
