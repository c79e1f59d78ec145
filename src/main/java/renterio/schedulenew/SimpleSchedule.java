/*
 * Builds a schedule view with locations along the x axis and time along the y axis, drawn with
 * draw2d on an SWT canvas. createControls builds the header: a checkbox combo of arenas that feeds
 * the x axis, a legend, and a date selector that stays in step with the y axis in both directions.
 * createSchedule builds the canvas and its root figure, which paints divider lines, then child
 * figures, then overlays, and handles wheel zoom, scrolling and a right-click menu for opening
 * hours. menuX and menuY are written on mouse press and read by createMenu when the popup opens.
 * expanded and scheduleSize are changed by maximize and minimize and read by computeSize.
 */
package renterio.schedulenew;

import com.google.common.base.Predicate;

import common.ProgressAdapter;
import common.T;
import common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Location;
import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;
import modules.schedule.iface.Size;
import modules.schedule.impl.OpeningHoursImpl;
import modules.schedule.impl.SizeImpl;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.DateSelector;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.async.Monitor;
import renterio.awt.Draw2DDNDSupport;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisListener;
import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.axis.LocationAxisColorer;
import renterio.schedulenew.axis.LocationAxisComponent;
import renterio.schedulenew.axis.TimeAxisComposite;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.dialog.CreatePauseDialog;
import renterio.schedulenew.component.handles.ClosingTimeHandle;
import renterio.schedulenew.component.handles.OpeningTimeHandle;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.control.dnd.DropTargetListenerImpl;
import renterio.schedulenew.overlay.ArenasOverlay;
import renterio.schedulenew.overlay.CompositeWrongSizeOverlayImpl;
import renterio.schedulenew.overlay.Overlay;
import renterio.util.GUI;

public class SimpleSchedule extends Schedule
{
    /**
     * Size that computeSize returns while not expanded: 400x1000 or 300x1000 depending on the
     * constructor, and 300x1000 again after minimize.
     */
    private Point scheduleSize;
    private RowGrid dateControl;
    private DateSelector ds;
    private CheckboxCombo arenaViewer;
    /**
     * Figure coordinates of the last non-left mouse press, which createMenu turns into a location
     * and a time through the axes.
     */
    private int menuX;
    private int menuY;
    
    /**
     * When this is false (the default), createMenu adds nothing, so the popup menu opens empty.
     */
    public void setUseOpeningHours(boolean useOpeningHours)
    {
        this.useOpeningHours = useOpeningHours;
    }
    
    /**
     * Monitor whose value for an axis key is that axis's divider list, starting from an empty
     * list; when finish reports a change it schedules a repaint through ASyncRunnable.
     */
    private class DividerMonitor extends Monitor<List<Integer>>
    {
        public DividerMonitor()
        {
            super(new ArrayList<Integer>());
            setPriority(-5);
        }
        
        @Override
        protected List<Integer> create(Object key)
        {
            // The key must be an Axis; any other key makes the cast throw ClassCastException.
            return ((Axis)key).getDividers();
        }
        
        @Override
        protected void finish(boolean changed)
        {
            if (changed)
                new ASyncRunnable()
                {
                    @Override
                    public void run()
                    {
                        SimpleSchedule.this.repaint();
                    }
                };
        }
    }
    
    private DividerMonitor dividerMonitor = new DividerMonitor();
    
    private boolean useOpeningHours;
    private Menu dropDownMenu;
    /**
     * Set by maximize and cleared by minimize; while true, computeSize makes the width follow the
     * width hint instead of using the stored scheduleSize.
     */
    private boolean expanded;
    /**
     * Created in createControls on the legend grid, and attached to the location axis component
     * only when useColorer is called.
     */
    private LocationAxisColorer colorer;
    private LocationAxisComponent lac;
    private Canvas canvas;
    private TimeAxisComposite timeAxisComposite;
    
    public SimpleSchedule(ScheduleViewer sv, int horizontal)
    {
        super(sv, horizontal);
        // Starts 400 wide, while the other constructor and minimize use 300.
        scheduleSize = new Point(400, 1000);
    }
    
    public SimpleSchedule(ScheduleViewer sv, Composite parent, int horizontal)
    {
        super(sv, parent, horizontal);
        scheduleSize = new Point(300, 1000);
    }
    
    /**
     * The header uses a FormLayout: dateControl fills the width with 12 pixel insets at top and
     * bottom, the arena combo is 150 wide and sits 12 pixels from the top right, the legend is 25
     * high and right-aligned under the combo, and the label ends 6 pixels left of the combo.
     */
    @Override
    protected Composite createControls(Composite parent)
    {
        Composite grid = new Composite(parent, 0);
        grid.setLayout(new FormLayout());
        CLabel label = new CLabel(grid, 0);
        label.setText(T.T("Visa:"));
        GUI.highlight(label);
        arenaViewer = new CheckboxCombo(grid, 0);
        arenaViewer.setContentProvider(new CollectionContentProvider());
        arenaViewer.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider(
                "<*'arena_simple'*>", arenaViewer, getScheduleViewer().getSelectionHandler())));
        // Each change to the checked arenas replaces the x axis locations with the checked ones,
        // so the x axis must be the LocationAxis that createXAxis returns.
        arenaViewer.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                List<Location> locations = Util.convertList(Arrays.asList(arenaViewer.getCheckedElements()));
                ((LocationAxisComponent.LocationAxis)getXAxis()).setLocations(locations);
            }
        });
        arenaViewer.addCheckStateListener(new ICheckStateListener()
        {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event)
            {
            }
        });
        
        dateControl = new RowGrid(grid, 0);
        dateControl.removeMargins();
        dateControl.removeSpacing();
        
        grid.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
        dateControl.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
        
        // Must run after dateControl exists, because useDateSelector adds its widgets to
        // dateControl.
        useDateSelector();
        // A span refresh on the x axis collapses the schedule through minimize on the UI thread; a
        // plain refresh lays out scheduleFrame again so its figures follow the new divider
        // positions.
        getXAxis().addListener(new AxisListener()
        {
            @Override
            public void refresh(AxisSpan span)
            {
                new SyncRunnable<Object>()
                {
                    @Override
                    public Object run()
                    {
                        minimize();
                        return null;
                    }
                }.start();
            }
            
            @Override
            public void use(AxisSpan span)
            {
            }
            
            @Override
            public void refresh()
            {
                scheduleFrame.getLayoutManager().layout(scheduleFrame);
            }
            
            @Override
            public void begin()
            {
            }
            
            @Override
            public void end()
            {
            }
        });
        
        RowGrid legend = new RowGrid(grid, 0);
        colorer = new LocationAxisColorer(legend);
        GUI.highlight(legend);
        
        // Raises the legend in the z-order above dateControl, which spans the whole width and
        // would otherwise cover it.
        legend.moveAbove(dateControl);
        
        FormData data = new FormData();
        data.top = new FormAttachment(0, 12);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, -12);
        dateControl.setLayoutData(data);
        
        data = new FormData();
        data.right = new FormAttachment(100, -12);
        data.top = new FormAttachment(0, 12);
        data.width = 150;
        arenaViewer.getControl().setLayoutData(data);
        
        data = new FormData();
        data.top = new FormAttachment(arenaViewer.getControl(), 0);
        data.right = new FormAttachment(100, 0);
        data.height = 25;
        legend.setLayoutData(data);
        
        data = new FormData();
        data.right = new FormAttachment(arenaViewer.getControl(), -6);
        data.top = new FormAttachment(0, 12);
        label.setLayoutData(data);
        
        return grid;
    }
    
    /**
     * Depends on lac, which is assigned only in createXAxis, so createXAxis must have run first.
     */
    public void useColorer()
    {
        lac.setColorer(colorer);
    }
    
    /**
     * Set while the y axis pushes its start time into the date selector, so dateChanged can tell
     * that update from a user pick and skip yAxis.use. Because it is static, every instance shares
     * this one flag.
     */
    static boolean updating = false;
    
    /**
     * Fills dateControl with a blank label, a column holding the date selector and a weekday
     * label, and another blank label, then links the selector and the y axis in both directions.
     * It also adds drag-hover targets on the selector's arrow buttons.
     */
    public void useDateSelector()
    {
        dateControl.createControl(CLabel.class, 0, true).setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
        ColumnGrid cg = dateControl.createControl(ColumnGrid.class, 0, false);
        cg.removeSpacing();
        cg.removeMargins();
        ds = cg.createControl(DateSelector.class, 4, false);
        CLabel weekDay = cg.createControl(CLabel.class, SWT.CENTER, false);
        GUI.setGray(weekDay);
        // The fixed width hint of 115 sets the weekday label's preferred width, so that width does
        // not come from whichever weekday name it shows.
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        data.widthHint = 115;
        weekDay.setLayoutData(data);
        cg.pack();
        cg.layout();
        cg.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
        ds.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
        
        dateControl.createControl(CLabel.class, 0, true).setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
        
        // When the y axis shows a new span, its start time is copied into the selector on the UI
        // thread. If setCalendar fires dateChanged synchronously, updating is still true at that
        // point, so the axis is not told to use the span again.
        getYAxis().addListener(new AxisListener()
        {
            @Override
            public void refresh(final AxisSpan span)
            {
                Display.getDefault().asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updating = true;
                        ds.setCalendar((Calendar) span.get(AxisSpan.SpanType.startTime));
                        updating = false;
                    }
                });
            }
            
            @Override
            public void use(AxisSpan span)
            {
            }
            
            @Override
            public void refresh()
            {
            }
            
            @Override
            public void begin()
            {
            }
            
            @Override
            public void end()
            {
            }
        });
        
        ds.addSWTCalendarListener(new SWTCalendarListener()
        {
            @Override
            public void dateChanged(SWTCalendarEvent event)
            {
                // A date pick is turned into a span that carries only a start time and is passed
                // to show. The weekday label then gets the full weekday name ("EEEE", default
                // locale), upper-cased.
                AxisSpanImp asi = new AxisSpanImp();
                asi.set(AxisSpan.SpanType.startTime, event.getCalendar(), false);
                show(asi);
                
                weekDay.setText(Util.toUpperCase(new SimpleDateFormat("EEEE").format(event.getCalendar().getTime())));
                weekDay.getParent().layout();
                
                // yAxis.use runs only for changes that did not come from the axis listener above.
                if (!updating)
                    yAxis.use();
                
            }
        });
        
        // Dragging text onto the left arrow steps the selector back one edition day on dragEnter,
        // and the right arrow steps forward one. Setting detail and operations to 0
        // (DND.DROP_NONE) refuses every drop, so hovering only changes the date. When previous()
        // or next() returns null, the date stays as it is.
        DropTarget target = new DropTarget(ds.getLeftButton(), 0);
        target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        target.addDropListener(new DropTargetListener()
        {
            @Override
            public void dropAccept(DropTargetEvent event)
            {
                event.detail = 0;
            }
            
            @Override
            public void drop(DropTargetEvent event)
            {
                event.detail = 0;
            }
            
            @Override
            public void dragOver(DropTargetEvent event)
            {
                event.detail = 0;
            }
            
            @Override
            public void dragOperationChanged(DropTargetEvent event)
            {
                event.detail = 0;
            }
            
            @Override
            public void dragLeave(DropTargetEvent event)
            {
            }
            
            @Override
            public void dragEnter(DropTargetEvent event)
            {
                EditionDay day = sh.getEdition().getEditionDay(ds.getCalendar().getTime()).previous();
                if (day != null)
                    ds.setCalendar(day.getBeginningOfDay());
                event.operations = 0;
            }
        });
        
        target = new DropTarget(ds.getRigthButton(), 0);
        target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        target.addDropListener(new DropTargetListener()
        {
            @Override
            public void dropAccept(DropTargetEvent event)
            {
                event.detail = 0;
            }
            
            @Override
            public void drop(DropTargetEvent event)
            {
                event.detail = 0;
            }
            
            @Override
            public void dragOver(DropTargetEvent event)
            {
                event.detail = 0;
            }
            
            @Override
            public void dragOperationChanged(DropTargetEvent event)
            {
                event.detail = 0;
            }
            
            @Override
            public void dragLeave(DropTargetEvent event)
            {
                
            }
            
            @Override
            public void dragEnter(DropTargetEvent event)
            {
                EditionDay day = sh.getEdition().getEditionDay(ds.getCalendar().getTime()).next();
                if (day != null)
                    ds.setCalendar(day.getBeginningOfDay());
                event.operations = 0;
            }
        });
        
    }
    
    /**
     * Does nothing if already expanded; otherwise the parent layout runs again so computeSize can
     * return a size that follows the width.
     */
    public void maximize()
    {
        if (!expanded)
        {
            expanded = true;
            getParent().layout();
        }
    }
    
    /**
     * Restores the 300x1000 size before the layout runs again; does nothing if not expanded.
     */
    public void minimize()
    {
        if (expanded)
        {
            expanded = false;
            scheduleSize = new Point(300, 1000);
            getParent().layout();
        }
    }
    
    /**
     * Runs every time the popup is shown, after the old items are disposed. Both axes fill one
     * span from the position of the last press, giving the arena under the cursor and the time at
     * that height; the edition day comes from that time.
     */
    private void createMenu(Menu menu)
    {
        if (useOpeningHours)
        {
            AxisPosition xposition = new AxisPosition(menuX, 0);
            AxisPosition yposition = new AxisPosition(menuY, 0);
            final AxisSpanImp span = new AxisSpanImp();
            xAxis.attachSpanValues(span, xposition);
            yAxis.attachSpanValues(span, yposition);
            final EditionDay day = sh.getEdition().getEditionDay(
                    ((Calendar) span.get(AxisSpan.SpanType.startTime)).getTime());
            
            OpeningHours oh = new OpeningHoursImpl((Arena)span.get(AxisSpan.SpanType.location));
            
            MenuItem item = new MenuItem(menu, 0);
            item.setText(T.T("Lägg till paus..."));
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // The dialog receives the raw menuX and menuY; its task runs only when the
                    // dialog closes with OK.
                    CreatePauseDialog dialog = new CreatePauseDialog(sh, scheduleViewer, scheduleViewer.getChanges(), menuX, menuY, SimpleSchedule.this);
                    if (dialog.open() == Window.OK) 
                        dialog.getTask().run(new ProgressAdapter());
                }
            }    );
            
            item = new MenuItem(menu, SWT.SEPARATOR);
            
            item = new MenuItem(menu, 0);
            // Whole hour of the clicked time. For example, a click at 14:37 gives 14: the label
            // reads "14:00" (Util.pad pads 9 to "09"), and the time is set to 14*60*60*1000 =
            // 50,400,000 ms.
            final int hours = ((Calendar) span.get(AxisSpan.SpanType.startTime)).get(Calendar.HOUR_OF_DAY);
            item.setText(T.T("Ställ öppettid till X:00", Util.pad(hours, "0", 2)));
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    Arena a = (Arena) span.get(AxisSpan.SpanType.location);
                    a.getOpeningHours().setOpeningTime(day, hours * 60 * 60 * 1000);
                    // Removing the handle that matches the new one and then adding the new one
                    // replaces the handle for this arena and day, so it shows the new time.
                    OpeningTimeHandle handle = new OpeningTimeHandle(getScheduleViewer(), a, day);
                    OpeningTimeHandle oldHandle = removeScheduleHandle(handle);
                    addScheduleHandle(handle);
                }
            });
            
            item = new MenuItem(menu, 0);
            item.setText(T.T("Ställ stängningstid till X:00", Util.pad(hours, "0", 2)));
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    Arena a = (Arena) span.get(AxisSpan.SpanType.location);
                    a.getOpeningHours().setClosingTime(day, hours * 60 * 60 * 1000);
                    ClosingTimeHandle handle = new ClosingTimeHandle(getScheduleViewer(), a, day);
                    ClosingTimeHandle oldHandle = removeScheduleHandle(handle);
                    addScheduleHandle(handle);
                }
            });
            
            // The check state shows whether the arena is closed on that day. Checking it sets the
            // day's maximum game count to 0, and unchecking removes that limit. Both overlays and
            // the viewer are then refreshed so the change appears.
            item = new MenuItem(menu, SWT.CHECK);
            
            item.setText(T.T("Stäng X den Y/Z", oh.getArena().getName()
                    .format("<'name'><key='index' pre=' '><key='index2' pre=' ' format='ALPHA'>"), day.getDay(), day
                    .getMonth()));
            item.setSelection(oh.isClosed(day));
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    if (((MenuItem) e.widget).getSelection())
                        oh.setMaxGameCount(day, 0);
                    else
                        oh.removeMaxGameCount(day);
                    
                    getOverlay(ArenasOverlay.class).refresh();
                    getOverlay(CompositeWrongSizeOverlayImpl.class).refresh();
                    getScheduleViewer().refresh(true);
                }
            });
            
        }
    }
    
    @Override
    protected Figure createSchedule(Composite parent)
    {
        parent.setLayout(new FillLayout());
        // The double-buffered canvas hosts the draw2d root figure through the LightweightSystem
        // set up below.
        canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
        
        canvas.addMouseWheelListener(new MouseWheelListener()
        {
            
            @Override
            public void mouseScrolled(MouseEvent e)
            {
                TimeAxisComposite.TimeAxis axis = (TimeAxisComposite.TimeAxis) getYAxis();
                
                // Ctrl + wheel zooms around the cursor, plain wheel scrolls
                if ((e.stateMask & SWT.CTRL) == SWT.CTRL)
                {
                    double dy = 1.0 * e.y / canvas.getSize().y;
                    long zoom = 60 * 60 * 1000l * e.count;
                    axis.setTimeSpan(axis.getTimeSpan() - zoom);
                    axis.setStartTime(axis.getStartTime() + (int) (zoom * dy));
                } else
                    axis.setStartTime(axis.getStartTime() - axis.lengthToTimeSpan(e.count * 20));
            }
        });
        
        Display d = Display.getDefault();
        // The popup belongs to the display's first shell. Its items are rebuilt on each show, so
        // they match the latest menuX and menuY.
        dropDownMenu = new Menu(d.getShells()[0], SWT.POP_UP);
        dropDownMenu.addMenuListener(new MenuAdapter()
        {
            @Override
            public void menuShown(MenuEvent event)
            {
                Menu menu = (Menu) event.widget;
                for (MenuItem i : dropDownMenu.getItems())
                {
                    i.dispose();
                }
                createMenu(menu);
            }
        });
        
        Figure panel = new Figure()
        {
            @Override
            public void paint(Graphics g)
            {
                // Every divider is drawn as a 2 pixel white line (Math.round(2.3f) is 2) under a 1
                // pixel light gray line. A 1 pixel probe rectangle skips dividers outside the
                // clip. Vertical lines span the figure height; horizontal lines span the schedule
                // width.
                super.paintFigure(g);
                Rectangle r = g.getClip(Rectangle.SINGLETON);
                int height = getSize().height;
                int width = SimpleSchedule.this.getWidth();
                Rectangle dr = new Rectangle(0, 0, 1, height);
                // get the dividers.
                for (Integer i : getXAxis().getDividers())
                {
                    dr.x = i;
                    if (r.intersects(dr))
                    {
                        g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
                        g.setLineWidth(Math.round(2.3f));
                        g.drawLine(i, 0, i, height);
                        g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
                        g.setLineWidth(Math.round(1.0f));
                        g.drawLine(i, 0, i, height);
                    }
                }
                dr = new Rectangle(0, 0, width, 1);
                // get the dividers.
                for (Integer i : getYAxis().getDividers())
                {
                    dr.y = i;
                    if (r.intersects(dr))
                    {
                        g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
                        g.setLineWidth(Math.round(2.3f));
                        g.drawLine(0, i, width, i);
                        g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
                        g.setLineWidth(Math.round(1.0f));
                        g.drawLine(0, i, width, i);
                    }
                }
                
                // schedule components are painted first, everything else on top
                Collections.sort(getChildren(), new Comparator<Object>()
                {
                    
                    @Override
                    public int compare(Object first, Object second)
                    {
                        boolean adam = first instanceof ScheduleComponent;
                        boolean eve = second instanceof ScheduleComponent;
                        
                        if (adam && !eve)
                            return -1;
                        else if (eve && !adam)
                            return 1;
                        else
                            return 0;
                    }
                });
                paintChildren(g);
                
                // The inner saved state, with antialiasing on, is restored after each overlay so
                // one overlay's colours or line width do not carry over into the next. In simple
                // mode only overlays that report isSimple are painted.
                g.pushState();
                g.setAntialias(SWT.ON);
                g.pushState();
                
                for (Overlay overlay : overlays)
                {
                    if (simple && !overlay.isSimple())
                        continue;
                    
                    overlay.paint(SimpleSchedule.this, getXAxis(), getYAxis(), g);
                    g.restoreState();
                }
                
                g.popState();
                g.popState();
            }
        };
        LightweightSystem lws = new LightweightSystem(canvas);
        lws.setContents(panel);
        
        Draw2DDNDSupport dnd = new Draw2DDNDSupport(canvas, panel);
        dnd.addCanvasDropTargetListener(new DropTargetListenerImpl(this));
        
        // ScheduleLayout positions the child figures using both axes.
        panel.setPreferredSize(new Dimension(100, 500));
        
        panel.setLayoutManager(new ScheduleLayout(getXAxis(), getYAxis()));
        
        panel.addMouseListener(new MouseListener()
        {
            
            @Override
            public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent event)
            {
            }
            
            @Override
            public void mousePressed(org.eclipse.draw2d.MouseEvent event)
            {
                // Any button other than 1 opens the popup at the cursor's screen position and
                // stores the figure coordinates that createMenu reads.
                if (event.button != 1)
                {
                    Point p = Display.getDefault().getCursorLocation();
                    menuX = event.x;
                    menuY = event.y;
                    dropDownMenu.setLocation(p.x, p.y);
                    dropDownMenu.setVisible(true);
                }
            }
            
            @Override
            public void mouseReleased(org.eclipse.draw2d.MouseEvent event)
            {
                // Releasing any mouse button clears the whole selection.
                scheduleViewer.unselectAll();
            }
        });
        return panel;
    }
    
    /**
     * Converts a canvas-relative point to shell-relative coordinates. For example, point (10,20)
     * on a canvas at display (300,200) becomes (310,220), and with the shell at (100,50) the
     * result is (210,170).
     */
    @Override
    public Point toDisplayFromFigure(Point p)
    {
        p = canvas.toDisplay(p);
        Point p2 = getShell().getLocation();
        p.x -= p2.x;
        p.y -= p2.y;
        return p;
    }
    
    /**
     * Also keeps the component in lac, which useColorer needs, and gives it the selection handler.
     */
    @Override
    public Axis createXAxis(Composite parent)
    {
        parent.setLayout(new FillLayout());
        lac = new LocationAxisComponent(parent, 0, this);
        lac.setSelectionHandler(sh);
        return lac.getAxis();
    }
    
    /**
     * The wheel listener casts the y axis to TimeAxisComposite.TimeAxis, which is what this
     * composite's axis must be.
     */
    @Override
    public Axis createYAxis(Composite parent)
    {
        parent.setLayout(new FillLayout());
        timeAxisComposite = new TimeAxisComposite(parent, 0);
        return timeAxisComposite.getAxis();
    }
    
    public TimeAxisComposite getTimeAxisComposite()
    {
        return timeAxisComposite;
    }
    
    /**
     * The y hint and changed flag are ignored. While expanded, the width is at least 100: a hint
     * of 60, or SWT.DEFAULT (-1), gives 100x1000, and a hint of 800 gives 800x1000.
     */
    @Override
    public Point computeSize(int x, int y, boolean changed)
    {
        if (expanded)
        {
            scheduleSize = new Point(Math.max(100, x), 1000);
        }
        
        return scheduleSize;
    }
    
    /**
     * Only play days reach the selector, converted to Calendar; otherDays is always passed empty.
     * The update runs through SyncRunnable.
     */
    public void setEditionDays(List<EditionDay> days)
    {
        final List<Calendar> playDays = new ArrayList<Calendar>();
        final List<Calendar> otherDays = new ArrayList<Calendar>();
        for (EditionDay day : days)
        {
            if (day.isPlayday()) 
                playDays.add(Util.createFromDate(day.getDate()));
        }
        new SyncRunnable<Object>()
        {
            
            @Override
            public Object run()
            {
                ds.setDays(playDays, otherDays);
                return null;
            }
        }.start();
        
    }
    
    /**
     * The LinkedHashSet removes duplicates and keeps first-seen order, so [A,B,A,C] becomes
     * [A,B,C]. Every arena starts checked, and the x axis gets the full list straight away without
     * waiting for the size filters.
     */
    public void setLocations(List<? extends Location> locations)
    {
        Set<Location> locationSet = new LinkedHashSet<Location>(locations);
        final List<? extends Location> _locations = new ArrayList<Location>(locationSet);
        arenaViewer.setInput(_locations);
        arenaViewer.setAllChecked(true);
        
        
        arenaViewer.clearExtraFilters();
        
        // adds one filter per arena size when there is more than one size
        new AsyncTask(GUI.PRIORITY_ONLY_ONE)
        {
            // Written by runTask and read by updateGUI, so updateGUI relies on runTask having run
            // first.
            private Set<Size> sizes;

            @Override
            protected void updateGUI()
            {
                // Size filters are added only when the locations have more than one size and the
                // combo still exists. Each filter keeps the arenas whose sizes for the current
                // edition include that size.
                if (sizes.size() > 1 && !arenaViewer.getControl().isDisposed())
                {
                    for (final Size size : sizes)
                    {
                        arenaViewer.addFilter(size.getName().get("name"), new Predicate<Arena>()
                        {
                            @Override
                            public boolean apply(Arena arena)
                            {
                                return SizeImpl.getSizes(arena, sh.getEdition()).contains(size);
                            }
                        });
                    }
                }
                
            }
            @Override
            protected void runTask()
            {
                sizes  = SizeImpl.getSizes(_locations, sh.getEdition());
            }
        }.start();
        ( (LocationAxisComponent.LocationAxis)getXAxis()).setLocations(_locations);
    }
}
