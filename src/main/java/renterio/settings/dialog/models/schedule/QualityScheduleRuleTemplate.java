/*
 * Edits a quality schedule rule, which requires either that all matches be played on fields of one
 * quality level or that a minimum and/or maximum number of matches be. A limit of -1 means unset.
 * It maps to the useMin and useMax flags on load and back to -1 in manifest, which writes only the
 * fields the model reports as changed.
 */
package renterio.settings.dialog.models.schedule;

import common.T;

import modules.schedule.impl.QualityScheduleRule;

import renterio.settings.dialog.models.SuperModel;

public class QualityScheduleRuleTemplate
		extends
		ScheduleRuleModel.ScheduleRuleTemplate<QualityScheduleRuleTemplate, QualityScheduleRule> {
	private boolean useMin;
	private int min;
	private boolean useMax;
	private int max;
	private int quality;

	public boolean all;

	public QualityScheduleRuleTemplate(SuperModel supermodel,
			QualityScheduleRule rule) {
		super(rule, supermodel);

		QualityScheduleRule.QualityData data = rule.getData(QualityScheduleRule.QualityData.class);
		quality = data.quality;
		// A limit above -1 counts as set; -1 clears the flag.
		useMin = data.min > -1;
		useMax = data.max > -1;
		min = data.min;
		max = data.max;
		all = data.all;
	}

	public QualityScheduleRuleTemplate() {
		super(QualityScheduleRule.class);
		// New templates default to the "all matches" form.
		all = true;
	}

	@Override
	public void manifest(ScheduleRuleModel model,
			QualityScheduleRuleTemplate template) {
		// The cleared values are set before the isChanged checks, so a switched-off limit is
		// stored as -1.
		if (!useMin)
			min = -1;
		if (!useMax)
			max = -1;
		if (model.isChanged(this, "all"))
			rule.setAll(all);
		if (model.isChanged(this, "min"))
			rule.setMin(min);
		if (model.isChanged(this, "max"))
			rule.setMax(max);
		if (model.isChanged(this, "quality"))
			rule.setQuality(quality);
	}

	/**
	 * Maps quality -2 to 2 onto symbols, for example 1 gives "+" and -2 gives "--". Any other
	 * value throws, so toString fails for an out-of-range quality.
	 */
	private static String getQualityString(int quality) {
		if (quality == -2)
			return "--";
		if (quality == -1)
			return "-";
		if (quality == 0)
			return "0";
		if (quality == 1)
			return "+";
		if (quality == 2)
			return "++";

		throw new RuntimeException("Quality " + quality + " not valid quality!");
	}

	@Override
	public String toString() {
		// The all form takes priority over the min and max values in the label.
		if (all)
			return T.T("Alla matcher ska spelas på planer med kvalitet X",
					getQualityString(quality));

		if (useMax && useMin)
			return T
					.T("Minst X och som mest Y match(er):X på planer med kvalitet Z",
							min, max, getQualityString(quality));

		if (useMax)
			return T.T("Som mest X match(er):X på planer med kvalitet Y", max,
					getQualityString(quality));
		if (useMin)
			return T.T("Minst X match(er):X på planer med kvalitet Y", min,
					getQualityString(quality));

		return T
				.T("Minst ? och som mest ? matcher på planer med kvalitet (--/-/0/+/++)",
						getQualityString(quality));
	}
}
