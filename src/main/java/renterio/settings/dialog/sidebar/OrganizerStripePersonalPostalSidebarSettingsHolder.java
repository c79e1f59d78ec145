/*
 * Applies the same postal-code check as the company variant, but to the personal address fields of
 * the organizer template. A template is flagged only when a nation is set, the personal code is
 * non-blank, the register knows the nation, and the lookup for that code returns nothing. Added
 * templates are never flagged, and flagged ones are listed by their personal code.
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
public class OrganizerStripePersonalPostalSidebarSettingsHolder
        extends TemplateSidebarSettingsHolder<OrganizerStripeSettingsTemplate, OrganizerStripeSettingsModel> {

    public OrganizerStripePersonalPostalSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.model(OrganizerStripeSettingsModel.class));
    }

    @Override
    public String getMessage(Collection<OrganizerStripeSettingsTemplate> caughtTemplates) {
        return T.T("Du måste ange ett giltigt postnummer för Stripe (Personlig)");
    }

    @Override
    public String getBullet(OrganizerStripeSettingsTemplate template) {
        // Lists the personal postal code, not the company one, as the bullet.
        return template.personal_postal;
    }

    @Override
    public boolean catchAdded(OrganizerStripeSettingsTemplate template, boolean isCaught) {
        // Always false, so a newly added template is never blocked here.
        return false; // not applicable to added
    }

    @Override
    @SidebarFields({ "personal_postal", "personal_nation" })
    public boolean catchChanged(OrganizerStripeSettingsTemplate template, boolean isCaught) {
        // A nation outside the register is let through rather than flagged, because there is no
        // data to check it against.
        if (template.personal_nation == null) {
            return false; // не катчим
        } else if (StringUtils.isBlank(template.personal_postal)) {
            return false; // не катчим
        } else if (!PostalCodeRegister.hasNation(template.personal_nation)) {
            return false; // не катчим
        } else {
            // Flags only when the lookup returns null; any entry found means there is no error.
            PostalCodeRegister.PostalCodeInfo postalInfo = PostalCodeRegister.get(template.personal_nation, template.personal_postal);
            return postalInfo == null; // если что-либо найдено, то нет ошибки (иначе ошибка)
        }
    }
}
