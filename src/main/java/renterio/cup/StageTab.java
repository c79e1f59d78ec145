/*
 * Abstract base for one stage's content inside a TabFolderWithClose. createBody makes a tab item
 * titled with the stage's name, asks the subclass's doCreateBody for the body and attaches that
 * body to the item. item and folder are set only in createBody, so setTitle, select, isSelected
 * and dispose need it to have run first. setColorer, setIndex and setEnabled are empty hooks for
 * subclasses.
 */
package renterio.cup;

import modules.cup.iface.Category;
import modules.cup.iface.Stage;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabItem;

import renterio.SelectionHandler;
import renterio.TabFolderWithClose;
import renterio.cup.conference.colorers.ConferenceColorer;

public abstract class StageTab {
    /**
     * The handler is set through setSelectionHandler and is also what getInput returns.
     */
    protected SelectionHandler sh;
    protected LotPart pp;
    protected Composite body;
    protected TabItem item;
    protected Stage stage;
    protected Category category;
    private TabFolderWithClose folder;

    /**
     * Base class for all stage contents in lotting. Extend this class to create a new stage content type.
     */
    public StageTab(LotPart pp, Stage stage) {
        this.pp = pp;
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Control getControl() {
        return body;
    }

    public Object getInput() {
        return sh;
    }

    public void setSelectionHandler(SelectionHandler sh) {
        this.sh = sh;
    }

    public final Composite createBody(TabFolderWithClose parent) {
        // The item is created before doCreateBody, so a subclass can use it while building, as
        // CompositeStageTab does when it copies it to its children.
        item = parent.createItem(stage.getName().get("name"), false);
        body = doCreateBody(parent.getFolder());
        item.setControl(body);
        folder = parent;
        return body;
    }

    public abstract Composite doCreateBody(Composite parent);

    public void dispose() {
        // item must be set, but body may be null and is then skipped.
        item.dispose();
        if (body != null)
            body.dispose();
    }

    public abstract Stage.StageType getStageType();

    public Composite getBody() {
        return body;
    }

    public abstract void doRefresh();

    public void setColorer(ConferenceColorer colorer) {

    }

    public void setIndex(int index) {

    }

    public void setTitle(String title) {
        // folder is assigned only in createBody, so this needs that call to have been made on this
        // same tab.
        folder.setTabText(item, title);
    }

    public TabItem getTabItem() {
        return item;
    }

    public void select() {
        item.getParent().setSelection(item);
    }

    public void setEnabled(boolean enabled) {

    }

    public boolean isSelected() {
        // A disposed item counts as not selected, so its parent is never queried.
        if (this.item.isDisposed())
            return false;

        // Matches by identity against the folder's current selection.
        for (TabItem item : this.item.getParent().getSelection()) {
            if (item == this.item)
                return true;
        }
        return false;
    }
}
