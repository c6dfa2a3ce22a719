package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * One MPEG-TS packet's worth of stuffing bytes (0xFF).
 */
public class RTPMPEGTSFill
{
	/**
	 * Shared and writable: copy from it, as fillTableHeader does, and never write into it.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
