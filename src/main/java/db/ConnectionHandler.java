package db;

import common.Tuple;
import common.Util;
import common.context.Context;
import common.log.Logga;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;

/**
 * Datahanterare. Tanken är att ett och samma objekt ska vara inblandat mellan
 * varje databashändelse. Tar hand om fördelningen av anslutningar och hantering
 * av transaktioner.
 */
public abstract class ConnectionHandler {
	static {
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			System.err.println("Kunde inte ladda SQL-drivrutin; antar trigger/procedur.");
		}
	}
	private static final int DEFAULT_POOL_SIZE = 32;

	/** En extra check på att query inte tar för lång tid. */
	private static final int EXECTIMEOUT = 10000;

	private class PingThread extends Thread {
		private boolean open = true;

		public PingThread() {
			super("PingThread");
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				Thread.sleep(1000 * 30);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			while (open) {
				Connection c = null;
				long wait = 0;
				try {
					c = pullConnection();
					wait = 1000 * 10;
					Logga.Debug("ConnectionHandler", "Ping! (Connection: " + c.toString().replaceFirst("^.*@", "") + ")");
					c.createStatement().executeQuery("SELECT 1 AS PING");
					giveConnection(c);
				} catch (SQLException e1) {
					Logga.Debug("ConnectionHandler", "Connection lost: " + e1.getMessage());
					wait = 0;
					connections.remove(c);
					prepared.remove(c);
					try {
						c = openConnection();
						Logga.Debug("ConnectionHandler", "Successfull reconnect ("+c+")");
						prepared.put(c, new HashSet<>());
						connections.add(c);
						giveConnection(c);
					} catch (DatabaseException e) {
						Logga.Debug("ConnectionHandler", "Failed to open new connection: " + e1.getMessage());
						Logga.Crash(e);
					}
				} catch (DatabaseException e) {
					Logga.Crash(e);
					wait = 1000 * 60 * 5; // 5 minutes
				}

				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void close() {
			open = false;
		}
	}

	private class WatchDog extends Thread {
		public WatchDog() {
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(1000*10);
				} catch (InterruptedException e) {}
				monitorStatements();
			}
		}
	}
	
	private Queue<Connection> pool = new LinkedList<>();
	private Set<Connection> connections = new HashSet<>();
	private Map<Thread, Connection> transactions = new HashMap<>();
	private Map<Connection,Set<String>> prepared = new HashMap<>();
	private Map<Statement, Tuple<String, Long>> statements = new HashMap<>();
	private PingThread pingThread;
	private int poolSize;

	/**
	 * Constructor using the default pool size.
	 */
	public ConnectionHandler() {
		this(DEFAULT_POOL_SIZE);
	}
	
	public ConnectionHandler(int poolSize) {
		this.poolSize = poolSize;
	}

	/**
	 * Open database
	 * @throws DatabaseException
	 *             Database connection failed
	 */
	public void open() throws DatabaseException {
		if (!connections.isEmpty()) {
			throw new DatabaseException("Connectionhandler is already open!");
		}
		
		for (int i=0; i<poolSize; i++) {
	    Connection con = openConnection();
			prepared.put(con, new HashSet<>());
			connections.add(con);
			pool.add(con);
	    Logga.Debug("Database", "Connected connection [" + (i+1)+"/" + poolSize + "]: " + con);
		}
		pingThread = new PingThread();
		pingThread.start();
		_notifyAll();
	}

	public abstract Connection openConnection() throws DatabaseException;

	/**
	 * Close database
	 * @throws DatabaseException
	 */
	public void close() throws DatabaseException {
		if (pingThread != null) {
			pingThread.interrupt();
			pingThread.close();
			try {
				pingThread.join();
			} catch (InterruptedException e) {
				//Not important that it terminates instantly
			}
		}
		
		try {
			pool.clear();
			for (Connection c : connections) {
				c.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			connections.clear();
			_notifyAll();
		}
	}

	private synchronized void _notifyAll() {
		notifyAll();
	}

	/**
	 * Starts a transaction if one has not already been begun.
	 * @throws DatabaseException
	 */
	public synchronized void begin() throws DatabaseException {
		if (transactions.containsKey(Thread.currentThread())) {
			return;
		}
		
		while (pool.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Connection c = pullConnection();
		transactions.put(Thread.currentThread(), c);
		executeQuery("BEGIN", c);
	}

	/**
	 * Roll back the current transaction and release the DB connection.
	 * @throws DatabaseException
	 */
	public synchronized void rollback() throws DatabaseException {
		if (!transactions.containsKey(Thread.currentThread())) {
			return;
		}
		
		executeQuery("ROLLBACK", getConnection());
		Connection c = transactions.remove(Thread.currentThread());
		giveConnection(c);
	}
	
	/**
	 *	Försök att rulla tillbaka transaktionen som hör till given tråd.
	 * @param thread
	 */
	public synchronized void rollback(Thread thread) {
		Connection c = transactions.get(thread);
		if (c != null) {
			try {
				executeQuery("ROLLBACK", c);
			} catch (DatabaseException e) {
				Logga.Debug("ConnectionHandler", "Forced rollback failed due to :" + e.getMessage());
				Logga.Crash(e);
			}
			transactions.remove(thread);
			giveConnection(c);
		}
	}
	
	public synchronized void rollback(String threadId) {
		Thread t = null;
		for(Thread tra : transactions.keySet()) {
			if(tra.toString().equals(threadId)) {
				t = tra;
			}
		}
		rollback(t);
	}

	/**
	 * Commit the current transaction and release the DB connection.
	 * @throws DatabaseException
	 */
	public synchronized void commit() throws DatabaseException {
		if (!transactions.containsKey(Thread.currentThread())) {
			return;
		}
		executeQuery("COMMIT", getConnection());
		Connection c = transactions.remove(Thread.currentThread());
		giveConnection(c);
	}

	/** Execute generic query. (NON-PREPARE)
	 * @param query
	 * @return Amount of affected rows.
	 * @throws DatabaseException
	 *
	 */
	protected int executeQuery(String query, Connection connection) throws DatabaseException {
		return executeQuery(query, connection, EXECTIMEOUT);
	}

	/**
	 * Execute query using a connection pulled from the pool.
	 * @param query
	 * @return Number of affected rows.
	 * @throws DatabaseException
	 */
	public int executeQuery(String query) throws DatabaseException {
		Connection connection = pullConnection();
		try {
			return executeQuery(query, connection, EXECTIMEOUT);
		} finally {
			giveConnection(connection);
		}
	}

	/**
	 * Execute generic query.
	 * @param query
	 * @return Amount of affected rows.
	 * @throws DatabaseException
	 *
	 */
	protected int executeQuery(String query, Connection connection, long timeout) throws DatabaseException {
		try {
			Statement statement = connection.createStatement();
			begin(statement, query, timeout);
			int result = 0;

			result = statement.executeUpdate(query);

			end(statement);
			Logga.Debug("Execute", Thread.currentThread() + ": " + query);
			statement.close();
			return result;
		} catch (SQLException e) {
			// The connection belongs to a transaction, which is rolled back.
			if (transactions.values().contains(connection)) {
				if (!query.trim().equalsIgnoreCase("ROLLBACK")) {
					executeQuery("ROLLBACK", connection);
				}
				Connection c = transactions.remove(Thread.currentThread());
				giveConnection(c);
			}
			throw new DatabaseException(e);
		}
	}

	/**
	 * Execute a generic query with a formatted string. This is NON-PREPARED and will be built
	 * once for every execute. Usefull for small simple tasks that does not see reuse.
	 * @param query
	 * @param parameters
	 *
	 * @return Number of affected rows.
	 * @throws DatabaseException
	 */
	public int executeQuery(Query query, List<QueryParameter> parameters)
			throws DatabaseException {

		Connection connection = null;
		boolean pulled = false;
		if (transactions.containsKey(Thread.currentThread())) {
			connection = transactions.get(Thread.currentThread());
		} else {
			connection = pullConnection();
			pulled = true;
		}
		try {
			return executeQuery(generateQueryString(query, parameters), connection, query.getTimeout());
		} finally {
			if (pulled) {
				giveConnection(connection);
			}
		}
	}

	/**
	 * Executes a generic query with the connection handler FORMATTING the query string. This will
	 * mean that the connectionhandler will take query and a list of parameters and merge this into a single
	 * string which is then operated on. This will mean no prepare statement will be used.
	 * @param query
	 * @param parameters
	 * @return A dataset with the query results.
	 * @throws DatabaseException
	 */
	public DataSet runQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
		return runQuery(generateQueryString(query, parameters), query.getTimeout(), query.isTainted());
	}

	/**
	 * This is the bottom of the hierarchy for query executions and is here we will actually execute a business query
	 * to the database.
	 * @param query
	 * @param timeout
	 * @param tainted This query contains tainted data, therefore we NEED to activate the escape parser.
	 * @return A dataset with the query results.
	 * @throws DatabaseException
	 */
	public DataSet runQuery(String query, long timeout, boolean tainted) throws DatabaseException {
		Connection connection = null;
		boolean pulled = false;
		if (transactions.containsKey(Thread.currentThread())) {
			connection = transactions.get(Thread.currentThread());
		} else {
			connection = pullConnection();
			pulled = true;
		}

		try {
			Statement statement = connection.createStatement();
			// Hantera inte input från GUI:n utan kontroller.
			statement.setEscapeProcessing(tainted);

			begin(statement, query, timeout);
			long time = System.currentTimeMillis();
			ResultSet rs = statement.executeQuery(query);

			long duration = System.currentTimeMillis() - time;
			end(statement);
			Logga.Debug("Query", Thread.currentThread() + ": " + query);
			return new DataSet(rs, duration);

		} catch (SQLException e) {
			if (transactions.values().contains(connection)) {
				executeQuery("ROLLBACK", connection);
				Connection c = transactions.remove(Thread.currentThread());
				giveConnection(c);
			}
			throw new DatabaseException(e);
		} finally {
			if (pulled) {
				giveConnection(connection);
			}
		}
	}

	/**
	 * Prepares are a way to cache query plans. In theory this should be faster then just running a regular select statement if you send
	 * in a LOT of different queries which are somewhat similar on the database.
	 * @param query
	 * @param parameters
	 * @return
	 * @throws DatabaseException
	 */
	public DataSet prepareQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
		Connection connection = null;
		boolean pulled = false;
		if (transactions.containsKey(Thread.currentThread())) {
			connection = transactions.get(Thread.currentThread());
		}	else {
			connection = pullConnection();
			pulled = true;
		}

		try {
			prepare(query, parameters, connection);

			Statement statement = connection.createStatement();

			String q = generatePrepareQueryCaller(query, parameters);
			begin(statement, q, query.getTimeout());

			long start = System.currentTimeMillis();
			ResultSet rs = statement.executeQuery(q);
			long duration = System.currentTimeMillis() - start;

			end(statement);

			Logga.Debug("Query", Thread.currentThread() + ": " + q);
			return new DataSet(rs, duration);
		} catch (SQLException e) {
			if (transactions.values().contains(connection)) {
				executeQuery("ROLLBACK", connection);
				Connection c = transactions.remove(Thread.currentThread());
				giveConnection(c);
			}
			// make sure we remove the deallocate if we get an error
			deallocate(query, connection);
			throw new DatabaseException(e);
		} finally {
			// A transaction's connection is released by commit/rollback
			if (pulled) {
				giveConnection(connection);
			}
		}
	}

	/**
	 * Get connection. If in transaction, the transaction is always returned.
	 * Else, a connection is pulled from the pool.
	 * @return Connection
	 * @throws DatabaseException
	 */
	private synchronized Connection getConnection() throws DatabaseException {
		if (transactions.containsKey(Thread.currentThread())) {
			return transactions.get(Thread.currentThread());
		}

		Connection c = null;
		try {
			c = pullConnection();
		} catch (Exception e) {
			giveConnection(c);
		}
		return c;
	}

	private synchronized Connection pullConnection() throws DatabaseException {
		while (pool.isEmpty()) {
			if (connections.isEmpty()) {
				throw new DatabaseException("No open connections!");
			}
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return pool.poll();
	}

	private synchronized void giveConnection(Connection connection) {
		try {
			if (!connection.isClosed()) {
				pool.offer(connection);
				notifyAll();
			}
		} catch (SQLException e) {
			Logga.Crash(e);
		}
	}

	/**
	 * Funktionen använder en {@link Query#getId()} för att avgöra om denna query har blivit
	 * preparad med denna DB connection. Om den INTE har gjorts en {@link #generatePrepareQueryBody(Query, List)} funktion
	 * kommer anropas som bygger våran prepare kropp från de parametrar vi fått in och query kroppen.
	 * @param query
	 * @param parameters
	 * @throws DatabaseException
	 */
	private synchronized void prepare(Query query, List<QueryParameter> parameters, Connection connection)
			throws DatabaseException {
		if (!isPrepared(query, connection)) {
			executeQuery(generatePrepareQueryBody(query, parameters), connection);
			prepared.get(connection).add(query.getId());
		}
	}

	private synchronized void deallocate(Query query, Connection connection) throws DatabaseException {
		try {
			if (isPrepared(query, connection)) {
				executeQuery("DEALLOCATE " + query.getId(), connection);
			}
		} catch (DatabaseException e) {
			Logga.Crash(e);
			return;
		} finally {
			prepared.get(connection).remove(query.getId());
		}
	}

	/**
	 * Enkel check som kollar om query har blivit preparad med denna connection tidigare.
	 * @param query
	 * @param connection
	 * @return
	 */
	private boolean isPrepared(Query query, Connection connection) {
		return prepared.get(connection).contains(query.getId());
	}

	/**
	 * Genererar en kopia av hur query objektet ser ut och detta kommer att sparas i DBMS under {@link Query#getId()}
	 * Man kan få sätta typerna i detalj för att hitta en bra balans på en cast.
	 * @param query
	 * @param parameters
	 * @return
	 */
	private String generatePrepareQueryBody(Query query, List<QueryParameter> parameters) {
		String hen = query.getQuery();
		String egg = "";

		int i = 1;
		while (!hen.equals(egg)) {
			egg = hen;
			// Iterera alla % tecken och ersätt dessa med olika värden
			// TODO Här kan vi nog låta vara att cast till Text, borde vara ok?!
			hen = hen.replaceFirst("((%d|'%s'|%s|%tQ))", "\\$" + i);
			i++;
		}

		StringBuilder paramTypes = new StringBuilder();
		for (QueryParameter p : parameters) {
			paramTypes.append(p.getType());
			paramTypes.append(", ");
		}

		// Se om någon behöver userId och flytta fram en till paramType så vi matchar
		hen = egg.replaceFirst("\\[uid\\]", "\\$" + (i - 1));

		if (!hen.equals(egg)) {
			// Match - lägg till typen för userId
			paramTypes.append(QueryParameter.DataTypes.integer);
		} else {
			// Inget behov av att bry sig om vårt userId, ta bort lilla ", " = två tecken
			paramTypes.delete(paramTypes.length() - 2, paramTypes.length());
		}

		String q = "PREPARE %s (%s) AS %s";
		q = String.format(q, query.getId(), paramTypes, hen);

		return q;
	}

	/**
	 * Här bygger vi upp anropet till PREPARE
	 * @param query
	 * @param parameters
	 * @return
	 */
	private String generatePrepareQueryCaller(Query query, List<QueryParameter> parameters) throws DatabaseException {
		String q = "EXECUTE %s (%s)";
		StringBuilder params = new StringBuilder();

		// Iterera hur många %s tecken det finns
		Pattern pattern = Pattern.compile("(%(?:d|s|tQ))");
		Matcher m = pattern.matcher(query.getQuery());

		for (QueryParameter p : parameters) {
			if (!m.find()) {
				throw new DatabaseException("Could not find the parameter format for " + p + "!");
			}
			params.append(Util.wrap(String.format(m.group(1), p.getValue()), p.getType()));
			params.append(", ");
		}

		if (query.getQuery().contains("[uid]")) {
			// Lägg till vår userId
			params.append(Context.getContext().getUserId());
		} else {
			// Inga överlappande uid, rensa bort ", "
			params.delete(params.length() - 2, params.length());
		}

		q = String.format(q, query.getId(), params);

		return q;
	}

	/**
	 * Bygger query-strängen genom att formatera in parametrarna och ersätta [uid] med användarens id.
	 * @param query
	 * @param parameters
	 * @return
	 */
	public static String generateQueryString(Query query, List<QueryParameter> parameters) {
		String q = query.getQuery();

		// TODO Gör detta snyggare, String.format tar inte in List direkt
		Object[] ps = new Object[parameters.size()];
		for (int i = 0; i < ps.length; i++) {
			ps[i] = parameters.get(i).getValue();
			if (ps[i] instanceof String && ObjectUtils.equals(ps[i], "null")
					&& parameters.get(i).getType() != QueryParameter.DataTypes.text && parameters.get(i).getType() != QueryParameter.DataTypes.intarray) {
				throw new RuntimeException("null was sent as non-text parameter to query. Query: " + query);
			}
		}

		q = String.format(q, ps);

		int uid = Context.getContext().getUserId();
		if (uid > 0) {
			q = q.replace("[uid]", "" + uid);
		} else {
			q = q.replace("[uid]", "NULL");
		}

		return q;
	}
	
	private synchronized void begin(Statement statement, String query, long timeout) {
		statements.put(statement, Tuple.create(query, System.currentTimeMillis() + timeout));
	}
	
	private synchronized void end(Statement statement) {
		statements.remove(statement);
	}
	
	private synchronized void monitorStatements() {
		Logga.Debug("ConnectionHandler", "Monitor current statements (" + statements.size() + " st)");
		long now = System.currentTimeMillis();
		Set<Statement> stments = statements.keySet();
		for (Statement s : stments) {
			Tuple<String, Long> tuple = statements.get(s);
			if (tuple.getSecond() < now) {
				Logga.Debug("ConnectionHandler", "Long running statement found! Cancelling... Info:\n" +
						" * Query: " + tuple.getFirst());
				try {
					s.cancel();
				} catch (SQLException e) {
					Logga.Debug("ConnectionHandler", "Failed cancelling statement due to: " + e.getMessage());
					Logga.Crash(e);
				}
			}
		}
	}
	

	public synchronized void log() throws SQLException {
		String pool = "";
		for (Connection c : this.pool) {
			pool += "   " + printConnection(c);
		}
		
		String connections = "";
		for (Connection c : this.connections) {
			connections += "   " + printConnection(c);
		}
		
		String transactions = "";
		for (Thread t : this.transactions.keySet()) {
			transactions += t + " => " + this.transactions.get(t) + "\n";
		}
		
		String prepared = "";
		for (Connection c : this.prepared.keySet()) {
			prepared += "   " + c.toString().replaceFirst("^.*@", "") + " count: " + this.prepared.get(c).size();
		}
		
		Logga.Debug("ConnectionHandler", "ConnectionHandlerData:\n"
				+ " * Current pool: \n" + pool + "\n"
				+ " * Current connections: \n" + connections + "\n"
				+ " * Current transactions: \n" + transactions + "\n"
				+ " * Current prepared count:\n" + prepared + "\n");
		
	}
	
	private static String printConnection(Connection c) throws SQLException {
		String string = "" + c.toString().replaceFirst("^.*@", "") + " ";
		string += " Isolation: ";
		switch (c.getTransactionIsolation()) {
		case Connection.TRANSACTION_NONE:
			string += "none";
			break;
		case Connection.TRANSACTION_READ_UNCOMMITTED:
			string += "read uncommitted";
			break;
		case Connection.TRANSACTION_READ_COMMITTED:
			string += "read committed";
			break;
		case Connection.TRANSACTION_REPEATABLE_READ:
			string += "repeatable read";
			break;
		case Connection.TRANSACTION_SERIALIZABLE:
			string += "serializable";
			break;
		}
		string += "\n";
		return string;
	}
}
