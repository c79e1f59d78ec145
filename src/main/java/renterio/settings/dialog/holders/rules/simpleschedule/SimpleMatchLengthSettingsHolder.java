/*
 * Edits match length and pause length for each rule template. Match length is stage-specific and
 * is bound to a text field that knows the stages model. The table shows the category short name
 * together with the length and pause. register ties this holder to the stages model, which both
 * the text field and the length column read.
 */
package renterio.settings.dialog.holders.rules.simpleschedule;

import com.google.common.base.Function;

import modules.cup.iface.Cup;
import modules.cup.iface.ruletemplate.StageSpecificValues;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Schema/Matchl\u00e4ngd")
@SettingsTags("L\u00e4ngd")
@SettingsTitle("L\u00e4ngd p\u00e5 matcher")
@SettingsPermission(Cup.Resources.cupAdmin)
public class SimpleMatchLengthSettingsHolder extends ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {
	public SimpleMatchLengthSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.<RuleTemplateModel>model(RuleTemplateModel.class));
	}
	
	/**
	 * Add columns to the table. This method is called to be able to define what columns should be included in the table viewer.
	 * @param t The table column manager.
	 */
	@Override
	public void addColumns(TableColumnManager<RuleTemplateModel.RuleTemplateTemplate> t) {
		t.addColumn(common.T.T("Namn")).label(new Function<RuleTemplateModel.RuleTemplateTemplate,String>() {
			@Override
			public @TableColumnManager.ColumnAsync(defaultValue="") String apply(RuleTemplateModel.RuleTemplateTemplate t) {
				// The row name comes from the parent template's shortName.
				return t.parentTemplate.shortName;
			}
		}).width(100);
		t.addColumn(common.T.T("Game length")).label(new Function<RuleTemplateModel.RuleTemplateTemplate,String>() {
			@Override
			public @TableColumnManager.ColumnAsync(defaultValue="") String apply(RuleTemplateModel.RuleTemplateTemplate t) {
				StageSpecificValues<Integer> lengths=t.matchLength;
				String value=lengths.serialize();
				// When one length holds for every current stage, only the stage-1 value is shown
				// instead of the serialized per-stage form. For example, 20 for all three stages
				// with a pause of 5 shows "20 + 5". Otherwise the serialized value is followed by
				// " + 5".
				if (lengths.sameForAll(supermodel.stagesModel().getCurrent().size())) {
					value=""+lengths.getForStage(1);
				}
				return value+" + "+t.pauseLength;
			}
		});
	}
	
	private Text matchLength;
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		matchLength = inputGrid.createInputControl(common.T.T("Matchl\u00e4ngd:"), Text.class, SWT.BORDER);
		// The text is parsed and shown as stage-specific values using the stages model, then bound
		// to "matchLength".
		register(ControlRegistrationBuilder.stageSpecificText(matchLength, supermodel.stagesModel()).bindTo("matchLength"));
		
		Spinner pauseLength = createInputControl(common.T.T("Paus mellan matcher:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(pauseLength).bindTo("pauseLength"));
	}
	
	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.stagesModel());
	}
}
