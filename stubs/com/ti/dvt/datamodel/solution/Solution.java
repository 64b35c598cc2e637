/* Stand-in for the maker's solution data model, which cannot be had: it hands scripts to Rhino's shell. */
package com.ti.dvt.datamodel.solution;

import org.mozilla.javascript.tools.shell.Main;

public class Solution {

	public static int execJSShell(String[] args) {
		return Main.exec(args);
	}
}
