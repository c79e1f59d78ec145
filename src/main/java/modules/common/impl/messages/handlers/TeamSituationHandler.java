/*
 * Supplies message-template data for messages about a division: a person's first name and name,
 * plus the division name. getName fills 'person' from the receiver and 'division' from each
 * Division found among the tags. getNameForPreview supplies sample values for all three
 * placeholders. The groups are All, Leader and ClubAdmin, and expandAll returns ClubAdmin and
 * Leader.
 */
package modules.common.impl.messages.handlers;

import common.T;
import common.Tuple;
import common.Util;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.messages.MessageSituationHandler;
import modules.cup.iface.Division;
import modules.regman.iface.Form;

public class TeamSituationHandler implements MessageSituationHandler {

	@Override
	public List<Tuple<String, String>> getSituationLabels(Form form) {
		List<Tuple<String, String>> labels = new ArrayList<>();
		
		labels.add(Tuple.create(T.T("Förnamn"), "<'person.firstName' format='up'>"));
		labels.add(Tuple.create(T.T("Namn (Person)"), "<'person.name'>"));
		labels.add(Tuple.create(T.T("Namn (Grupp)"), "<'division.name'>"));

		return labels;
	}

	@Override
	public Name getName( Receiver receiver, Entity[] tags ) {
		CompositeName n = new CompositeName();
		// Uses the receiver's getName(), like the other handlers.
		n.add("person", receiver.getName());
		// The group is the division among the tags, as the senders tag it.
		for (Entity e : tags) {
			// Tags of other types are skipped. With no Division tag, no 'division' entry is added,
			// and each Division tag found adds one.
			if (e instanceof Division) {
				n.add("division", ((Division) e).getName());
			}
		}
		return n;
	}

	@Override
	public Name getNameForPreview() {
		CompositeName n = new CompositeName();
		n.add("person.firstName", T.T("Peter"));
		n.add("person.name", T.T("Peter Persson"));
		n.add("division.name", T.T("Grupp 3"));
		return n;
	}

	@Override
	public List<ReceiverGroups> getReceiverGroups() {
		List<ReceiverGroups> groups = new ArrayList<>();
		
		groups.add(ReceiverGroups.All);
		groups.add(ReceiverGroups.Leader);
		groups.add(ReceiverGroups.ClubAdmin);
		
		return groups;
	}

	@Override
	public List<ReceiverGroups> expandAll() {
		return Util.list(
				ReceiverGroups.ClubAdmin,
				ReceiverGroups.Leader);
	}

}
