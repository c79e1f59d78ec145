/*
 * Lists the stages of the first Edition found among the input's entities. These are the stages
 * reachable from its initial stage through Transitions and, for a user that HierarchyGuard reports
 * as god, every stage used by the edition's divisions, merged into one set. When built with a
 * selection handler, each non-null input also attaches a context menu to the viewer's control.
 */
package renterio.providers.content;

import common.context.Context;
import common.privileges.HierarchyGuard;

import db.Query;

import java.util.List;
import java.util.Set;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.impl.Transitions;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import renterio.SelectionHandler;

public class StageProvider implements IStructuredContentProvider {

	private static final Query getAllStages = new Query(StageProvider.class,0,
			"SELECT * FROM cm.stages WHERE id IN (SELECT stageId FROM cm.divisions WHERE editionId = %d)"
			);
	private ViewerMenuManager menu;
	
	public StageProvider() {
		
	}
	
	public StageProvider(SelectionHandler sh) {
		this.menu = new ViewerMenuManager(sh);
	}
	
	@Override
	public Object[] getElements(Object input) {
		if (input == null)
			return new Object[0];
		InputManager im = new InputManager(input);
		for (Entity e:im.getEntities()) {
			if (e instanceof Edition) {
				Set<Stage> stages = new Transitions(((Edition)e).getInitialStage()).getAllTargets();
				if (HierarchyGuard.isGod(Context.getContext().getUser())) {
					List<Stage> allStages = getAllStages.getEntities(Stage.class,e);
					stages.addAll(allStages);
				}
				// Returns on the first Edition, so later entities are ignored; input with no
				// Edition gives no rows.
				return stages.toArray();
			}
		}
		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// no menu when created without a selection handler
		if (newInput != null && menu != null) {
			viewer.getControl().setMenu(menu.createContextMenu(viewer));
		}
	}
}
