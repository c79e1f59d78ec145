package renterio.dialog;

import common.ProgressListener;
import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Edition;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.wrap.team.BusinessRules;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;

/**
 *
 * Boka saker till lag
 *
 */
public class BookTeamThingsDialog extends ActionTitleAreaDialog {

    /**
     * Team sub post whose lodging, extras and shop bookings this dialog edits; every row is built
     * on it.
     */
    private TeamSubPostWrapper tspw;

    /**
     * One spinner's count for one bookable thing. Subclass constructors must call init so that get
     * and isChanged start from the stored value.
     */
    private static abstract class BookingRow {

	private int             origValue;
	private int             newValue;
	private TeamSubPostWrapper tspw;
	
	public BookingRow(TeamSubPostWrapper tspw) {
	    this.tspw = tspw;
	}

	/**
	 * Both values start equal, so isChanged stays false until the spinner reports a different
	 * count.
	 */
	protected void init(int value) {

	    origValue = value;
	    newValue  = value;
	}

	public void set(int selection) {
	    newValue = selection;
	}

	public int get() {
	    return newValue;
	}

	public TeamSubPostWrapper getTSPW() {
	    return tspw;
	}

	public boolean isChanged() {
	    return origValue != newValue;
	}

	protected abstract
	void         manifest(TeamSubPostWrapper tspw, int c, int o);

	/**
	 * Passes the edited count as c and the loaded count as o.
	 */
	public void manifest() {
	    manifest(tspw, newValue, origValue);
	}

    } // BookingRow

    private static class BookingRow_ProductVariant extends BookingRow {

	private ShoppingSubPostWrapper sspw;
	private ShopProductVariant     variant;
	
	public BookingRow_ProductVariant(TeamSubPostWrapper tspw,
					 ShopProductVariant variant) {

	    super(tspw);

	    // Only shopping posts not marked removed count. A variant with no such post loads as
	    // quantity 0.
	    sspw = new PostCollection<>(tspw.findShopping(variant)).
		without("removed").get(0);

	    this.variant = variant;

	    // Zero means no booking. The same rule decides below whether a post is created, updated or
	    // removed.
	    init( (sspw == null) ? 0 : sspw.getQuantity() );
	}

	@Override public
	void manifest(TeamSubPostWrapper tspw, int c, int o) {

	    // If there is no previous Shopping SubPost, we should skip it and
	    // don't do anything. There is no need to create empty ones.
	    if(sspw == null && c == 0) {
		return;
	    }

	    // If there is a previous Shopping SubPost but the quantity is now
	    // zero, that signifies that the user wants to remove the Shopping
	    // SubPost. There is no need to persist it.
	    if(sspw != null && c == 0) {

		// The quantity is zeroed before remove, and the status is set to PENDING after it, so the
		// removal carries a zero quantity.
		sspw.setQuantity(c);
		sspw.remove();
		sspw.setStatus(Revision.Status.PENDING);

		return;
	    }

	    // At this point we always want to make the Shopping SubPost
	    // so check if there is one
	    if(sspw == null) {
		sspw = tspw.addShopping(variant);
	    }

	    // Update the Shopping SubPost (either the one we found, or the one
	    // we have just created). Set status to PENDING.
	    sspw.setQuantity(c);
	    sspw.setStatus(Revision.Status.PENDING);	
	}

    } // BookingRow_ProductVariant

    private static class BookingRow_LodgingAlternative extends BookingRow {

	private LodgingSubPostWrapper lspw;
	private LodgingAlternative    alt;

	public BookingRow_LodgingAlternative(TeamSubPostWrapper tspw,
					     LodgingAlternative alt) {
	    
	    super(tspw);
	    
	    // The lookup uses null as its second key. addLodging below also passes null, so a post
	    // created here is found by the same lookup.
	    lspw = tspw.findLodgingNew(alt, null, "!removed");
	    this.alt = alt;

	    init( (lspw == null) ? 0 : lspw.getPersons() );
	}

	public void manifest(TeamSubPostWrapper tspw, int c, int o) {

	    // If there is no previous Lodging SubPost, we should skip it and
	    // don't do anything. There is no need to create empty ones.
	    if(lspw == null && c == 0) {
		return;
	    }

	    // If there is a previous Lodging SubPost but the persons is now
	    // zero, that signifies that the user wants to remove the Lodging
	    // SubPost. There is no need to persist it.
	    if(lspw != null && c == 0) {

		lspw.setPersons(c);
		lspw.remove();
		lspw.setStatus(Revision.Status.PENDING);

		// Runs only after the post is marked removed and pending, so the business rules see the
		// final state.
		BusinessRules.lodgingPostWasRemoved(lspw);
		return;
	    }

	    // At this point we always want to make the Lodging SubPost
	    // so check if there is one
	    if(lspw == null) {
		lspw = tspw.addLodging(alt, null);
	    }

	    // Update the Lodging SubPost (either the one we found, or the one
	    // we have just created). Set status to PENDING.
	    lspw.setPersons(c);
	    lspw.setStatus(Revision.Status.PENDING);	
	}

	public BookingRow_LodgingAlternativeExtra
		getExtraRow(LodgingAlternativeExtra extra) {
	    return new BookingRow_LodgingAlternativeExtra(getTSPW(), extra);
	}

    } // BookingRow_LodgingAlternative

    /**
     * An extra hangs under the lodging post of its alternative. When no non-removed lodging post
     * exists, the extra loads as 0.
     */
    private static class BookingRow_LodgingAlternativeExtra extends BookingRow {

	private LodgingExtraSubPostWrapper lespw;
	private LodgingAlternativeExtra    extra;
	
	public BookingRow_LodgingAlternativeExtra(TeamSubPostWrapper tspw,
						  LodgingAlternativeExtra extra) {
	    
	    super(tspw);

	    this.extra = extra;

	    LodgingAlternative alt = extra.getLodgingAlternative();
	    LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null, "!removed");

	    if(lspw != null) {

		lespw = lspw.findLodgingExtra(extra, "!removed");

		if(lespw != null) {
		    init(lespw.getBookings());
		} else {
		    init(0);
		}
	    } else {
		init(0);
	    }
	}

	/**
	 * The lodging post is looked up again here, not reused. The lodging row runs first and may
	 * have just created or removed it. When none remains, nothing is written, whatever the count.
	 */
	public void manifest(TeamSubPostWrapper tspw, int c, int o) {

	    LodgingAlternative alt = extra.getLodgingAlternative();
	    LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null, "!removed");

	    if(lspw != null) {

		lespw = lspw.findLodgingExtra(extra, "!removed");

		// If there is no previous LodgingExtra SubPost, we should skip it and
		// don't do anything. There is no need to create empty ones.
		if(lespw == null && c == 0) {
		    return;
		}

		// If there is a previous LodgingExtra SubPost but the count is
		// now zero, that signifies that the user wants to remove the
		// LodgingExtra SubPost. There is no need to persist it.
		if(lespw != null && c == 0) {

		    lespw.setBookings(c);
		    // Removal goes through the parent lodging post. Unlike the other rows, no PENDING
		    // status is set on this path.
		    lespw.getParent().removeLodgingExtra(lespw);
		    return;
		}

		// At this point we always want to make the LodgingExtra SubPost
		// so check if there is one
		if(lespw == null) {
		    lespw = lspw.addLodgingExtra(extra);
		}

		// Update the LodgingExtra SubPost (either the one we found, or the one
		// we have just created). Set status to PENDING.
		lespw.setBookings(c);
		lespw.setStatus(Revision.Status.PENDING);	
	    }
	}
    } // BookingRow_LodgingAlternativeExtra

    /**
     * Order matters. Each lodging row is added before its extras, so runTask writes the lodging
     * post before its extras look for it.
     */
    private List<BookingRow> rows = new ArrayList<BookingRow>();

    public BookTeamThingsDialog(TeamSubPostWrapper tspw) {
	this.tspw = tspw;
    }

    @Override protected
    Control createDialogArea(Composite parent) {

	RegClubForm form = tspw.getForm().getParentForm();
	Edition edition = form.getEdition();

	createTopSeparator(parent);

	ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
	body.setLayoutData(getBodyGridData());

	createLodgingBody(edition, body);
	createProductsBody(form, edition, body);

	return body;
    }

    private void createLodgingBody(Edition edition, ColumnGrid body) {

	ExpandableGroup lodgingGroup =
	    body.createControl(ExpandableGroup.class, SWT.NONE, false);
	lodgingGroup.setText(T.T("Boende && tillägg"));
	
	InputGrid ig = lodgingGroup.createBody(InputGrid.class, SWT.NONE);

	List<LodgingAlternative> alts =
	    LodgingAlternativeImpl.get(edition, tspw.getCategory());

	for(final LodgingAlternative alt:alts) {

	    final BookingRow_LodgingAlternative la_row =
		new BookingRow_LodgingAlternative(tspw, alt);
	    rows.add(la_row);

	    final Spinner la_spinner =
		ig.createInputControl(alt.getCompleteNameString() + ":",
				      Spinner.class, SWT.BORDER);

	    // The Spinner minimum stays at its default of 0, so 0 means remove or don't book. The
	    // maximum is 1000 persons.
	    la_spinner.setMaximum(1000);
	    // The selection is set before the listener is added, so loading the stored value does not
	    // count as an edit.
	    la_spinner.setSelection(la_row.get());

	    la_spinner.addModifyListener(new ModifyListener() {
		    public void modifyText(ModifyEvent event) {
			la_row.set(la_spinner.getSelection());
		    }
		});

	    for(final LodgingAlternativeExtra extra:alt.getExtras()) {

		final BookingRow_LodgingAlternativeExtra lae_row =
		    la_row.getExtraRow(extra);
		rows.add(lae_row);

		final  Spinner lae_spinner = 
		    ig.createInputControl("    - " +
					  EntityDescriptionWrapper.laExtraName(extra) + 
					  ":",
					  Spinner.class, SWT.BORDER);

		// A OnePerTeam extra can be booked 0 or 1 times; any other extra up to 100.
		lae_spinner.setMaximum
		    (extra.getLimitation() ==
		     LodgingAlternativeExtra.
		     LodgingAlternativeExtraLimitation.OnePerTeam ? 
		     1 : 100);
		lae_spinner.setSelection(lae_row.get());

		lae_spinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
			    lae_row.set(lae_spinner.getSelection());
			}
		    });

		// The extra is editable only while its lodging count is above 0. Disabling it keeps the
		// extra's value in its row.
		lae_spinner.setEnabled(la_row.get() > 0);

		// Each extra adds its own listener to the lodging spinner, so one alternative with 3
		// extras gets 3 such listeners.
		la_spinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
			    int las = la_spinner.getSelection();
			    lae_spinner.setEnabled(las > 0);
			}
		    });
	    } 
	}
    }
    
    private void createProductsBody(RegClubForm form, Edition edition,
				    ColumnGrid body) {

	ExpandableGroup lodgingGroup =
	    body.createControl(ExpandableGroup.class, SWT.NONE, false);
	lodgingGroup.setText(T.T("Produkter"));

	InputGrid ig = lodgingGroup.createBody(InputGrid.class, SWT.NONE);

	List<ShopProduct> products = 
	    ShopProductImpl.byForm(form.getTeamSubForm().getShoppingSubForm());

	for(ShopProduct product:products) {

	    Spinner _spinner =
		ig.createInputControl(product.getName().get("name") + ":",
				      Spinner.class, SWT.BORDER);
	    // The product line is only a hidden header; bookings are made per variant below it.
	    _spinner.setVisible(false);

	    for(final ShopProductVariant variant:product.getVariants()) {

		final BookingRow_ProductVariant var_row =
		    new BookingRow_ProductVariant(tspw, variant);
		rows.add(var_row);

		final Spinner var_spinner =
		    ig.createInputControl("    - " +
					  variant.getName().get("name") + ":",
					  Spinner.class, SWT.BORDER);

		var_spinner.setMaximum(1000);
		var_spinner.setSelection(var_row.get());

		var_spinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
			    var_row.set(var_spinner.getSelection());
			}
		    });
	    }
	}
    }

    @Override
    protected boolean doPrepare(int step) {

	// The dialog has a single step, 0.
	if(step == 0) return true;

	return false;
    }

    @Override
    protected void init() {

	getShell().setText(T.T("Redigera bokningar"));
	setTitle(T.T("Boka saker åt laget"));
	setMessage(T.T("Här kan ni boka boende, tillägg och produkter"));
    }

    @Override
    protected void runTask(ProgressListener pl, int step) {

	pl.begin(T.T("Uppdaterar bokningar"),
		 T.T("Uppdaterar bokningar"),
		 rows.size());

	// Only changed rows run manifest, in list order. Lodging comes before its extras.
	for(BookingRow row:rows) {
	    if(row.isChanged()) {
		row.manifest();
	    }
	    pl.work(1);
	}

	pl.end(null);
    }

}
