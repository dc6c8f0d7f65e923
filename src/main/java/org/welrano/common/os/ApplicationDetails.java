/*
 * Declares the Swing actions, menu items and callbacks an application exposes for about,
 * preferences, quit, file-open and reopen events.
 */
package org.welrano.common.os;

import java.io.File;

import javax.swing.Action;
import javax.swing.JMenuItem;

public interface ApplicationDetails {

	Action getAboutAction();

	JMenuItem getAboutMenuItem();

	Action getPreferenceAction();

	JMenuItem getPreferenceMenuItem();

	Action getQuitAction();

	JMenuItem getQuitMenuItem();

	Boolean handleQuit();

	boolean handleOpenFile(File file);

	boolean handleReopen();
}
