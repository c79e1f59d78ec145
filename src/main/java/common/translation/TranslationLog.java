/*
 * Records a translation in the database by passing key, language, text id, translation, url and
 * example to the logTranslation SQL function.
 */
package common.translation;

import db.Query;

import modules.common.iface.Language;

public class TranslationLog {
	

	private static final Query query_logTranslation = new Query(TranslationLog.class, 0, "SELECT logTranslation('%s', %d, %d, '%s', '%s', '%s')");
	
	public static void log(String key, Language lang, int textId, String translation, String url, String example) {
		
		query_logTranslation.runQuery(key, lang, textId, translation, url, example);
		
	}

}
