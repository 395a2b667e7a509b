/*
 * Keeps transaction and trade records in a local TxRecordDb and merges them into lists fetched
 * elsewhere. One shared instance holds the database, and init creates it once from a non-Activity
 * context. Every other method uses helper, so init has to run first. The merge methods read the
 * stored rows for a chain, coin and contract, delete the ones that the online list settles or that
 * are too old, and put the rest at the head of page one.
 */
package com.dalmetix.wallet.record;

import android.app.Activity;
import android.content.Context;

import com.dalmetix.wallet.bean.TradeListBean;
import com.dalmetix.wallet.bean.TransactionsBean;
import com.dalmetix.wallet.record.db.TxRecordDb;
import com.dalmetix.wallet.util.NumberUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 交易记录管理类
 */
public class TxRecordUtil {

    private static TxRecordUtil instance;

    public static TxRecordUtil getInstance() {
        if (instance == null) {
            synchronized (TxRecordUtil.class) {
                if (instance == null) {
                    instance = new TxRecordUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized, so two concurrent first calls cannot both create a helper. A second call, or
     * any call with an Activity, throws IllegalStateException instead.
     */
    public synchronized void init(Context context) {
        if (context instanceof Activity) {
            //这里传入了Activity的context，请改为application的context
            throw new IllegalStateException("activity context may lead to a memory leak!");
        } else if (helper != null) {
            throw new IllegalStateException("TxRecordUtil can't been reinit!");
        } else {
            // The Gson argument is null, so TxRecordDb builds its own default Gson.
            helper = new TxRecordDb(context, null);
        }
    }

    private TxRecordUtil() {
    }

    private TxRecordDb helper;

    /**
     * Nothing is written when insert returns. The database call runs on subscribe, once per
     * subscriber, on the subscribing thread. A negative row id, given for a failed write or an
     * unsupported data type, becomes onError.
     */
    public <T> Observable<Long> insert(final String chainName, final String coinName, final String contractId, final T data) {
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                long rowId = helper.insert(chainName, coinName, contractId, data);
                if (rowId >= 0) {
                    emitter.onNext(rowId);
                    emitter.onComplete();
                } else {
                    emitter.onError(new Exception("insert error"));
                }
            }
        });
    }

    /**
     * Rows are chosen by chain, coin and contract and come back in the order they were stored.
     */
    public List<TransactionsBean.DataBean.TxsBean> queryTransactions(String chainName, String coinName, String contractId) {
        return helper.queryList(chainName, coinName, contractId, TransactionsBean.DataBean.TxsBean.class);
    }

    public List<TradeListBean.DataBean.DataListBean> queryTrades(String chainName, String coinName, String contractId) {
        return helper.queryList(chainName, coinName, contractId, TradeListBean.DataBean.DataListBean.class);
    }

    /**
     * Each local record is tested against the online items in turn and is deleted from the
     * database on the first hit. A hit is an online item that succeeded with the same hash, one
     * with the same nonce and sender, or a record more than a day old. The age test ignores the
     * online item, so with a non-empty online list any stale record is removed on the first pass.
     * The passed list itself receives the survivors.
     */
    public List<TransactionsBean.DataBean.TxsBean> mergeTransactions(String chainName, String coinName, String contractId, List<TransactionsBean.DataBean.TxsBean> onlineTransactions, int page) {
        List<TransactionsBean.DataBean.TxsBean> localTxs = queryTransactions(chainName, coinName, contractId);
        // Current milliseconds divided by 1000, compared with record timestamps. For example,
        // currTs 90000 against timestamp 3000 differs by 87000, which is over 86400, so that
        // record is deleted.
        final long currTs = NumberUtils.divide(System.currentTimeMillis(), 1000L, 10);
        if (localTxs != null && localTxs.size() > 0) {
            Map<String, TransactionsBean.DataBean.TxsBean> cacheMap = new HashMap<>(localTxs.size());
            for (TransactionsBean.DataBean.TxsBean localItem : localTxs) {
                if (onlineTransactions != null && onlineTransactions.size() > 0) {
                    boolean removed = false;
                    for (TransactionsBean.DataBean.TxsBean onlineItem : onlineTransactions) {
                        if (onlineItem.isSuccess() && onlineItem.getHash().equals(localItem.getHash())) {
                            helper.delete(chainName, coinName, contractId, localItem.getHash());
                            removed = true;
                            break;
                        }
                        // A matching nonce from the same sender removes the record even when the
                        // hashes differ.
                        if (onlineItem.getNonce().equals(localItem.getNonce()) && onlineItem.getFrom().equals(localItem.getFrom())) {
                            helper.delete(chainName, coinName, contractId, localItem.getHash());
                            removed = true;
                            break;
                        }
                        //一天后还没更新的,需要删除
                        if ((currTs - localItem.getTimestamp()) > 24 * 60 * 60) {
                            helper.delete(chainName, coinName, contractId, localItem.getHash());
                            removed = true;
                            break;
                        }
                    }
                    if (!removed) {
                        //没在线上数据匹配到的,返回本地需要展示的数据
                        cacheMap.put(localItem.getHash(), localItem);
                    }

                } else {
                    // With no online items nothing can match and no age test runs, so the record
                    // is kept however old it is.
                    cacheMap.put(localItem.getHash(), localItem);
                }
            }

            // Surviving local records go to the head of the first page only, in
            // HashMap iteration order rather than by time. A null online list is replaced by a new
            // one holding only them.
            if (page == 1 && cacheMap.size() > 0) {
                if (onlineTransactions == null) {
                    onlineTransactions = new ArrayList<>(cacheMap.size());
                }
                List<TransactionsBean.DataBean.TxsBean> recentPendingList = new ArrayList<>(cacheMap.size());
                for (Map.Entry<String, TransactionsBean.DataBean.TxsBean> recentItem : cacheMap.entrySet()) {
                    recentPendingList.add(recentItem.getValue());
                }
                // This changes the caller's list in place, so that list must allow adding at index
                // 0.
                onlineTransactions.addAll(0, recentPendingList);
            }
        }

        // Returns the input list, possibly with survivors in front, or a new list of survivors. It
        // stays null when the input was null and no survivors were added, such as on any page
        // other than 1. Survivors on later pages stay in the database but are not returned.
        return onlineTransactions;
    }

    /**
     * Same flow as mergeTransactions with two tests: an online item that is confirmed with the
     * same tx_id, or a record more than 7200 seconds old. There is no nonce test. For example,
     * time 5000 against currTs 12300 gives 7300, so that record is deleted.
     */
    public List<TradeListBean.DataBean.DataListBean> mergeTrades(String chainName, String coinName, String contractId, List<TradeListBean.DataBean.DataListBean> onlineTxs, int page) {
        List<TradeListBean.DataBean.DataListBean> localTxs = queryTrades(chainName, coinName, contractId);
        final long currTs = NumberUtils.divide(System.currentTimeMillis(), 1000L, 10);
        if (localTxs != null && localTxs.size() > 0) {
            Map<String, TradeListBean.DataBean.DataListBean> cacheMap = new HashMap<>(localTxs.size());
            for (TradeListBean.DataBean.DataListBean localItem : localTxs) {
                if (onlineTxs != null && onlineTxs.size() > 0) {
                    boolean removed = false;
                    for (TradeListBean.DataBean.DataListBean onlineItem : onlineTxs) {
                        if (onlineItem.is_confirmed() && onlineItem.getTx_id().equals(localItem.getTx_id())) {
                            helper.delete(chainName, coinName, contractId, localItem.getTx_id());
                            removed = true;
                            break;
                        }
                        //2h后还没更新的,需要删除
                        if ((currTs - localItem.getTime()) > 2 * 60 * 60) {
                            helper.delete(chainName, coinName, contractId, localItem.getTx_id());
                            removed = true;
                            break;
                        }
                    }
                    if (!removed) {
                        //没在线上数据匹配到的,返回本地需要展示的数据
                        cacheMap.put(localItem.getTx_id(), localItem);
                    }

                } else {
                    cacheMap.put(localItem.getTx_id(), localItem);
                }
            }

            if (page == 1 && cacheMap.size() > 0) {
                if (onlineTxs == null) {
                    onlineTxs = new ArrayList<>(cacheMap.size());
                }
                List<TradeListBean.DataBean.DataListBean> recentPendingList = new ArrayList<>(cacheMap.size());
                for (Map.Entry<String, TradeListBean.DataBean.DataListBean> recentItem : cacheMap.entrySet()) {
                    recentPendingList.add(recentItem.getValue());
                }
                onlineTxs.addAll(0, recentPendingList);
            }
        }

        return onlineTxs;
    }

    /**
     * Removes every stored row of both kinds for all chains, coins and contracts.
     */
    public void clear() {
        helper.clearAll();
    }

}
