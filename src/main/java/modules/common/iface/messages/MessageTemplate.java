/*
 * Defines a message template: its situation, the messages sent from it, body and subject texts, a
 * name and the owning cup. The nested MessageSituation enum ties each situation to the handler
 * that supplies its labels, receiver groups and naming.
 */
package modules.common.iface.messages;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Text;
import modules.common.impl.messages.handlers.ClubInvitationSituationHandler;
import modules.common.impl.messages.handlers.LeagueFormSituationHandler;
import modules.common.impl.messages.handlers.PersonSituationHandler;
import modules.common.impl.messages.handlers.RefereeFormSituationHandler;
import modules.common.impl.messages.handlers.RefereeInvitationSituationHandler;
import modules.common.impl.messages.handlers.SimpleSituationHandler;
import modules.common.impl.messages.handlers.StandardFormSituationHandler;
import modules.common.impl.messages.handlers.TeamSituationHandler;
import modules.cup.iface.Cup;

public interface MessageTemplate extends Entity {
	public MessageSituation getSituation();
	public List<Message> getSentMessages();
	public Text getBody();
	public Text getSubject();
	public Name getName();
	public void setName(String name);
	public Cup getCup();
	
	public enum MessageSituation {
		/**
		 * Each handler is built once, when the enum class is initialized. One instance serves
		 * every template and message with that situation, so any state a handler keeps is shared
		 * across all of them.
		 */
		Simple(new SimpleSituationHandler()),
		Person(new PersonSituationHandler()),
		StandardForm(new StandardFormSituationHandler()),
		LeagueForm(new LeagueFormSituationHandler()),
		Team(new TeamSituationHandler()),
		Referee(new RefereeFormSituationHandler()),
		ClubInvitation(new ClubInvitationSituationHandler()),
		RefereeInvitation(new RefereeInvitationSituationHandler());	
	
		private MessageSituationHandler handler;
		MessageSituation(MessageSituationHandler handler_){
			handler = handler_;	
		}
		
		/**
		 * Returns the shared handler for this situation, never a new one.
		 */
		public MessageSituationHandler getHandler() {
			return handler;
		}
	}
}
