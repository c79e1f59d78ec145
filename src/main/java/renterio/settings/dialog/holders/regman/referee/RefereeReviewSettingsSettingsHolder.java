/*
 * Provides the settings page for referee review forms: a multi-selection table of review
 * templates, each with a name and the referee positions it applies to. Each form also stores the
 * categories it covers, a point scale, and a flag for recording yellow and red card counts.
 * Positions and categories are picked in checkbox combos. The categories default is computed by a
 * supplier from the supermodel's current categories when the value is needed. The point scale
 * defaults to oneToTen.
 */
package renterio.settings.dialog.holders.regman.referee;

import com.google.common.base.Supplier;

import common.T;

import java.util.Arrays;
import java.util.List;

import modules.cup.iface.Cup;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeReview;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RefereeReviewSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@SettingsPath("Domare/Domarutvärderingar")
@SettingsTitle("Domarutvärderingar")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.referee})
@SettingsRequireModule(Cup.Modules.refereeReviews)
@AddRemove({"Lägg till utvärdering", "Ta bort utvärdering"})
public class RefereeReviewSettingsSettingsHolder extends ViewerSettingsHolder<RefereeReviewSettingsModel.RefereeReviewSettingsTemplate> {

	public RefereeReviewSettingsSettingsHolder(SuperModel supermodel) {
		super(supermodel,supermodel.<RefereeReviewSettingsModel>model(RefereeReviewSettingsModel.class));
	}
	
	@Override
	protected void doBuildUI(SuperModel supermodel, final InputGrid inputGrid) {
		Text name = inputGrid.createInputControl(T.T("Namn på utvärdering:"),Text.class,SWT.BORDER);
		register(ControlRegistrationBuilder.text(name).bindTo("name"));
	
		// Checkbox combo over every RefereePositions value, bound to "positions" so that several
		// positions can be ticked.
		CheckboxCombo refereePosition = inputGrid.createInputViewer(T.T("Gäller domarpositioner:"),CheckboxCombo.class,
				SWT.SINGLE | SWT.READ_ONLY);
		
		//noinspection unchecked
		refereePosition.setContentProvider(new ArrayContentProvider());
		refereePosition.setInput(Referee.RefereePositions.values());
		// The inner provider shows each position's description. Any element that is not a
		// RefereePositions falls back to toString(). The full value list and the "all positions"
		// text are passed to the wrapper.
		refereePosition.setLabelProvider(new CheckboxComboLabelProvider(
		        new LabelProvider() {
		            @Override
		            public String getText(Object o) {
		                if (o instanceof Referee.RefereePositions)
		                    return ((Referee.RefereePositions) o).description();
		                return o.toString();
		            }
		        },
		        Arrays.asList(Referee.RefereePositions.values()),
		        T.T("Alla positioner")));
		register(ControlRegistrationBuilder.checkboxCombo(refereePosition).bindTo("positions"));
		
		// Uses style 0, unlike the positions combo, which passes SWT.SINGLE | SWT.READ_ONLY.
		CheckboxCombo categories = inputGrid.createInputViewer(T.T("Gäller klasser:"),CheckboxCombo.class,0);
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.categoriesModel(), 
				                     categories,
				                     T.T("Alla klasser"), T.T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());			
		// The default is supplied lazily: each call to get() asks the categories model for
		// getCurrent(true) at that moment, instead of fixing a list while the UI is built.
		register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories").defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
			@Override
			public List<CategoriesModel.CategoryModelTemplate> get() {
				return supermodel.categoriesModel().getCurrent(true);
			}
		}));
		
		// Created through the holder's own createInputViewer rather than inputGrid, and registered
		// before its content and label providers are set. New reviews default to the one-to-ten
		// scale.
		ComboViewer pointScale = createInputViewer(T.T("Poängskala:"), ComboViewer.class, SWT.SINGLE | SWT.READ_ONLY);
	    register(ControlRegistrationBuilder.combo(pointScale).bindTo("pointScale").defaultValue(RefereeReview.RefereeReviewScale.oneToTen));
	    // Lets the dropdown show up to 100 items before it needs a scrollbar.
	    pointScale.getCombo().setVisibleItemCount(100);
	    //noinspection unchecked
	    pointScale.setContentProvider(new ArrayContentProvider());
	    pointScale.setInput(RefereeReview.RefereeReviewScale.values());
	    // EnumLabelProvider receives the two strings exactly as given here.
	    pointScale.setLabelProvider(new EnumLabelProvider("1.0-10.0",T.T("Weak, Less Satisfactory, Satisfactory, Good, Very Good")));

	    // Checkbox with an empty grid label and its own text, bound to "registerCards" with no
	    // default value given.
	    Button registerCards = createInputControl("", Button.class, SWT.CHECK);
	    registerCards.setText(T.T("Fyll i antalet gula/röda kort"));
	    register(ControlRegistrationBuilder.button(registerCards).bindTo("registerCards"));
	}
}
