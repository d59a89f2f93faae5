/*
 * Works out where a project lives on the target: a stored per-project preference if one exists,
 * otherwise a default under /usr/local. The default uses an examples path, with an optional board
 * directory, when the project has an Example folder, and a projects path otherwise.
 */
package com.st.stm32cube.ide.mpu.ide.properties;

import com.st.stm32cube.ide.mpu.ide.MPUIdePlugin;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class RemoteSettings {
    private static final String ROOT = "/usr/local/%s";
    public static final String FIRMWARE = "%s/lib/firmware";

    protected static final String REMOTE_LOC_KEY = "REMOTE_LOCATION";

    public static String getDefaultRemoteLocation(IProject project) {
        String subLocation;
        IFolder iFolder = project.getFolder("Example");
        if (iFolder.exists()) {
            // With limit 4, element 3 is everything after the third underscore, e.g.
            // "A_B_C_my_app" gives "my_app". A name with fewer than three underscores is kept whole.
            String[] nameParts = project.getName().split("_", 4);
            String yoctoProjectName = nameParts.length > 3 ? nameParts[3] : project.getName();
            String boardDir = "";
            // EVAL is tested after DISCO, so a name containing both gets STM32MP15_EVAL/.
            if (project.getName().contains("STM32MP15")) {
                if (project.getName().contains("DISCO")) {
                    boardDir = "STM32MP15_DISCO/";
                }
                if (project.getName().contains("EVAL")) {
                    boardDir = "STM32MP15_EVAL/";
                }
            }
            subLocation = "examples/" + boardDir + yoctoProjectName;
        } else {
            subLocation = "projects/" + project.getName();
        }
        // For a project named foo with no Example folder, this gives /usr/local/projects/foo.
        return String.format(ROOT, subLocation);
    }
    
    public static String getRemoteLocation(IProject project) {
        ProjectScope scope = new ProjectScope(project);
        IEclipsePreferences pref = scope.getNode(MPUIdePlugin.PLUGIN_ID);
        if (pref != null) {
            // The default is computed on every call, even when a stored value exists.
            return pref.get(RemoteSettings.REMOTE_LOC_KEY, getDefaultRemoteLocation(project));
        }
        return getDefaultRemoteLocation(project);
    }

}
