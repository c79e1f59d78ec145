/*
 * Maps one row of the cm.categories entity view to a Category and holds the SQL used to find
 * categories for an edition and subcup. Static finders run a Query and build instances from
 * DataSet rows through the constructor, and setters write single columns back through set or
 * easySet. A category is tied to an edition and subcup by rows in cm.rel_editionCategories: bind
 * writes through a stored function, while isBoundTo, getLocals and the finders read those rows.
 * LocalCategory objects pair this category with a subcup, an edition and an optional stage.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Taint;
import common.name.Name;
import common.name.composite.CompositeName;
import common.sort.Weight;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

@EntityTable("cm.categories")
public class CategoryImpl extends EntityImpl implements Category {

	private static final long serialVersionUID = -6437579264747518329L;

	/**
	 * Constructs the entity under the given cup, then binds it to the edition and subcup through
	 * bind2, with no rule template.
	 */
	public static Category create(Cup cup, Edition edition, SubCup subCup) {
		Category c = EntityFactory.construct(CategoryImpl.class, cup);
		c.bind(edition, subCup);
		return c;
	}

	public static final Query SQL = new Query( CategoryImpl.class,
			0,
			"SELECT * FROM cm.entityView_categories WHERE id = %d" );
	
	@Filter("id=%d")
	public static final Query SQL_fast = new Query( CategoryImpl.class,
			1, 
            "SELECT cat.* FROM cm.entityview_categories AS cat, cm.rel_editioncategories AS rel " +
            "\tWHERE rel.categoryId = cat.id AND rel.editionid=%d AND rel.subCupId=%d");

	
	public static Category getCategoryFast( int id, int editionId, int subCupId ){
		return (Category)SQL_fast.getEntity( id, editionId, subCupId);
	}
	
	private static final Query getCategories = new Query(CategoryImpl.class, 18281234,
			"SELECT * FROM cm.entityView_categories AS c, cm.rel_editionCategories AS rel \n"+
			"\tWHERE c.id = rel.categoryId AND rel.subCupId=%d AND rel.editionId=%d \n ORDER BY c.gender, c.age, c.shortName\n");

	
	/**
	 * Passes the ids of this category, subcup, edition and rule template, in that order, to the
	 * stored function, with 0 as its first argument.
	 */
	@Taint
	private static final Query bind = new Query(CategoryImpl.class, 2, 
			"SELECT cm.update_localCategory_setRuleTemplate(0,%d,%d,%d,%d)");

	/**
	 * Same call as bind but with NULL in place of the rule template; the two-argument bind and
	 * create use it.
	 */
	@Taint
	private static final Query bind2 = new Query(CategoryImpl.class, 3, 
			"SELECT cm.update_localCategory_setRuleTemplate(0,%d,%d,%d,NULL)");
	
	/**
	 * Returns at most one row: the category of the gender whose age is the smallest at or above
	 * the requested age, with a missing age counted as 0. Example: ages 12, 14 and 16 with a
	 * request for 13 give the 14 category; a request for 17 gives none.
	 */
	public static final Query getCategoriesByGenderAndAge = new Query(CategoryImpl.class, 17,
			"SELECT * FROM cm.entityView_categories AS c, " +
			"\t\t\t   cm.rel_editionCategories AS rel \n" +
			"\tWHERE c.id = rel.categoryId " +
			"\t  AND rel.subCupId=%d " +
			"\t  AND rel.editionId=%d \n" +
			"     AND '%s' = c.gender" +
			"     AND %d <= COALESCE(age,0)" +
		    "\t\tORDER BY COALESCE(age,0) ASC LIMIT 1\n" );



	public static final Query getCategoriesByGender = new Query(CategoryImpl.class, 18,
			"SELECT * FROM cm.entityView_categories AS c, " +
			"\t\t\t   cm.rel_editionCategories AS rel \n" +
			"\tWHERE c.id = rel.categoryId " +
			"     AND rel.subCupId=%d " +
			"\t  AND rel.editionId=%d \n" +
			"     AND '%s' = c.gender" +
		    "\tORDER BY c.gender, c.age, c.name");

	public static final Query getCategoryByName = new Query(CategoryImpl.class, 196,
			"SELECT * FROM cm.entityView_categories AS c, " +
			"\t\t\t   cm.rel_editionCategories AS rel \n" +
			"\tWHERE c.id = rel.categoryId " +
			"     AND rel.subCupId=%d " +
			"\t  AND rel.editionId=%d \n" +
			"     AND (c.name LIKE '%s' OR" +
			"\t       c.shortName LIKE '%s')" );

	/**
	 * Takes the distinct stage ids in the playoff view for this category and edition, then sorts
	 * those stages by rank.
	 */
	public static final Query query_getPlayoffStages = new Query( CategoryImpl.class, 197, 
			"SELECT * FROM cm.entityview_stages " +
			" WHERE id IN (" +
			"   SELECT DISTINCT stageid FROM cm.entityView_playoffs where categoryid = %d " +
			"   AND editionid = %d)" +
			"   ORDER BY rank");

	
	/**
	 * Checks the category and edition only, so a row for any subcup of that edition counts as
	 * bound.
	 */
	private static final Query query_isbound = new Query( CategoryImpl.class, 198, 
			"SELECT * FROM cm.rel_editionCategories WHERE categoryId = %d AND editionId = %d");

	private static final Query query_getSubCupsForCatEd = new Query(CategoryImpl.class, 199,
			"SELECT subCups.* " +
			"FROM cm.rel_editionCategories AS rel, cm.entityView_subCups AS subCups " +
			"\tWHERE rel.categoryId = %d " +
			"\t  AND rel.editionid = %d " +
			"   AND rel.subCupId = subCups.id");

	
	private String name;
	private String shortName;
	
	private int cupId;
	
	private int age;
	private Gender gender;
	private boolean invitational;
	private AllowedAssociationTypes allowedAssociationTypes;
	private int playerCount;
	private String color;

	/**
	 * The SQL expects the subcup before the edition, so subcupId is passed first. Because of LIMIT
	 * 1 the list holds zero or one category.
	 */
	public static List<Category> getCategories( int editionId, int subcupId, Gender gender, int age ){
		return getCategoriesByGenderAndAge.getEntities(Category.class, subcupId, editionId, gender, age);
	}
	
	
	public static List<Category> getCategories( int editionId, int subcupId, Gender gender ){
		return getCategoriesByGender.getEntities(Category.class, subcupId, editionId, gender);
	}

	
	/**
	 * Gender is read with Gender.none as the default, and allowed association types with
	 * association as the default.
	 */
	public CategoryImpl( DataSet rs ){
		super(rs);
		this.name = rs.getString("name");
		this.shortName = rs.getString( "shortName" );
		this.cupId =rs.getInt("cupId");
		this.age = rs.getInt( "age" );
		this.gender = Util.toEnum( rs.getString( "gender" ), Gender.none );
		this.invitational = rs.isTrue( "invitational" );
		this.allowedAssociationTypes = rs.getEnum( "allowedAssociationTypes", AllowedAssociationTypes.association );
		this.playerCount = rs.getInt( "playerCount" );
		this.color = rs.getString( "color" );
	}

	@Override
	public String getNameString(){
		return name;
	}

	/**
	 * Name and shortName each fall back to the other when null or empty. Example: name "Boys 12"
	 * with an empty shortName gives "Boys 12" for both keys and "Boys12" for both compact keys.
	 */
	@Override
	public Name getName() {
		CompositeName n = new CompositeName();
		n.add( "id", id );
		if( name != null && !name.equals("") ){
			n.add( "name", this.name );
		} else {
			n.add( "name", shortName );
		}

		if( shortName != null && !shortName.equals("") ){
			n.add( "shortName", shortName );
		} else {
			n.add( "shortName", name );
		}
		
		// Compact forms are built from the parts already added, so they include any fallback; only
		// spaces are removed.
		n.add("nameCompact", n.get( "name" ).replace(" ", ""));
		n.add("shortNameCompact", n.get( "shortName" ).replace(" ", ""));
		return n;
	}
	

	@Override
	public void setName(String name) {
		this.name = name;
		set("cm.categories","name", name);
	}	
	
	
	@Override
	public LocalCategory getLocal(SubCup subCup, Edition edition, Stage stage) {
		return new LocalCategoryImpl( this, subCup, edition, stage );
	}

	@Override
	public LocalCategory getLocal(SubCup subCup, Edition edition) {
		return getLocal( subCup, edition, null );
	}

	/**
	 * Runs one query for the subcups this category is bound to in the edition and turns each row
	 * into a SubCup entity. This gives one stage-less LocalCategory per subcup, and an empty list
	 * when the category isn't bound.
	 */
	@Override
	public List<LocalCategory> getLocals(Edition edition) {
		List<LocalCategory> list = new ArrayList<LocalCategory>();
		
		DataSet ds = query_getSubCupsForCatEd.runQuery( this, edition );
		
		while( ds.next() ){
			SubCup sc = (SubCup)EntityFactory.create(ds);
			list.add( getLocal( sc, edition) );
		}
		
		return list;
	}

	@Override
	public String getShortName() {
		return shortName;
	}


	@Override
	public void setShortName(String shortName) {
		this.shortName = shortName;
		set("cm.categories", "shortName",shortName);
	}

	@Override
	public void bind(Edition edition, SubCup subcup, RuleTemplate rt) {
		bind.runQuery( this, subcup, edition, rt);
	}

	@Override
	public void bind(Edition edition, SubCup subcup) {
		bind2.runQuery( this, subcup, edition);
	}


	@Override
	public int getAge() {
		return age;
	}


	@Override
	public Gender getGender() {
		return gender;
	}


	@Override
	public void setAge(int age) {
		this.age = age;
		set("cm.categories", "age", age);
	}


	/**
	 * A null gender is stored as Gender.none, so this setter never puts null in the field or the
	 * column; the column gets the enum's string form.
	 */
	@Override
	public void setGender(Gender gender) {
		if( gender == null ){
			gender = Gender.none;
		}
		this.gender = gender;
		set("cm.categories", "gender", gender.toString());
	}


	@Override
	public void setGender(String g) {
		setGender( Util.toEnum( g, Gender.none));
	}

	@Override
	public boolean isInvitational() {
		return invitational;
	}

	@Override
	public void setInvitational(boolean invitational) {
		easySet("invitational", invitational);
	}

	@Override
	public Cup getCup() {
		return (Cup)CupImpl.SQL.getEntity( cupId );
	}
	

	@Override
	public List<Stage> getPlayoffStages(Edition edition) {
		return query_getPlayoffStages.getEntities( Stage.class, id, edition);
	}

	@Override
	public boolean isBoundTo(Edition edition) {
		return query_isbound.exist( this, edition );
	}

	
	
	/**
	 * A null argument sorts before this category. Otherwise categories are ordered by gender, then
	 * age, then short name, the same keys as the getCategories query's ORDER BY.
	 */
	@Override
	public int compareTo(Category o) {
		if( o == null ){
			return 1;
		}

		Weight weight = new Weight(gender, age, shortName);
		Weight oweight = new Weight( o.getGender(), o.getAge() , o.getShortName());
		
		return weight.compareTo(oweight);
	}

	
	@Override
	public AllowedAssociationTypes getAllowedAssociationTypes() {
		return allowedAssociationTypes;
	}

	@Override
	public void setAllowedAssociationTypes(AllowedAssociationTypes types) {
		easySet("allowedAssociationTypes", types);
	}

	@Override
	public int getPlayerCount() {
		return playerCount;
	}

	@Override
	public void setPlayerCount(int playerCount) {
		easySet("playerCount", playerCount);
	}

	@Override
	public String getColorString() {
		return color;
	}

	@Override
	public void setColor(String rgb) {
		easySet("color", rgb);
	}	

}
