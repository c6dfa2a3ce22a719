package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

/**
 * An application instance's streams and the live stream packetizers made for them.
 */
public class MediaStreams
{
	private IApplicationInstance appInstance = null;
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	public MediaStreams(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	/**
	 * The stream's packetizer of that class. When create is set and there is none yet, it is made
	 * from the class name; otherwise null is returned.
	 */
	public synchronized ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String className, boolean create)
	{
		// One packetizer per pair of stream name and class name.
		String key = streamName + "|" + className;
		// Synchronized, so two callers asking at once get the same new packetizer.
		ILiveStreamPacketizer packetizer = liveStreamPacketizers.get(key);
		if (packetizer == null && create)
		{
			try
			{
				// The class needs a public no-argument constructor. Any failure comes out as
				// IllegalArgumentException.
				packetizer = (ILiveStreamPacketizer)Class.forName(className).newInstance();
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("MediaStreams.getLiveStreamPacketizer: " + className + ": " + e.toString());
			}
			liveStreamPacketizers.put(key, packetizer);
		}
		return packetizer;
	}
}
