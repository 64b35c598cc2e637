/*
 * Eclipse plug-in that hands its shared instance to the control engine as the engine's activity
 * provider list, both on start and through startUCShells. When asked for providers, it appends the
 * class names of Ant tasks whose names begin with "dvt." to the engine's task class list. It then
 * creates an object from the "class" attribute of each configuration element under the
 * "activityProviders" extension point. The static instance is set in the constructor and cleared
 * on stop.
 */
package com.ti.dvt.control.engine.plugin;

import com.ti.dvt.control.engine.activities.IActivityProvider;
import com.ti.dvt.control.engine.activities.IActivityProviderList;
import com.ti.dvt.control.engine.core.ControlEngine;
import com.ti.dvt.core.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.Task;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class ControlEnginePlugin extends Plugin implements IActivityProviderList {

	// The one plug-in instance
	private static ControlEnginePlugin plugin;

	/**
	 * The constructor
	 */
	public ControlEnginePlugin() {
		// Set before start runs, so getDefault already returns this instance when start passes it
		// to the engine.
		plugin = this;

		// force the DVT activator to be run
		Activator.getDefault();
	}

	public ArrayList<IActivityProvider> getActivityProviders() {

		// This is the engine's own list, changed in place, and names are appended on every call
		// without checking for ones already present.
		List<String> taskClasses = ControlEngine.get().m_taskClasses;

		List<Task> tasks = AntCorePlugin.getPlugin().getPreferences().getTasks();
		for (Task task : tasks) {
			// "dvt.run" matches, while "dvtrun" or "DVT.run" does not, since startsWith is
			// case-sensitive.
			if (task.getTaskName().startsWith("dvt.")) {
				taskClasses.add(task.getClassName());
			}
		}

		ArrayList<IActivityProvider> activityProviders = new ArrayList<IActivityProvider>();
		IExtensionRegistry pluginRegistry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = pluginRegistry.getExtensionPoint("com.ti.dvt.control.engine",
				"activityProviders");

		IExtension[] extensions = extensionPoint.getExtensions();

		for (int i = 0; i < extensions.length; i++) {

			IExtension currentExtension = extensions[i];
			IConfigurationElement[] configElements = currentExtension.getConfigurationElements();

			for (int j = 0; j < configElements.length; j++) {

				IConfigurationElement currentConfigElement = configElements[j];
				try {
					// Objects that do not implement IActivityProvider are dropped without notice,
					// just like elements whose creation throws CoreException.
					Object object = currentConfigElement.createExecutableExtension("class");
					if (object instanceof IActivityProvider) {
						IActivityProvider activityProvider = (IActivityProvider) object;
						activityProviders.add(activityProvider);
					}
				} catch (CoreException e) {
					// providers that cannot be created are skipped
				}
			}
		}

		return activityProviders;
	}

	public void validateUCs() {

		// Uses the providers the engine already holds, not a fresh getActivityProviders result.
		ArrayList<IActivityProvider> activityProviders = ControlEngine.get().m_activityProviders;

		for (IActivityProvider activityProvider : activityProviders) {

			try {

				activityProvider.getUseCaseActivities();
			} catch (Exception e) {
				// Only the message is printed, and the loop goes on to the next provider.
				System.out.println(e.getMessage());
			}

		}
	}

	public void startUCShells() {

		ControlEngine.setActivityProviderList(getDefault());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);

		ControlEngine.setActivityProviderList(getDefault());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// After this, getDefault returns null until a new instance is constructed.
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static ControlEnginePlugin getDefault() {
		return plugin;
	}

}
