package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * The application's say on whether a stream is fed to the named packetizer.
 */
public interface ILiveStreamPacketizerControl
{
	/**
	 * Returns false to keep this stream from the packetizer whose definition has this name.
	 */
	public boolean isLiveStreamPacketize(String name, IMediaStream stream);
}
