package com.lanteza.wms.media.h264;

import java.util.List;

/**
 * The first SPS and every PPS of an H.264 decoder configuration record (a byte[] each).
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	/**
	 * PPS units in record order; sps stays null when the record has none.
	 */
	public List ppss = null;
}
