/*
 * Stand-in for the root preference category of the common preferences plug-in: one link per
 * registered page provider, opening that provider's page.
 */
package com.st.stm32cube.common.preferences;

import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class MCURootPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    @Override
    public void init(IWorkbench workbench) {
        noDefaultAndApplyButton();
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite mainComp = new Composite(parent, SWT.NONE);
        mainComp.setLayout(new GridLayout());
        for (IMCUPreferencePageProvider provider : MCUPreferencesPlugin.createPageProviders()) {
            Link link = new Link(mainComp, SWT.NONE);
            link.setText("<a>" + provider.getPrimaryCategoryHyperLinkLabelSuffix() + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
            link.addListener(SWT.Selection, e -> ((IWorkbenchPreferenceContainer) getContainer())
                    .openPage(provider.getPreferencePageId(), null));
        }
        return mainComp;
    }
}
