/*
 * Base for filters over post wrappers that supplies a JFace viewer filter delegating each element
 * to this filter's accept.
 */
package renterio.regman.manager.filters;

import modules.regman.wrap.RootPostWrapper;

import org.eclipse.jface.viewers.ViewerFilter;

import renterio.filter.MultiFilter;

public abstract class PostWrapperFilter<PW extends RootPostWrapper> implements MultiFilter<PW>  {
	@Override
	public ViewerFilter getViewerFilter() {
		return new PostWrapperViewerFilter<PW>(this);
	}
}
