/*
 * Opens on its own new Shell and lets the user enter a translation of one name for each language
 * returned by the languages query, with one tab per language. Each tab's field starts with that
 * language's current translation and saves through addString when it loses focus. While the user
 * types, the field turns red when its count of <%> placeholders differs from the name's count.
 */
package renterio.dialog;

import common.T;

import db.Query;

import modules.common.iface.Language;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;

public class TranslationDialog extends TitleAreaDialog {
	/**
	 * Supplies the languages that get one tab each, labelled as code:name.
	 */
	private static final Query getLanguages = new Query(TranslationDialog.class, 0, "SELECT * FROM entityView_languages\n");

	private String name;
	private CTabFolder folder;

	public TranslationDialog(String name) {
		super(new Shell());
		setBlockOnOpen(true);
		this.name = name;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(T.T("Översätt ord"));
		setMessage(T.T("Översätt X", name));

		((GridLayout) parent.getLayout()).verticalSpacing = 6;

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(data);

		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		// Shows the untranslated name as a read-only label above the tabs.
		Label l = ig.createInputControl("Text name:", Label.class, 0);
		l.setText(name);

		folder = grid.createControl(CTabFolder.class, SWT.BORDER, true);
		folder.setLayout(new FormLayout());

		for (Language l2 : getLanguages.getEntities(Language.class)) {
			CTabItem item = new CTabItem(folder, SWT.NONE);
			item.setText(l2.getCode() + ":" + l2.getName());
			item.setControl(createTabItem(l2));
		}

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return null;
	}

	private Control createTabItem(final Language l) {
		final Text text = new Text(folder, SWT.BORDER);
		// Pre-fills the field with the language's existing translation of name.
		text.setText(l.translate(name).getTranslation());

		FormData data = new FormData();
		data.top = new FormAttachment(0, 12);
		data.left = new FormAttachment(0, 12);
		data.height = 250;
		data.right = new FormAttachment(100, -12);
		data.bottom = new FormAttachment(100, -12);

		text.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent event) {
			}

			public void focusLost(FocusEvent event) {
				// Saves on focus loss, so an edit counts as entered once the user leaves the
				// field.
				l.addString(name, text.getText());
			}
		});

		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// Splitting on <%> gives one part more than there are placeholders. The appended
				// space keeps a trailing <%> from being dropped by split: "a <%>" alone gives ["a
				// "], but with the space it gives ["a ", " "]. For example, a name "X <%> Y" has 2
				// parts, so a translation "A B" with 1 part turns the field red.
				String[] parts1 = (text.getText() + " ").split("<%>");
				String[] parts2 = (name + " ").split("<%>");

				if (parts1.length == parts2.length)
					text.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
				else
					text.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
			}
		});

		return text;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button has id 0 and the OK label.
		createButton(parent, 0, IDialogConstants.OK_LABEL, true);
	}
}
