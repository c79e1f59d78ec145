/*
 * Shared helpers for the backup services: they write one output line per record and cache the
 * English language on first use.
 */
package modules.web.service.backup;

import common.Util;

import java.io.IOException;
import java.io.Writer;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;

public class BackupServiceUtil {
	
	private static Language lang;
	
	public static void writeLine(Writer writer, String table, Object ... objs) throws IOException {
		
		Object [] newObjs = new Object [objs.length];

		for (int i = 0; i < objs.length; i++) {
			Object o = objs[i];
			if (o instanceof String) {
				// Only String values are wrapped in single quotes; numbers, booleans and other
				// objects go to Util.join unchanged, after a "table:" prefix.
				o = "'" + o + "'";
			}
			newObjs[i] = o;
		}

		String line = table + ":" + Util.join(newObjs, ",");
		writer.write(line+"\n");
	}
	
	public static Language getLanguage() {
		if (lang == null) {
			lang = LanguageImpl.getByCode.getEntity("en");
		}
		return lang;
	}
	
}
