/*
 * Explains what changing the overage rule does to players already entered. catchChanged flags any
 * overageStrategy edit on a form that has posts. getMessage compares the new strategy with the one
 * in the original template and appends a note that matches the transition. There is no
 * per-template bullet.
 */
package renterio.settings.dialog.sidebar;

import common.T;

import java.util.Collection;

import modules.regman.impl.forms.team.TeamPlayerSubFormImpl.OverageStrategy;

import renterio.settings.dialog.holders.regman.PlayerFormSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.PlayerFormSettingsModel;
import renterio.settings.dialog.models.regman.PlayerFormSettingsModel.PlayerFormSettingsTemplate;

@SidebarSettingsHolder.SidebarTitle("Ändrade dispensregler")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.information)
@SidebarSettingsHolder.SidebarLink(PlayerFormSettingsHolder.class)
public class PlayerOverageSidebarSettingsHolder
        extends TemplateSidebarSettingsHolder<PlayerFormSettingsTemplate, PlayerFormSettingsModel> {

    /**
     * Kept so getMessage can look up the original template for comparison.
     */
    private PlayerFormSettingsModel model;

    public PlayerOverageSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.model(PlayerFormSettingsModel.class));
        this.model = supermodel.model(PlayerFormSettingsModel.class);
    }

    @Override
    public String getMessage(Collection<PlayerFormSettingsTemplate> templates) {
        // Builds the text from the first caught template only; this requires at least one.
        PlayerFormSettingsTemplate template = templates.iterator()
                .next();

        String message = T.T("Du har ändrat dispensreglerna \n");
        // findOriginalTemplate supplies the value before the edit; if it returned null, reading
        // overageStrategy would throw.
        OverageStrategy old = model.findOriginalTemplate(template).overageStrategy;

        // A move to Request adds a note only when the old value was Allow or Deny; Request to
        // Request adds nothing beyond the header.
        if (template.overageStrategy == OverageStrategy.Request) {
            if (old == OverageStrategy.Allow) {
                message += T.T("Notera att alla redan inmatade överåriga spelare som tidigare varit godkända nu kommer att kräva godkännande. Det kan vara bra att skicka ut ett mail till alla lag som har överåriga spelare och påminna dem att gå in i systemet och skriva en motivering!");
            }
            if (old == OverageStrategy.Deny) {
                message += T.T("Notera att alla redan inmatade överåriga spelare som tidigare varit nekade nu kommer att kräva godkännande. Det kan vara bra att skicka ut ett mail till alla lag som har överåriga spelare och påminna dem att gå in i systemet och skriva en motivering!");
            }
        } else if (template.overageStrategy == OverageStrategy.Deny) {
            message += T.T("Alla redan inmatade överåriga spelare, som ni kanske godkänt tidigare, kommer att markeras som nekade.");
        } else if (template.overageStrategy == OverageStrategy.Allow) {
            message += T.T("Alla redan inmatade överåriga spelare, som ni kanske nekat tidigare, kommer att markeras som godkända.");
        }

        return message;
    }

    @Override
    public String getBullet(PlayerFormSettingsTemplate template) {
        return null;
    }

    @Override
    @SidebarFields("overageStrategy")
    public boolean catchChanged(PlayerFormSettingsTemplate template, boolean isCaught) {
        // Any change is flagged once the form has at least one post; with zero posts there is no
        // one to warn about.
        return template.form.getFormPosts()
                .size() > 0;
    }

}
