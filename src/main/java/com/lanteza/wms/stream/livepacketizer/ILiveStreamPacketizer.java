package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns a live stream's packets into another delivery format.
 */
public interface ILiveStreamPacketizer
{
	public void handlePacket(AMFPacket packet);

	/**
	 * Called at a timecode restart. The runner passes it in the same order as the packets around
	 * it.
	 */
	public void resetTimecodes();
}
