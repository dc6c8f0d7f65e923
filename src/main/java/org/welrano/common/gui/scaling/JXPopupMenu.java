/*
 * JPopupMenu that scales its items once, on the first show, before displaying.
 */
package org.welrano.common.gui.scaling;

import java.awt.Component;

import javax.swing.JPopupMenu;

public class JXPopupMenu extends JPopupMenu {

	private boolean scaled;

	//---

	public JXPopupMenu() {
	}

	public JXPopupMenu(String label) {
		super(label);
	}

	//---

	@Override
	public void show(Component invoker, int x, int y) {
		if (!scaled) {
			Scaler.scale(this);
			scaled = true;
		}
		super.show(invoker, x, y);
	}
}
