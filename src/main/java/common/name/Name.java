/*
 * Base for name holders. Subclasses supply get(key) and iteration over keys. Format strings are
 * parsed into CompositeNode trees, which realize their output against this name. Parsed trees for
 * non-simple formats are kept in the shared static compiled map, so format and toJavascript reuse
 * one parse per format string. The Text-returning overloads wrap the name, a Format and the format
 * string in a NameText, creating a default Format in the formats field when none has been set.
 */
package common.name;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Text;
import modules.cup.iface.Cup;

abstract public class Name implements Iterable<String> {
    
    /**
     * Shared by every Name and thread and keyed by the raw format string; only trees that report
     * themselves as not simple are stored here.
     */
    public static final Map<String, CompositeNode> compiled = Collections.synchronizedMap(new HashMap<>());
    public Format formats = null;
    
    /**
     * Synchronized on this instance, while toJavascript locks the class, so the two can run at the
     * same time; the synchronized map covers each single get and put.
     */
    public synchronized String format(String f) {
        if (compiled.containsKey(f)) {
            return compiled.get(f).realize(this).toString();
        }
        CompositeNode cn = new CompositeNode(f, 0, false);
        String result = cn.realize(this).toString();
        
        // Simple formats are not cached, so they are parsed again on every call.
        if (!cn.isSimple()) {
            compiled.put(f, cn);
        }
        return result;
    }
    
    /**
     * Wraps the compiled expression in a one-argument JavaScript function; a compiled expression E
     * yields "function(name){\n    return E;\n}".
     */
    public static synchronized String toJavascript(String f) {
        if (compiled.containsKey(f)) {
            return "function(name){\n    return " + compiled.get(f).toJavascript() + ";\n}";
        }
        CompositeNode cn = new CompositeNode(f, 0, false);
        String result = "function(name){\n    return " + cn.toJavascript() + ";\n}";
        if (!cn.isSimple()) {
            compiled.put(f, cn);
        }
        
        return result;
    }
    
    public Text format(String format, Format formats) {
        return new NameText(this, formats, format, true);
    }
    
    public Text format(String format, Format formats, boolean translate) {
        return new NameText(this, formats, format, translate);
    }
    
    /**
     * Unlike the overloads that take a Format, this one uses the instance's own formats, creating
     * it on first use.
     */
    public Text format(String format, boolean translate) {
        if (formats == null) {
            formats = new Format();
        }
        return new NameText(this, formats, format, translate);
    }
    
    /**
     * Texts built from a cup format enum are never marked for translation.
     */
    public Text format(Cup.Formats format, Format formats) {
        return new NameText(this, formats, format.toString(), false);
    }
    
    public Text text(String s) {
        if (formats == null) {
            formats = new Format();
        }
        return format(s, formats);
    }
    
    /**
     * Uses an empty NameImpl, so the text carries only the given string, with a fresh Format and
     * translation enabled.
     */
    public static Text translate(String string) {
        NameImpl name = new NameImpl();
        return name.format(string, new Format());
    }
    
    abstract public String get(String name);
    
    public Name setFormats(Format formats) {
        this.formats = formats;
        return this;
    }
    
    public Text formatText(String format) {
        if (formats == null) {
            formats = new Format();
        }
        return format(format, formats);
    }
    
    public Text formatText(Cup.Formats f) {
        if (formats == null) {
            formats = new Format();
        }
        return format(f, formats);
    }
}
