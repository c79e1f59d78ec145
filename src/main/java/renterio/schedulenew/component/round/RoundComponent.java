/*
 * Draws one scheduled round as a figure in the schedule view and lets the user drag single matches
 * out of it or drop matches into it. The constructor builds the round and match label providers
 * from the format templates through the viewer, then attaches a drop listener and a recurring
 * handler. Every body paint first calls refreshButtons, so there is exactly one ShapeButton in
 * dragButtons for each current match, and then draws either the wide or the thin layout. tryDrag,
 * startDrag, endDrag and drop all rely on those buttons and on the drag item that DNDManager holds
 * between calls. doShowMenu builds the context menu from each match's markings and from the
 * round-level actions.
 */
package renterio.schedulenew.component.round;

import common.T;
import common.Tuple;
import common.context.Context;
import common.solidtango.SolidTango;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.web.website.iface.Video;
import modules.web.website.impl.VideoImpl;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.DNDManager;
import renterio.awt.ShapeButton;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.component.RecurringHandler;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.actions.RemoveAction;
import renterio.schedulenew.component.actions.SwitchRoundsAction;
import renterio.schedulenew.component.dnd.RoundDropTargetListener;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.markings.Marking;
import renterio.util.GUI;

public class RoundComponent extends ScheduleComponent<Round> {
    /**
     * The three round-name templates are tried in the order large, medium, small by
     * getTrimmedRoundLabel. Each one joins a playoff-rank variant and a division-rank variant, and
     * each becomes a label provider through viewer.getLabelProvider.
     */
    private final static String nameFormatLarge = "<key='playoffrank' format='final(3)' pre='<'division.category.name'> <'division.stage.name'> : '>" +
            "<key='divisionrank' format='add(1)' pre='<'division.category.name'> <* format='source(division)' 'conference_simple'*> : '>";
    private final static String nameFormatMedium = "<key='playoffrank' format='final(3)' pre='<'division.category.shortName'> <'division.stage.name'>:'>" +
            "<key='divisionrank' format='add(1)' pre='<'division.category.shortName'> <* format='source(division)' 'conference_short'*>:'>";
    private final static String nameFormatSmall = "<key='playoffrank' format='final(0)' pre='<'division.category.shortName'> <'division.stage.name' format='short'>:'>" +
            "<key='divisionrank' format='add(1)' pre='<'division.category.shortName'> <* format='source(division)' 'conference_suffix'*>:'>";
    /**
     * nameFormatMatch backs matchLabelProvider, which generateContent uses for Match keys.
     * nameFormatMatch2 adds the start time in front and is applied directly through
     * m.getName().format when building the tooltip.
     */
    private final static String nameFormatMatch = "<key='home.name' else='<key='home.pseudoRank' post=' in '><'home.pseudoDiv.name' else='<'home.pseudoDiv.stage.name'>' format='limit(2)'> <'home.pseudoDiv.suffix'>'>"
            + "<key='home.suffix' pre=' '><key='home.nr' pre='W. '> - "
            + "<key='away.nr' pre='W. '><key='away.name' else='<key='away.pseudoRank' post=' in '>Gr <'away.pseudoDiv.suffix'>'><key='away.suffix' pre=' '> <'nr'>";
    private final static String nameFormatMatch2 = "<key='date' format='date(HH:mm)'>  <key='home.name' else='<key='home.pseudoRank' post=' in '><'home.pseudoDiv.name' else='<'home.pseudoDiv.stage.name'>' format='limit(2)'> <'home.pseudoDiv.suffix'>'>"
            + "<key='home.suffix' pre=' '><key='home.nr' pre='W. '> - "
            + "<key='away.nr' pre='W. '><key='away.name' else='<key='away.pseudoRank' post=' in '><'away.pseudoDiv.name' else='<'away.pseudoDiv.stage.name'>' format='limit(2)'> <'away.pseudoDiv.suffix'>'>"
            + "<key='away.suffix' pre=' '> <'nr'>";
    private ILabelProvider matchLabelProvider;
    private ILabelProvider roundLabelProviderLarge;
    private ILabelProvider roundLabelProviderMedium;
    private ILabelProvider roundLabelProviderSmall;
    /**
     * Holds one ShapeButton per match currently in the round and is re-synced on every body paint.
     * tryDrag and the draw methods look buttons up here without null checks, so they assume
     * refreshButtons has already run for the current match list.
     */
    private HashMap<Match, ShapeButton> dragButtons;
    private RecurringHandler recurringHandler;
    private Schedule schedule;


    public RoundComponent(ScheduleRound entity, ScheduleViewer viewer, Schedule schedule) {
        super(entity, viewer, schedule);
        this.schedule = schedule;
        matchLabelProvider = viewer.getLabelProvider(nameFormatMatch);
        roundLabelProviderLarge = viewer.getLabelProvider(nameFormatLarge);
        roundLabelProviderMedium = viewer.getLabelProvider(nameFormatMedium);
        roundLabelProviderSmall = viewer.getLabelProvider(nameFormatSmall);
        dragButtons = new HashMap<Match, ShapeButton>();
        // dropTargetListener is an inherited field. The cast is sound because the constructor only
        // accepts a ScheduleRound.
        dropTargetListener = new RoundDropTargetListener(this, (ScheduleRound) getScheduleEntity(), schedule);
        this.recurringHandler = new RecurringHandler(this, schedule);
        addMouseListener(new MouseListener() {
            @Override
            public void mouseDoubleClicked(MouseEvent event) {
            }

            @Override
            public void mousePressed(MouseEvent event) {
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                // Releasing the mouse anywhere on the component clears an active highlight. This
                // is the counterpart of the button clicks in refreshButtons, which set a
                // highlight.
                if (markingFactory.hasHighlight()) {
                    markingFactory.removeHighlight();
                    RoundComponent.this.viewer.refresh(true);
                }
            }
        });
    }

    public void doShowMenu() {
        List<Match> matches = getMatches();
        List<Video> videos = new ArrayList<Video>();
        boolean found = false;
        for (final Match m : matches) {
            List<Marking> markings = getMarkings(m);

            if (!markings.isEmpty()) {
                // The submenu is titled with the match label from get(m) and shows a warning
                // image. The image is passed to GUI.disposer together with the menu's parent.
                Menu menu = createSubMenuItem(get(m) + "");
                final Image image = GUI.loadImage("images/silk/warning_bullet.png", false);
                menu.getParentItem().setImage(image);
                GUI.disposer(menu.getParent(), image);
                for (final Marking marking : markings) {
                    MenuItem item = new MenuItem(menu, SWT.NONE);
                    item.setText(marking.getText());
                    // Markings are added as disabled items, so they can be read but not chosen.
                    item.setEnabled(false);
                }
                found = true;
            }

            // Only the first non-hidden video of each match is collected. The list is used only to
            // decide whether the unpublish item is enabled, so one video per match is enough.
            final List<Video> mvideos = VideoImpl.getVideosByMatchId(m.getId());
            for (Video v : mvideos) {
                if (!v.isHidden()) {
                    videos.add(v);
                    break;
                }
            }
        }
        // This separator is added only when at least one marking submenu was created above it.
        if (found)
            createSeparator();
        createMenuItem(0, T.T("Ta bort ur schemat"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                new RemoveAction(getScheduleViewer().getSelectionHandler(), RoundComponent.this).run();
            }
        });

        createSeparator();

        createMenuItem(0, T.T("Byt plats på rundor"), new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent arg0) {
                new SwitchRoundsAction(getScheduleViewer().getSelectionHandler(), RoundComponent.this).run();
            }
        });

        createSeparator();

        if (isChanged()) {
            createMenuItem(0, T.T("Ångra flyttning av runda"), new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent arg0) {
                    removeChange();
                }
            });
        }
        final Cup cup = Context.getContext().getCup();
        if (SolidTango.isActiveFor(cup)) {
            createSeparator();
            MenuItem unpublishItem = createMenuItem(0, T.T("Avpublicera livestreams"), new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    // Reads the matches from the underlying Round when the item is clicked, not
                    // from getMatches().
                    Round r = (Round) getScheduleEntity().getEntity();
                    for (Match m : r.getMatches())
                        SolidTango.unpublishLivestream(cup, m);
                }
            });
            // The item stays visible but is disabled when no match in the round has a non-hidden
            // video.
            if (videos.size() == 0)
                unpublishItem.setEnabled(false);
        }
    }

    public List<Match> getMatches() {
        return ((ScheduleRound) getScheduleEntity()).getMatches();
    }

    /**
     * Reconciles dragButtons with getMatches(). Buttons of matches that have left the round are
     * disposed and removed, and new matches get a fresh button with a click listener. temp starts
     * as a copy of the old map, so matches that were already present keep their existing button,
     * and every button is then repositioned.
     */
    private void refreshButtons() {
        int i = 0, size = getMatches().size();
        HashMap<Match, ShapeButton> temp = new HashMap<Match, ShapeButton>(dragButtons);
        List<Match> matches = new ArrayList<Match>(dragButtons.keySet());
        matches.removeAll(getMatches());
        for (Match m : matches) {
            dragButtons.get(m).dispose();
            dragButtons.remove(m);
        }
        for (final Match m : getMatches()) {
            if (!temp.containsKey(m)) {
                ShapeButton button = new ShapeButton(this, new Rectangle(0, 0, 0, 0));
                button.setAlphaValues(0.1f, 0.6f, 0.4f, 0.0f);
                temp.put(m, button);

                button.addListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Clicking a button toggles highlighting: an active highlight is cleared,
                        // otherwise the first marking of this match is highlighted together with
                        // its entities. A match without markings does nothing.
                        if (markingFactory.hasHighlight()) {
                            markingFactory.removeHighlight();
                            viewer.refresh(true);
                        } else {
                            List<Marking> markings = markingFactory.getMarkings(m);
                            if (!markings.isEmpty()) {
                                markingFactory.highligh(markings.get(0), markings.get(0).getEntities());
                                viewer.refresh(true);
                            }

                        }
                    }
                });
            }
            // x is 5 in the wide layout, or width/2 - 5 to centre the button when thin. y spreads
            // the slots over the height minus 30, with an offset of 20. Example: height 130 with 2
            // matches gives 0.5*100/2 - 5 + 20 = 40 for i=0 and 1.5*100/2 - 5 + 20 = 90 for i=1.
            // With no matches the loop never runs, so size 0 is never divided by.
            temp.get(m).setShape(new Rectangle(!isThin() ? 5 : (getWidth() / 2 - 5),
                    (int) ((i + 0.5) * (getHeight() - 30) / size - 5 + 20), 10, 10));
            dragButtons.put(m, temp.get(m));
            i++;
        }
    }

    @Override
    public void drawBodyFg(Graphics g) {
        // Buttons are refreshed before drawing so that both layouts find a button for every
        // current match. Layout sizes other than ThinHigh and WideHigh draw no body foreground.
        refreshButtons();
        switch (getLayoutSize()) {
            case ThinHigh:
                drawWhenThinHigh(g);
                break;
            case WideHigh:
                drawWhenWideHigh(g);
                break;
        }
    }

    protected void drawWhenWideHigh(Graphics g) {
        int i = 0, size = getMatches().size();
        for (final Match m : getMatches()) {
            ShapeButton button = dragButtons.get(m);
            // A match with markings shows the marker image instead of its button. The marker is
            // drawn at half alpha unless the button is hovered and not pressed. A match without
            // markings paints its button instead. The marker and the text use the same slot
            // formula as refreshButtons, so they line up with the button.
            if (!getMarkings(m).isEmpty()) {
                if (button.isPressed())
                    g.setAlpha(calcAlpha(0.5f));
                else if (button.isHoover())
                    g.setAlpha(calcAlpha(1.0f));
                else g.setAlpha(calcAlpha(0.5f));
                g.drawImage(Marking.marker, 5, (int) ((i + 0.5) * (getHeight() - 30) / size + 14));
            } else {
                g.setAlpha(calcAlpha(1.0f));
                button.paint(g);
            }
            g.setAlpha(calcAlpha(1.0f));
            GUI.setFontSize(g, 7);
            g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
            // The match label starts at x 25, to the right of the button column, which spans x 5
            // to 15 in this layout.
            g.drawString(get(m) + "", 25, (int) ((i + 0.5) * (getHeight() - 30) / size + 14));
            i++;
        }
    }

    protected void drawWhenThinHigh(Graphics g) {
        g.setAlpha(calcAlpha(1.0f));
        GUI.setFontSize(g, 8);
        int i = 0, size = getMatches().size();

        // The thin layout shows the rotated round label while not hovered, and shows the match
        // markers and buttons only while hovered.
        if (!isHoover()) {
            // draw round label
            Tuple<String, Integer> tuple = getTrimmedRoundLabel(g, getBodyHeight());
            // pushState and popState keep the rotation, alpha and bold font from leaking into
            // later drawing on the same Graphics.
            g.pushState();
            g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
            g.setAlpha(calcAlpha(0.8f));
            GUI.setBold(g);
            g.rotate(90);
            g.drawString(tuple.getFirst(), 25, -getSize().width / 2 - 8);
            g.popState();
        } else {
            for (final Match m : getMatches()) {
                ShapeButton button = dragButtons.get(m);
                if (!getMarkings(m).isEmpty()) {
                    if (button.isPressed())
                        g.setAlpha(calcAlpha(0.5f));
                    else if (button.isHoover())
                        g.setAlpha(calcAlpha(1.0f));
                    else g.setAlpha(calcAlpha(0.5f));
                    g.drawImage(Marking.marker, getWidth() / 2 - 6, (int) ((i + 0.5) * (getHeight() - 30) / size + 14));
                } else {
                    g.setAlpha(calcAlpha(1.0f));
                    button.paint(g);
                }
                i++;
            }
        }
    }

    /**
     * Returns the first of the large, medium and small labels whose measured width is strictly
     * below width. The small label is returned even when it still does not fit. The measured width
     * is returned with the text so callers can choose how to position it.
     */
    private Tuple<String, Integer> getTrimmedRoundLabel(Graphics g, int width) {
        String text = "" + get(roundLabelProviderLarge);
        int textWidth = GUI.getStringWidth(g, text);
        if (textWidth < width) {
            return Tuple.create(text, textWidth);
        }
        text = "" + get(roundLabelProviderMedium);
        textWidth = GUI.getStringWidth(g, text);
        if (textWidth < width) {
            return Tuple.create(text, textWidth);
        }
        text = "" + get(roundLabelProviderSmall);
        textWidth = GUI.getStringWidth(g, text);
        return Tuple.create(text, textWidth);
    }

    protected boolean isLow() {
        // Allows 10 px per match plus 30 px of fixed space. For example, 4 matches count as low
        // when the height is below 70.
        return getHeight() < 10 * getMatches().size() + 30;
    }

    @Override
    protected boolean withoutMarkings() {
        // The round counts as unmarked only if the round itself and all of its matches have no
        // markings.
        return super.withoutMarkings() && withoutMarkings(getMatches());
    }

    @Override
    protected void drawHeaderFg(Graphics g) {
        super.drawHeaderFg(g);
        this.recurringHandler.paint(g);
        if (!isThin()) {
            g.setAlpha(calcAlpha(0.8f));
            GUI.setFontSize(g, 8);
            g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
            // The label is measured against the width minus 30. If even the small label is too
            // wide, it starts at x 30; otherwise it is centred between 30 and the right edge.
            // Example: width 200 and text width 100 give x = (170 - 100)/2 + 30 = 65.
            Tuple<String, Integer> tuple = getTrimmedRoundLabel(g, getWidth() - 30);
            if (tuple.getSecond() > getWidth() - 30) {
                g.drawString(tuple.getFirst(), 30, 3);
            } else
                g.drawString(tuple.getFirst(), (getWidth() - 30 - tuple.getSecond()) / 2 + 30, 3);
        }
    }

    /**
     * Converts viewer coordinates to component-relative ones by subtracting the location. It then
     * returns the first match whose button contains the point, or null if none does.
     */
    public Match tryDrag(int x, int y) {
        Point location = getLocation();
        Point p = new Point(x - location.x, y - location.y);
        for (final Match m : getMatches()) {
            if (dragButtons.get(m).contains(p))
                return m;
        }
        return null;
    }

    @Override
    public String toString() {
        return getMatches().toString();
    }

    @Override
    protected String getToolTipMessage() {
        String s = "";
        // The tooltip starts with the time span and a blank line, then lists each match on its own
        // indented line.
        s += getStartTimeString() + " - " + getEndTimeString() + "\n\n";
        for (Match m : getMatches()) {
            s += "   " + m.getName().format(nameFormatMatch2) + "\n";
        }
        return s;
    }

    @Override
    protected String getToolTipText() {
        return roundLabelProviderLarge.getText(getScheduleEntity());
    }

    @Override
    public void endDrag(DragSourceEvent event, ScheduleViewer schedule) {
        // If the dragged item is this round itself, the superclass handles the end of the drag.
        // Otherwise a single match was dragged out. On DROP_NONE it is pulled from DNDManager and
        // added back, undoing the removal in startDrag. If a drop happened and a drag item is
        // still pending, the round is unscheduled when it is now empty, and rescheduled otherwise.
        if (getScheduleEntity().equals(DNDManager.peekDrag()))
            super.endDrag(event, schedule);
        else {
            if (event.detail == DND.DROP_NONE) {
                ScheduleMatch match = (ScheduleMatch) DNDManager.pullDrag();
                ((ScheduleRound) getScheduleEntity()).addMatch(match.getEntity());
            } else if (DNDManager.peekDrag() != null) {
                if (getMatches().isEmpty())
                    getScheduleEntity().unschedule();
                else getScheduleEntity().schedule();
            }
        }
    }

    @Override
    public void startDrag(DragSourceEvent event, ScheduleViewer schedule) {
        // A press on a match button turns the drag into a single-match drag. A ScheduleMatch is
        // created that shares the round's scheduler and changes, the match is removed from the
        // round, and the round's location span is copied into it. It is then registered with
        // DNDManager. A press elsewhere drags the whole round.
        Match m = tryDrag(event.x, event.y);
        if (m != null) {
            ScheduleMatch scheduleMatch = new ScheduleMatch(m, schedule, true);
            scheduleMatch.setScheduler(getScheduleEntity().getScheduler());
            scheduleMatch.setChanges(getScheduleEntity().getChanges());
            ((ScheduleRound) getScheduleEntity()).removeMatch(m);
            scheduleMatch.getAxisSpan().set(AxisSpan.SpanType.location, getScheduleEntity().getAxisSpan().get(AxisSpan.SpanType.location), false);
            DNDManager.setDrag(scheduleMatch, schedule);
        } else super.startDrag(event, schedule);
    }

    public void drop(ScheduleViewer viewer, DropTargetEvent dtde) {
        IFigure parent = getParent();
        // The dragged entity is assumed to be a ScheduleMatch. If unscheduling it succeeds, it
        // joins this round and the round is rescheduled. Otherwise detail is set to DROP_NONE,
        // which the source RoundComponent's endDrag treats as a failed drop and answers by
        // restoring the match. The parent is then laid out and repainted in both cases.
        ScheduleEntity<? extends Entity> se = (ScheduleEntity) DNDManager.peekDrag();
        if (se.unschedule()) {
            ((ScheduleRound) getScheduleEntity()).addMatch(((ScheduleMatch) se).getEntity());
            getScheduleEntity().schedule();
        } else dtde.detail = DND.DROP_NONE;
        parent.getLayoutManager().layout(this);
        parent.repaint();

    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public boolean isSimple() {
        // A round without a division is treated as simple. Any exception while reading the entity
        // reverts the entity's pending change and also yields true.
        try {
            if (((Round) getScheduleEntity().getEntity()).getDivision() == null)
                return true;
            else return super.isSimple();
        } catch (Exception e) {
            getScheduleEntity().removeChange();
            return true;
        }
    }

    @Override
    protected Color getBgColor() {
        // Colour precedence is: an explicit background, then the tag colour of the division's
        // category, then the colour for a changed round, then the default colour.
        if (background != null) {
            return background;
        }
        Round round = (Round) getScheduleEntity().getEntity();
        Category category = round.getDivision() != null ? round.getDivision().getLocalCategory() : null;
        if (round.getDivision() != null && this.viewer.isTagged(category)) {
            Color[] color = this.viewer.getTagColor(category);
            return color[0];
        } else if (isChanged())
            return GUI.SWTColor(new RGB(153, 153, 204));
        else return GUI.SWTColor(new RGB(204, 204, 153));
    }

    @Override
    public void select(boolean selected) {
        super.select(selected);
    }

    public Object generateContent(Object key) {
        // Match keys are rendered with the match label provider. Any other key is cast to
        // ILabelProvider and applied to the schedule entity, so a key of another type throws
        // ClassCastException.
        if (key instanceof Match)
            return matchLabelProvider.getText((Match) key);
        return ((ILabelProvider) key).getText(getScheduleEntity());
    }
}
