/*
 * Resolves a class's settings path and caches it in a synchronized map. A SettingsPath value is
 * split on "/", each segment is run through T.T_pure, and the segments are rejoined.
 * SettingsPathFromHolder instead takes the path of the class it names, recursively. A class with
 * neither annotation returns null, which is not cached, so it is checked again on every call.
 */
package renterio.settings;

import common.T;
import common.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPathFromHolder;

public class SettingsUtil {

	private static Map<Class<?>, String> paths = Collections.synchronizedMap(new HashMap<Class<?>, String>());

	public static String getPath(Class<?> c) {

		if (paths.containsKey(c)) {

			return paths.get(c);

		} else {

			SettingsPath pathAnnotation = c.getAnnotation(SettingsPath.class);

			if (pathAnnotation != null) {

				String[] parts = pathAnnotation.value().split("/");

				for (int i = 0; i < parts.length; i++) {

					parts[i] = T.T_pure(parts[i]); 
				}

				String path = Util.join(parts, "/");
				paths.put(c, path);
				return path;
			}

			SettingsPathFromHolder spfh = c.getAnnotation(SettingsPathFromHolder.class);

			if (spfh != null) {

				String path = getPath(spfh.value());
				paths.put(c, path);
				return path;
			}

			return null;
		}
	}
}
