/*
 * Keeps one static table of Typefaces keyed by font file name, shared by all callers, and loads
 * each font at most once by trying the app assets under Fonts/ first and then the given file path.
 * An empty name maps to the platform's normal default typeface, cached under "<default>". It
 * returns null when the context is null or when both loads throw.
 */
package com.tordavan.epsfont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class FontCache {
	private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

	public static Typeface get(String name, String path, Context context) {

		Typeface tf = null;
				
		if (context != null) {
			if (name.length() > 0) {
				// The pattern matches a backslash, a pipe or a slash, so "dir/sub\\a.ttf" becomes
				// "a.ttf". Paths that share a file name therefore share one cache entry.
				String[] nameParts = name.split("[\\\\|/]");
				name = nameParts[nameParts.length - 1];
				String assetPath = "Fonts/" + name;

				tf = fontCache.get(name);

				if (tf == null) {
					try {
						tf = Typeface.createFromAsset(context.getAssets(), assetPath);
						Log.v("epsfont", "createFromAsset " + assetPath);
					} catch (Exception e) {
						// not in the assets, fall back to the file path
					}

					if (tf == null) {
						try {
							tf = Typeface.createFromFile(path);
							Log.v("epsfont", "createFromFile " + path);
						} catch (Exception e) {
							return null;
						}
					}

					fontCache.put(name, tf);
				}
			}

			// In the shown paths, tf is still null here only when name was empty.
			if (tf == null) {
				String defName = "<default>";

				tf = fontCache.get(defName);
				if (tf == null) {
					tf = Typeface.defaultFromStyle(Typeface.NORMAL);
					fontCache.put(defName, tf);
				}
			}
		}

		return tf;
	}
}
