/*
 * Keeps a list of plain strings in a form's XML, one element per entry named by the caller's key,
 * with the text in a value attribute.
 */
package modules.regman.impl.list;

import modules.regman.iface.Form;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FormStringList extends FormList<String>
{

    public FormStringList(Form form, String key)
    {
        super(form, key);
    }

    @Override
    protected String parse(Form form, Element element)
    {
        return element.getAttribute("value");
    }

    @Override
    protected Node serialize(String t, Document d)
    {
        Element node = d.createElement(tagName);
        node.setAttribute("value", t);
        return node;
    }

}
