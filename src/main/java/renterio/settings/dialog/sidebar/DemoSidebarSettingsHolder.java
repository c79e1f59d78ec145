/*
 * Warns when the cup or edition demo flag changes while registration is open in at least one
 * sub-cup. Whether registration is open is worked out once in the constructor from the edition's
 * status tags. Tag changes made later in the holder's lifetime are therefore not seen by
 * catchChanged.
 */
package renterio.settings.dialog.sidebar;

import java.util.Collection;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import renterio.settings.dialog.holders.cup.CupDemoSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarLink;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTitle;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarType;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarAsync;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarFields;

@SidebarTitle("Ändring av demoläge")
@SidebarType(SidebarTypes.warning)
@SidebarLink(CupDemoSettingsHolder.class)
public class DemoSidebarSettingsHolder extends TemplateSidebarSettingsHolder<CupModel.CupTemplate, CupModel> {

    /**
     * True once any sub-cup lacks the Application_Stop status tag; it stays false when the edition
     * has no sub-cups.
     */
    private boolean regOpen;

    public DemoSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.cupModel());

        Edition edition = supermodel.getEdition();
        // The loop never resets regOpen, so a single open sub-cup is enough. For example, with two
        // sub-cups of which only one is stopped, regOpen ends true.
        for (SubCup sc : edition.getSubCups()) {
            boolean stopped = edition.hasStatusTag(sc, Edition.EditionStatusTags.Application_Stop);
            if (!stopped) {
                regOpen = true;
            }
        }
    }

    @Override
    @SidebarAsync
    @SidebarFields({"cupIsDemo", "editionIsDemo"})
    public boolean catchChanged(CupModel.CupTemplate template, boolean isCaught) {

        // The changed template is not inspected; the answer depends only on the state captured at
        // construction.
        if (regOpen) {
            return true;
        }
        return false;
    }

    @Override
    public String getMessage(Collection<CupModel.CupTemplate> caughtTemplates) {
        return common.T.T("Eftersom du ändrar i cupens/utgåvans demoläge kommer anmälan att stängas tills du öppnar den manuellt nästa gång");
    }

    @Override
    public String getBullet(CupModel.CupTemplate template) {
        return null;
    }

}
