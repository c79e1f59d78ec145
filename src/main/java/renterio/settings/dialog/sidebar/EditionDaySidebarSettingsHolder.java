/*
 * Blocks edits that would leave scheduled matches on a day that is no longer a play day. Three
 * cases run the same counting query over the day's start and end times for the edition: adding a
 * non-play day, removing any day, and switching isPlayDay to false. The template is caught when
 * the count is positive, and that count is recorded in removedDayMatchCounts so that getBullet can
 * show it later. catchRemoved and catchChanged are marked async; catchAdded is not.
 */
package renterio.settings.dialog.sidebar;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

import renterio.settings.dialog.holders.editionDay.EditionDaySettingsHolder;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.EditionDaysModel.EditionDayTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarLink;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTitle;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarType;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarAsync;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarBlock;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarFields;

/**
 * displays a sidebar message if you delete one or more edition days which have matches in any scheduled game<br>
 *
 */
@SidebarTitle("Turneringsdagar")
@SidebarType(SidebarTypes.error)
@SidebarLink(EditionDaySettingsHolder.class)
@SidebarBlock
public class EditionDaySidebarSettingsHolder extends TemplateSidebarSettingsHolder<EditionDayTemplate, EditionDaysModel> {

    /**
     * Counts schedule entities whose start time lies between the two %tQ values (Formatter's
     * milliseconds since the epoch) at any location linked to the edition. BETWEEN includes both
     * ends, and the edition fills %d.
     */
    @Cached({Taints.schedule, Taints.general})
    private static final Query getScheduledEntitiesInDay = new Query(EditionDaySidebarSettingsHolder.class, 0,
            "SELECT count(se.entityId) FROM cm.scheduleEntities AS se,"
            + "\t\t\t\t  cm.rel_editionLocations AS el"
            + "\t\t WHERE se.starttime BETWEEN %tQ AND %tQ"
            + "\tAND se.locationId = el.locationId AND el.editionId = %d");

    /**
     * Written by the catch methods and read by getBullet. Entries are only added or overwritten
     * and never cleared, so an earlier count stays until the same day is counted above zero again.
     */
    private Map<EditionDay, Integer> removedDayMatchCounts = new HashMap<>();
    private Edition edition;

    public EditionDaySidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.editionDayModel());
        this.edition = supermodel.getEdition();
    }

    @Override
    public boolean catchAdded(EditionDayTemplate template, boolean isCaught) {
        if (template.editionDay == null) {
            return false;
        }
        // Only an added day that is not a play day is counted; an added play day is never caught.
        if (!template.isPlayDay) {
            int count = getScheduledEntitiesInDay.getIntValue(template.editionDay.getBeginningOfDay(), template.editionDay.getEndOfDay(), edition);
            if (count > 0) {
                removedDayMatchCounts.put(template.editionDay, count);
            }
            return count > 0;
        }
        return false;
    }

    @Override
    @SidebarAsync
    public boolean catchRemoved(EditionDayTemplate template, boolean isCaught) {
        if (template.editionDay == null) {
            return false;
        }
        // Removal is counted whatever the value of isPlayDay.
        int count = getScheduledEntitiesInDay.getIntValue(template.editionDay.getBeginningOfDay(), template.editionDay.getEndOfDay(), edition);
        if (count > 0) {
            removedDayMatchCounts.put(template.editionDay, count);
        }
        return (count > 0);
    }

    @Override
    @SidebarAsync
    @SidebarFields({"isPlayDay"})
    public boolean catchChanged(EditionDayTemplate template, boolean isCaught) {

        if (template.editionDay == null) {
            return false;
        }

        // Only a switch to false is counted. For example, a day with 3 scheduled matches switched
        // to non-play stores 3 and is caught, and getBullet then fills X with the day/month text
        // and Y with 3.
        if (!template.isPlayDay) {
            int count = getScheduledEntitiesInDay.getIntValue(template.editionDay.getBeginningOfDay(), template.editionDay.getEndOfDay(), edition);
            if (count > 0) {
                removedDayMatchCounts.put(template.editionDay, count);
            }
            return count > 0;
        }
        return false;
    }

    @Override
    public String getMessage(Collection<EditionDayTemplate> caughtTemplates) {
        return common.T.T("Du har valt att ta bort turneringsdagar där det redan finns schemalagda matcher. Rensa schemat först, innan du tar bort turneringsdagen.");
    }

    @Override
    public String getConfirmationMessage(Collection<EditionDayTemplate> caughtTemplates) {
        // Unlike getBullet, this passes the caught templates themselves to common.T.and rather
        // than their formatted day names.
        return common.T.T("Bekräfta: Ta bort den X", common.T.and(caughtTemplates));
    }

    @Override
    public String getBullet(EditionDayTemplate template) {
        // The count is looked up in removedDayMatchCounts; a day that was never counted above zero
        // has no entry, which yields null.
        return common.T.T("X: Y st matcher", template.editionDay.getName().format("<'day'>/<'month'>"), removedDayMatchCounts.get(template.editionDay));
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
