/*
 * Frames outgoing bytes into numbered packets of at most 95 data bytes, each starting with 0x33
 * and ending with an XOR check byte, and rebuilds incoming responses. Incoming chunks go through
 * receiveData, which appends them to recBuffer until the length given in the first chunk's header
 * has arrived. getReceiveData then strips the framing and verifies the checks through unpack.
 * resetForReceive must run before each new response, because receiveData reads a header only while
 * mExpLength is zero or less.
 */
package com.garbebex.obusdkguizhou.bluetooth;

import android.util.Log;

import com.garbebex.obusdkguizhou.Tools.UtilTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ObuProtocol {
	private final static String TAG = "ObuProtocol";

	private final static int LENGTH_PER_PACKET = 95;
	private final static int LENGTH_HEADER = 5;
	/**
	 * Static and shared by every caller of pack, so sequence numbers carry on across instances;
	 * write keeps only the low 8 bits, so the value sent wraps after 255.
	 */
	private static int mFrameSn = 0;
	private int mExpLength;
	private int mExpPackets;

	/**
	 * 对发送内容进行打包 51帧序号 帧数+长度 帧内容 BCC
	 * 
	 * @param data
	 *            待发送内容
	 * @return 打包完毕的内容
	 */
	public static byte[] pack(byte[] data) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Example: 200 bytes give 3 packets carrying 95, 95 and 10 bytes; 190 bytes give 2.
		int pn = Math.max(1, (data.length + LENGTH_PER_PACKET - 1) / LENGTH_PER_PACKET);
		int off = 0, len;
		for (int i = 0; i < pn; i++) {
			ByteArrayOutputStream bf = new ByteArrayOutputStream();
			bf.write(0x33); // 包头
			bf.write(mFrameSn); // 帧序号
			mFrameSn++;
			// The first packet carries 0x80 plus the number of packets that follow, and later ones
			// count down to 0; three packets give 0x82, 1, 0, and a single packet gives 0x80.
			if (pn > 1) {
				if (i == 0) {
					bf.write((0x80 | (pn - 1))); // 总包数和包号
				} else {
					bf.write((pn - 1 - i));
				}
			} else {
				bf.write(0x80); // 总包数和包号
			}
			// Only the last packet takes the remainder, which is 0 for empty data, so a single
			// packet with no payload is still sent.
			if (i == pn - 1) {
				len = data.length - off;
			} else {
				len = LENGTH_PER_PACKET;
			}
			bf.write(len); // 数据长度
			bf.write(data, off, len); // 数据内容
			byte[] tmp = bf.toByteArray();
			byte xor = calXor(tmp, 1, tmp.length - 1); // 跳过包头0x33计算XOR
			bf.write(xor);
			off += len;
			baos.write(bf.toByteArray(), 0, bf.size());
		}

		return baos.toByteArray();
	}

	private static byte calXor(byte[] bs, int off, int len) {
		byte ret = 0;
		for (int i = 0; i < len; i++) {
			ret ^= bs[off + i];
		}
		return ret;
	}

	/**
	 * 解包
	 * 
	 * @param data
	 *            待解包内容
	 * @return 解包内容
	 */
	public byte[] unpack(byte[] data) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A full packet takes 100 bytes (95 data plus 5 framing), so 205 bytes count as 3 packets.
		int pn = (data.length + LENGTH_PER_PACKET + 4) / (LENGTH_PER_PACKET + 5);
		int off = 0, len, xor;
		for (int i = 0; i < pn; i++) {
			off += 3; // 跳过前3个字段
			if (off >= data.length) {
				Log.e(TAG, "Length error");
				return null;
			}
			len = data[off++];
			// Requires the data plus one further byte for the check to be present.
			if (len < 0 || off + len >= data.length) {
				Log.e(TAG, "Length error");
				return null;
			}
			baos.write(data, off, len);
			// Starts at the sequence byte, so it covers sequence, packet byte, length and data,
			// the same span pack checks.
			xor = calXor(data, off - 3, len + 3);
			off += len; // 往后移len个字节
			if (xor != data[off++]) {
				Log.e(TAG, "BCC error");
				return null;
			}
		}

		return baos.toByteArray();
	}

	private ByteArrayOutputStream recBuffer = new ByteArrayOutputStream(128);

	public boolean receiveData(final byte[] value) {
		if (value == null) {
			return false;
		}
		try {
			Log.d(TAG, "Receive data " + UtilTool.bytes2HEX(value));
			if (mExpLength <= 0) {
				if (value.length < 4) {
					return false;
				}
				// Expects one packet, its length byte plus the 5 framing bytes, counted across all
				// chunks including this one.
				mExpLength = value[3] + LENGTH_HEADER;
				mExpPackets = 0x7F & value[2];
			}
			recBuffer.write(value);
			mExpLength -= value.length;
			// Returns true only once the expected bytes have all arrived and mExpPackets is zero
			// or less.
			if (mExpLength > 0 || mExpPackets > 0) {
				return false;
			} else {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void resetForReceive() {
		mExpLength = 0;
		mExpPackets = 0;
		recBuffer = new ByteArrayOutputStream(128);
	}

	public byte[] getReceiveData() {
		if (recBuffer.size() > LENGTH_HEADER) {
			try {
				recBuffer.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// Returns the payload with framing removed, or null if any length or check fails.
			return unpack(recBuffer.toByteArray());
		} else {
			return null;
		}
	}

	public int getPacketLength() {
		return LENGTH_PER_PACKET + LENGTH_HEADER;
	}
}
