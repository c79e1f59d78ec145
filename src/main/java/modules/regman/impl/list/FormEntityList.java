/*
 * Keeps a list of entities in a form's XML, one element per entry named by the given tag and
 * holding only the numeric id in an id attribute. Reading resolves that id back through
 * EntityFactory.get.
 */
package modules.regman.impl.list;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.regman.iface.Form;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FormEntityList<T extends Entity> extends FormList<T>
{
    public FormEntityList(Form form, String tagName)
    {
        super(form, tagName);
    }

    @Override
    protected T parse(Form form, Element element)
    {
        String id = element.getAttribute("id");
        return EntityFactory.get(Integer.parseInt(id));
    }

    @Override
    protected Node serialize(T t, Document d)
    {
        Element node = d.createElement(tagName);
        node.setAttribute("id", ""+t.getId());
        return node;
    }
}
