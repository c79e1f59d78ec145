/*
 * Wraps a league registration post that may hold only one team, and adds league naming,
 * payment-order numbering, category moves and bank fields. setTeamCount re-relates that single
 * team to a new category and rebuilds its receipt from this post's payments. It also restores a
 * prior manifestation and ensures the team has a leader. The resulting name resolves regNbr,
 * payNbr, ranking and category on demand.
 */
package modules.regman.wrap.club;

import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.SmartNameImpl;
import common.name.composite.CompositeName;

import db.Prepare;
import db.Query;

import java.util.List;
import java.util.Set;

import modules.cup.iface.Category;
import modules.print.PrintWrapper;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.regman.wrap.util.LeaguePostPrintWrapper;

import org.apache.commons.lang.StringUtils;

public class LeaguePostWrapper extends RegClubPostWrapper {
	private static final long serialVersionUID = 2341532457132497675L;
	public LeaguePostWrapper(Post post) {
		super(post);
	}
	
	/**
	 * Selects each post of the given form together with that post's earliest payment, ordered by
	 * that payment's date. The inner join leaves out posts with no payment at all.
	 */
	@Prepare
	@Cached({Taints.payment, Taints.post_formId})
	@CachedId({-1, 0})
	private static final Query getPayNbr = new Query(LeaguePostWrapper.class, 0,
			"SELECT lp.* FROM \n" +
			"\t\tregman.entityView_posts AS lp,\n" +
			"\t\tregman.payments AS p\n" +
			"WHERE lp.formId = %d AND\n" +
			"\t\tp.id = (SELECT pay.id FROM regman.payments AS pay\n" +
			"\t\t\t\t\t\t  \tWHERE pay.postId = lp.id\n" +
			"\t\t\t\t\tORDER BY pay.paydate ASC LIMIT 1)\n" +
			"ORDER BY p.paydate ASC");

	
	@Override
	public LeagueForm getForm() {
		return (LeagueForm) post.getForm();
	}
	
	public TeamSubPostWrapper getOnlyTeam()
	{
		PostCollection<TeamSubPostWrapper> teams = getTeams();	
		
		// Only teams passing the "!remove" filter count. More than one is an error, and none
		// yields null.
		teams = teams.where("!remove");
		if(teams.size() > 1)
			throw new RuntimeException("Finns fler än ett lag i en LeaguePostWrappern " + post.getId());
		
		if(teams.size() > 0)
			return teams.get(0);
		return null;
	}
	
	@Override
	public void setTeamCount(Category cat, String teamName, int teamCount)
	{
		// A league post carries a single team, so any count above one is refused. teamName and the
		// count are not used otherwise.
		if(teamCount > 1)
			throw new RuntimeException("LeaguePostWrapper.setTeamCount() med mer än ett lag");
		
		TeamSubPostWrapper oldTeam = getOnlyTeam();
		boolean manifest = false;
		// Runs only when the team's category differs from cat. The manifested flag is read before
		// re-relating so that it can be restored on the team afterwards.
		if(oldTeam != null && !oldTeam.getCategory().equals(cat))
		{
			manifest = oldTeam.isManifested();
			oldTeam.unrelateEntityPost(PostImpl.RelationTypes.TeamCategory);
			oldTeam.relateEntityPost(cat, PostImpl.RelationTypes.TeamCategory);
			oldTeam.setStatus(Revision.Status.APPROVED);
	
			// The receipt is balanced first, then every payment recorded on this league post is
			// applied to it again.
			Receipt r = oldTeam.getMoneyWrapper().getReceipt();
			r.balance();
			
			for(Payment p : getMoneyWrapper().getPayments())
				r.pay(p);
		}	
		// Looked up again after the category change. Without any team there is nothing more to do.
		TeamSubPostWrapper newTeam = getOnlyTeam();
		if(newTeam == null)
			return;
		// Re-manifests only when the team was manifested before a category switch.
		if(manifest) {
			newTeam.setStatus(Revision.Status.APPROVED);
			newTeam.manifest();
		}
		
		// A team with no leaders gets one built from the club contact's name, phone and email,
		// left PENDING.
		if(newTeam.getTeamleaders().isEmpty())
		{
			TeamTeamleaderSubPostWrapper ttspw =  newTeam.addTeamleader(getContactName());
			ttspw.setPhone(getContactPhone());
			ttspw.setEmail(getContactEmail());
			ttspw.setStatus(Revision.Status.PENDING);
		}
	}
	
	@Override
	public Name getName() 
	{
		// generate resolves regNbr, payNbr and ranking, and getPathName resolves category. Any
		// other key returns null.
		return new CompositeName(new SmartNameImpl(super.getName()) {
			@Override
			public String generate(String string) {
				if(string.equals("regNbr"))
					return LeaguePostWrapper.this.getRegistrationNumber();
				if(string.equals("payNbr"))
					return LeaguePostWrapper.this.getPaymentNumber() + "";
				if(string.equals("ranking"))
				{
					// Requires a team to exist. Rank 0 is shown as empty text and 3 as "3".
					int i = LeaguePostWrapper.this.getOnlyTeam().getTeamRank();
					return  (i == 0)?"":i +"";
				}
				return null;
			}
			@Override
			public Name getPathName(String path) {
				if(path.equals("category"))
					return LeaguePostWrapper.this.getOnlyTeam().getCategory().getName();
				return null;
			}
		});
				
	}
	
	/**
	 * Gives the 1-based position of this post in the query's order by first payment date within
	 * its form. For example, the second post to pay gets 2. A post absent from the list, such as
	 * one with no payment, gets -1.
	 */
	public int getPaymentNumber()
	{
		List<Post> posts = getPayNbr.getEntities(Post.class, getForm());
		int i = 1; //starta på etta
		for(Post p : posts)
		{
			if(p.equals(post))
				return i;
			++i;
		}
		return -1;
	}

	@Override
	public Set<Receiver> getReceivers()
	{
		// Adds one receiver per non-removed player of each non-removed team to the superclass's
		// receivers.
		Set<Receiver> recvs = super.getReceivers();
		for(TeamSubPostWrapper tspw : getTeams().without("removed"))
		for(TeamPlayerSubPostWrapper tpspw : tspw.getPlayers().without("removed"))
			recvs.add(tpspw.getReceiver());
		return recvs;
	}
	
	public String getNotes() {
		return getPost().getValue(StandardForm.StandardFields.Notes).get();
	}

	public void setNotes(String notes) {
		getPost().getValue(StandardForm.StandardFields.Notes).set(notes);
	}

	@Override
	public boolean isMuted() {
		return getPost().getValue(RegClubFormImpl.RegClubFields.Muted).isTrue();
	}

	@Override
	public void setMuted(boolean muted) {
		getPost().getValue(RegClubFormImpl.RegClubFields.Muted).set(muted);
	}
	
	/**
	 * A null, empty or whitespace-only bank name means no banking info. Account and clearing are
	 * not checked.
	 */
	public boolean hasBankingInfo()
	{
		return !StringUtils.isBlank(getBank());
	}
	
	public String getBank() {
		return getPost().getValue(LocalRefereeForm.LocalRefereeFields.Bank).get();
	}

	public void setBank(String bank) {
		getPost().getValue(LocalRefereeForm.LocalRefereeFields.Bank).set(bank);
	}

	public String getBankAccount() {
		return getPost().getValue(LocalRefereeForm.LocalRefereeFields.BankAccount).get();
	}

	public void setBankAccount(String bankAccount) {
		getPost().getValue(LocalRefereeForm.LocalRefereeFields.BankAccount).set(bankAccount);
	}

	public String getBankClearing() {
		return getPost().getValue(LocalRefereeForm.LocalRefereeFields.BankClearing).get();
	}

	public void setBankClearing(String bankClearing) {
		getPost().getValue(LocalRefereeForm.LocalRefereeFields.BankClearing).set(bankClearing);
	}
	
	@Override
	public PrintWrapper<? extends RootPostWrapper> getPrintWrapper() {
		return new LeaguePostPrintWrapper(this, getForm().getEdition().getCup(), 
				getForm().getEdition(), getForm().getSubCup());
	}
}
