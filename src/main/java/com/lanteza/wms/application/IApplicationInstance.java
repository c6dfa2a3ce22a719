package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStreams;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * A running application on a vhost.
 */
public interface IApplicationInstance
{
	public MediaStreams getStreams();

	public IVHost getVHost();

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl();

	/**
	 * The streams (IMediaStream) now playing the named stream.
	 */
	public List getPlayStreamsByName(String name);

	/**
	 * Application and instance name as one string, for example "live/_definst_" in PublishFLV.
	 */
	public String getContextStr();
}
