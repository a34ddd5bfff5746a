package com.jalletix.bluetoothobu.utils;

/**
 * 
 * @ClassName: PackageCommand
 * @Description:组装发给OBU和卡片的命令(十六进制)
 */
public class PackageCommand {

	/**
	 * 组装一帧命令: 序号 类型(1卡片 7OBU设置) 方式(0 APDU 1复位 3超时时间) 长度 数据 [异或校验]
	 */
	public static String Commends(String data, int count, int type, int mode, boolean check) {
		data = Fonction.str16(data);
		String frame = String.format("%02X%02X%02X%02X", count & 0xFF, type, mode, data.length() / 2) + data;
		if (check) {
			byte xor = 0;
			for (byte b : Fonction.hexToBytes(frame)) {
				xor ^= b;
			}
			frame += String.format("%02X", xor);
		}
		return frame;
	}

	/**
	 * 圈存初始化 INITIALIZE FOR LOAD: 金额4字节，终端机编号6字节
	 */
	public static String saveInitialize(String amount, String terminalNo, String procType, String keyIndex) {
		return "805000" + procType + "0B" + keyIndex + amount + terminalNo + "10";
	}

	/**
	 * 圈存写卡 CREDIT FOR LOAD: 日期时间 yyyyMMddHHmmss 7字节，MAC2 4字节
	 */
	public static String executWriteCard(String dateTime, String mac2) {
		return "805200000B" + dateTime + mac2 + "04";
	}

	/**
	 * 校验PIN VERIFY
	 */
	public static String PIN(String pin) {
		return "00200000" + String.format("%02X", pin.length() / 2) + pin;
	}

	/**
	 * 读0018交易记录第n条(23字节) READ RECORD
	 */
	public static String readTerminalTransaction(String n) {
		return "00B2" + n + "C417";
	}
}
