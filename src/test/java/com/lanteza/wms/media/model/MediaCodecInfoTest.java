/*
 * Checks that MediaCodecInfoAudio and MediaCodecInfoVideo serialize into a buffer sized by
 * getSerializeSize and read back equal with deserialize, both calls returning the byte count they
 * used. It also checks that deepCopy gives the copy its own codec config, and how a null config is
 * written, read and copied.
 */
package com.lanteza.wms.media.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class MediaCodecInfoTest
{
	@Test
	public void audioSerializesAndReadsBack()
	{
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecId(10);
		audio.setCodecConfig(new byte[] { 0x12, 0x10 });
		audio.setAudioSampleFrequency(44100);
		audio.setAudioChannels(2);
		audio.setAudioSamplesPerFrame(1024);
		audio.setAudioObjectType(2);

		byte[] buf = new byte[audio.getSerializeSize()];
		// 30 bytes with a 2-byte config; the same kind of object without a config takes 28, so the
		// config adds just its own length.
		assertEquals(30, buf.length);
		assertEquals(30, audio.serialize(buf, 0));

		MediaCodecInfoAudio read = new MediaCodecInfoAudio();
		assertEquals(30, read.deserialize(buf, 0, buf.length));
		assertTrue(read.equals(audio));
		assertTrue(read.isAudio());
		assertEquals(44100, read.getAudioSampleFrequency());
		assertEquals(2, read.getAudioObjectType());
	}

	@Test
	public void videoSerializesAndReadsBackAndCopiesDeep()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setCodecConfig(new byte[] { 1, 0x64 });
		video.setVideoWidth(320);
		video.setVideoHeight(240);
		video.setDisplayWidth(640);
		video.setDisplayHeight(480);
		video.setVideoProfile(100);
		video.setVideoLevel(40);

		byte[] buf = new byte[video.getSerializeSize()];
		assertEquals(38, buf.length);
		assertEquals(38, video.serialize(buf, 0));
		MediaCodecInfoVideo read = new MediaCodecInfoVideo();
		assertEquals(38, read.deserialize(buf, 0, buf.length));
		assertTrue(read.equals(video));
		assertEquals(480, read.getDisplayHeight());
		assertEquals(40, read.getVideoLevel());

		MediaCodecInfoVideo copy = new MediaCodecInfoVideo();
		copy.deepCopy(video);
		assertTrue(copy.equals(video));
		// deepCopy gives the copy its own config array, and equals compares config contents:
		// changing a byte of the original leaves the copy unchanged and makes the two unequal.
		assertNotSame(video.getCodecConfig(), copy.getCodecConfig());
		video.getCodecConfig()[1] = 0x42;
		assertEquals(0x64, copy.getCodecConfig()[1]);
		assertFalse(copy.equals(video));
	}

	@Test
	public void nullConfigIsWrittenAsLengthZero()
	{
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecId(2);
		byte[] buf = new byte[audio.getSerializeSize()];
		assertEquals(28, buf.length);
		audio.serialize(buf, 0);
		// A null config is written as zero in bytes 9 to 11 and read back as null, not as an empty
		// array.
		assertEquals(0, buf[9] | buf[10] | buf[11]);

		MediaCodecInfoAudio read = new MediaCodecInfoAudio();
		assertEquals(28, read.deserialize(buf, 0, buf.length));
		assertNull(read.getCodecConfig());
		assertTrue(read.equals(audio));

		MediaCodecInfoAudio copy = new MediaCodecInfoAudio();
		copy.setCodecConfig(new byte[] { 1 });
		// deepCopy from a source without a config clears the copy's config rather than keeping the
		// old one.
		copy.deepCopy(audio);
		assertNull(copy.getCodecConfig());
	}
}
