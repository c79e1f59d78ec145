/*
 * Lists form tasks stored as FormTask elements, turning each stored name back into a value through
 * the form's parseFormTask.
 */
package modules.regman.impl.list;

import modules.regman.iface.Form;

import org.w3c.dom.Element;

public class FormTaskList extends FormEnumList<Enum>
{
    public FormTaskList(Form form)
    {
        super(form, "FormTask");
    }
    
    @Override
    protected Enum parse(Form form, Element element)
    {
        return form.parseFormTask(element.getAttribute("name"));
    }
}
