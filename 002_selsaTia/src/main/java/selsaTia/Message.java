package selsaTia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 The types of messages sent by the client are:
 0 WHOISIN
 1 Message
 2 LOGOUT
 3 confirm for login
 4 request another HD user to talk to the anonymous user
 5 upgrade an anonymous user to help desk user
 */
public final class Message implements Serializable {
    private String from;
    private String to;

    private int type;
    private byte[] body;

    /**
     * @param from
     * @param to
     * @param messageType
     * @param message
     */
    public Message( String from, String to, int messageType, String message ) {
        this.from = from;
        this.to = to;
        type = messageType;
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
            cipher.init( Cipher.ENCRYPT_MODE, skeySpec );
            body = cipher.doFinal( message.getBytes() );
        } catch ( GeneralSecurityException e1 ) {
            e1.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }
    // getters
    public final String getFrom() {
        return from;
    }

    public final String getTo() {
        return to;
    }

    public final int getType() {
        return type;
    }

    public final byte[] getBody() {
        return body;
    }
}
