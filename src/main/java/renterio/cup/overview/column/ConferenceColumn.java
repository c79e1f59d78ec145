/*
 * Shows a stage's divisions as conferences in two stacked rows. The large row has one size icon
 * per conference, overlaid with an empty-slot image when it has open slots. The small row has a
 * composite icon and a text summary of groups, empty slots and matches. Divisions for the stage
 * given to setStage are loaded in a background task before both rows are filled. Resizing shows
 * the small row whenever the column is narrower than its full width.
 */
package renterio.cup.overview.column;

import com.google.common.base.Function;

import common.T;
import common.Util;

import java.util.List;
import java.util.Map;

import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Composite;

import renterio.Icon;
import renterio.RowGrid;
import renterio.async.AsyncTask;
import renterio.cup.overview.CategoryLotOverviewColumn;
import renterio.util.GUI;

public class ConferenceColumn extends CategoryLotOverviewColumn {

	private Stage stage;
	private List<Division> divisions;
	private RowGrid largeRow;
	private RowGrid smallRow;
	private StackLayout layout = new StackLayout();
	
	public ConferenceColumn(Composite parent, int style) {
		super(parent, style);
		this.setLayout(layout);
		
		largeRow = new RowGrid(this, SWT.NONE);
		smallRow = new RowGrid(this, SWT.NONE);
		layout.topControl = largeRow;
		
		
		this.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent event) {
				// The full width is recomputed on each resize, so the threshold is 150 until
				// divisions have loaded.
				if (getSize().x < calculateLargeWidth())
					layout.topControl = smallRow;
				else
					layout.topControl = largeRow;
				ConferenceColumn.this.layout();
			}
			public void controlMoved(ControlEvent event) {							
			}			
		});
		
		GUI.highlight(largeRow);
		GUI.highlight(smallRow);
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	@Override
	public int calculateSmallWidth() {
		if (divisions == null)
			return 150;
		return 150;
	}

	@Override
	public int calculateLargeWidth() {
		if (divisions == null)
			return 150;
		// Allows 60 pixels per division plus 20: four divisions need 260.
		return divisions.size() * 60 + 20;
	}

	@Override
	public void setCategory(final LocalCategory category) {
		new AsyncTask() {
			@Override
			protected void updateGUI() {
				int emptySlots = 0;
				int matches = 0;
				// Every division is cast to Conference; the empty-slot and match counts add up
				// over all of them.
				for(Division d : divisions) {
					Conference conference = (Conference) d;
					int nrTeams = conference.getTeams().size();
					int size = conference.size();
					emptySlots += (size - nrTeams);
					matches += conference.getMatches().size();
					
					Icon icon = largeRow.createControl(Icon.class, SWT.NONE, false);
					GUI.syncSetImage(icon, "images/lot/size" + ((Conference)d).size() + ".png");
					if (size > nrTeams) {
						icon.setForegroundImage(GUI.loadImage("images/lot/empty" + (size - nrTeams) + ".png", false));
					}
					GUI.highlight(icon);
				}
				Map<Integer, Integer> map = Util.count(divisions, new Function<Division, Integer>() {
					@Override
					public Integer apply(Division input) {
						return ((Conference) input).size();
					}
				});
				
				String sum = "";
				for(Map.Entry<Integer, Integer> entry : map.entrySet()) {
					// Each map entry becomes value "x" key, joined by " + "; the final
					// three-character separator is cut off, and an empty map leaves the text
					// empty.
					sum += entry.getValue() + "x" + entry.getKey() + " + ";
				}
				if (!sum.isEmpty())
					sum = sum.substring(0, sum.length() - 3);
				
				Icon summaryIcon = smallRow.createControl(Icon.class, SWT.NONE, false);
				GUI.highlight(summaryIcon);
				summaryIcon.setBackgroundImage(GUI.loadImage("images/lot/composite.png", false));
				CLabel info = smallRow.createControl(CLabel.class, SWT.WRAP, false);
				GUI.highlight(info);
				info.setText(T.T("Grupper: X \n Y tomma platser\n Z matcher", sum, emptySlots, matches));
			}

			@Override
			protected void runTask() {
				// Uses the stage field as setStage left it when the task runs, and keeps the list
				// for the width calculations.
				LocalCategory lc = category.withStage(stage);
				divisions = lc.getDivisions();
			}
		}.start();
	}

}
