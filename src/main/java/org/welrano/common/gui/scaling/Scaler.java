/*
 * Computes a font scale factor on Windows and applies it to Swing fonts. roundScale asks Windows
 * for its display scaling through a bundled PowerShell script, rounds it to a half step for
 * sun.java2d.uiScale, and keeps the remaining ratio in the shared static scale, which it also
 * applies to every FontUIResource in the UIManager defaults. scale walks a component tree,
 * resizing component and titled-border fonts by that ratio. Components scaled before roundScale
 * runs see a factor of 1 and are left alone.
 */
package org.welrano.common.gui.scaling;

import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;

import org.welrano.common.utils.Platform;
import org.welrano.common.utils.StringUtils;

public class Scaler {

	private static final boolean ENABLED = false;

	/**
	 * Ratio between the real and the rounded scaling; 1 means nothing to scale.
	 */
	private static double scale = 1;
	private static boolean initialized;

	//---

	public static void init() {
	}

	public static void roundScale() {
		if (!Platform.isWindows())
			return;

		double uiScale = 1;
		try {
			uiScale = getUiScaleImpl();
		} catch (IOException ex) {
			Debug.error(ex);
		}

		// Also reached when the script failed, since the error is logged and 1 kept.
		if (uiScale == 1f)
			return;

		// Rounds to the nearest half, biased down: 1.25 gives 2.4, rounded 2, so 1.0 with scale
		// 1.25; 1.75 gives 3.4, so 1.5 with scale about 1.167; 1.5 gives 2.9, so 1.5.
		double roundScale = Math.round(uiScale*2-0.1) / 2.0;
		// Compared as floats so tiny double differences count as equal; then Java's own scaling is
		// exact.
		if ((float)roundScale == (float)uiScale)
			return;

		scale = uiScale / roundScale;
		setUiScale(roundScale);

		// With scale 1.25 a 12pt default becomes 15pt; the derived font is also set to plain
		// style.
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				FontUIResource font =  (FontUIResource)value;
				UIManager.put(key, new FontUIResource(font.deriveFont(Font.PLAIN, font.getSize2D()*(float)scale)));
			}
		}
	}

	/**
	 * Resizes only JList and JTable fonts, descending through every container first; a component
	 * whose font can't be derived is left unchanged.
	 */
	public static void scaleFileChooserFont(Component[] comp) {
		if (!Platform.isWindows())
			return;

		if (scale == 1)
			return;

		for (int x = 0; x < comp.length; x++) {
			if (comp[x] instanceof Container)
				scaleFileChooserFont(((Container) comp[x]).getComponents());
			try {
				if (comp[x] instanceof JList ||
				    comp[x] instanceof JTable)
					comp[x].setFont(comp[x].getFont().deriveFont((float) comp[x].getFont().getSize() * (float) scale));
			} catch (Exception e) {
			}
		}
	}

	//--

	public static void initDisabled() {
		initialized = true;
	}

	public static double getScale() {
		return scale;
	}

	//---

	private static double getUiScale() throws IOException {
		if (!Platform.isWindows())
			return 1;
		if (Utils.isBelowJava19())
			return 1;
		// An already set uiScale property takes precedence, so no query is made.
		if (StringUtils.isNotBlank(System.getProperty("sun.java2d.uiScale")))
			return 1;

		return getUiScaleImpl();
	}

	private static double getUiScaleImpl() throws IOException {
		InputStream input = Scaler.class.getResourceAsStream("GetScreenScaling.ps1");
		Path tempFile = Files.createTempFile("GetScreenScaling", ".ps1");
		try {
			Files.copy(input, tempFile, StandardCopyOption.REPLACE_EXISTING);

			// The execution-policy bypass lets the temporary copy run whatever the machine's
			// script policy is.
			ProcessBuilder builder = new ProcessBuilder("powershell", "-executionPolicy", "bypass", "-file", tempFile.toAbsolutePath().toString());
			Process process = builder.start();
			InputStream stdout = process.getInputStream();
			Reader reader = new InputStreamReader(stdout);
			BufferedReader breader = new BufferedReader(reader);
			String resString = breader.readLine();
			// No output means no scaling.
			if (resString == null)
				return 1;

			while (breader.read() >= 0);

			try {
				// The script prints a percentage: "125" gives 1.25.
				return Double.parseDouble(resString) / 100;
			} catch (NumberFormatException ex) {
				Debug.error(ex);
				return 1;
			}
		} finally {
			// Runs on every exit path, so the temporary script never outlives the call.
			Files.deleteIfExists(tempFile);
		}
	}

	private static void setUiScale(double scale) {
		System.setProperty("sun.java2d.uiScale", String.valueOf(scale));
	}

	//---

	static void scale(Component cmp) {
		// A window without a menu bar passes null here.
		if (cmp == null)
			return;
		if (scale == 1.0)
			return;

		// A window's content pane and menu bar are each scaled with their own visited set.
		if (cmp instanceof RootPaneContainer) {
			RootPaneContainer window = (RootPaneContainer)cmp;
			scaleWindow(window);
			return;
		}

		// An identity set stops revisits of a component reached twice, even if components compare
		// equal.
		Set<Component> processed = Collections.newSetFromMap(new IdentityHashMap<>());
		scale(cmp, scale, processed);
	}

	private static void scaleWindow(RootPaneContainer window) {
		scale(window.getContentPane());
		scale(window.getRootPane().getJMenuBar());
	}

	private static void scale(Component cmp, double factor, Set<Component> processed) {
		if (processed.contains(cmp))
			return;
		processed.add(cmp);

		// Spinner editors are skipped along with all their children.
		if (cmp instanceof JSpinner.DefaultEditor)
			return;

		if (!(cmp instanceof IPreScaled)) {
			Font font = cmp.getFont();
			if (font != null) {
				// The +0.3 rounds fractions of 0.2 or more up: 12pt at 1.25 gives 15.3, so 15;
				// 13pt at about 1.167 gives 15.47, so 15.
				float resize = Math.round(font.getSize2D() * factor + 0.3);
				cmp.setFont(font.deriveFont(resize));
			}
		}

		if (cmp instanceof JComponent) {
			JComponent jcmp = (JComponent)cmp;
			Border border = jcmp.getBorder();
			if (border instanceof TitledBorder) {
				TitledBorder tborder = (TitledBorder) border;
				Font tfont = tborder.getTitleFont();
				if (tfont != null) {
					float resize = Math.round(tfont.getSize2D() * factor + 0.3);
					tborder.setTitleFont(tfont.deriveFont(resize));
				}
			}

			// Only Swing components are descended; children of plain AWT containers are not
			// visited.
			for (Component child : jcmp.getComponents()) {
				scale(child, factor, processed);
			}
		}

		if (cmp instanceof MenuElement) {
			MenuElement menu = (MenuElement)cmp;
			for (MenuElement child : menu.getSubElements()) {
				// Reaches menu items held in popups, which are not regular children of the menu.
				scale((JComponent)child, factor, processed);
			}
		}
	}
}
