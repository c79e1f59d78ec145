/*
 * Supplies message-template data for league posts: labels and preview values for person
 * placeholders and a reset-password link, plus receivers taken from the form's LeaguePostWrapper.
 * getReceivers tags every receiver with the post. The groups it fills are ClubAdmin (the contact),
 * Players (the wrapper's receivers) and All (both).
 */
package modules.common.impl.messages.handlers;

import common.T;
import common.Tuple;
import common.Util;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.messages.MessageSituationHandler;
import modules.cup.iface.Cup;
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.wrap.club.LeaguePostWrapper;

public class LeagueFormSituationHandler implements MessageSituationHandler {

	@Override
	public List<Tuple<String, String>> getSituationLabels(Form form) {
		List<Tuple<String, String>> labels = new ArrayList<>();
		
		labels.add(Tuple.create(T.T("Förnamn"), "<'person.firstName' format='up'>"));
		labels.add(Tuple.create(T.T("Namn"), "<'person.name'>"));
		// This placeholder value carries a space on each side, unlike the other two labels.
		labels.add(Tuple.create(T.T("Återställ-lösenordslänk"), " <'person.resetPasswordUrl'> "));
		
		
		return labels;
	}
	
	@Override
	public Name getNameForPreview() {
		CompositeName n = new CompositeName();
		n.add("person.firstName", T.T("Peter"));
		n.add("person.name", T.T("Peter Persson"));
		n.add("person.resetPasswordUrl", "https://reg." + Cup.Environment.getCurrent().baseDomain() + "/changepassword");
		return n;
	}
	
	@Override
	public Name getName(Receiver receiver, Entity[] tags) {
		CompositeName n = new CompositeName();
		n.add("person", receiver.getName());
		return n;
	}

	public Map<Receiver, Entity[]> getReceivers(Entity entity, ReceiverGroups group) {
		Post p = (Post) entity;
		
		// All entries share this one-element tag array holding the post.
		Entity[] extraTags = new Entity[]{p};
		
		LeaguePostWrapper lpw = (LeaguePostWrapper) p.getForm().wrap(p);

		Map<Receiver, Entity[]> receivers = new HashMap<Receiver, Entity[]>();
		
		switch (group) {
		case All: {
			// The contact is put first. If the wrapper's receivers hold an equal Receiver, the
			// HashMap keeps a single entry with the same tags, so no one is listed twice.
			receivers.put(lpw.getContactReceiver(), extraTags);
			for (Receiver recv : lpw.getReceivers()) {
				receivers.put(recv, extraTags);
			}
			break;
		}
		case ClubAdmin: {
			receivers.put(lpw.getContactReceiver(), extraTags);
			break;
		}
		case Players: {
			for (Receiver recv : lpw.getReceivers()) {
				receivers.put(recv, extraTags);
			}
			break;
		}
		// Any other group yields an empty map.
		default:
			break;
		}
		return receivers;
	}

	@Override
	public List<ReceiverGroups> getReceiverGroups() {
		List<ReceiverGroups> groups = new ArrayList<>();
		
		groups.add(ReceiverGroups.ClubAdmin);
		groups.add(ReceiverGroups.Players);
		groups.add(ReceiverGroups.All);
		
		return groups;
	}

	@Override
	public List<ReceiverGroups> expandAll() {
		// Together these two groups cover the same receivers that the All case puts in the map.
		return Util.list(
				ReceiverGroups.ClubAdmin,
				ReceiverGroups.Players
				);
	}

}
