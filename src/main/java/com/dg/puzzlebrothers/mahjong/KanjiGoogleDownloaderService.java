package com.dg.puzzlebrothers.mahjong;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Expansion-file downloader service; the receiver it names must match the class registered to wake
 * it.
 */
public class KanjiGoogleDownloaderService extends DownloaderService {
    // You must use the public key belonging to your publisher account
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // You should also modify this salt
    public static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
       
    @Override
    public String getPublicKey() {
        // The license check for expansion files is made with this key.
        return BASE64_PUBLIC_KEY;
    }
 
    @Override
    public byte[] getSALT() {
        return SALT;
    }
 
    @Override
    public String getAlarmReceiverClassName() {
        // Must name the receiver that restarts this service.
        return KanjiGoogleDownloadAlarmReceiver.class.getName();
    }
}
