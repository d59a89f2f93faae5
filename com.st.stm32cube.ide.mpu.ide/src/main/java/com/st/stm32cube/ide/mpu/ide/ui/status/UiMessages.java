/*
 * Holds a translatable string field that NLS fills from the bundle named after this class when
 * loaded.
 */
package com.st.stm32cube.ide.mpu.ide.ui.status;

import org.eclipse.osgi.util.NLS;

public class UiMessages extends NLS {
	public static String PreferencePage_TargetStatus_PageDescription_Label;

	static {
		// initialize resource bundle
		NLS.initializeMessages(UiMessages.class.getCanonicalName(), UiMessages.class);
	}

	private UiMessages() {}

}
