/*
 * Builds a banner marking a test registration, with a bold warning that every payment made to it
 * will be removed once the registration opens for real. It uses the same icon-and-column layout as
 * the other banners but has no actions and no change listener.
 */
package renterio.regman.manager.tabs.banner;

import common.T;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;

import renterio.ColumnGrid;
import renterio.Icon;
import renterio.RowGrid;
import renterio.util.GUI;

public class TestBanner extends Banner {

	@Override
	protected void doCreateBanner(final RowGrid rg) {
		Icon icon = rg.createControl(Icon.class, 0, false);
		icon.setBackgroundImage(GUI.loadImage("images/silk/information.png", false));
		((GridData)icon.getLayoutData()).horizontalIndent = 5;
		
		// The column holds a single label, with margins and spacing removed so the text lines up
		// with the icon.
		ColumnGrid cg = rg.createControl(ColumnGrid.class, 0, false);
		((GridData)icon.getLayoutData()).horizontalIndent = 5;
		cg.removeMargins();
		cg.removeSpacing();
		
		CLabel label = cg.createControl(CLabel.class, 0, false);
		label.setText(T.T("Detta är en TESTANMÄLAN. Alla betalningar som görs till den här anmälan kommer tas bort när anmälan öppnas på riktigt!"));
		GUI.setBold(label);
	}

}
