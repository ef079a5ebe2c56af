/*
 * Reads and writes tag-length-value records held as hex strings. Each record is one tag byte, one
 * length byte read as unsigned 0–255, then that many value bytes. parseTlvs turns hex into bytes
 * for parseTlvBytes, and findTlv and getValueHex look up a tag. updateTlvHex and updateTlvBytes
 * parse, then replace or append one record through putTlv and re-encode the whole list with
 * encodeTlvs.
 */
package app.center.command;

import android.text.TextUtils;

import com.blankj.utilcode.util.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * TLV (type length value 三元组)
 */
public class TlvData {

    public byte tag;
    public byte length;
    public byte[] value;

	public static String withSeparator(String hexstr, String separator) {
        String result = "";

        if (hexstr == null || hexstr.length() < 1) {
            return result;
        }

        // Whitespace is stripped and an odd length is padded with a trailing 0, so "A1 B2C" with
        // ":" becomes "A1:B2:C0".
        hexstr = hexstr.replaceAll("\\s*", "");
        // 如果为奇数则补充一个0
        if (hexstr.length() % 2 != 0) {
            hexstr += "0";
        }

        if (TextUtils.isEmpty(separator))
            return hexstr;

        int len = hexstr.length();

        for (int i = 0; i < len; i += 2) {
            // 每两个字符描述一个字节
            result += hexstr.substring(i, i + 2);
            if (i + 2 < len)
                result += separator;
        }
        return result;
    }

	public static TlvData findTlv(String data, byte tag) {
		return findByTag(parseTlvs(data), tag);
	}

	public static TlvData findByTag(List<TlvData> list, byte tag) {
		for (TlvData each : list)
			if (each.tag == tag)
				return each;
		return null;
	}

	public static String getValueHex(String data, byte tag, String sep) {
		TlvData t = findTlv(data, tag);
		if (t == null)
			return "";
		return toHex(t.value, sep);
	}

    public static String toHex(byte[] array, String sep) {
        if ((array == null) || (array.length < 1))
            return "";

        // %02X on a byte prints its unsigned form, so {0x0A, (byte) 0xFF} with " " gives "0A FF".
        String v = String.format("%02X", array[0]);
        String format = sep + "%02X";
        for (int i = 1; i < array.length; i++) {
            v += String.format(format, array[i]);
        }
        return v;
    }

	public static List<TlvData> parseTlvs(String hexstr) {
		if (TextUtils.isEmpty(hexstr) || hexstr.length() < 2)
			return new ArrayList<>();

		// Characters are decoded two at a time, so an odd trailing character is ignored and a
		// non-hex pair throws NumberFormatException.
		int l = hexstr.length() / 2;
		byte[] data = new byte[l];
		for (int i = 0; i < l; i++) {
			int j = i * 2;
			data[i] = (byte) Integer.parseInt(hexstr.substring(j, j + 2), 16);
		}

		return parseTlvBytes(data);
	}

    public TlvData(byte tag, byte length) {
        this(tag, length, null);
    }

    public TlvData(byte tag, byte length, byte[] value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

	public static List<TlvData> parseTlvBytes(byte[] data) {
		List<TlvData> list = new ArrayList<TlvData>();
		if (data == null || data.length < 2)
			return list;

		int i = 0;
		// Each pass needs a tag and a length byte, so a lone trailing byte is dropped. A length
		// running past the end is zero-padded: 01 03 AA yields tag 01 with value AA 00 00. Length
		// 0 leaves value null, which toHex encodes as nothing.
		while (i < data.length - 1) {
			TlvData t = new TlvData(data[i], data[i + 1]);
			int len = t.length & 0xFF;
			if (len > 0) {
				t.value = new byte[len];
				for (int k = 0; k < len; k++)
					if (i + 2 + k < data.length)
						t.value[k] = data[i + 2 + k];
					else
						t.value[k] = 0;
			}
			i += 2 + len;

			list.add(t);
		}

		return list;
	}

	public static String updateTlvHex(String data, byte tag, String value) {
		List<TlvData> dlist = parseTlvs(data);
		value                                       = value.replaceAll("\\s*", "");
		if (value.length() % 2 != 0)                    value += "0";
		// For data "0102AABB", tag 02 and value "C", the value becomes "C0" and the result is
		// "0102AABB0201C0".
		return putTlv(dlist, tag, ConvertUtils.hexString2Bytes(value));
	}

	public static String updateTlvBytes(String data, byte tag, byte[] value) {
		return putTlv(parseTlvs(data), tag, value);
	}

	public static String putTlv(List<TlvData> list, byte tag, byte[] value) {

		// An existing tag is updated in place, keeping its position, and the caller's list is
		// modified; a new tag goes to the end. The length is cast to a byte, so a 256-byte value
		// is stored with length 00.
		TlvData t = findByTag(list, tag);
		if (t == null) {
			list.add(new TlvData(tag, (byte) value.length, value));
		} else {
			t.length = (byte) value.length;
			t.value = value;
		}

		return encodeTlvs(list);
	}

	public static String encodeTlvs(List<TlvData> list) {
		StringBuilder sb = new StringBuilder();

		for (TlvData t : list) {
			sb.append(String.format("%02X", t.tag));
			sb.append(String.format("%02X", t.length));
			sb.append(toHex(t.value, ""));
		}

		return sb.toString();
	}

}
