/*
 * Builds a row with its own background color for composing one new stage transition: a number
 * label, combos for type, group size and position, and OK and Cancel buttons. The constructor only
 * creates widgets and inputs. setStageLink must then bind the draft link, the transitions model
 * and the owning viewer, because every listener reads those fields. Combo changes are copied into
 * the draft link without touching the model. The draft reaches the model only when OK calls
 * addNew, and the viewer is then refreshed.
 */
package renterio.settings.dialog.holders.stages;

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
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.object.IModel;
import renterio.util.GUI;

public class NewStageLinkControl extends RowGrid {

	private StageTransitionsModel.StageTransitionModelTemplate link;
	private IModel<StageTransitionsModel.StageTransitionModelTemplate> transitions;
	private TransitionViewer viewer;

	/**
	 * One instance is attached to each of the three combos. On any change it rereads every combo,
	 * so the draft holds the full current triple. It then refreshes the position combo so its
	 * range labels are recomputed.
	 */
	private class SelectionChangedListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent pArg0) {
			link.divisionSize = (Integer) GUI.getSelection(groupSize);
			link.maxTeamRank = (Integer) GUI.getSelection(position);
			link.type = (Transitions.StageLink.TransitionType) GUI.getSelection(groupType);
			position.refresh();
		}
	}

	private Label index;

	private ComboViewer groupType;

	private ComboViewer groupSize;

	private ComboViewer position;

	private Button add;

	private Button cancel;

	public NewStageLinkControl(Composite pParent, int pStyle) {
		super(pParent, pStyle);
		setPack(false);
		createControl(Label.class, SWT.NONE, true);

		index = createControl(Label.class, SWT.RIGHT, false, 10);
		// The cast assumes createControl gave the label GridData; the indent moves the index label
		// 3 pixels down in its cell.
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

		add = createControl(Button.class, SWT.NONE, false, 53);
		add.setText("OK");
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent pArg0) {
				transitions.addNew(link);
				viewer.refresh();
			}
		});

		cancel = createControl(Button.class, SWT.NONE, false, 53);
		cancel.setText("Cancel");
		// Cancel adds nothing to the model and only refreshes the owning viewer; the draft link
		// keeps any edited fields.
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent pArg0) {
				viewer.refresh();
			}
		});
		
		// Both numeric combos get the same {0, 30} input, and the filters below cast each element
		// they are shown to Integer.
		groupSize.setInput(new Object[] { 0, 30 });
		position.setInput(new Object[] { 0, 30 });
		groupType.setInput(Transitions.StageLink.TransitionType.values());
		
		GUI.setBackground(this, GUI.SWTColor(GUI.RGB_YELLOW));
	}

	public void setStageLink(TransitionViewer viewer, IModel<StageTransitionsModel.StageTransitionModelTemplate> pTransitions,
		StageTransitionsModel.StageTransitionModelTemplate pLink) {
		transitions = pTransitions;
		link = pLink;
		this.viewer = viewer;
		// These selections are made before any listener is attached, so setting them does not copy
		// combo values back into the draft link.
		groupType.setSelection(new StructuredSelection(link.type));
		groupSize.setSelection(new StructuredSelection(Integer.valueOf(link.divisionSize)));
		ViewerHandler.select(position);

		// install filters
		TypeFilter filter = new TypeFilter(pTransitions);
		// Each filter stores the link's type, size, rank and source as they are now. None of these
		// setters is called again from this class, so later combo changes do not alter what a
		// filter treats as the row's own value.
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
	}

}
