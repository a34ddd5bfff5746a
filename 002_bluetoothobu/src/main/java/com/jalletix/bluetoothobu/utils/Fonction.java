/*
 * Converts between hex strings and byte arrays and reads fixed fields from card answers held as
 * hex. Offsets and lengths count bytes, and field doubles them into hex-character positions.
 * number reads a field as a big-endian integer, and text decodes one as GBK after stripping
 * trailing 00 and FF padding. determine and subBalance take a whole OBU answer frame, and the
 * other sub* readers take card data.
 */
package com.jalletix.bluetoothobu.utils;

import java.nio.charset.Charset;

/**
 * 
 * @ClassName: Fonction
 * @Description:判断OBU应答，并从卡片数据(十六进制)中取出各字段；偏移和长度按字节
 */
public class Fonction {

	/**
	 * 应答帧 结果字节为00 且卡片状态字为9000 时成功
	 */
	public static boolean determine(String frame) {
		// For 010004112233449000XX03 the result byte is chars 2–4, 00. The status word sits just
		// before the check byte and the trailing 03, 9000, so it returns true.
		return "00".equals(frame.substring(2, 4))
				&& "9000".equals(frame.substring(frame.length() - 8, frame.length() - 4));
	}

	/**
	 * 奇数位的十六进制前补0
	 */
	public static String str16(String hex) {
		// Example: F becomes 0F, so a byte count taken as length / 2 comes out right.
		return hex.length() % 2 == 0 ? hex : "0" + hex;
	}

	/**
	 * 金额左补0到8位(4字节)
	 */
	public static String strmoney(String hex) {
		// Pads only, so a value of 8 or more characters comes back unchanged. Example: 64 becomes
		// 00000064.
		StringBuilder money = new StringBuilder(hex);
		while (money.length() < 8) {
			money.insert(0, '0');
		}
		return money.toString();
	}

	public static byte[] hexToBytes(String hex) {
		// An odd-length string loses its last hex digit, since length / 2 rounds down; a non-hex
		// pair throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// %02X prints each byte as two upper-case digits, negative ones included: -1 prints as
			// FF.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	private static String field(String data, int offset, int length) {
		// Example: subCardId's offset 10 and length 10 take hex chars 20–39, which are bytes
		// 10–19.
		return data.substring(2 * offset, 2 * (offset + length));
	}

	/** 高字节在前的整数 */
	private static int number(String data, int offset, int length) {
		// Example: 00002710 gives 10000, which is how subBalance and suba_cbb read a balance.
		return (int) Long.parseLong(field(data, offset, length), 16);
	}

	/** GBK文字，去掉末尾补的00和FF */
	private static String text(String data, int offset, int length) {
		byte[] bytes = hexToBytes(field(data, offset, length));
		int end = bytes.length;
		// Strips only trailing 00 and FF; the same bytes inside the text are kept.
		while (end > 0 && (bytes[end - 1] == 0 || bytes[end - 1] == (byte) 0xFF)) {
			end--;
		}
		return new String(bytes, 0, end, Charset.forName("GBK"));
	}

	// 0015 发行基本数据文件
	public static String subProvider(String data) { return field(data, 0, 8); }
	public static String subCardType(String data) { return field(data, 8, 1); }
	public static String subCardVersion(String data) { return field(data, 9, 1); }
	public static String subCardId(String data) { return field(data, 10, 10); }
	public static String subSignedDate(String data) { return field(data, 20, 4); }
	public static String subExpiredDate(String data) { return field(data, 24, 4); }
	public static String subInfoVehicleNumber(String data) { return text(data, 28, 12); }
	public static String subUserType(String data) { return field(data, 40, 1); }
	public static String subPlateColor(String data) { return field(data, 41, 1); }
	public static String subInfoVehicleMode(String data) { return field(data, 42, 1); }

	/** 余额：整个应答帧，数据从第3字节起 */
	public static int subBalance(String frame) { return number(frame.substring(6), 0, 4); }

	// 圈存初始化应答
	public static int suba_cbb(String data) { return number(data, 0, 4); }
	/**
	 * Load-initialise answer layout: balance 4 bytes, online serial 2, bytes 6–7 skipped, random 4
	 * at offset 8, MAC1 4 at offset 12. subBalance above skips 6 hex chars, the sequence, result
	 * and length bytes, so it reads the first 4 data bytes.
	 */
	public static String suba_no(String data) { return field(data, 4, 2); }
	public static String suba_rnd(String data) { return field(data, 8, 4); }
	public static String suba_m1(String data) { return field(data, 12, 4); }

	// 圈存写卡应答
	public static String subTAC(String data) { return field(data, 0, 4); }

	// 0018 交易记录
	public static String subonlineSn(String data) { return field(data, 0, 2); }
	/**
	 * Only overdrawLimit (3 bytes) and transAmount (4 bytes) become numbers; the other record
	 * fields stay hex.
	 */
	public static int suboverdrawLimit(String data) { return number(data, 2, 3); }
	public static int subtransAmount(String data) { return number(data, 5, 4); }
	public static String subtransType(String data) { return field(data, 9, 1); }
	public static String subterminalNo(String data) { return field(data, 10, 6); }
	public static String subtransDate(String data) { return field(data, 16, 4); }
	public static String subtransTime(String data) { return field(data, 20, 3); }

	// 0019 出入口记录
	public static String subapplicationId(String data) { return field(data, 0, 1); }
	/**
	 * Example: 29 reads as 41.
	 */
	public static int subrecordLength(String data) { return number(data, 1, 1); }
	public static String subapplicationLockFlag(String data) { return field(data, 2, 1); }
	public static String subtollRoadNetworkId(String data) { return field(data, 3, 2); }
	public static String subtollStationId(String data) { return field(data, 5, 2); }
	public static String subtollLaneId(String data) { return field(data, 7, 1); }
	public static String subtimeUnix(String data) { return field(data, 8, 4); }
	public static String subvehicleModel(String data) { return field(data, 12, 1); }
	public static String subpassStatus(String data) { return field(data, 13, 1); }
	public static String subreserve1(String data) { return field(data, 14, 9); }
	public static String substaffNo(String data) { return field(data, 23, 3); }
	public static String submtcSequenceNo(String data) { return field(data, 26, 1); }
	public static String subvehicleNumber(String data) { return text(data, 27, 12); }
	public static String subreserve2(String data) { return field(data, 39, 4); }

	// 0016 持卡人基本数据文件
	public static String subownerId(String data) { return field(data, 0, 1); }
	public static String substaffId(String data) { return field(data, 1, 1); }
	/**
	 * Name and licence number are GBK text with padding stripped; the other owner fields stay hex.
	 */
	public static String subownerName(String data) { return text(data, 2, 20); }
	public static String subownerLicenseNumber(String data) { return text(data, 22, 32); }
	public static String subownerLicenseType(String data) { return field(data, 54, 1); }
}
