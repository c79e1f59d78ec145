/*
 * Base class for registration forms tied to one cup edition and one sub-cup. The constructor
 * copies the edition id, sub-cup id and test flag from the form's data row. The edition, sub-cup
 * and tournament are looked up again on every getter call, so later methods such as createPost and
 * getPrevious go through those lookups. The static queries and helpers list forms from the
 * cupForms view by edition, by sub-cup, or by form class.
 */
package modules.regman.impl.forms.club;

import common.Util;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.common.iface.Setting;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.CupForm;
import modules.regman.impl.forms.FormImpl;
import modules.regman.wrap.PostWrapper;

public abstract class CupFormImpl<W extends PostWrapper> extends FormImpl<W> implements CupForm<W> {

	private static final long serialVersionUID = -3026019153011046678L;
	
	public static final Query getForms = new Query(CupFormImpl.class, 0,
			"SELECT * FROM regman.entityView_cupForms \n" +
			"	WHERE editionId = %d AND\n" +
			"		subCupId = %d\n");
	
	public static final Query getFormsByEdition = new Query(CupFormImpl.class, 1,
			"SELECT * FROM regman.entityView_cupForms \n" +
			"	WHERE editionId = %d\n");
	
	public static final Query getFormsWithClass = new Query(CupFormImpl.class, 2, 
			"SELECT * FROM regman.entityView_cupForms \n" +
			"	WHERE editionId = %d AND\n" +
			"		subCupId = %d AND" +
			"		class = %d\n");
	
	public static final Query getPreviousForms = new Query(CupFormImpl.class, 4,
			"SELECT * FROM regman.entityView_cupForms \n" +
			"	WHERE subCupId = %d AND" +
			"		class = %d AND" +
			" id < %d" +
			"	ORDER BY editionId DESC");
	
	/**
	 * Lists every form for the given edition and sub-cup, typed only as the CupForm interface.
	 */
	public static List<CupForm> getCupForms(int editionId, int subCupId) {
		return getForms.getEntities(CupForm.class, editionId, subCupId);
	}

	/**
	 * Narrows the edition and sub-cup lookup to one form class, passing clazz as the value for the
	 * class column.
	 */
	public static <T extends CupFormImpl<?>> List<T> getCupForms(int editionId, int subCupId, Class<T> clazz) {
		return getFormsWithClass.getEntities(clazz, editionId, subCupId, clazz);
	}
	
	/**
	 * Returns a single row from the class-filtered query; the cast is unchecked, so the stored row
	 * must really be a clazz instance or the caller fails later.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends CupFormImpl<?>> T getCupForm(int editionId, int subCupId, Class<T> clazz) {
		return (T)getFormsWithClass.getEntity(editionId, subCupId, clazz);
	}

	public static List<CupForm> getCupForms(int editionId) {
		return getFormsByEdition.getEntities(CupForm.class, editionId);
	}

	/**
	 * Only ids are kept; the entity objects are fetched when needed.
	 */
	private int editionId;
	private int subCupId;
	private boolean testMode;

	public CupFormImpl(DataSet rs) {
		super(rs);

		editionId = rs.getInt("editionId");
		subCupId = rs.getInt("subCupId");
		testMode = rs.isTrue("testMode");
	}

	@Override
	public Edition getEdition() {
		// Fetched by id on each call rather than held in a field.
		return EditionImpl.SQL.getEntity(editionId);
	}
	
	@Override
	public SubCup getSubCup() {
		return SubCupImpl.SQL.getEntity(subCupId);
	}
	
	@Override 
	public Tournament getTournament() {
		return TournamentImpl.get(getEdition(), getSubCup());
	}
	
	@Override
	public Setting shouldSendConfirmation() {
		return getSetting("Confirmation", "auto");
	}
	
	@Override
	public Name getName() {
		// Adds the edition and sub-cup to the base name as id and class references, so neither
		// entity has to be loaded to build the name.
		CompositeName n = new CompositeName(super.getName());
		n.add("edition", NameHolder.entity(editionId, EditionImpl.class));
		n.add("subCup", NameHolder.entity(subCupId, SubCupImpl.class));
		return n;
	}
	
	@Override
	public <T extends CupForm<?>> List<T> getPrevious() {
		return Util.convertList(getPreviousForms.getEntities(CupForm.class, getSubCup(), getClass(), this));
	}
	
	@Override
	public boolean isTestMode() {
		return testMode;
	}
	
	@Override
	public void setTestMode(boolean testMode) {
		set("regman.cupForms", "testMode", (Boolean)testMode);
		this.testMode = testMode;
	}

	@SuppressWarnings("unchecked")
	@Override
	public W createPost() {
		W post = super.createPost();
		
		// A post is marked as a test when the form is in test mode, its edition is a demo, or that
		// edition's cup is a demo. Short-circuiting means the edition is not fetched if the form
		// flag is already set. Otherwise the post keeps whatever the base createPost gave it.
		if (isTestMode() || getEdition().isDemo() || getEdition().getCup().isDemo())
			post.setTestMode(true);
		
		return post;
	}
}
