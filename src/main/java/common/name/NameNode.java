/*
 * Base node of a parsed format string. Each node spans [start, end) of the shared source string.
 * Subclasses decide where the node ends, render it against a Name and emit JavaScript. The public
 * constructor calls findEnd at once, so a subclass must compute end from string, start and
 * requireAsterix before its own fields are set. The protected constructor takes an end that is
 * already known.
 */
package common.name;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class NameNode {
    public int start;
    public int end;
    protected String string;
    protected boolean requireAsterix;
    
    public NameNode(String string, int start, boolean requireAsterix) {
        this.string = string;
        this.start = start;
        this.requireAsterix = requireAsterix;
        findEnd();
    }
    
    protected NameNode(String string, int start, int end, boolean requireAsterix) {
        this.string = string;
        this.start = start;
        this.requireAsterix = requireAsterix;
        this.end = end;
    }
    
    abstract protected void findEnd();

    /**
     * Searches only inside this node's span. On a hit, a CompositeNode starts at the last
     * character of the match, so a match ending at index 10 starts the child at 9. With no hit, an
     * EmptyNode with the same flag is returned.
     */
    protected NameNode match(Pattern p) {
        Matcher m = p.matcher(string);
        m.region(start, end);
        if (m.find()) {
            return new CompositeNode(string, m.end()-1, requireAsterix);
        }
        return new EmptyNode(requireAsterix);
    }
    
    abstract public CharSequence realize(Name name);

    abstract public CharSequence toJavascript();
    
    abstract protected boolean isEmpty();
    
    public boolean isString() {
        return false;
    }
    
    /**
     * Raw text of the span, with end exclusive.
     */
    public String getString() {
        return string.substring(start, end);
    }
    
    abstract public List<StringNode> getStringNodes();
    abstract public List<TagNode> getTagNodes();
}
