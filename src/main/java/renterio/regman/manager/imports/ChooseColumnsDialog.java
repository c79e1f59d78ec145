/*
 * Lets the user map named import fields to columns of a spreadsheet sheet by choosing, for each
 * field, a cell of the header row. The user can also set which row holds the headers and,
 * optionally, the last row to read. Saved settings seed the header row, the last row and the
 * previous column mapping. updateCells rereads the header row whenever it changes and refills
 * every field's combo, keeping the current choice, else the saved one, where it still fits.
 * Results are read after closing through getMap, getFirstRow and getLastRow.
 */
package renterio.regman.manager.imports;

import common.imports.ParserListener;
import common.imports.XLSParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;

public class ChooseColumnsDialog extends TitleAreaDialog {

	/**
	 * Maps a field name to the position in cells of its chosen header cell; a field without a key
	 * has no column chosen.
	 */
	private Map<String, Integer> map = new HashMap<String, Integer>();
	private String[] names;
	private List<Cell> cells = new ArrayList<Cell>();
	private Map<String, ComboViewer> viewers = new HashMap<String, ComboViewer>();
	/**
	 * 1-based header row number as shown in the spinner; lastRow uses -1 for no limit.
	 */
	private int firstRow;
	private int lastRow;
	private boolean limitLastRow = false;
	private Map<String, Integer> old;
	private InputGrid columnInputGrid;
	private Sheet sheet;
	private Spinner lastRowSpinner;

	public ChooseColumnsDialog(Shell shell, ParserListener.ImportSheetData savedData, Sheet sheet, String... names) {
		super(shell);
		this.names = names;
		this.old = savedData.columns;
		this.sheet = sheet;
		this.firstRow = savedData.firstRow;
		this.lastRow = savedData.lastRow;
	}

	/**
	 * Reads the header row at index firstRow - 1, since sheet rows are indexed from 0. It collects
	 * one cell per column from the row's first cell up to one before getLastCellNum, creating
	 * blank cells in gaps so positions stay contiguous. Positions count from the row's first cell,
	 * so if a row's cells start in column B, position 0 is column B. A missing row leaves cells
	 * empty.
	 */
	private void updateCells() {
		Row row = sheet.getRow(firstRow - 1);
		cells.clear();
		if (row != null) {
			short minColIx = row.getFirstCellNum();
			short maxColIx = row.getLastCellNum();
			for (short colIx = minColIx; colIx < maxColIx; colIx++) {
				Cell cell = row.getCell(colIx);
				if (cell == null)
					cell = row.createCell(colIx);
				cells.add(cell);
			}
		}
		// For each field, a current choice that still fits wins. Otherwise a fitting saved index
		// is used and copied into map, and failing both the viewer's default selection is applied.
		for (Map.Entry<String, ComboViewer> entry : viewers.entrySet()) {
			ComboViewer viewer = entry.getValue();
			String name = entry.getKey();
			viewer.setInput(cells);
			if (map.containsKey(name) && map.get(name) < cells.size())
				viewer.setSelection(new StructuredSelection(cells.get(map.get(name))));
			else if ((old.containsKey(name)) && old.get(name) < cells.size()) {
				viewer.setSelection(new StructuredSelection(cells.get(old
						.get(name))));
				map.put(name, old.get(name));
			}
			else
				ViewerHandler.select(viewer);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Image img = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(img);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL
				| GridData.VERTICAL_ALIGN_BEGINNING);
		final ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		cg.setLayoutData(data);

		ExpandableGroup rowGroup = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
		rowGroup.setText(common.T.T("Välj rader"));
	    rowGroup.setLayoutAncestor(getShell());

		InputGrid column = rowGroup.createBody(InputGrid.class, SWT.NONE);
		final Spinner spinner = column.createInputControl(common.T.T("Radnummer rubrik:"),
				Spinner.class, SWT.BORDER);
		spinner.setMaximum(20);
		spinner.setMinimum(1);
		spinner.setSelection(firstRow);
		spinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				firstRow = ((Spinner) e.widget).getSelection();
				// Raising the minimum can push the last-row spinner's value up to the new header
				// row, so lastRow is reread. With a header row of 5 and a last row of 3, lastRow
				// becomes 5.
				lastRowSpinner.setMinimum(firstRow);
				if (limitLastRow)
					lastRow = lastRowSpinner.getSelection();
				updateCells();
			}
		});

		final Button button = column.createInputControl("", Button.class, SWT.CHECK);
		button.setText(common.T.T("Begränsa sista rad"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				limitLastRow = b.getSelection();
				if (b.getSelection())
					lastRowSpinner.setEnabled(true);
				else
					lastRowSpinner.setEnabled(false);
			}
		});

		lastRowSpinner = column.createInputControl(common.T.T("Radnummer sista rad:"),
				Spinner.class, SWT.BORDER);
		lastRowSpinner.setMaximum(1000);
		lastRowSpinner.setMinimum(1);
		lastRowSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				lastRow = ((Spinner) e.widget).getSelection();
			}
		});

		// The row group starts expanded only when saved settings differ from the defaults of
		// header row 1 and no last row.
		if(firstRow == 1 && lastRow == -1){
			rowGroup.setExpanded(false);
		}else{
			rowGroup.setExpanded(true);
		}
		
		if (lastRow != -1) {
			limitLastRow = true;
			button.setSelection(true);
			lastRowSpinner.setMinimum(firstRow);
			lastRowSpinner.setSelection(lastRow);
		} else {
			limitLastRow = false;
			lastRowSpinner.setEnabled(false);
		}

		ExpandableGroup columnGroup = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
		columnGroup.setText(common.T.T("Välj kolumner"));
		columnInputGrid = columnGroup.createBody(InputGrid.class, SWT.NONE);

		// Each combo offers an extra not-in-file entry besides the header cells. cells is still
		// empty here and is filled by updateCells at the end.
		for (final String name : names) {
			final ComboViewer viewer = columnInputGrid.<ComboViewer> createInputViewer(
					common.T.T_pure(name), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
			viewer.setContentProvider(new ExtraItemProvider<Cell>(new ListContentProvider<Cell>()) {
				@Override
				public Object[] getFirst() {
					return new Object[] { common.T.T("(Finns inte i filen)") };
				}
			});
			viewer.setInput(cells);
			viewer.setLabelProvider(new StandardLabelProvider() {
				@Override
				public String getText(Object object) {
					// the extra "not in file" entry is a plain string
					if (object instanceof String)
						return object.toString();
					return XLSParser.getCellContent((Cell) object);
				}
			});
			viewer.addSelectionChangedListener(new SelectionChangedListener<Cell>() {
				@Override
				public void selectionChanged(Cell object) {
					// Stores the list position, not the sheet column number. The String listener
					// below drops the key when the extra entry is picked.
					map.put(name, cells.indexOf(object));
				}
			});
			viewer.addSelectionChangedListener(new SelectionChangedListener<String>() {
				@Override
				public void selectionChanged(String object) {
					map.remove(name);
				}
			});
			viewer.getCombo().setVisibleItemCount(100);

			viewers.put(name, viewer);
		}


		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		
		getShell().setText(common.T.T("Välj kolumner"));
		setTitle(common.T.T("Välj vilka kolumner vars data skall användas"));
		setMessage(common.T.T("Välj vilka kolumner du vill använda för att importera?"));

		// Called only after every viewer is in viewers, so all combos get the header cells and
		// their initial selection.
		updateCells();
		parent.layout();

		return null;
	}
	
	@Override
	public void create() {
		super.create();
		// keep the initial width, grow the height to fit the contents
		Shell shell = getShell();
		int x = shell.getSize().x;
		shell.pack();
		// -1 is SWT.DEFAULT, asking for the height the contents need at the current width.
		int y = shell.computeSize(shell.getSize().x, -1).y;
		shell.setSize(x, Math.max(y, shell.getSize().y));
		shell.layout();
	}

	@Override
	public int open() {
		int result = super.open();
		return result;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "OK", true);
		createButton(parent, CANCEL, common.T.T("Avbryt"), false);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Integer> getMap() {
		return map;
	}

	public int getFirstRow() {
		return firstRow;
	}
	
	/**
	 * Reports -1 whenever the limit checkbox is off, even if lastRowSpinner holds a value.
	 */
	public int getLastRow() {
		if (limitLastRow)
			return lastRow;
		return -1;
	}
}
