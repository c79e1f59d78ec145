/*
 * Updates an organizer's name, organization number, suffix and nation as a task. The organizer is
 * held only as its common id. run reloads it through OrganizerImpl.byCommonId, forwards the stored
 * values to UserCupManager.setOrganizerData, and returns null.
 */
package modules.cup.usercup.tasks;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.common.iface.Nation;
import modules.cup.iface.Organizer;
import modules.cup.impl.OrganizerImpl;
import modules.cup.usercup.UserCupManager;

/**
 * Task setOrganizerData.
 * @see UserCupManager#setOrganizerData(Organizer, String, String, String, Nation)
 */
public class SetOrganizerDataTask extends Task {
	private static final long	serialVersionUID	= -543178824771677730L;
	/**
	 * Only the organizer's common id is kept, not the Organizer object itself.
	 */
	private int					commonId;
	private String				name;
	private String				orgNumber;
	private String				orgNumberSuffix;
	private Nation				nation;
	

	public SetOrganizerDataTask( Organizer organizer, String name, String orgNumber, String orgNumberSuffix, Nation nation ) {
		this.commonId = organizer.getCommonId();
		this.name = name;
		this.orgNumber = orgNumber;
		this.orgNumberSuffix = orgNumberSuffix;
		this.nation = nation; 
	}
	
	@Override
	public TaskResult run( TaskListener l ) throws Exception {
		Organizer org = OrganizerImpl.byCommonId( this.commonId );
		// The order here is name, number, suffix, nation. The three String arguments must stay in
		// this order to land in the right fields.
		UserCupManager.me().setOrganizerData( org, this.name, this.orgNumber, this.orgNumberSuffix, this.nation );
		return null;
	}
}
