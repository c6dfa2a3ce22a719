package com.lanteza.wms.amf;

/**
 * An AMF0 value. Types: 0 number, 1 boolean, 2 string, 3 object, 5 null, 6 undefined, 8 mixed
 * array.
 */
public abstract class AMFData
{
	/**
	 * Stays -1 until a subclass constructor sets one of the types listed above.
	 */
	protected int type = -1;

	public int getType()
	{
		return type;
	}
}
