/*
 * Stand-in for the activator of the common preferences plug-in: its preference store is the
 * instance store of this bundle, and its page providers come from the "pageProviders" extension
 * point.
 */
package com.st.stm32cube.common.preferences;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MCUPreferencesPlugin extends AbstractUIPlugin {

    private static final String PLUGIN_ID = "com.st.stm32cube.common.preferences"; //$NON-NLS-1$

    private static MCUPreferencesPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static MCUPreferencesPlugin getDefault() {
        return plugin;
    }

    /**
     * Creates one instance of each page provider registered to the extension point; a provider
     * that cannot be created is logged and left out.
     */
    static List<IMCUPreferencePageProvider> createPageProviders() {
        List<IMCUPreferencePageProvider> providers = new ArrayList<>();
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor(PLUGIN_ID + ".pageProviders")) { //$NON-NLS-1$
            try {
                providers.add((IMCUPreferencePageProvider) element.createExecutableExtension("class")); //$NON-NLS-1$
            } catch (CoreException e) {
                MCULoggerPlugin.logException(PLUGIN_ID, e);
            }
        }
        return providers;
    }
}
