/*
 * Ties one edition to one sub cup as a tournament and answers questions about it. Static lookups
 * find a tournament by edition and sub cup, given either as entities or as ids, and getOrMake
 * creates the row when none is found. An instance keeps only the two ids and the external results
 * link, and resolves the edition, sub cup and cup through the entity factory on each call.
 * Category lists start from the categories linked to this sub cup and edition, turned into local
 * categories, and are then narrowed by category type.
 */
package modules.cup.impl;

import com.google.common.base.Predicate;

import common.Util;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;

import org.apache.commons.lang.StringUtils;

@EntityTable("cm.tournaments")
public class TournamentImpl extends EntityImpl implements Tournament {
	private final static Query query_get = new Query(TournamentImpl.class, 0, "SELECT * FROM cm.entityView_tournaments WHERE editionId = %d AND subCupId = %d");
	/**
	 * Joins editions so that all tournaments come back with the newest edition first, by its start
	 * date.
	 */
	private final static Query query_get_all = new Query(TournamentImpl.class, 1, "SELECT entityView_tournaments.* FROM cm.entityView_tournaments, cm.editions"
			+ "\tWHERE editions.id = editionId ORDER by startDate DESC");

	/**
	 * The placeholders are sub cup id first and edition id second, the reverse of query_get.
	 * Results are sorted by gender, then age, then short name.
	 */
	public static final Query getCategories = new Query(TournamentImpl.class, 18281234,
			"SELECT * FROM cm.entityView_categories AS c, cm.rel_editionCategories AS rel \n"
			+ "\tWHERE c.id = rel.categoryId AND rel.subCupId=%d AND rel.editionId=%d \n"
			+ " ORDER BY c.gender, c.age, c.shortName\n");
	
	public static List<Tournament> getAll() {
		return query_get_all.getEntities(Tournament.class);
	}

	/**
	 * Looks the pair up first and constructs only on a miss, so repeated calls for the same pair
	 * return the existing tournament. The constructor arguments go edition first, then sub cup.
	 */
	public final static Tournament getOrMake(Edition ed, SubCup sc) {
		Tournament t = get(ed, sc);
		if(t == null)
			t = EntityFactory.construct(TournamentImpl.class, ed, sc);
		return t;
	}
	
	public static Tournament get(Edition ed, SubCup sc) {
		// If either argument is null, this returns null without running the query.
		if (ed == null || sc == null)
			return null;
		return (Tournament) query_get.getEntity(ed, sc);
	}

	public static Tournament get(int e, int sc) {
		return (Tournament) query_get.getEntity(e, sc);
	}

	private static final long serialVersionUID = -2538414411296476099L;
	private int editionId;
	private int subCupId;
	private String externalResultsUrl;

	public TournamentImpl(DataSet rs) {
		super(rs);
		this.editionId = rs.getInt("editionId");
		this.subCupId = rs.getInt("subCupId");
		this.externalResultsUrl = rs.getString("externalResultsUrl");
	}

	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("edition", NameHolder.entity(editionId, EditionImpl.class));
		name.add("subCup", NameHolder.entity(subCupId, SubCupImpl.class));
		// The pulse part is built only when the holder is read, and each read wraps this
		// tournament in a new CommonPulseImpl.
		name.add("pulse", new NameHolder() {
			public Name get() {
				return new CommonPulseImpl(TournamentImpl.this).getName();
			}
		});
		return name;
	}

	public Cup getCup() {
		return getEdition().getCup();
	}

	public Edition getEdition() {
		return (Edition) EntityFactory.get(editionId, EditionImpl.class);
	}

	public SubCup getSubCup() {
		return (SubCup) EntityFactory.get(subCupId, SubCupImpl.class);
	}

	@Override
	public String getExternalResultsUrl() {
		return externalResultsUrl;
	}

	@Override
	public void setExternalResultsUrl(String externalResultsUrl) {
		this.easySet("externalResultsUrl", externalResultsUrl);
	}
	
	/**
	 * A null, empty or whitespace-only link all count as having no link.
	 */
	@Override
	public boolean hasExternalResultsUrl() {
		return !StringUtils.isBlank(externalResultsUrl);
	}
	
	public List<LocalCategory> getLotCategories() {
		// Keeps every category whose type is not Registration, so Complete categories are included
		// here too.
		return Util.filter(getAllCategories(), new Predicate<LocalCategory>() {
			@Override
			public boolean apply(LocalCategory input) {
				return input.getCategoryType() != LocalCategoryImpl.CategoryType.Registration;  
			}
		});
	}
	
	public List<LocalCategory> getRegistrationCategories() {
		// Excludes only GameSchedule categories. A Complete category therefore shows up in this
		// list, in the lot list and in the complete list.
		return Util.filter(getAllCategories(), new Predicate<LocalCategory>() {
			@Override
			public boolean apply(LocalCategory input) {
				return input.getCategoryType() != LocalCategoryImpl.CategoryType.GameSchedule;
			}
		});
	}
	
	
	public List<LocalCategory> getCompleteCategories() {
		return Util.filter(getAllCategories(), new Predicate<LocalCategory>() {
			@Override
			public boolean apply(LocalCategory input) {
				return input.getCategoryType() == LocalCategoryImpl.CategoryType.Complete;  
			}
		});
	}

	@Override
	public List<LocalCategory> getAllCategories() {
		// The sub cup and edition are resolved once, before conversion, so every category is
		// localised against the same pair with no lookup per element.
		List<Category> categories = getCategories.getEntities(Category.class, subCupId, editionId);
		final SubCup subcup = getSubCup();
		final Edition edition = getEdition(); 
		return Util.convertList(categories, new Util.Converter<Category, LocalCategory>() {
			public LocalCategory convert(Category s) {
				return s.getLocal(subcup, edition);
			}
		});
	}


}
