/*
 * Maps rows of the referee license table to entities that belong to one edition and subcup, and
 * offers static lookups over them. Each license carries a rank, the referee positions it covers
 * and the category ids it allows. Positions and category ids are held as comma-separated strings
 * in the database. The constructor parses them into lists, and the setters join them back into the
 * same form. The display name is not the stored name column; it is resolved on demand from the
 * entity's description in the cup's default language.
 */
package modules.referee.impl;

import common.Util;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.referee.iface.License;
import modules.referee.iface.Referee;

@EntityTable("cm.refereeLicenses")
public class LicenseImpl extends EntityImpl implements License {

	private static final long serialVersionUID = -7879850999748457458L;

	public static License construct(String name, Edition edition, SubCup subcup) {
		return EntityFactory.construct(LicenseImpl.class, name, edition, subcup);
	}

	/**
	 * The two %d slots take the edition and the subcup in that order. Rows come back sorted by
	 * rank, so list position follows rank.
	 */
	private static Query query_getLicenses = new Query(LicenseImpl.class, 10,
			"SELECT * FROM cm.entityView_refereeLicenses"
					+ " WHERE editionId = %d AND subCupId = %d" + " ORDER BY rank");
	/**
	 * Both sides are lowercased, so the match ignores case: a stored name and the same text in
	 * different capitals find the same row.
	 */
	private static Query query_getLicenseByName = new Query(LicenseImpl.class, 11,
			"SELECT * FROM cm.entityView_refereeLicenses"
					+ " WHERE editionId = %d AND subCupId = %d AND lower(name) = lower('%s')");

	public static List<License> getLicenses(Edition edition, SubCup subcup) {
		return query_getLicenses.getEntities(License.class, edition, subcup);
	}

	public static boolean hasLicenses(Edition edition, SubCup subcup) {
		// Uses the same query as getLicenses, so it reports whether that list would be non-empty
		// without building the entities.
		return query_getLicenses.exist(edition, subcup);
	}

	public static Map<Set<Referee.RefereePositions>, Set<License>> getMappedLicenses(Edition edition, SubCup subcup) {
		// The key is the license's positions copied into a HashSet, so order and repeats are
		// ignored. Two licenses listing the same positions in a different order fall under one
		// key.
		return Util.map(getLicenses(edition, subcup), new Util.Mapper<Set<Referee.RefereePositions>, License> () {
			@Override
			public Set<Referee.RefereePositions> map(License thing) {
				return new HashSet<Referee.RefereePositions>(thing.getPositions());
			}
		});
	}

    public static License getLicense(Edition edition, SubCup subcup, String value) {
        return query_getLicenseByName.getEntity(edition, subcup, value);
    }

	private String name;
	private int editionId;
	private int subCupId;
	private int rank;
	private List<Referee.RefereePositions> positions;
	private List<Integer> categoryIds;

	public LicenseImpl(DataSet rs) {
		super(rs);

		name = rs.getString("name");
		editionId = rs.getInt("editionId");
		subCupId = rs.getInt("subCupId");
		rank = rs.getInt("rank");

		// A position string that cannot be read falls back to None rather than failing the whole
		// row.
		positions = Util.toEnumList(rs.getString("positions"), Referee.RefereePositions.None);
		String catids = Util.coalesce(new String[] { rs.getString("categoryids"), "" });
		catids.split(",");
		// Parsed from the same comma-separated form that setAllowedCategories writes.
		categoryIds = Util.toIntList(rs.getString("categoryids"));
	}

	@Override
	public Name getName() {
		CompositeName n = new CompositeName();
		// The holder is evaluated when the name is read, not when getName is called. The
		// description and the context's cup language are therefore looked up at display time.
		n.add("name", new NameValueHolder() {
			@Override
			public String get() {
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(LicenseImpl.this, Context.getContext()
						.getCup().getDefaultLanguage());
				return edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName);
			}
		});
		return n;
	}


	@Override
	public void setName(String name) {
		easySet("name", name);
	}
	


	@Override
	public String getNameString() {
		// Returns the raw name column as loaded when this object was built from its row.
		return name;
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
	public int getRank() {
		return rank;
	}

	@Override
	public void setRank(int rank) {
		easySet("rank", rank);
	}

	@Override
	public List<Referee.RefereePositions> getPositions() {
		return positions;
	}

	@Override
	public void setRefereePositions(List<Referee.RefereePositions> positions) {
		// Updates the cached list first and then stores the comma-joined form that the constructor
		// parses back.
		this.positions = positions;
		set("cm.refereeLicenses", "positions", Util.join(positions, ","));
	}


	@Override
	public List<Category> getAllowedCategories() {
		// Turns each stored id into a Category through the entity factory, keeping the order of
		// the stored list.
		return Util.filterList(categoryIds, new Util.Converter<Integer, Category>() {
			public Category convert(Integer s) {
				return EntityFactory.get(s, CategoryImpl.class);
			}
		});
	}

	@Override
	public void setAllowedCategories(List<Category> categories) {
		// Replaces the cached ids with the ids of the given categories and persists them
		// comma-joined, in the format read back on load.
		categoryIds = Util.filterList(categories, new Util.Converter<Category, Integer>() {
			public Integer convert(Category s) {
				return s.getId();
			}
		});
		set("cm.refereeLicenses", "categoryids", Util.join(categoryIds, ","));
	}

	@Override
	public boolean isAllowedCategory(Category c) {
		// An empty id list means no restriction, so every category is allowed. With ids [4, 7],
		// only categories whose id is 4 or 7 pass.
		return categoryIds.isEmpty() || categoryIds.contains(c.getId());
	}
	


}
