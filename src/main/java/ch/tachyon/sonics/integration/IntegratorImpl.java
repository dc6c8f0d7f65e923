/*
 * Hooks the application's About, Preferences, Quit and open-file actions into the platform's
 * desktop handlers, but only for the actions the platform supports. On macOS it then removes the
 * matching items from the application's own menus, since the system menu now offers them. It also
 * reports a window's unsaved state to the platform and gives the path of the running executable.
 */
package ch.tachyon.sonics.integration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.desktop.QuitStrategy;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.welrano.common.os.ApplicationDetails;
import org.welrano.common.os.Integrator;
import org.welrano.common.utils.Platform;

public class IntegratorImpl implements Integrator {

	@Override
	public void integrate(ApplicationDetails appDetail) {
		if (!Desktop.isDesktopSupported()) {
			return;
		}
		// integrate must be called on the Swing event dispatch thread, because it may remove
		// components from menus.
		assert SwingUtilities.isEventDispatchThread();
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
			desktop.setAboutHandler(e -> appDetail.getAboutAction().actionPerformed(null));
			removeMenuItemIfReplaced(appDetail.getAboutMenuItem());
		}
		if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
			desktop.setPreferencesHandler(e -> appDetail.getPreferenceAction().actionPerformed(null));
			removeMenuItemIfReplaced(appDetail.getPreferenceMenuItem());
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			desktop.setQuitStrategy(QuitStrategy.CLOSE_ALL_WINDOWS);
			desktop.setQuitHandler((e, response) -> {
				Boolean accepted = appDetail.handleQuit();
				// Only an explicit FALSE cancels the quit, so a null or TRUE result lets the
				// application quit.
				if (Boolean.FALSE.equals(accepted)) {
					response.cancelQuit();
				} else {
					response.performQuit();
				}
			});
			removeMenuItemIfReplaced(appDetail.getQuitMenuItem());
		}
		if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
			desktop.setOpenFileHandler(e -> {
				// A single open event can carry several files, and each one is handed over in
				// turn.
				for (File file : e.getFiles()) {
					appDetail.handleOpenFile(file);
				}
			});
		}
	}

	private void removeMenuItemIfReplaced(JMenuItem menuItem) {
		if (menuItem == null) {
			return; // no menu item
		}
		if (!Platform.isMacOsX()) {
			return; // not on Mac OS X
		}
		// Remove menu item+separator
		Container parent = menuItem.getParent();
		int index = 0;
		Component[] children = parent.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] == menuItem) {
				index = i;
			}
		}
		// The children array is taken before the removal, so children[index - 1] is still the
		// component just above the removed item.
		parent.remove(index);
		if (index > 0 && children[index - 1] instanceof JSeparator) {
			parent.remove(index - 1);
		}
	}

	@Override
	public void setModifiedStatus(JFrame window, boolean modified) {
		// The client property is set later on the event dispatch thread, so this method can be
		// called from any thread.
		SwingUtilities.invokeLater(() -> window.getRootPane().putClientProperty("Window.documentModified", modified));
		if (!Desktop.isDesktopSupported()) {
			return;
		}
		Desktop desktop = Desktop.getDesktop();
		// Sudden termination is turned off while there are unsaved changes, so the system must ask
		// before it ends the process.
		if (desktop.isSupported(Desktop.Action.APP_SUDDEN_TERMINATION)) {
			if (modified) {
				desktop.disableSuddenTermination();
			} else {
				desktop.enableSuddenTermination();
			}
		}
	}

	@Override
	public String getExecutablePath() {
		// Returns null when the platform does not report the command of the current process.
		return ProcessHandle.current().info().command().orElse(null);
	}

}
