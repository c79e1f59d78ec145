/*
 * Builds the printable data tree for one player's league registration by running
 * LeaguePlayerPrintTask through TaskManager. The task walks up from the player to its team and
 * then to the club registration post. It gathers names, team times, notes, club contact, ranking,
 * team-cost payments and tagged messages into a single Team tree. Only the wrapped player is
 * listed under Players. The task key comes from the player's post, so each player post has its own
 * task result.
 */
package modules.regman.wrap.util;

import common.EntityWrapper;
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
import java.util.Calendar;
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
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@SuppressWarnings("serial")
public class LeaguePlayerPostPrintWrapper extends PrintWrapper<TeamPlayerSubPostWrapper> implements EntityWrapper<Post> {

	/**
	 * Cached task holding only the player wrapper, which both run and getKey read.
	 */
	@Local
	private static class LeaguePlayerPrintTask extends CachedTask {
		private static final long serialVersionUID = -37584360043775229L;
		
		private TeamPlayerSubPostWrapper tpspw;

		public LeaguePlayerPrintTask(TeamPlayerSubPostWrapper tpspw) {
			this.tpspw = tpspw;
		}

		@Override
		public TaskResult run(TaskListener listener, TaskCacheSession cacheSession) throws Exception {
			TreeNode root = new TreeNode("Team");

			// Taints are registered with the cache session before any data is read: general data,
			// the ancestor id of the player's post, and registration clubs. Payments add user
			// taints further down.
			cacheSession.cacheMe(Taints.general);
			cacheSession.cacheMe(Taints.post_ancestorId, tpspw.getPost().getAncestorId());
			cacheSession.cacheMe(Taints.registrationClub);

			// The player's parent is its team, and the team's parent is the club registration
			// post. Club-level fields below come from rcpw and team-level fields from tspw.
			TeamSubPostWrapper tspw = tpspw.getParent();
			RegClubPostWrapper rcpw = tspw.getParent();

			RegistrationClub club = rcpw.getRegClub();
			Name clubName = club.getName();
			root.setAttribute("name", clubName.format("<'name'>"));
			root.setAttribute("sport", rcpw.getForm().getSubCup().getName().format("<'name'>"));
			root.setAttribute("edition", rcpw.getForm().getEdition().getName().format("<'name'>"));
			root.setAttribute("cup", rcpw.getForm().getEdition().getCup().getName().format("<'name'>"));
			root.setAttribute("category", tspw.getCategory().getName().format("<'name'>"));
			// Registration and payment numbers are raw name parts read by key, not formatted.
			root.setAttribute("regNbr", rcpw.getName().get("regNbr"));
			root.setAttribute("payNbr", rcpw.getName().get("payNbr"));

			{
				SimpleDateFormat df = new SimpleDateFormat("EEE HH:mm");
				// Times is added only when getTimePost(false) returns a time post. Each time
				// becomes a Time child with epoch milliseconds in its time attribute and
				// abbreviated weekday plus 24-hour clock text as content.
				if (tspw.getTimePost(false) != null) {
					TreeNode times = new TreeNode("Times");
					for (Date d : tspw.getTimePost().getTimes()) {
						TreeNode tn = new TreeNode("Time");
						tn.setAttribute("time", d.getTime());
						tn.setContent(df.format(d));
						times.addChild(tn);
					}

					root.addChild(times);
				}

				TreeNode notes = new TreeNode("Notes");
				// Notes come from the club registration post, not from the team.
				notes.setContent(rcpw.getPost().getValue(LeagueForm.LeagueFields.Notes).get());

				root.addChild(notes);
			}

			TreeNode contact = new TreeNode("Contact");
			contact.setAttribute("name", club.getContactName());
			contact.setAttribute("phone", club.getContactPhone());
			contact.setAttribute("email", club.getContactEmail());
			EntityAddressWrapper clubaddress = club.getAddress();
			contact.setAttribute("street", clubaddress.getStreet());
			contact.setAttribute("postal", clubaddress.getPostal());
			contact.setAttribute("city", clubaddress.getCity());

			root.addChild(contact);

			// The team rank is written twice, as content and as the rank attribute. The edition
			// attribute is set only when the rank has an edition.
			TreeNode ranking = new TreeNode("Ranking");
			ranking.setContent(tspw.getTeamRank());
			ranking.setAttribute("rank", tspw.getTeamRank());

			Edition edition = tspw.getTeamRankEdition();
			if (edition != null) {
				ranking.setAttribute("edition", edition.getName().format("<'name'>"));
			}

			root.addChild(ranking);

			// Payments are the team costs of the whole club registration. Each becomes one Payment
			// child with its amount and its date printed as day/month followed by the year.
			ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
			TreeNode payments = new TreeNode("Payments");

			SimpleDateFormat df = new SimpleDateFormat("dd/MM yyyy");
			for (Payment p : cmw.getTeamCosts().getPayments()) {
				TreeNode tn = new TreeNode("Payment");
				tn.setAttribute("time", df.format(p.getDate()));
				tn.setAttribute("amount", p.amount());
				// Registrator and method are optional attributes. When a registrator exists, its
				// user id is also registered as a taint, so the result also depends on that user.
				if (p.getRegistratorUser() != null) {
					tn.setAttribute("registrator", p.getRegistratorUser().getEmail());
					cacheSession.cacheMe(Taints.user_id, p.getRegistratorUser().getId());
				}
				if (p.getPaymentMethod() != null) {
					tn.setAttribute("method", p.getPaymentMethod().name());
				}

				payments.addChild(tn);
			}

			root.addChild(payments);

			// Messages are those tagged with the club registration post. The message_base taint is
			// registered for them.
			List<Message> ms = MessageImpl.getMessagesByTag(rcpw.getPost());

			// The df variable is reused with a long pattern: day, full month name, year, the
			// literal kl., then the time. Each Message also keeps its send time as epoch
			// milliseconds in millis.
			df = new SimpleDateFormat("d MMMM yyyy 'kl.' HH:mm");
			cacheSession.cacheMe(Taints.message_base);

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

			TreeNode playersNode = root.addChild("Players");

			// Only the wrapped player is added, not the rest of the team.
			createPlayerNode(tspw, tpspw, playersNode);

			return new PrintDataResult(root);
		}

		/**
		 * Adds one Player child. Its year attribute is the current calendar year at run time, as a
		 * string. shirtNbr appears only when a shirt number is set, and name and birthDate are raw
		 * name parts.
		 */
		private static void createPlayerNode(TeamSubPostWrapper tspw, TeamPlayerSubPostWrapper player, TreeNode parent) {
			TreeNode node = parent.addChild("Player");
			node.setAttribute("year",""+Calendar.getInstance().get(Calendar.YEAR));
			
			Integer shirtNr = player.getShirtNr();
			if (shirtNr != null) {
				node.setAttribute("shirtNbr", shirtNr);
			}
			
			node.setAttribute("name", player.getName().get("name"));
			node.setAttribute("birthDate", player.getName().get("birthDate"));
			
		}

		@Override
		public Object getKey() {
			return createKey(tpspw.getPost());
		}

	}

	private static final long serialVersionUID = 5071994145020694042L;
	private TeamPlayerSubPostWrapper tpspw;

	/**
	 * The argument must be a Post, or the cast throws ClassCastException. Its wrap result goes to
	 * the superclass, and the field is then read back from item.
	 */
	public LeaguePlayerPostPrintWrapper(Object tpspw, Cup cup, Edition edition, SubCup subcup) {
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
		PrintDataResult result = (PrintDataResult) TaskManager.me().run(new LeaguePlayerPrintTask(tpspw));

		return result.getTreeNode();
	}
}
