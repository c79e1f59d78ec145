/*
 * Tests single objects of type T and also supplies a JFace ViewerFilter.
 */
package renterio.filter;

import java.io.Serializable;

import org.eclipse.jface.viewers.ViewerFilter;

public interface MultiFilter<T> extends Serializable {

	boolean accept(T obj);

	ViewerFilter getViewerFilter();

}
