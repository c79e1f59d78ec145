/*
 * Builds a settings table in which each category row shows its name, its registered team count, an
 * editable team limit and a close-registration checkbox. The two limit controls are bound to
 * properties of CategoriesModel. buildTableHeader lays out the four column headings, and
 * buildTemplateRow receives one template and adds the four matching cells. In each row, the team
 * count is read once from the registration form and kept by a state listener. The listener
 * restyles the count as red, bold and "Full!" whenever the edited limit reaches that count.
 * register(SuperModel) attaches the holder to the same CategoriesModel that the constructor passes
 * to the superclass.
 */
package renterio.settings.dialog.holders.regman;

import java.util.Collection;
import java.util.Map;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.TableSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;
import renterio.util.GUI;

@SettingsPath("")
@SettingsTitle("Select categories that should be open for registration")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
public class CategoryRegistrationOpenSettingsHolder extends TableSettingsHolder<CategoriesModel.CategoryModelTemplate> {
    
    // Taken from the supermodel in the constructor and passed to getRegisteredTeamCount, so each
    // row's count reflects this form.
    private RegClubForm<?> form;

    public CategoryRegistrationOpenSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(CategoriesModel.class));
        this.form = supermodel.getForm();
    }

    @Override
    protected void buildTableHeader(Composite body) {
        // This GridData with width 110 is used for both the name heading and the team limit
        // heading.
        GridData gd = new GridData();
        {
            gd.widthHint = 110;
            
            CLabel nameLabel = new CLabel(body, SWT.NONE);
            GUI.setGray(nameLabel, true);
            GUI.setSmall(nameLabel);
            nameLabel.setText(T.T("Name:"));
            nameLabel.setLayoutData(gd);
            
            CLabel sizeLabel = new CLabel(body, SWT.NONE);
            GUI.setGray(sizeLabel, true);
            GUI.setSmall(sizeLabel);
            // The count column gets its own layout data: 100 wide here in the header, and 70 in
            // each row.
            GridData gd_sizeLabel = new GridData();
            gd_sizeLabel.widthHint = 100;
            sizeLabel.setText(T.T("# registered teams:"));
            sizeLabel.setLayoutData(gd_sizeLabel);
            
            CLabel availiableLabel = new CLabel(body, SWT.NONE);
            GUI.setGray(availiableLabel, true);
            GUI.setSmall(availiableLabel);
            // A limit of 0 means no cap, which matches the row checks: those only treat teamLimit
            // > 0 as a limit.
            availiableLabel.setText("Team limit (0 = \u221e):");
            availiableLabel.setLayoutData(gd);
            
            CLabel closeLabel = new CLabel(body, SWT.NONE);
            GUI.setGray(closeLabel, true);
            GUI.setSmall(closeLabel);
            closeLabel.setText("Close registration:");
            // A fresh GridData is needed so that the close column does not pick up the 110 width
            // hint still set on gd.
            gd = new GridData();
            gd.horizontalSpan = 1;
            closeLabel.setLayoutData(gd);
        }
    }

    @Override
    protected void buildTemplateRow(final Composite body, final CategoriesModel.CategoryModelTemplate template) {
        GridData gd = new GridData();
        {
            gd.widthHint = 110;
            
            CLabel nameLabel = new CLabel(body, SWT.NONE);
            nameLabel.setText(template.name);
            nameLabel.setLayoutData(gd);
            
            final CLabel sizeLabel = new CLabel(body, SWT.NONE);
            GridData gd_sizeLabel = new GridData();
            gd_sizeLabel.widthHint = 70;
            // The count is read only once, when the row is built. The listener below captures this
            // value, so later limit edits are compared against this snapshot rather than a
            // recount.
            final int teamCount = template.category.getRegisteredTeamCount(form, false);
            sizeLabel.setText("" + teamCount);
            sizeLabel.setLayoutData(gd_sizeLabel);
            
            // Example: with a limit of 8 and 8 registered teams, the label reads "8 Full!" in red.
            // With a limit of 0 or 10, the label shows the plain count.
            if (template.teamLimit > 0 && template.teamLimit <= teamCount) {
                // Already full
                sizeLabel.setForeground(GUI.SWTColor(SWT.COLOR_RED));
                GUI.setBold(sizeLabel);
                sizeLabel.setText("" + teamCount + " " + T.T("Full!"));
            } else {
                // Passing null for the colour and the font restores the label's default
                // appearance.
                sizeLabel.setForeground(null);
                sizeLabel.setFont(null);
                sizeLabel.setText("" + teamCount);
            }
            
            Spinner team_limit = new Spinner(body, SWT.BORDER);
            // The spinner reuses gd, so it gets the same 110 width as the name label.
            team_limit.setLayoutData(gd);
            // Spinner edits are written to the teamLimit property, which is the key the state
            // listener below reacts to.
            register(ControlRegistrationBuilder.spinner(team_limit).bindTo("teamLimit"));
            
            Button invitational = new Button(body, SWT.CHECK);
            invitational.setText(T.T("Close registration"));
            register(ControlRegistrationBuilder.button(invitational).bindTo("full"));

            // The listener receives changes for every template. It acts only on teamLimit changes
            // that include this row's template, and repeats the full check with the new value.
            // Example: the limit changes to 5 while 6 teams are registered, so the label becomes
            // "6 Full!".
            registerStateListener(new IObjectStateListener<CategoriesModel.CategoryModelTemplate>() {
                @Override
                public void stateChanged(String key, Map<? extends CategoriesModel.CategoryModelTemplate, ? extends Object> values) {
                    if (key.equals("teamLimit") && values.containsKey(template)) {
                        // The cast expects an Integer for teamLimit. A null value would throw a
                        // NullPointerException at intValue().
                        Integer newValue = (Integer) values.get(template);
                        if (newValue.intValue() > 0 && newValue.intValue() <= teamCount) {
                            // Already full
                            sizeLabel.setForeground(GUI.SWTColor(SWT.COLOR_RED));
                            GUI.setBold(sizeLabel);
                            sizeLabel.setText("" + teamCount + " " + T.T("Full!"));
                        } else {
                            sizeLabel.setForeground(null);
                            sizeLabel.setFont(null);
                            sizeLabel.setText("" + teamCount);
                        }
                    }
                }

                @Override
                public void selectionChanged(Collection<? extends CategoriesModel.CategoryModelTemplate> objects) {}
            });
        }
    }

    // Registers this holder with the supermodel against the same CategoriesModel instance used in
    // the constructor.
    @Override
    public void register(SuperModel supermodel) {
        supermodel.register(this, supermodel.model(CategoriesModel.class));
    }

}
