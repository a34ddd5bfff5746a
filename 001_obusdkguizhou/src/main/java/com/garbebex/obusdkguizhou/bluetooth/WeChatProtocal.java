/*
 * Packs outgoing data into packets that start with 0x33 and end with an XOR check, as ObuProtocol
 * does. It also collects multi-chunk responses whose total length sits big-endian in bytes 2 and 3
 * of the first chunk. receiveData appends each chunk to recBuffer, counting bytes down and, for
 * chunks starting 0xFE 0x01, tracking a packet count. getReceiveData hands back the raw
 * accumulated bytes without unpacking. resetForReceive must be called between responses so the
 * next chunk is read as a header.
 */
package com.garbebex.obusdkguizhou.bluetooth;

import android.util.Log;

import com.garbebex.obusdkguizhou.Tools.UtilTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WeChatProtocal {
	private final static String TAG = "WeChatProtocal";

	private final static int LENGTH_PER_PACKET = 95;
	private final static int LENGTH_HEADER = 8;
	/**
	 * Kept per instance, unlike in ObuProtocol; only the low 8 bits are sent.
	 */
	private int mFrameSn = 0;
	private int mExpLength;
	private int mExpPackets;

	/**
	 * 对发送内容进行打包 51帧序号 帧数+长度 帧内容 BCC
	 * 
	 * @param data
	 *            待发送内容
	 * @return 打包完毕的内容
	 */
	public byte[] pack(byte[] data) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int pn = Math.max(1, (data.length + LENGTH_PER_PACKET - 1) / LENGTH_PER_PACKET);
		int off = 0, len;
		for (int i = 0; i < pn; i++) {
			ByteArrayOutputStream bf = new ByteArrayOutputStream();
			bf.write(0x33); // 包头
			bf.write(mFrameSn); // 帧序号
			mFrameSn++;
			// A single packet writes 0 here where ObuProtocol writes 0x80; three packets still
			// give 0x82, 1, 0.
			if (pn > 1) {
				if (i == 0) {
					bf.write((0x80 | (pn - 1))); // 总包数和包号
				} else {
					bf.write((pn - 1 - i));
				}
			} else {
				bf.write(0); // 总包数和包号
			}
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

	private byte calXor(byte[] bs, int off, int len) {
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
		// Each packet is its data plus 5 bytes (0x33, sequence, packet byte, length, check); a last
		// packet of 0 to 99 bytes counts as one.
		int pn = (data.length + LENGTH_PER_PACKET + 4) / (LENGTH_PER_PACKET + 5);
		int off = 0, len, xor;
		for (int i = 0; i < pn; i++) {
			off += 3; // 跳过前3个字段
			if (off >= data.length) {
				Log.e(TAG, "Length error");
				return null;
			}
			len = data[off++];
			// Needs room for the data and the trailing check byte.
			if (len < 0 || off + len >= data.length) {
				Log.e(TAG, "Length error");
				return null;
			}
			baos.write(data, off, len);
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
				// Bytes are read unsigned, big-endian. Example: byte 2 = 1 and byte 3 = 16 give
				// 256 + 16 = 272 bytes expected.
				mExpLength = (value[3] & 0xFF) + ((value[2] & 0xFF) << 8);
			}

			// A chunk starting 0xFE 0x01 whose byte 14 is above 128 sets the count to that byte's
			// low 7 bits, but only while no count is pending. For example, 0x83 gives 3, and each
			// later 0xFE 0x01 chunk takes one off.
			if (mExpPackets <= 0 && value.length > LENGTH_HEADER + 6
					&& (value[0] & 0xFF) == 254 && (value[1] & 0xFF) == 1
					&& (value[LENGTH_HEADER + 6] & 0xFF) > 128) {
				mExpPackets = 0x7F & value[LENGTH_HEADER + 6];
			} else if (value.length > 1 && (value[0] & 0xFF) == 254 && (value[1] & 0xFF) == 1) {
				mExpPackets--;
			}
			recBuffer.write(value);
			// Every byte of the chunk, header included, is taken off the expected length.
			mExpLength -= value.length;
			// Both the byte count and the packet count must be used up before the response counts
			// as complete.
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
			// The framing stays in place, because unpack is not applied here.
			return recBuffer.toByteArray();
		} else {
			return null;
		}
	}

	public int getPacketLength() {
		// Gives 95 plus 8, that is 103.
		return LENGTH_PER_PACKET + LENGTH_HEADER;
	}
}
