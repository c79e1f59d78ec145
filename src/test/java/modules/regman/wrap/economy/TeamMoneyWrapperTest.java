/*
 * Registers clubs through the same wrappers the registration pages use, then checks the money side
 * on a live test server. A once-per-class setup builds a cup, edition, sub cup, priced category,
 * form, bus and school lodging. register then builds each club's post tree. The tests read the
 * club's receipt as the server builds it, create a registration-fee invoice twice, and pay and
 * part-refund that invoice. Each test registers its own club, so the tests share the setup but not
 * their posts.
 */
package modules.regman.wrap.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import common.client.Client;
import common.context.Context;
import common.server.TestServer;
import common.task.TaskManager;

import java.util.Arrays;

import modules.EntityFactory;
import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.util.CupBuilder;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.iface.TransportAlternative;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.TransportAlternativeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.junit.BeforeClass;
import org.junit.Test;

public class TeamMoneyWrapperTest {
	/**
	 * Created once in the class setup and used by every register call.
	 */
	private static StandardFormImpl form;
	private static Category category;
	private static TransportAlternative bus;
	private static LodgingAlternative school;

	@BeforeClass
	public static void edition() throws Exception {
		TestServer.connect();
		TestServer.createUser("economy@regman.test", "secret");
		// The login is the user whose client the later server tasks run as.
		Client.login("economy@regman.test", "secret");

		Language sv = LanguageImpl.svenska();
		Currency sek = CurrencyImpl.sek();
		Nation sweden = NationImpl.getByCode.getEntity("se");
		Cup cup = EntityFactory.construct(CupImpl.class, sv, sek, sv);
		// The context cup id is set to the new cup before anything below is built for it.
		Context.getContext().setCupId(cup.getId());
		EntityAddressWrapper address = new EntityAddressWrapper(cup);
		address.setStreet("Storgatan 1");
		address.setPostal("39231");
		address.setCity("Kalmar");
		address.setNation(sweden);
		Edition edition = EntityFactory.construct(EditionImpl.class, cup);
		SubCup sc = EntityFactory.construct(SubCupImpl.class, cup, EntityFactory.construct(SportImpl.class));
		category = CategoryImpl.create(cup, edition, sc);
		// The category's local price in this sub cup and edition is the team fee, 1000 on the
		// receipt and invoice.
		category.getLocal(sc, edition).setPrice(new Price(1000, 0, 6));
		form = CupBuilder.createForm(edition, sc);

		// The bus costs 300 for a return journey, 200 for arrival only and 150 for departure only.
		bus = EntityFactory.construct(TransportAlternativeImpl.class, "Buss", edition);
		bus.setHasReturnJourneyPrice(true);
		bus.setReturnJourneyPrice(300);
		bus.setHasSingleJourneyPrice(true);
		bus.setArrivalJourneyPrice(200);
		bus.setDepartureJourneyPrice(150);

		school = EntityFactory.construct(LodgingAlternativeImpl.class, "Skola", EntityFactory.construct(LodgingTypeImpl.class, "Skola"), edition);
		// The school costs 450 per person.
		school.setPrice(450);
	}

	/**
	 * A club registered as the registration pages do it: one team with lodging for 12, and a bus
	 * for 12 both ways and 2 more on arrival only.
	 */
	private static RegClubPostWrapper register(String club) {
		RegClubPostWrapper rcpw = form.createPost();
		rcpw.setName(club);
		rcpw.setStatus(Revision.Status.PENDING);

		TeamSubPostWrapper tspw = form.getTeamSubForm().createPost();
		tspw.setParent(rcpw);
		// Relating the team to the priced category gives it the team fee.
		tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);

		LodgingSubPostWrapper lspw = tspw.addLodging(school, null);
		lspw.setPersons(12);
		lspw.setStatus(Revision.Status.PENDING);

		TeamArrivalSubPostWrapper taspw = tspw.addArrivalPost();
		taspw.setTransportActive(true);
		taspw.setArrivalActive(true);
		taspw.setArrivalTransportAlternative(bus);
		// With 14 arriving and 12 departing, 12 persons travel both ways and 2 travel on arrival
		// only.
		taspw.setArrivalPersons(14);
		taspw.setDepartureActive(true);
		taspw.setDepartureTransportAlternative(bus);
		taspw.setDeparturePersons(12);
		taspw.setStatus(Revision.Status.PENDING);

		// The team's own status is set last, after its lodging and arrival sub posts exist.
		tspw.setStatus(Revision.Status.PENDING);
		return rcpw;
	}

	@Test
	public void aTeamWithTransportAndLodgingGetsItsCostsOnTheClubReceipt() throws Exception {
		RegClubPostWrapper rcpw = register("Kalmar FF");

		// Read as the client's costs table reads it: the receipt is built on the server.
		FormattedReceipt receipt = ((ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask(rcpw))).getReceipt();
		// Traced: team fee 1000, lodging 12×450 = 5400, round trips 12×300 = 3600 and 2×200 = 400
		// on arrival, 10400 in all.
		assertEquals(1000 + 12 * 450 + 12 * 300 + 2 * 200, receipt.getReceipt().amount(), 0.001);

		// The receipt is grouped first by sub form and then by transport direction.
		receipt.groupBy(Form.class, TransportMoneyWrapper.TransportDirections.class);
		// The team sub form carries only the 1000 fee.
		assertEquals(1000, receipt.getChildByClass(TeamSubFormImpl.class).getReceipt().amount(), 0.001);
		FormattedReceipt transport = receipt.getChildByClass(TeamArrivalSubFormImpl.class);
		assertEquals(12, transport.getChild(TransportMoneyWrapper.TransportDirections.RoundTrip).getReceipt().count());
		assertEquals(2, transport.getChild(TransportMoneyWrapper.TransportDirections.Arrival).getReceipt().count());
		// Nobody departs without also arriving, so there is no departure-only group.
		assertNull(transport.getChild(TransportMoneyWrapper.TransportDirections.Departure));
	}

	@Test
	public void anInvoiceIsBuiltForAClubsRegistrationFees() throws Exception {
		RegClubPostWrapper rcpw = register("IFK Berga");

		Invoice invoice = InvoiceFactory.createRegistrationFeeInvoice(rcpw, 30, null);
		// The invoice holds only the 1000 fee, not the lodging or the transport.
		assertEquals(1000, invoice.getToPay(), 0.001);
		// Nothing new to invoice the second time.
		assertNull(InvoiceFactory.createRegistrationFeeInvoice(rcpw, 30, null));
	}

	@Test
	public void aPartRefundOnAnInvoiceTakesBackOnlyThatPart() throws Exception {
		RegClubPostWrapper rcpw = register("Hovslatts IK");
		Invoice invoice = InvoiceFactory.createRegistrationFeeInvoice(rcpw, 30, null);
		// The fee money is the invoice's first money.
		MoneyImpl fee = invoice.getMoneys().get(0);
		Payment payment = PaymentImpl.construct("Kassor", "kassor@hovslatt.test", rcpw, 1000, false);
		// The payment of 1000 covers the fee in full.
		invoice.pay(payment, fee, 1000);

		// A refund is a payment with a negative amount.
		Payment refund = PaymentImpl.construct("Kassor", "kassor@hovslatt.test", rcpw, -400, false);
		// The refund takes back 400 of the fee, leaving 1000 − 400 = 600 paid.
		assertEquals(400, invoice.refund(refund, Arrays.asList(payment), fee, 400), 0.001);
		assertEquals(600, invoice.payed(fee), 0.001);
	}
}
