/*
 * Builds the settings page that sets how results are ranked for rule templates. An ordered
 * multi-selector lists every ResultOrders value and binds the chosen sequence to resultOrder. A
 * read-only combo picks the strategy for computing the best stage teams, defaulting to
 * scorePerMatch. Both controls label enum values through their description text.
 */
package renterio.settings.dialog.holders.rules;

import static renterio.settings.object.ControlRegistrationBuilder.combo;
import static renterio.settings.object.ControlRegistrationBuilder.multi;

import common.T;

import modules.cup.iface.Cup;
import modules.cup.iface.RuleTemplate.ResultOrders;
import modules.cup.iface.RuleTemplate.StageTeamStrategies;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.MultiSelector;
import renterio.providers.content.ArrayContentProvider;
import renterio.settings.dialog.SettingsHolder.Multi;
import renterio.settings.dialog.SettingsHolder.SelectAll;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;

@Multi
@SelectAll
@SettingsTitle("Resultatsortering")
@SettingsPath("Resultat/Resultatsortering")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin, Cup.Resources.results })
@SettingsHelp(title = "Resultatsortering", shortHelp = "")
public class ResultOrderSettingsHolder extends ViewerSettingsHolder<RuleTemplateTemplate> {
	public ResultOrderSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.ruleTemplateModel());
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
	    // SWT.UP and SWT.DOWN ask the selector for move-up and move-down controls, because the
	    // order of the selected criteria is the sort order.
	    MultiSelector sortOrder = inputGrid.createInputControl("", MultiSelector.class, SWT.UP | SWT.DOWN);
	    sortOrder.setContent(ResultOrders.values());
	    sortOrder.setLabelProvider(new LabelProvider() {
	    	@Override
	    	public String getText(final Object element) {
	    		// The element is cast to ResultOrders, since the selector's content is set to
	    		// exactly those values.
	    		return translate((ResultOrders) element);
	    	}
	    });
	    register(multi(sortOrder).bindTo("resultOrder"));

		ComboViewer stageTeamStrategy = inputGrid.createInputViewer(T.T("Hur ska bästa stadielagen beräknas?:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		stageTeamStrategy.setContentProvider(new ArrayContentProvider());
		stageTeamStrategy.setLabelProvider(new LabelProvider(){
			@Override
			public String getText(final Object element) {
				return ((StageTeamStrategies) element).description();
			}
		});
		stageTeamStrategy.setInput(StageTeamStrategies.values());
		// When a template carries no strategy, the combo falls back to scorePerMatch.
		register(combo(stageTeamStrategy).bindTo("stageTeamStrategy").defaultValue(StageTeamStrategies.scorePerMatch));
	}

	// Returns the enum's own description unchanged.
	private String translate(final ResultOrders value) {
	    return value.description();
    }
}
