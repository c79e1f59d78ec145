/*
 * Holds a per-tournament record of verification and acceptance values, each read as a long. The
 * values come in column pairs for categories, category prices and registration settings, plus
 * tosAcceptedByCup. New rows are made through construct, which hands the tournament to the entity
 * factory. Loaded rows come through the DataSet constructor. The tournament itself is fetched by
 * id only when it is asked for.
 */
package modules.cup.impl;

import db.DataSet;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Tournament;
import modules.cup.iface.TournamentPulse;

@EntityTable("cm.tournamentPulses")
public class TournamentPulseImpl extends EntityImpl implements TournamentPulse {
	private static final long serialVersionUID = -344192173246187724L;
	private int tournamentId;
	private long categoriesVerifiedByGod;
	private long categoriesVerifiedByCup;
	private long categoryPricesVerifiedByCup;
	private long categoryPricesVerifiedByGod;
	private long registrationSettingsVerifiedByCup;
	private long registrationSettingsVerifiedByGod;
	private long tosAcceptedByCup;
	/**
	 * Lets callers create a pulse without naming the implementation class; the cast narrows the
	 * factory's result to the interface.
	 */
	public static TournamentPulse construct(Tournament t) {
		return (TournamentPulse)EntityFactory.construct(TournamentPulseImpl.class, t);
	}
	public TournamentPulseImpl(DataSet rs) {
		super(rs);
		this.tournamentId = rs.getInt("tournamentId");
		this.categoriesVerifiedByCup = rs.getLong("categoriesVerifiedByCup");
		this.categoriesVerifiedByGod = rs.getLong("categoriesVerifiedByGod");
		
		this.categoryPricesVerifiedByCup = rs.getLong("categoryPricesVerifiedByCup");
		this.categoryPricesVerifiedByGod = rs.getLong("categoryPricesVerifiedByGod");

		this.registrationSettingsVerifiedByCup = rs.getLong("registrationSettingsVerifiedByCup");
		this.registrationSettingsVerifiedByGod = rs.getLong("registrationSettingsVerifiedByGod");

		this.tosAcceptedByCup = rs.getLong("tosAcceptedByCup");
	}
	@Override
	public Tournament getTournament() {
		return (Tournament)EntityFactory.get(tournamentId, TournamentImpl.class);
	}

}
