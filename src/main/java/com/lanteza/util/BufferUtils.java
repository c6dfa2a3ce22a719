/*
 * Converts whole numbers to and from big-endian bytes at a position and length, and hex text to
 * bytes.
 */
package com.lanteza.util;

/**
 * Big-endian reads and writes of whole numbers in byte arrays, and hex text to bytes.
 */
public class BufferUtils
{
	public static void intToByteArray(int value, byte[] buffer, int pos, int len)
	{
		// The int is widened to long, so a negative value is sign-extended before its low len
		// bytes are written.
		longToByteArray(value, buffer, pos, len);
	}

	public static int byteArrayToInt(byte[] buffer, int pos, int len)
	{
		int value = 0;
		// Bytes 12 34 with len 2 give 0x1234; with len over 4 the first bytes shift out of the
		// int.
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buffer[pos + i] & 0xFF);
		return value;
	}

	public static void longToByteArray(long value, byte[] buffer, int pos, int len)
	{
		// The lowest byte goes to the last slot; with len below 8 the higher bytes are dropped.
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[pos + i] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	public static byte[] longToByteArray(long value)
	{
		byte[] buffer = new byte[8];
		longToByteArray(value, buffer, 0, 8);
		return buffer;
	}

	public static byte[] decodeHexString(String hex)
	{
		// An odd-length string drops its last character; a non-hex pair makes parseInt throw.
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return buffer;
	}
}
