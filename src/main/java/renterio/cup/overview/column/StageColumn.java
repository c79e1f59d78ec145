/*
 * Draws one tournament stage of a category as a row of draw2d figures, kept in two versions: a
 * wide row and a narrow row, each on its own canvas inside a StackLayout. setStage and
 * setStageColors supply the stage and its colour map, and setCategory then starts a task whose
 * runTask builds every figure into the task's fields. updateGUI adds those figures to both rows,
 * and runFinished re-lays out the surrounding control. Whenever the column is resized or moved, it
 * shows the wide canvas only if that canvas's preferred width fits the current width.
 */
package renterio.cup.overview.column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Division;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Round;
import modules.cup.iface.Stage;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;

import common.Util;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Panel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Canvas;

import renterio.async.AsyncTask;
import renterio.cup.overview.CategoryLotOverviewColumn;
import renterio.cup.overview.CategoryLotOverviewControl;
import renterio.cup.overview.figures.ConferenceFigure;
import renterio.cup.overview.figures.ConferencesFigure;
import renterio.cup.overview.figures.FreeTeamsFigure;
import renterio.cup.overview.figures.LastMatchConferenceFigure;
import renterio.cup.overview.figures.NoPlayoffFigure;
import renterio.cup.overview.figures.NoResultsConferenceFigure;
import renterio.cup.overview.figures.PlayoffFigure;
import renterio.cup.overview.figures.ReserveTeamsFigure;
import renterio.cup.overview.figures.StageTeamsFigure;
import renterio.cup.overview.figures.TeamTemplate;
import renterio.cup.overview.figures.TeamsFigure;
import renterio.util.GUI;

public class StageColumn extends CategoryLotOverviewColumn {
	private Stage					stage;
	private Canvas					largeCanvas;
	private Canvas					smallCanvas;
	/**
	 * Stacks the two canvases so that only topControl is visible; the listener and updateGUI swap
	 * it between them.
	 */
	private StackLayout				layout	= new StackLayout();
	private Map<Stage, Color>		colors;
	private Panel					largeRow;
	private Panel					smallRow;
	
	public StageColumn(CategoryLotOverviewControl parent, int style) {
		super(parent, style);
		
		setLayout(layout);
		
		largeCanvas = new Canvas(this, SWT.DOUBLE_BUFFERED);
		LightweightSystem lws = new LightweightSystem(largeCanvas);
		largeRow = new Panel();
		largeRow.setLayoutManager(new FlowLayout());
		lws.setContents(largeRow);
		GUI.highlight(largeCanvas);
		
		smallCanvas = new Canvas(this, SWT.DOUBLE_BUFFERED);
		lws = new LightweightSystem(smallCanvas);
		smallRow = new Panel();
		smallRow.setLayoutManager(new FlowLayout());
		lws.setContents(smallRow);
		GUI.highlight(smallCanvas);
		
		GUI.setBackground(this, GUI.SWTColor(GUI.RGB_RED));
		
		setCursor(GUI.getCursor(SWT.CURSOR_HAND));
		
		layout.topControl = largeCanvas;
		// Both events use the same rule. For example, a width of 300 with a wide row preferring
		// 310 (290 plus the 20 margin) shows the narrow canvas.
		addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent event) {
				if (getSize().x < calculateLargeWidth())
					layout.topControl = smallCanvas;
				else
					layout.topControl = largeCanvas;
				layout();
			}
			
			@Override
			public void controlMoved(ControlEvent e) {
				if (getSize().x < calculateLargeWidth())
					layout.topControl = smallCanvas;
				else
					layout.topControl = largeCanvas;
				layout();
			}
		});
	}
	
	/**
	 * Must be set before setCategory, which reads the stage name at once and again inside runTask.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
	}
	
	@Override
	public boolean isVisible() {
		return super.isVisible();
	}
	
	/**
	 * Must be set before setCategory runs its task, because runTask looks up colours in this map
	 * for every figure it builds.
	 */
	public void setStageColors(Map<Stage, Color> colors) {
		this.colors = colors;
	}
	
	@Override
	public int calculateSmallWidth() {
		// Adds a fixed 20 pixel margin to the preferred width of the narrow row.
		return smallRow.getPreferredSize().width + 20;
	}
	
	@Override
	public int calculateLargeWidth() {
		return largeRow.getPreferredSize().width + 20;
	}
	
	private void refreshLayout() {
		// Lays out two levels up, with both flags set, so that sibling columns and all their
		// descendants resize to this column's new preferred widths.
		getParent().getParent().layout(true, true);
	}
	
	@Override
	public void setCategory(LocalCategory category) {
		// Each figure is built twice, once for each row, because a draw2d figure can have only one
		// parent and adding it to a second row would remove it from the first.
		new AsyncTask() {
			private TeamsFigure							teamsFigure_large;
			private TeamsFigure							teamsFigure_small;
			private StageTeamsFigure					stageTeamsFigure_large;
			private StageTeamsFigure					stageTeamsFigure_small;
			private List<ConferenceFigure>				conferenceFigures		= new ArrayList<ConferenceFigure>();
			private List<Figure>						playoffFigures_small	= new ArrayList<Figure>();
			private List<Figure>						playoffFigures_large	= new ArrayList<Figure>();

			private ConferencesFigure					conferencesFigure;
			private TeamsFigure							conferencesFigureTeams;

			private FreeTeamsFigure						freeTeamsFigure_small;
			private FreeTeamsFigure						freeTeamsFigure_large;
			private ReserveTeamsFigure					reserveTeamsFigure_small;
			private ReserveTeamsFigure					reserveTeamsFigure_large;
			private NoPlayoffFigure						noPlayoffFigure_large;
			private NoPlayoffFigure						noPlayoffFigure_small;

			@Override
			protected void updateGUI() {
				if (StageColumn.this.isDisposed())
					return;
				// Insertion order fixes the left-to-right order: teams, stage teams, no-playoff
				// marker, conferences, playoffs, free teams, reserve teams. Each pair is tested
				// through its large figure because runTask always creates both together.
				if (teamsFigure_large != null) {
					smallRow.add(teamsFigure_small);
					largeRow.add(teamsFigure_large);
				}
				
				if (stageTeamsFigure_large != null) {
					smallRow.add(stageTeamsFigure_small);
					largeRow.add(stageTeamsFigure_large);
				}
				
				if (noPlayoffFigure_large != null) {
					smallRow.add(noPlayoffFigure_small);
					largeRow.add(noPlayoffFigure_large);
				}
				
				// The wide row gets one figure per conference. The narrow row instead gets the
				// combined conferences figure plus one left-aligned list of all their teams.
				if (!conferenceFigures.isEmpty()) {
					for (ConferenceFigure figure : conferenceFigures) {
						largeRow.add(figure);
					}
					
					smallRow.add(conferencesFigure);
					smallRow.add(conferencesFigureTeams);
				}
				
				for (Figure pf : playoffFigures_small) {
					smallRow.add(pf);
				}
				
				for (Figure pf : playoffFigures_large) {
					largeRow.add(pf);
				}
				
				if (freeTeamsFigure_large != null) {
					smallRow.add(freeTeamsFigure_small);
					largeRow.add(freeTeamsFigure_large);
				}
				if (reserveTeamsFigure_large != null) {
					smallRow.add(reserveTeamsFigure_small);
					largeRow.add(reserveTeamsFigure_large);
				}
				
				// Chooses the canvas again now that the rows have content; runFinished then
				// triggers the actual layout.
				if (getSize().x < calculateLargeWidth())
					layout.topControl = smallCanvas;
				else
					layout.topControl = largeCanvas;
			}
			
			@Override
			protected void runTask() {
				// Every later query in this task works on the category as narrowed to this
				// column's stage.
				LocalCategory lc = category.withStage(stage);
				// Only stages other than the edition's initial stage get the incoming-teams
				// figures.
				if (!lc.getEdition().getInitialStage().equals(stage)) {
					// When the lot covers only the first stage and this stage has no divisions
					// yet, the column shows an empty team list and a no-playoff marker, and
					// returns before any division work.
					if (lc.getRuleTemplate().lotOnlyFirstStage() && lc.getDivisions().isEmpty()) {
						teamsFigure_large = new TeamsFigure(Collections.EMPTY_LIST);
						teamsFigure_large.setWidth(70);
						stageTeamsFigure_large = new StageTeamsFigure(colors.get(stage));
						
						teamsFigure_small = new TeamsFigure(Collections.EMPTY_LIST);
						teamsFigure_small.setWidth(35);
						stageTeamsFigure_small = new StageTeamsFigure(colors.get(stage));
						
						noPlayoffFigure_large = new NoPlayoffFigure(colors.get(stage));
						noPlayoffFigure_small = new NoPlayoffFigure(colors.get(stage));
						
						return;
					}
					
					List<BaseTeam> teams = lc.getUsedTeams();
					teams.addAll(lc.getFreeTeams());
					List<TeamTemplate> templates = new ArrayList<TeamTemplate>();
					// A pseudo team is skipped when its pseudo division belongs to its own stage.
					// All other teams, free ones included, become one template each.
					for (BaseTeam team : teams) {
						if (team instanceof PseudoTeam) {
							PseudoTeam pteam = (PseudoTeam) team;
							if (!Util.equals(pteam.getPseudoDivision().getStage(), pteam.getStage())) {
								templates.add(new TeamTemplate(colors.get(stage), team.isHidden()));
							}
						} else {
							templates.add(new TeamTemplate(colors.get(stage), team.isHidden()));
						}
					}
					teamsFigure_large = new TeamsFigure(templates);
					teamsFigure_large.setWidth(70);
					stageTeamsFigure_large = new StageTeamsFigure(colors.get(stage));
					
					teamsFigure_small = new TeamsFigure(templates);
					teamsFigure_small.setWidth(35);
					stageTeamsFigure_small = new StageTeamsFigure(colors.get(stage));
				}
				
				List<TeamTemplate> teams = new ArrayList<TeamTemplate>();
				
				// Turns false as soon as any division exists. It is then passed to the free-teams
				// figure, or to the reserve figure if there are no free teams, to tell it whether
				// it stands alone.
				boolean nothing = true;
				for (Division d : lc.getDivisions()) {
					nothing = false;
					if (d instanceof Conference) {
						Conference c = (Conference) d;
						
						if (stage.getType() == Stage.StageType.playoff) {
							// In a playoff stage, a conference with a match limit setting is drawn
							// without team templates.
							if (c.getSetting("matchLimit").hasValue()) {
								conferenceFigures.add(new LastMatchConferenceFigure(c.size(),
										c.getTeams().size(),
										colors.get(stage)));
							} else {
								ConferenceFigure figure = new ConferenceFigure(c.size(),
										c.getTeams().size(),
										colors.get(stage));
								List<PseudoTeam> pteams = PseudoTeamImpl.byConference(c);
								Collections.sort(pteams, new Comparator<PseudoTeam>() {
									@Override
									public int compare(PseudoTeam o1, PseudoTeam o2) {
										// Pseudo teams without a stage rank as 80, so with stage
										// ranks 2, none and 1 the order is 1, 2, none.
										int rank1 = 80, rank2 = 80;
										if (o1.getStage() != null)
											rank1 = o1.getStage().getRank();
										if (o2.getStage() != null)
											rank2 = o2.getStage().getRank();
										return rank1 - rank2;
									}
								});
								for (PseudoTeam pt : pteams) {
									TeamTemplate team = new TeamTemplate(colors.get(pt.getStage()), pt.isHidden());
									// The same template object goes into the conference figure and
									// into the shared list that later feeds the narrow row's team
									// list.
									figure.teams.add(team);
									teams.add(team);
								}
								conferenceFigures.add(figure);
							}
						} else if (lc.getRuleTemplate().getHideTableResults()) {
							// A single conference counts only if the rule template says so and the
							// stage has exactly one division.
							boolean single = lc.getRuleTemplate().getSingleConference();
							single &= lc.getDivisions().size() == 1;
							boolean missingMatches = false;
							
							int minMatches = Integer.MAX_VALUE, maxMatches = Integer.MIN_VALUE;
							
							if (single) {
								// A limit of 0 means a full round robin. For example, a conference
								// of size 6 gives 5, and any slot with fewer than 5 matches sets
								// missingMatches.
								int matchLimit = c.getMatchLimit() == 0 ? c.size() - 1 :
											c.getMatchLimit();
								
								for (TeamSlot ts : c.getSlots()) {
									int count = c.getConferenceMatchData().getData(ts).getMatches().size();
									if (count < minMatches) {
										minMatches = count;
									}
									if (count > maxMatches) {
										maxMatches = count;
									}
									if (count < matchLimit)
										missingMatches = true;
								}
							}
							
							// When single is false, the minimum and maximum keep their starting
							// values of MAX_VALUE and MIN_VALUE.
							conferenceFigures.add(new NoResultsConferenceFigure(c.size(),
									c.getTeams().size(),
									c.getMatches().size(),
									single,
									colors.get(stage),
									missingMatches,
									minMatches,
									maxMatches));
						} else {
							ConferenceFigure figure = new ConferenceFigure(c.size(),
									c.getTeams().size(),
									colors.get(stage));
							List<PseudoTeam> pteams = PseudoTeamImpl.byConference(c);
							Collections.sort(pteams, new Comparator<PseudoTeam>() {
								@Override
								public int compare(PseudoTeam o1, PseudoTeam o2) {
									int rank1 = 80, rank2 = 80;
									if (o1.getStage() != null)
										rank1 = o1.getStage().getRank();
									if (o2.getStage() != null)
										rank2 = o2.getStage().getRank();
									return rank1 - rank2;
								}
							});
							for (PseudoTeam pt : pteams) {
								TeamTemplate team = new TeamTemplate(colors.get(pt.getStage()), pt.isHidden());
								figure.teams.add(team);
								teams.add(team);
							}
							
							if (stage instanceof ConferenceStage) {
								List<PseudoStageTeam> psteams = PseudoStageTeamImpl.byStage((ConferenceStage)stage, category.getEdition(), category.getSubCup(), category);
								// The set keeps one entry per distinct conference rank among the
								// pseudo stage teams, so teams with the same rank give one
								// placeholder.
								Set<Integer> ranks = new HashSet<Integer>();
								for (PseudoStageTeam psteam : psteams) {
									ranks.add(psteam.getConferenceRank());
								}
								for (int rank : ranks) {
									TeamTemplate team = new TeamTemplate(GUI.SWTColor(GUI.RGB_GRAY), false);
									// Inserts a gray placeholder at position rank minus 1. The
									// rank must not exceed the list's current size plus one, or
									// add throws IndexOutOfBoundsException.
									figure.teams.add(rank - 1, team);
									teams.add(team);
								}
							}
							
							conferenceFigures.add(figure);
						}
					}
					if (d instanceof Playoff) {
						Playoff p = (Playoff) d;
						List<Round> r = p.getRounds();
						if (!r.isEmpty()) {
							String string = "";
							// The label is a ranking range such as 5-8 when the first ranking is
							// above 1. Otherwise it is 1 over 2 to the last round's rank, so a
							// last round of rank 3 gives 1/8.
							if (p.getRankings() != null && p.getRankings().getFirst() > 1) {
								string = p.getRankings().getFirst() + "-" + p.getRankings().getSecond();
							} else {
								int power = (int) Math.pow(2, r.get(r.size() - 1).rank());
								string = "1/" + power;
							}
							playoffFigures_small.add(new PlayoffFigure(string, colors.get(stage), p.getTeams().size(), p.hasBronzeMatch()));
							playoffFigures_large.add(new PlayoffFigure(string, colors.get(stage), p.getTeams().size(), p.hasBronzeMatch()));
						}
					}
				}
				
				// Built only when conferences exist, matching updateGUI's check before it adds
				// these two figures to the narrow row.
				if (!conferenceFigures.isEmpty()) {
					conferencesFigure = new ConferencesFigure(colors.get(stage));
					conferencesFigure.figures.addAll(conferenceFigures);
					
					conferencesFigureTeams = new TeamsFigure();
					conferencesFigureTeams.leftAlign = true;
					// Assigns the shared list itself, so this figure shows every team template
					// collected across all conferences.
					conferencesFigureTeams.teams = teams;
				}
				
				int free = lc.getFreeTeams().size();
				if (free > 0) {
					freeTeamsFigure_small = new FreeTeamsFigure(colors.get(stage), free, nothing);
					freeTeamsFigure_large = new FreeTeamsFigure(colors.get(stage), free, nothing);
					// Once a free-teams figure exists, the reserve figure is always told that
					// something comes before it.
					nothing = false;
				}
				
				// Reserve teams appear only in the column for the edition's initial stage.
				if (Util.equals(category.getEdition().getInitialStage(), stage)) {
					int reserve = lc.getReserveTeams().size();
					if (reserve > 0) {
						reserveTeamsFigure_small = new ReserveTeamsFigure(colors.get(stage), reserve, nothing);
						reserveTeamsFigure_large = new ReserveTeamsFigure(colors.get(stage), reserve, nothing);
					}
				}
			}
			
			@Override
			protected void runFinished() {
				// The task may finish after the column has been disposed, so the layout is skipped
				// in that case.
				if (!StageColumn.this.isDisposed()) {
					refreshLayout();
				}
			}
		}.start("StageColumn_" + stage.getNameString() + "_" + getParent().getParent());
	}
	
	@Override
	public void addMouseListener(MouseListener listener) {
		// Listeners go on both canvases rather than on this composite, so clicks reach them
		// whichever canvas is on top.
		smallCanvas.addMouseListener(listener);
		largeCanvas.addMouseListener(listener);
	}
	
}
