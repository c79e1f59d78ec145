/*
 * Flags an organizer template whose date-of-birth string shows a person younger than the age
 * limit, by comparing years only. catchChanged parses the year part of dob and tests it against
 * the current year minus 18; added templates are never flagged. Flagged templates are listed by
 * their raw dob string under one fixed message.
 */
package renterio.settings.dialog.sidebar;

import common.T;
import common.Util;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import renterio.settings.dialog.holders.cup.OrganizerStripeCompanySettingsHolder;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel.OrganizerStripeSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;

@SidebarSettingsHolder.SidebarTitle("Postkod")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(OrganizerStripeCompanySettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarBlock
public class OrganizerStripeBirthdateSidebarSettingsHolder
        extends TemplateSidebarSettingsHolder<OrganizerStripeSettingsTemplate, OrganizerStripeSettingsModel> {

    public OrganizerStripeBirthdateSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.model(OrganizerStripeSettingsModel.class));
    }

    @Override
    public String getMessage(Collection<OrganizerStripeSettingsTemplate> caughtTemplates) {
        return T.T("Personen måste vara minst 18 år gammal");
    }

    @Override
    public String getBullet(OrganizerStripeSettingsTemplate template) {
        // Shows the dob exactly as entered, without reformatting.
        return template.dob;
    }

    @Override
    public boolean catchAdded(OrganizerStripeSettingsTemplate template, boolean isCaught) {
        // Always false, so only an edit can raise this block.
        return false; // not applicable to added
    }

    @Override
    @SidebarFields("dob")
    public boolean catchChanged(OrganizerStripeSettingsTemplate template, boolean isCaught) {
        // A blank dob is not flagged, so a missing date passes this check.
        if (StringUtils.isBlank(template.dob)) {
            return false;
        } else {
            // Expects a year-month-day string split on dashes; any other shape, or a non-numeric
            // first part, is not flagged.
            String[] ymd = template.dob.split("-");
            if (ymd.length == 3 && Util.isNumeric(ymd[0])) {
                int year = Util.toIntSafe(ymd[0]);
                // Date.getYear() counts from 1900, hence the +1900.
                @SuppressWarnings("deprecation")
                int nowyear = new Date().getYear() + 1900;
                int limit = nowyear - 18;
                // Only the year counts: with current year N, the limit is N-18, so a birth year of
                // N-17 is flagged while N-18 passes whatever the month.
                if (year > limit) {
                    return true;
                }
            }
        }
        return false;

    }
}
