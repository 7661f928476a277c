/*
 * A runtime exception that carries a response code, a message string and, optionally, an ISO8583
 * message. The shorter constructors pass null down to the five-argument constructor. That
 * constructor stores the values and logs an ERROR entry as soon as the exception is built, before
 * it is thrown.
 */
package id.co.lanrilin.systemcore.isocore;

import id.co.lanrilin.common.ISO8583.ISO8583Message;
import id.co.lanrilin.common.constants.ResponseCode;
import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;

public class SystemException extends RuntimeException
{
	private ResponseCode mExceptionResponseCode;
	private String mExceptionMessageString;
	private ISO8583Message mAttachedMessage;
	
	public SystemException(ResponseCode pExceptionResponseCode, String pExceptionMessage)
	{
		this(pExceptionResponseCode, pExceptionMessage, null);
	}
	public SystemException(ResponseCode pExceptionResponseCode, String pExceptionMessage, Throwable pOriginalThrowable)
	{
		this(pExceptionResponseCode, pExceptionMessage, pOriginalThrowable, null);
	}
	public SystemException(ResponseCode pExceptionResponseCode, String pExceptionMessage, Throwable pOriginalThrowable, Object pExceptionSender)
	{
		this(pExceptionResponseCode, pExceptionMessage, pOriginalThrowable, pExceptionSender, null);
	}
	public SystemException(ResponseCode pExceptionResponseCode, String pExceptionMessage, Throwable pOriginalThrowable, Object pExceptionSender, ISO8583Message pAttachedMessage)
	{
		// Only the cause goes to the superclass, so getMessage() does not return
		// pExceptionMessage; callers read it through getSystemMessage().
		super(pOriginalThrowable);
		
		mExceptionResponseCode = pExceptionResponseCode;
		mExceptionMessageString = pExceptionMessage;
		mAttachedMessage = pAttachedMessage;
		
		// The log entry is attributed to the sender when one is given, and to this exception
		// otherwise.
		if (pExceptionSender == null)
		{
			SystemLog.getSingleton().log(this, LogType.ERROR, pExceptionMessage, pOriginalThrowable);
		}
		else
		{
			SystemLog.getSingleton().log(pExceptionSender, LogType.ERROR, pExceptionMessage, pOriginalThrowable);
		}
	}
	public ISO8583Message getAttachedMessage()
	{
		return mAttachedMessage;
	}
	public ResponseCode getResponseCode()
	{
		return mExceptionResponseCode;
	}
	public String getSystemMessage()
	{
		return mExceptionMessageString;
	}
	/**
	 * Produces a header line plus one tab-indented line per frame; an empty trace yields only the
	 * header.
	 */
	public String getStackTraceString()
	{
		String tStackTraceString = "Stack Trace :\n";
		StackTraceElement[] tStackTraceArray = this.getStackTrace();
		for (int i = 0; i < tStackTraceArray.length; i++)
		{
			tStackTraceString += "\t" + tStackTraceArray[i].toString() + "\n";
		}
		
		return tStackTraceString;
	}
}
