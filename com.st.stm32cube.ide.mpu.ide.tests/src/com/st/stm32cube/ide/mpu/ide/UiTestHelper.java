package com.st.stm32cube.ide.mpu.ide;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Finds and drives the controls of the running workbench from a test thread.
 */
public class UiTestHelper {

    /**
     * @return the first control under root, root included, of the type that matches
     */
    public static <T extends Control> T find(Control root, Class<T> type, Predicate<T> matches) {
        // Depth-first: root is tested before its children, and children in getChildren order.
        if (type.isInstance(root) && matches.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                T found = find(child, type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing matches, including a non-Composite root that fails the test.
        return null;
    }

    public static Button button(Control root, String text) {
        // Exact match on the text, mnemonic ampersand included, for example "&Apply".
        return find(root, Button.class, b -> text.equals(b.getText()));
    }

    /**
     * Selects the button as a user click does, telling its listeners.
     */
    public static void click(Button button) {
        // setSelection neither clears the other radios of the group nor sends events, so every
        // radio under the same parent is cleared by hand.
        if ((button.getStyle() & SWT.RADIO) != 0) {
            for (Control sibling : button.getParent().getChildren()) {
                if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
                    ((Button) sibling).setSelection(false);
                }
            }
            button.setSelection(true);
        } else if ((button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        }
        // Push buttons keep their selection; every style gets the Selection event, which is what
        // the listeners react to.
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Waits up to timeoutMs for the condition, checked on the UI thread.
     */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // One-element array so the lambda can hand its result back.
        boolean[] met = new boolean[1];
        while (System.currentTimeMillis() < deadline) {
            // Not for use on the UI thread: the sleep below would hold up the events the condition
            // waits on.
            Display.getDefault().syncExec(() -> met[0] = condition.getAsBoolean());
            if (met[0]) {
                return;
            }
            Thread.sleep(100);
        }
        // A zero or negative timeout fails without checking the condition once.
        fail("Timed out waiting for " + what);
    }
}
