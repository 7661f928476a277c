/*
 * Checks how ClientHandlerISO.selectSuitablePlugin picks among registered plugins. Two TestPlugins
 * are placed straight into the handler's mPlugins map. The first uses the old rule: it accepts MTI
 * 0200 and product numbers (field 2) that start with its prefix. The second uses the new
 * validation, under which only canHandleMessage decides, by comparing field 3 with its prefix. The
 * assertions trace each rule and the cases where no plugin fits.
 */
package id.co.lanrilin.systemcore.isocore;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import id.co.lanrilin.common.ISO8583.ISO8583Message;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class ClientHandlerISOTest
{
	/**
	 * Handles 0200 for products starting with its prefix, or, with the new validation, messages
	 * whose processing code (field 3) is its prefix.
	 */
	static class TestPlugin extends ISOPlugin
	{
		private final String mPrefix;
		private final boolean mIsUsingNewValidation;

		TestPlugin(String pPrefix, boolean pIsUsingNewValidation)
		{
			mPrefix = pPrefix;
			mIsUsingNewValidation = pIsUsingNewValidation;
		}

		public Object clone()
		{
			// Returns the same instance, so assertSame holds whether or not the handler clones the
			// plugin it picks.
			return this;
		}

		public Object execute(Object pISO8583Message)
		{
			return pISO8583Message;
		}

		public String getPluginId()
		{
			return mPrefix;
		}

		public String getModuleDescription()
		{
			return mPrefix;
		}

		public boolean isValidProduct(String pProductNumber)
		{
			// Calling startsWith on a null product number would throw NullPointerException here.
			return pProductNumber.startsWith(mPrefix);
		}

		public HashMap<String, HashMap<String, String>> performSelfTest()
		{
			return null;
		}

		public void initialize()
		{
		}

		public boolean isMessageTypeHandled(String pMTI)
		{
			return "0200".equals(pMTI);
		}

		@Override
		public boolean isUsingNewValidation()
		{
			return mIsUsingNewValidation;
		}

		@Override
		public boolean canHandleMessage(ISO8583Message pMessage)
		{
			// Compares only field 3. The MTI and product number play no part for a plugin that
			// uses the new validation.
			return mPrefix.equals(pMessage.getValueForDataElement(3));
		}
	}

	private static ISO8583Message message(String pMTI, String pProductNumber, String pProcessingCode)
	{
		ISO8583Message tMessage = new ISO8583Message();
		tMessage.setValueForDataElement(0, pMTI);
		tMessage.setValueForDataElement(2, pProductNumber);
		tMessage.setValueForDataElement(3, pProcessingCode);
		return tMessage;
	}

	@Test
	public void pluginIsChosenByTypeAndProductOrByItsOwnValidation()
	{
		TestPlugin tProductPlugin = new TestPlugin("41", false);
		TestPlugin tNewValidationPlugin = new TestPlugin("380000", true);
		ClientHandlerISO tHandler = new ClientHandlerISO()
		{
			{
				mPlugins.put("product", tProductPlugin);
				mPlugins.put("new", tNewValidationPlugin);
			}
		};
		// "4111" starts with "41", so the product plugin is chosen. The new-validation plugin
		// cannot match, because field 3 is "000000" and not "380000".
		assertSame(tProductPlugin, tHandler.selectSuitablePlugin(message("0200", "4111", "000000")));
		assertSame(tProductPlugin, tHandler.selectSuitablePlugin(message("0200", null, "000000")));
		// "5111" does not start with "41", and field 3 does not match "380000", so no plugin fits
		// and the result is null.
		assertNull(tHandler.selectSuitablePlugin(message("0200", "5111", "000000")));
		// The product matches, but MTI 0400 is not handled, so the result is null.
		assertNull(tHandler.selectSuitablePlugin(message("0400", "4111", "000000")));
		// MTI 0800 and product "5111" would fail the old rule, yet field 3 equals "380000", so the
		// new-validation plugin is chosen.
		assertSame(tNewValidationPlugin, tHandler.selectSuitablePlugin(message("0800", "5111", "380000")));
	}
}
