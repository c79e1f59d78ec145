/*
 * Groups several StageTab children under one tab, whose body is a composite with a StackLayout
 * that shows one child at a time. Category, selection handler, colorer and refresh calls are
 * passed on to every child. Children must be added with addTab before doCreateBody runs, because
 * only the tabs in the list at that moment get a body.
 */
package renterio.cup;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Stage;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

import renterio.SelectionHandler;
import renterio.cup.conference.colorers.ConferenceColorer;

public class CompositeStageTab extends StageTab {
    private List<StageTab> tabs = new ArrayList<>();
    private StackLayout layout;

    public CompositeStageTab(LotPart pp, Stage stage) {
        super(pp, stage);
    }

    @Override
    public Composite doCreateBody(Composite parent) {
        Composite body = new Composite(parent, 0);
        layout = new StackLayout();
        body.setLayout(layout);

        for (StageTab tab : tabs) {
            // Each child's body becomes a child of the stack composite, and each child shares this
            // tab's item. StageTab.createBody assigns that item before it calls doCreateBody.
            tab.body = tab.doCreateBody(body);
            tab.item = item;
        }

        // This needs at least one added tab. With none, getChildren() is empty and the index
        // lookup throws.
        layout.topControl = body.getChildren()[0];
        return body;
    }

    @Override
    public Stage.StageType getStageType() {
        // The stage type comes from the first child, so an empty list throws here as well.
        return tabs.get(0).getStageType();
    }

    public void showTab(StageTab tab) {
        // The tab's body must be one of the stack's children created above. Calling layout() makes
        // the StackLayout show the new top control.
        layout.topControl = tab.getControl();
        body.layout();
    }

    @Override
    public void doRefresh() {
        for (StageTab tab : tabs)
            tab.doRefresh();
    }

    public void addTab(StageTab tab) {
        tabs.add(tab);
    }

    @Override
    public void setCategory(Category category) {
        for (StageTab tab : tabs)
            tab.setCategory(category);
    }

    @Override
    public void setSelectionHandler(SelectionHandler sh) {
        for (StageTab tab : tabs)
            tab.setSelectionHandler(sh);
    }

    @Override
    public void setColorer(ConferenceColorer colorer) {
        for (StageTab tab : tabs)
            tab.setColorer(colorer);
    }
}
