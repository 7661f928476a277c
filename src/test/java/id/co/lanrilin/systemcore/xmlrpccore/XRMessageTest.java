/*
 * Checks that XRMessage round-trips a call through XML-RPC text. getRequestMessage builds request
 * text from a method name and the member map, and parsing it as REQUEST must give back the method
 * name and values. After setResponseCode, getMessageStream must give text that parses as RESPONSE
 * with the same method name, the code and the PAN. The second test covers members written without
 * whitespace, text beyond ASCII, and a call that has no methodName.
 */
package id.co.lanrilin.systemcore.xmlrpccore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class XRMessageTest
{
	@Test
	public void requestAndResponseCarryTheMethodName()
	{
		XRMessage tWritten = new XRMessage();
		tWritten.setValue("PAN", "99502");
		// The "<" must be escaped when written and restored when read, or the request would not
		// parse back to "a<b".
		tWritten.setValue("NOTE", "a<b");
		XRMessage tRequest = new XRMessage(tWritten.getRequestMessage("INQUIRY", tWritten.mHashMembers), XRMessage.REQUEST);
		assertEquals("INQUIRY", tRequest.getMethodName());
		assertEquals("a<b", tRequest.getValue("NOTE"));
		// Returns the names that are absent from the message. PAN is present, so only "STAN" comes
		// back.
		assertArrayEquals(new Object[] {"STAN"}, tRequest.checkDataElementExistence(new String[] {"PAN", "STAN"}));

		tRequest.setResponseCode("00");
		XRMessage tResponse = new XRMessage(tRequest.getMessageStream(), XRMessage.RESPONSE);
		assertEquals("INQUIRY", tResponse.getMethodName());
		assertEquals("00", tResponse.getResponseCode());
		assertEquals("99502", tResponse.getPAN());
	}

	@Test
	public void membersWithoutWhitespaceAndTextBeyondAscii()
	{
		XRMessage tRequest = new XRMessage("<methodCall><methodName>INQUIRY</methodName><params><param><value><struct>"
			+ "<member><name>PAN</name><value><string>99502</string></value></member><member><name>NAME</name><value><string>Jos\u00e9 \u20ac</string></value></member>"
			+ "</struct></value></param></params></methodCall>", XRMessage.REQUEST);
		assertEquals("99502", tRequest.getPAN());
		assertEquals("Jos\u00e9 \u20ac", tRequest.getValue("NAME"));

		XRMessage tNoMethodName = new XRMessage("<methodCall><params><param><value><struct><member><name>PAN</name><value><string>1</string></value></member>"
			+ "</struct></value></param></params></methodCall>", XRMessage.REQUEST);
		// Without a methodName, getPAN gives null even though a PAN member is present.
		assertNull(tNoMethodName.getPAN());
	}
}
