/*
 * Builds the advanced part of a booking-group settings form: several checkboxes, an optional
 * bookkeeping account field and a class filter. Each control is bound by property name to the
 * selected BookingGroupTemplate through ControlRegistrationBuilder. The constructor hands the
 * BookingGroupModel to ViewerSettingsHolder and registers the holder against the edition-day model
 * straight away. The lodging-form and cup models are registered only when register(SuperModel) is
 * called. doBuildUI adds controls to the InputGrid in the order they appear on screen.
 */
package renterio.settings.dialog.holders.regman.bookinggroup;

import com.google.common.base.Supplier;

import common.context.Context;

import java.util.List;

import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.BookkeepingAccountText;
import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Placement, permissions and prerequisites are declared here: the form sits under the booking
 * path, starts collapsed, is limited to the regman and cupAdmin resources, needs the bookingGroups
 * module and applies only to BookingGroupTemplate selections.
 */
@SettingsTitle("Advanced settings")
@SettingsPath("Anmälningar/Boende & mat/Boendebokningar")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsHolder.Orderable
@RequireTemplateType(BookingGroupModel.BookingGroupTemplate.class)
@SettingsRequireModule(Cup.Modules.bookingGroups)
@SettingsHolder.Collapsable(collapsedByDefault = true)
public class BookingGroupAdvancedSettingsHolder extends ViewerSettingsHolder<BookingGroupModel.BookingGroupTemplate> {

    private ComboViewer forLodging;

    public BookingGroupAdvancedSettingsHolder(final SuperModel supermodel){
    	super(supermodel, supermodel.model(BookingGroupModel.class));

    	supermodel.register(this, supermodel.editionDayModel());
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid){
    	{
	        Button isPlayerAlternative = inputGrid.createInputControl("", Button.class, SWT.CHECK);
	        isPlayerAlternative.setText(common.T.T("[GUD] Spelarkort?"));
	        register(ControlRegistrationBuilder.button(isPlayerAlternative).bindTo("isPlayerAlternative")
	        		.help("Detta var den funktionen vi byggde åt Exempelturneringen så att man i spelarinmatningen måste boka kort"));
    	}

    	// This checkbox is created only in a developer context; elsewhere this holder gives
    	// isLeaderAlternative no control.
    	if (Context.getContext().isDeveloperContext()){
	        Button isLeaderAlternative = inputGrid.createInputControl("", Button.class, SWT.CHECK);
	        isLeaderAlternative.setText(common.T.T("[GUD][DEV] Ledarkort?"));
	        register(ControlRegistrationBuilder.button(isLeaderAlternative).bindTo("isLeaderAlternative"));
    	}

        {
	        Button shouldCollectLodgingPersons = inputGrid.createInputControl("", Button.class, SWT.CHECK);
	        shouldCollectLodgingPersons.setText(common.T.T("[GUD] Samla in namnlistor?"));
	        register(ControlRegistrationBuilder.button(shouldCollectLodgingPersons).bindTo("shouldCollectLodgingPersons"));
        }

        // The account field is added only when the current cup uses the bookkeeping module, so
        // this holder binds bookkeepingAccount only in that case.
        if (Context.getContext().getCup().uses(Cup.Modules.bookkeeping)){
    		BookkeepingAccountText account = inputGrid.createInputControl(common.T.T("Bokföringskonto"), BookkeepingAccountText.class, SWT.BORDER);
    		register(ControlRegistrationBuilder.bookkeepingAccountText(account).bindTo("bookkeepingAccount"));
    	}

	    CheckboxCombo categories = inputGrid.createInputViewer(common.T.T("Endast för klasser:"), CheckboxCombo.class, 0);
	    categories.setContentProvider(new TemplateContentProvider());
	    // The label provider receives the categories model, the combo itself and two fixed texts
	    // for the all-classes and no-classes cases.
	    categories.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.categoriesModel(), categories, common.T.T("Alla klasser"), common.T.T("Inga klasser")));
	    categories.setInput(supermodel.categoriesModel());
	    // Wrapping the call in a Supplier defers it, so the categories list is read each time
	    // get() is called rather than once while the UI is built.
	    register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories")
	    		.defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {

	    			@Override
	    			public List<CategoriesModel.CategoryModelTemplate> get() {
    					return supermodel.categoriesModel().getCurrent(true);
		    		}
	    		})
	    	);

		}

    @Override
    public void register(final SuperModel supermodel){
        supermodel.register(this, supermodel.lodgingFormSettingsModel());
        supermodel.register(this, supermodel.cupModel());
    }

}
