/*
 * JFileChooser that scales its whole component tree as the last step of each constructor, after
 * JFileChooser has built its UI, rather than waiting for a later call.
 */
package org.welrano.common.gui.scaling;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class JXFileChooser extends JFileChooser {

	/**
	 * The implicit super() builds the default chooser before scaling.
	 */
	public JXFileChooser() {
		Scaler.scale(this);
	}

	public JXFileChooser(File currentDirectory, FileSystemView fsv) {
		super(currentDirectory, fsv);
		Scaler.scale(this);
	}

	public JXFileChooser(File currentDirectory) {
		super(currentDirectory);
		Scaler.scale(this);
	}

	public JXFileChooser(FileSystemView fsv) {
		super(fsv);
		Scaler.scale(this);
	}

	public JXFileChooser(String currentDirectoryPath, FileSystemView fsv) {
		super(currentDirectoryPath, fsv);
		Scaler.scale(this);
	}

	public JXFileChooser(String currentDirectoryPath) {
		super(currentDirectoryPath);
		Scaler.scale(this);
	}
}
