/*
 * Updates a cup admin's name, phone, resources, roles and free-text other role as a task. The
 * admin is kept as its cup common id and email. run resolves the cup, then the admin, and passes
 * it with the stored values to UserCupManager.editCupAdmin. It returns null.
 */
package modules.cup.usercup.tasks;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.Collection;

import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.impl.CupImpl;
import modules.cup.usercup.UserCupManager;

/**
 * Task editCupAdmin.
 * @see UserCupManager#editCupAdmin(CupAdmin, String, String, Collection, Collection, String)
 */
public class EditCupAdminTask extends Task {
	private static final long						serialVersionUID	= -6020243169260080017L;
	/**
	 * All fields are final and set once in the constructor, so the task's content cannot change
	 * after construction.
	 */
	private final int								commonId;
	private final String							email;
	private final String							name;
	private final String							phone;
	/**
	 * The resources and roles collections are stored by reference, not copied. Changes the caller
	 * makes to them after construction are visible in what run passes on.
	 */
	private final Collection<Cup.Resources>			resources;
	private final Collection<CupAdmin.CupAdminRole>	roles;
	private final String							otherRole;

	public EditCupAdminTask( CupAdmin cupadmin, String name, String phone, Collection<Cup.Resources> resources, Collection<CupAdmin.CupAdminRole> roles, String otherRole ) {
		this.commonId = cupadmin.getCupCommonId();
		this.email = cupadmin.getEmail();
		this.name = name;
		this.phone = phone;
		this.resources = resources;
		this.roles = roles;
		this.otherRole = otherRole;
	}

	@Override
	public TaskResult run( TaskListener l ) throws Exception {
		Cup cup = CupImpl.byCommonId( this.commonId );
		CupAdmin cupadmin = CupAdmin.getCupAdmin( cup, this.email );
		// Argument order matches editCupAdmin. name, phone and otherRole are all Strings, so
		// reordering them would compile but write values into the wrong fields.
		UserCupManager.me().editCupAdmin( cupadmin, this.name, this.phone, this.resources, this.roles, this.otherRole );
		return null;
	}
}
