/*
 * Holds one process-wide Yahoo Messenger session that logs in with the bot account from the YM
 * core configuration namespace when it is built. The login runs inside the constructor, and every
 * failure is logged and swallowed, so an instance always results. The nested holder class creates
 * that instance on the first getInstance call.
 */
package id.co.lanrilin.systemcore.ymcore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.systemcore.general.LoggingHookMain;

import java.io.IOException;

import org.openymsg.network.AccountLockedException;
import org.openymsg.network.FailedLoginException;
import org.openymsg.network.LoginRefusedException;
import org.openymsg.network.Session;
import org.openymsg.network.Util;

/**
 * Singleton Yahoo Messenger session that logs in with the configured bot account when created.
 */
public class YMSessionHolder extends Session
{
	public static final String cRevisionNumber = "$Revision: 5488 $";

	/**
	 * Construction never fails on login errors, so getStatus and getSessionStatus are the only way
	 * to tell whether login succeeded.
	 */
	public YMSessionHolder() {
		super();
		String tYMUserID = SystemConfig.getNameSpace(YMCommon.cYMCoreNameSpace).getStringParameter(YMCommon.cYMUserID, "chatbot01");
		String tYMPassword = SystemConfig.getNameSpace(YMCommon.cYMCoreNameSpace).getStringParameter(YMCommon.cYMPassword, "PASSWORD_PLACEHOLDER");
		try {
			// Set before login so that this attempt uses the timeout.
			Util.loginTimeout(1);
			// The network value shown here is the field inherited from Session.
			SystemLog.getSingleton().log(this, LogType.useTemporaryType("ym-message"), "Starting login ym-bot [" + tYMUserID + "], network:" + network);
			this.login(tYMUserID, tYMPassword);
			SystemLog.getSingleton().log(this, LogType.useTemporaryType("ym-message"), "Login Status [" + this.getStatus() + "], SessionStatus [" + this.getSessionStatus() + "], LoginID [" + this.getLoginID() + "]");
		} catch (AccountLockedException e) {
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "[YMCORE] Cannot login, Account Locked");
			e.printStackTrace();
		} catch (LoginRefusedException e) {
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "[YMCORE] Cannot login, Login Refused");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "[YMCORE] Cannot login, IllegalStateException");
			e.printStackTrace();
		} catch (FailedLoginException e) {
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "[YMCORE] Cannot login, Login Failed");
			e.printStackTrace();
		} catch (IOException e) {
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "[YMCORE] Cannot login, IO Exception");
			e.printStackTrace();
		} catch (Exception e) {
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "[YMCORE] Cannot login, General Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The JVM initialises this class once, on first access, under its class-init lock, so only one
	 * login attempt ever runs.
	 */
	private static class SingletonHolder { 
		private static final YMSessionHolder INSTANCE = new YMSessionHolder();
	}

	/**
	 * A failed first login is never retried, because later calls return that same instance.
	 */
	public static YMSessionHolder getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
}
