/*
 * Blocks saving while the edition has no tournament days. When the days model is empty, update
 * shows this error entry and disables the manifest. Otherwise it hides the entry and re-enables
 * the manifest. update runs at construction, on each added or removed day, and on super-model
 * changes once the days model is built. The UI is a single wrapped label and has nothing to
 * refresh asynchronously.
 */
package renterio.settings.dialog.sidebar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.holders.editionDay.EditionDaySettingsHolder;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;

@SidebarSettingsHolder.SidebarTitle(value="Turneringsdagar")
@SidebarSettingsHolder.SidebarType(value=SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(value=EditionDaySettingsHolder.class)
public class NoEditionDaysSidebarSettingsHolder extends AbstractSidebarSettingsHolder {
    private EditionDaysModel daysModel;
    private SuperModel supermodel;

    public NoEditionDaysSidebarSettingsHolder(SuperModel supermodel){
        daysModel = supermodel.editionDayModel();
        this.supermodel = supermodel;

        // Acts only after the days model is built, so the check is made against loaded day data.
        supermodel.addListener(new ModelChangeAdapter<ITemplate>() {
            @Override
            public void modelChanged(){
                if (supermodel.isModelBuilt(daysModel))
                    NoEditionDaysSidebarSettingsHolder.this.update();
            }
        });

        daysModel.addListener(new ModelChangeAdapter<EditionDaysModel.EditionDayTemplate>() {
            @Override
            public void removed(EditionDaysModel.EditionDayTemplate object){
                NoEditionDaysSidebarSettingsHolder.this.update();
            }
            @Override
            public void added(EditionDaysModel.EditionDayTemplate object){
                NoEditionDaysSidebarSettingsHolder.this.update();
            }
        });

        // Runs once immediately so the initial visibility and save state are set before any
        // listener fires.
        update();
    }

    private void update(){
        // Each branch switches visibility and the manifest state together, so the error entry and
        // the disabled save always change as a pair.
        if (daysModel.size() == 0 && supermodel.getCup().getId() != 515) { //Cup 515 is exempt from this check.
            manager.show();
            manager.manifestEnabled(false);
        }else{
            manager.hide();
            manager.manifestEnabled(true);
        }
    }

    @Override
    public Control buildUI(SuperModel supermodel, ColumnGrid columngrid){
        ColumnGrid cg = columngrid.createControl(ColumnGrid.class, 0, false);
        cg.createControl(Label.class, SWT.WRAP, false).setText(common.T.T("Du måste ha minst en turneringsdag!"));
        return cg;
    }

    @Override
    public void updateUI(SidebarShell.AsyncLayout layout){}

    @Override
    public String getMessage(){
        return common.T.T("Du måste ju ha minst en turneringsdag");
    }
}
