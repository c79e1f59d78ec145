/*
 * Builds the start dialog for one cup: a title-area dialog whose body is a single column of
 * grouped buttons that open the cup's latest edition or launch admin wizards and tools, and whose
 * button bar shows the logged-in email, a logout link and a close button. createDialogArea builds
 * the groups, most of them only for users HierarchyGuard.isGod accepts and the developer group
 * only under a DeveloperClientContext. The button fields let refreshButtons re-derive enablement
 * from the cup's current state, first at the end of createDialogArea and again after each wizard
 * returns. Every tool acts on getSelectedEdition, which is the cup's latest edition. The open
 * button closes with return code 0 and the translate button with 1.
 */
package renterio.main.dialog;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.StefanInvoiceReport;
import common.StefanInvoiceReport.StefanInvoiceResponse;
import common.T;
import common.Util;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.privileges.TranslationGuard;
import common.search.SearchTagWrapper;
import common.stripe.StripeMode;
import common.stripe.StripeOwner;

import valberio.ValbeRioMain;

import db.state.TournamentStateFSM;

import java.util.List;

import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.User;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.web.website.impl.WebSiteImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.dialog.CreateSiteDialog;
import renterio.dialog.CreateWebSiteDialog;
import renterio.dialog.FancyTranslationDialog;
import renterio.dialog.ManageInternalAssociationsDialog;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.providers.content.FormatManager;
import renterio.result.ResultWindow;
import renterio.settings.dialog.SettingsDialog;
import renterio.util.GUI;
import renterio.wizard.TipControl;
import renterio.wizard.WizardDialog;
import renterio.wizard.forms.cup.CupFormWizard;
import renterio.wizard.newcup.CupStripeWizard;
import renterio.wizard.newedition.CreateEditionWizard;
import renterio.wizard.newedition.newedition.HandOverEditionWizard;
import renterio.wizard.newedition.newedition.NewCreateEditionWizard;
import renterio.wizard.newedition.newedition.UnDemoEditionWizard;
import renterio.wizard.organizer.ChooseOrganizerDialog;

public class OpenDialog extends TitleAreaDialog
{
	private Button makeWebSite;
	private Button makeSite;
	private Button invoiceReport;
	/**
	 * Like the other edition buttons, this is created only for God users and stays null otherwise,
	 * so refreshButtons checks each field before use.
	 */
	private Button newEditionButtonClassic;
	/**
	 * The cup this dialog was opened for; every handler and refreshButtons read it, and the
	 * edition handlers may set its organizer.
	 */
	private Cup cup;
	private Button newEditionButtonBasic;
	private Button handOverButton;
	/**
	 * Created for every user; refreshButtons writes its label without a null check, so it must
	 * exist before that first call.
	 */
	private Button open;
	private Button unDemoButton;
	private Button cupStripeButton;
	/**
	 * Created only when the organizer has live stripe settings with an owner other than ethos and
	 * the cup uses online payments; while null, hasOldStripe reports false.
	 */
	private Button oldStripeButton;

	/**
	 * The setting key is the canonical class name plus ".cup", i.e.
	 * "renterio.main.dialog.OpenDialog.cup", so moving or renaming this class changes the key and
	 * the stored cup id is no longer found.
	 */
	public static int getUsersSelectedCupId(User user)
	{
		String path = OpenDialog.class.getCanonicalName()+".cup";
		int cupId = user.getSetting(path).getInt();
		return cupId;
	}

	public OpenDialog(Cup cup)
	{
		// The dialog is parented to the active shell of the calling thread's display, so it must
		// be constructed on the SWT UI thread, where Display.getCurrent() is not null.
		super(Display.getCurrent().getActiveShell());
		this.cup = cup;

		// Turns off SWT warning output for the whole display, an effect that outlasts this dialog.
		Display.getCurrent().setWarnings(false);
	}

	protected Control createDialogArea(Composite parent)
	{
		// set the shell image
		Image image = new Image(Display.getDefault(), "cupman.ico");
		// The icon is loaded from cupman.ico relative to the working directory; SWT throws if the
		// file cannot be read.
		getShell().setImage(image);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		RowGrid grid = new RowGrid(parent, 0);
		grid.setLayoutData(data);

		// Every group below is stacked in this one column, in the order it is created.
		ColumnGrid column = grid.createControl(ColumnGrid.class, 0, true);

		// A developer context in testing mode gets a red Test banner at the top.
		if (Context.getContext() instanceof DeveloperClientContext)
		{
			DeveloperClientContext dcc = (DeveloperClientContext)Context.getContext();

			if (dcc.isTesting())
			{
				CLabel testLabel = column.createControl(CLabel.class, SWT.CENTER, false);
				testLabel.setText(T.T("Test"));
				testLabel.setBackground(GUI.SWTColor(new RGB(255, 100, 100)));
			}
		}

		User user = Context.getContext().getUser();
		Group group;
		ColumnGrid cg;
		{
			group = column.createControl(Group.class, 0, false);
			group.setText(T.T("Turnering:"));
			cg = group.createBody(ColumnGrid.class, 0);

			// No text here: refreshButtons sets the label, and its listener is attached only after
			// all groups are built.
			open = cg.createControl(Button.class, 0, false);
		}
		if (HierarchyGuard.isGod(user))
		{
			group = column.createControl(Group.class, 0, false);
			group.setText(T.T("Hantera utgåvor [GUD]"));
			ColumnGrid ecg = group.createBody(ColumnGrid.class, 0);
			// Live-mode settings for the organizer, cleared when the cup does not use online
			// payments, so the old-account warning only shows for cups that take card payments.
			OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(cup.getOrganizer(), StripeMode.live);
			if (!cup.uses(Cup.Modules.onlinePayments))
				oss = null;
			
			// A non-ethos owner marks an old account; the new-edition button then stays disabled
			// until the checkbox below is ticked, since hasOldStripe is true while it is
			// unchecked.
			if (oss != null && oss.getStripeOwner() != StripeOwner.ethos)
			{
				TipControl tc = ecg.createControl(TipControl.class, SWT.BORDER, false);
				tc.setHeaderText("Gammalt stripe-konto");
				tc.setText("Den här turneringen har ett gammalt Stripe-konto.\nPrata med Per och Lisa om du vill göra en ny utgåva!");
				
				oldStripeButton = ecg.createControl(Button.class, SWT.CHECK, false);
				oldStripeButton.setText("Jag har pratat med Per och Lisa");
				// Re-evaluates enablement each time the checkbox is toggled.
				oldStripeButton.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						refreshButtons();
					}
				});
			}
			
			newEditionButtonClassic = ecg.createControl(Button.class, 0, false);
			newEditionButtonClassic.setText(T.T("Ny utgåva"));
			// Starts disabled; the refreshButtons call at the end of createDialogArea sets the
			// real state, as for the other edition buttons.
			newEditionButtonClassic.setEnabled(false);
			newEditionButtonClassic.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent event)
				{
					try
					{
						// Points the global context at this cup before any wizard runs, so the
						// wizards and the log text in the catch block use this cup.
						Context.getContext().setCupId(cup.getId());

						// Cup id 515 takes its own path: a notice, then CreateEditionWizard in a
						// WizardDialog, skipping both the organizer check and
						// NewCreateEditionWizard.
						if (cup.getId() == 515)
						{
							MessageDialog.openMessage("Exempelklubben", "Exempelklubben är specialla, de har därför en speciell guide för att skapa utgåvor!");
							CreateEditionWizard wizard = new CreateEditionWizard(cup);
							WizardDialog dialog = new WizardDialog(null);
							dialog.setWizard(wizard);
							dialog.open();
							refreshButtons();
							return;
						}
						
						// The edition wizards need an organizer; the user chooses or creates one,
						// and a null result (cancel) returns with nothing changed. The chosen
						// organizer is set on the cup before the wizard runs.
						if (cup.getOrganizer() == null)
						{
							MessageDialog.openMessage("Kräver organizer", "Denna cupen har ingen arrangör. Du kommer nu att få Välja eller Skapa en arrangör först!");
							Organizer org = ChooseOrganizerDialog.run(Display.getDefault().getActiveShell());
							if (org == null)
								return;
	
							cup.setOrganizer(org);
						}
	
						// A null result means no edition was made, so the buttons are left as they
						// were.
						Edition newEdition = NewCreateEditionWizard.run(cup, cup.getOrganizer());
						
						if (newEdition != null)
							refreshButtons();
					}
					catch (Exception e)
					{
						// Failures are always logged locally; outside a developer context a log is
						// also sent and the user is told the edition may exist anyway, since the
						// error may have come right at the end.
						Logga.Crash(e);
						if (!Context.getContext().isDeveloperContext())
						{
							CupAdmin admin = CupAdmin.getCurrent();
							// The placeholders X, Y and Z in the text line up with the admin's
							// name, the admin's email and the context cup's name; the second
							// argument tags which wizard produced the log.
							Util.sendLogToCupManager(T.T("Logg från X (Y) i Z", admin.getNameString(), admin.getEmail(), Context.getContext().getCup().getNameString()), "Ny utgåva-wizarden");
							MessageDialog.openMessage("Fel", "Något gick inte helt rätt. Systemet har skickat en logg till oss. \nDet är möjligt att det bara gick fel precis i slutet, så utgåvan kan ändå finnas.");
						}
					}
				}

			});
			handOverButton = ecg.createControl(Button.class, 0, false);
			handOverButton.setText(T.T("Lämna över och skicka standardmail"));
			handOverButton.setEnabled(false);
			handOverButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent event)
				{
					try
					{
						Context.getContext().setCupId(cup.getId());
	
						// Same organizer check as the new-edition handler: cancelling the chooser
						// aborts before the wizard opens.
						if (cup.getOrganizer() == null)
						{
							MessageDialog.openMessage("Kräver organizer", "Denna cupen har ingen arrangör. Du kommer nu att få Välja eller Skapa en arrangör först!");
							Organizer org = ChooseOrganizerDialog.run(Display.getDefault().getActiveShell());
							if (org == null)
								return;
	
							cup.setOrganizer(org);
						}
	
						WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
						// Hands over the latest edition; the following refreshButtons disables
						// this button once that edition's onboarding state has reached HandedOver.
						HandOverEditionWizard w = new HandOverEditionWizard(cup.getLatestEdition(), cup, cup.getOrganizer());
						wd.setWizard(w);
						wd.open();
						refreshButtons();
					}
					catch (Exception e)
					{
						Logga.Crash(e);
						if (!Context.getContext().isDeveloperContext())
						{
							CupAdmin admin = CupAdmin.getCurrent();
							Util.sendLogToCupManager(T.T("Logg från X (Y) i Z", admin.getNameString(), admin.getEmail(), Context.getContext().getCup().getNameString()), "Handover-wizarden");
							MessageDialog.openMessage("Fel", "Något gick inte helt rätt. Systemet har skickat en logg till oss. .");
						}
					}
				}

			});

			unDemoButton = ecg.createControl(Button.class, 0, false);
			unDemoButton.setText(T.T("Gör demo -> riktig"));
			unDemoButton.setEnabled(false);
			unDemoButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent event)
				{
					try
					{
						Context.getContext().setCupId(cup.getId());
	
						if (cup.getOrganizer() == null)
						{
							MessageDialog.openMessage("Kräver organizer", "Denna cupen har ingen arrangör. Du kommer nu att få Välja eller Skapa en arrangör först!");
							Organizer org = ChooseOrganizerDialog.run(Display.getDefault().getActiveShell());
							if (org == null)
								return;
	
							cup.setOrganizer(org);
						}
	
						// Converts the latest edition; refreshButtons then re-checks both the
						// cup's and the edition's demo flags.
						UnDemoEditionWizard.run(cup.getLatestEdition());
						refreshButtons();
					}
					catch (Exception e)
					{
						Logga.Crash(e);
						if (!Context.getContext().isDeveloperContext())
						{
							CupAdmin admin = CupAdmin.getCurrent();
							Util.sendLogToCupManager(T.T("Logg från X (Y) i Z", admin.getNameString(), admin.getEmail(), Context.getContext().getCup().getNameString()), "UnDemo-wizarden");
							MessageDialog.openMessage("Fel", "Något gick inte helt rätt. Systemet har skickat en logg till oss. .");
						}
					}
				}

			});
			
			cupStripeButton = ecg.createControl(Button.class, 0, false);
			cupStripeButton.setText(T.T("Aktivera kort på cup"));
			cupStripeButton.setEnabled(false);
			cupStripeButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent event)
				{
					try
					{
						Context.getContext().setCupId(cup.getId());
	
						if (cup.getOrganizer() == null)
						{
							MessageDialog.openMessage("Kräver organizer", "Denna cupen har ingen arrangör. Du kommer nu att få Välja eller Skapa en arrangör först!");
							Organizer org = ChooseOrganizerDialog.run(Display.getDefault().getActiveShell());
							if (org == null)
								return;
	
							cup.setOrganizer(org);
						}
	
						// After the wizard, refreshButtons disables this button if the cup now
						// uses online payments.
						CupStripeWizard.run(cup);
						refreshButtons();
					}
					catch (Exception e)
					{
						Logga.Crash(e);
						if (!Context.getContext().isDeveloperContext())
						{
							CupAdmin admin = CupAdmin.getCurrent();
							Util.sendLogToCupManager(T.T("Logg från X (Y) i Z", admin.getNameString(), admin.getEmail(), Context.getContext().getCup().getNameString()), "CupStripe-wizarden");
							MessageDialog.openMessage("Fel", "Något gick inte helt rätt. Systemet har skickat en logg till oss. .");
						}
					}
				}

			});
		}
		// The tools in this group need the cup to have a latest edition, and most of them also
		// need that edition to have at least one sub-cup, since they read getSubCups().get(0).
		if (HierarchyGuard.isGod(user))
		{
			group = column.createControl(Group.class, 0, false);
			group.setText(T.T("Övrigt"));

			cg = group.createBody(ColumnGrid.class, 0);
			Button results = cg.createControl(Button.class, 0, false);
			results.setText(T.T("Resultatinmatning"));
			results.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					ResultWindow window = new ResultWindow(OpenDialog.this.getShell());
					// The result window opens on the latest edition and its first sub-cup.
					window.setEdition(getSelectedEdition(), getSelectedEdition().getSubCups().get(0));
					window.open();
					// Maximising is applied after open, once the window's shell exists.
					window.getShell().setMaximized(true);
				}
			});
	
			Button valberio = cg.createControl(Button.class, 0, false);
			valberio.setText(T.T("Bilduppladdning"));
			valberio.addSelectionListener(new SelectionAdapter()
			{
	
				public void widgetSelected(SelectionEvent e)
				{
					ValbeRioMain.startFromCupmanager(getSelectedEdition().getCup().getId(), getSelectedEdition().getId());
				}
			});
	
			Button settingsButton = null;
			if (HierarchyGuard.isGod(user) || Context.getContext() instanceof DeveloperClientContext )
			{
				settingsButton = cg.createControl(Button.class, 0, false);
				settingsButton.setText(T.T("Inställningar"));
				settingsButton.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						SelectionHandler sh = new SelectionHandler(getSelectedEdition(), getSelectedEdition().getSubCups().get(0));
						SettingsDialog.open(sh);
					}
				});
			}
			if (TranslationGuard.hasPermission())
			{
				Button translateTexts = cg.createControl(Button.class, 0, false);
				translateTexts.setText("Translate texts");
				translateTexts.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent arg0)
					{
						// Return code 1, unlike the 0 set by the open button, marks this exit; the
						// translation dialog opens only after this dialog has closed.
						setReturnCode(1);
						close();
						new FancyTranslationDialog(Display.getDefault().getActiveShell()).open();
					}
				});
			}
		}
		if (HierarchyGuard.isGod(user))
		{
			group = column.createControl(Group.class, 0, false);
			group.setText("Web [GUD]");
			cg = group.createBody(ColumnGrid.class, 0);
			makeWebSite = cg.createControl(Button.class, 0, false);
			makeWebSite.setText(T.T("Skapa website"));
			// Enabled only while no website exists for the cup, as refreshButtons decides.
			makeWebSite.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					CreateWebSiteDialog dialog = new CreateWebSiteDialog(cup);
					if (dialog.open() == Dialog.OK)
					{
						// The creation task runs only when the dialog is confirmed with OK, with a
						// ProgressAdapter as its listener.
						dialog.getTask().run(new ProgressAdapter());
					}
				}
			});

			makeSite = cg.createControl(Button.class, 0, false);
			makeSite.setText(T.T("Skapa embedding-site"));
			makeSite.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					CreateSiteDialog dialog = new CreateSiteDialog(cup);
					if (dialog.open() == Dialog.OK)
					{
						dialog.getTask().run(new ProgressAdapter());
					}
				}
			});

			invoiceReport = cg.createControl(Button.class, 0, false);
			invoiceReport.setText(T.T("Fakturaunderlag till Olof"));
			invoiceReport.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// A one-element array lets the anonymous task hand its result out, because a
					// local captured by an inner class must be effectively final.
					final StefanInvoiceResponse[] sirs = new StefanInvoiceResponse[1];
					ProgressDialog.run(new LocalTask() {
						
						@Override
						public void run(ProgressListener pl)
						{
							// The invoice report is computed inside the progress dialog's task and
							// stored in the shared array slot.
							sirs[0] = StefanInvoiceReport.report(cup, pl);
						}
					});
					
					// The slot is read as soon as ProgressDialog.run returns.
					StefanInvoiceResponse sir = sirs[0];
					
					// Shows team count times price per team, then the bank fee percent applied to
					// the bank-paying teams; %% prints a literal percent sign, teamCount fills %d,
					// and every other value fills %s as T.nr text, with the fee total rounded by
					// Math.round first.
					MessageDialog.openMessage("Fakturaunderlag för " + cup.getNameString(), String.format("Totalt för lagen: %d lag * %s kr = %s kr ex moms \nBanklag: %s %% för %s lag blir %s kronor ex moms",
							sir.teamCount,
							T.nr(sir.pricePerTeam),
							T.nr(sir.totalPriceForTeams),
							T.nr(sir.fee),
							T.nr(sir.bankTeamCount),
							T.nr(Math.round(sir.totalFeeExclVat))));
				}
			});
			
			Button assReg = cg.createControl(Button.class, 0, false);
			assReg.setText(T.T("Internt föreninsgregister"));
			assReg.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// The association register is opened for the sport of the cup's first sub-cup.
					ManageInternalAssociationsDialog dialog = new ManageInternalAssociationsDialog(cup.getSubCups().get(0).getSport());
					if (dialog.open() == Dialog.OK)
					{
						dialog.getTask().run(new ProgressAdapter());
					}
				}
			});
		}
		if (Context.getContext() instanceof DeveloperClientContext)
		{
			group = column.createControl(Group.class, 0, false);
			group.setText(T.T("Administratör (Dev)"));
			cg = group.createBody(ColumnGrid.class, 0);
			Button test = cg.createControl(Button.class, 0, false);
			test.setText(T.T("Test"));
			test.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					SelectionHandler sh = new SelectionHandler();
					sh.set(getSelectedEdition());
					// The cast to Entity selects which set overload receives the sub-cup.
					sh.set((Entity)getSelectedEdition().getSubCups().get(0));
					CupFormWizard wizard = new CupFormWizard(sh);
					WizardDialog dialog= new WizardDialog(null);
					dialog.setWizard(wizard);
					
					dialog.open();
				}
			});
			
			Button initFormats = cg.createControl(Button.class, 0, false);
			initFormats.setText(T.T("Initiera format till cup"));
			initFormats.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Takes no arguments, so it does not use this dialog's cup or edition.
					FormatManager.initTranslations();
				}
			});
			
			Button indexLocations = cg.createControl(Button.class, 0, false);
			indexLocations.setText(T.T("Indexera om platser"));
			indexLocations.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Re-indexes search tags for the cup's locations under Earth: a location
					// supporting the Area feature is not indexed itself, but each of its
					// LocationImpl children in the latest edition is; any other location is
					// indexed directly. For example, an area with three children gives three index
					// calls.
					List<Location> locations = LocationImpl.getEarth().getChildren(cup);
					for (Location location : locations)
					{
						if (location.supportsFeature(Capability.Feature.Area))
						{
							List<LocationImpl> children = location.getChildren(LocationImpl.class, getSelectedEdition());
							for (Location child : children)
							{
								SearchTagWrapper stw = new SearchTagWrapper(child);
								stw.index(getSelectedEdition());
							}
						}
						else
						{
							SearchTagWrapper stw = new SearchTagWrapper(location);
							stw.index(getSelectedEdition());
						}
					}
				}
			});
		}
		if (Context.getContext() instanceof DeveloperClientContext)
		{
			DeveloperClientContext dcc = (DeveloperClientContext)Context.getContext();

			if (dcc.isTesting())
			{
				CLabel testLabel = column.createControl(CLabel.class, SWT.CENTER, false);
				testLabel.setText(T.T("Test"));
				testLabel.setBackground(GUI.SWTColor(new RGB(255, 100, 100)));
			}
		}

		// Runs after every optional button exists, so the first enablement matches the cup's
		// state; each wizard handler calls it again afterwards.
		refreshButtons();
		
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Return code 0 marks the normal exit that opens the latest edition.
		open.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent arg0)
			{
				setReturnCode(0);
				close();
			}
		});

		getShell().setText(T.T("CupManager - X", cup.getNameString()));
		setTitle(T.T("Öppna X", cup.getNameString()));
		setMessage(T.T("Välj hur du vill arbeta med X", cup.getNameString()));

		return null;
	}

	/**
	 * True only when the old-account checkbox exists and is unticked; with no old account there is
	 * nothing to confirm, so nothing blocks.
	 */
	private boolean hasOldStripe()
	{
		return oldStripeButton != null && !oldStripeButton.getSelection();
	}
	
	private void refreshButtons()
	{
		// INGEN is shown when the cup has no edition yet.
		open.setText(T.T("Öppna senaste utgåva (X)", cup.getLatestEdition() == null ? "INGEN" : cup.getLatestEdition().getNameString()));
		if (makeWebSite != null && cup != null)
		{
			// Website creation is offered only while no website exists for the cup.
			makeWebSite.setEnabled(WebSiteImpl.byCup(cup) == null);
		}
		Edition latest = cup.getLatestEdition();
		// Demo if either the cup or its latest edition is a demo; latest is null for a cup without
		// editions.
		boolean isDemo = cup.isDemo() || (latest != null && latest.isDemo());
		boolean hasCard = cup.uses(Cup.Modules.onlinePayments);
		if (newEditionButtonClassic != null)
		{
			newEditionButtonClassic.setEnabled(!hasOldStripe());
		}
		if (handOverButton != null)
		{
			// Enabled only for an existing latest edition whose onboarding state comes before
			// HandedOver in the enum's declaration order, so reordering OnboardingTournamentState
			// changes this check.
			handOverButton.setEnabled(latest != null && latest.getOnboardingState().ordinal() < TournamentStateFSM.OnboardingTournamentState.HandedOver.ordinal());
		}
		if (unDemoButton != null)
		{
			// The demo-to-real button is enabled exactly while the cup or its latest edition is a
			// demo.
			unDemoButton.setEnabled(isDemo);
		}
		if (cupStripeButton != null)
		{
			// Card activation is offered only while the cup does not yet use online payments.
			cupStripeButton.setEnabled(!hasCard);
		}
		if (newEditionButtonBasic != null)
		{
			newEditionButtonBasic.setEnabled(!hasOldStripe());
		}
	}
	
	public Edition getSelectedEdition()
	{
		// Returns the newest edition, which is null when the cup has none, as refreshButtons
		// allows for.
		return cup.getLatestEdition();
	}

	/**
	 * Replaces the standard OK and Cancel bar with one row: the logged-in email, a logout link, a
	 * filler and a close button. The link and the button both close the dialog through CANCEL_ID.
	 */
	@Override
	protected Control createButtonBar(Composite parent)
	{
		// create the top level composite for the dialog area
		RowGrid rg = new RowGrid(parent, 0);
		{
			GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
			rg.setLayoutData(data);
			// Equal top and bottom margins keep the row vertically centred in the bar.
			rg.setMarginTop(4);
			rg.setMarginBottom(4);
		}

		CLabel label = rg.createControl(CLabel.class, 0, false);
		
		User user = Context.getContext().getUser();

		String email = user.getEmail();
		label.setText(T.T("Du är inloggad som X", email));
				
		Hyperlink logout = rg.createControl(Hyperlink.class, 0, false);
		GUI.makeLinky(logout);
		((GridData)logout.getLayoutData()).verticalIndent = 4;
		logout.setText(T.T("Logga ut"));
		
		// The filler is the only control that grabs spare width, pushing the close button to the
		// right edge.
		CLabel filler = rg.createControl(CLabel.class, 0, true);
		
		Button cancel = rg.createControl(Button.class, 0, false, 80);
		cancel.setText(T.T("Stäng av"));

		logout.addHyperlinkListener(new HyperlinkAdapter()
		{
			public void linkActivated(HyperlinkEvent e)
			{
				if (LoginFile.exists())
					LoginFile.deleteOnExit();
				
				// After its file step, logout closes the dialog the same way as the close button,
				// with CANCEL_ID.
				buttonPressed(IDialogConstants.CANCEL_ID);
			}
		});

		cancel.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Closes through CANCEL_ID, the same exit the logout link takes.
				buttonPressed(IDialogConstants.CANCEL_ID);
			}
		});

		return rg;
	}
}
