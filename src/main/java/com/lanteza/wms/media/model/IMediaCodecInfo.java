package com.lanteza.wms.media.model;

/**
 * A codec description.
 */
public interface IMediaCodecInfo
{
}
