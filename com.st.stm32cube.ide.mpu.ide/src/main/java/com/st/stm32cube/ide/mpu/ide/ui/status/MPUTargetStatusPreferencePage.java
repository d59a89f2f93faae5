/*
 * Builds the preference page for the target status widget and moves its settings between the
 * shared MCU preference store and the controls: a visibility choice (always, MPU context, never),
 * an enable checkbox, a polling delay in seconds and a Uboot auto-reset yes/no. createContents
 * builds the controls, fills them through load and only then attaches listeners; each listener
 * calls updateApplyButton, which re-runs isValid, and the visibility and enable choices also
 * refresh control enablement. performOk writes all four keys to the store, whose visibility key
 * MPUIdeSourceProvider watches, and initDefaults and performDefaults register the same defaults.
 */
package com.st.stm32cube.ide.mpu.ide.ui.status;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Widget properties page.
 * 
 */
public class MPUTargetStatusPreferencePage extends PreferencePage
                                           implements IWorkbenchPreferencePage,
                                           IMCUPreferencePageProvider {

  protected static final String ID = "com.st.stm32cube.ide.mpu.ide.status.pref";
  
  /** Widget components */
  private Button widgetStateButton;
  /**
   * Nested inside widgetStateGroup and enabled only while the enable checkbox is checked and
   * visibility is not never.
   */
  private Group optionsGroup;
  private Label delayLabel;
  private Text delayText;
  private Label ubootLabel;
  private Button ubootButtonYes;
  private Button ubootButtonNo;
  
  /** Widget visibility components */
  private Group widgetStateGroup;
  /**
   * Holds the three radios on one row and, below them, the explanatory text and widgetStateGroup,
   * both spanning the three columns.
   */
  private Group widgetVisibilityGroup;
  private Button widgetVisibilityAlwaysButton;
  private Button widgetVisibilityMpuContButton;
  private Button widgetVisibilityNeverButton;
  
  
  /**
   * Widget visibility preference
   */
  public static final String PREF_WIDGET_VISIBILITY         = "widget_visibility"; //$NON-NLS-1$
  /**
   * The three values stored under PREF_WIDGET_VISIBILITY; MPUIdeSourceProvider treats every value
   * except never as visible and only the always value as always visible.
   */
  public static final String PREF_WIDGET_VISIBILITY_NEVER   = "widget_visibility_never"; //$NON-NLS-1$
  public static final String PREF_WIDGET_VISIBILITY_ALWAYS  = "widget_visibility_always"; //$NON-NLS-1$
  public static final String PREF_WIDGET_VISIBILITY_MPU     = "widget_visibility_mpu"; //$NON-NLS-1$
  
  /**
   * Widget automatic status checking delay preference
   */
  public static final String PREF_WIDGET_DELAY = "widget_delay"; //$NON-NLS-1$
  
  /**
   * Widget automatic status checking preference
   */
  public static final String PREF_WIDGET_STATE = "widget_state"; //$NON-NLS-1$
  
  /**
   * Widget automatic Uboot reset command preference
   */
  public static final String PREF_WIDGET_UBOOT = "widget_uboot"; //$NON-NLS-1$

  /**
   * Create the page.
   */
  public MPUTargetStatusPreferencePage() {
    super();
    setDescription(UiMessages.PreferencePage_TargetStatus_PageDescription_Label);
  }

  /**
   * Create the page.
   * 
   * @param title
   *            The title
   */
  public MPUTargetStatusPreferencePage(final String title) {
    super(title);
    setDescription(UiMessages.PreferencePage_TargetStatus_PageDescription_Label);
  }

  /**
   * Create the page.
   * 
   * @param title
   *            The title
   * @param image
   *            The image
   */
  public MPUTargetStatusPreferencePage(final String title, final ImageDescriptor image) {
    super(title, image);
    setDescription(UiMessages.PreferencePage_TargetStatus_PageDescription_Label);
  }
  
  @Override
  public void init(final IWorkbench workbench) {
  }

  /**
   * Create contents of the preference page.
   * 
   * @param parent
   *            The parent container.
   * @return The contents
   * @wbp.parser.entryPoint
   */
  @Override
  protected Control createContents(final Composite parent) {
    Composite mainComp = new Composite(parent, SWT.NONE);
    mainComp.setLayout(new GridLayout());
    mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
 
    widgetVisibilityGroup = new Group(mainComp, SWT.SHADOW_NONE);
    widgetVisibilityGroup.setLayout(new GridLayout(3, false));
    widgetVisibilityGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    widgetVisibilityGroup.setText("Visibility");

    widgetVisibilityAlwaysButton = new Button(widgetVisibilityGroup, SWT.RADIO);
    widgetVisibilityAlwaysButton.setText("Always");
    
    widgetVisibilityMpuContButton = new Button(widgetVisibilityGroup, SWT.RADIO);
    widgetVisibilityMpuContButton.setText("MPU Context");
    widgetVisibilityMpuContButton.setToolTipText("Show target status widget only when at least 1 MPU project is inside the workspace");

    widgetVisibilityNeverButton = new Button(widgetVisibilityGroup, SWT.RADIO);
    widgetVisibilityNeverButton.setText("Never");

    // Each bold label below must occur in this text exactly as written, because its position is
    // found with indexOf.
    String message = "Always: the target status widget will always be visible," +
        " regardless the workspace content.\n\nMPU Context: show the target status widget only when" +
        " MPU project(s) is(are) detected inside the workspace.\n\nNever:" +
        " always hide the target status widget.";

    StyledText widgetVisibilityText = new StyledText(widgetVisibilityGroup, SWT.NONE);
    // Spans all three columns so the paragraph sits under the row of radios; the width hint gives
    // the wrapped text a preferred width of 300 pixels.
    widgetVisibilityText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 0));
    ((GridData)widgetVisibilityText.getLayoutData()).widthHint = 300;
    widgetVisibilityText.setBackground(widgetVisibilityGroup.getBackground());
    widgetVisibilityText.setEditable(false);
    widgetVisibilityText.setJustify(true);
    widgetVisibilityText.setWordWrap(true);
    widgetVisibilityText.setText(message);
    widgetVisibilityText.setForeground(mainComp.getForeground());

    String boldStrings[] = { "Always:", "MPU Context:", "Never:" };
    for (String string : boldStrings) {
      // indexOf gives the first occurrence, e.g. start 0 and length 7 for "Always:"; a label
      // missing from message would give -1, which setStyleRange rejects as an invalid range.
      int index = message.indexOf(string);
      StyleRange style = new StyleRange(index, string.length(), null, null, SWT.BOLD);
      widgetVisibilityText.setStyleRange(style);
    }

    widgetStateGroup = new Group(widgetVisibilityGroup, SWT.SHADOW_NONE);
    widgetStateGroup.setLayout(new GridLayout(1, false));
    widgetStateGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 0));
    widgetStateGroup.setText("State");
    ((GridData)widgetStateGroup.getLayoutData()).verticalIndent = 20;

    widgetStateButton = new Button(widgetStateGroup, SWT.CHECK);
    widgetStateButton.setText("&Enable widget");

    optionsGroup = new Group(widgetStateGroup, SWT.NONE);
    optionsGroup.setText("Options");
    // Three columns: the delay label plus the delay text spanning two fill the first row, and the
    // Uboot label with its yes and no radios fill the second.
    optionsGroup.setLayout(new GridLayout(3, false));
    optionsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    delayLabel = new Label(optionsGroup, SWT.NONE);
    delayLabel.setText("Polling delay (seconds)");
    delayLabel.setToolTipText("Configure the delay used to discover the target state");
    
    delayText = new Text(optionsGroup, SWT.BORDER);
    delayText.setToolTipText("Configure the delay used to discover the target state");
    GridData gData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1);
    gData.widthHint = 50;
    delayText.setLayoutData(gData);
    
    ubootLabel = new Label(optionsGroup, SWT.NONE);
    ubootLabel.setText("Uboot auto-reset");
    ubootLabel.setToolTipText("Automatically send a 'reset' command in Uboot prompt when detected");

    ubootButtonYes = new Button(optionsGroup, SWT.RADIO);
    ubootButtonYes.setText("yes");
    ubootButtonYes.setToolTipText("Automatically send a 'reset' command in Uboot prompt when detected");
   
    ubootButtonNo = new Button(optionsGroup, SWT.RADIO);
    ubootButtonNo.setText("no");
    ubootButtonNo.setToolTipText("Do nothing when Uboot prompt is detected");

    
    // load runs before listeners are attached, so its delayText.setText, which raises a
    // ModifyEvent, does not reach updateApplyButton; SWT setSelection calls raise no selection
    // events anyway.
    load();
    initListeners();
    
    return mainComp;
  }

  private void initListeners() {
    // Toggling the checkbox changes whether the options group is enabled, then revalidates;
    // updateApplyButton re-runs isValid, which resets the messages and enables or disables Apply.
    widgetStateButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateOptionsGroup();
        updateApplyButton();
      }
    });

    delayText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(final ModifyEvent e) {
        updateApplyButton();
      }
    });
    
    ubootButtonYes.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateApplyButton();
      }
    });
    
    ubootButtonNo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateApplyButton();
      }
    });
    
    widgetVisibilityAlwaysButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateOptionsGroup();
        updateApplyButton();
      }
    });

    widgetVisibilityMpuContButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateOptionsGroup();
        updateApplyButton();
      }
    });
    
    widgetVisibilityNeverButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateOptionsGroup();
        updateApplyButton();
      }
    });
    
  }

  @Override
  public boolean isValid() {
    // Both messages are cleared first so an earlier warning or error does not linger once the
    // input is fixed.
    setErrorMessage(null);
    setMessage(null);

    // The warning is set for always and MPU context, and also when no radio is selected, as after
    // loading an unknown stored value.
    if (!(widgetVisibilityNeverButton.getSelection())) {
      setMessage("Caution, the tools may send unexpected data over the VCP on legacy MCU targets.", IMessageProvider.WARNING);
    }

    try {
      // The delay is checked even when the options group is disabled. After trimming, "" or "0" or
      // "61" give the range error, "5" passes, "abc" or "2.5" give the non-numeric error, and a
      // number too large for an int also throws and gets that same non-numeric message.
      if (delayText.getText().trim().isEmpty()) {
        setErrorMessage("Delay must be in range 1s..60s");
      }
      else {
        int i = Integer.parseInt(delayText.getText().trim());
        if (i < 1 || i > 60) {
          setErrorMessage("Delay must be in range 1s..60s");
        }
      }
    } catch (NumberFormatException x) {
      setErrorMessage("Delay should not contain non-numeric caracters");
    }

    // Validity depends only on the error message; the VCP warning never makes the page invalid.
    if (getErrorMessage() == null)
      return true;
    else
      return false;
  }

  /**
   * Update the widget's options group enablement according to radio buttons state.
   */
  private void updateOptionsGroup() {
    // Order matters: the first call enables or disables everything in the state group, including
    // the options group and its children, and the second then narrows the options group to
    // checkbox checked and visibility not never. Example: MPU context with the checkbox clear
    // leaves the checkbox enabled but the delay and Uboot controls disabled.
    boolean enabled = !(widgetVisibilityNeverButton.getSelection());
    recursiveEnable(widgetStateGroup, enabled);
    recursiveEnable(optionsGroup, widgetStateButton.getSelection() && enabled);    
  }

  private void recursiveEnable(Control control, boolean enabled) {
    // Descends only into Group children; a control nested in any other kind of Composite would
    // keep its previous state.
    control.setEnabled(enabled);
    if (control instanceof Group) {
      for (Control child : ((Group) control).getChildren()) {
        recursiveEnable(child, enabled);
      }
    }
  }

  /**
   * Load the initial values.
   */
  private void load() {
    
    // A stored value matching none of the three constants leaves every visibility radio clear.
    loadVisibility(MCUPreferencesPlugin.getDefault().getPreferenceStore().getString(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY));

    widgetStateButton.setSelection(MCUPreferencesPlugin.getDefault().getPreferenceStore().getBoolean(MPUTargetStatusPreferencePage.PREF_WIDGET_STATE));
    // The delay default is registered as the int 2 and reads back here as the text "2".
    delayText.setText(MCUPreferencesPlugin.getDefault().getPreferenceStore().getString(MPUTargetStatusPreferencePage.PREF_WIDGET_DELAY));
    // Only the yes state is stored; no is set as its inverse so exactly one Uboot radio is
    // selected.
    ubootButtonYes.setSelection(MCUPreferencesPlugin.getDefault().getPreferenceStore().getBoolean(MPUTargetStatusPreferencePage.PREF_WIDGET_UBOOT));
    ubootButtonNo.setSelection(!ubootButtonYes.getSelection());
    
    updateOptionsGroup();
  }

  /**
   * Select the visibility radio matching the value.
   */
  private void loadVisibility(String visibility) {
    widgetVisibilityAlwaysButton.setSelection(PREF_WIDGET_VISIBILITY_ALWAYS.equals(visibility));
    widgetVisibilityNeverButton.setSelection(PREF_WIDGET_VISIBILITY_NEVER.equals(visibility));
    widgetVisibilityMpuContButton.setSelection(PREF_WIDGET_VISIBILITY_MPU.equals(visibility));
  }

  @Override
  public boolean performOk() {
    // Checked in the order always, MPU context, else never, so a page with no radio selected
    // stores the never value.
    if (widgetVisibilityAlwaysButton.getSelection()) {
      MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY, PREF_WIDGET_VISIBILITY_ALWAYS);       
    }
    else if (widgetVisibilityMpuContButton.getSelection()) {
      MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY, PREF_WIDGET_VISIBILITY_MPU);       
    }
    else {
      MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY, PREF_WIDGET_VISIBILITY_NEVER);       
    }
    MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue(MPUTargetStatusPreferencePage.PREF_WIDGET_STATE, widgetStateButton.getSelection());
    // The delay is stored as the trimmed text, so " 5 " becomes "5"; performOk itself does not
    // check the range and always returns true.
    MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue(MPUTargetStatusPreferencePage.PREF_WIDGET_DELAY, delayText.getText().trim());
    MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue(MPUTargetStatusPreferencePage.PREF_WIDGET_UBOOT, ubootButtonYes.getSelection());

    return true;
  }

  @Override
  protected void performDefaults() {
    // Registers the same defaults as initDefaults, then shows them in the controls; the store's
    // current values stay as they are until performOk writes the controls back.
    MCUPreferencesPlugin.getDefault().getPreferenceStore().setDefault(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY, PREF_WIDGET_VISIBILITY_MPU);
    MCUPreferencesPlugin.getDefault().getPreferenceStore().setDefault(MPUTargetStatusPreferencePage.PREF_WIDGET_DELAY, 2);
    MCUPreferencesPlugin.getDefault().getPreferenceStore().setDefault(MPUTargetStatusPreferencePage.PREF_WIDGET_STATE, false);
    MCUPreferencesPlugin.getDefault().getPreferenceStore().setDefault(MPUTargetStatusPreferencePage.PREF_WIDGET_UBOOT, true);
    loadVisibility(MCUPreferencesPlugin.getDefault().getPreferenceStore().getDefaultString(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY));
    widgetStateButton.setSelection(MCUPreferencesPlugin.getDefault().getPreferenceStore().getDefaultBoolean(MPUTargetStatusPreferencePage.PREF_WIDGET_STATE));
    // Listeners already exist at this point, so this setText raises a ModifyEvent and the delay is
    // revalidated.
    delayText.setText(MCUPreferencesPlugin.getDefault().getPreferenceStore().getDefaultString(MPUTargetStatusPreferencePage.PREF_WIDGET_DELAY));
    ubootButtonYes.setSelection(MCUPreferencesPlugin.getDefault().getPreferenceStore().getDefaultBoolean(MPUTargetStatusPreferencePage.PREF_WIDGET_UBOOT));
    ubootButtonNo.setSelection(!ubootButtonYes.getSelection());
    updateOptionsGroup();

    // The JFace base implementation updates the Apply button, re-running isValid for the restored
    // values.
    super.performDefaults();
  }
  
  @Override
  public String getPrimaryCategoryHyperLinkLabelSuffix() {
    return "Target Status"; //$NON-NLS-1$
  }

  @Override
  public String getPreferencePageId() {
    return ID;
  }

  @Override
  public void initDefaults(IPreferenceStore store) {
    // Defaults are visibility MPU context, a 2-second polling delay, widget disabled and Uboot
    // auto-reset on; with this visibility value MPUIdeSourceProvider's flags read visible TRUE and
    // always visible FALSE.
    store.setDefault(MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY, PREF_WIDGET_VISIBILITY_MPU);
    store.setDefault(MPUTargetStatusPreferencePage.PREF_WIDGET_DELAY, 2);
    store.setDefault(MPUTargetStatusPreferencePage.PREF_WIDGET_STATE, false);
    store.setDefault(MPUTargetStatusPreferencePage.PREF_WIDGET_UBOOT, true);
  }
}
