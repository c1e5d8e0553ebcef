package com.solnevio.dmaosnative;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.robolectric.shadows.ShadowLog;

/**
 * The one test helper: reads what the plug-in sent to Unity (the stand-in logs each
 * UnitySendMessage under the tag "Unity") and runs the main looper until a condition holds.
 */
public final class UnityLog
{
	/** Every message sent to Unity so far, oldest first, as "gameObject.method message". */
	public static List<String> all()
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			lines.add(item.msg);
		}
		return lines;
	}

	/** The newest message that contains text, or null. */
	public static String last(String text)
	{
		List<String> lines = all();
		for (int i = lines.size() - 1; i >= 0; i--)
		{
			if (lines.get(i).contains(text)) return lines.get(i);
		}
		return null;
	}

	/**
	 * Runs the main looper until condition holds, polling every 20 ms for at least thirty seconds;
	 * answers whether it held. Polls are counted, not timed, so a jump of the clock can't cut it short.
	 */
	public static boolean await(BooleanSupplier condition)
	{
		for (int polls = 0; polls < 1500; polls++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	/** Waits for a message to Unity that contains text and answers it, or null. */
	public static String awaitLast(String text)
	{
		await(() -> last(text) != null);
		return last(text);
	}

	/** Runs the main looper, then answers the newest reply to Unity whose "method" is method, parsed; or null. */
	public static JSONObject reply(String method)
	{
		shadowOf(Looper.getMainLooper()).idle();
		String line = last("\"method\":\"" + method + "\"");
		return line == null ? null : (JSONObject) JSONValue.parse(line.substring(line.indexOf(' ') + 1));
	}
}
