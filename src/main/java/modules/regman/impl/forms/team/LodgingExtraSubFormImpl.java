/*
 * Gives form-side access to lodging extra posts, under a lodging sub form. It wraps raw posts as
 * lodging extra wrappers and selects this form's non-removed posts for one lodging alternative
 * extra with a single SQL query. It also exposes the AcceptsLodgingPromises value setting, the
 * same key that LodgingSubFormImpl reads.
 */
package modules.regman.impl.forms.team;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Setting;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;

@EntityTable("regman.forms")
public class LodgingExtraSubFormImpl
extends SubFormImpl<LodgingExtraSubPostWrapper,LodgingSubFormImpl> {

	private static final long serialVersionUID = 3278400501432836220L;

	public enum LodgingExtraFields {
		Bookings
	}

	/**
	 * Placeholders are filled from this form and the extra passed to getEntities, and removal is
	 * filtered in SQL through regman.isPostRemoved.
	 */
	private static final Query query_getLodgingAlternativeExtraPosts = new Query(LodgingExtraSubFormImpl.class, 0,
			"SELECT p.* " +
			"	FROM regman.view_lodgingextraposts AS p " +
			"	WHERE p.formId = %d " +
			"	AND lodgingAlternativeExtraId = %d" +
			"	AND regman.isPostRemoved(p.id) = 0");

	public LodgingExtraSubFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public LodgingExtraSubPostWrapper wrap(Post post) {
		return new LodgingExtraSubPostWrapper(post);
	}

	/**
	 * Builds a new list in query order, passing each post through wrap; it is empty when nothing
	 * matches.
	 */
	public List<LodgingExtraSubPostWrapper> getLodgingAlternativeExtraPosts(LodgingAlternativeExtra e) {

		List<LodgingExtraSubPostWrapper> lespws = new ArrayList<>();

		for (Post post : query_getLodgingAlternativeExtraPosts.getEntities(Post.class, this, e)) {
			lespws.add(wrap(post));
		}

		return lespws;

	}

	public Setting acceptsLodgingPromises() {
		return getValueSetting("AcceptsLodgingPromises");
	}

}
