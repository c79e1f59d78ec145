package renterio.wizard;

import java.awt.Image;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;

/**
 * A chapter keeps an ordered list of pages and a current position. Hidden pages are skipped by
 * navigation.
 */
public interface IWizardChapter {
  /**
   * Add pages. The first added page becomes the first page.
   */
  public void appendPages(IWizardPage... badges);

  /**
   * Tear all pages
   */
  public void tearPages();

  /**
   * Remove pages from add index
   * 
   * @param index
   */
  public void tearPages(int index);

  public void removePage(IWizardPage page);

  /**
   * In WizardChapter the page goes directly after the current page, so it becomes the next one.
   */
  public void insertPage(IWizardPage page);

  public int getPageCount();

  /**
   * Returns -1 when the page is not in the chapter.
   */
  public int indexOf(IWizardPage page);

  /* Navigation */
  public IWizardPage getPage();

  

  /**
   * @return the next page in this chapter
   */
  public IWizardPage nextPage();

  /**
   * Use this if you want to show the last page
   */
  public void turnToEnd();

  public void turnToStart();

  /**
   * 
   * @return true if this page has more (visible) pages
   */
  public boolean hasNextPage();

  /**
   * 
   * @return true if this page has previous (visible) pages
   */
  public boolean hasPrevoiusPage();

  /**
   *
   * @return the previous page in this chapter
   */
  public IWizardPage previousPage();

  public Image getButtonImage();
    
  public Color getButtonColor();
  
  public String getButtonLabel();
  
  /**
   * Finish pages call this only for chapters whose hasSummary() is true.
   */
  public Control createSummary(ColumnGrid cg);
  
  public boolean hasSummary();
  
  /**
   * @return true if all pages in this chapter are hidden
   */
  public boolean isEmpty();
}
