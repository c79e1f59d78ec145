/*
 * Manages access codes for the admin app, one template per code, with add and remove actions and a
 * single selected code at a time. Each code has a name, a set of admin rights, the arenas it
 * covers, and a read-only code with a QR image. The rights offered depend on which modules the cup
 * uses. The arenas control is allowed only when the Results or Speaker right is chosen. A state
 * listener enables Save for unsaved codes and Copy for saved ones, and it loads the QR image that
 * the Copy button also fetches.
 */
package renterio.settings.dialog.holders.app;

import com.google.common.base.Supplier;

import common.T;
import common.context.Context;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import modules.common.iface.QrCode;
import modules.common.iface.QrCode.AppAdminRight;
import modules.cup.iface.Cup;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.Icon;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.async.AsyncSorter;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.QRCodeModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;
import renterio.settings.object.RequireControllerWrapper;
import renterio.util.GUI;

@SettingsTitle("Inställningar")
@SettingsPermission(Cup.Resources.cupAdmin)
@SettingsPath("Cup/Accesskoder för Adminapp")
@AddRemove
@SettingsHolder.Multi(onlySelectSingle = true)
public class QRCodeSettingsHolder extends ViewerSettingsHolder<QRCodeModel.QRCodeModelTemplate> {

    /**
     * Kept as a field because the save listener uses it, and that listener is created before the
     * field is assigned further down; it only runs on click, after doBuildUI has set the field.
     */
    private Text code;

    public QRCodeSettingsHolder(SuperModel supermodel) {
        // Unlike the app holders, this page takes its templates from the model registered under
        // QRCodeModel.class.
        super(supermodel, supermodel.model(QRCodeModel.class));
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

        Text name = inputGrid.createInputControl(T.T("Benämning på kod:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(name).bindTo("name"));

        CheckboxCombo rights = inputGrid.createInputViewer(T.T("Rättigheter:"), CheckboxCombo.class, SWT.NONE);
        // Wrapped in a checkbox label provider, each right is shown by its description rather than
        // its enum name.
        rights.setLabelProvider(new CheckboxComboLabelProvider(new LabelProvider() {
            @Override
            public String getText(final Object element) {
                return ((AppAdminRight) element).description();
            }
        }));
        rights.setContentProvider(new ListContentProvider());

        // This list is both the combo's input and the source of the default rights, so the module
        // checks below narrow both.
        final ArrayList<AppAdminRight> availableRights = new ArrayList<QrCode.AppAdminRight>();
        availableRights.addAll(Arrays.asList(AppAdminRight.AgeCheck, AppAdminRight.CheckIn, AppAdminRight.RefereeCheckin, AppAdminRight.Results, AppAdminRight.Speaker, AppAdminRight.RefereeChange, AppAdminRight.InfoDeskReadOnly,
                AppAdminRight.InfoDeskFullAccess, AppAdminRight.SkillsArena));

        // Each module the cup lacks removes its matching right; for example, a cup without the
        // agecheck module never sees AgeCheck.
        if (!supermodel.getEdition().getCup().uses(Cup.Modules.agecheck))
            availableRights.remove(AppAdminRight.AgeCheck);
        if (!supermodel.getEdition().getCup().uses(Cup.Modules.refereeChanges))
            availableRights.remove(AppAdminRight.RefereeChange);
        if (!supermodel.getEdition().getCup().uses(Cup.Modules.refereeCheckin))
            availableRights.remove(AppAdminRight.RefereeCheckin);

        //Skills arena rights are only offered to certain cups
        if (!supermodel.getCup().getAlphaName().equals("gothia") && !supermodel.getCup().getAlphaName().equals("partille") && !supermodel.getCup().getAlphaName().equals("provapaturneringen"))
            availableRights.remove(AppAdminRight.SkillsArena);

        rights.setInput(availableRights);
        // The supplier returns a fresh copy on each call, so a new code starts with every offered
        // right in its own list, and later edits leave availableRights unchanged.
        register(ControlRegistrationBuilder.checkboxCombo(rights).bindTo("rights").defaultSupplier(new Supplier<List<AppAdminRight>>() {

            @Override
            public List<AppAdminRight> get() {
                return new ArrayList<AppAdminRight>(availableRights);
            }
        }));

        // where to speak or view results
        final CheckboxCombo arenasCombo = inputGrid.createInputViewer(T.T("Vilka spelplaner:"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        arenasCombo.setContentProvider(new ListContentProvider());
        arenasCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<*'arena_simple'*>", arenasCombo, supermodel.getEdition(), supermodel.getSubCup())));

        // Only arenas of the current cup and edition are offered.
        List<Arena> arenas = ArenaImpl.byCupAndEdition.getEntities(Arena.class, supermodel.getCup(), supermodel.getEdition());

        arenasCombo.setInput(arenas);

        // Arenas sort by the "name" entry of their name, then by parent index, then by their own
        // index.
        arenasCombo.setSorter(new AsyncSorter() {

            @Override
            public Weight getWeight(Object object) {
                Arena a = (Arena) object;
                return new Weight(a.getName().get("name"), a.getParentIndex(), a.getIndex());
            }
        });

        // With rights {CheckIn}, allow returns false and the arenas control is not allowed; adding
        // Results or Speaker makes it true, since only those rights use arenas.
        register(ControlRegistrationBuilder.checkboxCombo(arenasCombo).bindTo("arenas").require(new RequireControllerWrapper.Require<ITemplate>() {
            @Override
            public boolean allow(ITemplate template) {
                QRCodeModel.QRCodeModelTemplate t = (QRCodeModel.QRCodeModelTemplate) template;
                return t.rights.contains(AppAdminRight.Results) || t.rights.contains(AppAdminRight.Speaker);
            }
        }));

        RowGrid rg = inputGrid.createInputControl("", RowGrid.class, SWT.NONE);
        rg.removeMargins();
        // The false argument keeps the buttons at natural width; the label created later with true
        // takes the spare room.
        final Button save = rg.createControl(Button.class, SWT.NONE, false);
        save.setText("Spara för att visa kod");
        save.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Saves each selected template through the dialog, then focuses and selects the
                // whole code text so it can be copied at once.
                for (QRCodeModel.QRCodeModelTemplate template : getSelectedTemplates()) {
                    manifestInDialog(template);
                }
                code.setFocus();
                code.setSelection(0, code.getText().length());
            }
        });

        final Button copy = rg.createControl(Button.class, SWT.NONE, false);
        copy.setText("Kopiera bild till urklipp");
        copy.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Takes the first selected template. The state listener enables this button only
                // when a code is selected and its qrCode is set, so at that point there is a
                // template and an id.
                QRCodeModel.QRCodeModelTemplate template = getSelectedTemplates().iterator().next();
                ImageTransfer imageTransfer = ImageTransfer.getInstance();
                Clipboard clipboard = new Clipboard(Display.getCurrent());
                // Same URL as the listener builds: static host of the current environment plus the
                // QR id and a fixed 350x350 size, for example id 42 gives
                // /uploads/qr,42,350x350.png.
                String url = "https://static." + Context.getContext().getCurrentEnvironment().baseDomain();
                url += "/uploads/qr," + template.qrCode.getId() + ",350x350.png";

                Image image = GUI.loadImage(url, false);
                // Puts only the image data on the clipboard, under the image transfer type.
                clipboard.setContents(new Object[] { image.getImageData() }, new Transfer[] { imageTransfer });
            }
        });

        // Filler label that takes the rest of the row, which keeps the two buttons at the left.
        rg.createControl(CLabel.class, SWT.NONE, true);

        code = inputGrid.createInputControl(T.T("Kod:"), Text.class, SWT.BORDER);
        // Read-only because the code's value arrives through its binding, not from the user.
        code.setEditable(false);
        register(ControlRegistrationBuilder.text(code).bindTo("code"));
        final Icon icon = inputGrid.createInputControl("QR-kod:", Icon.class, SWT.BORDER);
        ((GridData) icon.getLayoutData()).heightHint = 300;
        ((GridData) icon.getLayoutData()).widthHint = 300;

        // Only selection changes matter here; stateChanged is left empty.
        registerStateListener(new IObjectStateListener<QRCodeModel.QRCodeModelTemplate>() {

            @Override
            public void stateChanged(String key, Map<? extends QRCodeModel.QRCodeModelTemplate, ? extends Object> value) {
            }

            @Override
            public void selectionChanged(Collection<? extends QRCodeModel.QRCodeModelTemplate> objects) {
                // There are three outcomes: a saved code (qrCode set) shows its image and allows
                // copying, an unsaved code allows saving, and an empty selection disables both
                // buttons and clears the image.
                if (!objects.isEmpty()) {
                    QRCodeModel.QRCodeModelTemplate template = objects.iterator().next();
                    if (template.qrCode != null) {
                        // Saving is turned off once a qrCode exists, so Save is only available for
                        // codes that have not been saved.
                        save.setEnabled(false);
                        copy.setEnabled(true);
                        String url = "https://static." + Context.getContext().getCurrentEnvironment().baseDomain();
                        url += "/uploads/qr," + template.qrCode.getId() + ",350x350.png";
                        // The image is loaded each time a saved code is selected, from the same
                        // URL the copy button uses.
                        icon.setBackgroundImage(GUI.loadImage(url, false));
                        icon.redraw();
                    } else {
                        save.setEnabled(true);
                        copy.setEnabled(false);
                        // A null background clears an image left over from a previously selected
                        // code before the redraw.
                        icon.setBackgroundImage(null);
                        icon.redraw();
                    }
                } else {
                    save.setEnabled(false);
                    copy.setEnabled(false);
                    icon.setBackgroundImage(null);
                    icon.redraw();
                }
            }
        });
    }
}
