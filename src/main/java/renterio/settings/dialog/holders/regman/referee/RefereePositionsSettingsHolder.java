/*
 * Shows and edits the referee positions required by each rule template of RuleTemplateModel.
 * addColumns defines a table with two columns: the parent category's name, and that template's
 * positions joined as text. doBuildUI provides one MultiSelector, bound to refereePositions, for
 * choosing positions from every value of Referee.RefereePositions.
 */
package renterio.settings.dialog.holders.regman.referee;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import common.T;
import common.Util;

import modules.cup.iface.Cup;
import modules.referee.iface.Referee;

import org.eclipse.jface.viewers.LabelProvider;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.MultiSelector;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Domare/Domarpositioner")
@SettingsTitle("Domarpositioner")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.referee })
@SettingsRequireModule(Cup.Modules.referee)
public class RefereePositionsSettingsHolder extends
		ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {

	public RefereePositionsSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(RuleTemplateModel.class));
	}

	@Override
	public void addColumns(final TableColumnManager<RuleTemplateModel.RuleTemplateTemplate> t) {
		t.addColumn(T.T("Klass")).label(
				new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
					@Override
					public String apply(final RuleTemplateModel.RuleTemplateTemplate template) {
						// Reads the name of the template's parentTemplate, which the column
						// heading names as the category; this assumes parentTemplate is set for
						// every row.
						return template.parentTemplate.name;
					}
				});
		t.addColumn(T.T("Domarpositioner"))
				.label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
					@Override
					public String apply(final RuleTemplateModel.RuleTemplateTemplate template) {
						// Maps each position to its description() and joins the results with ", ";
						// for example, two positions with descriptions A and B give "A, B", and an
						// empty set gives an empty cell if Util.join returns an empty string for
						// no elements.
						return Util.join(Iterables.transform(
								template.refereePositions,
								new Function<Referee.RefereePositions, String>() {
									@Override
									public String apply(
											final Referee.RefereePositions position) {
										return position.description();
									}
								}), ", ");
					}
				}).width(250);
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		{
			// The SWT.UP | SWT.DOWN style is passed to the MultiSelector alongside its content,
			// which is all the position constants.
			final MultiSelector refereePositions = inputGrid.createInputControl("", MultiSelector.class, SWT.UP | SWT.DOWN);
			refereePositions.setContent(Referee.RefereePositions.values());
			refereePositions.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(final Object element) {
					// Casts without a check, so the content must contain only RefereePositions
					// values, as set just above.
					return ((Referee.RefereePositions) element).description();
				}
			});
			// Binds the selection to the template's refereePositions, the same collection the
			// second table column displays.
			register(ControlRegistrationBuilder //
					.multi(refereePositions).bindTo("refereePositions"));
		}
	}
}
