/*
 * Lists the lodging bookings whose alternative has a fixed price, one row per booking with its
 * team and alternative name, the booked count and an editable price. setPost stores the viewer and
 * post and triggers refresh. refresh clears the body on the UI thread, collects the bookings on
 * the calling thread and then builds the rows on the UI thread, checking for disposal at each UI
 * step. Saving an edited price stores it on the booking, updates its money record and refreshes
 * the whole viewer.
 */
package renterio.regman.manager.tabs.club;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.regman.collection.PostCollection;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.LodgingMoneyWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.EditLabel;
import renterio.SyncRunnable;
import renterio.main.HeaderComposite;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;

public class OfferTable extends HeaderComposite
{
  /**
   * Column count of the body grid; createOffer adds exactly five controls per row (name, count,
   * spacer, price, filler), and the two must match or rows wrap.
   */
  final static private int SPAN = 5;
  private Composite body;
  private PostViewer<?> viewer;
  private RegClubPostWrapper post;

  public OfferTable(Composite parent, int style)
  {
    super(parent, style | 0x2000000 | 0x1000000);
    
    this.createHeader();
    
    this.body = this.createBody(Composite.class, 0);
    GridLayout layout = new GridLayout(SPAN, false);
    GUI.removeMargings(layout);
    this.body.setLayout(layout);
  }
  
  private void createFooter()
  {
  }
  
  private void createHeader()
  {
    this.setHeaderText(T.T("Offerter:"));
    // Empty header cell that reserves space ahead of the titled columns.
    this.createHeaderControl(CLabel.class, SWT.CENTER, false, 56);
    
    CLabel label = this.createHeaderControl(CLabel.class, SWT.CENTER, false, 130);
    GUI.setBold(label);
    label.setText(T.T("Antal"));
    
    label = this.createHeaderControl(CLabel.class, SWT.CENTER, false, 170);
    GUI.setBold(label);
    label.setText(T.T("Totalt pris:"));

    this.createHeaderControl(CLabel.class, SWT.CENTER, true);
    this.refreshHeaderBackground();
  }
  
  public void clear()
  {
    for(Control c : this.body.getChildren())
    {
      c.dispose();
    }
  }
  
  private void createOffer(final LodgingSubPostWrapper lspw)
  {
    GridData data = new GridData();
    data.widthHint = 225;
    
    TeamSubPostWrapper tspw = lspw.getParent();
    
    CLabel c = new CLabel(this.body, SWT.NONE);
    String altname = lspw.getLodgingAlternative().getCompleteNameString();
    c.setText(tspw.getCategory().getName().get("shortName") +
      tspw.getTeamName() + " " + altname);
    c.setLayoutData(data);
    
    data = new GridData();
    data.widthHint = 100;
    
    c = new CLabel(this.body, SWT.CENTER);
    c.setText(lspw.getPersons()+"");
    c.setLayoutData(data);
    
    c = new CLabel(this.body, SWT.NONE);
    c.setLayoutData(new GridData(45, 5));
    
    data = new GridData();
    data.widthHint = 120;
    data.verticalAlignment = SWT.FILL;
    data.heightHint = 16;
    
    // The price field is trailing-aligned and shows the stored fixed price as text.
    final EditLabel text = new EditLabel(this.body, SWT.TRAIL);
    text.setText(lspw.getFixedPrice()+"");
    text.setLayoutData(data);
    text.addSaveSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The typed text is converted to a double, then the money record is updated and the viewer
        // refreshed so that totals elsewhere follow the new price.
        lspw.setFixedPrice(Util.toDouble(text.getText()));
        new LodgingMoneyWrapper(lspw).update();
        OfferTable.this.viewer.refresh();
      }
    });
    
    data = new GridData(GridData.GRAB_HORIZONTAL);
    Label label = new Label(this.body, SWT.NONE);
    label.setLayoutData(data);
  }
  
  public void setPost(PostWrapper post, PostViewer<?> viewer)
  {
    // A null post is ignored and leaves the previous post and viewer in place.
    if(post == null)
    {
      return;
    }

    this.viewer = viewer;
    this.post = (RegClubPostWrapper) post;
    
    this.refresh();
  }
  
  private void refresh()
  {
    // SyncRunnable.start returns the result of run, so the disposed state is known here and the
    // data gathering below is skipped for a disposed table.
    boolean isDisposed = new SyncRunnable<Boolean>()
    {
      @Override
      public Boolean run()
      {
        if(!OfferTable.this.isDisposed())
        {
          OfferTable.this.clear();
          return false;
        }
        else
        {
          return true;
        }
      }
    }.start();

    if(!isDisposed)
    {
      PostCollection<TeamSubPostWrapper> tspws = this.post.getTeams().without("removed");
      final List<LodgingSubPostWrapper> lspws = new ArrayList<>();
      
      for(TeamSubPostWrapper tspw : tspws)
      {
        for(LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed"))
        {
          if(lspw.getLodgingAlternative().hasFixedPrice()) // only offers with a fixed price
          {
            lspws.add(lspw);
          }
        }
      }

      new SyncRunnable<Object>()
      {
        @Override
        public Object run()
        {
          // Disposal is checked again because the table may have been disposed while the bookings
          // were being collected.
          if(!OfferTable.this.isDisposed())
          {
            for(LodgingSubPostWrapper lspw : lspws)
            {
              OfferTable.this.createOffer(lspw);
            }
            
            OfferTable.this.createFooter();
            
            OfferTable.this.body.layout();
            OfferTable.this.fixLayout();
          }
          return null;
        }
      }.start();
    }
  }
}
