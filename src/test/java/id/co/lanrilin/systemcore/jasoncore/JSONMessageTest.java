/*
 * Checks that JSONMessage.getJSONObject accepts either a nested object or a string that holds JSON
 * text. A missing field gives null, and a string that is not JSON raises SystemException with
 * ERROR_OTHER. Both kinds of field must survive a round trip through getMessageStream. Input that
 * is not JSON must still give a message that setResponseCode can fill.
 */
package id.co.lanrilin.systemcore.jasoncore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import id.co.lanrilin.common.constants.ResponseCode;
import id.co.lanrilin.systemcore.isocore.SystemException;

import org.junit.jupiter.api.Test;

public class JSONMessageTest
{
	@Test
	public void jsonObjectFromAStringValueOrANestedObject()
	{
		JSONMessage tMessage = new JSONMessage("{\"TEXT\":\"{\\\"A\\\":\\\"1\\\"}\",\"NESTED\":{\"B\":\"2\"},\"BAD\":\"x\"}");
		assertEquals("1", tMessage.getJSONObject("TEXT").get("A"));
		assertEquals("2", tMessage.getJSONObject("NESTED").get("B"));
		assertNull(tMessage.getJSONObject("MISSING"));
		assertEquals(ResponseCode.ERROR_OTHER, assertThrows(SystemException.class, () -> tMessage.getJSONObject("BAD")).getResponseCode());

		tMessage.remove("BAD");
		// Re-parsing the output stream must keep TEXT as a string that still parses to {"A":"1"}.
		assertEquals("{\"A\":\"1\"}", new JSONMessage(tMessage.getMessageStream()).getJSONObject("TEXT").toString());
		assertEquals("{\"B\":\"2\"}", new JSONMessage(tMessage.getMessageStream()).getJSONObject("NESTED").toString());

		JSONMessage tNotJSON = new JSONMessage("not json");
		assertNull(tNotJSON.getPAN());
		tNotJSON.setResponseCode("05");
		assertEquals("{\"RC\":\"05\"}", tNotJSON.getMessageStream());
	}
}
