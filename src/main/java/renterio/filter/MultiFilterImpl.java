package renterio.filter;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A MultiFilter whose viewer filter keeps the elements that accept takes.
 */
public abstract class MultiFilterImpl<T> implements MultiFilter<T> {
	private static final long serialVersionUID = 1L;

	@Override
	public ViewerFilter getViewerFilter() {
		return new ViewerFilter() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return accept((T) element);
			}
		};
	}
}
