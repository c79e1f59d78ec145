/*
 * Loads one revision row into fields and converts them only when asked: the stored millisecond
 * timestamp becomes a new Date, and the stored texts become Status and Action enum constants.
 */
package modules.regman.impl;

import db.DataSet;

import java.util.Date;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.regman.iface.Revision;

@EntityTable(value="regman.revisions")
public class RevisionImpl extends EntityImpl implements Revision {

	private long creationDate;
	protected String status;
	private String action;
	
	public RevisionImpl(DataSet rs) {
		super(rs);
		creationDate = rs.getLong("creationDate");
		status = rs.getString("status");
		action = rs.getString("action");
	}

	@Override
	public Date getCreationDate() {
		return new Date(creationDate);
	}

	@Override
	public Revision.Status getStatus() {
		// valueOf throws IllegalArgumentException when the stored text names no constant, and
		// NullPointerException when the column was null.
		return Revision.Status.valueOf(status);
	}

	@Override
	public Action getAction() {
		return Action.valueOf(action);
	}

}
