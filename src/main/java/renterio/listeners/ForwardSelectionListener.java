/*
 * Makes one viewer follow another: the first element of the source's structured selection becomes
 * this viewer's input and is refreshed, while an empty selection clears the input and passes the
 * viewer to ViewerHandler.select.
 */
package renterio.listeners;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;

import renterio.providers.ViewerHandler;

public class ForwardSelectionListener implements ISelectionChangedListener {
	
	private Viewer viewer;
	
	public ForwardSelectionListener(Viewer viewer) {
		this.viewer = viewer;
	}
	
	public void selectionChanged(SelectionChangedEvent event) {
		Object o = ((IStructuredSelection)event.getSelection()).getFirstElement();
		if(o == null) {
			viewer.setInput(null);
			ViewerHandler.select(viewer);
		}
		else {
			viewer.setInput(o);
			viewer.refresh();
		}
	}
	
}
