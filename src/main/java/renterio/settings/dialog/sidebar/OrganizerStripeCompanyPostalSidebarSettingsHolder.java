/*
 * Flags an organizer template whose company postal code is not found in PostalCodeRegister for the
 * chosen nation. catchChanged runs a chain of guards: a missing nation, a blank code or a nation
 * the register does not know all pass unflagged, and only a failed lookup is flagged. Flagged
 * templates are listed by their company postal code.
 */
package renterio.settings.dialog.sidebar;

import common.PostalCodeRegister;
import common.T;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

import renterio.settings.dialog.holders.cup.OrganizerStripeCompanySettingsHolder;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel.OrganizerStripeSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;

@SidebarSettingsHolder.SidebarTitle("Postkod")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(OrganizerStripeCompanySettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarBlock
public class OrganizerStripeCompanyPostalSidebarSettingsHolder
        extends TemplateSidebarSettingsHolder<OrganizerStripeSettingsTemplate, OrganizerStripeSettingsModel> {

    public OrganizerStripeCompanyPostalSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.model(OrganizerStripeSettingsModel.class));
    }

    @Override
    public String getMessage(Collection<OrganizerStripeSettingsTemplate> caughtTemplates) {
        return T.T("Du måste ange ett giltigt postnummer för Stripe (Företag)");
    }

    @Override
    public String getBullet(OrganizerStripeSettingsTemplate template) {
        // Lists the company postal code as entered, so the user sees which value failed.
        return template.address_postal;
    }

    @Override
    public boolean catchAdded(OrganizerStripeSettingsTemplate template, boolean isCaught) {
        // Always false; only edits are checked.
        return false; // not applicable to added
    }

    @Override
    @SidebarFields({ "address_postal", "address_nation" })
    public boolean catchChanged(OrganizerStripeSettingsTemplate template, boolean isCaught) {
        // Each guard returns false: nothing can be checked without a nation, a code, or register
        // data for that nation.
        if (template.address_nation == null) {
            return false; // не катчим
        } else if (StringUtils.isBlank(template.address_postal)) {
            return false; // не катчим
        } else if (!PostalCodeRegister.hasNation(template.address_nation)) {
            return false; // не катчим
        } else {
            // A null lookup means the code is unknown for that nation; any found entry counts as
            // valid.
            PostalCodeRegister.PostalCodeInfo postalInfo = PostalCodeRegister.get(template.address_nation, template.address_postal);
            return postalInfo == null; // если что-либо найдено, то нет ошибки (иначе ошибка)
        }
    }
}
