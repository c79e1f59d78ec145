/*
 * Keeps a chapter's pages in order with a cursor, pageNr, that navigation moves while skipping
 * hidden pages. nextPage and previousPage advance the cursor and return null when no visible page
 * lies in that direction. turnToStart and turnToEnd park the cursor on the first or last visible
 * page. Removing and inserting pages adjusts around the cursor, and createSummary lays out a
 * bordered block titled with the button label around items that subclasses add.
 */
package renterio.wizard;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.util.GUI;

public abstract class WizardChapter implements IWizardChapter {

  private Image image;
  
  private List<IWizardPage> pages = new ArrayList<IWizardPage>();

  /**
   * Cursor into pages; it may sit at pages.size() or at -1 after nextPage or previousPage runs off
   * an end.
   */
  private int pageNr;
  

  @Override
  public void appendPages(IWizardPage... badges) {
    this.pages.addAll(Arrays.asList(badges));
  }

  @Override
  public void tearPages() {
    pages.clear();
    pageNr = 0;
  }

  @Override
  public void tearPages(int index) {
    pages.removeAll(new ArrayList<IWizardPage>(pages.subList(index, pages.size())));
    // The cursor moves back to index when it was beyond it.
    pageNr = Math.min(pageNr, index);
  }

  @Override
  public void removePage(IWizardPage page) {
    if (!pages.contains(page))
      return;

    // Keeps the cursor on the same page. With pages [A, B, C] and the cursor on C (2), removing A
    // leaves it at 1, still on C; removing the current page moves the cursor to the page before
    // it.
    if (pages.indexOf(page) <= pageNr && pageNr != 0)
      pageNr--;

    pages.remove(page);
  }

  @Override
  public int getPageCount() {
    return pages.size();
  }

  @Override
  public void insertPage(IWizardPage page) {
    // Inserted directly after the current page, so the next nextPage() returns it unless it is
    // hidden.
    pages.add(pageNr + 1, page);
  }

  @Override
  public IWizardPage getPage() {
    return pages.get(pageNr);
  }

  @Override
  public IWizardPage nextPage() {
    pageNr++;
    while(pageNr < pages.size()){
      if (!pages.get(pageNr).isHidden()) {
        return pages.get(pageNr);
      } else {
        pageNr++;
      }
    }
    return null;
  }

  @Override
  public boolean hasNextPage() {
    
    for(int i = pageNr + 1; i < pages.size(); i++) {
      if (!pages.get(i).isHidden()) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public boolean hasPrevoiusPage() {
    for(int i = pageNr - 1; i > -1; i--) {
      if (!pages.get(i).isHidden()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public IWizardPage previousPage() {
    pageNr--;
    while(pageNr > -1){
      if (!pages.get(pageNr).isHidden()) {
        return pages.get(pageNr);
      } else {
        pageNr--;
      }
    }
    return null;
  }
  
  public Image getButtonImage() {
    if (image == null){
      image = loadButtonImage();
      // Pauses the calling thread for 100 ms, but only when no image was cached yet.
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return image;
    
  }
  
  @Override
  public void turnToEnd() {
    pageNr = pages.size() - 1;
    while(pageNr > -1){
      if (!pages.get(pageNr).isHidden()) {
        return;
      } else {
        pageNr--;
      }
    }
  }
  
  @Override
  public void turnToStart() {
    pageNr = 0;
    while(pageNr < pages.size()){
      if (!pages.get(pageNr).isHidden()) {
        return;
      } else {
        pageNr++;
      }
    }
  }
  
  /**
   * Sub classes should override this
   */
  protected Image loadButtonImage() {
    return GUI.getImage("");
  }

  @Override
  public Control createSummary(ColumnGrid cg) {
    
    ColumnGrid body = cg.createControl(ColumnGrid.class, SWT.BORDER, false);
    GUI.highlight(body);
    CLabel label = body.createControl(CLabel.class, SWT.CENTER, false);
    label.setText(getButtonLabel());
    
    GUI.setBold(label);
    GUI.highlight(label);

    RowGrid rg = body.createControl(RowGrid.class, 0, false);
    GUI.highlight(rg);
    // Hidden labels on both sides of the item column act as spacers.
    rg.createControl(CLabel.class, 0, true).setVisible(false);
    
    ColumnGrid column = rg.createControl(ColumnGrid.class, 0, true);
    createSummaryItems(column);
    
    GUI.highlight(column);
    rg.createControl(CLabel.class, 0, true).setVisible(false);
    
    
    return body;
  }

  @Override
  public int indexOf(IWizardPage page) {
    return pages.indexOf(page);
  }

  /**
   * Override if hasSummary()
   * @param cg
   */
  public void createSummaryItems(ColumnGrid cg) {
    
  }

  @Override
  public boolean hasSummary() {
    return false;
  }

  /**
   * Return the n:th page
   * @param i
   * @return
   */
  public IWizardPage getPage(int i) {
    return pages.get(i);
  }

  @Override
  public boolean isEmpty() {
    // Also true for a chapter with no pages at all.
    for (IWizardPage page : pages) {
      if (!page.isHidden()) {
        return false;
      }
    }
    return true;
  }

}
