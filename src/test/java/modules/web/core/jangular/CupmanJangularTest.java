package modules.web.core.jangular;

import static org.junit.Assert.assertTrue;

import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import modules.EntityFactory;
import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.util.CupBuilder;
import modules.web.core.WebMain;

import org.junit.Test;
import org.mortbay.jetty.Server;

public class CupmanJangularTest {

	@Test
	public void theRegistrationPageOffersTheCategoriesOfTheCupsForm() throws Exception {
		TestServer.connect();
		TestServer.createUser("jangular@web.test", "secret");
		Client.login("jangular@web.test", "secret");

		Language en = (Language) LanguageImpl.getByCode.getEntity("en");
		if (en == null)
			en = EntityFactory.construct(LanguageImpl.class, "en", "English");
		Currency sek = CurrencyImpl.createCurrency("sek", "Svenska kronor");
		Nation sweden = (Nation) NationImpl.getByCode.getEntity("se");
		if (sweden == null)
			sweden = EntityFactory.construct(NationImpl.class, "Sverige", "se", en, sek);
		Cup cup = EntityFactory.construct(CupImpl.class, en, sek, en);
		Context.getContext().setCupId(cup.getId());
		new EntityAddressWrapper(cup).setNation(sweden);
		Edition edition = EntityFactory.construct(EditionImpl.class, cup);
		SubCup sc = EntityFactory.construct(SubCupImpl.class, cup, EntityFactory.construct(SportImpl.class));
		CategoryImpl.create(cup, edition, sc).setName("Boys 12");
		CupBuilder.createForm(edition, sc);

		Server web = WebMain.start("127.0.0.1", 0);
		try {
			URL page = new URL("http://127.0.0.1:" + web.getConnectors()[0].getLocalPort() + "/" + cup.getId() + "/j/public/reg");
			String html;
			try (InputStream in = page.openStream()) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(html, html.contains(">Boys 12 </option>"));
		} finally {
			web.stop();
		}
	}
}
