/*
 * Starts Equinox with the host bundles from "target/dependency" and a plug-in customization file
 * declaring two Ant tasks, one of them under the "dvt." prefix. It then checks the engine's task
 * classes and providers, runs an activity, and shows that validateUCs goes on after a provider
 * fails and that startUCShells fetches the providers again. Each class is reached by reflection.
 * Equinox is shut down in finally, even after a failed assertion.
 */
package com.ti.dvt.control.engine.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/* Starts the plug-in in Equinox and reaches its classes, which the bundle's class loader holds. */
class ControlEnginePluginTest {

	@TempDir
	File dir;

	/**
	 * Calls a public no-argument method by name on an object from the bundle's class loader.
	 */
	static Object call(Object target, String method) throws Exception {
		return target.getClass().getMethod(method).invoke(target);
	}

	@Test
	void equinoxStartsThePluginAndItsProviderRunsActivities() throws Exception {
		File host = new File("target/dependency").getAbsoluteFile();
		File tasks = new File(dir, "tasks.ini");
		Files.writeString(tasks.toPath(), "org.eclipse.ant.core/tasks=dvt.echo,other.echo\n"
				+ "org.eclipse.ant.core/task.dvt.echo=org.apache.tools.ant.taskdefs.Echo,ant.jar\n"
				+ "org.eclipse.ant.core/task.other.echo=org.apache.tools.ant.taskdefs.Exit,ant.jar\n");
		Files.writeString(new File(dir, "a.control.xml").toPath(), "<project name='demo/Host'>"
				+ "<target name='run'><echo file='${dvt.filepath}ran' message='${dvt.run}'/></target></project>");
		System.setProperty("dvt.base.dir", dir.getPath());
		System.setProperty("dvt.workspace.dir", dir.getPath() + "/workspace");
		System.setProperty("dvt.user.dir", dir.getPath() + "/user");
		EclipseStarter.setInitialProperties(Map.of("osgi.syspath", host.getPath(), "osgi.configuration.area",
				host + "/configuration", "osgi.instance.area", "@none", "eclipse.pluginCustomization", tasks.getPath()));
		BundleContext context = EclipseStarter.startup(new String[0], null);
		try {
			Bundle bundle = null;
			for (Bundle each : context.getBundles()) {
				// Keeps the last match; if none is found, bundle stays null and the next line
				// throws.
				bundle = "com.ti.dvt.control.engine".equals(each.getSymbolicName()) ? each : bundle;
			}
			Object engine = bundle.loadClass("com.ti.dvt.control.engine.core.ControlEngine").getMethod("get").invoke(null);
			List<?> taskClasses = (List<?>) engine.getClass().getField("m_taskClasses").get(engine);
			// Only the task under the "dvt." prefix counts, so "other.echo" and its class are left
			// out.
			assertEquals(List.of("org.apache.tools.ant.taskdefs.Echo"), taskClasses);
			@SuppressWarnings("unchecked")
			List<Object> providers = (List<Object>) engine.getClass().getField("m_activityProviders").get(engine);
			assertEquals(1, providers.size());
			Object activity = ((List<?>) call(providers.get(0), "getUseCaseActivities")).get(0);
			call(activity, "run");
			assertEquals("true", Files.readString(new File(dir, "ran").toPath()));

			// validateUCs prints a failing provider's message and still checks the others
			Class<?> providerType = bundle.loadClass("com.ti.dvt.control.engine.activities.IActivityProvider");
			// Every call on this proxy throws, getUseCaseActivities included; it is built on the
			// bundle's copy of the interface.
			providers.add(0, Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] { providerType },
					(proxy, method, arguments) -> {
						throw new Exception("broken provider");
					}));
			// Ant runs top-level tasks when it parses a file, so "checked" appears once this file
			// is loaded.
			Files.writeString(new File(dir, "b.control.xml").toPath(), "<project name='demo/Checked'><touch file='" + dir + "/checked'/></project>");
			Object plugin = bundle.loadClass(ControlEnginePlugin.class.getName()).getMethod("getDefault").invoke(null);
			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				call(plugin, "validateUCs");
			} finally {
				System.setOut(out);
			}
			assertTrue(printed.toString().contains("broken provider"));
			assertTrue(new File(dir, "checked").exists());

			call(plugin, "startUCShells");
			// Read again, because startUCShells replaces the list and drops the proxy.
			List<?> fetched = (List<?>) engine.getClass().getField("m_activityProviders").get(engine);
			assertEquals(1, fetched.size());
			assertFalse(Proxy.isProxyClass(fetched.get(0).getClass()));

			bundle.stop();
			// Once the bundle stops, getDefault returns null.
			assertNull(bundle.loadClass(ControlEnginePlugin.class.getName()).getMethod("getDefault").invoke(null));
		} finally {
			EclipseStarter.shutdown();
		}
	}
}
