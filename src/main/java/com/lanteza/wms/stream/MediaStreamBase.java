package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the server's streams.
 */
public abstract class MediaStreamBase implements IMediaStream
{
	// licence data, filled only by the server's licence loading
	public static Map sinfo = new HashMap();
}
