/*
 * Stand-in for the maker's solution data model, which cannot be had: it runs JavaScript files
 * with Rhino's shell, each in a new shell scope. (The shell's Main.exec keeps the files of earlier
 * calls and would run them again.)
 */
package com.ti.dvt.datamodel.solution;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.tools.ToolErrorReporter;
import org.mozilla.javascript.tools.shell.Global;
import org.mozilla.javascript.tools.shell.Main;

public class Solution {

	public static void execJSShell(String[] files) {
		Context context = Context.enter();
		try {
			// errors are printed, as the shell does, instead of thrown
			context.setErrorReporter(new ToolErrorReporter(false, System.err));
			Global global = new Global(context);
			for (String file : files) {
				Main.processFileNoThrow(context, global, file);
			}
		} finally {
			Context.exit();
		}
	}
}
