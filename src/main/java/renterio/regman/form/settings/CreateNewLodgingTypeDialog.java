/*
 * A dialog that collects a name and a lodging type for a new lodging alternative in one edition.
 * Typing in the name field validates it at once: an empty name, or one already used by a lodging
 * alternative of the same edition, shows an error and disables OK. The combo stores the selected
 * type in a field. runTask builds the alternative from the current name, type and edition, and
 * callers then fetch it with getLodgingAlternative.
 */
package renterio.regman.form.settings;

import common.ProgressListener;
import common.T;

import db.Query;

import modules.EntityFactory;
import modules.cup.iface.Edition;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;

public class CreateNewLodgingTypeDialog extends ActionTitleAreaDialog{

	private Edition edition;
	/**
	 * Counts the alternatives with the given name in the edition; the name argument must already
	 * have its quotes doubled.
	 */
	private static final Query isDouble = new Query(CreateNewLodgingTypeDialog.class,0,
			"SELECT count(*) FROM regman.lodgingAlternatives WHERE editionId = %d AND name = '%s'\n");
	private String name;
	private Text nameField;
	private ComboViewer typeCombo;
	private LodgingType type;
	/**
	 * Stays null until runTask has run.
	 */
	private LodgingAlternative la;
	
	public CreateNewLodgingTypeDialog(Edition edition) {
		this.edition = edition;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		InputGrid grid = new InputGrid(parent,SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameField.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent event) {
				// The name is trimmed, so "  Hall B " is checked and later saved as "Hall B", and
				// a name made only of spaces counts as empty.
				name = nameField.getText().trim();
				if(name.equals("")) {
		            CreateNewLodgingTypeDialog.this.setErrorMessage(T.T("Boendealternativet måste ha ett namn!"));
		            getButton(IDialogConstants.OK_ID).setEnabled(false);
				}
				// quotes are doubled since the name is formatted into the SQL text
				else if(isDouble.getIntValue(edition, name.replace("'", "''")) > 0) {
		            CreateNewLodgingTypeDialog.this.setErrorMessage(T.T("Namnet är redan upptaget!"));
		            getButton(IDialogConstants.OK_ID).setEnabled(false);
				}
		        else {
		            CreateNewLodgingTypeDialog.this.setErrorMessage(null);
		            getButton(IDialogConstants.OK_ID).setEnabled(true);
		        }
			}
		});

        typeCombo = grid.createInputViewer(T.T("Boendetyp:"),ComboViewer.class,SWT.READ_ONLY); 
        typeCombo.setContentProvider(new EntityProvider<LodgingType>(LodgingType.class,LodgingTypeImpl.SQLAll));
        typeCombo.setLabelProvider(new NameableLabelProvider("<'name'>",typeCombo));
        typeCombo.addSelectionChangedListener(new ISelectionChangedListener(){
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Holds the first element of the selection; runTask uses whatever is stored here
				// at the time it runs.
				type = (LodgingType)((IStructuredSelection)event.getSelection()).getFirstElement();
			}
        });
        // The input object only triggers loading; the content provider lists lodging types from
        // its own query.
        typeCombo.setInput(new Object());
        ViewerHandler.select(typeCombo);

        getShell().setText(T.T("Nytt boendealternativ"));
        setTitle(T.T("Nytt boendealternativ"));
        setMessage(T.T("Ange namnet på det nya boendealternativet"));
		return null;
	}

	@Override
	protected boolean doPrepare(int step){
		// Only step 0 is accepted; every other step returns false.
		switch (step) {
		case 0:
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void init() {
		// Setting the text fires the modify listener, so the default name is validated as soon as
		// init runs.
		nameField.setText(T.T("Boendealternativ A"));
	}
	
	@Override
	protected void runTask(ProgressListener progressListener, int step) {
		la = EntityFactory.construct(LodgingAlternativeImpl.class,name,type,edition);
	}

	public LodgingAlternative getLodgingAlternative(){
		return la;
	}
}
