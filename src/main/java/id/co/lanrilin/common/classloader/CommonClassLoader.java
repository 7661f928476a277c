/*
 * Finds and starts plugins from jar files. registerClassDir collects folders;
 * loadRegisteredClasses adds every jar in them to this loader's search path, then tries each class
 * entry as a plugin. A qualifying class is created through its public no-argument constructor. It
 * receives the shared DBConnectionPools if it has a public setDBConnectionPools, is initialised,
 * and is kept by class name. getPluginHashMap then hands out the loaded plugins of one type.
 */
package id.co.lanrilin.common.classloader;

import id.co.lanrilin.common.database.DBConnectionPools;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads the plugins found in the jars of the registered folders. Each concrete LoadablePlugin
 * class is created once, unless its static cIsLoadable, where it has one, or its isLoadable() is
 * false, and is then initialised.
 */
public class CommonClassLoader extends URLClassLoader
{
	/**
	 * Shared by all callers. A call to loadRegisteredClasses scans only the folders registered
	 * before it.
	 */
	private static final List<String> cClassDirs = new ArrayList<String>();

	private static final CommonClassLoader cInstance = new CommonClassLoader();

	private final Map<String, LoadablePlugin> mPlugins = new LinkedHashMap<String, LoadablePlugin>();

	private CommonClassLoader()
	{
		// The loader starts with no URLs; loadRegisteredClasses adds the jars. The parent is this
		// class's own loader, which is asked first for any class name.
		super(new URL[0], CommonClassLoader.class.getClassLoader());
	}

	public static void registerClassDir(String pClassDir)
	{
		cClassDirs.add(pClassDir);
	}

	public static CommonClassLoader getInstance()
	{
		return cInstance;
	}

	public synchronized void loadRegisteredClasses()
	{
		List<File> tJarFiles = new ArrayList<File>();
		for (String tClassDir : cClassDirs)
		{
			// Only jars directly in the folder are taken. listFiles gives null for a missing
			// folder, and the loop below treats that as empty.
			File[] tFiles = new File(tClassDir).listFiles((pDir, pName) -> pName.endsWith(".jar"));
			for (int i = 0; tFiles != null && i < tFiles.length; i++)
			{
				tJarFiles.add(tFiles[i]);
			}
		}
		// All jars are added before any class is loaded, so a plugin may use classes from another
		// jar in these folders.
		for (File tJarFile : tJarFiles)
		{
			try
			{
				addURL(tJarFile.toURI().toURL());
			}
			catch (Exception ex)
			{
				System.out.println("Cannot register " + tJarFile + ": " + ex);
			}
		}
		for (File tJarFile : tJarFiles)
		{
			try (JarFile tJar = new JarFile(tJarFile))
			{
				for (Enumeration<JarEntry> tEntries = tJar.entries(); tEntries.hasMoreElements();)
				{
					String tName = tEntries.nextElement().getName();
					if (tName.endsWith(".class"))
					{
						// An entry "a/b/C.class" becomes "a.b.C". Every class entry is tried, and
						// loadPlugin skips whatever is not a plugin.
						loadPlugin(tName.substring(0, tName.length() - ".class".length()).replace('/', '.'));
					}
				}
			}
			catch (Exception ex)
			{
				System.out.println("Cannot read " + tJarFile + ": " + ex);
			}
		}
	}

	private void loadPlugin(String pClassName)
	{
		try
		{
			// Passing false means loading does not run the static initialiser, so a class that is
			// not a plugin is never initialised here.
			Class<?> tClass = Class.forName(pClassName, false, this);
			// Names already loaded are skipped, so running loadRegisteredClasses again adds only
			// new plugins.
			if (!LoadablePlugin.class.isAssignableFrom(tClass) || tClass.isInterface() || Modifier.isAbstract(tClass.getModifiers()) || mPlugins.containsKey(pClassName))
			{
				return;
			}
			Field tIsLoadableField = null;
			try
			{
				// getField finds only public fields, inherited ones included. A non-boolean field
				// makes getBoolean throw, and the class is then skipped with a message.
				tIsLoadableField = tClass.getField("cIsLoadable");
			}
			catch (NoSuchFieldException ex)
			{
			}
			if (tIsLoadableField != null && !tIsLoadableField.getBoolean(null))
			{
				return;
			}
			LoadablePlugin tPlugin = (LoadablePlugin) tClass.getConstructor().newInstance();
			if (!tPlugin.isLoadable())
			{
				return;
			}
			try
			{
				// Pools are handed over before initialize, so initialize can use them. A plugin
				// without this method is still loaded.
				tClass.getMethod("setDBConnectionPools", DBConnectionPools.class).invoke(tPlugin, DBConnectionPools.getInstance());
			}
			catch (NoSuchMethodException ex)
			{
			}
			tPlugin.initialize();
			// A plugin is registered only after initialize returns; an exception anywhere above
			// leaves the class out.
			mPlugins.put(pClassName, tPlugin);
			System.out.println("Plugin " + pClassName + " loaded.");
		}
		catch (Throwable ex)
		{
			// Catching Throwable also covers linkage errors, such as a class whose dependencies
			// are absent, so one bad class never stops the scan.
			System.out.println("Cannot load plugin " + pClassName + ": " + ex);
		}
	}

	/**
	 * A new map, by class name, of the loaded plugins of the given type.
	 */
	public synchronized HashMap<String, LoadablePlugin> getPluginHashMap(Class<?> pPluginType)
	{
		// A fresh map is built on each call, so callers may change it. Its iteration order is not
		// the load order.
		HashMap<String, LoadablePlugin> tPlugins = new HashMap<String, LoadablePlugin>();
		for (Map.Entry<String, LoadablePlugin> tEntry : mPlugins.entrySet())
		{
			if (pPluginType.isInstance(tEntry.getValue()))
			{
				tPlugins.put(tEntry.getKey(), tEntry.getValue());
			}
		}
		return tPlugins;
	}
}
