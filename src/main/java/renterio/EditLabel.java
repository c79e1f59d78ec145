/*
 * Shows a string as a label with a grey decoration and an edit button, and swaps to a text box
 * with save and undo buttons for editing. A StackLayout decides which of the two rows is on top.
 * Edit raises the edit row, and save copies the box into the text field and redraws the labels.
 * Undo or disabling restores the box from that field and raises the show row. The text field keeps
 * the full committed string, while the visible label is passed through Util.cutString with
 * maxLength.
 */
package renterio;

import common.T;
import common.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.util.GUI;

/**
 * A label that can be edited with the help of a text field with a save and edit button.
 *
 */
public class EditLabel extends Composite {
	private StackLayout layout;
	private CLabel label;
	private CLabel decorationLabel;
	private String decoration = "";
	private String text = "";
	private RowGrid editRow;
	private Text textbox;
	private RowGrid showRow;
	private ImageButton edit;
	private ImageButton save;
	private ImageButton undo;
	/**
	 * Read only when the labels are set, so a change takes effect at the next setText,
	 * setDecoration or save.
	 */
	public int maxLength = Integer.MAX_VALUE;

	public EditLabel(Composite parent, int style) {
		super(parent, style);
		
		layout = new StackLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.setLayout(layout);	
		
			showRow = new RowGrid(this, SWT.NONE);
			showRow.removeMargins();
			showRow.removeSpacing();
			showRow.setPack(false);
			label = showRow.createControl(CLabel.class, style, false);
			decorationLabel = showRow.createControl(CLabel.class, style, false);
			decorationLabel.setForeground(GUI.SWTColor(new RGB(110, 110, 110)));
			edit = showRow.createControl(ImageButton.class, SWT.NONE, false);
			edit.setImage("images/silk/pencil.png");
			edit.setToolTipText(T.T("Ändra"));
			edit.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent event) {
					layout.topControl = editRow;
					layout();
				}
			});
			
			editRow = new RowGrid(this, SWT.NONE);
			editRow.removeMargins();
			editRow.setPack(false);
			textbox = editRow.createControl(Text.class, SWT.BORDER, true);
			textbox.addModifyListener(new ModifyListener() {
				@Override public void modifyText(ModifyEvent event) {
					// Re-lays out this composite on each keystroke so the edit row follows the
					// box's changing content.
					editRow.getParent().layout();
				}
			});
			save = editRow.createControl(ImageButton.class, SWT.NONE, false);
			save.setImage("images/silk/disk.png");
			save.setToolTipText(T.T("Spara"));
			save.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent event) {
					layout.topControl = showRow;
					text = textbox.getText();
					// text is stored before setLabel so that getText and a later undo both see the
					// saved value.
					setLabel(text, decoration);
					showRow.layout();
					layout();
				}
			});
			undo = editRow.createControl(ImageButton.class, SWT.NONE, false);
			undo.setImage("images/silk/arrow_undo.png");
			undo.setToolTipText(T.T("Ångra"));
			undo.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent event) {
					undo();
				}
			});
			
		layout.topControl = showRow;
	}
	
	public RowGrid getShowRow() {
		return this.showRow;
	}
	
	public void addSaveSelectionListener(SelectionListener listener) {
		save.addSelectionListener(listener);
	}
	
	/**
	 * Updates both rows so either can be on top, then lays out the parent too, since the label's
	 * size may change.
	 */
	public void setText(String text) {
		this.text = text;
		setLabel(text, decoration);
		textbox.setText(text);
		
		showRow.layout();
		editRow.layout();
		this.getParent().layout();
	}
	
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	public void setDecoration(String decoration) {
		this.decoration = decoration;
		// Reapplies the current text so the new decoration shows at once.
		setText(text);
	}
	
	private void setLabel(String text, String decoration) {
		this.label.setText(Util.cutString(text, maxLength));
		this.decorationLabel.setText(decoration);
	}
	
	public String getText() {
		return this.text;
	}
	
	public void setFont(Font font) {
		this.textbox.setFont(font);
		this.label.setFont(font);
		this.decorationLabel.setFont(font);
	}
	
	public Font getFont() {
		return label.getFont();
	}
	
	public void addVerifyListener(VerifyListener listener) {
		this.textbox.addVerifyListener(listener);
	}
	
	public void setBackground(Color color) {
		super.setBackground(color);
		this.showRow.setBackground(color);
		this.editRow.setBackground(color);
		// The text box stays white whatever the background.
		this.textbox.setBackground(GUI.SWTColor(GUI.RGB_WHITE));
	}
	
	public void undo() {
		layout.topControl = showRow;
		textbox.setText(this.text);
		layout();
	}
	
	@Override public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		edit.setEnabled(enabled);
		if(!enabled) {
			// Disabling drops any unsaved edit and returns to the show row.
			undo();
		}
	}
}
