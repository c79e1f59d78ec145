package renterio.wizard;

import common.ProgressListener;

import java.util.List;

/**
 * Navigation contract across chapters. Page moves ask the current chapter first, then move on to
 * neighbouring chapters.
 */
public interface IWizard {
  // pages
  public IWizardPage getFirstPage();

  public IWizardPage nextPage();

  public boolean hasNextPage();

  public IWizardPage previousPage();

  public boolean hasPreviousPage();

  // chapters
  public IWizardChapter getChapter();

  public void openChapter(IWizardChapter chapter);

  public List<IWizardChapter> getChapters();

  /**
   * In Wizard the match is on the exact class, so subclasses are not found. It returns null when
   * there is no match.
   */
  public <T extends IWizardChapter> T getChapter(Class<T> chapterClass);

  // description
  public String getLabel();

  // event
  public void addWizardListener(WizardListener listener);

  // finish
  public void cancel();

  public boolean finish();

  public void start();

  /**
   * If last page of last chapter is a progress page, give it a progress
   * listener.
   * 
   * @param pl
   * @return
   */
  public boolean setFinishProgressListener(ProgressListener pl);

  /*
   * Error messages from last page
   */
  public void setErrorMessage(String message);

  /**
   * In Wizard, the message is forwarded to every registered WizardListener.
   */
  public void setWarningMessage(String message);

  /**
   * Make "next" button active
   */

  public void allowNext();

}
