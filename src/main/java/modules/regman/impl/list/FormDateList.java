/*
 * Keeps a form's list of dates as TeamTime elements, each holding epoch milliseconds in a time
 * attribute. It also exposes two count settings stored as the req and reqWe attributes of the
 * container element.
 */
package modules.regman.impl.list;

import java.util.Date;

import modules.common.iface.Setting;
import modules.regman.iface.Form;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FormDateList extends FormList<Date>
{
    public FormDateList(Form form)
    {
        super(form, "TeamTime");
    }
    
    @Override
    protected Date parse(Form form, Element element)
    {
        // A missing time attribute reads as an empty string, which makes Long.parseLong throw
        // NumberFormatException.
        long time = Long.parseLong(element.getAttribute("time"));
        return new Date(time);
    }

    @Override
    protected Node serialize(Date t, Document d)
    {
        Element node = d.createElement(tagName);
        node.setAttribute("time", ""+t.getTime());
        return node;
    }
    
    public Setting getRequiredCount()
    {
        return getListAttribute("req");
    }
    
    public Setting getRequiredWeekendCount()
    {
        return getListAttribute("reqWe");
    }
}
