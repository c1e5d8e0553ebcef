package com.solnevio.dmaosnative;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Unity's part: builds AosNative, runs each call of the file named by -Dcalls= (one a line:
 * "AosNative METHOD ARGS" or "full.ClassName METHOD ARGS" for a static call; the last argument
 * takes the rest of the line) and prints every message sent to Unity. A line
 * "result REQUEST_CODE RESULT_CODE [players=ID,ID | invitation=ID]" answers the screen that the
 * plug-in opened with that request code, as Android does. Run only as
 * mvn -q test -Dtest=UnityHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	@Test
	public void run() throws Exception
	{
		AosNative act = Robolectric.buildActivity(AosNative.class).setup().get();
		Map<Integer, Intent> screens = new HashMap<Integer, Intent>();
		int shown = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
		{
			String[] part = line.trim().split("\\s+", 3);
			if (part.length < 2 || part[0].startsWith("#")) continue;
			System.out.println("> " + line.trim());
			try
			{
				for (ShadowActivity.IntentForResult f; (f = shadowOf(act).getNextStartedActivityForResult()) != null; ) screens.put(f.requestCode, f.intent);
				if (part[0].equals("result")) answer(act, screens, line.trim().split("\\s+"));
				else call(act, part);
			}
			catch (Exception e)
			{
				System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
			}
			for (int i = 0; i < 10; i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(30);
			}
			for (String msg : UnityLog.all().subList(shown, UnityLog.all().size())) System.out.println("  " + msg);
			shown = UnityLog.all().size();
		}
	}

	/** Calls the line's method by name, on the activity or static, with its arguments converted. */
	static void call(AosNative act, String[] part) throws Exception
	{
		boolean onAct = part[0].equals("AosNative");
		Class<?> cls = onAct ? AosNative.class : Class.forName(part[0]);
		// Of several overloads, one taking as many arguments as the line gives, of types it converts.
		int words = part.length > 2 ? part[2].split("\\s+").length : 0;
		Method m = null;
		for (Method c : cls.getMethods())
			if (c.getName().equals(part[1]) && (m == null || c.getParameterCount() == words
					&& Arrays.asList(String.class, int.class, long.class, boolean.class).containsAll(Arrays.asList(c.getParameterTypes())))) m = c;
		if (m == null) throw new NoSuchMethodException(part[1]);
		Class<?>[] types = m.getParameterTypes();
		String[] given = types.length == 0 ? new String[0] : (part.length > 2 ? part[2] : "").split("\\s+", types.length);
		Object[] args = new Object[types.length];
		for (int i = 0; i < args.length; i++)
		{
			String s = i < given.length ? given[i] : "";
			args[i] = types[i] == int.class ? Integer.valueOf(s) : types[i] == long.class ? Long.valueOf(s)
				: types[i] == boolean.class ? Boolean.valueOf(s) : s;
		}
		m.invoke(onAct ? act : null, args);
	}

	/** Hands the answer of the screen opened with the line's request code to the activity. */
	static void answer(AosNative act, Map<Integer, Intent> screens, String[] word)
	{
		Intent screen = screens.remove(Integer.valueOf(word[1]));
		if (screen == null) throw new IllegalStateException("no screen open with request code " + word[1]);
		Intent data = new Intent();
		for (int i = 3; i < word.length; i++)
		{
			if (word[i].startsWith("players=")) data.putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<String>(Arrays.asList(word[i].substring(8).split(","))));
			if (word[i].startsWith("invitation=")) data.putExtra(Multiplayer.EXTRA_INVITATION, new Invitation(word[i].substring(11)));
		}
		shadowOf(act).receiveResult(screen, Integer.parseInt(word[2]), data);
	}
}
