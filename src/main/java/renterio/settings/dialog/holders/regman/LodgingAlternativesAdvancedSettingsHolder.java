/*
 * Builds the collapsible advanced-settings form for lodging alternatives. Spinners, check boxes
 * and checkbox combos are each bound by key to a field of the selected LodgingAlternativeTemplate
 * objects through ControlRegistrationBuilder. The constructor hands the lodging-alternative model
 * to the superclass and also registers the holder with the edition-day model. A state listener
 * reloads the "choosable lodgings" combo from LodgingImpl when the edited "type" value or the
 * selection changes, and refreshChooseLodgings then re-applies the lodgings stored on the selected
 * templates. Some controls exist only when the cup uses a given module, when
 * HierarchyGuard.isGod() holds, or in a developer context.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Supplier;

import common.T;
import common.context.Context;
import common.privileges.HierarchyGuard;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder.Collapsable;
import renterio.settings.dialog.SettingsHolder.Orderable;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel.CupTemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel.LodgingAlternativeTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;
import renterio.util.GUI;

@SettingsTitle("Avancerade inställningar")
@SettingsTags({"Boendepriser", "Priser", "Deltagarkort", "Deltagare", "Hotell"})
@SettingsPath("Anmälningar/Boende & mat/Deltagaravgifter")
@SettingsPermission({Resources.regman, Resources.cupAdmin})

@Orderable
@Collapsable(collapsedByDefault = true)

@SettingsRequireModule(Modules.lodging)
public class LodgingAlternativesAdvancedSettingsHolder extends ViewerSettingsHolder<LodgingAlternativeTemplate> {

    public LodgingAlternativesAdvancedSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.lodgingAlternativeModel());
        // The superclass gets the lodging-alternative model, and this second registration ties the
        // holder to the edition-day model as well.
        supermodel.register(this, supermodel.editionDayModel());
    }

    // Kept as a field because refreshChooseLodgings uses it outside doBuildUI; it stays null until
    // doBuildUI has run, so refreshChooseLodgings must not be reached before that.
    private CheckboxCombo choosableLodgings;
    // Assigned only on the god-only path in doBuildUI and stays null otherwise.
    private ComboViewer forLodging;
    // Extra placeholder entry in the forLodging combo; valueMeansNull binds it as a null
    // "forLodging" value.
    private static final String NO_LODGING = T.T("[Inget boende]");

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

        CheckboxCombo categories = inputGrid.createInputViewer(T.T("Endast för klasser:"), CheckboxCombo.class, 0);
        categories.setContentProvider(new TemplateContentProvider());
        // The label provider reads the categories model and gets separate texts for the case where
        // all classes are checked and where none are.
        categories.setLabelProvider(new SettingsModelLabelProvider<CategoryModelTemplate>(supermodel.categoriesModel(), categories, T.T("Alla klasser"), T.T("Inga klasser")));
        categories.setInput(supermodel.categoriesModel());

        // The default goes through a Supplier, so the current category list is fetched each time a
        // default is asked for, not once at build time.
        register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories").defaultSupplier(
                new Supplier<List<CategoryModelTemplate>>() {
                    @Override
                    public List<CategoryModelTemplate> get() {
                        return supermodel.categoriesModel().getCurrent(true);
                    }
                }
        ));

        Spinner persons = inputGrid.createInputControl(T.T("Platser per bokning"), Spinner.class, SWT.BORDER);
        register(ControlRegistrationBuilder.spinner(persons).bindTo("persons"));

        Spinner roomSize = inputGrid.createInputControl(T.T("Bokas i steg om"), Spinner.class, SWT.BORDER);
        register(ControlRegistrationBuilder.spinner(roomSize).bindTo("roomSize"));

        Spinner deposit = inputGrid.createInputControl(T.T("Deposition"), Spinner.class, SWT.BORDER);
        register(ControlRegistrationBuilder.spinner(deposit).bindTo("deposit").help(T.T("Adds a deposit fee of the selected amount to the registration (one per team) that should be refunded after the tournament.")));
        
        // The down-payment spinner is created only when the cup uses Modules.downPayment;
        // otherwise no control is bound to "downPayment".
        if(supermodel.getCup().uses(Modules.downPayment)){
           Spinner downPayment = inputGrid.createInputControl(T.T("Down payment"), Spinner.class, SWT.BORDER);
           register(ControlRegistrationBuilder.spinner(downPayment).bindTo("downPayment").help(T.T("Adds a downpayment per booking of the selected amount to the team that should be payed right away.\nThe down payment is deducted from the cost of the booked lodging alternative but is not refunded even if the booking is cancelled.")));
        }
        
        Spinner minBookings = inputGrid.createInputControl(T.T("Minsta antal bokningar per lag"), Spinner.class, SWT.BORDER);
        register(ControlRegistrationBuilder.spinner(minBookings).bindTo("minBookings"));

        // The label says 0 means no limit; the same holds for maxTeams below.
        Spinner maxBookingsPerTeam = inputGrid.createInputControl(T.T("Max. antal bokningar per lag (0 = ∞)"), Spinner.class, SWT.BORDER);
        register(ControlRegistrationBuilder.spinner(maxBookingsPerTeam).bindTo("maxBookingsPerTeam"));

        Spinner maxTeams = inputGrid.createInputControl(T.T("Max. antal olika lag (0 = ∞)"), Spinner.class, SWT.BORDER);
        register(ControlRegistrationBuilder.spinner(maxTeams).bindTo("maxTeams"));

        Button hasFixedPrice = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        hasFixedPrice.setText(T.T("Pris fastställs mot offert?"));
        register(ControlRegistrationBuilder.button(hasFixedPrice).bindTo("hasFixedPrice"));

        // A row container puts the mustApply check box and an optional hyperlink side by side in
        // one input line.
        RowGrid rg = inputGrid.createInputControl("", RowGrid.class, SWT.CHECK);
        rg.removeMargins();
        
        Button mustApply = rg.createControl(Button.class, SWT.CHECK, true);
        
        // The link is added only when a link listener exists, and it opens the
        // LodgingFormSettingsHolder settings.
        if(hasLinkListener()) {
            Hyperlink link = rg.createControl(Hyperlink.class, SWT.NONE, false);
            ((GridData)rg.getLayoutData()).verticalIndent  = 2;
            GUI.makeLinky(link);
            
            link.setText(T.T("Ställ in informationstext"));
            link.addHyperlinkListener(this.getLinkListener(LodgingFormSettingsHolder.class));
        }
        
        mustApply.setText(T.T("Lagen måste ansöka först?"));
        register(ControlRegistrationBuilder.button(mustApply).bindTo("mustApply"));

        Button isForReferees = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        isForReferees.setText(T.T("Domare får bo här?"));
        register(ControlRegistrationBuilder.button(isForReferees).bindTo("isForReferees"));

        final Button mayChooseLodging = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        mayChooseLodging.setText(T.T("Låt lagen välja exakt vilken skola de vill bo på?"));
        register(ControlRegistrationBuilder.button(mayChooseLodging).bindTo("mayChooseLodging"));

        // Reload the selectable lodgings whenever the lodging type or the selection changes
        registerStateListener(new IObjectStateListener<LodgingAlternativeTemplate>() {
            @Override
            public void stateChanged(String key, Map<? extends LodgingAlternativeTemplate, ? extends Object> value) {
                // Only changes to the "type" key trigger a reload. Each changed value is cast to
                // LodgingType, so with several templates changed the combo is reloaded once per
                // value, and the last value's lodgings remain as input.
                if(key.equals("type")) {
                    for(Object lt : value.values()) {
                        refreshChooseLodgings((LodgingType)lt);
                    }
                }
            }
            @Override
            public void selectionChanged(Collection<? extends LodgingAlternativeTemplate> objects) {
                // On a new selection the combo is reloaded for each selected template's type, so
                // the last template in the collection decides the input.
                for(LodgingAlternativeTemplate la : objects) {
                    refreshChooseLodgings(la.type);
                }
            }
        });

        choosableLodgings = inputGrid.createInputViewer(T.T("Möjliga boenden:"), CheckboxCombo.class, 0);
        choosableLodgings.setContentProvider(new ListContentProvider());
        // Wraps a CheckboxComboLabelProvider. Lodging elements get their getBookMaxTeams count for
        // the current edition filled into the translated "X (Y platser)" pattern next to the
        // wrapped label. Any other element keeps the wrapped label unchanged.
        choosableLodgings.setLabelProvider(new StandardLabelProvider() {

            private StandardLabelProvider lp = new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", choosableLodgings));

            @Override
            public String getText(Object element) {

                if (element instanceof Lodging) {
                    int max = ((Lodging) element).getBookMaxTeams(supermodel.getEdition());
                    return T.T("X (Y platser)", lp.getText(element), max);
                } else {
                    return lp.getText(element);
                }
            }

            // Listener registration, disposal and label-property checks are forwarded to the
            // wrapped provider so it receives the viewer's lifecycle calls.
            @Override
            public void addListener(final ILabelProviderListener listener) {
                lp.addListener(listener);
            }

            @Override
            public void dispose() {
                lp.dispose();
            }

            @Override
            public boolean isLabelProperty(final Object element, final String property) {
                return lp.isLabelProperty(element, property);
            }

            @Override
            public void removeListener(ILabelProviderListener listener) {
                lp.removeListener(listener);
            }
        });

        // Bound with a requirement that "mayChooseLodging" is true, which ties this list to the
        // check box above.
        register(ControlRegistrationBuilder.checkboxCombo(choosableLodgings).bindTo("choosableLodgings").requireThat("mayChooseLodging", true));

        // The initial visibility of the check box comes from the modules of the first template in
        // the cup model's current list.
        boolean chooseLodging = supermodel.cupModel().getCurrent(true).get(0).modules.contains(Modules.chooseLodging);
        mayChooseLodging.setVisible(chooseLodging);

        // Keeps that visibility in step with later cup changes; with several changed cups, the
        // last one in the collection decides.
        supermodel.cupModel().addListener(new ModelChangeAdapter<CupTemplate>() {
            @Override public void changed(Collection<? extends CupTemplate> objects) {

                for (CupTemplate cup : objects) {
                    boolean chooseLodging = cup.modules.contains(Modules.chooseLodging);
                    mayChooseLodging.setVisible(chooseLodging);
                }
            }
        });

        // God-only controls: a lodging combo plus player-card, leader-card and name-list flags.
        if (HierarchyGuard.isGod()) {
            forLodging = inputGrid.createInputViewer(T.T("[GUD] För boende:"), ComboViewer.class, SWT.READ_ONLY);
            forLodging.setContentProvider(ExtraItemProvider.single(new ListContentProvider(), NO_LODGING));
            forLodging.setLabelProvider(new NameableLabelProvider("<'name'>", forLodging));
            // The combo lists every lodging of the edition, and ExtraItemProvider adds NO_LODGING
            // as one more item.
            forLodging.setInput(LodgingImpl.getAllByEdition(supermodel.getEdition()));

            register(ControlRegistrationBuilder.combo(forLodging).bindTo("forLodging").valueMeansNull(NO_LODGING));

            Button isPlayerAlternative = inputGrid.createInputControl("", Button.class, SWT.CHECK);
            isPlayerAlternative.setText(T.T("[GUD] Spelarkort?"));
            register(ControlRegistrationBuilder.button(isPlayerAlternative).bindTo("isPlayerAlternative").help("Detta var den funktionen vi byggde åt Exempelturneringen så att man i spelarinmatningen måste boka kort"));

            // The leader-card flag is nested inside the god check, so it also needs a developer
            // context.
            if (Context.getContext().isDeveloperContext()) {
                Button isLeaderAlternative = inputGrid.createInputControl("", Button.class, SWT.CHECK);
                isLeaderAlternative.setText(T.T("[GUD][DEV] Ledarkort?"));
                register(ControlRegistrationBuilder.button(isLeaderAlternative).bindTo("isLeaderAlternative"));
            }
            
            Button shouldCollectLodgingPersons = inputGrid.createInputControl("", Button.class, SWT.CHECK);
            shouldCollectLodgingPersons.setText(T.T("[GUD] Samla in namnlistor?"));
            register(ControlRegistrationBuilder.button(shouldCollectLodgingPersons).bindTo("shouldCollectLodgingPersons"));
        }
    }

    // Fetches the lodgings of the current edition that match the given type and makes them the
    // combo's input. It then checks the choosableLodgings of the selected templates, applied after
    // setInput so the checks refer to the new elements.
    protected void refreshChooseLodgings(LodgingType type) {
        List<Lodging> lodgings = LodgingImpl.getAllByEditionAndType(this.supermodel.getEdition(), type);
        choosableLodgings.setInput(lodgings);

        for(LodgingAlternativeTemplate t : getSelectedTemplates()) {
            choosableLodgings.setCheckedElements(t.choosableLodgings.toArray());
        }
    }
}
