/*
 * Implements a dialog for recording a club payment. The user finds a registered club by typed
 * payment ID (registration number, OCR reference, import ID or post ID) or by nation, then city,
 * then club. Choosing a club loads its receipt into a checkbox cost tree and fills the payer list.
 * The shared set of checked money leaves drives the tree's check marks, the total and the default
 * payment amount. "Add and close" pays the checked leaves in runTask. "Add and continue" pays them
 * in prepare and keeps the dialog open.
 */
package renterio.regman.manager.dialog;

import common.OCR;
import common.OCR.OCRException;
import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;
import common.mail.util.Receiver;
import common.sort.Weight;
import common.task.TaskManager;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Nation;
import modules.cup.iface.Category;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegClubForm.OCRControlMethod;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.Payment.PaymentMethod;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper.TransportDirections;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;

import renterio.ColumnGrid;
import renterio.DateSelector;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.async.AsyncFilter;
import renterio.async.AsyncSorter;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ReceiptProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.dialog.ReceiverTeamsLabelProvider.ReceiverEntry;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;
import renterio.verifiers.VerifyRegexListener;

public class SearchPayDialog extends ActionTitleAreaDialog {

	/**
	 * Fills the form ID into the template and returns the distinct posts of that form that have a
	 * registration club row; this feeds the club combo.
	 */
	@Cached({ Taints.registrationClub, Taints.post_formId })
	@CachedId({ -1, 0 })
	private static final Query getPosts = new Query(
			SearchPayDialog.class,
			1,
			"SELECT DISTINCT p.* FROM regman.entityView_posts AS p\n"
					+ "\tWHERE p.formId = %d AND p.id IN (SELECT postId FROM club.registrationClubs)\n");

	/**
	 * The three %d slots take the form, the typed number and the form's registration-number start,
	 * so the rank matched is their difference: typing 1042 with a start of 1000 matches the post
	 * ranked 42.
	 */
	@Cached({ Taints.registrationClub, Taints.post_formId })
	@CachedId({ -1, 0 })
	private static final Query getPostByRank = new Query(
			SearchPayDialog.class,
			5,
			"SELECT DISTINCT p.* FROM regman.entityView_posts AS p\n"
					+ "\tWHERE p.formId = %d AND p.id IN (SELECT postId FROM club.registrationClubs)"
					+ "\t\tAND p.rank = %d - %d ");

	/**
	 * Looks up a post of the form by its import ID; the ID is inserted as a quoted string.
	 */
	@CachedId({ -1, 0 })
	private static final Query getPostByImportId = new Query(
			SearchPayDialog.class,
			6,
			"SELECT DISTINCT p.* FROM regman.view_regclubposts AS p\n"
					+ "\tWHERE p.formId = %d AND p.id IN (SELECT postId FROM club.registrationClubs)"
					+ "\t\tAND p.importid = '%s'");

	/**
	 * Lists the distinct nations of the clubs registered on the form; this fills the nation combo
	 * after its "no matter" entry.
	 */
	@Cached({ Taints.general, Taints.post_formId, Taints.registrationClub })
	@CachedId({ -1, 0, -1 })
	private static final Query getNations = new Query(
			SearchPayDialog.class,
			2,
			"SELECT DISTINCT n.* FROM regman.entityView_posts AS p, \n"
					+ "\t\t\t\tentityView_nations AS n,\n"
					+ "\t\t\t\tclub.registrationclubs AS rc \n"
					+ "\tWHERE p.id = rc.postId AND\n"
					+ "\t\trc.nationId = n.id AND\n"
					+ "\t\tp.formId = %d\n");

	/**
	 * Lists the distinct address cities of the form's clubs in one nation; the address nation must
	 * also equal the club's nation.
	 */
	@Cached({ Taints.general, Taints.post_formId, Taints.address })
	@CachedId({ -1, 0, -1 })
	private static final Query getCities = new Query(SearchPayDialog.class, 3,
			"SELECT DISTINCT a.city FROM regman.posts AS p, \n" +
			"\t\t\t\taddresses AS a,\n" +
			"\t\t\t\tclub.registrationClubs AS rc\n" +
			"\tWHERE p.formId = %d AND \n" +
			"\t\trc.postId = p.id AND\n" +
			"\t\trc.id = a.entityId AND\n" +
			"\t\ta.nationId = %d AND rc.nationId = a.nationId \n");

	/**
	 * Lists cities for all nations; used when no nation is chosen.
	 */
	@Cached({ Taints.general, Taints.post_formId, Taints.address })
	@CachedId({ -1, 0, -1 })
	private static final Query getAllCities = new Query(
			SearchPayDialog.class,
			4,
			"SELECT DISTINCT a.city FROM regman.posts AS p,\n"
					+ "\t\t\t\t\t\tclub.registrationClubs AS rc,\n"
					+ "\t\t\t\t\t\taddresses AS a\n"
					+ "\tWHERE p.formId = %d AND\n"
					+ "\t\trc.postId = p.id AND\n"
					+ "\t\trc.id = a.entityId\n");

	/**
	 * Money leaves the user has selected for payment; updateCheckState and updateMoney read check
	 * marks and totals from this set, not from the tree.
	 */
	private Set<Money> money = new HashSet<Money>();

	/**
	 * Gives the five tree columns (name, cost, discount, already paid, sum); the indices must
	 * match the order of the TreeColumns created in createDialogArea.
	 */
	private static class LabelProviderImpl extends LabelProvider implements
			ITableLabelProvider {
		public String getText(Object object) {
			FormattedReceipt fr = (FormattedReceipt) object;
			return ReceiptUtil.getDescription(fr.getPivotObject());
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Groups by money type on the result of clone(), not on fr, then reads the cost and
		 * discount children from it.
		 */
		public String getColumnText(Object object, int column) {
			FormattedReceipt fr = (FormattedReceipt) object;
			FormattedReceipt clone = fr.clone();
			clone.groupBy(Money.MoneyType.class);
			FormattedReceipt costs = clone
					.getChild(Money.MoneyType.Money);
			FormattedReceipt discounts = clone
					.getChild(Money.MoneyType.Discount);

			if (column == 0)
				return ReceiptUtil.getDescription(fr.getPivotObject());

			else if (column == 1) {
				// A node without a cost child shows "0", while a missing discount shows an empty
				// cell.
				if (costs == null)
					return "0"; //$NON-NLS-1$

				return "" + costs.getReceipt().amount(); //$NON-NLS-1$
			} else if (column == 2) {
				if (discounts == null)
					return ""; //$NON-NLS-1$

				return "" + discounts.getReceipt().amount(); //$NON-NLS-1$
			} else if (column == 3)
				return "" + fr.getReceipt().payed(); //$NON-NLS-1$
			// Every other index, in practice the fifth "Summa" column, shows the remaining
			// balance: amount 500 with 200 paid shows 300.
			return "" + (fr.getReceipt().amount() - fr.getReceipt().payed()); //$NON-NLS-1$
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}
	}

	/** Elementet i stad-dropdownen som betyder att staden inte spelar någon roll */
	private static final String NO_CITY = T.T("Spelar ingen roll");
	/**
	 * Used as the nation combo's first entry and as the forced selection when a typed ID finds a
	 * post.
	 */
	private static final String NO_NATION = T.T("Spelar ingen roll");
	private CheckboxTreeViewer tree;
	private FormattedReceipt receipt = null;
	private RegClubPostWrapper cpw = null;
	private ComboViewer payer;
	private String payerName;
	private String payerEmail;
	private Text totalCost;
	private Text payin;
	private Text id;
	/**
	 * Snapshot of the tree's checked elements after each check-state update; both payment paths
	 * read it and pay only its leaves.
	 */
	private Object[] selected = new Object[0];
	/**
	 * Amount typed into the payment field, parsed with a decimal comma; 0 when the field is empty.
	 */
	private double payed;
	private RegClubForm<? extends RegClubPostWrapper> form;
	private ComboViewer nation;
	private ComboViewer city;
	private ComboViewer club;
	// Nation eller null om inget specifierat
	public Nation selectedNation;
	// City eller NO_CITY om inte specifierad
	public String selectedCity;
	public Post selectedPost;
	private Button allowLess;
	private ComboViewer methodCombo;
	private PaymentMethod method;
	private DateSelector dateSelector;
	private Date date = new Date();
	/**
	 * Set while check marks are changed in code, so the check-state listener ignores those
	 * changes.
	 */
	private boolean updatingCheckState = false;
	
	// Sätts när betalnings-ID:t pekar på en specifik post istället för ett lag
	protected Post specificPost;

	/**
	 * Only stores the form; widgets are built later in createDialogArea.
	 */
	public SearchPayDialog(RegClubForm<? extends RegClubPostWrapper> form) {
		this.form = form;
	}

	/**
	 * Builds the search row, the cost tree and the payment fields. Listeners chain: the nation
	 * choice loads cities, the city choice refilters clubs, and the club choice loads payers and
	 * the receipt.
	 */
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		// Övergripande grid
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		{
			// Sökfält
			InputGrid g = grid.createControl(InputGrid.class, SWT.NONE, false);
			id = g.createInputControl(T.T("Betalnings-ID:"), Text.class,
					SWT.BORDER);
			// Only digits are accepted, so the ID lookups below work on a numeric string.
			id.addVerifyListener(new VerifyNumberListener());
			id.addModifyListener(new ModifyListener() {

				// Tries the rank lookup first and falls back to the import ID. Under 10
				// characters, at most nine digits, the value always fits in an int, so new Integer
				// cannot overflow there.
				private Post findPost(String idString, RegClubForm form) {
					// Leta först på registreringsnummer, sedan på import-id
					int regNrStart = form.getRegistrationNumberStart()
							.getInt();
					if (idString.length() < 10) {
						Post rankPost = (Post) getPostByRank.getEntity(form,
								new Integer(idString), regNrStart);
						if (rankPost != null) { return rankPost; }
					}

					Post importPost = (Post) getPostByImportId.getEntity(form,
							idString);
					return importPost;
				}

				public void modifyText(ModifyEvent event) {
					String idString = SearchPayDialog.this.id.getText().trim();
					// Cleared on every edit, so a post ID typed earlier does not restrict the cost
					// selection for a later ID.
					specificPost = null;
					
					// Re-enabled on each edit; they are disabled again only when the new ID
					// resolves to a post.
					nation.getCombo().setEnabled(true);
					city.getCombo().setEnabled(true);

					// Kolla om idt är numeriskt och hittar en post är
					// vi nöjda
					if (idString.length() > 0 && Util.isNumeric(idString)) {
						// Parsa OCR?
						if (idString.length() >= 6 && form.isOCREnabled().isTrue()) {
							// With 6 or more digits and OCR enabled, the ID is treated as an OCR
							// reference. The form's prefix, length and control method are checked
							// and extracted, and idString is replaced by the result.
							String prefix = form.getOCRPrefix().get();
							int length = form.getOCRLength().getInt();
							OCRControlMethod control = form.getOCRControlMethod().getEnum();
							
							// A failed check leaves idString as typed, so the lookups still run on
							// the raw digits.
							try {
								idString = OCR.parseAndCheck(idString, prefix, length, control);
							}
							catch(OCRException e) {
								// Detta undantag betyder kontrollsumman av OCR inte stämde
								// Skitsamma, vi strunt ocr helt och hållet
							}
						}
						
						Post post = findPost(idString, form);
						
						// When neither lookup matched, the ID is read as a plain post ID. That
						// post is kept as specificPost and its ancestor is selected, so the club
						// listener can narrow the cost tree to it.
						if (post == null && idString.length() < 10) {
							post = PostImpl.get(new Integer(idString));
							if (post != null) {
								specificPost = post;
								post = post.getAncestor();
							}

						}
						
						if (post != null) {
							// Nation and city are forced to "no matter" and locked so the club
							// filter cannot hide the found post. The club combo is refreshed
							// before the post is selected in it.
							nation.getCombo().setEnabled(false);
							nation.setSelection(new StructuredSelection(NO_NATION));
							city.getCombo().setEnabled(false);
							city.setSelection(new StructuredSelection(NO_CITY));
							club.refresh();
							payer.refresh();
							club.setSelection(new StructuredSelection(post));
							
						} else							
							club.setSelection(new StructuredSelection()); 
					}
				}
			});

			// Land
			this.nation = g.createInputViewer(T.T("Land:"), ComboViewer.class,
					SWT.BORDER | SWT.READ_ONLY);
			// Provider som automatiskt fyller i med ett
			// "Spelar ingen roll"-alternativ först och sedan landen
			nation.setContentProvider(new ExtraItemProvider(
					new EntityProvider<Nation>(Nation.class, getNations)) {
				// Puts the "no matter" entry ahead of the queried nations.
				public Object[] getFirst() {
					return new Object[] { NO_NATION };
				}
			});
			this.nation.setLabelProvider(new NameableLabelProvider(
					"<'name'> (<'code'>)", nation)); //$NON-NLS-1$
			// Reloads the city combo for the chosen nation, or for all nations when "no matter" or
			// nothing is chosen, and then selects in the city combo. City rows with a null name
			// are skipped.
			this.nation
					.addSelectionChangedListener(new SelectionChangedListener<Object>() {
						public void selectionChanged(Object object) {
							List<String> cities = new ArrayList<String>();
							DataSet ds = null;
							if (object == NO_NATION || object == null) {
								selectedNation = null;
								ds = getAllCities.runQuery(form);

							} else {
								selectedNation = (Nation) object;
								ds = getCities.runQuery(form,
										selectedNation);
							}

							// Ladda in alla städer som finns
							while (ds.next()) {
								if (ds.getString() != null)
									cities.add(ds.getString());
							}

							city.setInput(cities);
							ViewerHandler.select(city);
						}
					});
			this.nation.setInput(form);
			nation.getCombo().setVisibleItemCount(15);

			// Stad
			city = g.createInputViewer(T.T("Stad:"), ComboViewer.class,
					SWT.BORDER | SWT.READ_ONLY);
			// The city combo lists NO_CITY first and then the loaded city strings.
			city.setContentProvider(new ExtraItemProvider(
					new ListContentProvider()) {
				@Override
				public Object[] getFirst() {
					return new Object[] { NO_CITY };
				}
			});
			// Stores the city for the club filter and reruns the filter before selecting in the
			// club combo.
			city
					.addSelectionChangedListener(new SelectionChangedListener<String>() {
						public void selectionChanged(String object) {
							selectedCity = object;
							club.refresh();
							ViewerHandler.select(club);
						}
					});
			city.setLabelProvider(new StandardLabelProvider() {
				public String getText(Object object) {
					String string = (String) object;
					// Trims the name, shows a blank one as the "no matter" text and capitalises
					// only the first letter: "  oSLO " is shown as "Oslo".
					string = string.trim();
					if (string.isEmpty())
						return NO_CITY;

					return string.substring(0, 1).toUpperCase()
							+ string.substring(1).toLowerCase();
				}
			});
			city.getCombo().setVisibleItemCount(15);

			// Postlista
			club = g.createInputViewer(T.T("Klubb:"), ComboViewer.class,
					SWT.BORDER | SWT.READ_ONLY);		
			// Shows the club name followed by its registration number in parentheses.
			NameableLabelProvider nl = new NameableLabelProvider(
					"<'name'><'registrationNumber' post=')' pre='   ('>", club);
			club.setLabelProvider(nl);

			// Sorts the club combo by the post's "name" value.
			club.setSorter(new AsyncSorter() {

				@Override
				public Weight getWeight(Object object) {
					return new Weight(((Post) object).getName().get("name")); //$NON-NLS-1$
				}

			});

			club.setContentProvider(new EntityProvider<Post>(Post.class,
					getPosts));
			// Hides clubs that are not manifested. When a nation or city is selected, it also
			// hides clubs whose nation, or whose address city ignoring case, differs. selectedCity
			// is compared by identity with the NO_CITY constant.
			club.addFilter(new AsyncFilter(new ViewerFilter() {
				@Override
				public boolean select(Viewer viewer, Object parent,
						Object element) {
					Post p = (Post)element;
					RegClubPostWrapper cpw = (RegClubPostWrapper)p.wrap();
					
					if(!cpw.isManifested())
						return false;
					
					String city = null;
					Nation nationality = null;
					if(selectedCity != NO_CITY)
						city = cpw.getRegClub().getName().format("<'address.city'>");
					if(selectedNation != null)
						nationality = cpw.getRegClub().getNation();
					
					boolean isnation = selectedNation == null || selectedNation.equals(nationality);
					boolean iscity = selectedCity == NO_CITY
						|| city.equalsIgnoreCase( selectedCity );
					
					return isnation && iscity;
				}
			}));
			// Loading a club fetches the payers and the receipt synchronously through the task
			// manager. The receipt is grouped in the order listed, so the tree's levels follow
			// form, lodging, extras, category, team, transport direction and player.
			club.addSelectionChangedListener(new SelectionChangedListener<Post>(){				
				public void selectionChanged(Post object) {
					if(object == null)
						return;
						
					cpw = (RegClubPostWrapper)object.getForm().wrap(object);
					Collection<ReceiverEntry> recvs = ReceiverTeamsLabelProvider.getReceivers(cpw);
					payer.setInput(recvs);

					ReceiptTaskResult result = (ReceiptTaskResult) TaskManager
							.me().run(new GetReceiptTask(cpw));
					receipt = result.getReceipt();
					
					receipt.groupBy(
							Form.class,
							LodgingAlternative.class,
							LodgingAlternativeExtra.class,
							Category.class,
							TeamSubPostWrapper.class,
							TransportDirections.class,
							TeamPlayerSubPostWrapper.class);					
					tree.setInput(receipt);
					// Level 2 keeps the first grouping levels open while leaving the deeper ones
					// closed.
					tree.expandToLevel(2);
					
					// Selecting a payer here runs the payer listener, which checks all of the
					// club's money leaves.
					ViewerHandler.select(payer);
					
					// Om en specifik post angavs väljs bara dess kostnader
					if (specificPost != null && object.equals(specificPost.getAncestor())) {
						// Runs after the payer is selected, so a post given by its own ID replaces
						// the full selection. Only the receipt part holding that post's money
						// stays checked, and the tree opens to level 4 to show it.
						Money m = (MoneyImpl) MoneyImpl.findPostMoney.getEntity(specificPost, specificPost.getFormId());
						if (m != null) {
							tree.setAllChecked(false);
							
							FormattedReceipt r = receipt.findReceiptForMoney(m);
							if (r != null) {
								updatingCheckState = true;
								money.clear();
								money.addAll(r.getReceipt().getMoneyLeaves());
								updateCheckState(receipt);
								updateMoney(true);
								selected = tree.getCheckedElements();
								updatingCheckState = false;
								tree.expandToLevel(4);
							}
						}
					}
					
					// Stored last; runTask and prepare pass it to the new payment.
					selectedPost = object;
				}
			});
			club.getCombo().setVisibleItemCount(15);
			club.setInput(form);
			

			// Inbetalare
			payer = g.createInputViewer(T.T("Inbetalare:"), ComboViewer.class,
					SWT.READ_ONLY);
			payer.setContentProvider(new CollectionContentProvider());
			ReceiverTeamsLabelProvider lp = new ReceiverTeamsLabelProvider();
			payer.setLabelProvider(lp);
			// Takes the payer's name and email for the payment and fetches the club's receipt
			// again. Its money leaves become the whole selection, and the payment field is reset
			// to the total.
			payer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					ReceiverEntry t = (ReceiverEntry)((StructuredSelection)payer.getSelection()).getFirstElement();
					if(t != null) {
						Receiver r = t.receiver;
						payerName = r.name;
						payerEmail = r.email;
						
						ReceiptTaskResult result = (ReceiptTaskResult)TaskManager.me().run(
								new GetReceiptTask(cpw));
						FormattedReceipt rec = result.getReceipt();
						
						updatingCheckState = true;
						money.clear();
						money.addAll(rec.getReceipt().getMoneyLeaves());
						updateCheckState(receipt);
						updateMoney(true);
						selected = tree.getCheckedElements();
						updatingCheckState = false;
					}					
				}
			});
			payer.getCombo().setVisibleItemCount(15);

		} ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.NONE, false);
		cg.removeMargins();
		cg.removeSpacing();
		// Label
		{
			CLabel label = cg.createControl(CLabel.class, SWT.CENTER
					| SWT.BORDER, false);
			label.setText(T.T("Kostnader"));
		}

		// Trädvy med kostnader
		{
			tree = cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER
					| SWT.V_SCROLL, false, 200);
			tree.setContentProvider(new ReceiptProvider(false));
			tree.setLabelProvider(new LabelProviderImpl());
			// Checking a node adds all money leaves under it and unchecking removes them. Check
			// marks are then recomputed from the root, so parents show checked, grayed or
			// unchecked, and the payment field is reset to the new total.
			tree.addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					// Detta är en lek med brandkåren. Vi får alltså metoden
					// checkStateChanged
					// även i det fall vi själva styr träd-gubbarna
					if(!updatingCheckState) {
						updatingCheckState = true;
						FormattedReceipt r = (FormattedReceipt) event
								.getElement();
						if (event.getChecked())
							money.addAll(r.getReceipt().getMoneyLeaves());
						else
							money.removeAll(r.getReceipt().getMoneyLeaves());

						updateCheckState(receipt);
						updateMoney(true);
						selected = tree.getCheckedElements();
						updatingCheckState = false;
					}
				}
			});

			{
				// The five columns must stay in this order to match LabelProviderImpl's column
				// indices 0 to 4.
				TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE);
				tc.setWidth(200);
				tc.setText(T.T("Namn"));
			}

			{
				TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE);
				tc.setWidth(100);
				tc.setText(T.T("Kostnad"));
			}

			{
				TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE);
				tc.setWidth(100);
				tc.setText(T.T("Rabatt"));
			}

			{
				TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE);
				tc.setWidth(100);
				tc.setText(T.T("Redan betalt"));
			}

			{
				TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE);
				tc.setWidth(100);
				tc.setText(T.T("Summa"));
			}

			tree.getTree().setHeaderVisible(true);
		}
		
		// Kostnad och betalningsuppgifter
		{
			InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
			totalCost = ig.createInputControl(T.T("Total kostnad:"),
					Text.class, SWT.BORDER | SWT.READ_ONLY);
			dateSelector = ig.createInputControl(T.T("Betalningsdatum:"),
					DateSelector.class, 0);
			// Keeps the payment date in step with the picker; it starts as the time the dialog was
			// created.
			dateSelector.addSWTCalendarListener(new SWTCalendarListener() {
				
				public void dateChanged(SWTCalendarEvent event) {
					date = event.getCalendar().getTime();
				}
			});
			methodCombo = ig.createInputViewer(T.T("Betalningssätt:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			// The first entry stands for no method; selecting it sets method to null so no method
			// is set on the payment.
			methodCombo.setContentProvider(new ExtraItemProvider(new ArrayContentProvider()) {
				@Override
				public Object[] getFirst() {
					return new Object[] {T.T("Inte valt")};
				}
			});
			methodCombo.setLabelProvider(new StandardLabelProvider() {
				@Override
				public String getText(Object object) {
					if(object instanceof PaymentMethod) {
						return getMethodName((PaymentMethod)object);
					}
					return object.toString();
				}
			});
			methodCombo.setInput(Payment.PaymentMethod.ordinary());
			methodCombo.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					Object selection = GUI.getSelection(methodCombo);
					if(selection instanceof PaymentMethod) {
						method = (PaymentMethod) selection; 						
					}
					else {
						method = null;
					}
				}
			});
			ViewerHandler.select(methodCombo);
			payin = ig.createInputControl(
					T.T("Storlek på inbetalning:"), Text.class,
					SWT.BORDER);
			// Allows whole units with an optional decimal comma and at most two decimals, such as
			// "150,5", which is parsed as 150.5.
			payin.addVerifyListener(new VerifyRegexListener("\\d*,?\\d?\\d?"));
			payin.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent event) {
					// An empty field or a lone comma counts as 0, since neither can be parsed as a
					// number.
					if (payin.getText().equals("")
							|| payin.getText().equals(","))
						payed = 0;
					else						
						payed = Double.parseDouble(payin.getText().replace(',', '.'));

					// Passes false so the typed amount is not overwritten by the total.
					updateMoney(false);
				}

			});
			allowLess = ig.createInputControl("", Button.class, SWT.CHECK);
			allowLess.setText(T.T("Tillåt ofärdiga betalningar"));
			// Stays disabled until updateMoney finds the total larger than the amount paid. The
			// stored user setting gives its initial state.
			allowLess.setEnabled(false);
			allowLess.setSelection(Context.getContext().getUser()
					.getSetting("Payments.AllowUnfinished").isTrue());

			// Re-evaluates the OK button for the new choice and stores it in the user's settings.
			allowLess.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateMoney(false);
					Context.getContext().getUser().getSetting(
							"Payments.AllowUnfinished").set(allowLess.getSelection());
				}
			});
		}
		
		// Titel på att det är en ny betalning
		getShell().setText(T.T("Ny betalning"));
		setTitle(T.T("Ny betalning"));
		setMessage(T.T("Skriv in betalnings-ID eller leta upp en betalning med stad/land/klubb.\n"
				+ "När du valt en inbetalare kan du välja vad han skall betala för."));

		return null;
	}
	
	/**
	 * Only "Add and close" needs preparation; its payment is made in runTask.
	 */
	@Override
	protected boolean doPrepare(int buttonId) {
		if(buttonId == Dialog.OK)
			return true;
		
		return false;
	}

	/**
	 * Selecting a nation first loads the city list and, through it, the club list.
	 */
	@Override
	protected void init() {
		ViewerHandler.select(nation);
	}

	/**
	 * On OK, creates one payment for the typed amount and pays it into each checked leaf in turn.
	 * The loop stops at the first leaf whose pay call returns false.
	 */
	protected void runTask(ProgressListener listener, int buttonId) {
		if(buttonId == Dialog.OK) {
			Payment payment = PaymentImpl.construct(payerName, payerEmail, selectedPost, payed, payed != 0);
			payment.setRegistratorUser(Context.getContext().getUser());
			payment.setDate(date);
			
			payment.setCurrency(cpw.getCurrency());

			if(method != null)
				payment.setPaymentMethod(method);
			
			for(Object o : selected) {
				FormattedReceipt fr = (FormattedReceipt)o;
				// Checked or grayed group nodes in selected are skipped; only leaf receipts are
				// paid.
				if(fr.isLeaf()) {
					// Pay it!
					if(!fr.getReceipt().pay(payment))
						return;
				}
			}
		}
	}
	
	/**
	 * "Add and continue" creates and spends the payment as runTask does, but stops the loop at the
	 * first failure. It then refreshes the tree and recomputes the total so the same club can take
	 * another payment. shouldClose keeps the dialog open for this button.
	 */
	@Override
	public boolean prepare(int buttonId) {
		if(buttonId == IDialogConstants.PROCEED_ID) {
			Payment payment = PaymentImpl.construct(payerName, payerEmail, selectedPost, payed, payed != 0);
			payment.setRegistratorUser(Context.getContext().getUser());
			payment.setDate(date);
			
			payment.setCurrency(cpw.getCurrency());

			if(method != null)
				payment.setPaymentMethod(method);
			
			for(Object o : selected) {					
				FormattedReceipt fr = (FormattedReceipt)o;
				if(fr.isLeaf()) {
					// Pay it!
					if(!fr.getReceipt().pay(payment))
						break;
				}
			}
			
			tree.refresh();
			updateMoney(true);			
			
			return true;
		}
		
		return super.prepare(buttonId);
	}
	
	/**
	 * Sums the unpaid part of each selected leaf: leaves of 300 with 100 paid and 150 with none
	 * paid give 350.00. It then sets the OK button and message from how that total compares with
	 * the payed field.
	 */
	private void updateMoney(boolean updatePayed) {
		double amount = 0;
		for(Money m : money)
			amount += m.amount() - m.payed();
		amount = Util.round(amount, 2);

		totalCost.setText(String.format("%.2f", amount)); //$NON-NLS-1$

		// Passed true when the selection changed, so the payment field follows the new total;
		// false when the user typed the amount.
		if(updatePayed)
			payin.setText(String.format("%.2f", amount)); //$NON-NLS-1$
		
		// A total above the amount paid blocks OK unless unfinished payments are allowed. In that
		// case OK stays enabled with a note that the rest can be paid later. Otherwise the
		// checkbox is disabled and the message cleared.
		if(amount > payed && !allowLess.getSelection()) {
			setErrorMessage(T.T("Du måste betala in mer pengar för att ha råd med alla poster du valt"));
			allowLess.setEnabled(true);
			getButton(Dialog.OK).setEnabled(false);
		}
		else if(amount > payed && allowLess.getSelection()) {
			setErrorMessage(T.T("Du kan betala in resten på betalningarna senare"));
			allowLess.setEnabled(true);
			getButton(Dialog.OK).setEnabled(true);						
		}
		else {
			setErrorMessage(null);
			allowLess.setEnabled(false);
			getButton(Dialog.OK).setEnabled(true);
		}
	}

	/**
	 * Walks the receipt tree recursively from the given node. A node whose leaves are all in money
	 * is checked, some is checked and grayed, and none is unchecked. A node with no leaves counts
	 * as fully selected, since containsAll of an empty list is true.
	 */
	private void updateCheckState(FormattedReceipt receipt) {
		List<Money> leaves = receipt.getReceipt().getMoneyLeaves();
		if (!money.containsAll(leaves)) {
			// Delvis vald: grå markering om någon av pengarna är vald
			boolean found = false;
			for (Money m : leaves) {
				if (money.contains(m)) {
					found = true;
					break;
				}
			}

			if (found) {
				tree.setChecked(receipt, true);
				tree.setGrayed(receipt, true);
			} else {
				tree.setChecked(receipt, false);
				tree.setGrayed(receipt, false);				
			}
		} else {
			tree.setChecked(receipt, true);
			tree.setGrayed(receipt, false);
		}

		for (FormattedReceipt fr : receipt.getChildren()) {
			updateCheckState(fr);
		}
	}
	
	/**
	 * Keeps the dialog open after "Add and continue"; every other button closes it.
	 */
	protected boolean shouldClose(int buttonId) {
		return buttonId != IDialogConstants.PROCEED_ID;
	}
	
	/**
	 * Both add buttons are created as default buttons together with Cancel.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, Dialog.OK, T.T("Lägg till och stäng"), true);
		createButton(parent, IDialogConstants.PROCEED_ID, T.T("Lägg till och fortsätt"), true);
		createButton(parent, Dialog.CANCEL, IDialogConstants.CANCEL_LABEL, true);
	}
	
	/**
	 * Labels a method in the combo by its human-readable name.
	 */
	private String getMethodName(PaymentMethod p) {		
		return p.human();
	}
}
