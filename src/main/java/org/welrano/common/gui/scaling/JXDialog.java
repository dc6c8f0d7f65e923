/*
 * JDialog that runs Scaler over its content pane and menu bar on the first pack, then packs as
 * usual. The constructors only forward to JDialog. Because scaling waits for the first pack,
 * components added before then are resized, while ones added later keep their size.
 */
package org.welrano.common.gui.scaling;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JDialog;

public class JXDialog extends JDialog {

	/**
	 * Guards against scaling twice, which would grow fonts again on every pack.
	 */
	private boolean scaled = false;

	//---

	public JXDialog() {
	}

	public JXDialog(Dialog owner, boolean modal) {
		super(owner, modal);
	}

	public JXDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	public JXDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public JXDialog(Dialog owner, String title) {
		super(owner, title);
	}

	public JXDialog(Dialog owner) {
		super(owner);
	}

	public JXDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	public JXDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	public JXDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public JXDialog(Frame owner, String title) {
		super(owner, title);
	}

	public JXDialog(Frame owner) {
		super(owner);
	}

	public JXDialog(Window owner, ModalityType modalityType) {
		super(owner, modalityType);
	}

	public JXDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) {
		super(owner, title, modalityType, gc);
	}

	public JXDialog(Window owner, String title, ModalityType modalityType) {
		super(owner, title, modalityType);
	}

	public JXDialog(Window owner, String title) {
		super(owner, title);
	}

	public JXDialog(Window owner) {
		super(owner);
	}

	//---

	@Override
	public void pack() {
		// Scaler returns at once when the factor is 1, but the flag is still set.
		if (!scaled) {
			Scaler.scale(this);
			scaled = true;
		}
		super.pack();
	}
}
