/*
 * Asks the user which of several matches is meant. The static choose opens the dialog with no
 * parent shell and returns the picked match on OK. The combo lists the given matches as "home -
 * away" using the cup's name formats. A selection listener copies each selection into the match
 * field, and getMatch returns that field.
 */
package renterio.dialog;

import common.context.Context;

import java.util.List;

import modules.cup.iface.Match;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;

public class ChooseMatchDialog extends TitleAreaDialog {

	private Match match;
	private List<Match> matches;
	
	/**
	 * Returns null when the dialog ends with anything other than OK.
	 */
	public static Match choose(List<Match> matches) {
		ChooseMatchDialog dialog = new ChooseMatchDialog(null,matches);
		if(dialog.open() == Dialog.OK)
			return dialog.getMatch();
		return null;
	}
	
	public ChooseMatchDialog(Shell shell, List<Match> matches) {
		super(shell);
		this.matches = matches;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The icon file is resolved relative to the working directory.
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);
		new Label(parent,SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
        InputGrid column = new InputGrid(parent,SWT.NONE);
        column.setLayoutData(data);
		ComboViewer viewer = column.createInputViewer(common.T.T("Välj match:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
		viewer.setContentProvider(new ListContentProvider());
		
		// Both format strings are built once here, and the label provider applies them to each
		// match's name, giving labels such as "Team A - Team B".
		final String homeFormat = Context.getContext().getCup().getFormats().format("<*'matchActor_simple' format='source(home)'*>");
		final String awayFormat = Context.getContext().getCup().getFormats().format("<*'matchActor_simple' format='source(away)'*>");

		viewer.setLabelProvider(new StandardLabelProvider() {
			public String getText(Object element) {
				Match m = (Match)element;
				String h = m.getName().format(homeFormat);
				String a = m.getName().format(awayFormat);
				return h + " - " + a;
			}
		});
		// The listener is registered before setInput and ViewerHandler.select, so a selection made
		// there can reach match.
		viewer.addSelectionChangedListener(new SelectionChangedListener<Match>() {
			public void selectionChanged(Match object) {
				match = object;
			}			
		});
		viewer.setInput(matches);
		// Up to 30 matches are shown before the list scrolls.
		viewer.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(viewer);
		new Label(parent,SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		getShell().setText(common.T.T("Välj match"));
		setTitle(common.T.T("Välj match"));
		setMessage(common.T.T("Vilken match menar du?"));
		return null;
	}
	/**
	 * Ids 0 and 1 equal JFace's OK and cancel ids, so the first button ends the dialog with the OK
	 * code that choose tests.
	 */
	protected void createButtonsForButtonBar( Composite parent )
	{
		createButton( parent, 0, "OK", true);
		createButton( parent, 1, common.T.T("Avbryt"), false);
	}

	public Match getMatch() {
		return match;
	}
}
