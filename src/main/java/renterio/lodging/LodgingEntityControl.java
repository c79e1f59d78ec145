/*
 * Shows one lodging entity inside a StayControl and lets the user edit its bookings. The top row
 * has an expand button, a name hyperlink that acts as a drag source, a bar comparing persons to
 * booked beds, women's and men's team dropdowns, a persons total, one spinner per available dorm
 * type and a notes field. The bottom grid can expand into one row per team with dorm-number
 * pickers. setLodgingEntity must run before setStayControl, which reads the lodging's dorms,
 * builds the count and spinner widgets and queues internalRefresh. internalRefresh runs the
 * queries, pushes the results to the widgets through SyncRunnable, and holds the updating flag so
 * widget listeners ignore the values it sets.
 */
package renterio.lodging;

import common.T;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Nameable;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.TeamLodger;
import modules.lodging.impl.TeamLodgerImpl;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.DropdownCountViewer;
import renterio.GradientFrame;
import renterio.HiddenSpinner;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.async.AsyncFilter;
import renterio.async.AsyncTask;
import renterio.lodging.dnd.LodgingEntityControlDragSourceListener;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

public class LodgingEntityControl extends Composite
{
	/**
	 * Totals the bed capacity booked for the lodging, as dorm size times the number of dorms
	 * booked, grouped by entity. For example, 3 dorms of size 4 plus 1 dorm of size 6 gives max =
	 * 18. The Filter narrows the grouped rows to one entity id. The query is cached under the
	 * lodging and location taints.
	 */
	@Filter("entityId=%d")
	@Cached({Taints.lodging, Taints.location})
	private static final Query getStatusValues = new Query(LodgingEntityControl.class, 0, 
			"SELECT COALESCE(sum(d.size * dl.dorms),0) AS max, entityId FROM lodging.rel_dormLodgings AS dl, lodging.dorms AS d \n" +
			"			WHERE dl.dormId = d.id AND d.lodgingId = %d GROUP BY entityId\n"
			);
	
	/**
	 * Lists every team linked to any lodging entity that shares the given entity's lodging
	 * alternative and entityId. Each row also carries the team's persons count from the club-team
	 * relation; getAllTeams turns these rows into TeamLodgers.
	 */
	@Cached({Taints.lodging, Taints.general})
	private static final Query getAllTeams = new Query(LodgingEntityControl.class, 1,
			"SELECT t.*, lct.persons FROM cm.entityView_teams AS t,\n" +
			"				lodging.rel_lodgingClubTeams AS lct,\n" +
			"				lodging.lodgingEntities AS le1,\n" +
			"				lodging.lodgingEntities AS le2\n" +
			"		WHERE le1.id = %d\n" +
			"				AND le1.lodgingAlternativeId = le2.lodgingAlternativeId\n" +
			"				AND le2.id = lct.lodgingEntityId\n" +
			"				AND le2.entityId = le1.entityId\n" +
			"				AND lct.teamId = t.id\n");

	/**
	 * Moves a team to this lodging entity through a database function. Its Taint on the lodging
	 * group matches the Cached groups of the two queries above.
	 */
	@Taint(Taints.lodging)
	private static final Query moveHere = new Query(LodgingEntityControl.class, 2, "SELECT lodging.move_lodgingClubTeams(0,%d,%d)"); 
	
	/**
	 * Removes a team from the given lodging alternative through a database function, and taints
	 * the lodging group the same way as moveHere.
	 */
	@Taint(Taints.lodging)
	private static final Query moveAway = new Query(LodgingEntityControl.class, 3,
			"SELECT lodging.remove_lodgingClubTeams(0,%d,%d)\n");

	private Composite bodyTop;
	/**
	 * Holds the per-team rows. It is collapsed while bodyBottomData.height is 0 and expanded while
	 * the height is SWT.DEFAULT.
	 */
	private ColumnGrid bodyBottom;
	private ProgressBar bar;
	private Hyperlink label;
	private LodgingEntity<? extends Entity> entity;
	private Lodging lodging;
	private DropdownCountViewer girlTeams, boyTeams;
	private Text personsSum;
	private Composite spinnerComposite, countComposite;
	private GradientFrame frame;
	private StayControl control;
	/**
	 * True while internalRefresh pushes values into widgets. The spinner and team-dropdown
	 * listeners check it so that programmatic updates do not write bookings back.
	 */
	private boolean updating;
	private Color gray, white;
	/**
	 * Has an entry only for dorm types available in the current stay. refresh and internalRefresh
	 * skip any dorm that is missing here.
	 */
	private Map<Dorms, HiddenSpinner> spinners = new HashMap<Dorms, HiddenSpinner>();
	private Text notes;
	private ImageButton expand;
	private FormData bodyBottomData;

	/**
	 * @wbp.parser.constructor
	 */
	public LodgingEntityControl(Composite parent, int style)
	{
		// Both colours are handed to GUI.disposer together with this control, which ties their
		// lifetime to it. The notes field switches between them on hover.
		super(parent, style);
		this.gray = GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND);
		this.white = GUI.SWTColor(SWT.COLOR_WHITE);
		GUI.disposer(this, gray, white);

		FormLayout layout = new FormLayout();
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		
		// bodyTop and bodyBottom are inset by 2 pixels from the left, top and bottom edges, so
		// this Composite's own background shows as the border that setBackground is kept from
		// changing. bodyBottom starts with height 0, so it begins collapsed.
		bodyTop = new Composite(this, SWT.NONE);
		bodyBottom = new ColumnGrid(this, SWT.NONE);
		bodyBottom.setPack(false);
		bodyBottom.setSpacing(0);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 2);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 2);
		bodyTop.setLayoutData(data);
		bodyBottomData = new FormData();
		bodyBottomData.left = new FormAttachment(0, 2);
		bodyBottomData.right = new FormAttachment(100, 0);
		bodyBottomData.bottom = new FormAttachment(100, -2);
		bodyBottomData.top = new FormAttachment(bodyTop,0);
		bodyBottomData.height = 0;
		bodyBottom.setLayoutData(bodyBottomData);
		
		createBody();
		
		// The frame is attached to all four edges, so it covers the whole control. It is created
		// after the body, which is why bodyTop is moved above it next.
		frame = new GradientFrame(this, SWT.NONE);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		data.height = 0;
		frame.setLayoutData(data);
		
		bodyTop.moveAbove(frame); // move it up above the "frame"
		// Passes all = false because control is still null here. Propagating the highlight would
		// reach StayControl.
		highlight(false, false);
	}

	/**
	 * Opens or closes the per-team dorm rows. On opening it first collapses every other expanded
	 * sibling in the StayControl, so only one control shows its rows at a time. It then builds one
	 * RowGrid per team of the entity, which is cast to LodgingRegClub, so opening needs a club
	 * entity.
	 */
	public void expand(boolean expand)
	{
		if(expand)
		{
			control.control.setRedraw(false); // Prevent lots of repaints of this StayControl!!!!!
			for(LodgingEntityControl lec:control.getControls())
			{
				if(lec != this && lec.bodyBottomData.height != 0)
				{
					lec.bodyBottom.clear();
					lec.expand.setImage("images/silk/bullet_arrow_right.png");
					lec.bodyBottomData.height = 0;
					control.control.deepLayout();
					control.layout();
				}
			}
			
			// Each row holds a spacer label, the team name, its persons count, a label and then
			// one CheckboxCombo per dorm type. The columns follow the same order as the spinners,
			// so each picker sits under its dorm's spinner.
			for(final TeamLodger tl:getTeams((LodgingRegClub) entity))
			{
				RowGrid rg = bodyBottom.createControl(RowGrid.class, SWT.NONE, false);
				rg.setPack(false);
				@SuppressWarnings("unused") CLabel inv = rg.createControl(CLabel.class, SWT.NONE, false,(233));
				CLabel suffix = rg.createControl(CLabel.class, SWT.NONE, false,(96));
				suffix.setText(tl.getEntity().getName().format(control.control.teamFormat));
				Text persons = rg.createControl(Text.class, SWT.BORDER | SWT.READ_ONLY, false,(36));
				persons.setText(""+tl.getPersons());
				CLabel bedLabel = rg.createControl(CLabel.class, SWT.NONE, false,(38));
				
				for(final Dorms d:lodging.getDorms(control.getEdition()))
				{
					if(d.isAvailable(control.stay))
					{
						CheckboxCombo cbc = rg.createViewer(CheckboxCombo.class, SWT.NONE, false, (22));
						cbc.setContentProvider(new NumberContentProvider());
						cbc.setLabelProvider(new StandardLabelProvider()
						{
							@Override
							public String getText(Object element)
							{
								// Integer elements are single dorm numbers in the dropdown list.
								// Any other element is the list of checked numbers shown as the
								// combo's summary text.
								if(element instanceof Integer)
								{
									Integer dormNbr = (Integer) element;
									
									List<Tuple<? extends LodgingEntity<? extends Entity>,? extends Entity>> all = d.getLodgers().get(dormNbr);
									List<Tuple<? extends LodgingEntity<? extends Entity>,? extends Entity>> lodgers = d.getLodgers(tl.getClub().getLodgingAlternative()).get(dormNbr);
									// The current team's own tuple is dropped from both lists
									// before counting, so the team never shows up as a co-lodger
									// of itself.
									lodgers.remove(tl.toTuple());
									all.remove(tl.toTuple());
									
									boolean hasTeam = false;
									// hasTeam becomes true when another lodging-entity tuple still
									// places this same team in that dorm number. It adds a "*"
									// mark to the label.
									for(Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity> t:all)
									{
										if(Util.equals(t.getSecond(), tl.getEntity()))
										{
											hasTeam = true;
										}
									}
									
									// A dorm number above the dorm type's count gets the "FEL"
									// text instead of a label.
									if(d.getDorms() < dormNbr)
									{
										return T.T("FEL");
									}
									
									// Other lodgers of the same lodging alternative are appended
									// by name and category short name. For example, two clubs give
									// "label A U12, B U14".
									List<Entity> entities = Util.split2(lodgers).getSecond();
									if(lodgers.isEmpty())
									{
										return d.getLabel(dormNbr)+(hasTeam?"*":"");
									}
									else
									{
										return d.getLabel(dormNbr)+(hasTeam?"*":"")+" " +Util.join(entities,"<'name'> <'category.shortName'>",", ",", ");
									}
								}
								else
								{
									// Summary text: a single space when nothing is checked, the
									// dorm label for one checked number, and "<count> st" for
									// several, for example "3 st".
									List<Object> selected = new ArrayList<Object>((List<?>)element);
									if(selected.isEmpty())  return " ";
									if(selected.size() == 1)
									{
										if(d.getDorms() < (Integer)selected.get(0))  return T.T("FEL");
										return d.getLabel((Integer)selected.get(0));
									}
									return selected.size()+" st";
								}
							}
						});
						cbc.setInput(new Integer[]{1,d.getDorms()});
						// Starts with the dorm numbers already recorded for this team and dorm
						// type checked.
						cbc.setCheckedElements(tl.getDorms().get(d).toArray());
						cbc.addCheckStateListener(new ICheckStateListener()
						{
							public void checkStateChanged( CheckStateChangedEvent event )
							{
								// Each check or uncheck immediately adds or removes that dorm
								// number on the TeamLodger. internalRefresh then updates the
								// spinners and the bar.
								boolean checked = event.getChecked();
								int dormNbr = (Integer) event.getElement();
								if(checked)
									tl.addDorm(d, dormNbr);
								else
									tl.removeDorm(d, dormNbr);
								
								internalRefresh();
							}
						});
					}
					else
					{
						// An invisible placeholder keeps the columns aligned for dorm types that
						// are unavailable in this stay.
						rg.createViewer(CheckboxCombo.class, SWT.NONE, false, (22)).getControl().setVisible(false);
					}
				}
			}
			
			this.expand.setImage("images/silk/bullet_arrow_down.png");
			// SWT.DEFAULT lets bodyBottom take its preferred height. The redraw that was suspended
			// at the start is turned back on only after the layout pass.
			bodyBottomData.height = SWT.DEFAULT;
			control.control.deepLayout();
			control.layout();
			control.control.setRedraw(true);
		}
		else
		{
			// Collapsing an already collapsed control does nothing, which avoids a needless layout
			// pass.
			if(bodyBottomData.height != 0)
			{
				bodyBottom.clear();
				this.expand.setImage("images/silk/bullet_arrow_right.png");
				bodyBottomData.height = 0;
				control.control.deepLayout();
				control.layout();
			}
		}
	}
		
	/**
	 * Needs lodging set by setLodgingEntity beforehand. The count and spinner widgets are created
	 * on the UI thread and skipped if the control was already disposed. The first data load is
	 * then queued on GUI.rm at background priority instead of running inline.
	 */
	public void setStayControl(StayControl control)
	{
		this.control = control;
		final List<Dorms> dorms = lodging.getDorms(control.getEdition());
		
		new SyncRunnable<Object>()
		{
			public Object run()
			{
				if(countComposite.isDisposed())  return null;
				createCountComposite(countComposite);
				createSpinnerComposite(spinnerComposite, dorms);
				return null;
			}
		}.start();
		
		GUI.rm.queue(GUI.PRIORITY_BACKGROUND, new Runnable()
		{
			public void run()
			{
				internalRefresh();
			}
		});
	}
	
	/**
	 * Builds the top row with FormLayout. The bar is placed below the label, and the counts,
	 * spinners and notes follow left to right, each attached to the one before it.
	 */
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
		bodyTop.setLayout(layout);

		bar = new ProgressBar(bodyTop, SWT.SMOOTH);
		expand = new ImageButton(bodyTop, SWT.NONE);
		expand.setImage("images/silk/bullet_arrow_right.png");
		expand.setToolTipText(T.T("Visa alla lag"));
		expand.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				expand(bodyBottomData.height == 0);
			}
		});

		label = new Hyperlink(bodyTop, SWT.CENTER);
		label.setText("-= Loading =-");
		label.setForeground(GUI.SWTColor(SWT.COLOR_DARK_GRAY));
		label.addMouseTrackListener(new MouseTrackAdapter()
		{
			@Override
			public void mouseEnter(MouseEvent event)
			{
				setRedraw(false);
				highlight(true,true);
				setRedraw(true);
			}
			@Override
			public void mouseExit(MouseEvent event)
			{
				setRedraw(false);
				highlight(false,true);
				setRedraw(true);
			}
		});
		
		// Dragging the name label starts a move of this entity.
		// LodgingEntityControlDragSourceListener receives this control to supply the data.
		DragSource ds = new DragSource(label, DND.DROP_MOVE);
		ds.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		ds.addDragListener(new LodgingEntityControlDragSourceListener(this));
		
		countComposite = new Composite(bodyTop, SWT.NONE);
		spinnerComposite = new Composite(bodyTop, SWT.NONE);
		notes = new Text(bodyTop, SWT.NONE);
		notes.setBackground(gray);
		notes.addMouseTrackListener(new MouseTrackAdapter()
			{
				public void mouseEnter(MouseEvent e)
				{
					notes.setBackground(white);
				}
				public void mouseExit(MouseEvent e)
				{
					notes.setBackground(gray);
				}
			});
		// On focus loss the notes text is written to the entity's "notes" setting, but only when
		// it differs from the stored value.
		notes.addFocusListener(new FocusAdapter()
			{
				public void focusLost(FocusEvent e)
				{
					String n = notes.getText();
					if(!n.equals(entity.getSetting("notes").get()))
						entity.getSetting("notes").set(n);
				}
			});

		FormData data = new FormData();
		data.left = new FormAttachment(0, 48);
		data.top = new FormAttachment(label, 0);
		data.height = 10;
		data.width = 150;
		bar.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(0, 5);
		data.width = 16;
		data.height = 16;
		expand.setLayoutData(data);

		data = new FormData();
		// Centres the label on x = 123 by subtracting half its preferred width. For example, an
		// 80-pixel label gets left = 83. setLodgingEntity repeats this once the real text is set.
		data.left = new FormAttachment(0, 123 - label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x / 2);
		data.top = new FormAttachment(0, 0);
		label.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0, 6);
		data.left = new FormAttachment(bar, 48);
		countComposite.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(countComposite, 48);
		data.top = new FormAttachment(0, 6);
		spinnerComposite.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(spinnerComposite, 24);
		data.right = new FormAttachment(100, -12);
		data.top = new FormAttachment(0, 8);
		data.height = 18;
		notes.setLayoutData(data);
		
		RowLayout rl = new RowLayout();
		GUI.removeSpacing(rl);
		GUI.removeMargings(rl);
		spinnerComposite.setLayout(rl);
		
		rl = new RowLayout();
		GUI.removeMargins(rl);
		countComposite.setLayout(rl);
	}
	
	/**
	 * Adds one 24-pixel HiddenSpinner per dorm type, capped at that type's dorm count. Unavailable
	 * types get an invisible spinner so positions stay aligned with the team rows.
	 */
	private void createSpinnerComposite(Composite body, List<Dorms> dorms)
	{
		RowData rd = new RowData();
		rd.width = 24;
		
		for(final Dorms d:dorms)
		{
			if(d.isAvailable(control.stay))
			{
				final HiddenSpinner spinner = new HiddenSpinner(body, SWT.NONE);
				spinner.setLayoutData(rd);
				spinner.setMaximum(d.getDorms());
				spinner.addModifyListener(new ModifyListener()
				{
					public void modifyText(ModifyEvent event)
					{
						// The listener acts only on user edits. A change made while updating, or a
						// value already equal to the entity's booked count, is ignored, so
						// setSelection calls from internalRefresh and refresh do not book again.
						if(!updating && spinner.getSelection() != d.getBeds(entity))
						{
							d.lodge(entity, spinner.getSelection());
							control.control.setRedraw(false); // Prevent lots of repaints of this StayControl!!!!!
							// The team rows are collapsed before a booking change. StayControl is
							// then told the new count for this entity and dorm, then this control
							// reloads its own values.
							expand(false);
							control.refresh(entity, d, spinner.getSelection(), true);
							internalRefresh();
							control.control.setRedraw(true);
						}
					}
				});
				spinners.put(d, spinner);
				// Registers the spinner with StayControl under its dorm type.
				control.connect(d, spinner);
			}
			else
			{
				Control c = new HiddenSpinner(body, SWT.NONE);
				c.setLayoutData(rd);
				c.setVisible(false);
			}
		}
		body.layout();
	}
	
	/**
	 * Called from outside with a new count for one dorm type. It acts only when this control has
	 * that spinner and the value differs, which keeps repeated notifications from looping.
	 */
	public void refresh(Dorms d, int selection)
	{
		if(spinners.containsKey(d) && spinners.get(d).getSelection() != selection)
		{
			spinners.get(d).setSelection(selection);
			internalRefresh();
		}
	}
	
	/**
	 * Builds the women's and men's team dropdowns and a read-only persons total, all 36 pixels
	 * wide. Both dropdowns receive the same full team list in internalRefresh, and each keeps only
	 * teams whose local category has its gender.
	 */
	private void createCountComposite(Composite body)
	{
		RowData rd = new RowData();
		rd.width = 36;

		girlTeams = new DropdownCountViewer(body, SWT.BORDER | SWT.READ_ONLY)
		{
			@Override
			public void aboutToShow(CheckboxTableViewer viewer)
			{
				// The dropdown table shows category short name plus suffix in column 0 and the
				// team's persons count in column 1.
				viewer.setLabelProvider(new NameableTableLabelProvider(girlTeams, "<'category.shortName'> <'suffix'>", "")
				{
					@Override
					protected Object getObject(Object object, int column)
					{
						if(column == 0) return object;
						return ""+((TeamLodger)object).getPersons();
					}
				});
			};
		};
		
		girlTeams.getControl().setLayoutData(rd);
		girlTeams.createTableColumn(SWT.CENTER, T.T("Lag"), 80);
		girlTeams.createTableColumn(SWT.CENTER, T.T("Antal personer"), 30);
		
		girlTeams.setContentProvider(new ListContentProvider());
		girlTeams.addFilter(new AsyncFilter(new ViewerFilter() {
			@Override
			public boolean select(org.eclipse.jface.viewers.Viewer viewer, Object parent, Object element) {
				TeamLodger tl = (TeamLodger) element;
				return tl.getEntity().getLocalCategory().getGender() == Category.Gender.women;
			}
		}));
		girlTeams.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checking a team moves it here and unchecking removes it from this entity's
				// lodging alternative. StayControl's sh is refreshed after either change.
				if(!updating) {
					final TeamLodger t = (TeamLodger)event.getElement();
					if(event.getChecked())
						moveHere.runQuery(entity, t);
					else
						moveAway.runQuery(t, entity.getLodgingAlternative());

					control.sh.refresh();

					// When the entity is left with no persons, the whole StayControl refreshes;
					// otherwise only this control reloads.
					if(entity.getPersons() == 0)
						control.refresh();
					else
						internalRefresh();
				}
			}
		});

		// Registers the dropdown with StayControl under the key "women".
		control.connect("women", girlTeams);
		
		boyTeams = new DropdownCountViewer(body, SWT.BORDER | SWT.READ_ONLY)
		{
			@Override
			public void aboutToShow(CheckboxTableViewer viewer)
			{
				viewer.setLabelProvider(new NameableTableLabelProvider(boyTeams, "<'category.shortName'> <'suffix'>", "")
				{
					@Override
					protected Object getObject(Object object, int column)
					{
						if(column == 0) return object;
						return ""+((TeamLodger)object).getPersons();
					};
				});
			};
		};
		
		boyTeams.getControl().setLayoutData(rd);
		boyTeams.createTableColumn(SWT.CENTER, T.T("Lag"), 80);
		boyTeams.createTableColumn(SWT.CENTER, T.T("Antal personer"), 30);
		
		boyTeams.setContentProvider(new ListContentProvider());
		boyTeams.addFilter(new AsyncFilter(new ViewerFilter() {
			@Override
			public boolean select(org.eclipse.jface.viewers.Viewer viewer, Object parent, Object element) {
				TeamLodger tl = (TeamLodger) element;
				return tl.getEntity().getLocalCategory().getGender() == Category.Gender.men;
			}
		}));
		boyTeams.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				if(!updating) {
					TeamLodger t = (TeamLodger)event.getElement();
					if(event.getChecked()) {
						moveHere.runQuery(entity, t.getEntity());
					}
					else {
						moveAway.runQuery(t.getEntity(),entity.getLodgingAlternative());
					}

					control.sh.refresh();

					if(entity.getPersons() == 0)
						control.refresh();
					else
						internalRefresh();
				}
			}
		});

		// Registers the dropdown with StayControl under the key "men".
		control.connect("men", boyTeams);
		
		personsSum = new Text(body, SWT.BORDER | SWT.READ_ONLY);
		personsSum.setLayoutData(rd);
		// Registers the persons total with StayControl under the key "persons".
		control.connect("persons", personsSum);
	}
	
	/**
	 * Used to set the color of the border (this)
	 */
	public void setBorder(Color color)
	{
		// Calls the inherited setBackground directly because this class overrides setBackground to
		// colour the child widgets instead.
		super.setBackground(color);
	}
	
	/**
	 * Used to set the color of the components (label, bodyTop, ...)
	 * of this lodgingEntity.
	 */
	@Override
	public void setBackground(Color color)
	{
		// The notes field is left out here; its hover listeners control its colour.
		bodyTop.setBackground(color);
		label.setBackground(color);
		spinnerComposite.setBackground(color);
	}

	public void highlight(boolean highlight, boolean all)
	{
		// The full-size frame shows the highlight. With all true, the state is also passed to
		// StayControl for this entity.
		frame.setVisible(highlight);
		if(all)  control.highlight(entity, highlight, true);
	}

	/**
	 * Runs the capacity query and the team lookups on the calling thread, then hands the results
	 * to SyncRunnables for the widget updates. The updating flag is set around the whole sequence.
	 */
	public void internalRefresh()
	{
		updating = true;
		final DataSet ds = getStatusValues.runQuery(entity, lodging);
		ds.next();
		
		final List<TeamLodger> teams = new ArrayList<TeamLodger>();
		final List<TeamLodger> checked = new ArrayList<TeamLodger>();
		if(entity instanceof LodgingRegClub)
		{
			LodgingRegClub club = (LodgingRegClub) entity;
			teams.addAll(getAllTeams(club));
			// Team lists are filled only for club entities. For any other entity they stay empty
			// and the dropdown inputs are left unchanged.
			checked.addAll(getTeams(club));
		}
		
		List<Dorms> dorms = lodging.getDorms(control.getEdition());
		for(final Dorms d:dorms)
		{
			if(spinners.containsKey(d))
			{
				final int beds = d.getBeds(entity);
				new SyncRunnable<Object>()
				{
					public Object run()
					{
						spinners.get(d).setSelection(beds);
						return null;
					};
				}.start();
			}
		}
		
		final int persons = entity.getPersons();
		final int groups = entity.getGroups();
		
		new SyncRunnable<Object>()
		{
			@Override
			public Object run()
			{
				personsSum.setText(""+persons);
				
				// The bar's maximum is the larger of persons and capacity, so an overbooking fills
				// the bar. For example, 20 persons in 18 places gives maximum 20, selection 20 and
				// the error state. 15 persons in 18 places gives maximum 18 and the paused state.
				int max = ds.getInt("max"), selection = persons;
				
				// The bar is hidden during the update and shown again once its values and state
				// are set.
				bar.setVisible(false);
				bar.setMaximum(Math.max(selection, max));
				bar.setSelection(selection);
				bar.setToolTipText(T.T("X personer i Y lag belagda p\u00e5 Z platser",persons,groups,ds.getInt("max")));
				bar.redraw();
				
				if(!teams.isEmpty())
				{						
					girlTeams.setInput(teams);
					girlTeams.setChecked(checked.toArray());

					boyTeams.setInput(teams);
					boyTeams.setChecked(checked.toArray());
				}
			
				if(selection <= max)  bar.setState(SWT.PAUSED);
				else                  bar.setState(SWT.ERROR);
				bar.setVisible(true);
				bodyTop.layout();
				
				return null;
			}
		}.start();
		
		updating = false;
	}
	
	/**
	 * Returns the club's current teams sorted by TeamLodger's natural order, which expand and the
	 * checked dropdown entries rely on.
	 */
	private List<TeamLodger> getTeams(LodgingRegClub club)
	{
		List<TeamLodger> teams = club.getTeams();
		Collections.sort(teams);
		return teams;
	}
	
	/**
	 * Wraps each getAllTeams row as a TeamLodgerImpl. EntityFactory builds the team from the row,
	 * and the row's persons column gives the count.
	 */
	private List<TeamLodger> getAllTeams(LodgingRegClub club)
	{
		List<TeamLodger> tls = new ArrayList<TeamLodger>();
		DataSet ds = getAllTeams.runQuery(club);
		while(ds.next())
		{
			TeamLodger tl = new TeamLodgerImpl(club,(BaseTeam) EntityFactory.create(ds), ds.getInt("persons"));
			tls.add(tl);
		}
		return tls;
	}
	
	/**
	 * Stores the entity and lodging at once; setStayControl needs them. Text, tooltip and notes
	 * are worked out in runTask and then applied in updateGUI.
	 */
	public void setLodgingEntity(LodgingEntity le, Lodging lodging)
	{
		this.entity = le;
		this.lodging = lodging;
		
		new AsyncTask()
		{
			String text, tooltip, notes;
			
			@Override
			protected void updateGUI()
			{
				label.setText(text);
				label.setToolTipText(tooltip);
				LodgingEntityControl.this.notes.setText(notes);
				
				// The label is re-centred on x = 123 now that its text, and so its width, has
				// changed.
				FormData data = new FormData();
				data.left = new FormAttachment(0, 123 - label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x / 2);
				data.top = new FormAttachment(0, 0);
				label.setLayoutData(data);
				bodyTop.layout();
			}

			@Override
			protected void runTask()
			{
				text = new Nameable((Object) le).getName().format("<'name'> <'post.registrationNumber'>");
				if(le instanceof LodgingRegClub)
				{
					LodgingRegClub lrc = (LodgingRegClub) le;
					String catText = " ("+Util.join(lrc.getCategories(),"<'shortName'>",", ",", ")+")";
					if(text.length() + catText.length() < 35)
						text += catText;
					else
						text += " (...)";
				}
				tooltip = le.getLodgingAlternative().getCompleteNameString();
				notes = entity.getSetting("notes").get();
			}
			
		}.start();
	}

	public LodgingEntity getEntity() {
		return entity;
	}

	public Lodging getLodging() {
		return lodging;
	}
	
	/**
	 * Refreshes the whole StayControl and sets it expanded.
	 */
	public void refresh()
	{
		control.refresh();
		control.setExpanded(true);
	}
}
