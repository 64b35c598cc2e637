/*
 * Tests ControlXMLActivity against real Ant build files written into a fresh temporary folder for
 * each test. The build files' targets append their names to a "log" file in that folder through
 * ${dvt.filepath}, so one log string shows the order in which the activity ran its targets. The
 * tests cover loading, the life-cycle steps, properties and references, include, a given project,
 * cloning, session names, save and reload through the provider, failure reports and scripts.
 * factory sets the "dvt.*.dir" system properties, which stay set for the rest of the JVM.
 */
package com.ti.dvt.control.engine.activities;

import static org.junit.jupiter.api.Assertions.*;

import com.ti.dvt.analysis.framework.AnalysisSession;
import com.ti.dvt.control.engine.activities.controlxml.ControlXMLActivity;
import com.ti.dvt.control.engine.activities.controlxml.ControlXMLActivityProvider;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.control.engine.activities.controlxml.ControlFileActivity.ControlFile;
import com.ti.dvt.control.engine.types.IRun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlXMLActivityTest {

	/* validate, enable and run log their names; validate and enable answer ${answer} */
	static final String LIFE = "<target name='validate'><echo file='${dvt.filepath}log' append='true' message='validate '/><property name='dvt.validate' value='${answer}'/></target>"
			+ "<target name='enable'><echo file='${dvt.filepath}log' append='true' message='enable '/><property name='dvt.enable' value='${answer}'/></target>"
			+ "<target name='run'><echo file='${dvt.filepath}log' append='true' message='run=${dvt.run} '/></target>";

	/**
	 * A new folder for each test, so no test sees another's log or saves.
	 */
	@TempDir
	File dir;

	/**
	 * A plain class with a no-argument constructor, so the clone test can expect a separate copy
	 * whose field still reads "a".
	 */
	static class Thing {
		String text = "a";
	}

	static class Job implements IRun {
	}

	/**
	 * Creates the parent folders first, so nested paths such as "base/act/x.control.xml" can be
	 * written.
	 */
	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	ControlXMLActivity activity(String file, String project) throws Exception {
		return new ControlXMLActivity(write(new File(dir, file), project));
	}

	/**
	 * Throws if no target has written to the log yet.
	 */
	String log() throws Exception {
		return Files.readString(new File(dir, "log").toPath());
	}

	static String capture(Runnable runnable) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		// System.out is already the buffer here, so both streams land in one report.
		System.setErr(System.out);
		try {
			runnable.run();
		} finally {
			// Restored in finally, so a failing runnable does not leave later tests printing into
			// the buffer.
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	@Test
	void loadReadsNameDescriptionIconPriorityAndPath() throws Exception {
		ControlXMLActivity named = activity("a.control.xml", "<project name='p/Project'><property name='dvt.activity.name' value='p/Named'/>"
				+ "<property name='dvt.activity.description' value='does a'/><property name='dvt.activity.icon' value='a.png'/>"
				+ "<property name='dvt.activity.priority' value='7'/></project>");
		assertEquals("p/Named", named.getName());
		assertEquals("does a", named.dvt_activity_description);
		assertEquals("a.png", named.dvt_activity_icon);
		assertEquals(7, named.getPriority());
		assertEquals(dir.getPath() + File.separator, named.getProperty("dvt.filepath"));

		// "high" is not a number, so priority stays 0; with no "dvt.activity.name" the name falls
		// back to the project's name.
		ControlXMLActivity unparsable = activity("b.control.xml", "<project name='p/Project'><property name='dvt.activity.priority' value='high'/></project>");
		assertEquals("p/Project", unparsable.getName());
		assertEquals(0, unparsable.getPriority());

		ControlFile file = new ControlFile(new File(dir, "b.control.xml").getPath());
		// A priority set on the ControlFile wins over the build file.
		file.setPriority(40);
		assertEquals(40, new ControlXMLActivity(file).getPriority());

		// A project without a name prints "No Activity Name" but still loads.
		String report = capture(() -> {
			try {
				assertNotNull(activity("c.control.xml", "<project/>").getFile());
			} catch (Exception e) {
				fail(e);
			}
		});
		assertTrue(report.contains("No Activity Name"), report);
	}

	@Test
	void lifeCycleRunsTheTargetOfEachStep() throws Exception {
		StringBuilder targets = new StringBuilder(LIFE);
		for (String step : new String[] { "stop", "disable", "configure", "reset", "restore" }) {
			targets.append("<target name='" + step + "'><echo file='${dvt.filepath}log' append='true' message='" + step + " '/></target>");
		}
		ControlXMLActivity activity = activity("life.control.xml", "<project name='p/Life'>" + targets + "</project>");
		activity.setProperty("answer", "false");
		// With answer "false", validate and enable both return false and the enabled flag stays
		// down.
		assertFalse(activity.validate());
		assertFalse(activity.enable());
		assertFalse(activity.dvt_enable);
		activity.setProperty("answer", "true");
		assertTrue(activity.validate());
		assertTrue(activity.enable());
		activity.run();
		activity.stop();
		activity.disable();
		activity.configure();
		activity.reset();
		assertTrue(activity.restore());
		// The result property is not left behind after the call.
		assertNull(activity.getProperty("dvt.validate"));
		// The log shows each step running only its own target; enable does not run validate first,
		// and run sees dvt.run as "true".
		assertEquals("validate enable validate enable run=true stop disable configure reset restore ", log());

		ControlXMLActivity empty = activity("empty.control.xml", "<project name='p/Empty'/>");
		// A project without the targets answers true, and calling a missing target gives null.
		assertTrue(empty.validate());
		assertTrue(empty.enable());
		assertNull(empty.callMethod("missing", "x"));
	}

	@Test
	void restoreTakesOnlyABooleanOrNothingAsSuccess() throws Exception {
		ControlXMLActivity activity = activity("r.control.xml", "<project name='p/Restore'><target name='restore'><property name='dvt.restore' value='${answer}'/></target></project>");
		activity.setProperty("answer", "maybe");
		// "maybe" is not a boolean, so it counts as failure.
		assertFalse(activity.restore());
		activity.setProperty("answer", "true");
		assertTrue(activity.restore());
	}

	@Test
	void propertiesAreAntPropertiesOrReferencesAndNullPutsBackTheFirstValue() throws Exception {
		ControlXMLActivity activity = activity("p.control.xml", "<project name='p/Props'><property name='s' value='file'/>"
				+ "<target name='configure'><property name='seen' value='${s}'/><property name='seen.thing' refid='thing'/></target></project>");
		Thing thing = new Thing();
		// A string becomes an Ant property that overrides the file's "file", and any other object
		// becomes a reference, which refid reads back as its toString.
		activity.setProperty("s", "set");
		activity.setProperty("thing", thing);
		activity.configure();
		assertEquals("set", activity.getProperty("seen"));
		assertEquals(thing.toString(), activity.getProperty("seen.thing"));
		Map<String, Object> all = new HashMap<String, Object>();
		activity.getProperties().forEach(entry -> all.put(entry.getKey(), entry.getValue()));
		assertEquals("set", all.get("s"));
		assertSame(thing, all.get("thing"));

		activity.setProperty("s", "again");
		// Setting null on a property brings back the value from the file, while setting null on a
		// reference removes it.
		activity.setProperty("s", null);
		activity.setProperty("thing", null);
		assertEquals("file", activity.getProperty("s"));
		assertNull(activity.getProperty("thing"));
	}

	@Test
	void includeJoinsAnotherBuildFile() throws Exception {
		ControlXMLActivity activity = activity("i.control.xml", "<project name='p/Include'/>");
		File other = write(new File(dir, "other.xml"), "<project name='other'><property name='from' value='other'/>"
				+ "<target name='extra'><property name='dvt.extra' value='${from}'/></target></project>");
		activity.include(other.getPath());
		assertEquals("other", activity.getProperty("from"));
		// callMethod runs the "extra" target and returns what it put in "dvt.extra".
		assertEquals("other", activity.callMethod("extra", null));
	}

	@Test
	void setProjectRunsOnTheGivenProject() throws Exception {
		ControlXMLActivity activity = activity("s.control.xml", "<project name='p/Own'/>");
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, write(new File(dir, "given.xml"),
				"<project name='given'><target name='run'><property name='ran' value='${dvt.run}'/></target></project>"));
		activity.setProject(project);
		assertEquals("given", activity.getProperty("ant.project.name"));
		activity.run();
		assertEquals("true", project.getProperty("ran"));
		activity.setProperty("fresh", "1");
		// The given project gets the helper that can remove properties, so null removes "fresh"
		// from it.
		activity.setProperty("fresh", null);
		assertNull(project.getProperty("fresh"));
	}

	@Test
	void cloneHasItsOwnProjectAndCopiesOfItsProperties() throws Exception {
		ControlXMLActivity original = activity("c.control.xml", "<project name='p/Clone'>" + LIFE + "</project>");
		Thing thing = new Thing();
		Job job = new Job();
		ArrayList<String> list = new ArrayList<String>();
		original.setProperty("thing", thing);
		original.setProperty("job", job);
		original.setProperty("list", list);

		ControlXMLActivity clone = (ControlXMLActivity) original.clone();
		// Each activity's "dvt.activity" names itself, not the one it was cloned from.
		assertSame(clone, clone.getProperty("dvt.activity"));
		assertSame(original, original.getProperty("dvt.activity"));
		Thing copy = (Thing) clone.getProperty("thing");
		assertNotSame(thing, copy);
		assertEquals("a", copy.text);
		assertNotSame(job, clone.getProperty("job"));
		// Thing and the IRun Job are deep-copied, but the ArrayList is shared with the original.
		assertSame(list, clone.getProperty("list"));

		clone.setProperty("answer", "false");
		assertNull(original.getProperty("answer"));
		assertFalse(clone.validate());
		original.run();
		// Both projects log to the same folder: the clone's validate comes first, then the
		// original's run.
		assertEquals("validate run=true ", log());
	}

	@Test
	void sessionEnablesAndDisablesAndKeepsNamesUnique() throws Exception {
		String project = "<project name='p/Session'>" + LIFE
				+ "<target name='disable'><echo file='${dvt.filepath}log' append='true' message='disable '/></target></project>";
		ControlXMLActivity first = activity("s1.control.xml", project);
		ControlXMLActivity second = activity("s2.control.xml", project);
		AnalysisSession session = new AnalysisSession();
		first.setSession(session);
		assertTrue(first.dvt_enable);
		second.setProperty("answer", "false");
		// The second activity's enable target runs but answers false.
		second.setSession(session);
		assertFalse(second.dvt_enable);
		assertEquals("p/Session", first.getName());
		assertEquals("p/Session (2)", second.getName());

		AnalysisSession other = new AnalysisSession();
		// The new session's set is empty, so the base name comes back without a suffix and enable
		// does not run again.
		first.setSession(other);
		assertSame(other, first.m_session);
		assertEquals("p/Session", first.getName());
		first.setSession(null);
		assertFalse(first.dvt_enable);
		assertNull(first.m_session);
		// Two enables from joining the first session, then one disable when the first activity
		// leaves all sessions.
		assertEquals("enable enable disable ", log());
	}

	/* the install folders under the test's folder, with a factory activity and the savehelper */
	ArrayList<IActivity> factory(String name) throws Exception {
		// The workspace and user folders are not created here, so the provider finds only the
		// factory activity.
		for (String folder : new String[] { "base", "workspace", "user" }) {
			System.setProperty("dvt." + folder + ".dir", new File(dir, folder).getPath());
		}
		write(new File(dir, "base/act/x.control.xml"), "<project name='" + name + "'><property name='dvt.activity.priority' value='50'/>"
				+ "<target name='save'><echo file='${dvt.save.basedir}/save.log' message='saved'/></target></project>");
		write(new File(dir, "base/savehelper.xml"), "<project name='helper'><target name='savehelper'>"
				+ "<echo file='${dvt.save.basedir}/${dvt.save.activity.name}.control.xml'><![CDATA[<project name='${dvt.save.activity.path}/${dvt.save.activity.name}'>"
				+ "<property name='factory' value='${dvt.factory.activity}'/></project>]]></echo></target></project>");
		return new ControlXMLActivityProvider().getUseCaseActivities();
	}

	@Test
	void saveWritesTheActivityAndAFreshProviderLoadsItBack() throws Exception {
		ControlXMLActivity activity = (ControlXMLActivity) factory("demo/Saver").get(0);
		activity.setProperty("p.count", 3);
		// An empty save name saves under the last part of the activity's name, "Saver".
		activity.save("");
		assertTrue(new File(dir, "workspace/Saver/save.log").exists());
		new File(dir, "workspace/mine").mkdirs();
		activity.save("mine");
		// Saving as "mine" leaves neither the pre-made workspace folder nor a "~mine" folder in
		// the user folder.
		assertFalse(new File(dir, "workspace/mine").exists());
		assertFalse(new File(dir, "user/~mine").exists());
		assertEquals(50, activity.getPriority());

		ArrayList<IActivity> loaded = new ControlXMLActivityProvider().getUseCaseActivities();
		assertEquals(3, loaded.size());
		// The provider reads the base folder, then the workspace, then the user folder, so the
		// factory activity comes first.
		ControlXMLActivity saved = (ControlXMLActivity) loaded.get(1);
		assertEquals("demo/Saver", saved.getName());
		assertEquals(50, saved.getPriority());
		assertEquals(3, saved.getProperty("p.count"));
		// The savehelper writes the factory file's path relative to ${dvt.basepath}.
		assertEquals("${dvt.basepath}act/x.control.xml", saved.getProperty("factory"));
		assertNotNull(saved.getParentActivityProvider());
		ControlXMLActivity mine = (ControlXMLActivity) loaded.get(2);
		assertEquals("demo/mine", mine.getName());
		assertEquals(1050, mine.getPriority());
	}

	@Test
	void saveFailuresAreShownAndLeaveNoTrace() throws Exception {
		ControlXMLActivity plain = (ControlXMLActivity) factory("Plain").get(0);
		// An activity named "Plain" fails to save as "mine", prints an error and leaves no "~mine"
		// folder.
		String report = capture(() -> plain.save("mine"));
		assertTrue(report.contains("ERROR: Save failed: "), report);
		assertFalse(new File(dir, "user/~mine").exists());
		assertEquals(50, plain.getPriority());

		// An activity made straight from the file, not through the provider, reports the other
		// message.
		report = capture(() -> new ControlXMLActivity(plain.getFile()).save(""));
		assertTrue(report.contains("ERROR: Save failed."), report);
	}

	@Test
	void runScriptRunsTheScriptInItsFolder() throws Exception {
		ControlXMLActivity activity = activity("js/s.control.xml", "<project name='p/Script'/>");
		write(new File(dir, "js/x.js"), "var dir = java.lang.System.getProperty('user.dir');"
				+ "var ide = Packages.com.ti.dvt.ideadapter.IDEAdapterManager.getCurrentIDE().getCurrentDirectory();"
				+ "java.nio.file.Files.writeString(java.io.File(dir, 'out.txt').toPath(), (6 * 7) + ' ' + ide);");
		String userDir = System.getProperty("user.dir");
		activity.runScript("x.js");
		// 6 * 7 is 42; the file lands in the script's folder, so during the script both user.dir
		// and the IDE's current folder are that folder.
		assertEquals("42 " + new File(dir, "js").getAbsolutePath(), Files.readString(new File(dir, "js/out.txt").toPath()));
		// Both are put back once the script ends.
		assertEquals(userDir, System.getProperty("user.dir"));
		assertEquals(new File(userDir).getAbsolutePath(), IDEAdapterManager.getCurrentIDE().getCurrentDirectory());
	}
}
