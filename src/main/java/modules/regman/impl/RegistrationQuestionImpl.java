/*
 * Represents one registration question bound to an edition and a sub-cup. It is loaded from a row
 * whose options column holds a JSON list. The setters write single columns through easySet or
 * easySetJson. updateOption and addOption first change the in-memory options list and then write
 * the whole list back as JSON. Questions are listed per edition and sub-cup in rank order, and
 * getQuestion finds one by its text in the cup's admin language.
 */
package modules.regman.impl;

import com.google.gson.reflect.TypeToken;

import common.Util;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.regman.iface.RegistrationQuestion;

@EntityTable("regman.registrationQuestions")
public class RegistrationQuestionImpl extends EntityImpl implements RegistrationQuestion {

    private static final long serialVersionUID = -6019336704905640585L;
    
    /**
     * Creates the entity for the given edition and sub-cup, then stores its type through
     * setQuestionType as a separate write.
     */
    public static RegistrationQuestion construct(Edition edition, SubCup subCup, RegistrationQuestionType type) {
        RegistrationQuestion q = EntityFactory.construct(RegistrationQuestionImpl.class, edition, subCup);
        q.setQuestionType(type);
        return q;
    }

    /**
     * Orders by rank so that callers and getQuestion see the questions in display order.
     */
    private static Query query_getQuestions = new Query(RegistrationQuestionImpl.class, 1,
        "SELECT * FROM regman.entityView_registrationQuestions WHERE editionId = %d AND subCupId = %d ORDER BY rank");
    
    private int  editionId;
    private int  subCupId;
    private int  rank;
    private RegistrationQuestionType questionType;
    private boolean required;
    private List<RegistrationQuestionOption> options;
    private boolean needsConsent;
    private boolean eraseAfterEdition;
    
    public static List<RegistrationQuestion> getQuestions(Edition edition, SubCup subCup) {
        return query_getQuestions.getEntities(RegistrationQuestion.class, edition, subCup);
    }

    /**
     * The comparison trims both sides and ignores case, so " Shirt Size " matches "shirt size".
     * The first match in rank order is returned, or null when nothing matches.
     */
    public static RegistrationQuestion getQuestion(Edition edition, SubCup subCup, String question) {
        for(RegistrationQuestion rq : getQuestions(edition, subCup)) {
            String _q = rq.getQuestion(edition.getCup().getAdminLanguage());
            if(question.trim().equalsIgnoreCase(_q.trim())) {
                return rq;
            }
        }
        return null;
    }

    /**
     * An unknown questionType value is read with the strict enum reader. For the options column,
     * the second argument to deserializeJson supplies an empty list as the fallback value.
     */
    public RegistrationQuestionImpl(DataSet rs)
    {
        super(rs);
        editionId = rs.getInt("editionId");
        subCupId = rs.getInt("subCupId");
        rank = rs.getInt("rank");
        questionType = rs.getEnumStrict("questionType", RegistrationQuestionType.class);
        required = rs.isTrue("required");
        options = rs.deserializeJson("options", new ArrayList<>(), new TypeToken<List<RegistrationQuestionOption>>(){}.getType());
        needsConsent = rs.isTrue("needsConsent");
        eraseAfterEdition = rs.isTrue("eraseAfterEdition");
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
    public String getQuestion(Language lang) {
        // The question text comes from the entity's description in the given language, resolved
        // against the edition's cup.
        return new EntityDescriptionWrapper(this, lang, getEdition().getCup()).getString(EntityDescriptionWrapper.EntityDescriptionContext.RegistrationQuestion);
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
    public RegistrationQuestionType getQuestionType() {
        return questionType;
    }

    @Override
    public void setQuestionType(RegistrationQuestionType questionType) {
        easySet("questionType", questionType);
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean req) {
        easySet("required", req);
    }

    @Override
    public List<RegistrationQuestionOption> getOptions() {
        return options;
    }
    /**
     * Returns a new list that keeps the original order and contains only the options whose active
     * flag is set.
     */
    @Override
    public List<RegistrationQuestionOption> getActiveOptions() {
        List<RegistrationQuestionOption> list = new ArrayList<>();
        for(RegistrationQuestionOption o : options) {
            if(o.active) {
                list.add(o);
            }
        }
        return list;
    }
    @Override
    public void setOptions(List<RegistrationQuestionOption> options) {
        easySetJson("options", options);
    }

    /**
     * Every option whose id equals the given one gets its name and active flag copied in, and
     * other fields stay as they were. The full list is written back even when no id matched.
     */
    @Override
    public void updateOption(RegistrationQuestionOption option) {
        for(RegistrationQuestionOption o : options) {
            if(Util.equals(option.id, o.id)) {
                o.name = option.name;
                o.active = option.active;
            }
        }
        setJson("regman.registrationQuestions", "options", options);
    }

    /**
     * The option is appended without checking for an existing id. If an id is duplicated,
     * getOption returns the earlier entry.
     */
    @Override
    public void addOption(RegistrationQuestionOption option) {
        options.add(option);
        setJson("regman.registrationQuestions", "options", options);
    }

    /**
     * Linear search by id that returns the first match, or null when none is found.
     */
    @Override
    public RegistrationQuestionOption getOption(String id) {
        for(RegistrationQuestionOption o : options) {
            if(Util.equals(o.id, id)) {
                return o;
            }
        }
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

    /**
     * Unlike getQuestion, this wrapper is built from the entity alone, with no language or cup.
     */
    @Override
    public EntityDescriptionWrapper getQuestionConsentReason() {
        return new EntityDescriptionWrapper(this);
    }

    @Override
    public void setNeedsConsent(boolean needsConsent) {
        easySet("needsConsent", needsConsent);
    }

    @Override
    public void setEraseAfterEdition(boolean eraseAfterEdition) {
        easySet("eraseAfterEdition", eraseAfterEdition);
    }
}
