package selsaTia;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * this class's goal is to listen update infomation from server all the time.
 *
 */
final class ServerListener extends Thread {
    private ServerConnection connection;

    ServerListener( ServerConnection connection )  {
        // initialize the connection so that we can access the variables in it easily.
        super();
        this.connection = connection;
    }

    /**
     * waits for a Message object and prints the message and string to let user know who sent it
     */
    @Override
    public final void run() {
        while ( true ) {
            try {
                Message msg = (Message)connection.inputStream.readObject();

                String message;
                try {
                    FileInputStream fin = new FileInputStream( "src/private" );

                    byte[] bPrivateKey = new byte[fin.available() ];

                    fin.read( bPrivateKey );
                    fin.close();
                    KeyFactory keyFactory = KeyFactory.getInstance( "RSA" );
                    RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate( new PKCS8EncodedKeySpec( bPrivateKey ) );
                    
                    byte[] key = new byte[8];
                    for ( int i = 0; i < 7; i++ ) { // DES Algorithm key size must be no more then 8 bytes
                        key[i] = privateKey.getEncoded()[i];
                    }
                    SecretKeySpec skeySpec = new SecretKeySpec( key, "DES" );

                    Cipher cipher = Cipher.getInstance( "DES/ECB/PKCS5Padding" );
                    cipher.init( Cipher.DECRYPT_MODE, skeySpec );
                    byte[] decryptedBytes = cipher.doFinal( msg.getBody() );
                    message = new String( decryptedBytes );

                } catch ( GeneralSecurityException e ) {
                    e.printStackTrace();
                    break;
                }
                /*
                 * format of the message received from server
                 */
                int type = msg.getType();
                String to = msg.getTo();
                // logout message
                if ( type == 2 ) {

                    if ( msg.getFrom().equals( "server" ) ) {
                        // reset the chat
                        connection.gui.resetChat();
                        connection.showStatus( message );
                        break;
                    } else {
                        connection.showStatus( message );
                    }

                } else if ( type == 3 ) {
                    connection.showStatus( "successfully log in as " + to );
                    // if not log in as HD
                    if ( !to.substring( 0, 2 ).equalsIgnoreCase( "HD" ) ) {
                        connection.showStatus( message + " is here to help you." );
                    } else {
                        connection.gui.getTransferButton().setEnabled( true );
                        connection.gui.getUpgradeButton().setEnabled( true );
                        connection.gui.getTransferButton().setToolTipText( "transfer an anonymous user to another help desk user" );
                        connection.gui.getUpgradeButton().setToolTipText( "upgrade an anonymous user to help desk user" );
                    }
                    connection.gui.getInfoLabel().setText( "You are logged in as " + to );
                    connection.gui.setTitle( "Help Desk System ------" + to );
                    connection.gui.getConnection().setUsername( to );

                    continue;
                } else if ( type == 0 ) {
                    // get a list of the current users
                    // update the chat users, also when no one is left, so Transfer sees the empty list
                    connection.users = message.split( "," );

                    // if there are other users to talk to.
                    if ( !message.equals( "" ) ) {
                        if ( !connection.username.substring( 0, 2 ).equalsIgnoreCase( "HD" ) ) {
                            connection.showStatus( "now " + message + " is here to help you." );
                        }
                        String[] listUser = connection.users;
                        JList whoList = connection.gui.getUserList();
                        DefaultListModel listModel = new DefaultListModel();
                        whoList.setModel( listModel );
                        for ( int i = 0; i < listUser.length; i++ ) {
                            listModel.addElement( listUser[i] );
                        }
                        whoList.setModel( listModel );

                        // if no one to talk to
                    } else if ( message.equals( "" ) ) {
                        JList whoList = connection.gui.getUserList();
                        DefaultListModel listModel = new DefaultListModel();
                        whoList.setModel( listModel );
                        connection.gui.appendMessage( connection.dateFormat.format( new Date() )
                                + " No one you can talk to! Please try again later." + "\n" );
                    }
                    continue;
                } else if ( type == 5 ) {
                    // ask the user to register an account
                    if ( to.equals( connection.gui.getConnection().username ) ) {
                        // let the user to create an account
                        CreateAccountDialog createAccountDialog = new CreateAccountDialog( this.connection.gui, true );
                        // closed without OK, the dialog creates no account
                        if ( createAccountDialog.isConfirmed() ) {
                            connection.gui.getConnection().sendMessage
                            ( new Message( to, "", 5, createAccountDialog.getUsername() + "," + createAccountDialog.getPassword() ) );
                        }
                    } else {
                        // upgrade succeeded
                        connection.gui.getInfoLabel().setText( "You are logged in as " + to );
                        connection.gui.setTitle( "Help Desk System ------" + to );
                        connection.gui.getConnection().setUsername( to );
                        connection.gui.getTransferButton().setEnabled( true );
                        connection.gui.getUpgradeButton().setEnabled( true );
                        connection.gui.getTransferButton().setToolTipText( "transfer an anonymous user to another help desk user" );
                        connection.gui.getUpgradeButton().setToolTipText( "upgrade an anonymous user to help desk user" );
                        connection.gui.appendMessage( connection.dateFormat.format( new Date() )
                                + " Congratulations! " + connection.gui.getConnection().getUsername()
                                + " you are a Help Desk User, you can help others now" + "\n" );
                    }

                    continue;
                } else {
                    // print an ordinary message
                    connection.gui.appendMessage( connection.dateFormat.format( new Date() ) + " " + message );
                }
            } catch ( IOException eIO ) {
                connection.showStatus( "Server has close the connection: " + eIO );
                connection.gui.showLoggedOut();
                break;
            } catch ( ClassNotFoundException cnfe ) {
                // ignore unknown objects and keep listening
            }
        }
        // the connection has ended, return to the logged out state
        connection.gui.showLoggedOut();
    }
}
