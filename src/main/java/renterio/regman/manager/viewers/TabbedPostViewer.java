/*
 * setInput leads to init, which rebuilds the post buttons and lets the subclass add tabs that
 * register back through register. A new selection reaches selectionChanged, which clears the
 * banners, hands the post to every tab and recomputes button states in postWasModified. Save,
 * undo, mark-as-read and edit each run as a TransAction on the form wrapper's selection handler.
 * Every change seen by that handler calls postWasModified again.
 */
package renterio.regman.manager.viewers;

import common.LocalTask;
import common.ProgressListener;
import common.session.Session;
import common.session.SessionManager;

import db.TransAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.regman.iface.CupForm;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;
import modules.web.core.util.generator.EditPostPath;
import modules.web.core.util.generator.RegFormPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.core.util.generator.UrlGeneratorPath;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.dialog.BrowserDialog;
import renterio.dialog.ProgressDialog;
import renterio.providers.label.SimpleViewer;
import renterio.regman.manager.SWTFormWrapper;
import renterio.regman.manager.dialog.SendConfirmationDialog;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.tabs.banner.Banner;
import renterio.util.GUI;

/**
 * A post viewer that shows the selected post in a folder of tabs, under a row of post buttons
 * (save, undo, mark as read, edit by default). Subclasses add their tabs in createTabs; each
 * PostViewerTab registers itself here and gets the selected post and the banners.
 */
public abstract class TabbedPostViewer<T extends CupForm<?>> extends PostViewer<T> {

	/**
	 * Saves the changes of the viewer's current post.
	 */
	public static class Save extends TransAction {
		/**
		 * The viewer whose form wrapper holds the pending changes to save.
		 */
		private TabbedPostViewer<?> viewer;

		public Save(TabbedPostViewer<?> viewer) {
			// Reads formWrapper, so the viewer must already have its input. createSaveButton runs
			// from init, after setInput.
			super(viewer.formWrapper.sh);
			this.viewer = viewer;
		}

		@Override
		protected boolean fire() {
			ProgressDialog dialog = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					viewer.formWrapper.pwm.save(pl);
				}
			});
			dialog.open();
			dialog.run();
			// The order matters. Button states are updated first, then the post is reloaded, then
			// other viewers on the selection handler are refreshed.
			viewer.postWasModified();
			viewer.refresh();
			viewer.formWrapper.sh.refresh();
			return true;
		}
	}

	/**
	 * Opens the post in a viewer of its form in a window of its own.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <F extends CupForm<?>> TabbedPostViewer<F> show(PostWrapper pw, SelectionHandler sh) {
		// A child of the active shell. SHELL_TRIM gives a title bar and a resizable, closable
		// frame.
		Shell shell = new Shell(Display.getDefault().getActiveShell(), SWT.SHELL_TRIM);
		shell.setText(pw.getName().format("<'name'>"));
		shell.setImage(GUI.loadImage("cupman.ico", false));
		shell.setLayout(new FillLayout());
		SWTFormWrapper wrapper = new SWTFormWrapper((CupForm) pw.getForm(), sh);
		// The form wrapper chooses the concrete viewer class for its form.
		TabbedPostViewer<F> viewer = wrapper.createPostViewer(shell);
		// The input comes first so init has built the tabs before setSelection hands them the
		// post.
		viewer.setInput(wrapper);
		viewer.setSelection(new StructuredSelection(pw.getPost()));
		// 950 by 700 pixels.
		shell.setSize(950, 700);
		shell.open();
		return viewer;
	}

	protected Browser browser;
	private TabFolder folder;
	private RowGrid buttonRow;
	/**
	 * Insertion order is kept, so setTab finds the first registered tab of a class. TabItem keys
	 * let init dispose the old items.
	 */
	private Map<TabItem, PostViewerTab> tabs = new LinkedHashMap<TabItem, PostViewerTab>();
	private List<Banner> banners = new ArrayList<Banner>();
	/**
	 * A subclass that overrides createPostButtons may leave any of these null. postWasModified
	 * checks each one for null.
	 */
	private Button saveButton;
	private Button undoButton;
	private Button markAsReadButton;
	private Button editButton;

	public TabbedPostViewer(Composite parent, int style) {
		super(parent, style);
	}

	protected abstract void createTabs(TabFolder folder);

	@Override
	protected Control createPostControl(Composite parent) {
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.removeMargins();
		buttonRow = grid.createControl(RowGrid.class, SWT.NONE, false);
		buttonRow.removeMargins();
		folder = grid.createControl(TabFolder.class, SWT.NONE, true);
		return grid;
	}

	@Override
	protected Control createBrowserControl(Composite parent) {
		browser = GUI.createBrowser(parent, SWT.NONE);
		return browser;
	}

	/**
	 * Builds the post buttons and the tabs for the form that setInput gave.
	 */
	@Override
	protected void init() {
		// init runs again for every new input. Old tab items are disposed and the map is cleared
		// before createTabs registers new ones, so tabs do not pile up.
		for (TabItem item : tabs.keySet()) {
			item.dispose();
		}
		tabs.clear();
		buttonRow.clear();
		createPostButtons(buttonRow);
		createTabs(folder);
		// A change anywhere in the form refreshes its selection handler; the buttons follow it.
		formWrapper.sh.addAnonymousViewer(new SimpleViewer(buttonRow) {
			@Override
			public void refresh() {
				postWasModified();
			}
		});
		// Run once now so the buttons match the current post before any change arrives.
		postWasModified();
		// Both flags ask for a layout of every descendant, because the buttons and tabs were just
		// replaced.
		body.layout(true, true);
	}

	/**
	 * The buttons appear in the row in this order. Subclasses can override this to leave some out
	 * or add more.
	 */
	protected void createPostButtons(RowGrid row) {
		createSaveButton(row);
		createUndoButton(row);
		createMarkAsReadButton(row);
		createEditButton(row);
	}

	protected void createSaveButton(RowGrid row) {
		saveButton = row.createControl(Button.class, SWT.NONE, false);
		saveButton.setText(common.T.T("Spara"));
		saveButton.setImage(GUI.loadImage("images/silk/disk.png", false));
		saveButton.addSelectionListener(new Save(this).getSelectionAction());
	}

	protected void createUndoButton(RowGrid row) {
		undoButton = row.createControl(Button.class, SWT.NONE, false);
		undoButton.setText(common.T.T("Ångra"));
		undoButton.setImage(GUI.loadImage("images/silk/arrow_undo.png", false));
		undoButton.addSelectionListener(new TransAction(formWrapper.sh) {
			@Override
			protected boolean fire() {
				// Only the button states are recomputed after undo. The post is not reloaded.
				formWrapper.pwm.undo();
				postWasModified();
				return true;
			}
		}.getSelectionAction());
	}

	protected void createMarkAsReadButton(RowGrid row) {
		markAsReadButton = row.createControl(Button.class, SWT.NONE, false);
		markAsReadButton.setText(common.T.T("Markera som läst"));
		markAsReadButton.setImage(GUI.loadImage("images/silk/eye.png", false));
		markAsReadButton.addSelectionListener(new TransAction(formWrapper.sh) {
			@Override
			protected boolean fire() {
				// A final copy, so the progress task works on the post that was selected when the
				// button was pressed.
				final PostWrapper pw = post;
				// A new post gets its confirmation first, as when all posts are marked as read.
				if (pw.actionMatches(Revision.Action.ADD) && !formWrapper.getForm().shouldSendConfirmation().isTrue()) {
					SendConfirmationDialog dialog = new SendConfirmationDialog(formWrapper, pw);
					// Anything but OK cancels the whole mark. The post stays unread.
					if (dialog.open() != 0) {
						return false;
					}
					// The confirmation task runs with a plain ProgressAdapter, outside any
					// progress dialog.
					dialog.getTask().run(new common.ProgressAdapter());
				}
				ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						// The status is set before handleMarkAsRead gets the post.
						pw.setStatus(Revision.Status.APPROVED);
						formWrapper.handleMarkAsRead(pw);
					}
				});
				dialog.open();
				dialog.run();
				// Reloads the post, so the tabs and buttons show the new status.
				refresh();
				return true;
			}
		}.getSelectionAction());
	}

	/**
	 * Opens the post's registration on the web, logged in as the post through a new session.
	 */
	protected void createEditButton(RowGrid row) {
		editButton = row.createControl(Button.class, SWT.NONE, false);
		editButton.setText(common.T.T("Redigera på webben"));
		editButton.setImage(GUI.loadImage("images/silk/pencil.png", false));
		editButton.addSelectionListener(new TransAction(formWrapper.sh) {
			@Override
			protected boolean fire() {
				Session session = createSession();
				// Binds the session to this post's ID, so the web page opens that post for
				// editing.
				SessionManager.me().setPostId(session, post.getPost().getId());
				openRegistration(session, new EditPostPath(post), post.getName().format("<'name'>"));
				return false;
			}
		}.getSelectionAction());
	}

	/**
	 * A new registration is made on the web registration form, through a new session.
	 */
	@Override
	public void createNewPost() {
		openRegistration(createSession(), new RegFormPath(formWrapper.getForm()), common.T.T("Lägg till anmälan"));
	}

	private void openRegistration(Session session, UrlGeneratorPath path, String title) {
		UrlGenerator urlGen = new UrlGenerator();
		// The cup, edition and sub-cup IDs come from the selection handler. The session travels as
		// the setSessionId parameter.
		urlGen.getIdsGenerator().cup(formWrapper.sh.getCup().getId()).edition(formWrapper.sh.getEdition().getId()).subCup(formWrapper.sh.getSubCup().getId());
		urlGen.setPath(path);
		urlGen.addParam("setSessionId", session.getId());
		urlGen.setScheme("http");
		String url = urlGen.getUrl();
		new BrowserDialog(getControl().getShell(), url, title, common.T.T("Anmälan som laget ser den")).open();
		// After the browser dialog, the post is reloaded from the database.
		refresh();
	}

	@Override
	protected void selectionChanged(PostWrapper post) {
		// Each new selection starts with no banners. Banners come later through setBanners.
		setBanners(post, new ArrayList<Banner>());
		for (PostViewerTab tab : tabs.values()) {
			tab.setPost(post);
		}
		postWasModified();
	}

	/**
	 * Reloads the current post and shows it again in every tab.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if (post != null) {
			// If reload gives null, the selection is cleared instead of showing the old object.
			Post p = EntityFactory.reload(post.getPost());
			setSelection(p == null ? new StructuredSelection() : new StructuredSelection(p));
		}
	}

	/**
	 * Each banner is given this viewer and the post before the tabs receive the list.
	 */
	public void setBanners(PostWrapper post, List<Banner> banners) {
		this.banners = banners;
		for (Banner banner : banners) {
			banner.setPost(this, post);
		}
		for (PostViewerTab tab : tabs.values()) {
			tab.setBanners(banners);
		}
	}

	@Override
	public void postWasModified() {
		super.postWasModified();
		// Once the row is disposed, the buttons are too, and setEnabled on them would throw. So
		// this stops early.
		if (buttonRow.isDisposed()) {
			return;
		}
		// Example: a pending post with no unsaved edits turns save and undo off, mark-as-read on
		// and edit on.
		boolean changed = post != null && formWrapper.pwm.isChanged(post);
		boolean unread = post != null && (post.statusMatches(Revision.Status.PENDING) || post.isRevised(true));
		for (Control c : new Control[] { saveButton, undoButton }) {
			if (c != null) {
				c.setEnabled(changed);
			}
		}
		if (markAsReadButton != null) {
			markAsReadButton.setEnabled(unread);
		}
		if (editButton != null) {
			editButton.setEnabled(post != null);
		}
		// Banners update after the buttons, whichever list setBanners last set.
		for (Banner banner : banners) {
			banner.postWasModified();
		}
	}

	public TabFolder getFolder() {
		return folder;
	}

	/**
	 * Called by each tab as it is created during createTabs.
	 */
	public void register(PostViewerTab tab, TabItem item) {
		tabs.put(item, tab);
	}

	/**
	 * Selects the first tab of the given class.
	 */
	public void setTab(Class<? extends PostViewerTab> tabClass) {
		// If no registered tab matches, the folder's selection is left unchanged.
		for (Map.Entry<TabItem, PostViewerTab> entry : tabs.entrySet()) {
			if (tabClass.isInstance(entry.getValue())) {
				folder.setSelection(entry.getKey());
				return;
			}
		}
	}
}
