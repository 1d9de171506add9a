package com.norratro.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command's Unity host, not a test (surefire's default pattern leaves it out): launches
 * GameActivity, then sends the commands of -Dunity.commands (";" between commands, "," between a
 * command and its arguments) from a thread of its own, as Unity does, and prints what each gives
 * back. Meanwhile the main thread runs the main looper and, as the person at the device, prints
 * each screen the activity starts and closes those started for result with RESULT_CANCELED; no
 * paid answer can be given here. With -Dggee.uid set, the game's activity tells the plug-in that
 * its user has signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	private GameActivity activity;
	private int unityMessages;

	@Test
	public void run() throws Exception {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		if (System.getProperty("ggee.uid") != null) {
			activity.didLogin();
		}
		Thread unity = new Thread(() -> {
			for (String command : System.getProperty("unity.commands", "").split(";")) {
				String[] cmdList = {"", "", "", "", ""};
				String[] parts = command.split(",", -1);
				System.arraycopy(parts, 0, cmdList, 0, Math.min(parts.length, cmdList.length));
				Object resultData = UnityPluginActivity.unityToNativeOutputMessage(activity, cmdList);
				String answer = resultData != null ? fields(resultData) : String.valueOf(
						UnityPluginActivity.unityToNativeMessage(activity, cmdList[0], cmdList[1], cmdList[2]));
				System.out.println("unity> " + command + " -> " + answer);
			}
		});
		unity.start();
		while (unity.isAlive()) {
			showScreensAndMessages();
			unity.join(10);
		}
		showScreensAndMessages();
	}

	private void showScreensAndMessages() {
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric gives the last screen started first; they are shown in the order they started.
		List<IntentForResult> screens = new ArrayList<>();
		for (IntentForResult screen; (screen = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
			screens.add(0, screen);
		}
		for (IntentForResult screen : screens) {
			System.out.println("screen> " + screen.intent.getAction() + " data=" + screen.intent.getData()
					+ " extras=" + screen.intent.getExtras());
			if (screen.requestCode >= 0) {
				shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		for (; unityMessages < logs.size(); unityMessages++) {
			System.out.println("unity message> " + logs.get(unityMessages).msg);
		}
	}

	/** ResultData's fields, read one by one as Unity reads them. */
	private static String fields(Object resultData) {
		StringBuilder text = new StringBuilder();
		for (String name : new String[] {"result", "resultString1", "resultString2"}) {
			try {
				Field field = resultData.getClass().getDeclaredField(name);
				field.setAccessible(true);
				text.append(name).append('=').append(field.get(resultData)).append(' ');
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return text.toString().trim();
	}
}
