/*
 * Builds the help desk chat window and turns its button and Enter-key events into Message objects
 * sent through a ServerConnection. Logging in creates that connection from the server, port,
 * username and password fields. The loggedIn flag then decides whether the login button logs in or
 * out and whether sends are accepted. Incoming traffic is handled by the ServerListener thread,
 * which calls back through appendMessage, resetChat, showLoggedOut and the getters here. It fills
 * the user list and enables Transfer and Upgrade for HD users. The third Message argument is a
 * type code: 0 asks for the user list, 1 carries chat text, 2 logs out, 4 transfers and 5
 * upgrades.
 */
package selsaTia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * this class make a interface for clients, all the clients are the same except users who have access to the hd account.
 *
 */
public class ClientGUI extends JFrame implements ActionListener {
	// shows login instructions and the current login status
    private JLabel infoLabel;
    private JLabel talkToLabel;
    private JLabel messageLabel;
    private JLabel usernameLabel, passwordLabel;
    // text field for user to input texts
    private JTextField usernameField, messageField;
    // list for displaying all the other users in the conversation 
    private JList userList;
    private JPasswordField passwordField;
    // text field for user to input texts
    private JTextField serverField;
    // text field for user to input texts
    private JTextField portField;
    
    // button to login and logout
    private JButton loginButton;
    private JButton whoIsInButton;
    private JButton sendButton;
    private JButton transferButton;
    private JButton upgradeButton;
    private JTextArea chatArea;
    /**
     * True after a successful connect() until showLoggedOut runs; actionPerformed uses it to tell
     * login from logout on the same button and to ignore Send and Enter before login.
     */
    private boolean loggedIn;
    private JScrollPane userScrollPane;

    // connection to the help desk server
    private ServerConnection connection;
    /**
     * Written into the port field at startup and again on every logout, so a port typed for one
     * session is not kept for the next.
     */
    private int defaultPort;
    /**
     * Kept so showLoggedOut can put the server field back to the address given at construction.
     */
    private String serverAddress;

    /**
     * initialize the default port to 9525
     */
    private ClientGUI( String serverAddress, int port ) {
        super( "Help Desk Client" );
        defaultPort = 9525;
        this.serverAddress = serverAddress;

        JPanel connectPanel = new JPanel( new GridLayout( 4, 1 ) );
        JPanel serverAndPort = new JPanel( new GridLayout( 1, 5, 1, 3 ) );
        serverField = new JTextField( serverAddress );
        portField = new JTextField( "" + defaultPort );
        portField.setHorizontalAlignment( SwingConstants.RIGHT );
        serverAndPort.add( new JLabel( "Server Address:  " ) );
        serverAndPort.add( serverField );
        serverAndPort.add( new JLabel( "Port Number:  " ) );
        serverAndPort.add( portField );
        // Blank label takes the fifth cell of the 1-by-5 grid, so the four real items each get one
        // fifth of the row width.
        serverAndPort.add( new JLabel( "" ) );
        connectPanel.add( serverAndPort );

        infoLabel = new JLabel( "Enter your account infomation below", JLabel.CENTER );
        connectPanel.add( infoLabel );

        JPanel subPanel = new JPanel();
        subPanel.setLayout( new BoxLayout( subPanel, BoxLayout.X_AXIS ) );
        usernameLabel = new JLabel( "Username: " );
        passwordLabel = new JLabel( "Password: " );
        usernameField = new JTextField();
        passwordField = new JPasswordField();
        subPanel.add( usernameLabel );
        subPanel.add( usernameField );
        subPanel.add( passwordLabel );
        subPanel.add( passwordField );
        connectPanel.add( subPanel );
        add( connectPanel, BorderLayout.NORTH );
        JPanel chatPanel;
        JPanel usersPanel = new JPanel();
        usersPanel.setLayout( new BoxLayout( usersPanel, BoxLayout.Y_AXIS ) );
        talkToLabel = new JLabel( "Talk To: ", JLabel.LEFT );
        userList = new JList();
        usersPanel.add( talkToLabel );
        userScrollPane = new JScrollPane( userList );
        userScrollPane.setMinimumSize( new Dimension( 100, 180 ) );
        usersPanel.add( userScrollPane );

        chatPanel = new JPanel();
        chatPanel.setLayout( new BoxLayout( chatPanel, BoxLayout.Y_AXIS ) );

        // Same greeting that resetChat writes, so a server-ended session leaves the area looking
        // as it did at startup.
        chatArea = new JTextArea( "Welcome to the Help Desk System\n", 80, 80 );
        chatArea.setEditable( false );
        JScrollPane pane = new JScrollPane( chatArea );
        chatPanel.add( pane );
        messageLabel = new JLabel( "Enter your message below: ", JLabel.LEFT );
        messageField = new JTextField();
        chatPanel.add( messageLabel );
        chatPanel.add( messageField );
        JPanel allPanel = new JPanel();
        allPanel.setLayout( new BoxLayout( allPanel, BoxLayout.X_AXIS ) );
        allPanel.add( usersPanel );
        allPanel.add( Box.createRigidArea( new Dimension( 20, 0 ) ) );
        allPanel.add( chatPanel );
        add( allPanel, BorderLayout.CENTER );

        // create buttons 
        loginButton = new JButton( "Login" );
        loginButton.addActionListener( this );
        whoIsInButton = new JButton( "Who is in" );
        whoIsInButton.addActionListener( this );
        whoIsInButton.setEnabled( false );
        sendButton = new JButton( "Send" );
        sendButton.addActionListener( this );
        sendButton.setEnabled( false );
        transferButton = new JButton( "Transfer" );
        transferButton.addActionListener( this );
        transferButton.setEnabled( false );
        upgradeButton = new JButton( "Upgrade" );
        upgradeButton.addActionListener( this );
        upgradeButton.setEnabled( false );
        loginButton.setToolTipText( "login using the hd account or as anonymous user" );
        whoIsInButton.setToolTipText( "you need to login to update the conversation list" );
        sendButton.setToolTipText( "you need to login to send message" );
        transferButton.setToolTipText( "you need to login as help desk user" );
        upgradeButton.setToolTipText( "you need to login as help desk user" );

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add( loginButton );
        buttonsPanel.add( whoIsInButton );
        buttonsPanel.add( sendButton );
        buttonsPanel.add( transferButton );
        buttonsPanel.add( upgradeButton );
        add( buttonsPanel, BorderLayout.SOUTH );
        setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        setSize( 700, 600 );
        setVisible( true );
        setTitle( "Help Desk System ------ not logged in" );
        // Focus is requested after setVisible because a component that is not yet showing cannot
        // take focus.
        loginButton.requestFocus();
    }

    /**
     * Appends the text and puts the caret on the last character so the scroll pane follows the
     * newest line; with 40 characters in the area the caret goes to 39. Package access lets the
     * listener thread call it.
     */
    final void appendMessage( String str ) {
        chatArea.append( str );
        chatArea.setCaretPosition( chatArea.getText().length() - 1 );
    }

    /**
     * reset chat to original state
     */
    public final void resetChat() {
        // Replaces the whole text, dropping every earlier message; the listener calls it when the
        // server itself ends the session.
        chatArea.setText( "Welcome to the Help Desk System\n" );
    }

    /**
     * show the window to logged out state
     */
    final void showLoggedOut() {
        // Reverses a login: disables every button but Login, shows and clears the credential
        // fields, and restores the default server and port as editable.
        whoIsInButton.setEnabled( false );
        sendButton.setEnabled( false );
        transferButton.setEnabled( false );
        upgradeButton.setEnabled( false );
        loginButton.setText( "login" );
        infoLabel.setText( "Enter your account infomation below" );
        usernameLabel.setVisible( true );
        passwordLabel.setVisible( true );
        usernameField.setVisible( true );
        passwordField.setVisible( true );
        usernameField.setText( "" );
        passwordField.setText( "" );
        portField.setText( defaultPort + "" );
        serverField.setText( serverAddress );
        serverField.setEditable( true );
        portField.setEditable( true );
        // Removing the listener here means the next login adds it once again rather than twice,
        // which would make each Enter send the message twice.
        messageField.removeActionListener( this );
        loggedIn = false;
        loginButton.setToolTipText( "login using the hd account or as anonymous user" );
        whoIsInButton.setToolTipText( "you need to login to update the conversation list" );
        sendButton.setToolTipText( "you need to login to send message" );
        transferButton.setToolTipText( "you need to login as help desk user" );
        upgradeButton.setToolTipText( "you need to login as help desk user" );
        setTitle( "Help Desk System ------ not logged in" );
    }

    @Override
    public void actionPerformed( ActionEvent event ) {

        Object src = event.getSource();
        // Logout only asks the server; the window returns to the logged out state when the
        // listener gets the reply or loses the connection and calls showLoggedOut.
        if ( src == loginButton && loggedIn ) {
            connection.sendMessage( new Message( connection.getUsername(), "", 2, "" ) );
            return;
        } else if ( src == whoIsInButton ) {
            // The server's reply to type 0 replaces connection.users and refills userList.
            connection.sendMessage( new Message( connection.getUsername(), "", 0, "" ) );
            return;
        } else if ( src == transferButton ) {
            // users comes from splitting the last list reply on commas, and splitting an empty
            // reply gives one empty string, so a first entry of "" means nobody is listed.
            if ( connection.users[0].equals( "" ) ) {
                appendMessage( "No one in the conversation list, cannot transfer!\n" );
                return;
            }
            // The result is read only after setVisible returns; its two entries are sent comma
            // joined, as "a,b", in the type 4 body, and nothing is sent unless the dialog was
            // confirmed.
            TransferDialog transferDialog = new TransferDialog( this, true, connection );
            transferDialog.setDefaultCloseOperation( DISPOSE_ON_CLOSE );
            transferDialog.setTitle( "Transfer an anonymous user to Help Desk User" );
            transferDialog.pack();
            transferDialog.setVisible( true );
            String[] result = transferDialog.getResult();
            if ( !transferDialog.isConfirmed() ) {
                return;
            } else {
                connection.sendMessage( new Message( connection.getUsername(), "", 4, result[0] + "," + result[1] ) );
            }

        }

        // A confirmed transfer reaches here and passes every later check, because its source
        // matches none of them.
        if ( src == upgradeButton ) {
            // Names starting with HD, in any letter case, mark help desk users and cannot be
            // upgraded; having nothing selected gives the same prompt.
            if ( userList.getSelectedValue() == null ||
                    ( (String)userList.getSelectedValue() ).substring( 0, 2 )
                    .equalsIgnoreCase( "HD" ) ) {
                appendMessage( "Please select a Anonymous user to upgrade\n" );
                return;
            }
            int n = JOptionPane.showConfirmDialog( this,
                    "Confirm to upgrade " + userList.getSelectedValue(),
                    "Confirm to upgrade " + userList.getSelectedValue(),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE );
            if ( n == JOptionPane.OK_OPTION ) {
                // The selected user is the recipient of type 5; that user's listener opens the
                // account dialog and answers with a type 5 carrying the new name and password.
                connection.sendMessage( new Message( connection.getUsername(),
                        (String)userList.getSelectedValue( ), 5, "" ) );
            } else {
                return;
            }
            return;
        }

        // send the typed message to the selected user
        if ( loggedIn && ( src == messageField || src == sendButton ) ) {
            String to = (String)userList.getSelectedValue();
            String message = messageField.getText();
            // Text is checked before the recipient, so an empty message with no one selected
            // reports only the empty message.
            if ( message.equals( "" ) ) {
                appendMessage( "Cannot send empty message\n" );
                return;
            }
            if ( to == null ) {
                appendMessage( "Who do you want to talk to?\n" );
                return;
            }

            // The field is cleared only after sending, so a rejected send keeps what the user
            // typed.
            connection.sendMessage( new Message( connection.getUsername(), to, 1, message ) );
            messageField.setText( "" );
            return;
        } else if ( src == loginButton && !loggedIn ) {
            // Username and password may be blank; only server and port are required, and a blank
            // one returns without any message.
            String username = usernameField.getText().trim();
            String password = passwordField.getText().trim();

            // user did not input the server address  port number
            String server;
            if ( ( server = serverField.getText().trim() ).length() == 0 ) {
                return;
            }
            String portNumber;
            if ( ( portNumber = portField.getText().trim() ).length() == 0 ) {
                return;
            }
            int port;
            try {
                // Any text that is not an integer, e.g. "95a5", is reported as an invalid port and
                // stops the login.
                port = Integer.parseInt( portNumber );
            } catch ( Exception en ) {
                appendMessage( "Invalid port number\n" );
                return;
            }
            // The button reads logout before connect() runs and goes back to login if it returns
            // false; nothing else changes on failure.
            loginButton.setText( "logout" );
            connection = new ServerConnection( server, port, username, password, this );
            if ( !connection.connect() ) {
                loginButton.setText( "login" );
                return;
            }
            // Credentials are hidden for the session and shown again, cleared, by showLoggedOut.
            usernameLabel.setVisible( false );
            passwordLabel.setVisible( false );
            usernameField.setVisible( false );
            passwordField.setVisible( false );
            loggedIn = true;
            whoIsInButton.setEnabled( true );
            sendButton.setEnabled( true );
            userScrollPane.setMinimumSize( new Dimension( 100, 180 ) );
            serverField.setEditable( false );
            portField.setEditable( false );
            loginButton.setToolTipText( "logout the account" );
            whoIsInButton.setToolTipText( "update the conversation list" );
            sendButton.setToolTipText( "send the message" );
            // From here Enter in the message field sends, like the Send button.
            messageField.addActionListener( this );
            return;
        }
    }

    /**
     * These getters let the listener thread update the user list, status label, connection and the
     * HD-only buttons.
     */
    final JList getUserList() {
        return userList;
    }

    final JLabel getInfoLabel() {
        return infoLabel;
    }

    final ServerConnection getConnection() {
        return connection;
    }

    final JButton getTransferButton() {
        return transferButton;
    }

    final JButton getUpgradeButton() {
        return upgradeButton;
    }

    public static void main( String[] args ) {
        // I use thses default address and port
        String host = "localhost";
        int port = 9525;
        // Opens the window with localhost in the server field; both server and port stay editable
        // until login.
        new ClientGUI( host, port );
    }
}
