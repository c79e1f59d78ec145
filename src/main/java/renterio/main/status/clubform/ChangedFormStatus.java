/*
 * Builds a one-line notice about what changed in a club's form. It picks the text by the runtime
 * type of the changed post: a lodging sub-post reports its new person count, player and
 * team-leader sub-posts get fixed texts, and any other post leaves the message null. The text is
 * fixed in the constructor, so later changes to the post do not show. The icon is constant, the
 * tooltip is empty and redirect does nothing.
 */
package renterio.main.status.clubform;

import common.T;
import common.context.Context;
import common.name.Format;

import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

/**
 * Represents the status of a changed form.
 *
 */
public class ChangedFormStatus implements Status {
	
	/**
	 * Set once in the constructor and returned unchanged by getMessage. It is null when the post
	 * is none of the three handled kinds.
	 */
	String message;
	
	public ChangedFormStatus(PostWrapper post, RegClubPostWrapper clubPost) {
		// Formats come from the current context's cup. They are used only to render the team name
		// in the lodging case.
		Format f = Context.getContext().getCup().getFormats();
		if(post instanceof LodgingSubPostWrapper) {
			LodgingSubPostWrapper lspw = (LodgingSubPostWrapper)post;
			TeamSubPostWrapper tspw = lspw.getParent();
			// The arguments are the lodging alternative's full name, the parent team's name
			// rendered with the cup's format, and the current person count, in the order their
			// placeholders appear in the text.
			message = T.T("Antalet anmälda personer till 'X' för Y har ändrats till Z st. \n" +
				"Ändringarna markeras med blått i fliken \"Laganmälningar\".",
				lspw.getLodgingAlternative().getCompleteNameString(),
				tspw.getName().format(f.format("<*'tspw_cat'*>")),
				lspw.getPersons());
		}
		else if(post instanceof TeamPlayerSubPostWrapper) {
			TeamPlayerSubPostWrapper pspw = (TeamPlayerSubPostWrapper)post;
			message = T.T("Det har lagts till eller tagits bort spelare.");
		}
		else if(post instanceof TeamTeamleaderSubPostWrapper) {
			TeamTeamleaderSubPostWrapper ttspw = (TeamTeamleaderSubPostWrapper)post;
			message = T.T("Det har lagts till eller tagits bort lagledare.");
		}
        else {
			message = null;
        }
		
	}

	@Override
	public String getImage() {
        return "images/silk/information.png";
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getToolTip() {
        return "";
	}

	@Override
	public void redirect(Redirector r) {

	}

}
