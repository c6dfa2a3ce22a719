package com.lanteza.wms.stream;

import java.util.List;

/**
 * Fills the given list in place and returns nothing.
 */
public interface IMediaStreamMetaDataProvider
{
	/**
	 * Adds the packets a player needs at the start of the stream to listeners.
	 */
	public void onStreamStart(List listeners, long timecode);
}
