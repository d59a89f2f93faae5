/*
 * Publishes three workbench source variables as "TRUE"/"FALSE" strings: whether any open workspace
 * project carries one of two MPU natures, whether the target status widget may show (the
 * visibility preference is not the never value) and whether it is forced always visible. The
 * constructor registers for workspace and preference-store events and scans the projects once, and
 * dispose unregisters both listeners. Workspace events rerun the scan, preference events recompute
 * the two visibility flags, and each flag that changes is fired asynchronously on the UI thread.
 */
package com.st.stm32cube.ide.mpu.ide.services;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.common.projectcreation.core.ProjectUtilities;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.mpu.ide.ui.status.MPUTargetStatusPreferencePage;
import com.st.stm32cube.ide.mpu.projectnatures.core.MPUEmbeddedMCUProjectNature;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * The <code>MPUIdeSourceProvider</code>. Provides the variables needed to enable commands and widgets:
 * <ul>
 * <li><code>MPUIdeSourceProvider.IS_ONE_MPU_PROJECT</code> - One MPU project is inside the workspace</li>
 * <li><code>MPUIdeSourceProvider.IS_WIDGET_VISIBLE</code> - Widget is visible depending on user choice</li>
 * <li><code>MPUIdeSourceProvider.IS_WIDGET_ALWAYS_VISIBLE</code> - Widget is selected to be visible at all times</li>
 * </ul>
 */
public class MPUIdeSourceProvider extends AbstractSourceProvider implements IResourceChangeListener, IPropertyChangeListener  {

  /**
   * Last scan result; it starts false, so the constructor's first scan fires a change only if an
   * MPU project is already present.
   */
  boolean mpuContext = false;
  /**
   * Field initializers run before the constructor body and read the stored visibility string; any
   * value other than the never value, including an empty or unknown one, gives true, while
   * alwaysVisible is true only for the exact always value.
   */
  boolean mpuContextVisible = !MCUPreferencesPlugin.getDefault().getPreferenceStore().getString(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY).equals(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_NEVER);
  boolean alwaysVisible = MCUPreferencesPlugin.getDefault().getPreferenceStore().getString(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY).equals(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_ALWAYS);
  
  // defined variables
  public static final String IS_ONE_MPU_PROJECT               = "com.st.stm32cube.ide.mpu.ide.isOneMpuProject";
  public static final String IS_WIDGET_VISIBLE                = "com.st.stm32cube.ide.mpu.ide.isWidgetVisible";
  public static final String IS_WIDGET_ALWAYS_VISIBLE         = "com.st.stm32cube.ide.mpu.ide.isWidgetAlwaysVisible";

  public MPUIdeSourceProvider() {
    super();
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    MCUPreferencesPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
    checkWorkspace();
  }

  @Override
  public void dispose() {
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    MCUPreferencesPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
  }

  @Override
  public Map<String, String> getCurrentState() {
    Map<String, String> map = new HashMap<>();

    // Values are upper-cased ("TRUE"/"FALSE") to match the strings passed to fireSourceChanged, so
    // both routes deliver one format.
    map.put(IS_ONE_MPU_PROJECT, Boolean.toString(mpuContext).toUpperCase());
    map.put(IS_WIDGET_VISIBLE, Boolean.toString(mpuContextVisible).toUpperCase());
    map.put(IS_WIDGET_ALWAYS_VISIBLE, Boolean.toString(alwaysVisible).toUpperCase());

    return map;
  }

  @Override
  public String[] getProvidedSourceNames() {
    return new String[] {
        IS_ONE_MPU_PROJECT,
        IS_WIDGET_VISIBLE,
        IS_WIDGET_ALWAYS_VISIBLE
    };
  }

  @Override
  public void resourceChanged(IResourceChangeEvent event) {
    // Only PRE_CLOSE and POST_CHANGE reach the scan at the end; every other event type returns
    // early. A POST_CHANGE whose root delta kind is one of the four listed runs the scan twice,
    // and the second run finds no difference and fires nothing.
    switch (event.getType()) {
    case IResourceChangeEvent.PRE_CLOSE:
      break;
    case IResourceChangeEvent.POST_CHANGE:
      switch (event.getDelta().getKind()) {
        case IResourceDelta.REMOVED:
        case IResourceDelta.OPEN:
        case IResourceDelta.SYNC:
        case IResourceDelta.DESCRIPTION:
          checkWorkspace();
          break;

        default:
          break;
      }
      break;
    default:
      return;
    }
    checkWorkspace();
  }

  private void checkWorkspace() {
    boolean newState = false;
    // Scans every project without stopping at the first match; a project counts only if it is open
    // and carries either nature. A CoreException is logged, that project is not counted, and the
    // scan goes on.
    for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      try {
        if ((prj.isOpen()) &&
            ((ProjectUtilities.hasProjectNature(prj, MPUEmbeddedMCUProjectNature.NATURE_ID)) ||
             (ProjectUtilities.hasProjectNature(prj, "com.st.stm32cube.ide.mpu.MPUProjectNature"))))
          newState = true;
      } catch (CoreException e) {
        MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.ide", e);
      }
    }
    // Fires only on a real change; the lambda reads the field when it runs on the UI thread, not
    // when it is queued.
    if (newState != mpuContext) {
      mpuContext = newState;
      ThreadHelper.runInUiThreadAsync(() -> fireSourceChanged(ISources.WORKBENCH, IS_ONE_MPU_PROJECT, Boolean.toString(mpuContext).toUpperCase()));
    } 
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Other preference keys are ignored. Example: going from the always value to the MPU value
    // leaves mpuContextVisible true, so only IS_WIDGET_ALWAYS_VISIBLE is fired, with FALSE; going
    // from always to never fires both, each with FALSE.
    if (MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY.equals(event.getProperty())) {
      boolean newVisibility = !((String)event.getNewValue()).equals(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_NEVER);
      if (newVisibility != mpuContextVisible) {
        mpuContextVisible = newVisibility;
        ThreadHelper.runInUiThreadAsync(() -> fireSourceChanged(ISources.WORKBENCH, IS_WIDGET_VISIBLE, Boolean.toString(mpuContextVisible).toUpperCase()));
      }
      newVisibility = ((String)event.getNewValue()).equals(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_ALWAYS);
      if (newVisibility != alwaysVisible) {
        alwaysVisible = newVisibility;
        ThreadHelper.runInUiThreadAsync(() -> fireSourceChanged(ISources.WORKBENCH, IS_WIDGET_ALWAYS_VISIBLE, Boolean.toString(alwaysVisible).toUpperCase()));
      }
    }
  }
}
