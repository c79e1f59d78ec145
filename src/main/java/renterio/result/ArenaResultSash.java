/*
 * Lists one arena's matches for a chosen edition day in the left pane, and shows one match's
 * scorer details in the right pane. setArena must run first: it stores the arena and selection
 * handler and loads the edition's play days into the date selector. show() then picks today or the
 * first play day, and each date choice rebuilds the scoreboard list through show(EditionDay). A
 * scoreboard's advanced button fills the right pane via createAdvancedScoreboard. When the shell
 * is at least 1800 pixels wide, both panes share the space; below that, only one pane is visible
 * at a time and a back button returns to the list.
 */
package renterio.result;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.schedule.iface.Arena;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.DateSelector;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionHandler;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.util.GUI;

public class ArenaResultSash extends SashForm {

	private DateSelector dateSelector;
	private Arena arena;
	private SelectionHandler sh;
	private ColumnGrid matches;
	private ColumnGrid right;
	/**
	 * Layout mode last applied; the resize listener compares it with isWide() so the weights
	 * change only when the threshold is crossed.
	 */
	private boolean wide;

	public ArenaResultSash(Composite parent, int style) {
		super(parent, style);
		SASH_WIDTH = 12;
		ColumnGrid left = new ColumnGrid(this, SWT.NONE);
		right = new ColumnGrid(this, SWT.NONE);
		right.setMargin(24);
		RowGrid row;
		row = left.createControl(RowGrid.class, SWT.NONE, false);
		row.createControl(CLabel.class, SWT.NONE, true);
		dateSelector = row.createControl(DateSelector.class, SWT.DROP_DOWN, false);
		dateSelector.addSWTCalendarListener(new SWTCalendarListener() {
			public void dateChanged(SWTCalendarEvent event) {
				show(sh.getEdition().getEditionDay(event.getCalendar().getTime()));
			}
		});
		GUI.setLarge(dateSelector);
		row.createControl(CLabel.class, SWT.NONE, true);
		ScrolledComposite sc = left.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		// Sizes the list to the scroll area's width minus 60 so content wraps instead of widening;
		// with a parent 500 wide the size is computed for 440.
		matches = new ColumnGrid(sc, SWT.NONE) {
			@Override
			public Point computeSize(int wHint, int hHint) {
				Point p = super.computeSize(getParent().getSize().x - 60, hHint);
				return p;
			}
		};
		sc.setContent(matches);
		matches.setPack(false);
		right.createControl(CLabel.class, SWT.NONE, true);
		CLabel instructions = right.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
		instructions.setText(T.T("Klicka på \"Visa mål\"-knappen för att visa information om målgörare här..."));
		GUI.setLarge(instructions);
		GUI.setGray(instructions);
		right.createControl(CLabel.class, SWT.NONE, true);
		// Weights {1, 1} show both panes side by side; {1, 0} shows only the match list.
		if(isWide()) {
			wide = true;
			setWeights(new int[]{1, 1});
		}
		else {
			setWeights(new int[]{1, 0});
		}
		addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {}
			public void controlResized(ControlEvent e) {
				// Growing past the threshold resets the right pane to the instruction text and
				// drops any shown details; shrinking only changes the weights.
				if(isWide() && !wide) {
					wide = true;
					right.clear();
					right.createControl(CLabel.class, SWT.NONE, true);
					CLabel instructions = right.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
					instructions.setText(T.T("Klicka på \"Visa mål\"-knappen för att visa information om målgörare här..."));
					GUI.setLarge(instructions);
					GUI.setGray(instructions);
					right.createControl(CLabel.class, SWT.NONE, true);
					setWeights(new int[]{1, 1});
				}
				else if(!isWide() && wide) {
					wide = false;
					setWeights(new int[]{1, 0});
				}
			}
		});
		GUI.highlight(left);
		GUI.highlight(matches);
	}

	public void setArena(Arena arena, SelectionHandler sh) {
		this.arena = arena;
		this.sh = sh;
		List<Calendar> playDays = new ArrayList<Calendar>();
		// Passed empty, so only play days are given to the date selector.
		List<Calendar> otherDays = new ArrayList<Calendar>();
		for(EditionDay day : sh.getEdition().getEditionDays())
			if(day.isPlayday()) playDays.add(Util.createFromDate(day.getDate()));
		dateSelector.setDays(playDays, otherDays);
	}

	public void show() {
		// Uses today's edition day if today is in the edition. When setCalendar returns false, the
		// list is rebuilt here directly.
		EditionDay day = sh.getEdition().getEditionDay(new Date());
		if(day != null) {
			if(!dateSelector.setCalendar(day.getBeginningOfDay())) {
				show(sh.getEdition().getEditionDay(dateSelector.getCalendar().getTime()));
			}
		}
		else {
			// Outside the edition, falls back to the first play day; with no play days, get(0)
			// throws IndexOutOfBoundsException.
			if(!dateSelector.setCalendar(sh.getEdition().getPlayDays().get(0).getBeginningOfDay()))
				show(sh.getEdition().getEditionDay(dateSelector.getCalendar().getTime()));
		}
	}

	public void show(EditionDay day) {
		// Drawing is suspended while the list is cleared and refilled, and restored after layout.
		matches.setRedraw(false);
		Control firstToShow = null;
		matches.clear();
		List<Match> ms = arena.getMatches(day);
		if(ms.isEmpty()) {
			matches.createControl(CLabel.class, SWT.NONE, true);
			CLabel instructions = matches.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
			instructions.setText(T.T("Inga matcher här idag. \nVälj en annan dag här ovanför."));
			GUI.setLarge(instructions);
			GUI.setGray(instructions);
			matches.createControl(CLabel.class, SWT.NONE, true);
		}
		else {
			for(final Match m : arena.getMatches(day)) {
				Scoreboard sb = matches.createControl(Scoreboard.class, SWT.NONE, false);
				sb.setMatch(m, sh);
				// Remembers the first unfinished match so the list can scroll to it once layout
				// has given it a position.
				if(firstToShow == null && !m.isFinished()) firstToShow = sb;
				sb.addAdvancedSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						createAdvancedScoreboard(m);
						// In narrow mode the list is hidden so the details pane takes the whole
						// width.
						if(!isWide()) setWeights(new int[]{0, 1});
					}
				});
			}
		}
		matches.getParent().layout();
		matches.layout();
		matches.setRedraw(true);
		// The cast holds because the constructor placed matches inside a ScrolledComposite.
		if(firstToShow != null) ((ScrolledComposite) matches.getParent()).scrollTo(firstToShow.getLocation().y);
		GUI.highlight(matches);
	}

	public void createAdvancedScoreboard(Match m) {
		right.clear();
		right.setRedraw(false);
		// A back button is added only in narrow mode, since in wide mode the list stays visible.
		if(!isWide()) {
			RowGrid row = right.createControl(RowGrid.class, SWT.NONE, false);
			row.createControl(CLabel.class, SWT.NONE, true);
			Button b = row.createControl(Button.class, SWT.NONE, false);
			b.setText(T.T("Återvänd till matchlista"));
			GUI.setImage(b, "images/results/back.png");
			GUI.setMedium(b);
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setWeights(new int[]{1, 0});
				}
			});
			row.createControl(CLabel.class, SWT.NONE, true);
		}
		// Cups using the live module get the advanced scoreboard; all others get the player
		// scoreboard.
		if(sh.getCup().uses(Cup.Modules.live)) {
			AdvancedScoreBoard asb = right.createControl(AdvancedScoreBoard.class, SWT.NONE, true);
			asb.setMatch(m, sh);
			asb.layout();
		}
		else {
			PlayerScoreBoard psb = right.createControl(PlayerScoreBoard.class, SWT.NONE, true);
			psb.setMatch(m, sh);
			psb.layout();
		}
		right.layout();
		right.getParent().layout();
		right.setRedraw(true);
	}

	public boolean isWide() {
		// Measures the shell, not this sash, so the mode follows the window width.
		return getShell().getSize().x >= 1800;
	}

	public void hide() {
		// Clears only the match list; the right pane keeps its content.
		matches.clear();
		matches.getParent().layout();
		matches.layout();
	}

}
