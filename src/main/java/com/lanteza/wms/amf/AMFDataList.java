/*
 * Parses the AMF0 values of a message in the constructor and writes them back with serialize.
 * readValue reads one marker and its value, calling readString and readMembers for strings,
 * objects and mixed arrays, which call readValue again for nested values. The buffer and pos
 * fields are shared by these readers only while the constructor runs. writeValue mirrors the
 * reader, writing the type as the marker, then the value.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of one AMF0 message, in order, as read from or written to its bytes.
 */
public class AMFDataList
{
	private List<AMFData> items = new ArrayList<AMFData>();
	/**
	 * Set only during parsing and cleared afterwards, so the list keeps no reference to the input.
	 */
	private byte[] buffer = null;
	private int pos = 0;

	public AMFDataList()
	{
	}

	public AMFDataList(byte[] data)
	{
		this(data, 0, data.length);
	}

	/**
	 * Throws on a marker it does not know or on values that run past len.
	 */
	public AMFDataList(byte[] data, int offset, int len)
	{
		buffer = data;
		pos = offset;
		// A value may end beyond end; the check after the loop catches that, though a read past
		// the array throws ArrayIndexOutOfBoundsException first.
		int end = offset + len;
		while (pos < end)
			items.add(readValue());
		if (pos > end)
			throw new IllegalArgumentException("AMFDataList: value runs past end of data");
		buffer = null;
	}

	private AMFData readValue()
	{
		int marker = buffer[pos++] & 0xFF;
		switch (marker)
		{
		case 0:
			// The eight bytes of the double are read as two ints, each masked to unsigned, and
			// joined into one 64-bit pattern.
			long bits = BufferUtils.byteArrayToInt(buffer, pos, 4) & 0xFFFFFFFFL;
			bits = (bits << 32) | (BufferUtils.byteArrayToInt(buffer, pos + 4, 4) & 0xFFFFFFFFL);
			pos += 8;
			return new AMFDataItem(0, new Double(Double.longBitsToDouble(bits)));
		case 1:
			return new AMFDataItem(1, Boolean.valueOf(buffer[pos++] != 0));
		case 2:
			return new AMFDataItem(readString());
		case 3:
			return readMembers(new AMFDataObj());
		case 5:
		case 6:
			return new AMFDataItem(marker, null);
		case 8:
			// The 4-byte count is skipped; members are read until the end marker whatever the
			// count says.
			pos += 4;
			return readMembers(new AMFDataMixedArray());
		default:
			throw new IllegalArgumentException("AMFDataList: unknown AMF0 marker " + marker);
		}
	}

	private String readString()
	{
		int len = BufferUtils.byteArrayToInt(buffer, pos, 2);
		pos += 2;
		String value = new String(buffer, pos, len, StandardCharsets.UTF_8);
		pos += len;
		return value;
	}

	private AMFDataObj readMembers(AMFDataObj obj)
	{
		while (true)
		{
			String key = readString();
			// An empty key followed by byte 9 ends the object; an empty key followed by anything
			// else is kept as a member.
			if (key.length() == 0 && buffer[pos] == 9)
			{
				pos++;
				return obj;
			}
			obj.put(key, readValue());
		}
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public String getString(int index)
	{
		// Throws ClassCastException if that value is an object or not a string.
		return (String)((AMFDataItem)items.get(index)).value;
	}

	public AMFData remove(int index)
	{
		return items.remove(index);
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (AMFData item : items)
			writeValue(out, item);
		return out.toByteArray();
	}

	private void writeValue(ByteArrayOutputStream out, AMFData data)
	{
		int type = data.getType();
		// The type number is written as the AMF0 marker.
		out.write(type);
		if (data instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj)data;
			List<String> keys = obj.getKeys();
			// A mixed array writes the member count in front, as the reader skips it.
			if (type == 8)
				writeNumber(out, keys.size(), 4);
			for (String key : keys)
			{
				writeString(out, key);
				writeValue(out, obj.get(key));
			}
			// An empty key and byte 9 close the object.
			writeString(out, "");
			out.write(9);
			return;
		}
		// Null and undefined write only their marker.
		Object value = ((AMFDataItem)data).value;
		if (type == 0)
			writeNumber(out, Double.doubleToLongBits(((Number)value).doubleValue()), 8);
		else if (type == 1)
			out.write(((Boolean)value).booleanValue() ? 1 : 0);
		else if (type == 2)
			writeString(out, (String)value);
	}

	private void writeString(ByteArrayOutputStream out, String value)
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeNumber(out, bytes.length, 2);
		out.write(bytes, 0, bytes.length);
	}

	private void writeNumber(ByteArrayOutputStream out, long value, int len)
	{
		byte[] bytes = new byte[len];
		BufferUtils.longToByteArray(value, bytes, 0, len);
		out.write(bytes, 0, len);
	}
}
