/*
 * Adapts a PostWrapperFilter to a JFace ViewerFilter. select wraps raw Post elements through
 * wrap(), casts any other element directly to the wrapper type, and returns the filter's verdict.
 */
package renterio.regman.manager.filters;

import modules.regman.iface.Post;
import modules.regman.wrap.RootPostWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class PostWrapperViewerFilter<PW extends RootPostWrapper> extends ViewerFilter {
	private PostWrapperFilter<PW> filter;

	public PostWrapperViewerFilter(PostWrapperFilter<PW> filter) {
		this.filter = filter;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		PW pw = null;
		if (element instanceof Post) {
			Post post = (Post) element;
			pw = (PW) post.wrap();
		}
		else
			pw = (PW)element;
		return filter.accept(pw);
	}
}
