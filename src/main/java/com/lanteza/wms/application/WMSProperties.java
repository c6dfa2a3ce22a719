package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

/**
 * Named settings. A Boolean or Integer is read as it is and a String is parsed; anything else
 * gives the default.
 */
public class WMSProperties
{
	private Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Synchronized like the getters, so setters and readers on different threads see one map.
	 */
	public synchronized void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public synchronized boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return defaultValue;
	}

	public synchronized int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		if (value instanceof Integer)
			return ((Integer)value).intValue();
		try
		{
			if (value instanceof String)
				return Integer.parseInt(((String)value).trim());
		}
		catch (NumberFormatException e)
		{
		}
		return defaultValue;
	}
}
