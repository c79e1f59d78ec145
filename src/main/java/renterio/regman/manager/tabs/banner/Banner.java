/*
 * Builds an information row for a post and keeps one change listener for each row grid it has
 * filled. setPost must run before createBanner, because subclasses read post, pwm and viewer while
 * building. createBanner records the grid, has its listener dropped when that grid is disposed,
 * and then lets the subclass build. postWasModified then notifies every listener still registered.
 */
package renterio.regman.manager.tabs.banner;

import java.util.HashMap;
import java.util.Map;

import modules.regman.wrap.PostWrapper;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import renterio.RowGrid;
import renterio.providers.content.posts.PostValueManager;
import renterio.regman.manager.viewers.TabbedPostViewer;

public abstract class Banner {
	public interface BannerListener {
		void handlePostChange();
	}
	protected PostWrapper post;
	protected PostValueManager pwm;

	private Map<RowGrid, BannerListener> listeners = new HashMap<RowGrid, BannerListener>();
	private RowGrid currentGrid;

	protected TabbedPostViewer<?> viewer;

	public void setPost(TabbedPostViewer<?> viewer, PostWrapper post) {
		this.post = post;
		this.pwm = viewer.formWrapper.pwm;
		this.viewer = viewer;
	}

	public void postWasModified() {
		for (BannerListener listener : listeners.values()) {
			listener.handlePostChange();
		}
	}

	/**
	 * This method must not be overridden
	 * 
	 * @param rg
	 */
	public final void createBanner(RowGrid rg) {
		// setListener keys on this field, so it must be set before doCreateBanner runs.
		currentGrid = rg;
		rg.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				listeners.remove(rg);
			}
		});
		doCreateBanner(rg);
	}

	protected void setListener(BannerListener listener) {
		listeners.put(currentGrid, listener);
	}

	/**
	 * The implementor should call setListener(BannerListener) with a listener
	 * that should respond if the post is changed
	 * 
	 * @param rg
	 */
	protected abstract void doCreateBanner(RowGrid rg);
}
