/*
 * Lets the user pick a new lodging type from a read-only combo, filled by an EntityProvider that
 * uses LodgingTypeImpl.SQLAll, below a yellow warning label. The chosen type is held in
 * lodgingType, which starts as the lodging's current type. The selection listener replaces it only
 * with a non-null type that differs from the lodging's current one. init preselects that type.
 * runTask does nothing, so the result is exposed only through getLodgingType.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

/**
 *
 * Dialog för att ändra typ på ett boende
 *
 */
public class ChangeLodgingTypeDialog extends ActionTitleAreaDialog {

    private Lodging lodging;
    private ComboViewer ltViewer;
    /**
     * This starts as the lodging's own type, so getLodgingType returns that type unchanged when no
     * other type is picked.
     */
    private LodgingType lodgingType;
	
	public ChangeLodgingTypeDialog(SelectionHandler sh, Lodging lodging) {
		
		this.lodging = lodging;
		this.lodgingType = lodging.getLodgingType();
	}

    @Override
    protected Control createDialogArea(Composite parent) {

		createTopSeparator(parent);		
			
		InputGrid ig = new InputGrid(parent, SWT.NONE);
		ig.setLayoutData(getBodyGridData());
		
		Label label = ig.createInputControl("NO LABEL",
				Label.class, SWT.WRAP);
		label.setText(T.T("OBS! \nOm du ändrar boendetyp kommer systemet försöka \natt göra om salarna så de passar den nya boendetypen!"));
		Color yellow = GUI.SWTColor(GUI.RGB_YELLOW);
		label.setBackground(yellow);
		// The Color is created here and handed to GUI.disposer together with the label. SWT colors
		// hold OS resources that need disposing.
		GUI.disposer(label, yellow);
		
		ltViewer = ig.createInputViewer(T.T("Boendetyp:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);		
		ltViewer.setContentProvider(new EntityProvider<LodgingType>(LodgingType.class,
				LodgingTypeImpl.SQLAll));		
		ltViewer.setLabelProvider(new NameableLabelProvider("<'name'>", ltViewer));
		// setInput is what makes the viewer ask its content provider for elements. The Object
		// passed carries no data itself.
		ltViewer.setInput(new Object());
		
		ltViewer.addSelectionChangedListener(
				new SelectionChangedListener<LodgingType>() {
		   
			@Override
		    public void selectionChanged(LodgingType object) {
				// Picking the current type again does not reset the choice. For example, with
				// original type A, choosing B and then A again still leaves lodgingType as B.
				if (object != null && !Util.equals(lodging.getLodgingType(), object)) 
					lodgingType = object;			
			}
		});
						
		getShell().setText(T.T("Ändra boendetyp"));
		setTitle(T.T("Ändra boendetyp"));
		setMessage(T.T("Ändra boendetyp"));

		return null;
    }

    @Override
    protected boolean doPrepare(int step) {

		if(step == 0) return true;

		return false;
    }

    @Override
    protected void init() {
    	// setSelection can notify the listener, but because this type is the lodging's current one
    	// on first open, the guard leaves lodgingType as it is.
    	ltViewer.setSelection(new StructuredSelection(lodgingType));
    }
    
    public LodgingType getLodgingType() {
    	return lodgingType;
    }

    @Override
    protected void runTask(ProgressListener pl, int step) {}
}
