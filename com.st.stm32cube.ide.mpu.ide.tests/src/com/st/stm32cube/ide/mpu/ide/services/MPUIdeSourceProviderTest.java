/*
 * Checks that the status widget in the workbench window and the IS_ONE_MPU_PROJECT source variable
 * follow the open projects and the visibility preference. Each step changes the workspace or the
 * preference, then polls on the UI thread until the widget and the variable both reach the
 * expected pair. Cleanup deletes both projects and sets visibility back to the MPU setting, so
 * each test starts in that mode.
 */
package com.st.stm32cube.ide.mpu.ide.services;

import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.find;
import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.waitUntil;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mpu.ide.ui.status.MPUTargetStatusPreferencePage;
import com.st.stm32cube.ide.mpu.projectnatures.core.MPUEmbeddedMCUProjectNature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.ISourceProviderService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class MPUIdeSourceProviderTest {

    private final IProject mpu = ResourcesPlugin.getWorkspace().getRoot().getProject("mpu");
    private final IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");

    private static void createProject(IProject project, String... natures) throws Exception {
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
        description.setNatureIds(natures);
        project.create(description, null);
        project.open(null);
    }

    private static void setVisibility(String visibility) {
        Display.getDefault().syncExec(() -> MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY, visibility));
    }

    private static void waitForWidget(boolean shown, String oneMpuProject) throws InterruptedException {
        waitUntil("the widget shown " + shown + ", one MPU project " + oneMpuProject, 5000, () -> {
            ISourceProviderService sources = PlatformUI.getWorkbench().getService(ISourceProviderService.class);
            Label widget = find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Label.class,
                    l -> l.getMenu() != null && l.getMenu().getItem(0).getText().equals("&Start") && l.isVisible());
            // Both halves must hold in the same poll, so a widget that changes before the variable
            // does keeps the wait going; the variable is compared as the string TRUE or FALSE.
            return (widget != null) == shown && oneMpuProject.equals(sources.getSourceProvider(MPUIdeSourceProvider.IS_ONE_MPU_PROJECT)
                    .getCurrentState().get(MPUIdeSourceProvider.IS_ONE_MPU_PROJECT));
        });
    }

    @AfterEach
    public void cleanWorkspace() throws Exception {
        mpu.delete(true, null);
        plain.delete(true, null);
        setVisibility(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_MPU);
    }

    @Test
    public void anOpenMpuProjectShowsTheWidget() throws Exception {
        waitForWidget(false, "FALSE");
        createProject(mpu, MPUEmbeddedMCUProjectNature.NATURE_ID);
        waitForWidget(true, "TRUE");
        // A closed MPU project stops counting, and reopening it makes it count again.
        mpu.close(null);
        waitForWidget(false, "FALSE");
        mpu.open(null);
        waitForWidget(true, "TRUE");
        mpu.delete(true, null);
        waitForWidget(false, "FALSE");
    }

    @Test
    public void alwaysNeverAndProjectsThatDoNotCount() throws Exception {
        // A project with the Java nature is not an MPU project, so the variable stays FALSE.
        createProject(plain, "org.eclipse.jdt.core.javanature");
        waitForWidget(false, "FALSE");
        setVisibility(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_ALWAYS);
        // Always shows the widget even with no MPU project open.
        waitForWidget(true, "FALSE");

        // A project with this second nature id also turns the variable TRUE.
        createProject(mpu, "com.st.stm32cube.ide.mpu.MPUProjectNature");
        setVisibility(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_NEVER);
        // Never hides the widget even while an MPU project is open.
        waitForWidget(false, "TRUE");
        setVisibility(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_MPU);
        waitForWidget(true, "TRUE");
    }
}
