// Stand-in for the expansion-file downloader library's client side: checks for the main expansion
// file, starts the download service, and binds a client to it.
package com.google.android.vending.expansion.downloader;

import static com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller.MSG_PROGRESS;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return start(context, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return start(context, serviceClass);
    }

    /**
     * Unlike the library, which can also answer LVL_CHECK_REQUIRED (1), this only looks for the
     * main .obb file named with the current version code, and the notification argument of both
     * overloads is dropped instead of being handed on to the download service.
     */
    private static int start(Context context, Class<?> serviceClass) throws NameNotFoundException {
        String pkg = context.getPackageName();
        int version = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        File main = new File(context.getObbDir(), "main." + version + "." + pkg + ".obb");
        Log.i("DownloaderClient", main + (main.exists() ? " present" : " missing"));
        if (main.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return new Stub(client, serviceClass);
    }

    // Binds to the service and hands the service's messages to the client on the main thread.
    private static class Stub extends Handler implements IStub, ServiceConnection {
        private final IDownloaderClient mClient;
        private final Class<?> mService;
        private final Messenger mMessenger = new Messenger(this);
        private boolean mBound;

        Stub(IDownloaderClient client, Class<?> service) {
            super(Looper.getMainLooper());
            mClient = client;
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PROGRESS) {
                mClient.onDownloadProgress((DownloadProgressInfo) msg.obj);
            } else {
                mClient.onDownloadStateChanged(msg.arg1);
            }
        }

        public void connect(Context c) {
            if (!mBound) {
                mBound = c.bindService(new Intent(c, mService), this, Context.BIND_AUTO_CREATE);
            }
        }

        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(this);
                mBound = false;
            }
        }

        public Messenger getMessenger() { return mMessenger; }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mClient.onServiceConnected(new Messenger(service));
        }

        public void onServiceDisconnected(ComponentName name) { }
    }
}
