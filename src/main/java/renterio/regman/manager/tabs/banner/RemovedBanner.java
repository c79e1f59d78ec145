/*
 * Builds an information banner with an icon and a bold message warning that the registration has
 * been removed and that edits will not be saved. It has no buttons and sets no listener, so it
 * stays unchanged after creation.
 */
package renterio.regman.manager.tabs.banner;

import common.T;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;

import renterio.ColumnGrid;
import renterio.Icon;
import renterio.RowGrid;
import renterio.util.GUI;

public class RemovedBanner extends Banner {

	@Override
	protected void doCreateBanner(final RowGrid rg) {
		Icon icon = rg.createControl(Icon.class, 0, false);
		icon.setBackgroundImage(GUI.loadImage("images/silk/information.png", false));
		((GridData)icon.getLayoutData()).horizontalIndent = 5;
		
		// The column holds only the warning label, with margins and spacing removed so it lines up
		// with the icon.
		ColumnGrid cg = rg.createControl(ColumnGrid.class, 0, false);
		((GridData)icon.getLayoutData()).horizontalIndent = 5;
		cg.removeMargins();
		cg.removeSpacing();
		
		CLabel label = cg.createControl(CLabel.class, 0, false);
		label.setText(T.T("Anmälan är borttagen! Ändringar du gör kommer inte att sparas"));
		GUI.setBold(label);
	}

}
