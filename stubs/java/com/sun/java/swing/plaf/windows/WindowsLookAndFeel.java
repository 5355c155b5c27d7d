/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsLookAndFeel, the look and feel that only the
 * Windows JDK carries. Principal.main sets it by name and stops when it can't be loaded; here it is
 * the Metal look and feel under the Windows class name, with Windows' plain 11-point text, and
 * buttons and tabs as narrow as Windows draws them, so the fixed layouts fit as they were drawn.
 */
package com.sun.java.swing.plaf.windows;

import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Supported on any OS and named "Metal", unlike the real class: Windows only, named "Windows".
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {

	private static final FontUIResource FONTE = new FontUIResource(Font.DIALOG, Font.PLAIN, 11);

	public WindowsLookAndFeel() {
		setCurrentTheme(new DefaultMetalTheme() {
			public FontUIResource getControlTextFont() { return FONTE; }
			public FontUIResource getSystemTextFont() { return FONTE; }
			public FontUIResource getUserTextFont() { return FONTE; }
			public FontUIResource getMenuTextFont() { return FONTE; }
		});
	}

	@Override
	protected void initComponentDefaults(UIDefaults tabela) {
		super.initComponentDefaults(tabela);
		tabela.put("TabbedPane.tabInsets", new InsetsUIResource(1, 4, 1, 4));
		tabela.put("Button.margin", new InsetsUIResource(2, 6, 2, 6));
	}
}
