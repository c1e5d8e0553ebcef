package com.solnevio.dmaosnative;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: builds AosNative, runs each call of the file named by -Dcalls= (one a line:
 * "AosNative METHOD ARGS" or "full.ClassName METHOD ARGS" for a static call; the last argument
 * takes the rest of the line) and prints every message sent to Unity. Run only as
 * mvn -q test -Dtest=UnityHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	@Test
	public void run() throws Exception
	{
		AosNative act = Robolectric.buildActivity(AosNative.class).setup().get();
		int shown = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
		{
			String[] part = line.trim().split("\\s+", 3);
			if (part.length < 2 || part[0].startsWith("#")) continue;
			System.out.println("> " + line.trim());
			boolean onAct = part[0].equals("AosNative");
			Class<?> cls = onAct ? AosNative.class : Class.forName(part[0]);
			try
			{
				// Of several overloads, the one taking as many arguments as the line gives.
				int words = part.length > 2 ? part[2].split("\\s+").length : 0;
				Method m = null;
				for (Method c : cls.getMethods())
					if (c.getName().equals(part[1]) && (m == null || c.getParameterCount() == words)) m = c;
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
}
