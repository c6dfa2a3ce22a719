package com.lanteza.wms.amf;

/**
 * The AMF0 ECMA array: named values like an object, sent with a count in front.
 */
public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		// Read and written with its 4-byte count; the members are otherwise the same as an
		// object's.
		this.type = 8;
	}
}
