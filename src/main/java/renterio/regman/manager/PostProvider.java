/*
 * Supplies the posts of every form in an SWTFormWrapper to a JFace viewer and attaches a context
 * menu built from the SelectionHandler. getElements runs query_getPosts once per form and
 * concatenates the results, and inputChanged swaps the control's menu on each non-null input.
 */
package renterio.regman.manager;

import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.impl.PostImpl;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import renterio.SelectionHandler;
import renterio.providers.content.ViewerMenuManager;

public class PostProvider implements IStructuredContentProvider {
	
	/**
	 * The form is substituted for %d. DISTINCT collapses the rows repeated when a post has several
	 * approved or pending revisions, and posts without such a revision are excluded.
	 */
	@Cached({Taints.post_formId})
	@CachedId(0)
	public final static Query query_getPosts = new Query(PostProvider.class, 1,
													"SELECT DISTINCT p.* FROM regman.entityView_posts AS p, \n" +
													"\t\t\t\tregman.postRevisions AS pr,\n" +
													"\t\t\t\tregman.revisions AS r\n" +
													"\tWHERE pr.postId = p.id AND\n" +
													"\t\tpr.id = r.id AND\n" +
													"\t\t(r.status = 'APPROVED' OR r.status = 'PENDING') AND\n" +
													"\t\tp.formId = %d\n"); 
	
	/**
	 * Created once in the constructor and reused to build a fresh context menu on every input
	 * change.
	 */
	private ViewerMenuManager menu;
	
	public PostProvider(SelectionHandler sh) {
		menu = new ViewerMenuManager(sh);
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves the current menu in place. Otherwise the old menu is disposed first
		// so only one stays attached.
		if (newInput != null) {
			if (viewer.getControl().getMenu() != null)
				viewer.getControl().getMenu().dispose();
			// If setMenu throws IllegalArgumentException, it is ignored, and the control is left
			// with no menu because the old one was already disposed.
			try {
				viewer.getControl().setMenu(menu.createContextMenu(viewer));
			} catch(IllegalArgumentException e) {
			}
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be an SWTFormWrapper; any other input throws ClassCastException. Posts
		// appear grouped in getForms() order.
		SWTFormWrapper<? extends CupForm> fw = (SWTFormWrapper<? extends CupForm>) inputElement;
		List<Post> posts = new ArrayList<Post>();
		for (Form f : fw.getForms())
			posts.addAll(query_getPosts.getEntities(PostImpl.class, f));
		return posts.toArray();
	}
}
