/*
 * Shows how many of each shop product variant every non-removed team of one club post has ordered,
 * and lets the user edit those quantities. setPost registers the table with the viewer's
 * PostValueManager and rebuilds it. internalRefresh groups the teams' shopping posts into
 * ProductTemplate and VariantTemplate models, then builds one bold product row with a read-only
 * total and, under it, one row per variant whose MultiSpinner holds one quantity per team. Spinner
 * edits go through changeValue to the manager, aimed either at an existing shopping post or at a
 * VariantPostTemplate that creates one when asked. AddProductDialog builds the same rows for a
 * product the club has not ordered yet and saves only quantities above zero.
 */
package renterio.regman.manager.tabs.club;

import common.ProgressListener;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Setting;
import modules.common.impl.StringSettingImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper.ShoppingFields;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.MultiSpinner;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;
import renterio.main.HeaderComposite;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.posts.PostValueControl;
import renterio.providers.content.posts.PostValueManager;
import renterio.providers.content.posts.PostValueManager.ManifestPostTemplate;
import renterio.providers.content.posts.PostValueManager.PostTemplate;
import renterio.providers.content.posts.PostValueManager.PostValueKey;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.viewers.PostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;
import renterio.util.GUI;

public class ProductsTable extends HeaderComposite implements PostValueControl
{
	/**
	 * Each row fills three grid cells (label, quantity control, description label), and the
	 * separator spans all of them.
	 */
	private static final int SPAN = 3;
	
	private RegClubPostWrapper post;
	private PostViewer<?> viewer;
	private SelectionHandler sh;
	private Composite body;
	/**
	 * Set while this class writes to widgets or to the manager, so that the modify listeners and
	 * refresh() ignore the events those writes raise; without it, filling a spinner would write
	 * straight back, or a manager change would rebuild the whole table in the middle of an edit.
	 */
	private boolean isChanging;
	
	/**
	 * Holds a VariantTemplate for every variant of the product, kept in getVariants order by the
	 * LinkedHashMap so the rows appear in that order.
	 */
	private class ProductTemplate
	{
		ShopProduct product;
		Map<ShopProductVariant, VariantTemplate> variants;
		
		public ProductTemplate(ShopProduct product, Collection<TeamSubPostWrapper> tspws, SelectionHandler sh, PostValueManager pwm)
		{
			this.product = product;
			this.variants = new LinkedHashMap<>();
			for(ShopProductVariant variant : product.getVariants())
				variants.put(variant, new VariantTemplate(variant, tspws, sh, pwm));
		}
		
		public VariantTemplate getVariantTemplate(ShopProductVariant variant)
		{
			return variants.get(variant);
		}

		/**
		 * Collects, from every variant, the templates whose quantity is above zero; only the add
		 * dialog uses this when saving.
		 */
		public Collection<PostTemplate> saveAndGetAddedTemplates()
		{
			List<PostTemplate> templates = new ArrayList<>();
			for(VariantTemplate variantTemplate : variants.values())
				templates.addAll(variantTemplate.saveAndGetAddedTemplates());
			return templates;
		}
	}
	
	/**
	 * Holds the quantity, display label and any existing shopping post of one variant, each keyed
	 * by team; values and labels get their keys in the same team order, which setVariantRowValues
	 * relies on.
	 */
	private class VariantTemplate
	{
		Map<TeamSubPostWrapper, Integer> values = new LinkedHashMap<>();
		Map<TeamSubPostWrapper, String> labels = new LinkedHashMap<>();
		ShopProductVariant variant;
		Map<TeamSubPostWrapper, ShoppingSubPostWrapper> posts = new LinkedHashMap<>();
		
		public VariantTemplate(ShopProductVariant variant, Collection<TeamSubPostWrapper> tspws, SelectionHandler sh, PostValueManager pwm)
		{
			this.variant = variant;
			for(TeamSubPostWrapper tspw : tspws)
			{
				// Every team starts with the quantity the manager returns for a
				// VariantPostTemplate of this team and variant, whose own getValue yields "0".
				values.put(tspw, pwm.getSetting(PostValueKey.make(ShoppingFields.Quantity), new VariantPostTemplate(tspw, variant)).getInt());
				// For individual sports the label puts the player names before the short category.
				if(sh.getSubCup().getSport().isIndividual())
					labels.put(tspw, tspw.getName().format("<'playerNames'> - <*'tspw_shortcat'*>", sh.getCup().getFormats()).get());
				else
					labels.put(tspw, tspw.getName().format("<*'tspw_shortcat'*>", sh.getCup().getFormats()).get());
			}
		}

		/**
		 * For each team with a positive quantity, adds a VariantPostTemplate and pushes the
		 * quantity through changeInternal (updateGUI false); changeValue builds an equal template,
		 * so the manager keys and the returned list match.
		 */
		public Collection<PostTemplate> saveAndGetAddedTemplates()
		{
			List<PostTemplate> templates = new ArrayList<>();
			for(TeamSubPostWrapper tspw : values.keySet())
			{
				if(values.get(tspw) > 0)
				{
					templates.add(new VariantPostTemplate(tspw, variant));
					changeValue(tspw, variant, ShoppingFields.Quantity, values.get(tspw), false);
				}
			}
			return templates;
		}

		/**
		 * Replaces the team's starting quantity with that of its existing post, and remembers the
		 * post so later edits target it instead of creating a new one.
		 */
		public void addShoppingSubPostWrapper(ShoppingSubPostWrapper sspw, SelectionHandler sh, PostValueManager pwm)
		{
			values.put(sspw.getParent(), pwm.getSetting(PostValueKey.make(ShoppingFields.Quantity), sspw).getInt());
			posts.put(sspw.getParent(), sspw);
		}
	}
	
	/**
	 * Builds the header with its quantity label, then a body grid of SPAN columns that the rows
	 * fill.
	 */
	public ProductsTable(Composite parent, int style)
	{
		super(parent, 
			style | 0x2000000 | 0x1000000
		);
		
		setHeaderText(T.T("Beställda produkter"));
		setHeaderLabelWidth(370);
		
		createHeader();
		this.body = createBody(Composite.class, 0);
		
		GridLayout layout = new GridLayout(SPAN, false);
		body.setLayout(layout);
		
		refreshHeaderBackground();
	}
	
	/**
	 * A null post is ignored and the previous state stays; the registration makes the manager's
	 * refresh calls reach this table.
	 */
	public void setPost(final RegClubPostWrapper post, SelectionHandler sh, final PostViewer<?> viewer)
	{
		if(post == null)
			return;
		
		this.sh = sh;
		this.post = post;
		this.viewer = viewer;
		
		new SyncRunnable<Object>(){
			@Override
			public Object run()
			{
				viewer.formWrapper.pwm.register(PostViewer.Forms.Shopping, ProductsTable.this);
				return null;
			}
		}.start();
		
		internalRefresh();
	}
	
	/**
	 * Works in three steps: it disposes the old rows with redraw off, builds the models, then
	 * creates the widgets and turns redraw back on.
	 */
	private void internalRefresh()
	{			
		new SyncRunnable<Object>(){
			@Override
			public Object run()
			{
				ProductsTable.this.setRedraw(false);
				clear();
				return null;
			}
		}.start();		
		
		// Removed teams are skipped; for individual sports teams are ordered by player names,
		// which sets the order of the entries in every spinner.
		PostCollection<TeamSubPostWrapper> teams = post.getTeams().without("removed");
		if(viewer.formWrapper.sh.getSubCup().getSport().isIndividual())
			teams = teams.orderBy("<'playerNames'>");
		
		// Products are kept in order of first appearance, and only products with at least one
		// non-removed shopping post get a row. Example: team A has shirt size S and team B has
		// shirt M and a cap, giving a shirt row then a cap row; each template covers all variants
		// for all teams, with A's S and B's M quantities taken from their posts.
		Map<ShopProduct, ProductTemplate> shoppingTemplates = new LinkedHashMap<>();
		for(TeamSubPostWrapper tspw : teams)
		{
			for(ShoppingSubPostWrapper sspw : tspw.getShoppingPosts().without("removed"))
			{
				if(!shoppingTemplates.containsKey(sspw.getVariant().getProduct()))
					shoppingTemplates.put(sspw.getVariant().getProduct(), new ProductTemplate(sspw.getVariant().getProduct(), teams, sh, viewer.formWrapper.pwm));
				
				ProductTemplate template = shoppingTemplates.get(sspw.getVariant().getProduct());
				VariantTemplate variantTemplate = template.getVariantTemplate(sspw.getVariant());
				
				variantTemplate.addShoppingSubPostWrapper(sspw, sh, viewer.formWrapper.pwm);
			}
		}
		
		new SyncRunnable<Object>(){
			public Object run() {
				
				// Each product gets its row, then its variant rows with persistant set so edits go
				// straight to the manager, then a 5-pixel separator.
				for(ProductTemplate template : shoppingTemplates.values())
				{
					ProductRow row = createProductRow(body, false);
					setProductRowValues(row, template);
					
					for(VariantTemplate variantTemplate : template.variants.values())
					{
						VariantRow variantRow = createVariantRow(body, false);
						setVariantRowValues(variantRow, variantTemplate);
						attachVariantRowListeners(variantRow, row, template, variantTemplate, true);	
					}
					
					CLabel separator = new CLabel(body, SWT.NONE);
					GridData data = new GridData();
					data.heightHint = 5;
					data.horizontalSpan = SPAN;
					separator.setLayoutData(data);
				}
				createFooter();
				ProductsTable.this.body.layout();
				ProductsTable.this.fixLayout();
				ProductsTable.this.setRedraw(true);
				return null;
			}
		}.start();
	}
	
	/**
	 * The three controls of a product line; the text shows the summed quantity.
	 */
	private static class ProductRow
	{
		public CLabel label;
		public Text text;
		public CLabel description;
	}
	
	private static class VariantRow
	{
		public CLabel label;
		public MultiLabelProvider labelProvider;
		public MultiSpinner multiSpinner;
		public CLabel description;
	}
	
	/**
	 * Stores the new quantity in the variant template, writes it to the manager when persistant is
	 * set (to the existing post if there is one, otherwise to a VariantPostTemplate) and then
	 * recomputes the product total.
	 */
	private void attachVariantRowListeners(VariantRow row, final ProductRow parentRow, final ProductTemplate parent, final VariantTemplate template, final boolean persistant)
	{
		row.multiSpinner.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event)
			{				
				if(!isChanging)
				{
					// The labels given to the MultiSpinner in setVariantRowValues are the team
					// keys, so the event data is read as the team.
					TeamSubPostWrapper tspw = (TeamSubPostWrapper)event.data;
					int selection = 0;
					// The edited widget is either a Spinner or a Text; the text is turned into a
					// number with Util.toInt.
					if(event.widget instanceof Spinner)
					{
						Spinner spinner = (Spinner)event.widget;
						selection = spinner.getSelection();
					}
					else
					{
						Text text = (Text)event.widget;
						selection = Util.toInt(text.getText());
					}
					
					template.values.put(tspw, selection);
					
					if(persistant)
					{
						if(template.posts.containsKey(tspw))
							changeValue(template.posts.get(tspw), ShoppingFields.Quantity, selection, true);
						else
							changeValue(tspw, template.variant, ShoppingFields.Quantity, selection, true);
					}
					
					setProductRowValues(parentRow, parent);
				}
			}
			
		});
	}
	
	/**
	 * The total adds every team's quantity across all variants. Example: S has A=2, B=0 and M has
	 * A=1, B=3, so the sum is 6. isChanging covers the text update.
	 */
	private void setProductRowValues(ProductRow row, ProductTemplate template)
	{
		isChanging = true;
		
		int sum = 0;
		for(VariantTemplate vt : template.variants.values())
			sum += Util.sum(vt.values);
		row.text.setText(T.T("Totalt: X", sum));
		row.label.setText(template.product.getName().format("<'name'>"));
		
		isChanging = false;
	}
	
	/**
	 * Labels and values were filled in the same team order, so the i-th selection belongs to the
	 * i-th team label.
	 */
	private void setVariantRowValues(VariantRow row, VariantTemplate template)
	{
		row.labelProvider.labels = template.labels;
		
		isChanging = true;
		row.multiSpinner.setLabels(template.labels.keySet().toArray());
		row.multiSpinner.setSelection(template.values.values().toArray(new Integer[template.labels.size()]));
		isChanging = false;
		row.label.setText("\u2022 " + template.variant.getName().format("<'name'>"));
	}
	
	/**
	 * Gives each team its text through the labels map assigned to the row.
	 */
	private static class MultiLabelProvider extends StandardLabelProvider
	{
		public Map<TeamSubPostWrapper, String> labels;
		
		public String getText(Object element)
		{
			return labels.get(element);
		}
		
	}
	
	/**
	 * With fill set (in the dialog) the total stretches; otherwise its width is 140 minus a
	 * MultiSpinner's trim, matching the 140 given to the header's quantity label.
	 */
	private static ProductRow createProductRow(Composite body, boolean fill)
	{
		ProductRow row = new ProductRow();
		
		row.label = new CLabel(body, SWT.LEFT);
		GUI.setBold(row.label);
		GridData data = new GridData();
		data.widthHint = 370 + 4;
		row.label.setLayoutData(data);
		
		// Temporary spinner, only used to measure its trim
		MultiSpinner spinner = new MultiSpinner(body, SWT.NONE);
		data = new GridData();
		if(fill)
		{
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;
		}
		else
		{
			data.widthHint = 140 - spinner.computeTrim(0, 0, 0, 0).width;
			data.horizontalAlignment = SWT.LEFT;
		}
		spinner.dispose();
		row.text = new Text(body, SWT.BORDER);
		row.text.setEditable(false);
		GUI.highlight(row.text);
		row.text.setLayoutData(data);
		
		row.description = new CLabel(body, SWT.NONE);
		
		return row;
	}
	
	/**
	 * The label's 350 width plus 24 indent gives 374, the same as the product label's 370 + 4, so
	 * the quantity column lines up.
	 */
	private static VariantRow createVariantRow(Composite body, boolean fill)
	{
		VariantRow row = new VariantRow();
		
		row.label = new CLabel(body, SWT.LEFT);
		GridData data = new GridData();
		data.widthHint = 350;
		data.horizontalIndent = 24;
		row.label.setLayoutData(data);
	
		row.multiSpinner = new MultiSpinner(body, SWT.NONE);
		row.multiSpinner.setHeaders(T.T("Lag:"), T.T("Antal:"));
		data = new GridData();
		data = new GridData();
		if(fill)
			data.grabExcessHorizontalSpace = true;
		else
			data.widthHint = 140 - row.multiSpinner.computeTrim(0, 0, 0, 0).width;
		
		data.horizontalAlignment = SWT.FILL;
		row.labelProvider = new MultiLabelProvider();
		row.multiSpinner.setLabelProvider(row.labelProvider);
		row.multiSpinner.setLayoutData(data);
		
		row.description = new CLabel(body, SWT.NONE);
		
		return row;
	}
	
	/**
	 * Disposes every child of the body, separators included.
	 */
	private void clear()
	{
		for(Control c : body.getChildren())
			c.dispose();
	}
	
	/**
	 * Describes a shopping post for one team and variant that may not exist yet; getPost creates
	 * it with addShopping unless it is marked removed, and then returns null.
	 */
	private static class VariantPostTemplate implements PostTemplate
	{
		private static final long serialVersionUID = 1600185566115325963L;

		private TeamSubPostWrapper tspw;
		private ShopProductVariant variant;
		private boolean remove;
		
		public VariantPostTemplate(TeamSubPostWrapper tspw, ShopProductVariant variant)
		{
			this.tspw = tspw;
			this.variant = variant;
		}
		
		@Override
		public PostWrapper getPost()
		{
			if(!remove)
			{
				ShoppingSubPostWrapper sspw = tspw.addShopping(variant);
				return sspw;
			}
			
			return null;
		}

		@Override
		public Form getForm()
		{
			return tspw.getForm().getShoppingSubForm();
		}

		/**
		 * Reports every key as revised, and getValue gives a "0" setting for any key.
		 */
		@Override
		public boolean isRevised(PostValueKey key)
		{
			return true;
		}

		@Override
		public Setting getValue(PostValueKey name)
		{
			return new StringSettingImpl("0");
		}

		/**
		 * Equality and hash depend only on team and variant, so templates built separately for the
		 * same pair match in the manager.
		 */
		@Override
		public int hashCode()
		{
			return tspw.hashCode() + 17 * variant.hashCode();
		}
		
		@Override
		public boolean equals(Object object)
		{
			if(object instanceof VariantPostTemplate)
			{
				VariantPostTemplate other = (VariantPostTemplate)object;
				return other.tspw.equals(tspw) && other.variant.equals(variant); 
			}
			return false;
		}
		
		@Override
		public void setRemoved(boolean remove)
		{
			this.remove = remove;
		}

		@Override
		public boolean isRemoved()
		{
			return remove;
		}

		@Override
		public void manifestPostChanges()
		{
		}
	}
	
	/**
	 * An existing shopping post is wrapped in a ManifestPostTemplate; a team without one gets a
	 * VariantPostTemplate.
	 */
	private void changeValue(ShoppingSubPostWrapper tspw, ShoppingFields field, int value, boolean updateGUI)
	{	
		changeValue(new ManifestPostTemplate(tspw), field, value, updateGUI);
	}
	
	private void changeValue(TeamSubPostWrapper tspw, ShopProductVariant variant, ShoppingFields field, int value, boolean updateGUI)
	{	
		VariantPostTemplate postTemplate = new VariantPostTemplate(tspw, variant);
		changeValue(postTemplate, field, value, updateGUI);
	}
	
	/**
	 * Registers the template with the Shopping form, then uses change when updateGUI is set and
	 * changeInternal otherwise. A value of 0 marks the template removed, so a new post is not
	 * created; a later value of 3 clears the mark.
	 */
	private void changeValue(PostValueManager.PostTemplate pt, Enum<?> field, int value, boolean updateGUI)
	{
		this.viewer.formWrapper.pwm.setPost(pt, Forms.Shopping, false);
		
		isChanging = true;
		if(updateGUI)
			this.viewer.formWrapper.pwm.change(PostValueKey.make(field), pt, ""+value);
		else
			this.viewer.formWrapper.pwm.changeInternal(PostValueKey.make(field), pt, ""+value);
		
		pt.setRemoved(  value == 0 );
		isChanging = false;
	}
	
	private void createFooter()
	{

	}
	
	private void createHeader()
	{
		CLabel label = createHeaderControl(CLabel.class, SWT.CENTER, false, 140);
		GUI.setBold(label);
		label.setText(T.T("Antal"));
	}
	
	@Override
	public void setPost(PostTemplate post)
	{

	}
	
	@Override 
	public void setManager(PostValueManager pvm)
	{
		
	}

	/**
	 * Calls made while the table itself is writing are ignored; any other call rebuilds the table.
	 */
	@Override
	public void refresh()
	{
		if(!isChanging)
			this.internalRefresh();
	}

	@Override
	public void refresh(boolean updateControl)
	{
		if(!isChanging)
			this.internalRefresh();
	}

	@Override
	public void addControlDisposeListener(DisposeListener disposeListener)
	{
		this.addDisposeListener(disposeListener);
	}
	
	/**
	 * Opens the add dialog; on OK it runs the dialog's task under a ProgressDialog and returns
	 * true, and otherwise returns false.
	 */
	public boolean add()
	{
		AddProductDialog dialog = new AddProductDialog(post, post.getForm().getTeamSubForm().getShoppingSubForm());
		if(dialog.open() == Window.OK)
		{
			ProgressDialog.run(dialog.getTask());
			return true;
		}
		return false;
	}
	
	/**
	 * True when at least one product of the shopping subform is not yet among the club's products;
	 * with no products it returns false.
	 */
	public boolean canAdd()
	{
		for(ShopProduct product : ShopProductImpl.byForm(post.getForm().getTeamSubForm().getShoppingSubForm()))
			if(!post.getProducts().containsKey(product))
				return true;
		
		return false;
	}
	
	/**
	 * Lets the user pick a product the club has not ordered, enter quantities per team and save
	 * those above zero.
	 */
	private class AddProductDialog extends ActionTitleAreaDialog
	{
		private RegClubPostWrapper clubPost;
		private ShoppingSubFormImpl form;
		private ComboViewer productViewer;
		private Composite table;
		private LodgingAlternative lodgingAlternative;
		private ProductTemplate template;
		private ColumnGrid grid;

		public AddProductDialog(RegClubPostWrapper clubPost, ShoppingSubFormImpl form)
		{
			this.clubPost = clubPost;
			this.form = form;
		}
		
		@Override
		protected Control createDialogArea(Composite parent)
		{
			createTopSeparator(parent);

			final ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
			body.setLayoutData(getBodyGridData());
			
			ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true, 350); 
			grid = new ColumnGrid(sc, SWT.NONE);
			
			sc.setContent(grid);
		
			InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
			productViewer = ig.createInputViewer(T.T("Produkt:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			productViewer.setContentProvider(new CollectionContentProvider());
			productViewer.setLabelProvider(new NameableLabelProvider("<'name'>", productViewer, sh));
			// Hides products the club already has, the same test canAdd uses.
			productViewer.addFilter(new ViewerFilter(){
				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element)
				{
					return !clubPost.getProducts().containsKey(element); 
				}
			});
			
			productViewer.setInput(ShopProductImpl.byForm(form));
			// Every new product choice rebuilds the table, then lays out the table, grid and
			// scrolled area so the new rows show.
			productViewer.addSelectionChangedListener(new SelectionChangedListener<ShopProduct>(){

				@Override
				public void selectionChanged(ShopProduct object)
				{
					refresh(object);
					table.pack();
					table.layout();
					grid.layout();
					sc.layout();
				}
				
			});
			
			table = grid.createControl(Composite.class, SWT.NONE, true, 200);
			
			table.setLayout(new GridLayout(SPAN, false));
			
			return body;
		}
		
		/**
		 * Builds a fresh template for all non-removed teams; persistant is false, so edits stay in
		 * the template until runTask saves them.
		 */
		public void refresh(ShopProduct product)
		{
			PostCollection<TeamSubPostWrapper> teams = post.getTeams().without("removed");
			template = new ProductTemplate(product, teams, sh, viewer.formWrapper.pwm);
			
			table.setRedraw(false);
			for(Control c : table.getChildren())
				c.dispose();
			
			ProductRow row = createProductRow(table, true);
			setProductRowValues(row, template);
			
			for(VariantTemplate variantTemplate : template.variants.values())
			{
				VariantRow variantRow = createVariantRow(table, true);
				setVariantRowValues(variantRow, variantTemplate);
				attachVariantRowListeners(variantRow, row, template, variantTemplate, false);	
			}
			table.setRedraw(true);
		}

		@Override
		protected boolean doPrepare(int i)
		{
			// Only button id 0, the save button created below, returns true.
			return i == 0;
		}

		@Override
		public void createButtonsForButtonBar(Composite parent)
		{
			createButton(parent, 0, T.T("Spara"), true);
			createButton(parent, 1, T.T("Avbryt"), false);
		}

		@Override
		protected void init()
		{
			getShell().setText(T.T("Lägg till produkt"));
			setTitle(T.T("Lägg till produkt"));
			setMessage(T.T("Lägg till produkt"));
		}

		@Override
		protected void runTask(ProgressListener pl, int i)
		{
			// With no product chosen nothing is saved.
			if(template == null)
				return;
			// saveAndGetAddedTemplates pushes each positive quantity into the manager before the
			// templates are passed to save.
			viewer.formWrapper.pwm.save(template.saveAndGetAddedTemplates(), pl);			
		}		
	}
}
