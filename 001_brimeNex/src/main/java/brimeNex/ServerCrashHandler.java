package brimeNex;

// A thread to execute when the server has crashed
final class ServerCrashHandler extends Thread {

	private ServerGUI server_gui;

	/**
	 * Constructor
	 * @param gui The ServerGUI which this handler will manage
	 */
	ServerCrashHandler(ServerGUI gui) {
		this.server_gui = gui;
	}

	/**
	 * 1. Stop server
	 * 2. Update ServerGUI
	 * 3. Update log
	 * 4. Clear the server thread held by the ServerGUI
	 */
	@Override
	public final void run() {
		// Tell the server to stop
		server_gui.server.stopServer();
		// Update GUI
		server_gui.startButton.setText("Start");
		// Re-enable port editing so a different port can be chosen before the server is started
		// again.
		server_gui.portField.setEditable(true);
		server_gui.appendLog("Server crashed\n");
		// Clear the server thread
		server_gui.setServerThread(null);		
	}
}
