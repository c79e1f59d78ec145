/*
 * Proposes a group layout for a list of participants. It splits them in order into round-robin
 * groups, each sized so that every team plays gamesPerTeam games, and lists each pairing in each
 * group. For example, 10 participants with gamesPerTeam 3 give groupSize 4 and ceil(10 / 4) = 3
 * groups, of 4, 4 and 2 teams.
 */
package modules.web.core.rest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("cupinvite")
public class CupInviteResource {

	public static class AutoSetupParticipant {
		String id;
	}

	public static class AutoSetupPayload {
		int gamesPerTeam;
		String preferredStrategy;
		List<AutoSetupParticipant> participants;
	}


	public static class AutoSetupResponse {
		List<AutoSetupResponse_Group> groups;
	}

	public static class AutoSetupResponse_Group {
		int size;
		List<AutoSetupResponse_Group_Slot> slots;
		List<AutoSetupMatchTemplate> matches;
	}

	public static class AutoSetupResponse_Group_Slot {
		String participant;
	}

	public static class AutoSetupMatchTemplate {
		String home;
		String away;
		public AutoSetupMatchTemplate(String home, String away) {
			this.home = home;
			this.away = away;
		}
	}

	/**
	 * Returns null instead of throwing once the iterator is exhausted, and the slot loop uses that
	 * null as its stop signal.
	 */
	private static <E> E next(Iterator<E> it) {
		if (it.hasNext())
			return it.next();
		return null;
	}

	private static String id(AutoSetupParticipant asp) {
		return (asp == null ? null : asp.id);
	}

	@POST
	@Path("autosetup")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public AutoSetupResponse autosetup(AutoSetupPayload payload) {
		// One more than gamesPerTeam, since in a round robin each team meets every other team in
		// its group once.
		int groupSize = payload.gamesPerTeam + 1;
		int nrGroups = (int)Math.ceil( ((double)payload.participants.size()) / groupSize );
		ListIterator<AutoSetupParticipant> it = payload.participants.listIterator();

		AutoSetupResponse response = new AutoSetupResponse();
		response.groups = new ArrayList<AutoSetupResponse_Group>();
		for (int i = 0; i < nrGroups; i++) {
			AutoSetupResponse_Group group = new AutoSetupResponse_Group();
			group.size = groupSize;
			group.slots = new ArrayList<AutoSetupResponse_Group_Slot>();

			// add slots, and stop if we're out of participants
			for (int j = 0; j < groupSize; j++) {
				AutoSetupResponse_Group_Slot slot = new AutoSetupResponse_Group_Slot();
				slot.participant = id(next(it));
				// A null id ends the group, whether it comes from running out or from a
				// participant without an id. The size and slots are cut to j, and groupSize keeps
				// that value for any later group.
				if (slot.participant == null) {
					groupSize = j;
					group.size = groupSize;
					group.slots = group.slots.subList(0, j);
					break;
				} else {
					group.slots.add(slot);
				}

				// wait 100ms after each added participant
				try { Thread.sleep(100); } catch (InterruptedException e) {}
			}

			group.matches = new ArrayList<AutoSetupMatchTemplate>();
			// Adds each unordered pair once, with the lower slot at home: a group of 4 gives 6
			// matches and a group of 2 gives 1.
			for (int h = 0; h < groupSize; h++) {
				for (int a = h; a < groupSize; a++) {
					if (h != a) {
						group.matches.add(new AutoSetupMatchTemplate(group.slots.get(h).participant, group.slots.get(a).participant));
					}
				}
			}
			response.groups.add(group);
		}
		return response;
	}
}
