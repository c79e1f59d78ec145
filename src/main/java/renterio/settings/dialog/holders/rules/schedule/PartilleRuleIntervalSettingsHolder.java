/*
 * Edits a table of interval rows from PartilleScheduleRuleIntervalModel, each row pairing a match
 * count with interval text. buildTableHeader lays out header labels with width hints of 80 and
 * 180, matching the spinner and text field that buildTemplateRow creates for each template. A
 * third, empty header label sits over each row's remove link. addColumns adds one name column
 * taken from each template's toString.
 */
package renterio.settings.dialog.holders.rules.schedule;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.TableSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.schedule.PartilleScheduleRuleIntervalModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath(value = "Schema/Automatiskt/Regler")
@SettingsTitle(value = "Tidsregler f\u00f6r lag")
@AddRemove(value = { "L\u00e4gg till en ny rad", "Ta bort rad" })
@SettingsPermission(value = { Cup.Resources.planning, Cup.Resources.cupAdmin })
@RequireTemplateType(value = PartilleScheduleRuleIntervalModel.PartilleScheduleRuleIntervalTemplate.class)
@EmptySelectionStrategy(value = EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Hj\u00e4lp")
@SettingsRequireModule(not = Cup.Modules.simple)
public class PartilleRuleIntervalSettingsHolder extends
        TableSettingsHolder<PartilleScheduleRuleIntervalModel.PartilleScheduleRuleIntervalTemplate> {
    // Binds the holder to the PartilleScheduleRuleIntervalModel of the shared super model; the
    // remove links reach the same model through getModel.
    public PartilleRuleIntervalSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(PartilleScheduleRuleIntervalModel.class));
    }

    @Override
    public void addColumns(TableColumnManager<PartilleScheduleRuleIntervalModel.PartilleScheduleRuleIntervalTemplate> t) {
        // Column width is fixed at 200, and the cell text is whatever the template's toString
        // returns.
        t.addColumn(T.T("Namn")).label(
                new Function<PartilleScheduleRuleIntervalModel.PartilleScheduleRuleIntervalTemplate, String>() {
                    @Override
                    public String apply(PartilleScheduleRuleIntervalModel.PartilleScheduleRuleIntervalTemplate template) {
                        return template.toString();
                    }
                }).width(200);
    }

    @Override
    protected void buildTableHeader(Composite parent) {
        GridData data = new GridData();
        data.widthHint = 80;
        CLabel typeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(typeLabel, true);
        GUI.setSmall(typeLabel);
        typeLabel.setText("Antal matcher:");
        typeLabel.setLayoutData(data);

        CLabel sizeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(sizeLabel, true);
        GUI.setSmall(sizeLabel);
        // SWT layout data objects should not be shared between controls, so a fresh GridData is
        // made for this label instead of reusing the first one.
        data = new GridData();
        data.widthHint = 180;
        sizeLabel.setText("Tidsintervall");
        sizeLabel.setLayoutData(data);

        // A placeholder with no text keeps the header at three cells, matching the three controls
        // built per row.
        new CLabel(parent, SWT.NONE);
    }

    @Override
    protected void buildTemplateRow(
            Composite parent,
            final PartilleScheduleRuleIntervalModel.PartilleScheduleRuleIntervalTemplate template) {
        GridData data = new GridData();
        data.widthHint = 80;
        // The width of 80 matches the "Antal matcher:" header label, so the spinners line up under
        // it.
        Spinner count = new Spinner(parent, SWT.BORDER);
        GUI.setSmall(count);
        count.setLayoutData(data);
        // Bound to "matchCount"; the text field below binds "interval", so each row edits two
        // properties of its template.
        register(ControlRegistrationBuilder.spinner(count).bindTo("matchCount"));

        Text from = new Text(parent, SWT.BORDER);
        GUI.setSmall(from);
        data = new GridData();
        data.widthHint = 180;
        from.setLayoutData(data);
        register(ControlRegistrationBuilder.text(from).bindTo("interval"));

        Hyperlink remove = new Hyperlink(parent, SWT.NONE);
        GUI.makeLinky(remove);
        GUI.setSmall(remove);
        remove.setText(T.T("Ta bort"));
        // The listener holds the final template parameter, so each row's link removes its own
        // template from the model.
        remove.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                getModel().removeObject(template);
            }
        });
    }
}
