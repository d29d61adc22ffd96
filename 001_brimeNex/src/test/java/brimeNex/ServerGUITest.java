/*
 * Tests the server window through its own controls: each test opens a fresh window and then judges
 * it by the log text, the start button's label and whether the port field can be edited. Start and
 * Stop are the same button, so a label of "Stop" means a server is running, and teardown clicks it
 * and waits for "Start" before disposing windows, so the port is free again. One test walks bad
 * input, start, stop and restart. The other forces crashes from a busy port, a moved key file and
 * an unopenable ConversationLog.
 */
package brimeNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selsaTia.SwingDriver.click;
import static selsaTia.SwingDriver.disposeAll;
import static selsaTia.SwingDriver.field;
import static selsaTia.SwingDriver.freePort;
import static selsaTia.SwingDriver.open;
import static selsaTia.SwingDriver.portInUse;
import static selsaTia.SwingDriver.type;
import static selsaTia.SwingDriver.waitForText;
import static selsaTia.SwingDriver.waitUntil;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerGUITest {

    private ServerGUI gui;
    private JTextArea log;

    @BeforeEach
    void openServerWindow() {
        // open returns the ServerGUI window that main newly created, and field reads the private
        // "log" text area by reflection.
        gui = open(ServerGUI.class, () -> ServerGUI.main(new String[0]));
        log = field(gui, "log");
    }

    @AfterEach
    void closeServerWindow() {
        if (gui.startButton.getText().equals("Stop")) {
            click(gui.startButton);
            waitUntil("the server to stop", () -> gui.startButton.getText().equals("Start"));
        }
        disposeAll();
    }

    @Test
    void startStopAndStartAgain() throws InterruptedException {
        // Text that is not a number must be refused with a log line rather than starting anything.
        type(gui.portField, "no port");
        click(gui.startButton);
        waitForText(log, "Invalid port number");

        int port = freePort();
        // The leading spaces must still be accepted, since the expected log line names the same
        // port.
        type(gui.portField, "  " + port);
        click(gui.startButton);
        waitForText(log, "Server waiting for Clients on port " + port + ".");
        // portInUse tries to bind the port itself, so failing to bind shows the server holds it.
        assertTrue(portInUse(port));
        assertFalse(gui.portField.isEditable());

        click(gui.startButton);
        waitUntil("port " + port + " released", () -> !portInUse(port));
        // The pause leaves time for any late crash message after the port is released, before its
        // absence is checked.
        Thread.sleep(300);
        assertFalse(log.getText().contains("Server crashed"), log.getText());
        assertEquals("Start", gui.startButton.getText());

        click(gui.startButton);
        waitUntil("the server listening again", () -> portInUse(port));
    }

    @Test
    void crashLeavesStartReadyForAFreePort() throws Exception {
        // Port 0 makes the socket take a free port, which stays bound until the try block ends, so
        // starting on it must fail with a BindException.
        try (ServerSocket busy = new ServerSocket(0)) {
            type(gui.portField, "" + busy.getLocalPort());
            click(gui.startButton);
            waitForText(log, "Server crashed");
        }
        assertTrue(log.getText().contains("BindException"), log.getText());
        assertEquals("Start", gui.startButton.getText());
        assertTrue(gui.portField.isEditable());

        // a server that crashes on a missing key leaves its port free for the next start
        int port = freePort();
        Path key = Path.of("src/private");
        Path away = Path.of("target/private");
        // src/private is resolved against the working directory; the finally block moves it back
        // even when the wait times out.
        Files.move(key, away);
        try {
            type(gui.portField, "" + port);
            click(gui.startButton);
            // With limit -1 the split keeps empty ends, so two occurrences give three pieces, e.g.
            // "x Server crashed y Server crashed" splits into "x ", " y" and "".
            waitUntil("a second crash", () -> log.getText().split("Server crashed", -1).length == 3);
        } finally {
            Files.move(away, key);
        }
        assertTrue(log.getText().contains("FileNotFoundException"), log.getText());
        // a server that cannot open its ConversationLog stays stopped, with Start ready
        Path conversationLog = Path.of("ConversationLog");
        Files.deleteIfExists(conversationLog);
        // A directory named ConversationLog in the working directory cannot be opened as a file,
        // which gives the expected "Is a directory" message.
        Files.createDirectory(conversationLog);
        try {
            click(gui.startButton);
            waitForText(log, "ConversationLog (Is a directory)");
        } finally {
            Files.delete(conversationLog);
        }
        assertEquals("Start", gui.startButton.getText());
        // The port field still holds the port from the second crash, so this start reuses it.
        click(gui.startButton);
        waitForText(log, "Server waiting for Clients on port " + port + ".");
        assertEquals("Stop", gui.startButton.getText());
    }
}
