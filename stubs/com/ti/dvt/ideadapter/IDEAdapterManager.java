/* Stand-in for the maker's IDE adapter manager, which cannot be had: one plain IDE. */
package com.ti.dvt.ideadapter;

public class IDEAdapterManager {

	private static final IDE s_ide = new IDE();

	public static IDE getCurrentIDE() {
		return s_ide;
	}
}
