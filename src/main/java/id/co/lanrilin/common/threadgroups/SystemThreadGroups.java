/*
 * One shared ThreadGroup named "vsi-system", created when the class loads.
 */
package id.co.lanrilin.common.threadgroups;

public class SystemThreadGroups
{
	public static final ThreadGroup cSystemThreadGroup = new ThreadGroup("vsi-system");
}
