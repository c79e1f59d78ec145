/*
 * Models meals with a name and dinner start and end times, loaded from the meals view.
 * getMealsByEdition tries two edition-specific queries in turn and falls back to every meal.
 * Display names come from static texts keyed "Meal-" plus the stored name, in the current language
 * or English. Meals sort by dinnerTime.
 */
package modules.lodging.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Edition;
import modules.lodging.iface.Meal;

import org.apache.commons.lang.StringUtils;

@EntityTable ("lodging.meals")
public class MealImpl extends EntityImpl implements Meal, Comparable<Meal> {

	private String name;
	private long dinnerTime;
	private long dinnerEndTime;
	public static final Query SQLAll = new Query(MealImpl.class, 0,"SELECT * FROM lodging.entityView_meals ORDER BY dinnerTime ");
	
	@Cached ({Taints.lodging,Taints.location,Taints.general})
	private static final Query SQLAllByEdition = new Query(MealImpl.class, 2,"SELECT DISTINCT m.* FROM lodging.entityView_meals AS m, lodging.rel_lodgingsEat AS le"+
			"		WHERE  le.mealId = m.id AND le.editionId = %d");

	// Fallback chain: meals tied to the edition through lodging eat links, then meals tied through
	// lodging-entity eat links on the edition's days, then all meals. Only the last list is
	// ordered by dinnerTime in SQL.
	public static List<Meal> getMealsByEdition(Edition edition) {
		List<Meal> meals = SQLAllByEdition.getEntities(Meal.class,edition);
		if (meals.isEmpty()) {
			meals = SQLAllByEdition2.getEntities(Meal.class,edition);
		}
		if (meals.isEmpty()) {
			meals = SQLAll.getEntities(Meal.class);
		}
		
		return meals;
	}

	public static final Query SQL = new Query(MealImpl.class, 1,"SELECT * FROM lodging.entityView_meals WHERE id = %d ");

	@Cached ({Taints.lodging,Taints.location,Taints.general})
	private static final Query SQLAllByEdition2 = new Query(MealImpl.class, 3,"SELECT DISTINCT m.* FROM lodging.entityView_meals AS m, "+
			"			lodging.rel_lodgingEntitiesEat AS lee,"+
			"			cm.editionDays AS ed"+
			"		WHERE  lee.mealId = m.id AND ed.id = lee.dayIndex AND ed.editionId = %d");

	@Cached (Taints.text)
	@Filter("name=%s")
	private static final Query query_getMealNames = new Query(MealImpl.class, 4,"SELECT read(statictexts.textid, %d) AS text, name " +
			"	FROM statictexts WHERE name LIKE 'Meal-%%'");

	public MealImpl(DataSet rs) {
		super(rs);
		this.name = rs.getString("name");
		this.dinnerTime = rs.getLong("dinnerTime");
		this.dinnerEndTime = rs.getLong("dinnerEndTime");
	}	

	@Override
	public long getDinnerTime() {
		return dinnerTime;
	}

	@Override
	public long getDinnerEndTime() {
		return dinnerEndTime;
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		// Falls back to English when the context has no language, and records the id alongside the
		// text.
		String namestring = this.getNameString(Context.getContext().getLanguage().or(LanguageImpl.english()));
		namestring = Util.Ullllll(namestring);
		name.add("name", namestring);
		name.add("id", getId() + "");
		return name;
	}

	public String getNameString() {
		return name;
	}

	public String getNameString(Language lang) {
		// A null result, or one equal to the key itself, counts as no translation, so the raw
		// stored name is returned. For a meal named X the key is Meal-X.
		String key = "Meal-" + name;
		String value = query_getMealNames.getValue(key,lang);
		if (!StringUtils.equals(key, value) && value != null) {
			return value;
		} else {
			return name;
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Meal> getAll() {
		return SQLAll.getEntities(Meal.class);
	}

	@Override
	public int compareTo(Meal meal) {
		// Sorts ascending by dinnerTime; meals with the same start time compare as 0 whatever
		// their end times.
		return new Long(dinnerTime).compareTo(meal.getDinnerTime());
	}

}
