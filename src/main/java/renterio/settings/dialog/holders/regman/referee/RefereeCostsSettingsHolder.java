/*
 * Defines referee pay settings as a list of RefereeCostTemplate rows, each an amount with
 * conditions on mode, categories, licenses, stages, lodging and referee position. addColumns shows
 * each row's amount and mode, and the position the row is limited to. doBuildUI binds one control
 * to each template field. Two sentinel strings work across both parts. NO_LODGING is added as an
 * extra lodging item, and ANY_REFEREEPOSITION as an extra position item. Their bindings map each
 * sentinel to null in the template. The table in turn shows ANY_REFEREEPOSITION for a null
 * position, so "any position" looks the same in the form and in the list.
 */
package renterio.settings.dialog.holders.regman.referee;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import common.T;

import java.util.List;

import modules.cup.iface.Cup;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeCost;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RefereeCostModel;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.RefereeLicensesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@SettingsPath("Domare/Domarlöner")
@SettingsTitle("Domarlöner")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.referee})
@SettingsRequireModule(Cup.Modules.referee)
@AddRemove({"Lägg till extrabetalning", "Ta bort extrabetalning"})
public class RefereeCostsSettingsHolder extends ViewerSettingsHolder<RefereeCostModel.RefereeCostTemplate>
{
    // Extra lodging item; the viewer filter matches it by reference, and
    // valueInCollectionMeansNull names it as the item that stands for null.
    private static final String NO_LODGING = T.T("Utan boende");
    // Extra position item stored as null through valueMeansNull; the table shows the same text for
    // a null position, so both views agree.
    private static final String ANY_REFEREEPOSITION = T.T("Alla positioner");

    public RefereeCostsSettingsHolder(SuperModel supermodel)
    {
	// The base class receives the RefereeCostModel from the super model and edits its rows.
	super(supermodel, supermodel.model(RefereeCostModel.class));
    }

    @Override
    public void addColumns(TableColumnManager<RefereeCostModel.RefereeCostTemplate> t)
    {
	// Base rows show the plain amount; other rows get an explicit sign, e.g. cost 150 gives "+
	// 150", -50 gives "- 50" and 0 gives "+ 0".
	final Function<RefereeCostModel.RefereeCostTemplate, String> positiveOrNegative = new Function<RefereeCostModel.RefereeCostTemplate, String>() {
	    @Override
	    public String apply(RefereeCostModel.RefereeCostTemplate t)
	    {
		if(t.mode == RefereeCost.Modes.base) return t.cost + "";
		return t.cost >= 0 ? "+ " + t.cost : "- " + -t.cost;
	    }
	};

	t.addColumn(T.T("Ersättning")).label(positiveOrNegative)
	 .width(200);

	t.addColumn(T.T("Gäller matcher")).label(new Function<RefereeCostModel.RefereeCostTemplate, String>() {
	    @Override
	    public String apply(RefereeCostModel.RefereeCostTemplate t)
	    {
		// A row with no mode gets an empty cell instead of throwing on description().
		return t.mode == null ? "" : t.mode.description();
	    }
	});

	t.addColumn(T.T("Som döms av")).label(new Function<RefereeCostModel.RefereeCostTemplate, String>() {
	    @Override
	    public String apply(RefereeCostModel.RefereeCostTemplate t)
	    {
		// Base rows always show "-" whatever their position; other rows show the position's
		// description, or ANY_REFEREEPOSITION when it is null.
		if(t.mode == RefereeCost.Modes.base) return "-";
		return t.refereePosition == null ? ANY_REFEREEPOSITION : t.refereePosition.description();
	    }
	});
    }

    @Override
    protected void doBuildUI(final SuperModel SM, final InputGrid inputGrid)
    {
	Spinner cost = inputGrid.createInputControl(T.T("Extra betalning:"), Spinner.class, SWT.BORDER);
	register(ControlRegistrationBuilder.spinner(cost)
					   .bindTo("cost"));

	ComboViewer mode = inputGrid.createInputViewer(T.T("Gäller för:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
	mode.setContentProvider(new ArrayContentProvider());
	// Only none, elite and finale are offered, so base is not among the choices; rows in base mode
	// can be displayed but this combo cannot pick that mode.
	mode.setInput(new RefereeCost.Modes[] { RefereeCost.Modes.none,
						RefereeCost.Modes.elite,
						RefereeCost.Modes.finale });
	mode.setLabelProvider(new LabelProvider() {
	    @Override
	    public String getText(Object confl)
	    {
		// Every input element is a Modes value, so the cast holds for all items in this combo.
		return ((RefereeCost.Modes)confl).description();
	    }
	});
	register(ControlRegistrationBuilder.combo(mode)
					   .bindTo("mode")
					   .defaultValue(RefereeCost.Modes.none));

	CheckboxCombo categories = inputGrid.createInputViewer(T.T("Klasser:"), CheckboxCombo.class, 0);
	categories.setContentProvider(new TemplateContentProvider());
	categories.setLabelProvider(new SettingsModelLabelProvider<>(SM.categoriesModel(), categories, T.T("Alla klasser"), T.T("Inga klasser")));
	categories.setInput(SM.categoriesModel());
	// The Supplier yields getCurrent(true) of the categories model each time it is asked, so the
	// default reflects the model at that moment rather than when the form was built.
	register(ControlRegistrationBuilder.checkboxCombo(categories)
					   .bindTo("categories")
					   .defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
		@Override
		public List<CategoriesModel.CategoryModelTemplate> get() {
		    return SM.categoriesModel().getCurrent(true);
		}
	}));

	CheckboxCombo licenses = inputGrid.createInputViewer(T.T("Licenser:"), CheckboxCombo.class, 0);
	licenses.setContentProvider(new TemplateContentProvider());
	// Both texts passed to the label provider read "any licence", so the combo shows the same
	// caption at either of those two states.
	licenses.setLabelProvider(new SettingsModelLabelProvider<>(SM.model(RefereeLicensesModel.class), licenses, T.T("Vilken licens som helst"), T.T("Vilken licens som helst")));
	licenses.setInput(SM.model(RefereeLicensesModel.class));
	// Same default pattern as categories: a new row's licenses come from getCurrent(true) of
	// RefereeLicensesModel.
	register(ControlRegistrationBuilder.checkboxCombo(licenses)
					   .bindTo("licenses")
					   .defaultSupplier(new Supplier<List<RefereeLicensesModel.RefereeLicenseTemplate>>() {
		@Override
		public List<RefereeLicensesModel.RefereeLicenseTemplate> get() {
		    return SM.model(RefereeLicensesModel.class).getCurrent(true);
		}
	}));

	CheckboxCombo stages = inputGrid.createInputViewer(T.T("Stadier:"), CheckboxCombo.class, 0);
	stages.setContentProvider(new TemplateContentProvider());
	stages.setLabelProvider(new SettingsModelLabelProvider<>(SM.stagesModel(), stages, T.T("Alla stadier"), T.T("Inga stadier")));
	stages.setInput(SM.stagesModel());
	// Stages default likewise to the list from getCurrent(true) of the stages model.
	register(ControlRegistrationBuilder.checkboxCombo(stages)
					   .bindTo("stages")
					   .defaultSupplier(new Supplier<List<StagesModel.StageModelTemplate>>() {
		@Override
		public List<StagesModel.StageModelTemplate> get() {
		    return SM.stagesModel().getCurrent(true);
		}
	}));

	CheckboxCombo lodgingAlternatives = inputGrid.createInputViewer(T.T("Boende:"), CheckboxCombo.class, 0);
	// ExtraItemProvider.single adds the NO_LODGING string alongside the model's lodging templates.
	lodgingAlternatives.setContentProvider(ExtraItemProvider.single(new TemplateContentProvider(), NO_LODGING));
	lodgingAlternatives.setLabelProvider(new SettingsModelLabelProvider<>(SM.lodgingAlternativeModel(), lodgingAlternatives, T.T("Alla alternativ"), T.T("Inga alternativ")));
	lodgingAlternatives.setInput(SM.lodgingAlternativeModel());
	lodgingAlternatives.addFilter(new ViewerFilter() {
	    @Override
	    public boolean select(Viewer viewer, Object parentElement, Object element)
	    {
		// Reference comparison only matches the NO_LODGING constant the provider added; every
		// other element is cast to a lodging template and kept only if isForReferees is set.
		if(element == NO_LODGING)
		    return true;
		return ((LodgingAlternativesModel.LodgingAlternativeTemplate)element).isForReferees;
	    }
	});
	// valueInCollectionMeansNull lets a checked NO_LODGING be stored as a null entry in the
	// lodgingAlternatives collection.
	register(ControlRegistrationBuilder.checkboxCombo(lodgingAlternatives)
					   .bindTo("lodgingAlternatives")
					   .valueInCollectionMeansNull(NO_LODGING));

	ComboViewer refereePosition = inputGrid.createInputViewer(T.T("Domarposition:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
	// getFirst puts ANY_REFEREEPOSITION ahead of the enum values supplied through the
	// ArrayContentProvider.
	refereePosition.setContentProvider(new ExtraItemProvider(new ArrayContentProvider()) {
	    @Override
	    public Object[] getFirst() {
		return new Object[] { ANY_REFEREEPOSITION };
	    }
	});
	refereePosition.setInput(Referee.RefereePositions.values());
	refereePosition.setLabelProvider(new LabelProvider() {
	    @Override
	    public String getText(Object confl)
	    {
		// The sentinel is a String, not a RefereePositions, so it falls through to toString and
		// shows its own text.
		if(confl instanceof Referee.RefereePositions) return ((Referee.RefereePositions)confl).description();
		return confl.toString();
	    }
	});
	// valueMeansNull stores the sentinel as a null position, and defaultValue makes new rows start
	// at "any position".
	register(ControlRegistrationBuilder.combo(refereePosition)
					   .bindTo("refereePosition")
					   .valueMeansNull(ANY_REFEREEPOSITION)
					   .defaultValue(ANY_REFEREEPOSITION));
    }
}
