/*
 * Reads settings from one XML file per namespace and serves them as strings, numbers, flags or
 * lists. getNameSpace creates each ConfigHelper once, and its constructor flattens the file into a
 * map from element path to value. Reads and changes then go through the helper's synchronized
 * methods. Changes stay in memory; nothing here writes them back to the file.
 */
package id.co.lanrilin.common.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Settings grouped in namespaces. A namespace is read, on its first use, from "&lt;namespace&gt;.xml"
 * in the working directory; a missing file gives an empty namespace. A key is the path of an
 * element below the root, its names joined by the separator, such as "connection/port".
 */
public class SystemConfig
{
	private static final String cSeparator = "/";

	private static final SystemConfig cInstance = new SystemConfig();

	private final Map<String, ConfigHelper> mNameSpaces = new ConcurrentHashMap<String, ConfigHelper>();

	public static SystemConfig getSingleton()
	{
		return cInstance;
	}

	public static String getSeparatorString()
	{
		return cSeparator;
	}

	public static ConfigHelper getNameSpace(String pNameSpace)
	{
		// A ConfigHelper is built once per name. If its file cannot be parsed, the exception
		// leaves no entry behind, so a later call tries again.
		return cInstance.mNameSpaces.computeIfAbsent(pNameSpace, ConfigHelper::new);
	}

	/**
	 * The key starts with its namespace, such as "sms-core/response-queue-size".
	 */
	public int getIntParameter(String pKey, int pDefault)
	{
		// The key must contain the separator; without it the index is -1 and substring throws.
		int tSeparatorIndex = pKey.indexOf(cSeparator);
		// For example, "sms-core/response-queue-size" reads "response-queue-size" from
		// sms-core.xml.
		return getNameSpace(pKey.substring(0, tSeparatorIndex)).getIntParameter(pKey.substring(tSeparatorIndex + 1), pDefault);
	}

	/**
	 * The values of one namespace: a String for a path that occurs once, a List of Strings for a
	 * path that repeats.
	 */
	public static class ConfigHelper
	{
		private final Map<String, Object> mParameters = new HashMap<String, Object>();

		ConfigHelper(String pNameSpace)
		{
			// The file name is resolved against the working directory.
			File tFile = new File(pNameSpace + ".xml");
			if (!tFile.exists())
			{
				return;
			}
			try
			{
				readElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tFile).getDocumentElement(), "");
			}
			catch (Exception ex)
			{
				throw new IllegalStateException("Cannot read configuration file " + tFile, ex);
			}
		}

		@SuppressWarnings("unchecked")
		private void readElement(Element pElement, String pPath)
		{
			NodeList tChildren = pElement.getChildNodes();
			boolean tHasChildElement = false;
			for (int i = 0; i < tChildren.getLength(); i++)
			{
				if (tChildren.item(i).getNodeType() == Node.ELEMENT_NODE)
				{
					tHasChildElement = true;
					Element tChild = (Element) tChildren.item(i);
					// Paths grow by tag name: the root's child connection and its child port give
					// "connection/port".
					readElement(tChild, pPath.isEmpty() ? tChild.getTagName() : pPath + cSeparator + tChild.getTagName());
				}
			}
			// Only leaf elements give values. An element with child elements keeps no text of its
			// own, the root is never stored, and attributes are ignored.
			if (tHasChildElement || pPath.isEmpty())
			{
				return;
			}
			// Trimmed, so " 8080 " is read as "8080"; an empty leaf gives "".
			String tValue = pElement.getTextContent().trim();
			Object tOldValue = mParameters.get(pPath);
			if (tOldValue == null)
			{
				mParameters.put(pPath, tValue);
			}
			else if (tOldValue instanceof List)
			{
				((List<Object>) tOldValue).add(tValue);
			}
			else
			{
				// The second occurrence turns the single String into a list of both values, and
				// later occurrences append. Two port elements "8080" and "8081" give ["8080",
				// "8081"].
				ArrayList<Object> tValues = new ArrayList<Object>();
				tValues.add(tOldValue);
				tValues.add(tValue);
				mParameters.put(pPath, tValues);
			}
		}

		public synchronized Object getParameter(String pKey)
		{
			return mParameters.get(pKey);
		}

		public String getStringParameter(String pKey)
		{
			return getStringParameter(pKey, null);
		}

		/**
		 * A repeated path gives its first value.
		 */
		public synchronized String getStringParameter(String pKey, String pDefault)
		{
			Object tValue = mParameters.get(pKey);
			if (tValue instanceof List)
			{
				// The first element of the list is taken.
				tValue = ((List<?>) tValue).get(0);
			}
			return tValue == null ? pDefault : tValue.toString();
		}

		public int getIntParameter(String pKey)
		{
			return getIntParameter(pKey, 0);
		}

		public int getIntParameter(String pKey, int pDefault)
		{
			String tValue = getStringParameter(pKey);
			// A value that is not a whole number throws NumberFormatException; only an absent key
			// gives the default.
			return tValue == null ? pDefault : Integer.parseInt(tValue);
		}

		public boolean getBooleanParameter(String pKey, boolean pDefault)
		{
			String tValue = getStringParameter(pKey);
			// Only "true", in any case, reads as true; "yes" or "1" reads as false.
			return tValue == null ? pDefault : Boolean.parseBoolean(tValue);
		}

		public ArrayList<Object> getArrayParameter(String pKey)
		{
			// Each call passes a fresh empty list as the default.
			return getArrayParameter(pKey, new ArrayList<Object>());
		}

		/**
		 * A path that occurs once gives a list of its one value.
		 */
		public synchronized ArrayList<Object> getArrayParameter(String pKey, ArrayList<Object> pDefault)
		{
			Object tValue = mParameters.get(pKey);
			if (tValue == null)
			{
				return pDefault;
			}
			// A new list is built on each call, so the caller cannot change the stored values
			// through it. The default, though, is returned as given.
			ArrayList<Object> tValues = new ArrayList<Object>();
			if (tValue instanceof List)
			{
				tValues.addAll((List<?>) tValue);
			}
			else
			{
				tValues.add(tValue);
			}
			return tValues;
		}

		public synchronized void setParameter(String pKey, Object pValue)
		{
			// Replaces any earlier value, whether a single String or a list.
			mParameters.put(pKey, pValue);
		}

		public synchronized void incrementParameter(String pKey)
		{
			// The read and the write both run under this helper's lock, so concurrent increments
			// are not lost. An absent key becomes "1" and "5" becomes "6"; the result is stored as
			// a String so later reads parse it.
			setParameter(pKey, String.valueOf(getIntParameter(pKey) + 1));
		}

		public synchronized void decrementParameter(String pKey)
		{
			// An absent key becomes "-1".
			setParameter(pKey, String.valueOf(getIntParameter(pKey) - 1));
		}
	}
}
