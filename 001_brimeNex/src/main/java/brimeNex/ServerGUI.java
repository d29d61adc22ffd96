/*
 * Swing window that starts and stops a ChatServer on the port typed into the field and shows the
 * server's event log. The Start button creates the server and runs startServer on a background
 * thread; pressing the button again, or closing the window, clears serverThread and stops the
 * server. serverThread also serves as a marker: if startServer returns while its thread is still
 * the recorded one, the server ended by itself and a ServerCrashHandler is started.
 */
package brimeNex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileNotFoundException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ServerGUI extends JFrame implements ActionListener, WindowListener {

    private JTextArea log;
    JTextField portField;
    JButton startButton;
    ChatServer server = null;
    /**
     * volatile because the button and window handlers write it on the Swing thread while the
     * server thread reads it.
     */
    private volatile Thread serverThread = null;

    private ServerGUI(int port) {
        super("Help Desk Server");
        JPanel top = new JPanel();
        top.add(new JLabel("Port number: "));
        // The leading spaces do no harm because actionPerformed trims the text before parsing.
        portField = new JTextField("  9525");
        top.add(portField);
        startButton = new JButton("Start");
        startButton.addActionListener(this);
        top.add(startButton);
        add(top, BorderLayout.NORTH);

        log = new JTextArea(100, 100);
        log.setEditable(false);
        appendLog("Events log.\n");
        JScrollPane scrollPane = new JScrollPane(log);
        add(scrollPane);

        addWindowListener(this);
        setSize(500, 700);
        setVisible(true);
    }

    final void appendLog(String str) {
        log.append(str);
        // Moves the caret to the last character so the view scrolls down; length() - 1 needs
        // non-empty text, which the constructor's first append provides.
        log.setCaretPosition(log.getText().length() - 1); //auto scroll
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With a running server the button acts as Stop. The thread is cleared before stopServer
        // so the server thread's identity check skips the crash handler.
        if (serverThread != null) {
            setServerThread(null);
            server.stopServer();
            server = null;
            portField.setEditable(true);
            startButton.setText("Start");
            return;
        }
        int port;
        try {
            // Any parse error, an empty field included, only logs a message and leaves the window
            // in its Start state.
            port = Integer.parseInt(portField.getText().trim());
        } catch (Exception er) {
            appendLog("Invalid port number\n");
            return;
        }

        try {
            server = new ChatServer(port, this);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            appendLog(ex + "\n");
            return;
        }

        setServerThread(new Thread(() -> {
            server.startServer();
            // Stop clears the thread before it stops the server, so only a failed server gets here
            if (serverThread == Thread.currentThread()) {
                new ServerCrashHandler(this).start();
            }
        }));

        startButton.setText("Stop");
        portField.setEditable(false);
        serverThread.start();
    }

    final void setServerThread(Thread thread) {
        serverThread = thread;
    }

    public static void main(String[] arg) {
        new ServerGUI(9525);
    }

    @Override
    public void windowClosing(WindowEvent e) {
        if (server != null) {
            setServerThread(null);
            try {
                server.stopServer();
            } catch (Exception eClose) {
            }
            server = null;
        }
        dispose();
        // Exits the whole process, which ends the server thread and every handler thread with it.
        System.exit(0);
    }

    @Override
    public void windowClosed(WindowEvent windowEvent) {}

    @Override
    public void windowOpened(WindowEvent windowEvent) {}

    @Override
    public void windowIconified(WindowEvent windowEvent) {}

    @Override
    public void windowDeiconified(WindowEvent windowEvent) {}

    @Override
    public void windowActivated(WindowEvent windowEvent) {}

    @Override
    public void windowDeactivated(WindowEvent windowEvent) {}

}
