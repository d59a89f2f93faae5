/*
 * Opens the Target Status preference page in a non-blocking dialog and checks the defaults it
 * loads, how it validates the delay field and what it stores on Apply and Close. The widget's four
 * settings live in the common preferences store, which other widget tests share, so after each
 * test the dialog is closed and those keys are set back to their defaults. All widget access runs
 * in syncExec on the UI thread, and radio buttons are clicked through the helper, which clears
 * their siblings first.
 */
package com.st.stm32cube.ide.mpu.ide.ui.status;

import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.button;
import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.click;
import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class MPUTargetStatusPreferencePageTest {

    private final IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();
    private PreferenceDialog dialog;
    private MPUTargetStatusPreferencePage page;
    private Text delay;

    private void openPage() {
        dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                MPUTargetStatusPreferencePage.ID, null, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        page = (MPUTargetStatusPreferencePage) dialog.getSelectedPage();
        // The delay field is the first Text control on the page.
        delay = find(page.getControl(), Text.class, t -> true);
    }

    @AfterEach
    public void restore() {
        Display.getDefault().syncExec(() -> {
            // The dialog is still null when a test failed before the page opened.
            if (dialog != null) {
                dialog.close();
            }
        });
        restoreWidgetDefaults();
    }

    /**
     * Sets the four widget preferences back to their defaults, the widget's state first.
     */
    static void restoreWidgetDefaults() {
        // Static and package-private so the control contribution test can reuse it for its own
        // cleanup.
        Display.getDefault().syncExec(() -> {
            for (String key : new String[] { MPUTargetStatusPreferencePage.PREF_WIDGET_STATE, MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY,
                    MPUTargetStatusPreferencePage.PREF_WIDGET_DELAY, MPUTargetStatusPreferencePage.PREF_WIDGET_UBOOT }) {
                // setToDefault drops the explicit value, so the store falls back to the key's
                // default.
                MCUPreferencesPlugin.getDefault().getPreferenceStore().setToDefault(key);
            }
        });
    }

    @Test
    public void loadsTheDefaultsAndStoresTheChangesOnOk() {
        Display.getDefault().syncExec(() -> {
            openPage();
            assertEquals("Target Status", page.getTitle());
            // Defaults: MPU Context visibility, the widget off, delay 2 shown but disabled while
            // the widget is off, and the yes option selected.
            assertTrue(button(page.getControl(), "MPU Context").getSelection());
            assertFalse(button(page.getControl(), "&Enable widget").getSelection());
            assertFalse(delay.isEnabled());
            assertEquals("2", delay.getText());
            assertTrue(button(page.getControl(), "yes").getSelection());

            click(button(page.getControl(), "Always"));
            click(button(page.getControl(), "&Enable widget"));
            assertTrue(delay.isEnabled());
            // The padded input is stored as 5, so the page trims the text before saving.
            delay.setText(" 5 ");
            click(button(page.getControl(), "no"));
            click(button(dialog.getShell(), "Apply and Close"));

            assertEquals(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_ALWAYS, store.getString(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY));
            assertTrue(store.getBoolean(MPUTargetStatusPreferencePage.PREF_WIDGET_STATE));
            assertEquals("5", store.getString(MPUTargetStatusPreferencePage.PREF_WIDGET_DELAY));
            assertFalse(store.getBoolean(MPUTargetStatusPreferencePage.PREF_WIDGET_UBOOT));
        });
    }

    @Test
    public void delayRulesVisibilityWarningAndRestoreDefaults() {
        Display.getDefault().syncExec(() -> {
            openPage();
            // An empty text, 0 and 61 all give the range message, which bounds the delay to 1
            // through 60.
            for (String wrong : new String[] { "", "0", "61" }) {
                delay.setText(wrong);
                assertFalse(page.isValid(), wrong);
                assertEquals("Delay must be in range 1s..60s", page.getErrorMessage());
            }
            // A unit suffix fails a separate numeric check, which has its own message.
            delay.setText("1s");
            assertFalse(page.isValid());
            assertEquals("Delay should not contain non-numeric caracters", page.getErrorMessage());
            // Both bounds, 1 and 60, are accepted.
            delay.setText("1");
            assertTrue(page.isValid());
            delay.setText("60");
            assertTrue(page.isValid());
            assertNull(page.getErrorMessage());
            // A valid delay leaves no error but a warning-type message; choosing Never clears it
            // and disables the widget checkbox.
            assertEquals(IMessageProvider.WARNING, page.getMessageType());

            click(button(page.getControl(), "Never"));
            assertTrue(page.isValid());
            assertNull(page.getMessage());
            assertFalse(button(page.getControl(), "&Enable widget").isEnabled());

            click(button(page.getControl(), "no"));
            // Restore Defaults resets every control, including the checkbox that Never had
            // disabled.
            click(button(dialog.getShell(), "Restore &Defaults"));
            assertTrue(button(page.getControl(), "MPU Context").getSelection());
            assertFalse(button(page.getControl(), "Never").getSelection());
            assertTrue(button(page.getControl(), "&Enable widget").isEnabled());
            assertEquals("2", delay.getText());
            assertTrue(button(page.getControl(), "yes").getSelection());
        });
    }
}
