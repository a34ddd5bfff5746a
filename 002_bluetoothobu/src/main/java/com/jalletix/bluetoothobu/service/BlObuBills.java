/*
 * Drives an on-board unit through a BluetoothLeService. Each request sends a batch of hex command
 * strings one at a time and reacts to every reply, which arrives as a broadcast. A public request
 * registers the receiver, stores its listener and builds a fresh maps of commands keyed "reset",
 * "open", "cmd1" and "cmd2" (or numbered per record). It then sets number to the batch size and
 * status to the kind of result, and writes the first command. Each reply goes through cmdture,
 * which advances the batch and keeps the final replies in mapResult. The receiver then turns
 * mapResult into a result by number and status, passes it to the listener and unregisters itself.
 * The sequence counter count is saved to preferences and advanced by the number of replies
 * received.
 */
package com.jalletix.bluetoothobu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalletix.bluetoothobu.android.ObuBills;
import com.jalletix.bluetoothobu.bean.CardConsumeRecord;
import com.jalletix.bluetoothobu.bean.CardInformation;
import com.jalletix.bluetoothobu.bean.CardOwner;
import com.jalletix.bluetoothobu.bean.CardTransactionRecord;
import com.jalletix.bluetoothobu.bean.ServiceInfo;
import com.jalletix.bluetoothobu.utils.CheckUtil;
import com.jalletix.bluetoothobu.utils.DebugToast;
import com.jalletix.bluetoothobu.utils.Fonction;
import com.jalletix.bluetoothobu.utils.PackageCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: BlObuBills
 * @Description:操作命令
 */
public class BlObuBills implements ObuBills {

	/**
	 * Static, so every instance shares one service, and each constructor call replaces it.
	 */
	private static BluetoothLeService mBluetoothLeService;
	/**
	 * Sequence number passed to PackageCommand.Commends: a batch numbers its commands count,
	 * count+1 and so on, and the step handlers add the number of replies received, on success or
	 * failure, then save it through setMsp. Example: count 10 and a four-command read that
	 * succeeds gives 14.
	 */
	public int count;
	/**
	 * Static and shared like the service; used to register the receiver, open preferences and show
	 * toasts.
	 */
	private static Context mContext = null;
	/**
	 * Read with number to choose how onReceive parses mapResult. With number 4, 1 means card info
	 * and 2 means MAC1 data. With number 1, 1 means the write-card TAC and 4 means a raw command
	 * reply. 3 goes with number 2 (owner record) and 2 with number 3 (consume record). For number
	 * 5 it stays 0 until cmdtureFive sets 1 after the last record.
	 */
	public int status = 0; // 操作状态 1:读取卡信息(根据TAC) 2 :充值

	/**
	 * Commands still pending in the current batch; the multi-command handlers remove each key once
	 * its reply arrives, so the map's size tells which step the next reply belongs to.
	 */
	private Map<String, String> maps; // 保存命令
	/**
	 * Batch size chosen by the request: 1 to 4, or 5 for the per-record transaction read. Both
	 * cmdture and onReceive switch on it.
	 */
	private int number; // 存放执行几条命令

	/**
	 * Final replies of the batch, keyed "cmd1" and "cmd2". A new map is made for each request, and
	 * it is set to null after the receiver has delivered a result.
	 */
	private Map<String, String> mapResult; // 保存返回数据的结果

	/**
	 * Restores count from the private "count" preferences, or 0 when nothing is saved, so sequence
	 * numbers continue from the last stored value.
	 */
	public BlObuBills(Context context, BluetoothLeService mService) {
		super();
		mContext = context;
		mBluetoothLeService = mService;
		msp = mContext.getSharedPreferences("count", Context.MODE_PRIVATE);
		count = msp.getInt("count", 0);
	}

	/**
	 * Four actions are subscribed, but onReceive acts only on the data-available one.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalletix.bluetoothobu.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.jalletix.bluetoothobu.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.jalletix.bluetoothobu.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.jalletix.bluetoothobu.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Request methods call this before sending, and onReceive calls colse after delivering, so
	 * each operation registers and unregisters the receiver once.
	 */
	public void open() {
		mContext.registerReceiver(mGattUpdateReceiver,
				makeGattUpdateIntentFilter()); // 注册广播接收器(具体在后面)
	}

	public void colse() {
		mContext.unregisterReceiver(mGattUpdateReceiver); // 注销广播接收器(具体在后面)
	}

	/**
	 * Sends one command that carries the timeout as hex text, for example 30 becomes "1e". Status
	 * 0 makes cmdtureOne unregister the receiver on the reply, and no listener is called.
	 */
	@Override
	public void setTimeOutSecond(int timeOutSecond) {
		// 配置超时时间
		String minute = Integer.toHexString(timeOutSecond);
		if (!CheckUtil.isEmailFormat(minute)) {
			String cmd1 = PackageCommand.Commends(minute, count, 7, 3, true);
			maps = new HashMap<String, String>();
			maps.put("cmd1", cmd1);
			number = 1;
			status = 0; // 无回调，收到应答后注销
			mapResult = new HashMap<String, String>();
			// The receiver is registered before the write, so the reply to this command has a
			// receiver waiting for it.
			open();
			mBluetoothLeService.writeCommend(maps.get("cmd1"));
		}
	}

	/**
	 * Parsed results; onReceive sets each one just before it calls the matching listener.
	 */
	private CardInformation info = null; // 物理卡或ETC卡的基本信息
	private ServiceInfo itGetMac1 = null; // 65字节服务器所需资料的信息
	private List<CardTransactionRecord> transactionRecord = null; // 卡交易记录
	private CardConsumeRecord consumeRecord = null; // 卡消费记录
	private CardOwner ownerRecord = null; // 车主记录
	private String itWriteCard = null; // TAC码
	private String cmdCall = null; // CMD命令回调结果

	/**
	 * Listener fields are never reset to null, so once any request has set one, the listener check
	 * in onReceive passes for every later reply.
	 */
	BluecreditGetMac1Listener bluecreditGetMac1 = null;
	BlueInfoListener blueInfoListener = null;
	BluecardConsumeRecordListener bluecardConsumeRecord = null;
	BlueCardTransactionRecordListener blueCardTransactionRecord = null;
	BluecardOwnerRecordListener bluecardOwnerRecord = null;
	BluecreditWriteCardListener bluecreditWriteCard = null;
	BluecardCmdListener bluecardCmd = null;

	/**
	 * 
	 * @MethodName:getCardInformation
	 */
	public void getCardInformation(BlueInfoListener listener) {
		// 读卡的基本信息
		open();
		blueInfoListener = listener;
		// Sends four commands; the reply is handled as number 4 with status 1.
		cardInformation();
	}

	/**
	 * 
	 * @Title: loadCreditGetMac1
	 * @Description: 获取MAC1
	 */
	@Override
	public void loadCreditGetMac1(String cardId, int credit, String terminalNo,
			String pinCode, String procType, String keyIndex,
			BluecreditGetMac1Listener listener) {
		open();
		bluecreditGetMac1 = listener;
		// cardId and pinCode are passed on; the result comes back through number 4 with status 2.
		creditGetMac1(cardId, credit, terminalNo, pinCode, procType, keyIndex);
	}

	/**
	 * 
	 * @Title: loadCreditWriteCard
	 * @Description: 写卡
	 * @param date
	 * @param mac2
	 */
	@Override
	public void loadCreditWriteCard(String date, String mac2,
			BluecreditWriteCardListener listener) {
		open();
		bluecreditWriteCard = listener;
		// A single write command; the TAC is delivered through number 1 with status 1.
		creditWriteCard(date, mac2);
	}

	/**
	 * 
	 * @MethodName:readCardTransactionRecord
	 */
	@Override
	public void readCardTransactionRecord(String pinCode, int maxNumber,
			BlueCardTransactionRecordListener listener) {
		// 最大读取记录条数
		open();
		blueCardTransactionRecord = listener;
		// Reads maxNumber records with four commands each, handled through number 5.
		cardTransactionRecord(pinCode, maxNumber);
	}

	/**
	 * 
	 * @MethodName:readCardConsumeRecord
	 */
	@Override
	public void readCardConsumeRecord(int maxNumber,
			BluecardConsumeRecordListener listener) {
		open();
		bluecardConsumeRecord = listener;
		// Three commands; the result comes back through number 3 with status 2.
		cardConsumeRecord(maxNumber); // 交易记录
	}

	/**
	 * 
	 * @MethodName:readCardOwnerRecord
	 */
	@Override
	public void readCardOwnerRecord(String pinCode, BluecardOwnerRecordListener listener) {
		open();
		bluecardOwnerRecord = listener;
		// Two commands; the result comes back through number 2 with status 3.
		cardOwnerRecord(pinCode); // 车主记录
	}

	/**
	 * 
	 * @MethodName:cardCommand
	 */
	@Override
	public void cardCommand(String command, BluecardCmdListener listener) {
		// 操作卡返回数据
		open();
		bluecardCmd = listener;
		// The reply is returned unparsed through number 1 with status 4.
		cardCmd(command); // 执行CMD命令
	}

	/**
	 * @param data1
	 * @param maps
	 * @param number
	 * @return 返回当前命令的执行状态值
	 */
	public String cmdture(String data1, Map<String, String> maps, int number) {
		// Returns what the chosen handler returns: the final reply when the batch has finished,
		// and null otherwise. A number outside 1 to 5 returns null and sends nothing.
		String mdata = null;
		switch (number) {
		case 1:
			// 发送一条命令
			mdata = cmdtureOne(data1, maps);
			break;
		case 2:
			// 发送两条命令
			mdata = cmdtureTwo(data1, maps);
			break;
		case 3:
			// 发送三条命令
			mdata = cmdtureThree(data1, maps);
			break;
		case 4:
			// 发送四条命令
			mdata = cmdtureFour(data1, maps);
			break;
		case 5:
			// 发送多条命令
			mdata = cmdtureFive(data1, maps);
			break;
		}
		return mdata;
	}

	/**
	 * commit writes synchronously, so the new counter is on disk before the next command is built
	 * from it.
	 */
	private void setMsp(int count) {
		editor = msp.edit();
		editor.putInt("count", count);
		editor.commit();
	}

	/**
	 * On success only a one-entry map finishes: count rises by 1 and the reply is saved as "cmd1".
	 * The receiver is unregistered here only for status 0; other statuses leave that to onReceive.
	 * On failure count still rises by 1, a toast shows and the receiver is unregistered.
	 */
	public String cmdtureOne(String data1, Map<String, String> maps) {
		// 发送一条命令
		boolean state = Fonction.determine(data1);
		if (state) {
			if (maps.size() == 1) {
				count += 1;
				setMsp(count);
				mapResult.put("cmd1", data1);
				if (status == 0) {
					colse();
				}
				return data1;
			}
		} else {
			count += 1;
			setMsp(count);
			DebugToast.makeText(mContext, "操作失败！");
			colse();
		}
		return null;
	}

	/**
	 * The step is chosen by map size. Size 2 means this is the reply to "reset", so that key is
	 * dropped and "cmd1" is sent. Size 1 means it is the reply to "cmd1", which becomes the
	 * result. On failure count rises by the replies received so far: 1 at the first step, 2 at the
	 * second.
	 */
	public String cmdtureTwo(String data1, Map<String, String> maps) {
		// 发送两条命令
		boolean state = Fonction.determine(data1);
		if (state) {
			if (maps.size() == 2) {
				maps.remove("reset");
				data1 = null;
				mBluetoothLeService.writeCommend(maps.get("cmd1"));
			} else if (maps.size() == 1) {
				count += 2;
				setMsp(count);
				// 将返回数据放入maps中
				mapResult.put("cmd1", data1);
				return data1;
			}
		} else {
			if (maps.size() == 2) {
				count += 1;
				setMsp(count);
			} else if (maps.size() == 1) {
				count += 2;
				setMsp(count);
			}
			DebugToast.makeText(mContext, "操作失败！");
			colse();
		}
		return null;
	}

	/**
	 * Three steps, reset then open then cmd1, each dropping the answered key. For example, a
	 * failed reply to "open" (size 2) adds 2 to count.
	 */
	public String cmdtureThree(String data1, Map<String, String> maps) {
		// 发送三条命令
		boolean state = Fonction.determine(data1);
		if (state) {
			if (maps.size() == 3) {
				maps.remove("reset");
				data1 = null;
				mBluetoothLeService.writeCommend(maps.get("open"));
			} else if (maps.size() == 2) {
				maps.remove("open");
				data1 = null;
				mBluetoothLeService.writeCommend(maps.get("cmd1"));
			} else if (maps.size() == 1) {
				count += 3;
				setMsp(count);
				// 将返回数据放入maps中
				mapResult.put("cmd1", data1);
				return data1;
			}
		} else {
			if (maps.size() == 3) {
				count += 1;
				setMsp(count);
			} else if (maps.size() == 2) {
				count += 2;
				setMsp(count);
			} else if (maps.size() == 1) {
				count += 3;
				setMsp(count);
			}
			DebugToast.makeText(mContext, "操作失败！");
			colse();
		}
		return null;
	}

	/**
	 * Four steps. The third reply is stored as "cmd1" and the fourth as "cmd2"; info and itGetMac1
	 * read both. A failure at size 3 with count 10 leaves count at 12.
	 */
	public String cmdtureFour(String data1, Map<String, String> maps) {
		// 发送四条命令
		boolean state = Fonction.determine(data1);
		if (state) {
			if (maps.size() == 4) {
				maps.remove("reset");
				data1 = null;
				mBluetoothLeService.writeCommend(maps.get("open"));
			} else if (maps.size() == 3) {
				maps.remove("open");
				data1 = null;
				mBluetoothLeService.writeCommend(maps.get("cmd1"));
			} else if (maps.size() == 2) {
				maps.remove("cmd1");
				// 将返回数据放入maps中
				mapResult.put("cmd1", data1);
				data1 = null;
				mBluetoothLeService.writeCommend(maps.get("cmd2"));
			} else if (maps.size() == 1) {
				count += 4;
				setMsp(count);
				// 将返回数据放入maps中
				mapResult.put("cmd2", data1);
				return data1;
			}
		} else {
			if (maps.size() == 4) {
				count += 1;
				setMsp(count);
			} else if (maps.size() == 3) {
				count += 2;
				setMsp(count);
			} else if (maps.size() == 2) {
				count += 3;
				setMsp(count);
			} else if (maps.size() == 1) {
				count += 4;
				setMsp(count);
			}
			colse();
		}
		return null;
	}

	// 发送多条命令
	int index = 1;
	/**
	 * mapFive collects every record's final reply under "cmd2" plus the record number. listFive
	 * gets this same map added once per record, so its size equals the number of records read.
	 */
	private Map<String, String> mapFive;
	private List<Map<String, String>> listFive;
	/**
	 * Command maps for the records still to read, keyed "1", "2" and so on.
	 */
	private Map<String, Map<String, String>> mapmore;

	/**
	 * The same four-step walk as cmdtureFour, but with suffixed keys. On a record's fourth reply,
	 * count rises by 4, the reply is kept and the record leaves mapmore. If another record
	 * remains, index moves on, maps becomes that record's commands and its reset is sent. Example:
	 * with maxNumber 2, the eighth reply sets status 1 so that onReceive delivers the list.
	 */
	private String cmdtureFive(String data1, Map<String, String> amaps) {
		// 每条记录发送四条命令
		boolean state = Fonction.determine(data1);
		if (state) {
			if (amaps.size() == 4) {
				maps.remove("reset" + index);
				data1 = null;
				mBluetoothLeService.writeCommend(maps.get("open" + index));
			} else if (amaps.size() == 3) {
				maps.remove("open" + index);
				data1 = null;
				mBluetoothLeService.writeCommend(maps.get("cmd1" + index));
			} else if (amaps.size() == 2) {
				maps.remove("cmd1" + index);
				// 将返回数据放入maps中
				mapResult.put("cmd1", data1);
				data1 = null;
				mBluetoothLeService.writeCommend(maps.get("cmd2" + index));
			} else if (amaps.size() == 1) {
				// Replaced by the next record's command map if one remains; otherwise it stays
				// empty.
				maps = null;
				maps = new HashMap<String, String>();
				count += 4;
				setMsp(count);
				mapFive.put("cmd2" + index, data1);
				listFive.add(mapFive);
				if (mapmore.size() > 0) {
					mapmore.remove(index + "");
					if (mapmore.size() > 0) {
						index += 1;
						data1 = null;
						maps = mapmore.get(index + "");
						Log.e("mapFive", mapFive.size() + "");
						mBluetoothLeService.writeCommend(maps.get("reset"
								+ index));
					} else {
						status = 1;
						// 将返回数据放入maps中
						mapResult.put("cmd2", data1);
						return data1;
					}
				}
			}
		} else {
			if (maps.size() == 4) {
				count += 1;
				setMsp(count);
			} else if (maps.size() == 3) {
				count += 2;
				setMsp(count);
			} else if (maps.size() == 2) {
				count += 3;
				setMsp(count);
			} else if (maps.size() == 1) {
				count += 4;
				setMsp(count);
			}
			colse();
		}
		return null;
	}

	/**
	 * 
	 * @MethodName:cardInformation
	 */
	@Override
	public void cardInformation() {

		// Four commands numbered count to count+3. info later parses the third and fourth replies.
		String cmd1 = PackageCommand.Commends("", count, 1, 1, true);

		String cmd2 = PackageCommand.Commends("00A40000021001", count + 1, 1,
				0, true);

		String cmd3 = PackageCommand.Commends("00B095002B", count + 2, 1, 0,
				true);

		String cmd4 = PackageCommand.Commends("805C000204", count + 3, 1, 0,
				true);

		maps = null;
		maps = new HashMap<String, String>();
		maps.put("reset", cmd1);
		maps.put("open", cmd2);
		maps.put("cmd1", cmd3);
		maps.put("cmd2", cmd4);
		number = 4;
		status = 1;
		mapResult = new HashMap<String, String>();
		mBluetoothLeService.writeCommend(maps.get("reset"));
	}

	/**
	 * 
	 * @MethodName:creditGetMac1
	 */
	@Override
	public void creditGetMac1(String cardId, int credit, String terminalNo,
			String pinCode, String procType, String keyIndex) {
		// The first three commands are the same as in cardInformation; the fourth carries the
		// amount.
		String cmd1 = PackageCommand.Commends("", count, 1, 1, true);
		String cmd2 = PackageCommand.Commends("00A40000021001", count + 1, 1,
				0, true);
		String cmd3 = PackageCommand.Commends("00B095002B", count + 2, 1, 0,
				true);
		// The credit amount in hex, for example 100 becomes "64", is passed through Fonction.str16
		// and strmoney before PackageCommand.saveInitialize builds the command.
		String cmdMoney = Integer.toHexString(credit); // 转金额
		String cmdMone16 = Fonction.str16(cmdMoney); // 转金额
		String cmdMone16_ = Fonction.strmoney(cmdMone16); // 转金额
		String cmdM = PackageCommand.saveInitialize(cmdMone16_, terminalNo, procType, keyIndex); // 组装初始化方法
		String cmd4 = PackageCommand.Commends(cmdM, count + 3, 1, 0, true);
		maps = null;
		maps = new HashMap<String, String>();
		maps.put("reset", cmd1);
		maps.put("open", cmd2);
		maps.put("cmd1", cmd3);
		maps.put("cmd2", cmd4);
		number = 4;
		status = 2;
		mapResult = new HashMap<String, String>();
		mBluetoothLeService.writeCommend(maps.get("reset"));
	}

	/**
	 * 
	 * @MethodName:creditWriteCard
	 */
	@Override
	public void creditWriteCard(String date, String mac2) {
		// Only one command, numbered count; itWriteCard parses its reply.
		String cmdW = PackageCommand.executWriteCard(date, mac2);
		String cmdWrite = PackageCommand.Commends(cmdW, count, 1, 0, true);
		maps = null;
		maps = new HashMap<String, String>();
		maps.put("cmd1", cmdWrite);
		number = 1;
		status = 1;
		mapResult = new HashMap<String, String>();
		mBluetoothLeService.writeCommend(maps.get("cmd1"));
	}

	/**
	 * 
	 * @MethodName:cardTransactionRecord
	 */
	@Override
	public void cardTransactionRecord(String pinCode, int maxNumber) {

		// 交易记录
		mapmore = new HashMap<String, Map<String, String>>();
		maps = null;
		maps = new HashMap<String, String>();
		Map<String, String> mapt;
		// maxNumber must be at least 1, because record "1" is taken right after the loop. Example:
		// count 20 and maxNumber 2 give record 1 the numbers 20 to 23 and record 2 the numbers 24
		// to 27.
		for (int i = 1; i <= maxNumber; i++) {
			mapt = new HashMap<String, String>();
			int sn = count + 4 * (i - 1); // 每条记录四条命令，序号接着上一条
			String cmd1 = PackageCommand.Commends("", sn, 1, 1, true); // Reset
			String cmd2 = PackageCommand.Commends("00A40000021001", sn + 1,
					1, 0, true);
			String cmd3 = PackageCommand.PIN(pinCode); // 验证规范
			String cmd3_1 = PackageCommand.Commends(cmd3, sn + 2, 1, 0, true);

			mapt.put("reset" + i, cmd1);
			mapt.put("open" + i, cmd2);
			mapt.put("cmd1" + i, cmd3_1);
			// The record number in hex, for example 12 becomes "c", is passed through
			// Fonction.str16 and picks the record the fourth command reads.
			String num = Integer.toHexString(i); // 读取指定序号的交易信息
			String num2 = Fonction.str16(num);
			String cmd4 = PackageCommand.readTerminalTransaction(num2); // 组装方法
			String cmd4_2 = PackageCommand.Commends(cmd4, sn + 3, 1, 0, true);
			mapt.put("cmd2" + i, cmd4_2);
			mapmore.put(i + "", mapt);
		}
		maps = mapmore.get("1");
		index = 1; // 从第一条记录读起，再次调用时也一样
		Log.e("maps", maps.size() + "");
		number = 5;
		// 读完全部记录后才置为1
		status = 0;
		mapResult = new HashMap<String, String>();
		// Recreated on each read, so replies from an earlier read don't mix into the list.
		mapFive = new HashMap<String, String>();
		listFive = new ArrayList<Map<String, String>>();
		mBluetoothLeService.writeCommend(maps.get("reset1"));

	}

	/**
	 * 
	 * @MethodName:cardConsumeRecord
	 */
	@Override
	public void cardConsumeRecord(int maxNumber) {
		// 交易记录
		String cmd1 = PackageCommand.Commends("", count, 1, 1, true);
		// The third reply becomes mapResult "cmd1", which consumeRecord parses.
		String cmd2 = PackageCommand.Commends("00A40000021001", count + 1, 1,
				0, true);
		String cmd3 = PackageCommand.Commends("00B201CC2B", count + 2, 1, 0,
				true);
		maps = null;
		maps = new HashMap<String, String>();
		maps.put("reset", cmd1);
		maps.put("open", cmd2);
		maps.put("cmd1", cmd3);
		number = 3;
		status = 2;
		mapResult = new HashMap<String, String>();
		mBluetoothLeService.writeCommend(maps.get("reset"));
	}

	/**
	 * 
	 * @MethodName:cardOwnerRecord
	 */
	@Override
	public void cardOwnerRecord(String pinCode) {
		// 车主信息记录
		String cmd1 = PackageCommand.Commends("", count, 1, 1, true);
		// Reset first, then the read command; the second reply becomes "cmd1" for ownerRecord.
		String cmd2 = PackageCommand.Commends("00B0960037", count + 1, 1, 0,
				true);
		maps = null;
		maps = new HashMap<String, String>();
		maps.put("reset", cmd1);
		maps.put("cmd1", cmd2);
		number = 2;
		status = 3;
		mapResult = new HashMap<String, String>();
		mBluetoothLeService.writeCommend(maps.get("reset"));
	}

	/**
	 * 
	 * @MethodName:info
	 */
	@Override
	public CardInformation info() {
		// Needs a finished four-command batch, with the third reply in "cmd1" and the fourth in
		// "cmd2".
		CardInformation cardInformation = new CardInformation();

		String info = mapResult.get("cmd1");
		// Drops the first 6 and the last 8 characters of the reply before the Fonction field
		// extractors run. For example, a 60-character reply leaves characters 6 to 51, which is 46
		// characters.
		String infof = info.substring(6, info.length() - 8);
		cardInformation.setCardId(Fonction.subCardId(infof));
		cardInformation.setCardType(Fonction.subCardType(infof));
		cardInformation.setCardVersion(Fonction.subCardVersion(infof));
		cardInformation.setExpiredDate(Fonction.subExpiredDate(infof));
		cardInformation.setProvider(Fonction.subProvider(infof));
		cardInformation.setPlateColor(Fonction.subPlateColor(infof));
		cardInformation.setSignedDate(Fonction.subSignedDate(infof));
		cardInformation.setUserType(Fonction.subUserType(infof));
		cardInformation.setVehicleMode(Fonction.subInfoVehicleMode(infof));
		cardInformation.setVehicleNumber(Fonction.subInfoVehicleNumber(infof));

		String infos = mapResult.get("cmd2");
		// The balance is parsed from the whole fourth reply, without the trimming used above.
		cardInformation.setBalance(Fonction.subBalance(infos));

		return cardInformation;
	}

	/**
	 * 
	 * @MethodName:itGetMac1
	 */
	@Override
	public ServiceInfo itGetMac1() {
		ServiceInfo serviceInfo = new ServiceInfo();

		String info = mapResult.get("cmd1");
		// The card id comes from the trimmed third reply; the four fields below come from the
		// trimmed fourth reply.
		String infof = info.substring(6, info.length() - 8);
		serviceInfo.setA_cid(Fonction.subCardId(infof));

		String infos = mapResult.get("cmd2");
		String infosf = infos.substring(6, infos.length() - 8);
		serviceInfo.setA_cbb(Fonction.suba_cbb(infosf));
		serviceInfo.setA_m1(Fonction.suba_m1(infosf));
		serviceInfo.setA_no(Fonction.suba_no(infosf));
		serviceInfo.setA_rnd(Fonction.suba_rnd(infosf));

		return serviceInfo;
	}

	/**
	 * 
	 * @MethodName:transactionRecord
	 */
	@Override
	public List<CardTransactionRecord> transactionRecord() {
		// 获取交易记录

		List<CardTransactionRecord> transactionRecords = new ArrayList<CardTransactionRecord>();
		// This local index hides the field of the same name; it runs from 0 over listFive.
		for (int index = 0; index < listFive.size(); index++) {

			CardTransactionRecord cardTransactionRecord = new CardTransactionRecord();
			// Entry i is read under key "cmd2"+(i+1), matching the record numbers from 1 that
			// cmdtureFive used when it stored the replies.
			String info = listFive.get(index).get("cmd2" + (index + 1));
			String infof = info.substring(6, info.length() - 8);
			cardTransactionRecord.setOnlineSn(Fonction.subonlineSn(infof));
			cardTransactionRecord.setOverdrawLimit(Fonction
					.suboverdrawLimit(infof));
			cardTransactionRecord.setTerminalNo(Fonction.subterminalNo(infof));
			cardTransactionRecord.setTransAmount(Fonction.subtransAmount(infof));
			cardTransactionRecord.setTransDate(Fonction.subtransDate(infof));
			cardTransactionRecord.setTransTime(Fonction.subtransTime(infof));
			cardTransactionRecord.setTransType(Fonction.subtransType(infof));
			transactionRecords.add(cardTransactionRecord);
		}

		return transactionRecords;
	}

	/**
	 * 
	 * @MethodName:consumeRecord
	 */
	@Override
	public CardConsumeRecord consumeRecord() {
		// 获取消费记录
		CardConsumeRecord cardConsumeRecord = new CardConsumeRecord();
		String info = mapResult.get("cmd1");
		// Every field comes from the trimmed third reply of the three-command batch.
		String infof = info.substring(6, info.length() - 8);
		cardConsumeRecord.setApplicationId(Fonction.subapplicationId(infof));
		cardConsumeRecord.setApplicationLockFlag(Fonction
				.subapplicationLockFlag(infof));
		cardConsumeRecord
				.setMtcSequenceNo(Fonction.submtcSequenceNo(infof));
		cardConsumeRecord.setPassStatus(Fonction.subpassStatus(infof));
		cardConsumeRecord.setRecordLength(Fonction.subrecordLength(infof));
		cardConsumeRecord.setReserve1(Fonction.subreserve1(infof));
		cardConsumeRecord.setReserve2(Fonction.subreserve2(infof));
		cardConsumeRecord.setStaffNo(Fonction.substaffNo(infof));
		cardConsumeRecord.setTimeUnix(Fonction.subtimeUnix(infof));
		cardConsumeRecord.setTollLaneId(Fonction.subtollLaneId(infof));
		cardConsumeRecord
				.setTollRoadNetworkId(Fonction.subtollRoadNetworkId(infof));
		cardConsumeRecord.setTollStationId(Fonction.subtollStationId(infof));
		cardConsumeRecord.setVehicleModel(Fonction.subvehicleModel(infof));
		cardConsumeRecord.setVehicleNumber(Fonction.subvehicleNumber(infof));

		return cardConsumeRecord;
	}

	/**
	 * 
	 * @MethodName:ownerRecord
	 */
	@Override
	public CardOwner ownerRecord() {
		// 获取车主信息记录
		CardOwner cardOwner = new CardOwner();
		String info = mapResult.get("cmd1");
		// The owner fields come from the trimmed second reply.
		String infof = info.substring(6, info.length() - 8);
		cardOwner.setOwnerId(Fonction.subownerId(infof));
		cardOwner.setOwnerLicenseNumber(Fonction
				.subownerLicenseNumber(infof));
		cardOwner.setOwnerLicenseType(Fonction.subownerLicenseType(infof));
		cardOwner.setOwnerName(Fonction.subownerName(infof));
		cardOwner.setStaffId(Fonction.substaffId(infof));
		return cardOwner;
	}

	/**
	 * 
	 * @MethodName:cardCmd
	 */
	@Override
	public void cardCmd(String command) {
		// 执行CMD命令，返回数据
		boolean state = CheckUtil.isEmailFormat(command);
		// The command is sent only when CheckUtil.isEmailFormat returns false; otherwise nothing
		// is sent and the listener is never called. It goes out through writeMoreCommend, not
		// writeCommend.
		if (!state) {
			String cmd1 = PackageCommand.Commends(command, count, 1, 0, true);
			maps = null;
			maps = new HashMap<String, String>();
			maps.put("cmd1", cmd1);
			number = 1;
			status = 4;
			mapResult = new HashMap<String, String>();
			mBluetoothLeService.writeMoreCommend(maps.get("cmd1"));
		}
	}

	/*
	 * 传回TAC数据
	 * 
	 */
	@Override
	public String itWriteCard() {
		String info = mapResult.get("cmd1");
		// The TAC comes from the trimmed reply of the single write command.
		String infof = info.substring(6, info.length() - 8);
		String TAC = Fonction.subTAC(infof);
		return TAC;
	}

	/*
	 * 执行CMD命令回传返回数据
	 * 
	 */
	@Override
	public String cardCmdCall() {
		// Returns the reply as received, with no trimming.
		String result = mapResult.get("cmd1");
		return result;
	}

	// 当发现 GATT 服务器上的 “TX” 特性时，接收数据更新 有效数据在广播里的传递
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Under registerReceiver without a handler this runs on the main thread, so the
			// listeners are called there.
			final String action = intent.getAction();

			if ("com.jalletix.bluetoothobu.ACTION_DATA_AVAILABLE".equals(action)) {
				// 有效数据
				String data = intent
						.getStringExtra("com.jalletix.bluetoothobu.EXTRA_DATA");
				System.out.println("data----" + data);

				// Advances the batch first. Between steps mapResult is usually empty, but the
				// third reply of a four-step batch already puts "cmd1" in it, which is why the
				// size checks below are needed.
				String cmdData = cmdture(data, maps, number);
				System.out.println("data----" + cmdData);
				if (blueInfoListener != null || bluecardCmd != null
						|| bluecardConsumeRecord != null
						|| bluecardOwnerRecord != null
						|| blueCardTransactionRecord != null
						|| bluecreditGetMac1 != null
						|| bluecreditWriteCard != null) {
					if (!CheckUtil.isEmpty(mapResult)) {
						switch (number) {
						case 1:
							// 一条命令处理..........
							if (mapResult.size() == 1) {
								switch (status) {
								// 单命令
								case 1:
									// 数据写卡
									itWriteCard = itWriteCard();
									// The result is parsed before mapResult is cleared and set to
									// null; the next request creates a new map.
									mapResult.clear();
									mapResult = null;
									bluecreditWriteCard.mcreditWriteCard(itWriteCard);
									colse();
									break;
								case 4:
									// 命令回调方式
									cmdCall = cardCmdCall();
									mapResult.clear();
									mapResult = null;
									bluecardCmd.mcardCmd(cmdCall);
									colse();
									break;
								default:
									break;
								}
							} else {
								DebugToast.makeText(mContext, "操作有误哦！");
							}
							break;
						case 2:
							if (mapResult.size() == 1) {
								switch (status) {
								case 3:
									// 获取车主信息
									ownerRecord = ownerRecord();
									mapResult.clear();
									mapResult = null;
									bluecardOwnerRecord.mcardOwnerRecord(ownerRecord);
									colse();
									break;
								default:
									break;
								}
							}
							break;
						case 3:
							// 三条命令处理.........
							if (mapResult.size() == 1) {
								switch (status) {
								case 2:
									// 将返回值传出，继续下一步
									consumeRecord = consumeRecord();
									mapResult.clear();
									mapResult = null;
									bluecardConsumeRecord.mcardConsumeRecord(consumeRecord);
									colse();
									break;
								default:
									break;
								}
							} else {
								DebugToast.makeText(mContext, "操作有误哦！");
							}
							break;
						case 4:
							// 四条命令处理.........
							if (mapResult.size() == 2) {
								switch (status) {
								case 1:
									// 获取卡表信息
									info = info();
									mapResult.clear();
									mapResult = null;
									blueInfoListener.cartInfo(info);
									colse();
									break;
									
								case 2:
									// 获取65字节数据
									itGetMac1 = itGetMac1();
									mapResult.clear();
									mapResult = null;
									bluecreditGetMac1.mCreditGetMac1(itGetMac1);
									colse();
									break;
								default:
									break;
								}

							}
							break;
						case 5:
							// 将返回值传出，继续下一步
							switch (status) {
							case 1:
								transactionRecord = transactionRecord();
								mapResult.clear();
								mapResult = null;
								blueCardTransactionRecord.mCardTransactionRecord(transactionRecord);
								colse();
								break;
							default:
								break;
							}
							break;
						}
					}
				}

			}
		}
	};

	/**
	 * Preferences that hold count; setMsp obtains the editor.
	 */
	private SharedPreferences msp;
	private SharedPreferences.Editor editor;

	/**
	 * Callback interfaces; onReceive calls each one when its operation finishes.
	 */
	public interface BlueCardTransactionRecordListener {
		void mCardTransactionRecord(List<CardTransactionRecord> records);
	}

	public interface BlueInfoListener {
		void cartInfo(CardInformation cardInformation);
	}

	public interface BluecardCmdListener {
		void mcardCmd(String result);
	}

	public interface BluecardConsumeRecordListener {
		void mcardConsumeRecord(CardConsumeRecord consumeRecord);
	}

	public interface BluecardOwnerRecordListener {
		void mcardOwnerRecord(CardOwner cardOwner);
	}

	public interface BluecreditGetMac1Listener {
		void mCreditGetMac1(ServiceInfo serviceInfo);
	}

	public interface BluecreditWriteCardListener {
		void mcreditWriteCard(String tac);
	}

}
