/*
 * Raises a sidebar error when a lodging alternative is set to must-apply while the lodging form's
 * must-apply information text is null or empty, linking to the lodging form settings. The check is
 * reached from two sides. catchChanged runs when an alternative's mustApply field changes, and a
 * listener on the lodging form settings model re-evaluates everything when the form settings
 * change. Both paths read the text through isInformationNullOrEmpty, so the result agrees no
 * matter which side was edited.
 */
package renterio.settings.dialog.sidebar;

import java.util.Collection;

import renterio.settings.dialog.holders.regman.LodgingFormSettingsHolder;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.LodgingFormSettingsModel;
import renterio.settings.dialog.predicates.NotEmptyPredicate;

@SidebarSettingsHolder.SidebarTitle(value="Boendealternativ")
@SidebarSettingsHolder.SidebarType(value=SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(LodgingFormSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarBlock
public class LodgingAlternativeNoMustApplyInformationHolder extends TemplateSidebarSettingsHolder<LodgingAlternativesModel.LodgingAlternativeTemplate, LodgingAlternativesModel>{
    /**
     * Kept so the form settings can be re-read on every check instead of being captured once in
     * the constructor.
     */
    SuperModel supermodel;

    public LodgingAlternativeNoMustApplyInformationHolder(SuperModel supermodel){
        super(supermodel.lodgingAlternativeModel());
        this.supermodel = supermodel;

        // If the text is empty after a form change, allChanged makes every alternative be checked
        // again. If the text is filled, clear drops all caught entries at once, since none can be
        // caught then.
        supermodel.lodgingFormSettingsModel().addListener(new ModelChangeAdapter<LodgingFormSettingsModel.LodgingSettingsTemplate>() {
            @Override
            public void changed(Collection<? extends LodgingFormSettingsModel.LodgingSettingsTemplate> objects){
                if (LodgingAlternativeNoMustApplyInformationHolder.this.isInformationNullOrEmpty())
                    LodgingAlternativeNoMustApplyInformationHolder.this.allChanged();
                else
                    LodgingAlternativeNoMustApplyInformationHolder.this.clear();
            }
        });
    }

    private boolean isInformationNullOrEmpty(){
        // Uses the first entry of the built form settings model, so that list must hold at least
        // one template whenever this runs.
        LodgingFormSettingsModel.LodgingSettingsTemplate settings =
                supermodel.builtModel(LodgingFormSettingsModel.class).getCurrent().get(0);
        return !new NotEmptyPredicate().apply(settings.mustApplyInformation);
    }

    @Override
    public String getMessage(Collection<LodgingAlternativesModel.LodgingAlternativeTemplate> caughtTemplates){
        return common.T.T(
                "Du har boendealternativ som man inte kan boka, utan måste ansöka om.\n" +
                "Du måste därför också ställa in en informationstext om hur lagens ska gå tillväga för att boka sådana alternativ");
    }

    @Override
    public String getBullet(LodgingAlternativesModel.LodgingAlternativeTemplate template){
        return template.toString();
    }

    @SidebarFields(value = "mustApply", forceCheck = true)
    @Override
    public boolean catchChanged(LodgingAlternativesModel.LodgingAlternativeTemplate template, boolean isCaught){
        // Both conditions must hold. For example, mustApply true with an empty text is caught,
        // while mustApply true with any text is not.
        return template.mustApply && isInformationNullOrEmpty();
    }
}
