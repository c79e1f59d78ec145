/*
 * Draws one match as a cell in a referee-assignment schedule: a row of 16-px referee icons, one
 * slot per position, then a centred title and subtitle over a background colour chosen by category
 * or by the current referee. Mouse movement turns pointer coordinates into a (position, referee)
 * slot through grabRefereePosition, stores it in refereeHoover and positionHoover, copies the
 * hovered referee into the shared RefereeManager and repaints. drawBodyFg then reads those same
 * fields to pick icons and text. A left click uses the same hit test to assign or unassign a
 * referee through the manager, or to make the referee the manager's current one. Entering the cell
 * shows a tooltip built by a cached task, and the context menu offers printing and per-referee
 * warning muting; setRefereeManager must be called before painting or mouse handling, since those
 * paths use the manager.
 */
package renterio.schedulenew.bundle.referee.component;

import common.T;
import common.Tuple;
import common.Util;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;
import common.task.CachedTask;
import common.task.StringTaskResult;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Match;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.bundle.referee.RefereeManager;
import renterio.schedulenew.bundle.referee.RefereeManager.RefereeWarnings;
import renterio.schedulenew.bundle.referee.RefereeOverviewSchedule;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.control.Schedule;
import renterio.swtbling.widgets.CustomElementDataProvider;
import renterio.swtbling.widgets.notifications.Bubble;
import renterio.swtbling.widgets.notifications.BubbleTag;
import renterio.swtbling.widgets.notifications.CenteringEdge;
import renterio.swtbling.widgets.notifications.VerticalLocation;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class ReferreMatchComponent extends ScheduleComponent<Match>{
	
	/**
	 * These templates are turned into label providers in the constructor, giving the category
	 * short name, the stage name and the category id as text.
	 */
	private static String CATEGORY_NAME_FORMAT = "<'category.shortName'>";
	private static String STAGE_NAME_FORMAT = "<'stage.name'>";
	private static String categoryid = "<'category.id'>";
	
	/**
	 * Icons shared by every instance and loaded once. drawBodyFg layers them at the same point,
	 * e.g. border_hoover with add or delete drawn on top.
	 */
	private static Image user;
	private static Image delete;
	private static Image border_hoover;
	private static Image border_partner;
	private static Image add;
	private static Image disabled;
	private static Image border;
	private static Image red;
	private static Image redCrossed;
	private static Image orange;
	private static Image brown;
	private static Image purple;
	
	static{
		// If a load throws, the crash is logged and the images not loaded yet stay null, but the
		// class still initializes.
		try{
			user = GUI.loadImage("images/silk/user.png", false);
			red = GUI.loadImage("images/silk/user_red.png", false);
			redCrossed = GUI.loadImage("images/silk/user_red_cross.png", false);
			orange = GUI.loadImage("images/silk/user_orange.png", false);
			brown = GUI.loadImage("images/silk/user_brown.png", false);
			purple = GUI.loadImage("images/silk/user_purple.png", false);
			delete = GUI.loadImage("images/silk/user_delete.png", false);
			border_hoover = GUI.loadImage("images/silk/user_border_hoover.png", false);
			border_partner = GUI.loadImage("images/silk/user_border_partner.png", false);
			add = GUI.loadImage("images/silk/user_add.png", false);
			disabled = GUI.loadImage("images/silk/user_disabled.png", false);
			border = GUI.loadImage("images/silk/user_border.png", false);
		}
		catch(Exception e){
			Logga.Crash(e);
		}
	}
	
	/**
	 * Builds the multi-line tooltip text for one match; the TaskManager runs it as a CachedTask,
	 * keyed by getKey.
	 */
	public static class GetToolTipInfoTask extends CachedTask{

		private Match match;

		public GetToolTipInfoTask(Match m) {
			this.match = m;
		}
		@Override
		protected TaskResult run(TaskListener listener, TaskCacheSession session) throws Exception {
			// Declares what the cached text depends on: referee data, this match's id and the
			// persistant taint.
			session.cacheMe(Taints.referee);
			session.cacheMe(Taints.match_id, match.getId());
			session.cacheMe(Taints.persistant);
			
			// The cup's format set turns this template into the pattern applied to the match name:
			// number, start time, home and away actors with their nations in parentheses, then
			// category, division and round.
			String format = Context.getContext().getCup().getFormats().format("''''<'nr'>'''\n<'date' format='fixDate..date(HH:mm)'>\n<*'matchActor_short' format='source(home)'*> <'home.address.nation.name' pre='(' post=')'>\n<*'matchActor_short' format='source(away)'*> <'away.address.nation.name' pre='(' post=')'>\n<'category.shortName'> <*'division_short' format='source(division)'*> <*'round_simple' format='source(round)'*>");
			String text = match.getName().format(format);


			Map<RefereePositions, Set<Referee>> positions = new MatchTimeWrapper(match).getRefereePositions();
			
			// A blank separator line is added only before the first referee, so a match with no
			// referees ends right after the match lines.
			boolean first = true;
			for(RefereePositions position : positions.keySet()){
				for(Referee r : positions.get(position)){
					if(first){
						text += "\n \n";
						first = false;
					}
					// Referees without a position are shown as "Name (nr)", the others as "Pos:
					// Name - nr".
					if(position == RefereePositions.None){
						text += r.getNameString() + " ("+ r.getRefereeNr()+")";
					}
					else{
						text += position.shortDescription() + ": " + r.getNameString() + " - "+ r.getRefereeNr() + "";
					}
					
					// The nation is appended only when it differs from the nation of the cup's own
					// address. Its name uses the context language, falling back to English.
					Nation n = r.getLocalRefereePostWrapperBulk().getNation();
					EntityAddressWrapper eaw = new EntityAddressWrapper(Context.getContext().getCup());
					if(n != null && !Util.equals(n, eaw.getNation())){
						text += " ("+ n.getNameString(Context.getContext().getLanguage().or(LanguageImpl.english())) + ")";
					}
					text += "\n";
				}				
			}
			
			
			
			return new StringTaskResult(text);
		}

		/**
		 * The key is derived from the match, so hovering the same match again can reuse the cached
		 * text.
		 */
		@Override
		public Object getKey() {
			return createKey(match);
		}
	}
	
	private class MouseMotionListenerImpl implements MouseMotionListener{
		@Override
		public void mouseDragged(MouseEvent event) {
		}
		@Override
		public void mouseEntered(MouseEvent event) {
			
			// The tooltip task runs synchronously inside the mouse event, and its result is cast
			// to StringTaskResult.
			Match m = getScheduleEntity().getEntity();

			
			StringTaskResult result = (StringTaskResult)TaskManager.me().run(new GetToolTipInfoTask(m));
			String text = result.getString();
			
			
			// The data provider reports the component's size and a point 50 px above its top-left
			// corner, converted from figure to display coordinates. The viewer's control is the
			// painted element.
			bubble = Bubble.createBubbleForCustomWidget(new CustomElementDataProvider() {
				@Override
				public org.eclipse.swt.graphics.Point getSize() {
					Dimension p = ReferreMatchComponent.this.getSize();
					return new org.eclipse.swt.graphics.Point(p.width, p.height);
				}

				@Override
				public org.eclipse.swt.widgets.Control getPaintedElement() {
					return viewer.getControl();
				}

				@Override
				public org.eclipse.swt.graphics.Point getLocation() {
					Point p = ReferreMatchComponent.this.getLocation();
					return schedule.toDisplayFromFigure(new org.eclipse.swt.graphics.Point(p.x, p.y - 50));
				}

			}, text, BubbleTag.NEW).setVerticalLocation(VerticalLocation.ABOVE)
					.setCenteringEdge(CenteringEdge.CENTER)
					.setFontHeight(11);
			
			bubble.show();

		}
		
		@Override
		public void mouseExited(MouseEvent event) {
			// The disposed bubble stays in the field until the next mouseEntered replaces it.
			if(bubble != null){
				bubble.deactivateBubble();
				bubble.dispose();
			}
			
			
			// Both hover fields are cleared on exit, and the manager's hover too, so other match
			// cells stop highlighting that referee. A repaint happens only when something was set.
			if(refereeHoover != null){
				refereeHoover = null;
				refereeManager.setHoover(null);
				schedule.getScheduleViewer().repaint();
			}
			
			if(positionHoover != null){
				positionHoover = null;
				schedule.getScheduleViewer().repaint();
			}
		}
		@Override
		public void mouseHover(MouseEvent event) {
		}
		@Override
		public void mouseMoved(MouseEvent e) {
			
			// The tuple can carry a null referee when an empty slot is hit while the manager has
			// no current referee.
			Tuple<RefereePositions,Referee> tuple = grabRefereePosition(e.x, e.y);
			Referee referee = null;
			RefereePositions position = null;
			if(tuple != null){
				referee = tuple.getSecond();
				position = tuple.getFirst();
			}
			
			// A repaint happens only on change. The hover is mirrored into the manager so every
			// cell can draw that referee specially, see the getHoover branch in drawBodyFg.
			if(referee != null && !referee.equals(refereeHoover)){
				refereeHoover = referee;
				refereeManager.setHoover(referee);
				schedule.getScheduleViewer().repaint();
			}
			else if(referee == null && refereeHoover != null){
				refereeHoover = null;
				refereeManager.setHoover(null);
				schedule.getScheduleViewer().repaint();
			}
			// A null position, meaning the pointer is outside all slots, clears positionHoover.
			if(position != positionHoover){
				positionHoover = position;
				schedule.getScheduleViewer().repaint();
			}
		}
	};
	
	private class MouseListenerImpl implements MouseListener{
		@Override
		public void mouseDoubleClicked(MouseEvent event) {
		}
		@Override
		public void mousePressed(MouseEvent e) {
			// Only the left button acts.
			if(e.button == 1){
				List<Referee> referees = getReferees(); //Domare som redan finns i matchen
				List<Referee> rs = refereeManager.getReferees(); //Valda domare
				
				Tuple<RefereePositions,Referee> tuple = grabRefereePosition(e.x, e.y);
				Referee ref = null;
				RefereePositions position = null;
				if(tuple != null){
					ref = tuple.getSecond();
					position = tuple.getFirst();
				}
				
				
				// For a selected referee (in rs): if not yet in the match, it is assigned at the
				// clicked position and the schedule, viewer and tables refresh. If already in the
				// match, it is unassigned and removed from the entity, without a schedule refresh.
				// An unselected referee becomes the manager's current referee. An empty slot with
				// no current referee yields null, and nothing changes.
				if(ref != null ){
					if(rs.contains(ref)){
						if(!referees.contains(ref)){
							ref.assignMatch(getScheduleEntity().getEntity(), position);
							refereeManager.refreshSchedule();
							refereeManager.refreshRefereeViewer();
							refereeManager.refreshRefereeTables();
							viewer.repaint();
						}
						else{
							ref.unAssignMatch(getScheduleEntity().getEntity());
							getScheduleEntity().removeReferee(ref);
							refereeManager.refreshRefereeViewer();
							refereeManager.refreshRefereeTables();
							viewer.repaint();
						}
					}
					else{
						refereeManager.setReferee(ref);
					}
				}
					
				
				// The schedule viewer is repainted after every left click, even one that hits no
				// slot.
				schedule.getScheduleViewer().repaint();
			}
		}
		@Override
		public void mouseReleased(MouseEvent event) {
		}
	}
	
	/**
	 * The manager is shared with the other match cells and is set after construction through
	 * setRefereeManager.
	 */
	private RefereeManager refereeManager;
	/**
	 * Written by mouseMoved and cleared by mouseExited; drawBodyFg reads both fields to choose
	 * icons and text.
	 */
	private Referee refereeHoover;
	private RefereePositions positionHoover;
	private Schedule schedule;
	private Bubble bubble;
	private ILabelProvider matchCategoryLabelProvider;
	private ILabelProvider matchStageLabelProvider;
	private ILabelProvider categoryLabelProvider;
	private ILabelProvider hiddenLabelProvider;
	
	/**
	 * The label providers are looked up once here. getBgColor and isRight treat non-empty text
	 * from hiddenLabelProvider as a hidden match.
	 */
	public ReferreMatchComponent(RefereeScheduleMatch match, ScheduleViewer viewer, Schedule schedule) {
		super(match, viewer, false);
		this.schedule = schedule;
		addMouseListener(new MouseListenerImpl());
		addMouseMotionListener(new MouseMotionListenerImpl());
		matchCategoryLabelProvider =  viewer.getLabelProvider(CATEGORY_NAME_FORMAT);
		matchStageLabelProvider = viewer.getLabelProvider(STAGE_NAME_FORMAT);
		categoryLabelProvider = viewer.getLabelProvider(categoryid);
		hiddenLabelProvider = viewer.getLabelProvider("<'hidden'>");
		setCursor(GUI.getCursor(SWT.CURSOR_HAND));
	}
	
	/**
	 * A new wrapper is built on every call.
	 */
	public MatchTimeWrapper getMatchTimeWrapper(){
		return new MatchTimeWrapper(getScheduleEntity().getEntity());
	}
	
	public List<Referee> getReferees(){
		return getScheduleEntity().getReferees();
	}
	
	public void setRefereeManager(RefereeManager refereeManager) {
		this.refereeManager = refereeManager;
	}

	@Override
	public void doShowMenu(){
		
		// The print item goes at index 0; below it, one submenu is added per referee found in the
		// match's position map.
		createMenuItem(0, T.T("Skriv ut..."), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Match m = getScheduleEntity().getEntity();
				// The print data holds only this match, with the cup taken from the viewer's
				// selection handler.
				MatchesPrintWrapper ppw = new MatchesPrintWrapper("TITLE",
						Collections.singletonList(m),
						getScheduleViewer().getSelectionHandler().getCup());

				PrintReport report = new PrintReport(
						"templates/matches.xslt",
						"templates/matches_referees.xslt",
						"templates/matchReport.xslt",
						"templates/matchReport_soccer.xslt",
						"templates/matchReport_handball.xslt",
						"templates/matchReport_six.xslt",
						"templates/matchReport_players.xslt",
						"templates/matchReport_players_floorball.xslt",
						"templates/matchreport_landscape_players.xslt",
						"templates/matchReport_double.xslt",
						"templates/matchReport_double_referees.xslt",
						"templates/matchreport_quad.xslt");
				// The print data is added before the wizard is built; the dialog opens with no
				// parent shell.
				report.addPrintData(ppw.getPrintData(null));
				PrintWizard wizard = new PrintWizard(report);
				WizardDialog dialog = new WizardDialog(null);
				dialog.setWizard(wizard);
				dialog.open();
			}
		});

		Match m = getScheduleEntity().getEntity();
		Map<RefereePositions, Set<Referee>> positions = new MatchTimeWrapper(m).getRefereePositions();
		for(RefereePositions position : positions.keySet()){
			for(final Referee r : positions.get(position)) {
				Menu menu = createSubMenuItem(T.T("G\u00f6m X varningar", r.getNameString()));

				// Only warnings the referee currently has for this match, or that are already
				// muted, appear. Each is a check item whose state is the muted flag.
				for (final RefereeWarnings warning: RefereeManager.RefereeWarnings.values()){
					if (refereeManager.hasWarning(r, m, warning) || refereeManager.isMuted(r, m, warning)) {
						MenuItem item2 = new MenuItem(menu, SWT.CHECK);
						item2.setText(warning.human());
						item2.setSelection(refereeManager.isMuted(r, m, warning));
						item2.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Toggling calls mute or unmute with the referee, match and
								// warning captured when the menu was built.
								if (item2.getSelection()) {
									refereeManager.muteWarning(r, m, warning);
								} else {
									refereeManager.unmuteWarning(r, m, warning);
								}
							}
						});
					}
				}


				// A referee with no listed warnings still gets a submenu, shown disabled.
				if (menu.getItemCount() == 0) {
					menu.setEnabled(false);
				}
			}
		}
	};
	
	/**
	 * No content is generated for any key.
	 */
	@Override
	public Object generateContent(Object key) {
		return null;
	}
	

	/**
	 * Narrows the type to RefereeScheduleMatch, the type the constructor requires.
	 */
	@Override
	public RefereeScheduleMatch getScheduleEntity(){
		return (RefereeScheduleMatch)super.getScheduleEntity();
	}	

	/**
	 * Hitta domaren vid koordinaterna
	 */
	protected Referee grabReferee(Point p){
		// Hit test in component coordinates that follows the referee list order, not positions.
		// Slot i covers x from 3+20i to 19+20i over the full height, e.g. x 25 hits referee 1. The
		// 16×16 box after the last slot, at y 3, maps to the manager's current referee.
		List<Referee> current = getReferees();
		int begin = 3;
		int size = 16;

		for(int i = 0; i < current.size(); i ++){
			if(new Rectangle(begin, 0, size, getHeight()).contains(p)){
				return current.get(i);
			}
			begin += 20;
		}
		if(new Rectangle(begin, 3, size, size).contains(p)){
			return refereeManager.getReferee();
		}
		return null;
	}
	
	/**
	 * Pointer coordinates are made component-local by subtracting the location. Empty positions
	 * other than None take one 20-px slot each, and occupied positions take one per referee.
	 * Example: an empty first position and two referees in the second give slots at x 3, 23 and
	 * 43, so local x 30 hits the first of those two referees.
	 */
	protected Tuple<RefereePositions,Referee> grabRefereePosition(int x, int y){
		x = x - getLocation().x;
		y = y - getLocation().y;
		
		int begin = 3;
		int size = 16;

		Map<RefereePositions,Set<Referee>> map = getScheduleEntity().getRefereePositions();
		for(RefereePositions position : map.keySet()){
			// An empty None position gets no slot, and an empty slot returns the manager's current
			// referee, which may be null.
			if(map.get(position).isEmpty()){
				if(position != RefereePositions.None){
					if(new Rectangle(begin, 0, size, getHeight()).contains(x, y)){
						return Tuple.create(position, refereeManager.getReferee());
					}
					begin += 20;
				}
				continue;
			}
			for(Referee referee : map.get(position)){
				if(new Rectangle(begin, 0, size, getHeight()).contains(x, y)){
					return Tuple.create(position, referee);
				}
				begin += 20;
			}
		}
		
		// After the last slot, a 16×16 box centred vertically (y from height/2-8) maps to None
		// with the current referee. This is where drawBodyFg draws the add icon.
		if(new Rectangle(begin, getHeight()/2-8, size, size).contains(x, y)){
			return Tuple.create(RefereePositions.None, refereeManager.getReferee());
		}
		
		return null;
	}
	
	@Override
	protected Color getBgColor(){
		// hidden is computed up front but matters only in the overview-schedule branches.
		boolean hidden = !hiddenLabelProvider.getText(getScheduleEntity()).toString().isEmpty();
		
		// The local variable shadows the schedule field for the rest of this branch.
		if(schedule instanceof RefereeOverviewSchedule){
			RefereeOverviewSchedule schedule = (RefereeOverviewSchedule)this.schedule;
	
			// With no category selected, every match gets triade[1], or triade[2] if hidden.
			if(schedule.getCategory() == null){
				if(hidden){
					return GUI.getSystemTriade()[2];
				}
				else{
					return GUI.getSystemTriade()[1];
				}
			}
			// The category id arrives as label text; a non-numeric value gives grey 220. Example:
			// text "12" with selected category id 12 gives triade[0], or triade[2] if hidden.
			String cid = categoryLabelProvider.getText(getScheduleEntity());
			if(!Util.isNumeric(cid)){
				return GUI.SWTColor(new RGB(220, 220, 220));
			}
			if(schedule.getCategory().getId() == Util.toInt(cid)){
				if(hidden){
					return GUI.getSystemTriade()[2];
				}
				else{
					return GUI.getSystemTriade()[0];
				}
			}
			else{
				// Matches of other categories are lightened triade[2] when hidden, otherwise grey
				// 220.
				if(hidden){
					return GUI.SWTColor(GUI.lighten(GUI.getSystemTriade()[2].getRGB()));
				}
				else{
					return GUI.SWTColor(new RGB(220, 220, 220));
				}
			}
		}
		
		// Outside the overview, only whether the manager's current referee is in this match
		// decides: triade[0] if so, light grey otherwise.
		if(refereeManager.getReferee () != null){
			if(getReferees().contains(refereeManager.getReferee ())){
				return GUI.getSystemTriade()[0];
			}
			else{
				return GUI.SWTColor(GUI.RGB_GRAY_LIGHT);
			}
		}
		else{
			return GUI.SWTColor(GUI.RGB_GRAY_LIGHT);
		}
	}
	
	/**
	 * @return true om matchen hör till vald kategori eller vald domare, annars ritas texten grå
	 */
	private boolean isRight(){
		// Same decision tree as getBgColor without the hidden flag. The result chooses black or
		// dark grey text in drawBodyFg.
		if(schedule instanceof RefereeOverviewSchedule){
			RefereeOverviewSchedule schedule = (RefereeOverviewSchedule)this.schedule;
	
			if(schedule.getCategory() == null){
				return true;
			}
			String cid = categoryLabelProvider.getText(getScheduleEntity());
			if(!Util.isNumeric(cid)){
				return false;
			}
			if(schedule.getCategory().getId() == Util.toInt(cid)){
				return true;
			}
			else{
				return false;
			}
		}
		
		if(refereeManager.getReferee () != null){
			if(getReferees().contains(refereeManager.getReferee ())){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}

	/**
	 * Paints the icon row first under a pushed graphics state, then the text, with the font shrunk
	 * to fit the cell height.
	 */
	@Override
	public void drawBodyFg(Graphics g) {
		List<Referee> refs = getReferees();
		Map<RefereePositions,Set<Referee>> positions = getScheduleEntity().getRefereePositions();
		int x = 3;
		boolean found = false;
		Dimension d = getSize();
		// Centres a 16-px icon vertically, e.g. height 30 gives y 7.
		int y = d.height / 2 - 8;
		
		// The state is pushed so the scale below affects only the icons; popState restores it
		// before the text is drawn.
		g.pushState();
		//Skala ner ikonerna om komponenten är lägre än 22 px
		if(d.height < 22)
		{
			// Example: height 18 scales by 18/22, about 0.82, and y becomes 3, so the icon's 3 to
			// 19 range lands at about 2.5 to 15.5.
			g.scale(1f, d.height / 22f);
			y = 3;
		}
	
		
		// Selected referees get status colours, while unselected ones mostly get only a border.
		List<Referee> selection = refereeManager.getReferees();
		for(RefereePositions key : positions.keySet()){
			// When the cell is hovered, the hovered empty position gets the add icon, and other
			// empty positions except None get a border placeholder. When not hovered, each empty
			// position, None included, leaves a blank 20-px gap.
			if(positions.get(key).isEmpty()){
				if(isHoover()){
					if(key == positionHoover){
						g.drawImage(border_hoover, x, y);
						g.drawImage(add, x, y);
						found = true;
						x += 20;
					}
					else if(key != RefereePositions.None){
						g.drawImage(border, x, y);
						x += 20;
					}
				}
				else{
					x += 20;
				}
				continue;
			}

			for(Referee ref : positions.get(key)){
				// For the referee under the pointer, delete marks that a click will unassign it,
				// because it is selected. disabled marks that a click will only make it current.
				if(ref.equals(refereeHoover)){
					if(selection.contains(ref)){
						g.drawImage(border_hoover, x, y);
						g.drawImage(delete, x, y);
					}
					else{
						g.drawImage(border_hoover, x, y);
						g.drawImage(disabled, x, y);
					}
					found = true;
				}
				else if(ref.equals(refereeManager.getHoover())){
					if(selection.contains(ref)){
						// Status checks run in order red-crossed, red, orange, purple, brown, and
						// the first one that is true wins.
						if(refereeManager.isRedCrossed(ref, getScheduleEntity().getEntity())){
							g.drawImage(redCrossed, x, y);
						}
						else if(refereeManager.isRed(ref, getScheduleEntity().getEntity())){
							g.drawImage(red, x, y);
						}
						else if(refereeManager.isOrange(ref, getScheduleEntity().getEntity())){
							g.drawImage(orange, x, y);
						}
						else if(refereeManager.isPurple(ref, getScheduleEntity().getEntity())){
							g.drawImage(purple, x, y);
						}
						else if(refereeManager.isBrown(ref, getScheduleEntity().getEntity())){
							g.drawImage(brown, x, y);
						}
						else{
							g.drawImage(user, x, y);
						}
					}
					else{
						g.drawImage(disabled, x, y);
					}
				}
				else{
					if(selection.contains(ref)){
						if(refereeManager.isRedCrossed(ref, getScheduleEntity().getEntity())){
							g.drawImage(redCrossed, x, y);
						}
						else if(refereeManager.isRed(ref, getScheduleEntity().getEntity())){
							g.drawImage(red, x, y);
						}
						else if(refereeManager.isOrange(ref, getScheduleEntity().getEntity())){
							g.drawImage(orange, x, y);
						}
						else if(refereeManager.isPurple(ref, getScheduleEntity().getEntity())){
							g.drawImage(purple, x, y);
						}
						else if(refereeManager.isBrown(ref, getScheduleEntity().getEntity())){
							g.drawImage(brown, x, y);
						}
						else{
							g.drawImage(user, x, y);
						}						
					}
					else{
						// Unselected referees show only red-crossed, red or orange. Failing those,
						// a partner border appears if the current referee lists them as a partner,
						// else a plain border.
						if(refereeManager.isRedCrossed(ref, getScheduleEntity().getEntity())){
							g.drawImage(redCrossed, x, y);
						}
						else if(refereeManager.isRed(ref, getScheduleEntity().getEntity())){
							g.drawImage(red, x, y);
						}
						else if(refereeManager.isOrange(ref, getScheduleEntity().getEntity())){
							g.drawImage(orange, x, y);
						}
						else if(refereeManager.getReferee() != null && refereeManager.getReferee().getPartners().contains(ref)){
							g.drawImage(border_partner, x, y);
						}
						else{
							g.drawImage(border, x, y);
						}
					}
				}
				x += 20;
			}
		}
		// When the hovered referee was not drawn in any slot, the add icon goes after the last
		// slot, where grabRefereePosition's trailing box lies.
		if(!found && refereeHoover != null){
			g.drawImage(border_hoover, x, y);
			g.drawImage(add, x, y);
		}
		// When the cell is hovered with no referee under the pointer, and some selected referee is
		// not yet in the match, a plain border marks the add spot.
		if(isHoover() && refereeHoover == null && !refs.containsAll(selection)){
			g.drawImage(border, x, y);
		}
		
		g.popState();
		
		GUI.setFontSize(g, 10);
		g.setForegroundColor(isRight() ? GUI.SWTColor(GUI.RGB_BLACK) : GUI.SWTColor(GUI.RGB_GRAY_DARK));
		
		String subtitle = "";
		String tilte = "";
		
		// With no hovered referee, the text is category and stage, or the hovered position with a
		// prompt to choose a referee. With one, it is the referee's name, plus the position if it
		// is a real one.
		if(refereeHoover == null){
			
			if(positionHoover == null || positionHoover == RefereePositions.None){
				tilte = matchCategoryLabelProvider.getText(getScheduleEntity());
				subtitle = matchStageLabelProvider.getText(getScheduleEntity());
			}
			else{
				tilte =   positionHoover.shortDescription();
				subtitle = T.T("(V\u00e4lj en domare)");
			}
		}
		else{
			tilte = refereeHoover.getName().get("name");
			if(positionHoover == null || positionHoover == RefereePositions.None){
			}
			else{
				subtitle = positionHoover.shortDescription();
			}
		}

		// If a line is taller than half the cell, the font drops to height/4. E.g. height 30 with
		// a 16-px line gives size 7.
		int fh = g.getFontMetrics().getHeight();
		if(fh > d.height / 2){
			GUI.setFontSize(g, (int)Math.floor(d.height / 4));
			fh = g.getFontMetrics().getHeight();
		}
		
		// Below 12 px line height, title and subtitle are joined as "title, subtitle" on one
		// centred line. Otherwise the title centres at a quarter of the height and the subtitle at
		// three quarters, e.g. height 40 and fh 14 give tops 3 and 23. x is centred but never less
		// than 60, keeping the text clear of the icons.
		if(fh < 12){
			GUI.setFontSize(g, Math.min(d.height, 10));
			fh = g.getFontMetrics().getHeight();
			
			int fw = GUI.getStringWidth(g, tilte + ", " + subtitle);
			g.drawString(tilte + ", " + subtitle, Math.max(60, d.width / 2 - fw / 2), (int)(0.5 + d.height/2. - fh / 2.));
		}
		else{
			int fwt = GUI.getStringWidth(g, tilte);
			int fwb = GUI.getStringWidth(g, subtitle);
			
			g.drawString(tilte, Math.max(60, d.width / 2 - fwt / 2), (int)(0.5 + d.height/4. - fh / 2.));
			g.drawString(subtitle, Math.max(60, d.width / 2 - fwb / 2), (int)(0.5 + 3 * d.height/4. - fh / 2.));
		}
			
	}

	/**
	 * Hover, selection, header and footer painting stay empty, so only the body methods draw
	 * anything.
	 */
	@Override
	public void drawHoover(Graphics g) {
		
	}
	
	@Override
	public void drawSelected(Graphics g) {
		
	}

	@Override
	protected void drawFooterBg(Graphics g) {
		
	}

	@Override
	protected void drawFooterFg(Graphics g) {
		
	}

	@Override
	protected void drawHeaderBg(Graphics g) {
		
	}

	@Override
	protected void drawHeaderFg(Graphics g) {
		
	}

	@Override
	protected void drawBodyBg(Graphics g) {
		// Diagonal gradient from the background colour at the top-left to its lightened form at
		// the bottom-right. The SWT Pattern holds an OS resource, so it is disposed right after
		// the fill.
		Pattern p = new Pattern(Display.getDefault(), 0, 0, this.getSize().width, this.getSize().height, getBgColor(), GUI.SWTColor(GUI.lighten(getBgColor().getRGB())));
		g.setBackgroundPattern(p);
		g.fillRectangle(0 , 0,  getWidth(),  getHeight());
		p.dispose();
		
		// The outline is drawn last, in black with reduced alpha, one pixel inside the bounds so
		// the right and bottom edges show.
		g.setAlpha(calcAlpha(0.3f));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
		g.drawRectangle(0, 0, getWidth() - 1, getHeight() - 1);
	}


	@Override
	public boolean isSimple() {
		return simple;
	}

}
