package com.dg.puzzlebrothers.mahjong;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Android's part in launching the game's activity, then prints the window's views
 * and the log lines that the app and its stand-ins wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() {
		mahjong game = Robolectric.buildActivity(mahjong.class).setup().get();
		System.out.println("== window");
		print(game.getWindow().getDecorView(), "");
		System.out.println("== log");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Lines tagged LifecycleMonitor are skipped so the output keeps to the app's own
			// lines.
			if (!item.tag.equals("LifecycleMonitor")) System.out.println(item.tag + ": " + item.msg);
		}
	}

	/**
	 * Prints the tree depth first, two spaces deeper per level, with each view's size and its
	 * position within its parent.
	 */
	static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
				+ " at " + view.getLeft() + "," + view.getTop());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
