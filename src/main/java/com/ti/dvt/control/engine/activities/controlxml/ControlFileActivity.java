/*
 * Provides an abstract activity backed by a control file. Setting the file runs init and create,
 * which copy the file's directory and the activity metadata (name, description, icon, priority)
 * from properties into fields. Each lifecycle method calls the abstract callMethod hook before or
 * after the base Activity behaviour. setProperty remembers the value a name had before its first
 * non-null assignment and restores it when null is set. save writes the activity as XML through
 * XMLEncoder, using the persistence delegates registered in the static block, and runScript runs a
 * script with user.dir moved to the script's folder for the call.
 */
package com.ti.dvt.control.engine.activities.controlxml;

import com.ti.dvt.control.engine.activities.Activity;
import com.ti.dvt.control.engine.activities.IActivity;
import com.ti.dvt.control.engine.activities.IActivityProvider;
import com.ti.dvt.control.engine.core.ControlEngine;
import com.ti.dvt.control.engine.types.ConfigMessage;
import com.ti.dvt.control.engine.types.ConfigWidget;
import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.util.install.Install;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Expression;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.Statement;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public abstract class ControlFileActivity extends Activity implements
		Serializable {
	
	private static final long serialVersionUID = 8255483065660658453L;
	
	/**
	 * The file the activity was built from. It stays null when the no-argument constructor is
	 * used, and several methods then skip their work.
	 */
	private File m_file;
	/**
	 * The directory of the control file with a trailing separator, published as property
	 * "dvt.filepath".
	 */
	protected String m_filePath;
	
	/**
	 * Maps each property name to the value it had before its first non-null assignment.
	 * setProperty uses it to restore that value when null is set.
	 */
	protected HashMap<String, Object> m_defaultProperties = new HashMap<String, Object>();

	/* register the persistence delegates used when saving activities as XML */
	static {
		// Registering these delegates lets XMLEncoder write the listed types through the nested
		// delegate classes. An IntrospectionException is ignored unless assertions are enabled.
		try {
			Introspector.getBeanInfo(ControlFile.class).getBeanDescriptor()
					.setValue("persistenceDelegate", new ControlFilePersistenceDelegate());
			Introspector.getBeanInfo(ConfigWidget.class).getBeanDescriptor()
					.setValue("persistenceDelegate", new ConfigWidgetPersistenceDelegate());
			Introspector.getBeanInfo(IDE.class).getBeanDescriptor()
					.setValue("persistenceDelegate", new IDEPersistenceDelegate());
			Introspector.getBeanInfo(IDECPU.class).getBeanDescriptor()
					.setValue("persistenceDelegate", new IDECPUPersistenceDelegate());
		} catch (IntrospectionException ex) {
			assert false;
		}
	}

	/**
	 * A File whose path gets a one-shot directory prefix taken from the shared static path. It
	 * also carries an optional priority that setFile copies into the activity.
	 */
	public static class ControlFile extends File {

		private static final long serialVersionUID = -3194990882569056318L;
		
		private static String m_filePath = null;
		private Integer m_priority;

		public static synchronized void setPath(String path) {
			m_filePath = path;
		}

		/**
		 * For example, setPath("/a") followed by new ControlFile("b.control.xml") gives "/a" +
		 * separator + "b.control.xml". Because the prefix is cleared here, the next construction
		 * without setPath uses the bare name.
		 */
		public ControlFile(String file) {
			super(
					(m_filePath != null) ? m_filePath + File.separatorChar
							+ file : file);
			setPath(null);
		}
		
		public void setPriority(int priority) {
			m_priority = priority;
		}
		
		public Integer getPriority() {
			return m_priority;
		}
	}

	public ControlFileActivity() {

	}

	public ControlFileActivity(File file) {
		setFile(file);
	}

	/**
	 * init and create run only when the file exists, so a missing file leaves the activity
	 * uninitialised. The ControlFile priority is set between them so that create reads it into
	 * dvt_activity_priority.
	 */
	public void setFile(File file) {
		m_file = file;
		if (m_file.exists()) {
			init();
			if (file instanceof ControlFile) {
				Integer priority = ((ControlFile) file).getPriority();
				if (priority != null) {
					this.setProperty("dvt.activity.priority", priority.intValue());
				}
			}
			create();
		}
	}

	/**
	 * An m_filePath that is already set is kept. Otherwise it is derived from the file's parent,
	 * so "/x/y/a.control.xml" gives "/x/y/". With neither a path nor a file, "dvt.filepath" is not
	 * set.
	 */
	protected void init() {
		super.init();

		if (m_filePath == null) {
			if (m_file == null) {
				return;
			}
			m_filePath = m_file.getParent() + File.separatorChar;
		}

		this.setProperty("dvt.filepath", m_filePath);
	}

	/**
	 * A missing name is reported through handleException, but creation still continues.
	 */
	protected void create() {
		dvt_activity_name = (String) getProperty("dvt.activity.name");
		if (dvt_activity_name == null) {
			ControlEngine.handleException("Error in: "
					+ getFile().getAbsolutePath(),
					new ControlEngine.ControlEngineException("No Activity Name"));
		}
		dvt_activity_description = (String) getProperty("dvt.activity.description");
		dvt_activity_icon = (String) getProperty("dvt.activity.icon");

		Object priority = getProperty("dvt.activity.priority");
		if (priority != null) {
			// The priority may arrive as text from the file. "12" becomes 12, while an unparseable
			// string leaves dvt_activity_priority unchanged.
			if (priority instanceof String) {
				try {
					priority = Integer.parseInt((String) priority);
				} catch (NumberFormatException nfe) {
				}
			}
			if (priority instanceof Number) {
				dvt_activity_priority = ((Number) priority).intValue();
			}
		}
		
		super.create();
	}
	
	public Object clone() {
		ControlFileActivity activity = (ControlFileActivity) super.clone();
		// The defaults map is copied so that the clone does not share the map with this activity.
		// HashMap.clone copies the entries but not the values.
		activity.m_defaultProperties = (HashMap) m_defaultProperties.clone(); 
		return activity;
	}

	public File getFile() {
		return m_file;
	}

	/**
	 * Without a file, the plain name is returned and removeInstanceName does nothing, so no
	 * instance name is registered or removed.
	 */
	protected String addInstanceName() {
		if (m_file == null) {
			return getName();
		}
		return super.addInstanceName();
	}

	protected void removeInstanceName() {
		if (m_file == null) {
			return;
		}
		super.removeInstanceName();
	}

	public void setProperty(String name, Object value) {

		// Example: with "x" currently "a", setProperty("x","b") records the default "a", and a
		// later setProperty("x",null) writes "a" back. For "dvt.activity" the activity itself is
		// recorded as the default.
		if (value != null && !m_defaultProperties.containsKey(name)) {
			m_defaultProperties.put(name, name.equals("dvt.activity")?this:getProperty(name));
		} else if(value == null && m_defaultProperties.containsKey(name)) {
			value = m_defaultProperties.get(name);
		}
		super.setProperty(name, value);
	}
	
	public void include(String filePath) {
		File file = new File(filePath);
		include(file);
	}

	/**
	 * Subclasses merge the given file into this activity. save passes it the savehelper file
	 * before calling savehelper.
	 */
	public abstract void include(File file);
	
	/**
	 * This hook lets subclasses attach behaviour to each lifecycle method. The overload with a
	 * value is used by run to pass Boolean.TRUE.
	 */
	protected abstract Object callMethod();
	
	protected abstract Object callMethod(Object initValue);

	public boolean validate() {
		if (!super.validate()) {
			return false;
		}
		
		// Only a Boolean result can veto. A null or non-Boolean result counts as valid.
		Object bValidate = callMethod();
		return  ((bValidate != null) && bValidate instanceof Boolean)? ((Boolean)bValidate).booleanValue():true;
	}

	public boolean enable() {
		if (!super.enable()) {
			return false;
		}
		
		Object bEnable = callMethod();
		// The result is also stored in dvt_enable. Any non-Boolean result enables the activity.
		return ((bEnable != null) && bEnable instanceof Boolean) ? dvt_enable = ((Boolean)bEnable).booleanValue():(dvt_enable=true);
	}

	public void run() {
		
		// Like stop, disable, configure and reset, this method runs the hook before the base
		// behaviour.
		callMethod(Boolean.TRUE);
		super.run();
	}

	public void stop() {
		
		callMethod();
		super.stop();
	}

	public void disable() {
		
		callMethod();
		super.disable();
	}

	public void configure() {
		
		callMethod();
		super.configure();
	}

	public void reset() {
		
		callMethod();
		super.reset();
	}
	
	/**
	 * save calls this after including the savehelper file, so the hook runs with that file's
	 * content available.
	 */
	protected void savehelper() {
		
		callMethod();
	}

	public void save (String saveName) {

	    super.save(saveName);
		// Boolean.valueOf returns false for an absent property, so saving continues unless
		// "scripting" is set to true.
		boolean scripting = Boolean.valueOf(System.getProperty("scripting"));
	    if (scripting) {
		    return;
		}
		
	    String sourcePath = null;
	    // The source directory is the first entry of the parent ControlXMLActivityProvider's path
	    // list. For example, "a:b" on a system whose path separator is ':' gives "a". Without such
	    // a parent the save fails with the generic message.
	    IActivityProvider parentActivityProvider = getParentActivityProvider();
	    if (parentActivityProvider != null && parentActivityProvider instanceof ControlXMLActivityProvider) {
		    String path = ((ControlXMLActivityProvider) parentActivityProvider).getPath();
		    
		    if (path != null) {
		    	String[] paths = path.split(File.pathSeparator);
		    	if (paths != null && paths.length > 0 && sourcePath == null) {
	        		sourcePath = paths[0];
	        	}
		    }
	    }

	    String destPath = null;
	    int priority = this.dvt_activity_priority;
	    
	    boolean bCustomSave = false;
	    // An empty name saves under the factory name into the workspace DVT directory. A given
	    // name is a custom save into the user directory, and the earlier workspace save of that
	    // name is deleted first.
	    if (saveName == null || saveName.length() == 0) {
	    	saveName = getFactoryName();
	    	destPath = Install.getWorkspaceDVTDirectory();
	    } else {
		    bCustomSave = true;
		    
	        String savePath = getSavePath(Install.getWorkspaceDVTDirectory(), saveName);
	        
	        deleteSave(savePath);
	    	
	    	destPath = Install.getUserDirectory();
			// Custom saves get their priority raised by 1000, so 5 becomes 1005. A priority
			// already at 1000 or more is left alone.
			if (this.dvt_activity_priority < 1000) {
			    this.dvt_activity_priority += 1000;
			}
	    }

        boolean bSaveFailed = false;
        Exception saveException = null;
        Object bEnabled = getProperty("dvt.enable");
        
        try {
	        
	        if (sourcePath != null && destPath != null && saveName != null) {
	
	        	if (bCustomSave) {
	        		// A custom save is first written under "~" + name. The tilde is stripped again
	        		// once the destination path is built, and the temporary copy is moved into
	        		// place near the end.
	        		saveName = "~" + saveName;
	        	}
	        	destPath = getSavePath(destPath, saveName);
	        	if (bCustomSave) {
	        		saveName = saveName.substring(1);
	        	}
	        	
	            File destPathFile = new File(destPath);
	            if (!destPathFile.exists()) {
	                destPathFile.mkdirs();
	            }

	            // The base directory is set before the hook so the hook can see it. It is set
	            // again afterwards in case the hook changed it.
	            setProperty("dvt.save.basedir", destPath);
	        	
	            // call the save target in the activity for last minute updates
	            callMethod();
	            
	            setProperty("dvt.save.basedir", destPath);
	            setProperty("dvt.activity.priority", this.dvt_activity_priority);
	            setProperty("dvt.save.activity.name", saveName);
	            // The save path is the activity name up to its last slash, so "a/b/c" gives "a/b".
	            // A name without a slash makes substring throw, which the catch below turns into a
	            // failed save.
	            String saveActivityPath = dvt_activity_name.substring(0, dvt_activity_name.lastIndexOf("/"));
	            setProperty("dvt.save.activity.path", saveActivityPath);
	
	            bEnabled = getProperty("dvt.enable");
	            // The activity is written to XML as disabled. The original enable state and
	            // priority are put back right after encoding.
	            setProperty("dvt.enable", false);
	            
	            XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(destPath + File.separatorChar + "properties.xml")));
	            // Encoding errors are only printed to the console and do not mark the save as
	            // failed.
	            encoder.setExceptionListener(new ExceptionListener() {
	                public void exceptionThrown(Exception e) {
	                    e.printStackTrace();
	                }
	            });
	            encoder.writeObject(this);

	            encoder.flush();
	            encoder.close();
	
	            setProperty("dvt.activity.priority", priority);
	            setProperty("dvt.enable", bEnabled);
	            
	            File saveHelper = new File(sourcePath);
	            // This picks the first entry in the source directory whose name starts with
	            // "savehelper".
	            for (File file : saveHelper.listFiles()) {
	            	if (file.getName().startsWith("savehelper")) {
	            		saveHelper = file;
	            		break;
	            	}
	            }
	
	            if (saveHelper.exists()) {
	
	            	File file = getFile();
	            	Object factoryFile = getProperty("dvt.factory.activity");
	            	if (factoryFile != null) {
	        			file = new File(factoryFile.toString());
	            	}
	            	// The factory file is stored relative to the base directory, e.g. base
	            	// "/opt/x/" and file "/opt/x/act/a.xml" give "${dvt.basepath}act/a.xml".
	            	URI relativeFactoryPath = new File(Install.getBaseDirectory()).toURI().relativize(file.toURI());
	            	setProperty("dvt.factory.activity", "${dvt.basepath}" + relativeFactoryPath);
	            	
					include(saveHelper);
					savehelper();
				}
	
	            if (bCustomSave) {
	            	// deleteCustomSave returns the location of the old save, and the "~" copy
	            	// beside it is renamed onto that location.
	            	String deletePath = deleteCustomSave(saveName);
	            	
	    			File saveFile = new File(deletePath);
	    			File moveFile = new File(saveFile.getParent() + File.separatorChar + "~" + saveName);
	            	if (moveFile.exists()) {
	            		moveFile.renameTo(saveFile);
	            	}
	            }
	    		
	            this.dvt_activity_priority = priority;
	
	        } else {
	        	bSaveFailed = true;
	        }
        	
        } catch (Exception e) {
        	saveException = e;
        	bSaveFailed = true;
        }
        
        // On failure the priority and enable state are restored and the error is shown and
        // reported. Errors while reporting are ignored.
        if (bSaveFailed) {
        	try {
		    	if (bCustomSave) {
		    		// The partial "~" copy of a failed custom save is removed.
		    		deleteCustomSave("~" + saveName);
			    }
	            this.dvt_activity_priority = priority;
	            setProperty("dvt.activity.priority", priority);
	            setProperty("dvt.enable", bEnabled);
	            
	        	String errorMessage = "Save failed";
	        	errorMessage += (saveException != null) ? (": " + saveException.getMessage()) : ".";
	        	ConfigMessage configMessage = new ConfigMessage(errorMessage);
	            configMessage.setIcon("ERROR");
	            configMessage.execute();
	
	        	if (saveException != null) {
	        		ControlEngine.handleException(errorMessage, saveException);
	        	} else {
	        		ControlEngine.handleError(errorMessage);
	        	}
        	} catch (Exception e) {
        		// give up
        	}
        }
	}

	/**
	 * Writes an activity as a constructor call taking a ControlFile, followed by setProperty
	 * statements for selected properties.
	 */
	protected static class ControlFileActivityPersistenceDelegate extends
			DefaultPersistenceDelegate {
		
		public ControlFileActivityPersistenceDelegate() {
			super(new String[] { "file" });
		}

		@Override
		protected Expression instantiate(Object oldInstance, Encoder out) {
			ControlFileActivity activity = (ControlFileActivity)oldInstance;
			// The file name comes from "dvt.save.activity.name", which save sets just before
			// encoding. It is prefixed only if ControlFile.setPath was called.
			ControlFile file = new ControlFile(activity.getProperty("dvt.save.activity.name")+".control.xml");
			file.setPriority(activity.getPriority());
			return new Expression(oldInstance, oldInstance.getClass(), "new",
					new Object[] { file });
		}
		
		@Override
		protected void initialize(Class<?> type, Object oldInstance,
				Object newInstance, Encoder out) {

			ControlFileActivity activity = (ControlFileActivity)oldInstance;
			ControlFileActivity newActivity = (ControlFileActivity)newInstance;
			
			newActivity.setFile(activity.getFile());
			for (Map.Entry<String, Object> property : activity.getProperties()) {
				String key = property.getKey();
				Object value = property.getValue();
				// Only keys starting with "p." whose values are neither strings nor activities are
				// written. For example, "p.count"=3 is written, but "p.label"="x" is skipped.
				if (key.startsWith("p.") && !(value instanceof String) && !key.equals("dvt.import.executing") && !IActivity.class.isAssignableFrom(value.getClass())) {
					try {
						out.writeStatement(new Statement(oldInstance, "setProperty", new Object[] { property.getKey(), property.getValue()}));
					} catch (Exception e) {
						ControlEngine.handleException("Error saving activity.", e);
					}
				}
			}
		}
	}
	
	protected static class ControlFilePersistenceDelegate extends DefaultPersistenceDelegate {
		
		public ControlFilePersistenceDelegate() {
			// This delegate recreates a ControlFile from its path string and then writes a
			// setPriority statement, which may carry a null priority.
			super(new String[] { "pathname" });
		}
		
		@Override
		protected Expression instantiate(Object oldInstance, Encoder out) {
			ControlFile file = (ControlFile)oldInstance;
			return new Expression(oldInstance, oldInstance.getClass(), "new",
					new Object[] { file.getPath() });
		}
		
		@Override
		protected void initialize(Class<?> type, Object oldInstance,
				Object newInstance, Encoder out) {

			ControlFile file = (ControlFile)oldInstance;
			out.writeStatement(new Statement(oldInstance, "setPriority", new Object[] { file.getPriority()}));
		}
	}

	protected static class ConfigWidgetPersistenceDelegate extends
	DefaultPersistenceDelegate {

		@Override
		protected Expression instantiate(Object oldInstance, Encoder out) {
			
			// Returns an expression with no target or method whose value is the widget itself.
			return new Expression(oldInstance, null, null, null);
		}
	}
	
	protected static class IDEPersistenceDelegate extends
			DefaultPersistenceDelegate {

		@Override
		protected Expression instantiate(Object oldInstance, Encoder out) {
			
			// An IDE is written as a call to IDEAdapterManager.getCurrentIDE, so decoding binds to
			// the IDE current at that time.
			return new Expression(oldInstance, IDEAdapterManager.class, "getCurrentIDE",
					null);
		}
	}

	protected static class IDECPUPersistenceDelegate extends
			DefaultPersistenceDelegate {

		@Override
		protected Expression instantiate(Object oldInstance, Encoder out) {
			
			IDECPU cpu = (IDECPU)oldInstance;
			// A CPU is written as a lookup by its toString value on the current IDE.
			return new Expression(oldInstance, IDEAdapterManager.getCurrentIDE(), "getCPUByName",
					new Object[] { cpu.toString() });
		}
	}
	
	/**
	 * Unlike validate, only a null or Boolean hook result can succeed here. Any other result type
	 * makes restore return false.
	 */
	public boolean restore() {

		if (!super.restore()) {
			return false;
		}

		Object bRestore = callMethod();
		if (bRestore == null) {
			return true;
		} else {
			return ((bRestore != null) && bRestore instanceof Boolean) ? ((Boolean)bRestore).booleanValue():false;
		}
	}

	public void runScript(String script) {
		File parentFile = getFile().getParentFile();
		File scriptFile = new File(script);		
		if (parentFile != null) {
			// A relative script is resolved against the control file's directory, and an absolute
			// one is used as given.
			script = scriptFile.isAbsolute() ? scriptFile.getAbsolutePath() : parentFile.getAbsolutePath() + File.separatorChar + script;
		}
		scriptFile = new File(script);
	
		// The caller's user.dir is kept so that both user.dir and the IDE's current directory can
		// be reset after the script runs.
		File userDir = new File(System.getProperty("user.dir"));
		
		/* change the user.dir dynamically to be the scripts location */
	    System.setProperty("user.dir", scriptFile.getParent());
	    	    
	    /* change the scripting path for solution to the current user.dir */
	    File scriptDirectory = new File(System.getProperty("user.dir"));
		IDEAdapterManager.getCurrentIDE().setCurrentDirectory(scriptDirectory.getAbsolutePath());
		Solution.execJSShell(new String[] {script});
		
		/* change the scripting path back to the original user dir */
		IDEAdapterManager.getCurrentIDE().setCurrentDirectory(userDir.getAbsolutePath());
		
		/* change the user.dir back to the original user dir */		
		System.setProperty("user.dir", (userDir.getAbsolutePath()));	
	}
}
