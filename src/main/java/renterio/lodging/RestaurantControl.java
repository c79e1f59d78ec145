/*
 * Shows the stays of one restaurant for the meal picked in an outside combo viewer, inside a
 * collapsible header with an expanded and a minimized grid. Each stay gets a pair of
 * RestaurantStayControl widgets, one per grid, tracked in stayControls so both are built,
 * refreshed and disposed together. When there are no stays, gray placeholder labels are shown
 * instead. setEdition and setMealCombo must run before refresh, because refresh reads the edition
 * and the combo selection; setRestaurant queues the first refresh through ASyncRunnable. Text
 * dropped onto the control is handled by RestaurantControlDropTargetListener.
 */
package renterio.lodging;

import common.T;
import common.Tuple;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Restaurant;
import modules.lodging.iface.RestaurantStay;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.GradientFrame;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.lodging.dnd.RestaurantControlDropTargetListener;
import renterio.main.HeaderComposite;
import renterio.util.GUI;

public class RestaurantControl extends Composite {

	public SelectionHandler sh = null;
	
	private ColumnGrid minimized;
	/**
	 * The first control of each tuple lives in the maximized grid and the second in the minimized
	 * grid; a stay is a key here exactly while both of its controls exist.
	 */
	private Map<RestaurantStay, Tuple<RestaurantStayControl, RestaurantStayControl>> stayControls = new HashMap<RestaurantStay, Tuple<RestaurantStayControl, RestaurantStayControl>>();
	private Edition edition;
	private GradientFrame frame;
	private Restaurant restaurant;
	private CLabel newTimeLabel;
	private Text newTimeText;
	private ISelectionChangedListener listener;
	private ComboViewer mealCombo;
	private CLabel label;
	private HeaderComposite header;
	private ColumnGrid maximized;
	private CLabel label2;
	private Image info;
	private Image warning = GUI.loadImage("images/silk/warning.png",false);
	private Color yellow;

	public RestaurantControl(Composite parent, int style) {
		super(parent, style);
		
		info = GUI.loadImage("images/silk/information.png",false);
		yellow = GUI.SWTColor(GUI.RGB_YELLOW);
		// yellow is assigned before create() because create() passes it to the header as its
		// color.
		GUI.disposer(this,warning,info,yellow);
		
		create();
		
		// Only move drops of text data are accepted; what a drop does is left to the listener.
		DropTarget dt = new DropTarget(this,DND.DROP_MOVE);
		dt.setTransfer(new Transfer[]{TextTransfer.getInstance()});
		dt.addDropListener(new RestaurantControlDropTargetListener(this));
		
	}

	public void setSelectionHandler(SelectionHandler sh)
	{
		this.sh = sh;
	}
	
	public void create()
	{
		setLayout(new FormLayout());
		
		header = new HeaderComposite(this,SWT.RESIZE);
		maximized = header.createBody(ColumnGrid.class, SWT.NONE);
		maximized.removeSpacing();
		maximized.removeMargins();
		
		minimized = header.createMinimizedBody(ColumnGrid.class, SWT.NONE);
		minimized.removeSpacing();
		minimized.removeMargins();
		header.setExpanded(false);
		// Reaches three composites up, so this control must be nested at least that deep or
		// getParent() yields null here.
		header.setLayoutAncestor(getParent().getParent().getParent());
		header.setHeaderColor(yellow);
		
		frame = new GradientFrame(this,SWT.NONE);
		frame.setVisible(false);
		
		// The header is inset 12 pixels on each side, while the frame below fills the whole
		// control, so the frame shows as a band around the header when made visible.
		FormData data = new FormData();
		data.top = new FormAttachment(0,12);
		data.left = new FormAttachment(0,12);
		data.right = new FormAttachment(100,-12);
		data.bottom = new FormAttachment(100,-12);
		header.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(0,0);
		data.right = new FormAttachment(100,0);
		data.bottom = new FormAttachment(100,0);
		frame.setLayoutData(data);

	}

	public void highlight(boolean highlight)
	{
		frame.setVisible(highlight);
		redraw();
	}
	
	public void setEdition(Edition edition) {
		this.edition = edition;
	}

	public void setMealCombo(ComboViewer viewer) {
		this.mealCombo = viewer;
		// Every change of meal in the combo rebuilds this control; the dispose listener detaches
		// it so the combo stops calling refresh on a disposed widget.
		listener = new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				refresh();
			}
		};
		mealCombo.addSelectionChangedListener(listener);
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				mealCombo.removeSelectionChangedListener(listener);
			}
		});
		layout();
	}

	/**
	 * Takes one of three paths: no stays gives placeholder labels, a subset of the known stays
	 * gives an in-place update, and anything else gives a full rebuild. Redraw stays off until
	 * every widget change is done.
	 */
	public void refresh()
	{
		setRedraw(false);
		List<RestaurantStay> stays = restaurant.getStays(edition, getMeal());
		if (stays.size() == 0)
		{
			// Iterates over a copy because entries are removed from the map inside the loop;
			// iterating keySet directly would fail on the first removal.
			for (RestaurantStay stay : new HashSet<RestaurantStay>(stayControls.keySet()))
			{
				stayControls.get(stay).getFirst().dispose();
				stayControls.get(stay).getSecond().dispose();
				stayControls.remove(stay);
			}
			// label and label2 are always created and disposed together, so label being null means
			// neither exists.
			if (label == null)
			{
				label = maximized.createControl(CLabel.class, SWT.NONE, false);
				GUI.setGray(label);
				label2 = minimized.createControl(CLabel.class, SWT.NONE, false);
				GUI.setGray(label2);
			}
			CompositeName name = new CompositeName();
			name.add("restaurant", restaurant.getName());
			name.add("meal", getMeal().getName());
			// The same translated message goes to both labels; its three placeholders get the meal
			// name in DOWN format, the restaurant name, then the meal name again.
			label.setText(T.T("Ingen \u00e4ter X p\u00e5 Y \u00e4nnu. Dra in lag fr\u00e5n v\u00e4nstersidan f\u00f6r att de skall \u00e4ta Z h\u00e4r.", 
					name.format("<'meal.name' format='DOWN'>"),
					name.format("<'restaurant.name'>"),
					name.format("<'meal.name' format='DOWN'>")
					));
			label2.setText(T.T("Ingen \u00e4ter X p\u00e5 Y \u00e4nnu. Dra in lag fr\u00e5n v\u00e4nstersidan f\u00f6r att de skall \u00e4ta Z h\u00e4r.", 
					name.format("<'meal.name' format='DOWN'>"),
					name.format("<'restaurant.name'>"),
					name.format("<'meal.name' format='DOWN'>")
					));
		}
		else
		{
			// For example, with controls for A, B and C and stays A and C, only B's pair is
			// disposed and A and C are refreshed in place. A stay D with no controls yet sends the
			// call to the full rebuild instead.
			if (stayControls.keySet().containsAll(stays))
			{
				List<RestaurantStay> oldStays = new ArrayList<RestaurantStay>(stayControls.keySet());
				oldStays.removeAll(stays);
				for (RestaurantStay s : oldStays)
				{
					stayControls.get(s).getFirst().dispose();
					stayControls.get(s).getSecond().dispose();
					stayControls.remove(s);		
				}
				for (RestaurantStay s : stayControls.keySet())
				{
					stayControls.get(s).getFirst().internalRefresh();
					stayControls.get(s).getSecond().internalRefresh();					
				}
			}
			else
			{
				// Full rebuild: the placeholders go, every old pair is disposed, and new pairs are
				// made in the order of stays.
				if (label != null)
				{
					label.dispose();
					label = null;
					label2.dispose();
					label2 = null;
				}

				for (RestaurantStay s : new HashSet<RestaurantStay>(stayControls.keySet()))
				{
					stayControls.get(s).getFirst().dispose();
					stayControls.get(s).getSecond().dispose();
					stayControls.remove(s);
				}

				for (RestaurantStay stay : stays)
				{
					GridData data = new GridData(SWT.DEFAULT, SWT.BEGINNING);
					data.grabExcessHorizontalSpace = true;
					data.horizontalAlignment = SWT.FILL;
					RestaurantStayControl max = maximized.createControl(RestaurantStayControl.class,1024,false);
					data = new GridData(SWT.DEFAULT, SWT.BEGINNING);
					data.grabExcessHorizontalSpace = true;
					data.horizontalAlignment = SWT.FILL;
					RestaurantStayControl min = minimized.createControl(RestaurantStayControl.class,128,false);
					// The owner is set and the pair is stored before setStay, so each stay control
					// is registered here before it gets its stay.
					max.setRestaurantControl(this);
					min.setRestaurantControl(this);
					stayControls.put(stay, Tuple.create(max,min));
					max.setStay(stay);
					min.setStay(stay);
				}
			}
		}
		setRedraw(true);
		// Layout runs after redraw is back on, as a deferred pass over the ancestors.
		deepLayout();
	}


	public void deepLayout() {
		new ASyncRunnable() {
			
			@Override
			public void run() {
				// Needs four levels of ancestors. Redraw on the outermost one is off during both
				// layout passes. The second pass repeats the outer layouts so that size changes of
				// the stay controls reach the enclosing composites.
				getParent().getParent().getParent().getParent().setRedraw(false);
				getParent().getParent().getParent().getParent().layout(new Control[]{ RestaurantControl.this });
				getParent().layout();
				layout();
				for (Tuple<RestaurantStayControl,RestaurantStayControl> s : stayControls.values())
				{
					s.getFirst().layout();
					s.getSecond().layout();					
				}
				getParent().getParent().getParent().getParent().layout(new Control[]{ RestaurantControl.this });
				getParent().layout();
				layout();
				getParent().getParent().getParent().getParent().setRedraw(true);
			}
		};
	}

	public Restaurant getRestaurant()
	{
		return restaurant;
	}

	public Edition getEdition()
	{
		return edition;
	}

	public void setExpanded(boolean expanded)
	{
		
	}
	
	/**
	 * Passes false as the third argument to every stay control in both grids.
	 */
	public void highlight(LodgingEntity<? extends Entity> e, boolean set) {
		for (Tuple<RestaurantStayControl,RestaurantStayControl> dc : stayControls.values())
		{
			dc.getFirst().highlight(e, set, false);
			dc.getSecond().highlight(e, set, false);
		}
	}

	public void setRestaurant(Restaurant restaurant) {

		this.restaurant = restaurant;
		// Only the "name" part of the restaurant name is shown in the header.
		header.setHeaderText(restaurant.getName().get("name"));
		// The refresh is deferred, and by the time it runs the edition and meal combo must already
		// be set.
		new ASyncRunnable() {
			
			@Override
			public void run() {
				refresh();
			}
		};
	}

	public void setMeal(Meal meal) {
		// StructuredViewer.setSelection fires the combo's selection listeners, so this also
		// triggers refresh through the listener from setMealCombo.
		mealCombo.setSelection(new StructuredSelection(meal));
	}
	
	public Meal getMeal()
	{
		// Gives null when the combo has no selection.
		return (Meal) ((IStructuredSelection)mealCombo.getSelection()).getFirstElement();
	}

}
