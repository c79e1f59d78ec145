/*
 * Builds the list of filters offered for the entries of a referee registration form, and turns
 * list elements into referee post wrappers for those filters. The constructor adds the filters in
 * a fixed order. Some are added only when the current cup uses referee check-in, when the form
 * asks for a referee role, or when the form offers a shirt. Filters that take a boolean flag are
 * added once for each value. convertElement lets the collection take either wrappers or raw posts.
 */
package renterio.regman.manager.filters;

import common.T;
import common.context.Context;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.Cup;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.SelectionHandler;
import renterio.regman.manager.filters.referee.AccomodationFilter;
import renterio.regman.manager.filters.referee.CheckinFilter;
import renterio.regman.manager.filters.referee.CheckoutFilter;
import renterio.regman.manager.filters.referee.FirstTimeFilter;
import renterio.regman.manager.filters.referee.LicensesFilter;
import renterio.regman.manager.filters.referee.NoArrivalFilter;
import renterio.regman.manager.filters.referee.NoTshirtSizeFilter;
import renterio.regman.manager.filters.referee.RefereeApprovedFilter;
import renterio.regman.manager.filters.referee.RefereeAssignedDaysFilter;
import renterio.regman.manager.filters.referee.RefereeAssignedFilter;
import renterio.regman.manager.filters.referee.RefereeGroupFilter;
import renterio.regman.manager.filters.referee.RefereeNationalityFilter;
import renterio.regman.manager.filters.referee.RefereeParentNotConfirmedFilter;
import renterio.regman.manager.filters.referee.RefereeRejectedFilter;
import renterio.regman.manager.filters.referee.RefereeRoleFilter;

public class RefereeFormFilterCollection extends FilterCollection<LocalRefereePostWrapper, PostWrapperFilter<LocalRefereePostWrapper>> {

	private static final long serialVersionUID = -2445340057822970320L;

	/**
	 * The check-in condition reads the cup from the global Context, while the edition, sub-cup and
	 * nation come from sh, so both must be set up before construction.
	 */
	public RefereeFormFilterCollection(LocalRefereeForm form, SelectionHandler sh) {
		
		add(new FirstTimeFilter(true));
		add(new FirstTimeFilter(false));
		add(new NoArrivalFilter());
		if (Context.getContext().getCup().uses(Cup.Modules.refereeCheckin)) {
			add(new CheckinFilter());
			add(new CheckoutFilter());
		}
		add(new RefereeParentNotConfirmedFilter());
		add(new AccomodationFilter(true));
		add(new AccomodationFilter(false));
		add(new RefereeRejectedFilter());
		add(new RefereeApprovedFilter(true));
		add(new RefereeApprovedFilter(false));
		add(new RefereeAssignedFilter(true));
		add(new RefereeAssignedDaysFilter(sh.getEdition().getPlayDays()));
		// These two filters use the three-argument add, with null and a text from T.T, unlike the
		// plain add used for the other filters.
		add(new LicensesFilter(sh.getEdition(), sh.getSubCup()), null, T.T("Domare med valda licenser"));
		add(new RefereeGroupFilter(), null, T.T("Domare med r\u00e4tt grupp-ID"));
		// The nation is taken from the address of sh's cup; a fresh EntityAddressWrapper is built
		// for each of the two nationality filters.
		add(new RefereeNationalityFilter(true, new EntityAddressWrapper(sh.getCup()).getNation()));
		add(new RefereeNationalityFilter(false, new EntityAddressWrapper(sh.getCup()).getNation()));
		// One role filter is added per RefereeRole value listed here, so a form that does not ask
		// for roles shows none.
		if (form.shouldAskForRefereeRole().isTrue()) {
			add(new RefereeRoleFilter(LocalRefereeForm.RefereeRole.Referee));
			add(new RefereeRoleFilter(LocalRefereeForm.RefereeRole.Coach));
			add(new RefereeRoleFilter(LocalRefereeForm.RefereeRole.Unknown));
		}
		if (form.offersShirt().isTrue()) {
			add(new NoTshirtSizeFilter());
		}
	}

	@Override
	public LocalRefereePostWrapper convertElement(Object element) {
		if (element instanceof LocalRefereePostWrapper) {
			return (LocalRefereePostWrapper) element;
		}
		return (LocalRefereePostWrapper) ((Post) element).wrap();
	}

}
