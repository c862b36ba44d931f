/*
 * Loads fonts from the assets folder fonts/ and caches each Typeface by name in a shared
 * synchronized map, so a font file is loaded at most once per process.
 */
package com.normerex.geocam.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces
{
	private static final String TAG = "Info";
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context c, String name)
	{
		if (name == null || name.length() == 0)
			return null;
		synchronized (cache)
		{
			if (!cache.containsKey(name))
			{
				try
				{
					Typeface t = Typeface.createFromAsset(c.getAssets(), "fonts/" + name);
					cache.put(name, t);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Could not get typeface '" + name + "' because " + e.getMessage());
					// A failed load is not cached, so the next call retries it; null or empty
					// names return null before any lookup.
					return null;
				}
			}
			return cache.get(name);
		}
	}
}
