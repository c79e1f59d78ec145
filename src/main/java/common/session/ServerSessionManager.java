/*
 * Stores sessions as rows of a sessions table and runs each operation as SQL through a prebuilt
 * Query. Each query text is a format template whose %s and %d slots are filled from the call's
 * arguments. String ids pass through escapeLiteral before being placed inside quotes. Reading a
 * session also pings it, which sets lastaccess to the current epoch time in milliseconds. Creating
 * a session inserts a random id and then reads that row back.
 */
package common.session;

import common.cache.NoCache;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.security.SecureRandom;
import java.util.Random;

public class ServerSessionManager extends SessionManager {

	@NoCup @NoCache
	private static final Query query_getSession = new Query(ServerSessionManager.class, 1, "SELECT * FROM sessions WHERE sessionid = '%s'");

	@NoCup @Taint(value=Taints.log)
	private static final Query query_createSession = new Query(ServerSessionManager.class, 2, "INSERT INTO sessions (sessionid) VALUES ('%s')");

	@NoCup @Taint(value=Taints.log)
	private static final Query query_pingSession = new Query(ServerSessionManager.class, 3,"UPDATE sessions SET lastaccess = EXTRACT(EPOCH FROM NOW())*1000 WHERE sessionid = '%s'");

	@NoCup @Taint(value=Taints.log)
	private static final Query query_setSessionIntField = new Query(ServerSessionManager.class, 4,"UPDATE sessions SET %s = %d WHERE sessionid = '%s'");

	@NoCup @Taint(value=Taints.log)
	private static final Query query_expireSessions = new Query(ServerSessionManager.class, 5,"DELETE FROM sessions WHERE lastaccess < EXTRACT(EPOCH FROM NOW())*1000 - %d");

	@NoCup @Taint(value=Taints.log)
	private static final Query query_removeSession = new Query(ServerSessionManager.class, 6,"DELETE FROM sessions WHERE sessionid = '%s'");


	// Session ids must not be predictable
	private static Random random = new SecureRandom();

	private static String generateSessionId() {
		// Yields at most 16 lowercase hex digits from a 64-bit value. Leading zeros are dropped,
		// so shorter ids occur, and a negative long prints as its unsigned form (-1 gives
		// ffffffffffffffff).
		String sessionId = Long.toHexString(random.nextLong());
		return sessionId;
	}

	public ServerSessionManager() { }

	private static String escapeLiteral(String value) {
		if ( value == null ) return null;
		// Null passes through as null. Otherwise backslashes and single quotes are doubled, so
		// a\'b becomes a\\''b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public Session getSession(String id) {
		DataSet ds = query_getSession.runQuery(escapeLiteral(id));
		// A missing row yields null. For a found row, the Session is built from data read before
		// the ping, so it carries the earlier lastaccess value.
		if ( ds.next() ) {
			ping(id);
			return new Session(ds);
		} else {
			return null;
		}
	}

	private void ping(String id) {
		query_pingSession.executeQuery(escapeLiteral(id));
	}
	
	@Override
	public Session newSession() {
		String id = generateSessionId();
		query_createSession.executeQuery(escapeLiteral(id));
		// Reading back through getSession builds the result from the stored row and also pings it.
		return getSession(id);
	}

	@Override
	public void update(String sessionId, String field, int value) {
		query_setSessionIntField.executeQuery(field, value, escapeLiteral(sessionId));
	}

	@Override
	public void remove(Session session) {
		query_removeSession.executeQuery(escapeLiteral(session.getId()));
	}
}
