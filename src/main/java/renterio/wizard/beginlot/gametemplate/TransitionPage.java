/*
 * Lets the user rename each stage template and shows the transitions between stages. The page
 * builds a row of stage boxes, each an icon plus a name field, above a TransitionViewer fed with
 * the transitions list. Name edits are written straight into the shared StageTemplate objects.
 * Both leave and run hand the same transitions list back to the wizard.
 */
package renterio.wizard.beginlot.gametemplate;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.Icon;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.wizard.WizardPage;
import renterio.wizard.beginlot.BeginLotWizard;
import renterio.wizard.beginlot.StageTemplate;
import renterio.wizard.beginlot.TransitionTemplate;
import renterio.wizard.beginlot.gametemplate.transitions.TransitionViewer;

public class TransitionPage extends WizardPage {
	
	private List<StageTemplate> stages;
	private List<TransitionTemplate> transitions;
	private BeginLotWizard wizard;
	private TransitionViewer viewer;

	public TransitionPage(BeginLotWizard wizard,
						  List<StageTemplate> stages,
						  List<TransitionTemplate> transitions) {
		this.wizard = wizard;
		this.stages = stages;
		this.transitions = transitions;
		tipwidth = 160;
	}

	@Override
	public void init() {
	}

	@Override
	public boolean leave() {
		wizard.setTransitions(transitions);
		return true;
	}

	@Override
	public boolean run() {
		wizard.setTransitions(transitions);
		return true;
	}

	public void validate() {
	}

	@Override
	public Control createControl(Group g) {
		ColumnGrid body = g.createBody(ColumnGrid.class, 0);
		RowGrid rg = body.createControl(RowGrid.class, 0, false);
		// An invisible label is placed before and after the stage boxes to pad the row on both
		// sides.
		rg.createControl(CLabel.class, 0, true).setVisible(false);
		rg.removeMargins();
		// The stage is final so the anonymous listener below can capture it.
		for(final StageTemplate st : stages) {
			ColumnGrid cg = rg.createControl(ColumnGrid.class, 0, false);
			cg.removeMargins();
			Icon i = cg.createControl(Icon.class, SWT.BORDER, false);
			i.setBackgroundImage(wizard.getStageTypeImage(st.stage));
			InputGrid ig = cg.createControl(InputGrid.class, 0, false);
			ig.removeMargins();
			final Text t = ig.createInputControl("Namn:", Text.class, SWT.BORDER);
			// The name is set before the listener is added, so this initial text does not fire
			// modifyText while viewer is still unassigned. It is only created after the loop.
			t.setText(st.name);
			t.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent event) {
					// Writes the new name into the shared StageTemplate, then refreshes the
					// transition viewer.
					st.name = t.getText();
					viewer.refresh();
					validate();
				}
			});
		}
		rg.createControl(CLabel.class, 0, true).setVisible(false);
		viewer = body.createControl(TransitionViewer.class, 0, true);
		viewer.setInput(transitions);
		return body;
	}

	@Override
	public String getLabel() {
		return "Övergångar mellan stadierna";
	}

	@Override
	public String getTipText() {
		return "Övergångar";
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
