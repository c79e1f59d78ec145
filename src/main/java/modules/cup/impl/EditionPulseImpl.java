/*
 * Entity backed by cm.editionPulses holding, for one edition, a deadline, a comment and three long
 * values named for who verified or changed its dates. It is built from a database row and resolves
 * its edition lazily from the stored id.
 */
package modules.cup.impl;

import db.DataSet;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionPulse;

@EntityTable("cm.editionPulses")
public class EditionPulseImpl extends EntityImpl implements EditionPulse{

	private static final long serialVersionUID = -1584495766916505805L;

	private int editionId;
	private long deadline;
	private String comment;

	private long datesVerifiedByCup;	
	private long datesVerifiedByGod;
	private long datesChangedByCup;

	public static EditionPulse construct(Edition edition){
		return EntityFactory.construct(EditionPulseImpl.class, edition);
	}

	/**
	 * Copies each column once, so the fields show the row as it was when loaded.
	 */
	public EditionPulseImpl(DataSet rs) {
		super(rs);
		this.editionId              = rs.getInt("editionId");
		this.deadline               = rs.getLong("deadline");
		this.comment                = rs.getString("comment");

		this.datesVerifiedByCup     = rs.getLong("datesVerifiedByCup");
		this.datesVerifiedByGod     = rs.getLong("datesVerifiedByGod");
		this.datesChangedByCup      = rs.getLong("datesChangedByCup");

	}

	@Override
	public Edition getEdition() {
		// Only the id is stored, so the edition is fetched from EntityFactory on each call.
		return EntityFactory.get(editionId,EditionImpl.class);
	}

}
