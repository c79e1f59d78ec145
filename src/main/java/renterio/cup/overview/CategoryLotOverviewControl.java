/*
 * Builds one bordered row of overview columns for a category: a name column created once, then a
 * free-teams column and one stage column for each stage of the edition, all rebuilt on each
 * setCategory. Stage columns share a colour map keyed by the initial stage's transition targets. A
 * click on a stage column is forwarded to the registered listener as a hyperlink event that
 * carries that stage.
 */
package renterio.cup.overview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;

import renterio.cup.overview.column.FreeTeamsColumn;
import renterio.cup.overview.column.NameColumn;
import renterio.cup.overview.column.StageColumn;
import renterio.util.GUI;

public class CategoryLotOverviewControl extends Composite {
	
	/**
	 * Holds only the columns that setCategory rebuilds; the name column is kept out of this list,
	 * so it survives rebuilds.
	 */
	private List<CategoryLotOverviewColumn> columns = new ArrayList<CategoryLotOverviewColumn>();

	private NameColumn nameColumn = new NameColumn(this, SWT.NONE);

	private IHyperlinkListener listener;
	private LocalCategory category;

	public CategoryLotOverviewControl(Composite parent, int type) {
		super(parent, type | SWT.BORDER);
		GUI.highlight(this);
	}

	public void removeNameColumn() {
	}
	
	public void setCategory(LocalCategory category) {
		this.category = category;
		setRedraw(false);
		for(CategoryLotOverviewColumn column : columns) {
			column.dispose();
		}
		columns.clear();
		
		columns.add(new FreeTeamsColumn(this, SWT.NONE));
		
		List<Stage> stages = new ArrayList<Stage>(category.getEdition().getInitialStage().getTransition().getAllTargets());
		
		Map<Stage, Color> colors = new HashMap<Stage, Color>();
		Color[] cs = new Color[]{
				GUI.SWTColor(GUI.RGB_LOT_BLUE),
				GUI.SWTColor(GUI.RGB_LOT_GREEN),
				GUI.SWTColor(GUI.RGB_LOT_ORANGE),
				GUI.SWTColor(GUI.RGB_LOT_PURPLE),
				GUI.SWTColor(GUI.RGB_LOT_RED),
				GUI.SWTColor(GUI.RGB_LOT_YELLOW)};
				
		// Colours cycle through the six entries: with eight target stages, the seventh gets blue
		// again (6 % 6 = 0) and the eighth gets green.
		for(int i=0; i < stages.size(); i++)
			colors.put(stages.get(i), cs[i % cs.length]);
		
		for(final Stage stage : category.getEdition().getStages()) {
			StageColumn sc = new StageColumn(this, SWT.NONE);
			sc.setStage(stage);
			sc.setStageColors(colors);
			sc.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					// Reads the field at click time, so it uses whichever listener
					// addHyperlinkListener set last.
					listener.linkActivated(new HyperlinkEvent(CategoryLotOverviewControl.this, stage, "", 0));
				}
			});
			columns.add(sc);
		}
		
		for(CategoryLotOverviewColumn column : columns)
			column.setCategory(category);
		
		if (nameColumn != null)
			nameColumn.setCategory(category);
		
		setRedraw(true);
	}

	public void addHyperlinkListener(IHyperlinkListener listener) {
		this.listener = listener;
		
		if (nameColumn != null)
			nameColumn.addHyperlinkListener(listener);
	}

	/**
	 * Returns a new list with the name column first, followed by the rebuilt columns, in the
	 * left-to-right order the layout places them.
	 */
	public List<CategoryLotOverviewColumn> getColumns() {
		List<CategoryLotOverviewColumn> columns = new ArrayList<CategoryLotOverviewColumn>();
		if (nameColumn != null)
			columns.add(nameColumn);
		columns.addAll(this.columns);
		return columns;
	}

	public void refresh() {
		if (category != null) {
			setRedraw(false);
			setCategory(category);
			// SWT stacks setRedraw calls, so the extra false around setCategory's own pair keeps
			// painting off until this timer re-enables it one second later, unless the control was
			// disposed meanwhile.
			Display.getDefault().timerExec(1000, new Runnable() {
				@Override
				public void run() {
					if (!isDisposed())
						setRedraw(true);
				}
			});
		}
	}
}
