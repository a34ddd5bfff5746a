package com.garbebex.obusdkguizhou.airsync.wx;

/**
 * 命令ID
 *
 */
public class EmCmdId {
	
	/** 无效RRPC */
	public static final int ECI_none = 0x0000;

	/** 客户端认证 */
	public static final int ECI_req_auth = 10001;

	/** 客户端发送请求数据 */
	public static final int ECI_req_sendData = 10002;

	/** 客户端请求初始化OBU数据 **/
	public static final int ECI_req_init = 10003;

	/** 服务器认证返回 */
	public static final int ECI_resp_auth = 20001;

	/** 服务器发送应答数据 */
	public static final int ECI_resp_sendData = 20002;

	/** 返回OBU初始化数据 */
	public static final int ECI_resp_init = 20003;

	/** 服务器推送数据 */
	public static final int ECI_push_recvData = 30001;
	/** 服务器推送视图转换 **/
	public static final int ECI_push_switchView = 30002;
	/** 服务器推送切换后台 **/
	public static final int ECI_push_switchBackgroud = 30003;

	// 解析错误
	public static final int ECI_err_decode = 29999;
	
	/************************** 16进制命令ID **********************************/
	
	/** 0无效RRPC */
	public static final String ECI_none_Hex = "0000";
	
	/** 10001客户端认证 */
	public static final String ECI_req_auth_Hex = Integer.toHexString(ECI_req_auth).toUpperCase();
	
	/** 10002客户端发送请求数据 */
	public static final String ECI_req_sendData_Hex = Integer.toHexString(ECI_req_sendData).toUpperCase();
	
	/** 10003客户端请求初始化OBU数据 **/
	public static final String ECI_req_init_Hex = Integer.toHexString(ECI_req_init).toUpperCase();
	
	/** 20001服务器认证返回 */
	public static final String ECI_resp_auth_Hex = Integer.toHexString(ECI_resp_auth).toUpperCase();

	/** 20002服务器发送应答数据 */
	public static final String ECI_resp_sendData_Hex = Integer.toHexString(ECI_resp_sendData).toUpperCase();

	/** 20003返回OBU初始化数据 */
	public static final String ECI_resp_init_Hex = Integer.toHexString(ECI_resp_init).toUpperCase();

	/** 30001服务器推送数据 */
	public static final String ECI_push_recvData_Hex = Integer.toHexString(ECI_push_recvData).toUpperCase();
	
	/** 30002服务器推送视图转换 **/
	public static final String ECI_push_switchView_Hex = Integer.toHexString(ECI_push_switchView).toUpperCase();
	
	/** 30003服务器推送切换后台 **/
	public static final String ECI_push_switchBackgroud_Hex = Integer.toHexString(ECI_push_switchBackgroud).toUpperCase();

	/** 29999解析错误 */
	public static final String ECI_err_decode_Hex = Integer.toHexString(ECI_err_decode).toUpperCase();

}
