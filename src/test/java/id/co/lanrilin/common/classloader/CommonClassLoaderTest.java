/*
 * Builds a jar of three plugin classes and their interface, then registers its folder and a
 * missing one. Only the plugin that neither refuses through isLoadable nor carries a false
 * cIsLoadable is expected to be loaded and initialized.
 */
package id.co.lanrilin.common.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

public class CommonClassLoaderTest
{
	public static class LoadedPlugin implements LoadablePlugin
	{
		/**
		 * Static, so the test can read it without holding the loaded instance.
		 */
		static boolean cIsInitialized;

		public boolean isLoadable()
		{
			return true;
		}

		public void initialize()
		{
			cIsInitialized = true;
		}
	}

	public static class HiddenPlugin extends LoadedPlugin
	{
		/**
		 * A public static false flag, with isLoadable still true, is what keeps this class out.
		 */
		public static boolean cIsLoadable = false;
	}

	public static class RefusingPlugin extends LoadedPlugin
	{
		@Override
		public boolean isLoadable()
		{
			return false;
		}
	}

	@Test
	public void loadsOnlyLoadablePluginsOfTheRegisteredJars() throws Exception
	{
		Files.createDirectories(Path.of("loader-test"));
		try (JarOutputStream tJar = new JarOutputStream(new FileOutputStream("loader-test/plugins.jar")))
		{
			for (Class<?> tClass : new Class<?>[] {LoadedPlugin.class, HiddenPlugin.class, RefusingPlugin.class, LoadablePlugin.class})
			{
				// Nested classes keep their $ in the entry name, for example
				// CommonClassLoaderTest$LoadedPlugin.class under the package path.
				String tEntry = tClass.getName().replace('.', '/') + ".class";
				tJar.putNextEntry(new JarEntry(tEntry));
				tJar.write(tClass.getClassLoader().getResourceAsStream(tEntry).readAllBytes());
			}
		}
		CommonClassLoader.registerClassDir("loader-test");
		// A missing folder must not stop the other folders from loading.
		CommonClassLoader.registerClassDir("no-such-folder");
		CommonClassLoader.getInstance().loadRegisteredClasses();

		assertEquals(Set.of(LoadedPlugin.class.getName()), CommonClassLoader.getInstance().getPluginHashMap(LoadablePlugin.class).keySet());
		assertTrue(CommonClassLoader.getInstance().getPluginHashMap(RefusingPlugin.class).isEmpty());
		assertTrue(LoadedPlugin.cIsInitialized);
	}
}
