/*
 * Shows a table of per-day start-time intervals for schedule rules, backed by
 * TimeScheduleRuleIntervalModel from the SuperModel. addColumns defines a single name column.
 * buildTableHeader lays out the header cells, and buildTemplateRow builds one row of controls per
 * template, binding them to that template's from, to and closed properties. The header and row
 * builders must produce cells in the same order and count: day, from, to and the checkbox.
 */
package renterio.settings.dialog.holders.rules.schedule;

import static common.T.T;
import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.textTime;

import com.google.common.base.Function;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.TableSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.schedule.TimeScheduleRuleIntervalModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.util.GUI;

@SettingsPath("Schema/Automatiskt/Regler")
@SettingsTitle("Tillåtna starttider de olika dagarna")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin })
@RequireTemplateType(TimeScheduleRuleIntervalModel.TimeScheduleRuleIntervalTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp="Hjälp")
@SettingsRequireModule(not=Cup.Modules.simple)
public class TimeRuleIntervalSettingsHolder extends TableSettingsHolder<TimeScheduleRuleIntervalModel.TimeScheduleRuleIntervalTemplate> {
	public TimeRuleIntervalSettingsHolder(SuperModel supermodel) {
		super(supermodel,supermodel.model(TimeScheduleRuleIntervalModel.class));
	}

	@Override
	public void addColumns(TableColumnManager<TimeScheduleRuleIntervalModel.TimeScheduleRuleIntervalTemplate> t) {
		t.addColumn(T("Namn")).label(new Function<TimeScheduleRuleIntervalModel.TimeScheduleRuleIntervalTemplate, String>() {
			@Override
			public String apply(TimeScheduleRuleIntervalModel.TimeScheduleRuleIntervalTemplate template) {
				// The column text is the template's toString, so the name shown depends entirely
				// on that model class.
				return template.toString();
			}
		}).width(200);
	}

	@Override
	protected void buildTableHeader(Composite parent) {
		GridData data = new GridData();
		data.widthHint = 50;

		CLabel typeLabel = new CLabel(parent,0);
		GUI.setGray(typeLabel,true);
		GUI.setSmall(typeLabel);

		typeLabel.setText("Dag:"); //$NON-NLS-1$
		typeLabel.setLayoutData(data);

		CLabel sizeLabel = new CLabel(parent,0);
		GUI.setGray(sizeLabel,true);
		GUI.setSmall(sizeLabel);
		
		data = new GridData();
		data.widthHint = 90;

		sizeLabel.setText("Från och med:"); //$NON-NLS-1$
		sizeLabel.setLayoutData(data);

		CLabel availiableLabel = new CLabel(parent,0);
		GUI.setGray(availiableLabel,true);
		GUI.setSmall(availiableLabel);
		availiableLabel.setText("Till och med:"); //$NON-NLS-1$
		// Reuses the 90-pixel GridData of the "from" header, so both time headers match the
		// 90-pixel fields in each row.
		availiableLabel.setLayoutData(data);

		// This empty label fills the fourth header cell above the row checkbox, which keeps the
		// header cell count equal to the row's.
		new CLabel(parent,0);
	}

	@Override
	protected void buildTemplateRow(Composite parent, TimeScheduleRuleIntervalModel.TimeScheduleRuleIntervalTemplate template) {
		GridData data = new GridData();
		data.widthHint = 50;

		CLabel typeLabel = new CLabel(parent,0);
		GUI.setSmall(typeLabel);

		// Shows the day and the month of the template's day, joined by a slash with the day first.
		typeLabel.setText(template.day.day+"/"+template.day.month); //$NON-NLS-1$
		typeLabel.setLayoutData(data);

		Text from = new Text(parent,SWT.BORDER);
		GUI.setSmall(from);
		data = new GridData();
		data.widthHint = 90;
		from.setLayoutData(data);

		// Tied to "from" and applies only while "closed" is false, so the checkbox at the end of
		// the row governs both time fields.
		register(textTime(from,true).bindTo("from").requireThat("closed", false));
		
		Text to = new Text(parent,SWT.BORDER);
		GUI.setSmall(to);
		
		register(textTime(to,true).bindTo("to").requireThat("closed", false));
		data = new GridData();
		data.widthHint = 90;
		to.setLayoutData(data);

		Button doNotPlay = new Button(parent,SWT.CHECK);		
		
		doNotPlay.setText(T("Tillåt inte spel denna dag"));
		// Bound to "closed" with no condition of its own; this is the value that the from and to
		// fields require to be false.
		register(button(doNotPlay).bindTo("closed"));
	}
}
