/*
 * Shows a dialog listing import errors, one line per failed row with its sheet name, row number
 * and message. The constructor only stores the list. createDialogArea builds a grid framed by two
 * separators, puts a scrolling, wrapping text box in it, fills the box from the list, and sets the
 * title and message through T.T.
 */
package common.imports;

import common.T;
import common.Tuple;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;

public class ErrorDialog extends TitleAreaDialog
{
	List<Tuple<Row,String>> errors;
	
	public ErrorDialog(List<Tuple<Row,String>> errors)
	{
		// The dialog is parented on whatever shell is active on the default display at
		// construction time.
		super(Display.getDefault().getActiveShell());
		this.errors = errors;
	}
	private Text text;
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ColumnGrid cg = new ColumnGrid(parent,0);
		cg.setLayoutData(new GridData(GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER));
		
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		text = cg.<Text>createControl(Text.class,SWT.V_SCROLL | SWT.WRAP,true,350);
		
		String message = "";
		// Row numbers come straight from getRowNum, which is zero-based, so the first row of a
		// sheet shows as Rad 0.
		for(Tuple<Row,String> error: errors)
			message += error.getFirst().getSheet().getSheetName()+" Rad "+error.getFirst().getRowNum()+": "+error.getSecond()+"\n";
		
		text.setText(message);
		
		this.setTitle(T.T("Fel hittade vid import!"));
		this.setMessage(T.T("Följande fel hittades vid importen!\n Rader med felaktiga data importerades inte, utan måste rättas och importeras på nytt"));

		return cg;
	}

}
