/*
 * Realizes format templates against its own name values, keeping parsed templates in a static
 * concurrent map keyed by template text. Keys shaped like head_tail are resolved by looking up
 * head in the parent, then translating head_tail through TextImpl in the language set by setLang,
 * or in the context's default language when none is set.
 */
package common.name;

import common.context.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modules.common.iface.Language;
import modules.common.impl.TextImpl;

public class Format extends NameImpl {

  private static Map<String,CompositeNode> compiled = new ConcurrentHashMap<String, CompositeNode>();

  /**
   * Formats through the current context's cup formats, not through a Format instance the caller
   * holds.
   */
  public static String f(String f) {
    return Context.getContext().getCup().getFormats().format(f);
  }

  @Override
  public String format(String f) {
    if(compiled.containsKey(f)) {
      String s = compiled.get(f).realize(this).toString();
      return s;
    }
    CompositeNode cn = new CompositeNode(f, 0, true);
    String result = cn.realize(this).toString();
    // Templates that parse to a single literal run are realized but not stored, so only templates
    // with tags fill the map.
    if(!cn.isSimple())
      compiled.put(f, cn);
    return result;
  }

  public String original(String key) {
    return super.get(key);
  }

  @Override
  public String get(String key) {
    // Only keys made of two or more non-empty parts joined by single underscores match; for
    // team_name, head is the parent's value for team, tail is name, and the text key becomes that
    // value followed by _name. Any other key, or a missing head, yields "".
    if(key.matches("[^_]+(_[^_]+)+")) {
      String head = super.get(key.split("_")[0]);
      String tail = key.substring(key.indexOf('_')+1);
      if(head == null)
        return "";
      if (lang == null)
        return TextImpl.getStatic(head + "_" + tail).get(Context.getContext().getCup().getDefaultLanguage());
      return TextImpl.getStatic(head + "_" + tail).get(lang);
    }
    return "";
  }
  
  private Language lang;
  
  public void setLang(Language lang) {
    this.lang = lang;
  }

}
