package com.lanteza.wms.request;

/**
 * Stand-in. In the product these members decode strings the code keeps hidden; this project
 * decodes nothing and hands each string back as it came.
 */
public class RTMPRequestAdapter
{
	/**
	 * Returns s unchanged; key is not read.
	 */
	public static String fS(byte[] key, String s)
	{
		return s;
	}

	public static String fN(String s)
	{
		return s;
	}
}
