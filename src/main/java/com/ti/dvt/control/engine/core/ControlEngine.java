/*
 * Holds one shared engine, reached through get, whose public lists of task class names and
 * activity providers other code reads and replaces; errors are only printed to the standard error
 * stream.
 */
package com.ti.dvt.control.engine.core;

import com.ti.dvt.control.engine.activities.IActivityProvider;
import com.ti.dvt.control.engine.activities.IActivityProviderList;

import java.util.ArrayList;
import java.util.List;

/**
 * The one control engine: its activity providers, the classes of its "dvt." Ant tasks, and its
 * error reports.
 */
public class ControlEngine {

	public static class ControlEngineException extends Exception {

		private static final long serialVersionUID = 1L;

		public ControlEngineException(String message) {
			super(message);
		}
	}

	private static final ControlEngine s_engine = new ControlEngine();

	public List<String> m_taskClasses = new ArrayList<String>();
	public ArrayList<IActivityProvider> m_activityProviders = new ArrayList<IActivityProvider>();

	public static ControlEngine get() {
		return s_engine;
	}

	public static void setActivityProviderList(IActivityProviderList activityProviderList) {
		get().m_activityProviders = activityProviderList.getActivityProviders();
	}

	public static void handleException(String message, Exception e) {
		System.err.println(message);
		e.printStackTrace();
	}

	public static void handleError(String message) {
		System.err.println(message);
	}
}
