/*
 * Handles drops onto the LotPart's free-teams area, using the source and object registered with
 * DNDManager. A playoff TreeNode is handed back to its PlayoffControl through alter with a null
 * target. A TeamSubPostWrapper opens a three-button question that can approve the team, stamp its
 * manifest date, manifest it, move its team to the part's stage and publish a TeamApprovalPayload.
 * Both views are refreshed after every drop.
 */
package renterio.cup;

import common.T;
import common.context.Context;
import common.events.HappeningManager;
import common.events.payloads.TeamApprovalPayload;

import java.text.SimpleDateFormat;
import java.util.Date;

import modules.regman.iface.Revision;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;
import renterio.cup.playoff.PlayoffControl;
import renterio.cup.playoff.tree.TreeNode;
import renterio.dialog.QuestionDialog;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.regman.TeamsApprovedMailSettingsHolder;

public class LotPartTeamDropTargetListener extends DropTargetAdapter {
    private LotPart pp;

    public LotPartTeamDropTargetListener(LotPart pp) {
        this.pp = pp;
    }

    @Override
    public void drop(DropTargetEvent event) {
        // The source is read with a peek before pullDrag takes the dragged object.
        Object source = DNDManager.peekSource();

        Object object = DNDManager.pullDrag();

        if (object instanceof TreeNode) {
            // This cast assumes any dragged TreeNode was registered by a PlayoffControl.
            PlayoffControl control = (PlayoffControl) source;
            TreeNode sourceNode = (TreeNode) object;
            control.alter(sourceNode, null, true);
        }
        if (object instanceof TeamSubPostWrapper) {
            TeamSubPostWrapper tspw = (TeamSubPostWrapper) object;

            // The form's setting decides which note is added to the question about sending team
            // leaders a message.
            boolean sendApproval = tspw.getForm().shouldSendApprovalConfirmation().isTrue();

            int answer = QuestionDialog.openQuestion(T.T("Godkänn lag?"),
                    T.T("Vill du godkänna X och flytta in dem i lottningen och listan med fria lag?", tspw.getName().format(Context.getContext().getCup().getFormats().format("<*'tspw_simple'*>"))) + "\n"
                            + (sendApproval ? T.T("A message will automatically be sent to the team leaders") : T.T("NO message will be sent to the team leaders automatically")),
                    T.T("Ja, godkänn laget"),
                    T.T("No, change message settings..."),
                    T.T("Nej, avbryt"));
            // Answers follow the button order: 0 approves, 1 opens the mail settings. Any other
            // value, such as the cancel button, changes nothing.
            if(answer == 0) { //Yes
                tspw.setStatus(Revision.Status.APPROVED);
                // The manifest date is the current time formatted as year/month/day and 24-hour
                // hours:minutes.
                tspw.getPost().getValue("ManifestDate").set(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
                tspw.setStatus(Revision.Status.APPROVED);
                // Once status and date are set, the team is manifested and placed on this part's
                // stage, and listeners then receive the approval event.
                tspw.manifest();
                tspw.getTeam().setStage(pp.stage);
                HappeningManager.me().publish(new TeamApprovalPayload(tspw));
            } else if(answer == 1) { //No and configure email
                // Opening the settings does not approve the team, so the team has to be dropped
                // again afterwards.
                SettingsDialog.open(pp.getSelectionHandler(), TeamsApprovedMailSettingsHolder.class);
            }
        }
        // The refresh runs for every drop, including cancelled questions and objects of other
        // types.
        pp.freeTeamsViewer.refresh();
        pp.refreshOverview();
    }
}
