/*
 * Minimal handler with no placeholder labels and an empty preview name. getName registers only the
 * receiver's name under 'person', and All is both its one receiver group and the whole expandAll
 * result.
 */
package modules.common.impl.messages.handlers;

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

public class SimpleSituationHandler implements MessageSituationHandler {

	@Override
	public List<Tuple<String, String>> getSituationLabels(Form form) {
		List<Tuple<String, String>> list = new ArrayList<>();

		return list;
	}

	@Override
	public Name getNameForPreview() {
		CompositeName n = new CompositeName();
		
		return n;
	}

	@Override
	public Name getName(Receiver receiver, Entity[] tags) {
		// The tags argument is ignored, so the result depends only on the receiver.
		CompositeName n = new CompositeName();
		n.add("person", receiver.getName());
		return n;
	}

	@Override
	public List<ReceiverGroups> getReceiverGroups() {
		List<ReceiverGroups> list = new ArrayList<>();
		
		list.add(ReceiverGroups.All);
		
		return list;
	}

	@Override
	public List<ReceiverGroups> expandAll() {
		return Util.list(ReceiverGroups.All);
	}

}
