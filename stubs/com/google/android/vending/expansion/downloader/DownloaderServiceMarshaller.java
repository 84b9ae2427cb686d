// Stand-in for the expansion-file downloader library's service proxy: requests travel to the
// service's Messenger as messages; the message codes of both directions live here.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_CONTINUE = 1;
    public static final int MSG_PAUSE = 2;
    public static final int MSG_CLIENT = 3;
    public static final int MSG_STATE = 4;
    public static final int MSG_PROGRESS = 5;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            public void requestContinueDownload() { send(service, MSG_CONTINUE, null); }

            public void requestPauseDownload() { send(service, MSG_PAUSE, null); }

            public void onClientUpdated(Messenger client) { send(service, MSG_CLIENT, client); }
        };
    }

    private static void send(Messenger to, int what, Messenger replyTo) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyTo;
        try {
            to.send(msg);
        } catch (RemoteException e) {
            // the service is gone; nothing to tell
        }
    }
}
