/*
 * Reads one change record: the id of the changed entity, a timestamp, and the category, subcup and
 * edition it belongs to. Only ids are kept, and each getter resolves its entity by id on every
 * call.
 */
package modules.cup.impl;

import db.DataSet;

import java.util.Date;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Change;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public class ChangeImpl extends EntityImpl implements Change {

	private int subjectId;
	private long date;
	private int categoryId;
	private int subcupId;
	private int editionId;
	
	public ChangeImpl( DataSet ds ){
		super( ds );
		this.subjectId = ds.getInt("subjectId");
		this.date = ds.getLong("date");
		this.categoryId = ds.getInt("categoryId");
		this.editionId = ds.getInt("editionId");
		this.subcupId = ds.getInt("subcupId");
	}
	
	@Override
	public Date getDate() {
		// The stored long is used as milliseconds since the epoch, and each call returns a new
		// Date.
		return new Date(date);
	}

	@Override
	public Entity getSubject() {
		return EntityFactory.get( subjectId );
	}

	@Override
	public Edition getEdition() {
		return (Edition)EditionImpl.SQL.getEntity( editionId );
	}

	@Override
	public SubCup getSubcup() {
		return (SubCup)SubCupImpl.SQL.getEntity( subcupId );
	}

	@Override
	public Category getCategory() {
		return (Category)CategoryImpl.SQL.getEntity( categoryId );
	}

	
}
