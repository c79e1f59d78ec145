/*
 * Parses a template string, beginning at a start offset, into a flat list of child nodes. Text
 * that TagNode accepts at a '<' becomes a tag node; all other text becomes string nodes, and
 * adjacent string runs are merged into one. realize concatenates the children's output against a
 * Name, and toJavascript joins their JavaScript forms with '+'. The string-node and tag-node
 * getters collect descendants from every child. The list-taking constructor accepts children that
 * are already parsed instead of scanning.
 */
package common.name;

import java.util.ArrayList;
import java.util.List;

public class CompositeNode extends NameNode {

  /**
   * Filled by findEnd, or supplied whole by the list constructor; realize and the getters iterate
   * it in source order.
   */
  protected List<NameNode> nodes;

  public CompositeNode(String string, int start, boolean requireAsterix) {
    super(string, start, requireAsterix);
  }

  public CompositeNode(List<NameNode> nodes, String string, int start, int end, boolean requireAsterix) {
    super(string, start, end, requireAsterix);
    this.nodes = nodes;
  }

  @Override
  protected void findEnd() {
    nodes = new ArrayList<NameNode>();
    // An empty string leaves nodes empty and returns before end is assigned, so realize gives ""
    // and toJavascript gives a quoted empty string.
    if(string.length() == 0)
      return;
    // A leading quote opens a quoted section and is skipped; when start is not 0 the next quote
    // closes it.
    int current = string.charAt(start) == '\'' ? start + 1 : start;
    while(current < string.length()) {
      switch(string.charAt(current)) {
      case '<':
        // When TagNode construction throws, the '<' is handled as literal text, and the new string
        // node extends the previous string node's end, so failed tags continue the current literal
        // run instead of starting a new node.
        try {
          TagNode node = new TagNode(string, current, requireAsterix);
          current = node.end;
          nodes.add(node);
        } catch(Exception e) {
          StringNode node = new StringNode(string, current, requireAsterix);
          current = node.end;
          if(!nodes.isEmpty() && nodes.get(nodes.size() - 1).isString())
            nodes.get(nodes.size() - 1).end = node.end;
          else
            nodes.add(node);
        }
        break;
      case '\'':
        // In a nested template (start not 0) a quote ends this composite, leaving end on the quote
        // for the caller; at start 0 the quote is literal text and falls through to default.
        if(start != 0) {
          end = current;
          return;
        } // else don't break, continue according to default
      default:
        StringNode node = new StringNode(string, current, requireAsterix);
        current = node.end;
        if(!nodes.isEmpty() && nodes.get(nodes.size() - 1).isString())
          nodes.get(nodes.size() - 1).end = node.end;
        else
          nodes.add(node);
      }
    }
    // Reaching the end of the input without a closing quote makes this node span the rest of the
    // string.
    end = string.length();
  }

  @Override
  protected boolean isEmpty() {
    return false;
  }

  @Override
  public CharSequence realize(Name name) {
    // The capacity is a guess of twice the source span; the builder grows if the output is longer.
    StringBuilder sb = new StringBuilder((end - start) * 2);
    for(NameNode nn : nodes)
      sb.append(nn.realize(name));
    return sb;
  }

  /**
   * True when the template is a single literal run; Format uses this to decide whether to cache
   * the parse.
   */
  public boolean isSimple() {
    return nodes.size() == 1 && nodes.get(0).isString();
  }

  @Override
  public List<StringNode> getStringNodes() {
    List<StringNode> list = new ArrayList<StringNode>();
    for(NameNode node : nodes)
      list.addAll(node.getStringNodes());
    return list;
  }

  @Override
  public List<TagNode> getTagNodes() {
    List<TagNode> list = new ArrayList<TagNode>();
    for(NameNode node : nodes)
      list.addAll(node.getTagNodes());
    return list;
  }

  public List<NameNode> getNodes() {
    return nodes;
  }
  
  @Override
  public CharSequence toJavascript() {
    StringBuilder sb = new StringBuilder();
    for(NameNode nn : nodes) {
      sb.append("+");
      sb.append(nn.toJavascript());
    }
    // With no children the result is a quoted empty string; otherwise the leading '+' is removed,
    // so children A and B give A+B.
    if(sb.length() == 0)
      return "\"\"";
    sb.deleteCharAt(0);
    return sb;
  }

}
