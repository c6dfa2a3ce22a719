/*
 * Keeps packetizer definitions in a map keyed by name, behind synchronized methods; adding a
 * definition under a name already present replaces it, and an unknown name gives null.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.HashMap;
import java.util.Map;

/**
 * The packetizers a vhost defines, by name.
 */
public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> defs = new HashMap<String, LiveStreamPacketizerItem>();

	public synchronized void addLiveStreamPacketizerDef(LiveStreamPacketizerItem item)
	{
		defs.put(item.getName(), item);
	}

	public synchronized LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return defs.get(name);
	}
}
