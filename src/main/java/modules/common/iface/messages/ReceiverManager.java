/*
 * Collects the mail receivers for a set of registration posts and one receiver group. Callers
 * first set it up through the chaining methods: filters with the collection that converts items
 * for them, sources to skip, and a cup's blacklist. They then call getReceivers. For each source
 * that is not skipped and that passes every filter, the admin contact can be added. For club
 * posts, the method walks down into teams that are not removed and collects leaders and players.
 * Addresses that are blank or blacklisted are dropped, and each one left is wrapped as
 * ReceiverData tagged with its source post. The static unique method then drops duplicates by
 * email, or by phone for SMS.
 */
package modules.common.iface.messages;

import common.ProgressListener;
import common.Util;
import common.mail.Blacklisted;
import common.mail.util.Receiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Entity;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.SMSImpl;
import modules.cup.iface.Cup;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import renterio.regman.manager.filters.FilterCollection;
import renterio.regman.manager.filters.PostWrapperFilter;
import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class ReceiverManager<PW extends RootPostWrapper> {
	/**
	 * Filters pile up over every filter call. Null filters are never stored.
	 */
	private List<PostWrapperFilter<PW>> filters;
	/**
	 * Sources skipped by getReceivers, matched through contains and so through equals.
	 */
	private List<PW> tabus;
	/**
	 * Empty until withoutBlacklisted gets a non-null cup. Lookups lowercase the address first, so
	 * an entry matches only if it is stored in lowercase.
	 */
	private Set<String> blacklisted;
	/**
	 * Converts each source before the filters test it. Every public filter call replaces it, so
	 * only the last collection given is used.
	 */
	private FilterCollection<?, ?> filterCollection;

	public ReceiverManager() {
		this.filters = new ArrayList<PostWrapperFilter<PW>>();
		this.tabus = new ArrayList<PW>();
		this.blacklisted = new HashSet<String>();
	}

	/**
	 * Dropping null means filter(fc, null) records the collection and adds no filter.
	 */
	private ReceiverManager<PW> filter(PostWrapperFilter<PW> filter) {
		if (filter != null) {
			this.filters.add(filter);
		}
		return this;
	}
	
	/**
	 * Sets the collection and appends at most one filter.
	 */
	public ReceiverManager<PW> filter(FilterCollection<?, ?> fc, PostWrapperFilter<PW> filter) {
		this.filterCollection = fc;
		filter(filter);
		return this;
	}
	
	/**
	 * Appends every non-null filter in the list to those already held.
	 */
	public ReceiverManager<PW> filter(FilterCollection<?, ?> fc, List<PostWrapperFilter<PW>> filters) {
		this.filterCollection = fc;
		for (PostWrapperFilter<PW> filter : filters) {
			filter(filter);
		}
		return this;
	}

	/**
	 * Copies the list and replaces any earlier one, so only the last call's sources are skipped.
	 */
	public ReceiverManager<PW> without(List<PW> tabus) {
		this.tabus = new ArrayList<PW>(tabus);
		return this;
	}

	/**
	 * Reports one unit of work for each source that is not skipped. Ten sources with two of them
	 * skipped report eight units. The listener must not be null.
	 */
	public List<ReceiverData> getReceivers(List<PW> sourceEntities, MessageSituationHandler.ReceiverGroups recieverGroup, ProgressListener pl) {

		List<ReceiverData> receivers = new ArrayList<>();

		for (PW source : sourceEntities) {

			if (tabus.contains(source)) {
				continue;
			}

			List<Receiver> recvs = getReceivers(source, recieverGroup);

			for (Receiver r : recvs) {
				// The blank check runs first, which keeps isBlacklisted from lowercasing a null
				// address.
				if (validEmail(r.email) && !isBlacklisted(r.email)) {
					// Each receiver gets a new one-element tag array holding its source post.
					receivers.add(new ReceiverData(r, new Entity[] { source.getPost() }));
				}
			}

			pl.work(1);
		}
		return receivers;
	}

	/**
	 * If any filter rejects the converted item, the result is empty: no admin, no leaders, no
	 * players. The cast to PW is unchecked.
	 */
	public List<Receiver> getReceivers(PW pw, MessageSituationHandler.ReceiverGroups receiverGroup) {
		
		if (!filters.isEmpty()) {
			PW filterItem = (PW) filterCollection.convertElement(pw);
			for (PostWrapperFilter<PW> filter : filters) {
				if (!filter.accept(filterItem)) {
					return new ArrayList<>();
				}
			}
		}
		// The contact is fetched even when the group has no admin, because the excludeAdmin check
		// compares team emails against it.
		Receiver adminReceiver = pw.getContactReceiver();
		
		List<Receiver> recvs = new ArrayList<>();
		
		if (receiverGroup.hasAdmin()) {
			recvs.add(adminReceiver);
		}
		
		// Only club posts are walked into teams. Any other wrapper yields at most the admin
		// contact, so Leader on a non-club post gives an empty list.
		if ((receiverGroup.hasLeaders() || receiverGroup.hasPlayers()) && pw instanceof RegClubPostWrapper) {
			for (TeamSubPostWrapper tspw : ((RegClubPostWrapper) pw).getTeams().without("removed")) {
				List<Receiver> rr = getReceivers(tspw, receiverGroup);
				for (Receiver r : rr) {
					// With OnlyLeaders, a leader whose email matches the club contact's, as
					// Util.emailMatches judges it, is left out.
					if (receiverGroup.excludeAdmin()) {
						if (!Util.emailMatches(r.email, adminReceiver.email)) {
							recvs.add(r);
						}
					} else {
						recvs.add(r);
					}		
				}
					
			}
		}
		
		return recvs;
	}
		
	/**
	 * At team level only PostWrapperTeamFilter instances are asked, through acceptTeam. Other
	 * filters have no effect here.
	 */
	private List<Receiver> getReceivers(TeamSubPostWrapper tspw, MessageSituationHandler.ReceiverGroups receiverGroup) {
		
		for (PostWrapperFilter<PW> filter : filters) {
			if (filter instanceof PostWrapperTeamFilter) {
				if (!((PostWrapperTeamFilter) filter).acceptTeam(tspw)) {
					return new ArrayList<>();
				}
			}
		}		
		
		List<Receiver> recvs = new ArrayList<>();
		
		if (receiverGroup.hasLeaders()) {
			// Removed leaders are excluded. Leaders whose email Util.isNullOrEmpty flags are
			// skipped. Whitespace-only addresses are caught later by validEmail.
			for(TeamTeamleaderSubPostWrapper ttspw : tspw.getTeamleaders().without("removed")) {
				if (!Util.isNullOrEmpty(ttspw.getEmail())) {
					recvs.add(ttspw.getReceiver());
				}
			}
		}
		
		if (receiverGroup.hasPlayers()) {
			// Players follow the same rules as leaders: removed ones are excluded and empty emails
			// skipped.
			for(TeamPlayerSubPostWrapper tpspw : tspw.getPlayers().without("removed")) {
				if (!Util.isNullOrEmpty(tpspw.getEmail())) {
					recvs.add(tpspw.getReceiver());
				}
			}
			
		}
		
		return recvs;		
	}
	
	private boolean validEmail(String email) {
		return !StringUtils.isBlank(email);
	}

	private boolean isBlacklisted(String email) {
		boolean isBlacklisted = this.blacklisted.contains(email.toLowerCase());
		return isBlacklisted;
	}

	/**
	 * A null cup leaves the current set as it is. A non-null cup replaces it rather than adding to
	 * it.
	 */
	public ReceiverManager<PW> withoutBlacklisted(Cup cup) {
		if (cup != null) {
			this.blacklisted = Blacklisted.getBlacklisted(cup.getId());
		}
		return this;
	}
	
	/**
	 * The deduplication key: the receiver's phone for SMS, its email otherwise, together with the
	 * tag array compared by content. The "" + concatenation turns a null phone or email into the
	 * text "null", so such receivers share one key instead of throwing.
	 */
	private static final class ReceiverKey {
		public final String receiver;
		public final Entity[] tags;

		public ReceiverKey(ReceiverData data, Class<? extends MessageImpl> messageType) {
			// The class is compared by identity, so a subclass of SMSImpl is keyed by email.
			if (messageType == SMSImpl.class) {
				this.receiver = "" + data.receiver.phone;
				this.tags = data.tags;
			} else {
				this.receiver = "" + data.receiver.email;
				this.tags = data.tags;
			}
		}

		public int hashCode() {
			return receiver.hashCode() * 31 * 31 + Arrays.hashCode(tags);
		}

		public boolean equals(Object obj) {
			if (obj instanceof ReceiverKey) {
				ReceiverKey rd = (ReceiverKey) obj;
				return ObjectUtils.equals(this.receiver, rd.receiver) && Arrays.equals(this.tags, rd.tags);
			} else {
				return false;
			}
		}
	}

	/**
	 * The first entry seen for each key is kept. Two entries with the same email and the same
	 * single post tag become one. The result follows HashMap order, not input order.
	 */
	public static List<ReceiverData> unique(Collection<ReceiverData> receivers, Class<? extends MessageImpl> messageType) {
		Map<ReceiverKey, ReceiverData> map = new HashMap<>();
		for (ReceiverData data : receivers) {
			ReceiverKey key = new ReceiverKey(data, messageType);
			if (!map.containsKey(key)) {
				map.put(key, data);
			}
		}
		return new ArrayList<ReceiverData>(map.values());
	}
}
