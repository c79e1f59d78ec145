/*
 * Creates a cup as a task. The constructor stores the name, organizer, default language and
 * environment unchanged. run passes them to UserCupManager.createCup in that order and returns the
 * created cup in an EntityResult.
 */
package modules.cup.usercup.tasks;

import common.task.EntityResult;
import common.task.Task;
import common.task.TaskListener;

import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.usercup.UserCupManager;

/**
 * Task createCup.
 * @see UserCupManager#createCup( String, Organizer, Language, Cup.Environment )
 */
public class CreateCupTask extends Task {
	private static final long	serialVersionUID	= 755949982593908264L;
	private String				name;
	/**
	 * The organizer and language are kept as the objects passed in, not as ids to be looked up
	 * again in run.
	 */
	private Organizer			organizer;
	private Language			defLanguage;
	private Cup.Environment		env;

	public CreateCupTask( String name, Organizer organizer, Language defLanguage, Cup.Environment env ) {
		this.name = name;
		this.organizer = organizer;
		this.defLanguage = defLanguage;
		this.env = env;
	}

	@Override
	public EntityResult run( TaskListener l ) throws Exception {
		Cup cup = UserCupManager.me().createCup( this.name, this.organizer, this.defLanguage, this.env );
		return new EntityResult( cup );
	}
}
