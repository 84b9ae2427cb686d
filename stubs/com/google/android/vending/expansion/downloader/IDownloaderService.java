// Stand-in for the expansion-file downloader library's requests to its service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void requestContinueDownload();

    void requestPauseDownload();

    void onClientUpdated(Messenger clientMessenger);
}
