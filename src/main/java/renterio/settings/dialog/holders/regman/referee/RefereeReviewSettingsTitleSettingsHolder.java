/*
 * Provides the settings page for the extra questions on referee reviews, shown as an orderable
 * table in which each row is one question template. A header row labels the order and question
 * columns above the template rows. Each row shows a read-only rank, the order buttons, an editable
 * title field and a remove link. When nothing is selected, the page is hidden.
 */
package renterio.settings.dialog.holders.regman.referee;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.TableSettingsHolder;
import renterio.settings.dialog.models.RefereeReviewSettingsTitleModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsHolder.Orderable
@SettingsPath("Domare/Domarutvärderingar")
@SettingsTitle("Extra frågor")
@AddRemove({"Lägg till en ny fråga","Ta bort fråga"})
@SettingsPermission({Cup.Resources.referee,Cup.Resources.cupAdmin})
@RequireTemplateType(RefereeReviewSettingsTitleModel.RefereeReviewSettingsTitleTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Hjälp")
@SettingsRequireModule(Cup.Modules.refereeReviews)
public class RefereeReviewSettingsTitleSettingsHolder extends TableSettingsHolder<RefereeReviewSettingsTitleModel.RefereeReviewSettingsTitleTemplate>{
	
    // Hands the title model, fetched by class from the supermodel, to the table holder that builds
    // one row per template.
    public RefereeReviewSettingsTitleSettingsHolder(final SuperModel supermodel) {
	    super(supermodel,supermodel.<RefereeReviewSettingsTitleModel>model(RefereeReviewSettingsTitleModel.class));
	}

	@Override
	protected void buildTableHeader(Composite parent) {
		// The "Nr:" header spans two grid columns, covering the rank field and the order buttons
		// that each row adds after it.
		GridData data = new GridData();
		data.horizontalSpan = 2;
		CLabel orderLabel = new CLabel(parent,SWT.NONE);
		GUI.setGray(orderLabel, true);
		GUI.setSmall(orderLabel);
		orderLabel.setText("Nr:");		
		orderLabel.setLayoutData(data);
		
		// Fixed 200-pixel width hint for the question header cell.
		data = new GridData();
		data.widthHint = 200;		
    	CLabel typeLabel = new CLabel(parent,SWT.NONE);
		GUI.setGray(typeLabel, true);
		GUI.setSmall(typeLabel);
		typeLabel.setText("Fråga:");
		typeLabel.setLayoutData(data);
		
		// Empty label taking the last header cell, the one above the remove link added at the end
		// of each row.
		@SuppressWarnings("unused")
		CLabel spacer = new CLabel(parent,SWT.NONE);
	}

	@Override
	protected void buildTemplateRow(Composite parent, RefereeReviewSettingsTitleModel.RefereeReviewSettingsTitleTemplate template) {
		// Read-only rank field 15 pixels wide, bound as an integer to "rank". The number is shown
		// but cannot be typed.
		Text order = new Text(parent,SWT.READ_ONLY);
		GUI.setSmall(order);
		GridData data = new GridData();
		data.widthHint = 15;
		order.setLayoutData(data);
		register(ControlRegistrationBuilder.intText(order).bindTo("rank"));
		addOrderButtons(parent,template);
    	
    	// Title field that grabs the remaining horizontal space and is bound to "title".
    	Text from = new Text(parent,SWT.BORDER);
		GUI.setSmall(from);
    	data = new GridData();
    	data.horizontalAlignment = SWT.FILL;
    	data.grabExcessHorizontalSpace = true;
    	from.setLayoutData(data);
    	register(ControlRegistrationBuilder.text(from).bindTo("title"));	
		
		// The remove link is added last, completing the row to match the header's spacer cell.
		addRemoveLink(parent,template);
	}
}
