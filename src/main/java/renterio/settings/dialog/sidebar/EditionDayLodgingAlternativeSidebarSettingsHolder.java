/*
 * Blocks removing an edition day that a lodging alternative uses as its start or end day.
 * catchRemoved runs asynchronously and scans the current lodging alternative templates of the
 * shared supermodel. It catches the removed day when either endpoint has the same id. Templates
 * without an editionDay are never caught, and removal is the only catch method overridden here.
 * Each caught day is listed as day/month.
 */
package renterio.settings.dialog.sidebar;

import common.Util;

import java.util.Collection;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

import renterio.settings.dialog.holders.editionDay.EditionDaySettingsHolder;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.EditionDaysModel.EditionDayTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel.LodgingAlternativeTemplate;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarLink;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTitle;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarType;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarAsync;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarBlock;

/**
 * displays a sidebar message if you delete an edition day which is part of a lodging alternative<br>
 *
 */
@SidebarTitle("Turneringsdagar")
@SidebarType(SidebarTypes.error)
@SidebarLink(EditionDaySettingsHolder.class)
@SidebarBlock
public class EditionDayLodgingAlternativeSidebarSettingsHolder extends TemplateSidebarSettingsHolder<EditionDayTemplate, EditionDaysModel> {

    private Edition edition;
    private SuperModel supermodel;

    public EditionDayLodgingAlternativeSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.editionDayModel());
        this.edition = supermodel.getEdition();
        this.supermodel = supermodel;
    }

    @Override
    @SidebarAsync
    public boolean catchRemoved(EditionDayTemplate template, boolean isCaught) {
        // Returning false here means a template without an editionDay never reaches getBullet,
        // which calls editionDay.getName().
        if (template.editionDay == null) {
            return false;
        }

        // The alternatives are fetched through supermodel on every call rather than stored, so
        // their latest edits are used.
        for (LodgingAlternativeTemplate lat : supermodel.lodgingAlternativeModel().getCurrent(true)) {

            // startDay and endDay must be non-null. Only the two endpoints are compared: for an
            // alternative running from day id 4 to day id 6, removing day id 5 is not caught by
            // this check.
            if (lat.startDay.id == template.id) {
                return true;
            }
            if (lat.endDay.id == template.id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getMessage(Collection<EditionDayTemplate> caughtTemplates) {
        return common.T.T("Du kan inte ta bort turneringsdagar som används i boendealternativ.");
    }

    @Override
    public String getBullet(EditionDayTemplate template) {
        return template.editionDay.getName().format("<'day'>/<'month'>");
    }

    /**
     * Collects the editionDay of each template into a new collection through Util.convertList.
     */
    private Collection<EditionDay> toEditionDays(Collection<EditionDayTemplate> templates) {
        return Util.convertList(templates, new Util.Converter<EditionDayTemplate, EditionDay>() {
            @Override
            public EditionDay convert(EditionDayTemplate s) {
                return s.editionDay;
            }
        });
    }

}
