/*
 * Holds the localized strings for the strata breakpoint toggle action, which NLS fills from the
 * messages bundle when the class first loads.
 */
package org.selsavo.strata2e;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.selsavo.strata2e.messages"; //$NON-NLS-1$

    public static String ToggleStrataBreakpointAction_0;
    public static String ToggleStrataBreakpointAction_1;
    public static String ToggleStrataBreakpointAction_2;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	private Messages() {
	}
}
