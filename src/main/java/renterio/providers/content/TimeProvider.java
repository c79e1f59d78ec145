package renterio.providers.content;

import modules.cup.iface.League;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.LeagueStageImpl;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Time alternatives a league can use. A League input gives the alternatives that no other locked
 * league holds; a LocalCategory input gives those no locked league holds.
 */
public class TimeProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof League)
			return LeagueStageImpl.getAvailiableTimeAlternatives((League) input).toArray();
		if (input instanceof LocalCategory)
			return LeagueStageImpl.getFreeTimeAlternatives((LocalCategory) input).toArray();
		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
