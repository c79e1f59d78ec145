/*
 * Stands for an absent template: it spans an empty string at offset 0, reports itself empty,
 * realizes to "" and emits a quoted empty string as JavaScript. Each getter returns a fresh empty
 * list.
 */
package common.name;

import java.util.ArrayList;
import java.util.List;

public class EmptyNode extends NameNode {

  public EmptyNode(boolean requireAsterix) {
    super("", 0, requireAsterix);
  }

  @Override
  protected boolean isEmpty() {
    return true;
  }

  @Override
  public CharSequence realize(Name name) {
    return "";
  }

  @Override
  protected void findEnd() {
    return;
  }

  @Override
  public List<StringNode> getStringNodes() {
    return new ArrayList<StringNode>();
  }

  @Override
  public List<TagNode> getTagNodes() {
    return new ArrayList<TagNode>();
  }
  
  @Override
  public CharSequence toJavascript() {
    return "\"\"";
  }

}
