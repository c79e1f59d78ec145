/*
 * Handles the lodging sub form of a team form. It wraps posts as lodging posts, selects this
 * form's non-removed posts for one lodging alternative, and reads the settings that decide how
 * participants are counted and how the participant fee is named. init writes values for both
 * strategies before the parent initialisation runs, and the extras sub form is reached through
 * getLodgingExtraSubForm.
 */
package modules.regman.impl.forms.team;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.EnumSetting;
import modules.common.iface.Setting;
import modules.common.impl.EnumSettingImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.util.ParticipantCalculationStrategy;
import modules.regman.wrap.team.LodgingSubPostWrapper;

@EntityTable("regman.forms")
public class LodgingSubFormImpl
extends SubFormImpl<LodgingSubPostWrapper,TeamSubFormImpl> {

	/**
	 * Placeholders come from this form and the lodging alternative passed to getEntities, and
	 * removed posts are dropped in SQL.
	 */
	private static final Query query_getLodgingAlternativePosts = new Query(LodgingSubFormImpl.class, 0,
			"SELECT lposts.* " +
			"	FROM regman.view_lodgingposts AS lposts " +
			"	WHERE lposts.formId = %d " +
			"	AND lodgingAlternativeId = %d" +
			"	AND regman.isPostRemoved(lposts.id) = 0");
	private static final long serialVersionUID = -1665947416878515L;

	public enum LodgingFields {Persons,Price,BookingGroupId,DepositRefunded,DownPayments}

	/**
	 * Each constant carries a short name, "fee" or "card", returned by shortName().
	 */
	public enum ParticipantFeeNameStrategy {

		ParticpantFee("fee"),
		ParticipantCard("card");

		private String shortName;

		private ParticipantFeeNameStrategy(String shortName) {
			this.shortName = shortName;
		}

		public String shortName() {
			return shortName;
		}
	}

	public LodgingSubFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public LodgingSubPostWrapper wrap(Post post) {
		return new LodgingSubPostWrapper(post);
	}

	/**
	 * Returns a fresh list of wrapped posts on each call, empty when the alternative has no
	 * bookings on this form.
	 */
	public List<LodgingSubPostWrapper> getLodgingAlternativePosts(LodgingAlternative alt) {

		List<LodgingSubPostWrapper> lspws = new ArrayList<>();

		for (Post post : query_getLodgingAlternativePosts.getEntities(Post.class, this, alt)) {
			lspws.add(wrap(post));
		}

		return lspws;

	}

	public Setting acceptsLodgingPromises() {
		return getValueSetting("AcceptsLodgingPromises");
	}

	/**
	 * A new EnumSettingImpl is built on every call over the stored ParticipantFeeNameStrategy
	 * value, with ParticpantFee passed in alongside it.
	 */
	public EnumSetting<ParticipantFeeNameStrategy> getParticipantFeeNameStrategy() {
		return new EnumSettingImpl<>(getValueSetting("ParticipantFeeNameStrategy"), ParticipantFeeNameStrategy.ParticpantFee);
	}

	public EnumSetting<ParticipantCalculationStrategy> getParticipantCalculationStrategy() {
		return new EnumSettingImpl<>(getValueSetting("ParticipantCalculationStrategy"), ParticipantCalculationStrategy.Players);
	}

	public LodgingExtraSubFormImpl getLodgingExtraSubForm() {
		return getSubForm(LodgingExtraSubFormImpl.class, true);
	}

	@Override
	public void init() {

		// Both strategies are set before super.init(), giving a new lodging form Players and
		// ParticpantFee as its stored values.
		getParticipantCalculationStrategy().set(ParticipantCalculationStrategy.Players);
		getParticipantFeeNameStrategy().set(ParticipantFeeNameStrategy.ParticpantFee);

		super.init();

	}

}
