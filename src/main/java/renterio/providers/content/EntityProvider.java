/*
 * Supplies entities of one class from a Query, either unfiltered or filtered by values taken from
 * the viewer input through InputManager. On each non-null input change it disposes the viewer's
 * old context menu and attaches a new one.
 */
package renterio.providers.content;

import db.Query;

import modules.common.iface.Entity;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import renterio.SelectionHandler;

public class EntityProvider<S extends Entity> implements IStructuredContentProvider {
	private Query query;
	private Class<S> entityClass;
	private ViewerMenuManager menu;
	public EntityProvider(Class<S> entityClass, Query query) {
		this.entityClass = entityClass;
		this.query = query;
		menu = new ViewerMenuManager(new SelectionHandler());
	}
	public EntityProvider(Class<S> entityClass, Query query, SelectionHandler sh) {
		// Runs the two-argument constructor first, then replaces the menu it built with one that
		// uses the given selection handler.
		this(entityClass,query);
		menu = new ViewerMenuManager(sh);
	}
	@Override
	public Object[] getElements(Object input) {
		if (input == null) {
			return new Object[0];
		} else if (input.getClass().equals(Object.class)) {
			return query.getEntities(entityClass).toArray(); 
		} else {
			return query.getEntities(entityClass, new InputManager(input).getValues()).toArray();
		}		
	}
	@Override
	public void dispose() {}

	@Override
	public void inputChanged(Viewer viewer, Object arg1, Object newInput) {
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
