/*
 * Backs an activity with a ControlEngineRunner built from its control file. Properties, includes
 * and targets are delegated to that runner: string values become runner properties and other
 * objects become references. Each lifecycle hook runs the runner target named after the calling
 * method, passing input and output through property "dvt.<target>". The static block registers
 * deep cloners and the XML persistence delegate. Cloning gives the copy its own runner and
 * deep-cloned property values.
 */
package com.ti.dvt.control.engine.activities.controlxml;

import com.ti.dvt.analysis.framework.AnalysisSession;
import com.ti.dvt.control.engine.activities.Activity;
import com.ti.dvt.control.engine.activities.IActivity;
import com.ti.dvt.control.engine.clone.CloneUtilities;
import com.ti.dvt.control.engine.clone.Cloner;
import com.ti.dvt.control.engine.core.ControlEngine;
import com.ti.dvt.control.engine.core.ControlEngineRunner;
import com.ti.dvt.control.engine.types.IRun;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ControlXMLActivity extends ControlFileActivity {

	private static final long serialVersionUID = 6478573221768169024L;

	protected static class ControlXMLActivityCloner implements Cloner {

		public Object deepClone(Object original, Map<Object, Object> cache)
				throws Exception {

			// The copy is cached before its properties are cloned, so references back to the
			// original resolve to this copy. If a value fails to clone, the original value is set
			// instead.
			ControlXMLActivity activity = ((ControlXMLActivity)((ControlXMLActivity)original).internalClone());
			cache.put(original, activity);
			
			if (activity.m_runner != null) {

				activity.m_runner = new ControlEngineRunner();
				activity.m_runner.setBuildFileLocation(activity.getFile());
				for (Map.Entry<String, Object> property : ((IActivity)original).getProperties()) {
					Object value = property.getValue();
					try {
						value = CloneUtilities.deepCloneReflectionInternal(value,cache);
					} catch (Exception e) {
						ControlEngine.handleException("Error cloning activity.", e);
					}
					activity.setProperty(property.getKey(), value);
				}
			}

			// The runner is already assigned here, so init keeps it and only republishes the file
			// path and name.
			activity.init();
			return activity;
		}	
		
		public Object shallowClone(Object original) throws Exception {
			return null;
		}		
	}

	protected static class IRunCloner implements Cloner {

		public Object deepClone(Object original, Map<Object, Object> cache)
				throws Exception {
			// IRun values are deep cloned with the generic Object cloner.
			return CloneUtilities.getCloner(Object.class).deepClone(original,
					cache);
		}

		public Object shallowClone(Object original) throws Exception {
			return null;
		}
	}

	static {
		CloneUtilities.registerCloner(ControlXMLActivity.class,
				new ControlXMLActivityCloner());
		CloneUtilities.registerCloner(IRun.class, new IRunCloner());
		try {
			BeanInfo info = Introspector.getBeanInfo(ControlXMLActivity.class);
		    BeanDescriptor bd = info.getBeanDescriptor();
		    bd.setValue("persistenceDelegate", new ControlFileActivityPersistenceDelegate());
		} catch (IntrospectionException ex) {
			assert false;
	    }
	}

	/**
	 * There is no initializer, so the runner that init creates during the superclass constructor
	 * is not overwritten when this class's fields initialise. The field stays null while no file
	 * is set.
	 */
	private ControlEngineRunner m_runner;

	public ControlXMLActivity(File file) {
		super(file);
	}
	
	protected void init() {
	
		if (getFile()==null) {
			return;
		}
		// The runner must exist before super.init, because super.init stores "dvt.filepath"
		// through setProperty, which writes to the runner.
		if (m_runner == null) {
			m_runner = new ControlEngineRunner();
			m_runner.setBuildFileLocation(getFile());
		}

		super.init();
		if (this.getProperty("dvt.activity.name")==null) {
			this.setProperty("dvt.activity.name", this.getProperty("ant.project.name")); 
		}
	}
	
	public Object clone() {
		ControlXMLActivity activity = null;
		try {
			// Dispatches to ControlXMLActivityCloner. The method returns null after reporting a
			// failure.
			activity = CloneUtilities.deepClone(this);
		} catch (Exception e) {
			ControlEngine.handleException("Error cloning activity :" + e.getMessage(),e);
		}
		return activity;
	}

	protected Object internalClone() {
		return super.clone();
	}

	@Override
	public Iterable<Map.Entry<String, Object>> getProperties() {
		try {
			// The result is the union of runner properties and references. It is null if the
			// runner fails.
			Set<Map.Entry<String, Object>> properties = m_runner.getProperties();
			Set<Map.Entry<String, Object>> references = m_runner.getReferences();

			HashSet<Map.Entry<String, Object>> result = new HashSet<Map.Entry<String, Object>>();
			result.addAll(properties);
			result.addAll(references);

			return Activity.PropertyIterator.get(result);

		} catch (Exception e) {
			ControlEngine.handleException("Error getting properties.", e);
		}
		return null;
	}

	public Object getProperty(String name) {
		try {
			// Runner properties take precedence. References are consulted only when no property
			// holds the name.
			Object value = m_runner.getProperty(name);
			if (value == null) {
				value = m_runner.getReference(name);
			}
			return value;
		} catch (Exception e) {
			ControlEngine.handleException("Error getting property: " + name, e);
		}
		return null;
	}

	/**
	 * Both the property and the reference are cleared before writing, so a name never exists as
	 * both at once, except for "dvt.activity". A null with no recorded default leaves the runner
	 * untouched, while a null with a default writes that default back.
	 */
	public void setProperty(String name, Object value) {
		super.setProperty(name, value);
		
		if (value == null && m_defaultProperties.containsKey(name)) {
			value = m_defaultProperties.get(name);
		}
		try {
			if ((value != null) || m_defaultProperties.containsKey(name)) {
				if (!name.equals("dvt.activity")) {
					m_runner.setProperty(name, null);
					m_runner.addReference(name, null);
				}
				if (value instanceof String) {
					m_runner.setProperty(name, (String) value);
				} else if (value != null) {
					m_runner.addReference(name, value);
				}
			}
		} catch (Exception e) {
			ControlEngine.handleException("Error setting property: " + name, e);
		}
	}

	public void setProject(Object project) {
		try {
			m_runner.setProject(project);
		} catch (Exception e) {
			ControlEngine.handleException("Error setting project.", e);
		}
	}
	
	@Override
	public void include(File file) {
		try {
			m_runner.include(file);
		} catch (Exception e) {
			ControlEngine.handleException("Error including file: "
					+ file.getAbsolutePath(), e);
		}
	}

	public Object callMethod(String methodName, Object initValue) {
		if (m_runner != null) {
			Object result = null;
			try {
				boolean bFound = false;
				for (String target : m_runner.getTargets()) {
					if (target.equals(methodName)) {
						bFound = true;
						break;
					}
				}
				// Nothing runs when the runner has no target of that name, and the method returns
				// null.
				if (!bFound) {
					return result;
				}
				// Input and output share property "dvt.<name>", which is cleared after the target
				// runs. For example, run passes TRUE as "dvt.run"="true", and a result of "false"
				// comes back as Boolean.FALSE.
				m_runner.setProperty("dvt."+methodName, (initValue != null) ? initValue.toString() : null);
				m_runner.setExecutionTargets(new String [] {methodName});
				m_runner.run();
				result = getProperty("dvt."+methodName);
				m_runner.setProperty("dvt."+methodName, null);
				if ((result != null) && result instanceof String) {
					if (result.equals(Boolean.TRUE.toString())) {
						return true;
					} else if (result.equals(Boolean.FALSE.toString())) {
						return false;
					}
				}
				return result;
				
			} catch (Exception e) {
				ControlEngine.handleException("Error calling target: " + methodName, e);
			}
			return result;
		}
		return null;
	}
	
	protected Object callMethod() {
		return callMethod(null);
	}
	
	/* the target to run is named after the first caller outside callMethod */
	protected Object callMethod(Object initValue) {
		// Frame 0 is getStackTrace and frame 1 is this method. From validate → callMethod() →
		// callMethod(null), frame 2 is callMethod(), so i advances to 3 and the target is
		// "validate".
		int i = 2;
		String methodName = Thread.currentThread().getStackTrace()[i].getMethodName();
		while (methodName.equals("callMethod")) {
			methodName = Thread.currentThread().getStackTrace()[++i].getMethodName();
		}
		return callMethod(methodName, initValue);
	}
	
	public void setSession(AnalysisSession session) {
		// A session change that matches the enabled state is handled here, and others go to the
		// base class. Attaching the same session does nothing. When attaching a new session, the
		// name is cleared before m_session is set and assigned again afterwards.
		if ((session != null && dvt_enable) || (session == null && !dvt_enable)) {
			if (m_session == session) {
				return;
			}

			String name = null;
			if (session != null) {
				name = this.getName();
				this.setName(null, false);
			}

			m_session = session;

			if (session != null) {
				this.setName(name, false);
			}
		} else {
			super.setSession(session);
		}
	}
}
