/*
 * A plain stand-in of the KNOCK2 app's SDK service, which is not on these machines. It has only
 * what SDKUtil uses: a Messenger that keeps one registered client, and an answer to each request
 * started for it. It checks no key and keeps no coins, tasks or scores.
 */
package com.renvevio.knock2.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

public class SdkService extends Service {
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_UNSOL_MESSAGE = 3;

    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    client = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT:
                    client = null;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Answers the registered client, if any: error_code 0, or 1 naming an empty pname or pkey. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (client != null) {
            String empty = TextUtils.isEmpty(intent.getStringExtra("pname")) ? "pname"
                    : TextUtils.isEmpty(intent.getStringExtra("pkey")) ? "pkey" : null;
            Bundle data = new Bundle();
            data.putString("func", intent.getStringExtra("func"));
            data.putInt("error_code", empty == null ? 0 : 1);
            if (empty != null)
                data.putString("error_message", empty + " is empty");
            Message answer = Message.obtain(null, MSG_UNSOL_MESSAGE);
            answer.setData(data);
            try {
                client.send(answer);
            } catch (RemoteException e) {
                client = null;
            }
        }
        return START_NOT_STICKY;
    }
}
