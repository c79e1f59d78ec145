/*
 * Supplies message-template data for standard registration posts, choosing which placeholders to
 * offer from the current cup's enabled modules and, for OCR, from the form. getNameForPreview
 * fills sample values, including an amount to pay and links built from the current environment's
 * base domain. getName adds the receiver under 'person' and, under 'post', the name of the post
 * that findPost finds among the tags.
 */
package modules.common.impl.messages.handlers;

import common.T;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.messages.MessageSituationHandler;
import modules.cup.iface.Cup;
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;

public class StandardFormSituationHandler implements MessageSituationHandler {

	@Override
	public List<Tuple<String, String>> getSituationLabels( Form form ) {
		List<Tuple<String, String>> labels = new ArrayList<>();

		labels.add(Tuple.create(T.T("Förnamn"), "<'person.firstName' format='up'>"));
		labels.add(Tuple.create(T.T("Namn"), "<'person.name'>"));
		labels.add(Tuple.create(T.T("AnmälningsNr"), "<'post.registrationNumber'>"));
		// The superinvite flag is read once and hides the OCR, team-account link, reset-password
		// and amount-to-pay labels. For example, with superinvite off, a null form and no other
		// modules the list has 10 entries; with superinvite and players on it has 7.
		boolean superinvite = Context.getContext().getCup().uses(Cup.Modules.superinvite);
		if (!superinvite) {
			// A null form always gets the OCR label. A non-null form must be a RegClubForm, or the
			// cast throws ClassCastException, and gets the label only when OCR is enabled.
			if (form != null) {
				RegClubForm rcform = (RegClubForm)form;
				if (rcform.isOCREnabled().isTrue()) {
					labels.add(Tuple.create(T.T("OCR-nummer"), "<'post.ocr'>"));
				}
			} else {
				labels.add(Tuple.create(T.T("OCR-nummer"), "<'post.ocr'>"));
			}
		}
		if (!superinvite) {
			labels.add(Tuple.create( T.T( "Länk till lagkonto" ), "<'post.editUrl'>" ));
		}
		if (Context.getContext().getCup().uses( Cup.Modules.players )) {
			labels.add(Tuple.create( T.T( "Länk till spelarreg utan inlogg" ), "<'post.editPlayerUrl'>" ));
		}
		if (Context.getContext().getCup().uses( Cup.Modules.teamScheduling )) {
			labels.add(Tuple.create( T.T( "Länk till lag-schemaläggning" ), "<'post.teamSchedulingUrl'>" ));
		}
		if (Context.getContext().getCup().uses( Cup.Modules.lodgingPersons )) {
			labels.add(Tuple.create( T.T( "Länk till namnlistor" ), "<'post.lodgingPersonsUrl'>" ));
		}
		// These three labels are offered in every cup.
		labels.add(Tuple.create( T.T( "Länk till ekonomisida utan inlogg" ), "<'post.externalEconomyUrl'>" ));
		labels.add(Tuple.create( T.T( "Länk till spelschema för förening" ), "<'post.scheduleUrl'>" ));
		labels.add(Tuple.create( T.T( "Klubbnamn" ), "<'post.name'>" ));
		if (!superinvite) {
			labels.add(Tuple.create(T.T( "Återställ-lösenordslänk" ), " <'person.resetPasswordUrl'> "));
		}
		if (!superinvite) {
			labels.add(Tuple.create( T.T( "Kvar att betala" ), "<'post.topay_normalized'>" ));
		}
		return labels;
	}

	@Override
	public Name getName( Receiver receiver, Entity[] tags ) {
		CompositeName n = new CompositeName();
		n.add("person", receiver.getName());
		// A tags array without a Post makes findPost return null, and wrap() then throws
		// NullPointerException.
		n.add("post", findPost(tags).wrap().getName());
		return n;
	}

	@Override
	public Name getNameForPreview() {
		
		CompositeName n = new CompositeName();
		n.add("person.firstName", T.T("Peter"));
		n.add("person.name", T.T("Peter Persson"));
		n.add("post.registrationNumber", "1003");
		n.add("post.name", T.T("Sankt Peters BK"));
		n.add("post.ocr", "9900100352");
		n.add("post.editUrl", "https://reg." + Cup.Environment.getCurrent().baseDomain() + "/edit/reg/1003");
		n.add("post.editPlayerUrl", "https://reg." + Cup.Environment.getCurrent().baseDomain() + "/players");
		n.add("post.teamSchedulingUrl", "https://reg." + Cup.Environment.getCurrent().baseDomain() + "/teamschedule");
		n.add("post.externalEconomyUrl", "https://reg." + Cup.Environment.getCurrent().baseDomain() + "/economy");
		n.add("post.scheduleUrl", "https://results." + Cup.Environment.getCurrent().baseDomain() + "/schedule");
		n.add("person.resetPasswordUrl", "https://reg." + Cup.Environment.getCurrent().baseDomain() + "/changepassword");
		// The amount is added as a double, not a string like the other sample values.
		n.add("post.topay_normalized", 1440.0);

		return n;
	}

	/**
	 * Returns the first Post among the tags, or null if there is none.
	 */
	private Post findPost( Entity[] tags ) {
		for (Entity e : tags) {
			if (e instanceof Post) { return (Post) e; }
		}

		return null;
	}

	@Override
	public List<ReceiverGroups> expandAll() {
		return Util.list(
				ReceiverGroups.ClubAdmin,
				ReceiverGroups.Leader);
	}

	@Override
	public List<ReceiverGroups> getReceiverGroups() {
		List<ReceiverGroups> groups = new ArrayList<>();
		
		groups.add(ReceiverGroups.ClubAdmin);
		groups.add(ReceiverGroups.All);
		
		return groups;
	}

}
