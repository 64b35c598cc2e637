package com.ti.dvt.control.engine.core;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.MagicNames;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.helper.ProjectHelper2;

/**
 * Runs the targets of one activity's Ant build file. One Ant project serves the activity's whole
 * life, so what a target sets stays.
 */
public class ControlEngineRunner {

	/** Ant has no public call that removes a property: this helper reaches its tables. */
	private static class RemovablePropertyHelper extends PropertyHelper {

		RemovablePropertyHelper(Project project, PropertyHelper helper) {
			setProject(project);
			getInternalProperties().putAll(helper.getProperties());
			getInternalUserProperties().putAll(helper.getUserProperties());
		}

		void remove(String name) {
			getInternalProperties().remove(name);
			getInternalUserProperties().remove(name);
		}
	}

	private Project m_project;
	private String[] m_targets = new String[0];

	public void setBuildFileLocation(File file) {
		Project project = new Project();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(System.out);
		logger.setErrorPrintStream(System.err);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		project.init();
		ProjectHelper.configureProject(project, file);
		setProject(project);
	}

	public void setProject(Object project) {
		m_project = (Project) project;
		PropertyHelper helper = PropertyHelper.getPropertyHelper(m_project);
		if (!(helper instanceof RemovablePropertyHelper)) {
			// The project's properties move into a helper that can remove them.
			m_project.addReference(MagicNames.REFID_PROPERTY_HELPER,
					new RemovablePropertyHelper(m_project, helper));
		}
	}

	/* imports another build file: its properties and targets join the project */
	public void include(File file) {
		ProjectHelper helper = new ProjectHelper2();
		// With a file already on its import stack, the helper parses the next one as an import.
		helper.getImportStack().addElement(m_project.getProperty(MagicNames.ANT_FILE));
		helper.parse(m_project, file);
	}

	public Set<Map.Entry<String, Object>> getProperties() {
		return m_project.getProperties().entrySet();
	}

	/* the references, less Ant's own machinery: its "ant.*" entries and the project itself */
	public Set<Map.Entry<String, Object>> getReferences() {
		Set<Map.Entry<String, Object>> references = new HashMap<String, Object>(m_project.getCopyOfReferences()).entrySet();
		references.removeIf(reference -> reference.getKey().startsWith("ant.") || reference.getValue() == m_project);
		return references;
	}

	public Object getProperty(String name) {
		return m_project.getProperty(name);
	}

	public Object getReference(String name) {
		return m_project.getReference(name);
	}

	public void setProperty(String name, String value) {
		if (value == null) {
			((RemovablePropertyHelper) PropertyHelper.getPropertyHelper(m_project)).remove(name);
		} else {
			m_project.setProperty(name, value);
		}
	}

	public void addReference(String name, Object value) {
		if (value == null) {
			m_project.getReferences().remove(name);
		} else {
			m_project.addReference(name, value);
		}
	}

	public Set<String> getTargets() {
		return m_project.getTargets().keySet();
	}

	public void setExecutionTargets(String[] targets) {
		m_targets = targets;
	}

	public void run() {
		m_project.executeTargets(new Vector<String>(Arrays.asList(m_targets)));
	}
}
