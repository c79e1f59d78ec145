/*
 * Shows a modal login form and decides whether the typed user may go on. The Login button runs
 * testLogin, which checks the credentials with Client.login. It then requires either the images
 * resource on the current cup or a typed password equal to the stored master password. Only an
 * accepted login hides the dialog with success set. Cancel hides it with success still false, and
 * a rejected attempt leaves it open with a warning in the header. The caller shows the dialog,
 * which blocks because it is modal, and then reads getSuccess; accepted credentials stay in static
 * fields so relogin can sign in again without the form.
 */
package valberio.dialog;

import common.Password;
import common.PasswordManager;
import common.T;
import common.Util;
import common.client.Client;
import common.context.Context;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;

public class LoginDialog extends JDialog {
    /**
     * Credentials of the last accepted login, shared by every instance; they stay null until
     * testLogin accepts one, and relogin reads them.
     */
    private static String _userName;
    private static String _password;

    private JTextField userName;
    private JTextField password;
    /**
     * Set to true only by an accepted login; a fresh dialog, a cancel or a rejected attempt leaves
     * it false.
     */
    private boolean success = false;
    /**
     * Header line under the title; testLogin replaces its text and adds a warning icon to report a
     * rejected attempt.
     */
    private JLabel information;

    public LoginDialog() {
        // Modal, so setVisible(true) blocks the caller until testLogin or Cancel hides the dialog.
        this.setModal(true);
        this.setResizable(false);
        // The window's close control does nothing, so the dialog can only be left through Cancel
        // or an accepted login.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.setSize(400,230);
        Container body = getContentPane();

        this.setTitle(T.T("Logga in"));

        // Body grid: header panel in row 0, separators in rows 2 and 4, input panel in row 3, and
        // the three buttons in columns 0 to 2 of row 5; spanning rows use gridwidth 3 to cover all
        // button columns.
        body.setLayout(new GridBagLayout());

        Insets insets = new Insets(5,5,5,5);

        // Header panel
        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        body.add(panel, gbc);

        JLabel info = new JLabel();
        Font font = UIManager.getFont("Label.font");

        Font small = font.deriveFont(10);
        Font large = new Font("Verdana", Font.BOLD, 12);

        info.setLayout(new GridBagLayout());
        info.setText(T.T("Logga in"));
        info.setFont(large);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = insets;
        gbc.weighty = 10;
        panel.add(info, gbc);

        information = new JLabel();
        information.setText(T.T("Logga in med ditt anv\u00e4ndarnamn och l\u00f6senord fr\u00e5n Cup Manager"));
        information.setFont(small);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 10;
        gbc.insets = new Insets(0,5,10,5);
        panel.add(information, gbc);


        JSeparator separator = new JSeparator();
        gbc = new GridBagConstraints();
        separator.setForeground(Color.LIGHT_GRAY);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets = new Insets(0,0,15,0);
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        body.add(separator, gbc);

        JPanel inputs = new JPanel();
        inputs.setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        body.add(inputs, gbc);

        JLabel label = new JLabel(T.T("Anv\u00e4ndarnamn:"));
        gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = insets;
        label.setFont(font);
        inputs.add(label, gbc);

        userName = new JTextField();
        userName.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 200;
        gbc.insets = insets;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        inputs.add(userName, gbc);

        label = new JLabel(T.T("L\u00f6senord:"));
        label.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.insets = insets;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridy = 1;
        inputs.add(label, gbc);

        password = new JPasswordField();
        password.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.insets = insets;
        gbc.weightx = 200;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        inputs.add(password, gbc);


        separator = new JSeparator();
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 4;
        // The only body row with vertical weight, so spare height in the fixed 400x230 window
        // gathers here and the buttons stay at the bottom.
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0,0,0,0);
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        separator.setForeground(Color.LIGHT_GRAY);
        body.add(separator, gbc);

        JButton login = new JButton(T.T("Logga in"));
        login.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.insets = insets;
        gbc.weightx = 200;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        body.add(login, gbc);
        login.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                testLogin();
            }
        });

        JButton cancel = new JButton(T.T("Avbryt"));
        cancel.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.insets = insets;
        gbc.weightx = 200;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        body.add(cancel, gbc);
        cancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Hides without touching success, so the blocked caller resumes and getSuccess
                // reports false.
                setVisible(false);
            }
        });

        JButton help = new JButton(T.T("Gl\u00f6mt l\u00f6senord?"));
        help.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 5;
        gbc.insets = insets;
        gbc.weightx = 200;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        body.add(help, gbc);


    }

    private void testLogin() {
        // The user is looked up and its rights checked only after Client.login accepts the name
        // and password.
        if (Client.login(userName.getText(), password.getText())) {
            User u = UserImpl.getUser(userName.getText());
            Cup cup = Context.getContext().getCup();
            Password pw = PasswordManager.get(PasswordManager.PasswordDomain.master);
            // Rejects only when both hold: the user lacks the images resource on the current cup,
            // and there is either no master password or the typed one differs from it. A user
            // without that resource still gets in by typing the master password.
            if (!cup.hasResource(u, Cup.Resources.images) && (pw == null || !Util.equals(pw.getPassword(), password.getText()))) {
                information.setText(T.T("Du har inte r\u00e4ttigheter att ladda upp filer"));
                // The dialog stays open, so the user can correct the input and retry, or cancel.
                information.setIcon(new ImageIcon(getClass().getClassLoader().getResource("images/valberio/warning.png")));
            } else {
                // Saved before the context and log calls so that relogin can reuse them.
                _userName = userName.getText();
                _password = password.getText();
                // Makes the accepted user current in the shared context before the access and the
                // login are logged for this cup.
                Context.getContext().setUserId(u.getId());
                u.logAccess(User.LoginContext.Application, null, cup.getId());
                u.logLogin(User.LoginContext.Application, "ValbeRio");
                success = true;
                this.setVisible(false);
            }
        } else {
            information.setText(T.T("Anv\u00e4ndarnamnet och l\u00f6senordet finns inte"));
            information.setIcon(new ImageIcon("images/valberio/warning.png"));
        }
    }


    public boolean getSuccess() {
        return success;
    }
    /**
     * Signs in again with the credentials saved by the last accepted login and returns the result
     * of Client.login; before any accepted login, both values are null.
     */
    public static boolean relogin() {
        return Client.login(_userName, _password);
    }
}
