/*
 * Entity for a per-person lodging question of an edition and sub-cup, loaded from
 * regman.lodgingPersonQuestions rows and cached under the general taint. getQuestions reads the
 * rows in rank order, and the constructor copies columns into fields and decodes the options
 * column from JSON. Setters hand a column name and value to easySet. Option edits change the
 * loaded option list in place and then write the whole list back as JSON, so option methods should
 * act on the same loaded object. The question text and consent reason come from
 * EntityDescriptionWrapper.
 */
package modules.regman.impl;

import com.google.gson.reflect.TypeToken;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.regman.iface.LodgingPersonQuestion;

@EntityTable("regman.lodgingPersonQuestions")
@Cached(Taints.general)
@Taint(Taints.general)
public class LodgingPersonQuestionImpl extends EntityImpl implements LodgingPersonQuestion {

	private static final long serialVersionUID = 5036519951469895358L;
	
	/**
	 * Creates the row for the edition and sub-cup through EntityFactory, then sets the type as a
	 * second step.
	 */
	public static LodgingPersonQuestion construct (Edition edition, SubCup subCup, LodgingPersonQuestionType type) {
		LodgingPersonQuestion q = EntityFactory.construct(LodgingPersonQuestionImpl.class, edition, subCup);
		q.setQuestionType (type);
		return q;
	}
	
	/**
	 * Filled with the edition and sub-cup in that order; results are sorted by rank.
	 */
	private static Query query_getQuestions = new Query (LodgingPersonQuestionImpl.class, 0, "SELECT * FROM regman.entityView_lodgingPersonQuestions WHERE editionId = %d AND subCupId = %d ORDER BY rank");
	
	private int editionId;
	private int subCupId;
	private int rank;
	private LodgingPersonQuestionType questionType;
	private boolean required;
	private List<LodgingPersonQuestionOption> options;
	
	private boolean needsConsent;
	private boolean eraseAfterEdition;
	
	public static List<LodgingPersonQuestion> getQuestions (Edition edition, SubCup subCup) {
		return query_getQuestions.getEntities(LodgingPersonQuestion.class, edition, subCup);
	}
	
	public LodgingPersonQuestionImpl (DataSet rs) {
		super (rs);
		editionId = rs.getInt ("editionId");
		subCupId = rs.getInt ("subCupId");
		rank = rs.getInt ("rank");
		questionType = rs.getEnumStrict("questionType", LodgingPersonQuestionType.class);
		required = rs.isTrue("required");
		// A null options value becomes an empty list, so the option methods can iterate and add
		// without a null check.
		options = rs.deserializeJson("options", new ArrayList<LodgingPersonQuestionOption>(), new TypeToken<List<LodgingPersonQuestionOption>>() {}.getType());
		if (options == null)
			options = new ArrayList<LodgingPersonQuestionOption> ();
		needsConsent = rs.isTrue("needsConsent");
		eraseAfterEdition = rs.isTrue("eraseAfterEdition");
	}

	@Override
	public Edition getEdition() {
		// Looks the edition up by id on each call rather than holding it.
		return EntityFactory.get (editionId, EditionImpl.class);
	}

	@Override
	public SubCup getSubCup() {
		return EntityFactory.get (subCupId, SubCupImpl.class);
	}

	@Override
	public String getQuestion(Language lang) {
		// Text in the given language, resolved against the edition's cup in the
		// LodgingPersonQuestion context.
		return new EntityDescriptionWrapper(this, lang, getEdition().getCup()).getString(EntityDescriptionContext.LodgingPersonQuestion);
	}
	
	@Override
	public int getRank() {
		return rank;
	}
	
	@Override
	public void setRank (int rank) {
		easySet ("rank", rank);
	}

	@Override
	public LodgingPersonQuestionType getQuestionType() {
		return questionType;
	}
	
	@Override
	public void setQuestionType (LodgingPersonQuestionType questionType) {
		easySet("questionType",  questionType);
	}

	@Override
	public boolean isRequired() {
		return required;
	}
	
	@Override
	public void setRequired (boolean req) {
		easySet("required", req);
	}

	@Override
	public List<LodgingPersonQuestionOption> getOptions() {
		return options;
	}
	
	@Override
	public List<LodgingPersonQuestionOption> getActiveOptions() {
		// Keeps the stored order and drops inactive options.
		List<LodgingPersonQuestionOption> list = new ArrayList<> ();
		for (LodgingPersonQuestionOption o: options)
			if (o.active)
				list.add (o);
		return list;
	}

	@Override
	public void setOptions(List<LodgingPersonQuestionOption> options) {
		easySetJson("options", options);
	}
	
	@Override
	public void updateOption (LodgingPersonQuestionOption option) {
		// Every option with a matching id takes the new name and active flag; other fields stay as
		// they are, and nothing is added when no id matches, though the list is still written.
		for (LodgingPersonQuestionOption o: options)
			if (Util.equals (option.id, o.id)) {
				o.name = option.name;
				o.active = option.active;
			}
		setJson("regman.lodgingPersonQuestions", "options", options);
	}
	
	@Override
	public void addOption (LodgingPersonQuestionOption option) {
		// Appended without an id check, so a repeated id adds a second entry and getOption then
		// returns the earlier one.
		options.add(option);
		setJson("regman.lodgingPersonQuestions", "options", options);
	}
	
	@Override
	public LodgingPersonQuestionOption getOption (String id) {
		// Returns the first option with this id, or null if none matches.
		for (LodgingPersonQuestionOption o: options)
			if (Util.equals (o.id, id))
				return o;
		return null;
	}

	@Override
	public boolean needsConsent() {
		return needsConsent;
	}

	@Override
	public boolean eraseAfterEdition() {
		return eraseAfterEdition;
	}

	@Override
	public EntityDescriptionWrapper getQuestionConsentReason() {
		return new EntityDescriptionWrapper (this);
	}
	
	@Override
	public void setNeedsConsent(boolean needsConsent) {
		easySet ("needsConsent", needsConsent);
	}
	
	@Override
	public void setEraseAfterEdition(boolean eraseAfterEdition) {
		easySet ("eraseAfterEdition", eraseAfterEdition);
	}
	
}
