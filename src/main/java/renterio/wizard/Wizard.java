/*
 * Navigates an ordered list of chapters with an index to the current one, combining each chapter's
 * own page cursor with skipping chapters whose pages are all hidden. Moving past a chapter's end
 * rewinds it and opens the next non-empty chapter at its first visible page. Moving back opens the
 * previous non-empty chapter at its last visible page. showPage, error and warning messages, and
 * allowNext are broadcast to the registered listeners in registration order.
 */
package renterio.wizard;

import common.ProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A wizard is responsible for the navigation through it's chapters
 * 
 */
public abstract class Wizard implements IWizard {

  private List<IWizardChapter> chapters = new ArrayList<IWizardChapter>();

  /* Listeners */
  private List<WizardListener> listeners = new ArrayList<WizardListener>();
    
  /**
   * Index into chapters; getChapter() reads it, so it must point at an existing entry.
   */
  private int currentChapter;
  
  public Wizard() {
  }

  public void setChapters(IWizardChapter... chapters) {
    this.chapters = new ArrayList<IWizardChapter>(Arrays.asList(chapters));
  }

  /**
   * Inserts at index 0 without adjusting currentChapter, so the index then names whatever chapter
   * now sits at that position.
   */
  public void pushChapter(IWizardChapter chapter) {
    this.chapters.add(0, chapter);
  }
  
  public void addChapter(IWizardChapter chapter) {
    this.chapters.add(chapter);
  }

  @Override
  public IWizardPage getFirstPage() {
    for (IWizardChapter chapter : chapters ) {
      if (!chapter.isEmpty()) {
        return chapter.getPage();
      } 
    }
    return null;
  }

  @Override
  public List<IWizardChapter> getChapters() {
    return chapters;
  }

  public IWizardChapter getChapter(String label) {
    for (IWizardChapter chapter : chapters) {
      if(chapter.getButtonLabel().equals(label)) {
        return chapter;
      }
    }
    return null;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T extends IWizardChapter> T getChapter(Class<T> chapterClass) {
    for (IWizardChapter chapter : chapters) {
      // Matches the exact runtime class only; a subclass of chapterClass is not returned.
      if(chapter.getClass().equals(chapterClass)) {
        return (T) chapter;
      }
    }
    return null;
  }

  @Override
  public void openChapter(IWizardChapter chapter) {
    this.currentChapter = chapters.indexOf(chapter);
    // Skips forward past chapters with no visible page.
    while(getChapter().isEmpty()) {
      this.currentChapter++;
    }
  }

  @Override
  public IWizardChapter getChapter() {
    return chapters.get(currentChapter);
  }

  @Override
  public boolean hasNextPage() {
    if(getChapter().hasNextPage()) {
      return true;
    }
    // Any later non-empty chapter means a next page exists, since nextPage opens that chapter at
    // its first visible page.
    for (int i = currentChapter + 1; i < chapters.size(); i++) {
      if (!chapters.get(i).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasPreviousPage() {
    
    // An earlier chapter counts only if it is not empty.
    if(getChapter().hasPrevoiusPage()) {
      return true;
    }
    for (int i = currentChapter - 1; i >= 0; i--) {
      if (!chapters.get(i).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public IWizardPage nextPage() {
    if(!getChapter().hasNextPage()) {
      // Rewinds the chapter being left, so its cursor sits on its first visible page when it is
      // opened again.
      getChapter().turnToStart();
      this.currentChapter++;
      while(getChapter().isEmpty()) {
        this.currentChapter++;
      }
      (getChapter()).turnToStart();
      return getChapter().getPage();
    }
    return getChapter().nextPage();
  }

  @Override
  public IWizardPage previousPage() {
    if(!getChapter().hasPrevoiusPage()) {
      this.currentChapter--;
      while(getChapter().isEmpty()) {
        this.currentChapter--;
      }
      // Entering backwards places the cursor on the last visible page; for example, pages [A, B,
      // hidden C] give B.
      getChapter().turnToEnd();
      return getChapter().getPage();
    }
    return getChapter().previousPage();
  }

  public void addWizardListener(WizardListener listener) {
    listeners.add(listener);
  }

  public void gotoNextPage() {
    IWizardPage page = nextPage();
    showPage(getChapter(), page);
  }
  
  public void showPage(IWizardChapter chapter, IWizardPage page) {
    // Walks the chapter from its first visible page until the cursor is on page, compared by
    // identity. If the page is never reached, neither the current chapter nor the listeners
    // change.
    chapter.turnToStart();
    if(chapter.isEmpty()) {
      return;
    }
    while(true) {
      if (!(chapter.getPage() == page)) {
        if (!chapter.hasNextPage()){
          return;
        }
        chapter.nextPage();
      } else {
        break;
      }
    }
    currentChapter = chapters.indexOf(chapter);
    for (WizardListener listener : listeners) {
      listener.showPage(chapter, page);
    }
  }

  @Override
  public void setErrorMessage(String message) {
    for (WizardListener listener : listeners) {
      listener.showError(message);
    }
  }

  @Override
  public void setWarningMessage(String message) {
    for (WizardListener listener : listeners) {
      listener.showWarning(message);
    }
  }
  
  public void allowNext() {
    for (WizardListener listener : listeners) {
      listener.allowNext();
    }    
  }

  @Override
  public boolean setFinishProgressListener(ProgressListener pl) {
    return false;
  }
  
}
