/*
 * Wraps an extra cost line under a team post, holding description, unit cost, VAT settings, count
 * and an external payment source as post values. Setting any status refreshes the cost's money
 * wrapper, and approval also manifests the cost. Manifesting resolves to the registration club of
 * the team's parent post. Down-payment costs take their description from a shared localized text
 * instead of the stored one.
 */
package modules.regman.wrap.club;

import common.name.Name;
import common.name.NameImpl;

import modules.common.iface.Language;
import modules.common.impl.TextImpl;
import modules.cup.iface.RegistrationClub;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.club.TeamCostSubFormImpl;
import modules.regman.wrap.SubPostWrapper;
import modules.regman.wrap.economy.TeamCostMoneyWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class TeamCostSubPostWrapper extends SubPostWrapper<TeamSubPostWrapper> {

	private static final long serialVersionUID = 5634260283928530445L;
	
	/**
	 * Representerar sekundära kostnader för ett lag.
	 */

	public enum CostFields { 
		
		/**
		 * Vad det säljs (text)
		 */
		Description,
		
		/**
		 * Pris per person? (integer cents)
		 */
		Cost, 
		
		/**
		 * Hur många procent moms (exklusive noVatLimit) (integer)
		 */
		VatPercentage, 
		
		/**
		 * Under hur mycket i cents är det moms-fritt (moms ska dock 
		 * redovisas, men är 0%)
		 */
		NoVatLimit,
		
		/**
		 * Extern betalkälla (enum)
		 */
		ExternalSource, 
		
		/**
		 * Antal (integer)
		 */
		Count};
		
		/**
		 * Where the cost is paid from. None is what getExternalSource returns when no value is
		 * stored.
		 */
		public enum ExternalSource {
		Hospitality, Stripe, DownPayment, None
	};
	
	public TeamCostSubPostWrapper(Post post) {
		super(post);
	}

	@Override
	public TeamSubPostWrapper getParent() {
		// The parent comes from the parent post's own wrap and is cast, so it must wrap as a team
		// sub-post.
		return (TeamSubPostWrapper)getParentPost().wrap();
	}
	
	@Override
	public TeamCostSubFormImpl getForm() {
		return (TeamCostSubFormImpl) super.getForm();
	}

	@Override
	public Name getName() {
		// Every cost gets the same fixed translated name, whatever its field values are.
		Name name = new NameImpl("name", common.T.T("Nåt bättre"));
		return name;
	}
	
	/**
	 * Builds a new money wrapper on each call, so nothing is kept between calls on this object.
	 */
	public TeamCostMoneyWrapper getMoneyWrapper()
	{ return new TeamCostMoneyWrapper(this); }
	
	@Override
	protected void doSetStatus(Revision.Status status, PostRevision revision)
	{ 
		// The money update runs for every status, not only for approval.
		getMoneyWrapper().update();
		if(status == Revision.Status.APPROVED)
			manifest();
	}

	@Override
	protected RegistrationClub doManifest()
	{ return getParent().getParent().getRegClub(); }

	@Override
	public void removeManifestation() { ; }
	
	public String getDescription() { return getPost().getValue(CostFields.Description).get(); }
	public void setDescription(String description) { getPost().getValue(CostFields.Description).set(description); }

	public String getDescription(Language language) {
		if(getExternalSource() == ExternalSource.DownPayment)
			return TextImpl.getStatic("Registration.Lodging.DownPayment.CostLabel").get(language);
		return getDescription();
	}
	
	public int getCost() { return getPost().getValue(CostFields.Cost).getInt(); }
	public void setCost(int cost) { getPost().getValue(CostFields.Cost).set(cost); }

	public int getCount() { return getPost().getValue(CostFields.Count).getInt(); }
	public void setCount(int cost) { getPost().getValue(CostFields.Count).set(cost); }

	/**
	 * The limit is stored as an integer number of cents and widened to double on read.
	 */
	public double getNoVatLimit() { return getPost().getValue(CostFields.NoVatLimit).getInt(); }
	public void setNoVatLimit(int noVatLimit) { getPost().getValue(CostFields.NoVatLimit).set(noVatLimit); }

	public int getVatPercentage() { return getPost().getValue(CostFields.VatPercentage).getInt(); }
	public void setVatPercentage(int vatPercentage) { getPost().getValue(CostFields.VatPercentage).set(vatPercentage); }
	
	public void setExternalSource(ExternalSource source)
	{ getPost().getValue(CostFields.ExternalSource).setEnum(source); }
	
	public ExternalSource getExternalSource()
	{ return getPost().getValue(CostFields.ExternalSource).getEnum(ExternalSource.None); }
}
