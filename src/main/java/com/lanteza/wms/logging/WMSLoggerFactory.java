package com.lanteza.wms.logging;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Hands out loggers by class (null gives the general one) and keeps the global log values.
 */
public class WMSLoggerFactory
{
	/**
	 * Insertion order is kept, so values print in the order first set.
	 */
	private static Map<String, Object> globalLogValues = new LinkedHashMap<String, Object>();

	public static WMSLogger getLogger(Class cls)
	{
		// A new wrapper on each call, but java.util.logging returns the same Logger for a given
		// name.
		return new WMSLogger(Logger.getLogger(cls == null ? "com.lanteza.wms" : cls.getName()));
	}

	public static synchronized void putGlobalLogValue(String name, Object value)
	{
		globalLogValues.put(name, value);
	}

	public static synchronized boolean isGlobalLogValueSet(String name)
	{
		return globalLogValues.containsKey(name);
	}

	static synchronized String getGlobalLogValues()
	{
		// Empty gives ""; otherwise a space and the map, for example " {app=live}".
		return globalLogValues.isEmpty() ? "" : " " + globalLogValues;
	}
}
