/*
 * Time sub-form whose parent is LocalRefereeSubFormImpl rather than LocalRefereeForm, wrapping
 * posts as LocalRefereeTimePostWrapper. It exposes the edition days as a form list and a setting
 * for letting referees edit time notes.
 */
package modules.regman.iface;

import modules.common.iface.Setting;
import modules.cup.iface.EditionDay;
import modules.regman.impl.forms.referee.LocalRefereeSubFormImpl;
import modules.regman.impl.list.FormList;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;

public interface LocalRefereeTimeForm extends SubForm<LocalRefereeTimePostWrapper, LocalRefereeSubFormImpl> {
    public FormList<EditionDay> getEditionDays();
    public Setting letRefereesEditTimeNotes();
}
