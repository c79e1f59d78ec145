/*
 * Builds the mail receivers for a club post and labels them. The contact person comes first, then
 * each team receiver whose email is new. Entries are matched by email so one person collects all
 * their teams, and `getText` renders a name followed by the role and team list.
 */
package renterio.regman.manager.dialog;

import common.T;
import common.Util;
import common.mail.util.Receiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.providers.label.StandardLabelProvider;

public class ReceiverTeamsLabelProvider extends StandardLabelProvider {
	public static class ReceiverEntry {
		
		/**
		 * Entries made here carry `rcpw`, and a non-null `rcpw` is what later marks the entry as
		 * the contact person in its label.
		 */
		public static ReceiverEntry contactPerson(RegClubPostWrapper rcpw, Receiver contactReceiver) {
			ReceiverEntry e = new ReceiverEntry();
			e.receiver = contactReceiver;
			e.rcpw = rcpw;
			return e;
		}

		/**
		 * Leaves `rcpw` null, so the label shows only teams.
		 */
		public static ReceiverEntry leader(Receiver r) {
			ReceiverEntry e = new ReceiverEntry();
			e.receiver = r;
			
			return e;
		}

		public Receiver receiver;
		public RegClubPostWrapper rcpw;
		/**
		 * Keeps teams in the order they were added and drops repeats.
		 */
		public Set<TeamSubPostWrapper> teams = new LinkedHashSet<TeamSubPostWrapper>();
	}

	public static List<ReceiverEntry> getReceivers(RegClubPostWrapper rcpw) {
		Map<String, ReceiverEntry> map = new HashMap<String, ReceiverEntry>();
		List<ReceiverEntry> list = new ArrayList<ReceiverEntry>();
		
		Receiver contact = rcpw.getContactReceiver();
		ReceiverEntry contactEntry = ReceiverEntry.contactPerson(rcpw, contact);
		list.add(contactEntry);
		// Keying the contact by email means a team receiver with the same email is merged into the
		// contact entry instead of being listed twice.
		map.put(contact.email, contactEntry);
		
		// Teams marked "removed" are skipped.
		for(TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
			for (Receiver r : tspw.getReceivers()) {
				if (map.containsKey(r.email) == false) {
					ReceiverEntry e = ReceiverEntry.leader(r);
					
					list.add(e);
					map.put(r.email, e);
				}
				// Looked up again so new and existing entries alike gain this team.
				ReceiverEntry e = map.get(r.email);
				e.teams.add(tspw);
			}
		}


		
		return list;
	}
	
	/**
	 * Returns a new mutable list on each call.
	 */
	public static List<ReceiverEntry> emptyList() {
		return new ArrayList<ReceiverEntry>();
	}
	
	/**
	 * An entry with a role or teams gets them joined by a comma inside one parenthesis after the
	 * name; an entry with neither shows the bare name.
	 */
	public String getText(Object o) {
		ReceiverEntry t = (ReceiverEntry)o;
		Receiver r = t.receiver;
		Set<TeamSubPostWrapper> teams = t.teams;

		String suffix = "";
		if (teams.size() > 0 || t.rcpw != null) {
			List<String> suffixParts = new ArrayList<String>();
		
			if (t.rcpw != null)
				suffixParts.add(T.T("Kontaktperson"));
			
			if (teams.size() > 0) {
				String teamsString = T.and(Util.getNamedList(teams, "<'category.name' post=' '><'suffix'>"));
				suffixParts.add(teamsString);
			}
			
			suffix = " (" + Util.join(suffixParts, ", ") + ")";
		}
		
		String title = r.name + suffix;

		return title;
	}
	
}
