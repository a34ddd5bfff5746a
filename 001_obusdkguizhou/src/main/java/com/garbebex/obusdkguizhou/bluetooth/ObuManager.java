/*
 * Drives one BLE link to an OBU: it finds or accepts a device, opens a GATT connection, picks the
 * service and characteristics, then exchanges request and reply frames. Public calls run on the
 * caller's thread and block in waitForResponse by polling waitingFlag. GATT callbacks, the scan
 * callback and ObuHandler, which runs on its own HandlerThread, clear that flag when the link is
 * ready, when a full reply has arrived, or when a delayed timeout message fires. Outgoing frames
 * go out in writes of at most 20 bytes, and each later chunk is sent from onCharacteristicWrite.
 * Incoming data goes to ObuProtocol or WeChatProtocal, depending on whether discovery saw the
 * WeChat service UUID.
 */
package com.garbebex.obusdkguizhou.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garbebex.obusdkguizhou.Tools.UtilTool;
import com.garbebex.obusdkguizhou.airsync.WXProtoUtil;
import com.garbebex.obusdkguizhou.airsync.WatchWxProtoUtil;
import com.garbebex.obusdkguizhou.airsync.bean.AirSyncPk;
import com.garbebex.obusdkguizhou.airsync.protobody.AuthRequestFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.InitRequestFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A process-wide singleton whose fields are shared by caller threads, the GATT callback thread and
 * the handler thread.
 */
public class ObuManager {

	private static final String TAG = "ObuManager";

	/**
	 * Only compared against discovered service UUIDs to select the WeChat protocol; it is never
	 * passed to getService.
	 */
	private static final String SRV_UUID_WECHAT = "0000fee7-0000-1000-8000-00805f9b34fb";
	/**
	 * Defaults that listService restores at every discovery before it may overwrite srvUuid,
	 * chrWriteUuid and chrReadUuid.
	 */
	private static final String SRV_UUID = "0000fee9-0000-1000-8000-00805f9b34fb";
	private static final String CHR_WRITE_UUID = "d44bc439-abfd-45a2-b575-925416129600";
	private static final String CHR_READ_UUID = "d44bc439-abfd-45a2-b575-925416129601";

	/**
	 * Only meaningful while mBleGatt is non-null; isConnected checks both.
	 */
	private boolean mConnected = false;

	private Context   mContext;
	private BluetoothGatt mBleGatt;
	private BluetoothGattCharacteristic mBleWriter, mBleReader; 
	private Handler   mHandler;
	/**
	 * Wait limit in milliseconds for connect, send and auth waits: 10*1000 = 10000 ms.
	 */
	private int       mTimeout = 10*1000; 
	/**
	 * Number of resends allowed after a send timeout; with 0, the first timeout ends the wait.
	 */
	private int       mRetry = 0;
	private int       mRetryTimes;

	private ObuProtocol   mProtocol;
	private WeChatProtocal mWeChatProtocal;

	/**
	 * The frame currently being written, and how many of its bytes have already been handed to
	 * writeCharacteristic.
	 */
	private byte[] mSendBuffer;
	private int    mSendOffset;

	private static ObuManager mInstance;

	/**
	 * These four are rewritten by listService on each successful service discovery.
	 */
	private boolean isWeChatProtocal = false;
	private String srvUuid = SRV_UUID;
	private String chrWriteUuid = CHR_WRITE_UUID;
	private String chrReadUuid = CHR_READ_UUID;

	/**
	 * Creates the instance on first use with the application context; later calls ignore their
	 * argument.
	 */
	public static ObuManager getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new ObuManager(context.getApplicationContext());
		}
		return mInstance;
	}
	//得到WxAuth请求后返回的结果
	public byte[] getWxAuthReqResult() {
		// If WeChatProtocal already holds data, for example a request the device pushed after
		// indications were enabled, it returns at once; otherwise it waits up to mTimeout for
		// MSG_BLE_AUTH_TIMEOUT or a completed frame.
		waitingFlag = true;
		if (mWeChatProtocal.getReceiveData() == null) {
			mHandler.sendEmptyMessageDelayed(MSG_BLE_AUTH_TIMEOUT, mTimeout);
			waitForResponse();
			mHandler.removeMessages(MSG_BLE_AUTH_TIMEOUT);
		}
		return mWeChatProtocal.getReceiveData();
	}

	private ObuManager(Context context) {
		mContext = context;
		mProtocol = new ObuProtocol();
		mWeChatProtocal = new WeChatProtocal();
		// The handler thread processes timeouts and forwarded GATT events while the caller thread
		// is parked in waitForResponse.
		HandlerThread thread = new HandlerThread("Bluetooth Handler Thread");
		thread.start();
		mHandler = new ObuHandler(thread.getLooper());
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Closes any previous GATT, then blocks until the discovery message marks the link connected
	 * or the connect timeout closes it; the result is isConnected().
	 */
	public boolean connect(BluetoothDevice bluetoothDevice) {
		if (bluetoothDevice == null) {
			Log.w(TAG, "No bluetooth device to connnect");
			return false;
		}


		if (mBleGatt != null) {
			refreshDeviceCache(mBleGatt);
			mBleGatt.close();
		}
		setConnected(false);
		// Set before connectGatt, so a fast callback that clears the flag is not overwritten
		// afterwards.
		waitingFlag = true;
		mBleGatt = bluetoothDevice.connectGatt(mContext, false, bleGattCB);

		// Drops a timeout left from an earlier attempt before arming a new one.
		mHandler.removeMessages(MSG_BLE_CONNECT_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_BLE_CONNECT_TIMEOUT, mTimeout);
		waitForResponse();
		mHandler.removeMessages(MSG_BLE_CONNECT_TIMEOUT);
		Log.i(TAG, "当前连接的协议是微信？" + isWeChatProtocal);
		return isConnected();
	}

	public boolean isWeChatProtocal()
	{
		return isWeChatProtocal;
	}

	/** 
	 * 清除蓝牙设备缓存
	 * 
	 * @param gatt BluetoothGatt
	 * @return boolean
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
		// Calls the hidden BluetoothGatt.refresh by reflection; any exception is logged and gives
		// false, and neither caller uses the result.
		try {  
			Method refresh = gatt.getClass().getMethod("refresh");  
			if (refresh != null) {  
				return (Boolean) refresh.invoke(gatt);  
			}  
		}  
		catch (Exception e){  
			Log.e(TAG, "An exception occured while refreshing device");  
		}  
		return false;  
	}  

	/**
	 * Nulling mBleGatt makes isConnected false whatever mConnected holds.
	 */
	public void disconnect() {
		if (mBleGatt != null) {
			mBleGatt.close();
			mBleGatt = null;
		}
		setConnected(false);
	}

	public void setTimeout(int millisecond) {
		mTimeout = millisecond; 
	}

	public void setRetry(int retry) {
		mRetry = retry;
	}

	//发送APDU指令
	public synchronized byte[] sendAndReceive(byte[] indata) {
		if (!isConnected()) {
			Log.d(TAG, "Device has not been connected");
			return null;
		}
		byte[] packet = ObuProtocol.pack(indata);
		mRetryTimes = 0;
		mProtocol.resetForReceive();
		// Armed before the first write, so a write that never completes still ends the wait.
		mHandler.removeMessages(MSG_BLE_SEND_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_BLE_SEND_TIMEOUT, mTimeout);
		waitingFlag = true;
		sendToBle(packet);

		waitForResponse();

		mHandler.removeMessages(MSG_BLE_SEND_TIMEOUT);
		return mProtocol.getReceiveData();
	}
	//发送CosApdu指令（微信）
	public synchronized byte[] sendAndReciveWX(byte[] indata) {
		if (!isConnected()) {
			Log.d(TAG, "Device has not been connected");
			return null;
		}

		isMultiHex = false;
		mRetryTimes = 0;
		mWeChatProtocal.resetForReceive();
		mHandler.removeMessages(MSG_BLE_SEND_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_BLE_SEND_TIMEOUT, mTimeout);
		waitingFlag = true;
		sendToBle(indata);

		waitForResponse();

		mHandler.removeMessages(MSG_BLE_SEND_TIMEOUT);
		return mWeChatProtocal.getReceiveData();
	}

	private boolean isMultiHex = false;
	private List<byte[]> dataSecond = null;
	//发送多帧CosApdu指令（微信）
	public synchronized byte[] sendAndReciveWXTest(byte[] indata,byte[]... data2) {
		dataSecond = new ArrayList<>(Arrays.asList(data2));
		if (!isConnected()) {
			Log.d(TAG, "Device has not been connected");
			return null;
		}

		isMultiHex = true;
		mRetryTimes = 0;
		mWeChatProtocal.resetForReceive();
		mHandler.removeMessages(MSG_BLE_SEND_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_BLE_SEND_TIMEOUT, mTimeout);
		waitingFlag = true;
		sendToBle(indata);

		waitForResponse();

		mHandler.removeMessages(MSG_BLE_SEND_TIMEOUT);
		return mWeChatProtocal.getReceiveData();
	}

	// 发送前置位，应答可能在开始等待之前就已到达
	volatile boolean waitingFlag;
	//等待
	private void waitForResponse() {
		try {
			while (waitingFlag) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	//等待清除
	private void clearWaiting() {
		waitingFlag = false;
	}
	//发送到蓝牙
	private void sendToBle(byte[] wxData) {
		mSendBuffer = wxData;  
		int dataLen = (mSendBuffer.length < 20) ? mSendBuffer.length : 20;
		byte[] sendData = Arrays.copyOf(mSendBuffer, dataLen);
		mSendOffset = dataLen;
		Log.i(TAG, "Send to reader " + UtilTool.bytes2HEX(sendData));
		mBleWriter.setValue(sendData);
		mBleGatt.writeCharacteristic(mBleWriter);

	}
	//再次发送到蓝牙
	private void resendToBle() {
		mRetryTimes++;
		Log.d(TAG, "Resend to BLE " + mRetryTimes);
		sendToBle(mSendBuffer);
	}

	public boolean isConnected() {
		if (mBleGatt == null) {
			return false;
		}
		return mConnected;
	}
	//设置是否连接
	private void setConnected(boolean connected) {
		mConnected = connected;
	}

	/**
	 * Used when the stack reports STATE_DISCONNECTED; it logs the device name before closing.
	 */
	private void disconnectDevice() {
		if (mBleGatt != null) {
			Log.i(TAG, "Disconnected " + mBleGatt.getDevice().getName());
			mBleGatt.close();
			mBleGatt = null;
		}
		setConnected(false);
	}

	/**
	 * Handles forwarded GATT events and all timeouts one at a time on the handler thread.
	 */
	private class ObuHandler extends Handler {
		public ObuHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BLE_SRV_STATUS_CHANGED: {
				// The callback posts status as arg1 and newState as arg2, so this value is the new
				// connection state.
				int status = msg.arg2;
				mBleGatt = (BluetoothGatt) msg.obj;
				if (status == BluetoothProfile.STATE_CONNECTED) {
					// The result arrives in onServicesDiscovered, which posts
					// MSG_BLE_SRV_DISCOVER.
					mBleGatt.discoverServices();
				} else if (status == BluetoothProfile.STATE_DISCONNECTED) {
					disconnectDevice();
				}
				break;
			}
			case MSG_BLE_SRV_DISCOVER:
				BluetoothGattService service = mBleGatt.getService(UUID.fromString(srvUuid));
				// Each early return here leaves waitingFlag set, so connect waits until its
				// timeout fires.
				if (service == null) {
					Log.e(TAG, "Can not get Service, UUID " + srvUuid);
					return;
				}
				mBleWriter = service.getCharacteristic(UUID.fromString(chrWriteUuid));
				mBleReader = service.getCharacteristic(UUID.fromString(chrReadUuid));

				if (mBleWriter == null) {
					Log.e(TAG, "Can not get Write Characteristic");
					return;
				}
				if (mBleReader == null) {
					Log.e(TAG, "Can not get Read Characteristic");
					return;
				}
				Log.d(TAG, "Writer: type " + mBleWriter.getWriteType() + ", " + mBleWriter.getDescriptors().size());
				Log.d(TAG, "Reader: type " + mBleReader.getWriteType() + ", " + mBleReader.getDescriptors().size());


				// setCharacteristicNotification enables delivery on the phone side; the descriptor
				// writes below ask the device to start sending.
				boolean isEnableNotification = mBleGatt.setCharacteristicNotification(mBleReader, true);
				if (isEnableNotification) {
					List<BluetoothGattDescriptor> descriptorList = mBleReader.getDescriptors();
					if (descriptorList != null && descriptorList.size() > 0) {
						for (BluetoothGattDescriptor descriptor : descriptorList) {
							if (isWeChatProtocal) {
								//微信透传协议使用Indication方式
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							} else {
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							}
							mBleGatt.writeDescriptor(descriptor);
						}
					}
				}
				Log.i(TAG, "Connected " + mBleGatt.getDevice().getName());
				setConnected(true);
				clearWaiting();
				break;
			// Closing and nulling the GATT makes connect return false once it is unblocked.
			case MSG_BLE_CONNECT_TIMEOUT:
				if (mBleGatt != null) {
					Log.i(TAG, "Connect failed " + mBleGatt.getDevice().getName());
					mBleGatt.close();
					mBleGatt = null;
				}
				setConnected(false);
				clearWaiting();
				break;
			case MSG_BLE_SEND_TIMEOUT:
				// With mRetry = 2, the first two timeouts resend (mRetryTimes becomes 1 and then
				// 2) and the third ends the wait, so there are three sends in all. A dropped link
				// ends the wait at once.
				if (mRetryTimes >= mRetry || !isConnected()) {
					Log.d(TAG, "Send data timeout ");
					clearWaiting();
				} else {
					mHandler.removeMessages(MSG_BLE_SEND_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(MSG_BLE_SEND_TIMEOUT, mTimeout);
					resendToBle();
				}
				break;
			case MSG_BLE_SCAN_TIMEOUT:
				// mBluetoothDevice is not cleared here, so it keeps whatever an earlier scan
				// found.
				stopScan();
				clearWaiting();
				break;
			case MSG_BLE_AUTH_TIMEOUT:
				clearWaiting();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Connection and discovery events are forwarded to the handler; writes and incoming data are
	 * handled directly on the callback thread.
	 */
	private BluetoothGattCallback bleGattCB = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			mHandler.obtainMessage(MSG_BLE_SRV_STATUS_CHANGED, status, newState, gatt).sendToTarget();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.w(TAG, "onServicesDiscovered received: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				/* call for list service */
				listService(gatt.getServices());
				mHandler.obtainMessage(MSG_BLE_SRV_DISCOVER, status, 0, gatt).sendToTarget();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicRead received: " + status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicWrite received: " + status + " 数据：" + UtilTool.bytes2HEX(characteristic.getValue()));

			// A failed write sends nothing more; the send timeout then resends the whole frame.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (mSendOffset == mSendBuffer.length) {
					Log.i(TAG, "一帧蓝牙指令发完了");
					if(isMultiHex)
					{
						Log.d(TAG, "还有别的帧的蓝牙指令也要发送");
						// sendToBle replaces mSendBuffer and resets the offset; isMultiHex stays
						// true while frames remain in the queue.
						sendToBle(dataSecond.remove(0));
						isMultiHex = !dataSecond.isEmpty();
					}
					// Send the whole data finished
				} else if (mSendOffset < mSendBuffer.length) {
					// Pauses 50 ms on the callback thread when the offset reaches a multiple of
					// the protocol's packet length; if that length were 40, the pauses would come
					// after 40 and 80 bytes.
					if (!isWeChatProtocal && mSendOffset % mProtocol.getPacketLength() == 0) {
						/* Wait short while for obu handle received data */
						try {
							Log.d(TAG, "Packet interval, wait short while for obu process");
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(isWeChatProtocal && mSendOffset % mWeChatProtocal.getPacketLength() == 0)
					{
						try {
							Log.d(TAG, "Packet interval, wait short while for obu process");
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// For a 45-byte frame at offset 20, 25 bytes remain, so 20 are sent and the
					// offset becomes 40; the next callback sends 5 and reaches 45.
					int length = mSendBuffer.length - mSendOffset;
					int dataLen = length < 20 ? length : 20;
					byte[] sendData = Arrays.copyOfRange(mSendBuffer, mSendOffset, mSendOffset + dataLen);
					mSendOffset += dataLen;
					Log.i(TAG, "写入的数据是：" + UtilTool.bytes2HEX(sendData));
					mBleWriter.setValue(sendData);
					mBleGatt.writeCharacteristic(mBleWriter);
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorRead received: " + status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite received: " + status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "onCharacteristicChanged received: " + characteristic.getUuid().toString());
			byte[] data = characteristic.getValue();
			// receiveData builds up chunks and returns true only when a whole reply is present,
			// and only that releases the waiting caller.
			if (!isWeChatProtocal && mProtocol.receiveData(data)) {
				Log.d(TAG,"不是微信协议");
				clearWaiting();
			}else if (isWeChatProtocal && mWeChatProtocal.receiveData(data)) {
				Log.d(TAG,"是微信协议");
				clearWaiting();
			}
		}
	};

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice;
	/**
	 * Message codes for ObuHandler; they only need to differ from each other.
	 */
	private static final int MSG_BLE_SRV_DISCOVER       = 86245868;
	private static final int MSG_BLE_SRV_STATUS_CHANGED = 60965321;
	private static final int MSG_BLE_CONNECT_TIMEOUT    = 98632014;
	private static final int MSG_BLE_SEND_TIMEOUT       = 76508921;
	private static final int MSG_BLE_SCAN_TIMEOUT       = 11111;
	private static final int MSG_BLE_AUTH_TIMEOUT       = 22222;
	//打印服务与特征值列表
	private void listService(List<BluetoothGattService> services) {
		Log.d(TAG, "Service size " + services.size());
		// 每次连接从默认值开始，不沿用上一个OBU的协议和UUID
		isWeChatProtocal = false;
		srvUuid = SRV_UUID;
		chrWriteUuid = CHR_WRITE_UUID;
		chrReadUuid = CHR_READ_UUID;
		mWeChatProtocal.resetForReceive();
		for (BluetoothGattService bluetoothGattService : services) {
			Log.d(TAG, "UUID " + bluetoothGattService.getUuid().toString() + ", type " + bluetoothGattService.getType());
			/* use the last primary service */
			if (bluetoothGattService.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY) {
				srvUuid = bluetoothGattService.getUuid().toString();
			}

			if (bluetoothGattService.getUuid().toString().equals(SRV_UUID_WECHAT)) {
				isWeChatProtocal = true;
				Log.d(TAG, "使用微信蓝牙协议");
			}else
			{
				Log.d(TAG, "使用普通蓝牙协议");
			}
			List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();		
			Log.d(TAG, "Characteristic size " + characteristics.size());
			for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
				Log.d(TAG, "Characteristic UUID " + bluetoothGattCharacteristic.getUuid().toString() + ", Property " + bluetoothGattCharacteristic.getProperties());
				// A characteristic with both write and indicate properties counts only as the
				// writer.
				if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
					chrWriteUuid = bluetoothGattCharacteristic.getUuid().toString();
				} else if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
					chrReadUuid = bluetoothGattCharacteristic.getUuid().toString();
				}
			}
			Log.d(TAG, "--------------------------");
		}
	}
	//微信协议
	public void authWX() {
		/* Auth request from device */
		byte[] authReqData = getWxAuthReqResult();
		if (authReqData == null) {
			Log.e(TAG, "get authReq error");
			return;
		}

		AirSyncPk mAuthReqAirSyncPk = WXProtoUtil.unPack(authReqData);
		Log.i(TAG, "设备登录请求数据是" + UtilTool.bytes2HEX(authReqData) );
		Log.i(TAG, "设备登录请求数据长度是" + mAuthReqAirSyncPk.getTotalLen());
		AuthRequestFactory.AuthRequest authReq = (AuthRequestFactory.AuthRequest) mAuthReqAirSyncPk.getProtoBody();
		Log.i(TAG, "设备登录请求数据MacAddress=" + UtilTool.bytes2HEX(authReq.getMacAddress().toByteArray()));
		Log.i(TAG,"蓝牙设备请求登录的编号是" + mAuthReqAirSyncPk.getSeq());
		/* Response auth to device */
		String authCmd = WatchWxProtoUtil.getDefaultAuthResponseCmd(mAuthReqAirSyncPk.getSeq());
		Log.i(TAG, "App发给蓝牙设备的登录请求命令是" + authCmd );
		byte[] initData = sendAndReciveWX(UtilTool.string2Bytes(authCmd));
		if (initData == null) {
			Log.e(TAG, "get initReq error");
			return;
		}
		Log.i(TAG,"蓝牙设备初始化请求数据是"+ UtilTool.bytes2HEX(initData));
		AirSyncPk initResultAirSyncPk = WXProtoUtil.unPack(initData);
		Log.i(TAG, initResultAirSyncPk.getEmCmId() + "");
		InitRequestFactory.InitRequest initRequest ;
		// The init body is logged only when it is an InitRequest; the response is sent either way,
		// using the packet's sequence number.
		if(initResultAirSyncPk.getProtoBody() instanceof InitRequestFactory.InitRequest){
			initRequest = (InitRequestFactory.InitRequest)initResultAirSyncPk.getProtoBody();
			Log.i(TAG, "蓝牙设备初始化请求数据是Challenge=" + UtilTool.bytes2HEX(initRequest.getChallenge().toByteArray()));
			Log.i(TAG, "蓝牙设备初始化请求数据是RespFieldFilter= " + UtilTool.bytes2HEX(initRequest.getRespFieldFilter().toByteArray()));
		}
		Log.i(TAG,"蓝牙设备请求初始化的编号是" + initResultAirSyncPk.getSeq());
		String initCmd = WatchWxProtoUtil.getDefaultInitResponseCmd(initResultAirSyncPk.getSeq());
		Log.i(TAG, "App发给蓝牙设备的初始化请求指令是" + initCmd );
		byte[] last = sendAndReciveWX(UtilTool.string2Bytes(initCmd));
		if (last == null) {
			Log.e(TAG, "get lastResult error");
			return;
		}
		Log.i(TAG,"蓝牙设备返回的初始化数据的结果是" + UtilTool.bytes2HEX(last));

	}
	//本地蓝牙扫描超时时间
	private int mScanTiemout = 20*1000;
	//设置扫描时间
	public void setScanTiemout(int millisecond) {
		mScanTiemout = millisecond; 
	}

	/**
	 * Requires an enabled adapter; it drops any current link, scans for a device, then connects as
	 * connect(BluetoothDevice) does.
	 */
	public boolean connect() {
		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Log.w(TAG, "Bluetooth device is not ebable");
			return false;
		}
		disconnect();
		scan();
		if (mBluetoothDevice == null) {
			Log.w(TAG, "No bluetooth device to connnect");
			return false;
		}


		if (mBleGatt != null) {
			refreshDeviceCache(mBleGatt);
			mBleGatt.close();
		}
		setConnected(false);
		waitingFlag = true;
		mBleGatt = mBluetoothDevice.connectGatt(mContext, false, bleGattCB);

		mHandler.removeMessages(MSG_BLE_CONNECT_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_BLE_CONNECT_TIMEOUT, mTimeout);
		waitForResponse();
		mHandler.removeMessages(MSG_BLE_CONNECT_TIMEOUT);
		return isConnected();
	}
	//扫描蓝牙设备
	private void scan() {
		// Set before startLeScan, so a device found at once still releases the wait.
		waitingFlag = true;
		mBluetoothAdapter.startLeScan(bleScanCallback);
		setConnected(false);
		mHandler.removeMessages(MSG_BLE_SCAN_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_BLE_SCAN_TIMEOUT, mScanTiemout);
		Log.i(TAG, "Canning for bluetooth device....");
		waitForResponse();
		Log.i(TAG, "Canning for bluetooth device end");
		mHandler.removeMessages(MSG_BLE_SCAN_TIMEOUT);
	}
	//停止扫描蓝牙设备
	private void stopScan() {
		mBluetoothAdapter.stopLeScan(bleScanCallback);
	}
	//蓝牙扫描回调发现一个蓝牙设备
	BluetoothAdapter.LeScanCallback bleScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String deviceName = device.getName();
			if (deviceName != null && deviceName.startsWith("WD")) {
				mBluetoothDevice = device;
				stopScan();
				// Removes the scan timeout so it cannot later call stopScan and clear a wait
				// started by another operation.
				mHandler.removeMessages(MSG_BLE_SCAN_TIMEOUT);
				clearWaiting();
			}
		}
	};
}
