/*
 * Builds and runs a toolbar row above a table of posts, with buttons to print, send mass mail,
 * mark posts as read, save all changes, undo all changes and refresh. build must run first,
 * because it creates the buttons that refresh and the resize listener later use. refresh then
 * enables the buttons from the enabled flag and from whether the form wrapper has pending changes.
 * Each action works on the posts the table currently shows, and most actions end by calling the
 * selection handler's refresh so the view reloads.
 */
package renterio.regman.manager;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Util;
import common.log.Logga;
import common.tree.TreeNode;

import db.TransAction;

import java.util.ArrayList;
import java.util.List;

import modules.print.PrintReport;
import modules.print.PrintWrapper;
import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import renterio.AsyncPrintTask;
import renterio.ImageButton;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.main.dialog.SendMessageDialog;
import renterio.regman.manager.dialog.SendConfirmationDialog;
import renterio.regman.manager.dialog.SendConfirmationsDialog;
import renterio.regman.manager.filters.PostWrapperFilter;
import renterio.regman.manager.filters.standard.EmptyRegistrationFilter;
import renterio.regman.manager.filters.standard.RemovedTeamsFilter;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

/**
 * This class handles the toolbar which is used sending mails to the teams,
 * reading messages and marking messages as read.
 */
public class PostToolbarManager extends FancyTableViewer.FancyTableViewerToolbarManager {
	/**
	 * Supplies the currently visible posts that every action and the mark-as-read check work on.
	 */
	private FancyTableViewer<Post> tableViewer;
	private ImageLinkButton printAll;
	private ManagerPart part;
	private ImageLinkButton sendMessages;
	private SelectionHandler sh;
	private ImageButton markAllAsRead;
	private ImageButton saveAll;
	private ImageButton undo;
	private ImageButton refresh;
	/**
	 * When false, refresh disables every button that exists instead of checking the form's state.
	 */
	private boolean enabled = true;
	private MultiFilterPostViewer filterViewer;
	/**
	 * Passed, together with the filters, to standard print wrappers so they can apply the filters
	 * inverted.
	 */
	private boolean invert;

	public PostToolbarManager(FancyTableViewer viewer, MultiFilterPostViewer filterViewer, ManagerPart part,
	                          boolean invert, SelectionHandler sh) {
		this.tableViewer = viewer;
		this.filterViewer = filterViewer;
		this.part = part;
		this.sh = sh;
		this.invert = invert;
	}

	/**
	 * Calls refresh at once, so build must already have created the buttons.
	 */
	public void setEnabled(boolean b) {
		enabled = b;
		refresh();
	}

	@Override
	public void build(RowGrid row) {
		createPrintAllButton(row);
		createSendMessagesButton(row, part);
		row.createControl(Label.class, 0, true, 6);
		createMarkAllAsReadButton(row, part);
		createSaveAllButton(row);
		createUndoAllButton(row);
		row.createControl(Label.class, 0, false, 6);
		createRefreshButton(row);

		// Shrinks the toolbar as the row narrows; the thresholds are checked on every resize so
		// the labels come back when the row widens.
		row.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				RowGrid rg = (RowGrid) e.widget;
				// For example, at a width of 200 the print and mail buttons lose their text, but
				// the save button keeps its default width because 200 is not under 150.
				if (rg.getSize().x < 250) {
					printAll.setText("");
					sendMessages.setText("");
				} else {
					printAll.setText(T.T("Skriv ut"));
					sendMessages.setText(T.T("Skicka mail"));
				}						
				// Below 150 the save button's width hint is set to 0, and at 150 or more it goes
				// back to SWT.DEFAULT.
				if (rg.getSize().x < 150) {
					((GridData) saveAll.getLayoutData()).widthHint = 0; 
				} else {
					((GridData) saveAll.getLayoutData()).widthHint = SWT.DEFAULT;
				}
				// Lays the row out again so the changed texts and width hints take effect.
				rg.layout();
			}

			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
	}


	public void refresh() {
			if (enabled) {
			printAll.setEnabled(true);
			sendMessages.setEnabled(true);
			refresh.setEnabled(true);
			// The save and undo buttons are enabled only while the form wrapper reports unsaved
			// changes; without a form wrapper they keep their current state.
			SWTFormWrapper<? extends Form> form = part.getFormWrapper();
			if (form != null) {
				boolean changes = form.pwm.hasChanges(false);
				if (saveAll != null) {
					saveAll.setEnabled(changes);
				}
				if (undo != null) {
					undo.setEnabled(changes);
				}

				if (markAllAsRead != null) {
					// The visible posts are read on the UI thread before the task starts, and the
					// task then only walks this list.
					final List<Post> posts = tableViewer.getVisibleItems();
					new AsyncTask() {
						private boolean read = false;
						@Override
						protected void runTask() {
							// The loop stops at the first post that is either a pending addition
							// or revised, so read becomes true as soon as one such post is found.
							for (Post post : posts) {
								if (read) {
									break;
								}

								PostWrapper pw = post.wrap();
								read = pw.statusMatches(Revision.Status.PENDING, Revision.Action.ADD) ||
									pw.isRevised(true);

							}							
						}
						@Override
						protected void updateGUI() {
							// The button may have been disposed by the time the background check
							// finishes, so the result is applied only if it still exists.
							if (!markAllAsRead.isDisposed()) {
								markAllAsRead.setEnabled(read);
							}
						}
					}
					.start();					
				}
			}
		} else {
			// Each entry is checked for null and disposal before it is disabled.
			for (Control w : new Control[] { printAll, sendMessages, markAllAsRead, saveAll, undo, refresh}) {
				if (w != null && !w.isDisposed()) {
					w.setEnabled(false);
				}
			}
		}
	}
	
	protected void createPrintAllButton(RowGrid row) {
		printAll = row.createControl(ImageLinkButton.class, 0, false);
		printAll.setImage("images/silk/printer.png");
		printAll.setText(T.T("Skriv ut"));
		printAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent event) {
				// The posts and the filters are captured when the button is clicked, so the print
				// uses exactly what was on screen at that moment.
				final List<Post> posts = tableViewer.getVisibleItems();
				final List<PostWrapperFilter<RootPostWrapper>> filters = filterViewer.getPAPFilters();
				final ProgressDialog pd = new ProgressDialog(new LocalTask(false) {
					@Override
					public void run(ProgressListener pl) {
						final PrintReport pr = createPrintReport();
						CupForm form = part.getForm();
						Class<? extends RootPostWrapper> pwClass = StandardPostWrapper.class;
						if (form instanceof LocalRefereeForm) {
							pwClass = LocalRefereePostWrapper.class;
						}
						// The total number of work units is 0 for a single post and equals the
						// post count otherwise; for example, 5 posts give 5 units.
						pl.begin(T.T("Förbereder utskrifter"), T.T("Genererar data till utskrifter"),
						         posts.size() == 1 ? 0 : posts.size());
						// Turns each post into a print tree through createPrintData, then runs the
						// runnable, which opens the print wizard on the filled report.
						AsyncPrintTask.start(this, pl, posts, pr, new Util.Converter<Post, TreeNode>() {
							@Override
							public TreeNode convert(Post s) {
								return createPrintData(s, filters, invert);
							}
						}, new Runnable() {
							@Override
							public void run() {
								PrintWizard wizard = new PrintWizard(pr);
								// The wizard warns that the print covers only part of the data
								// whenever any filter or a table search is active.
								if (filters.size() > 0 || tableViewer.isSearchActive()) {
									wizard.setIsFilteredWarning(T.T("Please not that the data is filtered!\nIt is only data " +
										"from the teams that you've filtered or searched for that will be used in the print."));
								}
								WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
								dialog.setWizard(wizard);
								dialog.open();
							}
						});
					}
				});
				pd.open();
				pd.run();
			}
		});
	}

	protected void createSendMessagesButton(RowGrid row, final ManagerPart part) {
		sendMessages = row.createControl(ImageLinkButton.class, 0, false);
		sendMessages.setText(T.T("Skicka mail"));
		sendMessages.setToolTipText(T.T("Skicka massmeddelande"));
		sendMessages.setImage("images/silk/emails.png");
		sendMessages.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Do confirmation if the edition isn't the latest one!
				if (!sh.getCup().getLatestEdition().equals(sh.getEdition())) {
					// A positive answer from the question dialog ends the click without sending
					// anything.
					int answer = QuestionDialog.openQuestion(
							T.T("Inte senaste utgåvan!"), 
							T.T("Du  är inte inne i turneringens senaste utgåva!\nÄr du säker på att du vill " +
								"skicka meddelanden till deltagarna under X", sh.getEdition().getName().get("name")), 
								"Ja fortsätt", "Nej avbryt");
					if (answer > 0) {
						return;
					}
				}

				SWTFormWrapper<? extends Form> formWrapper = part.getFormWrapper();
				SendMessageDialog dialog = new SendMessageDialog(null, sh);

				// The receiver list holds every form post not tagged as removed, while
				// checked_recs holds the preselected receivers, taken from the visible rows.
				List<RootPostWrapper> recs = (List<RootPostWrapper>) formWrapper.getFormPosts().without("removed").getWrappedList();				
				List<Post> posts = tableViewer.getVisibleItems();
				List<RootPostWrapper> checked_recs = new ArrayList<RootPostWrapper>();
				// Visible registrations that are empty are preselected only when the
				// empty-registration filter or the removed-teams filter is active.
				boolean includeEmptyRegistrations = 
					filterViewer.containsFilter(EmptyRegistrationFilter.class) | 
					filterViewer.containsFilter(RemovedTeamsFilter.class);
				for (Post post : posts) {
					RootPostWrapper rpw = (RootPostWrapper) post.wrap();
					if (includeEmptyRegistrations || !rpw.isEmpty()) {
						checked_recs.add(rpw);
					}
				}


				dialog.setReceivers(recs, checked_recs);
				dialog.useFilters(part.getMultiFilterViewer().getSelectedFilters());
				dialog.setFormWrapper(formWrapper);
				dialog.setFilters(formWrapper.getFilters());
				dialog.disableFiltering();
				dialog.setTags(formWrapper.sh.getEdition().getCup());
				dialog.setSituation(formWrapper.getMessageSituation());
				// Only an answer of 0 from the dialog runs its send task, and a failed run is
				// passed to Logga.Crash.
				if (dialog.open() == 0) {
					ProgressDialog pd = new ProgressDialog(dialog.getTask());
					pd.open();
					boolean result = pd.run();
					if (!result) {
						Logga.Crash(pd.getTask().getException());
					}
				}
			}
		});
	}

	protected void createMarkAllAsReadButton(RowGrid row, final ManagerPart part) {
		markAllAsRead = row.createControl(ImageButton.class, 0, false);
		markAllAsRead.setToolTipText(T.T("Markera allt som läst"));
		markAllAsRead.setImage("images/silk/eyes.png");
		// Wraps fire in a TransAction bound to the selection handler, and the action it returns is
		// what gets registered as the listener.
		markAllAsRead.addSelectionListener(new TransAction(sh) {
			public boolean fire() {
				final List<PostWrapper> posts = new ArrayList<PostWrapper>();
				List<PostWrapper> news = new ArrayList<PostWrapper>();
				for (Post post : tableViewer.getVisibleItems()) {
					PostWrapper pw = post.wrap();
					// Posts that are pending or revised are collected for approval, and those
					// whose action is an addition are also kept in news for confirmation mails.
					if (pw.statusMatches(Revision.Status.PENDING) || pw.isRevised(true)) {
						posts.add(post.getForm().wrap(post));
						if (pw.actionMatches(Revision.Action.ADD)) {
							news.add(pw);
						}
					}
				}

				final SWTFormWrapper<? extends Form> formWrapper = part.getFormWrapper();
				final CupForm form = formWrapper.getForm();
				boolean result = true;

				// When there are new registrations and the form's shouldSendConfirmation is not
				// true, one addition opens the single-confirmation dialog and several open the
				// bulk dialog.
				if (news.size() > 0 && !form.shouldSendConfirmation().isTrue()) {
					if (news.size() == 1) {
						result = sendConfirmation(Util.first(news));
					} else {
						result = sendConfirmations(news);
					}
				}

				// If the confirmation is cancelled or fails, no post is marked as read.
				if (!result) {
					return false;
				}
				
				// Each collected post is set to APPROVED and handed to the form wrapper's
				// handleMarkAsRead, and each post counts as one unit of progress.
				final ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						pl.begin(T.T("Markera som läst"), T.T("Markerar anmälningar som lästa"), posts.size());
						for (PostWrapper p : posts) {
							p.setStatus(Revision.Status.APPROVED);
							formWrapper.handleMarkAsRead(p);
							pl.work(1);
						}
						pl.end("");
					}						
				});
				dialog.open();
				// The dialog runs in the background, and when it finishes it closes itself and
				// refreshes the selection handler so the table shows the new statuses.
				dialog.runAsync(new ProgressDialog.ProgressDialogListener() {
					@Override
					public void taskFinished(LocalTask task) {
						dialog.close();
						sh.refresh();							
					}
				});
				return true;
			}
		}.getSelectionAction());
	}

	protected void createRefreshButton(RowGrid row) {
		refresh = row.createControl(ImageButton.class, 0, false);
		refresh.setToolTipText(T.T("Uppdatera"));
		refresh.setImage("images/silk/refresh.png");
		refresh.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				sh.refresh();				
			}
		});		
	}
	
	protected void createSaveAllButton(RowGrid row) {
		saveAll = row.createControl(ImageButton.class, 0, false);
		saveAll.setToolTipText(T.T("Spara alla ändringar"));
		saveAll.setImage("images/silk/disks.png");
		saveAll.addSelectionListener(new TransAction(sh) {
			protected boolean fire() {
				// Saves every pending change through the form's post wrapper manager, reporting to
				// the progress dialog, and then reselects the table rows and refreshes the view.
				final ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						part.getFormWrapper().pwm.saveAll(pl);
					}
				});
				dialog.open();
				dialog.run();
				tableViewer.reselect();
				sh.refresh();
				return true;				
			}
		}.getSelectionAction());
	}
	
	protected void createUndoAllButton(RowGrid row) {
		undo = row.createControl(ImageButton.class, 0, false);
		undo.setToolTipText(T.T("Ångra alla ändringar"));
		undo.setImage("images/silk/arrows_undo.png");
		undo.addSelectionListener(new TransAction(sh) {
			protected boolean fire() {
				// Discards every pending change in the form's post wrapper manager, then refreshes
				// so the table shows the restored data.
				part.getFormWrapper().pwm.undoAll();
				sh.refresh();
				return true;				
			}
		}.getSelectionAction());
	}
	
	/**
	 * Only standard print wrappers receive the filters; the filter list is converted to the club
	 * post wrapper type they expect, and other print wrappers print without filters.
	 */
	private TreeNode createPrintData(Post p, List<PostWrapperFilter<RootPostWrapper>> filters, boolean invert) {
		RootPostWrapper pw = (RootPostWrapper) p.wrap();
		PrintWrapper<? extends RootPostWrapper> printWrapper = pw.getPrintWrapper();
		if (printWrapper instanceof StandardPostPrintWrapper) {
			StandardPostPrintWrapper standardPrintWrapper = (StandardPostPrintWrapper)printWrapper;
			List<PostWrapperFilter<RegClubPostWrapper>> convertedFilters = Util.convertList(filters);
			standardPrintWrapper.setFilters(convertedFilters, invert);
		}
		return printWrapper.getPrintData();
	}

	/**
	 * Builds the report from the form of the part's current form wrapper, so a form wrapper must
	 * exist when printing.
	 */
	public final PrintReport createPrintReport() {
		return PrintReport.createFormReport(part.getFormWrapper().getForm());
	}
	
	/**
	 * When the dialog is confirmed, its task runs at once on the calling thread with a plain
	 * ProgressAdapter and no progress dialog; the result is true only if the dialog was confirmed.
	 */
	protected boolean sendConfirmation(PostWrapper pw) {
		SendConfirmationDialog dialog = new SendConfirmationDialog(part.getFormWrapper(), pw);
		if (dialog.open() == 0) {
			dialog.getTask().run(new ProgressAdapter());
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the progress dialog's run result, so a failed send counts as false just like a
	 * cancelled dialog.
	 */
	protected boolean sendConfirmations(List<PostWrapper> posts) {
		SendConfirmationsDialog dialog = new SendConfirmationsDialog(part.getFormWrapper(), posts);
		if (dialog.open() == 0) {
			ProgressDialog pd = new ProgressDialog(dialog.getTask());
			pd.open();
			return pd.run();
		}
		return false;
	}
}
