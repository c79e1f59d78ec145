/*
 * Returns an enum's toString text, or the marker "-=No such part=-" when the part is null.
 */
package modules.web.tools;

public class FormPartTool {
  public String name(Enum part) {
    if(part != null) {
      return part.toString();
    }
    
    return "-=No such part=-";
  }
}
