/*
 * Records one installation of the client program and logs its pings, trace routes and user logins.
 * getClient reads this machine's install id from a serialized file in the working directory, or
 * creates a new install record and saves its id there. start runs that lookup in the background,
 * logs the current user's login and starts a pinger. Ping and trace-route logging both update
 * columns on the install row and call a database function.
 */
package modules.common.impl;

import common.cache.Cached;
import common.cache.NoCache;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.client.ClientInstallPinger;
import common.context.Context;

import db.DataSet;
import db.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.ClientInstall;
import modules.common.iface.User;
import modules.cup.iface.Cup;

import renterio.util.GUI;

@NoCup
@EntityTable("public.clientInstalls")
@Taint({Taints.client})
@Cached({Taints.client})
public class ClientInstallImpl extends EntityImpl implements ClientInstall {

	private static final long serialVersionUID = -1761657659644948842L;

	@NoCache
	private final static Query logClientPing = new Query(ClientInstallImpl.class, 0, "SELECT public.logClientInstallPing(0,%d,%d,%d)");
	@NoCache
	private final static Query logClientTraceRt = new Query(ClientInstallImpl.class, 1, "SELECT public.logClientInstallTraceRt(0,%d,'%s','%s')");
	@NoCache
	private final static Query logClientUserLogin = new Query(ClientInstallImpl.class, 2, "SELECT public.logClientInstallUserLogin(0,%d,%d)");
	
	private String platform;
	private long created;

	private static class ClientData implements Serializable {
		private static final long serialVersionUID = -3836297354352817016L;
		public int clientId;
	}

	private static File clientFile() {
		// Uses one file per environment, named after the current Environment constant, so each
		// environment keeps its own install id.
		return new File(".clientdata_"+Cup.Environment.getCurrent().name());
	}

	public static ClientInstall getClient() {
		try {
			ClientInstall c;
			if (clientFile().exists()) {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(clientFile()));
				ClientData o = (ClientData) ois.readObject();
				ois.close();
				c = EntityFactory.get(o.clientId, ClientInstallImpl.class);
			} else {
				String localHostName = "";
				try {
					// A hostname that cannot be resolved leaves an empty string rather than
					// failing the lookup.
					localHostName = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				// The platform string joins the JVM's os.name and os.arch properties with a space.
				c = EntityFactory.construct(ClientInstallImpl.class, System.getProperty("os.name") + " " + System.getProperty("os.arch"), localHostName);
				saveClientId(c.getId());
			}
			return c;
		} catch (Exception e) {
			// Any failure, including a corrupt file or a class mismatch while reading, surfaces as
			// an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private static void saveClientId(final int clientId) {
		try {
			// An IOException here is only printed and not rethrown, so getClient still returns the
			// newly created install.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(clientFile()));
			ClientData ld = new ClientData();
			ld.clientId = clientId;
			oos.writeObject(ld);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public ClientInstallImpl(DataSet rs) {
		super(rs);
		platform = rs.getString("platform");
		created = rs.getLong("created");
	}

	@Override
	public String getPlatform() {
		return platform;
	}

	@Override
	public Date getCreated() {
		return new Date(created);
	}

	@Override
	public void logPing(final double doffPing, final double googlePing) {
		set("clientInstalls", "doffPing", doffPing);
		set("clientInstalls", "googlePing", googlePing);
		set("clientInstalls", "pingDate", System.currentTimeMillis());
		// Only pings above 100 reach the history function, and the doubles are truncated, e.g.
		// 150.9 is passed as 150.
		if (doffPing > 100) {
			logClientPing.runQuery(this, (int)doffPing, (int)googlePing);
		}
	}

	@Override
	public void logTraceRt(String traceRtDoff, String traceRtGoogle) {
		set("clientInstalls", "doffTraceRt", traceRtDoff);
		set("clientInstalls", "googleTraceRt", traceRtGoogle);
		set("clientInstalls", "traceRtDate", System.currentTimeMillis());
		logClientTraceRt.runQuery(this, traceRtDoff, traceRtGoogle);
	}
	
	@Override
	public void logUserLogin(User user) {
		logClientUserLogin.runQuery(this, user);
	}
	
	public static void start() {
		
		// The lookup, the login log and the pinger start all run at background priority, not on
		// the caller's thread.
		GUI.rm.queue(GUI.PRIORITY_BACKGROUND, new Runnable() {
			@Override
			public void run() {
				ClientInstall install = getClient();
				
				install.logUserLogin(Context.getContext().getUser());
				
				new ClientInstallPinger(GUI.isWindows(), install).start();
			}
		});
		
	}

}
