/*
 * Supplies a JFace tree of locations scoped to the cup given as viewer input; inputChanged stores
 * that cup and every query passes it along with the location. Roots are the children of the Earth
 * location. query01 finds children through their computed parentId and query02 finds a parent
 * through childId, and both keep locations whose cup is the current one or none.
 */
package renterio.providers.content;

import common.cache.Cached;
import common.cache.Taints;

import db.Filter;
import db.Query;

import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LocationTreeProvider implements ITreeContentProvider {

	@Filter("parentId=%d")
	@Cached(Taints.location)
	private static final Query query01 = new Query(LocationTreeProvider.class,0,""+
			"SELECT public.getLocationParent(l.id) AS parentId, l.* \n" +
			"	FROM public.entityView_locations AS l\n" +
			"	WHERE  l.cupId = %d OR l.cupId IS NULL \n"+
			"");

	@Filter("childId=%d")
	@Cached(Taints.location)
	private static final Query query02 = new Query(LocationTreeProvider.class,1,""+
			"SELECT l1.id AS childId, l2.* \n" +
			"	FROM public.locations AS l1,\n" +
			"		public.entityView_locations AS l2\n" +
			"	WHERE public.getLocationParent(l1.id) = l2.id AND\n" +
			"		(l2.cupId = %d OR l2.cupId IS NULL)\n");

	private Cup cup;
	
	@Override
	public Object[] getChildren(Object location) {
		// A null location yields no children without touching the database.
		if (location == null)
			return new Object[0];
		else {
			return query01.getEntities(Location.class, location, cup).toArray();
		}
	}

	@Override
	public Object getParent(Object location) {
		return query02.getEntity(location, cup);
	}

	@Override
	public boolean hasChildren(Object location) {
		return query01.exist(location, cup);
	}

	@Override
	public Object[] getElements(Object input) {
		return query01.getEntities(Location.class, LocationImpl.getEarth().getId(), cup).toArray();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Non-Cup input fails here with ClassCastException; a null input leaves cup null.
		cup = (Cup)newInput;
	}
	
}
