/*
 * Starts the desktop client. It connects a developer client context to the server, opens the
 * database, shows a login dialog and logs the user in, and it exits the program if the connection
 * fails or the dialog returns anything but 0.
 */
import common.client.SWTClientConnector;
import common.context.DeveloperClientContext;

import db.Database;
import db.Query;

import org.eclipse.swt.widgets.Display;

import renterio.main.dialog.LoginDialog;
import renterio.util.GUI;

public class Main {
    /**
     * Each Query holds its owner class, a numeric id and SQL text; the two queries below also have
     * a %d placeholder for an integer id.
     */
    private static final Query getSubs = new Query(Main.class, 0x1, "SELECT * FROM subscriptions");

    private static final Query getFinishedMatches = new Query(
            Main.class,
            0x2,
            "SELECT m.* FROM cm.entityView_matches AS m, cash.matches AS cm WHERE cm.editionId = %d AND cm.finished = 1 AND cm.matchId = m.id");

    private static final Query getLinkTeams = new Query(
            Main.class,
            0x3,
            "SELECT entityView_linkTeams.* FROM cm.entityView_linkTeams, cm.divisions AS d WHERE linkDivisionId = d.id AND d.stageId = %d");


    private static void login() {
        LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());

        DeveloperClientContext context = new DeveloperClientContext();

        context.setClientConnector(new SWTClientConnector());

        // The context is installed globally before open, so code that reads the current context
        // sees this one.
        DeveloperClientContext.setContext(context);

        boolean connected = context.open("server.example", 8080);
        if (!connected) {
            // The shared GUI timer is cancelled before each exit.
            GUI.timer.cancel();
            System.exit(0);
        }

        Database.open();

        int res = ld.open();
        if (res != 0) {
            GUI.timer.cancel();
            System.exit(0);
        }

        ld.loginUser();
    }

    public static void main(String[] args) throws Exception {
        login();
    }
}
