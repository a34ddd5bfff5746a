package com.jalletix.bluetoothobu.android;

import com.jalletix.bluetoothobu.bean.CardConsumeRecord;
import com.jalletix.bluetoothobu.bean.CardInformation;
import com.jalletix.bluetoothobu.bean.CardOwner;
import com.jalletix.bluetoothobu.bean.CardTransactionRecord;
import com.jalletix.bluetoothobu.bean.ServiceInfo;
import com.jalletix.bluetoothobu.service.BlObuBills;

import java.util.List;

/**
 * OBU 接口操作
 */
public interface ObuBills {

    //设置读写卡超时时间
    void setTimeOutSecond(int second);

    //读卡基本信息
    void cardInformation();

    //读卡基本信息
    CardInformation info();

    /**
     * 异步消费圈存表单
     *
     * @param idNo         卡片ID号
     * @param loadAmount   圈存金额
     * @param mtcNo        Mtc Id
     * @param date         日期
     * @param time         时间
     * @param loadCertType 秘钥版本
     * @param listener     结果处理
     */
    void loadCreditGetMac1(String idNo, int loadAmount, String mtcNo, String date, String time, String loadCertType, BlObuBills.BluecreditGetMac1Listener listener);

    /**
     * 消费认证数据生成
     *
     * @param idNo         卡片ID号
     * @param loadAmount   圈存金额
     * @param mtcNo        Mtc Id
     * @param date         日期
     * @param time         时间
     * @param loadCertType 秘钥版本
     */
    void creditGetMac1(String idNo, int loadAmount, String mtcNo, String date, String time, String loadCertType);

    /**
     * The non-listener calls here return void. Each one is followed by a no-argument method of the
     * matching result type, as this one follows creditGetMac1.
     */
    ServiceInfo itGetMac1();

    /**
     * 异步消费写卡表单
     *
     * @param mac2         收费站的mac2值
     * @param loadCertData 圈存认证信息
     * @param listener     结果处理
     */
    void loadCreditWriteCard(String mac2, String loadCertData, BlObuBills.BluecreditWriteCardListener listener);

    /**
     * 消费写卡信息
     *
     * @param mac2         收费站的mac2值
     * @param loadCertData 圈存认证信息
     */
    void creditWriteCard(String mac2, String loadCertData);

    /**
     * This is the only String result next to creditWriteCard, which itself returns nothing.
     */
    String itWriteCard();

    /**
     * 交易记录
     *
     * @param logbeg       起始位置
     * @param cnt          要读出的条数
     * @param listener     结果处理
     */
    void readCardTransactionRecord(String logbeg, int cnt, BlObuBills.BlueCardTransactionRecordListener listener);

    /**
     * 交易记录
     *
     * @param logbeg       起始位置
     * @param cnt          要读出的条数
     */
    void cardTransactionRecord(String logbeg, int cnt);

    /**
     * Returns a List even though cnt asks for a number of rows. logbeg, the start position, is a
     * String rather than an int index.
     */
    List<CardTransactionRecord> transactionRecord();

    /**
     * 用户消费记录
     *
     * @param record   记录条数
     * @param listener 结果回调
     */
    void readCardConsumeRecord(int record, BlObuBills.BluecardConsumeRecordListener listener);

    /**
     * 用户消费记录
     *
     * @param record 记录条数
     */
    void cardConsumeRecord(int record);

    /**
     * Returns a single CardConsumeRecord, although cardConsumeRecord takes a count named record.
     */
    CardConsumeRecord consumeRecord();

    /**
     * 用户信息
     *
     * @param pkgId    包ID
     * @param listener 结果回调
     */
    void readCardOwnerRecord(String pkgId, BlObuBills.BluecardOwnerRecordListener listener);

    /**
     * 用户信息
     *
     * @param pkgId 包ID
     */
    void cardOwnerRecord(String pkgId);

    /**
     * CardOwner holds name and licence number, and its toString prints them in full.
     */
    CardOwner ownerRecord();

    /**
     * 卡片执行指令
     *
     * @param cmd      指令
     * @param listener 结果回调
     */
    void cardCommand(String cmd, BlObuBills.BluecardCmdListener listener);

    /**
     * 卡片执行指令
     *
     * @param cmd 指令
     */
    void cardCmd(String cmd);

    /**
     * The result of cardCmd comes back as a raw String, with no bean to parse it into.
     */
    String cardCmdCall();
}
