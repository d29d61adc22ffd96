/*
 * Lets tests work the programs' windows. Reads and writes of components run on the event thread
 * through onEdt, which blocks until done. click instead queues doClick and returns at once, so
 * callers must then wait for its effect. That waiting is done by waitUntil, which polls a
 * condition on the event thread every 50 ms for up to 10 seconds, and every other wait here builds
 * on it. Components are found either by a private field name via reflection or by a depth-first
 * walk of a container for button text.
 */
package selsaTia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the programs' own windows from the tests as a user does: types into fields, clicks buttons and
 * answers dialogs, all on the event thread, and waits for what the programs show.
 */
public final class SwingDriver {

    private SwingDriver() {
    }

    /** Runs a program's main and returns the window of the given type that it opened. */
    public static <T extends Window> T open(Class<T> type, Runnable main) {
        // Windows from earlier calls or tests are remembered, so only a window made by this main
        // can be returned.
        List<Window> before = Arrays.asList(Window.getWindows());
        onEdt(main);
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && !before.contains(window)) {
                return type.cast(window);
            }
        }
        throw new AssertionError("no new " + type.getSimpleName() + " window");
    }

    /** A component or other field of a window, by the name the program gives it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so a field declared in a
            // superclass is not found and ends in an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * invokeAndWait blocks until the task has run; a checked exception from the task is wrapped
     * and then reported as an AssertionError.
     */
    public static <T> T onEdt(Callable<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    public static void onEdt(Runnable task) {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    public static void type(JTextComponent field, String text) {
        onEdt(() -> field.setText(text));
    }

    /** Clicks later on the event thread, so that a modal dialog the click opens does not block the test. */
    public static void click(AbstractButton button) {
        // Because click returns before the click happens, the caller must wait for whatever it
        // should bring about.
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // The condition is tested before the deadline, so a condition already true returns at
        // once, and one more test follows after 10000 ms before failing.
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForText(JTextComponent area, String text) {
        // The failure message holds the area's text as it was when the wait began, not at the
        // timeout.
        waitUntil("\"" + text + "\" in:\n" + area.getText(), () -> area.getText().contains(text));
    }

    /** Waits for a showing dialog of the given type. */
    public static <T extends JDialog> T dialog(Class<T> type) {
        return type.cast(showing("a " + type.getSimpleName(), type::isInstance));
    }

    /** Waits for a showing message or confirm dialog whose message holds the text, then presses its button. */
    public static void answer(String message, String buttonText) {
        Window dialog = showing("a dialog saying \"" + message + "\"", window -> {
            // The first JOptionPane in the window is checked; String.valueOf turns a message that
            // is not a string into text.
            JOptionPane pane = find(window, JOptionPane.class, any -> true);
            return pane != null && String.valueOf(pane.getMessage()).contains(message);
        });
        click(button(dialog, buttonText));
        // Waiting for the close keeps a later call from finding the same dialog still showing.
        waitUntil("the dialog \"" + message + "\" to close", () -> !dialog.isShowing());
    }

    /**
     * Returns the first showing window that matches, in the order Window.getWindows gives.
     */
    private static Window showing(String what, Predicate<Window> match) {
        AtomicReference<Window> found = new AtomicReference<>();
        waitUntil(what, () -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && match.test(window)) {
                    found.set(window);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    public static AbstractButton button(Container container, String text) {
        return find(container, AbstractButton.class, button -> text.equals(button.getText()));
    }

    /**
     * Depth-first: a matching component is returned before its children are searched, and null
     * means nothing matched.
     */
    private static <T> T find(Container container, Class<T> type, Predicate<T> match) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && match.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T inner = find((Container) component, type, match);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    public static int freePort() {
        // Port 0 takes any free port; the socket is closed on return, so the caller can bind that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean portInUse(int port) {
        // If binding works the port was free and is closed again at once; any IOException counts
        // as in use.
        try (ServerSocket socket = new ServerSocket(port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public static void disposeAll() {
        onEdt(() -> {
            // Window.getWindows also lists hidden windows, so dialogs left open by a failed test
            // are disposed as well.
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }
}
