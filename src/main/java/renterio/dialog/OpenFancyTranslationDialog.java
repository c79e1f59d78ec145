/*
 * A title-area dialog that asks for a source language, a target language and a translation file,
 * and stores the choices in three public fields. Selection listeners on the two combo viewers and
 * a modify listener on the file text field update those fields as the user works. Callers read the
 * fields once the dialog has closed. The target list is narrowed by a filter that depends on the
 * user's privileges and on the current cup's languages.
 */
package renterio.dialog;

import common.T;
import common.Tuple;
import common.context.Context;
import common.privileges.HierarchyGuard;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class OpenFancyTranslationDialog extends TitleAreaDialog {
	/**
	 * Written only by the selection listeners set up in createDialogArea, and read by the caller
	 * after the dialog closes.
	 */
	public Language fromLanguage;
	public Language toLanguage;
	/**
	 * Null while the file field is empty, otherwise the field's exact text, kept in step by the
	 * field's modify listener.
	 */
	public String filename;

	public OpenFancyTranslationDialog(Shell shell) {
		super(shell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		line.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		InputGrid grid = new InputGrid(parent, 0);
		grid.setMargins(20, 20, 20, 20);
		grid.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));

		// The source combo has no filter, so every language from LanguageImpl.getAll can be
		// chosen.
		ComboViewer fromViewer = grid.createInputViewer(T.T("Översätt från:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		fromViewer.setContentProvider(new ListContentProvider());
		fromViewer.setLabelProvider(new NameableLabelProvider("<'name'>", fromViewer));
		fromViewer.setInput(LanguageImpl.getAll.getEntities(Language.class));
		fromViewer.addSelectionChangedListener(new SelectionChangedListener<Language>() {
			public void selectionChanged(Language object) {
				fromLanguage = object;
			}
		});
		// Runs after the listener is attached, so any selection made here is also recorded in
		// fromLanguage.
		ViewerHandler.select(fromViewer);

		ComboViewer toViewer = grid.createInputViewer(T.T("Översätt till:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		toViewer.setContentProvider(new ListContentProvider());
		toViewer.setLabelProvider(new NameableLabelProvider("<'name'>", toViewer));
		toViewer.setInput(LanguageImpl.getAll.getEntities(Language.class));
		toViewer.addSelectionChangedListener(new SelectionChangedListener<Language>() {
			public void selectionChanged(Language object) {
				toLanguage = object;
			}
		});
		// When HierarchyGuard.isGod() is true, every language passes. Otherwise codes "sv" and
		// "en" are always hidden, and the rest show only if the current cup lists them. For
		// example, a cup with languages sv and de offers only de.
		toViewer.addFilter(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (HierarchyGuard.isGod()) {
					return true;
				}
				Language l = (Language) element;
				if (l.getCode().equals("sv") || l.getCode().equals("en")) {
					return false;
				}
				return Context.getContext().getCup().getLanguages().contains(l);
			}
		});
		ViewerHandler.select(toViewer);

		// The text field is read-only, so the chooser button is the only way its text, and with it
		// filename, gets set.
		final Tuple<Text, Button> tuple = grid.createButtonInputControl(T.T("Översättningsfil:"), Text.class, SWT.READ_ONLY);
		Button chooseFileButton = tuple.getSecond();
		chooseFileButton.setText(T.T("Välj en fil"));
		tuple.getFirst().addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String text = tuple.getFirst().getText();
				// An empty field maps to null, so callers can test filename against null rather
				// than against an empty string.
				filename = text.length() == 0 ? null : text;
			}
		});
		chooseFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
				dialog.setText(T.T("Välj översättningsfil"));
				// FileDialog.open returns null on cancel, so a cancelled chooser leaves the text
				// field as it was. The field's modify listener keeps filename in step with it.
				String chosen = dialog.open();
				if (chosen != null) {
					tuple.getFirst().setText(chosen);
				}
			}
		});

		getShell().setText(T.T("Välj språk och fil"));
		setTitle(T.T("Välj språk och en översättningsfil"));
		setMessage(T.T("Välj språk och en översättningsfil"));

		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}
}
