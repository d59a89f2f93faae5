/*
 * Opens the project's remote settings property page in a non-blocking dialog and drives its
 * location field on the UI thread. It then reads the result back from the plug-in's node of the
 * project scope and from RemoteSettings. The helpers keep the latest project and dialog in fields,
 * and the after-each method closes and deletes them from there.
 */
package com.st.stm32cube.ide.mpu.ide.properties;

import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.button;
import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.click;
import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mpu.ide.MPUIdePlugin;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class RemoteSettingsPropertyPageTest {

    private IProject project;
    private PreferenceDialog dialog;

    private IProject createProject(String name, boolean example) throws Exception {
        project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        // The Example folder is what gives a project an example default; without it the default is
        // the projects path, as in /usr/local/projects/P.
        if (example) {
            project.getFolder("Example").create(true, true, null);
        }
        return project;
    }

    private Text openPage() {
        dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project,
                "com.st.stm32cube.ide.mpu.ide.properties.remote", null, null);
        // With blocking left on, open would run its own event loop until the dialog closed, and
        // the test could not continue.
        dialog.setBlockOnOpen(false);
        dialog.open();
        // The location field is taken to be the first Text control on the page.
        return find(((RemoteSettingsPropertyPage) dialog.getSelectedPage()).getControl(), Text.class, t -> true);
    }

    @AfterEach
    public void deleteProject() throws Exception {
        Display.getDefault().syncExec(() -> dialog.close());
        project.delete(true, null);
    }

    @Test
    public void okStoresTheEditedLocationInTheProject() throws Exception {
        createProject("P", false);
        Display.getDefault().syncExec(() -> {
            Text location = openPage();
            assertEquals("/usr/local/projects/P", location.getText());
            // Apply starts disabled and is enabled only once the text differs from the stored
            // value.
            assertFalse(button(dialog.getShell(), "&Apply").isEnabled());
            location.setText("/opt/app");
            assertTrue(button(dialog.getShell(), "&Apply").isEnabled());
            click(button(dialog.getShell(), "Apply and Close"));
        });
        // The value is stored under REMOTE_LOCATION, and the .settings file shows that the node
        // was written to disk.
        assertEquals("/opt/app", new ProjectScope(project).getNode(MPUIdePlugin.PLUGIN_ID).get("REMOTE_LOCATION", null));
        assertEquals("/opt/app", RemoteSettings.getRemoteLocation(project));
        assertTrue(project.getFile(".settings/com.st.stm32cube.ide.mpu.ide.prefs").exists());
    }

    @Test
    public void defaultLocationsApplyStateAndRestoreDefaults() throws Exception {
        // Expected defaults: A_B_C_my_app keeps only my_app, while the two STM32MP15 names put a
        // board folder in front of the app name.
        Map<String, String> examples = Map.of("A_B_C_my_app", "/usr/local/examples/my_app",
                "STM32MP15_DISCO_CA7_blink", "/usr/local/examples/STM32MP15_DISCO/blink",
                "STM32MP15_DISCO_EVAL_my_app", "/usr/local/examples/STM32MP15_EVAL/my_app");
        for (Map.Entry<String, String> example : examples.entrySet()) {
            assertEquals(example.getValue(), RemoteSettings.getDefaultRemoteLocation(createProject(example.getKey(), true)));
            project.delete(true, null);
        }

        createProject("Q", false);
        // Putting the value straight into the project scope makes the page open with it instead of
        // the derived default.
        new ProjectScope(project).getNode(MPUIdePlugin.PLUGIN_ID).put("REMOTE_LOCATION", "/opt/q");
        Display.getDefault().syncExec(() -> {
            Text location = openPage();
            assertEquals("/opt/q", location.getText());
            location.setText("/usr/local/projects/Q");
            assertTrue(button(dialog.getShell(), "&Apply").isEnabled());
            location.setText("/opt/q");
            // Typing the stored value back disables Apply again, so Apply follows a comparison
            // with the stored value, not the fact that the text was edited.
            assertFalse(button(dialog.getShell(), "&Apply").isEnabled());
            // Restore Defaults fills in the derived default, which differs from the stored /opt/q,
            // so Apply is enabled again.
            click(button(dialog.getShell(), "Restore &Defaults"));
            assertEquals("/usr/local/projects/Q", location.getText());
            assertTrue(button(dialog.getShell(), "&Apply").isEnabled());
        });
    }
}
