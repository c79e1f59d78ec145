/*
 * Maps a piece of imported colour text to two or three colours. The comma-joined values are shown,
 * and each read-only combo lists every known colour and writes its choice into its own field. A
 * third combo, for trousers, appears only when exactly three values were given. getColors packs
 * the picks into a ShirtColors value with fallbacks for slots left unpicked, and shouldSave
 * reports the checkbox.
 */
package renterio.regman.manager.imports;

import common.Util;

import java.io.Serializable;

import modules.common.iface.Color;
import modules.common.impl.ColorImpl;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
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

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class ChooseColorDialog extends TitleAreaDialog {

	/**
	 * Primary, secondary and trousers picks. Each stays null until its combo reports a selection,
	 * and color3 can only be set when the third combo exists.
	 */
	private Color color1;
	private Color color2;
	private Color color3;
	private String[] values;

	/**
	 * Serializable holder for one result of this dialog. toString joins the three names with
	 * slashes, so a primary named Red, a secondary named Blue and no trousers colour print as
	 * Red/Blue/.
	 */
	static public class ShirtColors implements Serializable {
		private static final long serialVersionUID = -4176995022157630973L;
		public final Color color1;
		public final Color color2;
		public final Color color3;
		public ShirtColors(Color color1, Color color2, Color color3) {
			this.color1 = color1;
			this.color2 = color2;
			this.color3 = color3;
		}
		
		/**
		 * Returns the entry under the key name from the colour's name lookup, or an empty string
		 * for a null colour so toString can print a missing slot.
		 */
		public static String nameColor(Color c) {
			if (c == null) return "";
			return c.getName().get("name");
		}
		
		@Override
		public String toString() {
			return nameColor(color1) + "/" + nameColor(color2) + "/" + nameColor(color3);
		}
	}
	
	/**
	 * Starts true to match the checkbox, which is created already ticked.
	 */
	private boolean save = true;

	public ChooseColorDialog(Shell shell, String[] values) {
		super(shell);
		this.values = values;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Image img = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(img);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL
				| GridData.VERTICAL_ALIGN_CENTER);
		final InputGrid column = new InputGrid(parent, SWT.NONE);
		column.setLayoutData(data);

		CLabel textLabel = column.createInputControl("Text:", CLabel.class, SWT.NONE);
		textLabel.setText(Util.join(values, ", "));

		ComboViewer viewer = column.<ComboViewer> createInputViewer(
				common.T.T("Välj primär färg:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
		viewer.setContentProvider(new ListContentProvider<Color>());
		viewer.setLabelProvider(new NameableLabelProvider<Color>("<'name'>", viewer));
		// Each combo gets its own listener bound to one field, so the viewer variable can be
		// reused for the next combo without losing earlier choices.
		viewer.addSelectionChangedListener(new SelectionChangedListener<Color>() {
			@Override
			public void selectionChanged(Color object) {
				color1 = object;
			}
		});
		viewer.setInput(ColorImpl.getAll.getEntities(Color.class));
		ViewerHandler.select(viewer);
	    viewer.getCombo().setVisibleItemCount(100);

		viewer = column.<ComboViewer> createInputViewer(common.T.T("Välj sekundär färg:"),
				ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
		viewer.setContentProvider(new ListContentProvider<Color>());
		viewer.setLabelProvider(new NameableLabelProvider<Color>("<'name'>", viewer));
		viewer.addSelectionChangedListener(new SelectionChangedListener<Color>() {
			@Override
			public void selectionChanged(Color object) {
				color2 = object;
			}
		});
		viewer.setInput(ColorImpl.getAll.getEntities(Color.class));
	    viewer.getCombo().setVisibleItemCount(100);
		ViewerHandler.select(viewer);

		// a third value means trousers color is given as well
		if (values.length == 3) {
			viewer = column.<ComboViewer> createInputViewer(
					common.T.T("Välj byxfärg:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
			viewer.setContentProvider(new ListContentProvider<Color>());
			viewer.setLabelProvider(new NameableLabelProvider<Color>("<'name'>", viewer));
			viewer.addSelectionChangedListener(new SelectionChangedListener<Color>() {
				@Override
				public void selectionChanged(Color object) {
					color3 = object;
				}
			});
			viewer.setInput(ColorImpl.getAll.getEntities(Color.class));
		    viewer.getCombo().setVisibleItemCount(100);
		}

		final Button check = column.createInputControl("", Button.class, SWT.CHECK);
		check.setText(common.T.T("Använd direkt nästa gång"));
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));

		getShell().setText(common.T.T("Välj färg"));
		setTitle(common.T.T("Välj färg"));
		setMessage(common.T.T("Vilka färger motsvarar den här texten?"));

		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "OK", true);
		createButton(parent, CANCEL, common.T.T("Avbryt"), false);
	}

	/**
	 * Builds the result with fallbacks: color2 is passed with color1 behind it, and with three
	 * values the trousers slot is passed color3, then color2, then color1. With any other count of
	 * values the trousers slot is null. So when three values were given but only a primary was
	 * picked, all three slots are asked for that same colour.
	 */
	public ShirtColors getColors() {
		return new ShirtColors(color1, Util.coalesce(color2, color1), values.length == 3 ? Util.coalesce(color3, color2, color1) : null);
	}

	public boolean shouldSave() {
		return save;
	}
}
