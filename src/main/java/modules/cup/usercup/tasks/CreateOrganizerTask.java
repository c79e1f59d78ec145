/*
 * Creates an organizer as a task. The constructor stores name, organization number, number suffix,
 * nation and environment. run hands them to UserCupManager.createOrganizer and returns the new
 * organizer in an EntityResult.
 */
package modules.cup.usercup.tasks;

import common.task.EntityResult;
import common.task.Task;
import common.task.TaskListener;

import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.usercup.UserCupManager;

/**
 * Task createOrganizer.
 * @see UserCupManager#createOrganizer(String, String, String, Nation, Cup.Environment)
 */
public class CreateOrganizerTask extends Task {
	private static final long	serialVersionUID	= -8465897981390766133L;
	private String				name;
	private String				orgNumber;
	private String				orgNumberSuffix;
	private Nation				nation;
	private Cup.Environment		env;

	public CreateOrganizerTask( String name, String orgNumber, String orgNumberSuffix, Nation nation, Cup.Environment env ) {
		this.name = name;
		this.orgNumber = orgNumber;
		this.orgNumberSuffix = orgNumberSuffix;
		this.nation = nation;
		this.env = env;
	}

	@Override
	public EntityResult run( TaskListener l ) throws Exception {
		// Arguments follow createOrganizer's order: name, number, suffix, nation, environment. The
		// number and suffix are both Strings, so swapping them would still compile and store wrong
		// data.
		Organizer org = UserCupManager.me().createOrganizer( this.name, this.orgNumber, this.orgNumberSuffix, this.nation, this.env );
		return new EntityResult( org );
	}
}
