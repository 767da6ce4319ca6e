/*
 * Helpers for the tests that find the window's private widgets by field name, change them on the
 * Swing event thread, and report the dialogs that follow. run posts each action with invokeLater
 * and, while that action has not returned, polls every 50 ms for new modal dialogs. Each dialog is
 * answered once, and an exception from the action is rethrown on the test thread. Dialogs that
 * appear only after the action returns are neither answered nor reported.
 */
package ixlario;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives a real window as a user would. Each action runs on the event thread, where the frame's
 * modal dialogs block it, so the test thread answers them meanwhile (OK on a JOptionPane, the
 * given file in the JFileChooser) and gets back "title: message" of each message shown.
 */
class Ui {

    static FT9x_DFUSuffix open() throws Exception {
        // A one-element array lets the lambda store the frame; the latch in run ensures the write
        // is visible here once run returns.
        FT9x_DFUSuffix[] made = new FT9x_DFUSuffix[1];
        run(() -> {
            made[0] = new FT9x_DFUSuffix();
            made[0].setVisible(true);
        }, null);
        return made[0];
    }

    /** The window's private widgets, which the program reaches only through its own listener. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object window, String name) throws ReflectiveOperationException {
        // Finds only fields declared on the window's own class, and throws NoSuchFieldException
        // for a misspelled name; a wrong T only fails later with a ClassCastException where the
        // value is used.
        Field field = window.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(window);
    }

    static void select(Object window, int device) throws Exception {
        JComboBox<?> combo = get(window, "jdfuSelectDeviceComboBox");
        // setSelectedIndex notifies the combo's listeners as a user's choice would, which is what
        // enables or disables the inputs.
        run(() -> combo.setSelectedIndex(device), null);
    }

    static void type(Object window, String field, String text) throws Exception {
        JTextComponent textField = get(window, field);
        run(() -> textField.setText(text), null);
    }

    static String text(Object window, String field) throws Exception {
        return Ui.<JTextComponent>get(window, field).getText();
    }

    static List<String> click(Object window, String button, File choose) throws Exception {
        AbstractButton b = get(window, button);
        // doClick runs the button's listeners on the event thread; choose is the file given to any
        // chooser that opens, and null when none is expected.
        return run(b::doClick, choose);
    }

    static List<String> run(Runnable action, File choose) throws Exception {
        List<String> seen = new ArrayList<>();
        // Compared by identity, so a dialog already answered but not yet closed is not answered or
        // recorded a second time.
        Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable[] failure = new Throwable[1];
        CountDownLatch returned = new CountDownLatch(1);
        // invokeLater rather than invokeAndWait, because a modal dialog keeps the action from
        // returning and the test thread must stay free to answer it.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                returned.countDown();
            }
        });
        while (!returned.await(50, TimeUnit.MILLISECONDS)) {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing() || answered.contains(w)) {
                    continue;
                }
                JOptionPane pane = find(JOptionPane.class, w);
                JFileChooser chooser = find(JFileChooser.class, w);
                if (pane != null) {
                    answered.add(w);
                    seen.add(((JDialog) w).getTitle() + ": " + pane.getMessage());
                    // Setting the pane's value closes its dialog; this is posted to the event
                    // thread, whose modal loop keeps handling events while the action waits.
                    SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
                } else if (chooser != null) {
                    answered.add(w);
                    SwingUtilities.invokeLater(() -> {
                        // Selects the given file and approves it, as pressing the chooser's
                        // approve button would.
                        chooser.setSelectedFile(choose);
                        chooser.approveSelection();
                    });
                }
            }
        }
        if (failure[0] != null) {
            // Keeps the original exception as the cause, so the test fails with its stack trace.
            throw new AssertionError(failure[0]);
        }
        return seen;
    }

    /**
     * Depth-first search that checks c itself first and returns the first match in component
     * order, or null.
     */
    static <T> T find(Class<T> type, Component c) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(type, child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Run after every test, so a window or dialog a failed test left open can't block the next. */
    static void closeAll() throws Exception {
        // Disposes every window the application has, dialogs included, on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }
}
