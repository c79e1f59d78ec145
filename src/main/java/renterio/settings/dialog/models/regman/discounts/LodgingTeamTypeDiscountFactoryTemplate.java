/*
 * Edits a team-type discount on lodging whose stored amount is either a fraction of 1 or less or a
 * larger absolute value. The factory-based constructor loads lodging-alternative and team-type
 * sets from the factory's shared entity ids. For fractional amounts it also turns the amount into
 * a whole percent for display. manifest applies both set diffs and converts a percent back to a
 * fraction before writing it. The percentual flag, fixed at load, links the constructor, manifest
 * and toString, so all three must agree on the scale.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util.ListDiff;

import java.util.HashSet;
import java.util.Set;

import modules.regman.impl.economy.LodgingTeamTypeDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel.LodgingAlternativeTemplate;
import renterio.settings.dialog.models.regman.TeamTypesModel.TeamTypeTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel.DiscountFactoryTemplate;

public class LodgingTeamTypeDiscountFactoryTemplate extends
		DiscountFactoryTemplate<LodgingTeamTypeDiscountFactoryTemplate, LodgingTeamTypeDiscountFactory> {
	public Set<LodgingAlternativeTemplate> lodgingAlternatives;
	/**
	 * Starts empty so a template created without a factory has a usable set; the factory
	 * constructor replaces it.
	 */
	public Set<TeamTypeTemplate> teamTypes = new HashSet<TeamTypeTemplate>();
	/**
	 * Set only in the factory constructor. A template built with no factory keeps false, so its
	 * amount is never divided by 100.
	 */
	public boolean percentual;

	public LodgingTeamTypeDiscountFactoryTemplate(SuperModel supermodel, LodgingTeamTypeDiscountFactory df) {
		super(df);
		lodgingAlternatives = new HashSet<LodgingAlternativeTemplate>(supermodel.lodgingAlternativeModel()
				.getLodgingAlternativeTemplatesByIds(df.getEntityIds()));
		teamTypes = supermodel.teamTypesModel().getTeamTypesByIds(df.getEntityIds());
		// An amount of 1 or less is read as a fraction and shown as a whole percent: 0.25 becomes
		// 25, and exactly 1 becomes 100. The value is rounded to the nearest whole percent, so 0.254 becomes 25.
		percentual = df.amount() <= 1;
		if (percentual)
			amount = (int) Math.round(df.amount() * 100);
	}

	public LodgingTeamTypeDiscountFactoryTemplate() {
		super(LodgingTeamTypeDiscountFactory.class);
	}

	@Override
	public void manifest(DiscountFactoryModel model, LodgingTeamTypeDiscountFactoryTemplate original) {
		ListDiff<LodgingAlternativeTemplate> lodgingTypeDiff = model.listChanged(this, "lodgingAlternatives");
		for (LodgingAlternativeTemplate lat : lodgingTypeDiff.deleted) {
			factory.removeEntityId(lat.lodgingAlternative.getId());
		}
		for (LodgingAlternativeTemplate lat : lodgingTypeDiff.added) {
			factory.addEntityId(lat.lodgingAlternative.getId());
		}
		ListDiff<TeamTypeTemplate> teamTypeDiff = model.listChanged(this, "teamTypes");
		for (TeamTypeTemplate lt : teamTypeDiff.deleted) {
			factory.removeEntityId(lt.teamType.getId());
		}
		for (TeamTypeTemplate lt : teamTypeDiff.added) {
			factory.addEntityId(lt.teamType.getId());
		}

		// Converts the whole percent back to a fraction before handing it to the factory, e.g. 25
		// becomes 0.25. When percentual is false, this method does not write the amount.
		if (percentual)
			factory.setAmount(amount / 100d);
	}

	@Override
	public String toString() {
		// Describes the same value manifest would store: 25 is described as 0.25, while a
		// non-percentual amount such as 150 passes through unchanged.
		return LodgingTeamTypeDiscountFactory.describe(percentual ? amount / 100d : amount);
	}

	@Override
	public boolean addedTeamType(SuperModel supermodel, TeamTypeTemplate template) {
		return addToTemplateCollectionIfAll(teamTypes, template, supermodel.teamTypesModel().getCurrent(true));
	}

	@Override
	public boolean removedTeamType(SuperModel supermodel, TeamTypeTemplate template) {
		return teamTypes.remove(template);
	}

	@Override
	public boolean addedLodgingAlternative(SuperModel supermodel, LodgingAlternativeTemplate template) {
		return addToTemplateCollectionIfAll(lodgingAlternatives, template, supermodel.lodgingAlternativeModel()
				.getCurrent(true));
	}

	@Override
	public boolean removedLodgingAlternative(SuperModel supermodel, LodgingAlternativeTemplate template) {
		return lodgingAlternatives.remove(template);
	}
}
