/*
 * Pairs an AMFPacket with a timecode already scaled to 90 kHz by the caller.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A packet with its timecode in 90 kHz units.
 */
public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private long timecode90 = 0;

	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		// The Cupertino packetizer passes milliseconds times 90, so 1000 ms gives 90000.
		this.timecode90 = timecode90;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
}
