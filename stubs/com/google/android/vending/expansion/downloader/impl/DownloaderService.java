// Stand-in for the expansion-file downloader library's download service. Nothing is downloaded:
// every start or continue asks the licence-server stand-in, which refuses, and the client is told
// the download failed unlicensed.
package com.google.android.vending.expansion.downloader.impl;

import static com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller.*;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.licensing.LicenseServer;

public abstract class DownloaderService extends Service implements Handler.Callback {
    // state numbers as the library counts them
    private static final int STATE_PAUSED_BY_REQUEST = 7;
    private static final int STATE_FAILED_UNLICENSED = 15;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), this));
    private Messenger mClient;
    private int mState;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CONTINUE:
                checkLicense();
                break;
            case MSG_PAUSE:
                setState(STATE_PAUSED_BY_REQUEST);
                break;
            case MSG_CLIENT:
                mClient = msg.replyTo;
                if (mState != 0) {
                    setState(mState);
                }
                break;
        }
        return true;
    }

    private void checkLicense() {
        if (!LicenseServer.allows(this, getPublicKey(), getSALT())) {
            setState(STATE_FAILED_UNLICENSED);
        }
    }

    private void setState(int state) {
        mState = state;
        Log.i("DownloaderService", "state " + state);
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, MSG_STATE, state, 0));
            } catch (RemoteException e) {
                mClient = null;
            }
        }
    }
}
