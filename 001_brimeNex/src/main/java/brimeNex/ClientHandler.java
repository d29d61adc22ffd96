/*
 * Serves one connected client. The constructor reads and checks the login and places the user in
 * the server's groups; the run loop then decrypts each incoming Message and dispatches it by its
 * type number. Help desk users, whose names start with HD, log in with an account; any other
 * client gets a generated anonymous name and no account check. Message bodies arrive DES-encrypted
 * under a key taken from the server's RSA private key file, which is reread for each message.
 * Group changes go through ChatServer's synchronized methods, after which sendUserList and
 * notifyGroup push fresh user lists to the clients they affect.
 */
package brimeNex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import selsaTia.Message;

final class ClientHandler extends Thread {

    /**
     * The {group, position} index into the server's group lists; the server adjusts it when
     * entries ahead of this user move.
     */
    int[] slot = new int[2];
    int clientId;
    Socket socket;
    ObjectInputStream input;
    ObjectOutputStream output;

    private Message message;
    private String userName, password;
    private ChatServer server;
    // set when a help desk user offers this user an upgrade, which then creates one account
    private boolean upgradeOffered;

    /**
     * Runs on the per-connection thread started by the server; it returns without adding itself to
     * the server's clients when login fails or a stream or key error occurs.
     */
    ClientHandler(ChatServer server, Socket socket, int clientId) {
        this.server = server;
        this.clientId = clientId;
        this.socket = socket;
        
        try {
            // The output stream is created first because an ObjectInputStream constructor blocks
            // until it reads the peer's stream header; if both ends opened input first, both would
            // wait forever.
            output = new ObjectOutputStream(socket.getOutputStream());
            input = createInputStream(socket.getInputStream());

            String[] userAndPass = {"",""};
            try {
                FileInputStream fis = new FileInputStream("src/private");
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                fis.close();

                PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(bytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPrivateKey privKey = (RSAPrivateKey) keyFactory.generatePrivate(ks);
                // The DES key is an 8-byte array filled from the first seven bytes of the encoded
                // private key, and the client has to use the same bytes for its encryption.
                byte[] desKeyData = new byte[8];
                for(int i=0; i<7; i++)
                    desKeyData[i] = privKey.getEncoded()[i];
                SecretKeySpec realDesKey = new SecretKeySpec(desKeyData, "DES");
                Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                desCipher.init(Cipher.DECRYPT_MODE, realDesKey);
                // The first object on the stream is the encrypted "name,password" text.
                byte[] decryptedBytes = desCipher.doFinal((byte[]) input.readObject());
                String loginCredential = new String(decryptedBytes);
                userAndPass = loginCredential.split(",");

            } catch (GeneralSecurityException ex) {
                ex.printStackTrace();
                socket.close();
                return;
            }

            userName = userAndPass[0].trim();
            password = userAndPass[1].trim();

            // Names shorter than two characters skip the help desk path and are treated as
            // anonymous.
            if (userName.length() > 1 && userName.substring(0, 2).equalsIgnoreCase("HD")) {
                boolean logged = false;
                // Uppercased before the duplicate check and the account lookup, so hd1 and HD1 are
                // the same account.
                userName = userName.toUpperCase();
                // Refuses a second login under a name already held by a connected handler.
                for (ClientHandler thisClient : this.server.clients) {
                    if (thisClient.userName.equals(userName)) {
                        sendMessage(new Message("server", userName, 2, "the account is already logged in"));
                        this.server.logEvent(userName +" tried to log in, but failed since the account has already logged in.");
                        logged = true;
                        server.removeClient(clientId);
                        disconnect();
                    }
                }
                if (!logged) {
                    // A missing account and a wrong password get the same reply.
                    if (this.server.accounts.get(this.userName) == null
                            || !this.server.accounts.get(this.userName).equals(password)) {
                        sendMessage(new Message("server", userName, 2, "Username or Password wrong!"));
                        this.server.logEvent(userName + " tried to log in, but failed.");
                        server.removeClient(clientId);
                        disconnect();
                    } else {
                        // On success, type 3 carries the user's own name.
                        sendMessage(new Message("server", userName, 3, userName));
                        slot = this.server.assignToGroup(userName, clientId);
                        // Added to clients before notifyGroup, because notifying about a leader
                        // looks up every leader, this one included, through findClient.
                        this.server.clients.add(this);
                        notifyGroup(slot[0], slot[1]);
                        sendUserList();
                        this.server.logEvent("help desk user " + userName + " just connected.");
                    }
                }
            } else {
                String paddedId;
                // Pads the id to three digits: 7 gives Anonymous007, 42 gives Anonymous042, and
                // 1234 stays Anonymous1234.
                if (clientId < 10) {
                    paddedId = "00" + clientId;
                } else if (clientId < 100) {
                    paddedId = "0" + clientId;
                } else {
                    paddedId = "" + clientId;
                }
                userName = "Anonymous" + paddedId;
                slot = this.server.assignToGroup(userName, clientId);
                // Here type 3 carries the group leader's name, which is empty while group 0 has no
                // help desk user.
                sendMessage(new Message("server", userName, 3, this.server.groupNames.get(slot[0]).get(0)));
                this.server.clients.add(this);
                notifyGroup(slot[0], slot[1]);
                sendUserList();
                this.server.logEvent("anonymous user " + userName + " just connected.");
            }
        } catch (IOException e) {
            this.server.logEvent("Exception creating new Input/output Streams: " + e);
            return;
        } catch (ClassNotFoundException ignored) {
        }
    }

    /**
     * Reads until the stream fails, a body cannot be decrypted, or the user logs out, then removes
     * and disconnects this handler; types 0, 1, 2, 4 and 5 are handled, and any other type is read
     * and ignored.
     */
    @Override
    public final void run() {
        boolean keepGoing = true;
        while (keepGoing) {
            try {
                message = (Message) input.readObject();
            } catch (IOException e) {
                this.server.logEvent(userName + " Exception reading Streams: " + e);
                break;
            } catch (ClassNotFoundException e2) {
                e2.printStackTrace();
                break;
            }

            // If the key file cannot be read, the message is still dispatched with an empty body.
            String recBuffer="";
            try {
                FileInputStream fis = new FileInputStream("src/private");
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                fis.close();

                PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(bytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPrivateKey privKey = (RSAPrivateKey) keyFactory.generatePrivate(ks);
                byte[] desKeyData = new byte[8];
                for (int i = 0; i < 7; i++) {
                    desKeyData[i] = privKey.getEncoded()[i];
                }
                SecretKeySpec realDesKey = new SecretKeySpec(desKeyData, "DES");
                Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                desCipher.init(Cipher.DECRYPT_MODE, realDesKey);
                byte[] decryptedBytes = desCipher.doFinal(message.getBody());
                recBuffer = new String(decryptedBytes);
            } catch (IOException fisError) {
                fisError.printStackTrace();
            } catch (GeneralSecurityException ex) {
                ex.printStackTrace();
                break;
            }

            // Switch on the type of message receive
            int inputMessageType = message.getType();
            String destination = message.getTo();
            String source = message.getFrom();
            // Type 5 with an empty destination is a client's answer to an upgrade offer, with the
            // body "name,password"; with a destination it is a help desk user's offer to that
            // user.
            if (inputMessageType == 5) {
                if (destination.equals("")) {
                    String[] userAndPass = recBuffer.split(",");
                    // only a user offered an upgrade creates an account, and only under a new name
                    if (userAndPass.length < 2 || !upgradeOffered || !source.equals(userName)
                            || server.accounts.containsKey(userAndPass[0].toUpperCase())) {
                        continue;
                    }
                    // Cleared first, so one offer creates only one account.
                    upgradeOffered = false;
                    String newUserName = userAndPass[0].toUpperCase();
                    String newPassword = userAndPass[1];
                    int sourceId = server.findClientId(source);
                    ClientHandler sourceClientHandler = server.findClient(sourceId);
                    // The user leaves its group under the old name before being renamed and placed
                    // again; a new name starting with HD makes it a group leader.
                    server.removeFromGroup(source, sourceId);
                    server.accounts.put(newUserName, newPassword);
                    sourceClientHandler.userName = newUserName;
                    sourceClientHandler.slot = server.assignToGroup(newUserName, sourceId);
                    sourceClientHandler.sendMessage(new Message("server", newUserName, 5, ""));
                    sourceClientHandler.sendUserList();
                    sourceClientHandler.notifyGroup(sourceClientHandler.slot[0], sourceClientHandler.slot[1]);
                } else if (userName.substring(0, 2).equalsIgnoreCase("HD")) {
                    int destinationId = this.server.findClientId(destination);
                    ClientHandler destinationClient = this.server.findClient(destinationId);
                    if (destinationClient != null) {
                        destinationClient.upgradeOffered = true;
                        destinationClient.sendMessage(new Message("server", destination, 5, ""));
                    }
                }
            } else if (inputMessageType == 4) {
                // The body is "user,destination"; e.g. "Anonymous003,HD2" moves Anonymous003 into
                // the group that holds HD2.
                String[] transferInfo = recBuffer.split(",");
                String transferUser = transferInfo[0];
                String destinationUser = transferInfo[1];
                // only a help desk user moves one of its own anonymous users, to a user who is still here
                List<String> group = this.server.groupNames.get(slot[0]);
                if (!group.get(0).equals(userName) || group.indexOf(transferUser) < 1
                        || this.server.findClient(this.server.findClientId(destinationUser)) == null) {
                    continue;
                }
                int transferUserId = this.server.findClientId(transferUser);
                ClientHandler sourceClientHandler = this.server.findClient(transferUserId);
                // moveUser returns the user's new slot, which replaces the old slot on its
                // handler.
                sourceClientHandler.slot = this.server.moveUser(transferUser, destinationUser);
                sourceClientHandler.sendUserList();
                // Type 3 tells the moved user the name of its new contact.
                sourceClientHandler.sendMessage(new Message("server", transferUser, 3, destinationUser));
                int destinationUserId = this.server.findClientId(destinationUser);
                ClientHandler destinationClient = this.server.findClient(destinationUserId);
                destinationClient.sendUserList();
                this.sendUserList();
            } else if (inputMessageType == 2) {

                // A help desk user may not leave while its group is the only one and still has
                // members in it.
                if (userName.substring(0, 2).equalsIgnoreCase("HD")
                        && this.server.groupNames.size() == 1
                        && this.server.groupNames.get(0).size() > 1) {
                    this.sendMessage(new Message("", userName, 2, "You are the only HD user, cannot logout!"));
                    continue;
                }
                this.server.logEvent(userName + " disconnected with a LOGOUT message.");
                // Send the disconnecting message to the client
                this.sendMessage(new Message("server", userName, 0, ""));
                this.sendMessage(new Message("server", userName, 2, userName + " has just logged out"));
                break;
            } else if (inputMessageType == 1) {
                // Send the message to the other client
                String allMsg = source + " says to " + destination + ": " + recBuffer + "\n";
                // Type 1 is echoed to the sender, forwarded to the named destination, and then
                // logged with the time.
                this.sendMessage(new Message(source, destination, 1, allMsg));
                int destinationId = this.server.findClientId(destination);
                ClientHandler destinationClient = this.server.findClient(destinationId);
                // A false return means the destination's socket is no longer connected; that
                // handler has already disconnected itself, and the extra removal changes nothing.
                if (destinationClient != null && !destinationClient.sendMessage(new Message(source, destination, 1, allMsg))) {
                    this.server.removeClient(destinationId);
                    this.server.logEvent("Disconnected Client " + destinationClient.userName + " removed from list.");
                }
                this.server.conversationLog.print(this.server.timeFormat.format(new Date()) + " " + allMsg);
                continue;
            } else if (inputMessageType == 0) {
                // Type 0 asks for the user list to be sent again.
                sendUserList();
                continue;
            }
        }
        // disconnect calls removeClient again; the second call finds nothing.
        this.server.removeClient(clientId);
        this.disconnect();
    }

    /**
     * Only Message, byte[] and String may be deserialized; any other class named in the stream
     * raises InvalidClassException, an IOException that ends the login or the read loop.
     */
    private static ObjectInputStream createInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(Message.class.getName())
                        && !name.equals(byte[].class.getName())
                        && !name.equals(String.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Each close has its own try, so a failure on one still lets the others run.
     */
    private void disconnect() {
        server.removeFromGroup(userName, clientId);
        // Uses the slot from before the removal: position 0 refreshes every leader, and any other
        // position refreshes the leader of the old group.
        this.notifyGroup(slot[0], slot[1]);

        this.server.removeClient(clientId);
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (socket == null) {
                return;
            }
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A help desk user gets every other leader's name followed by its own group's members, each
     * ending in a comma, e.g. "HD2,Anonymous001,"; any other user gets only its leader's name. The
     * list is sent as type 0.
     */
    final void sendUserList() {
        String list = "";
        if (userName.substring(0, 2).equalsIgnoreCase("HD")) {
            for (int i = 0; i < server.groupNames.size(); i++) {
                if (!this.server.groupNames.get(i).get(0).equals(userName)) {
                    list = list + this.server.groupNames.get(i).get(0) + ",";
                }
            }
            for (int i = 1; i < this.server.groupIds.get(slot[0]).size(); i++) {
                list = list + this.server.groupNames.get(slot[0]).get(i) + ",";
            }
        } else {
            list = this.server.groupNames.get(slot[0]).get(0);
            if (list == null) {
                list = "";
            }
        }
        this.sendMessage(new Message("server", userName, 0, list));
    }

    /**
     * Position 0 means a leader changed, and each leader's list names all leaders, so every leader
     * is refreshed; otherwise only that group's leader is. Id 0 marks an empty leader and is
     * skipped.
     */
    private void notifyGroup(int group, int member) {
        if (member == 0) {
            for (int i = 0; i < this.server.groupNames.size(); i++) {
                int clientId = this.server.groupIds.get(i).get(0);
                if (clientId != 0) {
                    this.server.findClient(clientId).sendUserList();
                }
            }
        } else {
            int clientId = this.server.groupIds.get(group).get(0);
            if (clientId != 0) {
                this.server.findClient(clientId).sendUserList();
            }
        }
    }

    /**
     * Returns false only when the socket is not connected, after disconnecting this handler; a
     * failed write is logged and still returns true.
     */
    private boolean sendMessage(Message msg) {
        // Does not write a client that is no longer connectd.
        if (!socket.isConnected()) {
            disconnect();
            return false;
        }
        try {
            output.writeObject(msg);
        } catch (IOException e) {
            server.logEvent("Error sending message to " + userName);
            server.logEvent(e.toString());
        }
        return true;
    }

}
