/*
 * Property page that edits a project's remote location on the target and saves it in the plug-in's
 * project-scoped preference node. The text field starts from the stored value or the default from
 * RemoteSettings. Apply is enabled only while the field differs from that value.
 */
package com.st.stm32cube.ide.mpu.ide.properties;

import com.st.stm32cube.ide.mpu.ide.MPUIdePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;
import org.osgi.service.prefs.BackingStoreException;

public class RemoteSettingsPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {
    private IEclipsePreferences pref;
    private Text remotePathText;


    
    /**
     * (non-Javadoc)
     * @see org.eclipse.ui.dialogs.PropertyPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        // Must follow super.createControl, which builds the contents through createContents;
        // before that call, the preference node and the text field are still null.
        updateApplyState();
    }
    
    
    /*
     * 
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite) 
     */
    @Override
    protected Control createContents (Composite parent) {
        // Loaded first because the text field's initial value below is read from this node.
        this.pref = getPreferences();
        // The master composite
        final Composite mainComposite = new Composite(parent, SWT.NONE);
        mainComposite.setLayout(new GridLayout(2, false));

        // The remote path label
        final Label remotePathLabel = new Label(mainComposite, SWT.NONE);
        remotePathLabel.setText("Remote location:");
        remotePathLabel.setToolTipText("Project location on target");

        // The remote path text control
        this.remotePathText = new Text(mainComposite, SWT.BORDER);
        this.remotePathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // With nothing stored, the field shows the default, for example /usr/local/projects/foo
        // for a plain project named foo.
        this.remotePathText.setText(pref.get(RemoteSettings.REMOTE_LOC_KEY, RemoteSettings.getDefaultRemoteLocation(getProject())));
        this.remotePathText.setToolTipText(remotePathLabel.getToolTipText());
        this.remotePathText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent e) {
                // Each edit compares the text with the stored value again to switch Apply on or
                // off.
                updateApplyState();
            }
        });
        return mainComposite;
    }

    /**
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#performOk()
     */
    @Override
    public boolean performOk () {
        // The text is stored as typed, even when it equals the default, so from then on the stored
        // value overrides the computed default.
        pref.put(RemoteSettings.REMOTE_LOC_KEY, remotePathText.getText());
        try {
            pref.flush();
        } catch (BackingStoreException e) {
            // A flush failure is shown on the page, which stays open.
            setErrorMessage(e.getMessage());
            return false;
        }
        // After a successful flush the stored value equals the text, so Apply becomes disabled.
        updateApplyState();
        return super.performOk();
    }
    
    /**
     * update the Apply button state
     */
    private void updateApplyState() {
        final String prefRemoteLocValue = pref.get(RemoteSettings.REMOTE_LOC_KEY, RemoteSettings.getDefaultRemoteLocation(getProject()));
        // Example: with nothing stored, the text /usr/local/projects/foo equals the default and
        // Apply stays disabled; typing one more character enables it.
        getApplyButton().setEnabled(!this.remotePathText.getText().equals(prefRemoteLocValue));
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults() 
     */
    @Override
    protected void performDefaults() {
        super.performDefaults();
        // Only the field is reset; the modify listener then updates Apply, and nothing is saved
        // until OK or Apply.
        this.remotePathText.setText(RemoteSettings.getDefaultRemoteLocation(getProject()));
    }
    
    // Context
    private IProject getProject() {
        // Tries a direct IProject adapter first, then the project of an adapted resource; returns
        // null if the element adapts to neither.
        IProject p = null;
        IAdaptable adapt = this.getElement();
        if (adapt != null) {
            p = adapt.getAdapter(IProject.class);
            if (p == null) {
                IResource r = adapt.getAdapter(IResource.class);
                if (r != null) {
                    p = r.getProject();
                }
            }
        }
        return p;
    }
    
    private IEclipsePreferences getPreferences() {
        ProjectScope context = new ProjectScope(getProject());
        return context.getNode(MPUIdePlugin.PLUGIN_ID);
    }

}
