/*
 * Base for actions: run calls fire, and when fire returns true it refreshes the selection handler
 * for the given types. OutOfMemoryError is rethrown; every other exception or error goes to
 * Logga.Crash.
 */
package db;

import common.log.Logga;

import org.eclipse.jface.action.Action;

import renterio.SelectionHandler;
import renterio.action.SelectionAction;

public abstract class TransAction extends Action {
	protected SelectionHandler	sh;
	
	/**
	 * With the one-argument constructor, refresh gets an empty type array.
	 */
	private SelectionHandler.Type[]		types	= new SelectionHandler.Type[0];

	public TransAction(SelectionHandler sh) {
		this.sh = sh;
	}

	public TransAction(SelectionHandler sh, SelectionHandler.Type[] types) {
		this(sh);
		this.types = types;
	}

	public final void run() {
		try {
			if (fire()) {
				sh.refresh(types);
			}
		} catch (Exception e) {
			Logga.Crash(e);
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (Error e) {
			Logga.Crash(e);
		}
	}
	
	public String getName() {
		return "";
	}
	
	public String getText() {
		return getName();
	}
	
	public SelectionAction getSelectionAction() {
		return new SelectionAction(this);
	}
	
	protected abstract boolean fire();
}
