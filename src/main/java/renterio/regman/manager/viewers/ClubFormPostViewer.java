/*
 * Shows a club registration post as a set of tabs and works out the status banners above it.
 * createTabs picks which tabs to build from the user's regman resource on the cup, the cup's
 * enabled modules and the form's per-team arrival setting. refreshBanners runs an AsyncTask whose
 * runTask fills a banner list and whose updateGUI passes that list to setBanners. Which banners
 * appear depends on whether the post is removed or in test mode, and on whether the cup uses
 * invoices, online payments or neither. The remaining methods supply the message situation, print
 * data, id string and search text for a post, each casting the wrapped post to a club wrapper
 * type.
 */
package renterio.regman.manager.viewers;

import common.Util;
import common.context.Context;
import common.mail.util.Receiver;
import common.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.messages.MessageTemplate;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.OrderImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;
import modules.web.tools.EconomyTool;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;

import renterio.async.AsyncTask;
import renterio.dialog.MessageDialog;
import renterio.regman.manager.tabs.banner.Banner;
import renterio.regman.manager.tabs.banner.ExternalEconomyBanner;
import renterio.regman.manager.tabs.banner.InvoiceBanner;
import renterio.regman.manager.tabs.banner.PaymentWithRestBanner;
import renterio.regman.manager.tabs.banner.PaymentWithTopRestBanner;
import renterio.regman.manager.tabs.banner.RefundPaymentBanner;
import renterio.regman.manager.tabs.banner.RemovedBanner;
import renterio.regman.manager.tabs.banner.TestBanner;
import renterio.regman.manager.tabs.club.ClubFormCategoryTab_New;
import renterio.regman.manager.tabs.club.ClubFormCheckinTab;
import renterio.regman.manager.tabs.club.ClubFormContactTab;
import renterio.regman.manager.tabs.club.ClubFormEconomyTab;
import renterio.regman.manager.tabs.club.ClubFormOverviewTab;
import renterio.regman.manager.tabs.club.LeadersTab;
import renterio.regman.manager.tabs.club.LodgingAndProductsTab;
import renterio.regman.manager.tabs.club.PlayersTab;
import renterio.regman.manager.tabs.club.RegClubMessageTab;
import renterio.regman.manager.tabs.club.TransportTab;

public class ClubFormPostViewer extends TabbedPostViewer<StandardForm>{

	public ClubFormPostViewer(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void createTabs(TabFolder parent) {
		// Both flags are computed once: together they gate the overview, lodging and economy tabs,
		// while the message tab needs only the rights. Rights and superinvite are read from
		// formWrapper.sh's cup, but the module checks further down read the context's cup.
		boolean hasRegmanRights =  formWrapper.sh.getCup().hasResource(Context.getContext().getUser(), Cup.Resources.regman);
		boolean notsuperinvite = !formWrapper.sh.getCup().uses(Cup.Modules.superinvite);
		if(hasRegmanRights && notsuperinvite)
			new ClubFormOverviewTab(this).init();
		new ClubFormContactTab(this).init();
		new ClubFormCategoryTab_New(this).init();
		if((Context.getContext().getCup().uses(Cup.Modules.lodging) || Context.getContext().getCup().uses(Cup.Modules.webshop)) 
		&& notsuperinvite && hasRegmanRights){
			new LodgingAndProductsTab(this).init();
		}
		// With the transport module on, the tab is always added, but a warning dialog opens first
		// when arrival info is not per team. With the module off, the tab appears only when
		// arrival info is per team.
		if(Context.getContext().getCup().uses(Cup.Modules.transport)){
			boolean perteam = formWrapper.getForm().arrivalInformationPerTeam().isTrue();
			if(!perteam)  
				MessageDialog.openMessage("Ankomstinformation", "Ni har transportmodulen aktiverad, men har inställt att ankomstinformation ska anges per anmälan, inte per lag. \n"
								+ "Dessa två val är inte kompatibla med varandra. \nKontakta gärna CupManager.");
			new TransportTab(this).init();
		}else{
			boolean perteam = formWrapper.getForm().arrivalInformationPerTeam().isTrue();
			if(perteam)
				new TransportTab(this).init();
		}

		
		// The leaders tab is the only tab besides contact and category that every club post gets.
		new LeadersTab(this).init();
		if(formWrapper.sh.getCup().uses(Cup.Modules.players))
			new PlayersTab(this).init();
		if(notsuperinvite && hasRegmanRights)
			new ClubFormEconomyTab(this).init();
		if(hasRegmanRights) 
			new RegClubMessageTab(this).init();
		if(Context.getContext().getCup().uses(Cup.Modules.checkin)){
			new ClubFormCheckinTab(this).init();
		}
	}
	
	@Override
	protected void selectionChanged(PostWrapper post) {
		super.selectionChanged(post);
		// Banners are skipped when there is no selection, because runTask casts and reads post.
		if(post != null)
			refreshBanners();
	}
	
	@Override
	public void refreshBanners(){
		new AsyncTask(){
			
			// The list is a field of the anonymous task, so runTask fills it and updateGUI hands
			// the same list to setBanners.
			List<Banner> banners = new ArrayList<Banner>();

			@Override
			protected void updateGUI() {
				setBanners(post, banners);
			}

			@Override
			protected void runTask() {
				{
					// Assumes every post in this viewer wraps to a RegClubPostWrapper.
					RegClubPostWrapper rcpw = (RegClubPostWrapper) post;
					// A removed post gets only the RemovedBanner; the test and economy checks are
					// skipped.
					if(rcpw.actionMatches(Revision.Action.REMOVE))
						banners.add(new RemovedBanner());
					else{
						if(post.getPost().isTestMode())
							banners.add(new TestBanner());
						// Invoices take precedence, online payments are checked only without
						// invoices, and the last branch runs only when neither module is used.
						if(Context.getContext().getCup().uses(Cup.Modules.invoices)){
							ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
							Receipt r = cmw.getTeamCosts(true, rcpw.getTeams());
							FormattedReceipt fr;
							fr =  r.getFormatted();
							// This first check looks at the uninvoiced rest of all team costs in
							// the club's currency; the grouped check below looks only at the
							// registration fees under TeamSubFormImpl.
							boolean hasNotInvoicedCosts = !fr.getReceipt().getInvoiceRest().isEmpty(rcpw.getCurrency());

							fr = r.getFormatted();
							fr.groupBy(Form.class);
							FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class);
							boolean hasNotInvoicedTeamCosts = registrationFees != null && !registrationFees.getReceipt().getInvoiceRest().isEmpty(rcpw.getCurrency());
							
							if(hasNotInvoicedCosts || hasNotInvoicedTeamCosts)
								banners.add(new InvoiceBanner(hasNotInvoicedCosts, hasNotInvoicedTeamCosts));
						}else if(Context.getContext().getCup().uses(Cup.Modules.onlinePayments)){
							{
								// Costs are split into registration fees (the TeamSubFormImpl
								// group) and everything else; a missing registration group counts
								// as 0 cost and 0 paid.
								Receipt receipt = rcpw.getMoneyWrapper().getTeamCosts();
								FormattedReceipt fr = receipt.getFormatted();
								fr.groupBy(Form.class);
								FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class);
								FormattedReceipt otherFees = receipt.getFormatted().remove(TeamSubFormImpl.class);
								double totalCost = receipt.amount();
								double totalPayed = rcpw.getMoneyWrapper().getTotalPayed();
								double registrationCosts = registrationFees == null ? 0.0 : registrationFees.getReceipt().amount();
								double otherCosts = otherFees.getReceipt().amount();
								double registrationPayed = registrationFees == null ? 0.0 : registrationFees.getReceipt().payed();
								double otherPayed = otherFees.getReceipt().payed();
								// Example: registration 1000 with 600 paid, other 200 with 200
								// paid, so registration is short and total 1200 > paid 800, and
								// this block is entered. If some part is short but the total is
								// fully paid, control falls through to the refund check.
								if((registrationCosts > registrationPayed) || (otherCosts > otherPayed))
									if(totalCost > totalPayed){
										// A card-payment banner is offered only once the edition
										// carries the EditRegistration_Stop tag for this subcup.
										if(formWrapper.sh.getEdition().hasStatusTag(formWrapper.sh.getSubCup(), Edition.EditionStatusTags.EditRegistration_Stop)){
											PaymentSettings paymentSettings = PaymentSettingsImpl.byEdition(rcpw.getForm().getEdition());
											if(paymentSettings != null){
												EconomyTool.CardOptions payRegistrationCostsWithCard = null;
												EconomyTool.CardOptions payOtherCostsWithCard = null;
												// Domestic card options apply when the club's nation
												// equals the cup's or no international settings
												// exist; otherwise the international options apply.
												if(Util.equals(formWrapper.sh.getCup().getNation(), rcpw.getNation()) 
														|| !paymentSettings.hasInternationalSettings()){
													payRegistrationCostsWithCard = paymentSettings.getPayRegistrationCostsOptions();
													payOtherCostsWithCard = paymentSettings.getPayOtherCostsOptions();
												}else{
													payRegistrationCostsWithCard = paymentSettings.getPayInternationalRegistrationCostsOptions();
													payOtherCostsWithCard = paymentSettings.getPayInternationalOtherCostsOptions();
												}
												// The banner needs at least one part that is both
												// unpaid and not set to NotAllowed.
												if((payRegistrationCostsWithCard != EconomyTool.CardOptions.NotAllowed && (registrationCosts > registrationPayed)) 
														|| (payOtherCostsWithCard != EconomyTool.CardOptions.NotAllowed && (otherCosts > otherPayed)))
													banners.add(new ExternalEconomyBanner(rcpw));
											}
										}
										// Leaves runTask whether or not a banner was added, so an
										// underpaid post never reaches the refund check.
										return;
									}
								{
									// Looks for an order whose payment exceeds the costs
									// attributed to it. Example: payment 500, refunded 0, fee 10
									// gives 490; attributed costs of 400 < 490 add a
									// RefundPaymentBanner. The outer loop stops at the first such
									// order, so at most one refund banner is added.
									List<Order> orders = OrderImpl.byPost(rcpw.getPost());
									Outer : for(Order o : orders){
										receipt = rcpw.getMoneyWrapper().getTeamCosts();
										if(o.getPayment() != null){
											{
												if(receipt.filterBy(o.getPayment()).amount() < (o.getPayment().amount() - o.getRefunded() - o.getExternalFee())){
													Receipt.ReceiptBalance balance = rcpw.getMoneyWrapper().getTeamCosts().checkBalance();
													// The flag passed is true when the balance shows any
													// amount below.
													banners.add(new RefundPaymentBanner(rcpw, o, balance.below != 0.0));
													break Outer;
												}
											}
										}
									}				
								}
							}
						
						}else{
							ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
							Receipt.ReceiptBalance balance = cmw.getTeamCosts().checkBalance();
							// A positive above gives PaymentWithTopRestBanner. Otherwise, when
							// below > 0, the loop adds a single PaymentWithRestBanner if any
							// payment has a positive rest.
							if(balance.above > 0 && !Context.getContext().getCup().uses(Cup.Modules.invoices) && !Context.getContext().getCup().uses(Cup.Modules.onlinePayments))
								banners.add(new PaymentWithTopRestBanner(rcpw));
							else if(balance.below > 0)
								for(Payment p : cmw.getPayments())
									if(p.rest() > 0){
										banners.add(new PaymentWithRestBanner(rcpw));
										break;
									}
						}
					}
				}
			}
		}.start();
	}
	
	public MessageTemplate.MessageSituation getMessageSituation() {
		return MessageTemplate.MessageSituation.StandardForm;
	}
	
	public TreeNode createPrintData(Post post) {
		// Casts the wrapped post to StandardPostWrapper and builds print data with the cup,
		// edition and subcup of formWrapper.sh.
		return new StandardPostPrintWrapper((StandardPostWrapper) post.wrap(), formWrapper.sh.getCup(), formWrapper.sh.getEdition(), formWrapper.sh.getSubCup()).getPrintData();
	}
	
	@Override
	public String getIdString(Post element) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper) element.wrap();
		// Uses the registration number as the id, replacing the base class's numeric id.
		return rcpw.getRegistrationNumber();
	}
	
	@Override
	public String getExtraSearchData(Post element) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper) element.wrap();
		// Builds the name, a space, each receiver's name and email (with no separator between
		// receivers), then the numeric public access code of each team not marked "removed", each
		// code preceded by a space.
		StringBuilder sb = new StringBuilder();
		sb.append(rcpw.getNameString());
		sb.append(" ");
		for(Receiver r : rcpw.getReceivers())
			sb.append(r.name + " " + r.email);
		for(TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")){
			sb.append(" ");
			sb.append(tspw.getNumericPublicAccessCode());
		}
		return sb.toString();
	}

}
