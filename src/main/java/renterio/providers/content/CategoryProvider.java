/*
 * Lists a tournament's lot categories for a viewer and, whenever a non-null input is set, replaces
 * the viewer's context menu with one built by a ViewerMenuManager.
 */
package renterio.providers.content;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import renterio.SelectionHandler;

public class CategoryProvider implements IStructuredContentProvider {
	private ViewerMenuManager menu;
	public CategoryProvider() {
		menu = new ViewerMenuManager(new SelectionHandler());
	}
	public CategoryProvider(SelectionHandler sh) {
		menu = new ViewerMenuManager(sh);
	}
	@Override
	public Object[] getElements(Object input) {
		if (input == null) {
			return new Object[0];
		} else {
			// The input must be an Object array with the SubCup at index 0 and the Edition at
			// index 1; the tournament is looked up from that pair.
			Object os[] = (Object[]) input;
			return TournamentImpl.get((Edition) os[1], (SubCup)os[0]).getLotCategories().toArray();
		}		
	}
	@Override
	public void dispose() {}

	@Override
	public void inputChanged(Viewer viewer, Object arg1, Object newInput) {
		// The old menu is disposed before the new one is set; an IllegalArgumentException from
		// building or setting the menu is dropped.
		if (newInput != null) {
			if (viewer.getControl().getMenu() != null) {
				viewer.getControl().getMenu().dispose();
			}
			try {
				viewer.getControl().setMenu(menu.createContextMenu(viewer));
			} catch (IllegalArgumentException ex) {}
		}
	}
}
