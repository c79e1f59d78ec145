/*
 * Converts a registration form's per-team special food counts into one individual special food
 * post per person, then looks up and counts those individual posts by meal alternative. The static
 * converter walks each non-removed team post and its non-removed special food rows. It adds the
 * new posts under the team post, then switches the form to individual mode. Instance methods fetch
 * this form's non-removed posts for one meal alternative, and countBookings reduces them to a
 * person total and a distinct-team total.
 */
package modules.regman.impl.forms.team;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.EntityTable;
import modules.common.iface.Setting;
import modules.regman.collection.PostCollection;
import modules.regman.iface.MealAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.MealAlternativeImpl;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.team.IndividualSpecialFoodSubPostWrapper;
import modules.regman.wrap.team.SpecialFoodSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.forms")
public class IndividualSpecialFoodFormImpl extends SubFormImpl<IndividualSpecialFoodSubPostWrapper, TeamSubFormImpl> {

	private static final long serialVersionUID = -6366360284050317952L;

	public static void convertToIndividualSpecialFood(RegClubForm form) {

		// Rows of type other get the edition's standard meal plus the row's free-text description
		// as allergy, instead of a dedicated meal alternative.
		final MealAlternative standard = MealAlternativeImpl.ensureStandardMeal(form.getEdition());

		// The map is shared across all team posts in one call, so each non-other food type gets at
		// most one constructed meal alternative per conversion.
		final Map<SpecialFoodFormImpl.SpecialFoods,MealAlternative> map = new HashMap<>();

		int i = 0;
		for (TeamSubPostWrapper tspw : form.getTeamSubForm().getFormPosts().without("removed")) {

			// Numbering restarts for each team post and runs across all of its food rows. For
			// example, vegetarian for 2 followed by other for 1 yields Person 1 and Person 2 on
			// the vegetarian alternative and Person 3 on the standard meal with the allergy text.
			i = 0;

			for (SpecialFoodSubPostWrapper sfspw : tspw.getSpecialFood().without("removed")) {

				SpecialFoodFormImpl.SpecialFoods foodType = sfspw.getFood();

				if (foodType == SpecialFoodFormImpl.SpecialFoods.other) {

					String allergy = sfspw.getDescription().get();

					// One post is made per counted person, so a persons value of zero or less
					// creates no posts for that row.
					for (int k = 0; k < sfspw.getPersons().getInt(); k++) {

						++i;

						IndividualSpecialFoodSubPostWrapper isfspw = tspw.addIndividualSpecialFood("Person " + i, standard, allergy);
						isfspw.setStatus(Revision.Status.PENDING);

					}

				} else {

					MealAlternative ma = map.get(foodType);

					if (ma == null) {
						ma = MealAlternativeImpl.construct(form.getEdition(), foodType.administrationName(), false);
						map.put(foodType, ma);
					}

					for (int k = 0; k < sfspw.getPersons().getInt(); k++) {

						++i;

						IndividualSpecialFoodSubPostWrapper isfspw = tspw.addIndividualSpecialFood("Person " + i, ma, null);
						isfspw.setStatus(Revision.Status.PENDING);

					}

				}

			}

		}

		// The form is switched to individual special food and approved only after every team's
		// posts have been added, while each new post itself stays PENDING.
		form.useIndividualSpecialFood().set(true);
		form.setStatus(Revision.Status.APPROVED);

	}

	/**
	 * The two %d placeholders take the form and the meal alternative handed to getEntities, and
	 * posts that regman.isPostRemoved reports as removed are dropped in SQL.
	 */
	private static final Query query_getIndividualSpecialFoodPosts = new Query(IndividualSpecialFoodFormImpl.class, 0,
			"SELECT isfposts.* " +
			"	FROM regman.view_individualSpecialFoodPosts AS isfposts " +
			"	WHERE isfposts.formId = %d " +
			"	AND mealAlternativeId = %d" +
			"	AND regman.isPostRemoved(isfposts.id) = 0");

	public IndividualSpecialFoodFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public IndividualSpecialFoodSubPostWrapper wrap(Post post) {
		return new IndividualSpecialFoodSubPostWrapper(post);
	}

	public PostCollection<IndividualSpecialFoodSubPostWrapper> getPostsForMealAlternative(MealAlternative mealAlternative) {

		List<Post> isfspws = new ArrayList<>();

		for (Post post : IndividualSpecialFoodFormImpl.query_getIndividualSpecialFoodPosts.getEntities(Post.class, this, mealAlternative)) {
			isfspws.add(post);
		}

		return new PostCollection<>(isfspws);

	}

	public Setting mayChooseAllergy() {
		return getSetting("mayChooseAllergy");
	}

	/**
	 * persons counts individual posts for one meal alternative, and distinctTeams counts how many
	 * different team posts those persons belong to.
	 */
	public static class MealAlternativeBookings {

		public final int persons;
		public final int distinctTeams;

		public MealAlternativeBookings(int persons, int distinctTeams) {
			this.persons = persons;
			this.distinctTeams = distinctTeams;
		}

	}

	/**
	 * Example: three non-removed posts whose parent team posts are 10, 10 and 12 give persons 3
	 * and distinctTeams 2.
	 */
	public MealAlternativeBookings countBookings(MealAlternative ma) {

		int persons = 0;

		Set<Integer> teams = new HashSet<>();

		for (IndividualSpecialFoodSubPostWrapper pw : getPostsForMealAlternative(ma).without("removed")) {

			// The parent of an individual post is its team post, so the set collapses several
			// persons from one team into one entry.
			int teamPostId = pw.getPost().getParentId();

			teams.add(teamPostId);

			++persons;

		}

		return new MealAlternativeBookings(persons, teams.size());

	}

}
