package selsaTia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * this class handles the connection between the client and the help desk server.
 *
 */
public final class ServerConnection {
    private String password;
    // object streams to send and receive information
    ObjectInputStream inputStream;
    private ObjectOutputStream outputStream;
    private Socket socket;
    // the url address of the server
    private String host;
    // the port number the server is listenning at
    private int port;
    // the part of the gui site
    ClientGUI gui;
    // the username the user uses to login to the server
    String username;
    // array of current online users.
    String[] users = { "" }; // there is always a dumb.
    // date format used to print the time on user interface every time received message.
    SimpleDateFormat dateFormat;
    /**
     * initialize the server address and port number
     * */
    ServerConnection( String host, int port, String username, String password, ClientGUI gui ) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        dateFormat = new SimpleDateFormat( "HH:mm:ss" );
        this.gui = gui;
    }
    /**
     * connet the clients to the server.
     * @return true if connected 
     */
    public final boolean connect() {

        try {
            socket = new Socket( host, port );
        } catch ( Exception ec ) {
            showStatus( "Error connectiong to server:" + ec );
            return false;
        }   

        try {
            inputStream  = new ObjectInputStream( socket.getInputStream() );
            // the server only sends Message objects
            inputStream.setObjectInputFilter( ObjectInputFilter.Config.createFilter(
                    "selsaTia.Message;java.lang.String;!*" ) );
            outputStream = new ObjectOutputStream( socket.getOutputStream() );
        } catch ( IOException eIO ) {
            showStatus( "Exception creating new Input/output Streams: " + eIO );
            disconnect();
            return false;
        }

        new ServerListener( this ).start();

        /*
         * all the user have to send their account information (includes username and password) to the server to login
         */        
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

            String inputCredentials = username + ", " + password;
            Cipher cipher = Cipher.getInstance( "DES/ECB/PKCS5Padding" );
            cipher.init( Cipher.ENCRYPT_MODE, skeySpec );
            byte[] cipherBytes = cipher.doFinal( inputCredentials.getBytes() );
            // send username and password to the server
            outputStream.writeObject( cipherBytes );
        } catch ( GeneralSecurityException | IOException eIO ) {
            showStatus( "Exception doing login : " + eIO );
            disconnect();
            gui.showLoggedOut();
            return false;
        }
        showStatus( "Connection accepted " + socket.getInetAddress() + ":" + socket.getPort() );

        return true;
    }

    final String getUsername() {
        return username;
    }

    final void setUsername( String username ) {
        this.username = username;
    }

    final void showStatus( String str ) {
        gui.appendMessage( str + "\n" );
    }

    private void disconnect() {

        try {
            if ( inputStream != null ) {
                inputStream.close();
            }
        } catch ( Exception en ) {
        }
        try {
            if ( outputStream != null ) {
                outputStream.close();
            }
        } catch ( Exception en ) {
        }
        try {
            if ( socket != null ) {
                socket.close();
            }
        } catch ( Exception en ) {
        }
    }

    final void sendMessage( Message msg ) {
        try {
            outputStream.writeObject( msg );
        } catch ( IOException eIO ) {
            showStatus( "Exception writing to server: " + eIO );
        }
    }
}
