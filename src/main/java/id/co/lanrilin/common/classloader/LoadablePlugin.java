/*
 * The contract CommonClassLoader checks after creating a plugin: isLoadable first, then
 * initialize.
 */
package id.co.lanrilin.common.classloader;

/**
 * A plugin that CommonClassLoader creates from the jars of its registered folders.
 */
public interface LoadablePlugin
{
	boolean isLoadable();

	void initialize();
}
