package com.lanteza.wms.amf;

/**
 * A number (Double), boolean (Boolean), string, null or undefined value.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * Null for null and undefined values, so toString gives "null".
	 */
	protected Object value = null;

	/**
	 * Always a string item, type 2.
	 */
	public AMFDataItem(String value)
	{
		this(2, value);
	}

	AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
