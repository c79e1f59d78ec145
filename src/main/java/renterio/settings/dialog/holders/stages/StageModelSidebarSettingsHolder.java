/*
 * Shows a sidebar prompt only while the stage structure or the stage transitions have pending
 * changes. Listeners on both models call update(), which shows or hides the panel through the
 * inherited manager. buildUI builds a wrapped explanatory label and a checkbox whose state is
 * pushed straight into the transitions model's shouldUpdateTransitions flag. When the edition has
 * more than one sub-cup, both texts switch to variants that add a note about the settings covering
 * all of them.
 */
package renterio.settings.dialog.holders.stages;

import static common.T.T;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.AbstractSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.dialog.sidebar.SidebarShell;

@SidebarSettingsHolder.SidebarTitle("Stadier")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.question)
@SidebarSettingsHolder.SidebarLink(StageTemplateSettingsHolder.class)
public class StageModelSidebarSettingsHolder extends AbstractSidebarSettingsHolder {

	/**
	 * Read by update() to find out whether any stage was added or removed.
	 */
	private StagesModel stageModel;
	/**
	 * Read by update() for its changed state and written by the checkbox in buildUI through the
	 * supermodel.
	 */
	private StageTransitionsModel transitionsModel;

	public StageModelSidebarSettingsHolder(SuperModel supermodel) {
		this.stageModel = supermodel.stagesModel();
		this.transitionsModel = supermodel.stageTransitionsModel();

		// Only additions and removals of stages matter here, so only those two callbacks are
		// overridden.
		stageModel.addListener(new ModelChangeAdapter<StagesModel.StageModelTemplate>() {
			
			public void removed(StagesModel.StageModelTemplate object) {
				update();
			}
			
			public void added(StagesModel.StageModelTemplate object) {
				update();
			}
		});
		
		// Transitions can also change in place, so modelChanged and changed trigger a recheck as
		// well as add and remove.
		transitionsModel.addListener(new ModelChangeAdapter<StageTransitionsModel.StageTransitionModelTemplate>() {
			
			public void removed(StageTransitionsModel.StageTransitionModelTemplate object) {
				update();
			}
			
			public void modelChanged() {
				update();
			}
			
			public void changed(Collection<? extends StageTransitionsModel.StageTransitionModelTemplate> object) {
				update();				
			}
			
			public void added(StageTransitionsModel.StageTransitionModelTemplate object) {
				update();				
			}
		});
	}

	/**
	 * Recomputes visibility from current model state rather than from the event that fired. For
	 * example, a stage added with transitions untouched gives stagesChanged true and the panel is
	 * shown; once nothing is pending on either model it is hidden again.
	 */
	private void update() {
		boolean stagesChanged = stageModel.hasAdded() || stageModel.hasRemoved();
		boolean transitionsChanged = transitionsModel.isChanged();
		if (!stagesChanged && !transitionsChanged) {
			manager.hide();
		} else {
			manager.show();
		}
	}

	public Control buildUI(final SuperModel supermodel, ColumnGrid parent) {
		ColumnGrid cg = parent.createControl(ColumnGrid.class, 0, false);
		// More than one sub-cup selects the longer text that ends with a note about the settings
		// covering all of them.
		if (supermodel.getEdition().getSubCups().size() > 1) {
			cg.createControl(Label.class, SWT.WRAP, false).setText(
					T("Eftersom du lagt till eller tagit bort stadier från turneringen är det inte säkert att " +
							"övergångarna i de grupper du redan lottat stämmer. " +
							"Vill du att Cup Manager automatiskt ska gå igenom " +
							"och ändra alla övergångar så de stämmer med de nya inställningarna?\n\n" +
							"OBS! De nya inställningarna gäller för turneringens alla sporter!"));
		} else {
			cg.createControl(Label.class, SWT.WRAP, false).setText(
					T("Eftersom du lagt till eller tagit bort stadier från turneringen är det inte säkert att " +
							"övergångarna i de grupper du redan lottat stämmer. " +
							"Vill du att Cup Manager automatiskt ska gå igenom " +
							"och ändra alla övergångar så de stämmer med de nya inställningarna?"));
		}
		// An SWT check button starts unselected, so nothing reaches the model until the user ticks
		// it.
		final Button updateTransitions = cg.createControl(Button.class, SWT.CHECK, false);
		if (supermodel.getEdition().getSubCups().size() > 1) {
			updateTransitions.setText(T("Ja, räkna om alla övergångar för alla sporter"));
		} else {
			updateTransitions.setText(T("Ja, räkna om alla övergångar"));			
		}
		// Each toggle writes the current selection, so unticking sends false back to the model.
		updateTransitions.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				supermodel.stageTransitionsModel().shouldUpdateTransitions(updateTransitions.getSelection());
			}
		});
		return cg;
	}

	public void updateUI(SidebarShell.AsyncLayout layout) {
	}

	/**
	 * Short form of the label text, without the question and without the sub-cup note.
	 */
	public String getMessage() {
		return T("Eftersom du lagt till eller tagit bort stadier från turneringen är det inte säkert att " +
				"övergångarna i de grupper du redan lottat stämmer.");
	}
}
