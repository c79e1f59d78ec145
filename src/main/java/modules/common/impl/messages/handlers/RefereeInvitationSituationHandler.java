/*
 * Supplies message-template data for referee invitations: two person placeholders with matching
 * preview values, a name built only from the receiver, and the single group All.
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
import modules.regman.iface.Form;

public class RefereeInvitationSituationHandler implements MessageSituationHandler {

	@Override
	public List<Tuple<String, String>> getSituationLabels(Form form) {
		List<Tuple<String, String>> labels = new ArrayList<>();

		// Both placeholders read from the 'person' entry that getName adds. The preview fills the
		// same two keys with a sample name.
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
		// Tags are not used.
		n.add("person", receiver.getName());
		return n;
	}

	@Override
	public List<ReceiverGroups> getReceiverGroups() {
		List<ReceiverGroups> groups = new ArrayList<>();

		groups.add(ReceiverGroups.All);

		return groups;
	}

	@Override
	public List<ReceiverGroups> expandAll() {
		return Util.list(ReceiverGroups.All);
	}

}
