/*
 * Main application window: a white loading panel first, then a header built on a background task
 * with edition and sport combos, a tab strip of program parts, and tool buttons with a drop-down
 * menu, and a body whose StackLayout shows one part at a time. Choosing a tab goes through
 * StackSelector, which builds the part's content on first use, passes it the current edition and
 * subcup, and swaps it to the top once the part agrees. createContents reads cup, edition and
 * programParts directly, so setEdition has to run before the window is created. Closing disposes
 * every part, saves viewer state and ends the JVM with the given exit code.
 */
package renterio.main;

import common.ProgressAdapter;
import common.Runnable1;
import common.Util;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.privileges.TranslationGuard;
import common.stripe.StripeManager;
import common.translation.TranslationManager;
import common.translation.tool.TranslationTool;

import valberio.ValbeRioMain;

import db.state.TournamentStateFSM;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import modules.common.UserSubCupLimitation;
import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.editionerasure.EditionErasure;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;

import renterio.ColumnGrid;
import renterio.DropDownImageButton;
import renterio.ImageButton;
import renterio.ImageButtonWithBadge;
import renterio.InputGrid;
import renterio.LoadingSpinner;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.awt.CustomComponent;
import renterio.dialog.EditionErasureDialog;
import renterio.dialog.FancyTranslationDialog;
import renterio.dialog.IntercomWindow;
import renterio.dialog.ManageDevicesDialog;
import renterio.dialog.MessageDialog;
import renterio.dialog.QuestionDialog;
import renterio.location.LocationPart;
import renterio.lodging.LodgingPart;
import renterio.main.dialog.ChangePasswordDialog;
import renterio.main.dialog.LoginFile;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.MailPart;
import renterio.regman.manager.RegistrationsPart;
import renterio.settings.dialog.SettingsDialog;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.newedition.newedition.HandOverEditionWizard;
import renterio.wizard.newedition.newedition.UnDemoEditionWizard;
import renterio.wizard.organizer.ChooseOrganizerDialog;

public class MainWindow extends ApplicationWindow {

	/**
	 * Set by the constructor, so me() returns the most recently constructed window and null before
	 * any exists.
	 */
	private static MainWindow instance;

	/**
	 * Opened by the manuals button in the system browser and loaded into the embedded support
	 * browser once the header is ready.
	 */
	public static final String MANUALSHOME = "http://help.tourneydesk.example/";

	
	public static MainWindow me() {
		return instance;
	}

	/**
	 * Composite driven by bodyLayout; every part's content is created inside it so the StackLayout
	 * can switch between them.
	 */
	private Composite body;
	private StackLayout bodyLayout;
	/**
	 * Filled by setEdition from the context for the current cup; also the input of the tab viewer.
	 */
	private ProgramPart[] programParts;
	private ProgressViewer viewer;
	/**
	 * Part currently on top; stays null until a part's prepare() first succeeds, and is reselected
	 * whenever the edition or subcup changes.
	 */
	private ProgramPart programPart;

	/**
	 * Selection listener for the tab viewer that turns a tab choice into a top-control swap in the
	 * stack layout.
	 */
	public class StackSelector implements renterio.awt.SelectionListener {

		private StackLayout layout;
		private Composite parent;

		public StackSelector(Composite parent, StackLayout layout) {
			this.layout = layout;
			this.parent = parent;
		}

		/**
		 * Only selection events act; deselection is ignored. Everything runs synchronously on the
		 * UI thread, any exception is logged through Logga.Crash, and the tab's spinner is hidden
		 * in finally whatever happens.
		 */
		@Override public void select(final CustomComponent component, final boolean selected) {

			if (selected) {
				Display.getDefault().syncExec(new Runnable() {

					@Override public void run() {
						try {
							ProgramPart pp = (ProgramPart) ((ProgressComponent)component).getObject();

							((ProgressComponent)component).showLoadingSpinner();

							// Content is built once per part and then reused, so switching back to
							// a tab keeps its widgets.
							if (!pp.isContentCreated()) {
								pp.createContent(body);
							}
							
							// Edition and subcup are pushed into the part's handler before
							// prepare(), so the part prepares against the current header
							// selection.
							GUI.rm.reset();
							pp.sh.set(edition);
							pp.sh.set(subcup);

							// A 50 ms pause on the UI thread before prepare(); an interruption is
							// only printed and the switch goes on.
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// When prepare() returns false, topControl is left unchanged and the
							// viewer is reset instead.
							if (pp.prepare()) {
								// Redraw is turned off while topControl changes and the parent is
								// laid out again, then turned back on.
								body.setRedraw(false);
								layout.topControl = pp.getContent();
								programPart = (ProgramPart) ((ProgressComponent)component).getObject();
								programPart.show();
								parent.layout();
								body.setRedraw(true);
								viewer.verifyChange(programPart);
								// The support browser only exists when manuals are enabled; the
								// page is told the simple class name of the shown part.
								if (supportBrowser != null) {
									supportBrowser.execute(String.format("setProgramPart('%s')", programPart.getClass().getSimpleName()));
								}
								intercomWindow.setProgramPart(programPart);
							} else {
								viewer.reset();
							}
						} catch (Exception e) {
							Logga.Crash(e);
						} finally {
							((ProgressComponent)component).hideLoadingSpinner();
						}
					}
				});
			}
		}
	}

	/**
	 * Tab caption and background colour both come from the part itself.
	 */
	private class TabLabelProvider extends StandardLabelProvider implements IColorProvider {

		@Override public Color getBackground(Object element) {
			return ((ProgramPart) element).getButtonColor();
		}
		@Override public String getText(Object element) {
			return ((ProgramPart) element).getButtonLabel();
		}
	}
	/**
	 * Only MailPart gets a circle label; every other part returns null.
	 */
	private class TabCircleLabelProvider extends StandardLabelProvider implements IColorProvider {

		@Override public String getText(Object element) {
			if (element instanceof MailPart) {
				return ((MailPart) element).getCircleLabel();
			}
			return null;
		}
	}


	/**
	 * Cleared only by the "log out and shut down" item, which makes close delete the login file on
	 * exit.
	 */
	private boolean keepLogin = true;

	/**
	 * Current header selections; read by getSH, StackSelector and the selection listeners, and
	 * changed by the combos.
	 */
	private Edition edition;
	private SubCup subcup;
	private Cup cup;

	private ComboViewer editionViewer;
	private ComboViewer subcupViewer;
	/**
	 * Public progress bar field; nothing in this class writes to it.
	 */
	public ProgressBar bar;

	private SashForm sashHolder;
	private Browser supportBrowser;
	private IntercomWindow intercomWindow;
	private ImageButton settingsButton;
	private ImageButton logoutButton;
	private ColumnGrid extraButtonColumn;

	/**
	 * Parents the window to the display's active shell and records it as the shared instance.
	 */
	public MainWindow(Display display) {
		super(display.getActiveShell());
		instance = this;
	}

	/**
	 * Called from the background runTask of an AsyncTask in createContents, so every widget step
	 * is wrapped in a SyncRunnable and run on the UI thread. Three synchronous blocks run in
	 * order: build the header widgets, hand each part a selection handler and restore persisted
	 * selections, then lay out and colour the header. Returns the grid built in the first block.
	 */
	protected Control createHeaderContents(final Composite parent, final LoadingSpinner spinner) {

		final RowGrid rowGrid = new SyncRunnable<RowGrid>() {

			@Override public RowGrid run() {
				parent.setLayout(new FormLayout());

				RowGrid mainGrid = new RowGrid(parent, SWT.NONE);
				mainGrid.removeSpacing();

				// Inner row that holds the combos, the tab strip and every tool button column.
				RowGrid rowGrid = mainGrid.createControl(RowGrid.class, 0 , true);
				rowGrid.removeMargins();

				InputGrid ig = rowGrid.createControl(InputGrid.class, 0 , false, 170);

				editionViewer = ig.createInputViewer(common.T.T("Utgåva:"), ComboViewer.class, SWT.READ_ONLY);
				subcupViewer = ig.createInputViewer(common.T.T("Sport:"), ComboViewer.class, SWT.READ_ONLY);

				// With more than one subcup, the element array itself is appended as one extra
				// entry that stands for all sports; for example three subcups give four entries,
				// the last being an Object[]. A single subcup gets no such entry.
				subcupViewer.setContentProvider(new CollectionContentProvider() {
					@Override public Object[] getElements(Object collection) {
						Object[] elements = super.getElements(collection);
						if (elements.length > 1) {
							List<Object> objects = new ArrayList<Object>(Arrays.asList(elements));
							objects.add(elements);  				// add an array with subcups to be treated as all/this subcups
							return objects.toArray();
						}
						return elements;
					}
				});

				// The appended Object[] entry is labelled "(All sports)"; every other element uses
				// the name pattern.
				subcupViewer.setLabelProvider(new NameableLabelProvider("<'name'>", subcupViewer) {
					@Override public String getText(Object object) {
						if (object instanceof Object[]) {
							return common.T.T("(All sports)");
						} else {
							return super.getText(object);
						}
					}
				});
				
				// A plain ViewerSorter orders the entries by their label text.
				subcupViewer.setSorter(new ViewerSorter());

				editionViewer.setContentProvider(
						new EntityProvider<Edition>(
								Edition.class, CupImpl.getEditions, getSH()));
				// The label pattern adds "(demo)" after the name of a demo edition.
				editionViewer.setLabelProvider(
						new NameableLabelProvider("<'name'> <'demo' format='remove()' post='(demo)'>", editionViewer));
				editionViewer.setInput(cup);

				// The tab strip listens through StackSelector on body and bodyLayout; these
				// already exist because createContents builds the body before starting the header
				// task.
				viewer = rowGrid.createControl(ProgressViewer.class, SWT.CENTER , true);
				viewer.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
				viewer.addSelectionListener(new StackSelector(body, bodyLayout));
				
				viewer.setContentProvider(new ArrayContentProvider());
				viewer.setLabelProvider(new TabLabelProvider(), new TabCircleLabelProvider());
				viewer.setPartSize(100);
				viewer.setInput(programParts);

				((GridData)viewer.getLayoutData()).verticalIndent = 4;
				((GridData)viewer.getLayoutData()).horizontalIndent = 5;

				// Set before any selection listener is attached, so this initial selection
				// triggers none of the handlers below.
				editionViewer.setSelection(new StructuredSelection(edition));

				// Only subcups available to the current user are offered for the chosen edition.
				subcupViewer.setInput(UserSubCupLimitation.getAvailableSubCups(edition, Context.getContext().getUser()));

				// A single sport: every part is enabled again, the registrations part returns to
				// single-subcup mode and settings are enabled. Only a different subcup is stored
				// and reselects the current part.
				subcupViewer.addSelectionChangedListener(new SelectionChangedListener<SubCup>() {
					@Override public void selectionChanged(SubCup object) {
						viewer.reset();
						for (ProgramPart pp : programParts) {
							viewer.setEnabled(pp, true);
							if (pp instanceof RegistrationsPart) {
								RegistrationsPart rp = (RegistrationsPart)pp;
								rp.showSingleSubCup();
							}
						}
						settingsButton.setEnabled(true);
						if (object != null && !Util.equals(object, subcup)) {
							subcup = object;
							if (programPart != null) {
								// Clearing and then setting the same part reruns the tab
								// selection, so the shown part is prepared again with the new
								// subcup.
								viewer.setSelection(null);
								viewer.setSelection(programPart);
							}
						}
					}
				});

				// The all-sports entry: only registrations, location, lodging and mail stay
				// enabled, settings are disabled, and the registrations part is given every subcup
				// in the array.
				subcupViewer.addSelectionChangedListener(new SelectionChangedListener<Object[]>() {
					@Override public void selectionChanged(Object[] object) {
						viewer.reset();
						if (object != null && !Util.equals(object, subcup)) {
							settingsButton.setEnabled(false);
							//disable parts that shouldn't be used when using all subcups
							for (ProgramPart pp : programParts) {
								if (pp instanceof RegistrationsPart ||
										pp instanceof LocationPart ||
										pp instanceof LodgingPart ||
										pp instanceof MailPart) {
									viewer.setEnabled(pp, true);
								} else {
									viewer.setEnabled(pp, false);	
								}
								if (pp instanceof RegistrationsPart) {
									RegistrationsPart rp = (RegistrationsPart)pp;
									List<SubCup> subcups = Util.convertList(Arrays.asList(object));
									rp.showMultipleSubCups(subcups);
								}
							}

							// The first subcup becomes the current one so parts still receive a
							// single subcup; the array always has at least two elements because it
							// is only added when there is more than one.
							subcup = (SubCup) object[0];
							if (programPart != null) {
								viewer.setSelection(null);
								viewer.setSelection(programPart);
							}
						}
					}
				});

				// A new edition reselects the current part, reloads the subcups available for it,
				// restores the persisted subcup choice and rebuilds the subcup context menu with a
				// fresh handler.
				editionViewer.addSelectionChangedListener(new SelectionChangedListener<Edition>() {
					@Override public void selectionChanged(Edition object) {
						if (object != null) {
							edition = object;

							viewer.setSelection(null);
							viewer.setSelection(programPart);

							subcupViewer.setInput(UserSubCupLimitation.getAvailableSubCups(edition, Context.getContext().getUser()));
							ViewerHandler.select(MainWindow.class.getCanonicalName()+".subcup", subcupViewer);
							Menu menu = new ViewerMenuManager(getSH()).createContextMenu(subcupViewer);
							subcupViewer.getControl().setMenu(menu);
						}
					}
				});

				// Starts hidden; the second AsyncTask in createContents either shows this column
				// or disposes it once terms status is known.
				tosColumn = rowGrid.createControl(ColumnGrid.class, 0, false);
				tosColumn.removeSpacing();
				tosColumn.removeMargins();
				tosColumn.setVisible(false);

				ImageButton tosButton = tosColumn.createControl(ImageButton.class, 0, false);
				tosButton.setImage("images/tos.png");
				tosButton.setToolTipText(common.T.T("Approve the terms of service to use Cup Manager"));
				tosButton.addSelectionListener(new SelectionAdapter() {

					@Override public void widgetSelected(SelectionEvent e) {
						// Builds the terms URL for the context cup in its default language and
						// hands it to the system program launcher.
						String url = StripeManager.me().generateTosUrl(Context.getContext().getCup(), Context.getContext().getCup().getDefaultLanguage());
						Program.launch(url);
					}
				});

				CLabel label = tosColumn.createControl(CLabel.class, SWT.CENTER , false);
				GUI.setMSmall(label);
				GUI.setGray(label);
				label.setText(common.T.T("TOS"));
				
				gdprColumn = rowGrid.createControl(ColumnGrid.class, 0, false);
				gdprColumn.removeSpacing();
				gdprColumn.removeMargins();
				gdprColumn.setVisible(false);

				ImageButton gdprButton = gdprColumn.createControl(ImageButton.class, 0, false);
				gdprButton.setImage("images/gdpr.png");
				gdprButton.setToolTipText(common.T.T("Handle personal data from previous editions"));
				gdprButton.addSelectionListener(new SelectionAdapter() {

					@Override public void widgetSelected(SelectionEvent e) {
						EditionErasureDialog eed = new EditionErasureDialog();
						// On OK the dialog's task runs right here with a plain ProgressAdapter.
						if (eed.open() == Window.OK) {
							eed.getTask().run(new ProgressAdapter());
						}
					}
				});

				label = gdprColumn.createControl(CLabel.class, SWT.CENTER , false);
				GUI.setMSmall(label);
				GUI.setGray(label);
				label.setText(common.T.T("GDPR"));

				// The support chat window is created once up front and reused for the whole
				// session.
				if (intercom) {
					intercomWindow = new IntercomWindow(getShell(), "http://parts.tourneydesk.example/support/popup");
					intercomWindow.create();
					// Closing the chat window is vetoed and turned into a hide, so it keeps its
					// state and its unread-count listener.
					intercomWindow.getShell().addListener(SWT.Close, new Listener() {
						public void handleEvent(Event event) {
							event.doit = false;
							intercomWindow.hide();
						}
					});

					ColumnGrid cg = rowGrid.createControl(ColumnGrid.class, 0, false);
					cg.removeSpacing();
					cg.removeMargins();

					final ImageButtonWithBadge helpButton = cg.createControl(ImageButtonWithBadge.class, 0, false);
					helpButton.setImage("images/intercom.png");
					helpButton.setToolTipText(common.T.T("Chatta med oss"));
					// Both branches show the chat window and force focus onto it.
					helpButton.addSelectionListener(new SelectionAdapter() {
						@Override public void widgetSelected(SelectionEvent e) {
							if (intercomWindow.getShell().isVisible()) {
								intercomWindow.show();
								intercomWindow.getShell().forceFocus();
							} else {
								intercomWindow.show();
								intercomWindow.getShell().forceFocus();

							}
						}
					});

					label = cg.createControl(CLabel.class, SWT.CENTER , false);
					GUI.setMSmall(label);
					GUI.setGray(label);
					label.setText(common.T.T("Support"));

					intercomWindow.addOnUnreadCountChangeListener(new Runnable1<Integer>() {

						@Override public void run(Integer unread) {
							System.out.println("Unread count change: "+unread);
							// The badge shows the unread count when it is positive and is cleared
							// with null at zero.
							helpButton.setBadge(unread > 0 ? ""+unread : null);
						}
					});
				}

				// The manuals button only appears when manuals is set, that is when the interface
				// language code is "sv".
				if (manuals) {
					ColumnGrid cg = rowGrid.createControl(ColumnGrid.class, 0, false);
					cg.removeSpacing();
					cg.removeMargins();

					ImageButton manualButton = cg.createControl(ImageButton.class, 0, false);
					manualButton.setImage("images/manuals.png");
					manualButton.setToolTipText(common.T.T("Läs manualer"));

					manualButton.addSelectionListener(new SelectionAdapter() {

						@Override public void widgetSelected(SelectionEvent e) {
							try {
								// Uses the AWT desktop browser; an IOException is only logged.
								Desktop.getDesktop().browse(URI.create(MANUALSHOME));
							} catch (IOException e1) {
								Logga.Crash(e1);
							}
						}
					});

					label = cg.createControl(CLabel.class, SWT.CENTER , false);
					GUI.setMSmall(label);
					GUI.setGray(label);
					label.setText(common.T.T("Manualer"));
				}

				// Settings

				ColumnGrid cg = rowGrid.createControl(ColumnGrid.class, 0, false);
				cg.removeSpacing();
				cg.removeMargins();

				// Kept in a field because the subcup listeners enable it for a single sport and
				// disable it for all sports.
				settingsButton = cg.createControl(ImageButton.class, 0, false);
				settingsButton.setToolTipText(common.T.T("Inställningar"));
				settingsButton.setImage("images/settings.png");
				settingsButton.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						SettingsDialog.open(getSH());
					}
				});

				label = cg.createControl(CLabel.class, SWT.CENTER , false);
				GUI.setMSmall(label);
				GUI.setGray(label);
				label.setText(common.T.T("Inställningar"));

				// Login stuff, profile and such

				cg = rowGrid.createControl(ColumnGrid.class, 0, false);
				cg.removeSpacing();
				cg.removeMargins();

				logoutButton = cg.createControl(ImageButton.class, 0, false);
				logoutButton.setToolTipText(common.T.T("Stäng av"));
				logoutButton.setImage("images/exit.png");
				// The exit button opens a drop-down menu instead of acting directly; every item
				// below is added to it.
				Menu menu = DropDownImageButton.createMenuFor(logoutButton);

				label = cg.createControl(CLabel.class, SWT.CENTER , false);
				GUI.setMSmall(label);
				GUI.setGray(label);
				label.setText(common.T.T("Stäng av"));

				MenuItem close = new MenuItem(menu, SWT.PUSH);
				close.setText(common.T.T("Stäng av"));
				close.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						// Plain shutdown keeps keepLogin true, so the saved login survives.
						close();
					}
				});

				MenuItem logout = new MenuItem(menu, SWT.PUSH);
				logout.setText(common.T.T("Logga ut och stäng av"));
				logout.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						keepLogin = false;
						close();
					}
				});

				MenuItem changepassword = new MenuItem(menu, SWT.PUSH);
				changepassword.setText(common.T.T("Byt lösenord"));
				changepassword.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						// On OK the new password is written to the login file under the current
						// user's email.
						ChangePasswordDialog cpd = new ChangePasswordDialog(null);
						if (cpd.open() == Window.OK) {
							LoginFile.save(Context.getContext().getUser().getEmail(), cpd.getPassword());
						}
					}
				});

				// These three flags decide which extra menu items appear; the separator is added
				// only when at least one of them holds.
				User user = Context.getContext().getUser();
				boolean hasValbeRio = cup.hasResource(user, Cup.Resources.images);
				boolean isTranslator = TranslationGuard.hasPermission();
				boolean isGod = HierarchyGuard.isGod(user);

				if (hasValbeRio || isTranslator || isGod) {
					new MenuItem(menu, SWT.SEPARATOR);
				}

				if (hasValbeRio) {
					MenuItem valberio = new MenuItem(menu, SWT.PUSH);
					valberio.setText(common.T.T("Starta ValbeRio"));
					valberio.addSelectionListener(new SelectionAdapter() {
						@Override public void widgetSelected(SelectionEvent e) {
							// Starts ValbeRio with the ids of the cup and the edition currently
							// selected in the header.
							ValbeRioMain.startFromCupmanager(cup.getId(), edition.getId());
						}
					});
				}

				
				// Language submenu with three check items; each handler saves and loads its
				// locale, ticks only its own item and offers a restart.
				MenuItem item = new MenuItem(menu, SWT.CASCADE);
				item.setText("Change language");
				
				Menu langmenu = new Menu(menu);
				item.setMenu(langmenu);
				
				final MenuItem lang_en = new MenuItem(langmenu, SWT.CHECK);
				final MenuItem lang_sv = new MenuItem(langmenu, SWT.CHECK);
				final MenuItem lang_nb = new MenuItem(langmenu, SWT.CHECK);
				
				lang_en.setText("English");
				// The initial tick follows the language of the current locale; with any other
				// language no item is ticked.
				lang_en.setSelection(TranslationManager.getLocale().getLanguage().equals("en"));
				lang_en.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						Locale locale = new Locale("en","US");
						
						try {
							TranslationManager.saveLocaleChoice(locale);
							TranslationManager.setAndLoadLang(locale);
							
							lang_en.setSelection(true);
							lang_sv.setSelection(false);
							lang_nb.setSelection(false);
							
							int answer = QuestionDialog.openQuestion(common.T.T("Språkbyte"), common.T.T("Nu har vi bytt ditt språk! \n"
									+"Vissa texter kan hänga kvar. För att språkbytet ska slå igenom helt måste Cup Manager startas om. Vill du att vi gör det åt dig nu?"),
									common.T.T("Ja"),
									common.T.T("Nej"));
							// Answer 0 is the first button, "Ja"; the window then closes with exit
							// code 8, which close passes to System.exit. An IOException from
							// saving or loading is only printed and leaves the ticks as they were.
							if (answer == 0) {
								close(8);
							}
							
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				});
				
				lang_sv.setText("Svenska");
				lang_sv.setSelection(TranslationManager.getLocale().getLanguage().equals("sv"));
				lang_sv.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						Locale locale = new Locale("sv","SE");
						
						try {
							TranslationManager.saveLocaleChoice(locale);
							TranslationManager.setAndLoadLang(locale);
							
							lang_en.setSelection(false);
							lang_sv.setSelection(true);
							lang_nb.setSelection(false);

							int answer = QuestionDialog.openQuestion(common.T.T("Språkbyte"), common.T.T(
									"För att språkbytet ska slå igenom helt måste Cup Manager startas om. Vill du att vi gör det åt dig nu?"),
									common.T.T("Ja"),
									common.T.T("Nej"));
							if (answer == 0) {
								close(8);
							}
							
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				});
				
				lang_nb.setText("Norsk");
				lang_nb.setSelection(TranslationManager.getLocale().getLanguage().equals("nb"));
				lang_nb.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						Locale locale = new Locale("nb","NO");
						
						try {
							TranslationManager.saveLocaleChoice(locale);
							TranslationManager.setAndLoadLang(locale);
							
							lang_en.setSelection(false);
							lang_sv.setSelection(false);
							lang_nb.setSelection(true);
							
							
							int answer = QuestionDialog.openQuestion(common.T.T("Språkbyte"), common.T.T(
									"För att språkbytet ska slå igenom helt måste Cup Manager startas om. Vill du att vi gör det åt dig nu?"),
									common.T.T("Ja"),
									common.T.T("Nej"));
							if (answer == 0) {
								close(8);
							}
							
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				});


				// Items below appear only for users that HierarchyGuard treats as god.
				if (isGod) {
					MenuItem devices = new MenuItem(menu, SWT.PUSH);
					devices.setText(common.T.T("[GUD] Hantera enheter..."));
					devices.addSelectionListener(new SelectionAdapter() {

						@Override public void widgetSelected(SelectionEvent e) {
							ManageDevicesDialog dialog = new ManageDevicesDialog();
							// Opened without blocking so refresh() runs straight after the dialog
							// is shown.
							dialog.setBlockOnOpen(false);
							dialog.setSelectionHandler(getSH());
							dialog.open();
							dialog.refresh();
						}
					});

					MenuItem makeCrash = new MenuItem(menu, SWT.PUSH);
					makeCrash.setText(common.T.T("[GUD] Skapa en krasch..."));
					makeCrash.addSelectionListener(new SelectionAdapter() {

						@Override public void widgetSelected(SelectionEvent e) {
							// this throws an exception
							String s = null;
							// Calling length() on a null reference throws a NullPointerException
							// out of this listener.
							s = ""+s.length();
						}
					});

					final MenuItem handover = new MenuItem(menu, SWT.PUSH);
					handover.setText("[GUD] Lämna över turnering...");
					// Enabled only while the latest edition's onboarding state comes before
					// HandedOver in the enum's declaration order.
					handover.setEnabled(cup.getLatestEdition().getOnboardingState().ordinal() < TournamentStateFSM.OnboardingTournamentState.HandedOver.ordinal());
					handover.addSelectionListener(new SelectionAdapter() {

						public void widgetSelected(SelectionEvent event) {
							try {
								// A cup without an organizer must first get one from the chooser;
								// cancelling there returns null and aborts the handover.
								if (cup.getOrganizer() == null) { // skapa en
									MessageDialog.openMessage("Kräver organizer", "Denna cupen har ingen arrangör. Du kommer nu att få Välja eller Skapa en arrangör först!");
									Organizer org = ChooseOrganizerDialog.run(Display.getDefault().getActiveShell());
									if (org == null) {
										return; // väljer vi inte en eller skapar så avbryter vi
									}
									cup.setOrganizer(org);
								}
								WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
								HandOverEditionWizard w = new HandOverEditionWizard(cup.getLatestEdition(), cup, cup.getOrganizer());

								wd.setWizard(w);
								// After a finished wizard the item is disabled for the rest of the
								// session.
								if (wd.open() == Window.OK) {
									handover.setEnabled(false);
								}
							} catch (Exception e) {
								Logga.Crash(e);
								if (!Context.getContext().isDeveloperContext()) {
									CupAdmin admin = CupAdmin.getCurrent();
									Util.sendLogToCupManager(common.T.T("Logg från X (Y) i Z",
											admin.getNameString(), admin.getEmail(), Context.getContext().getCup().getNameString()),
											"Handover-wizarden");
									MessageDialog.openMessage("Fel", "Något gick inte helt rätt. Systemet har skickat en logg till oss. .");
								}
							}
						}
					});
					
					final MenuItem undemo = new MenuItem(menu, SWT.PUSH);
					undemo.setText(common.T.T("[GUD] Gör demo -> riktig"));
					// Enabled when the selected edition or the cup is a demo, but the wizard below
					// acts on the cup's latest edition.
					undemo.setEnabled(edition.isDemo() || cup.isDemo());
					undemo.addSelectionListener(new SelectionAdapter() {

						public void widgetSelected(SelectionEvent event) {
							try {
								if (cup.getOrganizer() == null) { // skapa en
									MessageDialog.openMessage("Kräver organizer", "Denna cupen har ingen arrangör. Du kommer nu att få Välja eller Skapa en arrangör först!");
									Organizer org = ChooseOrganizerDialog.run(Display.getDefault().getActiveShell());
									if (org == null) {
										return; // väljer vi inte en eller skapar så avbryter vi
									}
									cup.setOrganizer(org);
								}
								// The item is disabled only when the wizard reports success.
								if (UnDemoEditionWizard.run(cup.getLatestEdition())) {
									undemo.setEnabled(false);
								}
							} catch (Exception e) {
								Logga.Crash(e);
								if (!Context.getContext().isDeveloperContext()) {
									CupAdmin admin = CupAdmin.getCurrent();
									Util.sendLogToCupManager(common.T.T("Logg från X (Y) i Z",
											admin.getNameString(), admin.getEmail(), Context.getContext().getCup().getNameString()),
											"UnDemo-wizarden");
									MessageDialog.openMessage("Fel", "Något gick inte helt rätt. Systemet har skickat en logg till oss. .");
								}
							}
						}
					});
				}

				// Two separate translator items: one opens the translation dialog, the other the
				// client-text translation tool.
				if (isTranslator) {
					MenuItem translate = new MenuItem(menu, SWT.PUSH);
					translate.setText(common.T.T("Översätt texter [GUD]"));
					translate.addSelectionListener(new SelectionAdapter() {
						@Override public void widgetSelected(SelectionEvent e) {
							new FancyTranslationDialog(Display.getDefault().getActiveShell()).open();
						}
					});
				}
				
				if (isTranslator) {
					MenuItem translate = new MenuItem(menu, SWT.PUSH);
					translate.setText(common.T.T("Översätt klienttexter [GUD]"));
					translate.addSelectionListener(new SelectionAdapter() {
						@Override public void widgetSelected(SelectionEvent e) {
							try {
								TranslationTool.openInClient();
							} catch (Exception e1) {
								Logga.Crash(e1);
							}
						}
					});
				}
				
				MenuItem sendlog = new MenuItem(menu, SWT.PUSH);
				sendlog.setText(common.T.T("Skicka logg till CupManager"));
				sendlog.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						// The text typed by the user is sent as the message of the log.
						InputDialog id = new InputDialog(null, common.T.T("Skicka logg"), common.T.T("För att vi ska kunna hjälpa dig bättre, beskriv vad du upplevde för problem:"), "", null);
						
						if (id.open() == Window.OK) {
							CupAdmin admin = CupAdmin.getCurrent();
							Util.sendLogToCupManager(common.T.T("Logg från X (Y) i Z",
									admin.getNameString(), admin.getEmail(), Context.getContext().getCup().getNameString()),
									id.getValue());
							MessageDialog.openMessage(common.T.T("Logg skickad"), common.T.T("Loggen har skickats till Cup Manager. Vi återkommer till dig i ditt ärende! "));
						}
					}
				});

				return mainGrid;
			}
		}.start();

		// Each part gets its own handler, seeded with the edition and subcup current at this
		// point.
		for (ProgramPart pp : programParts) {
			SelectionHandler sh = getSH();
			pp.setSelectionHandler(sh);
		}

		Logga.Debug("MainWindow", "Ready to select programpart");
		// Restores persisted selections for the tab strip and the subcup combo; restoring the
		// subcup fires the selection listeners above, and restoring the tab goes through
		// StackSelector.
		new SyncRunnable<Object>() {
			@Override public Object run() {
				viewer.refresh();
				ViewerHandler.select("MainWindow.programPart", viewer.realViewer);
				ViewerHandler.select(MainWindow.class.getCanonicalName()+".subcup", subcupViewer);

				// The grandparent is laid out too so the body fills the area left under the
				// header.
				body.getParent().getParent().layout();
				body.layout();
				return null;
			}
		}.start();

		// Final header pass: the grid gets a margin of 12 at the sides and 6 at top and bottom, a
		// white background, and a pink one in a testing developer context.
		new SyncRunnable<Object>() {
			@Override public Object run() {
				spinner.setText(common.T.T("Öppnar upp..."));

				Logga.Debug("GUI", "Klar med grafiskt gränssnitt");
				FormData data;

				data = new FormData();
				data.left = new FormAttachment(0, 12);
				data.top = new FormAttachment(0, 6);
				data.right = new FormAttachment(100, -12);
				data.bottom = new FormAttachment(100, -6);

				rowGrid.setLayoutData(data);
				rowGrid.setBackground(new Color(Display.getCurrent(), new RGB(255, 255, 255)));

				// Mark testing mode
				if (Context.getContext() instanceof DeveloperClientContext) {
					DeveloperClientContext dcc = (DeveloperClientContext)Context.getContext();
					if (dcc.isTesting()) {
						rowGrid.setBackground(GUI.SWTColor(new RGB(255, 150, 150)));
					}
				}
				return null;
			}
		}.start();
		return rowGrid;
	}

	/**
	 * Builds a fresh handler on every call: redirects go to redirectTo, and a settings change
	 * reaches only parts whose content already exists. It starts with the current edition and
	 * subcup.
	 */
	private SelectionHandler getSH() {
		SelectionHandler sh = new SelectionHandler() {

			@Override public void redirectTo(Object target, Entity... entities) {
				MainWindow.this.redirectTo(target, entities);
			}

			@Override public void settingsChanged() {
				for (ProgramPart pp : programParts) {
					if (pp.isContentCreated()) {
						pp.settingsChanged();
					}
				}
			}
		};
		sh.set(edition);
		sh.set(subcup);
		return sh;
	}

	/**
	 * Lays out the body area: a horizontal SashForm with the part stack on the left and, when
	 * manuals are on, a support browser column on the right. Returns the StackLayout composite,
	 * which is also kept in body.
	 */
	protected Control createBodyContents(Composite bodyParent) {

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		bodyParent.setLayout(layout);
		
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);

		sashHolder = new SashForm(bodyParent, SWT.HORIZONTAL);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		sashHolder.setLayoutData(gd);
		sashHolder.setBackground(GUI.SWTColor(new RGB(210, 210, 210)));
		// A zero sash width leaves no visible divider between the two panes.
		sashHolder.SASH_WIDTH = 0;

		Composite parent = new Composite(sashHolder, SWT.NONE);
		
		if (manuals) {
			final ColumnGrid support = new ColumnGrid(sashHolder, 0);
			
			support.removeMargins();
			
			supportBrowser = GUI.createBrowser(support, SWT.NONE, true);
			// The browser is hidden and the column stops redrawing while a new page loads, until
			// the load completes.
			supportBrowser.addLocationListener(new LocationListener() {
				public void changing(LocationEvent event) {
					support.setRedraw(false);
					supportBrowser.setVisible(false);
				}
				public void changed(LocationEvent event) {}
			});
			supportBrowser.addProgressListener(new ProgressListener() {
				
				// After each load, injected script restyles the help page, removes the chat frame
				// and strips target attributes so links open inside this browser; the browser is
				// then shown again and told the current part.
				public void completed(ProgressEvent event) {
					// The tab viewer's selection, cast to a part; it is null before any tab has
					// been chosen.
					ProgramPart pp = (ProgramPart) viewer.getSelection();
					supportBrowser.execute("var node = document.createElement('style');"+
	    					"node.innerHTML ='.mo, #intercom-frame, .paper__article-preview .avatar{display:none} .search {margin:0 !important} .search__input {padding:5px !important;} header {padding: 10px; !important; margin-bottom: 0 !important;} .collection__headline{ display:none } .paper {padding: 15px 10px;} .breadcrumb, .breadcrumb div:first-child{display:none} .container { padding: 0px !important; }   #searchBox{ font-size:13px; margin-left: 10px; margin-right: 50px; width: 80% } .t__h3{ font-size: 15px } .paper__preview{font-size: 13px} footer {display:none} .article, .article p {margin-left: 10px !important; margin-right:50px !important; font-size: 14px !important;}  .t__h1{font-size: 22px} .article h2 {font-size: 18px } .intercom-container img {margin: 0 !important} .intercom-container + p {display:none !important}" +
	    						".intercom-reaction-picker{display:none;} body {overflow-x: hidden} section {padding-top: 0 !important;}" +
	    						"';"+
	    					"document.body.appendChild(node);"+
	    			    	"var element = document.getElementById('intercom-frame');" + 
	    			    	"element.parentNode.removeChild(element);" + 
	    			    	"var links = document.links, i, length; " + 
	    			    	"for (i = 0, length = links.length; i < length; i++) {" + 
	    			    	"links[i].target == '_blank' && links[i].removeAttribute('target');}");
					// Showing the browser and turning redraw back on are handed to an
					// ASyncRunnable instead of done inline.
					new ASyncRunnable() {
						@Override public void run() {
							supportBrowser.setVisible(true);
							support.setRedraw(true);
						}
					};
					if (pp != null) {
						supportBrowser.execute(String.format("setProgramPart('%s')", pp.getClass().getSimpleName()));
					}
				}
				
				public void changed(ProgressEvent event) {}
			});
		}
		
		if (manuals) {
			// The support pane starts at zero width, with all space given to the part stack.
			sashHolder.setWeights(new int[] {100, 0});
		}

		parent.setLayout(new FormLayout());
		
		body = new Composite(parent, SWT.NONE);
		bodyLayout = new StackLayout();
		body.setLayout(bodyLayout);

		FormData data;
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		body.setLayoutData(data);
		
		return body;
	}

	/**
	 * Static switches read when the header and body are built; manuals is computed once, when the
	 * class is initialized, from the language code.
	 */
	static boolean intercom = true;
	static boolean manuals = TranslationManager.getLanguage().getCode().equalsIgnoreCase("sv");

	/**
	 * Places a loading panel and the header in the same 90-pixel top band, a separator under the
	 * header and the body under the separator, then builds the body at once. The header is built
	 * by a background task whose GUI step disposes the loading panel, relayouts and loads the
	 * manuals page; a second task decides whether the terms and GDPR columns show.
	 */
	protected Control createContents(final Composite parent) {

		if (seperator1 != null)
			seperator1.dispose();

		// The loading screen with spinner
		
		ColumnGrid loading = new ColumnGrid(parent, 0);
		CLabel l = loading.createControl(CLabel.class, SWT.CENTER , false);
		l.setText(common.T.T("Cup Manager startas..."));
		GUI.setLarge(l);

		final LoadingSpinner spinner = loading.createControl(LoadingSpinner.class, 130, false);
		spinner.setText(common.T.T("Cup Manager startas..."));

		loading.setBackground(new Color(parent.getDisplay(), new RGB(255, 255, 255)));

		final Composite header   = new Composite(parent, SWT.NONE);
		header.setBackground(new Color(parent.getDisplay(), new RGB(255, 255, 255)));
		final Composite bodyParent = new Composite(parent, SWT.NONE);

		Label label          = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);

		parent.setLayout(new FormLayout());
		FormData data;
		
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.height = 90;
		header.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.height = 90;
		loading.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(label, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		bodyParent.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(header, 0);
		data.right = new FormAttachment(100, 0);
		label.setLayoutData(data);

		parent.layout();
		parent.pack();
		// The size applies when the window is restored; it opens maximized.
		getShell().setSize(1130, 850);
		getShell().setMaximized(true);
		String title = "Cup Manager - " + cup.getName().get("name");
		// Demo status of either the edition or the cup marks the title as a demo version.
		if (edition.isDemo() || cup.isDemo())
			title = common.T.T("Demoversion av X", title);
		getShell().setText(title);

		// Built before the header task starts, because the tab strip's StackSelector needs body
		// and bodyLayout.
		createBodyContents(bodyParent);

		new AsyncTask() {

			@Override protected void updateGUI() {
				Logga.Debug("MainWindow", "After create header contents");
				loading.dispose();
				parent.layout();
				bodyParent.layout();
				header.layout();
				if (supportBrowser != null) {
					supportBrowser.setUrl(MANUALSHOME);
				}
				Logga.Debug("MainWindow", "After create header contents complete");
			}

			@Override protected void runTask() {
				createHeaderContents(header, spinner);
			}
		}.start();

		// Runs in parallel with the header task: runTask works out the flags, and updateGUI uses
		// them on the columns created by the header.
		new AsyncTask() {

			private boolean inviteTosAccepted;
			private boolean stripeTosAccepted;
			private boolean hasOverdueEditions;

			@Override protected void updateGUI() {
				// The terms column is disposed only when both terms count as accepted; otherwise
				// it is made visible.
				if (inviteTosAccepted && stripeTosAccepted) {
					tosColumn.dispose();
				} else {
					tosColumn.setVisible(true);
				}
				// The GDPR column shows only when there are overdue editions; otherwise it is
				// disposed.
				if (hasOverdueEditions) {
					gdprColumn.setVisible(true);
				} else {
					gdprColumn.dispose();
				}
			}

			@Override protected void runTask() {
				Util.OrganizerTosStatus tosStatus = Util.getTosStatus(Context.getContext().getCup().getOrganizer(), 
								Context.getContext().getCup().isDemo() || edition.isDemo());
				// Each terms acceptance counts as given when the status says no acceptance is
				// needed at all.
				inviteTosAccepted = tosStatus.inviteTosAccepted || !tosStatus.needsToAcceptTos;
				stripeTosAccepted = tosStatus.stripeTosAccepted || !tosStatus.needsToAcceptTos;
				// Overdue editions are only checked when the current admin has the regman
				// resource.
				hasOverdueEditions = CupAdmin.getCurrent().hasResource(Cup.Resources.regman) && EditionErasure.hasOverdueEditions(Context.getContext().getCup());
			}
		}.start();

		return parent;
	}

	private ColumnGrid tosColumn;
	private ColumnGrid gdprColumn;

	@Override public boolean close() {
		// A plain close ends the JVM with SWT.NORMAL as exit code.
		return close(SWT.NORMAL);
	}

	public boolean close(int exitCode) {
		// The first part whose dispose() returns false stops the close and returns false; parts
		// before it in the array are already disposed by then.
		for (ProgramPart pp : programParts) {
			if (!pp.dispose()) {
				return false;
			}
		}
		viewer.dispose();
		// The login file is scheduled for deletion on exit only after "log out and shut down"
		// cleared keepLogin.
		if (LoginFile.exists() && !keepLogin) {
			LoginFile.deleteOnExit();
		}
		boolean state = false;

		// close the window even if saving the viewer state fails
		try {
			ViewerHandler.save();
		} finally {
			state = super.close();
		}

		// Ends the JVM with the given code, so in normal flow the return below is never reached.
		System.exit(exitCode);

		return state;
	}

	/**
	 * Derives cup, the program parts for that cup and the subcup from the edition; createContents
	 * depends on these fields.
	 */
	public void setEdition(Edition edition) {
		this.edition = edition;
		cup = edition.getCup();
		programParts = Context.getContext().getProgramParts(cup);
		subcup = EditionImpl.getSubCups.getEntity(edition);
	}

	/**
	 * Selects the first part whose class is exactly target (subclasses do not match), then sets
	 * each entity on its handler after the selection; with no match nothing happens.
	 */
	private void redirectTo(Object target, Entity... entities) {
		for (ProgramPart pp : programParts) {
			if (pp.getClass().equals(target)) {
				viewer.setSelection(pp);
				for (int i=0; i<entities.length; i++) {
					pp.sh.set(entities[i]);
				}
				return;
			}
		}
	}

	@Override public void create() {
		super.create();
	}

	/**
	 * Repaints the tab strip without changing its input or selection.
	 */
	public void refreshTop() {
		viewer.repaint();
	}
}
