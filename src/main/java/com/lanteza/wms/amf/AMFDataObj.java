/*
 * Holds named AMF0 values; put replaces a value under an existing key, and getKeys lists keys in
 * first-insertion order.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named values, kept in order of arrival.
 */
public class AMFDataObj extends AMFData
{
	/**
	 * A LinkedHashMap keeps keys in the order first put; a repeated key keeps its old place.
	 */
	protected Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public AMFDataObj()
	{
		this.type = 3;
	}

	public void put(String key, AMFData value)
	{
		members.put(key, value);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public List<String> getKeys()
	{
		// A copy, so changes to the list do not touch the members.
		return new ArrayList<String>(members.keySet());
	}
}
