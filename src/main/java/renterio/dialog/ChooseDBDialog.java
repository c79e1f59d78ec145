/*
 * Lets the user pick one database entry from a read-only combo. Entries are the lines of
 * sql-passwd.txt, each split on commas into a String array whose first element is the label. On OK
 * the selected array is assigned to the public selectedDB field for the caller; nothing else sets
 * it, so it stays null after a cancel.
 */
package renterio.dialog;

import common.T;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

public class ChooseDBDialog extends TitleAreaDialog {
	
	private ComboViewer viewer;
	public String[] selectedDB; 
	
	public ChooseDBDialog () {
		super(Display.getDefault().getActiveShell());
	}
	
	@Override
	protected Control createDialogArea(Composite parent){
		new Label(parent,SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		ColumnGrid cg = new ColumnGrid(parent,SWT.NONE);
		cg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));
		
		new Label(parent,SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE,false);
		
		List<String[]> databases = new ArrayList<String[]>();
		// If reading fails, the stack trace is printed and the combo opens empty, so the dialog
		// still opens.
		try {
			databases = readDatabases();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		viewer = ig.createInputViewer(T.T("Databas:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
		viewer.setContentProvider(new ListContentProvider());
		viewer.setInput(databases);
		viewer.setLabelProvider(new StandardLabelProvider() {
			public String getText(Object element) {
				String[] s = (String[]) element;
				// Only the first comma-separated field is displayed; the rest of the array travels
				// with the selection.
				return s[0];
			}
		});
		
		setTitle(T.T("Välj databas"));
		setMessage(T.T("Välj vilken databas som skall användas"));
		
		return cg;
	}

	private List<String[]> readDatabases() throws IOException {
		List<String[]> dbs = new ArrayList<String[]>();
		// The relative name is resolved against the process's working directory.
		BufferedReader br = new BufferedReader(new FileReader("sql-passwd.txt"));
		String line = "";
		while((line = br.readLine()) != null) {
			// For example, "main,host,user" becomes {"main","host","user"}, and an empty line
			// becomes {""}, which shows as a blank entry.
			dbs.add(line.split(","));
		}
		return dbs;
	}
	
	@Override
	protected void okPressed() {
		// The selection is read before super.okPressed closes the dialog and its widgets are
		// disposed.
		selectedDB = (String[]) GUI.getFirstElement(viewer.getSelection());
		super.okPressed();
	}
	
}
