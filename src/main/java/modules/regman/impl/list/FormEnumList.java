/*
 * Writes enum values into a form's XML as elements carrying the constant's name() in a name
 * attribute; subclasses supply parse to turn that name back into a value.
 */
package modules.regman.impl.list;

import modules.regman.iface.Form;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class FormEnumList<T extends Enum> extends FormList<T>
{
    public FormEnumList(Form form, String tagName)
    {
        super(form, tagName);
    }

    @Override
    protected Node serialize(T e, Document d)
    {
        Element node = d.createElement(tagName);
        node.setAttribute("name", e.name());
        return node;
    }

}
