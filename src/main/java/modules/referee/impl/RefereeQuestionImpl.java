/*
 * Maps a row of regman.refereeQuestions to a referee question: the constructor reads every column
 * from a DataSet, and the options are stored as a JSON list. The static lookups run one query per
 * edition and subcup in rank order and split the result into two lists by the check-in flag. The
 * setters pass column names and values to easySet or easySetJson and do not assign the fields
 * here; updateOption and addOption instead change the loaded option list and then write the whole
 * list back as JSON.
 */
package modules.referee.impl;

import com.google.common.base.Predicate;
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
import modules.referee.iface.RefereeQuestion;

@EntityTable(value = "regman.refereeQuestions")
public class RefereeQuestionImpl extends EntityImpl implements RefereeQuestion
{
  private static final long serialVersionUID = -899878853190825776L;
  
  /**
   * The entity is created through EntityFactory for the edition and subcup; the type is then
   * stored through its setter.
   */
  public static RefereeQuestion construct(Edition edition, SubCup subCup, RefereeQuestionType type)
  {
    RefereeQuestion q = EntityFactory.construct(RefereeQuestionImpl.class, edition, subCup);
    q.setQuestionType(type);
    return q;
  }
  
  /**
   * The query takes edition and subcup as its two parameters and returns rows in rank order.
   */
  private static Query query_getQuestions = new Query(RefereeQuestionImpl.class, 1, "SELECT * FROM regman.entityView_refereeQuestions WHERE editionId = %d AND subCupId = %d ORDER BY rank");

  private int editionId;
  private int subCupId;
  private int rank;
  private RefereeQuestionType questionType;
  private boolean required;
  private List<RefereeQuestionOption> options;
  private boolean needsConsent;
  private boolean eraseAfterEdition;
  private boolean checkin;
  
  public static List<RefereeQuestion> getQuestions(Edition edition, SubCup subCup)
  {
    // Keeps the questions whose check-in flag is false; getCheckinQuestions keeps the rest, so
    // each question is in exactly one of the two lists.
    return Util.filter(query_getQuestions.getEntities(RefereeQuestion.class, edition, subCup), new Predicate<RefereeQuestion>()
    {

      @Override
      public boolean apply(RefereeQuestion input)
      {
        return !input.isForCheckin();
      }
    });
  }
  
  public static List<RefereeQuestion> getCheckinQuestions(Edition edition, SubCup subCup)
  {
    return Util.filter(query_getQuestions.getEntities(RefereeQuestion.class, edition, subCup), new Predicate<RefereeQuestion>()
    {

      @Override
      public boolean apply(RefereeQuestion input)
      {
        return input.isForCheckin();
      }
    });
  }
  
  public RefereeQuestionImpl(DataSet rs)
  {
    super(rs);
    editionId = rs.getInt("editionId");
    subCupId = rs.getInt("subCupId");
    rank = rs.getInt("rank");
    questionType = rs.getEnumStrict("questionType", RefereeQuestionType.class);
    required = rs.isTrue("required");
    // Options are deserialized from JSON, with an empty list passed as the default value.
    options = rs.deserializeJson("options", new ArrayList<RefereeQuestionOption>(), new TypeToken<List<RefereeQuestionOption>>(){}.getType());
    checkin = rs.isTrue("checkin");
    needsConsent = rs.isTrue("needsConsent");
    eraseAfterEdition = rs.isTrue("eraseAfterEdition");
  }

  @Override
  public Edition getEdition()
  {
    // The edition and subcup are looked up by id on every call rather than stored as objects.
    return EntityFactory.get(editionId, EditionImpl.class);
  }

  @Override
  public SubCup getSubCup()
  {
    return EntityFactory.get(subCupId, SubCupImpl.class);
  }

  @Override
  public String getQuestion(Language lang)
  {
    // The question text is read from the entity description for the given language, in the context
    // of the edition's cup.
    return new EntityDescriptionWrapper(this, lang, getEdition().getCup()).getString(EntityDescriptionWrapper.EntityDescriptionContext.RefereeQuestion);
  }

  @Override
  public int getRank()
  {
    return rank;
  }

  @Override
  public void setRank(int rank)
  {
    easySet("rank", rank);
  }

  @Override
  public RefereeQuestionType getQuestionType()
  {
    return questionType;
  }

  @Override
  public void setQuestionType(RefereeQuestionType questionType)
  {
    easySet("questionType", questionType);
  }

  @Override
  public boolean isRequired()
  {
    return required;
  }

  @Override
  public void setRequired(boolean req)
  {
    easySet("required", req);
  }

  @Override
  public List<RefereeQuestionOption> getOptions()
  {
    return options;
  }
  
  @Override
  public List<RefereeQuestionOption> getActiveOptions()
  {
    // Returns a new list, so changes to it do not touch the stored options.
    List<RefereeQuestionOption> list = new ArrayList<>();
    for (RefereeQuestionOption o : options)
    {
      if (o.active)
      {
        list.add(o);
      }
    }
    
    return list;
  }

  @Override
  public void setOptions(List<RefereeQuestionOption> options)
  {
    easySetJson("options", options);
  }

  @Override
  public void updateOption(RefereeQuestionOption option)
  {
    // Every stored option with the same id takes the new name and active flag. The full list is
    // written even when no id matches.
    for (RefereeQuestionOption o : options)
    {
      if (Util.equals(option.id, o.id))
      {
        o.name = option.name;
        o.active = option.active;
      }
    }
    
    setJson("regman.refereeQuestions", "options", options);
  }
  
  @Override
  public void addOption(RefereeQuestionOption option)
  {
    // No id check is made, so a duplicate id can be added; getOption and updateOption still find
    // options by id.
    options.add(option);
    
    setJson("regman.refereeQuestions", "options", options);
  }
  
  @Override
  public RefereeQuestionOption getOption(String id)
  {
    // Returns the first option with the id, or null when none matches.
    for (RefereeQuestionOption o : options)
    {
      if (Util.equals(o.id, id))
      {
        return o;
      }
    }
    
    return null;
  }

  @Override
  public boolean needsConsent()
  {
    return needsConsent;
  }

  @Override
  public boolean eraseAfterEdition()
  {
    return eraseAfterEdition;
  }

  @Override
  public EntityDescriptionWrapper getQuestionConsentReason()
  {
    // The consent reason is a description wrapper built from this entity alone, with no language
    // or cup.
    return new EntityDescriptionWrapper(this);
  }

  @Override
  public void setNeedsConsent(boolean needsConsent)
  {
    easySet("needsConsent", needsConsent);
  }

  @Override
  public void setEraseAfterEdition(boolean eraseAfterEdition)
  {
    easySet("eraseAfterEdition", eraseAfterEdition);
  }
  
  @Override
  public boolean isForCheckin()
  {
    return checkin;
  }

  @Override
  public void setIsForCheckin(boolean checkin)
  {
    easySet("checkin", checkin);
  }

}
