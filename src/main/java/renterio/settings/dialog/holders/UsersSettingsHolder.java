/*
 * Builds the settings page for cup administrator accounts: a table of users with god users hidden,
 * and an input form whose controls are bound by property name to the selected CupAdminTemplate.
 * When a new, unsaved user is selected, the shared EmailAsyncTask looks up the typed email in the
 * background, and its result drives updateUI, which shows or hides a welcome-mail status label and
 * enables or disables the password field. State listeners registered in doBuildUI connect the
 * parts. Edits to email or shouldSendMail re-run the selection handling, and role edits add
 * matching rights templates. God-only controls send a password recovery mail or add the user to
 * all of the organizer's cups. newUserInfo and passwordText are assigned in doBuildUI, so updateUI
 * needs that method to have run first.
 */
package renterio.settings.dialog.holders;

import com.google.common.base.Function;

import common.T;
import common.Util;
import common.context.Context;
import common.privileges.HierarchyGuard;
import common.task.TaskManager;
import common.task.login.RecoverPassword;

import db.state.TournamentStateFSM.OnboardingTournamentState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin.CupAdminRole;
import modules.cup.usercup.UserCupManager;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.async.AsyncTask;
import renterio.dialog.MessageDialog;
import renterio.dialog.QuestionDialog;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.models.CupAdminModel.CupAdminTemplate;
import renterio.settings.dialog.models.CupAdminModel.RightsTemplates;
import renterio.settings.dialog.models.EditionModel;
import renterio.settings.dialog.models.EditionModel.EditionTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TableColumnManager.ColumnAsync;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;
import renterio.settings.object.RequireControllerWrapper.Require;

@SettingsHolder.Multi(onlySelectSingle = true)
@AddRemove ({ "Lägg till användare", "Ta bort användare" })
@SettingsPath ("Användare")
@SettingsTags("Inloggningar")
@SettingsTitle ("Användare")
@SettingsPermission (Cup.Resources.userAdmin)
public class UsersSettingsHolder extends ViewerSettingsHolder<CupAdminTemplate> {
    // Runs the user lookup in runTask and applies it in updateGUI. checkedemail records which
    // email the stored result belongs to, so a result for an email the user has since changed is
    // not applied. setEmail must be called before start.
    private class EmailAsyncTask extends AsyncTask {
        boolean hasreceivedpassword;
        boolean existinguser;
        private String checkedemail;
        String email;

        @Override
        protected void updateGUI() {
            // Applies the result only if the selected template still has the email that was looked
            // up. For example, if "a@x" was checked but the field now holds "a@xy", nothing
            // changes.
            CupAdminTemplate cat = Util.first(getSelectedTemplates());
            if (cat != null && StringUtils.equals(checkedemail, cat.email)) {
                if (existinguser) {
                    // An existing account keeps its stored password, so the field shows a mask
                    // instead of an empty value.
                    cat.password = "*******";
                }
                // Passes newuser as true because this task is only started for templates whose
                // admin is null.
                updateUI(true, hasreceivedpassword, cat.shouldSendMail, cat.email);
            }
        }

        @Override
        protected void runTask() {
            // Reads email into a local once, so checkedemail matches the value actually looked up
            // even if setEmail is called again during the lookup.
            String e = email;
            System.out.println("Checking email: " + e);
            User user = UserImpl.getUser(e);
            existinguser = user != null;
            if (user != null) {
                // Only an existing user can have received a password; a new address always yields
                // false.
                hasreceivedpassword = UserCupManager.me().getUserHasReceivedPassword(user);
            } else {
                hasreceivedpassword = false;
            }
            // Set last, after both result flags, because updateGUI uses it to decide whether the
            // flags apply.
            this.checkedemail = e;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    // A single instance is reused for every lookup; each start reads whatever email was last set.
    private EmailAsyncTask emailTask = new EmailAsyncTask();
    private Cup cup;
    private ColumnGrid newUserInfo;
    private Text passwordText;

    public UsersSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.usersModel());
        this.cup = supermodel.getCup();
    }

    @Override
    public boolean filter(ITemplate template) {
        if (template instanceof CupAdminTemplate) {
            CupAdminTemplate ut = (CupAdminTemplate) template;
            boolean god = HierarchyGuard.isGod(ut.getUser());
            if (god) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addColumns(TableColumnManager<CupAdminTemplate> t) {
        t.addColumn(T.T("Namn")).reflection("name").width(200);
        t.addColumn(T.T("E-post")).reflection("email").width(200);
        // Joins the role names with ", ", so two roles A and B show as "A, B"; the column shows ""
        // until the asynchronous value is ready.
        t.addColumn(T.T("Roller")).label(new Function<CupAdminTemplate, String>() {
            @Override
            @ColumnAsync (defaultValue = "")
            public String apply(CupAdminTemplate t) {
                List<String> rolenames = new ArrayList<>();
                for (CupAdminRole r : t.roles) {
                    rolenames.add(r.toString());
                }
                return Util.join(rolenames, ", ");
            }
        }).width(200);
        // The login count and last-login columns are added only when the current user is a god.
        if (HierarchyGuard.isGod(Context.getContext().getUser())) {
            t.addColumn(T.T("Inloggningar")).label(new Function<CupAdminTemplate, String>() {
                @Override
                @ColumnAsync (defaultValue = "")
                public String apply(CupAdminTemplate t) {
                    if (t.getUser() != null) {
                        return t.getUser().getLoginCount() + "";
                    }
                    return "";
                }
            });
            t.addColumn(T.T("Senaste inloggningen")).label(new Function<CupAdminTemplate, String>() {
                @Override
                @ColumnAsync (defaultValue = "")
                public String apply(CupAdminTemplate t) {
                    if (t.getUser() != null) {
                        Date lastLogin = t.getUser().getLastLogin();
                        // A last-login time of 0 means no recorded login and shows as empty.
                        // Otherwise the day, the Swedish month name, the year and the time are
                        // shown.
                        if (lastLogin.getTime() > 0) {
                            return new SimpleDateFormat("dd MMMM yyyy HH:mm", new Locale("sv")).format(lastLogin);
                        }
                        return "";
                    }
                    return "";
                }
            });
        }
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        Text nameText = createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(nameText).bindTo("name"));

        // email row
        newUserInfo = createInputControl(T.T("E-postadress:"), ColumnGrid.class, SWT.NONE);
        newUserInfo.removeMargins();

        RowGrid emailRg = newUserInfo.createControl(RowGrid.class, SWT.NONE, false);
        emailRg.removeMargins();
        final Text emailText = emailRg.createControl(Text.class, SWT.BORDER, true);
        emailText.addVerifyListener(new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent e) {
                // Strips spaces from every insertion, including pasted text, so the bound email
                // never contains spaces.
                e.text = e.text.replace(" ", "");
            }
        });

        // The email can be edited only for users not yet saved, that is, when admin is null.
        register(ControlRegistrationBuilder.text(emailText).bindTo("email").require(new Require<ITemplate>() {
            @Override
            public boolean allow(ITemplate itemplate) {
                CupAdminTemplate template = (CupAdminTemplate) itemplate;
                return template.admin == null;
            }
        }));

        final ImageButton copyEmail = emailRg.createControl(ImageButton.class, SWT.PUSH, false);
        copyEmail.setImage("images/silk/page_copy.png");
        copyEmail.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // A clipboard is created for each click and disposed right after, which releases
                // its native resource.
                Clipboard clipboard = new Clipboard(Display.getCurrent());
                TextTransfer textTransfer = TextTransfer.getInstance();
                clipboard.setContents(new String[] { emailText.getText() }, new Transfer[] { textTransfer });
                clipboard.dispose();
            }
        });
        Button shouldSendMail = newUserInfo.createControl(Button.class, SWT.CHECK, false);
        shouldSendMail.setText(T.T("Send welcome email with instructions"));
        // The welcome-mail checkbox is enabled only for new users, and only while the edition's
        // onboarding state has not reached HandedOver. This relies on the edition model having a
        // single template.
        register(ControlRegistrationBuilder.button(shouldSendMail).bindTo("shouldSendMail").require(new Require<ITemplate>() {
            @Override
            public boolean allow(ITemplate itemplate) {
                CupAdminTemplate template = (CupAdminTemplate) itemplate;
                EditionModel built = supermodel.builtModel(EditionModel.class);
                EditionTemplate edition = built.getOnlyTemplate();
                boolean isHandedOver = isHandedOver(edition.onboardingState);
                return template.admin == null && !isHandedOver;
            }
        }));

        registerStateListener(new IObjectStateListener<CupAdminTemplate>() {
            @Override
            public void stateChanged(String key, final Map<? extends CupAdminTemplate, ? extends Object> value) {
                // Re-runs the selection logic so the mail status label follows edits to these two
                // fields.
                if (key.equals("email") || key.equals("shouldSendMail")) {
                    selectionChanged(getSelectedTemplates());
                }
            }

            @Override
            public void selectionChanged(Collection<? extends CupAdminTemplate> objects) {
                CupAdminTemplate template = Util.first(objects);
                if (template == null) {
                    return;
                }
                // New users go through the asynchronous lookup. Existing users get updateUI with
                // newuser false, which removes any status label and adds none.
                boolean newuser = template.admin == null;
                // Stays false here. updateUI ignores it when newuser is false.
                boolean hasreceivedpassword = false;

                if (newuser) {
                    emailTask.setEmail(template.email);
                    emailTask.start();
                } else {
                    updateUI(false, hasreceivedpassword, template.shouldSendMail, template.email);
                }
            }
        });

        Text phoneText = createInputControl(T.T("Telefonnummer:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(phoneText).bindTo("phone"));

        RowGrid pass_rg = createInputControl(T.T("Lösenord:"), RowGrid.class, SWT.NONE);
        pass_rg.removeMargins();
        passwordText = pass_rg.createControl(Text.class, SWT.BORDER, true);

        // The password stays editable until a recovery mail has been sent for this template.
        register(ControlRegistrationBuilder.text(passwordText).bindTo("password").require(new Require<ITemplate>() {
            @Override
            public boolean allow(ITemplate itemplate) {
                CupAdminTemplate t = (CupAdminTemplate) itemplate;
                return !t.didSendRecoveryMail;
            }
        }));

        if (HierarchyGuard.isGod()) {
            final Button button = pass_rg.createControl(Button.class, SWT.PUSH, false);
            button.setText("[GOD] Create and send new password");
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent arg0) {
                    CupAdminTemplate t = Util.first(getSelectedTemplates());
                    try {
                        int response = QuestionDialog.openQuestion(T.T("Nytt lösenord"),
                                T.T("Ett nytt lösenord kommer att skapas och skickas till e-postadressen."), T.T("Skicka"),
                                IDialogConstants.CANCEL_LABEL);
                        // A response of 0 is the first button, "Skicka".
                        if (response == 0) {
                            TaskManager.me().runUnhandled(new RecoverPassword(t.email, 0));

                            // Marks the template and passes it to the model through
                            // handleSingleChange, so listeners and bound controls see
                            // didSendRecoveryMail.
                            t.didSendRecoveryMail = true;
                            getModel().handleSingleChange(t);

                            MessageDialog.openMessage(T.T("Nytt lösenord"), T.T("Lösenordsmail skickat!"));
                            // Disabling both controls prevents a second recovery mail and password
                            // edits for this selection.
                            button.setEnabled(false);
                            passwordText.setEnabled(false);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            registerStateListener(new IObjectStateListener<CupAdminTemplate>() {
                @Override
                public void stateChanged(String key, Map<? extends CupAdminTemplate, ? extends Object> values) {
                    // Treats the changed templates as the selection and reuses the same enablement
                    // rule.
                    selectionChanged(values.keySet());
                }

                @Override
                public void selectionChanged(Collection<? extends CupAdminTemplate> objects) {
                    CupAdminTemplate t = Util.first(objects);
                    if (t != null) {
                        // The recovery button is enabled only for a saved user who has not yet had
                        // a recovery mail sent.
                        if (t.admin == null) {
                            button.setEnabled(false);
                        } else {
                            button.setEnabled(!t.didSendRecoveryMail);
                        }
                    } else {
                        button.setEnabled(false);
                    }
                }
            });
        }

        // Shown only to gods and only when the cup has an organizer. The tooltip lists that
        // organizer's cups, joined with ", " and with " och " before the last.
        if (HierarchyGuard.isGod() && cup.getOrganizer() != null) {
            Button hidden = inputGrid.createInputControl("", Button.class, SWT.CHECK);
            hidden.setText("[GUD] Lägg till på alla organizerns cups");
            // Bound to allCups with a requirement on admin being null, like the other controls
            // meant only for new users.
            register(ControlRegistrationBuilder.button(hidden).bindTo("allCups").requireThat("admin", null));
            hidden.setToolTipText(Util.join(cup.getOrganizer().getCups(), "<'name'>", ", ", " och "));
        }

        CheckboxCombo rolesCombo = createInputViewer(T.T("Roll:"), CheckboxCombo.class, SWT.BORDER);
        rolesCombo.setContentProvider(new ArrayContentProvider());
        register(ControlRegistrationBuilder.checkboxCombo(rolesCombo).bindTo("roles"));
        rolesCombo.setLabelProvider(new CheckboxComboLabelProvider(new StandardLabelProvider() {
        }, CupAdminRole.values(), T.T("Alla roller")));
        rolesCombo.setInput(CupAdminRole.values());

        Text otherRoleText = createInputControl(T.T("Annan roll:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(otherRoleText).bindTo("otherRole"));

        registerStateListener(new IObjectStateListener<CupAdminTemplate>() {
            @Override
            public void stateChanged(String key, Map<? extends CupAdminTemplate, ? extends Object> values) {
                // When roles change, the resources of all the template's roles are combined, and
                // every RightsTemplates supported by them is added to rights. Rights are only
                // added here, never removed, so deselecting a role keeps rights granted earlier.
                if (key.equals("roles")) {
                    // Takes only the first changed template; the page allows selecting just one
                    // row (onlySelectSingle).
                    CupAdminTemplate object = values.keySet().iterator().next();
                    List<Cup.Resources> resources = new ArrayList<Cup.Resources>();
                    for (CupAdminRole role : object.roles) {
                        for (Cup.Resources res : role.getResources()) {
                            resources.add(res);
                        }
                    }
                    for (RightsTemplates rt : RightsTemplates.values()) {
                        if (rt.isSupportedBy(resources)) {
                            object.rights.add(rt);
                        }
                    }
                }
            }

            @Override
            public void selectionChanged(Collection<? extends CupAdminTemplate> objects) {
            }
        });

        CheckboxCombo rightsCombo = createInputViewer(T.T("Rättigheter:"), CheckboxCombo.class, SWT.BORDER);
        rightsCombo.setContentProvider(new ArrayContentProvider());
        register(ControlRegistrationBuilder.checkboxCombo(rightsCombo).bindTo("rights"));
        rightsCombo.setLabelProvider(new CheckboxComboLabelProvider(new StandardLabelProvider() {
        }, RightsTemplates.values(), T.T("Alla rättigheter")));
        rightsCombo.setInput(RightsTemplates.values());
    }

    protected boolean isHandedOver(OnboardingTournamentState onboardingState) {
        // A null state counts as handed over, which disables the welcome-mail checkbox. The
        // comparison uses enum declaration order, so HandedOver and every constant declared after
        // it count.
        return onboardingState == null || onboardingState.ordinal() >= OnboardingTournamentState.HandedOver.ordinal();
    }

    // Expects a non-null email because it calls startsWith. An email starting with "-" never gets
    // a status label.
    public void updateUI(boolean newuser, boolean hasreceivedpassword, boolean shouldSendMail, String email) {
        final boolean hasDash = email.startsWith("-");

        // Redraw stays off while the label is disposed and re-created, and is turned back on at
        // the end.
        newUserInfo.setRedraw(false);
        // Just remove the last child. It has to be the mail status
        if (newUserInfo.getChildren().length > 2) {
            newUserInfo.getChildren()[2].dispose();
        }
        if (newuser && shouldSendMail && !hasDash) {
            Label label = newUserInfo.createControl(Label.class, SWT.WRAP, false);
            // For a user who has already received a password, the field is disabled because no new
            // password will be mailed.
            if (hasreceivedpassword) {
                label.setText(
                        T.T("CupManager kommer att skicka ett mail med instruktioner. Eftersom vi tidigare skickat ut ett lösenord kommer det inte skickas i mailet"));
                passwordText.setEnabled(false);
            } else {
                label.setText(T.T("CupManager kommer att skicka ett mail med instruktioner och lösenord"));
                passwordText.setEnabled(true);
            }
        }
        // Lays out newUserInfo and five levels of ancestors so the label's added or removed height
        // reaches the enclosing dialog. This depends on the widget being nested at least that
        // deep.
        newUserInfo.layout(true, true);
        newUserInfo.getParent().layout(true, true);
        newUserInfo.getParent().getParent().layout(true, true);
        newUserInfo.getParent().getParent().getParent().layout(true, true);
        newUserInfo.getParent().getParent().getParent().getParent().layout(true, true);
        newUserInfo.getParent().getParent().getParent().getParent().getParent().layout(true, true);

        newUserInfo.setRedraw(true);
    }
}
