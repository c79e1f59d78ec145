/*
 * Shows a sidebar error entry, linked to StageTransitionSettingsHolder, whenever the configured
 * transitions do not span the stages. The constructor subscribes to additions and removals in both
 * the stages model and the transitions model. Each such event reruns update, which consults
 * spansStages and toggles both the entry's visibility and the manifest's enabled state through the
 * inherited manager. The constructor never calls update itself, so the entry's state is first set
 * by the first such event.
 */
package renterio.settings.dialog.holders.stages;

import common.T;

import org.eclipse.swt.SWT;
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
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(StageTransitionSettingsHolder.class)
public class NoStageTransitionsSidebarSettingsHolder extends AbstractSidebarSettingsHolder {
	private StagesModel stageModel;
	private StageTransitionsModel transitionsModel;

	public NoStageTransitionsSidebarSettingsHolder(SuperModel supermodel) {
		this.stageModel = supermodel.stagesModel();
		stageModel.addListener(new ModelChangeAdapter<StagesModel.StageModelTemplate>() {
			@Override
			public void removed(StagesModel.StageModelTemplate pObject) {
				update();
			}

			@Override
			public void added(StagesModel.StageModelTemplate pObject) {
				update();
			}
		});

		transitionsModel = supermodel.stageTransitionsModel();
		transitionsModel.addListener(new ModelChangeAdapter<StageTransitionsModel.StageTransitionModelTemplate>() {
			@Override
			public void removed(StageTransitionsModel.StageTransitionModelTemplate pObject) {
				update();			}

			@Override
			public void added(StageTransitionsModel.StageTransitionModelTemplate pObject) {
				update();
			}
		});
	}
	
	/**
	 * The two manager calls always move together. Missing coverage shows the entry and disables
	 * the manifest, and full coverage hides the entry and re-enables the manifest.
	 */
	private void update(){
		if(!transitionsModel.spansStages(stageModel)){
			manager.show();
			manager.manifestEnabled(false);
		}else{
			manager.hide();		
			manager.manifestEnabled(true);
		}	}

	@Override
	public Control buildUI(SuperModel pTmp, ColumnGrid pBase) {
		ColumnGrid cg = pBase.createControl(ColumnGrid.class, SWT.NONE, false);
		// The panel shows the same text that getMessage returns, wrapped inside a nested column
		// grid.
		cg.createControl(Label.class, SWT.WRAP, false).setText(T.T("Du måste ha övergångar mellan alla turneringens stadier!"));
		return cg;
	}

	@Override
	public void updateUI(SidebarShell.AsyncLayout pNum) {}
	
	@Override
	public String getMessage() {		return T.T("Du måste ha övergångar mellan alla turneringens stadier!");	}

}
