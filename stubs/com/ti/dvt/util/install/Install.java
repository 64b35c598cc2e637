/*
 * Stand-in for the maker's install locations, which cannot be had: the folders come from the
 * system properties dvt.base.dir, dvt.workspace.dir and dvt.user.dir, with defaults under the
 * working directory.
 */
package com.ti.dvt.util.install;

import java.io.File;

public class Install {

	private static String directory(String property, String defaultName) {
		return new File(System.getProperty(property, defaultName)).getAbsolutePath();
	}

	/* the factory activities */
	public static String getBaseDirectory() {
		return directory("dvt.base.dir", "dvt");
	}

	/* the factory saves */
	public static String getWorkspaceDVTDirectory() {
		return directory("dvt.workspace.dir", "dvt-workspace");
	}

	/* the named saves */
	public static String getUserDirectory() {
		return directory("dvt.user.dir", "dvt-user");
	}
}
