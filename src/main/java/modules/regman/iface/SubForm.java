/*
 * A form that sits under a parent form of type P; the getter returns P, while the setter accepts
 * any Form.
 */
package modules.regman.iface;

import modules.regman.wrap.PostWrapper;

public interface SubForm<W extends PostWrapper, P extends Form> extends Form<W> {

    P getParentForm();

    void setParentForm(Form<?> parentForm);

}
