package com.lanteza.wms.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the media server's logger factory: hands on to slf4j.
 */
public class WMSLoggerFactory
{
	public static Logger getLogger(Class<?> cls)
	{
		return LoggerFactory.getLogger(cls);
	}
}
