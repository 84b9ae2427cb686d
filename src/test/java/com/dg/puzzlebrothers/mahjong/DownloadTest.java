/*
 * Runs the mahjong activity's expansion-file download flow under Robolectric. beginDownload either
 * finds the OBB file and reports a status straight away, or starts and binds
 * KanjiGoogleDownloaderService, whose licence check is refused. The tests follow how
 * getDownloadStatus, the number of status-change callbacks and the bound connections change as
 * beginDownload, pauseDownload and onDownloadStateChanged are called, and how progress figures
 * reach the getters. setUp prepares external storage, deletes the expansion file and builds a
 * fresh activity for each test.
 */
package com.dg.puzzlebrothers.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Application m_app;
	private mahjong m_activity;
	/**
	 * Incremented by the status-change callback, so it counts how many times the activity reported
	 * a change.
	 */
	private int m_callbacks;
	private File m_obb;

	@Before
	public void setUp() {
		// Robolectric has no OBB folder until an external storage is added; that folder outlives
		// a test, so the expansion file is removed first
		ShadowEnvironment.addExternalDir("sdcard");
		m_app = RuntimeEnvironment.getApplication();
		m_obb = new File(m_app.getObbDir(), "main.1.com.dg.puzzlebrothers.mahjong.obb");
		// The result is ignored, because on most runs the file does not exist.
		m_obb.delete();
		m_activity = Robolectric.buildActivity(mahjong.class).setup().get();
		m_activity.setDownloadStatusChangeCallback(() -> m_callbacks++);
		// Services started while the activity was being set up are cleared, so
		// getNextStartedService only sees the ones this test causes.
		shadowOf(m_app).clearStartedServices();
	}

	@Test
	public void beginDownloadWithExpansionFilePresentNeedsNoDownload() throws Exception {
		// Creating the file must succeed, which holds because setUp deleted it.
		assertTrue(m_obb.createNewFile());
		m_activity.beginDownload();
		// With the file present there is one callback and status 1, and no service is started or
		// bound.
		assertEquals(1, m_callbacks);
		assertEquals(1, m_activity.getDownloadStatus());
		assertNull(shadowOf(m_app).getNextStartedService());
		assertTrue(shadowOf(m_app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void beginDownloadIsRefusedByLicenceThenPauses() {
		// the service's binder is what Robolectric hands to the bind request
		Intent serviceIntent = new Intent(m_app, KanjiGoogleDownloaderService.class);
		// The service is created with the same intent the activity will bind with, and its binder
		// is registered so that binding to that component receives it.
		ServiceController<KanjiGoogleDownloaderService> service =
				Robolectric.buildService(KanjiGoogleDownloaderService.class, serviceIntent).create();
		shadowOf(m_app).setComponentNameAndServiceForBindService(
				new ComponentName(m_app, KanjiGoogleDownloaderService.class), service.get().onBind(serviceIntent));

		m_activity.beginDownload();
		// Right after beginDownload the status is 0, before the main looper has run anything.
		assertEquals(0, m_activity.getDownloadStatus());
		Intent started = shadowOf(m_app).getNextStartedService();
		assertEquals(KanjiGoogleDownloaderService.class.getName(), started.getComponent().getClassName());
		// Runs the started intent through the service with flags 0 and start id 1, as Android
		// would.
		service.withIntent(started).startCommand(0, 1);
		assertEquals(1, shadowOf(m_app).getBoundServiceConnections().size());

		// Running the main looper delivers the licence answer, which moves the status to 2 with
		// one callback.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, m_activity.getDownloadStatus());
		assertEquals(1, m_callbacks);
		// the licence check was asked with the service's key and salt
		assertEquals("refused com.dg.puzzlebrothers.mahjong key YOUR_BASE64_PUBLIC_KEY salt "
				+ "[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20]",
				ShadowLog.getLogsForTag("LicenseServer").get(0).msg);

		// Pausing moves the status to 3 and adds a second callback.
		m_activity.pauseDownload();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, m_activity.getDownloadStatus());
		assertEquals(2, m_callbacks);

		// continuing asks the licence again and is refused again
		m_activity.beginDownload();
		assertEquals(0, m_activity.getDownloadStatus());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, m_activity.getDownloadStatus());
		assertEquals(2, ShadowLog.getLogsForTag("LicenseServer").size());

		// a finished download lets go of the service
		m_activity.onDownloadStateChanged(5);
		assertTrue(shadowOf(m_app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void stateAndProgressMapIntoGetters() {
		int[][] stateToStatus = { { 4, 0 }, { 5, 1 }, { 7, 3 }, { 8, 2 }, { 12, 2 }, { 13, 2 }, { 15, 2 } };
		for (int[] pair : stateToStatus) {
			// Resetting to state 7, which gives status 3, before each pair means a state that left
			// the status unchanged would show 3 rather than its expected value.
			m_activity.onDownloadStateChanged(7);
			m_activity.onDownloadStateChanged(pair[0]);
			assertEquals("state " + pair[0], pair[1], m_activity.getDownloadStatus());
		}
		// transitional states keep the status but still run the callback
		m_activity.onDownloadStateChanged(7);
		m_activity.onDownloadStateChanged(2);
		assertEquals(3, m_activity.getDownloadStatus());
		// Each of the 7 pairs makes two state changes, plus the final 7 and 2, which is 16
		// callbacks; state 2 still counts even though it leaves the status alone.
		assertEquals(2 * stateToStatus.length + 2, m_callbacks);

		// A speed of 350.7 gives 350, and 90500 gives 90, so the figures are truncated, with the
		// time divided by 1000; the progress call adds one more callback.
		m_activity.onDownloadProgress(new DownloadProgressInfo(5000000L, 1200000L, 90500L, 350.7f));
		assertEquals(350, m_activity.getCurrentDownloadSpeed());
		assertEquals(90, m_activity.getDownloadTimeRemaining());
		assertEquals(1200000, m_activity.getDownloadCurrentBytes());
		assertEquals(5000000, m_activity.getDownloadTotalBytes());
		assertEquals(2 * stateToStatus.length + 3, m_callbacks);
	}

	@Test
	public void alarmReceiverRestartsTheService() {
		// An empty intent is enough for the receiver to start the downloader service, and the
		// service names that receiver as its alarm receiver.
		new KanjiGoogleDownloadAlarmReceiver().onReceive(m_app, new Intent());
		Intent started = shadowOf(m_app).getNextStartedService();
		assertEquals(KanjiGoogleDownloaderService.class.getName(), started.getComponent().getClassName());
		assertEquals(KanjiGoogleDownloadAlarmReceiver.class.getName(),
				new KanjiGoogleDownloaderService().getAlarmReceiverClassName());
	}
}
