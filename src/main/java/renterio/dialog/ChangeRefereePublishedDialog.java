/*
 * Lets the user edit the referee-schedule release and publish status tags of one edition and
 * sub-cup, and choose which play days are flagged as having referees published. createDialogArea
 * reads the current state into the fields release, publish, publishAllDays, selectedDays and days,
 * and builds controls whose listeners keep those fields in step, calling refreshEnabled and then
 * validate after each change. runTask writes the fields back: it tags or untags both status tags
 * and sets the flag on every play day. runTask therefore needs createDialogArea to have run first,
 * since it iterates the days list that createDialogArea loads.
 */
package renterio.dialog;

import com.google.common.base.Predicate;

import common.ProgressListener;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

/**
 * Dialog for configuring whether the referee schedule is released and published,
 * and for which play days.
 */
public class ChangeRefereePublishedDialog extends ActionTitleAreaDialog {

	private Button publishAllDaysButton;
	private Button publishSingleDayButton;
	private CheckboxCombo singleDayCombo;
	private Button publishButton;
	private Button releaseButton;
	private boolean publish;
	private boolean release;
	private boolean publishAllDays;
	private Edition edition;
	private SubCup subcup;
	private List<EditionDay> selectedDays = new ArrayList<EditionDay>();
	private List<EditionDay> days;
	
	/** Constructor */
	public ChangeRefereePublishedDialog(Edition edition, SubCup sc) {
		this.edition = edition;
		this.subcup = sc;
	}
	
	protected Control createDialogArea(Composite parent) {
		Group g;
		ColumnGrid cg, body;
		RowGrid rg;
		createTopSeparator(parent);
		days = edition.getPlayDays();
		
		// Starts from the days already flagged as published.
		selectedDays = Util.filter(days, new Predicate<EditionDay>() {
			@Override
			public boolean apply(EditionDay input) {
				return input.isRefereesPublished();				
			}
		});
		
		// With no day flagged, every play day counts as selected, so the dialog opens in all-days
		// mode; for three unflagged days, all three are selected and publishAllDays becomes true.
		if(selectedDays.isEmpty()) {
			selectedDays.addAll(days);
		}
				
		// publishAllDays is set only when every play day is selected and otherwise keeps its
		// default of false.
		if(selectedDays.containsAll(days)) {
			publishAllDays = true;
		}
		
		body = new ColumnGrid(parent, 0);
		body.setLayoutData(getBodyGridData());
		rg = body.createControl(RowGrid.class, 0, false);
		rg.setMargin(13);
		cg = rg.createControl(ColumnGrid.class, 0, false);
		cg.removeMargins();
				
		releaseButton = cg.createControl(Button.class, SWT.CHECK, false);
		releaseButton.setText(T.T("Publicera schemat till domarnas sidor (Privat)"));
		release = edition.hasStatusTag(subcup,EditionStatusTags.Referee_Released);
		releaseButton.setSelection(release);
		releaseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				release = releaseButton.getSelection();
				// Clearing release also clears publish, both the field and the checkbox, so
				// publish cannot stay set while release is off; checking release again does not
				// bring publish back.
				if(!release) {
					publish = false;
					publishButton.setSelection(false);	
				}
				refreshEnabled();
				validate();
			}
		});
				
		publishButton = cg.createControl(Button.class, SWT.CHECK, false);
		publishButton.setText(T.T("Publicera schemat till resultatsidorna (Offentligt)"));
		publish = edition.hasStatusTag(subcup,EditionStatusTags.Referee_Published);
		publishButton.setSelection(publish);
		publishButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				publish = publishButton.getSelection();
				refreshEnabled();
				validate();
			}
		});
				
		rg.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
		
		g = body.createControl(Group.class, 0, false);
		g.setHeaderText(T.T("Publicera per dag"));
		// Visibility follows getEditionDays, while the day list shown comes from getPlayDays.
		g.setVisible(!edition.getEditionDays().isEmpty());
		cg = g.createBody(ColumnGrid.class, 0);

		rg = cg.createControl(RowGrid.class, 0,false);
		rg.removeMargins();
		rg.removeSpacing();
		
		publishAllDaysButton = rg.createControl(Button.class, SWT.RADIO, false);
		publishAllDaysButton.setText(T.T("Publicera matcher oberoende av dag"));
		publishAllDaysButton.setSelection(selectedDays.containsAll(days));
		publishAllDaysButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The two radios sit in separate RowGrid parents, and SWT only groups radio
				// buttons within the same parent, so each listener deselects the other radio by
				// hand.
				publishSingleDayButton.setSelection(!publishAllDaysButton.getSelection());
				publishAllDays = publishAllDaysButton.getSelection();
				refreshEnabled();
				validate();
			}
		});
		
		rg = cg.createControl(RowGrid.class, 0,false);
		rg.removeMargins();
		rg.removeSpacing();
		
		publishSingleDayButton = rg.createControl(Button.class, SWT.RADIO, false);
		publishSingleDayButton.setText("Publicera bara matcher som spelas: ");
		publishSingleDayButton.setSelection(!selectedDays.containsAll(days));
		publishSingleDayButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				publishAllDaysButton.setSelection(!publishSingleDayButton.getSelection());
				publishAllDays = publishAllDaysButton.getSelection();
				refreshEnabled();
				validate();
			}
		});
		
		// Lists every play day with the selected ones checked; the listener below adds or removes
		// the toggled day in selectedDays, which runTask later reads.
		singleDayCombo = rg.createViewer(CheckboxCombo.class,SWT.BORDER,true);
		singleDayCombo.setContentProvider(new ListContentProvider());
		singleDayCombo.setLabelProvider(new CheckboxComboLabelProvider(
				new NameableLabelProvider("den <'day'>/<'month'>",singleDayCombo),singleDayCombo,T.T("under alla dagar")));
		singleDayCombo.setInput(days);
		singleDayCombo.setCheckedElements(selectedDays.toArray());
		singleDayCombo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				if(event.getChecked()) {
					selectedDays.add((EditionDay)event.getElement());
				} else {
					selectedDays.remove((EditionDay)event.getElement());
				}
				validate();
			}
		});
				
		// Runs only after all four controls exist, because refreshEnabled touches each of them.
		refreshEnabled();

		
		getShell().setText(T.T("Konfigurera vad som är publicerat")); 
		setTitle(T.T("Konfigurera vad som är publicerat"));
		
		cg.layout();
		
		return cg;
		
	}
	
	/**
	 * While release is unchecked, all publish controls are disabled; while it is checked, the day
	 * combo is enabled only when the single-day radio is selected.
	 */
	private void refreshEnabled() {
		if(releaseButton.getSelection()) {
			publishAllDaysButton.setEnabled(true);
			publishSingleDayButton.setEnabled(true);
			publishButton.setEnabled(true);
			singleDayCombo.setEnabled(publishSingleDayButton.getSelection());
		} else {
			publishButton.setEnabled(false);
			publishAllDaysButton.setEnabled(false);
			publishSingleDayButton.setEnabled(false);
			singleDayCombo.setEnabled(false);
		}
	}
	
	/**
	 * Only action id 0 proceeds, the same id as the button that validate enables and disables.
	 */
	protected boolean doPrepare(int id) {
		return id == 0;
	}
	
	protected void init() {
		
		getShell().layout();
	}
	
	protected void validate() {
		if(releaseButton.getSelection()) {
			// Button 0 is blocked in just one case: release checked, single-day mode chosen and no
			// day checked; every other state clears the error.
			if(selectedDays.isEmpty() && publishSingleDayButton.getSelection()) {
				setErrorMessage(T.T("Om du inte vill publicera någon dag alls gör du det genom att klicka ur 'Publicera schemat'."));
				getButton(0).setEnabled(false);
			} else {
				setErrorMessage(null);
				getButton(0).setEnabled(true);
			}
		} else {
			setErrorMessage(null);
			getButton(0).setEnabled(true);
		}		
	}
	
	protected void runTask(ProgressListener pl, int id) {
		
		if(release) {
			edition.tagEditionStatus(subcup, EditionStatusTags.Referee_Released);
		} else edition.untagEditionStatus(subcup, EditionStatusTags.Referee_Released);

		if(publish) {
			edition.tagEditionStatus(subcup,EditionStatusTags.Referee_Published);
		} else edition.untagEditionStatus(subcup, EditionStatusTags.Referee_Published);
		
		// Each day is flagged when publishAllDays is true or the day is selected. This loop runs
		// even when release is off, so day flags are still written. For days {d1, d2},
		// selectedDays {d1} and publishAllDays false, d1 becomes true and d2 false.
		for(EditionDay day : days) {
			if(!selectedDays.contains(day) && !publishAllDays) {
				day.setRefereesPublished(false);
			} else {
				day.setRefereesPublished(true);
			}
		}
	}


}
