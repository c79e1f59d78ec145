/*
 * Lists form parts stored as FormPart elements, turning each stored name back into a value through
 * the form's parseFormPart.
 */
package modules.regman.impl.list;

import modules.regman.iface.Form;

import org.w3c.dom.Element;

public class FormPartList extends FormEnumList<Enum>
{
    public FormPartList(Form form)
    {
        super(form, "FormPart");
    }
    
    @Override
    protected Enum parse(Form form, Element element)
    {
        return form.parseFormPart(element.getAttribute("name"));
    }
}
