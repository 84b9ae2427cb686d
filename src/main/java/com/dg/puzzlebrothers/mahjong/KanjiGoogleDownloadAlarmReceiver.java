/*
 * Alarm broadcasts restart the expansion-file download: each receive asks the downloader library
 * to start KanjiGoogleDownloaderService if it is needed, and a package lookup failure is ignored.
 */
package com.dg.puzzlebrothers.mahjong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class KanjiGoogleDownloadAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	try
    	{
    		DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, KanjiGoogleDownloaderService.class);
    	}
    	catch (PackageManager.NameNotFoundException e) { }
    }
}
