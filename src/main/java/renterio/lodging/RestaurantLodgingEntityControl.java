/*
 * Shows one lodging entity inside a restaurant stay: a hyperlink with its short name, a gray label
 * with its person count and alternative name, and a row of star buttons, one per meal of the
 * edition. A star is filled when the restaurant has a dinner time for the entity and meal, and
 * gray when it does not. Hovering the link shows this control's frame and asks the owning stay
 * control to highlight the same entity. The link is also a drag source. setLodgingEntity and
 * setStayControl must both be called before internalRefresh runs, because it reads the entity, the
 * restaurant and the stay control's edition.
 */
package renterio.lodging;

import common.name.Nameable;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Entity;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Restaurant;
import modules.lodging.impl.MealImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.GradientFrame;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.async.ASyncRunnable;
import renterio.lodging.dnd.RestaurantEntityControlDragSourceListener;
import renterio.util.GUI;

public class RestaurantLodgingEntityControl extends Composite {
	
	private Composite body;
	private Hyperlink label;
	
	private LodgingEntity<? extends Entity> entity;
	private RestaurantStayControl control;
	private Restaurant restaurant;

	/**
	 * Filled once, on the first internalRefresh, with one button per meal of the edition.
	 */
	private Map<Meal,ImageButton> meals = new HashMap<Meal, ImageButton>(); 

	private GradientFrame frame;

	/**
	 * True only while internalRefresh is running.
	 */
	private boolean updating;

	private RowGrid mealsGrid;

	private CLabel alternativeLabel;

	

	public RestaurantLodgingEntityControl(Composite parent, int style) {
		super(parent,style);
		FormLayout layout = new FormLayout();
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		setLayout(layout);
		
		body = new Composite(this,SWT.NONE);
		FormData data = new FormData();
		data.left = new FormAttachment(0,2);
		data.right = new FormAttachment(100,0);
		// The body is inset 2 pixels from left, top and bottom, so the composite's own background,
		// set by setBorder, shows as a thin edge.
		data.bottom = new FormAttachment(100,-2);
		data.top = new FormAttachment(0,2);
		data.width = 120;
		body.setLayoutData(data);

		createBody();
		
		
		frame = new GradientFrame(this,SWT.NONE);

		data = new FormData();
		data.left = new FormAttachment(0,0);
		data.bottom = new FormAttachment(100,0);
		data.top = new FormAttachment(0,0);
		data.width = 120;
		frame.setLayoutData(data);
		
		// Puts the body above the frame in z-order, so the frame shows behind the body and only at
		// its edges when highlighted.
		body.moveAbove(frame);
		
		// all is false here because no stay control exists yet; with true, highlight would call
		// into the null control.
		highlight(false,false);


	}
	
	public void setStayControl(RestaurantStayControl control) {
		this.control = control;
		new ASyncRunnable() {
			@Override
			public void run() {
				internalRefresh();
			}
		};
	}

	
	private void createBody()
	{
		FormLayout layout = new FormLayout();
		layout.marginBottom = 1;
		layout.marginTop = 1;
		layout.marginLeft = 1;
		layout.marginRight = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		
		GUI.removeSpacing(layout);
		body.setLayout(layout);
		
		
		
		{
			label = new Hyperlink(body,SWT.LEFT);
			label.setText("-= Laddar =-");
			label.setForeground(GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND));
			label.setUnderlined(true);
			GUI.setSmall(label);
			// Hover passes all as true, which reaches control.highlight, so it requires
			// setStayControl to have been called.
			label.addMouseTrackListener(new MouseTrackAdapter() {
				@Override
				public void mouseEnter(MouseEvent e) {
					highlight(true, true);
				}
				@Override
				public void mouseExit(MouseEvent e) {
					highlight(false,true);
				}
			});
		
		
			alternativeLabel = new CLabel(body,SWT.CENTER);
			
			GUI.setMSmall(alternativeLabel);
			GUI.setGray(alternativeLabel);
			alternativeLabel.setText("-=Laddar=-");
			mealsGrid = new RowGrid(body, SWT.NONE);
			mealsGrid.removeMargins();
			mealsGrid.removeSpacing();
		}
		
		// mealsGrid sits at 6,3 and the hyperlink is placed to its right. The alternative label
		// spans the full width below the hyperlink.
		FormData data = new FormData();
		data.left = new FormAttachment(0,0);
		data.top = new FormAttachment(label,0);
		data.right = new FormAttachment(100,0);
		alternativeLabel.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(mealsGrid,6);
		data.top = new FormAttachment(0,0);
		data.right = new FormAttachment(100,0);
		label.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(0,6);
		data.top = new FormAttachment(0,3);
		mealsGrid.setLayoutData(data);
		
		DragSource ds = new DragSource(label,DND.DROP_MOVE);
		ds.setTransfer(new Transfer[]{TextTransfer.getInstance()});
		ds.addDragListener(new RestaurantEntityControlDragSourceListener(this));

	}
	
		
	public void setBorder(Color color)
	{
		super.setBackground(color);
	}
	
	
	/**
	 * Colors only the body and the link, so the outer composite keeps the border color from
	 * setBorder.
	 */
	@Override
	public void setBackground(Color color)
	{
		body.setBackground(color);
		label.setBackground(color);
	}
	
	
	
	public void highlight(boolean highlight, boolean all) {
		
		frame.setVisible(highlight);
		if (all) {
			control.highlight(entity,highlight,true);
		}
		
	}


	public void internalRefresh() {
		updating = true;
		// The meal set is taken from the stay control's edition only once; meals added to the
		// edition later get no button here.
		if (meals.isEmpty()) {
			for (Meal m : MealImpl.getMealsByEdition(control.getEdition())) {
				ImageButton button = mealsGrid.createControl(ImageButton.class, SWT.NONE, false);
				System.err.println(getRestaurant().getName().get("name") +" => "+ m.getName().get("name"));
				button.setToolTipText(m.getName().get("name"));
				button.setImage("images/silk/star_small_gray.png");
				meals.put(m,button);
			}			
		}
		
		for (Meal m : meals.keySet()) {
			ImageButton button = meals.get(m);
			long time = restaurant.getDinnerTime(entity,m);
			// A dinner time of 0 means none is set, giving the gray star; any other value, such as
			// a time for lunch, gives the filled star.
			if (time == 0L) {
				button.setImage("images/silk/star_small_gray.png");
			} else {
				button.setImage("images/silk/star_small.png");
			}
		}
		
	    // The grid is packed and the body and parent are laid out again, because the changed star
	    // images may change their sizes.
	    mealsGrid.pack();
		body.layout();
		getParent().layout();
		
		updating = false;
	}

	public void setLodgingEntity(LodgingEntity le, Restaurant restaurant) {
		// The texts are rewritten only for a different entity. On the first call entity is null,
		// so equals returns false and the texts are set. The restaurant is replaced on every call.
		if (!le.equals(entity))
		{
			label.setText(new Nameable((Object) le).getName().format("<'shortName'>"));
			alternativeLabel.setText(le.getPersons() + " i " + new Nameable((Object) le).getName().format("<'alternative.name'>"));
			body.layout();
		}
		this.entity = le;
		this.restaurant = restaurant;
	}

	public LodgingEntity getEntity() {
		return entity;
	}
	
	public Restaurant getRestaurant()
	{
		return restaurant;
	}
	
	public void refresh()
	{
		// Delegates to the stay control and then expands it.
		control.refresh();
		control.setExpanded(true);
	}


}
