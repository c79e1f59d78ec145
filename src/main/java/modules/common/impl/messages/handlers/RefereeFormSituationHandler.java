/*
 * Supplies message-template data for local referee posts: person placeholders, a referee schedule
 * link and an edit link, with preview links built from the current environment's base domain.
 * getReceivers sends only to the post's contact and tags that entry with the post. getName relies
 * on that tag, through findPost, to add the post's name under 'post'.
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
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class RefereeFormSituationHandler implements MessageSituationHandler {

	@Override
	public List<Tuple<String, String>> getSituationLabels(Form form) {
		List<Tuple<String, String>> labels = new ArrayList<>();

		labels.add(Tuple.create(T.T("Förnamn"), "<'person.firstName' format='up'>"));
		labels.add(Tuple.create(T.T("Namn"), "<'person.name'>"));
		labels.add(Tuple.create(T.T( "Länk till domarschema" ), "<'post.refereeScheduleUrl'>"));
		labels.add(Tuple.create(T.T( "Länk till redigering" ), "<'post.editUrl'>"));
		
		return labels;
	}

	@Override
	public Name getNameForPreview() {
		CompositeName n = new CompositeName();

		n.add("person.firstName", T.T("Peter"));
		n.add("person.name", T.T("Peter Persson"));
		n.add("post.refereeScheduleUrl", "https://results." + Cup.Environment.getCurrent().baseDomain() + "/results/referee");
		n.add("post.editUrl", "https://reg." + Cup.Environment.getCurrent().baseDomain() + "/");

		return n;
	}

	@Override
	public Name getName(Receiver receiver, Entity[] tags) {
		CompositeName n = new CompositeName();
		n.add("person", receiver.getName());
		// If no tag is a Post, findPost returns null and the wrap() call throws
		// NullPointerException. Tags built by getReceivers always contain the post.
		n.add("post", findPost(tags).wrap().getName());
		return n;
	}

	/**
	 * Returns the first Post in tags, scanning in order, or null when none is present or the array
	 * is empty.
	 */
	private Post findPost(Entity[] tags) {
		for (Entity e : tags) {
			if (e instanceof Post) {
				return (Post)e;
			}
		}
		
		return null;
	}

	/**
	 * The group argument is not read: every group gives the same single contact entry.
	 */
	public Map<Receiver, Entity[]> getReceivers(Entity entity, ReceiverGroups group) {
		Post p = (Post) entity;

		// The casts require a Post whose form wraps it as a LocalRefereePostWrapper.
		LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) p.getForm().wrap(p);

		Map<Receiver, Entity[]> receivers = new HashMap<Receiver, Entity[]>();
		Entity[] extraTags = new Entity[] { p };

		receivers.put(lrpw.getContactReceiver(), extraTags);

		return receivers;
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
