/*
 * Wraps a team registration post, a child of a club registration post, and exposes its stored
 * values (name, suffix, rank, check-in, team type, chosen lodging, age-check signature) together
 * with its child posts for players, leaders, lodgings, lodging persons, arrivals, special food,
 * shopping, costs and time. doManifest turns an approved post into a Team entity related to the
 * post, updateManifestation keeps that entity in step with later edits, and removeManifestation
 * tears it down again. doSetStatus ties every status change to a money update and a re-sync of the
 * team. Lodging reads and writes go through a per-wrapper lock, and in-memory lodging overrides
 * held by the instance are merged into getLodgings. Two access code schemes map post ids to short
 * public codes and back.
 */
package modules.regman.wrap.team;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;

import common.HashListMap;
import common.HashMatrix;
import common.PasswordManager;
import common.Syncer;
import common.Tuple;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;
import common.events.HappeningManager;
import common.events.payloads.TeamOnStandbyPayload;
import common.log.Logga;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;
import common.sportway.SportWayManager;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.iface.Setting;
import modules.common.iface.Text;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Player;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.Teamleader;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TeamleaderImpl;
import modules.lodging.iface.Lodging;
import modules.lodging.impl.LodgingImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.MealAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamType;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.forms.team.SpecialFoodFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl.OverageStrategy;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.impl.forms.team.TimeSubFormImpl;
import modules.regman.util.CategoryOverageWrapper;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.SubPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.LocalLodgingPost;
import modules.regman.wrap.economy.TeamMoneyWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.OverageRequestStatus;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.TeamPlayerFields;
import modules.regman.wrap.util.ClubHistoryWrapper;
import modules.regman.wrap.util.TeamLodgingWrapper;

import org.apache.commons.lang.ArrayUtils;

public class TeamSubPostWrapper extends SubPostWrapper<RegClubPostWrapper> {

	private static final long serialVersionUID = -4303518384198358493L;

	/**
	 * Derives a code from the regman domain password, this post's id and the given numeric access
	 * code. Identical inputs always give the same digest, so a caller can recompute the code and
	 * compare it rather than storing it.
	 */
	public static String generateSecretOverrideCode(TeamSubPostWrapper tspw, String numericPublicAccessCode) {
		String secret = PasswordManager.get(PasswordManager.PasswordDomain.regman).getPassword();
		return Util.md5("Secret_" + secret + tspw.getPost().getId() + "_" + numericPublicAccessCode);
	}

	/**
	 * Names of the values stored on the post; each constant is passed to getPost().getValue, so
	 * renaming one changes which stored value is read or written.
	 */
	public enum TeamFields {
		TeamName, Rank, RankEdition, PromisesLodging, Suffix, CheckinDate, CheckinByUser, CheckinLeaderName, CheckinLeaderPhone, CheckinNotes, WithdrawalFee, StandbyIndex, ChosenLodgingId, TeamTypeId, PlayersHandedIn, PersonCount, AgeCheck_Signed, AgeCheck_SignedDate, AgeCheck_Paper, AgeCheck_LeaderName, AgeCheck_LeaderSignatureBlob
	}

	/**
	 * Inner class bound to the enclosing team wrapper; it reads live post values and runs the
	 * overage query on every call, so it holds no state and a fresh instance from
	 * getOverageWrapper is always current.
	 */
	public class TeamOverageWrapper {

		public boolean hasOveragePlayers() {
			return getTotalCount() > 0;
		}

		/**
		 * Sums the named status columns of the single result row, e.g. Pending 2 and Invalid 1
		 * give 3 for (Pending, Invalid). With no row, which happens when no player has a status
		 * other than None, or with no statuses given, the result is 0.
		 */
		public int getCount(OverageRequestStatus... statuses) {
			DataSet ds = getDataSet();

			int count = 0;
			// The query groups by team post and filters on this post's id, so at most one row
			// comes back.
			if (ds.next()) {
				for (OverageRequestStatus status : statuses)
					count += ds.getInt(status.name());
			}

			return count;
		}

		/**
		 * Each call runs the query anew and returns a new result set, so every count reads its own
		 * row; repeated runs are left to the query's Cached settings.
		 */
		private DataSet getDataSet() {
			TeamSubFormImpl teamForm = getForm();
			TeamPlayerSubFormImpl playerForm = teamForm.getPlayerSubForm();

			// The query is filtered on this post's id and formatted with the team form id and the
			// player form id for its two %d placeholders.
			DataSet ds = getOverageInformation.runQuery(getPost(), teamForm, playerForm);
			return ds;
		}

		/**
		 * Total counts every non-removed player whose OverageStatus is anything but None, so it
		 * can exceed the sum of the four named status columns if other values are stored.
		 */
		public int getTotalCount() {
			DataSet ds = getDataSet();

			if (ds.next())
				return ds.getInt("Total");
			else
				return 0;
		}

		/**
		 * Builds lazily evaluated parts; each part re-runs its count when the name is formatted,
		 * so formatting both total and pending runs the query twice.
		 */
		public Name getName() {
			CompositeName name = new CompositeName();

			name.add("total", new NameValueHolder() {
				public String get() {
					return "" + getTotalCount();
				}
			});
			name.add("pending", new NameValueHolder() {
				public String get() {
					return "" + getCount(OverageRequestStatus.Pending);
				}
			});
			name.add("approved", new NameValueHolder() {
				public String get() {
					return "" + getCount(OverageRequestStatus.Approved);
				}
			});
			name.add("invalid", new NameValueHolder() {
				public String get() {
					return "" + getCount(OverageRequestStatus.Invalid);
				}
			});
			name.add("rejected", new NameValueHolder() {
				public String get() {
					return "" + getCount(OverageRequestStatus.Rejected);
				}
			});

			return name;
		}

		/**
		 * True only when the team's nation id is in the fixed list; a team without a nation yields
		 * false.
		 */
		public boolean nationHasAugustRules() {
			int[] augustRuleNations = { 829947, 829948, 3049340, 829949, 829950, 114, 232, 233, 231, 201 };

			Nation nation = getTeam().getNation();
			if (nation != null) {
				int idx = ArrayUtils.indexOf(augustRuleNations, nation.getId());
				return idx > -1;
			}
			return false;
		}

		/**
		 * Reads the flag stored on the post, which is separate from the nation list checked by
		 * nationHasAugustRules.
		 */
		public boolean hasAugustRules() {
			return getPost().getValue("overage.augustRules").isTrue();
		}

		public void setHasAugustRules(boolean state) {
			getPost().getValue("overage.augustRules").set(state);
		}

		public boolean hasRequestedDispensation() {
			return getPost().getValue("overage.hasRequestedDispensation").isTrue();
		}

		public void setHasRequestedDispensation(boolean state) {
			getPost().getValue("overage.hasRequestedDispensation").set(state);
		}

		/**
		 * Picks the August or the standard birth-date limit for this team's category in the club
		 * form's edition, according to the stored August-rules flag.
		 */
		public Date getBornLimit() {
			CategoryOverageWrapper categoryOverageWrapper = new CategoryOverageWrapper(getForm().getParentForm().getEdition(), getCategory());
			if (hasAugustRules())
				return categoryOverageWrapper.getAugBornLimit();
			else
				return categoryOverageWrapper.getStandardBornLimit();
		}

	}

	/**
	 * Counts, per team post, its player child posts by OverageStatus. Both the team's and each
	 * player's latest revision must not be a REMOVE, and players with status None are left out
	 * entirely; COALESCE turns an empty sum into 0.
	 */
	@Filter("teamPostId='%s'")
	@Cached({ Taints.post_formId, Taints.post_formId })
	@CachedId({ 0, 1 })
	private static final Query getOverageInformation = new Query(TeamSubPostWrapper.class, 1, //
			"SELECT tp.id AS teamPostId, count(*) AS Total, "//
					+ "			COALESCE(SUM(CASE WHEN pv.value = 'Approved' THEN 1 ELSE 0 END),0) AS Approved,"//
					+ "			COALESCE(SUM(CASE WHEN pv.value = 'Rejected' THEN 1 ELSE 0 END),0) AS Rejected,"//
					+ "			COALESCE(SUM(CASE WHEN pv.value = 'Pending' THEN 1 ELSE 0 END),0) AS Pending,"//
					+ "			COALESCE(SUM(CASE WHEN pv.value = 'Invalid' THEN 1 ELSE 0 END),0) AS Invalid\t" //

					+ "FROM "//
					+ "	regman.posts AS tp, regman.posts AS pp,"//
					+ "			regman.revisions AS tr, regman.revisions AS pr, regman.values AS pv"//
					+ "	WHERE "//
					+ "	tp.id = pp.parentId AND"//
					+ "			tr.id = tp.lastRevisionId AND"//
					+ "			pr.id = pp.lastRevisionId AND"//
					+ "			tr.action != 'REMOVE' AND"//
					+ "			pr.action != 'REMOVE' AND"//
					+ "			pr.id = pv.revisionId AND"//
					+ "			pv.name = 'OverageStatus' AND"//
					+ "			pv.value != 'None' AND"//
					+ "			tp.formId = %d AND"//
					+ "			pp.formId = %d"//
					+ "		GROUP BY tp.id");

	/**
	 * Two-character check value for the hex access code: the string's hash taken modulo 255,
	 * written in hex and padded with "A" to two characters.
	 */
	private static String calculatePublicAccessCode_control(String s) {
		return Util.pad(Util.to16Radix(s.hashCode() % 255), "A", 2);
	}

	/**
	 * Reverses getPublicAccessCode: the last two characters are the check value and the rest is
	 * the post id in hex. A five-character code splits into a three-character hex id and a
	 * two-character check; a mismatch, or a code of two characters or fewer, throws
	 * IllegalArgumentException.
	 */
	public static TeamSubPostWrapper fromPublicAccessCode(String code) {
		if (code.length() <= 2)
			throw new IllegalArgumentException("Code must be at least 3 characters");

		String s2 = code.substring(code.length() - 2);
		String s = code.substring(0, code.length() - 2);

		String s2_expected = calculatePublicAccessCode_control(s);

		if (s2.equals(s2_expected)) {
			int id = Util.from16Radix(s);
			// The cast throws ClassCastException when the id belongs to a post wrapped by another
			// type.
			return (TeamSubPostWrapper) PostWrapper.byId(id);
		}
		throw new IllegalArgumentException("Invalid code");
	}

	/**
	 * Throws NumericPublicAccessCodeException when the embedded check digit does not match the
	 * rest of the code.
	 */
	public static TeamSubPostWrapper fromNumericPublicAccessCode(String code) throws NumericPublicAccessCode.NumericPublicAccessCodeException {
		int id = NumericPublicAccessCode.toId(code);
		return (TeamSubPostWrapper) PostWrapper.byId(id);
	}

	public TeamSubPostWrapper(Post post) {
		super(post);
	}

	public RegClubPostWrapper getParent() {
		return (RegClubPostWrapper) getParentPost().getForm().wrap(getParentPost());
	}

	/**
	 * The category stored on this post is mapped to its local form for the club form's sub-cup and
	 * edition, and the lot category of that local form is what the Team entity is filed under.
	 */
	private Category getLotCategory() {
		RegClubForm regclubForm = getParent().getForm();
		Edition edition = regclubForm.getEdition();
		SubCup subCup = regclubForm.getSubCup();

		return getCategory().getLocal(subCup, edition).getLotCategory();
	}

	/**
	 * Returns the local category's registration suffix, or an empty string when it has none or the
	 * local category is not of Registration type; callers use it as the prefix of the team's
	 * display name.
	 */
	private String getCategoryTeamName() {
		RegClubForm regclubForm = getParent().getForm();
		Edition edition = regclubForm.getEdition();
		SubCup subCup = regclubForm.getSubCup();

		LocalCategory category = getCategory().getLocal(subCup, edition);

		if (category.getCategoryType() == LocalCategoryImpl.CategoryType.Registration)
			return Util.coalesce(category.getRegistrationSuffix(), "");
		else
			return "";
	}

	/**
	 * Creates the Team entity for this post. It returns null while the club itself is not
	 * manifested and returns the existing team when already manifested, so repeated calls do not
	 * create a second team.
	 */
	protected Team doManifest() {

		if (!getParent().isManifested())
			return null;

		if (isManifested())
			return getTeam();

		// Manifesting is meant for approved posts; any other status is forced to APPROVED and
		// logged as a crash, and manifestation still goes on.
		if (getStatus() != Revision.Status.APPROVED) {
			setStatus(Revision.Status.APPROVED);
			Logga.Crash(new RuntimeException(String.format("Tried to manifest pending TeamSubPostWrapper (id=%d, user=%d)", getPost().getId(), Context.getContext().getUserId())));
		}

		// Build team
		RegClubForm form = getParent().getForm();
		RegistrationClub club = getParent().getRegClub();
		TeamDependenceWrapper tdw = new TeamDependenceWrapper(this);

		Edition edition = form.getEdition();

		Stage stage = edition.getInitialStage();

		int rank = getTeamRank();
		int suffix = getSuffix();
		// The name is category prefix plus team name, trimmed: prefix "A" with name "Blue" gives
		// "A Blue", an empty name gives "A", and no prefix with "Blue" gives "Blue".
		String name = Util.coalesce(getTeamName(), "");
		String categoryName = getCategoryTeamName();
		name = categoryName + " " + name;
		name = name.trim();

		PostCollection<PostWrapper> subPosts = getSubPosts();

		// The team is built for the club, the lot category, the edition and the form's sub-cup
		// before any value is set on it.
		Team team = EntityFactory.construct(TeamImpl.class, club, getLotCategory(), edition, form.getSubCup());

		// OM det bliver styret af afdeligen, saa skal den tilfoejes
		if (tdw.hasDependences())
			tdw.addTeam(team);

		if (stage != null)
			team.setStage(stage);

		// Relating the post makes getTeam and isManifested see the team from here on;
		// refreshTeamTypeLodging below reads the team through getTeam, so this must come first.
		relateEntityPost(team, PostImpl.RelationTypes.Team);

		// Records the club's contact name, email and phone as the team's registrator leader.
		TeamleaderImpl.setTeamRegistrator(this, club.getContactName(), club.getContactEmail(), club.getContactPhone());

		// Set info on team
		team.setRank(rank);
		team.setSuffix(suffix);
		team.setName(name);

		// Only sub posts not marked removed are manifested, after the team exists and is related
		// to this post.
		for (PostWrapper pw : subPosts.without("removed"))
			pw.manifest();

		// When a lodging was chosen on the post, it is requested for the new team.
		Lodging chosenLodging = getChosenLodging();
		if (chosenLodging != null)
			new TeamLodgingWrapper(team).requestLodging(chosenLodging);

		refreshTeamTypeLodging();

		/* Should the team be added to the standby list... */
		StandbyList list = new StandbyList(this);
		// Standby placement happens only when all three hold: the category's team limit is
		// reached, the form puts teams on standby automatically, and the limit counts approved
		// teams.
		boolean full = form.isTeamLimitReached(getCategory());
		boolean autoStandby = form.getStandbyStrategy().getEnum() == RegClubForm.StandbyStrategy.Automatic;
		boolean countApproved = form.getTeamCountStrategy().getEnum() == RegClubForm.TeamCountStrategy.Approved;

		if (full && autoStandby && countApproved) {
			// Add all the teams for this category
			PostCollection<TeamSubPostWrapper> teams = getForm().getTeamsForCategory(getCategory()).without("manifest").without("removed").sorted(registrationDateComparator);

			// Every non-manifested, non-removed team of this category joins the standby list in
			// registration-date order, earliest first, and a TeamOnStandbyPayload event is
			// published for each.
			for (TeamSubPostWrapper tspw : teams) {
				list.addTeam(tspw);
				HappeningManager.me().publish(new TeamOnStandbyPayload(tspw));
			}
		}

		// Broadcasts a clear of the cup's persistent cache key so readers see the new team.
		CacheManager.me().broadcastClear(new CacheKey(form.getEdition().getCup().getId(), Taints.persistant));

		// The team is sent to SportWay only when the current context has a cup using that module.
		if (Context.getContext().getCup() != null && Context.getContext().getCup().uses(Cup.Modules.sportway))
			SportWayManager.me().sendTeam(team);

		return team;
	}

	/**
	 * Returns null while no team exists; otherwise re-applies the club contact as registrator and
	 * returns that leader.
	 */
	public Teamleader getRegistratorTeamleader() {
		Team team = getTeam();
		if (team != null) {
			RegClubPostWrapper club = getParent();
			return TeamleaderImpl.setTeamRegistrator(this, club.getContactName(), club.getContactEmail(), club.getContactPhone());
		}
		return null;
	}

	/**
	 * Syncs an existing Team with current post values; a post that was never manifested is left
	 * alone. Rank, suffix and category are written only when they differ, and the name setter
	 * reports whether it changed.
	 */
	public void updateManifestation() {
		if (!isManifested())
			return;

		Team team = getTeam();
		boolean modified = false;

		int rank = getTeamRank();
		int suffix = getSuffix();

		String name = Util.coalesce(getTeamName(), "");
		// Removes every occurrence of the club's formatted name from the team name before the
		// category prefix is added, e.g. club "Lions" and name "Lions Blue" give "Blue", then "A
		// Blue" with prefix "A".
		name = name.replaceAll(Pattern.quote(getParent().getName().format("<'name'>")), "").trim();

		Category category = getLotCategory();

		Lodging chosenLodging = getChosenLodging();

		if (team.getRank() != rank) {
			modified = true;
			team.setRank(rank);
		}

		if (team.suffix() != suffix) {
			modified = true;
			team.setSuffix(suffix);
		}

		if (!Util.equals(category, team.getLocalCategory().getCategory())) {
			modified = true;
			team.setCategory(category);
		}

		String categoryName = getCategoryTeamName();
		name = categoryName + " " + name;
		name = name.trim();
		modified |= team.setName(name);

		// Lodging and team-type lodging are requested again on every sync, whether or not anything
		// else changed.
		new TeamLodgingWrapper(team).requestLodging(chosenLodging);
		refreshTeamTypeLodging();

		// The cache is cleared only when rank, suffix, category or name changed, while SportWay
		// below receives the team on every sync when the module is in use.
		if (modified)
			CacheManager.me().broadcastClear(new CacheKey(team.getEdition().getCup().getId(), Taints.persistant));

		if (Context.getContext().getCup() != null && Context.getContext().getCup().uses(Cup.Modules.sportway))
			SportWayManager.me().sendTeam(team);
	}

	/**
	 * Clears empty lodging entries and then, if the team type has a primary lodging alternative
	 * with no persons booked, requests it with zero persons so an entry for that alternative
	 * exists.
	 */
	public void refreshTeamTypeLodging() {
		Team team = getTeam();
		TeamLodgingWrapper tlw = new TeamLodgingWrapper(team);
		tlw.clearEmpty();

		TeamType tt = getTeamType();
		if (tt != null) {
			LodgingAlternative alt = tt.getPrimaryLodgingAlternative();
			if (alt != null)
				if (tlw.getPersons(alt) == 0)
					tlw.requestLodgingAlternative(alt, 0);

		}
	}

	/**
	 * Tears down in reverse of doManifest: player manifestations first, then the team relation and
	 * the team itself, followed by a cost update and a cache clear.
	 */
	public void removeManifestation() {
		for (TeamPlayerSubPostWrapper tpspw : getPlayers())
			tpspw.removeManifestation();

		Team team = getTeam();
		if (team != null) {
			// Id and edition are captured before removal because SportWay is told about the
			// removed team afterwards.
			int teamId = team.getId();
			Edition edition = team.getEdition();
			unrelateEntityPost(team);
			team.remove();
			getMoneyWrapper().update();
			CacheManager.me().broadcastClear(new CacheKey(edition.getCup().getId(), Taints.persistant));

			if (Context.getContext().getCup() != null && Context.getContext().getCup().uses(Cup.Modules.sportway))
				SportWayManager.me().sendRemoveTeam(teamId, edition);
		}
	}

	/**
	 * Value key for a player: two wrappers are equal when name, email, shirt number, birth date
	 * and height all match, regardless of which post they come from.
	 */
	public static class TPSPWValueWrapper {
		final public TeamPlayerSubPostWrapper tpspw;
		private List<Object> values = new ArrayList<Object>();

		public TPSPWValueWrapper(TeamPlayerSubPostWrapper tpspw) {
			this.tpspw = tpspw;
			values.add(tpspw.getNameString());
			values.add(tpspw.getEmail());
			values.add(tpspw.getShirtNr());
			values.add(tpspw.getBirthDate());
			values.add(tpspw.getHeight());
		}

		public int hashCode() {
			return values.hashCode();
		}

		public boolean equals(Object obj) {
			if (obj instanceof TPSPWValueWrapper)
				return values.equals(((TPSPWValueWrapper) obj).values);

			return false;
		}
	}

	/**
	 * Collects players from every non-removed team of every registration club of the same global
	 * club in this sub-cup. The LinkedHashSet keeps the first player seen for each distinct value
	 * key, in order of first appearance, so identical entries from different clubs or teams yield
	 * one result.
	 */
	public List<TeamPlayerSubPostWrapper> getOldPlayers() {
		SubCup subCup = getParent().getForm().getSubCup();

		Set<TPSPWValueWrapper> tpspws = new LinkedHashSet<TPSPWValueWrapper>();

		List<RegistrationClub> regclubs = getParent().getRegClub().getNameClub().getGlobalNameClub().getRegistrationClubs(subCup);
		for (RegistrationClub rc : regclubs) {
			for (TeamSubPostWrapper tspw : rc.getPostWrapped().getTeams().without("removed"))
				for (TeamPlayerSubPostWrapper tpspw : tspw.getPlayers())
					tpspws.add(new TPSPWValueWrapper(tpspw));
		}

		List<TeamPlayerSubPostWrapper> result = new ArrayList<TeamPlayerSubPostWrapper>();
		for (TPSPWValueWrapper v : tpspws)
			result.add(v.tpspw);
		return result;
	}

	/**
	 * Copies the players of the club's earlier team in the same category and sub-cup into new
	 * player posts, one per player, each reset to PENDING; nothing happens when no earlier team is
	 * found.
	 */
	public void importPlayers() {

		// need to be manifested to be sure we are in right form


		if (!getParent().isManifested())
			return;

		ClubHistoryWrapper history = new ClubHistoryWrapper(getParent().getRegClub().getNameClub());

		Team team = history.getOldTeam(getCategory(), getParent().getForm().getSubCup());

		if (team != null) {
			for (Player p : team.getPlayers()) {
				TeamPlayerSubPostWrapper tpspw = addPlayer(p.getNameString());
				tpspw.setShirtNr(p.getShirtNr());
				tpspw.setEmail(p.getEmail());
				tpspw.setBirthDate(p.getBirthDate());
				tpspw.setHeight(p.getHeight());

				tpspw.setStatus(Revision.Status.PENDING); // Ensure right status
			}
		}
	}

	/**
	 * A new money wrapper on each call; update() on it recomputes the team's costs.
	 */
	public TeamMoneyWrapper getMoneyWrapper() {
		return new TeamMoneyWrapper(this);
	}

	/**
	 * Any status change recomputes the team's money and re-syncs the Team entity;
	 * updateManifestation returns at once when the post is not manifested.
	 */
	protected void doSetStatus(Revision.Status status, PostRevision revision) {
		getMoneyWrapper().update();
		updateManifestation();
	}

	public Category getCategory() {
		return getEntity(PostImpl.RelationTypes.TeamCategory, CategoryImpl.class);
	}

	public Integer getCategoryId() {
		return getEntityId(PostImpl.RelationTypes.TeamCategory, CategoryImpl.class);
	}

	public String getTeamName() {
		return getPost().getValue(TeamFields.TeamName).get();
	}

	/**
	 * Determine if this method updated the team name. If the supplied name was a valid suffix instead, we automatically assign it as the team "suffix".
	 */
	public boolean setTeamName(String name) {
		// A name counts as a suffix only when numeric, under five characters, between 1 and 49 and
		// without a leading zero: "7" and "49" qualify, "07", "50" and "0" do not. Both suffix
		// branches return false because the stored name was not set to the given value.
		if (Util.isNumeric(name) && name.length() < 5 && Util.toInt(name) > 0 && Util.toInt(name) < 50 && !name.startsWith("0")) {
			final int suffix = Util.toInt(name);
			setTeamName(""); // Clear name so nobody else reacts on it

			// Find another team where the name is empty and which has the suffix already.
			for (TeamSubPostWrapper sibling : getParent().getTeams().without("removed")) {
				// A sibling with an empty name that already holds this suffix gives it up: this
				// team takes the suffix and the sibling gets a recalculated one.
				if (!Util.equals(this, sibling) && Util.equals(sibling.getTeamName(), "") && sibling.getSuffix() == suffix) {
					// Got one, back out and move on.
					setSuffix(suffix);
					RegClubTeamsWrapper.calcAndSetSuffix(sibling); // Give another suffix to this one!
					return false;
				}
			}
			// There wasn't a sibling with the "new" suffix, so we use it.
			setSuffix(suffix);
			return false;
		}
		// A null name is stored as an empty string.
		getPost().getValue(TeamFields.TeamName).set(Util.coalesce(name, ""));
		return true;
	}

	public int getSuffix() {
		return getPost().getValue(TeamFields.Suffix).getInt();
	}

	public void setSuffix(int suffix) {
		getPost().getValue(TeamFields.Suffix).set(suffix);
	}

	public boolean getLodgingPromise() {
		return getPost().getValue(TeamFields.PromisesLodging).isTrue();
	}

	public void setLodgingPromise(boolean lodgingPromise) {
		getPost().getValue(TeamFields.PromisesLodging).set(lodgingPromise);
	}

	public void setLodgingAlternativeGuess(LodgingAlternative la) {
		if (la != null)
			relateEntityPost(la, PostImpl.RelationTypes.LodgingAlternative);
		else
			unrelateEntityPost(PostImpl.RelationTypes.LodgingAlternative);
	}

	public LodgingAlternative getLodgingAlternativeGuess() {
		return (LodgingAlternative) getEntity(PostImpl.RelationTypes.LodgingAlternative);
	}

	public Team getTeam() {
		return (Team) getEntity(PostImpl.RelationTypes.Team);
	}

	public boolean isManifested() {
		return getTeam() != null;
	}

	/**
	 * One-based position of this team among the club's teams of the same category, counting teams
	 * that pass the "!manifest" and "removed" filters and come before it. E.g. teams U12, U14,
	 * then U12 (this one) give 2.
	 */
	public int getTeamIndex() {
		PostCollection<TeamSubPostWrapper> pc = getParent().getSubPosts(getForm());

		pc = pc.without("!manifest", "removed");

		int index = 0;
		for (TeamSubPostWrapper tspw : pc) {
			if (tspw.getPost().equals(getPost()))
				break;
			if (tspw.getCategoryId().equals(getCategoryId()))
				index++;
		}

		return index + 1;
	}

	public TeamSubFormImpl getForm() {
		return (TeamSubFormImpl) super.getForm();
	}

	public int getTeamRank() {
		return getPost().getValue(TeamFields.Rank).getInt();
	}

	public void setTeamRank(int rank) {
		getPost().getValue(TeamFields.Rank).set(rank);
	}

	/**
	 * Resolves the stored edition id through EditionImpl's lookup.
	 */
	public Edition getTeamRankEdition() {
		int editionId = getPost().getValue(TeamFields.RankEdition).getInt();
		return (Edition) EditionImpl.SQL.getEntity(editionId);
	}

	public void setTeamRankEdition(Edition ed) {
		getPost().getValue(TeamFields.RankEdition).set(ed.getId());
	}

	public PostCollection<TeamTeamleaderSubPostWrapper> getTeamleaders() {
		return getSubPosts(getForm().getTeamleaderSubForm());
	}

	/**
	 * Exact, case-sensitive email match over the leader posts with no removed filter applied; the
	 * first hit wins and null means none.
	 */
	public TeamTeamleaderSubPostWrapper findTeamleader(String email) {
		PostCollection<TeamTeamleaderSubPostWrapper> posts = getTeamleaders();
		for (TeamTeamleaderSubPostWrapper tl : posts) {
			if (email.equals(tl.getEmail()))
				return tl;
		}

		return null;
	}

	/**
	 * Creates a new leader post under this team on every call; it does not look for an existing
	 * leader with the same name.
	 */
	public TeamTeamleaderSubPostWrapper addTeamleader(String name) {
		TeamTeamleaderSubPostWrapper tl = getForm().getTeamleaderSubForm().createPost();
		tl.setParent(this);
		tl.setName(name);
		return tl;
	}

	public PostCollection<TeamPlayerSubPostWrapper> getPlayers() {
		return getSubPosts(getForm().getPlayerSubForm());
	}

	/**
	 * Creates a new player post under this team on every call and names it.
	 */
	public TeamPlayerSubPostWrapper addPlayer(String name) {
		TeamPlayerSubPostWrapper pl = getForm().getPlayerSubForm().createPost();
		pl.setParent(this);
		pl.setName(name);
		return pl;
	}

	public PostCollection<IndividualSpecialFoodSubPostWrapper> getIndividualSpecialFoodPosts() {
		return getSubPosts(getForm().getIndividualSpecialFoodSubForm());
	}

	public IndividualSpecialFoodSubPostWrapper addIndividualSpecialFood(String personName, MealAlternative mealAlternative, String allergy) {
		IndividualSpecialFoodSubPostWrapper isfspw = getForm().getIndividualSpecialFoodSubForm().createPost();
		isfspw.setParent(this);
		isfspw.setPersonName(personName);
		isfspw.setMealAlternative(mealAlternative);
		isfspw.setAllergy(allergy);
		return isfspw;
	}

	public void removeIndividualSpecialFood(IndividualSpecialFoodSubPostWrapper isfspw) {
		isfspw.setRemoved();
	}

	public PostCollection<SpecialFoodSubPostWrapper> getSpecialFood() {
		return getSubPosts(getForm().getSpecialFoodSubForm());
	}

	/**
	 * addSpecialFood and removeSpecialFood call this without criteria, so no filter is applied and
	 * a removed entry can be found.
	 */
	public SpecialFoodSubPostWrapper findSpecialFood(Tuple<SpecialFoodFormImpl.SpecialFoods, String> food, String... criterias) {
		PostCollection<SpecialFoodSubPostWrapper> posts = getSpecialFood().where(criterias);
		for (SpecialFoodSubPostWrapper sfspw : posts) {
			if (sfspw.matches(food))
				return sfspw;
		}

		return null;
	}

	/**
	 * Reuses an existing matching entry: one that is not removed is returned as is, a removed one
	 * is brought back with front(); only when none exists is a new post created.
	 */
	public SpecialFoodSubPostWrapper addSpecialFood(Tuple<SpecialFoodFormImpl.SpecialFoods, String> tuple) {
		SpecialFoodSubPostWrapper sfspw = findSpecialFood(tuple);
		if (sfspw == null) {
			sfspw = getForm().getSpecialFoodSubForm().createPost();
			sfspw.setParent(this);
			sfspw.setSpecialFood(tuple);
		} else {
			if (sfspw.matches("!remove"))
				return sfspw;

			sfspw.front();
		}

		return sfspw;
	}

	/**
	 * Marks the matching entry removed and returns it, or returns null when there is none.
	 */
	public SpecialFoodSubPostWrapper removeSpecialFood(Tuple<SpecialFoodFormImpl.SpecialFoods, String> tuple) {
		SpecialFoodSubPostWrapper sfspw = findSpecialFood(tuple);
		if (sfspw != null) {
			removeSpecialFood(sfspw);
		}

		return sfspw;
	}

	public void removeSpecialFood(SpecialFoodSubPostWrapper sfspw) {
		sfspw.setRemoved();
	}

	/**
	 * Per-wrapper lock source for lodging and lodging-person sub posts; Java monitors are
	 * reentrant, so the nested lodging methods can take it again from the same thread.
	 */
	private static Syncer<TeamSubPostWrapper> lodgingSyncer = Syncer.forEntityWrappers();

	public PostCollection<LodgingPersonSubPostWrapper> getLodgingPersons() {
		synchronized (lodgingSyncer.get(this)) {
			return getSubPosts(getForm().getLodgingPersonSubForm());
		}
	}

	/**
	 * Finds the non-removed lodging person for one bed: the booking id and zero-based bed index
	 * together identify it.
	 */
	public LodgingPersonSubPostWrapper findLodgingPerson(String bookingId, int index) {
		synchronized (lodgingSyncer.get(this)) {
			PostCollection<LodgingPersonSubPostWrapper> posts = getLodgingPersons().without("removed");
			for (LodgingPersonSubPostWrapper lpspw : posts) {
				if (Util.equals(lpspw.getBookingId(), bookingId) && lpspw.getIndex() == index)
					return lpspw;
			}

			return null;			
		}
	}

	/**
	 * Upsert keyed by booking id and bed index: a found person is renamed, otherwise a new post is
	 * created with both keys set before the name.
	 */
	public LodgingPersonSubPostWrapper addLodgingPerson(String bookingId, int index, String name) {
		synchronized (lodgingSyncer.get(this)) {
			LodgingPersonSubPostWrapper lpspw = findLodgingPerson(bookingId, index);
			if (lpspw == null) {
				lpspw = getForm().getLodgingPersonSubForm().createPost();
				lpspw.setParent(this);

				lpspw.getPost().getValue(LodgingPersonSubPostWrapper.LodgingPersonFields.BookingId).set(bookingId);
				lpspw.getPost().getValue(LodgingPersonSubPostWrapper.LodgingPersonFields.Index).set(index);
			}
			if (lpspw.matches("remove"))
				lpspw.front();

			lpspw.setName(name);
			return lpspw;			
		}
	}

	/**
	 * True as soon as one non-removed lodging uses an alternative that collects lodging persons.
	 */
	public boolean shouldCollectLodgingPersons() {
		PostCollection<LodgingSubPostWrapper> _lspws = getLodgings().without("removed");
		for (LodgingSubPostWrapper lspw : _lspws) {
			LodgingAlternative alt = lspw.getLodgingAlternative();
			if (alt != null && alt.shouldCollectLodgingPersons())
				return true;
		}
		return false;
	}

	/**
	 * Totals from getLodgingPersonsSummary: beds offered by collecting lodgings and how many of
	 * those beds have a named person.
	 */
	public static class TeamLodgingPersonsSummary {
		public int beds;
		public int persons;
	}

	/**
	 * Beds per booking id are rooms times persons per room, and when several lodging posts share a
	 * booking id the largest product is kept, not the sum. E.g. posts of 2 x 4 and 1 x 6 under one
	 * id give 8 beds; persons are counted at indexes 0 to 7, so a person at index 8 is ignored.
	 */
	public TeamLodgingPersonsSummary getLodgingPersonsSummary() {
		TeamLodgingPersonsSummary result = new TeamLodgingPersonsSummary();
		Cup cup = getParent().getForm().getEdition().getCup();

		synchronized (lodgingSyncer.get(this)) {
			HashMatrix<String, Integer, LodgingPersonSubPostWrapper> indexedPosts = new HashMatrix<String, Integer, LodgingPersonSubPostWrapper>();
			PostCollection<LodgingPersonSubPostWrapper> lodgingPersonPosts = getLodgingPersons().without("removed");
			for (LodgingPersonSubPostWrapper lpspw : lodgingPersonPosts) {
				String bookingId = lpspw.getBookingId();
				int index = lpspw.getIndex();
				indexedPosts.put(bookingId, index, lpspw);
			}

			Map<String, Integer> bedsPerBooking = new LinkedHashMap<String, Integer>();
			HashListMap<String, LodgingSubPostWrapper> bookingId_lspws = new HashListMap<String, LodgingSubPostWrapper>();

			PostCollection<LodgingSubPostWrapper> _lspws = getLodgings().without("removed");
			for (LodgingSubPostWrapper lspw : _lspws) {
				LodgingAlternative alt = lspw.getLodgingAlternative();
				if (alt.shouldCollectLodgingPersons()) {
					// The booking id is the shared booking group id for the cup, falling back to
					// the alternative id as text.
					String bookingId = Util.coalesceString(LodgingPersonSubPostWrapper.generateUniqueBookingGroupId(cup, lspw), "" + alt.getId());

					int beds = lspw.getPersons() * alt.getPersons();
					int curBeds = Util.coalesce(bedsPerBooking.get(bookingId), 0);
					bedsPerBooking.put(bookingId, Math.max(curBeds, beds));
					bookingId_lspws.add(bookingId, lspw);
				}
			}

			for (String bookingId : bookingId_lspws.keySet()) {
				int beds = bedsPerBooking.get(bookingId);
				result.beds += beds;

				for (int i = 0; i < beds; i++) {
					LodgingPersonSubPostWrapper lpspw = indexedPosts.get(bookingId, i);
					if (lpspw != null)
						result.persons++;
				}
			}
		}

		return result;
	}

	/**
	 * Uses the same bed counting as getLodgingPersonsSummary and marks removed every person whose
	 * index is at or above the beds of its booking, e.g. indexes 8 and 9 when the booking has 8
	 * beds. Persons under booking ids with no collecting lodging are left untouched.
	 */
	public void removeSuperfluousLodgingPersons() {
		Cup cup = getParent().getForm().getEdition().getCup();

		Map<String, Integer> bedsPerBooking = new LinkedHashMap<String, Integer>();
		HashListMap<String, LodgingSubPostWrapper> bookingId_lspws = new HashListMap<String, LodgingSubPostWrapper>();

		PostCollection<LodgingSubPostWrapper> _lspws = getLodgings().without("removed");
		for (LodgingSubPostWrapper lspw : _lspws) {
			LodgingAlternative alt = lspw.getLodgingAlternative();
			if (alt.shouldCollectLodgingPersons()) {
				String bookingId = Util.coalesceString(LodgingPersonSubPostWrapper.generateUniqueBookingGroupId(cup, lspw), "" + alt.getId());

				int beds = lspw.getPersons() * alt.getPersons();
				int curBeds = Util.coalesce(bedsPerBooking.get(bookingId), 0);
				bedsPerBooking.put(bookingId, Math.max(curBeds, beds));
				bookingId_lspws.add(bookingId, lspw);
			}
		}

		HashListMap<String, LodgingPersonSubPostWrapper> lpspws_byBookingId = new HashListMap<String, LodgingPersonSubPostWrapper>();
		for (LodgingPersonSubPostWrapper lpspw : getLodgingPersons().without("removed"))
			lpspws_byBookingId.add(lpspw.getBookingId(), lpspw);

		for (String bookingId : bookingId_lspws.keySet()) {
			int beds = bedsPerBooking.get(bookingId);
			List<LodgingPersonSubPostWrapper> lpspws = lpspws_byBookingId.get(bookingId);

			for (LodgingPersonSubPostWrapper lpspw : lpspws) {
				if (lpspw.getIndex() >= beds)
					lpspw.setRemoved();
			}
		}
	}

	/**
	 * Merges stored lodging posts with this instance's overrides: alternative overrides are added,
	 * and each overridden stored post is swapped for its override.
	 */
	public PostCollection<LodgingSubPostWrapper> getLodgings() {
		PostCollection<LodgingSubPostWrapper> posts;
		synchronized (lodgingSyncer.get(this)) {
			posts = getSubPosts(getForm().getLodgingSubForm());
			posts.addAllPosts(laOverrides.values());
			posts.removeAllPosts(postOverrides.keySet());
			posts.addAllPosts(postOverrides.values());
			posts.sorted(new Comparator<LodgingSubPostWrapper>() {
				@Override
				public int compare(LodgingSubPostWrapper o1, LodgingSubPostWrapper o2) {
					// Orders by the alternative's rank, lowest first, with posts that have no
					// alternative after all others.
					if (o1.getLodgingAlternative() == null && o2.getLodgingAlternative() != null)
						return 1;
					else if (o1.getLodgingAlternative() != null && o2.getLodgingAlternative() == null)
						return -1;
					else if (o1.getLodgingAlternative() == null && o2.getLodgingAlternative() == null)
						return 0;
					else
						return o1.getLodgingAlternative().getRank() - o2.getLodgingAlternative().getRank();
				}
			});

		}
		return posts;
	}


	/**
	 * Separate per-wrapper lock for arrival posts, so arrival work does not wait on lodging work.
	 */
	private static Syncer<TeamSubPostWrapper> arrivalSyncer = Syncer.forEntityWrappers();

	public PostCollection<TeamArrivalSubPostWrapper> getArrivals() {
		PostCollection<TeamArrivalSubPostWrapper> posts;
		synchronized (arrivalSyncer.get(this)) {
			posts = getSubPosts(getForm().getTeamArrivalSubForm());
		}
		return posts;
	}

	public TeamArrivalSubPostWrapper addArrivalPost() {
		TeamArrivalSubPostWrapper arrival;
		synchronized (arrivalSyncer.get(this)) {
			arrival = getForm().getTeamArrivalSubForm().createPost();
			arrival.setParent(this);
		}

		return arrival;
	}

	/**
	 * With per-team arrival information, returns the latest arrival time of the non-removed
	 * arrival posts, or 0 when there is none; otherwise the club's arrival in milliseconds, or 0
	 * when unset.
	 */
	public long getLastArrival() {

		if (getParent().getForm().arrivalInformationPerTeam().isTrue()) {
			// Since the arrival-information is told pr. team, then use the latest entry for a team

			long last = 0;
			for (TeamArrivalSubPostWrapper taspw : getArrivals().without("removed")) {
				if (taspw.getArrivalTime() > last)
					last = taspw.getArrivalTime();
			}
			return last;
		}

		Calendar arrival = getParent().getArrival();
		if (arrival != null)
			return arrival.getTimeInMillis();

		return 0;
	}

	/**
	 * Selects merged lodgings, overrides included, whose alternative id equals the given one;
	 * removed posts are not filtered here.
	 */
	public PostCollection<LodgingSubPostWrapper> findLodgings(final LodgingAlternative alt) {
		PostCollection<LodgingSubPostWrapper> collection;
		synchronized (lodgingSyncer.get(this)) {
			collection = getLodgings().filter(new Predicate<LodgingSubPostWrapper>() {
				@Override
				public boolean apply(LodgingSubPostWrapper input) {
					return input.getLodgingAlternativeId() == alt.getId();
				}
			});
		}
		return collection;
	}

	/**
	 * Returns the first post for the alternative that passes the criteria; a null booking group id
	 * matches any group, otherwise the groups must be equal.
	 */
	public LodgingSubPostWrapper findLodgingNew(LodgingAlternative alt, String bookingGroupId, String... criterias) {
		synchronized (lodgingSyncer.get(this)) {
			PostCollection<LodgingSubPostWrapper> posts = getLodgings().where(criterias);
			for (LodgingSubPostWrapper lodge : posts) {
				if (alt.equals(lodge.getLodgingAlternative())) {
					if (bookingGroupId == null || Util.equals(lodge.getBookingGroupId(), bookingGroupId))
						return lodge;
				}
			}

			return null;
		}
	}

	/**
	 * Same reuse rule as addSpecialFood, keyed by alternative and booking group; findLodgingNew is
	 * called without criteria, so a removed post can be revived.
	 */
	public LodgingSubPostWrapper addLodging(LodgingAlternative alt, String bookingGroupId) {
		synchronized (lodgingSyncer.get(this)) {
			LodgingSubPostWrapper lodge = findLodgingNew(alt, bookingGroupId);
			if (lodge == null) {
				lodge = getForm().getLodgingSubForm().createPost();
				lodge.setParent(this);
				lodge.setBookingGroupId(bookingGroupId);
				lodge.setLodgingAlternative(alt);
			} else {
				if (lodge.matches("!remove"))
					return lodge;

				lodge.front();
			}

			return lodge;			
		}
	}

	public LodgingSubPostWrapper removeLodging(LodgingAlternative alt, String bookingGroupId) {
		synchronized (lodgingSyncer.get(this)) {
			LodgingSubPostWrapper lodge = findLodgingNew(alt, bookingGroupId);
			if (lodge != null) {
				removeLodging(lodge);
			}

			return lodge;			
		}
	}

	public void removeLodging(LodgingSubPostWrapper lodge) {
		lodge.setRemoved();
	}

	public PostCollection<ShoppingSubPostWrapper> getShoppingPosts() {
		return getSubPosts(getForm().getShoppingSubForm());
	}

	public ShoppingSubPostWrapper findShopping(ShopProductVariant variant, String... criterias) {
		PostCollection<ShoppingSubPostWrapper> posts = getShoppingPosts().where(criterias);
		for (ShoppingSubPostWrapper sspw : posts) {
			if (variant.equals(sspw.getVariant()))
				return sspw;
		}

		return null;
	}

	/**
	 * Same reuse rule as addSpecialFood, keyed by product variant.
	 */
	public ShoppingSubPostWrapper addShopping(ShopProductVariant variant) {
		ShoppingSubPostWrapper sspw = findShopping(variant);
		if (sspw == null) {
			sspw = getForm().getShoppingSubForm().createPost();
			sspw.setParent(this);
			sspw.setVariant(variant);
		} else {
			if (sspw.matches("!remove"))
				return sspw;

			sspw.front();
		}

		return sspw;
	}

	public ShoppingSubPostWrapper removeShopping(ShopProductVariant variant) {
		ShoppingSubPostWrapper sspw = findShopping(variant);
		if (sspw != null) {
			removeShopping(sspw);
		}

		return sspw;
	}

	public void removeShopping(ShoppingSubPostWrapper sspw) {
		sspw.setRemoved();
	}

	public TimeSubPostWrapper getTimePost() {
		return getTimePost(true);
	}

	/**
	 * Returns the only time post; with autocreate a missing one is created under this team,
	 * without it the result can be null.
	 */
	public TimeSubPostWrapper getTimePost(boolean autocreate) {
		TimeSubFormImpl tSubForm = getForm().getTimeSubForm();
		TimeSubPostWrapper time = getOnlySubPost(tSubForm);

		if (time == null && autocreate) {
			time = tSubForm.createPost();
			time.setParent(this);
		}

		return time;
	}

	/**
	 * Checked in means the date value exists and is positive; undoCheckIn stores 0, which reads as
	 * not checked in while the checking user id is kept.
	 */
	public boolean hasCheckedIn() {
		return getPost().getValue(TeamFields.CheckinDate).hasValue() && getPost().getValue(TeamFields.CheckinDate).getLong() > 0;
	}

	public Date getCheckinDate() {
		return new Date(getPost().getValue(TeamFields.CheckinDate).getLong());
	}

	public User getCheckinByUser() {
		int id = getPost().getValue(TeamFields.CheckinByUser).getInt();
		return EntityFactory.get(id, UserImpl.class);
	}

	/**
	 * A null user is stored as id 0.
	 */
	public void checkIn(Date date, User user) {
		getPost().getValue(TeamFields.CheckinDate).set(date.getTime());
		if (user != null)
			getPost().getValue(TeamFields.CheckinByUser).set(user.getId());
		else
			getPost().getValue(TeamFields.CheckinByUser).set(0);
	}

	public void undoCheckIn() {
		getPost().getValue(TeamFields.CheckinDate).set(0);
	}

	/**
	 * Parts are resolved when the name is formatted, so the name reflects the post's state at
	 * format time rather than at build time.
	 */
	public Name getName() {

		CompositeName name = new CompositeName();

		name.add("club", new NameHolder() {
			public Name get() {
				return getParent().getName();
			}
		});
		name.add("category", new NameHolder() {
			public Name get() {
				return getCategory().getName();
			}
		});
		name.add("name", new NameValueHolder() {
			public String get() {
				String name = getTeamName();
				// An empty team name becomes null so the part counts as absent.
				if (name == null || name.isEmpty())
					name = null;

				return name;
			}
		});
		name.add("suffix", new NameValueHolder() {
			public String get() {
				return "" + getSuffix();
			}
		});

		name.add("overage", new NameHolder() {
			public Name get() {
				// Overage counts are shown only when the player form's strategy is not Allow.
				if (getForm().getPlayerSubForm().getOverageStrategy().getEnum() != OverageStrategy.Allow)
					return getOverageWrapper().getName();
				else
					return null;
			}
		});

		name.add("players", new NameValueHolder() {
			@Override
			public String get() {
				return "" + getPlayers().without("removed").size();
			}
		});

		name.add("playerNames", new NameValueHolder() {
			@Override
			public String get() {
				PostCollection<TeamPlayerSubPostWrapper> players = getPlayers().without("removed");
				// One player is shown as last and first name; several are joined with "/" using
				// the 'first..single..up' format for first names.
				if (players.size() == 1)
					return players.get(0).getName().format("<'name' format='last..up'> <'name' format='first..up'>");
				else
					return Util.join(players, "<'name' format='last..up'> <'name' format='first..single..up'>", "/", "/");
			}
		});

		name.add("standbyPlace", new NameValueHolder() {
			@Override
			public String get() {
				// The place is null when the team has no place on the standby list.
				Optional<Integer> place = getStandbyPlace();
				if (place.isPresent())
					return "" + place.get();
				return null;
			}
		});

		name.add("accessCode", new NameValueHolder() {
			public String get() {
				return "" + getNumericPublicAccessCode();
			}
		});

		name.add("team", new NameHolder() {
			public Name get() {
				if (getTeam() != null)
					return getTeam().getName();
				else
					return null;
			}
		});

		name.add("id", post.getId());


		// Format definitions come from the cup of the club form's edition.
		return name.setFormats(getParent().getForm().getEdition().getCup().getFormats());
	}

	public Text getTspwCatName() {
		return getName().formatText("<*'tspw_cat'*>");
	}

	public TeamOverageWrapper getOverageWrapper() {
		return new TeamOverageWrapper();
	}

	@Override
	public void remove() {
		setRemoved();
	}

	/**
	 * Orders by the post's registration date, earliest first.
	 */
	public static Comparator<TeamSubPostWrapper> registrationDateComparator = new Comparator<TeamSubPostWrapper>() {
		@Override
		public int compare(TeamSubPostWrapper o1, TeamSubPostWrapper o2) {
			return o1.getPost().getRegistrationDate().compareTo(o2.getPost().getRegistrationDate());
		}
	};

	/**
	 * True only when the player's latest revision holds a different BirthDate than the revision
	 * before it; a post with a single revision counts as not revised.
	 */
	private static boolean isBirthDateRevised(TeamPlayerSubPostWrapper ppw) {

		// A revision is the last thing we create when we modify

		PostRevision lastRev = ppw.getPost().getLastRevisionFast();
		PostRevision prevRev = lastRev.previous();

		if (prevRev != null)
			return !Util.equals(lastRev.getValue(TeamPlayerFields.BirthDate), prevRev.getValue(TeamPlayerFields.BirthDate));
		else
			return false; // New entries
	}

	/**
	 * Re-evaluates one player's OverageStatus after an edit, following the player form's overage
	 * strategy; removed players keep their status in every branch below.
	 */
	public void checkPlayerAges(TeamPlayerSubPostWrapper modifiedPlayer) {

		// Reset the overage status when the form has no birth date field.
		if (!modifiedPlayer.getForm().getPlayerFields().contains(TeamPlayerFields.BirthDate)) {
			TeamPlayerSubPostWrapper.OverageWrapper wrapper = modifiedPlayer.getOverageWrapper();
			wrapper.setStatus(OverageRequestStatus.None);
		}

		TeamPlayerSubFormImpl form = getForm().getPlayerSubForm();
		OverageStrategy overageStrategy = form.getOverageStrategy().getEnum();

		if (!modifiedPlayer.actionMatches(Revision.Action.REMOVE)) {

			TeamPlayerSubPostWrapper.OverageWrapper wrapper = modifiedPlayer.getOverageWrapper();

			if (wrapper.isOverage()) {
				OverageRequestStatus status = wrapper.getStatus();
				// A decided request (Approved or Rejected) goes back to Pending when the birth
				// date just changed, so it is judged again.
				if ((status == OverageRequestStatus.Approved || status == OverageRequestStatus.Rejected) && isBirthDateRevised(modifiedPlayer))
					wrapper.setStatus(OverageRequestStatus.Pending);
			}
		}

		if (overageStrategy == OverageStrategy.Allow) {
			form.getMaxOverageCount().getInt();
		} else if (overageStrategy == OverageStrategy.Request) {
			if (!modifiedPlayer.actionMatches(Revision.Action.REMOVE)) {

				TeamPlayerSubPostWrapper.OverageWrapper wrapper = modifiedPlayer.getOverageWrapper();

				if (wrapper.isOverage()) {
					OverageRequestStatus status = wrapper.getStatus();
					if (status == OverageRequestStatus.None) {
						if (wrapper.hasRequest())
							wrapper.setStatus(OverageRequestStatus.Pending);
						else
							wrapper.setStatus(OverageRequestStatus.Invalid);
					} else if (status == OverageRequestStatus.Invalid && wrapper.hasRequest())
						wrapper.setStatus(OverageRequestStatus.Pending);
				} else {
					wrapper.setStatus(OverageRequestStatus.None);
				}
			}
		} else if (overageStrategy == OverageStrategy.Deny) {
			if (!modifiedPlayer.actionMatches(Revision.Action.REMOVE)) {

				TeamPlayerSubPostWrapper.OverageWrapper wrapper = modifiedPlayer.getOverageWrapper();

				if (wrapper.isOverage()) {
					wrapper.setStatus(OverageRequestStatus.Rejected);
				} else {
					wrapper.setStatus(OverageRequestStatus.None);
				}
			}
		}
	}

	/**
	 * Returns the live setting, so callers read and write the fee through it.
	 */
	public Setting getWithdrawalFee() {
		return getPost().getValue(TeamFields.WithdrawalFee);
	}

	public boolean isStandby() {
		return StandbyList.isStandby(this);
	}

	/**
	 * Builds a fresh standby list on each call; an empty Optional means the team is not on
	 * standby.
	 */
	public Optional<Integer> getStandbyPlace() {
		StandbyList list = new StandbyList(this);
		return list.getStandbyPlace(this);
	}

	public TeamType getTeamType() {
		int id = getPost().getValue(TeamFields.TeamTypeId).getInt();
		return EntityFactory.get(id, TeamTypeImpl.class);
	}

	/**
	 * Writes only on change; null clears the stored id when one exists.
	 */
	public void setTeamType(TeamType type) {
		Setting setting = getPost().getValue(TeamFields.TeamTypeId);

		if (type != null) {
			if (setting.getInt() != type.getId())
				setting.set(type.getId());
		} else if (setting.hasValue())
			setting.clear();
	}

	/**
	 * 0 stands for no chosen lodging, also when the wrapper has no post; setChosenLodging(null)
	 * stores 0.
	 */
	public int getChosenLodgingId() {
		if (post == null)
			return 0;
		return post.getValue(TeamFields.ChosenLodgingId).getInt();
	}

	public Lodging getChosenLodging() {
		return (Lodging) LodgingImpl.SQL.getEntity(getChosenLodgingId());
	}

	public void setChosenLodging(Lodging chosen) {
		if (chosen != null)
			setChosenLodgingId(chosen.getId());
		else
			setChosenLodgingId(0);
	}

	public void setChosenLodgingId(int id) {
		Setting setting = post.getValue(TeamFields.ChosenLodgingId);
		if (setting.getInt() != id)
			setting.set(id);
	}

	/**
	 * Union of the choosable lodgings of all non-removed lodging alternatives; the HashSet drops
	 * duplicates and the order is not defined.
	 */
	public List<Lodging> getAvailableLodgings() {
		Set<Lodging> lodgings = new HashSet<Lodging>();

		PostCollection<LodgingSubPostWrapper> lodgingPosts = getLodgings().without("removed");
		for (LodgingSubPostWrapper lspw : lodgingPosts) {
			LodgingAlternative alt = lspw.getLodgingAlternative();
			if (alt != null)
				lodgings.addAll(alt.getChoosableLodgings());
		}
		return new ArrayList<Lodging>(lodgings);
	}

	public PostCollection<TeamCostSubPostWrapper> getCostPosts() {
		return getSubPosts(getForm().getCostSubForm());
	}

	public TeamCostSubPostWrapper addCostPost(String description, int cost, int noVatLimit, int vatPercentage) {
		TeamCostSubPostWrapper rccspw = getForm().getCostSubForm().createPost();
		rccspw.setParent(this);
		rccspw.setDescription(description);
		rccspw.setCost(cost);
		rccspw.setNoVatLimit(noVatLimit);
		rccspw.setVatPercentage(vatPercentage);

		return rccspw;
	}

	/**
	 * First non-removed cost post tagged as DownPayment, or null.
	 */
	public TeamCostSubPostWrapper getDownPaymentCostPost() {
		for (TeamCostSubPostWrapper tcspw : getCostPosts().without("removed")) {
			if (tcspw.getExternalSource() == TeamCostSubPostWrapper.ExternalSource.DownPayment)
				return tcspw;
		}
		return null;
	}

	public double getDownPaymentAmount() {
		for (TeamCostSubPostWrapper tcspw : getCostPosts().without("removed")) {
			if (tcspw.getExternalSource() == TeamCostSubPostWrapper.ExternalSource.DownPayment)
				return tcspw.getCost();
		}
		return 0;
	}

	public TeamCostSubPostWrapper setDownPaymentAmount(int cost, int vatPercentage, int noVatLimit) {
		return setDownPaymentAmount(cost, vatPercentage, noVatLimit, false);
	}

	/**
	 * Keeps one down payment cost post: the last DownPayment post found, removed ones included, is
	 * reused and re-added if removed, otherwise one is created. The cost only rises unless force
	 * is set: with 500 stored, 300 keeps 500 and 700 sets 700, while force with 300 sets 300. The
	 * post is set PENDING every time.
	 */
	public TeamCostSubPostWrapper setDownPaymentAmount(int cost, int vatPercentage, int noVatLimit, boolean force) {
		TeamCostSubPostWrapper dp = null;
		// Check if we have a previous downpayment
		for (TeamCostSubPostWrapper tcspw : getCostPosts()) {
			if (tcspw.getExternalSource() == TeamCostSubPostWrapper.ExternalSource.DownPayment)
				dp = tcspw;
		}

		// We don't, create a new one.
		if (dp == null) {
			dp = getForm().getCostSubForm().createPost();
			dp.setParent(this);
			dp.setDescription("Downpayment lodging");
			dp.setExternalSource(TeamCostSubPostWrapper.ExternalSource.DownPayment);
		} else if (dp.actionMatches(Revision.Action.REMOVE))
			dp.front(Revision.Action.ADD);

		// If it's higher, then use the highest
		if (cost > dp.getCost() || force) {
			dp.setCost(cost);
			dp.setNoVatLimit(noVatLimit);
			dp.setVatPercentage(vatPercentage);
		}
		dp.setStatus(Revision.Status.PENDING);

		return dp;
	}

	/**
	 * A lodging alternative must cover the team's category; when team types are used in the
	 * edition it must also be among the alternatives for this team's type.
	 */
	public boolean mayBook(LodgingAlternative la) {
		if (!la.hasCategory(getCategory()))
			return false;

		Edition ed = getParent().getForm().getEdition();
		if (TeamTypeImpl.isUsed(ed)) {
			List<LodgingAlternative> alts = LodgingAlternativeImpl.get(getTeamType());
			return alts.contains(la);
		}

		return true;
	}

	/**
	 * Distinct receivers of non-removed leaders; the HashSet merges equal receivers and does not
	 * keep order.
	 */
	public Collection<Receiver> getReceivers() {
		Set<Receiver> recvs = new HashSet<Receiver>();

		for (TeamTeamleaderSubPostWrapper ttspw : getTeamleaders().without("removed"))
			recvs.add(ttspw.getReceiver());

		return recvs;
	}

	public Collection<? extends Receiver> getReceivers(RegClubPostWrapper context_rcpw) {
		Set<Receiver> recvs = new HashSet<Receiver>();

		for (TeamTeamleaderSubPostWrapper ttspw : getTeamleaders().without("removed"))
			recvs.add(ttspw.getReceiver(this, context_rcpw));

		return recvs;
	}

	public boolean hasHandedInPlayers() {
		return getPost().getValue(TeamFields.PlayersHandedIn).isTrue();
	}

	public void setHandedInPlayers(boolean b) {
		getPost().getValue(TeamFields.PlayersHandedIn).set(b);
	}

	public void setPersonCount(int personCount) {
		getPost().getValue(TeamFields.PersonCount).set(personCount);
	}

	public int getPersonCount() {
		return getPost().getValue(TeamFields.PersonCount).getInt();
	}

	/**
	 * Hex post id followed by its two-character check value, decoded by fromPublicAccessCode.
	 */
	public String getPublicAccessCode() {
		String s = Util.to16Radix(getPost().getId());
		String s2 = calculatePublicAccessCode_control(s);
		return s + s2;
	}

	public String getNumericPublicAccessCode() {
		return NumericPublicAccessCode.fromId(getPost().getId());
	}

	/**
	 * Decimal access code: the post id with one check digit inserted in its middle, written in
	 * groups of digits.
	 */
	public static class NumericPublicAccessCode {

		public static class NumericPublicAccessCodeException extends Exception {
			public NumericPublicAccessCodeException(String message) {
				super(message);
			}
		}

		/**
		 * E.g. id 12345: the check digit is 5, inserting it after the first two digits gives
		 * 125345, grouped as "125 345".
		 */
		public static String fromId(int _id) {
			String id = "" + _id;
			String withoutSpaces = withControlCode(id);

			return spacify(withoutSpaces);
		}

		/**
		 * Spaces are dropped and the check digit is read from the position the encoder used: "125
		 * 345" has length 6, so cut is 3, prefix 12, check 5 and suffix 345, and id 12345 is
		 * returned once the check matches.
		 */
		public static int toId(String s) throws NumericPublicAccessCodeException {
			s = s.replaceAll(" ", "");

			int cut = (s.length() - 1) / 2 + 1;

			String prefix = s.substring(0, cut - 1);
			String suffix = s.substring(cut);
			String check = s.substring(cut - 1, cut);

			String id = prefix + suffix;

			if (Util.equals(check, generateControlCode(id)))
				return Util.toInt(id);
			else
				throw new NumericPublicAccessCodeException("The numeric public access code has incorrect control code");
		}

		/**
		 * Inserts the check at index length/2, e.g. before the third digit of a five-digit id;
		 * toId's cut formula finds the same position from the longer code.
		 */
		private static String withControlCode(String id) {
			String check = generateControlCode(id);

			int cut = id.length() / 2;

			String prefix = id.substring(0, cut);
			String suffix = id.substring(cut, id.length());

			String withoutSpaces = prefix + check + suffix;
			return withoutSpaces;
		}

		/**
		 * One digit from 0 to 9, taken from the absolute string hash.
		 */
		private static String generateControlCode(String id) {
			int control = Math.abs(id.hashCode()) % 10;
			String check = Util.pad(control, "0", 1);
			return check;
		}

		/**
		 * Groups of three, except that a remainder of four becomes two pairs so no group of one is
		 * left: 6 digits give 3+3, 7 give 3+2+2, 5 give 3+2, 4 give 2+2.
		 */
		public static String spacify(String withoutSpaces) {
			List<String> parts = new ArrayList<String>();

			String stash = withoutSpaces;

			while (stash.length() > 0) {
				if (stash.length() >= 3 && stash.length() != 4) {
					parts.add(stash.substring(0, 3));
					stash = stash.substring(3);
				} else if (stash.length() == 4) {
					parts.add(stash.substring(0, 2));
					parts.add(stash.substring(2, 4));
					stash = "";
				} else {
					parts.add(stash);
					stash = "";
				}
			}

			return Util.join(parts, " ");
		}
	}

	/**
	 * Records the signature with the current time from the system clock; ageCheck_sign_clear
	 * clears all five values again.
	 */
	public void ageCheck_sign(boolean paper, String leaderName, String leaderSignatureBlob) {
		getPost().getValue(TeamFields.AgeCheck_Signed).set(true);
		getPost().getValue(TeamFields.AgeCheck_SignedDate).set(System.currentTimeMillis());
		getPost().getValue(TeamFields.AgeCheck_Paper).set(paper);
		getPost().getValue(TeamFields.AgeCheck_LeaderName).set(leaderName);
		getPost().getValue(TeamFields.AgeCheck_LeaderSignatureBlob).set(leaderSignatureBlob);
	}

	public void ageCheck_sign_clear() {
		getPost().getValue(TeamFields.AgeCheck_Signed).clear();
		getPost().getValue(TeamFields.AgeCheck_SignedDate).clear();
		getPost().getValue(TeamFields.AgeCheck_Paper).clear();
		getPost().getValue(TeamFields.AgeCheck_LeaderName).clear();
		getPost().getValue(TeamFields.AgeCheck_LeaderSignatureBlob).clear();
	}

	public boolean hasSignedAgeCheck() {
		return getPost().getValue(TeamFields.AgeCheck_Signed).isTrue();
	}

	public long getSignedAgeCheckDate() {
		return getPost().getValue(TeamFields.AgeCheck_SignedDate).getLong();
	}

	/**
	 * Sums rooms times persons per room over every lodging findLodgings returns for each
	 * alternative, e.g. 2 rooms of 4 and 1 room of 2 give 10.
	 */
	public int countLodgingPersons(List<LodgingAlternative> alts) {
		int persons = 0;
		for (LodgingAlternative alt : alts)
			for (LodgingSubPostWrapper lspw : findLodgings(alt))
				persons += lspw.getPersons() * alt.getPersons();

		return persons;
	}

	/**
	 * In-memory overrides read by getLodgings: stored lodging posts mapped to local replacements,
	 * and alternatives mapped to local posts with no stored counterpart. They live only on this
	 * wrapper instance.
	 */
	private Map<Post, Post> postOverrides = new HashMap<Post, Post>();
	private Map<LodgingAlternative, Post> laOverrides = new HashMap<LodgingAlternative, Post>();

	/**
	 * Replaces the stored post with a local copy carrying the given count in this instance's
	 * lodging view; a later call for the same post replaces the earlier override.
	 */
	public LodgingSubPostWrapper overrideLodgingPost(Post p, int count) {
		LocalLodgingPost llp = new LocalLodgingPost(new LodgingSubPostWrapper(p), count);
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(llp);

		postOverrides.put(p, llp);

		return lspw;
	}

	/**
	 * Adds a local lodging post for an alternative with the given count; a later call for the same
	 * alternative replaces the earlier one.
	 */
	public LodgingSubPostWrapper overrideLodgingPost(LodgingAlternative la, int count) {
		LocalLodgingPost llp = new LocalLodgingPost(getForm().getLodgingSubForm(), this, la, count);
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(llp);

		laOverrides.put(la, llp);

		return lspw;
	}

}
