/*
 * Lets the user base a new cup form on one already stored for the current cup and sub-cup, or
 * build it from scratch. start() copies the chapter list set up by the subclass, fetches earlier
 * forms of the class given to the constructor, and adds a choice chapter only when some exist,
 * followed by a finish chapter. The choice page then calls setOldForm, which removes or restores
 * the copied chapters.
 */
package renterio.wizard.forms;

import java.util.ArrayList;
import java.util.List;

import modules.regman.impl.forms.FormImpl;
import modules.regman.impl.forms.club.CupFormImpl;

import renterio.SelectionHandler;
import renterio.util.GUI;
import renterio.wizard.FinishChapter;
import renterio.wizard.IWizardChapter;
import renterio.wizard.Wizard;

public abstract class FormWizard<T extends CupFormImpl<?>> extends Wizard {

    /**
     * Runtime class of T, needed to look up stored forms of that type.
     */
    private Class<T> clazz;
    public SelectionHandler sh;
    /**
     * Copy of the subclass's chapters, taken in start(); setOldForm needs start() to have run
     * first, since this is only assigned there.
     */
    private List<IWizardChapter> chapters;
    private T oldForm;

    public FormWizard(SelectionHandler sh, Class<T> clazz) {
        this.clazz = clazz;
        this.sh = sh;
    }

    public List<T> getOldForms() {
        List<T> oldForms = FormImpl.<T> getFormsByClass(clazz, sh.getCup(), sh.getSubCup());
        return oldForms;
    }

    public void setOldForm(T form) {
        if (form != null) {
            // Reusing a form skips every settings chapter, so all chapters in the copy are
            // removed.
            getChapters().removeAll(chapters);
        } else if (!getChapters().containsAll(chapters)) {
            // Going back to new settings puts the chapters back at index 1, right after the first
            // entry; the containsAll check stops them being added twice.
            getChapters().addAll(1, chapters);
        }
        oldForm = form;
    }

    public T cloneOldForm() {
        return null;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void start() {
        // Copy before anything is pushed or added, so the copy holds only the subclass's own
        // chapters.
        chapters = new ArrayList<IWizardChapter>(getChapters());
        List<T> oldForms = this.<T> getOldForms();
        if (!oldForms.isEmpty()) {
            pushChapter(new UseOldChapter<T>(this, oldForms));
        }
        addChapter(new FinishChapter(this, GUI.getSystemTriade()[0]));
    }
}
