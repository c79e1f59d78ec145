/*
 * Calls the test push service for WebCup's cup twice: once without a session, which is refused as
 * not cupAdmin, and once with a login session, which gets status 0.
 */
package modules.web.service;

import static org.junit.Assert.assertTrue;

import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.junit.Test;

/**
 * The test push of a cup's app (/service/SendPushNotificationService), sent by the cup's admin.
 */
public class SendPushNotificationServiceTest {

	@Test
	public void onlyTheCupAdminSendsATestPush() throws Exception {
		WebCup.build();
		String service = "/" + WebCup.cup.getId() + ",service/SendPushNotificationService?address=device1&method=GCM";
		TestWebServer.Answer visitor = TestWebServer.get(TestWebServer.REG_HOST, service);
		assertTrue(visitor.body, visitor.body.contains("You are not 'cupAdmin'"));
		// The session cookie from TestWebServer.login is the last request argument; the visitor
		// call above passes none.
		TestWebServer.Answer admin = TestWebServer.request("GET", TestWebServer.REG_HOST, service, null, null, TestWebServer.login(TestWebServer.REG_HOST));
		assertTrue(admin.body, admin.body.contains("status=\"0\""));
	}
}
