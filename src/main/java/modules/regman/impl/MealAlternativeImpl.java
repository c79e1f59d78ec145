/*
 * Entity for a meal alternative of an edition, read from regman.mealAlternatives rows. Display
 * names are not stored in the row but held as entity descriptions. construct and
 * ensureStandardMeal therefore write the name description in the cup's default language right
 * after creating or finding the row. getName and the describe methods read those descriptions
 * back, in a given language or the contextual one.
 */
package modules.regman.impl;

import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;
import modules.regman.iface.MealAlternative;

@EntityTable("regman.mealAlternatives")
public class MealAlternativeImpl extends EntityImpl implements MealAlternative {

	private static final long serialVersionUID = -3259795370323312846L;

	/**
	 * All meal alternatives of one edition in rank order; the next query matches only rows flagged
	 * isStandardMeal.
	 */
	public static final Query query_byEdition = new Query (MealAlternativeImpl.class, 1, "SELECT * FROM regman.entityView_mealAlternatives WHERE editionId = %d ORDER BY rank");
	public static final Query query_standardMealByEdition = new Query (MealAlternativeImpl.class, 2, "SELECT * FROM regman.entityView_mealAlternatives WHERE editionId = %d AND isStandardMeal = 1");

	private int editionId;
	private int rank;
	private String internalName;
	private boolean isStandardMeal;
	private boolean isStopped;
	
	public static List<MealAlternative> getByEdition (Edition edition) {
		return query_byEdition.getEntities(MealAlternative.class, edition);
	}
	
	public static MealAlternative construct (Edition edition, String internalName, boolean isStandardMeal) {
		// The flag goes to the row as 1 or 0, and the internal name also becomes the display name
		// in the cup's default language.
		MealAlternative ma = EntityFactory.construct (MealAlternativeImpl.class, edition, internalName, isStandardMeal ? 1 : 0);
		Language lang = edition.getCup().getDefaultLanguage();
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper (ma, lang, edition.getCup());
		edw.setDescription(EntityDescriptionContext.MealAlternativeName, internalName, lang);
		return ma;
	}

	/**
	 * Returns the edition's standard meal, creating one named Standard if the query finds none; an
	 * existing one has its default-language name set back to Standard on each call.
	 */
	public static MealAlternative ensureStandardMeal (Edition edition) {
		MealAlternative ma = (MealAlternative) query_standardMealByEdition.getEntity(edition);
		if (ma == null)
			ma = construct (edition, "Standard", true);
		else {
			Language lang = edition.getCup().getDefaultLanguage();
			EntityDescriptionWrapper edw = new EntityDescriptionWrapper (ma, lang, edition.getCup());
			edw.setDescription(EntityDescriptionContext.MealAlternativeName, "Standard", lang);
		}
		return ma;
	}
	
	public MealAlternativeImpl (DataSet rs) {
		super (rs);
		editionId = rs.getInt ("editionId");
		rank = rs.getInt ("rank");
		internalName = rs.getString ("internalName");
		isStandardMeal = rs.isTrue("isStandardMeal");
		isStopped = rs.isTrue("isStopped");
	}
	
	@Override
	public Edition getEdition () {
		return EntityFactory.get (editionId, EditionImpl.class);
	}

	@Override
	public String getInternalName() {
		return internalName;
	}
	
	@Override
	public void setInternalName(String name) {
		easySet("internalName", name);
	}
	
	@Override
	public Name getName () {
		CompositeName n = new CompositeName ();
		// The holder calls describeName on each get, so the text follows the contextual language
		// at read time rather than at creation.
		n.add ("name", new NameValueHolder () {
			@Override
			public String get () {
				return describeName ();
			}
		});
		return n;
	}

	@Override
	public void setRank(int r) {
		easySet("rank", r);
	}
	
	@Override
	public int getRank() {
		return rank;
	}
	
	@Override
	public boolean isStandardMeal() {
		return isStandardMeal;
	}
	
	@Override
	public void setIsStandardMeal(boolean standard) {
		easySet ("isStandardMeal", standard);
	}
	
	@Override
	public boolean isStopped() {
		return isStopped;
	}
	
	@Override
	public void setIsStopped(boolean stopped) {
		easySet("isStopped", stopped);
	}
	
	@Override
	public String describeName() {
		// Uses the contextual language from LanguageImpl; the overload below takes the language
		// explicitly.
		return EntityDescriptionWrapper.describe(this, EntityDescriptionContext.MealAlternativeName).get(LanguageImpl.getContextual());
	}
	
	@Override
	public String describeName(Language lang) {
		return EntityDescriptionWrapper.describe(this, EntityDescriptionContext.MealAlternativeName).get(lang);
	}
	
	@Override
	public String describeDescription() {
		// Same lookup as describeName but in the MealAlternativeDescription context.
		return EntityDescriptionWrapper.describe(this, EntityDescriptionContext.MealAlternativeDescription).get(LanguageImpl.getContextual());
	}
	
	@Override
	public String describeDescription(Language lang) {
		return EntityDescriptionWrapper.describe(this, EntityDescriptionContext.MealAlternativeDescription).get(lang);
	}
	
}
