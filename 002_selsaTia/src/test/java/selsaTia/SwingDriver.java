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
        List<Window> before = Arrays.asList(Window.getWindows());
        onEdt(() -> {
            main.run();
            return null;
        });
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
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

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

    public static void type(JTextComponent field, String text) {
        onEdt(() -> {
            field.setText(text);
            return null;
        });
    }

    /** Clicks later on the event thread, so that a modal dialog the click opens does not block the test. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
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
        waitUntil("\"" + text + "\" in:\n" + area.getText(), () -> area.getText().contains(text));
    }

    /** Waits for a showing dialog of the given type. */
    public static <T extends JDialog> T dialog(Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        waitUntil("a " + type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found.set(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Waits for a showing message or confirm dialog whose message holds the text, then presses its button. */
    public static void answer(String message, String buttonText) {
        JDialog dialog = messageDialog(message);
        click(button(dialog, buttonText));
        waitUntil("the dialog \"" + message + "\" to close", () -> !dialog.isShowing());
    }

    private static JDialog messageDialog(String message) {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitUntil("a dialog saying \"" + message + "\"", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = find(window, JOptionPane.class);
                    if (pane != null && String.valueOf(pane.getMessage()).contains(message)) {
                        found.set((JDialog) window);
                        return true;
                    }
                }
            }
            return false;
        });
        return found.get();
    }

    public static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton inner = button((Container) component, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T inner = find((Container) component, type);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean portInUse(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public static void disposeAll() {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }
}
