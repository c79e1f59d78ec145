package renterio;

import common.name.Name;
import common.name.Nameable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.cup.impl.TournamentImpl;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import renterio.async.ASyncRunnable;
import renterio.providers.ViewerHandler;
import renterio.util.GUI;

/**
 * Imlements a viewer selection listener for changes in categories, subcups,
 * editions and stages.
 * <p />
 * e.g. keeps track of the current selected subcup.
 * 
 */
public class SelectionHandler implements Redirector {

	/**
	 * Class that handles the actual event
	 * 
	 * 
	 */
	private class SelectionListener implements ISelectionChangedListener {

		/**
		 * Refreshes the viewer with the new input, and sends the event to all
		 * listeners.
		 */
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// Only Entity selections are handled. Listeners are told only when set() reports a
			// real change, so reselecting the current entity is silent.
			Object o = GUI.getSelection(event);
			if (o instanceof Entity) {
				Entity e = (Entity) o;
				if (set(e)) {
					for (ISelectionChangedListener l : listeners) {
						l.selectionChanged(event);
					}
				}
			}
		}
	}

	/**
	 * Enum representing the different types of entities the selection listener
	 * handles.
	 * 
	 * 
	 */
	public enum Type {
		CATEGORY, SUBCUP, EDITION, STAGE
	}

	/**
	 * Mapping between viewers and the accepted types of the viewer
	 */
	private Map<Viewer, Type[]> viewers = new HashMap<Viewer, Type[]>();

	/**
	 * Mapping between the types and the current entities
	 */
	private Map<Type, Entity> entities = new HashMap<Type, Entity>();

	/**
	 * Listeners that will be notified of the selection event.
	 */
	private List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();

	/**
	 * Creates a new selection handler
	 */
	public SelectionHandler() {
		
	}

	/**
	 * Creates a new selection handler with the following subcup and edition
	 * 
	 * @param edition
	 * @param subcup
	 */
	public SelectionHandler(Edition edition, SubCup subcup) {
		set(edition);
		set(subcup);
	}

	/**
	 * Returns the active subcup
	 * 
	 * @return
	 */
	public SubCup getSubCup() {
		return (SubCup) entities.get(Type.SUBCUP);
	}

	/**
	 * Returns the active edition
	 * 
	 * @return
	 */
	public Edition getEdition() {
		return (Edition) entities.get(Type.EDITION);
	}

	/**
	 * Returns the active category
	 * 
	 * @return
	 */
	public Category getCategory() {
		return (Category) entities.get(Type.CATEGORY);
	}

	/**
	 * Returns the active stage
	 * 
	 * @return
	 */
	public Stage getStage() {
		return (Stage) entities.get(Type.STAGE);
	}

	/**
	 * Adds the viewer to the selection handler, any change in the selection
	 * handler will change the active element in the viewer, while user
	 * selection in the viewer will change the selection handler accordingly.
	 * Passes the types of entities handled to the selection handler,
	 * preferrably the first entity type will be the preferrable input to the
	 * viewer
	 * 
	 * @param viewer
	 * @param classes
	 *            entities handled
	 */
	public void addViewer(final Viewer viewer, Type... classes) {
		// Disposing the control unregisters the viewer, so disposed viewers drop out of later
		// refreshes.
		if (viewer.getControl() != null) {
			viewer.getControl().addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent event) {
					removeViewer(viewer);
				}
			});
		}
		// The viewer is registered before its input is computed. If a required type has no entity
		// yet, it stays registered without input until a later refresh(type) can fill it.
		viewers.put(viewer, classes);
		try {
			Object inputs = getInputs(classes.length == 0 ? null : classes[0], viewers.get(viewer));
			viewer.setInput(inputs);
		} catch (NoInputException e) {
			// Not all required inputs are set yet
		}
	}

	/**
	 * Adds the viewer for all entities
	 * 
	 * @param viewer
	 */
	public void addViewer(Viewer viewer) {
		addViewer(viewer, Type.CATEGORY, Type.SUBCUP, Type.EDITION, Type.STAGE);
	}

	/**
	 * Adds the viewer as a category viewer
	 * 
	 * @param viewer
	 */
	public void addCategoryViewer(Viewer viewer) {
		addViewer(viewer, Type.SUBCUP, Type.EDITION);
	}

	/**
	 * Adds the viewer as a stage viewer
	 * 
	 * @param viewer
	 */
	public void addStageViewer(Viewer viewer) {
		addViewer(viewer, Type.SUBCUP, Type.EDITION);
	}
	
	/**
	 * Removes the viewer from the selection handler
	 * 
	 * @param viewer
	 */
	public void removeViewer(Viewer viewer) {
		viewers.remove(viewer);
	}

	/**
	 * Sets the current entity for the given type. If the type doesn't exist
	 * nothing is changed. Refreshes all viewers that is interested in that
	 * entity type.
	 * 
	 * @param entity
	 * @return
	 */
	public boolean set(Entity entity) {
		// A null entity changes nothing and returns false.
		if (entity == null) {
			return false;
		}
		Type type = null;
		if (entity instanceof SubCup) {
			type = Type.SUBCUP;
		} else if (entity instanceof Stage) {
			type = Type.STAGE;
		} else if (entity instanceof Edition) {
			type = Type.EDITION;
		} else if (entity instanceof LocalCategory) {
			// A local category is stored as its category. getLocalCategory() rebuilds the local
			// view from the current subcup, edition and stage.
			entity = ((LocalCategory) entity).getCategory();
			type = Type.CATEGORY;
		} else if (entity instanceof Category) {
			type = Type.CATEGORY;
		}
		// put returns the previous entity, so setting an equal entity returns false and causes no
		// refresh or selection change.
		if (!entity.equals(entities.put(type, entity)) && type != null) {
			refresh(type);
			// Every registered viewer gets the new selection, not only those interested in this
			// type.
			for (Viewer v : keySet()) {
				v.setSelection(new StructuredSelection(entity));
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the keyset of viewers
	 * 
	 * @return
	 */
	private Set<Viewer> keySet() {
		// Returns a copy, so dispose listeners can remove viewers while callers iterate.
		return new HashSet<Viewer>(viewers.keySet());
	}

	/**
	 * Refresh all viewers that is interested in the changed type
	 * 
	 * @param type
	 */
	public void refresh(Type... type) {
		// Without types, inputs are kept and only refreshed. Visible viewers are refreshed now and
		// hidden ones later in an ASyncRunnable. Disposed viewers are skipped.
		if (type.length == 0) {
			List<Viewer> invisible = new ArrayList<Viewer>();
			for (Viewer v : keySet()) {
				if (!v.getControl().isDisposed()) {
					if (v.getControl().isVisible()) { // call visible viewers
														// first
						v.refresh();
					} else {
						invisible.add(v); // Call all invisible viewers in
											// another thread
					}
				}
			}
			new ASyncRunnable() {

				@Override
				public void run() {
					// Checked again because a control may be disposed before this deferred run.
					for (Viewer v : invisible) {
						if (!v.getControl().isDisposed()) {
							v.refresh();
						}
					}
				}
			};
			return;
		}
		// With types, a viewer gets new input only if all its types have entities and type[0] is
		// one of them. Otherwise NoInputException leaves the viewer as it is.
		for (Viewer v : keySet()) {
			try {
				v.setInput(getInputs(type.length == 0 ? null : type[0], viewers.get(v)));
				ViewerHandler.select(v);
			} catch (NoInputException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Signals that a viewer cannot be given input yet. It is used only for control flow and is
	 * never shown.
	 */
	private static class NoInputException extends Exception {

	}

	/**
	 * Returns the entities in the given type
	 * 
	 * @param type
	 * @return
	 * @throws NoInputException
	 */
	private Object[] getInputs(Type type, Type[] types) throws NoInputException {
		// Input order follows types. With types {SUBCUP, EDITION} and both set, this gives
		// [subcup, edition] for type EDITION or null, but throws for type STAGE. An empty types
		// array gives an empty input only when type is null, so anonymous viewers never get new
		// input from refresh(type).
		Object[] input = new Object[types.length];
		boolean found = type == null;
		for (int i = 0; i < types.length; i++) {
			input[i] = entities.get(types[i]);
			if (input[i] == null) {
				throw new NoInputException();
			}
			found |= types[i].equals(type);
		}
		if (!found) {
			throw new NoInputException();
		}
		return input;
	}

	/**
	 * Returns the selection listener for this selection handler.
	 * 
	 * @return
	 */
	private ISelectionChangedListener getSelectionListener() {
		// A new listener is made per call, so each connected viewer has its own.
		return new SelectionListener();

	}

	/**
	 * Connects the given viewer to the selection handler.
	 * 
	 * It is only needed to set that a viewer is interested in some part of the
	 * selection change, the addViewer method should be used instead.
	 * 
	 * @param viewer
	 */
	public void connect(Viewer viewer) {
		viewer.addSelectionChangedListener(getSelectionListener());
	}

	/**
	 * Adds a selection listener that is notified for any changes in the
	 * selection event. It is preferred to used addViewer() to use viewers
	 * directly.
	 * 
	 * @param listener
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns the active localcategory with the current subcup, edition and
	 * stage
	 * 
	 * @return
	 */
	public LocalCategory getLocalCategory() {
		if (getCategory() == null) {
			return null;
		}
		return getCategory().getLocal(getSubCup(), getEdition(), getStage());
	}

	/**
	 * Returns the current local category. If the category is null: return the first lot category of the tournament.
	 * @return
	 */
	public LocalCategory getRandomLocalCategory() {
		if (getCategory() == null) {
			// Without a category, the first lot category of the current tournament stands in.
			// Returns null if the tournament has none.
			List<LocalCategory> categories = TournamentImpl.get(getEdition(), getSubCup()).getLotCategories();
			if (categories.isEmpty()) {
				return null;
			}
			return categories.get(0).getLocal(getSubCup(), getEdition(), getStage());
		} else {
			return getCategory().getLocal(getSubCup(), getEdition(), getStage());
		}
	}

	/**
	 * Clears all viewers
	 */
	public void clearViewers() {
		viewers.clear();
	}

	/**
	 * Returns the corresponding cup of the edition in the current selection
	 * handler
	 * 
	 */
	public Cup getCup() {
		// Needs an edition to be set; format() depends on this as well.
		return getEdition().getCup();
	}

	/**
	 * Adds a viewer to the selection handler that is independent of the
	 * selection, this means that only this viewer will be refreshed and will
	 * never change its selected entities.
	 */
	public void addAnonymousViewer(final Viewer viewer) {
		// With no types, this viewer's input is never replaced. It is only refreshed by refresh()
		// without arguments.
		viewers.put(viewer, new Type[] {});
		// The dispose listener is added on the display thread, and start() waits for that to
		// finish.
		new SyncRunnable<Object>() {

			@Override
			public Object run() {
				viewer.getControl().addDisposeListener(new DisposeListener() {

					@Override
					public void widgetDisposed(DisposeEvent e) {
						viewers.remove(viewer);
					}
				});
				return null;
			}
		}.start();

	}

	/**
	 * Returns a cloned copy of the selection handler
	 */
	@Override
	public SelectionHandler clone() {
		// The copy forwards redirectTo to this handler and takes over the current entities, but no
		// viewers or listeners.
		SelectionHandler sh = new SelectionHandler() {

			@Override
			public void redirectTo(Object o, Entity... entities) {
				SelectionHandler.this.redirectTo(o, entities);
			}

		};
		for (Entity e : entities.values()) {
			sh.set(e);
		}
		return sh;
	}

	/**
	 * Unsets the stage for the selection handler.
	 */
	public void unsetStage() {
		// No viewer is refreshed here.
		entities.remove(Type.STAGE);
	}

	/**
	 * Returns a formatted string with the given format based on the cup's name
	 * formater.
	 * 
	 * @param entity
	 * @return
	 */
	public String format(Entity entity, String format) {
		return format(new Nameable(entity).getName(), format);
	}

	/**
	 * Returns a formatted string based on the cup's name formater
	 * 
	 * @param name
	 * @return
	 */
	public String format(Name name, String format) {
		return name.format(getCup().getFormats().format(format));
	}

	@Override
	public void redirectTo(Object o, Entity... entities) {
		// The default only logs; subclasses handle redirection.
		System.err.println("Failed to redirect to: " + o + ". Redirect to not implemented");
	}

	/**
	 * To be implemented by subclasses to handle changes in the settings that
	 * might affect the selection handler.
	 */
	public void settingsChanged() {

	}

	/**
	 * Returns the active tournament of this selection.
	 * @return
	 */
	public Tournament getTournament() {
		return TournamentImpl.get(getEdition(), getSubCup());
	}

}
