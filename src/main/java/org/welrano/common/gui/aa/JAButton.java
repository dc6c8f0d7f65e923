/*
 * Button whose painting and tooltips go through WindowsScalingHacks, which adds high-quality
 * rendering only when it detects a scaled display at startup. Its preferred and maximum widths
 * grow under the GTK and Apple look and feels unless the gtkSpace flag, which only one constructor
 * can clear, turns that off. Mnemonics are ignored on macOS.
 */
package org.welrano.common.gui.aa;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolTip;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.StringUtils;

/**
 * Button with antialiasing enabled.
 */
public class JAButton extends JButton {

    private static final int GTK_HORZ_PAD = 30;
    private static final int AQUA_HORZ_PAD = 20;

    /**
     * Defaults to true; only the three-argument constructor sets it, and nothing changes it later.
     */
    private boolean gtkSpace = true;

    public JAButton() {
        super();
    }

    public JAButton(Action a) {
        super(a);
    }

    public JAButton(Icon icon) {
        super(icon);
    }

    public JAButton(String text, Icon icon) {
        super(text, icon);
    }

    public JAButton(String text, Icon icon, boolean gtkSpace) {
        super(text, icon);
        this.gtkSpace = gtkSpace;
    }

    public JAButton(String text) {
        super(text);
    }

    @Override
    public Dimension getPreferredSize() {
        // Only the width is padded; the height is kept. For example, a width of 80 under GTK with
        // text becomes 110, and under Apple with an icon and non-blank text it becomes 100. An
        // icon-only button keeps 80.
        var result = super.getPreferredSize();
        if (gtkSpace && AwtTools.isGtkLaf() && StringUtils.isNotBlank(getText())) {
            return new Dimension(result.width + GTK_HORZ_PAD, result.height);
        } else if (gtkSpace && AwtTools.isAppleLaf() && getIcon() != null && StringUtils.isNotBlank(getText())) {
            return new Dimension(result.width + AQUA_HORZ_PAD, result.height);
        }
        return result;
    }

    @Override
    public Dimension getMaximumSize() {
        // Applies the same padding rule as the preferred size, so the maximum never ends up
        // narrower than the preferred width.
        var result = super.getMaximumSize();
        if (gtkSpace && AwtTools.isGtkLaf() && StringUtils.isNotBlank(getText())) {
            return new Dimension(result.width + GTK_HORZ_PAD, result.height);
        } else if (gtkSpace && AwtTools.isAppleLaf() && getIcon() != null && StringUtils.isNotBlank(getText())) {
            return new Dimension(result.width + AQUA_HORZ_PAD, result.height);
        }
        return result;
    }

    @Override
    public void setMnemonic(int aKey) {
        // On macOS the call is dropped, so no mnemonic is set.
        if (!Platform.isMacOsX()) {
            super.setMnemonic(aKey);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public JToolTip createToolTip() {
        return WindowsScalingHacks.createTooltip(this);
    }

}
