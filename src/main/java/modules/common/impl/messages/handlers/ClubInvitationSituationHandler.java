/*
 * Supplies message-template data for club invitations: getSituationLabels offers two placeholders
 * that read from a 'person' entry. getNameForPreview fills those keys with sample values, and
 * getName builds the real entry from each receiver. getReceivers casts the club post to the
 * RegClubPostWrapper its form produces and maps receivers to tags by group.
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
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class ClubInvitationSituationHandler implements MessageSituationHandler {

	@Override
	public List<Tuple<String, String>> getSituationLabels(Form form) {
		// Each tuple pairs a translated label with the placeholder text put into a message. The
		// 'person.' prefix matches the key getName registers.
		List<Tuple<String, String>> labels = new ArrayList<>();
		
		labels.add(Tuple.create(T.T("Förnamn"), "<'person.firstName' format='up'>"));
		labels.add(Tuple.create(T.T("Namn"), "<'person.name'>"));
		
		return labels;
	}
	
	@Override
	public Name getNameForPreview() {
		CompositeName n = new CompositeName();
		n.add("person.firstName", T.T("Peter"));
		n.add("person.name", T.T("Peter Persson"));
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
		
		// The entity must be a Post whose form wraps it as a RegClubPostWrapper; otherwise a cast
		// throws ClassCastException.
		RegClubPostWrapper cpw = (RegClubPostWrapper) p.getForm().wrap(p);

		Map<Receiver, Entity[]> receivers = new HashMap<Receiver, Entity[]>();
				
		// Every entry shares one empty tag array, and getName here does not read tags.
		Entity[] extraTags = new Entity[]{};
		
		// Any other group, including Leader from expandAll, leaves the map empty.
		switch (group) {
		case All: {
			for (Receiver recv : cpw.getReceivers()) {
				receivers.put(recv, extraTags);
			}
			
			break;
		}
		case ClubAdmin: {
			receivers.put(cpw.getContactReceiver(), extraTags);
			break;
		}
		default:
			break;
		}
		return receivers;
	}

	@Override
	public List<ReceiverGroups> getReceiverGroups() {
		List<ReceiverGroups> groups = new ArrayList<>();
		
		groups.add(ReceiverGroups.All);
		groups.add(ReceiverGroups.ClubAdmin);
		
		return groups;
	}

	@Override
	public List<ReceiverGroups> expandAll() {
		return Util.list(ReceiverGroups.ClubAdmin,
				ReceiverGroups.Leader);
	}

}
