/*
 * Builds the registration manager screen: a top panel with a filter viewer, a sort combo and two
 * post tables in tabs, above a body panel that shows the selected post. setSelectionHandler must
 * be called before build(), because build() and later refreshes read the edition and subcup from
 * it. refresh() finds the registration form for the current subcup, or uses a list of forms set by
 * showMultipleSubCups, and wraps it in an SWTFormWrapper. That wrapper supplies the post viewer,
 * columns, sorters and filters. Selecting a row in either table clears the other table's selection
 * and shows the row in the post viewer.
 */
package renterio.regman.manager;

import com.google.common.base.Function;

import common.Runnable1;
import common.T;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.session.Session;
import common.sort.ScalePart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.filter.MultiFilterViewer;
import renterio.providers.ViewerHandler;
import renterio.providers.content.AsyncContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.ColumnTableLabelProvider;
import renterio.regman.manager.column.Column;
import renterio.regman.manager.filters.PostWrapperFilter;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;

/**
 * Split vertically by the sash: the button panel is created first and the body panel second, and
 * build() gives them weights in that order.
 */
public class ManagerPart extends SashForm {
	

	
	private Composite bodyPanel;
	private MultiFilterPostViewer filterViewer;
	private ComboViewer sortViewer;
	private PostViewer postViewer;	
	private List<ScalePart<Post>> sorters = new ArrayList<ScalePart<Post>>();
	private List<Column> columns = new ArrayList<Column>();	
	/**
	 * Rebuilt by createFormWrapper whenever the form changes; stays null if no matching form
	 * exists, which the table selection listeners check for.
	 */
	private SWTFormWrapper<? extends Form> formWrapper;
	private ColumnGrid topPanel;
	private SelectionHandler sh;
	private boolean forTeams;
	private boolean forReferees;
	private CupForm form;
	
	private TabFolder folder;
	private TabItem matchingItem;
	/**
	 * Lists posts accepted by the current filter; the nonmatching viewer below lists the posts it
	 * leaves out.
	 */
	private FancyTableViewer<Post> matchingViewer;
	
	private TabItem nonmatchingItem;
	private FancyTableViewer<Post> nonmatchingViewer;
	/**
	 * Holds the nonmatching table's container while its tab is disposed, so the same control can
	 * be given back to a new tab.
	 */
	protected Control nonmatchingItemControl;

	/**
	 * Last known row count of the nonmatching table, kept so a recreated tab can show it at once;
	 * "?" until a count arrives or when the count is -1.
	 */
	protected String nonmatchingItemCount="?";


	public ManagerPart(Composite parent, int style,boolean teams) {
		super(parent, style);
        this.SASH_WIDTH=12;
		this.forTeams=teams;
        this.forReferees=!teams;
		
	}
	

	public void setFilter(PostWrapperFilter<?> filter)
	{
		filterViewer.setSelectedFilters(Collections.singletonList(filter));
	}
	

	
	/**
	 * The returned grid is the sash child; the inner bodyPanel uses a FormLayout so the post
	 * viewer added in doRefresh can be attached to all four edges.
	 */
	protected Composite createBodyPanel(Composite parent) {
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.removeMargins();
		bodyPanel = grid.createControl(Composite.class, SWT.NONE,true);		
		bodyPanel.setLayout(new FormLayout());
		return grid;
	}

	
	protected Composite createButtonPanel(Composite parent) {
		
		ColumnGrid topmain=new ColumnGrid(parent, SWT.NONE);
		topmain.removeMargins();
		
		
		ColumnGrid top=topmain.createControl(ColumnGrid.class, SWT.NONE,false);
		top.removeMargins();
		
		
		ColumnGrid main=topmain.createControl(ColumnGrid.class, SWT.NONE, true);
		main.removeMargins();
		
		InputGrid ig=main.createControl(InputGrid.class, SWT.NONE, false);
		ig.removeMargins();		
		filterViewer=ig.createInputControl(T.T("Visa bara:"),MultiFilterPostViewer.class, SWT.NONE);
		filterViewer.setMainControlToLayout(main);
		sortViewer=ig.createInputViewer(T.T("Sortera efter:"),ComboViewer.class,SWT.READ_ONLY);
		
		
		sortViewer.getCombo().setVisibleItemCount(20);						
		sortViewer.setContentProvider(new ListContentProvider());


			
		// Each table gets its own content provider; the nonmatching table builds a second one
		// below.
		final AsyncContentProvider entityProvider=new AsyncContentProvider(new PostProvider(sh));
			
		
		// Builds the label provider for a given table; column 0 shows the form wrapper's image for
		// the post. Any exception there is logged and the cell gets no image rather than failing
		// the paint.
		Function<TableViewer,ColumnTableLabelProvider> labelProviderProvider=new Function<TableViewer,ColumnTableLabelProvider>(){

			@Override
			public ColumnTableLabelProvider apply(TableViewer tableViewer) {
				return new ColumnTableLabelProvider(T
						.T("Namn"),
						"<'test' post=' '><'name'><'teamSuffix' post=')' pre=' ('>",tableViewer,sh)
				{
					@Override
					public Image doGetColumnImage(Object object, int column) {
					    if (column==0)
					    {
							try {
								return formWrapper.getImage((Post)object);
								
							} catch (Exception e) {
								Logga.Crash(e);
								
							}
							return null;
					    }
					    else
					    {
					    	return super.doGetColumnImage(object, column);
					    }
						
					};				
				};	
			}
			
			
		};
		
	

		// Produces the free-text search data for a post as space-separated parts: invoice
		// references or an OCR number, player names in individual sports, then the post viewer's
		// id string and extra search data. An element that is not a Post yields an empty string.
		final Function<Object, String> searchTagGenerator = new Function<Object, String>() {

			@Override
			public String apply(Object element) {
				try
				{
					PostWrapper pw=((Post)element).wrap();
					StringBuilder sb=new StringBuilder();
					if (pw instanceof RegClubPostWrapper)
					{
						RegClubPostWrapper rcpw=(RegClubPostWrapper)pw;
						// With the invoices module every reference for the root post is added;
						// otherwise only the form's single OCR number is added, and only if OCR is
						// enabled.
						if (Context.getContext().getCup().uses(Cup.Modules.invoices))
						{
							List<String> ocrs=InvoiceImpl.referencesByRootPostBulk(rcpw);
							sb.append(" ");
							sb.append(Util.join(ocrs," "));
						}
						else if (rcpw.getForm().isOCREnabled().isTrue())
							{
								sb.append(" ");
								sb.append(rcpw.getOCRNumber());
							}
					}
					if (pw instanceof RegClubPostWrapper && sh.getSubCup().getSport().isIndividual())
					{
						// In individual sports club posts are cast to RegClubPostWrapper here, and
						// teams marked "removed" are skipped.
						RegClubPostWrapper rcpw=(RegClubPostWrapper)pw;
						for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed"))
						{
							for (TeamPlayerSubPostWrapper tpspw : tspw.getPlayers())
							{
								sb.append(" ");
								sb.append(tpspw.getNameString());
							}
						}
					}
					sb.append(" ");
					sb.append(postViewer.getIdString((Post)element));
					sb.append(" ");
					sb.append(postViewer.getExtraSearchData((Post)element));
					
					return sb.toString();
				}
				catch (ClassCastException e)
				{
					return "";
				}
			}			
		};

		
		folder=main.createControl(TabFolder.class, SWT.NONE,true);
		matchingItem=new TabItem(folder,SWT.NONE);
		// The label starts with "?" until the table reports its first item count.
		matchingItem.setText(common.T.T("Urvalda (X)","?"));
        

		ColumnGrid column= new ColumnGrid(folder, SWT.NONE);	
		matchingItem.setControl(column);
		
		matchingViewer=column.createControl(FancyTableViewer.class, SWT.NONE,true);
		// Passing false builds the table that shows the filter's matches; the nonmatching table
		// passes true for the same argument.
		matchingViewer.build(new PostToolbarManager(matchingViewer,filterViewer,this,false,sh), filterViewer, entityProvider, labelProviderProvider, searchTagGenerator,false,sh);
		
		matchingViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				if (formWrapper==null)
					return;
				new ASyncRunnable()
						{
							public void run()
							{
								StructuredSelection sel=(StructuredSelection)event.getSelection();

								// Empty selections are ignored so clearing one table
								// (setSelection(null) below) does not in turn clear the other
								// table or the post viewer.
								if (!sel.isEmpty())
								{
									nonmatchingViewer.setSelection(null);
									postViewer.setSelection(sel);
								}
							}
						};
		
		
			}
			});		
		
		matchingViewer.addItemCountChangedListener(new Runnable1<Integer>()
		{


			@Override
			public void run(Integer size) {
		
				
				// A size of -1 means the count is not known yet and is shown as "?", e.g. 12 gives
				// "Urvalda (12)".
				final String s=size==-1 ?"?":""+size;
				
				
				
				// The tab text is set inside a SyncRunnable because the count listener is not
				// guaranteed to run on the display thread.
				new SyncRunnable<Object>()
				{


					@Override
					public Object run() {

						matchingItem.setText(T.T("Urvalda (X)", s));
						if(!GUI.isWindows())
						{
							folder.setFont(folder.getFont());
						}

						return null;
					}
					
				}.start();
			
				
				
			}
			
		});	
		
		
		
		final AsyncContentProvider entityProvider2=new AsyncContentProvider(new PostProvider(sh));		
				
		
		ColumnGrid column1=new ColumnGrid(folder, SWT.NONE);	
		nonmatchingItemControl=column1;
		
		// Starts hidden and without a tab; the filter listener creates the "Bortvalda" tab and
		// attaches this control only when a specific filter is chosen.
		column1.setVisible(false);
		nonmatchingViewer=column1.createControl(FancyTableViewer.class, SWT.NONE,true);
		nonmatchingViewer.build(new PostToolbarManager(nonmatchingViewer,filterViewer,this,true,sh), filterViewer, entityProvider2, labelProviderProvider, searchTagGenerator,true,sh);
		
		nonmatchingViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				if (formWrapper==null)
					return;
				new ASyncRunnable()
						{
							public void run()
							{
								
								StructuredSelection sel=(StructuredSelection)event.getSelection();

								if (!sel.isEmpty())
								{
									matchingViewer.setSelection(null);
									postViewer.setSelection(sel);
								}
							}
						};
		
		
			}
			});	
		
		
		nonmatchingViewer.addItemCountChangedListener(new Runnable1<Integer>()
		{


			@Override
			public void run(Integer size) {
				
				final String s=size==-1 ?"?":""+size;
				// Saved even while the tab does not exist so the filter listener can label a
				// recreated tab with the latest count.
				nonmatchingItemCount=s;
				new SyncRunnable<Object>()
				{


					@Override
					public Object run() {
						// The tab may be disposed when "all" or "removed" is selected, so the
						// label is updated only if it still exists.
						if (nonmatchingItem!=null && !nonmatchingItem.isDisposed())
						{
						
						
							nonmatchingItem.setText(T.T("Bortvalda (X)", s));
						
							if(!GUI.isWindows())
							{
								folder.setFont(folder.getFont());
							}
						}

						return null;
					}
					
				}.start();
			
				
			}
			
		});	
		
		
		sortViewer.addSelectionChangedListener(new SelectionChangedListener<ScalePart<Post>>() {

			@Override
			public void selectionChanged(ScalePart<Post> part) {				
				// A null selection leaves the current order in place; otherwise both tables are
				// sorted by the same ScalePart.
				if (part!=null)
				{
					matchingViewer.setScalePart(part);
					nonmatchingViewer.setScalePart(part);
				}

			}

		});
		
		filterViewer.addChangedListener(new MultiFilterViewer.MultiFilterChangedListener<PostWrapperFilter<RootPostWrapper>>() {

			

			@Override
			public void changed(Object primary,
					List<PostWrapperFilter<RootPostWrapper>> list) {
				Object filter=Util.first(filterViewer.getSelectedFilters());
				// The two sentinel entries are compared by identity; for them a nonmatching list
				// has no meaning, so the first tab is selected and the nonmatching tab removed.
				if (filter==MultiFilterPostViewer.ALLA || filter==MultiFilterPostViewer.REMOVED)
				{
					folder.setSelection(0);
					if (nonmatchingItem!=null && !nonmatchingItem.isDisposed())
					{
						// The control is detached before disposing the tab so it can be reused
						// when the tab is created again.
						nonmatchingItemControl=nonmatchingItem.getControl();
						nonmatchingItem.setControl(null);
						nonmatchingItem.dispose();
					}
				}
				else
				{
				
					if (nonmatchingItem==null || nonmatchingItem.isDisposed())
					{
						nonmatchingItem=new TabItem(folder,SWT.NONE);
						nonmatchingItem.setText(T.T("Bortvalda (X)", nonmatchingItemCount));
						nonmatchingItem.setControl(nonmatchingItemControl);					
						if(!GUI.isWindows())
						{
							folder.setFont(folder.getFont());
						}
					}

				}
			}

		});
		return topmain;
	}
	
	
	

	
	
	/**
	 * Scans every form of the edition and subcup; the last RegClubForm (team manager) or
	 * LocalRefereeForm (referee manager) found wins, and null is returned when none fits.
	 */
	private CupForm<?>  getForm(Edition edition,SubCup subcup)
	{

		CupForm<?> form=null;
		for (CupForm cf:CupFormImpl.getCupForms(edition.getId(),subcup.getId()))
		{
			if (cf instanceof RegClubForm && forTeams)
				form=cf;
			if (cf instanceof LocalRefereeForm && forReferees)
				form=cf;
			
		}
		return form;
		
	}
	
	/**
	 * A kept form is dropped when several subcups are shown or when the selection handler now
	 * points to another edition or subcup. Returns true whenever a new lookup was done, even if no
	 * form was found, and false when the existing wrapper still fits.
	 */
	private boolean createFormWrapper() {
		if (form!=null)
		{
			// In multi-subcup mode the single form is always reset, so every refresh builds a
			// fresh multi-form wrapper.
			if (forms!=null) //multiple subcups
			{
				form=null;
			}
			else if (!form.getEdition().equals(sh.getEdition()) ||
					!form.getSubCup().equals(sh.getSubCup()))
			{
				form=null;
			}
		}
		
		if (form==null)
		{
			if (forms!=null)
			{
			formWrapper=new SWTFormWrapper(forms,sh);
			filterViewer.setForm(formWrapper);
			}
			else
			{
				form=getForm(sh.getEdition(), sh.getSubCup());
				if (form!=null)
				{
					formWrapper=new SWTFormWrapper(form,sh);
					filterViewer.setForm(formWrapper);
				}
			}
			
			return true;
		}
		return false;
	}

	
	/**
	 * Forms for every subcup passed to showMultipleSubCups; null means single-subcup mode.
	 */
	private List<CupForm> forms;
	
	/**
	 * Rebuilds the body and both tables unless the form is unchanged and a live post viewer
	 * exists, in which case only that viewer is refreshed. With neither a single form nor a form
	 * list it returns without changes.
	 */
	protected void doRefresh() {


		boolean created=createFormWrapper();
		// Forcing postViewer to null makes a newly created wrapper skip the fast path below and do
		// a full rebuild.
		if (created)
			postViewer=null;		
		if (form!=null)
		{
			if(postViewer!=null && !postViewer.getControl().isDisposed())
			{
				if (formWrapper!=null && form.equals(formWrapper.getForm()))
				{

					postViewer.refresh();
					return;	//fast path
				}
				// The old tables are emptied before their input is replaced by the new wrapper.
				matchingViewer.clearItems();				
				nonmatchingViewer.clearItems();				
			}
		}
		else 
		{
			//no single cup selected
			if (forms==null)
			{

				//no single cup selected and no multiple cups selected
				return;
				
			}
			
			//multiple cups selected at once
			
			if(postViewer!=null && !postViewer.getControl().isDisposed())
			{
				matchingViewer.clearItems();				
				nonmatchingViewer.clearItems();				
			}
			
			
		}
		
		
		

		clear();





		
		// The previous body children are disposed by clear() first, so only the new post viewer
		// fills the panel.
		postViewer = formWrapper.createPostViewer(bodyPanel);
		
		FormData data = new FormData(); 
		// Attachments at 0% and 100% on every side stretch the post viewer over the whole body
		// panel.
		data.top=new FormAttachment(0,0);
		data.left=new FormAttachment(0,0);
		data.right=new FormAttachment(100,0);
		data.bottom=new FormAttachment(100,0);		
		postViewer.getControl().setLayoutData(data);
		postViewer.setInput(formWrapper);
		
		
		sorters = formWrapper.getScaleParts();
		columns = formWrapper.getColumns();	
		List<Class<? extends Column<?>>> defaultColumns = formWrapper.getDefaultColumns();		
		matchingViewer.setColumns(columns);
		matchingViewer.setDefaultColumns(defaultColumns);
		nonmatchingViewer.setColumns(columns);
		nonmatchingViewer.setDefaultColumns(defaultColumns);
		sortViewer.refresh();
		ViewerHandler.select(sortViewer);
		
		// Any selection carried into the new viewer is reset so it starts with no post shown.
		if (!postViewer.getSelection().isEmpty())
			postViewer.setSelection(new StructuredSelection());
		matchingViewer.setInput(formWrapper);
		matchingViewer.refresh();
		nonmatchingViewer.setInput(formWrapper);
		nonmatchingViewer.refresh();
		bodyPanel.layout();
		sortViewer.setInput(sorters);
		// Referee and team managers use different prefixes, so each keeps its own sort selection.
		if (forReferees)
			ViewerHandler.select("ManagerPart.Referees.SortViewer.",sortViewer);
		else
			ViewerHandler.select("ManagerPart.SortViewer.",sortViewer);
		
		
		
		// Edits in the post viewer change what the table toolbars show, so both are refreshed
		// after each modification.
		postViewer.addPostModifiedListener(new Runnable() {
			
			@Override
			public void run() {
				matchingViewer.refreshToolbar();
				nonmatchingViewer.refreshToolbar();
			}
		});
		
		
		
		
		
		
		
		
		matchingViewer.refresh();
		nonmatchingViewer.refresh();
		
	
		// Called last so the "all" filter is selected and applied once the tables have their new
		// input.
		filterViewer.init();
		
		
	}




	/**
	 * Disposes every child of the body panel; the post viewer control is the only one added there.
	 */
	private void clear() {
		
		for (Control c : bodyPanel.getChildren())
			c.dispose();
	}

	public void refresh()
	{
		doRefresh();
	}
	
	public void setSelectionHandler(SelectionHandler sh)
	{
		this.sh=sh;
	}


	public MultiFilterPostViewer getMultiFilterViewer() {
		return filterViewer;
	}
	
	public CupForm  getForm()
	{
		return form;
	}


	/**
	 * createFormWrapper needs filterViewer, which only exists after createButtonPanel has run.
	 * Thin layouts give the top panel 18 of 50 parts instead of 8 of 40.
	 */
	public void build() {		
		createButtonPanel(this);
		createBodyPanel(this);
		createFormWrapper();
		
		if (GUI.isThin())
			setWeights(new int[]{18,32});
		else
			setWeights(new int[]{8,32});
			
	}

	public SWTFormWrapper<? extends Form> getFormWrapper() {		
		return formWrapper;
	}

	/**
	 * The session is created off the display thread; a new post is opened only if a session was
	 * obtained.
	 */
	public void newRegistration()
	{
		new AsyncTask()
		{
			private Session s;

			@Override
			protected void runTask() {
				s=postViewer.createSession();			
			}
			@Override
			protected void updateGUI() {
				if (s != null) {
					postViewer.createNewPost();
				}					
			}						
		}.start();		
	}






	public FancyTableViewer getMatchingViewer() {
		return matchingViewer;
	}


	/**
	 * Only subcups that have a matching form are kept; the change takes effect on the next
	 * refresh().
	 */
	public void showMultipleSubCups(List<SubCup> subcups) {
		forms=new ArrayList<CupForm>();
		for (SubCup sc:subcups)
		{
			
			CupForm cf=getForm(sh.getEdition(),sc);
			if (cf!=null)
				forms.add(cf);
		}
	
	}


	/**
	 * Returns to single-subcup mode; the next refresh looks up the form from the selection
	 * handler.
	 */
	public void showSingleSubCup() {
		this.forms=null;
	}
	
}
