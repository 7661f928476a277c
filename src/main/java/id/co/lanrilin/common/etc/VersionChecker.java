/*
 * Reports a build number for a class from the revision strings its sibling classes carry.
 * getJarLastVersion lists the .class files under the class's first three package levels in its own
 * jar or class folder. It loads each one, reads its static cRevisionNumber, and keeps the highest
 * "$Revision: n $" number. checkVersion prints that number next to SystemVersion's version, or
 * "Unknown" when none is found.
 */
package id.co.lanrilin.common.etc;

import id.co.lanrilin.common.version.SystemVersion;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads the revisions that this product's classes keep in their cRevisionNumber fields.
 */
public class VersionChecker
{
	/**
	 * Matches the number in text such as "$Revision: 345 $". find() lets that text stand anywhere
	 * in the field's value.
	 */
	private static final Pattern cRevisionPattern = Pattern.compile("\\$Revision: (\\d+) \\$");

	public static void checkVersion(Class<?> pClass)
	{
		ClassVersion tLastVersion = getJarLastVersion(pClass);
		System.out.println(pClass.getName() + " version " + SystemVersion.getVersion() + " build " + (tLastVersion == null ? "Unknown" : tLastVersion.getVersionNumber()));
	}

	/**
	 * The highest revision among the classes of the product that stand in the same jar or class
	 * folder as the given class, or null when none has one.
	 */
	public static ClassVersion getJarLastVersion(Class<?> pClass)
	{
		String[] tNameParts = pClass.getName().split("\\.");
		// For example, "id.co.lanrilin.x.Y" gives "id/co/lanrilin/".
		String tProductPath = tNameParts[0] + "/" + tNameParts[1] + "/" + tNameParts[2] + "/";
		// -1 means no revision has been found; it remains only when no class yields one.
		long tLastRevision = -1;
		try
		{
			// The code source is the jar or folder the class was loaded from.
			for (String tClassFile : listClassFiles(new File(pClass.getProtectionDomain().getCodeSource().getLocation().toURI()), tProductPath))
			{
				String tRevision = readRevision(tClassFile.substring(0, tClassFile.length() - ".class".length()).replace('/', '.'), pClass.getClassLoader());
				Matcher tMatcher = cRevisionPattern.matcher(tRevision == null ? "" : tRevision);
				if (tMatcher.find())
				{
					tLastRevision = Math.max(tLastRevision, Long.parseLong(tMatcher.group(1)));
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure while listing or reading, such as a class without a code source, gives
			// null, the same as when nothing is found.
			return null;
		}
		// For example, revisions 120 and 345 give "345".
		return tLastRevision < 0 ? null : new ClassVersion(String.valueOf(tLastRevision));
	}

	private static List<String> listClassFiles(File pLocation, String pProductPath) throws Exception
	{
		List<String> tClassFiles = new ArrayList<String>();
		if (pLocation.isDirectory())
		{
			Path tRoot = pLocation.toPath();
			// Files.walk would throw on a missing folder, so an empty list is returned instead.
			if (!Files.isDirectory(tRoot.resolve(pProductPath)))
			{
				return Collections.emptyList();
			}
			try (Stream<Path> tPaths = Files.walk(tRoot.resolve(pProductPath)))
			{
				// Paths are made relative to the root with "/" separators, matching the form of
				// jar entries.
				tPaths.forEach(pPath -> tClassFiles.add(tRoot.relativize(pPath).toString().replace(File.separatorChar, '/')));
			}
		}
		else
		{
			try (JarFile tJarFile = new JarFile(pLocation))
			{
				tJarFile.stream().forEach(pEntry -> tClassFiles.add(pEntry.getName()));
			}
		}
		// Keeps only the product's class files, since the walk also lists folders and a jar lists
		// all its entries.
		tClassFiles.removeIf(pName -> !pName.startsWith(pProductPath) || !pName.endsWith(".class"));
		return tClassFiles;
	}

	private static String readRevision(String pClassName, ClassLoader pClassLoader)
	{
		try
		{
			// Passing false delays static initialisation, but reading the static field below still
			// initialises the class. getDeclaredField sees only fields declared in the class
			// itself, not inherited ones.
			Field tField = Class.forName(pClassName, false, pClassLoader).getDeclaredField("cRevisionNumber");
			// An instance field yields null. A field that VersionChecker may not access, such as a
			// private one, makes get throw, and the catch below counts it as none.
			return Modifier.isStatic(tField.getModifiers()) ? String.valueOf(tField.get(null)) : null;
		}
		catch (Throwable ex)
		{
			return null;
		}
	}
}
