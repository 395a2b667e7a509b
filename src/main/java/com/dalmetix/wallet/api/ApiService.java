/*
 * Declares POST endpoints resolved against the base URL given to Retrofit, each returning an
 * Observable of a Gson-parsed reply. All of them except getPrices send a request body built by the
 * caller.
 */
package com.dalmetix.wallet.api;

import com.dalmetix.wallet.bean.AssetsBalanceBean;
import com.dalmetix.wallet.bean.BalancePriceBean;
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.bean.TransactionsBean;
import com.dalmetix.wallet.bean.trade.TradeResultBean;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {

    /**
     * Through the RxJava2 call adapter, the request is sent when the Observable is subscribed, not
     * when this method is called.
     */
    @POST("getprices")
    Observable<ObjectDataBean> getPrices();

    @POST("getbalance")
    Observable<AssetsBalanceBean> getBalance(@Body RequestBody body);

    @POST("getbalanceandprice")
    Observable<BalancePriceBean> getBalanceAndPrice(@Body RequestBody body);

    @POST("getunspent")
    Observable<ObjectDataBean> getUnspent(@Body RequestBody body);

    @POST("pushtxv2")
    Observable<TradeResultBean> pushTransaction(@Body RequestBody body);

    @POST("gettransactions")
    Observable<TransactionsBean> getTransactions(@Body RequestBody body);

    @POST("gettransactioncount")
    Observable<ObjectDataBean> getTransactionCount(@Body RequestBody body);
}
