/*
 * Copies request parameters into a post's settings, one enum field at a time, looking each field
 * up in the map by its enum name. A value is written only when one was sent and at least one of
 * these holds: overwrite is on, the post has no last revision, or that revision's value for the
 * field is empty. The PostWrapper overloads and the overloads without an overwrite flag all end in
 * the Post variant, with overwrite false by default.
 */
package modules.web.service;

import common.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modules.common.iface.Setting;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.wrap.PostWrapper;

public class ServiceUtil {

	public static void setValues(PostWrapper pw, Map<String, String> params,
			Enum<?>[] fields, boolean overwrite) {

		setValues(pw.getPost(), params, fields, overwrite);
	}

	public static void setValues(Post post, Map<String, String> params,
			Enum<?>[] fields, boolean overwrite) {

		// Values are gathered first and written in a second loop, so every field's check runs
		// before any setting changes.
		List<Tuple<Setting, String>> alives = new ArrayList<Tuple<Setting, String>>();
		for (Enum<?> f : fields) {
			PostRevision r = post.getLastRevisionFast();
			Setting setting = post.getValue(f);
			String value = params.get(f.toString());
			if (value != null) {

				// Example with overwrite false: revision value "A" and parameter "B" is skipped,
				// while revision value "" and parameter "B" writes "B".
				if (overwrite || r == null || r.getValue(f).isEmpty()) {
					alives.add(Tuple.create(setting, value));
				}
			}
		}
		for (Tuple<Setting, String> alive : alives) {
			alive.getFirst().set(alive.getSecond());
		}
	}

	public static void setValues(PostWrapper pw, Map<String, String> params,
			Enum<?>[] fields) {

		setValues(pw, params, fields, false);
	}

	public static void setValues(Post post, Map<String, String> params,
			Enum<?>[] fields) {

		setValues(post, params, fields, false);
	}

}
