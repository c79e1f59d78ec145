/*
 * Builds the printable data tree for a whole league team registration by running LeaguePrintTask
 * through TaskManager. The task reads the league post wrapper's single team, the registration
 * club, its form, team-cost payments and messages tagged with the post. It assembles all of these
 * into one Team tree. Every player not marked removed gets a Player node carrying identity,
 * contact and birth fields. The task key comes from the league post.
 */
package modules.regman.wrap.util;

import common.EntityWrapper;
import common.cache.CacheKey;
import common.cache.Taints;
import common.name.Name;
import common.task.CachedTask;
import common.task.Local;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.tree.TreeNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import modules.common.iface.messages.Message;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.messages.MessageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.print.PrintWrapper;
import modules.print.task.PrintDataResult;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Payment;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@SuppressWarnings("serial")
public class LeaguePostPrintWrapper extends PrintWrapper<LeaguePostWrapper> implements EntityWrapper<Post> {

	/**
	 * Cached task holding the league post wrapper; run reads from it and getKey keys on it.
	 */
	@Local
	private static class LeaguePrintTask extends CachedTask {
		private static final long serialVersionUID = -73584360043775229L;

		private LeaguePostWrapper lpw;

		public LeaguePrintTask(LeaguePostWrapper lpw) {
			this.lpw = lpw;
		}

		@Override
		public TaskResult run(TaskListener listener, TaskCacheSession cacheSession) throws Exception {
			// Taints are registered before any data is read. The post_ancestorId taint here takes
			// the league post's own id.
			cacheSession.cacheMe(Taints.general);
			cacheSession.cacheMe(Taints.registrationClub);
			cacheSession.cacheMe(Taints.post_ancestorId, lpw.getPost().getId());
			
			TreeNode root = new TreeNode("Team");

			// getOnlyTeam supplies the team used for category, times and players; the ranking
			// block calls it again.
			TeamSubPostWrapper tspw = lpw.getOnlyTeam();
			RegistrationClub club = lpw.getRegClub();
			Name clubName = club.getName();
			root.setAttribute("name", clubName.format("<'name'>"));
			root.setAttribute("sport", lpw.getForm().getSubCup().getName().format("<'name'>"));
			root.setAttribute("edition", lpw.getForm().getEdition().getName().format("<'name'>"));
			root.setAttribute("category", tspw.getCategory().getName().format("<'name'>"));
			// Registration and payment numbers are raw name parts read by key, not formatted.
			root.setAttribute("regNbr", lpw.getName().get("regNbr"));
			root.setAttribute("payNbr", lpw.getName().get("payNbr"));

			{
				// Times is always added, even when empty. getTimePost() is dereferenced directly,
				// so the team must have a time post or this throws NullPointerException.
				TreeNode times = new TreeNode("Times");

				SimpleDateFormat df = new SimpleDateFormat("EEE HH:mm");
				for (Date d : tspw.getTimePost().getTimes()) {
					TreeNode tn = new TreeNode("Time");
					// Each Time child holds epoch milliseconds as an attribute and abbreviated
					// weekday plus 24-hour clock text as content.
					tn.setAttribute("time", d.getTime());
					tn.setContent(df.format(d));
					times.addChild(tn);
				}

				root.addChild(times);

				TreeNode notes = new TreeNode("Notes");
				// Notes are read from the league post itself.
				notes.setContent(lpw.getPost().getValue(LeagueForm.LeagueFields.Notes).get());

				root.addChild(notes);
			}

			{
				TreeNode contact = new TreeNode("Contact");
				contact.setAttribute("name", club.getContactName());
				contact.setAttribute("phone", club.getContactPhone());
				contact.setAttribute("email", club.getContactEmail());
				EntityAddressWrapper eaw = club.getAddress();
				contact.setAttribute("street", eaw.getStreet());
				contact.setAttribute("postal", eaw.getPostal());
				contact.setAttribute("city", eaw.getCity());

				root.addChild(contact);
			}

			{
				// The rank is written both as content and as the rank attribute. The edition
				// attribute is set only when the rank has an edition.
				TreeNode ranking = new TreeNode("Ranking");
				ranking.setContent(lpw.getOnlyTeam().getTeamRank());
				ranking.setAttribute("rank", lpw.getOnlyTeam().getTeamRank());

				Edition edition = lpw.getOnlyTeam().getTeamRankEdition();
				if (edition != null) {
					ranking.setAttribute("edition", edition.getName().format("<'name'>"));
				}

				root.addChild(ranking);
			}

			{
				// Payments are the team costs for the league post. Dates print as day/month
				// followed by the year, and registrator and method are set only when present.
				ClubMoneyWrapper cmw = new ClubMoneyWrapper(lpw);
				TreeNode payments = new TreeNode("Payments");

				SimpleDateFormat df = new SimpleDateFormat("dd/MM yyyy");
				for (Payment p : cmw.getTeamCosts().getPayments()) {
					TreeNode tn = new TreeNode("Payment");
					tn.setAttribute("time", df.format(p.getDate()));
					tn.setAttribute("amount", p.amount());
					if (p.getRegistratorUser() != null) {
						tn.setAttribute("registrator", p.getRegistratorUser().getEmail());
					}
					if (p.getPaymentMethod() != null) {
						tn.setAttribute("method", p.getPaymentMethod().name());
					}

					payments.addChild(tn);
				}

				root.addChild(payments);
			}

			// Messages tagged with the league post are fetched once and then rendered below.
			List<Message> ms = MessageImpl.getMessagesByTag(lpw.getPost());

			{
				// The pattern gives day, full month name, year, the literal kl., then the time.
				// millis keeps the raw send time in epoch milliseconds.
				SimpleDateFormat df = new SimpleDateFormat("d MMMM yyyy 'kl.' HH:mm");

				TreeNode messages = new TreeNode("Messages");
				for (Message m : ms) {
					TreeNode message = new TreeNode("Message");
					message.setContent(m.getMessageBody().getStrippedPlain());
					message.setAttribute("sender", m.getSenderName());
					message.setAttribute("receiver", m.getReceiverName());
					message.setAttribute("date", df.format(m.getSentDate()));
					message.setAttribute("millis", m.getSentDate().getTime());

					messages.addChild(message);
				}
				root.addChild(messages);
			}

			TreeNode playersNode = root.addChild("Players");

			// Players flagged removed are skipped through without("removed"). The rest are added
			// in the order the list yields them.
			for (TeamPlayerSubPostWrapper p : tspw.getPlayers().without("removed")) {
				createPlayerNode(tspw, p, playersNode);
			}

			return new PrintDataResult(root);
		}

		/**
		 * Each Player child carries its post id and an optional shirt number. It also carries raw
		 * name parts for name, email, phone, birth date, and birth year, month and day separately.
		 */
		private static void createPlayerNode(TeamSubPostWrapper tspw, TeamPlayerSubPostWrapper player, TreeNode parent) {
			TreeNode node = parent.addChild("Player");
			node.setAttribute("id", player.getPost().getId());
			Integer shirtNr = player.getShirtNr();
			if (shirtNr != null) {
				node.setAttribute("shirtNbr", shirtNr);
			}

			node.setAttribute("name", player.getName().get("name"));
			node.setAttribute("email", player.getName().get("email"));
			node.setAttribute("phone", player.getName().get("phone"));
			node.setAttribute("birthDate", player.getName().get("birthDate"));
			node.setAttribute("birthYear", player.getName().get("birthYear"));
			node.setAttribute("birthMonth", player.getName().get("birthMonth"));
			node.setAttribute("birthDay", player.getName().get("birthDay"));
		}

		public CacheKey getCacheKey() {
			return new CacheKey();
		}

		@Override
		public Object getKey() {
			// The key is built from the league post, so each league post maps to its own task
			// result.
			return createKey(lpw.getPost());
		}

	}

	private static final long serialVersionUID = 5071994145020694042L;
	private LeaguePostWrapper lpw;

	/**
	 * The argument must already be a LeaguePostWrapper, or the cast throws ClassCastException.
	 */
	public LeaguePostPrintWrapper(Object lpw, Cup cup, Edition edition, SubCup subcup) {
		super((LeaguePostWrapper) lpw, cup, edition, subcup);

		this.lpw = item;
	}

	@Override
	public Post getEntity() {
		return lpw.getEntity();
	}

	@Override
	public TreeNode getPrintData() {
		// Runs the task through the shared TaskManager. The cast holds because run returns a
		// PrintDataResult.
		PrintDataResult result = (PrintDataResult) TaskManager.me().run(new LeaguePrintTask(lpw));

		return result.getTreeNode();
	}
}
