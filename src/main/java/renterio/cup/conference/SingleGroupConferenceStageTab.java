/*
 * Shows a conference stage as a single SingleConferenceComposite. On refresh it passes the body
 * the stage's only division as a conference, or clears it when there is not exactly one. It also
 * keeps a colorer that is cleared and handed to the body.
 */
package renterio.cup.conference;

import java.util.List;

import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;

import org.eclipse.swt.widgets.Composite;

import renterio.cup.LotPart;
import renterio.cup.StageTab;
import renterio.cup.conference.colorers.ConferenceColorer;

public class SingleGroupConferenceStageTab extends StageTab {


    private ConferenceColorer colorer;

    private SingleConferenceComposite body;

    public SingleGroupConferenceStageTab(LotPart pp, Stage stage) {
        super(pp, stage);
    }

    @Override
    public Stage.StageType getStageType() {
        return Stage.StageType.conference;
    }

    @Override
    public void setColorer(ConferenceColorer colorer) {
        this.colorer = colorer;
        // Clearing before handing the colorer on removes colouring that belonged to a previous
        // conference.
        if (colorer != null)
            colorer.clear();
        if (body != null)
            body.setColorer(colorer);
    }


    @Override
    public Composite doCreateBody(Composite parent) {
        body = new SingleConferenceComposite(parent, 0);
        body.setMargin(10);
        body.setProgramPart(pp);
        return body;
    }


    @Override
    public void doRefresh() {
        if (category == null)
            return;
        // body is created by doCreateBody, so this method needs that to have run first.
        body.setSelectionHandler(sh);
        LocalCategory lc = category.getLocal(sh.getSubCup(), sh.getEdition(), stage);
        List<Division> divisions = lc.getDivisions();
        if (divisions.size() != 1) {
            body.setConference(null);
        } else {
            body.setConference((Conference) divisions.get(0));
            // The colorer is reapplied so it is cleared for the newly set conference.
            if (colorer != null)
                setColorer(colorer);
        }
    }


}
