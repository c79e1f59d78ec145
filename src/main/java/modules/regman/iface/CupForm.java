/*
 * Extends the form contract for cup registrations with access to the edition, sub-cup and
 * tournament, a confirmation setting, a test-mode flag and a list of previous forms.
 */
package modules.regman.iface;

import java.util.List;

import modules.common.iface.Setting;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.regman.wrap.PostWrapper;

public interface CupForm<W extends PostWrapper> extends Form<W> {
    Edition getEdition();
    SubCup getSubCup();
    Tournament getTournament();
    Setting shouldSendConfirmation();
    boolean isTestMode();
    void setTestMode(boolean mode);
    <T extends CupForm<?>> List<T> getPrevious();
}
