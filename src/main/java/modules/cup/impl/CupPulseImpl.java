package modules.cup.impl;

import db.DataSet;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupPulse;

/**
 * En sammanfattning av statusen på pulserna för en cup
 */
@EntityTable("cm.cupPulses")
public class CupPulseImpl extends EntityImpl implements CupPulse {
	private static final long serialVersionUID = -5919580070943774869L;

	/** ID för cupen till vilken sammanfattningen för pulserna tillhör */
	private int cupId;

	/** ID för användaren ansvarig för pulserna */
	private int responsibleGodId;

	/** Månaden */
	private int month;

	/** Timestamp då pulserna granskats och godkänts av ansvarig */
	private long adminVerifiedByGod;

	/** Timestamp då betalningsinställningarna ansågs vara gjorda av cupen */
	private long paymentSettingsDoneAccordingToGod;

	/** Timestamp då betalningsinställningarna ansågs vara korrekt konfigurerade av fadern */
	private long paymentSettingsVerifiedByGod;

	/** Timestamp då cupen godkände fadderns settings för betalningsinställningar */
	private long paymentSettingsVerifiedByCup;

	/** Timestamp då webinställningarna ansågs vara gjorda av cupen */
	private long websiteDoneAccordingToGod;

	/** Timestamp då webinställningarna ansågs vara korrekt konfigurerade av fadern */
	private long websiteVerifiedByGod;

	/** Timestamp då cupen godkände fadderns settings för webinställningar */
	private long websiteVerifiedByCup;

	/**
	 * The cup and the responsible user are passed on to EntityFactory in this order.
	 */
	public static CupPulse construct(Cup cup, User responsibleGod) {
		return EntityFactory.construct(CupPulseImpl.class, cup, responsibleGod);
	}

	/**
	 * Maps one row of cm.cupPulses, and each column name must match the table. The timestamps are
	 * read as longs, one per step: done according to the god, verified by the god, verified by the
	 * cup.
	 */
	public CupPulseImpl(DataSet rs) {
		super(rs);
		cupId = rs.getInt("cupId");
		responsibleGodId = rs.getInt("responsibleGodId");
		month = rs.getInt("month");
		adminVerifiedByGod = rs.getLong("adminVerifiedByGod");
		paymentSettingsDoneAccordingToGod = rs.getLong("paymentSettingsDoneAccordingToGod");
		paymentSettingsVerifiedByGod = rs.getLong("paymentSettingsVerifiedByGod");
		paymentSettingsVerifiedByCup = rs.getLong("paymentSettingsVerifiedByCup");
		websiteDoneAccordingToGod = rs.getLong("websiteDoneAccordingToGod");
		websiteVerifiedByGod = rs.getLong("websiteVerifiedByGod");
		websiteVerifiedByCup = rs.getLong("websiteVerifiedByCup");
	}

	@Override
	public Cup getCup() {
		// Only the id is kept, so the cup is looked up again through EntityFactory on every call.
		return EntityFactory.get(cupId, CupImpl.class);
	}
}
