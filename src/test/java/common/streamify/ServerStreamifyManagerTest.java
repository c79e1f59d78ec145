/*
 * Checks the request the server makes to Streamify when an arena's live source is removed, by
 * reading the task server's log of outside requests instead of any reply. The test logs in and
 * builds a Swedish cup with an edition. It registers an API consumer with the STREAMIFY end point
 * and a key for that cup, and makes a stream for a new arena. It then removes the stream's live
 * source and reads the newest log row tagged streamify.
 */
package common.streamify;

import static org.junit.Assert.assertTrue;

import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.schedule.impl.ArenaImpl;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;
import modules.web.website.iface.StreamifyStream;
import modules.web.website.impl.StreamifyStreamImpl;

import org.junit.Test;

/**
 * The calls the server's ServerStreamifyManager makes to Streamify, as the task server's log of
 * outside requests shows them (Streamify itself is not reached from here).
 */
public class ServerStreamifyManagerTest {

	@Test
	public void removingAnArenasLiveSourceDeletesThatStream() throws Exception {
		TestServer.connect();
		TestServer.createUser("streamify@server.test", "secret");
		assertTrue(Client.login("streamify@server.test", "secret"));
		Nation sweden = NationImpl.getByCode.getEntity("se");
		Cup cup = new CupBuilder("Streamify Cup", null, sweden.getDefaultLanguage()).address("Storgatan 1", "411 05", "Göteborg", sweden).build();
		Context.getContext().setCupId(cup.getId());
		// The edition's day is the current time.
		Edition edition = new EditionBuilder(cup, "2030").day(System.currentTimeMillis()).build();
		// The consumer gets its end point and key and is added to the cup before the stream is
		// made, so it is in place when the removal runs.
		ApiConsumer consumer = EntityFactory.construct(ApiConsumerImpl.class, "Streamify");
		consumer.setEndPoint("STREAMIFY");
		consumer.setApiKey("token-1");
		consumer.addCup(cup);
		StreamifyStream source = StreamifyStreamImpl.construct(cup, edition, EntityFactory.construct(ArenaImpl.class, cup), "stream-1");

		// as the schedule's arena menu removes the live source
		try {
			// The test relies on the request being logged even when this call fails for want of an
			// answer.
			source.removeLiveStream();
		} catch (RuntimeException e) {
			// no Streamify answers here
		}
		try (Connection c = TestServer.connect(TestServer.DATABASE);
				ResultSet rs = c.createStatement().executeQuery("SELECT url FROM public.externalRequestsLog WHERE tag = 'streamify' ORDER BY id DESC LIMIT 1")) {
			assertTrue(rs.next());
			// Only the prefix up to the "?" is compared: the DELETE method and the stream id at
			// the end of the path, whatever query string follows.
			assertTrue(rs.getString(1), rs.getString(1).startsWith("DELETE https://api.streamingbolaget.se/live/stream/stream-1?"));
		}
	}
}
