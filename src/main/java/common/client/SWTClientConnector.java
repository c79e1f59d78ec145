/*
 * Connects and reconnects a Client through SWT dialogs, overriding the base ClientConnector. Both
 * paths loop on a ProgressDialog running a ConnectTask; after each failure they start a background
 * internet check and ask the user to retry or quit. Reconnection first inspects the SWT display
 * thread, and if it is waiting, the dialogs are bypassed and the plain ClientConnector does the
 * work. After any successful reconnect a hidden login must also succeed before the cache is
 * cleared and true is returned.
 */
package common.client;

import common.T;
import common.Util;
import common.cache.CacheManager;
import common.log.Logga;

import db.ConnectTask;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import renterio.SyncRunnable;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.main.dialog.LoginDialog;
import renterio.util.GUI;

public class SWTClientConnector extends ClientConnector {

    @Override
    public boolean connect(final Client client) {
        // The Boolean produced by run and returned from start is the result of connect, so the
        // loop inside can end only with true on success or false when the user exits.
        return new SyncRunnable<Boolean>() {
            @Override
            public Boolean run() {
                // Each retry builds a fresh ProgressDialog and ConnectTask instead of reusing the
                // failed one.
                while (true) {
                    ProgressDialog connecter = new ProgressDialog(new ConnectTask(client, 5, false));
                    connecter.open();
                    if (connecter.run()) {
                        return true;
                    }
                    // Check for general internet connectivity
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The check runs on its own thread, so the retry question below
                            // appears without waiting for it; the message only shows when the
                            // check fails.
                            if (!Util.checkInternetConnectivity()) {
                                MessageDialog.openMessage(
                                        T.T("Ingen internetanslutning"),
                                        T.T("Det verkar inte gå att ansluta till Google.com heller, "
                                                + "så kontrollera din uppkoppling!"));
                            }
                        }
                    }).start();
                    // Did not manage to connect, so ask for retry or exit
                    int i = QuestionDialog.openQuestion(T.T("Ingen internetanslutning"),
                            T
                                    .T("CupManager lyckades inte ansluta till databasen.\nVill du försöka igen eller avsluta CupManager?"),
                            T.T("Försök igen..."), T.T("Avsluta"));
                    // Any other answer falls back to the top of the loop and opens a new progress
                    // dialog.
                    if (i == 1) {
                        // The user chose to exit
                        return false;
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean reconnect(final Client client) {
        Logga.Debug("Client", "Display: " + Display.getDefault());
        // When the display thread is in the WAITING state, the dialog path is skipped entirely and
        // reconnection runs without any GUI.
        if (Display.getDefault() != null && Display.getDefault().getThread().getState() == Thread.State.WAITING) {
            Logga.Debug("Client", "SWT Main thread is waiting on lock, running reconnect using ordinary ClientConnector");
            boolean connected = new ClientConnector().reconnect(client);
            if (connected) {
                // Reconnecting alone is not enough: the hidden login must also pass, and only then
                // are the caches cleared; a failed connect or failed login both fall through to
                // return false.
                if (LoginDialog.hiddenLogin()) {
                    CacheManager.me().clearAll();
                    Logga.Debug("Client", "LoginDialog.hiddenLogin() successfull!");
                    return true;
                } else {
                    Logga.Debug("Client", "LoginDialog.hiddenLogin() failed!");
                }
            }
            Logga.Debug("Client", "Failed to reconnect using ClientConnector");
            return false;
        } else {
            // Otherwise reconnection runs as a dialog loop whose result becomes the return value.
            return new SyncRunnable<Boolean>() {

                @Override
                public Boolean run() {
                    while (true) {
                        Logga.Debug("Client", "Opening ProgressDialog to reconnect");
                        ProgressDialog connecter = new ProgressDialog(new ConnectTask(client, 5, true));
                        connecter.open();
                        if (connecter.run()) {
                            break;
                        }

                        Logga.Debug("Client", "Failed connecting!");
                        // Check for general internet connectivity
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!Util.checkInternetConnectivity()) {
                                    MessageDialog.openMessage(
                                            T.T("Ingen internetanslutning"),
                                            T.T("Det verkar inte gå att ansluta till Google.com heller, "
                                                    + "så kontrollera din uppkoppling!"));
                                }
                            };
                        }).start();

                        // Could not reconnect, so ask for retry or exit CupManager
                        int i = QuestionDialog.openQuestion(T.T("Ingen internetanslutning"),
                                T
                                        .T("CupManager lyckades inte återansluta till databasen.\nVill du försöka igen eller avsluta Cupmanager?"),
                                T.T("Försök igen..."), T.T("Avsluta"));
                        // Unlike connect, choosing exit here does not hand false back to the
                        // caller: it cancels the GUI timer and ends the process with status 0.
                        if (i == 1) {
                            Logga.Debug("Client", "User aborted, close the system");
                            // Close the entire system
                            GUI.timer.cancel();
                            System.exit(0);
                            return false;
                        }
                    }
                    // Reconnected, so try to log in again
                    Logga.Debug("Client", "Sucessfull reconnect using the GUI thread. Trying to login");
                    // The dialog is built on a new Shell but not opened here; it serves only to
                    // call loginUser once the hidden login succeeds.
                    final LoginDialog ld = new LoginDialog(new Shell());

                    // A failed hidden login returns false without exiting, whereas success logs
                    // the user in and clears the cache before returning true.
                    if (LoginDialog.hiddenLogin()) {
                        Logga.Debug("Client", "Managed to login");
                        ld.loginUser();
                        CacheManager.me().clearAll();
                        return true;
                    } else {
                        Logga.Debug("Client", "LoginDialog.hiddenLogin() failed!");
                        return false;
                    }
                }
            }.start();
        }
    }
}
