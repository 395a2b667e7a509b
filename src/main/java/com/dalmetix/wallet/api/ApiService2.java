/*
 * Declares Retrofit endpoints, each returning an RxJava Observable that performs the HTTP call
 * when subscribed. Path parameters fill the braces in the relative URL, query parameters are
 * appended, and RequestBody arguments are sent unchanged, so callers build JSON bodies themselves,
 * for example with RequestHelper.createJsonBody. Instances come from ApiClient.getApiService2.
 */
package com.dalmetix.wallet.api;

import com.dalmetix.wallet.bean.ActiveLatest;
import com.dalmetix.wallet.bean.AssetsBalanceBean;
import com.dalmetix.wallet.bean.CheckVersionBean;
import com.dalmetix.wallet.bean.FeeBean;
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.bean.RedeemHistoryBean;
import com.dalmetix.wallet.bean.TradeListBean;
import com.dalmetix.wallet.bean.redpacket.SendRedListsBean;
import com.dalmetix.wallet.bean.trade.TradeResultBean;
import com.dalmetix.wallet.bean.user.LoginBean;
import com.dalmetix.wallet.bean.user.SendSmsBean;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService2 {

    // version
    @GET("app/latest-version")
    Observable<CheckVersionBean> getLatestVersion();

    /**
     * region is an int written into the path, e.g. 1 gives activity/1/latest.
     */
    @GET("activity/{region}/latest")
    Observable<ActiveLatest> getActiveLatest(@Path("region") int region);

    @GET("api/prices/{type}")
    Observable<ObjectDataBean> getPrices(@Path("type") String type);

    /**
     * Path order is address, page size, page number, type: getTradeList(addr, 20, 1, type)
     * requests trade/v2/addr/20/1/type.
     */
    @GET("trade/v2/{address}/{pageSize}/{pageNo}/{type}")
    Observable<TradeListBean> getTradeList(@Path("address") String address, @Path("pageSize") int pageSize, @Path("pageNo") int pageNo, @Path("type") String type);

    @GET("wallet/v2/balance/{address}/{type}")
    Observable<AssetsBalanceBean> getAssetsBalance(@Path("address") String address, @Path("type") String type);


    /**
     * type picks the list in the path while phone, page and size go into the query string.
     */
    @GET("red-packets/{type}")
    Observable<SendRedListsBean> getRedPacketList(@Path("type") String type, @Query("phone") String phone, @Query("page") int page, @Query("size") int size);


    /**
     * Calls that use the token header take the token as their first argument; Retrofit sends it as
     * that header's value.
     */
    @POST("red-packets/create")
    Observable<ObjectDataBean> createRedPacket(@Header("kcash-token") String token, @Body RequestBody requestBody);

    @POST("trade/broadcast")
    Observable<TradeResultBean> broadcastTrade(@Body RequestBody requestBody);

    /**
     * Returns the raw ResponseBody, leaving parsing of the JSON file to the caller.
     */
    @GET("api/config/eth_token.json")
    Observable<ResponseBody> getEthTokenConfig();

    @GET("fee/{type}")
    Observable<FeeBean> getFee(@Path("type") String type);

    @GET("tx/unspent/{address}/{type}")
    Observable<ObjectDataBean> getUnspentTx(@Path("address") String address, @Path("type") String type);

    @POST("red-packets/open")
    Observable<ObjectDataBean> openRedPacket(@Header("kcash-token") String token, @Body RequestBody requestBody);

    @POST("conversion-code")
    Observable<ObjectDataBean> createConversionCode(@Body RequestBody requestBody);

    /**
     * Also returned raw and unparsed.
     */
    @GET("common/coins")
    Observable<ResponseBody> getCoinList();

    @GET("red-packets/{id}/status")
    Observable<ObjectDataBean> getRedPacketStatus(@Path("id") String id);

    /**
     * Fetched with POST, so any criteria go in the request body rather than the URL.
     */
    @POST("conversion-records")
    Observable<RedeemHistoryBean> getConversionRecords(@Body RequestBody requestBody);

    @GET("user/sendSMS/{phone}")
    Observable<SendSmsBean> sendSms(@Path("phone") String phone);

    @POST("user/loginOrRegister")
    Observable<LoginBean> loginOrRegister(@Body RequestBody requestBody);

    /**
     * Sends only the token header, with no body.
     */
    @POST("red-packets/address")
    Observable<ObjectDataBean> getRedPacketAddress(@Header("kcash-token") String token);

    @POST("user/updateUserNickName")
    Observable<ObjectDataBean> updateNickname(@Body RequestBody requestBody);

}
