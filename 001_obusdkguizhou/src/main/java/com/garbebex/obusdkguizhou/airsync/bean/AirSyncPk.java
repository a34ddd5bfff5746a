package com.garbebex.obusdkguizhou.airsync.bean;

import com.google.protobuf.GeneratedMessage;
import com.garbebex.obusdkguizhou.Tools.UtilTool;

/**
 * wx空中同步16进制报文
 */
public class AirSyncPk 
{
	
	/**
	 * The two shorter constructors keep these defaults for magic number and version.
	 */
	private String magicNumber = "FE";//魔数1字节
	private String version = "01";//版本号1字节
	/**
	 * Not computed from the body here; whoever sets it must keep it matching the joined output.
	 */
	private String totalLen;//报文总长度(包含：魔数~报文体)2字节
	private String emCmId;//命令ID2字节
	private int seq;//序列号2字节
	private GeneratedMessage protobody;
	/**
	 * 空构造方法
	 */
	public AirSyncPk()
	{
		
	}
	/**
	 * 非全参构造方法
	 * @param seq
	 * @param emCmId
	 * @param totalLen
	 */
	public AirSyncPk(int seq, String emCmId, String totalLen) 
	{
		
		this.seq = seq;
		this.emCmId = emCmId;
		this.totalLen = totalLen;
	}
	/**
	 * 非全参构造方法
	 * @param totalLen
	 * @param emCmId
	 * @param seq
	 * @param protoFactory
	 */
	public AirSyncPk(String totalLen, String emCmId, int seq, GeneratedMessage protoFactory) 
	{
		
		this.totalLen = totalLen;
		this.emCmId = emCmId;
		this.seq = seq;
		this.protobody = protoFactory;
	}
	
	/**
	 * 全参构造方法
	 * @param magicNumber
	 * @param version
	 * @param totalLen
	 * @param emCmId
	 * @param seq
	 * @param protoFactory
	 */
	public AirSyncPk(String magicNumber, String version, String totalLen, String emCmId, int seq, GeneratedMessage protoFactory) 
	{
		
		this.magicNumber = magicNumber;
		this.version = version;
		this.totalLen = totalLen;
		this.emCmId = emCmId;
		this.seq = seq;
		this.protobody = protoFactory;
	}
	
	/**
	 * protobuffer实体
	 * @param protoBody
	 */
	public void setProtoBody(GeneratedMessage protoBody)
	{
		this.protobody = protoBody;
	}
	
	/**
	 * protobuffer实体
	 * @return
	 */
	public GeneratedMessage getProtoBody()
	{
		return this.protobody;
	}
	
	/**
	 * 魔数
	 * @param magicNumber
	 */
	public void setMagicNumber(String magicNumber)
	{
		this.magicNumber = magicNumber;
	}
	
	/**
	 * 版本号
	 * @param version
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	/**
	 * 报文总长度
	 * @param totalLen
	 */
	public void setTotalLen(String totalLen)
	{
		this.totalLen = totalLen;
	}
	
	/**
	 * 命令ID
	 * @param emCmId
	 */
	public void setEmCmId(String emCmId)
	{
		this.emCmId = emCmId;
	}
	
	/**
	 * 序列号
	 * @param seq
	 */
	public void setSeq(int seq)
	{
		this.seq = seq;
	}
	
	/**
	 * 魔数
	 * @return
	 */
	public String getMagicNumber()
	{
		return this.magicNumber;
	}
	
	/**
	 * 版本号
	 * @return
	 */
	public String getVersion()
	{
		return this.version;
	}
	
	/**
	 * 总长度
	 * @return
	 */
	public String getTotalLen()
	{
		return this.totalLen;
	}
	
	/**
	 * 命令ID
	 * @return
	 */
	public String getEmCmId()
	{
		return this.emCmId;
	}
	
	/**
	 * 序列号
	 * @return
	 */
	public int getSeq()
	{
		return this.seq;
	}
	
	/**
	 * 全参toString
	 */
	@Override
	public String toString() 
	{
		// Pads seq to four hex digits for the 2-byte field: seq 10 gives "A", then "000A". Values
		// above 0xFFFF stay longer than four digits, and a negative seq gives eight.
		String seqStr = Integer.toHexString(seq).toUpperCase();
		while (seqStr.length() < 4) 
		{
			seqStr = "0" + seqStr;
		}
		// Fields are joined unchanged, so totalLen and emCmId must already be four-digit uppercase
		// hex (10001 is "2711"). protobody must be set first, or this throws NullPointerException.
		String sqb =  this.magicNumber+this.version+this.totalLen+this.emCmId+seqStr+UtilTool.bytes2HEX(this.protobody.toByteArray());
		return sqb;
	}
}
