package renterio.regman.manager.tabs;

import com.google.common.base.Supplier;

import java.util.List;

import modules.regman.wrap.PostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import renterio.ColumnGrid;
import renterio.LoadingSpinner;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.async.AsyncTask;
import renterio.regman.manager.tabs.banner.Banner;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

/**
 * Tab that shows a loading spinner while doRefresh runs in the background, then swaps to the
 * controls. As a Supplier, get() returns the current post, which is null until setPost is given
 * one.
 */
public abstract class PostViewerTab implements Supplier<PostWrapper> {

	protected PostWrapper post;
	protected TabItem tab;
	protected Composite body;// does only contain the spinner and the controls
	                         // body (below)
	private Composite spinner;
	private Composite controls; // found in the scroll composite (the composite
	                            // that
	                            // is set in createControl)
	protected ScrolledComposite scroll;
	private StackLayout layout;

	private class RefreshTask extends AsyncTask {
		public RefreshTask() {
			super(-10);
		}

		@Override
		protected void runTask() {
			doRefresh();
		}

		@Override
		protected void updateGUI() {
			hideSpinner();
			controlsBody.layout();
			scroll.layout();
		}
	}

	/**
	 * One task instance is reused for every refresh() call.
	 */
	private RefreshTask refresh = new RefreshTask();
	private boolean vScroll;

	private ColumnGrid topRow; // here the top rows are held (you can have more
	                           // than one)
	private ColumnGrid controlsBody; // the top row together with the scroll
	                                 // composite
	private TabbedPostViewer<?> viewer;

	private List<Banner> banners = null;

	/**
	 * Only the TabItem is created here. body, layout and the controls exist only after init(), and
	 * vScroll defaults to true.
	 */
	public PostViewerTab(TabbedPostViewer<?> viewer, int style) {
		this.tab = new TabItem(viewer.getFolder(), style);
		viewer.register(this, tab);
		this.viewer = viewer;
		this.vScroll = true;
	}

	public PostViewerTab(TabbedPostViewer<?> viewer, int style, boolean vScroll) {
		this(viewer, style);
		this.vScroll = vScroll;
	}

	/**
	 * Must run before refresh() or before setPost with a non-null post, because showSpinner uses
	 * the body and layout created here.
	 */
	public void init() {
		body = new Composite(tab.getParent(), SWT.NONE);
		layout = new StackLayout();
		GUI.removeMargings(layout);
		body.setLayout(layout);

		spinner = new Composite(body, SWT.NONE);
		spinner.setLayout(new GridLayout(1, false));
		LoadingSpinner ls = new LoadingSpinner(spinner, 2);
		GridData data = new GridData(GridData.FILL_BOTH);
		ls.setLayoutData(data);

		controlsBody = new ColumnGrid(body, SWT.NONE);// all widgets (the
		                                              // banner row and
		                                              // the scroll)
		controlsBody.removeMargins();
		controlsBody.removeSpacing();

		topRow = controlsBody.createControl(ColumnGrid.class, SWT.NONE, false);
		topRow.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
		topRow.removeMargins();
		topRow.setPack(false);
		((GridData) topRow.getLayoutData()).heightHint = 0;

		scroll = controlsBody.createControl(ScrolledComposite.class,
				vScroll ? SWT.V_SCROLL : SWT.NONE, true);
		// The subclass builds its controls with the scroll as parent, and the result becomes the
		// scroll content.
		controls = (Composite) createControl(scroll);
		scroll.setContent(controls);

		tab.setControl(body);

		// Banners given before init were only stored, so their widgets are built now.
		if (banners != null) {
			setBanners(banners); // the banners need controlsBody created in
			                     // order to create
		}
		// start with the spinner
		layout.topControl = spinner;
	}

	public void showSpinner() {
		layout.topControl = spinner;
		body.layout();
		spinner.redraw(); // only animation if it is redrawn
	}

	public void hideSpinner() {
		layout.topControl = controlsBody;
		body.layout();
	}

	public void registerButton(Control control) {
		viewer.formWrapper.pwm.registerButton(control);
	}

	public boolean isPostRemoved() {
		return viewer.formWrapper.pwm.isPostRemoved();
	}

	public void setText(String text) {
		tab.setText(text);
	}

	/**
	 * A null post is stored without refreshing. A non-null post starts a refresh at once.
	 */
	public void setPost(PostWrapper post) {
		this.post = post;
		if (post != null) {
			refresh();
		}
	}

	@Override
	public PostWrapper get() {
		return post;
	}

	/**
	 * This is what calling functions should call. It shows the spinner and
	 * runs doRefresh in a background task.
	 */
	public void refresh() {
		if (post != null) {
			showSpinner();
			refresh.start();
		}
	}

	/**
	 * Runs in a background task, i e it will not freeze the GUI
	 */
	abstract protected void doRefresh();

	abstract protected Control createControl(Composite parent);

	public TabFolder getParent() {
		return tab.getParent();
	}

	/**
	 * The list is always stored, but widgets are built only while body exists and is not disposed.
	 * Once init has run, banners must not be null, since isEmpty is called on it.
	 */
	public void setBanners(List<Banner> banners) {
		this.banners = banners;
		if (body != null && !body.isDisposed()) {
			// Redraw stays off while the row is rebuilt and must be turned back on at the end.
			body.setRedraw(false);
			// Old banner rows are removed, so each call replaces the banners rather than adding to
			// them.
			topRow.clear();
			if (banners.isEmpty()) {
				((GridData) topRow.getLayoutData()).heightHint = 0;
			} else {
				((GridData) topRow.getLayoutData()).heightHint = SWT.DEFAULT;
				for (Banner banner : banners) {
					RowGrid rg = topRow.createControl(RowGrid.class, SWT.NONE,
							false);
					rg.setPack(false);
					banner.createBanner(rg);
					// Packing happens after createBanner, so the row is sized to the banner's
					// content.
					rg.pack();
				}
			}
			topRow.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
			controlsBody.layout();
			body.layout();
			topRow.layout();
			body.setRedraw(true);
		}
	}

	public void setImage(Image i) {
		tab.setImage(i);
	}
}
