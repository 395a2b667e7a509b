package com.dalmetix.wallet.api;

import com.dalmetix.wallet.bean.AssetsBalanceBean;
import com.dalmetix.wallet.bean.BalancePriceBean;
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.bean.TransactionsBean;
import com.dalmetix.wallet.bean.trade.TradeResultBean;

import io.reactivex.w;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * All endpoints use POST relative to the base URL. Each body is sent as-is, with no conversion.
 */
public interface ApiService {

    /**
     * The only call without a body.
     */
    @POST("getprices")
    w<ObjectDataBean> getPrices();

    @POST("getbalance")
    w<AssetsBalanceBean> getBalance(@Body RequestBody body);

    @POST("getbalanceandprice")
    w<BalancePriceBean> getBalanceAndPrice(@Body RequestBody body);

    @POST("getunspent")
    w<ObjectDataBean> getUnspent(@Body RequestBody body);

    /**
     * The path carries "v2", so it must match the version the server exposes.
     */
    @POST("pushtxv2")
    w<TradeResultBean> pushTransaction(@Body RequestBody body);

    @POST("gettransactions")
    w<TransactionsBean> getTransactions(@Body RequestBody body);

    @POST("gettransactioncount")
    w<ObjectDataBean> getTransactionCount(@Body RequestBody body);
}
