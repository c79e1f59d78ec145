/*
 * Wraps one setting element of a DOM document and reads its key, default and type attributes on
 * each call, without caching.
 */
package modules.print.settings;

import common.Util;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Class representing a single setting
 */
public class PrintSetting {
    private Element element;
    
    public enum PrintSettings {
        radio,
        checkbox,
        radio_combo,
        checkbox_combo
    }
    
    public PrintSetting(Element element) {
        this.element = element;
    }
    
    public String getKey() {
        return element.getAttribute("key");
    }
    
    public String getDefault() {
        return element.getAttribute("default");
    }
    
    public int getDefaultInt() {
        return Util.toInt(element.getAttribute("default"));
    }
    
    /**
     * The type attribute must match a constant name exactly, case included; any other or missing
     * value makes valueOf throw IllegalArgumentException.
     */
    public PrintSettings getType() {
        return PrintSettings.valueOf(element.getAttribute("type"));
    }
    
    /**
     * getElementsByTagName matches all descendants, not only direct children, in document order.
     */
    public List<Element> getElements(String tagName) {
        return Util.convertList(Util.nodesToList(element.getElementsByTagName(tagName)));
    }
    
    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

}
