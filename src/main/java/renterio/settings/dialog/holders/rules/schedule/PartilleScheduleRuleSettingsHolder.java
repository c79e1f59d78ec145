/*
 * Builds the editor for a per-day time rule kept in ScheduleRuleModel, and supplies the list
 * filters for that model's rules. doBuildUI binds an edition-day combo limited to play days, with
 * the first play day as its default. It also binds the same "type" radio and categories, divisions
 * and teams combos that the location rule uses. getFilterPredicates turns each current category
 * into one named filter that matches rules listing that category.
 */
package renterio.settings.dialog.holders.rules.schedule;

import com.google.common.base.Supplier;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.TeamImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.FilterPredicate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.schedule.PartilleScheduleRuleTemplate;
import renterio.settings.dialog.models.schedule.ScheduleRuleModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Tidsregel per dag
 */
@SettingsHolder.Multi
@AddRemove(value = { "Ny tidsregel f\u00f6r dag [GUD]", "Ta bort regel" })
@SettingsPath(value = "Schema/Automatiskt/Regler")
@SettingsTags(value = "Tidsregel per dag")
@SettingsTitle(value = "Tidsregel per dag")
@RequireTemplateType(value = PartilleScheduleRuleTemplate.class)
@EmptySelectionStrategy(value = EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Hj\u00e4lp")
@SettingsRequireModule(not = Cup.Modules.simple)
public class PartilleScheduleRuleSettingsHolder extends
        ViewerSettingsHolder<ScheduleRuleModel.ScheduleRuleTemplate> {

    // Shares ScheduleRuleModel with the location rule holder; the class annotation names
    // PartilleScheduleRuleTemplate as its required template type.
    public PartilleScheduleRuleSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(ScheduleRuleModel.class));
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
        { // Edition Day
            ComboViewer editionDayViewer = inputGrid.createInputViewer(T.T("Turneringsdag:"),
                    ComboViewer.class, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
            // Content comes from the edition day model itself via TemplateContentProvider, the
            // same way the categories combo reads the categories model.
            editionDayViewer.setContentProvider(new TemplateContentProvider());
            editionDayViewer.setLabelProvider(new SettingsModelLabelProvider<>(
                    supermodel.editionDayModel(), editionDayViewer, T.T("Alla klasser"), T.T("Inga klasser")));
            editionDayViewer.setInput(supermodel.editionDayModel());
            editionDayViewer.addFilter(new ViewerFilter() {
                @Override
                public boolean select(Viewer viewer, Object parentElement, Object element) {
                    // The cast assumes the edition day model yields only EditionDayTemplate
                    // elements; days whose isPlayDay is false are left out of the list.
                    return ((EditionDaysModel.EditionDayTemplate) element).isPlayDay;
                }
            });

            // Bound to "editionDay"; the default asks the model for its first play day, which
            // agrees with the filter above since only play days are listed.
            register(ControlRegistrationBuilder.combo(editionDayViewer).bindTo("editionDay")
                    .defaultSupplier(new Supplier<EditionDaysModel.EditionDayTemplate>() {
                        @Override
                        public EditionDaysModel.EditionDayTemplate get() {
                            return supermodel.editionDayModel().getFirstPlayDay();
                        }
                    }));
        }

        {
            // Here one block holds both the radios and the combos, while the location holder
            // splits them; the bindings are the same.
            RowGrid rg = inputGrid.createInputControl(T.T("Vilka lag ska p\u00e5verkas av regeln:"), RowGrid.class, SWT.NONE);
            rg.removeMargins();

            // Choose categories, divisions or teams
            Button categoriesButton = rg.createControl(Button.class, SWT.RADIO, false);
            categoriesButton.setText(T.T("V\u00e4lj Klasser"));
            // Each radio writes its ScheduleRuleType constant to "type", and each combo below
            // requires one of those constants.
            register(ControlRegistrationBuilder.radio(categoriesButton, ScheduleRuleModel.ScheduleRuleType.categories).bindTo("type"));

            Button divisionsButton = rg.createControl(Button.class, SWT.RADIO, false);
            divisionsButton.setText(T.T("V\u00e4lj Grupper"));
            register(ControlRegistrationBuilder.radio(divisionsButton, ScheduleRuleModel.ScheduleRuleType.divisions)
                    .bindTo("type"));

            Button teamsButton = rg.createControl(Button.class, SWT.RADIO, false);
            teamsButton.setText(T.T("V\u00e4lj Lag"));
            register(ControlRegistrationBuilder.radio(teamsButton, ScheduleRuleModel.ScheduleRuleType.teams)
                    .bindTo("type"));

            // Choose categories
            CheckboxCombo categories = inputGrid.createInputViewer(T.T("Lag fr\u00e5n f\u00f6ljande klasser:"),
                    CheckboxCombo.class, SWT.NONE);
            categories.setContentProvider(new TemplateContentProvider());
            categories.setLabelProvider(new SettingsModelLabelProvider<>(
                    supermodel.categoriesModel(), categories, T.T("Alla klasser"),
                    T.T("Inga klasser")));
            categories.setInput(supermodel.categoriesModel());

            // Only the categories combo has a default, the getCurrent(true) list of the categories
            // model; divisions and teams start without one.
            register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories")
                    .requireThat("type", ScheduleRuleModel.ScheduleRuleType.categories)
                    .defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
                        @Override
                        public List<CategoriesModel.CategoryModelTemplate> get() {
                            return supermodel.categoriesModel().getCurrent(true);
                        }
                    }));

            // Choose divisions
            CheckboxCombo divisions = inputGrid.createInputViewer(T.T("Lag i f\u00f6ljande grupper:"),
                    CheckboxCombo.class, SWT.NONE);
            divisions.setContentProvider(new ListContentProvider());
            divisions.setLabelProvider(new CheckboxComboLabelProvider(
                    new NameableLabelProvider("<'category.shortName'> <*'conference_simple'*>", divisions)));
            // The property is named "divisions", but the list holds conferences from
            // ConferenceImpl for the edition and sub-cup, with a conference label format, while
            // the location rule fills its "divisions" combo from DivisionImpl.
            divisions.setInput(ConferenceImpl.getAllConferences(supermodel.getEdition(), supermodel.getSubCup()));

            register(ControlRegistrationBuilder.checkboxCombo(divisions).bindTo("divisions")
                    .requireThat("type", ScheduleRuleModel.ScheduleRuleType.divisions));

            // Choose teams
            CheckboxCombo teams = inputGrid.createInputViewer(T.T("F\u00f6ljande lag:"), CheckboxCombo.class, SWT.NONE);
            teams.setContentProvider(new ListContentProvider());
            teams.setLabelProvider(new CheckboxComboLabelProvider(
                    new NameableLabelProvider("<'category.shortName'> <*'team_simple'*>", teams)));
            // Teams are read for the edition and sub-cup while doBuildUI runs.
            teams.setInput(TeamImpl.byEdition(supermodel.getEdition(), supermodel.getSubCup()));

            register(ControlRegistrationBuilder.checkboxCombo(teams).bindTo("teams")
                    .requireThat("type", ScheduleRuleModel.ScheduleRuleType.teams));
        }

        inputGrid.createSpace();
    }

    @Override
    public List<FilterPredicate> getFilterPredicates() {
        List<FilterPredicate> filters = new ArrayList<FilterPredicate>();
        for (final CategoriesModel.CategoryModelTemplate category : supermodel.categoriesModel().getCurrent()) {
            filters.add(new FilterPredicate() {
                @Override
                public String getName() {
                    return T.T("Klass: X", category.name);
                }

                @Override
                public boolean filter(ITemplate object) {
                    // Assumes every object passed in is a ScheduleRuleTemplate; any other template
                    // type would fail this cast.
                    ScheduleRuleModel.ScheduleRuleTemplate template = (ScheduleRuleModel.ScheduleRuleTemplate) object;
                    // Only the categories list is checked, whatever the rule's type, so a rule set
                    // to teams or divisions matches only if its categories list still holds this
                    // category.
                    return template.categories.contains(category);
                }
            });
        }
        return filters;
    }
}
