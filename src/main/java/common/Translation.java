/*
 * Plain holder for one translated text: the id and translation read from the database, the name
 * that was looked up, and the Language it belongs to. All fields are set once in the constructor.
 */
package common;

import modules.common.iface.Language;

public class Translation {

  private int id;
  private Language language;
  private String name;
  private String translation;

  public Translation(int id, String name, String translation, Language language) {
    super();
    this.id = id;
    this.language = language;
    this.translation = translation;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public Language getLanguageId() {
    return language;
  }

  public String getName() {
    return name;
  }

  public String getTranslation() {
    return translation;
  }
}
