/*
 * Stand-in for the common preferences plug-in: sets the defaults of every registered page
 * provider before its preference store is first read.
 */
package com.st.stm32cube.common.preferences;

import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class MCUPreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        for (IMCUPreferencePageProvider provider : MCUPreferencesPlugin.createPageProviders()) {
            provider.initDefaults(MCUPreferencesPlugin.getDefault().getPreferenceStore());
        }
    }
}
