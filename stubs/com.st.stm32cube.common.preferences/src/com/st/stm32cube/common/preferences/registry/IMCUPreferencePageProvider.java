/*
 * Stand-in for the page provider interface of the common preferences plug-in.
 */
package com.st.stm32cube.common.preferences.registry;

import org.eclipse.jface.preference.IPreferenceStore;

public interface IMCUPreferencePageProvider {

    /**
     * @return the text of the root category's link to the page
     */
    String getPrimaryCategoryHyperLinkLabelSuffix();

    /**
     * @return the id of the page that the link opens
     */
    String getPreferencePageId();

    /**
     * Sets the provider's default values in the store.
     */
    void initDefaults(IPreferenceStore store);
}
