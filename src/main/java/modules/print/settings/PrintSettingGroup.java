/*
 * Wraps a settings group element and exposes its title, expanded flag and settings; each
 * getSettings call wraps every setting descendant in a fresh PrintSetting, in document order.
 */
package modules.print.settings;

import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.print.PrintReport;

import org.w3c.dom.Element;

/**
 * Class corresponding to a group of settings
 */
public class PrintSettingGroup {
    private Element element;
    private PrintReport report;
    
    public PrintSettingGroup(Element element, PrintReport report) {
        this.element = element;
        this.report = report;
    }
    
    public List<PrintSetting> getSettings() {
        List<PrintSetting> settings = new ArrayList<PrintSetting>();
        
        List<Element> elements = 
            Util.convertList(Util.nodesToList(element.getElementsByTagName("setting")));
        for (Element e: elements) {
            settings.add(new PrintSetting(e));
        }
        
        return settings;
    }
    
    public String getTitle() {
        return element.getAttribute("title");
    }
    
    public boolean isExpanded() {
        // Only the value "false" collapses the group; a missing attribute reads as an empty string
        // from the DOM and so counts as expanded.
        return !Util.equals(element.getAttribute("expanded"), "false");
    }
}
