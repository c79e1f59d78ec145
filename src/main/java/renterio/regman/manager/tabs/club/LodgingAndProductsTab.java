/*
 * Shows a club registration's lodging bookings, booking groups and products, each in its own table
 * with an add button beneath it. The lodging and booking-group sections are built only when the
 * cup uses the lodging module. Each add button runs the table's add inside a TransAction and
 * refreshes the tab and the viewer banners only when something was added. doRefresh passes the
 * current post to every table and sets each button's enabled state on the UI thread. It also
 * rebuilds the booking-group summary from the person totals per lodging type that getGroups
 * computes.
 */
package renterio.regman.manager.tabs.club;

import common.CountMap;
import common.T;
import common.context.Context;

import db.TransAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.lodging.iface.LodgingType;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeGroup;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.util.GUI;

public class LodgingAndProductsTab extends PostViewerTab
{
  private ClubFormPostViewer viewer;
  private ColumnGrid grid;
  private LodgingAlternativesTable lodgingTable;
  private ProductsTable productsTable;
  /**
   * Set once in the constructor; when false, the lodging table, group table and their buttons are
   * never created and stay null, which doRefresh checks before using them.
   */
  private boolean usesLodging;
  private Button bookLodgingAlternative;
  private Button bookProduct;
  /**
   * The tip area of lodgingGroupTable; doRefresh clears it and writes the per-lodging-type person
   * totals into it.
   */
  private ColumnGrid bookingGroupsComposite;
  private BookingGroupsTable lodgingGroupTable;
  private Button bookLodgingGroup;

  public LodgingAndProductsTab(ClubFormPostViewer viewer)
  {
    super(viewer, 0);
    this.viewer = viewer;
    // This decision is fixed for the life of the tab, so createControl and doRefresh see the same
    // value; the title below also depends on it.
    this.usesLodging = viewer.formWrapper.sh.getCup().uses(Cup.Modules.lodging);
    if(this.usesLodging)
    {
      this.setText(T.T("Boende/Produkter"));
    }
    else
    {
      this.setText(T.T("Bokade produkter"));
    }
  }

  @Override
  protected Control createControl(Composite parent)
  {
    this.grid = new ColumnGrid(parent, 0);
    this.grid.setMargin(24);
    if(this.usesLodging)
    {
      // Boenden
      this.lodgingTable = this.grid.createControl(LodgingAlternativesTable.class, 0, false);
      
      RowGrid rg = this.grid.createControl(RowGrid.class, 0, false);
      this.bookLodgingAlternative = rg.createControl(Button.class, 0, false);
      this.bookLodgingAlternative.setText(T.T("L\u00E4gg till annan deltagaravgift..."));
      this.registerButton(this.bookLodgingAlternative);
      GUI.setImage(this.bookLodgingAlternative, "images/silk/add.png");
      // fire's return value tells the TransAction whether anything was added; refresh and banner
      // updates happen only on success.
      this.bookLodgingAlternative.addSelectionListener(new TransAction(this.viewer.formWrapper.sh)
      {
        @Override
        protected boolean fire()
        {
          if(LodgingAndProductsTab.this.lodgingTable.add())
          {
            LodgingAndProductsTab.this.refresh();
            LodgingAndProductsTab.this.viewer.refreshBanners();
            return true;
          }
          else
          {
            return false;
          }
        }
      }.getSelectionAction());
      
      // A removal changes the booked totals, so banners and the tab are refreshed in the same way
      // as after an add.
      this.lodgingTable.onRemove(new Runnable()
      {
        @Override
        public void run()
        {
          LodgingAndProductsTab.this.viewer.refreshBanners();
          LodgingAndProductsTab.this.refresh();
        }
      });
      
      // The checkbox that lets an administrator book fees outside a team's type is offered only
      // when team types are used in this edition.
      if(TeamTypeImpl.isUsed(viewer.formWrapper.sh.getEdition()))
      {
        rg.createControl(CLabel.class, 0, false, 20);
        Button b = rg.createControl(Button.class, SWT.CHECK, false);
        b.setText(T.T("Till\u00E5t att du som administrat\u00F6r kan boka avgifter som inte passar lagens lagtyp"));
        this.lodgingTable.addIncludeButton(b);
      }
      
      // Grupplodging
      this.grid.createControl(CLabel.class, 0, false);
      this.lodgingGroupTable = this.grid.createControl(BookingGroupsTable.class, 0, false);
      // rg is reused for a new row holding the group-booking button and its checkboxes; that row
      // is what doRefresh disposes via the button's parent when no group alternatives exist.
      rg = this.grid.createControl(RowGrid.class, 0, false);
      this.grid.createControl(CLabel.class, 0, false);
      this.bookingGroupsComposite = this.lodgingGroupTable.getTip();

      this.bookLodgingGroup = rg.createControl(Button.class, 0, false);
      this.bookLodgingGroup.setText(T.T("L\u00E4gg till en boendebokning..."));
      this.registerButton(this.bookLodgingGroup);
      GUI.setImage(this.bookLodgingGroup, "images/silk/add.png");

      this.bookLodgingGroup.addSelectionListener(new TransAction(this.viewer.formWrapper.sh)
      {
        @Override
        protected boolean fire()
        {
          if(LodgingAndProductsTab.this.lodgingGroupTable.add())
          {
            LodgingAndProductsTab.this.refresh();
            LodgingAndProductsTab.this.viewer.refreshBanners();
            return true;
          }
          else
          {
            return false;
          }
        }
      }.getSelectionAction());
      
      this.lodgingGroupTable.onRemove(new Runnable()
      {
        @Override
        public void run()
        {
          LodgingAndProductsTab.this.viewer.refreshBanners();
          LodgingAndProductsTab.this.refresh();
        }
      });
      
      rg.createControl(CLabel.class,0, false, 20);
      
      if(TeamTypeImpl.isUsed(viewer.formWrapper.sh.getEdition()))
      {
        Button b = rg.createControl(Button.class, SWT.CHECK, false);
        b.setText(T.T("Till\u00E5t att du som administrat\u00F6r kan boka avgifter som inte passar lagens lagtyp"));
        this.lodgingGroupTable.addIncludeButton(b);
      }
      
      // The overbook checkbox is added for the group table whether or not team types are used.
      Button b = rg.createControl(Button.class, SWT.CHECK, false);
      b.setText(T.T("Allow you to overbook alternatives"));
      this.lodgingGroupTable.addOverbookButton(b);
    }
    
    // Produkter
    this.productsTable = this.grid.createControl(ProductsTable.class, 0, false);
    
    RowGrid rg = this.grid.createControl(RowGrid.class, 0, false);
    this.bookProduct = rg.createControl(Button.class, 0, false);
    this.registerButton(this.bookProduct);
    this.bookProduct.setText(T.T("L\u00E4gg till annan produkt..."));
    GUI.setImage(this.bookProduct, "images/silk/add.png");
    this.bookProduct.addSelectionListener(new TransAction(this.viewer.formWrapper.sh)
    {
      @Override
      protected boolean fire()
      {
        if(LodgingAndProductsTab.this.productsTable.add())
        {
          LodgingAndProductsTab.this.refresh();
          LodgingAndProductsTab.this.viewer.refreshBanners();
          return true;
        }
        else
        {
          return false;
        }
      }
    }.getSelectionAction());
    
    return this.grid;
  }
  
  /**
   * Sums persons per lodging type over booking groups, counting each group key once. Example: two
   * active lodgings share group id G1 and the same alternative, with 3 units of a 2-person
   * alternative; the first adds 6 to that lodging type and the second is skipped. Lodgings without
   * a group id are ignored.
   */
  private CountMap<LodgingType> getGroups()
  {
    final CountMap<LodgingType> bookCounter = new CountMap<>();
    final HashMap<String, Integer> bookingGroupPersons = new HashMap<>();

    RegClubPostWrapper rcpw = (RegClubPostWrapper) post;
    
    for(TeamSubPostWrapper tspw : rcpw.getTeams().without("removed"))
    {
      for(LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed"))
      {
        if(StringUtils.isBlank(lspw.getBookingGroupId()))
        {
          continue;
        }
        // The key joins the group id with the alternative's described name, so one group booked on
        // two alternatives is counted once for each alternative.
        String bookingGroupId = lspw.getBookingGroupId() + lspw.getLodgingAlternative().getDescribedName();
        
        LodgingAlternative alt = lspw.getLodgingAlternative();
        // Units times persons per unit, e.g. 3 units of a 2-person alternative gives 6 persons.
        int persons = lspw.getPersons() * alt.getPersons();
        
        // each booking group is counted only once
        if(!bookingGroupPersons.containsKey(bookingGroupId))
        {
          bookingGroupPersons.put(bookingGroupId, persons);
          LodgingType lodgingType = alt.getLodgingType();
          bookCounter.add(lodgingType, persons);
        }
      }
    }
    
    return bookCounter;
  }

  @Override
  protected void doRefresh()
  {
    if(this.post == null)
    {
      return;
    }
    
    // These tables exist only when created in createControl, so a refresh before the control is
    // built, or without lodging, skips them.
    if(this.lodgingTable != null)
    {
      this.lodgingTable.setPost((RegClubPostWrapper) this.post, this.viewer.formWrapper.sh, this.viewer);
    }
    if(this.productsTable != null)
    {
      this.productsTable.setPost((RegClubPostWrapper) this.post, this.viewer.formWrapper.sh, this.viewer);
    }
    
    if(this.bookLodgingAlternative != null)
    {
      // canAdd runs on the calling thread; only its result is captured and applied on the UI
      // thread, where isPostRemoved also disables the button.
      final boolean b = this.lodgingTable.canAdd();
      new SyncRunnable<Object>()
      {
        @Override
        public Object run()
        {
          LodgingAndProductsTab.this.bookLodgingAlternative.setEnabled(b && !LodgingAndProductsTab.this.isPostRemoved());
          return null;
        }
      }.start();
    }
    if(this.productsTable != null)
    {
      final boolean b = this.productsTable.canAdd();
      new SyncRunnable<Object>()
      {
        @Override
        public Object run()
        {
          LodgingAndProductsTab.this.bookProduct
            .setEnabled(b && !LodgingAndProductsTab.this.isPostRemoved());
          return null;
        }
      }.start();
    }
    
    if(this.bookingGroupsComposite != null && !this.bookingGroupsComposite.isDisposed())
    {
      // The group alternatives and totals are gathered before switching to the UI thread so that
      // the runnable only touches widgets.
      final List<LodgingAlternativeGroup> groups = LodgingAlternativeImpl
        .getLodgingGroupAlternatives(this.viewer.formWrapper.sh.getEdition(), null);
      
      final CountMap<LodgingType> bookedLodgingTypes = this.getGroups();
      
      new SyncRunnable<Object>()
      {
        @Override
        public Object run()
        {
          // With no group alternatives for the edition, the group table and its button row are
          // disposed rather than left empty.
          if(groups.isEmpty())
          {
            LodgingAndProductsTab.this.lodgingGroupTable.dispose();
            LodgingAndProductsTab.this.bookLodgingGroup.getParent().dispose();
          }
          else
          {
            LodgingAndProductsTab.this.bookingGroupsComposite.clear();
            
            if(!bookedLodgingTypes.isEmpty())
            {
              CLabel tc = LodgingAndProductsTab.this.bookingGroupsComposite.createControl(CLabel.class, 0, false);
              GUI.setGray(tc);

              String description = "";
              // Each lodging type adds one translated sentence; all sentences are appended into a
              // single gray label.
              for(Map.Entry<LodgingType, Integer> e : bookedLodgingTypes.entrySet())
              {
                String lodgingTypeName = e.getKey().getNameString(Context.lang());
                description += T.T("Totalt X personer bokade p\u00E5 Y.", e.getValue(), lodgingTypeName);
              }
              tc.setText(description);
            }
            
            // Laying out the composite and then its parent is needed so that the new label's size
            // reaches the surrounding grid.
            LodgingAndProductsTab.this.bookingGroupsComposite.layout();
            LodgingAndProductsTab.this.bookingGroupsComposite.getParent().layout();
          }
          
          return null;
        }
      }.start();
      
      // SyncRunnable.start returns the result of run (OfferTable relies on that), so by this point
      // the block above may have disposed the group table; the check avoids setting a post on it.
      if(this.lodgingGroupTable != null && !this.lodgingGroupTable.isDisposed())
      {
        this.lodgingGroupTable.setPost((RegClubPostWrapper) this.post, this.viewer.formWrapper.sh, this.viewer);
      }
    }
  }
}
