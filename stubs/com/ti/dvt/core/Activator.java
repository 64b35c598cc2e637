/* Stand-in for the activator of the maker's core plug-in, which cannot be had: it only exists. */
package com.ti.dvt.core;

public class Activator {

	private static final Activator s_activator = new Activator();

	public static Activator getDefault() {
		return s_activator;
	}
}
