/*
 * Hosts a settings editor made of a "top" area that receives a template viewer and a scrollable
 * ColumnGrid "body" into which each SettingsHolder builds its UI. The two areas sit side by side
 * with SWT.HORIZONTAL and are stacked otherwise. show() drives the work: it builds models,
 * registers holders, creates at most one template viewer, attaches holder, search and predicate
 * filters to it, then builds and shows the UI of each permitted holder. Selection in the viewer
 * reaches every holder through TemplateSelectionChangedListener. Text typed in the filter combo
 * becomes a loose regex in setSearchString, and the viewer filters read searchString,
 * compiledSearchString and selectedFilter on each refresh.
 */
package renterio.settings;

import common.Runnable1;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.FilterPredicate;
import renterio.settings.dialog.SearchPredicate;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarManagerImpl;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.dialog.sidebar.SidebarShell;
import renterio.settings.dialog.viewer.TemplateViewerFactory;
import renterio.settings.dialog.viewer.TemplateViewerFactory.TemplateViewer;
import renterio.util.GUI;

public class SettingsComposite extends Composite {

	/**
	 * Lives inside a vertically scrolling ScrolledComposite, and show() passes it to each
	 * permitted holder's buildUI.
	 */
	private ColumnGrid body;
	private Composite top; // contains templateviewer
	/**
	 * Set only by createSidebarShell; leave() and dispose() use it without a null check, so that
	 * method must run first.
	 */
	private SidebarShell sidebarShell;
	/**
	 * Stays null until show() finds a multi holder that yields a viewer; the filter row, the
	 * search and predicate filters, and the common-settings link all depend on it.
	 */
	private TemplateViewer templateViewer;
	/**
	 * Pushes the viewer's current selection, as a list of ITemplate, to every holder in the list
	 * it was built with.
	 */
	public class TemplateSelectionChangedListener implements ISelectionChangedListener {

		/**
		 * The same list that show() received, so selections reach exactly those holders.
		 */
		private List<SettingsHolder<?>> holders;
		
		public TemplateSelectionChangedListener(List<SettingsHolder<?>> holders) {
			this.holders = holders;
		}
		
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			
			// Assumes the viewer emits a StructuredSelection; one converted list is handed to each
			// holder, so all holders receive the same selection.
			StructuredSelection selection = (StructuredSelection) event.getSelection();
			List<? extends ITemplate> selectedTemplates = Util.convertList(selection.toList()); 
			
			for (SettingsHolder<?> settingsHolder : holders) {
				settingsHolder.setSelectedTemplates(selectedTemplates);
			}
		}
		
	}
	
	/**
	 * Height bounds for the top area in the stacked layout only; the horizontal layout clamps
	 * width to a fixed 100 to 200 instead.
	 */
	private int topMaxHeight = 200;
	private int topMinHeight = 100;
	/**
	 * Set by createSidebarShell; show() runs it against sidebarShell at its end, and each sidebar
	 * manager runs it from validateModels.
	 */
	private Runnable1<SidebarShell> sidebarValidatePredicate;
	private List<SettingsHolder<?>> holders;
	private List<SidebarSettingsHolder> extraSidebarSettingsHolders = new ArrayList<SidebarSettingsHolder>();
	/**
	 * Lowercase, trimmed search text, or empty when it is shorter than three characters; the
	 * search filter reads it.
	 */
	private String searchString;

	/**
	 * Regex form of the search, built with the rules table and passed to each SearchPredicate
	 * together with searchString.
	 */
	private String compiledSearchString;
	/**
	 * Predicate chosen in the filter combo; null lets everything through. The viewer's selection
	 * listener and a String combo selection both reset it.
	 */
	private FilterPredicate selectedFilter;
	/**
	 * Created only in the stacked layout and filled lazily by createFilterRow.
	 */
	private RowGrid filterRow;
	private ComboViewer filterCombo;

	/**
	 * SettingsComposite consists of a top composite, used for displaying the {@link TemplateViewer},
	 * and a body composite, which holds the settingspages.
	 * The size of the top composite is clamped to fixed bounds.
	 * 
	 * @param parent  parent composite
	 * @param styles  should be SWT.NONE or SWT.HORIZONTAL
	 */
	public SettingsComposite(Composite parent, int styles) {
		super(parent, styles);
		
		new Exception();
		
		// Once show() has stored the holders, disposing this widget disposes each of them; before
		// show() the list is null and nothing happens.
		addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e){
				
				if (holders != null)
					
					for (SettingsHolder<?> holder : holders)
						holder.dispose();
			}
		});

		// The bit test lets SWT.HORIZONTAL be combined with other style bits; this branch creates
		// no filterRow, so it stays null.
		if ((styles & SWT.HORIZONTAL) == SWT.HORIZONTAL) {
			setLayout(new GridLayout(2, false));
	
			top = new Composite(this, SWT.NONE) {
				
				/**
				 * @return width clamped to 100-200px, or 1x1px if empty
				 */
				@Override
				public Point computeSize(int wHint, int hHint, boolean changed) {
					
					// Only the width is clamped: a preferred width of 250 becomes 200 and 60
					// becomes 100, while the height follows the content and FILL_VERTICAL.
					if (getChildren().length > 0) {
						
						Point p = super.computeSize(wHint, hHint, changed);
						p.x = Math.min(p.x, 200);
						p.x = Math.max(p.x, 100);
						
						return p;
						
					} else {
						
						// An empty top, where no template viewer was built, reports 1x1 so it
						// takes almost no room in the grid.
						return new Point(1, 1);
					}
				};
			};
			
			top.setLayout(new FillLayout());
			
			GridData data = new GridData(GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL);
			top.setLayoutData(data);
			
			ScrolledComposite sc = new ScrolledComposite(this, SWT.V_SCROLL);
			body = new ColumnGrid(sc, SWT.NONE);
			body.setSpacing(10);
			sc.setContent(body);
			data = new GridData(GridData.FILL_BOTH);
			sc.setLayoutData(data);
			
		} else {
			
			setLayout(new GridLayout(1, false));
		
			filterRow = new RowGrid(this, SWT.NONE);
			// Width hint SWT.DEFAULT and height hint 0 keep the empty filter row collapsed;
			// createFilterRow replaces this layout data when it adds controls.
			GridData data = new GridData(SWT.DEFAULT, SWT.NONE);
			filterRow.setLayoutData(data);
			
			top = new Composite(this, SWT.NONE) {
				
				/**
				 * @return height clamped to topMinHeight-topMaxHeight, or 1x1px if empty
				 */
				@Override
				public Point computeSize(int wHint, int hHint, boolean changed) {
					
					if (getChildren().length > 0) {
						
						Point p = super.computeSize(wHint, hHint, changed);
						
						// With the default bounds a preferred height of 350 becomes 200 and 40
						// becomes 100; these fields are read on every layout pass, so setTopHeight
						// applies at the next layout.
						p.y = Math.min(p.y, topMaxHeight);
						p.y = Math.max(p.y, topMinHeight);
						
						return p;
						
					} else {
						
						return new Point(1, 1);
					}
				};
			};
			
			top.setLayout(new FillLayout());
			
			data = new GridData(GridData.FILL_HORIZONTAL);
			top.setLayoutData(data);
			
			ScrolledComposite sc = new ScrolledComposite(this, SWT.V_SCROLL);
			body = new ColumnGrid(sc, SWT.NONE);
			body.setSpacing(10);
			sc.setContent(body);
			data = new GridData(GridData.FILL_BOTH);
			sc.setLayoutData(data);
		}
	}

	private void createFilterRow() {
		
		// Controls are added only while the row is empty, so repeated show() calls do not
		// duplicate the label and combo. The method relies on filterRow, which only the stacked
		// layout creates.
		if (filterRow.getChildren().length == 0) {
	
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			filterRow.setLayoutData(data);
			
			CLabel label = filterRow.createControl(CLabel.class, SWT.NONE, false);
			label.setText(T.T("Sök/Filter:"));
			GUI.setSmall(label);
			
			filterCombo = filterRow.createViewer(ComboViewer.class, SWT.BORDER, true);
			// Each edit recomputes the search strings and refreshes the viewer so the search
			// filter runs again; without a viewer only the strings change.
			filterCombo.getCombo().addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					
					setSearchString(filterCombo.getCombo().getText());
					TemplateViewer viewer = SettingsComposite.this.templateViewer;
					if (viewer != null)
						viewer.viewer.refresh();
				}
			});
			
			filterCombo.setContentProvider(new ListContentProvider());
			filterCombo.setLabelProvider(new StandardLabelProvider() {
				
				@Override
				public String getText(Object object) {
					
					if (object instanceof FilterPredicate)
						return ((FilterPredicate)object).getName();
					else
						return object.toString();
				}
			});
			
			filterCombo.addSelectionChangedListener(new SelectionChangedListener<String>() {
				
				@Override
				public void selectionChanged(String object) {
					
					// A non-null String selection resets the combo: it drops the predicate filter
					// and clears both the text and the selection.
					if (object != null) {
						
						selectedFilter = null;
						filterCombo.getCombo().setText("");
						filterCombo.setSelection(new StructuredSelection());
					}
				}
			});
			
			filterCombo.addSelectionChangedListener(new SelectionChangedListener<FilterPredicate>() {
				
				@Override
				public void selectionChanged(FilterPredicate object) {
					
					// Choosing a FilterPredicate replaces any text search: the search is blanked,
					// the predicate is stored, and the viewer is refreshed to apply it.
					if (object != null) {
						
						setSearchString("");
						selectedFilter = object;
						TemplateViewer viewer = SettingsComposite.this.templateViewer;
						if (viewer != null)
							viewer.viewer.refresh();
					}
				}
			});
		}
	}
	
	/**
	 * The stacked layout reads these on its next layout pass; the horizontal layout ignores them.
	 */
	public void setTopHeight(int minHeight, int maxHeight) {
		
		this.topMinHeight = minHeight;
		this.topMaxHeight = maxHeight;
	}

	/**
	 * Builds the settingspage for listed settingsholder(s).
	 * One or more {@link SettingsHolder}s must be connected to the
	 * SettingsComposite in order to be shown.
	 * 
	 * @param supermodel
	 * @param holders
	 */
	public void show(SuperModel supermodel, SettingsHolder<?>... holders) {
		
		show(supermodel, false, holders);
	}
	
	public void show(SuperModel supermodel, boolean disableMulti, SettingsHolder<?>... holders) {
		
		show(supermodel, Arrays.asList(holders), disableMulti);
	}

	/**
	 * Builds the settingspage for listed settingsholder(s).
	 * One or more {@link SettingsHolder}s must be connected to the
	 * SettingsComposite in order to be shown.
	 * 
	 * @param supermodel
	 * @param holders
	 */
	public void show(SuperModel supermodel, List<SettingsHolder<?>> holders) {
		
		show(supermodel, holders, false);
	}

	/**
	 * Order matters here. Models are built for all holders before any holder registers. The viewer
	 * exists before holders build their UI, so it can be registered with each one first. All
	 * filters are attached before the final show calls.
	 */
	public void show(SuperModel supermodel, List<SettingsHolder<?>> holders, boolean disableMulti) {
		
		this.holders = holders;

		for (SettingsHolder<?> holder : holders)
			
			// Builds all needed models for each settingsholder first
			supermodel.buildModelsFor(holder);
		
		for (SettingsHolder<?> holder : holders) {
			
			holder.register(supermodel);
			
			// Single-template holders never trigger a template viewer, and neither does any holder
			// when disableMulti is set.
			if (!holder.isMulti() || disableMulti)
				continue;
			
			// A holder class annotated CustomViewer builds its own structured viewer; otherwise
			// the factory builds one over the whole holder list. Either way the listener forwards
			// selections to all holders.
			if (holder.getClass().getAnnotation(SettingsHolder.CustomViewer.class) != null) {
				
				this.templateViewer = TemplateViewer.fromStructuredViewer(
						holder.buildTemplateViewer(supermodel, top, new TemplateSelectionChangedListener(holders))); 
				
			} else
				this.templateViewer = TemplateViewerFactory.buildTemplateViewer(holders, supermodel, top, new TemplateSelectionChangedListener(holders));
			

			if (templateViewer != null) {
				// Hides the ITemplate elements that the holder which built the viewer rejects;
				// elements of other types always pass.
				templateViewer.viewer.addFilter(new ViewerFilter() {
					
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {

						if (element instanceof ITemplate)
							return holder.filter((ITemplate) element);
						else
							return true;
					}
				});
				// Stopping at the first holder that yields a viewer keeps a single viewer in top;
				// holders later in the list are not registered in this loop.
				break;
			}
		}
		
		// Stays true only if each permitted holder reports multiIsSelectSingle false,
		// allTemplatesEqual true and size above 1. For example, one permitted holder with size 1
		// makes it false, so showLink is skipped. Holders without permission leave it unchanged.
		boolean showCommonSettings = true;
		final List<SearchPredicate> predicates = new ArrayList<SearchPredicate>();
		final List<FilterPredicate> filters = new ArrayList<FilterPredicate>();
		
		// Connect holders to elements
		// Build element if permission for it (holder)
		for (SettingsHolder<?> holder : holders) {
			
			if (templateViewer != null)
				holder.registerTemplateViewer(templateViewer.viewer);
			
			// Holders without permission get no UI but still contribute their search and filter
			// predicates.
			if (holder.hasPermission()) {
				long start = System.currentTimeMillis();
				holder.buildUI(supermodel, body);
				System.out.println("buildUI took " + (System.currentTimeMillis() - start) + " ms for " + holder.getClass().getSimpleName());
				showCommonSettings = showCommonSettings && 
								   !holder.multiIsSelectSingle() &&
									holder.allTemplatesEqual() &&
									holder.size() > 1;
			}
			
			if (holder.hasSearchPredicate()) {
				predicates.add(holder.getSearchPredicate());
			}
			
			if (holder.hasFilterPredicates()) {
				filters.addAll(holder.getFilterPredicates());
			}
		}
		
		// The filter row and the two extra viewer filters are added only when some holder supplied
		// a predicate and a viewer exists.
		if (!filters.isEmpty() || !predicates.isEmpty()) {
			
			if (templateViewer != null) {
				
				createFilterRow();

				// When the viewer fires these listeners, both the predicate filter and the search
				// strings are cleared; the combo text stays as typed.
				templateViewer.addListeners.add(new SelectionAdapter() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {

						selectedFilter = null;
						setSearchString("");	
					}
				});
				
				templateViewer.viewer.addFilter(new ViewerFilter() {
					
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						
						// setSearchString blanks anything shorter than three characters, so this
						// filter is active only for searches of three or more characters; while it
						// is active, String elements are hidden.
						if (searchString != null && searchString.length() >= 2) {
							
							if (element instanceof String)
								return false;
	
							// An element stays if any predicate matches it against the plain or
							// the regex form; with no search predicates, every element is hidden
							// during a search.
							for (SearchPredicate predicate : predicates) {
								
								if (predicate.matches((ITemplate) element, searchString, compiledSearchString))
									return true;
							}
							
							return false;
						}
						
						return true;
					}
				});
				
				templateViewer.viewer.addFilter(new ViewerFilter() {
					
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						
						// With no predicate chosen everything passes; otherwise String elements
						// are hidden and each template is judged by the chosen predicate.
						if (selectedFilter == null)
							return true;
	
						if (element instanceof String)
							return false;
						
						return selectedFilter.filter((ITemplate) element);
					}
				});
			}
		}
		
		for (SettingsHolder<?> holder : holders) {
			
			// Manually set the first template for holders without a template viewer
			if (!holder.isMulti())
				holder.setFirstTemplate();
			holder.show();
		} 
		
		// The common-settings link needs both the result computed above and a viewer.
		if (showCommonSettings && templateViewer != null)
			templateViewer.showLink();
		
		// Re-validates the sidebar once the page is built, but only if createSidebarShell has set
		// a validator.
		if (sidebarValidatePredicate != null) {
			sidebarValidatePredicate.run(sidebarShell);
		}
	}

	/**
	 * Builds the sidebar for the association of this settingsholder.
	 * 
	 * @param supermodel  model to be used
	 * @param parentShell parent shell
	 * @param topControl  the top control of the main GUI-design, right below the tab if exists
	 */
	public void createSidebarShell(SuperModel supermodel, Shell parentShell, Control topControl, Runnable1<SidebarShell> validatePredicate) {

		// Call addSidebarSettingsHolder before this, because extras are copied only here. Sidebar
		// holders come from SettingsDialog first and then the extras in insertion order; each gets
		// a manager whose validateModels runs the predicate.
		this.sidebarValidatePredicate = validatePredicate;
		
		sidebarShell = new SidebarShell(supermodel);
		sidebarShell.createSidebarShell(parentShell, topControl);
		
		List<SidebarSettingsHolder> sidebarSettingsHolders = new ArrayList<SidebarSettingsHolder>();
		
		SettingsDialog.registerSidebarSettingsHolders(supermodel, sidebarSettingsHolders);
		for (SidebarSettingsHolder ssh : extraSidebarSettingsHolders)
			sidebarSettingsHolders.add(ssh);
		
		for (SidebarSettingsHolder settingsHolder : sidebarSettingsHolders) {
			
			settingsHolder.setManager(new SidebarManagerImpl(settingsHolder, sidebarShell) {
				
				@Override
				public void validateModels() {
					
					// Reads the sidebarShell field at call time, so it validates whichever shell
					// is current then.
					if (validatePredicate != null)
						validatePredicate.run(SettingsComposite.this.sidebarShell);
				}
			});			
		}
	}
	
	/**
	 * Adds an extra sidebar container to the sidebar-settings of this settings-holder.
	 * Called before {@link #createSidebarShell(SuperModel, Shell, Control, Runnable1)}.
	 * 
	 * @param ssh  the extra sidebar-container (must be of type {@link SidebarSettingsHolder})
	 */
	public void addSidebarSettingsHolder(SidebarSettingsHolder ssh) {
		
		extraSidebarSettingsHolders.add(ssh);		
	}
	
	public SidebarShell getSidebarShell() {
		return sidebarShell;
	}

	/**
	 * Hides the sidebar.
	 */
	public void leave() {
		// Assumes createSidebarShell has run, since sidebarShell is null before that.
		sidebarShell.hide();		
	}
	
	@Override
	public void dispose() {
		// Disposes the separate sidebar shell before this composite; like leave(), it needs
		// createSidebarShell to have run.
		sidebarShell.dispose();
		super.dispose();
	}

	public void addFilter(ViewerFilter filter) {
		// Needs show() to have built a template viewer first.
		templateViewer.viewer.addFilter(filter);
	}
	
	/**
	 * Regex and replacement pairs that setSearchString applies in order to turn lowercase input
	 * into a pattern that tolerates spelling variants. Letter groups become alternations,
	 * whitespace becomes optional whitespace, and a letter directly followed by a digit gets
	 * optional whitespace between them.
	 */
	private static final String[][] rules =
		new String[][]{
			{"(sch|ch|sh|s|ss|c|z|ck|k|kk)", "(sch|ch|sh|s|ss|c|z|ck|k|kk)"},
			{"(ü|u)", "(ü|u)"},
			{"(ö|ø|o)", "(ö|ø|o)"},
			{"(ä|a|æ|å|aa|ae)", "(ä|a|æ|å|aa|ae)"},
			{"(w|v)", "(w|v)"},
			{"\\s", "\\\\s*"},
			{"([a-zåäö])(\\d)", "$1\\\\s*$2"},
			{"(d|b|t)", "(d|b|t)"},
			{"(ht|th)", "(ht|th)"},
	};
	
	/**
	 * Lowercases the input, keeps the trimmed text in searchString, and builds
	 * compiledSearchString from the untrimmed text. Input shorter than three characters after
	 * trimming clears both, which leaves the regex ".*.*".
	 */
	private void setSearchString(String search) {
		
		search = search.toLowerCase();
		
		searchString = search.trim();
		if (searchString.length() < 3) {
			searchString = "";
			search = "";
		}
		
		// Each rule is one replaceAll pass over the output of the earlier rules. For "vitt 2": v
		// becomes (w|v), the space becomes \s*, and then both t become (d|b|t), giving
		// (w|v)i(d|b|t)(d|b|t)\s*2.
		for (String[] rule : rules)
			search = search.replaceAll(rule[0], rule[1]);
		
		// The leading and trailing .* let a whole-string match succeed when the search occurs
		// anywhere inside the text.
		compiledSearchString = ".*" + search + ".*";
	}
}
