package com.lanteza.wms.stream.live;

/**
 * A receiver of a publisher's live packets.
 */
public interface ILiveReceiver
{
}
