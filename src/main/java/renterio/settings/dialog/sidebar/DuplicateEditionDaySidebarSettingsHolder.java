/*
 * Blocks saving when two current edition days are judged to be the same day by having equal Weight
 * values. Adding a day and changing its year, month or day fields both run the same scan over
 * model.getCurrent(true). The template is caught if any other day with a different id has an equal
 * weight. Each caught day is listed as day/month, formatted from its editionDay name.
 */
package renterio.settings.dialog.sidebar;

import common.Util;
import common.sort.Weight;

import java.util.Collection;
import java.util.List;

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
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarBlock;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarFields;

/**
 *
 * Displays a sidebar message if you try to create two different edition days on the same date
 *
 */
@SidebarTitle("Turneringsdagar")
@SidebarType(SidebarTypes.error)
@SidebarLink(EditionDaySettingsHolder.class)
@SidebarBlock
public class DuplicateEditionDaySidebarSettingsHolder extends TemplateSidebarSettingsHolder<EditionDayTemplate, EditionDaysModel> {

    private Edition edition;
    /**
     * Holds the model used for the duplicate scans, fetched by its own call to
     * supermodel.editionDayModel().
     */
    private EditionDaysModel model;

    public DuplicateEditionDaySidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.editionDayModel());
        this.model = supermodel.editionDayModel();
        this.edition = supermodel.getEdition();
    }

    @Override
    public boolean catchAdded(EditionDayTemplate template, boolean isCaught) {
        Weight w = template.getWeight();
        List<EditionDayTemplate> days = model.getCurrent(true);
        for (EditionDayTemplate day : days) {
            // The id check keeps a template from matching itself. For example, days with ids 3 and
            // 5 on the same date have equal weights, so whichever one is added or edited is
            // caught.
            if (day.id != template.id && w.equals(day.getWeight())) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SidebarFields({"year", "month", "day"})
    public boolean catchChanged(EditionDayTemplate template, boolean isCaught) {

        Weight w = template.getWeight();
        List<EditionDayTemplate> days = model.getCurrent(true);
        for (EditionDayTemplate day : days) {
            // Same scan as catchAdded, run only when year, month or day changes, so a date moved
            // onto an existing day is caught as well.
            if (day.id != template.id && w.equals(day.getWeight())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getMessage(Collection<EditionDayTemplate> caughtTemplates) {
        return common.T.T("Mer än en turneringsdag har samma datum");
    }

    @Override
    public String getBullet(EditionDayTemplate template) {
        // Requires a non-null editionDay; the format pattern renders its name as day/month text.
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
