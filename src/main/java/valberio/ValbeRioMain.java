/*
 * Runs in two roles. From a host program, a runner thread opens a new session and starts a child
 * JVM whose main receives the cup id, edition id and session id; the child's output is copied to
 * this console. In the child, main reads those arguments, sets up logging and an
 * ImageClientContext, connects and opens the Database. Then, on the Swing event thread, it logs in
 * with the token or a login dialog before building the window. The edition id read in main is kept
 * statically for edition().
 */
package valberio;

import common.T;
import common.Util;
import common.client.Client;
import common.client.ClientConnector;
import common.context.Context;
import common.context.ImageClientContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;
import common.session.Session;
import common.session.SessionManager;

import valberio.dialog.LoginDialog;
import valberio.dialog.open.OpenDialog;
import valberio.source.HomeFolder;
import valberio.source.SearchFolder;

import db.Database;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;

public class ValbeRioMain {

    /**
     * Set by main and read by edition(); 0 until main runs.
     */
    private static int editionId;

    public static class ValbeRioRunner implements Runnable {
        private int cupId, editionId;
        public ValbeRioRunner(int cupId, int editionId) {
            this.cupId = cupId;
            this.editionId = editionId;
        }
        public void run() {
            try {
                // The new session carries the current user's id, and its session id goes to the
                // child as the login token.
                Session s = SessionManager.me().newSession();
                SessionManager.me().setUserId(s, Context.getContext().getUserId()); // Inherit user

                // A developer run has no cupman.jar; the child gets the classpath this JVM runs on.
                String cp = "cupman.jar;lib/gson-2.1.jar;lib/velocity-1.6.1-dep.jar;lib/metadata-extractor-2.6.2.jar;lib/xmpcore-5.1.2.jar";
                if (Context.getContext().isDeveloperContext()) {
                    cp = System.getProperty("java.class.path");
                }
                
                // The classpath is written with the Windows ';' separator and rewritten to this
                // system's.
                cp = cp.replace(";", File.pathSeparator);
                System.out.println("Starting valberio: " + Util.join(new String[] {"java", "-cp", cp, "valberio.ValbeRioMain", ""+cupId, ""+editionId, s.getId()}, " "));
                
                // Argument order must match main's parsing: args[0] cup id, args[1] edition id,
                // args[2] token. Standard error is merged into standard output so one loop drains
                // both.
                Process p = new ProcessBuilder("java", "-cp", cp,
                        "valberio.ValbeRioMain", ""+cupId, ""+editionId, s.getId()).redirectErrorStream(true).start();
                
                InputStream in = p.getInputStream();
                OutputStream out = System.out;
                
                byte [] buffer = new byte[1024];
                // Copies in 1024-byte blocks until read returns -1 at the end of the child's
                // output, so this thread stays busy while the child runs.
                int len = in.read(buffer);
                while (len != -1) {
                    out.write(buffer, 0, len);
                    len = in.read(buffer);
                }
                
                System.out.println("Launch exited");                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void startFromCupmanager(int cupId, int editionId) {
        // A separate thread keeps the caller from blocking on the copy loop.
        Thread thread = new Thread(new ValbeRioRunner(cupId, editionId));
        thread.start();
    }
    
    public static Edition edition() {
        return EntityFactory.get(editionId, EditionImpl.class);
    }
    
    public static void main(String []args) {
        try {
            // Extract information from arguments
            int cupId = Integer.parseInt(args[0]);
            editionId = Integer.parseInt(args[1]);
            final String token = args[2];
            
            // An optional fourth argument, debug, also opens a DebugFrame.
            if (args.length > 3 && args[3].equals("debug")) {
                new DebugFrame().setVisible(true);
            }
                                    
            // Setup console logging
            Logga.get().addHandler(new ConsoleLoggaHandler());
            Logga.get().debug_disableTags("Cache");
            Logga.get().debug_disableTags("Client");
            Logga.Debug("Cup", "cupid: "+cupId);
    
            // Create and setup context
            final ImageClientContext context = new ImageClientContext();
            context.setClientConnector(new ClientConnector() {
                public boolean reconnect(Client client) {
                    // After a successful base reconnect the user must log in again, first through
                    // LoginDialog.relogin and then through the full dialog.
                    if (super.reconnect(client)) {
                        return LoginDialog.relogin() ? true : showLogin(); // Prompt for new login
                    } else {
                        return false;
                    }
                }
            });
            Context.setContext(context);
            
            context.setCupId(cupId);
            context.setLanguageId(11);
                            
            // On a failed connection main returns without opening any window.
            boolean connected = context.open(Cup.Environment.se.doff(), 8080);
            if (!connected)
                return;
            Database.open();

            // invokeAndWait builds the GUI on the event thread and holds main until it is done; a
            // failing look and feel is ignored.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
                    catch (Exception e) { }
                    
                    // Without a token login or a dialog login, the process exits.
                    if (login(token)) {
                        createGUI();
                    } else if(showLogin()) {
                        createGUI();
                    } else {
                        System.exit(0);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception, including a missing or non-numeric argument, is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
    
    
    protected static boolean login(String token) {
        return Client.login(token);
    }
    
    private static boolean showLogin() {
        LoginDialog dialog = new LoginDialog();
        dialog.setVisible(true);
        return dialog.getSuccess();
    }
    
    private static void createGUI() {
        JFrame frame = new JFrame(T.T("Cup Manager - Bilduppladdare"));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        Container content = frame.getContentPane();
        MainPanel panel = new MainPanel();
        content.add(panel, BorderLayout.CENTER);
        
        // MainPanel.add inserts at index 0, so SearchFolder ends up first in the header and, being
        // added last, is the selected page.
        panel.add(new HomeFolder());
        panel.add(new SearchFolder());        
        
        frame.pack();
        frame.setVisible(true);
        // setSize after pack replaces the packed size with 800x600.
        frame.setSize(new Dimension(800, 600));
        
        // Open dialog
        OpenDialog dialog = new OpenDialog(panel, T.T("Vad vill du göra?"), T.T("Välj vad du vill göra med bilderna"));
        dialog.setVisible(true);
    }
    

}
