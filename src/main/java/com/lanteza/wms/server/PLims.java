package com.lanteza.wms.server;

/**
 * Stand-in for the licence limits, which come from a licence server this project does not have.
 * It always refuses: no output time is allowed.
 */
public class PLims
{
	private static PLims instance = new PLims();

	public static PLims getInstance()
	{
		return instance;
	}

	/**
	 * Returns 0 for every count and data.
	 */
	public long check(int count, byte[] data)
	{
		return 0;
	}
}
