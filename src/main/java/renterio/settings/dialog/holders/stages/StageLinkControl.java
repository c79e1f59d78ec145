/*
 * Builds one row for editing an existing stage transition: a number label, combos for type, group
 * size and position, and a remove button. setStageLink binds the link, the transitions model and
 * the owning viewer. It then selects the link's values and installs duplicate-hiding filters and
 * the range label provider, and only after that attaches listeners. Each combo change is written
 * straight into the model through handleSingleChange, and removal goes through removeObject. Both
 * then refresh the viewer.
 */
package renterio.settings.dialog.holders.stages;

import common.T;

import modules.cup.impl.Transitions;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.RowGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.object.IModel;
import renterio.util.GUI;

public class StageLinkControl extends RowGrid {

	private StageTransitionsModel.StageTransitionModelTemplate link;
	private IModel<StageTransitionsModel.StageTransitionModelTemplate> transitions;
	private TransitionViewer viewer;

	/**
	 * Rereads all three combos on any change, so the whole link is updated before the model is
	 * told of the single change and the viewer redraws.
	 */
	private class SelectionChangedListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent pArg0) {
			link.divisionSize = (Integer) GUI.getSelection(groupSize);
			link.maxTeamRank = (Integer) GUI.getSelection(position);
			link.type = (Transitions.StageLink.TransitionType) GUI.getSelection(groupType);
			transitions.handleSingleChange(link);
			viewer.refresh();
		}
	}

	private Label index;

	private ComboViewer groupType;

	private ComboViewer groupSize;

	private ComboViewer position;

	private Button remove;

	public StageLinkControl(Composite pParent, int pStyle) {
		super(pParent, pStyle);
		setPack(false);
		removeMargins();
		createControl(Label.class, SWT.NONE, true);

		index = createControl(Label.class, SWT.RIGHT, false, 10);
		GridData data = (GridData) index.getLayoutData();
		data.verticalIndent = 3;
		groupType = createViewer(ComboViewer.class, SWT.READ_ONLY, false, 70);
		groupType.setContentProvider(new ArrayContentProvider());
		groupType.setLabelProvider(new GroupTypeLabelProvider());

		groupSize = createViewer(ComboViewer.class, SWT.READ_ONLY, false, 70);
		groupSize.setContentProvider(new NumberContentProvider());
		groupSize.setLabelProvider(new SizeLabelProvider());
		
		position = createViewer(ComboViewer.class, SWT.READ_ONLY, false, 70);
		position.setContentProvider(new NumberContentProvider());

		remove = createControl(Button.class, SWT.NONE, false, 110);
		remove.setText(T.T("Ta bort"));
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent pArg0) {
				// Removal and the refresh depend on setStageLink having set transitions, link and
				// viewer.
				transitions.removeObject(link);
				viewer.refresh();
			}
		});
		
		groupSize.setInput(new Object[] { 0, 30 });
		position.setInput(new Object[] { 0, 30 });
		groupType.setInput(Transitions.StageLink.TransitionType.values());
	}

	public void setStageLink(TransitionViewer viewer, IModel<StageTransitionsModel.StageTransitionModelTemplate> pTransitions,
		StageTransitionsModel.StageTransitionModelTemplate pLink) {
		transitions = pTransitions;
		link = pLink;
		this.viewer = viewer;
		groupType.setSelection(new StructuredSelection(link.type));
		groupSize.setSelection(new StructuredSelection(Integer.valueOf(link.divisionSize)));
		// The size and position combos are disabled for manual transitions. This is decided only
		// when the link is bound, not in the selection listener.
		groupSize.getControl().setEnabled(link.type != Transitions.StageLink.TransitionType.manual);
		// Position is selected from maxTeamRank, boxed with Integer.valueOf so it can equal the
		// Integer elements in the combo.
		position.setSelection(new StructuredSelection(Integer.valueOf(link.maxTeamRank)));
		position.getControl().setEnabled(link.type != Transitions.StageLink.TransitionType.manual);

		// install filters
		TypeFilter filter = new TypeFilter(pTransitions);
		// The filters keep these values as the row's own. Because listeners are attached
		// afterwards, the selections above neither write back into the link nor trigger
		// handleSingleChange.
		filter.setGroupSize(link.divisionSize);
		filter.setPosition(link.maxTeamRank);
		filter.setGroupType(link.type);
		filter.setSource(link.from);
		groupType.addFilter(filter);

		PositionFilter filter2 = new PositionFilter(pTransitions);
		filter2.setGroupSize(link.divisionSize);
		filter2.setGroupType(link.type);
		filter2.setPosition(link.maxTeamRank);
		filter2.setSource(link.from);
		position.addFilter(filter2);

		SizeFilter filter3 = new SizeFilter(pTransitions);
		filter3.setGroupType(link.type);
		filter3.setPosition(link.maxTeamRank);
		filter3.setGroupSize(link.divisionSize);
		filter3.setSource(link.from);
		groupSize.addFilter(filter3);
		
		PositionLabelProvider lp = new PositionLabelProvider(transitions);
		lp.setTransition(link);
		position.setLabelProvider(lp);
		position.refresh();
		
		groupType.refresh();
		groupSize.refresh();
		
		groupType.addSelectionChangedListener(new SelectionChangedListener());
		groupSize.addSelectionChangedListener(new SelectionChangedListener());
		position.addSelectionChangedListener(new SelectionChangedListener());

		pack();
		layout();
	}

	public void setIndex(int i) {
		index.setText(i + ".");
		// Row 0 keeps its remove button disabled, so the first transition cannot be removed from
		// this row.
		if(i == 0) remove.setEnabled(false);
	}

}
