/*
 * Builds the printable data tree for one player registration by running PlayerPrintTask through
 * TaskManager; the task key comes from the player's post. The task reads the player's team and,
 * through the team's parent, the club registration form with its edition and cup. The root Player
 * node holds the edition and cup names and the player's own fields, including an Overage child for
 * decided overage requests. A Team child carries the team name, category, and the club with its
 * admin contact.
 */
package modules.regman.wrap.util;

import common.EntityWrapper;
import common.cache.Taints;
import common.name.Format;
import common.task.CachedTask;
import common.task.Local;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.tree.TreeNode;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.print.PrintWrapper;
import modules.print.task.PrintDataResult;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@SuppressWarnings("serial")
public class PlayerPostPrintWrapper extends PrintWrapper<TeamPlayerSubPostWrapper> implements EntityWrapper<Post> {

	@Local
	private static class PlayerPrintTask extends CachedTask {
		private static final long serialVersionUID = -3758436005229L;
		
		private TeamPlayerSubPostWrapper tpspw;

		public PlayerPrintTask(TeamPlayerSubPostWrapper tpspw) {
			this.tpspw = tpspw;
		}

		@Override
		public TaskResult run(TaskListener listener, TaskCacheSession cacheSession) throws Exception {
			cacheSession.cacheMe(Taints.general);
			TreeNode root = new TreeNode("Player");

			TeamSubPostWrapper tspw = tpspw.getParent();
			// The post_ancestorId taint uses the ancestor id of the team's post.
			cacheSession.cacheMe(Taints.post_ancestorId, tspw.getPost().getAncestorId());

			RegClubForm<?> form = tspw.getParent().getForm();
			// The cup's formats are passed on so createTeamNode can build the team name.
			Format formats = form.getEdition().getCup().getFormats();
			root.setAttribute("edition", form.getEdition().getName().get("name"));
			root.setAttribute("cup", form.getEdition().getCup().getName().get("name"));

			// Player fields are written straight onto the root node, while team data goes into a
			// new Team child.
			createPlayerNode(tspw, tpspw, root, cacheSession);
			createTeamNode(tspw, root.addChild("Team"), formats, cacheSession);

			return new PrintDataResult(root);
		}
		
		private static void createPlayerNode(TeamSubPostWrapper tspw, TeamPlayerSubPostWrapper tpspw, TreeNode node, TaskCacheSession cacheSession) {
			Integer shirtNr = tpspw.getShirtNr();
			if (shirtNr != null) {
				node.setAttribute("shirtNbr", shirtNr);
			}

			node.setAttribute("name", tpspw.getName().get("name"));
			node.setAttribute("birthDate", tpspw.getName().get("birthDate"));

			TeamPlayerSubPostWrapper.OverageWrapper overageWrapper = tpspw.getOverageWrapper();
			TeamPlayerSubPostWrapper.OverageRequestStatus status = overageWrapper.getStatus();
			// Only an Approved or Rejected overage request adds an Overage child with status,
			// decision and request; any other status leaves it out.
			if (status == TeamPlayerSubPostWrapper.OverageRequestStatus.Approved || status == TeamPlayerSubPostWrapper.OverageRequestStatus.Rejected) {
				TreeNode overageNode = node.addChild("Overage");
				overageNode.setAttribute("status", status);
				overageNode.setAttribute("decision", overageWrapper.getDecision());
				overageNode.setAttribute("request", overageWrapper.getRequest());
			}
		}

		private static void createTeamNode(TeamSubPostWrapper tspw, TreeNode node, Format formats, TaskCacheSession cacheSession) {
			// The team name is formatted with the pattern the cup's formats return for
			// tspw_simple.
			node.setAttribute("name", tspw.getName().format(formats.format("<*'tspw_simple'*>")));
			node.setAttribute("category", tspw.getCategory().getName().get("name"));
			node.setAttribute("categoryShort", tspw.getCategory().getName().get("shortName"));

			RegClubPostWrapper rcpw = tspw.getParent();
			// The registrationClub taint is registered just before club data is read.
			cacheSession.cacheMe(Taints.registrationClub);
			TreeNode clubNode = node.addChild("Club");
			clubNode.setAttribute("name", rcpw.getName().get("name"));
			clubNode.setAttribute("regNbr", rcpw.getRegistrationNumber());

			TreeNode adminNode = clubNode.addChild("Admin");
			adminNode.setAttribute("name", rcpw.getContactName());
			adminNode.setAttribute("email", rcpw.getContactEmail());
			adminNode.setAttribute("phone", rcpw.getContactPhone());

		}

		@Override
		public Object getKey() {
			// The key is built from the player's post, so each player post maps to its own task
			// result.
			return createKey(tpspw.getPost());
		}

	}

	
	private static final long serialVersionUID = 507199410694042L;
	private TeamPlayerSubPostWrapper tpspw;

	/**
	 * The argument must be a Post, or the cast throws ClassCastException. Its wrap result goes to
	 * the superclass, and the field is then read back from item.
	 */
	public PlayerPostPrintWrapper(Object tpspw, Cup cup, Edition edition, SubCup subcup) {
		super(((Post) tpspw).wrap(), cup, edition, subcup);

		this.tpspw = item;
	}
	
	@Override
	public Post getEntity() {
		return tpspw.getEntity();
	}

	@Override
	public TreeNode getPrintData() {
		// Runs the task through the shared TaskManager. The cast holds because run returns a
		// PrintDataResult.
		PrintDataResult result = (PrintDataResult) TaskManager.me().run(new PlayerPrintTask(tpspw));
		
		return result.getTreeNode();
	}

}
