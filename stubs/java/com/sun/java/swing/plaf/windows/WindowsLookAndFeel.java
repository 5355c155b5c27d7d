/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsLookAndFeel, the look and feel that only the
 * Windows JDK carries. Principal.main sets it by name and stops when it can't be loaded; here it is
 * the Metal look and feel under the Windows class name, with tabs as narrow as Windows draws them,
 * so the six tabs of the main window fit in one row as laid out.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.UIDefaults;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {

	@Override
	protected void initComponentDefaults(UIDefaults tabela) {
		super.initComponentDefaults(tabela);
		tabela.put("TabbedPane.tabInsets", new InsetsUIResource(1, 4, 1, 4));
	}
}
