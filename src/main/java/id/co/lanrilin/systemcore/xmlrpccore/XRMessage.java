/*
 * Represents one XML-RPC methodCall or methodResponse whose single parameter is a struct of string
 * members, held as a flat map from member name to value. Parsing uses a DOM parser that refuses
 * DOCTYPE declarations and collects each member's name and text. Rendering fills the request or
 * response template with one member block per map entry. A request keeps its method name in
 * mMethodName, while a response carries it as the METHOD_NAME member. So rendering a response adds
 * that member to the map, and rendering a request removes it. getMessageStream, and so toString,
 * picks the response form exactly when RESPONSE_CODE is present.
 */
package id.co.lanrilin.systemcore.xmlrpccore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.systemcore.TransactionMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XRMessage implements TransactionMessage {

	public static final String cRevisionNumber = "$Revision: 7665 $";
	/**
	 * #method_name# and #members# are filled by plain string substitution; the spaces and tabs
	 * around them end up in the output.
	 */
	protected String mXmlTemplateRequest = "<?xml version=\"1.0\"?> " +
		   "<methodCall>   " +
		   "<methodName>#method_name#</methodName>   " +
		   "<params>   " +
		   "<param>" +
		   "\t\t<value>" +
		   "\t\t  <struct>" +
		   "\t\t\t#members#    " +
		   "\t\t  </struct>" +
		   "\t\t</value>" +
		   "   </param>" +
		   "   </params>" +
		   "</methodCall>";
	protected String mXmlTemplateResponse = "<?xml version=\"1.0\"?> " +
            "<methodResponse>   " +
            "<params>   " +
            "<param>" +
            "\t\t<value>" +
            "\t\t  <struct>" +
            "\t\t\t#members#    " +
            "\t\t  </struct>" +
            "\t\t</value>" +
            "   </param>" +
            "   </params>" +
            "</methodResponse>";
	/**
	 * parseXMLMessage reads the name and value elements of each member, with or without the
	 * whitespace between them.
	 */
	protected String mXmlMember = "<member>" +
            "  <name>#member_name#</name>" +
            "  <value><string>#member_value#</string></value>" +
          "</member>" ;
	/**
	 * Keeps the last text passed to parseXMLMessage; the copy constructor does not carry it over.
	 */
	protected String mRawMessage = "";
	protected HashMap<String, String> mHashMembers;
	protected String mMethodName = "";
	/**
	 * Member names with special meaning: RESPONSE_CODE switches getMessageStream to the response
	 * form, PAN is read by getPAN, and METHOD_NAME carries a response's method name.
	 */
	public final String mRCKey = "RESPONSE_CODE";
	public final String mPANKey = "PAN";
	public final String mResponseMethodNameKey = "METHOD_NAME";
	public static final int REQUEST = 0;
	public static final int RESPONSE = 1;

	public XRMessage() {
		mHashMembers = new HashMap<String, String>();
	}

	/**
	 * pMessageType must be REQUEST or RESPONSE. Any other value reads the members but leaves the
	 * method name empty.
	 */
	public XRMessage(String pXml, int pMessageType) {
		mHashMembers = parseXMLMessage(pXml, pMessageType);
	}

	/**
	 * Copies the member map into a new HashMap, so later puts and removes on one message don't
	 * affect the other.
	 */
	public XRMessage(XRMessage pXRMessage) {
		mHashMembers = new HashMap<String, String>(pXRMessage.mHashMembers);
		this.mMethodName = pXRMessage.getMethodName();
	}

	public void setResponseCode(String pValue) {
		this.mHashMembers.put(mRCKey, pValue);
	}

	/*FOR REQUEST*/
	public String getRequestMessage() {
		return getRequestMessage(mMethodName, mHashMembers);
	}

	public String getRequestMessage(HashMap<String, String> pParam) {
		return getRequestMessage(mMethodName, pParam);
	}

	/**
	 * Removes METHOD_NAME from the map it is given, which is the message's own map in the shorter
	 * forms. A request therefore never carries that member, and the removal persists.
	 */
	public String getRequestMessage(String pMethodName, HashMap<String, String> pParam) {
		if (pParam.containsKey(mResponseMethodNameKey)) {
			pParam.remove(mResponseMethodNameKey);
		}
		String tMessage = getMessage(pParam, mXmlTemplateRequest);
		if (tMessage.contains("#method_name#")) {
			tMessage = tMessage.replace("#method_name#", pMethodName);
		}

		return tMessage;
	}
	/*end FOR REQUEST*/

	/*FOR RESPONSE*/
	public String getResponseMessage() {
		return getResponseMessage(mMethodName, mHashMembers);
	}

	public String getResponseMessage(HashMap<String, String> pParam) {
		return getResponseMessage(mMethodName, pParam);
	}

	/**
	 * Adds METHOD_NAME to the given map, again the message's own map in the shorter forms. A null
	 * method name becomes an empty value when rendered.
	 */
	public String getResponseMessage(String pMethodName, HashMap<String, String> pParam) {
		pParam.put(mResponseMethodNameKey, pMethodName);
		return getMessage(pParam, mXmlTemplateResponse);
	}
	/*end FOR RESPONSE*/

	protected String getMessage(HashMap<String, String> pParam, String pXmlTemplate) {
		StringBuilder tXmlMember = new StringBuilder();
                SystemLog.getSingleton().log(this, LogType.TRACE, "hashmap: "+pParam);
		Set<String> tKeySet = pParam.keySet();
		// Members follow HashMap iteration order, not insertion order. For the map {PAN=99502} the
		// block is <member>  <name>PAN</name>  <value><string>99502</string></value></member>, and
		// the blocks are concatenated into #members#.
		for (String tElmtKey : tKeySet) {
			String tMember = mXmlMember;
			tMember = tMember.replace("#member_name#", escapeXml(tElmtKey));
			tMember = tMember.replace("#member_value#", pParam.get(tElmtKey)!=null?escapeXml(pParam.get(tElmtKey)):"");
			tXmlMember.append(tMember);
		}

		String tMessage = pXmlTemplate;
		tMessage = tMessage.replace("#members#", tXmlMember.toString());

		return tMessage;
	}

	// escapes markup characters so member names and values cannot alter the XML structure
	private static String escapeXml(String pText) {
		if (pText == null) {
			return null;
		}
		// & is replaced first; done later, it would also turn the & of each &lt; and &gt; just
		// produced into &amp;. For a<b&c the result is a&lt;b&amp;c.
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public String getMessageStream() {
            // The presence of RESPONSE_CODE, whatever its value, decides the form, so
            // setResponseCode turns a parsed request into a response.
            if(mHashMembers.containsKey(mRCKey)){
                SystemLog.getSingleton().log(this, LogType.TRACE, "hashmap1: "+mHashMembers.containsKey(mRCKey));
                return getResponseMessage();
            }else{
                SystemLog.getSingleton().log(this, LogType.TRACE, "hashmap2: "+mHashMembers.containsKey(mRCKey));
		return getRequestMessage();
            }
	}

	public String getPAN() {
		return mHashMembers.get(mPANKey);
	}

	public String getMethodName() {
		return mMethodName;
	}

	public String getResponseCode() {
		return mHashMembers.get(mRCKey);
	}

	public boolean hasMember(String pParam) {
		return getValue(pParam) == null;
	}

	public String getValue(String pParam) {
		return mHashMembers.get(pParam);
	}

	public void setValue(String pParam, String pValue) {
		mHashMembers.put(pParam, pValue);
	}

    public void removeValue(String pParam) {
        mHashMembers.remove(pParam);
    }

	/**
	 * check required data element to parsed message
	 *
	 * @param pBasicDataElements
	 *
	 * @return list of data elements that not exists in parsed message
	 */
	public Object[] checkDataElementExistence(String[] pBasicDataElements) {
		ArrayList<String> tIncompleteMembers = new ArrayList<String>();
		for (int i = 0; i < pBasicDataElements.length; i++) {
			if (hasMember(pBasicDataElements[i])) {
				tIncompleteMembers.add(pBasicDataElements[i]);
			}
		}
		return tIncompleteMembers.toArray();
	}

	/**
	 * parse xml message
	 *
	 * @param pXml
	 *
	 * @return hashmap xml element with name as key
	 */
	public final HashMap<String, String> parseXMLMessage(String pXml, int pMessageType) {
		mRawMessage = pXml;
		HashMap<String, String> tReturn = new HashMap<String, String>();
		DocumentBuilderFactory tDbf = DocumentBuilderFactory.newInstance();

		try {
			// A DOCTYPE declaration makes parsing fail with a SAXException, which is caught below
			// and leaves an empty map. XInclude processing and entity-reference expansion are also
			// switched off.
			tDbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			tDbf.setXIncludeAware(false);
			tDbf.setExpandEntityReferences(false);
			DocumentBuilder tDb = tDbf.newDocumentBuilder();
			Document tDoc = tDb.parse(new XMLText(pXml));
			tDoc.getDocumentElement().normalize();
			if (pMessageType == REQUEST) {
				// Only the first methodName element is read. A request without one gives an
				// empty map.
				Node tMethodName = tDoc.getElementsByTagName("methodName").item(0);
				if (tMethodName == null) {
					return tReturn;
				}
				mMethodName = tMethodName.getTextContent();
			}
                        SystemLog.getSingleton().log(this, LogType.TRACE, "mMethodName: "+mMethodName);

			NodeList tMembers = tDoc.getElementsByTagName("member");
			for (int i = 0; i < tMembers.getLength(); i++) {
				// If a member lacks a name or value element, item(0) is null. The resulting
				// NullPointerException is not among the exceptions caught below, so it leaves the
				// constructor.
				Element tMember = (Element) tMembers.item(i);
				// getTextContent of the value yields the text inside string. If a name repeats,
				// the later member wins.
				tReturn.put(tMember.getElementsByTagName("name").item(0).getTextContent(), tMember.getElementsByTagName("value").item(0).getTextContent());
			}


			// A response takes its method name from the METHOD_NAME member, which is null if that
			// member is absent.
			if (pMessageType == RESPONSE) {
				mMethodName = tReturn.get(mResponseMethodNameKey);
			}

		} catch (ParserConfigurationException ex) {
			// Configuration and parse failures are printed and the map is returned as it stands.
			// Members are read only after a complete parse, so that map is empty.
			ex.printStackTrace();
		} catch (SAXException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return tReturn;
	}

	@Override
	public String toString() {
		// Renders the full XML, so logging a response message runs getResponseMessage and adds
		// METHOD_NAME to its members.
		return getMessageStream();
	}
    
    public static void main(String[] args) {
        String txml = "<?xml version='1.0'?> " +
		   "<methodCall>   " +
		   "<methodName>INQUIRY</methodName>   " +
		   "<params>   " +
		   "<param>" +
		   "\t\t<value>" +
		   "\t\t  <struct>" +
		   "\t\t\t<member>" +
            "  <name>DATE_TIME</name>" +
            "  <value><string>20110805041821</string></value>" +
          "</member>" +
          "<member>" +
            "  <name>PAN</name>" +
            "  <value><string>99502</string></value>" +
          "</member>" +
                    "<member>" +
            "  <name>CENTRAL_ID</name>" +
            "  <value><string>0110101</string></value>" +
          "</member>" +
                    "<member>" +
            "  <name>BANK_CODE</name>" +
            "  <value><string>0000000</string></value>" +
          "</member>" +
                    "<member>" +
            "  <name>STAN</name>" +
            "  <value><string>000000000001</string></value>" +
          "</member>" +
                    "<member>" +
            "  <name>TERMINAL_ID</name>" +
            "  <value><string>VSI0000000000001</string></value>" +
          "</member>" +
                    "<member>" +
            "  <name>MERCHANT_CODE</name>" +
            "  <value><string>6012</string></value>" +
          "</member>" +
		   "    \t\t  </struct>" +
		   "\t\t</value>" +
		   "   </param>" +
		   "   </params>" +
		   "</methodCall>";
        
    }

    // feeds the XML text to the parser one UTF-8 byte at a time
    public class XMLText extends InputStream {

	/**
	 * UTF-8 bytes of the text and the index of the next byte to return; setText resets both, so
	 * the stream can be reused.
	 */
	private byte[] mText;
	private int mCaret;

	public XMLText(String pText) {
		setText(pText);
	}

	public void setText(String pText) {
		this.mText = pText.getBytes(StandardCharsets.UTF_8);
		this.mCaret = 0;
	}

	@Override
	public int read() throws IOException {
		int tReturn;
		// Returns -1 once every byte has been read; otherwise it returns one byte per call.
		if (mCaret >= mText.length) {
			tReturn = -1;
		} else {
			// Java bytes are signed, so the mask maps them to 0..255 as InputStream requires.
			// Without it, 0xC3 would come back as -61, and a byte of all ones as -1, which reads
			// as end of stream.
			tReturn = mText[mCaret] & 0xff;
			mCaret++;
		}
		return tReturn;
	}
}
}
