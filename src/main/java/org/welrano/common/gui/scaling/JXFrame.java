/*
 * JFrame that scales its content pane and menu bar once, on the first pack, before packing.
 */
package org.welrano.common.gui.scaling;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

import javax.swing.JFrame;

public class JXFrame extends JFrame {

	/**
	 * False until the first pack; prevents repeated scaling.
	 */
	private boolean scaled;

	//---

	public JXFrame() throws HeadlessException {
	}

	public JXFrame(GraphicsConfiguration gc) {
		super(gc);
	}

	public JXFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
	}

	public JXFrame(String title) throws HeadlessException {
		super(title);
	}


	//---

	@Override
	public void pack() {
		if (!scaled) {
			Scaler.scale(this);
			scaled = true;
		}
		super.pack();
	}
}
