/*
 * Edits lodging rooms as a table. Each template row has a room-type combo, a persons spinner, a
 * day selector and a room-label control, and a header row labels these four columns. The combo
 * offers only the types that fit the lodging's kind. The spinner can be edited only when the
 * chosen type has no fixed size. The holder registers with the supermodel's lodging-alternative
 * model.
 */
package renterio.settings.dialog.holders.locations;

import com.google.common.base.Function;

import common.T;
import common.Util;

import modules.lodging.iface.LodgingType;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.providers.content.ArrayContentProvider;
import renterio.settings.ITemplate;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.TableSettingsHolder;
import renterio.settings.dialog.holders.locations.controls.DormLabelControl;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.locations.DormsModel;
import renterio.settings.dialog.models.locations.DormsModel.DormsModelTemplate;
import renterio.settings.dialog.models.regman.StaysModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.RequireControllerWrapper;
import renterio.util.GUI;

@SettingsPath("Platser/Boenden")
@SettingsTitle("Salar & Rum")
@AddRemove("Lägg till en ny typ av lokal")
public class DormsSettingsHolder extends TableSettingsHolder<DormsModelTemplate>
{
    public DormsSettingsHolder(SuperModel supermodel)
    {
        super(supermodel, supermodel.model(DormsModel.class));
    }

    @Override
    public void addColumns(TableColumnManager<DormsModelTemplate> t)
    {
        t.addColumn("Namn").label(new Function<DormsModelTemplate, String>(){
            @Override
            public String apply(DormsModelTemplate input)
            {
                // A template with a count of zero shows "(Inga rum)"; otherwise its room labels
                // are joined into one readable list.
                if (input.count == 0)
                    return T.T("(Inga rum)");
                return T.and(input.labels);
            }
        });
        t.addColumn("Typ").reflection("type");
        t.addColumn(T.T("Antal lokaler")).label(new Function<DormsModelTemplate, String>(){
            @Override
            public String apply(DormsModelTemplate input)
            {
                // This column shows how many rooms the template stands for.
                return input.count + "";
            }
        });
        t.addColumn(T.T("Antal personer")).label(new Function<DormsModelTemplate, String>(){
            @Override
            public String apply(DormsModelTemplate input)
            {
                // Total capacity is persons per room times rooms; for example, size 4 and count 3
                // show "12".
                return input.size * input.count + "";
            }
        });
    }
    
    /**
     * The four header labels are created in the same order as the controls in buildTemplateRow:
     * type, size, days and labels. Each header therefore sits above its column.
     */
    @Override
    protected void buildTableHeader(Composite parent)
    {
        GridData data = new GridData();
        // The type label and the availability label share this one GridData object, so both are
        // 110 pixels wide.
        data.widthHint = 110;

        CLabel typeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(typeLabel, true);
        GUI.setSmall(typeLabel);
        typeLabel.setText("Typ av lokal:");
        typeLabel.setLayoutData(data);
        
        CLabel sizeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(sizeLabel, true);
        GUI.setSmall(sizeLabel);
        GridData data2 = new GridData();
        data2.widthHint = 70;
        sizeLabel.setText("# personer:");
        sizeLabel.setLayoutData(data2);
        
        CLabel availiableLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(availiableLabel, true);
        GUI.setSmall(availiableLabel);
        availiableLabel.setText("Tillgängliga:");
        availiableLabel.setLayoutData(data);

        CLabel nameLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(nameLabel, true);
        GUI.setSmall(nameLabel);
        nameLabel.setText("Salsnamn:");
        
        // The name label gets a new GridData so that the object shared by the earlier labels is
        // left unchanged.
        data = new GridData();
        data.horizontalSpan = 1;
        nameLabel.setLayoutData(data);
    }
    
    @Override
    protected void buildTemplateRow(Composite parent, final DormsModelTemplate template)
    {
        ComboViewer combo = new ComboViewer(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setContentProvider(new ArrayContentProvider());
        // The full list of room types, translated. The filter below hides the types that do not
        // fit the lodging.
        combo.setInput(new Object[]{T.T("Sal"), T.T("Idrottshall"), T.T("Matsal"), T.T("Enkelrum"), T.T("Dubbelrum"), T.T("3-bäddsrum"), T.T("4-bäddsrum"), T.T("Flerbäddsrum")});
        combo.addFilter(new ViewerFilter(){
            @Override
            public boolean select(Viewer viewer, Object parent, Object element)
            {
                String name = (String) element;
                LodgingType lt = template.lodging.lodgingType;
                // Hotels offer only room types. Hostels and cabins also offer "Sal". Every other
                // lodging kind offers only "Sal", "Idrottshall" and "Matsal".
                if (lt.isHotel())
                    return name.equals(T.T("Enkelrum")) || name.equals(T.T("Dubbelrum")) || name.equals(T.T("3-bäddsrum")) || name.equals(T.T("4-bäddsrum")) || name.equals(T.T("Flerbäddsrum"));
                else if (lt.isHostel() || lt.isCabins())
                    return name.equals(T.T("Sal")) || name.equals(T.T("Enkelrum")) || name.equals(T.T("Dubbelrum")) || name.equals(T.T("3-bäddsrum")) || name.equals(T.T("4-bäddsrum")) || name.equals(T.T("Flerbäddsrum"));
                else
                    return name.equals(T.T("Sal")) || name.equals(T.T("Idrottshall")) || name.equals(T.T("Matsal"));
            }});
        register(ControlRegistrationBuilder.combo(combo).bindTo("type"));
        GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
        combo.getCombo().setLayoutData(data);
        
        Spinner s = new Spinner(parent, SWT.BORDER);
        data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        s.setLayoutData(data);
        // The size spinner can be edited only when the type is not one of the four fixed-size room
        // types. Types such as "Sal" or "Flerbäddsrum" leave the persons count open.
        register(ControlRegistrationBuilder.spinner(s).bindTo("size").require(new RequireControllerWrapper.Require<ITemplate>(){
            @Override
            public boolean allow(ITemplate template)
            {
                return !Util.equalsAny(((DormsModelTemplate)template).type, new String[]{T.T("Enkelrum"), T.T("Dubbelrum"), T.T("3-bäddsrum"), T.T("4-bäddsrum")});
            }}));
        
        // The day selector lists the stays from StaysModel. It shows "Alla dagar" or "Inga dagar"
        // when every stay or no stay is checked.
        CheckboxCombo days = new CheckboxCombo(parent, SWT.NONE);
        days.setContentProvider(new TemplateContentProvider());
        days.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.model(StaysModel.class), days, T.T("Alla dagar"), T.T("Inga dagar")));
        days.setInput(supermodel.model(StaysModel.class));
        data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        days.getControl().setLayoutData(data);
        // New rows get their stays value from StaysModel through defaultSupplier.
        register(ControlRegistrationBuilder.checkboxCombo(days).bindTo("stays").defaultSupplier(supermodel.model(StaysModel.class)));
        
        DormLabelControl dlc = new DormLabelControl(parent, SWT.NONE);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        dlc.setLayoutData(data);
        // The label control needs this holder's primary model and the holder itself to work on the
        // row's room labels.
        dlc.setModel(primaryModel);
        dlc.setSettingsHolder(this);
        // The labels binding is updated on SWT.Modify events, through the control's own listener
        // and controller classes.
        register(ControlRegistrationBuilder.control(dlc).bindTo("labels").listenTo(SWT.Modify)
                .listener(new DormLabelControl.ObjectSettingListener())
                .controller(new DormLabelControl.ObjectController()));
    }

    @Override
    public void register(SuperModel supermodel)
    {
        // Registers the holder with the supermodel's lodging-alternative model.
        supermodel.register(this, supermodel.lodgingAlternativeModel());
    }
}
