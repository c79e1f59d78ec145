/*
 * Builds the club contact tab of a club registration viewer and keeps the selected post's data on
 * it. createControl lays out expandable groups for club name, contact person, address with a map,
 * optional arrival and departure details, optional lodging and the form's own questions. Nearly
 * every input is registered with the viewer's post value manager under Forms.Main and keyed to a
 * RegClubFields or AddressFields entry, so the manager moves values between post and controls.
 * doRefresh fills what the manager does not: lodging summaries and map markers.
 * PostValueHyperlinkListener plugs a plain link into that manager so clicking it clears arrival or
 * departure values.
 */
package renterio.regman.manager.tabs.club;

import com.google.common.base.Supplier;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.privileges.HierarchyGuard.Ranks;
import common.translation.TranslationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityAddressWrapper.AddressFields;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.EditionDay;
import modules.cup.usercup.UserCupManager;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.impl.LodgingEntityImpl;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.RegistrationQuestion.RegistrationQuestionOption;
import modules.regman.iface.RegistrationQuestion.RegistrationQuestionType;
import modules.regman.iface.StandardForm.FormTasks;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.forms.club.RegClubFormImpl.RegClubFields;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebServiceCaller;
import modules.web.service.SendRegMailService;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.async.ASyncRunnable;
import renterio.dialog.MessageDialog;
import renterio.dialog.SetPasswordDialog;
import renterio.gmaps.GMarker;
import renterio.gmaps.GoogleMap;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.AsyncContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.posts.PostValueControl;
import renterio.providers.content.posts.PostValueEntityCombo;
import renterio.providers.content.posts.PostValueEnumCombo;
import renterio.providers.content.posts.PostValueManager;
import renterio.providers.content.posts.PostValueManager.PostTemplate;
import renterio.providers.content.posts.PostValueObjectCombo;
import renterio.providers.content.posts.PostValueText;
import renterio.providers.content.posts.PostValueTimeCombo;
import renterio.providers.label.EnumLabelProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

/**
 * Tab over a ClubFormPostViewer whose formWrapper supplies the post value manager (pwm), the
 * session helper (sh) and the form definition used while building controls.
 */
public class ClubFormContactTab extends PostViewerTab {

    /**
     * Outer grid returned by createControl; the groups themselves go into an inner column grid
     * created inside it.
     */
    private ColumnGrid grid;
    /**
     * Kept as the concrete ClubFormPostViewer type because createControl and sendConfirmation
     * reach into its formWrapper.
     */
    private ClubFormPostViewer viewer;
    /**
     * Country selector for the club address, loaded asynchronously with every nation.
     */
    private PostValueEntityCombo nationCombo;

    private ComboViewer teams;

    private ComboViewer leaders;
    private PostValueText leaderNameText;
    private PostValueText phoneText;
    private PostValueText emailText;

    /**
     * Colors created in the constructor and handed to GUI.disposer together with the viewer's
     * folder.
     */
    private Color gray;
    private Color black;

    /**
     * Arrival controls stay null when the arrival section is not built, and the day, hour and
     * minute combos also stay null when the edition has no days.
     */
    private PostValueEnumCombo arrivalMethodCombo;
    private PostValueTimeCombo arrivalDayCombo;
    private PostValueTimeCombo arrivalHourCombo;
    private PostValueTimeCombo arrivalMinuteCombo;

    /**
     * Departure controls follow the same null rules as the arrival controls.
     */
    private PostValueEnumCombo departureMethodCombo;
    private PostValueTimeCombo departureDayCombo;
    private PostValueTimeCombo departureHourCombo;
    private PostValueTimeCombo departureMinuteCombo;

    private Text payId;

    /**
     * Read-only lodging fields exist only when the cup uses the lodging module; doRefresh
     * null-checks them for that reason.
     */
    private Text lodgingText;
    private Text areaText;
    private Text lodgingPhoneText;
    /**
     * Always created in createControl; doRefresh loads it on first use and redraws its markers.
     */
    private GoogleMap map;

    /**
     * Label decorator that appends to a team's label how many team leaders are not marked removed.
     */
    public static class LeaderCountDecorator implements LabelDecorator {

        /**
         * Held by the decorator, but decorate reads everything it needs from the decorated object.
         */
        private Supplier<? extends PostWrapper> postSupplier;

        public LeaderCountDecorator(Supplier<? extends PostWrapper> postSupplier) {
            this.postSupplier = postSupplier;
        }

        /**
         * Expects a TeamSubPostWrapper and fails with a ClassCastException for anything else; for
         * a team with four leaders, one of them removed, the count passed to the translated suffix
         * is 3.
         */
        @Override
        public String decorate(String original, Object object) {
            TeamSubPostWrapper tspw = (TeamSubPostWrapper)object;
            int count = tspw.getTeamleaders().without("removed").size();
            return original + T.T(" (X ledare/föräldrar)", count);
        }

    }

    /**
     * Passes 0 to the PostViewerTab constructor, creates the two colors and sets the translated
     * tab title.
     */
    public ClubFormContactTab(ClubFormPostViewer viewer) {
        super(viewer, 0);
        gray = GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND);
        black = GUI.SWTColor(SWT.COLOR_BLACK);
        this.viewer = viewer;
        setText(T.T("Kontaktinformation"));
        GUI.disposer(viewer.getFolder(), gray, black);
    }

    /**
     * Builds the whole tab once; the order of groups in the inner grid is the order they appear on
     * screen.
     */
    @Override
    protected Control createControl(Composite parent) {
        grid = new ColumnGrid(parent, SWT.DOUBLE_BUFFERED);
        grid.setMargin(24);
        // This local grid shadows the field, so every group below lands in the inner grid while
        // the field keeps the outer one with its 24-pixel margin.
        final ColumnGrid grid = this.grid.createControl(ColumnGrid.class, 0, true);

        grid.removeMargins();
        grid.setSpacing(24);

        ExpandableGroup g = grid.createControl(ExpandableGroup.class, 0, false);
        g.setText(T.T("Klubbens namn"));
        InputGrid ig = g.createBody(InputGrid.class, 0);
        ig.setSpacing(1);
        PostValueText t = ig.createInputControl(T.T("Namn:"), PostValueText.class, SWT.BORDER);
        // Registering with pwm and then setting the key binds the text to the club's Name field;
        // each later input follows the same two steps.
        viewer.formWrapper.pwm.register(Forms.Main, t);
        t.setKey(RegClubFields.Name);
        t = ig.createInputControl(T.T("Förkortning:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, t);
        t.setKey(RegClubFields.ShortName);

        g = grid.createControl(ExpandableGroup.class, 0, false);
        g.setText(T.T("Kontaktperson"));
        ig = g.createBody(InputGrid.class, 0);
        ig.setSpacing(1);
        t = ig.createInputControl(T.T("Kontaktperson:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, t);
        t.setKey(RegClubFields.ContactName);
        t = ig.createInputControl(T.T("Telefonnummer:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, t);
        t.setKey(RegClubFields.ContactPhone);

        // Row that places the email text next to the password and confirmation buttons.
        RowGrid email_rg = ig.createInputControl(T.T("E-post:"), RowGrid.class, 0);
        email_rg.removeMargins();
        t = email_rg.createControl(PostValueText.class, SWT.BORDER, true);
        viewer.formWrapper.pwm.register(Forms.Main, t);
        t.setKey(RegClubFields.ContactEmail);
        final Button b = email_rg.createControl(Button.class, 0, false);
        b.setText(T.T("Ställ in nytt lösenord... "));
        registerButton(b);
        // Sets a new password for the account behind the contact email, as read from the post when
        // clicked rather than from the text field.
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                RegClubPostWrapper rcpw = (RegClubPostWrapper)post;
                String email = rcpw.getContactEmail();
                // When no user has that email, one is created before the rank check and before the
                // dialog opens, whatever the dialog's outcome.
                User user = UserImpl.getUser(email);
                if (user == null) {
                    user = UserCupManager.me().createUser(email);
                }
                // Target users of rank god or king may only have their password changed by a god;
                // anyone else gets a message instead of the dialog.
                Ranks rank = HierarchyGuard.getRank(user);
                boolean isAdmin = rank == Ranks.god || rank == Ranks.king;
                boolean iAmGod = HierarchyGuard.isGod(Context.getContext().getUserId());
                if (isAdmin && !iAmGod) {
                    MessageDialog.openMessage(T.T("Ej tillåten"),
                            T.T("X är administratör i en annan turnering, så vi kan inte låta dig byta lösenordet.",
                                    rcpw.getContactEmail()));
                } else {
                    SetPasswordDialog dialog = new SetPasswordDialog(user);
                    // The password task only runs when the dialog closes with OK.
                    if (dialog.open() == Window.OK) {
                        dialog.getTask().run(new ProgressAdapter());
                    }
                }
            }
        });

        final Button sendRegMail = email_rg.createControl(Button.class, 0, false);
        sendRegMail.setText(T.T("Skicka bekräftelsemail"));
        registerButton(sendRegMail);
        GUI.setImage(sendRegMail, "images/silk/accept.png");
        // Sends the registration confirmation mail, then refreshes the session helper and this tab
        // so the result shows up.
        sendRegMail.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sendConfirmation();
                viewer.formWrapper.sh.refresh();
                doRefresh();
            }
        });

        // Language selector offering the cup's languages with English added through
        // LanguageImpl.includeEnglish, bound to the chosen language id.
        PostValueEntityCombo chosenLanguage = ig.createInputControl(T.T("Önskat språk:"),
                PostValueEntityCombo.class, SWT.BORDER | SWT.READ_ONLY);
        chosenLanguage.getCombo().setContentProvider(new ListContentProvider());
        chosenLanguage.getCombo().setLabelProvider(
                new NameableLabelProvider("<'name'>", chosenLanguage.getCombo()));
        chosenLanguage.getCombo().getCombo().setVisibleItemCount(10);
        chosenLanguage.getCombo().setInput(
                LanguageImpl.includeEnglish(viewer.formWrapper.sh.getCup().getLanguages()));
        viewer.formWrapper.pwm.register(Forms.Main, chosenLanguage);
        chosenLanguage.setKey(RegClubFields.ChosenLanguageId);

        g = grid.createControl(ExpandableGroup.class, 0, false);
        g.setText(T.T("Adress till klubben"));

        // Row with the address inputs on the left and the map column on the right.
        RowGrid rg = g.createBody(RowGrid.class, 0);
        rg.removeMargins();
        ig = rg.createControl(InputGrid.class, 0, true);
        ig.setSpacing(1);
        t = ig.createInputControl(T.T("Gatuadress:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, t);
        t.setKey(AddressFields.Street);
        t = ig.createInputControl(T.T("Postnr:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, t);
        t.setKey(AddressFields.Postal);
        t = ig.createInputControl(T.T("Stad:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, t);
        t.setKey(AddressFields.City);
        nationCombo = ig.createInputControl(T.T("Land:"), PostValueEntityCombo.class, SWT.BORDER | SWT.READ_ONLY);
        // Nations come from an EntityProvider over NationImpl.getAll wrapped in an
        // AsyncContentProvider; the label shows name and code.
        nationCombo.getCombo()
        .setContentProvider(
                new AsyncContentProvider(new EntityProvider<Nation>(Nation.class, NationImpl.getAll, viewer.formWrapper.sh)));
        nationCombo.getCombo().setLabelProvider(
                new NameableLabelProvider("<'name'> (<'code'>)", nationCombo.getCombo()));
        viewer.formWrapper.pwm.register(Forms.Main, nationCombo);
        nationCombo.setKey(AddressFields.NationId);
        nationCombo.getCombo().getCombo().setVisibleItemCount(10);
        // The input object carries no data; it only gives the viewer an input so the provider
        // starts delivering nations.
        nationCombo.getCombo().setInput(new Object());
        map = rg.createControl(ColumnGrid.class, 0, false, 350).createControl(GoogleMap.class, SWT.BORDER, true);

        // Both flags come from the cup's active modules: lodging adds the lodging group, simple
        // suppresses arrival and departure.
        boolean lodging = viewer.formWrapper.sh.getCup().uses(Cup.Modules.lodging);
        boolean simple = viewer.formWrapper.sh.getCup().uses(Cup.Modules.simple);

        // Club-level arrival and departure groups only appear when the cup is not simple, the form
        // has the arrival task and arrival information is not kept per team.
        if (!simple
                && viewer.formWrapper.getForm().getFormTasks().contains(FormTasks.ArrivalTask)
                && !viewer.formWrapper.getForm().arrivalInformationPerTeam().isTrue()) {
            g = grid.createControl(ExpandableGroup.class, SWT.LEFT_TO_RIGHT, false);
            g.setHeaderLabelWidth(200);
            g.setText(T.T("Ankomstinformation"));

            // Header link that clears arrival time and method through PostValueHyperlinkListener;
            // true selects the arrival keys.
            Hyperlink h = g.createHeaderControl(Hyperlink.class, 0, false);
            GUI.makeLinky(h);
            GUI.setSmall(h);
            h.setText(T.T("Ta bort ankomstinformation"));
            viewer.formWrapper.pwm.register(Forms.Main, new PostValueHyperlinkListener(h, true));

            rg = g.createBody(RowGrid.class, 0);
            rg.removeMargins();
            ig = rg.createControl(InputGrid.class, 0, true, 50000);
            ig.setSpacing(1);

            arrivalMethodCombo = ig.createInputControl(T.T("Färdsätt:"), PostValueEnumCombo.class, SWT.READ_ONLY);
            arrivalMethodCombo.getCombo().setContentProvider(new ArrayContentProvider());
            arrivalMethodCombo.getCombo().setLabelProvider(
                    new EnumLabelProvider(T.T("Okänt"), T.T("Bil"), T.T("Buss"), T.T("Båt"), T.T("Tåg"), T.T("Flyg")));
            arrivalMethodCombo.getCombo().setInput(ArrivalMethod.values());
            viewer.formWrapper.pwm.register(Forms.Main, arrivalMethodCombo);
            arrivalMethodCombo.setKey(RegClubFields.ArrivalMethod);
            arrivalMethodCombo.setDefault(ArrivalMethod.None, false);

            // The flight number label is passed as a plain string, not through T.T.
            PostValueText arrivalFlightNr = ig.createInputControl("Flight nr", PostValueText.class,
                    SWT.BORDER);
            viewer.formWrapper.pwm.register(Forms.Main, arrivalFlightNr);
            arrivalFlightNr.setKey(RegClubFields.ArrivalFlightNr);

            // The day combos span from the edition's first day to its last, so an edition without
            // days gets no day, hour or minute combos.
            List<EditionDay> days = viewer.formWrapper.sh.getEdition().getEditionDays();
            if (days.size() > 0) {
                arrivalDayCombo = ig.createInputControl(T.T("Dag:"), PostValueTimeCombo.class, 10);
                viewer.formWrapper.pwm.register(Forms.Main, arrivalDayCombo);
                arrivalDayCombo.setKey(RegClubFields.ArrivalTime);
                arrivalDayCombo.setDays(days.get(0), days.get(days.size() - 1));

                // Hour and minute share one row with their own labels.
                RowGrid arrivalTimeRow = ig.createInputControl("NO LABEL", RowGrid.class, 0);
                arrivalTimeRow.createControl(CLabel.class, 0, false).setText(T.T("Timme:"));
                arrivalHourCombo = arrivalTimeRow.createControl(PostValueTimeCombo.class, 9,
                        true);
                viewer.formWrapper.pwm.register(Forms.Main, arrivalHourCombo);
                // Day, hour and minute combos all use the same ArrivalTime key; hour ranges 0 to
                // 23 and minute 0 to 59.
                arrivalHourCombo.setKey(RegClubFields.ArrivalTime);
                arrivalHourCombo.setSpan(0, 23);
                arrivalTimeRow.createControl(CLabel.class, 0, false).setText(T.T("Minut:"));
                arrivalMinuteCombo = arrivalTimeRow.createControl(PostValueTimeCombo.class, 12,
                        true);
                viewer.formWrapper.pwm.register(Forms.Main, arrivalMinuteCombo);
                arrivalMinuteCombo.setKey(RegClubFields.ArrivalTime);
                arrivalMinuteCombo.setSpan(0, 59);
            }

            ColumnGrid ankomst_cg = rg.createControl(ColumnGrid.class, 0, true, 50000);
            ankomst_cg.setSpacing(1);
            PostValueText notes = ankomst_cg.createControl(PostValueText.class, SWT.BORDER | SWT.V_SCROLL
                    | SWT.WRAP, true);
            viewer.formWrapper.pwm.register(Forms.Main, notes);
            notes.setKey(RegClubFields.ArrivalInformation);

            // Departure group mirrors arrival with the departure keys; its link passes false to
            // clear departure values.
            g = grid.createControl(ExpandableGroup.class, SWT.LEFT_TO_RIGHT, false);
            g.setText(T.T("Avresa"));
            g.setHeaderLabelWidth(200);
            h = g.createHeaderControl(Hyperlink.class, 0, false);
            GUI.makeLinky(h);
            GUI.setSmall(h);
            h.setText(T.T("Ta bort avreseinformation"));
            viewer.formWrapper.pwm.register(Forms.Main, new PostValueHyperlinkListener(h, false));

            rg = g.createBody(RowGrid.class, 0);
            rg.removeMargins();
            ig = rg.createControl(InputGrid.class, 0, true, 50000);
            ig.setSpacing(1);

            departureMethodCombo = ig.createInputControl(T.T("Färdsätt:"), PostValueEnumCombo.class, SWT.READ_ONLY);
            departureMethodCombo.getCombo().setContentProvider(new ArrayContentProvider());
            departureMethodCombo.getCombo().setLabelProvider(
                    new EnumLabelProvider(T.T("Okänt"), T.T("Bil"), T.T("Buss"), T.T("Båt"), T.T("Tåg"), T.T("Flyg")));
            departureMethodCombo.getCombo().setInput(ArrivalMethod.values());
            viewer.formWrapper.pwm.register(Forms.Main, departureMethodCombo);
            departureMethodCombo.setKey(RegClubFields.DepartureMethod);
            departureMethodCombo.setDefault(ArrivalMethod.None, false);

            PostValueText departureFlightNr = ig.createInputControl("Flight nr", PostValueText.class,
                    SWT.BORDER);
            viewer.formWrapper.pwm.register(Forms.Main, departureFlightNr);
            departureFlightNr.setKey(RegClubFields.DepartureFlightNr);

            // Reuses the edition days fetched for arrival.
            if (days.size() > 0) {
                departureDayCombo = ig.createInputControl(T.T("Dag:"), PostValueTimeCombo.class, 10);
                viewer.formWrapper.pwm.register(Forms.Main, departureDayCombo);
                departureDayCombo.setKey(RegClubFields.DepartureTime);
                departureDayCombo.setDays(days.get(0), days.get(days.size() - 1));

                RowGrid departureTimeRow = ig.createInputControl("NO LABEL", RowGrid.class, 0);
                departureTimeRow.createControl(CLabel.class, 0, false).setText(T.T("Timme:"));
                departureHourCombo = departureTimeRow.createControl(PostValueTimeCombo.class,
                        9, true);
                viewer.formWrapper.pwm.register(Forms.Main, departureHourCombo);
                departureHourCombo.setKey(RegClubFields.DepartureTime);
                departureHourCombo.setSpan(0, 23);
                departureTimeRow.createControl(CLabel.class, 0, false).setText(T.T("Minut:"));
                departureMinuteCombo = departureTimeRow.createControl(PostValueTimeCombo.class, 12, true);
                viewer.formWrapper.pwm.register(Forms.Main, departureMinuteCombo);
                departureMinuteCombo.setKey(RegClubFields.DepartureTime);
                departureMinuteCombo.setSpan(0, 59);
            }

            ColumnGrid avresa_cg = rg.createControl(ColumnGrid.class, 0, true, 50000);
            avresa_cg.setSpacing(1);
            PostValueText avresa_notes = avresa_cg.createControl(PostValueText.class, SWT.BORDER | SWT.V_SCROLL
                    | SWT.WRAP, true);
            viewer.formWrapper.pwm.register(Forms.Main, avresa_notes);
            avresa_notes.setKey(RegClubFields.DepartureInformation);

        }

        // Lodging fields are read-only and unregistered; doRefresh fills them from the club's
        // lodging entities.
        if (lodging) {
            g = grid.createControl(ExpandableGroup.class, 0, false);
            g.setText(T.T("Boende"));
            ig = g.createBody(InputGrid.class, 0);
            ig.setSpacing(1);
            lodgingText = ig.createInputControl(T.T("Boende:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
            areaText = ig.createInputControl(T.T("Område:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
            lodgingPhoneText = ig.createInputControl(T.T("Telefon till boende:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
        }

        // One input per form question, created in the form's question order and labelled with the
        // question text in the current translation language.
        List<RegistrationQuestion> questions = viewer.formWrapper.getForm().getQuestions();
        if (questions.size() > 0) {
            Language lang = TranslationManager.getLanguage();
            g = grid.createControl(ExpandableGroup.class, 0, false);
            g.setText(T.T("Svar på frågor"));
            ig = g.createBody(InputGrid.class, 0);
            ig.setSpacing(1);
            for (final RegistrationQuestion question : questions) {
                // Yes/no questions store the strings "true" or "false"; the label provider turns
                // them back into a translated yes or no.
                if (question.getQuestionType() == RegistrationQuestionType.yesno) {
                    PostValueObjectCombo yesnoCombo = ig.createInputControl(question.getQuestion(lang),
                            PostValueObjectCombo.class, SWT.READ_ONLY);
                    yesnoCombo.getCombo().setContentProvider(new ArrayContentProvider());
                    yesnoCombo.getCombo().setLabelProvider(new StandardLabelProvider() {
                        @Override
                        public String getText(Object o) {
                            Boolean b = Boolean.parseBoolean((String)o);
                            return b ? T.T("Ja") : T.T("Nej");
                        }
                    });
                    // The stored values are strings, which is why getText casts to String before
                    // parsing.
                    yesnoCombo.getCombo().setInput(new String[] { "true", "false" });
                    viewer.formWrapper.pwm.register(Forms.Main, yesnoCombo);
                    yesnoCombo.setKey(RegClubFields.QuestionAnswer_, "" + question.getId());
                } else if (question.getQuestionType() == RegistrationQuestionType.choice) {
                    final PostValueObjectCombo choiceCombo = ig.createInputControl(question.getQuestion(lang),
                            PostValueObjectCombo.class, SWT.READ_ONLY);
                    choiceCombo.getCombo().setContentProvider(new ListContentProvider());
                    choiceCombo.getCombo().setLabelProvider(new StandardLabelProvider() {
                        @Override
                        public String getText(Object o) {
                            RegistrationQuestionOption option = question.getOption((String)o);
                            return option.getNameString(TranslationManager.getLanguage());
                        }
                    });
                    List<String> optionIds = new ArrayList<String>();
                    for (RegistrationQuestionOption o : question.getActiveOptions()) {
                        optionIds.add(o.id);
                    }
                    choiceCombo.getCombo().setInput(optionIds);
                    viewer.formWrapper.pwm.register(Forms.Main, choiceCombo);
                    choiceCombo.setKey(RegClubFields.QuestionAnswer_, "" + question.getId());
                } else {
                    PostValueText text = ig
                            .createInputControl(question.getQuestion(lang), PostValueText.class, SWT.BORDER);
                    // Number questions use a text field that only accepts input passing
                    // VerifyNumberListener; other types take free text.
                    if (question.getQuestionType() == RegistrationQuestionType.number) {
                        text.addVerifyListener(new VerifyNumberListener());
                    }
                    viewer.formWrapper.pwm.register(Forms.Main, text);
                    // Answer keys are QuestionAnswer_ combined with the question id, so each
                    // question has its own stored answer.
                    text.setKey(RegClubFields.QuestionAnswer_, "" + question.getId());
                }
            }
        }

        // Returns the outer grid, not the inner one that holds the groups.
        return this.grid;
    }

    /**
     * Does nothing without a post; otherwise updates lodging fields and map for the current post.
     */
    @Override
    protected void doRefresh() {
        if (post == null)
            return;
        final StandardPostWrapper spw = (StandardPostWrapper)post;

        spw.getTeams().without("removed").getWrappedList();

        // A set, so a lodging reached through several lodging entities is listed once; entities
        // without a lodging are skipped.
        Set<Lodging> lodgings = new HashSet<Lodging>();
        if (spw.getRegClub() != null) {
            for (LodgingEntity<?> le : LodgingEntityImpl.getLodgingEntities(spw.getRegClub())) {
                if (le.getLodging() != null) {
                    lodgings.add(le.getLodging());
                }
            }
        }
        // Map loading and text updates run through SyncRunnable; the map is loaded and set to zoom
        // level 3 with dragging only the first time.
        new SyncRunnable<Object>() {
            @Override
            public Object run() {
                if (!map.isLoaded()) {
                    map.load();
                    map.setZoomLevel(3);
                    map.enableDrag(true);
                }
                // Each field joins one property of all lodgings with T.and, for example two
                // lodgings give both names in one string.
                if (lodgingText != null)
                    lodgingText.setText(T.and(Util.getNamedList(lodgings, "<'name'>")));
                if (areaText != null)
                    areaText.setText(T.and(Util.getNamedList(lodgings, "<'area.name'>")));
                if (lodgingPhoneText != null)
                    lodgingPhoneText.setText(T.and(Util.getNamedList(lodgings, "<'phoneNr'>")));
                return null;
            }
        }.start();
        // Clears all markers, then marks the club when its address is present; without an address
        // it asks the address wrapper to generate coordinates and adds no marker.
        new ASyncRunnable() {
            @Override
            public void run() {
                map.removeAll();
                if (spw.getRegClub() != null) {
                    EntityAddressWrapper eaw = new EntityAddressWrapper(spw.getRegClub());
                    if (eaw.hasAddress()) {
                        GMarker marker = map.add(spw.getRegClub());
                        marker.show(true);
                    } else {
                        eaw.generateCoordinates();
                    }
                }
            }
        };
    }

    /**
     * Calls SendRegMailService for the current post's registered club, so the post must be a
     * RegClubPostWrapper with a registered club.
     */
    protected void sendConfirmation() {
        WebServiceCaller caller = new WebServiceCaller(SendRegMailService.class, "supersecret", "SECRET_PLACEHOLDER", "send",
                "true", "regClubId", "" + ((RegClubPostWrapper)post).getRegClub().getId());
        // Edition, sub cup and language come from the session helper and the post so the mail
        // matches this registration.
        caller.setEdition(viewer.formWrapper.sh.getEdition());
        caller.setSubCup(viewer.formWrapper.sh.getSubCup());
        caller.setLanguage(((RegClubPostWrapper)post).getLanguage());
        // The service reply is only written to the debug log; the caller sees no success or
        // failure message.
        String s = caller.call();
        Logga.Debug("Call:SendRegMailService", s);
    }

    /**
     * Lets a header link take part in the post value manager without showing a value: it holds the
     * post and manager and writes null values when clicked.
     */
    public static class PostValueHyperlinkListener implements PostValueControl {

        private Hyperlink hyperlink;
        /**
         * Post set by the manager through setPost and read when the link is clicked.
         */
        private PostTemplate post;
        private boolean arrival;
        /**
         * Set in setManager and used by the link handler.
         */
        private PostValueManager pvm;

        public PostValueHyperlinkListener(Hyperlink hyperlink, boolean arrival) {
            this.hyperlink = hyperlink;
            this.arrival = arrival;
        }

        @Override
        public void setPost(PostTemplate post) {
            this.post = post;
        }

        /**
         * The click handler is added here rather than in the constructor, so the link does nothing
         * until a manager is set; each call adds another handler.
         */
        @Override
        public void setManager(PostValueManager pvm) {
            this.pvm = pvm;
            // Clicking the link clears the time and travel method of the arrival or departure
            hyperlink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    // Clears time and method only; flight number and notes keep their values.
                    if (arrival) {
                        PostValueHyperlinkListener.this.pvm.change(PostValueManager.PostValueKey.make(RegClubFields.ArrivalTime),
                                post, null);
                        PostValueHyperlinkListener.this.pvm.change(PostValueManager.PostValueKey.make(RegClubFields.ArrivalMethod),
                                post, null);
                    } else {
                        PostValueHyperlinkListener.this.pvm.change(PostValueManager.PostValueKey.make(RegClubFields.DepartureTime),
                                post, null);
                        PostValueHyperlinkListener.this.pvm.change(PostValueManager.PostValueKey.make(RegClubFields.DepartureMethod),
                                post, null);
                    }
                }
            });

        }

        /**
         * Both refresh methods do nothing because the link shows no post value.
         */
        @Override
        public void refresh() {
        }

        @Override
        public void refresh(boolean updateControl) {
        }

        /**
         * Dispose listeners go to the hyperlink, so the manager learns when the link widget goes
         * away.
         */
        @Override
        public void addControlDisposeListener(DisposeListener disposeListener) {
            hyperlink.addDisposeListener(disposeListener);
        }
    }

}
