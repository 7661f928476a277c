package id.co.lanrilin.systemcore.xmlrpccore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class XRMessageTest
{
	@Test
	public void requestAndResponseCarryTheMethodName()
	{
		XRMessage tWritten = new XRMessage();
		tWritten.setValue("PAN", "99502");
		tWritten.setValue("NOTE", "a<b");
		XRMessage tRequest = new XRMessage(tWritten.getRequestMessage("INQUIRY", tWritten.mHashMembers), XRMessage.REQUEST);
		assertEquals("INQUIRY", tRequest.getMethodName());
		assertEquals("a<b", tRequest.getValue("NOTE"));
		assertArrayEquals(new Object[] {"STAN"}, tRequest.checkDataElementExistence(new String[] {"PAN", "STAN"}));

		tRequest.setResponseCode("00");
		XRMessage tResponse = new XRMessage(tRequest.getMessageStream(), XRMessage.RESPONSE);
		assertEquals("INQUIRY", tResponse.getMethodName());
		assertEquals("00", tResponse.getResponseCode());
		assertEquals("99502", tResponse.getPAN());
	}
}
