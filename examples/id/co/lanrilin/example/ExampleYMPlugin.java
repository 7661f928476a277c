/*
 * Greets Yahoo Messenger users. canHandleMessage picks texts that begin with "hello", and execute
 * answers with a new message built from the sender and the greeting, so sender bob gets "Hello
 * bob!".
 */
package id.co.lanrilin.example;

import id.co.lanrilin.systemcore.ymcore.YMMessage;
import id.co.lanrilin.systemcore.ymcore.YMPlugin;

/**
 * Example Yahoo Messenger plugin: greets whoever says hello.
 */
public class ExampleYMPlugin extends YMPlugin
{
	@Override
	public boolean canHandleMessage(String pMessage)
	{
		// Lower-casing first lets "Hello" and "HELLO there" match; "hi" and " hello" with a
		// leading space do not.
		return pMessage.toLowerCase().startsWith("hello");
	}

	@Override
	public Object clone()
	{
		return new ExampleYMPlugin();
	}

	@Override
	public Object execute(Object pMessage)
	{
		YMMessage tMessage = (YMMessage) pMessage;
		return new YMMessage(tMessage.getMessageSender(), "Hello " + tMessage.getMessageSender() + "!");
	}

	@Override
	public String getPluginId()
	{
		return "example-ym";
	}
}
