/*
 * Fetches one translated text for a fixed language id by calling the database functions
 * getStaticText and read in a single query, then wraps the result in a Translation.
 */
package common;

import db.DataSet;
import db.Query;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;

import org.apache.commons.lang.StringEscapeUtils;

public class Translatore {

  private final static Query getTranslation = new Query(Translatore.class, 0, "SELECT getStaticText('%s',%d) AS id, read(getStaticText('%s',%d), %d) AS translation");

  private int languageId;

  public Translatore(int languageId) {
    this.languageId = languageId;
  }

  public Translation getTranslation(String name) {
    // The name is SQL-escaped because the query pastes it into two quoted '%s' slots.
    String quotedName = StringEscapeUtils.escapeSql(name);
    DataSet ds = getTranslation.runQuery(quotedName, languageId, quotedName, languageId, languageId);
    // A SELECT with no FROM returns exactly one row, so the result of next() is not checked.
    ds.next();
    String translation = ds.getString("translation");
    int id = ds.getInt("id");
    return new Translation(id, name, translation, (Language) LanguageImpl.SQL.getEntity(languageId));
  }

}
