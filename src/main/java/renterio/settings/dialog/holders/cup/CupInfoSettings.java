/*
 * Adds a page with two buttons that copy text tables to the system clipboard, one from the
 * categories model and one from the lodging alternatives model. Each click first has the
 * supermodel build the relevant model. It then reads that model's table text and places it on the
 * clipboard as plain text. The page binds no template fields.
 */
package renterio.settings.dialog.holders.cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;

@SettingsPath("Cup")
@SettingsTags("")
@SettingsTitle("Texttabeller [GUD]")
public class CupInfoSettings extends ViewerSettingsHolder<CupModel.CupTemplate> {

	public CupInfoSettings(SuperModel supermodel) {
		super(supermodel, supermodel.cupModel());
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

		// Both buttons are placed in this one RowGrid.
		RowGrid rg = inputGrid.createInputControl("NO LABEL", RowGrid.class, 8);
		

		Button copyTable = rg.createControl(Button.class, SWT.NONE, false);
		copyTable.setText("Kopiera klasser till urklipp");
		copyTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// buildModel runs before the table is read, so the copied text reflects the model
				// as built at click time. The clipboard is disposed after each use.
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				supermodel.buildModel(supermodel.model(CategoriesModel.class));
				clipboard.setContents(
						new String[] { supermodel.model(CategoriesModel.class).getCategoriesTable() },
						new Transfer[] { textTransfer });
				clipboard.dispose();
			}
		});
		
		// The copyTable variable is reused; the first button keeps the listener already attached
		// to it.
		copyTable = rg.createControl(Button.class, SWT.NONE, false);
		copyTable.setText("Kopiera deltagaralternativ till urklipp");
		copyTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				supermodel.buildModel(supermodel.model(LodgingAlternativesModel.class));
				clipboard.setContents(
						new String[] { supermodel.model(LodgingAlternativesModel.class).getAlternativesTable() },
						new Transfer[] { textTransfer });
				clipboard.dispose();
			}
		});
	}
}
