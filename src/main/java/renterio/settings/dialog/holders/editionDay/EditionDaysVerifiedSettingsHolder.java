/*
 * Provides a settings page with a single checkbox that marks an edition's days as verified. The
 * checkbox is bound to the datesVerified property of templates from the supermodel's EditionModel.
 * The selection override makes the page keep the first selection it receives instead of following
 * later ones.
 */
package renterio.settings.dialog.holders.editionDay;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.EditionModel;
import renterio.settings.dialog.models.EditionModel.EditionTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Turneringsdagar")
@SettingsTitle("Verifierade dagar [GUD]")
public class EditionDaysVerifiedSettingsHolder extends ViewerSettingsHolder<EditionTemplate>
{
    public EditionDaysVerifiedSettingsHolder(SuperModel supermodel)
    {
        super(supermodel, supermodel.model(EditionModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
    {
        Button datesVerified = inputGrid.createInputControl("Turneringsdagarna är verifierade?", Button.class, SWT.CHECK);
        // Checking or unchecking the box writes to the datesVerified property of the selected
        // edition template.
        register(ControlRegistrationBuilder.button(datesVerified).bindTo("datesVerified"));
    }
    
    // Only the first selection is taken; later selections are ignored.
    @Override
    public void setSelectedTemplates(Collection<? extends ITemplate> templates)
    {
        // The guard only checks whether the current selection is empty. If the first call passes
        // an empty collection, nothing is held, so the next call still goes through.
        if (this.getSelectedTemplates().size() <= 0)
            super.setSelectedTemplates(templates);
    }
}
