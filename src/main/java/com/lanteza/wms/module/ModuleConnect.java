package com.lanteza.wms.module;

/**
 * Stand-in. lc holds fixed licence check bytes and getN stands for the product's hidden string n:
 * here it gives only an opaque token, the number, never message text.
 */
public class ModuleConnect
{
	public static byte[] lc = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };

	/**
	 * Returns n as decimal text: getN(42) gives "42".
	 */
	public static String getN(int n)
	{
		return Integer.toString(n);
	}
}
