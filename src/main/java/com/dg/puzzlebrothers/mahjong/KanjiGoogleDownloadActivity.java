package com.dg.puzzlebrothers.mahjong;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.bigfishgames.kanji.KanjiActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class KanjiGoogleDownloadActivity extends KanjiActivity implements IDownloaderClient {

	/// Final values indicating a status for the download
	public final int GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS = 0;
	/**
	 * These values are what getDownloadStatus returns. They are written under the instance lock.
	 */
	public final int GOOGLE_DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
	public final int GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
	public final int GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;
	
	
	/** @brief Constructor
	 */
	public KanjiGoogleDownloadActivity() {
		/// reference to current instance of remote service, NULL to start a new download
		mRemoteService = null;
		
		/// callback for a change in download status
		mStatusChangeCallback = null;
		
		/// stub for download operations
		mDownloaderClientStub = null;
		
		/// current download speed
		mDownloadCurrentSpeed = 0;
		
		/// time remaining for download operation to finish
		mDownloadTimeRemaining = 0;
		
		/// current bytes received in the download so far
		mDownloadCurrentBytes = 0;
		
		/// total expected bytes in the download
		mDownloadTotalBytes = 0;
		
		/// download status
		mDownloadCurStatus = 0;
		
	}
	
	
	/** @brief On Create Called
	 * @param Bundle savedInstanceState - stored instance variables
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	/** @brief On Start Called
	 */
	protected void onStart() {
		super.onStart();
		
	}
	
    
    /** @brief On Stop Called - disconnect from remote download service
     */
    protected void onStop() {
    	
    	// Disconnects in onStop and reconnects in onResume, so callbacks arrive only while the
    	// activity is visible.
    	if (null != mDownloaderClientStub) {
    		mDownloaderClientStub.disconnect(this);
    	}
        super.onStop();
    }
    
    
    /** @brief On Pause Called - just do the basics here
     */
    protected void onPause() {
        super.onPause();
    }
    
    
    /** @brief On Resume Called - connect to download service
     */
    protected void onResume() {
        super.onResume();
        
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
    }
    
	
    
    
    /// reference to current instance of remote service, NULL to start a new download
    private IDownloaderService mRemoteService;
    /**
     * The callback runs on every state change and progress update. A "no download required" result
     * also triggers it.
     */
    public void setDownloadStatusChangeCallback(Runnable run) { mStatusChangeCallback = run; }
    /// callback for a change in download status
    private Runnable mStatusChangeCallback;
    
    
    /// stub for download operations
    private IStub mDownloaderClientStub;

    
	/// current download speed, synchronized write
	private int mDownloadCurrentSpeed;
	/**
	 * Getters lock on this, matching the writes in onDownloadProgress and onDownloadStateChanged,
	 * so they can be polled from another thread.
	 */
	public int getDownloadTimeRemaining() { synchronized(this) { return mDownloadTimeRemaining; } }
    
    /// time remaining for download operation to finish, in seconds, synchronized write
    private int mDownloadTimeRemaining;
    public int getCurrentDownloadSpeed() { synchronized(this) { return mDownloadCurrentSpeed; } }
	
	/// current bytes received in the download so far
	private int mDownloadCurrentBytes;
	public int getDownloadCurrentBytes() { synchronized(this) { return mDownloadCurrentBytes; } }
    
	/// total expected bytes in the download
	private int mDownloadTotalBytes;
	public int getDownloadTotalBytes() { synchronized(this) { return mDownloadTotalBytes; } }
	
    /** @brief start the expansion file download, or continue it if the service is already connected
     */
	public void beginDownload() {
    	
    	// A connected service is resumed directly. Otherwise the service is started and a stub is
    	// connected.
    	if (mRemoteService != null) {
    		synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS; }
    		mRemoteService.requestContinueDownload();
    	} else {
	    	try {
	    		Intent launchIntent = this.getIntent();
	    		// The notification intent reopens this same activity class. It copies the launch
	    		// action and categories so the relaunch matches the original launch.
	    		Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
	    		intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    		intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	    		// attempt to start the download process, or initiate download if already running if not done
	        	Log.v("Kanji", "expansion file service: check download");
	
	            if (launchIntent.getCategories() != null) {
	                for (String category : launchIntent.getCategories()) {
	                    intentToLaunchThisActivityFromNotification.addCategory(category);
	                }
	            }
	
	            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
	                    intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
	            
	            // ask the remote service to start the download - it indicates whether this is required or not
	            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, KanjiGoogleDownloaderService.class);
	            // The stub is created only when a download is needed. With no download, onResume
	            // and onStop do nothing.
	            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
	            	Log.v("Kanji", "expansion file service: download initiated");
	            	synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS; }
	    			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, KanjiGoogleDownloaderService.class);
	    			mDownloaderClientStub.connect(this);

	            } else {
	            	Log.v("Kanji", "expansion file service: no download required");
	            	synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_COMPLETED_SUCCESS; }
	            	if (mStatusChangeCallback != null) // just try to tell an already started activity
	        			mStatusChangeCallback.run();
	            }
	            
	    	} catch (PackageManager.NameNotFoundException e) {
	    		Log.v("Kanji", "expansion file service: exception occured, download not started");
	    	}
	    }
		
	}
    
    
    /** @brief pause the expansion file download if the service is connected
     */
	public void pauseDownload() {
		if (mRemoteService != null) {
			Log.v("Kanji", "expansion file service: pause download");
			mRemoteService.requestPauseDownload();
		}
	}
	
    
    /// download status:
    /// 0 = download in progress, 1 = download completed, 2 = download interrupted by error, 3 = download interrupted by user
    private int mDownloadCurStatus;
    
    /** @brief return the current status with lock enabled 
     * @return int state - 0 = download in progress, 1 = download completed, 2 = download interrupted by error, 3 = download interrupted by user
     */
	public int getDownloadStatus() { synchronized(this) { return mDownloadCurStatus; } }
    
	
	/** @brief service connected/disconnected
	 * @param Messenger m
	 */
    @Override
    public void onServiceConnected(Messenger m) {
    	mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
    	// Registers the stub's messenger so the service sends state and progress to this client.
    	mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    
    /** @brief on download status changed
     * @param int newState - current status, as reported by the downloader service
     */
    @Override
    public void onDownloadStateChanged(int newState) {
    	switch(newState) {
    	// These states leave the status unchanged, but the callback below still fires.
    	case 1:  // these are transitional, no action
    	case 2:
    	case 3:
    		break;
    	case 4:
    		Log.v("Kanji", "expansion file service: state changed to Downloading");
    		synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS; }
    		break;
    	case 5:
    		synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_COMPLETED_SUCCESS; }
    		Log.v("Kanji", "expansion file service: download completed");
    		// Clearing both references makes a later beginDownload go through
    		// startDownloadServiceIfRequired again rather than asking to continue.
    		if (null != mDownloaderClientStub) mDownloaderClientStub.disconnect(this);
    		mDownloaderClientStub = null;
    		mRemoteService = null;
    		break;
    	case 7:
    		Log.v("Kanji", "expansion file service: state changed to Paused By Request");
    		synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_BY_USER; }
    		break;
    	case 8:
    	case 9:
    		synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR; }
    		break;
    	case 10:
    	case 12:
    		synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR; }
    		Log.v("Kanji", "expansion file service: state changed to Forcibly Paused");
    		break;
    	case 13:
    	case 14:
    	case 16:
    	case 17:
    		Log.v("Kanji", "expansion file service: state changed to Failed");
    		synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR; }
    		// Only the stub is cleared after a failure. mRemoteService is kept, so beginDownload
    		// would request a continue.
    		if (null != mDownloaderClientStub) mDownloaderClientStub.disconnect(this);
    		mDownloaderClientStub = null;
    		break;
    	default:
    		// no detailed information on error, report it
    		synchronized(this) { mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR; }
    	}
    	
    	// Runs on every state change, including the transitional ones.
    	if (mStatusChangeCallback != null) mStatusChangeCallback.run();
		
    }

    
    /** @brief on download progress change
     * @param DownloadProgressInfo progress - change information for download progress
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
    	synchronized(this) {
	    	// convert download progress class into variables that may be used directly from the main thread
	    	mDownloadCurrentSpeed = 0;
	    	// Fields are zeroed first, so a field whose read throws reports 0 rather than a stale
	    	// value.
	    	mDownloadTimeRemaining = 0;
	    	mDownloadCurrentBytes = 0;
	    	mDownloadTotalBytes = 0;
	    	
	    	try { mDownloadCurrentSpeed = (int)progress.mCurrentSpeed; } catch (Exception e) { }
	    	// Milliseconds are converted to whole seconds. For example, 90500 ms gives 90.
	    	try { mDownloadTimeRemaining = (int)(progress.mTimeRemaining / 1000L); } catch (Exception e) { }
	    	// Byte counts are narrowed to int. Totals above 2147483647 bytes wrap when cast.
	    	try { mDownloadCurrentBytes = (int)progress.mOverallProgress; } catch (Exception e) { }
	    	try { mDownloadTotalBytes = (int)progress.mOverallTotal; } catch (Exception e) { }
    	}
    	
    	// only notify if a callback has been set
    	if (mStatusChangeCallback != null) mStatusChangeCallback.run();
    	
    }
    
    
    
}
