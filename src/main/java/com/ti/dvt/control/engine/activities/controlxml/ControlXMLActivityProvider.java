package com.ti.dvt.control.engine.activities.controlxml;

import com.ti.dvt.control.engine.activities.Activity;
import com.ti.dvt.control.engine.activities.IActivity;
import com.ti.dvt.control.engine.activities.IActivityProvider;
import com.ti.dvt.control.engine.activities.controlxml.ControlFileActivity.ControlFile;
import com.ti.dvt.util.install.Install;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Supplies an activity for every "*.control.xml" in the factory folders, and every activity saved
 * in the workspace and user folders.
 */
public class ControlXMLActivityProvider implements IActivityProvider {

	/* the factory folders, separated by File.pathSeparator; the first also holds the savehelper */
	public String getPath() {
		return Install.getBaseDirectory();
	}

	public ArrayList<IActivity> getUseCaseActivities() throws Exception {
		ArrayList<IActivity> activities = new ArrayList<IActivity>();
		for (String path : getPath().split(File.pathSeparator)) {
			for (File file : find(path, ".control.xml")) {
				add(activities, new ControlXMLActivity(file));
			}
		}
		for (String path : new String[] { Install.getWorkspaceDVTDirectory(), Install.getUserDirectory() }) {
			for (File file : find(path, "properties.xml")) {
				// The saved activity's file is named relative to the folder of its properties.
				ControlFile.setPath(file.getParent());
				try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(file), this, null,
						getClass().getClassLoader())) {
					add(activities, (IActivity) decoder.readObject());
				}
			}
		}
		return activities;
	}

	private void add(ArrayList<IActivity> activities, IActivity activity) {
		((Activity) activity).setParentActivityProvider(this);
		activities.add(activity);
	}

	private static List<File> find(String path, String suffix) throws IOException {
		if (!new File(path).isDirectory()) {
			return new ArrayList<File>();
		}
		try (Stream<Path> files = Files.walk(Paths.get(path))) {
			return files.map(Path::toFile).filter(file -> file.getName().endsWith(suffix)).sorted()
					.collect(Collectors.toList());
		}
	}
}
