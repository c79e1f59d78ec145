/*
 * Flags lodging alternatives that are removed while teams still hold bookings on them, as an error
 * entry in the settings sidebar that links to the lodging-alternatives page. catchRemoved decides
 * which removed templates are caught. getMessage and getBullet supply the warning text and one
 * line per template.
 */
package renterio.settings.dialog.sidebar;

import java.util.Collection;

import renterio.settings.dialog.holders.regman.LodgingAlternativesSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;

@SidebarSettingsHolder.SidebarTitle(value="Boendebokningar")
@SidebarSettingsHolder.SidebarType(value=SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(value=LodgingAlternativesSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarBlock
public class LodgingAlternativeHasBookingsSidebarSettingsHolder extends TemplateSidebarSettingsHolder<LodgingAlternativesModel.LodgingAlternativeTemplate, LodgingAlternativesModel>{
    public LodgingAlternativeHasBookingsSidebarSettingsHolder(SuperModel supermodel){
        super(supermodel.lodgingAlternativeModel());
    }

    @Override
    public String getMessage(Collection<LodgingAlternativesModel.LodgingAlternativeTemplate> caughtTemplates){
        return common.T.T("Du försöker ta bort boendealternativ som lag redan har bokat. Du måste först avboka och sedan ta bort boendealternativet!");
    }

    @Override
    public String getBullet(LodgingAlternativesModel.LodgingAlternativeTemplate template){
        return template.toString();
    }

    @Override
    public boolean catchAdded(LodgingAlternativesModel.LodgingAlternativeTemplate template, boolean isCaught){ return false; } //Do not catch added objects.

    @Override
    public boolean catchRemoved(LodgingAlternativesModel.LodgingAlternativeTemplate template, boolean isCaught){
        // A template whose lodgingAlternative is null is never caught. Otherwise a booking count
        // of 1 or more is caught, and 0 lets the removal pass.
        if (template.lodgingAlternative != null)
            return template.lodgingAlternative.getBookings() > 0;
        else
            return false;
    }
}
