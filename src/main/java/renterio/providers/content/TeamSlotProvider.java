package renterio.providers.content;

import java.util.Collection;

import modules.cup.iface.Conference;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import renterio.SelectionHandler;

/**
 * The team slots of a conference or league input, or the slots of a Collection input. The viewer
 * gets the entity context menu of the selection handler.
 */
public class TeamSlotProvider implements IStructuredContentProvider {
	private ViewerMenuManager menu;

	public TeamSlotProvider(SelectionHandler sh) {
		this.menu = new ViewerMenuManager(sh);
	}

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof Conference)
			return ((Conference) input).getSlots().toArray();
		if (input instanceof Collection)
			return ((Collection<?>) input).toArray();
		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput != null) {
			viewer.getControl().setMenu(menu.createContextMenu(viewer));
		}
	}
}
