package renterio.lodging;

import common.T;
import common.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Stay;
import modules.lodging.wrap.LodgingPrintWrapper;
import modules.print.PrintReport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.DropdownCountViewer;
import renterio.GradientFrame;
import renterio.HiddenSpinner;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.SumText;
import renterio.SyncRunnable;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.lodging.dnd.LodgingControlDropTargetListener;
import renterio.main.HeaderComposite;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

/**
 * A container class for all "stay_control"s valid for a particular lodging and
 * edition.
 */
public class LodgingControl extends Composite {

	public SelectionHandler sh = null;

	/**
	 * The main header
	 */
	HeaderComposite header;

	/**
	 * The column grid used to show the maximized stay-controls
	 */
	private ColumnGrid maximized;

	/**
	 * The column grid used to show the minimized stay-controls
	 */
	private ColumnGrid minimized;

	/**
	 * A list of all stay-controls in this lodging-control
	 */
	private Map<Stay, Tuple<StayControl, StayControl>> stayControls = new HashMap<>();

	/**
	 * Sums for all elements in this lodging-control
	 */
	private Map<Stay, Map<Object, Set<SumText>>> sums = new HashMap<>();

	/**
	 * The composite used to show the maximized stay-controls' headers
	 */
	private Composite headers;

	/**
	 * The button rows
	 */
	private RowGrid buttonBar;

	/**
	 * The selected edition
	 */
	private Edition edition;

	/**
	 * The selected lodging
	 */
	private Lodging lodging;

	/**
	 * The highlight-frame
	 */
	private GradientFrame frame;

	/**
	 * The labels used to signal empty tablets.
	 */
	private CLabel label, label2;

	/**
	 * The different buttons
	 */
	private ImageButton close, print;

	/**
	 * The drop-target
	 */
	private DropTarget target;

	/**
	 * The images and colors used
	 */
	private Image info;
	private Image warning = GUI.loadImage("images/silk/warning.png", false);
	private Color yellow;

	/**
	 * The current team category format for the selected edition
	 */
	public String teamFormat;

	/**
	 * A container class for all "stay_control"s valid for a particular lodging
	 * and edition.
	 * 
	 * @param parent
	 * @param style
	 */
	public LodgingControl(final Composite parent, final int style) {
		super(parent, style);

		info = GUI.loadImage("images/silk/information.png", false);
		yellow = GUI.SWTColor(GUI.RGB_YELLOW);

		create();

		// Ties the lifetime of the two images and the color to this control, so they are released
		// when it is disposed.
		GUI.disposer(this, warning, info, yellow);
	}

	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
	}

	/**
	 * Create this lodging-control
	 */
	public void create() {
		setLayout(new FormLayout());

		header = new HeaderComposite(this, SWT.LEFT_TO_RIGHT | SWT.RESIZE);

		header.createHeaderControl(Label.class, SWT.NONE, false, 135);

		headers = header.createHeaderControl(Composite.class, SWT.NONE, false);

		header.createHeaderControl(CLabel.class, SWT.NONE, true);

		buttonBar = header.createHeaderControl(RowGrid.class, SWT.NONE, false);
		buttonBar.removeMargins();

		header.setHeaderColor(yellow);
		header.addResizeListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Any resize of the header triggers the full deepLayout, not only a layout of this
				// control.
				deepLayout();
			}
		});

		/*
		 * Create the maximized grid
		 */
		maximized = header.createBody(ColumnGrid.class, SWT.NONE);
		maximized.removeSpacing();
		maximized.removeMargins();

		/*
		 * Create the minimized grid
		 */
		minimized = header.createMinimizedBody(ColumnGrid.class, SWT.NONE);
		minimized.removeSpacing();
		minimized.removeMargins();

		/*
		 * Collapse
		 */
		header.setExpanded(false);
		// Assumes this control is nested at least three levels deep.
		header.setLayoutAncestor(getParent().getParent().getParent());

		/*
		 * Create the close button
		 */
		close = buttonBar.createControl(ImageButton.class, SWT.NONE, false);
		close.setImage("images/silk/cross.png");
		close.setToolTipText(T.T("St\u00e4ng"));
		close.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposes the immediate parent, which takes this control with it, then re-lays
				// out the ancestor that held that parent. This relies on at least four ancestor
				// levels.
				final Composite parent = getParent().getParent();
				getParent().dispose();
				parent.getParent().getParent().layout(new Control[] { parent });
			}
		});

		print = buttonBar.createControl(ImageButton.class, SWT.NONE, false);
		print.setImage("images/silk/printer.png");
		print.setToolTipText(T.T("Skriv ut"));
		print.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final PrintReport pr = new PrintReport("templates/lodging.xslt",
						"templates/lodging_per_dorm.xslt",
						"templates/lodging_admins.xslt",
						"templates/lodging_lodging_admins.xslt",
						"templates/lodging_persons.xslt");
				// Uses the selection handler's edition rather than the edition field, so sh must
				// be set before printing.
				pr.addPrintData(new LodgingPrintWrapper(lodging, sh
						.getEdition()).getPrintData());

				final PrintWizard wizard = new PrintWizard(pr);
				final WizardDialog dialog = new WizardDialog(Display
						.getCurrent().getActiveShell());
				dialog.setWizard(wizard);
				dialog.open();
			}
		});

		/*
		 * The hidden highlights frame
		 */
		frame = new GradientFrame(this, SWT.NONE);
		frame.setVisible(false);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		frame.setLayoutData(data);

		// The header is inset 12 pixels on every side, leaving a band around it in which the
		// full-size highlight frame is visible.
		data = new FormData();
		data.top = new FormAttachment(0, 12);
		data.left = new FormAttachment(0, 12);
		data.right = new FormAttachment(100, -12);
		data.bottom = new FormAttachment(100, -12);

		header.setLayoutData(data);

		// Headers stay hidden until createHeaders has filled them in for the first time.
		headers.setVisible(false);
	}

	/**
	 * Highlight this lodging-control
	 * 
	 * @param highlight
	 *            {@code true} to highlight, otherwise {@code false}
	 */
	public void highlight(final boolean highlight) {
		this.frame.setVisible(highlight);
		redraw();
	}

	/**
	 * Clear all headers for maximized lodging controls
	 */
	private void clearHeaders() {
		for (final Control c : headers.getChildren())
			c.dispose();
	}

	/**
	 * Create the headers for the maximized lodging control
	 * 
	 * @param dorms
	 *            The dorms for this lodging
	 */
	private void createHeaders(final List<Dorms> dorms,
			final boolean withDormsSuffix) {
		final RowLayout rl = new RowLayout();
		rl.marginBottom = -1;
		rl.marginHeight = 0;
		rl.marginTop = 0;
		rl.spacing = 0;
		rl.wrap = false;
		headers.setLayout(rl);

		CLabel l = new CLabel(headers, SWT.CENTER);
		l.setText(T.T("Herrlag:"));
		RowData data = new RowData(50, -1);
		l.setLayoutData(data);
		GUI.setSmall(l);
		l.setBackground(yellow);

		l = new CLabel(headers, SWT.CENTER);
		l.setText(T.T("Damlag:"));
		GUI.setSmall(l);
		data = new RowData(50, -1);
		l.setLayoutData(data);
		l.setBackground(yellow);

		l = new CLabel(headers, SWT.CENTER);
		l.setText(T.T("Boende:"));
		GUI.setSmall(l);
		data = new RowData(50, -1);
		l.setLayoutData(data);
		l.setBackground(yellow);

		/*
		 * Empty, due to space used by sums
		 */
		l = new CLabel(headers, SWT.CENTER);
		data = new RowData(32, -1);
		l.setLayoutData(data);
		l.setBackground(yellow);

		// One RowData instance is shared by every dorm column, giving each the same 50-pixel
		// width.
		data = new RowData(50, -1);
		for (final Dorms d : dorms) {
			final ColumnGrid cg = new ColumnGrid(headers, SWT.NONE);
			cg.removeMargins();
			cg.removeSpacing();
			cg.setSpacing(-5);
			cg.setMargin(-3);
			final CLabel top = cg.createControl(CLabel.class, SWT.CENTER, false);
			final CLabel bottom = cg.createControl(CLabel.class, SWT.CENTER,
					false);
			GUI.setMSmall(top);
			GUI.setMSmall(bottom);
			cg.setBackground(yellow);
			// With the suffix only the top label gets text and the bottom stays empty. refresh
			// always passes false, showing the name and size on two lines.
			if (withDormsSuffix) {
				top.setText(d.getName().format("<'dorms'>st <'name'>"));
			} else {
				top.setText(d.getName().format("<'name'>"));
				bottom.setText(d.getName().format("(<'size'>)"));
			}
			cg.setLayoutData(data);

			new AsyncTask() {
				String labels;

				@Override
				protected void updateGUI() {
					// clearHeaders may dispose this column before the task finishes. Disposing the
					// column grid disposes both labels, so checking top alone is enough.
					if (top.isDisposed())
						return;

					top.setToolTipText(labels);
					bottom.setToolTipText(labels);
				}

				@Override
				protected void runTask() {
					labels = d.getName().format("<'labels'>");
				}
			}.start();
		}

		/*
		 * Empty, due to space used by sums
		 */
		data = new RowData(24, -1);
		l = new CLabel(headers, SWT.NONE);
		l.setLayoutData(data);
		l.setBackground(yellow);

		/*
		 * Notes-label
		 */
		l = new CLabel(headers, SWT.NONE);
		l.setText(T.T("Anteckningar:"));
		l.setBackground(yellow);

		header.setHeaderColor(yellow);
		headers.setVisible(true);
		headers.layout();
	}

	/**
	 * Set the edition for this lodging-control
	 * 
	 * @param edition
	 *            The edition to set
	 */
	public void setEdition(Edition edition) {
		this.edition = edition;
		// Computed once per edition and kept in a public field for reading elsewhere.
		teamFormat = edition.getCup().getFormats().format("<*'team_cat'*>");
	}

	/**
	 * Refresh stay-controls
	 */
	public void refresh() {
		// Needs both lodging and edition set beforehand. setEdition has to be called before the
		// refresh queued by setLodging runs.
		final List<Stay> stays = lodging.getStays(edition);
		final List<Dorms> dorms = lodging.getLodgingDorms(edition);

		// Headers are rebuilt on every refresh, whether or not there are any stays.
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				// Redraw is off during the rebuild so the half-built headers are not painted.
				setRedraw(false);
				clearHeaders();
				createHeaders(dorms, false);
				getParent().layout();
				setRedraw(true);
				return null;
			}
		}.start();

		/*
		 * Setup drag and drop
		 */
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				// The drop target is created once and reused across refreshes unless it has been
				// disposed.
				if (target == null || target.isDisposed()) {
					target = new DropTarget(LodgingControl.this,
							DND.DROP_MOVE);
					target.setTransfer(new Transfer[] { TextTransfer
							.getInstance() });
					target.addDropListener(new LodgingControlDropTargetListener(
							LodgingControl.this));
				}
				return null;
			}
		}.start();

		/*
		 * No stays? Indicate that there should be a drop-target at this point
		 */
		if (stays.size() == 0) {
			new SyncRunnable<Object>() {
				@Override
				public Object run() {
					setRedraw(false);
					/*
					 * Remove controls and sums
					 */
					for (final Stay s : new ArrayList<>(stayControls.keySet())) {
						// Walks a copy of the key set, so removing entries inside the loop does
						// not disturb iteration.
						stayControls.get(s).getFirst().dispose();
						stayControls.get(s).getSecond().dispose();
						stayControls.remove(s);
						// Sums are dropped together with their controls, so sum-texts of disposed
						// controls are no longer reached by connect.
						sums.remove(s);
					}

					// The empty-state labels are created once and only get their text and image
					// replaced on later refreshes.
					if (label == null) {
						label = maximized.createControl(CLabel.class, 2,
								false);
						GUI.setGray(label);
						label2 = minimized.createControl(CLabel.class,
								2, false);
						GUI.setGray(label2);
					}

					if (dorms.isEmpty()) {
						label.setText(T
								.T("Det finns inga salar i X. L\u00e4gg till eller importera salar fr\u00e5n tidigare utg\u00e5vor under \"Platser\".",
										lodging.getName().format("<'name'>")));
						label.setImage(warning);

						// With no dorms there is nowhere to place anything, so the drop target
						// created just before is disposed. The next refresh recreates it, because
						// it is recreated whenever it is null or disposed.
						if (target != null && !target.isDisposed())
							target.dispose();
						label2.setText(T
								.T("Det finns inga salar i X. L\u00e4gg till eller importera salar fr\u00e5n tidigare utg\u00e5vor under \"Platser\".",
										lodging.getName().format("<'name'>")));
						label2.setImage(warning);
					} else {
						label.setText(T
								.T("Ingen \u00e4r f\u00f6rlagd p\u00e5 X \u00e4n. Dra in saker fr\u00e5n v\u00e4nstersidan f\u00f6r att f\u00f6rl\u00e4gga dem h\u00e4r.",
										lodging.getName().format("<'name'>")));
						label.setImage(info);

						label2.setText(T
								.T("Ingen \u00e4r f\u00f6rlagd p\u00e5 X \u00e4n. Dra in saker fr\u00e5n v\u00e4nstersidan f\u00f6r att f\u00f6rl\u00e4gga dem h\u00e4r.",
										lodging.getName().format("<'name'>")));
						label2.setImage(info);
					}
					setRedraw(true);
					return null;
				}
			}.start();
		} else {

			/*
			 * Simple case: just refresh all stays
			 */
			if (stayControls.keySet().containsAll(stays)) {

				/*
				 * Remove old entries
				 */
				final List<Stay> oldStays = new ArrayList<Stay>(
						stayControls.keySet());
				// Keeps only the stays that have controls but were not returned this time. For
				// example, controls for {A, B, C} and stays {A, B} leaves {C} to be disposed.
				oldStays.removeAll(stays);
				new SyncRunnable<Object>() {
					@Override
					public Object run() {
						setRedraw(false);
						/*
						 * Remove controls and sums
						 */
						for (final Stay s : oldStays) {
							stayControls.get(s).getFirst().dispose();
							stayControls.get(s).getSecond().dispose();
							stayControls.remove(s);
							sums.remove(s);
						}

						setRedraw(true);

						return null;
					}
				}.start();

				/*
				 * Refresh existing controls
				 */
				for (final Stay s : stayControls.keySet()) {
					stayControls.get(s).getFirst().internalRefresh();
					stayControls.get(s).getSecond().internalRefresh();
				}

			}
			/*
			 * Difficult case: create new stay-controls
			 */
			else {
				// A single new stay causes every control to be rebuilt, not only the new one. For
				// example, controls for {A} and stays {A, B} means both A and B get fresh
				// controls.
				new SyncRunnable<Object>() {
					@Override
					public Object run() {
						// Both labels are always created and disposed together, so a null label
						// also means label2 is null. Nulling them lets the empty-state branch
						// recreate them later.
						if (label != null) {
							label.dispose();
							label = null;
							label2.dispose();
							label2 = null;
						}

						/*
						 * Remove controls and sums
						 */
						for (final Stay s : new ArrayList<>(stayControls.keySet())) {
							// Entries are removed while looping, which is why the loop walks a
							// copy of the key set rather than the live one.
							stayControls.get(s).getFirst().dispose();
							stayControls.get(s).getSecond().dispose();
							stayControls.remove(s);
							sums.remove(s);
						}
						return null;
					}
				}.start();

				for (final Stay stay : stays) {
					// The tuple is built as (max, min), so everywhere in this class getFirst() is
					// the maximized stay-control and getSecond() the minimized one.
					final Tuple<StayControl, StayControl> dc = new SyncRunnable<Tuple<StayControl, StayControl>>() {
						@Override
						public Tuple<StayControl, StayControl> run() {
							GridData data = new GridData(SWT.DEFAULT, 1);
							data.grabExcessHorizontalSpace = true;
							data.horizontalAlignment = SWT.FILL;
							final StayControl min = minimized.createControl(
									StayControl.class, 130, false);

							data = new GridData(SWT.DEFAULT, 1);
							data.grabExcessHorizontalSpace = true;
							data.horizontalAlignment = SWT.FILL;
							final StayControl max = maximized.createControl(
									StayControl.class, 1026,
									false);
							return Tuple.create(max, min);
						}
					}.start();
					stayControls.put(stay, dc);
					dc.getFirst().setStay(stay);
					dc.getSecond().setStay(stay);
					dc.getSecond().setLodgingControl(this);
					dc.getFirst().setLodgingControl(this);
				}
			}
		}

		deepLayout();
	}

	public void deepLayout() {
		new ASyncRunnable() {
			@Override
			public void run() {
				// Assumes at least four ancestor levels. Redraw on that ancestor is switched off
				// for the whole sequence and back on at the end.
				getParent().getParent().getParent().getParent()
						.setRedraw(false);
				getParent().getParent().getParent().getParent()
						.layout(new Control[] { LodgingControl.this });
				/*
				 * Layout headers
				 */
				getParent().layout();
				/*
				 * Layout "empty-label"
				 */
				LodgingControl.this.layout();
				/*
				 * Layout stays
				 */
				for (final Tuple<StayControl, StayControl> s : stayControls
						.values()) {
					s.getFirst().layout();
					s.getSecond().layout();
				}

				/*
				 * And again
				 */
				getParent().getParent().getParent().getParent()
						.layout(new Control[] { LodgingControl.this });
				/*
				 * Layout headers
				 */
				getParent().layout();
				/*
				 * Layout "empty-label"
				 */
				LodgingControl.this.layout();

				getParent().getParent().getParent().getParent()
						.setRedraw(true);

			}
		};
	}

	/**
	 * Set the lodging for this lodging-control
	 * 
	 * @param lodging
	 *            The lodging to set
	 */
	public void setLodging(final Lodging lodging) {
		this.lodging = lodging;
		header.setHeaderText(lodging.getName().get("name"));

		// The refresh is queued through GUI.rm instead of being run here, so it happens after this
		// setter returns.
		GUI.rm.queue(GUI.PRIORITY_FAST, new Runnable() {

			@Override
			public void run() {
				refresh();
			}

		});
	}

	/**
	 * @return The lodging for this lodging-control
	 */
	public Lodging getLodging() {
		return lodging;
	}

	/**
	 * @return The edition for this lodging-control
	 */
	public Edition getEdition() {
		return edition;
	}

	public void setExpanded(final boolean expanded) {
		header.setExpanded(expanded);
	}

	public void highlight(final LodgingEntity<? extends Entity> entity,
			final boolean highlight) {
		for (final Tuple<StayControl, StayControl> dc : stayControls
				.values()) {
			dc.getFirst().highlight(entity, highlight, false);
			dc.getSecond().highlight(entity, highlight, false);
		}
	}

	public void refresh(LodgingEntity<? extends Entity> entity, Dorms d,
			int selection) {
		for (final Tuple<StayControl, StayControl> dc : stayControls
				.values()) {
			dc.getFirst().refresh(entity, d, selection, false);
			dc.getSecond().refresh(entity, d, selection, false);
		}

		// sh must be set before this is called.
		sh.refresh();
	}

	/**
	 * @param stay
	 *            A stay
	 * @param o
	 *            Any object
	 * @param viewer
	 *            The viewer
	 */
	public void connect(final Stay stay, final Object o,
			final DropdownCountViewer viewer) {
		// Reaches only sum-texts registered so far for this stay and key. Texts registered
		// afterwards are not connected, and an unknown key just creates an empty set.
		for (final SumText t : getSumTexts(stay, o))
			t.connect(viewer);
	}

	/**
	 * @param stay
	 *            A stay
	 * @param o
	 *            Any object
	 * @param spinner
	 *            The spinner to be connected
	 */
	public void connect(final Stay stay, final Object o, final Text spinner) {
		for (final SumText t : getSumTexts(stay, o))
			t.connect(spinner);
	}

	/**
	 * @param stay
	 *            A stay
	 * @param o
	 *            Any object
	 * @param spinner
	 *            The spinner to be connected
	 */
	public void connect(final Stay stay, final Object o,
			final Spinner spinner) {
		for (final SumText t : getSumTexts(stay, o))
			t.connect(spinner);
	}

	/**
	 * Register a sum-text
	 * 
	 * @param stay
	 *            The stay
	 * @param o
	 *            The type of sum
	 * @param text
	 *            The sum-text
	 */
	public void registerSumText(final Stay stay, final Object o,
			final SumText text) {
		getSumTexts(stay, o).add(text);
	}

	/**
	 * Get the sum-texts, creating an empty set if there is none yet
	 * 
	 * @param stay
	 *            The stay
	 * @param o
	 *            The type of sum
	 * @return The sum-texts for the stay and type
	 */
	private Set<SumText> getSumTexts(final Stay stay, final Object o) {
		// Creates the nested map and set lazily, so registering and connecting never see null for
		// any stay and key.
		if (!sums.containsKey(stay))
			sums.put(stay, new HashMap<Object, Set<SumText>>());
		if (!sums.get(stay).containsKey(o))
			sums.get(stay).put(o, new HashSet<SumText>());
		return sums.get(stay).get(o);
	}

	/**
	 * @param stay
	 *            A stay
	 * @param o
	 *            Any object
	 * @param spinner
	 *            The spinner to be connected
	 */
	public void connect(final Stay stay, final Object o,
			final HiddenSpinner spinner) {
		for (final SumText t : getSumTexts(stay, o))
			t.connect(spinner);
	}

	public boolean isExpanded() {
		return header.isExpanded();
	}

}
