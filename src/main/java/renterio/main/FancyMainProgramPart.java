/*
 * Builds the publishing and mail overview page as three side-by-side columns of overview controls.
 * Which controls exist depends on the cup's modules, the current admin's resources and
 * HierarchyGuard.isGod. doCreateContent creates them and leaves the optional ones null, and show
 * later hands the inherited sh to each control that exists. show uses mainGrid, so it can only run
 * after doCreateContent.
 */
package renterio.main;

import common.T;
import common.Util;
import common.log.Logga;
import common.privileges.HierarchyGuard;

import java.awt.Image;

import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.main.overview.ApiOverviewControl;
import renterio.main.overview.GDPROverviewControl;
import renterio.main.overview.LinksOverviewControl;
import renterio.main.overview.LodgingOverviewControl;
import renterio.main.overview.LotOverviewControl;
import renterio.main.overview.MailOverviewControl;
import renterio.main.overview.MapOverviewControl;
import renterio.main.overview.PrintOverviewControl;
import renterio.main.overview.RefereeOverviewControl;
import renterio.main.overview.RegRefOverviewControl;
import renterio.main.overview.ResultsOverviewControl;
import renterio.main.overview.SMSOverviewControl;
import renterio.main.overview.SchedulingOverviewControl;
import renterio.main.overview.SportwayOverviewControl;
import renterio.main.overview.TeamRegistrationOverviewControl;
import renterio.main.overview.TimeOverviewControl;
import renterio.util.GUI;

public class FancyMainProgramPart extends ProgramPart {
	/**
	 * Root container returned by doCreateContent; it holds the three columns in order: publish,
	 * day/print, economy.
	 */
	private RowGrid mainGrid;

	/**
	 * Publishing column, placed inside a vertically scrolled composite; the controls placed in it
	 * are linked to that composite as their layout ancestor.
	 */
	private ColumnGrid publishColumn;
	private LotOverviewControl oc;
	private TeamRegistrationOverviewControl oc2;
	private SchedulingOverviewControl oc3;
	private LodgingOverviewControl oc4;

	/**
	 * Second column, also scrolled, but its controls are not given a layout ancestor.
	 */
	private ColumnGrid dayPrintColumn;

	private RegRefOverviewControl oc5;
	private RefereeOverviewControl oc6;

	/**
	 * Third column, created directly in mainGrid with no scrolling.
	 */
	private ColumnGrid economyColumn;

	private TimeOverviewControl tc;
	private SMSOverviewControl sms;
	private LinksOverviewControl links;

	private ResultsOverviewControl roc;
	private MailOverviewControl epc;
	private PrintOverviewControl pc;
	private MapOverviewControl mapoc;
	private SportwayOverviewControl sportway;
	private ApiOverviewControl api;
	private GDPROverviewControl gdpr;

	/**
	 * Reports the part as disposable without releasing any of its controls here.
	 */
	@Override
	public boolean dispose() {
		return true;
	}

	@Override
	protected Composite doCreateContent(Composite parent) {

		Util.tick();
		mainGrid = new RowGrid(parent, 0);
		mainGrid.removeMargins();

		// Both columns go inside a ScrolledComposite. setContent makes the ColumnGrid the scrolled
		// area, and setPack(false) is applied to each column.
		ScrolledComposite sc = mainGrid.createControl(ScrolledComposite.class, SWT.VERTICAL, false, 400);
		publishColumn = new ColumnGrid(sc, 0);
		sc.setContent(publishColumn);
		publishColumn.setSpacing(12);
		publishColumn.setPack(false);
		Util.tack("FancyMainProgramPart.doCreateContent() ... 2");

		ScrolledComposite sc2 = mainGrid.createControl(ScrolledComposite.class, SWT.VERTICAL, true, 400);
		dayPrintColumn = new ColumnGrid(sc2, 0);
		sc2.setContent(dayPrintColumn);
		dayPrintColumn.setSpacing(12);
		dayPrintColumn.setPack(false);
		Util.tack("FancyMainProgramPart.doCreateContent() ... 3");
		economyColumn = mainGrid.createControl(ColumnGrid.class, 0, true, 250);
		economyColumn.setSpacing(12);
		economyColumn.setPack(false);
		Util.tack("FancyMainProgramPart.doCreateContent() ... 4");

		// Order of creation sets the top-to-bottom order in the column: team registration,
		// optional lodging, map, lot, scheduling, optional referee pair, results.
		oc2 = publishColumn.createControl(TeamRegistrationOverviewControl.class, 0, false);
		oc2.setLayoutAncestor(sc);
		Util.tack("FancyMainProgramPart.doCreateContent() ... 5");
		if (sh.getCup().uses(Cup.Modules.lodging)) {
			oc4 = publishColumn.createControl(LodgingOverviewControl.class, 0, false);
			oc4.setLayoutAncestor(sc);
			Util.tack("FancyMainProgramPart.doCreateContent() ... 6");

		}
		mapoc = publishColumn.createControl(MapOverviewControl.class, 0, false);
		mapoc.setLayoutAncestor(sc);
		Util.tack("FancyMainProgramPart.doCreateContent() ... 6.5");

		oc = publishColumn.createControl(LotOverviewControl.class, 0, false);
		oc.setLayoutAncestor(sc);
		Util.tack("FancyMainProgramPart.doCreateContent() ... 7");

		oc3 = publishColumn.createControl(SchedulingOverviewControl.class, 0, false);
		oc3.setLayoutAncestor(sc);
		Util.tack("FancyMainProgramPart.doCreateContent() ... 8");

		// The referee module adds both referee controls together, or neither.
		if (sh.getCup().uses(Cup.Modules.referee)) {
			oc5 = publishColumn.createControl(RegRefOverviewControl.class, 0, false);
			oc5.setLayoutAncestor(sc);
			Util.tack("FancyMainProgramPart.doCreateContent() ... 9");
			oc6 = publishColumn.createControl(RefereeOverviewControl.class, 0, false);
			oc6.setLayoutAncestor(sc);
			Util.tack("FancyMainProgramPart.doCreateContent() ... 10");
		}

		roc = publishColumn.createControl(ResultsOverviewControl.class, 0, false);
		roc.setLayoutAncestor(sc);
		Util.tack("FancyMainProgramPart.doCreateContent() ... 11");

		// The time control exists only for one specific cup id; for every other cup it stays null.
		if (sh.getCup().getId() == 515) {
			tc = dayPrintColumn.createControl(TimeOverviewControl.class, SWT.RESIZE, false);
			Util.tack("FancyMainProgramPart.doCreateContent() ... 12");
		}
		// Cups using the superinvite module get no mail control.
		boolean superinvite = sh.getCup().uses(Cup.Modules.superinvite);
		if (!superinvite) {
			epc = dayPrintColumn.createControl(MailOverviewControl.class, 0, false);
			Logga.Debug("GUI", "FancyMainProgramPart.doCreateContent() ... 13");
		}

		pc = dayPrintColumn.createControl(PrintOverviewControl.class, 0, false);
		Logga.Debug("GUI", "FancyMainProgramPart.doCreateContent() ... 14");
		// The GDPR control depends on the logged-in admin's regman resource rather than on a cup
		// module.
		if (CupAdmin.getCurrent().hasResource(Cup.Resources.regman)) {
			gdpr = economyColumn.createControl(GDPROverviewControl.class, 0, false);
		}
		// Either SMS module is enough to add the SMS control.
		if (sh.getCup().uses(Cup.Modules.sms) || sh.getCup().uses(Cup.Modules.manualSMS)) {
			sms = economyColumn.createControl(SMSOverviewControl.class, 0, false);
		}

		// Only users who pass HierarchyGuard.isGod get the API control, and also the Sportway
		// control if the cup uses that module.
		if (HierarchyGuard.isGod()) {
			if (sh.getCup().uses(Cup.Modules.sportway)) {
				sportway = economyColumn.createControl(SportwayOverviewControl.class, 0, false);
			}

			api = economyColumn.createControl(ApiOverviewControl.class, 0, false);
		}
		// Created last, so the links control sits at the bottom of the day/print column, below
		// print.
		links = dayPrintColumn.createControl(LinksOverviewControl.class, 0, false);

		return mainGrid;
	}

	@Override
	protected void doRefresh() {
		System.out.println("dorefresh");
		// Re-lays out and packs the whole grid so columns resize to fit controls whose content
		// changed.
		mainGrid.layout();
		mainGrid.pack();
	}

	@Override
	public Color getButtonColor() {
		// Uses the third colour of the system triad for this part's button.
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Publicera & mail");
	}

	@Override
	protected Image loadImage() {
		return null;
	}

	/**
	 * Passes the same sh to every control that doCreateContent created.
	 */
	@Override
	public void show() {
		// Turning redraw off during the handler updates and turning it back on after layout gives
		// a single repaint.
		mainGrid.setRedraw(false);
		oc.setSelectionHandler(sh);
		mapoc.setSelectionHandler(sh);
		oc2.setSelectionHandler(sh);
		oc3.setSelectionHandler(sh);
		// Null checks guard the controls that were created only under a module, resource or god
		// condition.
		if (oc4 != null)
			oc4.setSelectionHandler(sh);
		if (oc5 != null)
			oc5.setSelectionHandler(sh);
		if (oc6 != null)
			oc6.setSelectionHandler(sh);
		if (tc != null)
			tc.setSelectionHandler(sh);
		if (sms != null)
			sms.setSelectionHandler(sh);
		// the GDPR control only exists when the admin has the regman resource
		if (gdpr != null) {
			gdpr.setSelectionHandler(sh);
		}
		if (sportway != null)
			sportway.setSelectionHandler(sh);

		if (api != null)
			api.setSelectionHandler(sh);
		if (links != null)
			links.setSelectionHandler(sh);
		// The print and results controls are always created, so they need no null check.
		pc.setSelectionHandler(sh);
		roc.setSelectionHandler(sh);
		if (epc != null)
			epc.setSelectionHandler(sh);
		mainGrid.layout();
		mainGrid.setRedraw(true);
	}
}
