/*
 * Builds and drives a tabbed registrations program part whose tabs are overview, team
 * registrations, referees, invoices, payments and bookkeeping. Which tabs exist depends on the
 * cup's enabled modules and on the current user's resources, and each tab's selection listener
 * refreshes its content composite. createStackItems builds the tabs, then calls createActions to
 * add context actions, then picks a starting tab by role. Most actions open a dialog and then run
 * a LocalTask in a ProgressDialog that imports, sends or prints for the selection handler's
 * edition and sub cup. settingsChanged swaps the referee content, dispose offers to save pending
 * edits, and the subcups field switches the parts between single and multiple sub cup display.
 */
package renterio.regman.manager;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.Util;
import common.context.Context;
import common.imports.XLSParser;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.tree.TreeNode;

import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.print.PrintReport;
import modules.regman.CheckinMail;
import modules.regman.CheckinSMS;
import modules.regman.EnterPlayersMail;
import modules.regman.iface.CupForm;
import modules.regman.iface.Invoice;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.StandardForm;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.invoice.RenderedInvoicePrintWrapper;

import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.AsyncPrintTask;
import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.ProgressDialog_New;
import renterio.dialog.QuestionDialog;
import renterio.main.ToolbarProgramPart;
import renterio.providers.content.posts.PostValueManager;
import renterio.regman.manager.bookkeeping.BookkeepingOverviewComposite;
import renterio.regman.manager.dialog.ApproveManyTeamsDialog;
import renterio.regman.manager.dialog.SearchPayDialog;
import renterio.regman.manager.dialog.SearchPayInvoicesDialog;
import renterio.regman.manager.filters.PostWrapperFilter;
import renterio.regman.manager.imports.ImportLeagueTeamsParserListenerImpl;
import renterio.regman.manager.imports.ImportRefereeParserListenerImpl;
import renterio.regman.manager.imports.ImportTeamPlayersParserListenerImpl;
import renterio.regman.manager.imports.ImportTeamsParserListenerImpl;
import renterio.regman.manager.invoices.ImportInvoicePaymentsSelectionListener;
import renterio.regman.manager.invoices.InvoicesOverviewComposite;
import renterio.regman.manager.payments.PaymentOverviewComposite;
import renterio.regman.manager.registrations.RegistrationsOverviewComposite;
import renterio.regman.manager.tasks.ImportBgPaymentsProgressDialogListener;
import renterio.regman.manager.tasks.ImportBgPaymentsTask;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.regman.referee.RefereeFormSettingsHolder;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

/**
 * Tab host for registration management. The inherited sh field and body composite are read
 * throughout, so sh must be set before createStackItems runs.
 */
public class RegistrationsPart extends ToolbarProgramPart {

    /**
     * Each StackItem field stays null when its module or resource check fails, which is why later
     * code tests these fields before use.
     */
    private StackItem overviewItem;
    private StackItem registrationsItem;
    private StackItem refereeItem;
    private StackItem invoicesItem;
    private StackItem paymentsItem;
    private StackItem bookkeepingItem;

    /**
     * Overview composite; it is created together with overviewItem, so the two are either both
     * null or both set.
     */
    private RegistrationsOverviewComposite reg;

    /**
     * Content of the registrations tab; it is created only when the user holds the regman or
     * checkin resource, and many actions cast its form to a concrete form type.
     */
    private ManagerPart teamsPart;
    /**
     * Null while the referee tab shows the empty placeholder; makeRefereePart and
     * makeEmptyRefereePart create and dispose it.
     */
    private ManagerPart refereesPart;

    private InvoicesOverviewComposite invoicesPart;

    private PaymentOverviewComposite paymentsPart;

    private BookkeepingOverviewComposite bookkeepingPart;

    /**
     * Records whether the referee tab currently holds refereesPart (true) or emptyRefereeControl
     * (false); settingsChanged compares against it so it only swaps content when the state flips.
     */
    private boolean refereesEnabled;

    /**
     * Placeholder shown in the referee tab when no referee form exists; it is built every time,
     * even if no referee tab is created.
     */
    private ColumnGrid emptyRefereeControl;

    /**
     * Container returned by createTopPanel; refreshTopPanel clears and rebuilds its children.
     */
    private ColumnGrid topPanel;

    private ImageLinkButton print;

    /**
     * Set only when the invoices tab is built, where it holds that tab's payment import action.
     */
    private ImageLinkButton bgmax;

    /**
     * Null means a single sub cup is shown; a non-null list puts the parts into multiple sub cup
     * mode, disables the overview and hides context menus.
     */
    private List<SubCup> subcups;

    /**
     * Registrations tab action for adding a registration, assigned in createActions.
     */
    private ImageLinkButton newRegistration;

	@Override
	protected void createStackItems() {

        // The overview tab and its reload and browser actions exist only when the cup does not use
        // Cup.Modules.superinvite.
        if (!sh.getCup().uses(Cup.Modules.superinvite)) {
            overviewItem = new StackItem(this, 0);

            overviewItem.setText(common.T.T("Översikt"));
            // The overview is usable only in single sub cup mode; if showMultipleSubCups ran
            // before this method, the tab starts disabled.
            overviewItem.setEnabled(subcups == null);

            reg = new RegistrationsOverviewComposite(body, 0);
            reg.setSelectionHandler(sh);
            overviewItem.setContent(reg);
            overviewItem.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // The overview is refreshed each time its tab is selected, so it shows current
                    // data without a manual reload.
                    reg.refresh();
                }
            });

            ImageLinkButton reload = overviewItem.createContextAction();
            reload.setImage("images/silk/refresh.png");
            reload.setText(common.T.T("Ladda om översikten"));
            reload.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // The reload action calls reload rather than refresh, unlike the selection
                    // listener above.
                    reg.reload();
                }
            });

            overviewItem.createContextActionSeparator();

            ImageLinkButton open = overviewItem.createContextAction();
            open.setImage("images/silk/arrow_out.png");
            open.setText(common.T.T("Öppna i webbläsare"));
            open.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    reg.openInBrowser();
                }
            });

        }
			

		// The user is fetched once here and reused by every resource check in this method.
		User user = Context.getContext().getUser();

		// <editor-fold defaultstate="collapsed" desc=" regman ">
		if(sh.getCup().hasResource(user, Cup.Resources.regman) || sh.getCup().hasResource(user, Cup.Resources.checkin)) {
			// The registrations tab needs either the regman or the checkin resource, so a
			// checkin-only user still gets it.
			registrationsItem = new StackItem(this, 0);
			registrationsItem.setText(common.T.T("Laganmälningar"));

            registrationsItem.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent selectionEvent) {

                    // On selection the teams part is refreshed and its column layout is keyed by
                    // the current edition under "TeamRegistrationColumns", the same pair show
                    // uses.
                    teamsPart.refresh();
                    teamsPart.getMatchingViewer().getLabelProvider().setColumnSettingKey(sh.getEdition(), "TeamRegistrationColumns");

                }
            });
			
			// The teams part is built with true as its third argument; the referees part in
			// createRefereesPart differs only by passing false.
			teamsPart = new ManagerPart(body, SWT.SMOOTH, true);
			teamsPart.setSelectionHandler(sh);
			teamsPart.build();
            // Carries a multiple sub cup list stored earlier into the freshly built part.
            if (subcups != null) teamsPart.showMultipleSubCups(subcups);

			registrationsItem.setContent(teamsPart);
		}
		// </editor-fold>
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        // <editor-fold defaultstate="collapsed" desc=" referee ">
        emptyRefereeControl = new ColumnGrid(body, 0);
        // The placeholder stacks a filler label, a centred message, a row holding the settings
        // hyperlink between two fillers, and a closing filler, which centres the message and link
        // in the tab.
        emptyRefereeControl.setPack(false);
        emptyRefereeControl.createControl(CLabel.class, 0, true);

        CLabel l = emptyRefereeControl.createControl(CLabel.class, SWT.CENTER, false);
        l.setText(common.T.T("Ni har inte aktiverat domare."));
        GUI.setXXLarge(l);
        GUI.setGray(l);

        RowGrid rg = emptyRefereeControl.createControl(RowGrid.class, 0, false);
        rg.setPack(false);

        rg.createControl(CLabel.class, 0, true);

        Hyperlink h = rg.createControl(Hyperlink.class, 16777216, false);
        h.setText(common.T.T("Ni kan aktivera det i Inställningar -> Domare"));
        // The link opens the settings dialog at the referee form settings holder, where a referee
        // form can be enabled.
        h.addHyperlinkListener(SettingsDialog.hyperlink(sh, RefereeFormSettingsHolder.class));
        GUI.setLarge(h);
        GUI.makeLinky(h);
        GUI.setGray(h);

        rg.createControl(CLabel.class, 0, true);
        emptyRefereeControl.createControl(CLabel.class, 0, true);

        // The referee tab needs both the referee module and the referee resource; if either is
        // missing, refereeItem stays null and settingsChanged has nothing to swap.
        if (sh.getCup().uses(Cup.Modules.referee) && sh.getCup().hasResource(user, Cup.Resources.referee)) {

            // A null form means referees are not set up for this edition and sub cup, so the tab
            // gets the placeholder instead of a manager part.
            LocalRefereeForm refForm =
                LocalRefereeFormImpl.getForm(sh.getEdition(), sh.getSubCup());

            refereeItem = new StackItem(this, 0);
            refereeItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent selectionEvent) {
                    // refereesPart is null while the placeholder is shown, so selection only
                    // refreshes when a real part exists.
                    if (refereesPart != null) {
                        refereesPart.refresh();
                        refereesPart.getMatchingViewer().getLabelProvider().setColumnSettingKey(sh.getEdition(), "RefereeRegistrationColumns");
                    }
                }
            });
            refereeItem.setText(common.T.T("Domare"));

            if (refForm != null) {
                makeRefereePart();
            } else {
                makeEmptyRefereePart();

            }
		}
		// </editor-fold>
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// <editor-fold defaultstate="collapsed" desc=" Invoice ">
		if(sh.getCup().uses(Cup.Modules.invoices) && sh.getCup().hasResource(user, Cup.Resources.regman)) {
			// Invoices need both the invoices module and the regman resource; a checkin-only user
			// never gets this tab.
			invoicesItem = new StackItem(this, 0);
			invoicesItem.setText(common.T.T("Fakturor"));
			
			invoicesPart = new InvoicesOverviewComposite(body, 0);
			invoicesItem.setContent(invoicesPart);
			invoicesPart.setSeletionHandler(sh);
			invoicesPart.setParent(this);

            // Like the other tabs, the invoice list is refreshed whenever its tab is selected.
            invoicesItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent selectionEvent) {
                    invoicesPart.refresh();
                }
            });

            ImageLinkButton reload = invoicesItem.createContextAction();
            reload.setImage("images/silk/refresh.png");
            reload.setText(common.T.T("Ladda om fakturor"));
            reload.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent selectionEvent) {
                    RegistrationsPart.this.invoicesPart.refresh();
                }
            });
            if (Context.getContext().isDeveloperContext()) invoicesItem.createContextActionSeparator();

            invoicesItem.createContextActionSeparator();

            // Payment import on the invoices tab uses ImportInvoicePaymentsSelectionListener,
            // which is given sh and this part.
            bgmax = invoicesItem.createContextAction();
            bgmax.setImage("images/silk/table.png");
            bgmax.setText(common.T.T("Importera betalningar"));
            bgmax.addSelectionListener(new ImportInvoicePaymentsSelectionListener(sh, this));

            invoicesItem.createContextActionSeparator();

			ImageLinkButton print = invoicesItem.createContextAction();
			print.setImage("images/silk/printer.png");
			print.setText(common.T.T("Skriv ut alla fakturor"));
			print.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {

					// The print task loads every invoice for the edition and sub cup, converts
					// each one to print data, and opens the print wizard when done.
					ProgressDialog pd = new ProgressDialog(new LocalTask(false) {
						@Override
						public void run(final ProgressListener pl) {

							final PrintReport pr = new PrintReport("templates/invoice.xslt");
							final List<Invoice> invoices = InvoiceImpl.getByEditionSubCup(sh.getEdition(), sh.getSubCup());

							// The progress total is the invoice count, so with 40 invoices the bar
							// counts up to 40 while data is gathered.
							pl.begin(common.T.T("Samlar data"), common.T.T("Samlar data till utskrifterna..."), invoices.size());

							// AsyncPrintTask applies the converter to each invoice and then runs
							// the final Runnable; the converter wraps the already rendered invoice
							// with cup, edition and sub cup.
							AsyncPrintTask.start(this, pl, invoices, pr, new Util.Converter<Invoice, TreeNode>() {
								@Override
								public TreeNode convert(Invoice d) {
									return new RenderedInvoicePrintWrapper(d.getRenderedInvoice(), sh.getCup(), sh.getEdition(), sh.getSubCup()).getPrintData();
								}
							}, new Runnable() {
								@Override
								public void run() {
									PrintWizard wizard = new PrintWizard(pr);
									// The wizard is parented to the active shell of
									// Display.getCurrent(), which returns null off the UI thread,
									// so that Runnable has to run on the UI thread.
									WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
									dialog.setWizard(wizard);
									dialog.open();
								}
							});
						}
					});
					
					// The dialog is opened before run so the progress UI is visible while the task
					// works.
					pd.open();
					pd.run();

				}
			});

		}
		// </editor-fold>
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// <editor-fold defaultstate="collapsed" desc=" Payments ">
		if(sh.getCup().hasResource(user, Cup.Resources.regman)) {
			// The payments tab needs only the regman resource; when it is missing, createActions
			// puts the payment actions on the registrations tab instead.
			paymentsItem = new StackItem(this, 0);
			paymentsItem.setText(common.T.T("Betalningar"));
			paymentsPart = new PaymentOverviewComposite(body, 0);
			paymentsItem.setContent(paymentsPart);
			paymentsPart.setSelectionHandler(sh);
            paymentsPart.setParent(this);

            paymentsItem.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    paymentsPart.refresh();
                }
            });

		}
		// </editor-fold>

        if (sh.getCup().hasResource(user, Cup.Resources.regman) && Context.getContext().isDeveloperContext()) {
            // The bookkeeping tab appears only for regman users in a developer context.
            bookkeepingItem = new StackItem(this, 0);
            bookkeepingItem.setText(common.T.T("Bokföring"));
            bookkeepingPart = new BookkeepingOverviewComposite(body, 0);
            bookkeepingItem.setContent(bookkeepingPart);
            bookkeepingPart.setSelectionHandler(sh);
            bookkeepingPart.setParent(this);

            bookkeepingItem.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    bookkeepingPart.refresh();
                }
            });
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        createActions();

        // A pure referee role means having Referees but neither Admin nor Registrations. For
        // example, roles {Referees} give true, while {Referees, Admin} give false and the
        // registrations tab is preferred.
        boolean refereeRole = CupAdmin.getCurrent().getRoles().contains(CupAdmin.CupAdminRole.Referees) && !CupAdmin.getCurrent().getRoles().contains(CupAdmin.CupAdminRole.Admin) && !CupAdmin.getCurrent().getRoles().contains(CupAdmin.CupAdminRole.Registrations);

        if (refereeRole) {
            // The fallback chain for referees is referee, then registrations, then overview. If
            // none of these tabs exists, no selection is made here.
            if (refereeItem != null) setSelection(refereeItem);
            else
            if (registrationsItem != null) setSelection(registrationsItem);
            else if (overviewItem != null) setSelection(overviewItem);
        }
        else {
            // Everyone else falls back from registrations to referee and then to overview.
            if (registrationsItem != null) setSelection(registrationsItem);
            else
            if (refereeItem != null) setSelection(refereeItem);
            else if (overviewItem != null) setSelection(overviewItem);
        }

    }

    /**
     * Adds context actions to the registrations tab and, when that tab exists, payment actions to
     * the payments tab. Nothing is added when registrationsItem is null, so a user without regman
     * or checkin gets none of these actions.
     */
    private void createActions() {

        // <editor-fold defaultstate="collapsed" desc=" regman actions ">
        if(registrationsItem != null) {

            newRegistration = registrationsItem.createContextAction();
            newRegistration.setImage("images/silk/add.png");
            newRegistration.setText(common.T.T("Lägg till anmälan"));
            newRegistration.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {

                    // When the cup uses Cup.Modules.superinvite, the user is warned that manual
                    // registrations can be overwritten by a later export and must confirm first.
                    if (Context.getContext().getCup().uses(Cup.Modules.superinvite)) {
                        int result = QuestionDialog.openQuestion(common.T.T("Lägg till anmälan via Cup Manager?"),

                                common.T.T("Om du lägger till en anmälan via Cup Manager kommer den att skrivas över om du sulle exportera dina anmälningar från SuperInvite igen.\nVi rekommenderar därför att du använder SuperInvite för att lägga till nya anmälningar! Vill du använda Cup Manager ändå?"),
                                common.T.T("Ja, lägg till en anmälan bara i Cup Manager"),
                                common.T.T("Nej, Avbryt")
                        );


                        // Only a result of 0, the first answer, continues; any higher result
                        // cancels without creating a registration.
                        if (result>0) return;

                    }

                    teamsPart.newRegistration();
                }
            });

            registrationsItem.createContextActionSeparator();

            // Player entry mail is offered only when the cup uses the players module.
            if(sh.getCup().uses(Cup.Modules.players)) {

                ImageLinkButton sendPlayerMail = registrationsItem.createContextAction();
                sendPlayerMail.setImage("images/silk/person.png");
                sendPlayerMail.setText(common.T.T("Skicka mail för spelarinmatning"));
                sendPlayerMail.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {

                        // If player registration carries the Player_Stop status tag for this sub
                        // cup, the mail is refused with a message and nothing is sent.
                        boolean stopped = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Player_Stop);

                        if (stopped) {

                            MessageDialog.openMessage(
                                    common.T.T("Spelaranmälan stoppad!"),common.T.T("Spelaranmälan är stoppad! Du bör öppna för spelarinmatning under fliken Publicera & Mail innan du skickar detta mail."));

                            return;

                        }

                        int res = QuestionDialog.openQuestion(
                                common.T.T("Skicka mail?"),
                                common.T.T("Vill du skicka mail till alla kontaktpersoner med en länk, så att de kan mata in spelare för sina lag? \nSystemet kommer bara att skicka till de lag som inte har några spelare."),
                                "Ja, skicka mail",
                                "Nej, skicka inte"
                        );
                        // Only answer 0 sends. The mail goes to the edition and sub cup with 0 as
                        // the third argument, and progress is reported through pl.
                        if (res == 0) {
                            ProgressDialog pd = new ProgressDialog(new LocalTask() {
                                @Override
                                public void run(ProgressListener pl) {
                                    EnterPlayersMail.send(sh.getEdition(), sh.getSubCup(), 0, pl);
                                }
                            });
                            pd.open();
                            pd.run();
                        }
                    }
                });
            }

            // Checkin SMS and mail actions are added only for HierarchyGuard.isGod(), and their
            // labels carry the marker for that.
            if (HierarchyGuard.isGod()) {
                ImageLinkButton sendCheckinSMS = registrationsItem.createContextAction();
                sendCheckinSMS.setImage("images/silk/person.png");
                sendCheckinSMS.setText(common.T.T("Skicka SMS med incheckningskod [GUD]"));
                sendCheckinSMS.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {

                        int res = QuestionDialog.openQuestion(common.T.T("Skicka SMS?"), common.T.T("Vil du skicka ett SMS till alla lagledare med en incheckningskod?"), "Ja, skicka SMS", "Nej, skicka inte");
                        if (res == 0) {
                            ProgressDialog pd = new ProgressDialog(new LocalTask() {
                                @Override
                                public void run(ProgressListener pl) {
                                    CheckinSMS.send(sh.getEdition(), sh.getSubCup(), pl);
                                }
                            });
                            pd.open();
                            pd.run();
                        }
                    }
                });

                ImageLinkButton sendCheckinMail = registrationsItem.createContextAction();
                sendCheckinMail.setImage("images/silk/emails.png");
                sendCheckinMail.setText(common.T.T("Skicka incheckningsmail [GUD]"));
                sendCheckinMail.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {

                        int res = QuestionDialog.openQuestion(common.T.T("Skicka Mail?"), common.T.T("Vill du skicka ett Mail till kontaktpersoner med lagen de anmält?"), "Ja, skicka mail", "Nej, skicka inte");
                        if (res == 0) {
                            ProgressDialog pd = new ProgressDialog(new LocalTask() {
                                @Override
                                public void run(ProgressListener pl) {
                                    CheckinMail.send(sh.getEdition(), sh.getSubCup(), pl);
                                }
                            });
                            pd.open();
                            pd.run();
                        }
                    }
                });
            }

            //Payments

            if (!sh.getCup().uses(Cup.Modules.superinvite)) {
                // Payment actions go to the payments tab when it exists and otherwise to the
                // registrations tab. For example, a checkin-only user has no payments tab, so they
                // land on registrations.
                StackItem item = (paymentsItem != null) ? paymentsItem : registrationsItem;

                ImageLinkButton pay = item.createContextAction();
                pay.setImage("images/silk/coins.png");

                // With invoices in use, payments are matched against invoices; otherwise plain
                // payments are recorded and a bank file import may be offered.
                if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
                    pay.setText(common.T.T("Lägg till fakturabetalningar"));
                    pay.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            // This casts the teams form to RegClubForm, so any other form type
                            // throws ClassCastException when the action is clicked.
                            SearchPayInvoicesDialog dialog = new SearchPayInvoicesDialog((RegClubForm) teamsPart.getForm());
                            if (dialog.open() == 0) {
                                // The dialog's task runs directly in this handler with a
                                // ProgressAdapter as its listener, not inside a progress dialog.
                                dialog.getTask().run(new ProgressAdapter());
                            }
                        }
                    });
                } else {
                    pay.setText(common.T.T("Lägg till betalning"));
                    pay.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            SearchPayDialog dialog = new SearchPayDialog((RegClubForm) teamsPart.getForm());
                            if (dialog.open() == 0) {
                                dialog.getTask().run(new ProgressAdapter());
                            }
                        }
                    });

                    boolean bankfileImport = Context.getContext().getCup().uses(Cup.Modules.bankfileImport);

                    // The import shows when the cup uses bankfileImport, or for god users even
                    // without it.
                    if (HierarchyGuard.isGod() || bankfileImport) {
                        // The prefix marks the case where only god status enabled the action. If
                        // bankfileImport is true there is no prefix; if it is false, the action
                        // was reached through isGod and is prefixed.
                        boolean becauseOfGod = !bankfileImport;
                        ImageLinkButton bgmax = item.createContextAction();
                        bgmax.setImage("images/silk/table.png");
                        bgmax.setText((becauseOfGod ? "[GUD] " : "") + common.T.T("Importera betalningar"));
                        bgmax.addSelectionListener(new SelectionAdapter() {
                            public void widgetSelected(SelectionEvent event) {
                                FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);

                                dialog.setText(common.T.T("Importera betalningar av fakturor från Giro-fil (BGMAX/KID)"));
                                // "*" comes first, so every file is listed by default, since Giro
                                // files need not end in .txt.
                                dialog.setFilterExtensions(new String[]{"*", "*.txt"});
                                String filename = dialog.open();
                                // A cancelled file dialog returns null and the import is skipped.
                                if (filename == null) return;
                                ProgressDialog_New pd = new ProgressDialog_New(
                                        new ImportBgPaymentsTask(filename, (StandardFormImpl) teamsPart.getForm()));
                                ImportBgPaymentsProgressDialogListener listener = new ImportBgPaymentsProgressDialogListener(filename, true);
                                pd.setListener(listener);
                                pd.open();
                                pd.run();

                            }
                        });
                    }
                }
            }

            // The separator and import actions are skipped for simple cups and for cups using
            // superinvite.
            if(!Context.getContext().getCup().uses(Cup.Modules.simple)
                 && !sh.getCup().uses(Cup.Modules.superinvite)) {

                registrationsItem.createContextActionSeparator();

                //Import teams
                if(Context.getContext().getCup().getCupType() == Cup.CupType.Cup) {
                    ImageLinkButton imp = registrationsItem.createContextAction();
                    imp.setText(common.T.T("Importera lag"));
                    imp.setToolTipText(common.T.T("Importera lag från en excelfil"));
                    imp.setImage("images/silk/table.png");

                    imp.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {

                            FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
                            dialog.setText(common.T.T("Importera lag från excelfil"));
                            dialog.setFilterExtensions(new String[] { "*", "*.xls", "*.xlsx" });
                            final String filename = dialog.open();
                            if (filename == null) return;
                            // The form is read on the UI thread before the task starts, so the
                            // task only uses this final copy.
                            final StandardForm form = (StandardForm) teamsPart.getForm();
                            final ProgressDialog pd = new ProgressDialog(new LocalTask() {
                                @Override
                                public void run(ProgressListener pl) {

                                    XLSParser parser = new XLSParser();
                                    try {
                                        // XLSParser reads the file and feeds rows to the team
                                        // import listener, which is bound to the current edition,
                                        // sub cup and form; progress goes to pl.
                                        parser.parse(filename, new ImportTeamsParserListenerImpl(sh.getEdition(), sh.getSubCup(), form), pl);

                                        // syncExec runs the refresh on the SWT UI thread and waits
                                        // for it, since widget updates must happen there.
                                        Display.getDefault().syncExec(new Runnable() {
                                            @Override
                                            public void run() {
                                                sh.refresh();
                                            }
                                        });

                                    } catch (OfficeXmlFileException ex) {
                                        // Both .xlsx content (OfficeXmlFileException) and old
                                        // Excel formats get the same advice to save as Excel 97;
                                        // any other exception is logged through Logga.Crash.
                                        MessageDialog.openMessage(common.T.T("Fel format"), common.T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
                                    } catch(OldExcelFormatException ex) {
                                        MessageDialog.openMessage(common.T.T("Fel format"), common.T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
                                    } catch (Exception ex) {
                                        Logga.Crash(ex);
                                    }
                                }
                            });
                            pd.open();
                            // runAsync returns at once, and the listener closes the dialog when
                            // the task finishes; here the refresh already happened inside the
                            // task.
                            pd.runAsync(new ProgressDialog.ProgressDialogListener() {
                                @Override
                                public void taskFinished(LocalTask task) {
                                    pd.close();
                                }
                            });
                        }
                    });

                    // spelare

                    final ImageLinkButton impPlayers = registrationsItem.createContextAction();
                    impPlayers.setText(common.T.T("Importera spelare"));
                    impPlayers.setToolTipText(common.T.T("Importera spelare från en excelfil"));
                    impPlayers.setImage("images/silk/person.png");
                    impPlayers.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {

                            FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
                            dialog.setText(common.T.T("Importera spelare från excelfil"));
                            dialog.setFilterExtensions(new String[] { "*", "*.xls", "*.xlsx" });
                            final String filename = dialog.open();
                            if (filename == null) return;
                            final StandardForm form = (StandardForm) teamsPart.getForm();
                            final ProgressDialog pd = new ProgressDialog(new LocalTask() {
                                @Override
                                public void run(ProgressListener pl) {

                                    XLSParser parser = new XLSParser();
                                    try {
                                        // The player import listener class is shared with the
                                        // league player import, which passes a LeagueForm instead
                                        // of a StandardForm.
                                        parser.parse(filename, new ImportTeamPlayersParserListenerImpl(sh.getEdition(), sh.getSubCup(), form), pl);

                                        Display.getDefault().syncExec(new Runnable() {
                                            @Override
                                            public void run() {
                                                sh.refresh();
                                            }
                                        });

                                    } catch (OfficeXmlFileException ex) {
                                        // Only OfficeXmlFileException gets a message here; every
                                        // other exception, including other format errors, goes to
                                        // Logga.Crash.
                                        MessageDialog.openMessage(common.T.T("Fel format"), common.T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
                                    } catch (Exception ex) {
                                        Logga.Crash(ex);
                                    }
                                }
                            });
                            pd.open();
                            pd.runAsync(new ProgressDialog.ProgressDialogListener() {
                                @Override
                                public void taskFinished(LocalTask task) {
                                    // Closing the dialog and then refreshing again covers a parse
                                    // that ended through a caught exception, where the in-task
                                    // refresh never ran.
                                    pd.close();
                                    sh.refresh();
                                }
                            });
                        }
                    });

                }

                if (Context.getContext().getCup().getCupType() == Cup.CupType.League) {
                    final ImageLinkButton approveAll = registrationsItem.createContextAction();
                    approveAll.setText(common.T.T("Godkänn många lag..."));
                    approveAll.setToolTipText(common.T.T("Godkänn många lag..."));
                    approveAll.setImage("images/silk/accepts.png");
                    approveAll.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent selectionEvent) {


                            // The dialog works on the teams part's form wrapper; answer 0 runs its
                            // task in a blocking progress dialog and then refreshes the list.
                            final ApproveManyTeamsDialog dialog = new ApproveManyTeamsDialog(teamsPart.getFormWrapper());
                            if(dialog.open() == 0) {
                                ProgressDialog pd = new ProgressDialog(dialog.getTask());
                                pd.open();
                                pd.run();
                                teamsPart.refresh();
                            }

                        }
                    });

                    //Import teams
                    final ImageLinkButton imp = registrationsItem.createContextAction();
                    imp.setText(common.T.T("Importera lag"));
                    imp.setToolTipText(common.T.T("Importera lag från en excelfil"));
                    imp.setImage("images/silk/table.png");
                    imp.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {

                            FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
                            dialog.setText(common.T.T("Importera lag från excelfil"));
                            dialog.setFilterExtensions(new String[] { "*", "*.xls", "*.xlsx" });
                            final String filename = dialog.open();
                            if (filename == null) return;
                            // League imports cast the teams form to LeagueForm, which is the
                            // matching type for cup type League.
                            final LeagueForm form = (LeagueForm) teamsPart.getForm();
                            final ProgressDialog pd = new ProgressDialog(new LocalTask() {
                                @Override
                                public void run(ProgressListener pl) {

                                    XLSParser parser = new XLSParser();
                                    try {
                                        // League teams go through
                                        // ImportLeagueTeamsParserListenerImpl, bound to the same
                                        // edition, sub cup and form as the other imports.
                                        parser.parse(filename, new ImportLeagueTeamsParserListenerImpl(sh.getEdition(), sh.getSubCup(), form), pl);

                                        Display.getDefault().syncExec(new Runnable() {
                                            @Override
                                            public void run() {
                                                sh.refresh();
                                            }
                                        });

                                    } catch (OfficeXmlFileException ex) {
                                        MessageDialog.openMessage(common.T.T("Fel format"), common.T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en Excel 97 fil."));
                                    } catch (Exception ex) {
                                        Logga.Crash(ex);
                                    }
                                }
                            });
                            pd.open();
                            pd.runAsync(new ProgressDialog.ProgressDialogListener() {
                                @Override
                                public void taskFinished(LocalTask task) {
                                    pd.close();
                                    // Refreshes after closing, as the player import does, so the
                                    // view is updated even when parsing failed part way.
                                    sh.refresh();
                                }
                            });
                        }
                    });

                    // spelare

                    final ImageLinkButton impPlayers = registrationsItem.createContextAction();
                    impPlayers.setText(common.T.T("Importera spelare"));
                    impPlayers.setToolTipText(common.T.T("Importera spelare från en excelfil"));
                    impPlayers.setImage("images/silk/person.png");
                    impPlayers.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {

                            FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
                            dialog.setText(common.T.T("Importera spelare från excelfil"));
                            dialog.setFilterExtensions(new String[] { "*", "*.xls", "*.xlsx" });
                            final String filename = dialog.open();
                            if (filename == null) return;
                            final LeagueForm form = (LeagueForm) teamsPart.getForm();
                            final ProgressDialog pd = new ProgressDialog(new LocalTask() {
                                @Override
                                public void run(ProgressListener pl) {

                                    XLSParser parser = new XLSParser();
                                    try {
                                        // The same player listener as the cup import, here fed a
                                        // LeagueForm.
                                        parser.parse(filename, new ImportTeamPlayersParserListenerImpl(sh.getEdition(), sh.getSubCup(), form), pl);

                                        Display.getDefault().syncExec(new Runnable() {
                                            @Override
                                            public void run() {
                                                sh.refresh();
                                            }
                                        });

                                    } catch (OfficeXmlFileException ex) {
                                        MessageDialog.openMessage(common.T.T("Fel format"), common.T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en Excel 97 fil."));
                                    } catch (Exception ex) {
                                        Logga.Crash(ex);
                                    }
                                }
                            });
                            pd.open();
                            pd.runAsync(new ProgressDialog.ProgressDialogListener() {
                                @Override
                                public void taskFinished(LocalTask task) {
                                    pd.close();
                                    sh.refresh();
                                }
                            });
                        }
                    });

                    // In multiple sub cup mode the league registration actions are hidden right
                    // after being added.
                    if (subcups != null) registrationsItem.hideContextMenu();
                }
            }

        }
        // </editor-fold>

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void makeRefereePart() {
        // Builds a referee manager part, puts it in the referee tab, marks referees enabled and
        // adds the referee context actions; settingsChanged calls it only when switching from
        // disabled to enabled.
        refereesPart = createRefereesPart();
        refereeItem.setContent(refereesPart);

        refereesEnabled = true;

        // <editor-fold defaultstate="collapsed" desc=" Referee enabled context actions ">
        ImageLinkButton newRegistration = refereeItem.createContextAction();
        newRegistration.setImage("images/silk/add.png");
        newRegistration.setText(common.T.T("Lägg till domaranmälan"));
        newRegistration.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                refereesPart.newRegistration();
            }
        });

        final ImageLinkButton impt = refereeItem.createContextAction();
        impt.setText(common.T.T("Importera domare"));
        impt.setToolTipText(common.T.T("Importera domare från en excelfil"));
        impt.setImage("images/silk/table.png");
        impt.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
                dialog.setText(common.T.T("Importera domare från excelfil"));
                dialog.setFilterExtensions(new String[] { "*", "*.xls", "*.xlsx" });
                final String filename = dialog.open();
                if (filename == null) return;
                // The referee form is read from the part on the UI thread and cast to
                // LocalRefereeForm before the task starts.
                final LocalRefereeForm rform = (LocalRefereeForm) refereesPart.getForm();
                final ProgressDialog pd = new ProgressDialog(new LocalTask() {
                    @Override
                    public void run(ProgressListener pl) {

                        XLSParser parser = new XLSParser();
                        try {
                            // Unlike the team imports, there is no refresh inside the task; the
                            // refresh happens only in taskFinished.
                            parser.parse(filename, new ImportRefereeParserListenerImpl(sh.getEdition(), sh.getSubCup(), rform), pl);
                        } catch (OfficeXmlFileException ex) {
                            MessageDialog.openMessage(common.T.T("Fel format"), common.T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
                        } catch (Exception ex) {
                            Logga.Crash(ex);
                        }
                    }
                });
                pd.open();
                pd.runAsync(new ProgressDialog.ProgressDialogListener() {
                    @Override
                    public void taskFinished(LocalTask task) {
                        pd.close();
                        // The selection handler refresh runs after the dialog closes, so other
                        // views see the imported referees.
                        sh.refresh();
                    }
                });
            }
        });

        // </editor-fold>

    }

    /**
     * Replaces referee content with the placeholder, disposing any existing part first so its
     * widgets are released.
     */
    private void makeEmptyRefereePart() {

        if(refereesPart != null) {
         refereesPart.dispose();
         // Clearing the reference lets the selection listener, show and the sub cup methods skip
         // the referee part.
         refereesPart = null;
        }

        // The same placeholder instance is reused on every switch, since it is built once in
        // createStackItems.
        refereeItem.setContent(emptyRefereeControl);

        refereesEnabled = false;
    }

    /**
     * Applies a filter to the team registrations and switches to that tab. It needs teamsPart and
     * registrationsItem, which exist only for users with regman or checkin.
     */
    public void showRegistrationsWithFilter(PostWrapperFilter<?> filter) {
		teamsPart.setFilter(filter);
		this.setSelection(registrationsItem);
    }

    private ManagerPart createRefereesPart() {
        // Referee manager parts share the handler and build step with the teams part; only the
        // third constructor argument differs.
        ManagerPart p = new ManagerPart(body, SWT.SMOOTH, false);
        p.setSelectionHandler(sh);
        p.build();
        return p;
    }

    @Override
    protected void settingsChanged() {
        // Repeats the module, resource and form checks of createStackItems, so the outcome matches
        // what a fresh build would show.
        boolean newRefereeEnabled = false;

        User user = Context.getContext().getUser();

        if(sh.getCup().uses(Cup.Modules.referee) && sh.getCup().hasResource(user, Cup.Resources.referee)) {
            LocalRefereeForm refForm =
            LocalRefereeFormImpl.getForm(sh.getEdition(), sh.getSubCup());

            if (refForm != null) newRefereeEnabled = true;
        }

        // Swaps the referee tab content only when the enabled state actually flips. Unchanged
        // settings leave the existing part and its actions alone.
        // Without a referee tab there is no content to swap.
        if (refereeItem == null) return;

        // For example, a form created since the last check gives newRefereeEnabled true with
        // refereesEnabled false, so makeRefereePart runs; removing the form reverses this.
        if (newRefereeEnabled && !this.refereesEnabled)
         makeRefereePart();
        else if (!newRefereeEnabled && this.refereesEnabled)
         makeEmptyRefereePart();
    }
    
    /**
     * Returns whether the part may close. With unsaved changes, answer 0 saves all changes under a
     * progress dialog and returns true, answer 2 returns false, and any other answer returns true
     * without saving.
     */
    @Override
	public boolean dispose() {
    	// If there are changes that are not saved, ask the user what to do..
    	if(PostValueManager.hasChangesStatic()) {
    		int result = QuestionDialog.openQuestion(common.T.T("Spara ändringar?"), common.T.T("Du har ändringar i anmälningsystemet som inte är sparade. Vill du spara ändringarna?"), common.T.T("Ja"), common.T.T("Nej"), common.T.T("Avbryt"));
    		if(result == 0) {
    			ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						PostValueManager.saveAllChangesStatic(pl);
					}
				});
    			dialog.open();
                // run blocks until saving finishes, so true is returned only after the save.
                dialog.run();
                return true;
    		} else if(result == 2) {
    			return false;
    		} else {
    			return true;
    		}	
    	}
    	return true;
    }

    @Override
    protected Composite createTopPanel(ColumnGrid cg) {
        // The panel is created without margins inside the given grid and kept so refreshTopPanel
        // can rebuild it.
        topPanel = cg.createControl(ColumnGrid.class, 0, false);
        topPanel.removeMargins();
        return topPanel;
    }

    /**
     * Rebuilds the top panel as a status bar for the registration club form. It returns early
     * before createTopPanel has run, and after clearing when sh is null.
     */
    private void refreshTopPanel() {
        if (topPanel == null) return;
        topPanel.clear();

        if (sh == null) return;

        RegClubForm form = null;
        // Scans every cup form of the edition and sub cup; if several are RegClubForms the last
        // one wins, and if none is, form stays null.
        for (CupForm cf : CupFormImpl.getCupForms(sh.getEdition().getId(), sh.getSubCup().getId())) {
            if (cf instanceof RegClubForm) form = (RegClubForm)cf;
        }
        // The status bar is built only in single sub cup mode; otherwise the panel stays empty
        // after the clear.
        if (subcups == null) {

        NewRegClubFormStatusBar registrationFormStatus = topPanel.createControl(NewRegClubFormStatusBar.class, 0, false);
        registrationFormStatus.setRegistrationPart(teamsPart);


        registrationFormStatus.build(form);

        }

        // Both the panel and its parent are laid out again, since the children changed size.
        topPanel.layout();
        topPanel.getParent().layout();
    }

	@Override
	public String getButtonLabel() {
		return common.T.T("Anmälningar");
	}

	@Override
	public Color getButtonColor() {
		// The button uses the second colour of the system triad.
		return GUI.getSystemTriade()[1];
	}

	@Override
	public void show() {
		// Only the active tab's content is refreshed, which matches what the tab selection
		// listeners do when a tab is picked.
		if(reg != null && overviewItem.isActive()) {
			reg.refresh();
		}

        if (paymentsPart != null && paymentsItem.isActive()) {
            paymentsPart.refresh();
        }

        if (teamsPart != null && registrationsItem.isActive()) {
            teamsPart.refresh();
            teamsPart.getMatchingViewer().getLabelProvider().setColumnSettingKey(sh.getEdition(), "TeamRegistrationColumns");
        }

        if (refereesPart != null && refereeItem.isActive()) {
            refereesPart.refresh();
            refereesPart.getMatchingViewer().getLabelProvider().setColumnSettingKey(sh.getEdition(), "RefereeRegistrationColumns");
        }

        // The top panel is rebuilt whenever a teams part exists, whichever tab is active.
        if (teamsPart != null) {
            refreshTopPanel();
        }

        if (invoicesPart != null && invoicesItem.isActive()) {
            invoicesPart.refresh();
        }

	}
	
	@Override
	public void setSelectionHandler(SelectionHandler sh)  {
		this.sh = sh;
	}


	@Override
	protected void doRefresh() {

	}

    /**
     * Stores the list so tabs built later pick it up, and when the tabs already exist it puts the
     * team and referee parts into multiple mode and hides their context menus. The overviewItem
     * check means nothing beyond storing happens without an overview tab.
     */
    public void showMultipleSubCups(List<SubCup> subcups) {
        this.subcups = subcups;
        if (overviewItem != null) {
            overviewItem.setEnabled(false);
            if (teamsPart != null) teamsPart.showMultipleSubCups(subcups);
            if (refereesPart != null) refereesPart.showMultipleSubCups(subcups);
            if (teamsPart != null) registrationsItem.hideContextMenu();
            if (refereesPart != null) refereeItem.hideContextMenu();
        }
    }

    /**
     * Reverses showMultipleSubCups: it clears the list, enables the overview and restores single
     * mode and context menus on the existing parts, again only when an overview tab exists.
     */
    public void showSingleSubCup() {
        this.subcups = null;
        if (overviewItem != null) {
            overviewItem.setEnabled(true);
            if (teamsPart != null) teamsPart.showSingleSubCup();
            if (refereesPart != null) refereesPart.showSingleSubCup();
            if (teamsPart != null) registrationsItem.showContextMenu();
            if (refereesPart != null) refereeItem.showContextMenu();
        }
    }
}
