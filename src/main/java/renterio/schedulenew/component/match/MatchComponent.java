/*
 * Draws one scheduled match as a box in a draw2d schedule view, gives it a hover tooltip and a
 * right-click menu, and picks its background colour. The constructor builds two label providers
 * from fixed format strings. The drawing methods pick between them by the box's height and width
 * and write the resulting text at fixed offsets. Hovering runs GetToolTipInfoTask through the
 * TaskManager and shows the returned text in a Bubble kept in the shared bubble field; leaving the
 * box or pressing a mouse button disposes it. The menu offers broadcast, livestream, removal,
 * undo, home/away swap and maintenance actions that depend on the context, the edition and the
 * match's round.
 */
package renterio.schedulenew.component.match;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.privileges.HierarchyGuard;
import common.solidtango.SolidTango;
import common.streamify.Streamify;
import common.task.CachedTask;
import common.task.Local;
import common.task.StringTaskResult;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.Query;

import java.util.Calendar;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Team;
import modules.cup.impl.ConferenceMatch;
import modules.cup.wrap.MatchTimeWrapper;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.TeamType;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleRule;
import modules.schedule.impl.ScheduleRuleImpl;
import modules.web.website.iface.StreamifyStream;
import modules.web.website.impl.StreamifyStreamImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

import renterio.action.SelectionAction;
import renterio.cup.playoff.tree.TreeManager;
import renterio.dialog.MessageDialog;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.component.RecurringHandler;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleComponentMonitorItem;
import renterio.schedulenew.component.actions.MoveBackAction;
import renterio.schedulenew.component.actions.RemoveAction;
import renterio.schedulenew.component.dnd.MatchDropTargetListener;
import renterio.schedulenew.control.Schedule;
import renterio.swtbling.widgets.CustomElementDataProvider;
import renterio.swtbling.widgets.notifications.Bubble;
import renterio.swtbling.widgets.notifications.BubbleTag;
import renterio.swtbling.widgets.notifications.CenteringEdge;
import renterio.swtbling.widgets.notifications.VerticalLocation;
import renterio.util.GUI;

/**
 * Schedule figure for a Match entity; the entity is always read back through
 * getScheduleEntity().getEntity() and cast to Match, so it must wrap a Match.
 */
public class MatchComponent extends ScheduleComponent<Match>
{
	/**
	 * Counts schedule rows whose entityId is the given id; doShowMenu passes the match's round, so
	 * a count above zero means the whole round is itself placed on the schedule.
	 */
	@Cached( { Taints.schedule, Taints.general } )
	private static final Query isRoundScheduled = new Query(MatchComponent.class, 0, "SELECT count(*) FROM cm.scheduleEntities WHERE entityId = %d");

	/**
	 * Yields the home and away short names joined by " - "; drawWhenLarge splits on that separator
	 * to put each side on its own line.
	 */
	private static final String nameFormat = "<*'matchActor_short' format='source(home)'*> - <*'matchActor_short' format='source(away)'*>";

	/**
	 * Round label with category, stage or division prefix and, when the round has several matches,
	 * a one-based round rank; it is used both for drawing and for getToolTipText.
	 */
	private static final String nameFormatRound = "<key='round.playoffrank' format='final(0)' pre='<'round.division.category.shortName'> <'round.division.stage.name' format='short'>:' post='<'round.matchCount' plural='|<'roundRank'pre=' ' format='add(1)'>'>'><key='round.placementRankMax' format='remove' pre='<'round.division.category.shortName'> <* format='source(round)' 'round_simple'*><'round.matchCount' plural='|<'roundRank'pre=' ' format='add(1)'>'>'>"
			+ "<key='round.divisionrank' format='add(1)' pre='<'round.division.category.shortName'> <* format='source(division)' 'conference_suffix'*>:'><key='round.smalldivision.category.shortName' post=' '><* format='source(round.smalldivision)' 'conference_suffix'*> <'nr'>";

	/**
	 * Sets matchid to its own value for one match and is marked as a taint; it is run only from
	 * the god-level menu item.
	 */
	@Taint
	public static final Query query_updateMatchnumber = new Query(MatchComponent.class, 1, "UPDATE cm.matchNumbers SET matchid = matchid WHERE matchId = %d");

	/**
	 * Built once in the constructor from the two format strings, then passed to get() on every
	 * repaint and used as keys by generateContent.
	 */
	private ILabelProvider matchLabelProvider, roundLabelProvider;
	private RecurringHandler recurringHandler;
	/**
	 * The tooltip bubble currently shown, if any; set on mouse enter and disposed on mouse exit or
	 * mouse press.
	 */
	private Bubble bubble;
	/**
	 * Only enter and exit do anything: entering opens the tooltip bubble and exiting closes it.
	 */
	private class MouseMotionListenerImpl implements MouseMotionListener
	{
		@Override
		public void mouseDragged(MouseEvent arg0)
		{

		}

		@Override
		public void mouseEntered(MouseEvent arg0)
		{
			// The task runs synchronously here, on each enter, and its result must be a
			// StringTaskResult or the cast throws into the catch below.
			Match m = (Match) getScheduleEntity().getEntity();
			try
			{
				StringTaskResult result = (StringTaskResult) TaskManager.me().runUnhandled(new GetToolTipInfoTask(m));
				String text = result.getString();
				// The data provider reports this figure's size, the viewer control as the painted
				// element, and a display location derived from the figure position.
				bubble = Bubble.createBubbleForCustomWidget(new CustomElementDataProvider()
				{
					@Override
					public Point getSize()
					{
						Dimension p = MatchComponent.this.getSize();
						return new Point(p.width, p.height);
					}

					@Override
					public Control getPaintedElement()
					{
						return viewer.getControl();
					}

					@Override
					public org.eclipse.swt.graphics.Point getLocation()
					{
						org.eclipse.draw2d.geometry.Point p = MatchComponent.this.getLocation();
						// Anchors the bubble 50 pixels above the figure's top-left corner,
						// converted from figure to display coordinates; with
						// VerticalLocation.ABOVE this keeps it clear of the match box.
						return getSchedule().toDisplayFromFigure(new org.eclipse.swt.graphics.Point(p.x, p.y - 50));
					}
				}, text, BubbleTag.NEW).setVerticalLocation(VerticalLocation.ABOVE).setCenteringEdge(CenteringEdge.CENTER).setFontHeight(11);

				bubble.show();
			}
			catch (Exception e)
			{
				// A failing tooltip must not break the schedule; reload the entity instead
				getScheduleEntity().reloadEntity();
			}
		}

		@Override
		public void mouseExited(MouseEvent arg0)
		{
			// The null check covers an exit that follows an enter whose tooltip task failed before
			// a bubble was created.
			if (bubble != null)
			{
				bubble.deactivateBubble();
				bubble.dispose();
			}
		}

		@Override
		public void mouseHover(MouseEvent arg0)
		{

		}

		@Override
		public void mouseMoved(MouseEvent e)
		{

		}

	}

	/**
	 * Builds the multi-line tooltip text for a match inside a cached task, keyed by the match
	 * through createKey.
	 */
	@Local
	public static class GetToolTipInfoTask extends CachedTask
	{
		private static final long serialVersionUID = 1731141327433274241L;

		private Match match;

		public GetToolTipInfoTask(Match m)
		{
			match = m;
		}

		@Override
		protected TaskResult run(TaskListener listener, TaskCacheSession session) throws Exception
		{
			// Registers the cache dependencies: the referee taint, this match's id and the
			// persistant taint, so that cached text can be reused until one of them is tainted.
			session.cacheMe(Taints.referee);
			session.cacheMe(Taints.match_id, match.getId());
			session.cacheMe(Taints.persistant);

			// The match format gives the number, then a home line and an away line, each with
			// players for individual sub-cups and the nation in parentheses, then category and
			// division.
			String formatMatch = Context.getContext().getCup().getFormats()
					.format("''''<'nr'>'''\n<'home.subCup.individual' format='remove' post='<'home.players' post=' - '>'><*'matchActor_short' format='source(home)'*> <'home.address.nation.name' pre='(' post=')'>\n<'away.subCup.individual' format='remove' post='<'away.players' post=' - '>'><*'matchActor_short' format='source(away)'*> <'away.address.nation.name' pre='(' post=')'>\n<'category.shortName'> <*'division_short' format='source(division)'*>");
			String formatRound = Context.getContext().getCup().getFormats()
					.format("<*'round_simple' format='source(round)'*>");
			String text = match.getName().format(formatMatch);
			String roundName = match.getName().format(formatRound);
			// An empty round name falls back to a translated word plus the round's one-based rank,
			// e.g. rank 2 gives "... 3"; otherwise the round's one-based rank is appended only
			// when the round has more than one match.
			if (roundName.isEmpty())
			{
				roundName = T.T("Omgång") + " "
						+ match.getRound().getName().format("<'rank' format='add(1)'>");
			}
			else
			{
				roundName = roundName
						+ match.getName().format("<'round.matchCount' plural='|<'roundRank'pre=' ' format='add(1)'>'>");
			}

			// The sport name is put first only when the edition has two or more sub-cups, since
			// with one sub-cup the sport is the same for every match.
			if (match.getEdition().getSubCups().size() > 1)
			{
				String sportName = match.getSubcup().getSport().getNameString();
				text = sportName + "\n" + text;
			}

			return new StringTaskResult(text + " " + roundName);
		}

		@Override
		public Object getKey()
		{
			return createKey(match);
		}

	}

	/**
	 * Needs a ScheduleMatch because the drop target listener is built with getScheduleEntity()
	 * cast to ScheduleMatch.
	 */
	public MatchComponent(final ScheduleMatch entity, ScheduleViewer viewer, final Schedule schedule)
	{
		super(entity, viewer, schedule);
		// Both providers come from the viewer, keyed by their format strings.
		matchLabelProvider = viewer.getLabelProvider(nameFormat);
		roundLabelProvider = viewer.getLabelProvider(nameFormatRound);
		recurringHandler = new RecurringHandler(this, schedule);
		// Assigns the dropTargetListener field set up by the superclass so that drops onto this
		// match go through MatchDropTargetListener.
		dropTargetListener = new MatchDropTargetListener(this, (ScheduleMatch) getScheduleEntity(), schedule);
		addMouseMotionListener(new MouseMotionListenerImpl());
		addMouseListener(new MouseListener()
		{
			@Override
			public void mouseDoubleClicked(MouseEvent arg0)
			{

			}

			@Override
			public void mousePressed(MouseEvent arg0)
			{
				// Pressing on the box closes any open tooltip so that it does not stay over a
				// click or drag.
				if (bubble != null)
				{
					bubble.deactivateBubble();
					bubble.dispose();
				}
			}

			@Override
			public void mouseReleased(MouseEvent arg0)
			{

			}
		});
	}

	/**
	 * Builds the context menu top to bottom: developer id, broadcast items, move back or remove,
	 * streaming items, undo move, god-level update, and finally the home/away swap.
	 */
	public void doShowMenu()
	{

		// Shown only in a developer context; its adapter does nothing, so the item just displays
		// the entity.
		if (Context.getContext().isDeveloperContext())
			createMenuItem(0, "ID:" + getScheduleEntity().getEntity(), new SelectionAdapter()
			{});

		// Looks up the stream for the match's arena in the current edition and the edition day of
		// the match start time.
		if (Streamify.isActiveFor(getScheduleViewer().getSelectionHandler().getEdition()))
		{
			final Arena arena = (Arena) getScheduleEntity().getAxisSpan().get(AxisSpan.SpanType.location);
			Calendar cal = (Calendar) getScheduleEntity().getAxisSpan().get(AxisSpan.SpanType.startTime);
			EditionDay day = getScheduleViewer().getSelectionHandler().getEdition().getEditionDay(cal.getTime());
			StreamifyStream source = StreamifyStreamImpl.getStream(arena, getScheduleViewer().getSelectionHandler().getEdition().getId());
			// A stream that exists but lacks this day gets an add or remove broadcast item,
			// depending on whether the match already has a broadcast; a stream that already covers
			// the day gets no broadcast item.
			if (source != null && !source.hasEditionDay(day))
			{
				if (!Streamify.matchHasBroadCast((Match) getScheduleEntity().getEntity()))
					createMenuItem(0, T.T("Lägg till broadcast"), new SelectionAdapter()
					{
						@Override
						public void widgetSelected(final SelectionEvent e)
						{
							Streamify.createBroadcast(getScheduleViewer().getSelectionHandler().getCup(), (Match) getScheduleEntity().getEntity());
							getScheduleViewer().refresh(getScheduleEntity());
						}
					});
				else
					createMenuItem(0, T.T("Ta bort broadcast"), new SelectionAdapter()
					{
						@Override
						public void widgetSelected(final SelectionEvent e)
						{
							Streamify.removeBroadcast(getScheduleViewer().getSelectionHandler().getCup(), (Match) getScheduleEntity().getEntity());
							getScheduleViewer().refresh(getScheduleEntity());
						}
					});
				createSeparator();
			}
			else if (source == null)
			{
				// With no stream for the arena, the livestream is created first and the broadcast
				// second, then the figure is refreshed.
				createMenuItem(0, T.T("Lägg till broadcast och livestream"), new SelectionAdapter()
				{
					@Override
					public void widgetSelected(final SelectionEvent e)
					{
						Streamify.createLivestream(getScheduleViewer().getSelectionHandler().getCup(), arena, getScheduleViewer().getSelectionHandler().getEdition());
						Streamify.createBroadcast(getScheduleViewer().getSelectionHandler().getCup(), (Match) getScheduleEntity().getEntity());
						getScheduleViewer().refresh(getScheduleEntity());
					}
				});

			}
		}
		// A match whose round is on the schedule as a whole is moved back into it with
		// MoveBackAction; otherwise it is taken out of the schedule with RemoveAction.
		if (isRoundScheduled.getIntValue(((Match) getScheduleEntity().getEntity()).getRound()) > 0)
			createMenuItem(0, T.T("Flytta tillbaka till runda"), new SelectionAdapter()
			{
				@Override
				public void widgetSelected(final SelectionEvent e)
				{
					new MoveBackAction(getScheduleViewer().getSelectionHandler(), MatchComponent.this).run();
				}
			});
		else
			createMenuItem(0, T.T("Ta bort ur schemat"), new SelectionAdapter()
			{
				@Override
				public void widgetSelected(final SelectionEvent e)
				{
					new RemoveAction(getScheduleViewer().getSelectionHandler(), MatchComponent.this).run();
				}
			});

		createSeparator();

		// Streaming items are added only when SolidTango is active for the current cup.
		if (SolidTango.isActiveFor(Context.getContext().getCup()))
		{
			createStreamingMenu((Match) getScheduleEntity().getEntity());
			createSeparator();
		}

		// Undo is offered only for a match whose position has changed, and it calls removeChange.
		if (isChanged())
			createMenuItem(0, T.T("Ångra flyttning av match"), new SelectionAdapter()
			{
				@Override
				public void widgetSelected(final SelectionEvent e)
				{
					removeChange();
				}
			});

		// Only the god level of the hierarchy guard sees this item, which runs
		// query_updateMatchnumber for the match.
		if (HierarchyGuard.isGod())
			createMenuItem(0, T.T("[GUD] Update i matchnumbers"), new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					Match m = (Match) getScheduleEntity().getEntity();
					query_updateMatchnumber.executeQuery(m);
				}
			});

		// The swap depends on the division type: conference matches exchange their home and away
		// positions, playoff matches have their children turned in the tree, and other types are
		// only refreshed.
		createMenuItem(0, T.T("Byt hemma-borta lag"), new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				Division d = ((Match) getScheduleEntity().getEntity()).getRound().getDivision();
				// Both positions are read before either setter runs, so the second setter does not
				// see the first one's result.
				if (d instanceof Conference)
				{
					ConferenceMatch match = new ConferenceMatch((Match) getScheduleEntity().getEntity());
					int home = match.getHomeTeamPosition();
					int away = match.getAwayTeamPosition();
					match.setAwayTeam(home);
					match.setHomeTeam(away);
				}
				else if (d instanceof Playoff)
					TreeManager.turnChildren((Match) getScheduleEntity().getEntity());
				getScheduleViewer().refresh(getScheduleEntity());
				getScheduleViewer().getSelectionHandler();
			}
		});
	}

	@Override
	public boolean isSimple()
	{
		return super.isSimple();
	}

	/**
	 * Adds the unpublish item for everyone and the update item only at god level; both are enabled
	 * only while the match has a published livestream.
	 */
	private void createStreamingMenu(final Match m)
	{
		final Cup cup = Context.getContext().getCup();

		final Arena arena = (Arena) new MatchTimeWrapper(m).getLocation();

		final Action removeStream = new Action(T.T("Avpublicera livestream"))
		{
			public void run()
			{
				try
				{
					SolidTango.unpublishLivestream(cup, m);
					MessageDialog.openMessage(T.T("Avpublicera livestreams"), T.T("Avpublicerade livestream"));
				}
				catch (Exception e)
				{
					MessageDialog.openMessage(T.T("Avpublicera livestreams"), T.T("Lyckades inte ta bort streams från SolidTango"));
				}
			}
		};
		// The enabled state is computed once, when the menu is built, and copied onto the menu
		// item below.
		removeStream.setEnabled(SolidTango.matchHasPublishedLivestream(m));

		final Action updateStream = new Action(T.T("[GUD] Uppdatera livestream"))
		{
			public void run()
			{
				try
				{
					SolidTango.updateLiveStreamDescription(cup, m, false);
					MessageDialog.openMessage(T.T("Uppdatera livestreams"), T.T("Uppdaterade livestream"));
				}
				catch (Exception e)
				{
					MessageDialog.openMessage(T.T("Uppdatera livestreams"), T.T("Lyckades inte uppdatera streams från SolidTango"));
				}
			}
		};
		updateStream.setEnabled(SolidTango.matchHasPublishedLivestream(m));

		createMenuItem(0, removeStream.getText(), new SelectionAction(removeStream)).setEnabled(removeStream.isEnabled());

		if (HierarchyGuard.isGod())
			createMenuItem(0, updateStream.getText(), new SelectionAction(updateStream)).setEnabled(updateStream.isEnabled());
	}

	/**
	 * A box taller than 60 pixels gets the large layout; 60 or less gets the small one.
	 */
	public void drawBodyFg(Graphics g)
	{
		super.drawBodyFg(g);
		if (getHeight() > 60)
		{
			drawWhenLarge(g);
		}
		else
		{
			drawWhenSmall(g);
		}
	}

	/**
	 * Header text is drawn only for boxes no more than 60 high or narrower than 90; larger boxes
	 * leave the text to drawWhenLarge.
	 */
	public void drawHeaderFg(Graphics g)
	{
		super.drawHeaderFg(g);
		recurringHandler.paint(g);
		if (getHeight() <= 60 || getWidth() < 90)
		{
			// Boxes wider than 120 get the round label and, from height 20 up, the match names on
			// a second line at y 9.
			if (getWidth() > 120)
			{
				// The font is set to the smaller size, then changed to the larger one for the
				// round line, and set back to the smaller one for the name line.
				if (getHeight() >= 20)
				{
					GUI.setFontSize(g, GUI.isWindows() ? 7 : 9);
					String name = "" + get(matchLabelProvider);
					g.setAlpha(calcAlpha(0.8f));
					GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
					String text = "" + get(roundLabelProvider);
					g.drawString(text, 38, -1);
					GUI.setFontSize(g, GUI.isWindows() ? 7 : 9);
					g.setAlpha(calcAlpha(0.8f));
					g.drawString(name, 38, 9);
				}
				else if (getHeight() > 10)
				{
					g.setAlpha(calcAlpha(0.8f));
					GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
					String text = "" + get(roundLabelProvider);
					// At height 15 and width 150, the round label has its last space-separated
					// word cut off and is drawn at y 15/2-6 = 1.
					int lastIndex = text.lastIndexOf(' ');
					if (lastIndex != -1)
						text = text.substring(0, lastIndex);
					g.drawString(text, 38, getHeight() / 2 - 6);
				}
			}
			else
			{
				// Narrow boxes show only the shortened round label, and only when taller than 10
				// and not thin.
				if (getHeight() > 10 && !isThin())
				{
					g.setAlpha(calcAlpha(0.8f));
					GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
					int y = 3;
					// Boxes shorter than the header height have the text centred vertically, e.g.
					// height 18 gives y 2; otherwise y stays at 3.
					if (getHeight() < getHeaderHeight())
					{
						y = getHeight() / 2 - 7;
					}
					String text = "" + get(roundLabelProvider);
					int lastIndex = text.lastIndexOf(' ');
					if (lastIndex != -1)
						text = text.substring(0, lastIndex);
					g.drawString(text, 38, y);
				}
			}

		}

		getMarkings();
	}

	/*
	 * Small: height <= 60
	 * Large: height > 60
	 */
	protected void drawWhenSmall(Graphics g)
	{
		if (getWidth() < 40)
			return;
	}

	/**
	 * Only boxes at least 90 wide get body text: medium widths use three lines and wide boxes use
	 * two.
	 */
	protected void drawWhenLarge(Graphics g)
	{
		if (getWidth() < 90)
			return;

		// For widths from 90 to 139 at height 80, the round label goes at y 30 and the home and
		// away names at y 39 and 48.
		if (getWidth() < 140)
		{
			g.setAlpha(calcAlpha(0.9f));
			GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			g.drawString("" + get(roundLabelProvider), 5, getHeight() / 2 - 15 + 5);

			// The two lines are drawn only when the label splits into at least two parts, so a
			// label without " - " draws nothing here.
			String[] label = ("" + get(matchLabelProvider)).split(" - ");
			if (label.length > 1)
			{
				g.setAlpha(calcAlpha(1.0f));
				GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
				g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
				g.drawString(label[0], 5, getHeight() / 2 - 6 + 5);

				g.setAlpha(calcAlpha(1.0f));
				GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
				g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
				g.drawString(label[1], 5, getHeight() / 2 + 3 + 5);

			}
		}
		else
		{
			// Wide boxes put the round label at y h/2-5 and the whole match label at h/2+4, e.g.
			// 35 and 44 at height 80.
			g.setAlpha(calcAlpha(0.9f));
			GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			g.drawString("" + get(roundLabelProvider), 5, getHeight() / 2 - 9 + 4);

			g.setAlpha(calcAlpha(1.0f));
			GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			g.drawString("" + get(matchLabelProvider), 5, getHeight() / 2 + 4);
		}
	}

	/**
	 * Gives the start and end times joined by " - ", ending with a newline.
	 */
	@Override
	protected String getToolTipMessage()
	{
		String s = "";
		s += getStartTimeString() + " - " + getEndTimeString() + "\n";
		return s;

	}

	/**
	 * Formats the match name with the same round format the figure draws.
	 */
	@Override
	protected String getToolTipText()
	{
		return ((Match) getScheduleEntity().getEntity()).getName().format(nameFormatRound);
	}

	/**
	 * The colour is chosen in this order: an explicit background, then tag colours, then the
	 * changed colour, then the monitor item's colour string, and last the hidden or default
	 * colour.
	 */
	@Override
	protected Color getBgColor()
	{
		// When a background is already set, it wins over every other rule below.
		if (background != null)
			return background;
		ScheduleComponentMonitorItem mi = getMonitorItem();
		RGB rgb;
		// Tag checks go by category, then home and away team type, then each team's lodgings, then
		// schedule rules; the first tagged entity found returns the first colour of its tag.
		if (viewer.hasTaggedEntities())
		{
			Match m = (Match) getScheduleEntity().getEntity();
			if (viewer.isTagged(m.getRound().getDivision().getLocalCategory()))
			{
				Color[] color = viewer.getTagColor(m.getRound().getDivision().getLocalCategory());
				return color[0];
			}
			// The home team is tested before the away team, so when both are tagged the home
			// team's colour is used.
			if (viewer.hasTaggedEntities(TeamType.class))
			{
				Entity ht = m.getHomeTeam();
				Entity at = m.getAwayTeam();
				if (ht instanceof Team)
				{
					Team t = (Team) ht;
					TeamType tt = t.getSubPostWrapper().getTeamType();
					if (viewer.isTagged(tt))
					{
						Color[] color = viewer.getTagColor(tt);
						return color[0];
					}
				}
				if (at instanceof Team)
				{
					Team t = (Team) at;
					TeamType tt = t.getSubPostWrapper().getTeamType();
					if (viewer.isTagged(tt))
					{
						Color[] color = viewer.getTagColor(tt);
						return color[0];
					}
				}
			}
			if (viewer.hasTaggedEntities(LodgingAlternative.class))
			{
				Entity ht = m.getHomeTeam();
				Entity at = m.getAwayTeam();
				if (ht instanceof Team)
				{
					Team t = (Team) ht;
					for (LodgingSubPostWrapper lspw : t.getSubPostWrapper().getLodgings())
						if (viewer.isTagged(lspw.getLodgingAlternative()))
						{
							Color[] color = viewer.getTagColor(lspw.getLodgingAlternative());
							return color[0];
						}
				}
				if (at instanceof Team)
				{
					Team t = (Team) at;
					for (LodgingSubPostWrapper lspw : t.getSubPostWrapper().getLodgings())
						if (viewer.isTagged(lspw.getLodgingAlternative()))
						{
							Color[] color = viewer.getTagColor(lspw.getLodgingAlternative());
							return color[0];
						}
				}
			}
			// Fetches the rules for the category's edition and sub-cup that apply to this match,
			// and colours by the first tagged one.
			if (viewer.hasTaggedEntities(ScheduleRuleImpl.class))
			{
				List<ScheduleRuleImpl> rules = ScheduleRuleImpl.getRules(m.getRound().getDivision().getLocalCategory().getEdition(), m.getRound().getDivision().getLocalCategory()
						.getSubCup(), m);
				for (ScheduleRule r : rules)
				{
					if (viewer.isTagged(r))
					{
						Color[] color = viewer.getTagColor(r);
						return color[0];
					}
				}
			}
		}

		// A moved match always gets the fixed changed colour, even when the monitor item has its
		// own colour.
		if (isChanged())
			return GUI.SWTColor(new RGB(153, 153, 204));
		else if (!StringUtils.isBlank(mi.colorString))
		{
			if (mi.isHidden)
				return GUI.SWTColor(GUI.lighten(mi.colorString));
			else
				return GUI.SWTColor(mi.colorString);
		}
		else if (mi.isHidden)
		{
			rgb = new RGB(204, 204, 204);
		}
		else
		{
			rgb = new RGB(204, 153, 204);
		}
		return GUI.SWTColor(rgb);
	}

	@Override
	public void select(boolean selected)
	{
		super.select(selected);
	}

	/**
	 * Treats the key as an ILabelProvider, like the two built in the constructor, and returns its
	 * text for the schedule entity; a key of another type throws ClassCastException.
	 */
	@Override
	public Object generateContent(Object key)
	{
		return ((ILabelProvider) key).getText(getScheduleEntity());
	}

}
