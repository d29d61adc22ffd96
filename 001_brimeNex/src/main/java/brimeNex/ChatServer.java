/*
 * Runs the help desk chat server. It loads accounts from an RSA-encrypted file, accepts sockets,
 * and hands each one to a ClientHandler on its own thread, which logs the client in and then
 * serves it. Connected users are kept in groups, held as three parallel lists indexed the same
 * way. Position 0 of each group is a help desk user, or an empty name with id 0 while group 0
 * waits for one, and later positions are other users. A ClientHandler's slot pair {group,
 * position} points into these lists, so each method that shifts entries also adjusts the slots of
 * the handlers it moves.
 */
package brimeNex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class ChatServer {

    private ServerGUI gui;
    private int port;
    SimpleDateFormat timeFormat;
    /**
     * Static and incremented only by the accept loop, so client ids start at 1; 0 serves as the
     * empty-leader id in groupIds and as the not-found result of findClientId.
     */
    static int clientCounter;
    private boolean running;
    /**
     * Maps user name to password as read from the account file in startServer; accepted upgrades
     * add entries while the server runs.
     */
    Map accounts=new HashMap(10);
    /**
     * Chat lines relayed by handlers are appended here; stopServer closes it.
     */
    PrintWriter conversationLog;

    /**
     * Names per group; index 0 is the group's help desk user, or "" while group 0 has none yet.
     */
    List<List<String>> groupNames = new ArrayList<>();
    /**
     * Client ids parallel to groupNames, with 0 in the leader place of a group that has no help
     * desk user.
     */
    List<List<Integer>> groupIds = new ArrayList<>();
    /**
     * Per-group count of members, not counting position 0: a new help desk group starts at 0, and
     * the first waiting user in group 0 makes it 1.
     */
    private List<Integer> groupCounts = new ArrayList<>();

    /**
     * Only handlers that passed login are added; the copy-on-write list lets handler threads
     * iterate it while others add and remove.
     */
    List<ClientHandler> clients;

    /**
     * Opens ConversationLog in the working directory, replacing any earlier file, and writes a
     * first line stamped with the start date and time.
     */
    public ChatServer(int port, ServerGUI gui) throws FileNotFoundException {
        this.gui = gui;
        this.port = port;
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd-HH:mm:ss");

        conversationLog = new PrintWriter("ConversationLog");
        conversationLog.printf("Help Desk. Starts at %s\n", dateFormat.format(new Date()));

        clients = new CopyOnWriteArrayList<>();
    }

    /**
     * Blocks the calling thread until stopServer clears running; a failure reading the key or the
     * accounts ends it before any port is opened.
     */
    public final void startServer() {
        running = true;
        try {
            // read in the private
            FileInputStream privateFis = new FileInputStream("src/private");
            // available() is taken as the whole file length, so the key is read in a single call.
            byte[] privateBytes = new byte[privateFis.available()];
            privateFis.read(privateBytes);
            privateFis.close();

            // The file holds a PKCS#8-encoded RSA private key.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);

            // read in the account
            FileInputStream accountFis = new FileInputStream("src/account");
            // The account file is split into two halves, with the second taking the odd byte, and
            // each half is decrypted as its own RSA block, so each half must be exactly one
            // ciphertext block.
            byte[] accountBytes1 = new byte[accountFis.available() / 2];
            byte[] accountBytes2 = new byte[accountFis.available() - accountFis.available() / 2];
            accountFis.read(accountBytes1);
            accountFis.read(accountBytes2);
            accountFis.close();

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] accountPlainBytes1 = cipher.doFinal(accountBytes1);
            byte[] accountPlainBytes2 = cipher.doFinal(accountBytes2);

            // Each decrypted half holds lines of name,password; a later line with the same name
            // overwrites the earlier password.
            String[] accountNameAndPass1 = new String(accountPlainBytes1).split("\n");
            for(int i=0; i<accountNameAndPass1.length; i++){
                String[] tempUserNameAndPass = accountNameAndPass1[i].split(",");
                accounts.put(tempUserNameAndPass[0], tempUserNameAndPass[1]);
            }

            String[] accountNameAndPass2 = new String(accountPlainBytes2).split("\n");
            for(int i=0; i<accountNameAndPass2.length; i++){
                String[] tempUserNameAndPass = accountNameAndPass2[i].split(",");
                accounts.put(tempUserNameAndPass[0], tempUserNameAndPass[1]);
            }

            // start server socket, once the files are read, so that a server that fails on them holds no port
            ServerSocket servSocketConn = new ServerSocket(this.port);

            while (running) {
                logEvent("Server waiting for Clients on port " + port + ".");
                Socket socket = servSocketConn.accept();  	// accept connection
                // The connection that wakes accept() during shutdown is dropped here instead of
                // becoming a client.
                if (!running) {
                    break;
                }
                // Only this thread bumps the counter, so ids are unique and rising.
                clientCounter++;
                int clientId = clientCounter;
                // the login is read on a thread of its own, so that a client slow to send it holds up no other
                new Thread(() -> {
                    // Construction runs the whole login exchange and, on success, adds the handler
                    // to clients itself.
                    ClientHandler t = new ClientHandler(this, socket, clientId);
                    if (clients.contains(t)) { // only a user who logged in is listened to
                        t.start();
                    }
                }).start();
            }
            try {
                servSocketConn.close();
                // Runs once the loop ends: each remaining client's streams and socket are closed
                // in turn, and a failure on one is printed while the rest are still closed.
                for (int i = 0; i < clients.size(); i++) {
                    ClientHandler tc = clients.get(i);
                    try {
                        tc.input.close();
                        tc.output.close();
                        tc.socket.close();
                    } catch (IOException ioE) {
                            ioE.printStackTrace();
                    }
                }
            } catch (Exception e) {
                logEvent("Exception closing the server and clients: " + e);
            }
        } catch (IOException e) {
            logEvent("Exception on new ServerSocket: " + e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from a thread other than the one in startServer; running must be false before
     * accept() wakes, or the loop would wait again.
     */
    final void stopServer() {
        running = false;
        conversationLog.close();
        try {
            // connect to ourselves so the blocking accept() returns
            new Socket("localhost", port).close();
        } catch (Exception e) {
        }
    }

    /**
     * Prefixes the time, e.g. "14:03:09 msg", and appends the line to the GUI.
     */
    final void logEvent(String msg) {
        gui.appendLog(timeFormat.format(new Date()) + " " + msg + "\n");
    }


    /**
     * Removes the first handler with this id; an unknown id does nothing, so calling it twice for
     * one client has no further effect.
     */
    final synchronized void removeClient(int id) {
        for (int i = 0; i < clients.size(); i++) {
            ClientHandler toDel = clients.get(i);
            if (toDel.clientId == id) {
                clients.remove(i);
                return;
            }
        }
    }

    /**
     * Places a user and returns its slot {group, position}, which callers store on the handler.
     * Example: group 0 already has a help desk user and the groups hold 3, 2 and 2 ids; a new user
     * goes to group 1, the first of the smallest, at position 2.
     */
    final synchronized int[] assignToGroup(String newUserName, int clientId) {
        int[] slot = new int[2];


        // If this is a helpdesk specialist
        if (newUserName.substring(0, 2).equalsIgnoreCase("hd")) {
            // A help desk user opens a new group unless group 0 is waiting with an empty leader,
            // in which case it takes that leader place.
            if (this.groupNames.size() == 0 || groupIds.get(0).get(0) != 0) {
                List<String> thisName = new ArrayList<>();
                thisName.add(newUserName);
                groupNames.add(thisName);
                groupCounts.add(0);
                List<Integer> thisId = new ArrayList<>();
                thisId.add(clientId);
                groupIds.add(thisId);
                // A new group's leader always sits at position 0, so the slot is {last index, 0}.
                slot[0] = groupIds.size() - 1;
                return slot;
            } else {
                groupNames.get(0).set(0, newUserName);
                groupIds.get(0).set(0, clientId);
                // Users already waiting in group 0 had no help desk name; each is sent a list that
                // now names this one.
                for (int i = 1; i < groupIds.get(0).size(); i++) {
                    int memberId = groupIds.get(0).get(i);
                    if (memberId != 0) {
                        this.findClient(memberId).sendUserList();
                    }
                }
                slot[0] = 0;
                slot[1] = 0;
                return slot;
            }

        }

        // While no help desk user leads group 0, every other user queues there behind the empty
        // leader.
        if (this.groupIds.size() == 0 || groupIds.get(0).get(0) == 0) {
            if (this.groupNames.size() == 0) {
                List<String> thisName = new ArrayList<>();
                // Position 0 is held by an empty name and id 0, so members start at position 1.
                thisName.add("");
                thisName.add(newUserName);
                groupNames.add(thisName);
                List<Integer> thisId = new ArrayList<>();
                thisId.add(0);
                thisId.add(clientId);
                groupIds.add(thisId);
                groupCounts.add(1);
                slot[0] = 0;
                slot[1] = 1;
                return slot;
            } else {
                groupNames.get(0).add(newUserName);
                groupIds.get(0).add(clientId);
                groupCounts.set(0, groupCounts.get(0) + 1);
                slot[0] = 0;
                slot[1] = groupNames.get(0).indexOf(newUserName);
                return slot;
            }
        }

        // Otherwise the smallest group gets the user; the strict < keeps the lowest index on ties.
        int currMinNum = Integer.MAX_VALUE;
        int currentIndex = 0;
        for (int i = 0; i < groupIds.size(); i++) {
            if (groupIds.get(i).size() < currMinNum) {
                currMinNum = groupIds.get(i).size();
                currentIndex = i;
            }
        }
        this.groupNames.get(currentIndex).add(newUserName);
        this.groupIds.get(currentIndex).add(clientId);
        groupCounts.set(currentIndex, groupCounts.get(currentIndex) + 1);
        slot[0] = currentIndex;
        slot[1] = groupIds.get(currentIndex).size() - 1;
        return slot;
    }

    /**
     * Takes the source user out of its group and appends it to the group holding the destination
     * user, returning the new slot; a name that is not found leaves its slot at {0, 0}.
     */
    final synchronized int[] moveUser(String sourceUserName, String destinationUserName) {
        int[] result = new int[2];     // destination slot
        int[] sourceSlot = new int[2]; // source slot
        int[] destinationSlot = new int[2]; // destination slot

        for (int i = 0; i < groupIds.size() && groupNames.get(i) != null; i++) {
            if (groupNames.get(i).contains(sourceUserName)) {
                sourceSlot[0] = i;
                sourceSlot[1] = groupNames.get(i).indexOf(sourceUserName);
            }
            if (groupNames.get(i).contains(destinationUserName)) {
                destinationSlot[0] = i;
                destinationSlot[1] = groupNames.get(i).indexOf(destinationUserName);
            }
        }

        // The id is read before removal because removeFromGroup deletes it; removing a
        // non-help-desk user shifts positions only within its group, so the destination group
        // index found above still holds.
        int sourceCId = groupIds.get(sourceSlot[0]).get(sourceSlot[1]);
        removeFromGroup(sourceUserName, sourceCId);
        groupNames.get(destinationSlot[0]).add(sourceUserName);
        groupIds.get(destinationSlot[0]).add(sourceCId);
        groupCounts.set(destinationSlot[0], groupCounts.get(destinationSlot[0]) + 1);
        result[0] = destinationSlot[0];
        result[1] = groupNames.get(destinationSlot[0]).size() - 1;

        return result;
    }

    final synchronized void removeFromGroup(String thisName, int thisID) {
        // Removing a help desk user dissolves its whole group: the members are collected, the
        // group is dropped from all three lists, and each member is then placed again through
        // assignToGroup.
        if (thisName.substring(0, 2).equalsIgnoreCase("hd")) {
            boolean log=false;
            List<String> newName = new ArrayList<>();
            List<Integer> newId = new ArrayList<>();
            for (int i = 0; i < groupIds.size(); i++) {
                if (groupIds.get(i).contains(thisID)) {
                    for (int j = 1; j < groupIds.get(i).size(); j++) {
                        newName.add(groupNames.get(i).get(j));
                        newId.add(groupIds.get(i).get(j));
                    }
                    groupNames.remove(i);
                    groupIds.remove(i);
                    groupCounts.remove(i);
                    log=true;
                    // The lists shifted down, so the same index is checked again.
                    i--;
                } else if (log && groupIds.size() != 0) {
                    for (int j = 0; j < groupIds.get(i).size(); j++) {
                        int clientId = groupIds.get(i).get(j);
                        findClient(clientId).slot[0]--;
                    }
                }
            }
            // Reassignment runs after the loop, so the lists are no longer being walked while
            // assignToGroup changes them.
            for (int i = 0; i < newId.size(); i++) {
                ClientHandler reassign = findClient(newId.get(i));
                reassign.slot = assignToGroup(newName.get(i),newId.get(i));
                reassign.sendUserList();
            }
        } else {
            // For other users only their own entry goes, and handlers after it in that group have
            // their position decremented; removing position 1 of [leader, A, B] moves B from 2 to
            // 1.
            for (int i = 0; i < groupIds.size(); i++) {
                if (groupIds.get(i).contains(thisID)) {
                    int nameIndex = groupIds.get(i).indexOf(thisID);
                    this.groupIds.get(i).remove(nameIndex);
                    this.groupNames.get(i).remove(thisName);
                    this.groupCounts.set(i, this.groupCounts.get(i) - 1);
                    for (int j = nameIndex; j < groupIds.get(i).size(); j++) {
                        int clientId = groupIds.get(i).get(j);
                        findClient(clientId).slot[1]--;
                    }
                }
            }
        }
    }

    /**
     * Returns the id of the first group entry with this name, or 0 when none matches; 0 is also
     * the empty-leader id, and findClient(0) finds nobody.
     */
    final int findClientId(String userName) {
        int userId = 0;
        for (int i = 0; i < groupNames.size(); i++) {
            if (groupNames.get(i).contains(userName)) {
                int index = groupNames.get(i).indexOf(userName);
                userId = groupIds.get(i).get(index);
                break;
            }
        }
        return userId;
    }

    /**
     * Linear search by id; returns null when no handler has it.
     */
    final synchronized ClientHandler findClient(int id) {
        for (int j = 0; j < this.clients.size(); j++) {
            if (this.clients.get(j).clientId == id) {
                return this.clients.get(j);
            }
        }
        return null;
    }
}
