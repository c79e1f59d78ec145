/*
 * Builds the printable tree for a single payment directly inside getPrintData, without a task. The
 * Payment root holds the cup's own details plus the CupPrintWrapper tree, then the payment's
 * amount, used value, date, method, payer, registrator and currency. Below those comes the tree of
 * the post it was paid for. When that post wraps to a StandardPostWrapper, the club's team-cost
 * receipt is narrowed to this payment, grouped, and appended through ReceiptPrintWrapper.
 */
package modules.regman.wrap.util;

import common.tree.TreeNode;

import java.text.SimpleDateFormat;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.wrap.CupPrintWrapper;
import modules.print.PrintWrapper;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;

@SuppressWarnings("serial")
public class PaymentPrintWrapper extends PrintWrapper<Payment> {
	private static final long serialVersionUID = -77695461813333704L;

	public PaymentPrintWrapper(Object item, Cup cup, Edition edition, SubCup subcup) {
		super(item, cup, edition, subcup);
	}

	@Override
	public TreeNode getPrintData() {
		TreeNode node = new TreeNode("Payment");

		// cup
		{
			TreeNode cupnode = node.addChild("Cup");
			Organizer organizer = cup.getOrganizer();
			// orgNumber is set only when the cup has an organizer.
			if (organizer != null) {
				cupnode.setAttribute("orgNumber", organizer.getOrgNumber());
			}

			cupnode.setAttribute("name", cup.getNameString());
			cupnode.setAttribute("phone", cup.getPhone());
			cupnode.setAttribute("email", cup.getEmail());

			EntityAddressWrapper eaw = new EntityAddressWrapper(cup);
			cupnode.setAttribute("street", eaw.getStreet());
			cupnode.setAttribute("postal", eaw.getPostal());
			cupnode.setAttribute("city", eaw.getCity());
			// The country name is rendered in the cup's default language.
			cupnode.setAttribute("country", eaw.getNation().getNameString(cup.getDefaultLanguage()));

			// The full cup tree is attached to the Payment root, beside the Cup node rather than
			// inside it. The cup is passed both as the item and as the cup.
			node.addChild(new CupPrintWrapper(cup, cup, edition, subcup).getPrintData());
		}

		node.setAttribute("amount", item.amount());
		node.setAttribute("used", item.used());
		node.setAttribute("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(item.getDate()));
		node.setAttribute("method", item.getPaymentMethod());

		TreeNode payernode = node.addChild("Payer");
		payernode.setAttribute("name", item.getPayerName());

		TreeNode registratornode = node.addChild("Registrator");
		// Registrator name falls back to an empty string when no user registered the payment.
		registratornode.setAttribute("name", item.getRegistratorUser() == null ? "" : item.getRegistratorUser().getEmail());

		// A payment without its own currency is printed with the cup's default currency code.
		if (item.getCurrency() == null) {
			TreeNode currencyNode = node.addChild("Currency");
			currencyNode.setAttribute("name", cup.getDefaultCurrency().getCode());
		} else {
			TreeNode currencyNode = node.addChild("Currency");
			currencyNode.setAttribute("name", item.getCurrency().getCode());
		}

		// The post's print tree is nested one level down, under a Post child.
		TreeNode post = PostPrintWrapper.getData(item.getPost().wrap());
		node.addChild("Post").addChild(post);

		if (item.getPost().wrap() instanceof StandardPostWrapper) {
			StandardPostWrapper spw = (StandardPostWrapper) item.getPost().wrap();
			ClubMoneyWrapper cmw = new ClubMoneyWrapper(spw);

			Receipt r = cmw.getTeamCosts();
			// filterBy narrows the receipt to lines for this payment before formatting. groupBy
			// then groups the lines by the listed types in the order given.
			r.filterBy(item);
			FormattedReceipt fr = new FormattedReceipt(r);
			fr.groupBy(
					Form.class, TeamCostSubPostWrapper.class,
					LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class, TransportMoneyWrapper.TransportDirections.class, Money.MoneyType.class);

			node.addChild(new ReceiptPrintWrapper(fr).getData());
		}

		return node;
	}

}
