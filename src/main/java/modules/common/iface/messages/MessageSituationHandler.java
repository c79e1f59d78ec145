/*
 * Lets each message situation supply its own behaviour: labels for a form, the receiver groups it
 * offers, the Name built for a receiver and its entities or for a preview, and how groups expand.
 * ReceiverGroups marks which people a group reaches, and ReceiverManager reads those flags when it
 * collects addresses.
 */
package modules.common.iface.messages;

import common.Tuple;
import common.mail.util.Receiver;
import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.regman.iface.Form;

public interface MessageSituationHandler {
	public List<Tuple<String, String>> getSituationLabels(Form form);
	public List<ReceiverGroups> getReceiverGroups();
	public Name getName(Receiver receiver, Entity[] entities);
	public Name getNameForPreview();
	public List<ReceiverGroups> expandAll();
	
	public enum ReceiverGroups {
		All(false, true, true, true),
		ClubAdmin(false, true, false, false),
		Leader(false, false, true, false),
		OnlyLeaders(true, false, true, false),
		Players(false, false, false, true);
		
		private boolean admin;
		private boolean excludeAdmin;
		private boolean leaders;
		private boolean players;		
		
		/**
		 * The parameters are not in field order: excludeAdmin comes first. For example,
		 * OnlyLeaders(true, false, true, false) leaves out the admin contact, drops leaders who
		 * share the admin's email, includes leaders and leaves out players.
		 */
		ReceiverGroups(boolean excludeAdmin, boolean admin, boolean leaders, boolean players) {
			this.excludeAdmin = excludeAdmin;
			this.admin = admin;
			this.leaders = leaders;
			this.players = players;
		}
		
		public boolean excludeAdmin() {
			return excludeAdmin;
		}		
		
		public boolean hasAdmin() {
			return admin;
		}
		
		public boolean hasLeaders() {
			return leaders;
		}
		
		public boolean hasPlayers() {
			return players;
		}
		
	}


}
