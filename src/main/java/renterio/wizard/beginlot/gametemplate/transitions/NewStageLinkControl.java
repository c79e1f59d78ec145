/*
 * Builds the editing row for a transition that is not yet in the shared list: a number label,
 * read-only combos for group type, group size and places, and OK and Cancel buttons. setStageLink
 * must run after construction, because the buttons and combo listeners rely on the viewer, list
 * and draft it stores. The combo listeners write every change straight into the draft. OK appends
 * the draft to the list and rebuilds the viewer, while Cancel only rebuilds, which drops this row
 * because the viewer recreates rows from the list alone.
 */
package renterio.wizard.beginlot.gametemplate.transitions;

import java.util.List;

import modules.cup.impl.Transitions.StageLink.TransitionType;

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
import renterio.util.GUI;
import renterio.wizard.beginlot.TransitionTemplate;

public class NewStageLinkControl extends RowGrid {

	private TransitionTemplate link;
	private List<TransitionTemplate> transitions;
	private Label index;
	private ComboViewer groupType, groupSize, position;
	private TransitionViewer viewer;
	private Button add, cancel;

	/**
	 * Copies all three combo selections into the draft on any change. Unlike the row for an
	 * existing transition, it does not refresh the viewer, so the draft stays out of the list
	 * until OK.
	 */
	private class SelectionChangedListener implements
			ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			link.size = (Integer) GUI.getSelection(groupSize);
			link.rank = (Integer) GUI.getSelection(position);
			link.type = (TransitionType) GUI.getSelection(groupType);
		}
	}

	public NewStageLinkControl(Composite parent, int type) {
		super(parent, type);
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
		add = createControl(Button.class, SWT.NONE, false, 53);
		add.setText("OK");
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The refresh re-sorts the list and recreates every row from it, so this draft row
				// is replaced by a normal row for the new transition.
				transitions.add(link);
				viewer.refresh();
			}
		});
		cancel = createControl(Button.class, SWT.NONE, false, 53);
		cancel.setText("Cancel");
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Rebuilding from the list discards this row and its draft, since the draft was
				// never added.
				viewer.refresh();
			}
		});
		createControl(Label.class, SWT.NONE, true);
		groupSize.setInput(new Object[] { 0, 30 });
		position.setInput(new Object[] { 0, 30 });
		groupType.setInput(TransitionType.values());
	}

	public void setStageLink(TransitionViewer viewer,
			List<TransitionTemplate> transitions, TransitionTemplate link) {
		this.transitions = transitions;
		this.link = link;
		this.viewer = viewer;

		// Selections are set before any listener is added, so these programmatic choices do not
		// write back into the draft.
		groupType.setSelection(new StructuredSelection(link.type));
		groupSize.setSelection(new StructuredSelection(link.size));
		position.setSelection(new StructuredSelection(link.rank));

		// Each filter gets the draft's current values, so it keeps those values visible while
		// hiding choices that another transition from the same source already uses. These values
		// are fixed here and are not updated when the combos change.
		TypeFilter typeFilter = new TypeFilter(transitions);
		typeFilter.setGroupSize(link.size);
		typeFilter.setPosition(link.rank);
		typeFilter.setGroupType(link.type);
		typeFilter.setSource(link.source);
		groupType.addFilter(typeFilter);
		PositionFilter positionFilter = new PositionFilter(transitions);
		positionFilter.setGroupSize(link.size);
		positionFilter.setGroupType(link.type);
		positionFilter.setPosition(link.rank);
		positionFilter.setSource(link.source);
		position.addFilter(positionFilter);
		SizeFilter sizeFilter = new SizeFilter(transitions);
		sizeFilter.setGroupType(link.type);
		sizeFilter.setPosition(link.rank);
		sizeFilter.setGroupSize(link.size);
		sizeFilter.setSource(link.source);
		groupSize.addFilter(sizeFilter);
		// The place labels depend on the draft's source, size and type, and are read whenever the
		// combo asks for a label.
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

	/**
	 * Shown as the number followed by a dot, matching the numbering of existing rows.
	 */
	public void setIndex(int index) {
		this.index.setText(index + ".");
	}
}
