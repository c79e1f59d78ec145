/*
 * Adapts one cup category to a given edition, sub-cup and optional stage, and stores that
 * combination's per-edition settings in the database. Identity, naming, age, gender and similar
 * attributes are passed through to the wrapped Category. The edition-specific values are handled
 * here: team limit, full flag, price and VAT, category type, lot category, registration suffix and
 * published stages. Each getter runs the getRuleTemplate query again and reads one column of its
 * first row, so nothing is held in the object between calls. Each setter calls one stored function
 * with category, sub-cup, edition and the new value. Reserve teams are built by a cached task,
 * once for each registration category.
 */
package modules.cup.impl;

import com.google.common.base.Predicate;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;
import common.task.CachedTask;
import common.task.ListResult;
import common.task.Local;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.wrap.CachedMatch;
import modules.regman.ReceiptProduct;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.LeagueFormImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class LocalCategoryImpl implements LocalCategory, ReceiptProduct
{
	private static final long serialVersionUID = 2095484158435603678L;
	
	/**
	 * Reads the edition-category row, joined to its rule template, which most getters in this
	 * class use. Callers pass category, edition and sub-cup, in that order. A missing row makes
	 * each getter fall back to its default.
	 */
	@Filter("categoryId=%d")
	private static final Query getRuleTemplate = new Query( LocalCategoryImpl.class, 0,
		"SELECT * FROM cm.rel_editionCategories LEFT JOIN cm.entityView_ruleTemplates AS rt \n" + 
			"	ON rt.id = ruleTemplateId WHERE \n" +
			"		editionId  = %d \n" +
			"		AND subCupId   = %d\n");
	/**
	 * The write statements from here down call a stored function with a leading 0, then category,
	 * sub-cup and edition in that order, then the value. This order differs from the read query,
	 * which takes edition before sub-cup.
	 */
	@Taint private static final Query setRuleTemplate = new Query( LocalCategoryImpl.class, 1,
		"SELECT cm.update_localCategory_setRuleTemplate(0,%d,%d,%d,%d)");
	
	private static final Query getDivisions = new Query( LocalCategoryImpl.class, 2,
		"SELECT cm.view_divisions.* \n " + 
		"  FROM cm.view_divisions \n" + 
		"       WHERE cm.view_divisions.categoryId = %d \n" +
		"           AND cm.view_divisions.stageId    = %d \n" +
		"           AND cm.view_divisions.editionId  = %d \n" +
		"           AND cm.view_divisions.subCupId   = %d" +
		"	ORDER BY rank, id");
	
	@Prepare
	public static final Query query_getFreeTeams = new Query( LocalCategoryImpl.class, 3,
		"SELECT * FROM cm.view_teams \n" +
		"	WHERE cm.view_teams.categoryId  = %d \n" +
		"		AND cm.view_teams.subcupId   = %d \n" +
		"		AND cm.view_teams.editionId = %d \n" +
		"		AND cm.view_teams.stageId  = %d \n" +
		"		AND cm.view_teams.id NOT IN ( SELECT teamId FROM cm.view_teamDivisions" + 
		"							 WHERE teamId = cm.view_teams.id AND divisionId IS NOT NULL )\n");
	
	/**
	 * A team counts as used when it belongs to a conference or a playoff division whose edition,
	 * sub-cup, stage and category all match the team's own row.
	 */
	@Prepare
	public static final Query query_getUsedTeams = new Query( LocalCategoryImpl.class, 4654993,
		"SELECT view_teams.* " + 
		"FROM cm.view_teams " +
		"	WHERE cm.view_teams.categoryId  = %d " +
		"	AND cm.view_teams.subcupId   = %d " +
		"	AND cm.view_teams.editionId = %d  " +
		"	AND cm.view_teams.stageId  = %d " +
		"	AND cm.view_teams.id IN (" + 
						 "SELECT (SELECT teamid FROM cm.rel_conferenceTeams, cm.divisions  " + 
			"			WHERE teamId =cm.view_teams.id AND divisions.id = conferenceId " + 
			"			AND divisions.editionId = cm.view_teams.editionId " + 
			"			AND divisions.subcupId = cm.view_teams.subcupId " + 
			"			AND divisions.stageId = cm.view_teams.stageId " + 
			"			AND divisions.categoryId = cm.view_teams.categoryId ) " +
			"		UNION (SELECT teamid FROM cm.rel_playoffTeams, cm.divisions  " + 
			"			WHERE teamId =cm.view_teams.id AND divisions.id = playoffId " + 
			"			AND divisions.editionId = cm.view_teams.editionId " + 
			"			AND divisions.subcupId = cm.view_teams.subcupId " + 
			"			AND divisions.stageId = cm.view_teams.stageId " + 
			"			AND divisions.categoryId = cm.view_teams.categoryId))");
	
	/**
	 * Unlike query_getUsedTeams, this checks only for any non-null divisionId in
	 * view_teamDivisions, so conference and playoff membership are not told apart.
	 */
	@Prepare
	public static final Query query_getUsedRealTeams = new Query( LocalCategoryImpl.class, 87234,
		"SELECT teams.* FROM cm.entityView_teams AS teams, cm.view_teamDivisions \n" +
		"	WHERE teams.categoryId  = %d \n" +
		"		AND teams.subcupId   = %d \n" +
		"		AND teams.editionId = %d \n" +
		"		AND teams.stageId  = %d \n" +
		"		AND teams.id = view_teamDivisions.teamId" +
		"		AND divisionId IS NOT NULL \n");	
	
	@Taint private static final Query setTeamLimit = new Query( LocalCategoryImpl.class, 5,
		"SELECT cm.update_localCategory_setTeamLimit(0,%d,%d,%d,%d)");
	
	@Taint private static final Query setFull = new Query( LocalCategoryImpl.class, 6,
		"SELECT cm.update_localCategory_setFull(0,%d,%d,%d,%d)");
	
	/**
	 * %s is left unquoted, so the double passed in is written into the SQL as its plain text form.
	 */
	@Taint private static final Query setNoVatLimit = new Query( LocalCategoryImpl.class, 6345345,
		"SELECT cm.update_localCategory_setNoVatLimit(0,%d,%d,%d,%s)");
	
	@Taint private static final Query setVatPercentage = new Query( LocalCategoryImpl.class, 623468,
		"SELECT cm.update_localCategory_setVatPercentage(0,%d,%d,%d,%d)");
	
	@Taint private static final Query setLotCategory = new Query( LocalCategoryImpl.class, 12377,
		"SELECT cm.update_localCategory_setLotCategoryId(0,%d,%d,%d,%d)");
	
	/**
	 * The %s sits inside single quotes because the type is stored as the enum constant's name.
	 */
	@Taint private static final Query setCategoryType = new Query( LocalCategoryImpl.class, 909078,
		"SELECT cm.update_localCategory_setCategoryType(0,%d,%d,%d,'%s')");
	
	@Taint private static final Query setRegistrationSuffix = new Query( LocalCategoryImpl.class, 67867822,
		"SELECT cm.update_localCategory_setRegistrationSuffix(0,%d,%d,%d,'%s')");
	
	@Taint private static final Query setPrice = new Query( LocalCategoryImpl.class, 7,
		"SELECT cm.update_localCategory_setPrice(0,%d,%d,%d,%s)");

    public static final Query getTeams = new Query( LocalCategoryImpl.class, 8,
		"SELECT * FROM cm.entityView_teams WHERE categoryId = %d AND editionId = %d AND subcupId = %d");
	
	private static final Query getDivisionsWithoutStage = new Query( LocalCategoryImpl.class, 9,
		"SELECT cm.view_divisions.* \n " + 
		"  FROM cm.view_divisions \n" + 
		"       WHERE cm.view_divisions.categoryId = %d \n" +
		"           AND cm.view_divisions.editionId  = %d \n" +
		"           AND cm.view_divisions.subCupId   = %d" +
		"	ORDER BY rank, id");
	
	@Taint private static final Query unbind = new Query( LocalCategoryImpl.class, 10,
		"SELECT cm.unbind_localCategory(0,%d,%d,%d)");
	
	@Cached private static final Query query_getFinalMatch = new Query( LocalCategoryImpl.class, 11,
		"SELECT matches.* FROM cm.entityView_matches AS matches, cm.rel_editionranking AS rel " +	
		" WHERE matches.id = rel.matchId " +
		" AND rel.stageid = %d " +
		" AND rel.categoryid = %d " +
		" AND rel.rank = 1");
	
	/**
	 * Keeps only divisions that have at least one match on the given day index.
	 */
	private static final Query getDivisionsWithDay = new Query( LocalCategoryImpl.class, 123569,
		"SELECT cm.view_divisions.* \n " + 
		"  FROM cm.view_divisions \n" + 
		"       WHERE cm.view_divisions.categoryId = %d \n" +
		"           AND cm.view_divisions.editionId  = %d \n" +
		"           AND cm.view_divisions.subCupId   = %d" +
		"			AND id IN ( SELECT divisionId FROM cash.matches WHERE dayIndex = %d AND divisionId = view_divisions.id)" +
		"	ORDER BY rank, id");
	
	@Taint private static final Query publishScheduleStages = new Query( LocalCategoryImpl.class, 63145345,
		"SELECT cm.update_localCategory_publishSchedule(0,%d,%d,%d,%s)");
	@Taint private static final Query publishLotStages = new Query( LocalCategoryImpl.class, 63415345,
		"SELECT cm.update_localCategory_publishLot(0,%d,%d,%d,%s)");
	
	/**
	 * Finds the categories whose edition-category row names the given id as lotCategoryId. The
	 * match uses that column alone, with no edition or sub-cup condition.
	 */
	private static final Query getRegistrationCategories = new Query( LocalCategoryImpl.class, 63499345,
		"SELECT c.* FROM cm.categories AS c WHERE c.id IN (SELECT ec.categoryId FROM cm.rel_editionCategories AS ec WHERE ec.lotCategoryId = %d)");
	
	/**
	 * Convenience overload that reads the four ids straight from a cached match.
	 */
	public static boolean isSchedulePublished(CachedMatch match)
	{
		return isSchedulePublished(match.getCategoryId(), match.getEditionId(), match.getSubCupId(), match.getStageId());
	}
	
	public static boolean isSchedulePublished(Category category, Edition edition, SubCup subCup, Stage stage)
	{
		return isSchedulePublished(category.getId(), edition.getId(), subCup.getId(), stage.getId());
	}
	
	/**
	 * A schedule counts as published only when the stage id appears in the publishedScheduleStages
	 * array. Both a missing row and a null array give false.
	 */
	public static boolean isSchedulePublished(int categoryId, int editionId, int subCupId, int stageId)
	{
		DataSet ds = getRuleTemplate.runQuery(categoryId, editionId, subCupId);
		if(ds.next())
		{
			List<Integer> scheduleStagesPublished = ds.getIntList("publishedScheduleStages");
			return scheduleStagesPublished != null && scheduleStagesPublished.contains(stageId);
		}
		return false;
	}
	
	/**
	 * Complete is the default whenever the type column is missing or cannot be read. When the type
	 * is GameSchedule, getRegistrationCategories gathers the categories that name this one as
	 * their lot category.
	 */
	public static enum CategoryType
	{
		Complete, Registration, GameSchedule
	};
	
    /**
     * The wrapped category receives every call that does not depend on edition, sub-cup or stage.
     */
    private Category category;
    private Edition edition;
    private SubCup subCup;
    /**
     * May be null. getDivisions, getName and toString handle that case, but getFinal calls
     * stage.getId() and throws NullPointerException without a stage.
     */
    private Stage stage;

    public LocalCategoryImpl(Category category, SubCup subCup, Edition edition, Stage stage)
    {
        this.subCup = subCup;
        this.edition = edition;
        this.category = category;
        this.stage = stage;
    }

    @Override
    public RuleTemplate getRuleTemplate()
    {
        return getRuleTemplate.<RuleTemplate>getEntity(category, edition, subCup);
    }
	
    @Override
    public void setRuleTemplate(RuleTemplate rt)
    {
        setRuleTemplate.runQuery(category, subCup, edition, rt);
    }

    @Override
    public String getNameString()
    {
        return category.getNameString();
    }

    /**
     * Builds the name from holders. Limit, settings and price are computed inside get(), so they
     * show the database values at the time the name is read, not at the time this method ran. The
     * limit part returns null when the limit is 0 or less. For example, a limit of 16 shows "16"
     * and a limit of 0 shows nothing.
     */
    @Override
    public Name getName()
    {
		CompositeName name = new CompositeName(category.getName());
		if(stage != null)
		{
			name.add("stage", stage.getName());
		}
		name.add("limit", new NameValueHolder()
		{
			@Override
			public String get()
			{
				if(getTeamLimit() > 0)
				{
					return getTeamLimit() + "";
				}
				return null;
			}
		});
		name.add("settings", new NameHolder()
		{
			@Override
			public Name get()
			{
				return getRuleTemplate().getName();
			}
		});
		name.add("price", new NameValueHolder()
		{
			@Override
			public String get()
			{
				return getPrice() + "";
			}
		});
		return name;
    }
	
	@Override
	public void setName(String name)
	{
		category.setName(name);
	}

    @Override
    public LocalCategory getLocal(SubCup subCup, Edition edition, Stage stage)
    {
        return category.getLocal(subCup, edition, stage);
    }

    @Override
    public List<LocalCategory> getLocals(Edition edition)
    {
        return category.getLocals(edition);
    }

    @Override
    public int getId()
    {
        return category.getId();
    }

    @Override
    public int hashCode()
    {
        return category.hashCode();
    }

    /**
     * Equality depends only on the wrapped category, so two instances for the same category with
     * different editions, sub-cups or stages are equal. This matches hashCode, which also uses
     * only the category.
     */
    @Override
    public boolean equals(Entity e)
    {
        if (e instanceof LocalCategoryImpl)
        {
            return category.equals(((LocalCategoryImpl) e).category);
        }
        return category.equals(e);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Entity)
        {
            return equals((Entity) o);
        }
        return false;
    }

    @Override
    public void remove()
    {
        category.remove();
    }

    @Override
    public Setting getSetting(String name)
    {
        return category.getSetting(name);
    }

    @Override
    public Setting getSetting(Enum e)
    {
        return getSetting(e.toString());
    }

    @Override
    public Edition getEdition()
    {
        return edition;
    }

    @Override
    public SubCup getSubCup()
    {
        return subCup;
    }
	
    @Override
    public Stage getStage()
    {
        return stage;
    }

	@Override
	public void setShortName(String name)
	{
		category.setShortName(name);
	}

    @Override
    public void bind(Edition edition, SubCup subcup, RuleTemplate rt)
    {
        category.bind(edition, subcup, rt);
    }

	@Override
	public void bind(Edition edition, SubCup subcup)
	{
		category.bind(edition, subcup);
	}

    /**
     * Without a stage, the divisions of every stage in this edition and sub-cup are returned. Both
     * queries sort by rank and then by id.
     */
    @Override
    public List<Division> getDivisions()
    {
		if(stage == null)
		{
			return getDivisionsWithoutStage.getEntities(Division.class, this, edition, subCup);
		}
        return getDivisions.getEntities(Division.class, this, stage, edition, subCup);
    }
	
	public List<Division> getDivisions(EditionDay day)
    {
		return getDivisionsWithDay.getEntities(Division.class, this, edition, subCup, day.getIndex());
    }
	
	@Override
	public int getAge()
	{
		return category.getAge();
	}
	
	@Override
	public Gender getGender()
	{
		return category.getGender();
	}
	
	@Override
	public void setAge(int age)
	{
		category.setAge(age);
	}
	
	@Override
	public void setGender(Gender g)
	{
		category.setGender(g);
	}

	@Override
	public void setGender(String gender)
	{
		category.setGender(gender);
	}
	
	@Override
	public Cup getCup()
	{
		return category.getCup();
	}
	
	@Override
	public Category getCategory()
	{
		return category;
	}
	
	/***
	 * Tämän kategorian vapaat joukkueet
	 * 
	 * @return kaikki vapaat joukkueet. Tämä ei sisällä lohkoon sijoitettuja joukkueita.
	 */
	@Override
	public List<BaseTeam> getFreeTeams()
	{
		return query_getFreeTeams.getEntities(BaseTeam.class, category, subCup, edition, stage);
	}

	/***
	 * Kaikki tässä kategoriassa käytössä olevat joukkueet
	 * 
	 * @return kaikki käytössä olevat joukkueet
	 */
	@Override
	public List<BaseTeam> getUsedTeams()
	{
		return query_getUsedTeams.getEntities(BaseTeam.class, category, subCup, edition, stage);
	}
    
    @Override
    public List<Team> getUsedRealTeams()
	{
		return query_getUsedRealTeams.getEntities(Team.class, category, subCup, edition, stage);
	}
	
	/**
	 * A limit of 0 or less means no limit. The count passed to the form leaves out unapproved
	 * teams (false). For example, a limit of 8 with 8 counted teams makes the category
	 * unavailable, while 7 counted teams keeps it open. A full flag overrides the count check.
	 */
	@Override
	public boolean available(RegClubForm<?> form)
	{
		if(isFull())
		{
			return false;
		}
		int limit = getTeamLimit();
		if(limit > 0 && limit <= form.getTeamCount(category, false))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same rule as available, but the caller chooses whether only approved teams are
	 * counted. The full flag is not checked here.
	 */
	@Override
	public boolean isTeamLimitReached(RegClubForm<?> form, boolean approved)
	{
		int limit = getTeamLimit();
		return limit > 0 && limit <= form.getTeamCount(category, approved);
	}
	
	@Override
	public int getRegisteredTeamCount(RegClubForm<?> form, boolean approved)
	{
		return form.getTeamCount(category, approved);
	}
	
		@Override
	public int getStandbyTeamCount(RegClubForm<?> form)
	{
		return form.getStandbyTeamCount(category);
	}
	
	/**
	 * Each of these getters runs the rule-template query again, so reading several values costs
	 * one query each.
	 */
	@Override
	public boolean isFull()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			return ds.isTrue("full");
		}
		return false;
	}
	
	@Override
	public void setFull(boolean full)
	{
		setFull.runQuery(category, subCup, edition, full ? 1 : 0);
	}
	
	@Override
	public int getTeamLimit()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			return ds.getInt("teamLimit");
		}
		return 0;
	}
	
	@Override
	public void setTeamLimit(int limit)
	{
		setTeamLimit.runQuery(category, subCup, edition, limit);
	}
	
	@Override
	public double getPrice()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			return ds.getDouble("price");
		}
		return 0.0;
	}
	
	/**
	 * Makes three separate queries: price, no-VAT limit and VAT percentage.
	 */
	@Override
	public Price getPriceObject()
	{
		return new Price(getPrice(), getNoVatLimit(), getVatPercentage());
	}
	
	@Override
	public void setPrice(double price)
	{
		setPrice.runQuery(category, subCup, edition, price);
	}
	
	/**
	 * Writes three values with three separate statements in this order: amount, VAT percentage,
	 * no-VAT limit. If a later statement fails, the earlier ones have already been written.
	 */
	@Override
	public void setPrice(Price price)
	{
		setPrice(price.amount);
		setVatPercentage(price.vatPercentage);
		setNoVatLimit(price.noVatLimit);
	}
	
	/**
	 * Ignores its arguments and returns this instance unchanged, including its stage.
	 */
	@Override
	public LocalCategory getLocal(SubCup subCup, Edition edition)
	{
		return this;
	}
	
	@Override
	public List<Team> getTeams()
	{
		return getTeams.getEntities(Team.class, category, edition, subCup);
	}
	
		
	@Override
	public boolean isInvitational()
	{
		return category.isInvitational();
	}
	
	@Override
	public void setInvitational(boolean invitational)
	{
		category.setInvitational(invitational);
	}
	
	/**
	 * Passes this object itself as the category argument, where the setters pass the wrapped
	 * category.
	 */
	@Override
	public void unbind()
	{
		unbind.runQuery(this, subCup, edition);
	}
	
	/**
	 * Looks up the match ranked 1 in rel_editionranking for this stage and category. Edition and
	 * sub-cup play no part in the lookup.
	 */
	@Override
	public Match getFinal()
	{
		return query_getFinalMatch.getEntity(stage.getId(), category.getId());
	}

	@Override
	public List<Stage> getPlayoffStages(Edition edition)
	{
		return category.getPlayoffStages(edition);
	}

	@Override
	public String getShortName()
	{
		return category.getShortName();
	}
	
	/**
	 * A missing stage is printed as -1.
	 */
	@Override
	public String toString()
	{
		return String.format("LocalCategory(category: %d, ed: %d, sc: %d, stage: %d)", category.getId(), edition.getId(), subCup.getId(), stage != null ? stage.getId() : -1);
	}

	@Override
	public boolean isBoundTo(Edition edition)
	{
		return category.isBoundTo(edition);
	}

	@Override
	public int compareTo(Category o)
	{
		return category.compareTo(o);
	}

	/**
	 * Returns a new instance that keeps category, sub-cup and edition. This instance is not
	 * changed.
	 */
	@Override
	public LocalCategory withStage(Stage stage)
	{
		return new LocalCategoryImpl(category, subCup, edition, stage);
	}
	
	@Override
	public AllowedAssociationTypes getAllowedAssociationTypes()
	{
		return category.getAllowedAssociationTypes();
	}
	
	@Override
	public void setAllowedAssociationTypes(AllowedAssociationTypes types)
	{
		category.setAllowedAssociationTypes(types);
	}
	
	@Override
	public double getNoVatLimit()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			return ds.getDouble("noVatLimit");
		}
		return 0.0;
	}
	
	@Override
	public int getVatPercentage()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			return ds.getInt("vatPercentage");
		}
		return 0;
	}
	
	@Override
	public void setNoVatLimit(double noVatLimit)
	{
		setNoVatLimit.runQuery(category, subCup, edition, noVatLimit);
	}
	
	@Override
	public void setVatPercentage(int vatPercentage)
	{
		setVatPercentage.runQuery(category, subCup, edition, vatPercentage);
	}
	
	/**
	 * Starts from the player-age start date that the edition's registration form strategy gives
	 * for the edition's first date. It subtracts age + 1 years and then adds one day. For example,
	 * with age 12 and start date D, the result is D minus 13 years plus one day.
	 */
	@Override
	public Date getOverageBirthDateLimit()
	{
	    Edition edition = getEdition();
        RegClubForm<?> form = RegClubFormImpl.getForm(getEdition(), getSubCup());
        TeamPlayerSubFormImpl.PlayerAgeStrategy strategy = form.getTeamSubForm().getPlayerSubForm().getPlayerAgeStrategy().getEnum();
        Date date = TeamPlayerSubFormImpl.PlayerAgeStrategy.calcPlayerAgeStartDate(strategy, edition.getFirstDate());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, -getAge()-1);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
	}
	
	/**
	 * Date.getYear counts years from 1900, so 1900 is added back to get the calendar year.
	 */
	@Override
	public int getYear()
	{
		return getOverageBirthDateLimit().getYear()+1900;
	}
	
	@Override
	public boolean isSchedulePublished(Stage stage)
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			List<Integer> scheduleStagesPublished = ds.getIntList("publishedScheduleStages");
			if(scheduleStagesPublished != null)
			{
				return scheduleStagesPublished.contains(stage.getId());
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Is true when at least one stage has a published schedule, whichever stage it is.
	 */
	@Override
	public boolean isSchedulePublished()
	{
		return !getSchedulePublishedStages().isEmpty();
	}
	
	@Override
	public boolean isLotPublished()
	{
		return !getLotPublishedStages().isEmpty();
	}
	
	@Override
	public boolean isLotPublished(Stage stage)
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			List<Integer> lotStagesPublished = ds.getIntList("publishedLotStages");
			if(lotStagesPublished != null)
			{
				return lotStagesPublished.contains(stage.getId());
			}
			return false;
		}
		return false;
	}

	/**
	 * Passes Complete as the fallback to getEnum and also returns it when there is no row.
	 */
	@Override
	public CategoryType getCategoryType()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			return ds.getEnum("type", CategoryType.Complete);
		}
		return CategoryType.Complete;
	}
	
	@Override
	public void setCategoryType(CategoryType type)
	{
		setCategoryType.runQuery(category, subCup, edition, type.toString());
	}
	
	/**
	 * An id of 0 or less, or a missing row, means this category is its own lot category. A
	 * positive id gives the other category, made local for the same sub-cup and edition.
	 */
	@Override
	public LocalCategory getLotCategory()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			int id = ds.getInt("lotCategoryId");
			if(id > 0)
			{
				return EntityFactory.get(id, CategoryImpl.class).getLocal(subCup, edition);
			}
		}
		return this;
	}
	
	/**
	 * Only GameSchedule categories collect other categories, namely those that name this one as
	 * their lot category. Each of those is made local for the same sub-cup and edition. Every
	 * other type returns a one-element list holding this instance.
	 */
	@Override
	public List<LocalCategory> getRegistrationCategories()
	{
		List<LocalCategory> list = new ArrayList<LocalCategory>();
		if(getCategoryType() == CategoryType.GameSchedule)
		{
			for(Category c : getRegistrationCategories.getEntities(Category.class, getId()))
			{
				list.add(c.getLocal(subCup, edition));
			}
		}
		else
		{
			list.add(this);
		}
		return list;
	}
	
	/**
	 * Null is stored as 0. getLotCategory treats 0 as having no lot category, so clearing it makes
	 * that getter return this instance again.
	 */
	@Override
	public void setLotCategory(Category lotCategory)
	{
		setLotCategory.runQuery(category, subCup, edition, lotCategory == null ? 0 : lotCategory);
	}
	
	@Override
	public void setRegistrationSuffix(String suffix)
	{
		setRegistrationSuffix.runQuery(category, subCup, edition, suffix);	
	}
	
	/**
	 * A null suffix, or a missing row, becomes the empty string, so callers never get null.
	 */
	@Override
	public String getRegistrationSuffix()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			return Util.coalesce(ds.getString("registrationSuffix"), "");
		}
		return "";
	}
	
	/**
	 * Turns each stored stage id into an entity through EntityFactory. Without a row, a new empty
	 * list is returned.
	 */
	@Override
	public List<Stage> getSchedulePublishedStages()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			List<Stage> list = Util.filterList(ds.getIntList("publishedScheduleStages"), new Util.Converter<Integer,Stage>()
			{
				@Override
				public Stage convert(Integer s)
				{
					return EntityFactory.get(s);
				}
			});
			
			return list;
		}
		return new ArrayList<Stage>();
	}
	
	@Override
	public List<Stage> getLotPublishedStages()
	{
		DataSet ds = getRuleTemplate.runQuery(this.category, this.edition, this.subCup);
		if(ds.next())
		{
			List<Stage> list = Util.filterList(ds.getIntList("publishedLotStages"), new Util.Converter<Integer,Stage>()
			{
				@Override
				public Stage convert(Integer s)
				{
					return EntityFactory.get(s);
				}
			});
			
			return list;
		}
		return new ArrayList<Stage>();
	}
	
	/**
	 * Checks the lot-published stages, not the schedule-published ones, and relies on Stage
	 * equality to find the given stage.
	 */
	@Override
	public boolean isStagePublished(Stage stage)
	{
		return getLotPublishedStages().contains(stage);
	}
	
	/**
	 * Collects the stage ids in the collection's iteration order. They go into the statement as an
	 * unquoted Postgres integer array literal through the %s placeholder. An empty collection
	 * produces an empty array.
	 */
	@Override
	public void setSchedulePublished(Collection<Stage> stages)
	{
		int [] stageIds = new int[stages.size()];
		int i=0;
		for(Stage s : stages)
		{
			stageIds[i] = s.getId();
			i++;
		}
		
		publishScheduleStages.runQuery(category, subCup, edition, "array[" + Util.toSafeObject(stageIds) + "]::integer[]");
	}
	
	@Override
	public void setLotPublished(Collection<Stage> stages)
	{
		int [] stageIds = new int[stages.size()];
		int i=0;
		for(Stage s : stages)
		{
			stageIds[i] = s.getId();
			i++;
		}
		
		publishLotStages.runQuery(category, subCup, edition, "array[" + Util.toSafeObject(stageIds) + "]::integer[]");
	}

	@Override
	public int getPlayerCount()
	{
		return category.getPlayerCount();
	}
	
	@Override
	public void setPlayerCount(int count)
	{
		category.setPlayerCount(count);
	}

	/**
	 * The edition must give an initial stage. The result is a new instance, as with withStage.
	 */
	@Override
	public LocalCategory withInitialStage()
	{
        return withStage(getEdition().getInitialStage());
	}
	
	@Override
	public String getColorString()
	{
		return category.getColorString();
	}
	
	@Override
	public void setColor(String rgb)
	{
		category.setColor(rgb);
	}
	
	/**
	 * Builds the list of team registration posts for one local category that are neither
	 * manifested nor removed.
	 */
	@Local private static class ReserveTeamsTask extends CachedTask
	{
		private static final long serialVersionUID = 481326386256243594L;
		private LocalCategory category;
		
		public ReserveTeamsTask(LocalCategory category)
		{
			this.category = category;
		}
		
		@Override
		protected TaskResult run(TaskListener listener, TaskCacheSession session) throws Exception
		{
            // Uses the team sub-form of the first standard cup form for this edition and sub-cup.
            // When there is none, it uses the first league form instead.
            TeamSubFormImpl tsf = Util.coalesce(Util.first(CupFormImpl.getCupForms(category.getEdition().getId(), category.getSubCup().getId(), StandardFormImpl.class)), 
                                Util.first(CupFormImpl.getCupForms(category.getEdition().getId(), category.getSubCup().getId(), LeagueFormImpl.class))).getTeamSubForm();
			// Records the form id with the cache session, tying the cached result to that form.
			session.cacheMe(Taints.post_formId, tsf.getId());
			List<TeamSubPostWrapper> teams = new ArrayList<TeamSubPostWrapper>(PostWrapper.getEntityPosts(category, tsf).where("!manifest", "!removed"));
			//	Ota pois poistetut joukkueet
			teams = Util.filter(teams, new Predicate<TeamSubPostWrapper>()
			{
				@Override
				public boolean apply(TeamSubPostWrapper input)
				{
					return !input.getParent().actionMatches(Revision.Action.REMOVE);
				}
			});
			return new ListResult<TeamSubPostWrapper>(teams);
		}
		
		/**
		 * The key is built from category, edition and sub-cup only, so local categories that
		 * differ only in stage share the same cached result.
		 */
		@Override
		public Object getKey()
		{
			return createKey(category.getCategory(), category.getEdition(), category.getSubCup());
		}
	}	
	
	/**
	 * Runs the cached task once for each registration category and joins the results in that
	 * order. For a GameSchedule category this gathers the reserve teams of every category that
	 * names it as its lot category.
	 */
	@Override
	public List<TeamSubPostWrapper> getReserveTeams()
	{
		List<TeamSubPostWrapper> teams = new ArrayList<TeamSubPostWrapper>();
		for(LocalCategory rc : getRegistrationCategories())
		{
			ListResult<TeamSubPostWrapper> _teams = (ListResult<TeamSubPostWrapper>) TaskManager.me().run(new ReserveTeamsTask(rc));
			teams.addAll(_teams.getList());
		}
		return teams; 
	}
}
