/*
 * Immutable, serializable snapshot of a tournament category for the web api, exposed through
 * public final fields. getType reports ApiTypes.category, matching the class annotation, and getId
 * returns the category's own id rather than tournament_id. Overage and period details travel as
 * nested serializable holders.
 */
package modules.web.api.model;

import java.io.Serializable;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.RuleTemplate;
import modules.web.api.ApiMessageType;
import modules.web.api.ApiTypes;

@ApiMessageType(ApiTypes.category)
public class ApiCategory extends ApiModel
{
	private static final long serialVersionUID = -3755332805134790220L;
	
	public final int tournament_id, id;
	public final String name, short_name;
	public final int age;
	public final Category.Gender gender;
	public final boolean registration_open, registration_full, results_hidden, group_tables_hidden;
	public final ApiCategoryOverage overage;
	/**
	 * The list is kept by reference, so the final modifier freezes only the reference and not the
	 * list contents.
	 */
	public final List<ApiCategoryPeriod> periods;
	
	public ApiCategory(int tournament_id, int id, String name, String short_name, int age, Category.Gender gender,
	        boolean registration_open, boolean registration_full,
	        boolean results_hidden, boolean group_tables_hidden, ApiCategoryOverage overage,
	        List<ApiCategoryPeriod> periods)
	{
		this.tournament_id = tournament_id;
		this.id = id;
		this.name = name;
		this.short_name = short_name;
		this.age = age;
		this.gender = gender;
		this.registration_open = registration_open;
		this.registration_full = registration_full;
		this.results_hidden = results_hidden;
		this.group_tables_hidden = group_tables_hidden;
		this.overage = overage;
		this.periods = periods;
	}
	
	@Override
	public ApiTypes getType()
	{
		return ApiTypes.category;
	}
	
	@Override
	public int getId()
	{
		return id;
	}
	
	/**
	 * Holds the latest allowed birth date as a plain string; no date parsing or format check
	 * happens here.
	 */
	public static class ApiCategoryOverage implements Serializable
	{
		private static final long serialVersionUID = -5243664205074975890L;
		
		public final String max_birth_date;
		
		public ApiCategoryOverage(String max_birth_date)
		{
			this.max_birth_date = max_birth_date;
		}
	}
	
	/**
	 * One entry of periods: an int length paired with a RuleTemplate period type, stored without
	 * any range check.
	 */
	public static class ApiCategoryPeriod implements Serializable
	{
		private static final long serialVersionUID = 6896287658710388684L;
		
		public final int length;
		public final RuleTemplate.PeriodTypes type;
		
		public ApiCategoryPeriod(int length, RuleTemplate.PeriodTypes type)
		{
			this.length = length;
			this.type = type;
		}
	}
}
