/*
 * Builds a tree of print data for one lodging in one edition: the lodging's details and address,
 * three groups of contact persons, every stay with its lodging clubs and their teams, and the
 * lodging's dorms. The work runs as a cached task through TaskManager, keyed on the lodging and
 * edition pair. Before reading any data, the task registers cache taints for location, lodging,
 * the parent's address and general data. For each club, createClub walks its team lodgers and
 * calls the public static createDormsNode for each team's rooms. getPrintData starts the task and
 * unwraps its PrintDataResult.
 */
package modules.lodging.wrap;

import common.EntityWrapper;
import common.T;
import common.Util;
import common.cache.Taints;
import common.task.CachedTask;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.tree.TreeNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.LocationContactPerson;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.LocationContactPersonImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.Stay;
import modules.lodging.iface.TeamLodger;
import modules.print.task.PrintDataResult;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.iface.StandardForm;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.LodgingAlternativeExtraImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.team.IndividualSpecialFoodSubPostWrapper;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.SpecialFoodSubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import renterio.location.LodgingContactControl;

@Local
public class LodgingPrintWrapper implements EntityWrapper<Lodging> {

	private final static long serialVersionUID = -7277267000906744682L;
	/**
	 * The wrapper keeps no result; these references are only handed to a new task on each
	 * getPrintData call.
	 */
	private Lodging lodging;
	private Edition edition;

	/**
	 * Holds the lodging and edition itself so it can be keyed and run on its own; createKey
	 * combines both, so each lodging and edition pair gets its own cached result.
	 */
	@LocalWhenDeveloping
	private static class LodgingPrintTask extends CachedTask {
		private final static long serialVersionUID = -73889260754561222L;

		private Lodging lodging;
		private Edition edition;

		public LodgingPrintTask(Lodging lodging, Edition edition) {
			this.lodging = lodging;
			this.edition = edition;
		}

		@Override
		public Object getKey() {
			return createKey(lodging, edition);
		}

		@Override
		public TaskResult run(TaskListener listener, TaskCacheSession cacheSession) throws Exception {
			// Taints are registered before any data is read; the address taint names the lodging's
			// parent location, whose address is printed below.
			cacheSession.cacheMe(Taints.location);
			cacheSession.cacheMe(Taints.lodging);
			cacheSession.cacheMe(Taints.address_entityId, lodging.getParent().getId());
			cacheSession.cacheMe(Taints.general);

			TreeNode l = new TreeNode("Lodging");
			l.setAttribute("id", lodging.getId());
			l.setAttribute("name", lodging.getName().get("name"));
			// Phone and object number come from the parent location's settings, not from the
			// lodging.
			l.setAttribute("phone", lodging.getParent().getSetting("phone").get());
			l.setAttribute("objectnr", lodging.getParent().getSetting("objectnr").get());
			l.setAttribute("type", lodging.getLodgingType());
			// Counts every lodging alternative extra of the edition, not only those booked at this
			// lodging.
			l.setAttribute("nrExtras", LodgingAlternativeExtraImpl.getByEdition(edition).size());

			EntityAddressWrapper eaw = new EntityAddressWrapper(lodging.getParent());
			cacheSession.cacheMe(Taints.address_entityId, lodging.getParent().getId());
			TreeNode addressNode = l.addChild("Address");
			addressNode.setAttribute("street", eaw.getStreet());
			addressNode.setAttribute("postal", eaw.getPostal());
			addressNode.setAttribute("city", eaw.getCity());

			// Contact admins come from the lodging itself, area admins from the parent's parent
			// location, and admins from the parent location, each filtered by edition in
			// createAdminsNode.
			TreeNode can = l.addChild("ContactAdmins");
			createAdminsNode(can, lodging, cacheSession);
			TreeNode aan = l.addChild("AreaAdmins");
			createAdminsNode(aan, lodging.getParent().getParent(), cacheSession);
			TreeNode an = l.addChild("Admins");
			createAdminsNode(an, lodging.getParent(), cacheSession);

			TreeNode stays = l.addChild("Stays");
			createStays(stays, cacheSession);

			TreeNode dorms = l.addChild("Dorms");
			createDorms(dorms, cacheSession);

			return new PrintDataResult(l);
		}

		/**
		 * Adds one Admin node per contact person of the location in this edition. The title is
		 * written only when non-empty. Phones gets one Phone per PhoneNumberTypes value whose
		 * number isn't blank, labelled with that type's swe() text.
		 */
		private void createAdminsNode(TreeNode node, Location l, TaskCacheSession cacheSession) {
			List<LocationContactPerson> persons = LocationContactPersonImpl.getByLocation(edition, l);
			for (LocationContactPerson p : persons) {
				String title = p.getTitle();
				TreeNode admin = node.addChild("Admin");
				admin.setAttribute("id", p.getId());
				admin.setAttribute("name", p.getName().get("name"));
				admin.setAttribute("phone", p.getPrimaryPhone());
				if (title != null && !title.isEmpty()) {
					admin.setAttribute("title", title);
				}
				TreeNode phones = admin.addChild("Phones");
				for (LodgingContactControl.PhoneNumberTypes type : LodgingContactControl.PhoneNumberTypes.values()) {
					String nr = p.getPhone(type);
					if (!StringUtils.isBlank(nr)) {
						phones.addChild("Phone")
								.setAttribute("type", type.swe())
								.setContent(nr);
					}
				}
			}
		}

		/**
		 * Gives year-month-day strings for stay bounds; the period attribute joins the from and to
		 * strings with " - ".
		 */
		private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		private void createStays(TreeNode stays, TaskCacheSession cacheSession) {
			for (Stay s : lodging.getStays(edition)) {
				TreeNode stay = stays.addChild("Stay");
				stay.setAttribute("from", sdf.format(s.getFrom()));
				stay.setAttribute("to", sdf.format(s.getTo()));
				stay.setAttribute("period", sdf.format(s.getFrom()) + " - " + sdf.format(s.getTo()));
				createStay(s, stay, cacheSession);
			}
		}

		private void createStay(Stay stay, TreeNode node, TaskCacheSession cacheSession) {
			TreeNode clubs = node.addChild("Clubs");
			// Only lodgers that are LodgingRegClub instances are printed; any other lodging entity
			// in the stay is skipped.
			for (LodgingEntity<? extends Entity> le : stay.getLodgers()) {
				if (le instanceof LodgingRegClub) {
					LodgingRegClub lc = (LodgingRegClub) le;
					TreeNode club = clubs.addChild("Club");
					club.setAttribute("name", lc.getEntity().getName().get("name"));
					club.setAttribute("id", lc.getEntity().getId());
					club.setAttribute("leid", lc.getId());
					club.setAttribute("regNbr", lc.getEntity().getPostWrapped().getRegistrationNumber());
					club.setAttribute("notes", lc.getSetting("notes").get());

					Post p = lc.getEntity().getPost();
					// Values are passed to new Date as epoch milliseconds, and 0 or less counts as
					// unset. Departure is checked only inside the arrival branch, so a departure
					// without an arrival time isn't printed. The pattern writes a literal ":00",
					// so 14:37 prints as 14:00.
					long time = Util.toLong(p.getValue(RegClubFormImpl.RegClubFields.ArrivalTime).get());
					long dtime = Util.toLong(p.getValue(RegClubFormImpl.RegClubFields.DepartureTime).get());
					ArrivalMethod am = ArrivalMethod.parse(p.getValue(StandardForm.StandardFields.ArrivalMethod).get());
					TreeNode arrival = club.addChild("Arrival");
					if (time > 0) {
						arrival.setAttribute("time", new SimpleDateFormat("HH:00 EEE dd/MM").format(new Date(time)));
						if (dtime > 0) {
							arrival.setAttribute("departureTime",
									new SimpleDateFormat("HH:00 EEE dd/MM").format(new Date(dtime)));
						}
					}
					// Always written; it is empty for None.
					arrival.setAttribute("method", getArrivalMethod(am));

					EntityAddressWrapper eaw = new EntityAddressWrapper(lc.getEntity());
					cacheSession.cacheMe(Taints.address_entityId, lc.getEntity().getId());
					TreeNode addressNode = club.addChild("Address");
					addressNode.setAttribute("street", eaw.getStreet());
					addressNode.setAttribute("postal", eaw.getPostal());
					addressNode.setAttribute("city", eaw.getCity());
					// The Nation child is added only when the address has a nation.
					Nation n = eaw.getNation();
					if (n != null) {
						TreeNode nationNode = addressNode.addChild("Nation");
						nationNode.setAttribute("name", n.getName().get("name"));
					}

					createClub(lc, club);
				}
			}
		}

		/**
		 * Maps each arrival method to a translated Swedish label; None and any value not listed
		 * give an empty string.
		 */
		private static String getArrivalMethod(ArrivalMethod am) {
			switch (am) {
			case Airplane:
				return T.T("Flygplan");
			case Bus:
				return T.T("Buss");
			case Boat:
				return T.T("Båt");
			case Car:
				return T.T("Bil");
			case None:
				return "";
			case Train:
				return T.T("Tåg");
			}
			return "";
		}

		/**
		 * Writes one Team node per team lodger: persons from the lodger's head count, names
		 * through the cup's formats, rank from the name suffix, then rooms, arrivals, related
		 * teams, extras, food, admins, players and category. After the teams come the club-level
		 * Dorms and the club's contact Admin.
		 */
		private void createClub(LodgingRegClub lc, TreeNode node) {
			TreeNode teams = node.addChild("Teams");
			for (TeamLodger tl : lc.getTeams()) {
				TreeNode team = teams.addChild("Team");
				Team t = (Team) tl.getEntity();
				TeamSubPostWrapper tspw = t.getSubPostWrapper();

				team.setAttribute("persons", tl.getPersons());
				team.setAttribute("name", t.getName().format(edition.getCup().getFormats().format("<*'team_shortcat'*>")));
				team.setAttribute("teamName", t.getName().format(edition.getCup().getFormats().format("<*'team_simple'*>")));
				team.setAttribute("id", t.getId());
				team.setAttribute("rank", t.getName().format("<'suffix'>"));

				createDormsNode(tl, team, edition);

				TreeNode arrivalsNode = team.addChild("TeamArrivals");
				// Removed arrival sub-posts are skipped, and the arrival and departure attributes
				// appear only when that part is active.
				for (TeamArrivalSubPostWrapper taspw : tspw.getArrivals().without("removed")) {
					TreeNode arrivalNode = arrivalsNode.addChild("Arrival");
					if (taspw.isArrivalActive()) {
						arrivalNode.setAttribute("arrivalDate", T.date_12july(taspw.getArrivalTime()));
						arrivalNode.setAttribute("arrivalTime", T.time_1245(taspw.getArrivalTime()));
					}
					if (taspw.isDepartureActive()) {
						arrivalNode.setAttribute("departureDate", T.date_12july(taspw.getDepartureTime()));
						arrivalNode.setAttribute("departureTime", T.time_1245(taspw.getDepartureTime()));
					}
				}

				TreeNode family = team.addChild("RelatedTeams");
				for (TeamLodger sibling : tl.getRelatedTeams()) {
					TreeNode fam = family.addChild("RelatedTeam");
					// A related team gets lodgingName and persons only when its club has a
					// lodging; otherwise its node stays empty.
					if (sibling.getClub().getLodging() != null) {
						fam.setAttribute("lodgingName", sibling.getClub().getLodging().getName().get("name"));
						fam.setAttribute("persons", sibling.getPersons());
					}
				}

				TreeNode extrasNode = team.addChild("Extras");
				for (LodgingExtraSubPostWrapper lespw : tl.getLodgingExtras().without("removed")) {
					TreeNode extraNode = extrasNode.addChild("Extra");
					extraNode.setAttribute("bookings", lespw.getBookings());
					final String extraName = EntityDescriptionWrapper.laExtraName(lespw.getLodgingAlternativeExtra());
					extraNode.setAttribute("name", extraName);
				}

				PostCollection<SpecialFoodSubPostWrapper> specialFoods = tspw.getSpecialFood().without("removed");
				if (!specialFoods.isEmpty()) {
					TreeNode sfs = team.addChild("SpecialFoods");
					for (SpecialFoodSubPostWrapper sfspw : specialFoods) {
						TreeNode sf = sfs.addChild("SpecialFood");
						// Food names are taken in Swedish (code "sv") and XML-escaped;
						// SpecialFoods is left out entirely when there are none, unlike the
						// always-present Extras node.
						sf.setAttribute("name", StringEscapeUtils.escapeXml(sfspw.getFoodName((Language) LanguageImpl.getByCode.getEntity("sv"))));
						sf.setAttribute("persons", sfspw.getPersons().get());
					}
				}

				PostCollection<IndividualSpecialFoodSubPostWrapper> individualSpecialFoods = tspw.getIndividualSpecialFoodPosts()
						.without("removed");
				if (!individualSpecialFoods.isEmpty()) {
					TreeNode sfs = team.addChild("IndividualSpecialFoods");
					for (IndividualSpecialFoodSubPostWrapper sfspw : individualSpecialFoods) {
						TreeNode sf = sfs.addChild("IndividualSpecialFood");
						sf.setAttribute("name", sfspw.getPersonName().get());
						sf.setAttribute("alternative", sfspw.getMealAlternative().getInternalName());
						if (sfspw.getAllergy().hasValue()) {
							sf.setAttribute("allergies", sfspw.getAllergy().get());
						}
					}
				}

				TreeNode adminNode = team.addChild("TeamAdmins");
				for (TeamTeamleaderSubPostWrapper ttlspw : tspw.getTeamleaders().without("removed")) {
					TreeNode aNode = adminNode.addChild("Admin");
					aNode.setAttribute("id", ttlspw.getPost().getId());
					aNode.setAttribute("name", ttlspw.getNameString());
					aNode.setAttribute("phone", ttlspw.getPhone());
					aNode.setAttribute("email", ttlspw.getEmail());
					// The null check is needed because a switch on a null enum throws
					// NullPointerException; only Leader and Parent get a role attribute.
					if (ttlspw.getRoleValue().getEnum() != null) {
						switch (ttlspw.getRoleValue().getEnum()) {
						case Leader:
							aNode.setAttribute("role", T.T("Ledare"));
							break;
						case Parent:
							aNode.setAttribute("role", T.T("Förälder"));
							break;
						}
					}
				}
				TreeNode playersNode = team.addChild("Players");
				for (TeamPlayerSubPostWrapper tpspw : tspw.getPlayers().without("removed")) {
					TreeNode player = playersNode.addChild("Player");
					player.setAttribute("lastName", tpspw.getName().format("<'name' format='last'>"));
					player.setAttribute("name", tpspw.getNameString());
					player.setAttribute("birthYear", tpspw.getBirthYear());
					player.setAttribute("otherClub", tpspw.getOtherClub());
					Integer shirtNr = tpspw.getShirtNr();
					// shirtNbr is written only when the player has a number.
					if (shirtNr != null) {
						player.setAttribute("shirtNbr", shirtNr);
					}
				}

				Category c = t.getLocalCategory();
				TreeNode category = team.addChild("Category");
				category.setAttribute("name", c.getName().get("name"));
				category.setAttribute("shortName", c.getName().get("shortName"));
				category.setAttribute("gender", c.getGender().toString());
			}
			// Here count is the number of beds this club holds in each dorm, via getBeds(lc),
			// whereas createDorms writes d.getDorms() as count.
			TreeNode dorms = node.addChild("Dorms");
			for (Dorms d : lc.getDorms()) {
				TreeNode dorm = dorms.addChild("Dorm");
				dorm.setAttribute("id", d.getId());
				dorm.setAttribute("count", d.getBeds(lc));
			}

			TreeNode adminNode = node.addChild("Admin");
			RegistrationClub rc = lc.getEntity();
			adminNode.setAttribute("id", rc.getPost().getId());
			adminNode.setAttribute("name", rc.getContactName());
			adminNode.setAttribute("phone", rc.getContactPhone());
			adminNode.setAttribute("email", rc.getContactEmail());
		}

		/**
		 * Adds one Dorm node per dorm of the lodging in this edition, with the raw labels setting
		 * as an attribute and each label from getLabels as a Label child.
		 */
		private void createDorms(TreeNode dorms, TaskCacheSession cacheSession) {
			for (Dorms d : lodging.getDorms(edition)) {
				TreeNode dorm = dorms.addChild("Dorm");
				dorm.setAttribute("id", d.getId());
				dorm.setAttribute("count", d.getDorms());
				dorm.setAttribute("size", d.getSize());
				dorm.setAttribute("name", d.getName().get("name"));
				dorm.setAttribute("labels", d.getSetting("labels").get());
				TreeNode labels = dorm.addChild("Labels");
				for (String label : d.getLabels()) {
					labels.addChild("Label").setAttribute("name", label);
				}
			}
		}
	}

	/**
	 * Adds one TeamDorm per dorm and room number pair from the lodger's getDorms; dorm A with
	 * rooms [1,3] gives two nodes with roomIndex 1 and 3. If getLabel throws a RuntimeException
	 * for an index, dormLabel is left off, the team's name goes to standard error and the loop
	 * goes on.
	 */
	public static void createDormsNode(TeamLodger tl, TreeNode team, Edition edition) {
		Map<Dorms, List<Integer>> dorms = tl.getDorms();
		TreeNode dormsNode = team.addChild("Dorms");
		for (Dorms d : dorms.keySet()) {
			for (Integer i : dorms.get(d)) {
				TreeNode dormNode = dormsNode.addChild("TeamDorm");
				dormNode.setAttribute("dormId", d.getId());
				dormNode.setAttribute("roomIndex", i);
				try {
					dormNode.setAttribute("dormLabel", d.getLabel(i));
				}
				catch (RuntimeException re) {
					System.err.println("LodgingPrintWrapper.createClub: "
							+ tl.getEntity().getName().format(edition.getCup().getFormats().format("<*'team_simple'*>")));
				}
			}
		}
	}

	public LodgingPrintWrapper(Lodging lodging, Edition edition) {
		this.lodging = lodging;
		this.edition = edition;
	}

	/**
	 * The cast relies on run returning a PrintDataResult.
	 */
	public TreeNode getPrintData() {
		PrintDataResult result = (PrintDataResult) TaskManager.me().run(new LodgingPrintTask(lodging, edition));
		return result.getTreeNode();
	}

	@Override
	public Lodging getEntity() {
		return lodging;
	}
}
