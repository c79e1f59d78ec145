/*
 * Entity for a question asked per player of an edition and sub-cup, read from
 * regman.playerQuestions rows and cached under the general taint. getQuestions lists them by rank,
 * and the constructor loads the scalar columns and decodes the option list from JSON. Option edits
 * mutate that loaded list, then write the whole list back to the options column. Scalar setters
 * forward a column name and value to easySet. The question text and consent reason come from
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
import modules.regman.iface.PlayerQuestion;

@EntityTable("regman.playerQuestions")
@Cached(Taints.general)
@Taint(Taints.general)
public class PlayerQuestionImpl extends EntityImpl implements PlayerQuestion {

	private static final long serialVersionUID = -899878853190825776L;
	
	/**
	 * Creates the row through EntityFactory with the edition and sub-cup, and stores the type
	 * afterwards.
	 */
	public static PlayerQuestion construct (Edition edition, SubCup subCup, PlayerQuestionType type) {
		PlayerQuestion q = EntityFactory.construct(PlayerQuestionImpl.class, edition, subCup);
		q.setQuestionType (type);
		return q;
	}
	
	private static Query query_getQuestions = new Query (PlayerQuestionImpl.class, 0, "SELECT * FROM regman.entityView_playerQuestions WHERE editionId = %d AND subCupId = %d ORDER BY rank");
	
	private int editionId;
	private int subCupId;
	private int rank;
	private PlayerQuestionType questionType;
	private boolean required;
	private List<PlayerQuestionOption> options;

	private boolean needsConsent;
	private boolean eraseAfterEdition;
	
	public static List<PlayerQuestion> getQuestions (Edition edition, SubCup subCup) {
		return query_getQuestions.getEntities(PlayerQuestion.class, edition, subCup);
	}
	
	public PlayerQuestionImpl (DataSet rs) {
		super (rs);
		editionId = rs.getInt ("editionId");
		subCupId = rs.getInt ("subCupId");
		rank = rs.getInt ("rank");
		// getEnumStrict reads the type column into PlayerQuestionType.
		questionType = rs.getEnumStrict("questionType", PlayerQuestionType.class);
		required = rs.isTrue("required");
		// Null options become an empty list, so later loops and adds need no null check.
		options = rs.deserializeJson("options", new ArrayList<PlayerQuestionOption>(), new TypeToken<List<PlayerQuestionOption>>() {}.getType());
		if (options == null)
			options = new ArrayList<PlayerQuestionOption> ();
		needsConsent = rs.isTrue("needsConsent");
		eraseAfterEdition = rs.isTrue("eraseAfterEdition");
	}

	@Override
	public Edition getEdition() {
		return EntityFactory.get (editionId, EditionImpl.class);
	}

	@Override
	public SubCup getSubCup() {
		// Resolved by id on each call, not held.
		return EntityFactory.get (subCupId, SubCupImpl.class);
	}

	@Override
	public String getQuestion(Language lang) {
		// Resolved with the given language against the edition's cup, in the PlayerQuestion
		// context.
		return new EntityDescriptionWrapper(this, lang, getEdition().getCup()).getString(EntityDescriptionContext.PlayerQuestion);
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
	public PlayerQuestionType getQuestionType() {
		return questionType;
	}
	
	@Override
	public void setQuestionType (PlayerQuestionType questionType) {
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
	public List<PlayerQuestionOption> getOptions() {
		return options;
	}
	
	@Override
	public List<PlayerQuestionOption> getActiveOptions() {
		// Options in stored order whose active flag is set.
		List<PlayerQuestionOption> list = new ArrayList<> ();
		for (PlayerQuestionOption o: options)
			if (o.active)
				list.add (o);
		return list;
	}

	@Override
	public void setOptions(List<PlayerQuestionOption> options) {
		// Hands the whole new list to easySetJson for the options column.
		easySetJson("options", options);
	}
	
	@Override
	public void updateOption (PlayerQuestionOption option) {
		// Copies name and active from the argument onto each loaded option with the same id, then
		// writes the full list to regman.playerQuestions; an unknown id leaves the list as is but
		// still writes it.
		for (PlayerQuestionOption o: options)
			if (Util.equals (option.id, o.id)) {
				o.name = option.name;
				o.active = option.active;
			}
		setJson("regman.playerQuestions", "options", options);
	}
	
	@Override
	public void addOption (PlayerQuestionOption option) {
		// Appends without checking ids, so with two equal ids getOption finds the earlier one.
		options.add(option);
		setJson("regman.playerQuestions", "options", options);
	}
	
	@Override
	public PlayerQuestionOption getOption (String id) {
		// First option whose id matches, or null when none does.
		for (PlayerQuestionOption o: options)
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
		return new EntityDescriptionWrapper(this);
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
