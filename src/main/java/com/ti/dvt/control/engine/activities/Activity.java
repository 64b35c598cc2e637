/*
 * Holds an activity's name-to-value properties, its name, session, enabled flag and the fields
 * read from its file, and gives default life-cycle hooks that do nothing or answer true. A static
 * map shared by every activity keeps names unique within each session. setName and setSession take
 * the old name out before entering the new one, so the old session's set is read while m_session
 * still holds the old session.
 */
package com.ti.dvt.control.engine.activities;

import com.ti.dvt.analysis.framework.AnalysisSession;
import com.ti.dvt.util.install.Install;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of the control engine's activities: their properties, instance names, session and life
 * cycle.
 */
public abstract class Activity implements IActivity, Cloneable {

	// The instance names in use in each session
	private static final Map<AnalysisSession, Set<String>> s_instanceNames = new WeakHashMap<AnalysisSession, Set<String>>();

	/**
	 * Null while the activity is in no session; its name is then entered nowhere and
	 * addInstanceName returns it unchanged.
	 */
	protected AnalysisSession m_session;
	protected boolean dvt_enable;
	protected String dvt_activity_name;
	protected String dvt_activity_description;
	protected String dvt_activity_icon;
	protected int dvt_activity_priority;

	private HashMap<String, Object> m_properties = new HashMap<String, Object>();
	private String m_name;
	private IActivityProvider m_parentActivityProvider;

	public static class PropertyIterator {

		/**
		 * Copying the entries into a list lets a caller call setProperty while looping over the
		 * result without the map's iterator failing.
		 */
		public static Iterable<Map.Entry<String, Object>> get(Set<Map.Entry<String, Object>> entries) {
			return new ArrayList<Map.Entry<String, Object>>(entries);
		}
	}

	protected void init() {
		// Ant targets reach the activity as the reference "dvt.activity".
		setProperty("dvt.activity", this);
	}

	protected void create() {
		setName(dvt_activity_name, true);
	}

	public Object clone() {
		try {
			Activity activity = (Activity) super.clone();
			// super.clone copies fields only, so the two activities would share one map; this copy
			// keeps setProperty on one away from the other, though the values it holds are the
			// same objects.
			activity.m_properties = new HashMap<String, Object>(m_properties);
			return activity;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public void setProperty(String name, Object value) {
		m_properties.put(name, value);
	}

	public Object getProperty(String name) {
		return m_properties.get(name);
	}

	public Iterable<Map.Entry<String, Object>> getProperties() {
		return PropertyIterator.get(m_properties.entrySet());
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name, boolean bUnique) {
		// Runs while m_name still holds the old value, because it removes the name by that value.
		removeInstanceName();
		m_name = name;
		if (bUnique && name != null) {
			m_name = addInstanceName();
		}
	}

	/* enters the name in the session's names, made unique there, and returns what it entered */
	protected String addInstanceName() {
		if (m_session == null) {
			return m_name;
		}
		Set<String> names = s_instanceNames.computeIfAbsent(m_session, session -> new HashSet<String>());
		String name = m_name;
		// Set.add both tests and claims a name: with "p/Session" taken, the next activity gets
		// "p/Session (2)", then "p/Session (3)".
		for (int i = 2; !names.add(name); i++) {
			name = m_name + " (" + i + ")";
		}
		return name;
	}

	protected void removeInstanceName() {
		Set<String> names = s_instanceNames.get(m_session);
		if (names != null) {
			names.remove(m_name);
		}
	}

	public void setSession(AnalysisSession session) {
		if (session == null && dvt_enable) {
			disable();
		}
		String name = getName();
		// The name leaves the old session's set before m_session changes, then rejoins the new one
		// made unique; with a null session it is kept but entered nowhere.
		setName(null, false);
		m_session = session;
		setName(name, session != null);
		if (session != null && !dvt_enable) {
			enable();
		}
	}

	public boolean validate() {
		return true;
	}

	public boolean enable() {
		dvt_enable = true;
		return true;
	}

	public void disable() {
		dvt_enable = false;
	}

	public void run() {
	}

	public void stop() {
	}

	public void configure() {
	}

	public void reset() {
	}

	public boolean restore() {
		return true;
	}

	public void save(String saveName) {
	}

	public IActivityProvider getParentActivityProvider() {
		return m_parentActivityProvider;
	}

	public void setParentActivityProvider(IActivityProvider parentActivityProvider) {
		m_parentActivityProvider = parentActivityProvider;
	}

	public int getPriority() {
		return dvt_activity_priority;
	}

	/* the last part of the name that the activity's file gave it, for example "c" of "a/b/c" */
	public String getFactoryName() {
		return (dvt_activity_name == null) ? null
				: dvt_activity_name.substring(dvt_activity_name.lastIndexOf('/') + 1);
	}

	public String getSavePath(String directory, String saveName) {
		return directory + File.separator + saveName;
	}

	public void deleteSave(String savePath) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// contents go first because File.delete cannot remove a folder that still holds files.
		File[] files = new File(savePath).listFiles();
		if (files != null) {
			for (File file : files) {
				deleteSave(file.getPath());
			}
		}
		new File(savePath).delete();
	}

	public String deleteCustomSave(String saveName) {
		String savePath = getSavePath(Install.getUserDirectory(), saveName);
		deleteSave(savePath);
		return savePath;
	}
}
