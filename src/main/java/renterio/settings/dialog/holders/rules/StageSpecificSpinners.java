/*
 * Composite that shows one spinner per stage for editing per-stage integer values. setStages
 * rebuilds the spinners from the stage names; setValues pushes values into the existing spinners.
 * A user edit writes the spinner's value into the shared StageSpecificValues for that stage,
 * 1-based, and re-fires it as an SWT.Selection event on this composite. The
 * modifyingProgrammatically flag stops setValues from echoing its own changes back into the
 * values.
 */
package renterio.settings.dialog.holders.rules;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.ruletemplate.StageSpecificValues;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.settings.dialog.models.StagesModel.StageModelTemplate;

public class StageSpecificSpinners extends ColumnGrid {
	private Spinner[] spinners;
	private List<String> labels;
	private StageSpecificValues<Integer> values;
	private ILabelProvider labelProvider;
	/**
	 * True only while setValues is changing spinner selections, so the modify listeners can tell
	 * those changes from user edits.
	 */
	private boolean modifyingProgrammatically;
	
	public StageSpecificSpinners(final Composite parent, final int type) {
		super(parent, type);
	}
	
	/**
	 * Discards the old controls and builds one spinner per label inside a fresh input grid;
	 * spinners[i] belongs to stage i + 1.
	 */
	private void refreshUI() {
		clear();
		spinners = new Spinner[labels.size()];
		
		InputGrid ig = createControl(InputGrid.class, 0, false);
		int i = -1;
		for (String label : labels) { 
			i++;
			// Stages are numbered from 1, so index 0 maps to stage 1.
			final int rank = i + 1;
			Spinner spinner = spinners[i] = ig.<Spinner> createInputControl(label, Spinner.class, SWT.BORDER);
			spinners[i].addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(final Event event) {
					// changes made by setValues are not passed on
					if (!modifyingProgrammatically) {
						System.err.println("Spinner was modified" + spinner.getSelection() + " event: " + event.text);
						values.setForStage(rank, spinner.getSelection());
						// Passing the change on as SWT.Selection lets listeners on this composite
						// treat it as one input control.
						notifyListeners(SWT.Selection, event);
					}
				}
			});
			// Spinners start at their current value from the held values, if any exist for that
			// stage.
			if (values != null && values.getForStage(rank) != null && values.getForStage(rank) != spinners[i].getSelection()) {
				spinners[i].setSelection(values.getForStage(i + 1));
			}
		}

		// Pack and layout are needed so the newly created spinners get sizes and positions.
		pack();
		layout();
	}

	/**
	 * Each stage contributes only its name; the spinner order follows the list order.
	 */
	public void setStages(final List<StageModelTemplate> stages) {
		labels = new ArrayList<String>();

		for (StageModelTemplate tpl : stages) {
			labels.add(tpl.name);
		}

		refreshUI();
	}

	public void setValues(final StageSpecificValues<Integer> stageSpecificValues) {
		values = stageSpecificValues;
		// Values are stored even without spinners and are applied on the next refresh.
		if (spinners != null && values != null) {
			for (int i = 0; i < spinners.length; i++) {
				Integer value = values.getForStage(i + 1);
				// Only differing, non-null values are written, so unchanged spinners raise no
				// modify events.
				if (spinners[i] != null && value != null && value != spinners[i].getSelection()) {
					try {
						modifyingProgrammatically = true;
						spinners[i].setSelection(value);
					} finally {
						// The finally block resets the flag even if setSelection throws, so later
						// user edits are not ignored.
						modifyingProgrammatically = false;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the object that the spinner listeners write into, so it reflects user edits in
	 * place.
	 */
	public StageSpecificValues<Integer> getValue() {
		return values;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// Disabling the composite alone does not change the look of the spinners, so each one is
		// switched as well.
		super.setEnabled(enabled);
		
		if (spinners == null) {
			return;
		}
		for (Spinner spinner : spinners) {
			if (spinner != null) {
				spinner.setEnabled(enabled);
			}
		}
	}

	/**
	 * The provider is only stored here.
	 */
	public void setLabelProvider(final ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}
}
