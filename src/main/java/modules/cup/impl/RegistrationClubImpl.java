/*
 * Maps a row of the club.entityView_registrationClubs view onto a club registration entity and
 * writes edits back to club.registrationClubs one column at a time. Static Query objects find
 * registrations by id, edition, form, club, edition and subcup, name club or contact email; their
 * annotations tie cached results to taints so writes can invalidate them. Related objects (post,
 * colors, edition, subcup, nation) are kept as ids and resolved through queries or EntityFactory
 * on each call. Renaming also clears persistent cache entries and re-indexes the entity for search
 * under its form's edition and subcup.
 */
package modules.cup.impl;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;
import common.search.index.EditionSubcupIndexKey;
import common.search.lucene.EntityDocumentFactory;
import common.search.manager.SearchException;
import common.search.manager.SearchManager;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.common.iface.Nation;
import modules.common.impl.ColorImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.Tournament;
import modules.cup.wrap.MatchCache;
import modules.lodging.iface.Lodging;
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.service.ClubImageService;

@EntityTable("club.registrationClubs")
@Taint(Taints.registrationClub)
@Cached(Taints.registrationClub)
public class RegistrationClubImpl extends EntityImpl implements RegistrationClub {
	private static final long serialVersionUID = -3855311566806778560L;

	@Cached(Taints.registrationClub)
	public static final Query SQL = new Query(RegistrationClubImpl.class, 0,
			"SELECT * FROM club.entityView_registrationClubs WHERE id = %d \n");

	@Cached(Taints.registrationClub)
	@Filter("id=%d")
	public static final Query SQLAll = new Query(RegistrationClubImpl.class, 1973264,
			"SELECT * FROM club.entityView_registrationClubs WHERE editionId = %d  \n");

	/**
	 * Selects every registration whose post belongs to the given form by joining through
	 * regman.posts; byPost supplies the form id taken from the post it receives.
	 */
	@Filter("postId=%d")
	@Cached({ Taints.registrationClub, Taints.regman })
	private static final Query getByPost = new Query(RegistrationClubImpl.class, 1,
			"SELECT rc.* FROM club.entityView_registrationClubs AS rc,\t\t\t   "
			+ "regman.posts AS p WHERE rc.postId = p.id AND p.formId = %d");
	@Cached(Taints.registrationClub)
	private static final Query getByClub = new Query(RegistrationClubImpl.class, 2,
			"SELECT * FROM club.entityView_registrationClubs WHERE clubId = %d");
	@Cached({Taints.general, Taints.registrationClub})
	private static final Query getByEditionSubCup = new Query(RegistrationClubImpl.class, 3,
			"SELECT * FROM club.entityView_registrationClubs"
			+ " AS rc \tWHERE editionId = %d AND subCupId = %d");

	@Cached({Taints.general, Taints.registrationClub, Taints.nameClub})
	private static final Query getByNameClub = new Query(RegistrationClubImpl.class, 31,
			"SELECT rc.* FROM club.entityView_registrationClubs AS rc, "
			+ "club.rel_nameclubs AS rel \tWHERE rel.registrationClubId = rc.id AND rel.nameClubId = %d");

	@Filter("clubId=%d")
	@Cached({ Taints.registrationClub, Taints.post_formId })
	@CachedId({ -1, 0 })
	private static final Query getByClubAndForm = new Query(RegistrationClubImpl.class, 4,
			"SELECT clubs.* FROM club.entityView_registrationClubs AS clubs, "
			+ "regman.posts"
			+ "\tWHERE clubs.postId = posts.id \tAND posts.formId = %d");

	/**
	 * Walks from the registration through lodging entities, the dorm relation and dorms to the
	 * lodgings; DISTINCT keeps a lodging once even when several of its dorms are linked to the
	 * same entity.
	 */
	@Cached({Taints.general, Taints.location})
	private static final Query query_getLodgings = new Query(RegistrationClubImpl.class, 5,
			"SELECT DISTINCT lodgings.* \tFROM "
			+ "lodging.entityView_lodgings AS lodgings, "
			+ "lodging.dorms, "
			+ "lodging.lodgingEntities AS ents, "
			+ "lodging.rel_dormLodgings AS rel"
			+ "\tWHERE lodgings.id = dorms.lodgingId \tAND dorms.id = rel.dormId \tAND rel.entityId = ents.id \tAND ents.entityId = %d");

	/**
	 * Ranks the registrations of one edition and subcup by how many cm.teams rows point at them
	 * and keeps only the first; when counts tie, the order among them is not fixed by the query.
	 */
	@Cached({Taints.general, Taints.registrationClub})
	public static final Query query_withMostTeams = new Query(RegistrationClubImpl.class
				, 6
				, "SELECT rc.* \tFROM club.entityView_registrationClubs AS rc \tWHERE editionId = %d AND subCupId = %d \tORDER BY "
				+ "(SELECT count(*) FROM cm.teams WHERE clubId = rc.id) DESC"
				+ "\tLIMIT 1"
	);
	/**
	 * Compares addresses case-insensitively and lists the highest editionId first; the address is
	 * spliced into a quoted %s literal, which is why byContactPerson escapes it.
	 */
	public static final Query query_byContactEmail = new Query(RegistrationClubImpl.class
			, 7
			, "SELECT rc.* FROM club.entityview_registrationclubs AS rc \tWHERE lower(contactemail) = lower('%s')"
			+ "\tORDER BY rc.editionId DESC"
	);

	public static RegistrationClub byPost(Post post) {
		// The post itself is handed to getEntity together with its form id, which is the value
		// that fills the %d in the SQL.
		return (RegistrationClub) getByPost.getEntity(post, post.getFormId());
	}

	public static List<RegistrationClub> byEditionSubCup(Edition ed, SubCup sc) {
		return getByEditionSubCup.getEntities(RegistrationClub.class, ed, sc);
	}
	public static List<RegistrationClub> byNameClub(NameClub nc) {
		return getByNameClub.getEntities(RegistrationClub.class, nc);
	}
	public static List<RegistrationClub> byContactPerson(String email) {
		// the address is placed inside a quoted SQL literal, so quotes are doubled
		String escaped = email == null ? null : email.replace("'", "''");
		return query_byContactEmail.getEntities(RegistrationClub.class, escaped);
	}

	private String name;
	private String shortName;
	private int postId;
	private int color1, color2, color3;
	private ClubUtils.ShirtTypes shirtType;
	private int editionId;
	private int subCupId;
	private int nationId;
	private String contactName;
	private String contactEmail;
	private String contactPhone;

	/**
	 * Copies each column into a field once at construction; shirtType falls back to
	 * ShirtTypes.unknown when the column cannot be read as the enum.
	 */
	public RegistrationClubImpl(DataSet rs) {
		super(rs);
		name = rs.getString("name");
		shortName = rs.getString("shortName");
		postId = rs.getInt("postId");
		color1 = rs.getInt("color1");
		color2 = rs.getInt("color2");
		color3 = rs.getInt("color3");
		shirtType = rs.getEnum("shirtType", ClubUtils.ShirtTypes.unknown);
		editionId = rs.getInt("editionId");
		subCupId = rs.getInt("subCupId");
		nationId = rs.getInt("nationId");
		contactName = rs.getString("contactName");
		contactEmail = rs.getString("contactEmail");
		contactPhone = rs.getString("contactPhone");
	}
	@Override
	public String getNameString() {
		return name.trim();
	}

	@Override
	public Name getName() {
		// Builds a composite name keyed by field so templates can ask for parts by key; address,
		// post and the color entries are holders, so their lookups run only when those keys are
		// read.
		CompositeName cn = new CompositeName();

		cn.add("id", id);
		cn.add("name", name.trim());
		cn.add("shortName", shortName);
		cn.add("cleanName", ClubUtils.removeTabuWords(name));
		cn.add("address", new NameHolder() {
			@Override
			public Name get() {
				return new EntityAddressWrapper(id).getName();
			}
		});

		cn.add("post", new NameHolder() {
			@Override
			public Name get() {
				return getPost().wrap().getName();
			}
		});

		cn.add("color1", new NameValueHolder() {
			@Override
			public String get() {
				if (getColor1() == null) { return null; }
				return getColor1().getName().get("name");
			}
		});

		cn.add("color2", new NameValueHolder() {
			@Override
			public String get() {
				if (getColor2() == null) { return null; }
				return getColor2().getName().get("name");
			}
		});
		cn.add("colors", new NameValueHolder() {
			@Override
			public String get() {
				// The LinkedHashSet keeps color1, color2, color3 order but drops repeats: colors
				// red, white, red give two entries, red then white, before Util.join builds the
				// slash-separated string from each color's name.
				Set<Color> colors = new LinkedHashSet<>();
				if (null != getColor1()) { colors.add(getColor1()); }
				if (null != getColor2()) { colors.add(getColor2()); }
				if (null != getColor3()) { colors.add(getColor3()); }

				return Util.join(colors, "<'name'>", "/", "/");
			}
		});

		cn.add("contactName", contactName);
		cn.add("contactEmail", contactEmail);
		cn.add("contactPhone", contactPhone);

		return cn;
	}

	@Override
	public void setName(String name) {
		// Nothing is written, cleared or re-indexed when the new name equals the current one.
		if (!Util.equals(this.name, name)) {
			this.name = name;
			// Persistent cache entries are cleared across the cache manager so values built from
			// the old name are not served after the column changes.
			CacheManager.me().broadcastClear(new CacheKey(Taints.persistant));
			set("club.registrationClubs", "name", name);

			/**
			 * Update Search Engine
			 */
			RegClubPostWrapper post = getPostWrapped();
			RegClubForm<?> form = post.getForm();
			try {
				// Re-indexing under the form's edition and subcup key keeps name searches in step
				// with the new name; a search failure is only logged and leaves the database write
				// in place.
				SearchManager.me().index(new EntityDocumentFactory(), new EditionSubcupIndexKey(form.getEdition(), form.getSubCup()), new Entity[] { this });
			} catch (SearchException e) {
				Logga.Crash(e);
			}
		}
	}
	@Override
	public void setShortName(String shortName) {
		if(!Util.equals(shortName, this.shortName)){
			this.shortName = shortName;
			set("club.registrationClubs", "shortName", shortName);
		}
	}
	@Override
	public String getShortName() {
		return shortName;
	}

	@Override
	public Post getPost() {
		// Each call looks the post up again by the stored postId rather than keeping a reference.
		return (Post) PostImpl.SQL.getEntity(postId);
	}
	@Override
	public RegClubPostWrapper getPostWrapped() {
		// Returns null after printing a message when the stored post id no longer resolves, so
		// callers that chain on the result need a post to exist.
		Post p = getPost();
		if (p == null) {
			System.out.println("getpost() is null for RegistrationClubImpl " + id);
			return null;
		}
		Form<? extends PostWrapper> f = p.getForm();
		// The form decides how its posts are wrapped; the cast assumes the form of a
		// registration's post yields a RegClubPostWrapper.
		return (RegClubPostWrapper) f.wrap(p);
	}
	@Override
	public void setPost(Post post) {
		// Unlike the name and color setters, this writes the column even when the id is unchanged.
		postId = post.getId();
		set("club.registrationClubs", "postId", postId);
	}
	@Override
	public Color getColor1() {
		return (Color) ColorImpl.SQL.getEntity(color1);
	}
	@Override
	public Color getColor2() {
		return (Color) ColorImpl.SQL.getEntity(color2);
	}
	@Override
	public Color getColor3() {
		return (Color) ColorImpl.SQL.getEntity(color3);
	}
	@Override
	public List<Color> getColors() {
		// All three slots are looked up, then unset ones are removed: with only color2 unset the
		// result is [color1, color3].
		List<Color> colors = new ArrayList<Color>();
		colors.add(getColor1());
		colors.add(getColor2());
		colors.add(getColor3());
		// drop the colors that are not set
		while (colors.remove(null)) {
		}
		return colors;
	}
	@Override
	public void setColor1(Color c) {
		// The argument must be non-null because its id is read before the comparison; the column
		// is written only when the id differs.
		if (!Util.equals(c.getId(), color1)) {
			color1 = c.getId();
			set("club.registrationClubs", "color1", c.getId());
		}
	}
	@Override
	public void setColor2(Color c) {
		if (!Util.equals(c.getId(), color2)) {
			color2 = c.getId();
			set("club.registrationClubs", "color2", c.getId());
		}
	}
	@Override
	public void setColor3(Color c) {
		if (!Util.equals(c.getId(), color3)) {
			color3 = c.getId();
			set("club.registrationClubs", "color3", c.getId());
		}
	}

	@Override
	public EntityAddressWrapper getAddress() {
		return new EntityAddressWrapper(this);
	}

	@Override
	public List<Team> getTeams(boolean mustHaveMatches) {
		// Teams come from TeamImpl.byRegClub; when mustHaveMatches is set, only teams with a
		// positive count in MatchCache are kept, and the result is then sorted with
		// TeamComparator.
		List<Team> teams;
		teams = TeamImpl.byRegClub(this);

		if (mustHaveMatches) {
			List<Team> _teams = new ArrayList<Team>();
			for (Team team : teams) {
				if (MatchCache.me().getTeamMatchCount(team.getId()) > 0) {
					_teams.add(team);
				}
			}
			teams = _teams;
		}

		Collections.sort(teams, new TeamComparator());
		return teams;
	}
	@Override
	public List<Team> getTeams() {
		return getTeams(false);
	}
	@Override
	public List<Lodging> getLodgings() {
		return query_getLodgings.getEntities(Lodging.class, this);
	}

	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}
	@Override
	public SubCup getSubCup() {
		return EntityFactory.get(subCupId, SubCupImpl.class);
	}
	@Override
	public Tournament getTournament() {
		// The tournament is identified by the edition and subcup pair, both resolved from the
		// stored ids.
		return TournamentImpl.get(getEdition(), getSubCup());
	}
	@Override
	public Nation getNation() {
		return EntityFactory.get(nationId, NationImpl.class);
	}
	@Override
	public void setNation(Nation nation) {
		// Writes through easySet without comparing against the current nationId first.
		easySet("nationId", nation.getId());
	}
	@Override
	public Set<Receiver> getReceivers() {
		// Receivers come from the wrapped post, so this relies on getPostWrapped finding the post.
		return getPostWrapped().getReceivers();
	}

	@Override
	public ClubUtils.ShirtTypes getShirtType() {
		return shirtType;
	}
	@Override
	public void setShirtType(ClubUtils.ShirtTypes shirtType) {
		if(!Util.equals(shirtType, this.shirtType)){
			this.shirtType = shirtType;
			set("club.registrationClubs", "shirtType", "" + shirtType);
		}
	}
	@Override
	public ClubImageService.ClubImageType getClubImageType() {
		// Cups whose alpha name contains either listed string always get the gothia images,
		// whatever the sport; other cups use jersey images for basketball and shirt images
		// otherwise. In every group, unknown or other shirt types fall back to the full variant,
		// so a horizontal shirt in such a cup gives gothia_h and an unknown one gives gothia_f.
		ClubUtils.ShirtTypes shirtType = getShirtType();
		String alphaName = getEdition().getCup().getAlphaName();
		// contains is case-sensitive, so the alpha name must hold the words in lower case to
		// match.
		if(alphaName.contains("gothia") || alphaName.contains("partille")){
			switch(shirtType){
				case full: return ClubImageService.ClubImageType.gothia_f;
				case horizontal:return ClubImageService.ClubImageType.gothia_h;
				case vertical: return ClubImageService.ClubImageType.gothia_v;
				default: return ClubImageService.ClubImageType.gothia_f;
			}
		}
		if(getSubCup().getSport().isBasket()){
			switch(shirtType){
				case full:return ClubImageService.ClubImageType.jersey_full;
				case horizontal:return ClubImageService.ClubImageType.jersey_horizontal;
				case vertical:return ClubImageService.ClubImageType.jersey_vertical;
				default:return ClubImageService.ClubImageType.jersey_full;
			}
		}else{
			switch(shirtType){
				case full:return ClubImageService.ClubImageType.shirt_full;
				case horizontal:return ClubImageService.ClubImageType.shirt_horizontal;
				case vertical:return ClubImageService.ClubImageType.shirt_vertical;
				default:return ClubImageService.ClubImageType.shirt_full;
			}
		}

	}
	@Override
	public String getContactName() { return contactName; }
	@Override
	public String getContactPhone() { return contactPhone; }
	@Override
	public String getContactEmail() { return contactEmail; }
	/**
	 * The contact setters write through easySet with no comparison against the current value.
	 */
	@Override
	public void setContactName(String s) { easySet("contactName", s); }
	@Override
	public void setContactPhone(String s) { easySet("contactPhone", s); }
	@Override
	public void setContactEmail(String s) { easySet("contactEmail", s); }

	@Override
	public NameClub getNameClub() {
		// The name club is found by name, nation, edition and subcup; coalesce chooses between the
		// registration's name and an empty string, and between its nation and the nation found by
		// the code "se" through NationImpl.getByCode.
		return NameClubImpl.byName(Util.coalesce(new String[] { name, "" })
				, (Nation) Util.coalesce(new Entity[] { getNation(), NationImpl.getByCode.getEntity("se") })
				, getEdition()
				, getSubCup()
		);
	}
}
