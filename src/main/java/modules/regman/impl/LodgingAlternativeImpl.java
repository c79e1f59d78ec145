/*
 * Represents one lodging alternative of a cup edition, loaded from a row of
 * regman.entityView_lodgingAlternatives, and offers static finders that run the Query constants
 * below to list alternatives by edition, category, team type or lodging type. The constructor
 * copies the row into plain fields. Getters for related entities look them up by stored id on
 * every call. Setters either compare, assign and write one column through set, or delegate to
 * easySet. Availability is worked out from the stored capacity fields plus live booking counts
 * from getBookingCount, and getContigousAlternatives chains alternatives whose end day meets the
 * next one's start day.
 */
package modules.regman.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

import common.HashListMap;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.EditionImpl;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.ReceiptProduct;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.TeamType;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.Price;

import org.apache.commons.lang.StringUtils;

@EntityTable("regman.lodgingAlternatives")
public class LodgingAlternativeImpl extends EntityImpl implements LodgingAlternative, ReceiptProduct {

	private static final long serialVersionUID = -5998080341301523464L;
	
	/**
	 * Query constants take a class, a number unique within this class, and a format string whose
	 * %d slots are filled from the arguments given to getEntities, getIntValue or runQuery, in
	 * order.
	 */
	public static final Query SQL = new Query(LodgingAlternativeImpl.class, 0, "SELECT * FROM regman.entityView_lodgingAlternatives WHERE id = %d");
	public static final Query SQLAll = new Query(LodgingAlternativeImpl.class, 1, "SELECT * FROM regman.entityView_lodgingAlternatives ORDER BY rank");
	/**
	 * Selects the alternatives linked directly to a category through
	 * rel_lodgingAlternativeCategories, ordered by rank and then name; the get overloads intersect
	 * this with the team-type queries.
	 */
	private static final Query getByEditionAndCategory = new Query(LodgingAlternativeImpl.class, 2, "SELECT la.* FROM regman.entityView_lodgingAlternatives AS la, regman.rel_lodgingAlternativeCategories AS rel " +
			"	WHERE la.editionId = %d " +
			"	AND la.id = rel.lodgingAlternativeId AND rel.categoryId = %d " +
			" ORDER BY la.rank,la.name");
	public static final Query getByEdition = new Query(LodgingAlternativeImpl.class, 3, "SELECT * FROM regman.entityView_lodgingAlternatives " +
			"	WHERE editionId = %d ORDER BY rank,name");
	public final static Query getByEditionForReferees = new Query(LodgingAlternativeImpl.class, 4, "SELECT * FROM regman.entityView_lodgingAlternatives " +
			"	WHERE editionId = %d " +
			"	AND isForReferees = 1 " +
			"ORDER BY rank,name");
	/**
	 * Sums the integer 'Persons' values from the latest revision of every non-removed post linked
	 * to this entity; COALESCE turns "no posts" into 0 instead of NULL.
	 */
	@Prepare @Cached({Taints.general,Taints.post})
	private static final Query getBookingCount = new Query(LodgingAlternativeImpl.class,53,"SELECT COALESCE(sum(v.value::integer),0) FROM regman.values AS v,\n" +
			"							regman.posts AS p,\n" +
			"							regman.rel_entityPosts AS ep \n" +
			"		WHERE p.id = ep.postId AND\n" +
			"			ep.entityId = %d AND\n" +
			"			v.revisionId = p.lastRevisionId AND\n" +
			"			v.name = 'Persons' AND\n" +
			"			regman.isPostRemoved(p.id) = 0");
	public static final Query getCategories = new Query(LodgingAlternativeImpl.class, 6, "SELECT c.* FROM regman.rel_lodgingAlternativeCategories AS rel, " +
			"cm.entityView_categories AS c WHERE\t" +
			"c.id = rel.categoryId " +
			"AND rel.lodgingAlternativeId = %d");
	@Taint
	public static final Query addCategory = new Query(LodgingAlternativeImpl.class,7,"SELECT regman.add_lodgingAlternativeCategory(0,%d,%d)");
	@Taint
	public static final Query removeCategory = new Query(LodgingAlternativeImpl.class,8,"SELECT regman.remove_lodgingAlternativeCategory(0,%d,%d)");
	private static final Query query_getByEditionAndType = new Query(LodgingAlternativeImpl.class, 9, "SELECT * FROM regman.entityView_lodgingAlternatives " +
		"	WHERE editionId = %d AND lodgingTypeId = %d ORDER BY rank,name");
	private static final Query query_count_mayChooseLodging = new Query(LodgingAlternativeImpl.class,10,"SELECT count(*) FROM regman.entityView_lodgingAlternatives " +
			"	WHERE editionId = %d AND mayChooseLodging = 1");
	private static final Query query_getTeamTypes = new Query(LodgingAlternativeImpl.class,11,"SELECT teamTypes.* FROM regman.entityView_teamTypes AS teamTypes, regman.rel_lodgingAlternative_teamType AS rel " +
			" WHERE rel.teamTypeId = teamTypes.id AND rel.lodgingAlternativeId = %d");
	@Taint
	private static final Query query_addTeamType = new Query(LodgingAlternativeImpl.class,12,"SELECT regman.add_lodgingAlternativeTeamType(0, %d, %d)");
	@Taint
	private static final Query query_removeTeamType = new Query(LodgingAlternativeImpl.class,13,"SELECT regman.remove_lodgingAlternativeTeamType(0, %d, %d)");
	/**
	 * Reaches categories indirectly: alternative to team type, then team type to category, so an
	 * alternative matches when any of its team types belongs to the category.
	 */
	private static final Query query_getByEditionAndCategory_viaTeamType = new Query(LodgingAlternativeImpl.class,14,"SELECT la.* FROM regman.entityView_lodgingAlternatives AS la, regman.rel_teamType_category AS rel_cat, regman.rel_lodgingAlternative_teamType as rel_la" +
			"	WHERE la.editionId = %d " +
			"	AND la.id = rel_la.lodgingAlternativeId AND rel_la.teamTypeId = rel_cat.teamTypeId AND rel_cat.categoryId = %d ORDER BY la.rank,la.name");
	private static final Query query_getByEditionAndTeamType = new Query(LodgingAlternativeImpl.class,15,"SELECT la.* FROM regman.entityView_lodgingAlternatives AS la, regman.rel_lodgingAlternative_teamType as rel_la" +
	"	WHERE la.editionId = %d " +
	"	AND la.id = rel_la.lodgingAlternativeId AND rel_la.teamTypeId = %d ORDER BY la.rank, la.name");
	/**
	 * Same join as the team-type query above, restricted to links whose
	 * validForRequireLodgingAlternatives flag is positive, which
	 * setTeamTypeRequiresLodgingAlternative writes as 1 or 0.
	 */
	private static final Query query_getRequiredByEditionAndTeamType = new Query(LodgingAlternativeImpl.class,16,"SELECT la.* FROM regman.entityView_lodgingAlternatives AS la, regman.rel_lodgingAlternative_teamType as rel_la" +
	"	WHERE la.editionId = %d " +
	"	AND la.id = rel_la.lodgingAlternativeId AND rel_la.teamTypeId = %d " +
	"  AND rel_la.validForRequireLodgingAlternatives > 0 ORDER BY la.rank,la.name");
	@Taint
	private static final Query query_teamTypeRequiresLodgingAlternative = new Query(LodgingAlternativeImpl.class,17,"SELECT regman.set_teamTypeRequiresLodgingAlternative(0, %d, %d, %d)");
	@Cached({Taints.location,Taints.general}) @SuppressWarnings("deprecation")
	public static final Query getChoosableLodgings = new Query(LodgingAlternativeImpl.class,18,"SELECT l.* FROM regman.rel_lodgingAlternativeChoosableLodgings AS rel, lodging.entityView_lodgings AS l WHERE\t" +
			"l.id = rel.lodgingId " +
			"AND rel.lodgingAlternativeId = %d");
	@Taint
	public static final Query addChoosableLodging = new Query(LodgingAlternativeImpl.class,19,"SELECT regman.add_lodgingAlternativeChoosableLodging(0,%d,%d)");
	@Taint
	public static final Query removeChoosableLodging = new Query(LodgingAlternativeImpl.class,20,"SELECT regman.remove_lodgingAlternativeChoosableLodging(0,%d,%d)");
	/**
	 * Counts distinct parent ids among linked lodging posts that book at least one person and are
	 * not removed, so several posts under one parent count once.
	 */
	@Cached({Taints.post,Taints.general})
	public final static Query query_getTeamCount = new Query(LodgingAlternativeImpl.class,21,"SELECT count(DISTINCT p.parentid) FROM regman.view_lodgingposts AS p, regman.rel_entityPosts AS ep WHERE p.id = ep.postId AND " +
			"	ep.entityId = %d AND " +
			"	p.persons::integer > 0 AND " +
			"	regman.isPostRemoved(p.id) = 0");
	
	/**
	 * True when at least one alternative of the edition has a positive down payment; a zero or
	 * negative amount does not count.
	 */
	public static boolean hasDownPayments(Edition edition) {
		return !Util.filter(get(edition),new Predicate<LodgingAlternative>() {
			@Override
			public boolean apply(LodgingAlternative input) {
				return input.getDownPayment() > 0;
			}
		}).isEmpty();
	}

	public static List<LodgingAlternative> getByEditionAndType(Edition edition,LodgingType type)  {
		return query_getByEditionAndType.getEntities(LodgingAlternative.class, edition,type);
	}

	/**
	 * Groups the edition's alternatives by the lodging they are tied to, one group per lodging;
	 * alternatives with no lodging are left out. Only the edition is used for the lookup.
	 */
	public static List<LodgingAlternativeGroup> getLodgingGroupAlternatives(Edition edition, LodgingType lodgingType) {
		List<LodgingAlternative> allAlternatives = getByEdition.getEntities(LodgingAlternative.class,edition);
		HashListMap<Lodging,LodgingAlternative> map = new HashListMap<Lodging, LodgingAlternative>();
		for (LodgingAlternative la: allAlternatives) {
			Lodging l = la.getForLodging();
			if (l != null) {
				map.add(l, la);
			}
		}
		List<LodgingAlternativeGroup> groups = new ArrayList<LodgingAlternativeGroup>();
		for (Map.Entry<Lodging, List<LodgingAlternative>> e : map.entrySet()) {
			groups.add(new LodgingAlternativeGroup(e.getKey(),e.getValue()));
		}
		return groups;
	}

	/**
	 * Depth-first search for a chain of alternatives from day from to day to, each starting on the
	 * previous one's end day. A candidate that itself ends on or after to is returned at once.
	 * Otherwise the recursive results are compared and the one with the fewest entries is kept.
	 * Example: bag A(1→3), B(3→5), C(1→5) in that order, from 1 to 5: A leads to [A,B], which
	 * becomes bestPath, then C returns [C] directly. Yields null when no chain reaches to.
	 */
	private static List<LodgingAlternative> findShortestPath(EditionDay from,List<LodgingAlternative> path,List<LodgingAlternative> alternatives,EditionDay to) {
		List<LodgingAlternative> bestPath = null;
		for (LodgingAlternative next: alternatives) {
			if (next.getStartDay().equals(from)) {
				// Each branch copies the path so far, so sibling branches never share or change
				// one another's lists.
				List<LodgingAlternative> newPath = new ArrayList<>(path);
				newPath.add(next);
				if (next.getEndDay().equals(to) || next.getEndDay().after(to)) {
					return newPath;
				}
				List<LodgingAlternative> candidatePath = findShortestPath(next.getEndDay(), newPath, alternatives, to);
				if (candidatePath != null && (bestPath == null || bestPath.size() > candidatePath.size())) {
					bestPath = candidatePath;
				}
			}
		}
		return bestPath;
	}

	/**
	 * When findShortestPath finds no chain it yields null, and an empty list is passed to coalesce
	 * as the alternative value.
	 */
	public static List<LodgingAlternative> getContigousAlternatives(List<LodgingAlternative> bag, EditionDay fromDay, EditionDay toDay) {
		return Util.coalesce(findShortestPath(fromDay,new ArrayList<LodgingAlternative>(),bag,toDay),new ArrayList<LodgingAlternative>());
	}
	/**
	 * With no team types in the edition, the direct category link alone decides. Otherwise an
	 * alternative must be linked to the category both directly and through one of its team types.
	 * retainAll keeps the team-type query's rank and name order and matches entries by equals.
	 */
	public static List<LodgingAlternative> get(Edition edition,Category cat) {
		List<LodgingAlternative> byCategory = getByEditionAndCategory.getEntities(LodgingAlternative.class, edition, cat);

		Collection<TeamType> teamTypes = TeamTypeImpl.getAll(edition);
		if (teamTypes.isEmpty()) {
			return byCategory;
		}
		List<LodgingAlternative> byCategoryTeamType = query_getByEditionAndCategory_viaTeamType.getEntities(LodgingAlternative.class, edition, cat);
		byCategoryTeamType.retainAll(byCategory);
		return byCategoryTeamType;
	}

	/**
	 * A null team type falls back to the category-only lookup. Otherwise the result is the team
	 * type's alternatives that are also linked directly to the category.
	 */
	public static List<LodgingAlternative> get(Edition edition,Category category,TeamType teamType) {
		if (teamType == null) {
			return get(edition,category);
		}
		List<LodgingAlternative> byCategory = getByEditionAndCategory.getEntities(LodgingAlternative.class, edition, category);
		List<LodgingAlternative> byTeamType = query_getByEditionAndTeamType.getEntities(LodgingAlternative.class,edition,teamType);
		byTeamType.retainAll(byCategory);
		return byTeamType;
	}
	/**
	 * Uses the team type's own edition for the lookup; a null team type gives a new empty list
	 * rather than running a query.
	 */
	public static List<LodgingAlternative> get(TeamType teamType) {
		if (teamType == null) {
			return new ArrayList<LodgingAlternative>();
		}
		List<LodgingAlternative> byTeamType = query_getByEditionAndTeamType.getEntities(LodgingAlternative.class,teamType.getEdition(),teamType);
		return byTeamType;
	}

	public static List<LodgingAlternative> getRequiredByEditionAndTeamType(Edition edition,TeamType teamType) {
		return query_getRequiredByEditionAndTeamType.getEntities(LodgingAlternative.class, edition,teamType);
	}

	/**
	 * The flag goes to the database function as 1 or 0.
	 */
	public static void setTeamTypeRequiresLodgingAlternative(TeamType teamType,LodgingAlternative alt,boolean state){
		query_teamTypeRequiresLodgingAlternative.runQuery(teamType,alt,state ? 1 : 0);
	}
	
	public static List<LodgingAlternative> get(Edition edition)  {
		return getByEdition.getEntities(LodgingAlternative.class, edition);
	}
	
	public static List<LodgingAlternative> getForReferees(Edition edition)  {
		return getByEditionForReferees.getEntities(LodgingAlternative.class, edition);
	}

	/**
	 * Runs the full referee query and only checks whether any row came back.
	 */
	public static boolean hasForReferees(Edition edition) {
		return !getByEditionForReferees.getEntities(LodgingAlternative.class, edition).isEmpty();
	}
	
	
	/**
	 * Counts at the database rather than loading entities; any positive count means at least one
	 * alternative in the edition lets the booker choose a lodging.
	 */
	public static boolean anyMayChooseLodging(Edition edition) {
		return query_count_mayChooseLodging.getIntValue(edition) > 0;
	}
	
	private int editionId;
	private int categoryId;
	private int lodgingTypeId;
	private double price;
	private double noVatLimit;
	private int vatPercentage;
	private double deposit;
	private double downPayment;
	private String name;
	private String details;
	/**
	 * Day indexes are ids passed to EditionDayImpl.SQL.getEntity, so getStartDay and getEndDay
	 * look the day up again on each call.
	 */
	private int startDayIndex;
	private int endDayIndex;
	private boolean isFull;
	private boolean mustApply;
	private boolean isForReferees;
	/**
	 * Zero means no resident limit in available and getAvailablePersons.
	 */
	private int maxResidents;
	private int persons;
	private boolean fixedPrice;
	private int roomSize;
	private boolean mayChooseLodging;
	private int rank;
	private int minBookings;
	private int maxBookingsPerTeam;
	private int maxTeams;
	private BookkeepingAccount bookkeepingAccount;
	/**
	 * Boxed so that a NULL column stays null; null means the alternative is not tied to a specific
	 * lodging.
	 */
	private Integer forLodgingId;
	private boolean isPlayerAlternative;
	private boolean isLeaderAlternative;
	private boolean shouldCollectLodgingPersons;
	
	/**
	 * Copies every column of the view row into fields once. forLodgingId is read with getInteger
	 * to keep NULL, and the bookkeeping account is parsed from its stored string.
	 */
	public LodgingAlternativeImpl(DataSet rs) {
		super(rs);
		editionId = rs.getInt("editionId");
		lodgingTypeId = rs.getInt("lodgingTypeId");
		price = rs.getDouble("price");
		noVatLimit = rs.getDouble("noVatLimit");
		vatPercentage = rs.getInt("vatPercentage");
		name = rs.getString("name");
		startDayIndex = rs.getInt("startDayIndex");
		endDayIndex = rs.getInt("endDayIndex");
		isFull = rs.isTrue("isFull");
		mustApply = rs.isTrue("mustApply");
		maxResidents = rs.getInt("maxResidents");
		deposit = rs.getDouble("deposit");
		details = rs.getString("details");
		downPayment = rs.getDouble("downPayment");
		isForReferees = rs.isTrue("isForReferees");
		persons = rs.getInt("persons");
		fixedPrice = rs.isTrue("fixedPrice");
		roomSize = rs.getInt("roomSize");
		mayChooseLodging = rs.isTrue("mayChooseLodging");
		rank = rs.getInt("rank");
		minBookings = rs.getInt("minBookings");
		maxBookingsPerTeam = rs.getInt("maxBookingsPerTeam");
		maxTeams = rs.getInt("maxTeams");
		bookkeepingAccount = BookkeepingAccount.read(rs.getString("bookkeepingAccount"));
		forLodgingId = rs.getInteger("forLodgingId");
		isPlayerAlternative = rs.isTrue("isPlayerAlternative");
		isLeaderAlternative = rs.isTrue("isLeaderAlternative");
		shouldCollectLodgingPersons = rs.isTrue("shouldCollectLodgingPersons");
	}

	@Override
	public Edition getEdition() {
		return EditionImpl.SQL.getEntity(editionId);
	}

	@Override
	public Category getCategory() {
		return CategoryImpl.SQL.getEntity(categoryId);
	}

	@Override
	public EditionDay getEndDay() {
		return EditionDayImpl.SQL.getEntity(endDayIndex);
	}

	@Override
	public LodgingType getLodgingType() {
		return LodgingTypeImpl.SQL.getEntity(lodgingTypeId);
	}

	@Override
	public String getNameString() {
		return name;
	}

	/**
	 * Uses the language from the current context; only when none is set is the supplier asked,
	 * which then goes through edition and cup to the cup's default language.
	 */
	@Override
	public String getDescribedName() {
		return getDescribedName(Context.getContext().getLanguage().or(new Supplier<Language>() {
			@Override
			public Language get() {
				return LodgingAlternativeImpl.this.getEdition().getCup().getDefaultLanguage();
			}
		}));
	}

	/**
	 * Looks up a per-language name text through the description wrapper for this cup; an empty
	 * result falls back to the raw stored name.
	 */
	@Override
	public String getDescribedName(Language lang) {
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this,lang,getEdition().getCup());
		String string = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeName.toString());
		if (string.isEmpty()) {
			return name;
		}
		return string;
	}

	@Override
	public String getCompleteNameString() {
		return getCompleteNameString(Context.getContext().getLanguage().or(new Supplier<Language>() {
			@Override
			public Language get() {
				return LodgingAlternativeImpl.this.getEdition().getCup().getDefaultLanguage();
			}
		}));
	}
	
	/**
	 * Alternatives tied to a lodging get "<lodging name> <described name> <start>-<end>", with
	 * days formatted as "dd MMM" in the given language; others get just the described name.
	 */
	@Override
	public String getCompleteNameString(Language lang) {
		if (forLodgingId != null) {
			return String.format("%s %s %s-%s", 
					getForLodging().getName().get("name"),
					getDescribedName(lang),
					getStartDay().formatDate(lang,"dd MMM"),
					getEndDay().formatDate(lang,"dd MMM")
					);
		}
		return getDescribedName(lang);
	}
	
	/**
	 * Builds a composite name. Holders given as NameValueHolder compute their text only when
	 * asked, so context language and day lookups happen at read time. The name entries fall back
	 * to English, not to the cup's default language as getDescribedName() does.
	 */
	@Override
	public Name getName() {
		CompositeName n = new CompositeName();
		n.add("name", new NameValueHolder() {
			
			@Override
			public String get() {
				return getCompleteNameString(Context.getContext().getLanguage().or(LanguageImpl.english()));
			}
		});
		n.add("simpleName", new NameValueHolder() {
			
			@Override
			public String get() {
				return getDescribedName(Context.getContext().getLanguage().or(LanguageImpl.english()));
			}
		});
		n.add("details", details);
		n.add("type", NameHolder.<EntityImpl>entity(LodgingTypeImpl.SQL, lodgingTypeId));
		n.add("from", new NameValueHolder() {
			
			@Override
			public String get() {
				if (getStartDay() == null) {
					return null;
				}
				// Dates are exposed as epoch milliseconds in string form; a missing day gives null
				// rather than an exception.
				return getStartDay().getDate().getTime() + "";
			}
		});
		n.add("to", new NameValueHolder() {
			
			@Override
			public String get() {
				if (getEndDay() == null) {
					return null;
				}
				return getEndDay().getDate().getTime() + "";
			}
		});
		// The cast drops the fraction, so a price of 199.5 is shown as "199".
		n.add("price", (int) price + "");
		n.add("edition", NameHolder.<EntityImpl>entity(EditionImpl.SQL, editionId));
		n.add("special", new NameValueHolder() {

			@Override
			public String get() {
				// The greedy group takes everything between the first '(' and the last ')'; for
				// "Room (breakfast)" this gives "breakfast", and a name without parentheses gives
				// null.
				Pattern p = Pattern.compile("\\((.+)\\)");
				Matcher m = p.matcher(name);
				if (m.find()) {
					return m.group(1);
				}
				return null;
			}
		});
		n.add("deposit", new NameValueHolder() {
			
			@Override
			public String get() {
				// A deposit that is zero or negative is left out of the name (null) rather than
				// shown as "0".
				if (deposit > 0) {
					return (int) deposit + "";
				} else {
					return null;
				}
			}
		});
		n.add("limit", new NameValueHolder() {
			
			@Override
			public String get() {
				if (getMaxResidents() > 0) {
					return getMaxResidents() + "";
				} else {
					return null;
				}
			}
		});
		return n;
	}

	@Override
	public double getPrice() {
		return price;
	}
	
	@Override
	public Price getPriceObject() {
		// Builds the price value from the three separately stored fields; setPrice(Price) writes
		// them back one column at a time.
		return new Price(getPrice(), getNoVatLimit(), getVatPercentage());
	}

	@Override
	public EditionDay getStartDay() {
		return EditionDayImpl.SQL.getEntity(startDayIndex);
	}

	@Override
	public void setName(String text) {
		name = text;
		set("regman.lodgingAlternatives", "name", text);
	}

	@Override
	public void setPrice(double price) {
		this.price = price;
		set("regman.lodgingAlternatives", "price", price);
	}

	/**
	 * Three separate column writes, one each for amount, VAT percentage and no-VAT limit.
	 */
	@Override
	public void setPrice(Price p) {
		setPrice(p.amount);
		setVatPercentage(p.vatPercentage);
		setNoVatLimit(p.noVatLimit);
	}

	@Override
	public double getNoVatLimit() {
		return noVatLimit;
	}

	@Override
	public void setNoVatLimit(double noVatLimit) {
		this.noVatLimit = noVatLimit;
		set("regman.lodgingAlternatives","noVatLimit",noVatLimit);
	}



	@Override
	public int getVatPercentage() {
		return vatPercentage;
	}

	@Override
	public void setVatPercentage(int percentage) {
		vatPercentage = percentage;
		set("regman.lodgingAlternatives","vatPercentage",vatPercentage);
	}

	@Override
	public void setLodgingType(LodgingType lt) {
		lodgingTypeId = lt.getId();
		set("regman.lodgingAlternatives", "lodgingTypeId", lt.getId());
	}

	@Override
	public void setCategory(Category cat) {
		categoryId = cat.getId();
		set("regman.lodgingAlternatives","categoryId",categoryId);
	}

	@Override
	public void setEndDay(EditionDay day) {
		set("regman.lodgingAlternatives", "endDayIndex", day.getId());
		endDayIndex = day.getId();
	}

	@Override
	public void setStartDay(EditionDay day) {
		set("regman.lodgingAlternatives", "startDayIndex", day.getId());
		startDayIndex = day.getId();
	}

	@Override
	public boolean isFull() {
		return isFull;
	}

	/**
	 * Writes the column only when the value changes, so repeated calls with the same state cost no
	 * database update; the other compare-then-set setters follow the same pattern.
	 */
	@Override
	public void setFull(boolean full) {
		if (isFull != full) {
			isFull = full;
			set("regman.lodgingAlternatives", "isFull", full);
		}
	}

	@Override
	public boolean mustApply() {
		return mustApply;
	}

	@Override
	public void setMustApply(boolean m) {
		easySet("mustApply", m);
	}

	@Override
	public boolean isForReferees() {
		return isForReferees;
	}

	@Override
	public void setIsForReferees(boolean forReferees) {
		if (isForReferees != forReferees) {
			isForReferees = forReferees;
			set("regman.lodgingAlternatives", "isForReferees", forReferees);
		}
	}

	@Override
	public int getMaxResidents() {
		return maxResidents;
	}

	@Override
	public void setMaxResidents(int residents) {
		if (maxResidents != residents) {
			maxResidents = residents;
			set("regman.lodgingAlternatives", "maxResidents", maxResidents);
		}
	}

	@Override
	public boolean mayChooseLodging() {
		return mayChooseLodging;
	}

	@Override
	public void setMayChooseLodging(boolean state) {
		if (mayChooseLodging != state) {
			mayChooseLodging = state;
			set("regman.lodgingAlternatives","mayChooseLodging",mayChooseLodging);
		}
	}
	@Override
	public int getResidents() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public int getBookings() {
		return getBookingCount.getIntValue(this);
	}

	@Override
	public boolean available() {
		return available(0);
	}

	
	/**
	 * && binds tighter than ||, so the alternative is full when flagged full, or when a positive
	 * limit would be passed. Example: limit 10, 8 bookings, diff 3 gives 11 > 10, so not
	 * available; with limit 0 only the isFull flag counts.
	 */
	@Override
	public boolean available(int diff) {
		boolean calcedFull = isFull() || diff + getBookings() > getMaxResidents() && getMaxResidents() > 0;
		return !calcedFull;
	}

	/**
	 * Capacity in persons is the resident limit times persons, with no limit when the limit is
	 * zero. Booked persons are subtracted, then the per-team cap can lower the result further.
	 * Example: limit 5, persons 4, 2 bookings gives 20 - 8 = 12. With maxBookingsPerTeam 2 the cap
	 * is min(20, 8) = 8, so 8 is returned. An alternative flagged full returns 0 before any
	 * booking query runs.
	 */
	@Override
	public int getAvailablePersons() {
		if (isFull()) {
			return 0;
		}
		int maxPersons = Integer.MAX_VALUE;
		if (getMaxResidents() > 0) {
			maxPersons = getMaxResidents() * getPersons();
		}
		int bookedPersons = getBookings() * getPersons();
		int available = maxPersons - bookedPersons;
		if (getMaxBookingsPerTeam() > 0) {
			int availablePerTeam = Math.min(maxPersons,getMaxBookingsPerTeam() * getPersons());
			if (availablePerTeam < available) {
				available = availablePerTeam;
			}
		}
		return available;
	}

	@Override
	public double getDeposit() {
		return deposit;
	}

	@Override
	public void setDeposit(double deposit) {
		if (deposit != this.deposit) {
			set("regman.lodgingalternatives", "deposit", deposit);
			this.deposit = deposit;
		}
	}

	@Override
	public double getDownPayment() {
		return downPayment;
	}

	@Override
	public void setDownPayment(double downPayment) {
		if (downPayment != this.downPayment) {
			set("regman.lodgingalternatives", "downPayment", downPayment);
			this.downPayment = downPayment;
		}
	}

	@Override
	public String getDetails() {
		return details;
	}

	@Override
	public void setDetails(String details) {
		if(!StringUtils.equals(this.details, details)) {
			this.details = details;
			set("regman.lodgingalternatives", "details", details);
		}
	}

	@Override
	public void addCategory(Category category) {
		addCategory.runQuery(this,category);
	}

	@Override
	public List<Category> getCategories() {
		List<Category> list = getCategories.getEntities(Category.class,this);
		return list;
	}

	@Override
	public void removeCategory(Category category) {
		removeCategory.runQuery(this,category);
	}

	@Override
	public boolean hasCategory(Category category) {
		return getCategories().contains(category);
	}

	@Override
	public void addChoosableLodging(Lodging lodging) {
		addChoosableLodging.runQuery(this,lodging);
	}

	@Override
	public List<Lodging> getChoosableLodgings() {
		List<Lodging> list = getChoosableLodgings.getEntities(Lodging.class, this);
		return list;
	}

	@Override
	public void removeChoosableLodging(Lodging lodging) {
		removeChoosableLodging.runQuery(this,lodging);
	}

	@Override
	public int getPersons() {
		return persons;
	}

	@Override
	public void setPersons(int persons) {
		if (this.persons != persons) {
			this.persons = persons;
			set("regman.lodgingalternatives", "persons", persons);
		}
	}

	@Override
	public boolean hasFixedPrice() {
		return fixedPrice;
	}

	/**
	 * Switching to a fixed price also resets the price to 0 through setPrice, which writes its own
	 * column; switching back leaves the price as it is.
	 */
	@Override
	public void setHasFixedPrice(boolean fixed) {
		if (fixed != fixedPrice) {
			fixedPrice = fixed;
			set("regman.lodgingAlternatives", "fixedPrice", fixed);
			if (fixedPrice) {
				setPrice(0.0);
			}
		}
	}

	@Override
	public int getRoomSize() {
		return roomSize;
	}

	@Override
	public void setRoomSize(int roomSize) {
		if (roomSize != this.roomSize) {
			this.roomSize  = roomSize;
			set("regman.lodgingAlternatives", "roomSize", roomSize);
		}
	}

	@Override
	public List<LodgingAlternativeExtra> getExtras() {
		return LodgingAlternativeExtraImpl.getByLodgingAlternative(this);
	}
	
	@Override
	public Collection<TeamType> getTeamTypes() {
		return query_getTeamTypes.getEntities(TeamType.class, this);
	}

	@Override
	public void addTeamType(TeamType teamType) {
		query_addTeamType.runQuery(this,teamType);
	}

	@Override
	public void removeTeamType(TeamType teamType) {
		query_removeTeamType.runQuery(this,teamType);
	}

	@Override
	public void setRank(int r) {
		if (rank != r) {
			rank = r;
			set("regman.lodgingAlternatives","rank",rank);
		}
	}

	@Override
	public int getRank() {
		return rank;
	}
	
	/**
	 * Orders by ascending rank through the difference of the two ranks; equal ranks compare as 0.
	 */
	@Override
	public int compareTo(LodgingAlternative o) {
		return rank - o.getRank();
	}

	@Override
	public void setMinBookings(int m) {
		easySet("minBookings",m);
	}

	@Override
	public int getMinBookings() {
		return minBookings;
	}

	@Override
	public void setMaxBookingsPerTeam(int m) {
		easySet("maxBookingsPerTeam",m);
	}

	@Override
	public int getMaxBookingsPerTeam() {
		return maxBookingsPerTeam;
	}

	@Override
	public void setMaxTeams(int m) {
		easySet("maxTeams",m);
	}

	@Override
	public int getMaxTeams() {
		return maxTeams;
	}

	/**
	 * Goes through query_getTeamCount, so only teams with a non-removed post booking at least one
	 * person are counted.
	 */
	@Override
	public int getDistinctTeamsBooked() {
		return query_getTeamCount.getIntValue(this);
	}

	@Override
	public BookkeepingAccount getBookkeepingAccount() {
		return bookkeepingAccount;
	}

	@Override
	public void setBookkeepingAccount(BookkeepingAccount account) {
		easySetJson("bookkeepingAccount", account);
	}

	/**
	 * Null when no lodging id is stored; otherwise the entity factory resolves the id and the
	 * result is cast to Lodging.
	 */
	@Override
	public Lodging getForLodging() {
		if (forLodgingId == null) {
			return null;
		}
		return (Lodging)EntityFactory.get(forLodgingId);
	}

	@Override
	public void setForLodging(Lodging lodging) {
		easySet("forLodgingId", lodging);
	}

	@Override
	public Cup getCup() {
		return getEdition().getCup();
	}

	@Override
	public boolean isPlayerAlternative() {
		return isPlayerAlternative;
	}

	@Override
	public void setIsPlayerAlternative(boolean isPlayerAlternative) {
		easySet("isPlayerAlternative", isPlayerAlternative);
	}

	@Override
	public boolean isLeaderAlternative() {
		return isLeaderAlternative;
	}

	@Override
	public void setIsLeaderAlternative(boolean isLeaderAlternative) {
		easySet("isLeaderAlternative", isLeaderAlternative);
	}

	@Override
	public boolean shouldCollectLodgingPersons() {
		return shouldCollectLodgingPersons;
	}

	@Override
	public void setCollectLodgingPersons(boolean s) {
		easySet("shouldCollectLodgingPersons", s);
	}
	
	/**
	 * Returns a new list holding the player alternatives in their input order; the input list is
	 * not changed.
	 */
	public static List<LodgingAlternative> onlyPlayerAlternatives(List<LodgingAlternative> las) {
		List<LodgingAlternative> list = new ArrayList<LodgingAlternative>();
		for (LodgingAlternative la : las) {
			if (la.isPlayerAlternative()) {
				list.add(la);
			}
		}
		return list;
	}

	/**
	 * Days are compared as the millisecond value of the start of each day, so the time of day
	 * plays no part. a and b are the other alternative's start and end, x and y this one's.
	 */
	@Override
	public boolean datesOverlap(LodgingAlternative la) {
		long a = la.getStartDay().getBeginningOfDay().getTimeInMillis(),b = la.getEndDay().getBeginningOfDay().getTimeInMillis();
		long x = getStartDay().getBeginningOfDay().getTimeInMillis(),y = getEndDay().getBeginningOfDay().getTimeInMillis();
		
		return a >= x && a < y || b <= a && b < y || x >= a && x < b || y > a && y <= b;
	}

	/**
	 * Alternatives tied to a positive lodging id produce a tuple of that id and the described name
	 * in the current language, so two alternatives with the same lodging and name give equal ids.
	 * All others use the object itself.
	 */
	@Override
	public Object getUniqueId() {
		if (forLodgingId != null && forLodgingId > 0) {
			// TODO proper implementation, doesn't cover currently 
			// where that they are of the same type if number of days
			return Tuple.create(forLodgingId,getDescribedName());
		} else {
			return this;
		}
	}

}
