/*
 * Builds a form dialog for setting up a test cup and submits it through
 * NewCustomersResource.setupTestCup. createDialogArea lays out grouped inputs whose listeners copy
 * each edit straight into one shared SetupTestCupPayload, or, for the boys' and girls' class
 * settings and the team count, into fields of the dialog, and then call validate. validate enables
 * OK only when a name, sport, country and default language are all set, and shows the first one
 * missing as the error message. runTask then turns the held class settings into payload
 * categories, gives each the per-class team count and sends the payload.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import java.util.Calendar;
import java.util.Date;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Sport;
import modules.cup.impl.SportImpl;
import modules.web.api.ApiConsumerImpl;
import modules.web.core.rest.NewCustomersResource;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.datepicker.viewer.CalendarViewer;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.verifiers.VerifyRegexListener;

public class CreateCupDialog2 extends ActionTitleAreaDialog {

    /**
     * Single payload that every input listener writes into as the user edits, so at run time it
     * already holds the current form values without any read-back from the widgets.
     */
    private NewCustomersResource.SetupTestCupPayload payload = new NewCustomersResource.SetupTestCupPayload();

    /**
     * Class settings are kept on the dialog rather than in the payload because they only become
     * payload categories in runTask, one boys' set and one girls' set built from these values.
     */
    protected String boyBaseName;
    protected int boysFromAge;
    protected int boysToAge;
    protected String girlBaseName;
    protected int girlsFromAge;
    protected int girlsToAge;
    /**
     * Number of test teams per class; runTask copies this same value into every category after
     * both boys' and girls' categories are built.
     */
    protected int autoGenerateTeams;

    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);

        // Vertical scrolling lets the long form fit the dialog body; the column grid is made the
        // scrolled content so that all groups scroll together.
        ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL);
        sc.setLayoutData(getBodyGridData());

        ColumnGrid cg = new ColumnGrid(sc, 0);
        sc.setContent(cg);

        // General info

        Group group = cg.createControl(Group.class, 0, false);
        group.setText(T.T("Grundläggande info"));
        InputGrid grid = group.createBody(InputGrid.class, 0);

        final Text nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
        // Each text listener copies the whole current text into the payload and revalidates, so
        // the payload never lags behind what is typed.
        nameField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.name = nameField.getText();
                validate();
            }
        });

        final CalendarViewer calendar = grid.createInputViewer("NO LABEL", CalendarViewer.class, 0);
        calendar.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // The start date is stored as epoch milliseconds taken from the viewer's current
                // calendar each time its selection changes.
                Calendar cal = calendar.getCalendar().getCalendar();
                payload.startDate = cal.getTimeInMillis();
                validate();
            }
        });

        final Spinner days = grid.createInputControl(T.T("Antal dagar"), Spinner.class, SWT.BORDER);
        days.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                payload.days = days.getSelection();
                validate();
            }
        });
        // The listener is attached before the default of 3 days is set, so if setting it raises a
        // modify event, the payload receives the default too.
        days.setSelection(3);

        final Text editionNameField = grid.createInputControl(T.T("Utgåva:"), Text.class, SWT.BORDER);
        editionNameField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.editionName = editionNameField.getText();
                validate();
            }
        });
        // Date.getYear counts years since 1900, so adding 1900 gives the full calendar year as the
        // default edition name; setText fires the modify listener above, so payload.editionName
        // gets this default too.
        editionNameField.setText((new Date().getYear() + 1900) + "");

        final Text emailField = grid.createInputControl(T.T("Epost till cup:"), Text.class, SWT.BORDER);
        emailField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.email = emailField.getText();
                validate();
            }
        });

        // Read-only combo so a sport can only be picked from the listed entities; at most 10
        // entries show before the list scrolls.
        ComboViewer sportCombo = grid.createInputViewer(T.T("Sport:"), ComboViewer.class, SWT.READ_ONLY);
        sportCombo.setContentProvider(new EntityProvider<Sport>(Sport.class, SportImpl.SQLAll));
        sportCombo.setLabelProvider(new NameableLabelProvider("<'name'>", sportCombo));
        sportCombo.getCombo().setVisibleItemCount(10);
        sportCombo.setInput(new Object());
        sportCombo.addSelectionChangedListener(new SelectionChangedListener<Sport>() {
            @Override
            public void selectionChanged(Sport sport) {
                // A cleared selection sets sportAlphaName back to null, which validate then
                // reports as a missing sport.
                if (sport != null) {
                    payload.sportAlphaName = sport.getAlphaName();
                } else {
                    payload.sportAlphaName = null;
                }
                validate();
            }
        });

        final Text adminNameField = grid.createInputControl(T.T("Administratör namn:"), Text.class, SWT.BORDER);
        adminNameField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.adminName = adminNameField.getText();
                validate();
            }
        });

        final Text adminEmailField = grid.createInputControl(T.T("Epost till admin:"), Text.class, SWT.BORDER);
        adminEmailField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.adminEmail = adminEmailField.getText();
                validate();
            }
        });


        // Arena Info

        group = cg.createControl(Group.class, 0, false);
        group.setText(T.T("Spelplats"));
        grid = group.createBody(InputGrid.class, 0);

        final Text arenaNameField = grid.createInputControl(T.T("Namn på arena:"), Text.class, SWT.BORDER);
        arenaNameField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.arenaName = arenaNameField.getText();
                validate();
            }
        });
        // Default arena name; because setText raises a modify event, payload.arenaName starts with
        // this value without any typing.
        arenaNameField.setText("Sport Arena");

        final Spinner fields = grid.createInputControl(T.T("Banor på platsen"), Spinner.class, SWT.BORDER);
        fields.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                payload.fields = fields.getSelection();
                validate();
            }
        });
        fields.setSelection(3);

        // Arena Address

        group = cg.createControl(Group.class, 0, false);
        group.setText(T.T("Adress till cuppen"));
        grid = group.createBody(InputGrid.class, 0);

        final Text streetField = grid.createInputControl(T.T("Adress:"), Text.class, SWT.BORDER);
        streetField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.street = streetField.getText();
                validate();
            }
        });

        // The row grid holds two input grids side by side with margins removed, so postal code and
        // city share one line of the address form.
        RowGrid rg = grid.createInputControl("NO LABEL", RowGrid.class, 0);
        rg.removeMargins();
        InputGrid _grid = rg.createControl(InputGrid.class, 0, true);
        _grid.removeMargins();

        final Text postalField = _grid.createInputControl(T.T("Postnr:"), Text.class, SWT.BORDER);
        postalField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.postal = postalField.getText();
                validate();
            }
        });

        _grid = rg.createControl(InputGrid.class, 0, true);
        _grid.removeMargins();

        final Text cityField = _grid.createInputControl(T.T("Stad:"), Text.class, SWT.BORDER);
        cityField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.city = cityField.getText();
                validate();
            }
        });

        // Second side-by-side row, pairing country with default language.
        rg = grid.createInputControl("NO LABEL", RowGrid.class, 0);
        rg.removeMargins();
        _grid = rg.createControl(InputGrid.class, 0, true);
        _grid.removeMargins();

        final ComboViewer nationCombo = _grid.createInputViewer(T.T("Land:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
        nationCombo.setContentProvider(new EntityProvider<Nation>(Nation.class, NationImpl.getAll));
        // Each country is labelled with its name followed by its code in parentheses.
        nationCombo.setLabelProvider(new NameableLabelProvider("<'name'> (<'code'>)", nationCombo));
        nationCombo.getCombo().setVisibleItemCount(10);
        nationCombo.setInput(new Object());
        nationCombo.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Stores only the id of the first selected nation; validate treats a nationId of 0
                // as no country chosen.
                payload.nationId = ((Nation)((StructuredSelection) nationCombo.getSelection()).getFirstElement()).getId();
                validate();
            }
        });

        _grid = rg.createControl(InputGrid.class, 0, true);
        _grid.removeMargins();

        final ComboViewer langCombo = _grid.createInputViewer(T.T("Defaultspråk:"), ComboViewer.class, SWT.READ_ONLY);
        langCombo.setContentProvider(new EntityProvider<Language>(Language.class, LanguageImpl.getAll));
        langCombo.setLabelProvider(new NameableLabelProvider("<'name'>", langCombo));
        langCombo.getCombo().setVisibleItemCount(10);
        langCombo.setInput(new Object());
        langCombo.addSelectionChangedListener(new SelectionChangedListener<Language>() {
            @Override
            public void selectionChanged(Language language) {
                // As with sport, a cleared language selection sets the code to null so validate
                // blocks OK until one is picked.
                if (language != null) {
                    payload.defaultLanguageCode = language.getCode();
                } else {
                    payload.defaultLanguageCode = null;
                }
                validate();
            }
        });

        // Classes

        rg = cg.createControl(RowGrid.class, 0, false);
        rg.removeMargins();

        group = rg.createControl(Group.class, 0, true);
        group.setText(T.T("Klasser - Pojkar"));
        grid = group.createBody(InputGrid.class, 0);

        final Text boyBaseNameField = grid.createInputControl(T.T("Basnamn:"), Text.class, SWT.BORDER);
        boyBaseNameField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                boyBaseName = boyBaseNameField.getText();
                validate();
            }
        });
        // Default base name for boys' classes; setText fires the listener above, so boyBaseName
        // holds it even if the user never edits it.
        boyBaseNameField.setText("Pojkar");

        final Spinner boysFromAgeField = grid.createInputControl(T.T("Från ålder"), Spinner.class, SWT.BORDER);
        boysFromAgeField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                boysFromAge = boysFromAgeField.getSelection();
                validate();
            }
        });
        // Default boys' age range is 8 to 10; these spinner values are passed to
        // SetupTestCupCategory.make in runTask.
        boysFromAgeField.setSelection(8);

        final Spinner boysToAgeField = grid.createInputControl(T.T("Till ålder"), Spinner.class, SWT.BORDER);
        boysToAgeField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                boysToAge = boysToAgeField.getSelection();
                validate();
            }
        });
        boysToAgeField.setSelection(10);

        group = rg.createControl(Group.class, 0, true);
        group.setText(T.T("Klasser - Flickor"));
        grid = group.createBody(InputGrid.class, 0);

        final Text girlBaseNameField = grid.createInputControl(T.T("Basnamn:"), Text.class, SWT.BORDER);
        girlBaseNameField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                girlBaseName = girlBaseNameField.getText();
                validate();
            }
        });
        // Default base name for girls' classes, stored in girlBaseName through the modify
        // listener.
        girlBaseNameField.setText("Flickor");

        final Spinner girlsFromAgeField = grid.createInputControl(T.T("Från ålder"), Spinner.class, SWT.BORDER);
        girlsFromAgeField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                girlsFromAge = girlsFromAgeField.getSelection();
                validate();
            }
        });
        girlsFromAgeField.setSelection(8);

        final Spinner girlsToAgeField = grid.createInputControl(T.T("Till ålder"), Spinner.class, SWT.BORDER);
        girlsToAgeField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                girlsToAge = girlsToAgeField.getSelection();
                validate();
            }
        });
        girlsToAgeField.setSelection(10);

        InputGrid ig = cg.createControl(InputGrid.class, 0, false);
        ig.removeMargins();

        // Team count lives in its own margin-free input grid below the class groups, so it sits
        // apart from both the boys' and girls' settings.
        final Spinner autoGenerateTeamsField = ig.createInputControl(T.T("Generera testlag per klass"), Spinner.class, SWT.BORDER);
        autoGenerateTeamsField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                autoGenerateTeams = autoGenerateTeamsField.getSelection();
                validate();
            }
        });
        girlsToAgeField.setSelection(10);


        // Settings

        group = cg.createControl(Group.class, 0, false);
        group.setText(T.T("Annat"));
        grid = group.createBody(InputGrid.class, 0);

        final Text websiteCodeField = grid.createInputControl(T.T("cups.nu-sida?:"), Text.class, SWT.BORDER);
        // The verify listener limits this field to input matching lowercase letters, digits and
        // hyphens.
        websiteCodeField.addVerifyListener(new VerifyRegexListener("[a-z0-9\\-]*"));
        websiteCodeField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                payload.websiteCode = websiteCodeField.getText();
                validate();
            }
        });

        // Each checkbox listener copies the box's checked state into the matching boolean of the
        // payload when the box is selected.
        final Button associations = grid.createInputControl(T.T("Föreningsregister?:"), Button.class, SWT.CHECK);
        associations.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                payload.associationRegister = associations.getSelection();
                validate();
            }
        });
        final Button onlinePayments = grid.createInputControl(T.T("Onlinebetalningar?:"), Button.class, SWT.CHECK);
        onlinePayments.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                payload.onlinePayments = onlinePayments.getSelection();
                validate();
            }
        });
        final Button editRegistrationStop = grid.createInputControl(T.T("Stäng lagkonto?:"), Button.class, SWT.CHECK);
        editRegistrationStop.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                payload.editRegistrationStop = editRegistrationStop.getSelection();
                validate();
            }
        });

        final Button requireTeamLeaders = grid.createInputControl(T.T("Kräv lagledare?:"), Button.class, SWT.CHECK);
        requireTeamLeaders.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                payload.requireTeamLeaders = requireTeamLeaders.getSelection();
                validate();
            }
        });


        final Button demoField = grid.createInputControl(T.T("Demo-turnering?:"), Button.class, SWT.CHECK);
        demoField.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                payload.demo = demoField.getSelection();
                validate();
            }
        });

        final Button sportswikField = grid.createInputControl(T.T("Sportswik-turnering?:"), Button.class, SWT.CHECK);
        sportswikField.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // When checked, the payload is linked to the API consumer returned by
                // ApiConsumerImpl.getSportswik by its id; unchecking clears the link back to null.
                if (sportswikField.getSelection()) {
                    payload.connectApiConsumerId = ApiConsumerImpl.getSportswik().getId();
                } else {
                    payload.connectApiConsumerId = null;
                }
                validate();
            }

            // Default selection has no extra meaning for a checkbox, so this handler does nothing.
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // The shell caption and the dialog title are set to the same text, with a short message
        // under the title.
        getShell().setText(T.T("Skapa cup"));
        setTitle(T.T("Skapa cup"));
        setMessage(T.T("Skapa en ny cup"));
        return null;
    }

    /**
     * Checks the required fields in a fixed order: name, sport, country, language. Only the first
     * one missing is shown, and OK stays disabled until all four pass. Fields such as email,
     * address and dates are never checked here, so they may stay empty.
     */
    public void validate() {
        Button ok = getButton(Dialog.OK);
        // Listeners fire while the form is still being built, before the OK button exists;
        // returning early avoids a null dereference.
        if (ok == null) {
            return;
        }
        // isBlank treats null, empty and whitespace-only names the same, so a name of only spaces
        // still blocks OK.
        if (StringUtils.isBlank(payload.name)) {
            setErrorMessage(T.T("Ange ett namn"));
            ok.setEnabled(false);
        } else if (StringUtils.isBlank(payload.sportAlphaName)) {
            setErrorMessage(T.T("Välj sport"));
            ok.setEnabled(false);
        } else if (payload.nationId == 0) {
            setErrorMessage(T.T("Välj land"));
            ok.setEnabled(false);
        } else if (StringUtils.isBlank(payload.defaultLanguageCode)) {
            setErrorMessage(T.T("Välj språk"));
            ok.setEnabled(false);
        } else {
            // Clearing the error message with null removes any earlier warning once every check
            // passes.
            setErrorMessage(null);
            ok.setEnabled(true);
        }
    }


    @Override
    protected boolean doPrepare(int buttonId) {
        // Only the OK button is allowed through to the task; any other button id returns false.
        if (buttonId == Dialog.OK) return true;
        return false;
    }

    @Override
    protected void init() {
        // Runs validate once the dialog is set up, so OK starts disabled while the name is still
        // blank and the message shows what to fill in first.
        validate();
    }

    @Override
    protected void runTask(ProgressListener progress, int taskId) {
        // The progress total is 0 and only begin and end are reported, so no step-by-step progress
        // is given while the cup is set up.
        progress.begin("Skapar turnering", "Skapar turnering", 0);
        // Boys' categories get the boys' base name with null for the girls' name, and the girls'
        // categories the reverse; both pass 0.0 as the last argument. The girls' list is appended
        // to the boys' list, so the list make returns must accept addAll.
        payload.categories = NewCustomersResource.SetupTestCupCategory.make(boyBaseName, null, boysFromAge, boysToAge, 0.0);
        payload.categories.addAll(NewCustomersResource.SetupTestCupCategory.make(null, girlBaseName, girlsFromAge, girlsToAge, 0.0));
        // The team count is applied after both lists are joined, so every boys' and girls'
        // category gets the same autoGenerateTeams value.
        for (NewCustomersResource.SetupTestCupCategory cat : payload.categories) {
            cat.autoGenerateTeams = autoGenerateTeams;
        }
        (new NewCustomersResource()).setupTestCup(payload);
        progress.end(null);
    }
}
