/*
 * Provides text helpers for templates: building composite names, turning a text key plus
 * positional values into a Text, translating keys into the request's language, rendering wiki
 * text, and describing entities or colors. The instance methods use the language given to the
 * constructor. The static simpleText helpers need no instance state.
 */
package modules.web.tools;

import common.Util;
import common.name.Format;
import common.name.Name;
import common.name.NameImpl;
import common.name.Nameable;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.web.core.WebRequest;

public class BaptizerTool {
  public Name newName() {
    return new CompositeName();
  }

  public Name extend(Name name) {
    return new CompositeName(name);
  }

  /**
   * Forwards the count as the single "value" parameter of the named text.
   */
  public static Text plural(int value, String textName) {
    return simpleText(textName, value);
  }

  public static Text simpleText(String textName, String... values) {
    CompositeName name = new CompositeName();
    for (int i = 0; i < values.length; i++) {
      // Keys run "value", "value1", "value2" and so on; for example, values ("a", "b", "c") become
      // value=a, value1=b, value2=c.
      String key = "value" + (i == 0 ? "" : i);
      name.add(key, values[i]);
    }
    
    return name.text(textName);
  }

  public static Text simpleText(String textName, int... values) {
    CompositeName name = new CompositeName();
    for (int i = 0; i < values.length; i++) {
      String key = "value" + (i == 0 ? "" : i);
      name.add(key, values[i]);
    }
    
    return name.text(textName);
  }

  public static Text simpleTextObjects(String textName, Object... values) {
    CompositeName name = new CompositeName();
    for (int i = 0; i < values.length; i++) {
      String key = "value" + (i == 0 ? "" : i);
      name.add(key, values[i]);
    }
    
    return name.text(textName);
  }

  public static Text simpleText(String textName, Name n) {
    return n.text(textName);
  }

  private Cup cup;
  private Language language;
  private Format formats;
  private WebRequest wr;
  
  public BaptizerTool(WebRequest web2Request, Cup cup, Language lang) {
    this.wr = web2Request;
    this.cup = cup;
    this.language = lang;
    // formats is set only when a cup is given and stays null otherwise.
    if(this.cup != null) {
      this.formats = cup.getFormats();
    }
  }

  public String T(String key) {
    if(key == null) {
      return "";
    }
    
    return NameImpl.translate(key).get(language);
  }
  
  public String T(Enum<?> key) {
    if(key == null) {
      return "";
    }
    
    // Enum keys are translated by their toString text, so a constant Foo looks up the key "Foo".
    return T("" + key);
  }
  
  public String read(Text text) {
    String source = text.get(language);
    
    // Reads the text in the tool's language, then renders it as wiki markup through a new WebTool
    // bound to the same request.
    return new WebTool(wr).renderWiki(source);
  }

  public String escapeT(String key) {
    String result = T(key);
    // Only double quotes are backslash-escaped; backslashes already present in the translation are
    // left as they are.
    result = result.replace("\"", "\\\"");

    return result;
  }
  
  public String describe(Entity entity, String context) {
    // valueOf throws if context names no EntityDescriptionContext constant. When the description
    // is null or empty, the method falls back to the entity's "name" name part.
    String description = new EntityDescriptionWrapper(entity).getString(EntityDescriptionWrapper.EntityDescriptionContext.valueOf(context), language);
    if(Util.isNullOrEmpty(description)) {
      description = new Nameable(entity).getName().get("name");
    }
    
    return description;
  }

  public String getDescription(Entity entity, String context) {
    String description = new EntityDescriptionWrapper(entity).getString(EntityDescriptionWrapper.EntityDescriptionContext.valueOf(context), language);

    return description;
  }
  
  public String nameColors(List<Color> colors) {
    if(colors == null) {
      // A null list yields the literal text "null". Otherwise each color's name is translated and
      // the results are joined with "/", giving for example "Red/White".
      return "null";
    }
    
    List<String> colorNames = new ArrayList<>();
    for(Color color : colors) {
      colorNames.add(T(color.getName().get("name")));
    }
    
    return Util.join(colorNames, "/");
  }
}
