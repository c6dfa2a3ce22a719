package com.lanteza.wms.vhost;

import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;

/**
 * A virtual host: its packetizer definitions and its thread pools.
 */
public interface IVHost
{
	/**
	 * The runner looks packetizer definitions up here by name.
	 */
	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	public ThreadPool getThreadPool();

	public ThreadPool getHandlerThreadPool();
}
