/*
 * Runs the help desk jobs end to end: before each test a real server window is started on a free
 * port, and after it the server is stopped and every window disposed. Client windows come from
 * ClientGUI.main and are logged in by filling their private fields; helpDesk waits for the success
 * line, and anonymous logs in with an empty username and password and waits for a name starting
 * with "Anonymous". Every check polls either a chat area's text or the exact, ordered contents of
 * a user list. The port picked in setup is shared by login, so setup must finish before any client
 * connects.
 */
package selsaTia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selsaTia.SwingDriver.answer;
import static selsaTia.SwingDriver.button;
import static selsaTia.SwingDriver.click;
import static selsaTia.SwingDriver.dialog;
import static selsaTia.SwingDriver.disposeAll;
import static selsaTia.SwingDriver.field;
import static selsaTia.SwingDriver.freePort;
import static selsaTia.SwingDriver.onEdt;
import static selsaTia.SwingDriver.open;
import static selsaTia.SwingDriver.type;
import static selsaTia.SwingDriver.waitForText;
import static selsaTia.SwingDriver.waitUntil;

import java.awt.event.WindowEvent;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import brimeNex.ServerGUI;

/** Jobs 3 to 9: the real server window and client windows, talking over a socket on this machine. */
class HelpDeskJobsTest {

    /**
     * The chat line an anonymous user is expected to get while no help desk user is logged in.
     */
    private static final String NO_ONE = "No one you can talk to!";

    private ServerGUI server;
    private int port;

    @BeforeEach
    void startServer() {
        server = open(ServerGUI.class, () -> ServerGUI.main(new String[0]));
        // Kept in a field because login types this same port into each client.
        port = freePort();
        type(field(server, "portField"), "" + port);
        click(startButton());
        // Waiting for the listening line makes sure no client connects before the server is ready.
        waitForText(field(server, "log"), "Server waiting for Clients on port " + port + ".");
    }

    @AfterEach
    void stopServer() {
        stopServerIfRunning();
        disposeAll();
    }

    /**
     * The 30-second limit bounds the test if the silent connection below holds up the other login.
     */
    @Test
    @Timeout(30)
    void helpDeskLogin() throws Exception {
        ClientGUI hd1 = client();
        // A raw socket that connects and never sends a login; HD1's attempt must still be answered
        // while it stays open.
        try (Socket silent = new Socket("localhost", port)) { // a client that sends no login holds up no other
            login(hd1, "HD1", "wrong");
            waitForText(chat(hd1), "Username or Password wrong!");
        }
        waitUntil("the logged out state", () -> button(hd1, "login") != null);

        // The lowercase name is accepted and shown as HD1, as the expected texts require.
        login(hd1, "hd1", "hd1pass");
        waitForText(chat(hd1), "successfully log in as HD1");
        waitUntil("the title", () -> hd1.getTitle().endsWith("HD1"));
        assertEquals("You are logged in as HD1", hd1.getInfoLabel().getText());
        assertTrue(hd1.getTransferButton().isEnabled());
        assertTrue(hd1.getUpgradeButton().isEnabled());

        // A second window logging into the same account must be refused.
        ClientGUI again = client();
        login(again, "HD1", "hd1pass");
        waitForText(chat(again), "the account is already logged in");
    }

    @Test
    void anonymousUsersJoinTheSmallestGroup() {
        ClientGUI first = anonymous();
        ClientGUI hd1 = helpDesk("HD1", "hd1pass");
        // the group that had no help desk user yet is now HD1's
        waitForText(chat(first), "now HD1 is here to help you.");
        waitForUsers(hd1, name(first));

        // HD1 now has one anonymous user and HD2 none, so the next anonymous user is expected in
        // HD2's group, and HD2's list shows HD1 and then that user.
        ClientGUI hd2 = helpDesk("HD2", "hd2pass");
        ClientGUI second = anonymous();
        waitForText(chat(second), "HD2 is here to help you.");
        waitForUsers(hd2, "HD1", name(second));
    }

    @Test
    void chat() throws Exception {
        ClientGUI hd1 = helpDesk("HD1", "hd1pass");
        ClientGUI anonymous = anonymous();
        waitForUsers(anonymous, "HD1");
        AbstractButton send = button(anonymous, "Send");
        // The message field is still empty here, so the first send must be refused.
        click(send);
        waitForText(chat(anonymous), "Cannot send empty message");
        type(field(anonymous, "messageField"), "my printer is on fire");
        click(send);
        // With text but no user selected, the client asks whom to talk to.
        waitForText(chat(anonymous), "Who do you want to talk to?");

        select(anonymous, "HD1");
        click(send);
        String line = name(anonymous) + " says to HD1: my printer is on fire";
        waitForText(chat(anonymous), line);
        waitForText(chat(hd1), line);

        select(hd1, name(anonymous));
        JTextField hd1Message = field(hd1, "messageField");
        type(hd1Message, "on my way");
        // postActionEvent fires the field's action listeners the way pressing Enter does.
        onEdt(hd1Message::postActionEvent); // Enter
        waitForText(chat(anonymous), "HD1 says to " + name(anonymous) + ": on my way");

        // a line to a user who has just left reaches no one, and HD1 goes on talking
        String gone = name(anonymous);
        click(button(anonymous, "logout"));
        waitForUsers(hd1);
        // HD1's list is swapped for a model holding the departed name, so HD1 can select and write
        // to a user the server no longer has; the test then requires a new anonymous user to get
        // HD1's next line.
        DefaultListModel<String> stale = new DefaultListModel<>();
        stale.addElement(gone);
        onEdt(() -> hd1.getUserList().setModel(stale));
        select(hd1, gone);
        type(hd1Message, "are you there?");
        onEdt(hd1Message::postActionEvent);
        ClientGUI next = anonymous();
        waitForUsers(hd1, name(next));
        select(hd1, name(next));
        type(hd1Message, "hello");
        onEdt(hd1Message::postActionEvent);
        waitForText(chat(next), "HD1 says to " + name(next) + ": hello");

        stopServerIfRunning();
        // ConversationLog is read from the working directory once the server is stopped and must
        // hold the line sent earlier.
        String log = Files.readString(Path.of("ConversationLog"));
        assertTrue(log.contains(line), log);
    }

    @Test
    void whoIsIn() {
        ClientGUI anonymous = anonymous();
        JTextArea chat = chat(anonymous);
        waitForText(chat, NO_ONE);
        click(button(anonymous, "Who is in"));
        // Two occurrences split into three pieces with limit -1, so this waits for the second "no
        // one" line after Who is in is pressed.
        waitUntil("a second " + NO_ONE, () -> chat.getText().split(NO_ONE, -1).length == 3);

        helpDesk("HD1", "hd1pass");
        waitForUsers(anonymous, "HD1");
        // The list is emptied by hand so that only pressing Who is in can fill it with HD1 again.
        onEdt(() -> anonymous.getUserList().setModel(new DefaultListModel()));
        click(button(anonymous, "Who is in"));
        waitForUsers(anonymous, "HD1");
    }

    @Test
    void logoutHandsAnonymousUsersToTheOtherHelpDesk() {
        ClientGUI hd1 = helpDesk("HD1", "hd1pass");
        ClientGUI anonymous = anonymous();
        waitForUsers(hd1, name(anonymous));
        click(button(hd1, "logout"));
        // The only help desk user may not log out while anonymous users depend on them.
        waitForText(chat(hd1), "You are the only HD user, cannot logout!");

        ClientGUI hd2 = helpDesk("HD2", "hd2pass");
        click(button(hd1, "logout"));
        waitForText(chat(hd1), "HD1 has just logged out");
        waitUntil("the logged out state", () -> button(hd1, "login") != null);
        // When HD1 leaves, the anonymous user must be handed to HD2 and appear in HD2's list.
        waitForText(chat(anonymous), "now HD2 is here to help you.");
        waitForUsers(hd2, name(anonymous));
    }

    @Test
    void transfer() {
        ClientGUI hd1 = helpDesk("HD1", "hd1pass");
        ClientGUI leaving = anonymous();
        waitForUsers(hd1, name(leaving));
        // After the only anonymous user leaves, HD1's list is empty and transfer must be refused.
        click(button(leaving, "logout"));
        waitForUsers(hd1);
        click(hd1.getTransferButton());
        waitForText(chat(hd1), "No one in the conversation list, cannot transfer!");

        ClientGUI hd2 = helpDesk("HD2", "hd2pass");
        ClientGUI anonymous = anonymous();
        String name = name(anonymous);
        // The test expects the new anonymous user in HD1's group, listed after HD2.
        waitForUsers(hd1, "HD2", name);
        click(hd1.getTransferButton());
        TransferDialog dialog = dialog(TransferDialog.class);
        JList helpDesks = field(dialog, "helpDeskList");
        // With no help desk user selected, OK must bring up the warning instead of transferring.
        onEdt(helpDesks::clearSelection);
        click(button(dialog, "OK"));
        answer("Please choose one user to transfer and one HD user to transfer to!", "OK");
        onEdt(() -> helpDesks.setSelectedValue("HD2", false));
        click(button(dialog, "OK"));

        // After the transfer the user sits in HD2's list and is gone from HD1's.
        waitForUsers(hd2, "HD1", name);
        waitForUsers(hd1, "HD2");
        waitForText(chat(anonymous), "now HD2 is here to help you.");
    }

    @Test
    void upgrade() {
        ClientGUI hd1 = helpDesk("HD1", "hd1pass");
        ClientGUI anonymous = anonymous();
        waitForUsers(hd1, name(anonymous));
        // a name that has an account already creates none, nor does a dialog closed without OK
        CreateAccountDialog taken = offerUpgrade(hd1, anonymous);
        // hd2 is an existing account, so the dialog closes without creating one.
        fill(taken, "hd2", "secret", "secret");
        waitUntil("the dialog to close", () -> !taken.isShowing());
        CreateAccountDialog closed = offerUpgrade(hd1, anonymous);
        fill(closed, "hdNew", "secret", "secreT");
        answer("Two passwords do not match!", "OK");
        // WINDOW_CLOSING shuts the dialog the way the title bar's close button does, without OK,
        // so no account comes of it.
        onEdt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));

        fill(offerUpgrade(hd1, anonymous), "hdNew", "secret", "secret");

        // The new name comes back upper-cased, and the user leaves HD1's group to show up as a
        // help desk user.
        waitForText(chat(anonymous), "Congratulations! HDNEW you are a Help Desk User");
        waitForUsers(hd1, "HDNEW");
        waitForUsers(anonymous, "HD1");
        assertFalse(chat(anonymous).getText().contains("now HD1, is here to help you."), chat(anonymous).getText());

        click(button(anonymous, "logout"));
        waitForText(chat(anonymous), "HDNEW has just logged out");
        waitUntil("the logged out state", () -> button(anonymous, "login") != null);
        // Logging in again with the new account in lowercase shows the account outlived the
        // session.
        login(anonymous, "hdnew", "secret");
        waitForText(chat(anonymous), "successfully log in as HDNEW");
    }

    /**
     * Selects the anonymous user in the help desk's list, clicks upgrade, confirms, and returns
     * the account dialog that then shows.
     */
    private static CreateAccountDialog offerUpgrade(ClientGUI helpDesk, ClientGUI anonymous) {
        select(helpDesk, name(anonymous));
        click(helpDesk.getUpgradeButton());
        answer("Confirm to upgrade " + name(anonymous), "OK");
        return dialog(CreateAccountDialog.class);
    }

    /**
     * The OK button is read by reflection from its private field, not found by its text.
     */
    private static void fill(CreateAccountDialog dialog, String username, String password, String confirm) {
        type(field(dialog, "usernameField"), username);
        type(field(dialog, "passwordField"), password);
        type(field(dialog, "confirmField"), confirm);
        click(field(dialog, "okButton"));
    }

    private AbstractButton startButton() {
        return field(server, "startButton");
    }

    /**
     * The label is read on the event thread; the click is made only while a server runs, so
     * calling this twice is harmless.
     */
    private void stopServerIfRunning() {
        if (onEdt(() -> startButton().getText().equals("Stop"))) {
            click(startButton());
            waitUntil("the server to stop", () -> startButton().getText().equals("Start"));
        }
    }

    private static ClientGUI client() {
        // Each call opens a new client window via main, which open finds by comparing window
        // lists.
        return open(ClientGUI.class, () -> ClientGUI.main(new String[0]));
    }

    private void login(ClientGUI client, String username, String password) {
        // The port is typed on every login, because each new client window needs the setup port.
        type(field(client, "portField"), "" + port);
        type(field(client, "usernameField"), username);
        type(field(client, "passwordField"), password);
        click(field(client, "loginButton"));
    }

    private ClientGUI helpDesk(String username, String password) {
        ClientGUI client = client();
        login(client, username, password);
        waitForText(chat(client), "successfully log in as " + username);
        return client;
    }

    private ClientGUI anonymous() {
        ClientGUI client = client();
        login(client, "", "");
        // Anonymous users are named by the server, so this waits until the connection reports such
        // a name.
        waitUntil("an anonymous name", () -> name(client).startsWith("Anonymous"));
        return client;
    }

    private static String name(ClientGUI client) {
        // Reads the name from the client's connection, the name the server gave it, not the text
        // typed at login.
        return client.getConnection().getUsername();
    }

    private static JTextArea chat(ClientGUI client) {
        return field(client, "chatArea");
    }

    private static void select(ClientGUI client, String user) {
        // setSelectedValue with true also scrolls the list to the chosen entry.
        onEdt(() -> client.getUserList().setSelectedValue(user, true));
    }

    /**
     * Passes only when the list holds exactly these users in this order; with no users given it
     * waits for an empty list.
     */
    private static void waitForUsers(ClientGUI client, String... users) {
        waitUntil(name(client) + "'s list " + Arrays.toString(users), () -> {
            ListModel model = client.getUserList().getModel();
            List<Object> shown = new ArrayList<>();
            for (int i = 0; i < model.getSize(); i++) {
                shown.add(model.getElementAt(i));
            }
            return shown.equals(Arrays.asList(users));
        });
    }
}
