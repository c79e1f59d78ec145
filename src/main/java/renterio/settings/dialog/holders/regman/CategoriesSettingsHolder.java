/*
 * Builds the settings page for registration age classes, with a table of category templates and an
 * edit form for the selected template. The primary model is the SuperModel's categories model;
 * table columns read template fields, and each form control is registered against a named template
 * property. The page also reads other models: the cup for the price currency, and the edition and
 * its days for the competition year. The register method subscribes the holder to the cup, edition
 * and edition-day models. Extra bulk-edit buttons are added only for god-level users or in a
 * developer context; each one edits templates in place and then signals the change.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.ProgressAdapter;
import common.Util;
import common.context.Context;
import common.privileges.HierarchyGuard;

import java.util.List;

import modules.common.iface.Language;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.EditionDay;
import modules.cup.impl.LocalCategoryImpl;
import modules.regman.iface.RegClubForm;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.VatText;
import renterio.dialog.MessageDialog;
import renterio.main.dialog.NewCategoryTemplatesDialog;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.EditionModel;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsHolder.Multi
@AddRemove(value={"Ny åldersklass", "Ta bort åldersklass"})
@SettingsHolder.SelectAll
@SettingsPath(value="Anmälningar/Klasser")
@SettingsTags(value={"Åldersklasser", "Anmälningsavgifter", "Max antal lag", "Åldrar", "Grupper"})
@SettingsTitle(value="Inställningar")
@SettingsPermission(value={Cup.Resources.regman, Cup.Resources.cupAdmin})
public class CategoriesSettingsHolder extends ViewerSettingsHolder<CategoriesModel.CategoryModelTemplate> {
    
    // Registration form taken from the SuperModel at construction; the "Anmälda" column passes it
    // when counting registered teams per category.
    private RegClubForm<?> form;

    public CategoriesSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.categoriesModel());
        this.form = supermodel.getForm();
    }

    @Override
    public void addColumns(TableColumnManager<CategoriesModel.CategoryModelTemplate> t) {
        t.addColumn(common.T.T("Namn")).reflection("name").width(200);
        t.addColumn(common.T.T("Kort namn")).reflection("shortName");
        t.addColumn(common.T.T("Ålder")).reflection("age").width(50);
        t.addColumn(common.T.T("Pris")).label(new Function<CategoriesModel.CategoryModelTemplate, String>(){

            @Override
            public String apply(CategoriesModel.CategoryModelTemplate template) {
                // Formats the amount without a symbol, using the currency of the first current cup
                // template; an empty cup list would make get(0) throw.
                return common.T.moneyNoSymbol(template.price.amount, CategoriesSettingsHolder.this.supermodel.model(CupModel.class).getCurrent().get(0).currency.getJavaCurrency());
            }
        });
        // The player-count column exists only for individual sports, so the column set depends on
        // the sub-cup's sport when the table is built.
        if (this.supermodel.getSubCup().getSport().isIndividual()) {
            t.addColumn(common.T.T("Spelare")).width(60).label(new Function<CategoriesModel.CategoryModelTemplate, String>(){

                @Override
                @TableColumnManager.ColumnAsync(defaultValue="")
                public String apply(CategoriesModel.CategoryModelTemplate t) {
                    // A playerCount of 1 shows "Singel (1)" and 2 shows "Dubbel (2)"; any other
                    // value, such as 4, goes through the "X st" translation with 4 as its
                    // argument.
                    if (t.playerCount == 1) {
                        return common.T.T("Singel (1)");
                    }
                    if (t.playerCount == 2) {
                        return common.T.T("Dubbel (2)");
                    }
                    return common.T.T("X st", new Object[]{t.playerCount});
                }
            });
        }
        t.addColumn(common.T.T("Anmälda")).label(new Function<CategoriesModel.CategoryModelTemplate, String>(){

            @Override
            @TableColumnManager.ColumnAsync(defaultValue="")
            public String apply(CategoriesModel.CategoryModelTemplate t) {
                // A template with no category yet has nothing to count, so it shows "-".
                if (t.category != null) {
                    // If the category's local type for this sub-cup and edition is GameSchedule,
                    // the cell shows "Merged" and no count.
                    if (t.category.getLocal(CategoriesSettingsHolder.this.supermodel.getSubCup(), CategoriesSettingsHolder.this.supermodel.getEdition()).getCategoryType() == LocalCategoryImpl.CategoryType.GameSchedule) {
                        return common.T.T("Merged");
                    }
                    // A teamLimit of 0 means unlimited, matching the form's "0 = ∞" label, so the
                    // maximum is shown only when the limit is positive. For example, 7 registered
                    // with a limit of 16 gives "7 st (av max. 16)".
                    if (t.teamLimit > 0) {
                        return t.category.getRegisteredTeamCount(CategoriesSettingsHolder.this.form, false) + " st (av max. " + t.teamLimit + ")";
                    }
                    return t.category.getRegisteredTeamCount(CategoriesSettingsHolder.this.form, false) + " st";
                }
                return "-";
            }
        });
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // Each control is registered with bindTo naming the template property it edits, so these
        // names must match the template's field names.
        Text categoryName = inputGrid.createInputControl(common.T.T("Namn:"), Text.class, SWT.BORDER);
        this.register(ControlRegistrationBuilder.text(categoryName).bindTo("name"));
        Text categoryShortName = inputGrid.createInputControl(common.T.T("Förkortning:"), Text.class, SWT.BORDER);
        this.register(ControlRegistrationBuilder.text(categoryShortName).bindTo("shortName").help(common.T.T("Tänk på att fylla i en bra förkortning. Vi visar den på ställen där det inte finns så mycket plats")));
        ComboViewer categoryGender = inputGrid.createInputViewer(common.T.T("Kön:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        categoryGender.setContentProvider(new ArrayContentProvider());
        categoryGender.setLabelProvider(new EnumLabelProvider(common.T.T("Inget/irrelevant"), common.T.T("Pojkar"), common.T.T("Flickor"), common.T.T("Mixed")));
        categoryGender.setInput(Category.Gender.values());
        // All Gender values are offered, and a new template starts as mixed.
        this.register(ControlRegistrationBuilder.combo(categoryGender).bindTo("gender").defaultValue(Category.Gender.mixed));
        Spinner categoryAge = inputGrid.createInputControl(common.T.T("Ålder"), Spinner.class, SWT.BORDER);
        this.register(ControlRegistrationBuilder.spinner(categoryAge).bindTo("age"));
        // The category type is editable only in a developer context; otherwise this control is not
        // created.
        if (Context.getContext().isDeveloperContext()) {
            ComboViewer categoryType = inputGrid.createInputViewer(common.T.T("Typ [DEVELOPER]:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
            categoryType.setContentProvider(new ArrayContentProvider());
            categoryType.setInput(LocalCategoryImpl.CategoryType.values());
            this.register(ControlRegistrationBuilder.combo(categoryType).bindTo("categoryType"));
        }
        VatText categoryPrice = inputGrid.createInputControl(common.T.T("Pris:"), VatText.class, SWT.BORDER);
        // Price, team limit and the invitational flag all carry requireThat("lotCategory", false),
        // which ties these three controls to the lotCategory property being false.
        this.register(ControlRegistrationBuilder.vatText(categoryPrice, supermodel, ControlRegistrationBuilder.TransactionFee.registration).bindTo("price").help(common.T.T("Ifall ni har en mer komplicerad prismodell för lagen bör ni skriva in det dyraste priset här. Ni kan sedan lägga in automatiska rabatter som drar av kostnader baserat på vad lagen bokar. T.ex. är det vanligt att lag som bokar boende har billigare anmälningsavgift ")).requireThat("lotCategory", false));
        Spinner categoryTeamLimit = inputGrid.createInputControl(common.T.T("Max. antal lag (0 = \u221e):"), Spinner.class, SWT.BORDER);
        this.register(ControlRegistrationBuilder.spinner(categoryTeamLimit).bindTo("teamLimit").requireThat("lotCategory", false).help(common.T.T("Om ni väljer att begränsa antalet lag här så får man en varning när man försöker anmäla sig ifall klassen är full. Det går dock fortfarande att anmäla sig så att ni kan ha en reservlista")));
        Button invitational = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        invitational.setText(common.T.T("Endast inbjudning?"));
        this.register(ControlRegistrationBuilder.button(invitational).bindTo("invitational").requireThat("lotCategory", false).help(common.T.T("Om denna rutan är iklickad kommer vi att visa en informationstext om att klassen är endast för inbjudna lag. Notera att förutom denna text sker ingen ytterligare kontroll/begränsning")));
        // Bulk creation needs a year for the template dialog. That year comes from the first
        // current edition-day template, and if there are none a message is shown instead.
        if (HierarchyGuard.isGod()) {
            Button addBtn = inputGrid.createInputControl("NO LABEL", Button.class, SWT.PUSH);
            GUI.setImage(addBtn, "images/silk/add.png");
            addBtn.setText("[GUD] Lägg till flera klasser...");
            addBtn.addSelectionListener(new SelectionAdapter(){

                @Override
                public void widgetSelected(SelectionEvent e) {
                    List<EditionDaysModel.EditionDayTemplate> editionDayTemplates = supermodel.builtModel(EditionDaysModel.class).getCurrent(true);
                    if (editionDayTemplates.size() == 0) {
                        MessageDialog.openMessage("Inga turneringsdagar", "Cupen har inga turneringsdagar så jag kan inte avgöra vilket år det är");
                    } else {
                        int year = Util.first(editionDayTemplates).year;
                        NewCategoryTemplatesDialog d = new NewCategoryTemplatesDialog(year);
                        // An open() result of 0 is the dialog's OK. The dialog's task runs
                        // synchronously before getResult is read, and each result is added to the
                        // primary model. The model change is signalled once, after all additions.
                        if (d.open() == 0) {
                            d.getTask().run(new ProgressAdapter());
                            for (CategoriesModel.CategoryModelTemplate cmt : d.getResult()) {
                                CategoriesSettingsHolder.this.primaryModel.addNew(cmt);
                            }
                            CategoriesSettingsHolder.this.primaryModel.handleModelChange();
                        }
                    }
                }
            });
        }
        // Rewrites every current category's name and short name so that each ends with a birth
        // year computed from the competition year and the class age.
        if (HierarchyGuard.isGod()) {
            Button setBirthYears = inputGrid.createInputControl("NO LABEL", Button.class, SWT.PUSH);
            setBirthYears.setText("[GUD] Ta bort alla paranteser, och lägg till (f\u00f8dt xxxx)");
            setBirthYears.addSelectionListener(new SelectionAdapter(){

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The words come from the cup's default language: "sv" and "nb" get their own
                    // forms, and any other code keeps the English "born" and "years".
                    Language lang = supermodel.getCup().getDefaultLanguage();
                    String born = "born";
                    if (lang.getCode().equals("sv")) {
                        born = "f\u00f6dda";
                    }
                    if (lang.getCode().equals("nb")) {
                        born = "f\u00f8dt";
                    }
                    String yoa = "years";
                    if (lang.getCode().equals("sv")) {
                        yoa = "\u00e5r";
                    }
                    if (lang.getCode().equals("nb")) {
                        yoa = "\u00e5r";
                    }
                    EditionModel.EditionTemplate et = supermodel.editionModel().getOnlyTemplate();
                    List<EditionDay> edays = supermodel.getEdition().getEditionDays();
                    if (edays.isEmpty()) {
                        MessageDialog.openMessage("Inga turneringsdagar", "Cupen har inga turneringsdagar så jag kan inte avgöra vilket år det är");
                        return;
                    }
                    // The year defaults to the edition's first saved day. An edition-day template
                    // from the current edits, if Util.first yields one, takes precedence.
                    int year = Util.first(edays).getYear();
                    EditionDaysModel.EditionDayTemplate edt = Util.first(supermodel.editionDayModel().getCurrent(true));
                    if (edt != null) {
                        year = edt.year;
                    }
                    for (CategoriesModel.CategoryModelTemplate cmt : supermodel.model(CategoriesModel.class).getCurrent(true)) {
                        // For example, year 2024 and age 12 give birthYear 2012. With Swedish, the
                        // name "P12 (gammal)" loses " (gammal)" and becomes "P12 (födda 2012)".
                        // Because any earlier parenthesised text is stripped first, pressing the
                        // button again gives the same result.
                        int birthYear = year - cmt.age;
                        cmt.name = cmt.name.replaceAll(" \\(.*?\\)", "");
                        cmt.name = cmt.name + String.format(" (" + born + " %s)", birthYear);
                        cmt.name = cmt.name.replaceAll("\\s+", " ");
                        // Continuing that example, the short name "P 12 år (x)" becomes "P 12 år
                        // ", then "P 12 ", then "P 12  (f 2012)" using the first letter of born,
                        // and the whitespace collapse finally gives "P 12 (f 2012)".
                        cmt.shortName = cmt.shortName.replaceAll("\\(.*?\\)", "");
                        cmt.shortName = cmt.shortName.replace(" " + yoa + " ", " ");
                        cmt.shortName = cmt.shortName + String.format(" (" + born.charAt(0) + " %s)", birthYear);
                        cmt.shortName = cmt.shortName.replaceAll("\\s+", " ");
                    }
                    // The model change, templateChanged and refresh together make the table and
                    // the form show the rewritten names.
                    CategoriesSettingsHolder.this.getModel().handleModelChange();
                    CategoriesSettingsHolder.this.templateChanged();
                    CategoriesSettingsHolder.this.refresh();
                }
            });
            Button setBirthYears2 = inputGrid.createInputControl("NO LABEL", Button.class, SWT.PUSH);
            setBirthYears2.setText("[GUD] Byt f\u00f6delse\u00e5r s\u00e5 gott det g\u00e5r (t.ex. 2001 -> 2002)");
            setBirthYears2.addSelectionListener(new SelectionAdapter(){

                @Override
                public void widgetSelected(SelectionEvent e) {
                    List<EditionDay> edays = supermodel.getEdition().getEditionDays();
                    if (edays.isEmpty()) {
                        MessageDialog.openMessage("Inga turneringsdagar", "Cupen har inga turneringsdagar så jag kan inte avgöra vilket år det är");
                        return;
                    }
                    // Uses the same year choice as the button above: the edition's first day,
                    // overridden by the first edition-day template.
                    int year = Util.first(edays).getYear();
                    EditionDaysModel.EditionDayTemplate edt = Util.first(supermodel.editionDayModel().getCurrent(true));
                    if (edt != null) {
                        year = edt.year;
                    }
                    for (CategoriesModel.CategoryModelTemplate cmt : supermodel.model(CategoriesModel.class).getCurrent(true)) {
                        // Moves the previous birth year forward by one. For example, year 2025 and
                        // age 12 give 2013, so "2012" becomes "2013" in the name and "12" becomes
                        // "13" in the short name. Both are plain textual replacements of every
                        // match, and substring(2, 4) needs a four-character year string.
                        int birthYear = year - cmt.age;
                        cmt.name = cmt.name.replaceAll("" + (birthYear - 1), "" + birthYear);
                        cmt.shortName = cmt.shortName.replaceAll(("" + (birthYear - 1)).substring(2, 4), ("" + birthYear).substring(2, 4));
                    }
                    CategoriesSettingsHolder.this.getModel().handleModelChange();
                    CategoriesSettingsHolder.this.templateChanged();
                    CategoriesSettingsHolder.this.refresh();
                }
            });
        }
        if (HierarchyGuard.isGod()) {
            Button copyTable = inputGrid.createInputControl("NO LABEL", Button.class, SWT.PUSH);
            copyTable.setText("[GUD] Kopiera tabell till urklipp");
            copyTable.addSelectionListener(new SelectionAdapter(){

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The clipboard is created on the current display and disposed as soon as the
                    // model's table text has been placed on it as plain text.
                    Clipboard clipboard = new Clipboard(Display.getCurrent());
                    TextTransfer textTransfer = TextTransfer.getInstance();
                    clipboard.setContents(new String[]{supermodel.model(CategoriesModel.class).getCategoriesTable()}, new Transfer[]{textTransfer});
                    clipboard.dispose();
                }
            });
        }
        if (Context.getContext().isDeveloperContext()) {
            Button btnSetRuleTemplateDefaults = inputGrid.createInputControl("NO LABEL", Button.class, SWT.PUSH);
            btnSetRuleTemplateDefaults.setText("[DEV] S\u00e4tt sport defaults p\u00e5 ruletemplate");
            btnSetRuleTemplateDefaults.addSelectionListener(new SelectionAdapter(){

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The rule template model is built first so that getExtensionOf can return an
                    // extension for each selected category. Each extension is then initialised
                    // with the sub-cup sport's defaults.
                    supermodel.buildModel(supermodel.ruleTemplateModel());
                    for (CategoriesModel.CategoryModelTemplate t : CategoriesSettingsHolder.this.getSelectedTemplates()) {
                        RuleTemplateModel.RuleTemplateTemplate rt = supermodel.ruleTemplateModel().getExtensionOf(t);
                        rt.init(supermodel.getSubCup().getSport());
                    }
                }
            });
        }
    }

    // Subscribes this page to the cup, edition and edition-day models, which supply the currency
    // and the edition days that the columns and buttons read.
    @Override
    public void register(SuperModel supermodel) {
        supermodel.register(this, supermodel.cupModel());
        supermodel.register(this, supermodel.editionModel());
        supermodel.register(this, supermodel.editionDayModel());
    }
}
