/*
 * Implements CopperManager by calling CopperClient directly, mapping local organizers, users and
 * editions to remote companies, persons and opportunities. Each sync first resolves an existing
 * remote id through a find* helper. Each helper searches remotely by stored local id, then by
 * other keys, and finally falls back to CopperEntityCache. The sync then updates that record, or
 * creates one and records the new id with CopperEntityCache.relate. ensureEntitySynced returns a
 * remote id for any supported entity, creating the record if needed. The edition and user
 * membership syncs compare remote person–opportunity links with local CupAdmin data, removing
 * links that no longer apply and adding missing ones.
 */
package common.prosperworks;

import common.Util;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.prosperworks.Copper.CopperActivity;
import common.prosperworks.Copper.CopperActivityParent;
import common.prosperworks.Copper.CopperCompany;
import common.prosperworks.Copper.CopperOpportunity;
import common.prosperworks.Copper.CopperPerson;
import common.prosperworks.Copper.CopperRelatedResource;
import common.prosperworks.Copper.CopperTask;
import common.prosperworks.Copper.CopperTaskTag;
import common.telavox.SupportCalls;

import db.construction.schemas.RelIntercomConversationPartCopperActivityId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.impl.EditionImpl;

public class ServerCopperManager extends CopperManager {
	
	public static ServerCopperManager server() { return (ServerCopperManager) me(); }
	
	public ServerCopperManager() {}
	
	
	
	/**
	 * Search order is stored organizer id, then org number, then name, then the local cache; null
	 * means no match, and callers then create a company.
	 */
	private Integer findCompany(Organizer organizer) {
		CopperCompany existing = CopperClient.findCompanyByOrganizerId(organizer.getId());
		if (existing == null) {
			List<CopperCompany> existings = CopperClient.findCompanyByOrgNumber(organizer.getOrgNumber());
			// An org number match is used only when it is unique; for example, two companies
			// sharing one org number fall through to the name lookup.
			if (existings.size() == 1) {
				existing = Util.first(existings);
			}
		}
		if (existing == null) existing = CopperClient.findCompanyByName(organizer.getNameString());
		
		if (existing == null) {
			return CopperEntityCache.getCopperId(organizer);
		}
		return existing.id;
	}
	
	/**
	 * Looks up by stored user id, then by email, then in the local cache; null tells callers to
	 * create a person.
	 */
	private Integer findPerson(User user) {
		CopperPerson existing = CopperClient.findPersonByUserId(user.getId());
		if (existing == null) existing = CopperClient.findPersonByEmail(user.getEmail());
		
		if (existing == null) {
			return CopperEntityCache.getCopperId(user);
		}
		return existing.id;
	}
	
	private Integer findOpportunity(Edition edition) {
		CopperOpportunity existing = CopperClient.findOpportunityByEditionId(edition.getId());
		// The name searched is the cup name, a space, then the edition name.
		if (existing == null) existing = CopperClient.findOpportunityByName(edition.getCup().getNameString() + " " + edition.getNameString());
		
		if (existing == null) {
			return CopperEntityCache.getCopperId(edition);
		}
		return existing.id;
	}
	
	
	@Override
	public void syncOrganizer(Organizer organizer) {
		// A null organizer is ignored.
		if (organizer == null) return;
		CopperCompany pc = new CopperCompany(organizer);
		
		Integer existingId = findCompany(organizer); 
		
		if (existingId != null) {
			// Put
			CopperClient.putCompany(existingId, pc);
		} else {
			// Post
			pc = CopperClient.postCompany(pc);
			// Only a newly posted company needs relating; an update reuses an id that was already
			// found.
			CopperEntityCache.relate(organizer, pc.id);
		}
	}
	
	@Override
	public void syncPerson(User user) {
		// Ensure organizer exists in copper
		if (user == null) return;
		// Only the most recent admin record for this email decides which organizer is synced
		// first.
		CupAdmin latestAdmin = CupAdmin.getLatest(user.getEmail());
		if (latestAdmin != null && latestAdmin.getCup() != null) {
			ensureEntitySynced(latestAdmin.getCup().getOrganizer());
		}
		
		CopperPerson cp = new CopperPerson(user);
		Integer existingId = findPerson(user);
		
		if (existingId != null) {
			// Put
			CopperClient.putPerson(existingId, cp);
		} else {
			// Post
			cp = CopperClient.postPerson(cp);
			CopperEntityCache.relate(user, cp.id);
		}
		
	}
	
	@Override
	public void syncEdition(Edition edition) {
		// Computed before any remote calls. When it is false, an existing opportunity is removed
		// and a missing one is not created, but the organizer is still synced.
		boolean shouldBySynced = Copper.shouldSync(edition);
		
		// Ensure organizer exists in copper
		ensureEntitySynced(edition.getCup().getOrganizer());
		
		CopperOpportunity co = new CopperOpportunity(edition);
		
		Integer existingId = findOpportunity(edition); 
		
		if (existingId != null) {
			// Put
			if (shouldBySynced) {
				CopperClient.putOpportunity(existingId, co);
			} else {
				CopperClient.removeOpportunity(existingId);
			}
		} else if (shouldBySynced) {
			// POST/create new
			Integer company_id = co.company_id;
			co = CopperClient.postOpportunity(co);
			CopperEntityCache.relate(edition, co.id);
			
			if (company_id != null) {
				CopperClient.ensureOnlyOneCompanyOnOpportunity(co.id, company_id);
			}
		}
	}
	
	/**
	 * Syncs the editions of all Cups where a user is admin
	 * @param user
	 */
	@Override
	public void syncUserEditions(User user) {
		// Creates the remote person if none exists, so the id is non-null for a non-null user.
		Integer copperPersonId = ensureEntitySynced(user);
		
		// remove from copper editions where user is no admin
		Set<Integer> editionIdsAlreadyConnected = new HashSet<>();
		List<CopperOpportunity> ops = CopperClient.getPersonOpportunities(copperPersonId);
		for (CopperOpportunity op : ops) {
			
			// Fetches each linked opportunity again, one extra CopperClient call per link, which
			// the queue runner's throttle also counts.
			op = CopperClient.getOpportunity(op.id);
			Integer editionId = op.getEditionId();
			// Opportunities with no edition id, or whose edition no longer loads, are left linked.
			if (editionId == null) continue;
			Edition e = (Edition) EntityFactory.get(editionId, EditionImpl.class);
			if (e == null) continue;
			if (userHasEdition(user, e)) {
				editionIdsAlreadyConnected.add(e.getId());
			} else {
				// user should not have  this edition in copper
				CopperClient.unrelatePersonOpportunity(copperPersonId, op.id);
			}
		}
		
		// add to copper all edition where admin
 		for (Edition ed : getUserEditions(user)) {
			if (Copper.shouldSync(ed)) {
				Integer copperId = ensureEntitySynced(ed);
				if (!editionIdsAlreadyConnected.contains(ed.getId())) {
					CopperClient.relatePersonOpportunity(copperPersonId, copperId);
				}
			}
 		}
		
	}
	
	/**
	 * Syncs all users who are admins of a Cup.
	 * @param edition
	 */
	@Override
	public void syncEditionUsers(Edition edition) {
		if(edition == null) return;
		
		// Editions that should not sync get no opportunity and no person links.
		if (!Copper.shouldSync(edition)) {
			return;
		}
		
		Integer copperOpportunityId = ensureEntitySynced(edition);
		
		// remove from copper users that are no admins
		Set<Integer> userIdsAlreadyConnected = new HashSet<>();
		List<CopperPerson> list = CopperClient.getOpportunityPersons(copperOpportunityId);
		for (CopperPerson cp : list) {
			// Each linked person is fetched again to read the stored user id.
			cp = CopperClient.getPerson(cp.id);
			Integer userId = cp.getUserId();
			if (userId == null) continue;
			User u = (User) EntityFactory.get(userId, UserImpl.class);
			if (u == null) continue;
			if (userHasEdition(u, edition)) {
				userIdsAlreadyConnected.add(u.getId());
			} else {
				CopperClient.unrelatePersonOpportunity(cp.id, copperOpportunityId);
			}
		}
		
		// add to copper users that are admins
		for (CupAdmin ca : edition.getCup().getAdmins(true)) {
			User u = ca.getUser();
			if (u == null) continue;
			if (HierarchyGuard.isGod(u)) continue;
			Integer copperId = ensureEntitySynced(u);
			if (!userIdsAlreadyConnected.contains(u.getId())) {
				CopperClient.relatePersonOpportunity(copperId, copperOpportunityId);
			}
		}
		
	}
	
	@Override
	public void syncActivity(CopperActivity ca) {
		doSyncActivity(ca);
	}
	
	@Override
	public void syncActivityForIntercom(CopperActivity ca, String intercomConversationId, String intercomConversationPartId, String email) {
		// Check whether activity already exists by conversation part id and email
		ca.id = RelIntercomConversationPartCopperActivityId.exists(intercomConversationPartId, email);
		
		Long copperActivityId = doSyncActivity(ca);
		if (copperActivityId != null) {
			// Store relation to the copper activity
			RelIntercomConversationPartCopperActivityId.relate(intercomConversationId, intercomConversationPartId, email, copperActivityId);
			Logga.Debug("IntercomWebhook", "addcomment/note to copper: email:" +
					 email);
		} else {
			Logga.Debug("IntercomWebhook", "No activity added for " + email);
		}
	}
	
	@Override
	public void syncActivityForTelavox(CopperActivity ca, String number, long calledAt, String direction) {
		Long copperActivityId = doSyncActivity(ca);
		if (copperActivityId == null) copperActivityId = -2L; // If not successful, store -2 as marker
		SupportCalls.setCopperActivityId(copperActivityId, number, calledAt, direction);
	}
	
	private Long doSyncActivity(CopperActivity ca) {
		// Post or put the activity once for each parent
		Set<CopperActivityParent> parents = ca.parent.realize();
		Long oneId = null;
		for (CopperActivityParent parent : parents) {
			ca.parent = parent;
			if (ca.id == null) {
				oneId = CopperClient.postActivity(ca).id;
			} else {
				oneId = CopperClient.putActivity(ca.id, ca).id;
			}
		}
		return oneId;
	}
	
	@Override
	public void createTask(User user, String name, Date due_date, Date reminder_date, Entity entity, CopperTaskTag[] tags) {
		CopperTask task = new CopperTask();
		
		task.name = name;
		
		//find related resource
		Integer relatedCopperId = ensureEntitySynced(entity);
		// The task is attached to a resource only when the entity resolves to a remote id.
		if (relatedCopperId != null) task.related_resource = new CopperRelatedResource(relatedCopperId, Copper.getCopperType(entity));
		
		// find assignee id
		task.assignee_id = Copper.getCopperAdminId(user);
		
		// Copper wants seconds
		task.due_date = due_date.getTime()/1000;
		
		// For example, 90500 ms becomes 90 seconds; a null reminder stays null, while due_date
		// must be non-null.
		task.reminder_date = reminder_date != null ? (Long) (reminder_date.getTime()/1000) : null;
		
		// Null tags leave task.tags unset; each tag is sent as its toString text.
		if (tags != null) {
			task.tags = new String[tags.length];
			for (int i = 0; i < tags.length; i++) {
				task.tags[i] = tags[i].toString();
			}
		}
		
		CopperClient.postTask(task);
	}
	
	@Override
	public void deleteTasks(Edition edition, CopperTaskTag[] tags) {
		//find related resource
		Integer relatedCopperId = ensureEntitySynced(edition);
		if (relatedCopperId != null) {
			// Get tasks
			CopperRelatedResource res = new CopperRelatedResource(relatedCopperId, Copper.getCopperType(edition));
			// tags must be non-null here.
			String[] tagstrings = new String[tags.length];
			for (int i = 0; i < tags.length; i++) {
				tagstrings[i] = tags[i].toString();
			}
			// Every task found for the opportunity with these tags is deleted one by one.
			List<CopperTask> tasks = CopperClient.findTasks(res, tagstrings);
			
			for (CopperTask t : tasks) {
				CopperClient.deleteTask(t.id);
			}
		}
	}

	
	public Integer ensureEntitySynced(Entity e) {
		// A cached id skips all remote lookups.
		Integer copperId = CopperEntityCache.getCopperId(e);
		if (copperId != null) return copperId;
		
		// entity has no CopperId, find or create it
		if (e instanceof Organizer) {
			Integer ccId = findCompany((Organizer) e);
			
			// No existing one found. Create new.
			if (ccId == null) {
				ccId = CopperClient.postCompany(new CopperCompany((Organizer) e)).id;
				CopperEntityCache.relate(e, ccId);
			}
			return ccId;
		} else if (e instanceof Edition) {
			// An edition that fails shouldSync gets null here, the same as an unsupported entity
			// type.
			if (Copper.shouldSync((Edition) e)) {
				Integer coId = findOpportunity((Edition) e);
				if (coId == null) {
					CopperOpportunity new_co = new CopperOpportunity((Edition) e);
					coId = CopperClient.postOpportunity(new_co).id;
					CopperEntityCache.relate(e, coId);
					// A new opportunity is checked so that only its own company stays linked.
					CopperClient.ensureOnlyOneCompanyOnOpportunity(coId, new_co.company_id);
				}
				return coId;
			}
		} else if (e instanceof User) {
			Integer cpId = findPerson((User) e);
			if (cpId == null) {
				cpId = CopperClient.postPerson(new CopperPerson((User) e)).id;
				CopperEntityCache.relate(e, cpId);
			}
			return cpId;
		}
		return null;
	}
	
	/**
	 * Matches only by email and does not record the id in CopperEntityCache; a new person is
	 * posted when none is found.
	 */
	public Integer ensurePersonSynced(String email, String name, String phone, Organizer organizer) {
		CopperPerson existing = CopperClient.findPersonByEmail(email);
		if (existing != null) return existing.id;
		
		CopperPerson cp = new CopperPerson(email, name, phone, organizer);
		cp = CopperClient.postPerson(cp);
		return cp.id;
	}
	
	
	/**
	 * Membership uses List.contains, so it relies on Edition equality.
	 */
	private boolean userHasEdition(User user, Edition e) {
		return getUserEditions(user).contains(e);
	}
	/**
	 * Collects the editions of every cup the email administers; a cup reached through several
	 * admin records adds its editions more than once.
	 */
	private List<Edition> getUserEditions(User user) {
		List<Edition> list = new ArrayList<>();
		for (CupAdmin ca : CupAdmin.getForUser(user.getEmail())) {
			Cup cup = ca.getCup();
			
			// Skip admins without a cup
			if (cup != null) {
				list.addAll(cup.getEditions());
			}
		}
		return list;
	}
	
}
