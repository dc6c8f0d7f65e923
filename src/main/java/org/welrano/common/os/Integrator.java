/*
 * Hooks an application into the desktop, flags a window as modified and reports the executable
 * path.
 */
package org.welrano.common.os;

import javax.swing.JFrame;

public interface Integrator {

	void integrate(ApplicationDetails appDetails);

	void setModifiedStatus(JFrame window, boolean modifiedStatus);

	String getExecutablePath();
}
