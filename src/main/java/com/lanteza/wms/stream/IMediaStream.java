package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;

/**
 * A published or played stream, as the server hands it to the live receiver.
 */
public interface IMediaStream
{
	public String getName();

	public int getSrc();

	/**
	 * PublishFLV's stream returns 18, the FLV script data tag type.
	 */
	public int getDataType();

	public WMSProperties getProperties();

	public MediaStreams getStreams();

	/**
	 * May be null, as for PublishFLV's stream, which has no connection.
	 */
	public Client getClient();

	/**
	 * Names of the live stream packetizers to feed, separated by ',', ';' or '|'.
	 */
	public String getLiveStreamPacketizerList();

	public boolean isMergeOnMetadata();

	public void notifyActionOnMetaData(AMFPacket metaDataPacket);
}
