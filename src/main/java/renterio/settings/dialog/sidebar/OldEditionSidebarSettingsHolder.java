/*
 * Disables saving for editions whose last tournament day lies more than 30 days in the past, and
 * shows an error entry in the sidebar. A super-model listener calls validate on each added,
 * removed or changed template, except cup admin or referee cost templates, and on every
 * whole-model change. validate skips god-level users and demo cups or editions. Otherwise it
 * compares the last edition day plus the grace period with the current time.
 */
package renterio.settings.dialog.sidebar;

import common.context.Context;
import common.privileges.HierarchyGuard;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import modules.cup.iface.EditionDay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.models.CupAdminModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.RefereeCostModel;
import renterio.settings.dialog.models.SuperModel;

@SidebarSettingsHolder.SidebarTitle(value="Gammal utgåva")
@SidebarSettingsHolder.SidebarType(value=SidebarSettingsHolder.SidebarTypes.error)
public class OldEditionSidebarSettingsHolder extends AbstractSidebarSettingsHolder {
    /**
     * Changes to templates of these types do not trigger validate on their own.
     */
    private static final Class[] allowedTemplateTypes = new Class[]{CupAdminModel.CupAdminTemplate.class, RefereeCostModel.RefereeCostTemplate.class};

    private static boolean isAllowed(ITemplate template){
        for (Class c : allowedTemplateTypes)
            if (c.isInstance(template))
                return true;
        return false;
    }

    public OldEditionSidebarSettingsHolder(final SuperModel supermodel){
        supermodel.addListener(new ModelChangeAdapter<ITemplate>() {
            @Override
            public void added(ITemplate object){
                if (!isAllowed(object))
                    OldEditionSidebarSettingsHolder.this.validate(supermodel);
            }

            @Override
            public void removed(ITemplate object){
                if (!isAllowed(object))
                    OldEditionSidebarSettingsHolder.this.validate(supermodel);
            }

            @Override
            public void changed(Collection<? extends ITemplate> objects){
                // validate runs once per non-allowed template in the batch, so a batch holding
                // three such templates validates three times.
                for (ITemplate object : objects)
                    if (!isAllowed(object))
                        OldEditionSidebarSettingsHolder.this.validate(supermodel);
            }

            @Override
            public void modelChanged(){
                OldEditionSidebarSettingsHolder.this.validate(supermodel);
            }
        });
    }

    private void validate(SuperModel model){
        boolean isGod = HierarchyGuard.isGod(Context.getContext().getUser());

        if (!isGod && !model.getCup().isDemo() && !model.getEdition().isDemo()){
            List<EditionDay> days = model.getEdition().getEditionDays();
            if (days.size() > 0){
                // Takes the last list entry as the final day, so this depends on the edition days
                // being in date order. An edition with no days is never marked old.
                EditionDay last = days.get(days.size()-1);
                long time = last.getDate().getTime(); //Last day
                // The long suffix makes the product 2,592,000,000 ms in long arithmetic. Computed
                // as an int it would exceed 2,147,483,647 and overflow.
                time += 1000*60*60*24*30l; //30 days grace period
                // Example: a last day 31 days ago plus 30 days falls yesterday, which is before
                // now, so the entry shows. A last day 29 days ago does not.
                if (new Date(time).before(new Date())){ //More than 30 days ago: show this and disable saving
                    manager.show();
                    manager.manifestEnabled(false);
                }
            }
        }
    }

    @Override
    public Control buildUI(SuperModel supermodel, ColumnGrid columngrid){
        ColumnGrid cg = columngrid.createControl(ColumnGrid.class, 0, false);
        cg.createControl(Label.class, SWT.WRAP, false)
            .setText(common.T.T("Detta är en gammal utgåva och du kan därför inte spara några inställningar som du gör."));
        return cg;
    }

    @Override
    public void updateUI(SidebarShell.AsyncLayout layout){}

    @Override
    public String getMessage(){
        return common.T.T("Detta är en gammal utgåva. Du kan därför inte spara några ändringar du gör.");
    }
}
