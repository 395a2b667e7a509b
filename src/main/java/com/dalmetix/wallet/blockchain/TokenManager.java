/*
 * Keeps a shared table of token transaction settings keyed by symbol. The table is filled from a
 * remote config, with a local file cache and a bundled asset as fallbacks. updateTokens fetches
 * the config as a raw body. If parseTokens accepts it, cacheTokens writes the same JSON to disk;
 * otherwise, or on a request error, loadTokens parses the cached file or the asset instead.
 * getToken builds ETH and ETC settings itself and reads every other symbol from the static tokens
 * map. Parsing only adds or overwrites entries, so symbols from an earlier load stay in the map.
 */
package com.dalmetix.wallet.blockchain;

import android.content.Context;
import android.text.TextUtils;

import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.BaseObserver2;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.blockchain.ethereum.TxOptions;
import com.dalmetix.wallet.common.AppHolder;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {

    private static TokenManager instance = new TokenManager();

    /**
     * Public and static, so it is shared by every caller. parseTokens writes into it and getToken
     * reads from it.
     */
    public static HashMap<String, TxOptions> tokens = new HashMap<>();


    private TokenManager() {

    }

    public static TokenManager getInstance() {
        return instance;
    }

    public void updateTokens(final Context context) {
        ApiClient.getApiService2().getEthTokenConfig()
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver2(context) {
                    @Override
                    public void onNext(@NonNull Object o) {
                        handleBody((ResponseBody) o);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        super.onSubscribe(d);
                    }

                    public void handleBody(@NonNull ResponseBody body) {
                        super.onNext(body);
                        boolean success = false;
                        try {
                            // The body is consumed by string(), so the text is read once and
                            // reused for both parsing and caching.
                            String json = body.string();
                            // The cache is written only after a successful parse, so an empty or
                            // malformed response never replaces the last good file. Entries added
                            // before a parse error stay in the map, and loadTokens then overlays
                            // the cached or asset data.
                            if (parseTokens(json)) {
                                cacheTokens(json);
                                success = true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!success) {
                            loadTokens(context);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // After the base class handles the error, the table is filled from the
                        // cache or the asset, so lookups can still succeed without a response.
                        super.onError(e);
                        loadTokens(context);
                    }
                });

    }

    private void loadTokens(Context context) {
        String json = readCachedTokens();
        // The cached text is used only if it is non-empty and contains both quoted symbols "USDP"
        // and "SMT"; otherwise the bundled asset is read. A null from readAssetTokens makes
        // parseTokens return false.
        if (TextUtils.isEmpty(json)) {
            json = readAssetTokens(context);
        } else if (!(json.contains("\"USDP\"") && json.contains("\"SMT\""))) {
            json = readAssetTokens(context);
        }
        parseTokens(json);
    }

    public TxOptions getToken(String tokenName) {
        TxOptions options = null;
        // Empty or null names give null. ETH and ETC are matched case-insensitively and built
        // fresh on each call, so getToken never returns a map entry with those names. Both use a
        // gas price of 50 * 10^9 = 50,000,000,000 and 18 decimals. ETH gets chain id 1 and gas
        // limit 100000, while ETC gets chain id 61 and gas limit 21000.
        if (TextUtils.isEmpty(tokenName)) {
            options = null;
        } else if ("eth".equalsIgnoreCase(tokenName)) {
            options = new TxOptions();
            options.setChainId(1);
            options.setUnit("ether");
            options.setGasLimit(100000);
            options.setGasPrice(50 * (long) Math.pow(10, 9));
            options.setDecimals(18);
            options.setTo("");
        } else if ("etc".equalsIgnoreCase(tokenName)) {
            options = new TxOptions();
            options.setChainId(61);
            options.setUnit("ether");
            options.setGasLimit(21000);
            options.setGasPrice(50 * (long) Math.pow(10, 9));
            options.setDecimals(18);
            options.setTo("");
        } else {
            options = tokens.get(tokenName);
        }
        return options;
    }

    // 解析 json 字符串，将其加入到 tokens 中, 如果 json 为空或非法，返回 false
    private boolean parseTokens(String json) {
        boolean result = false;
        if (!TextUtils.isEmpty(json)) {
            try {
                // The top level must be a JSON array. An empty array returns false and leaves
                // tokens untouched.
                JSONArray jsonArray = new JSONArray(json);
                if (jsonArray != null && jsonArray.length() >= 1) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String symb = jsonObject.optString("symbol");
                        // Missing fields take the opt* defaults: an empty symbol and address, and
                        // 0 for decimals and the gas values. Note that the key is "decimal", not
                        // "decimals".
                        int decimals = jsonObject.optInt("decimal");
                        long gasLimit = jsonObject.optLong("gasLimit");

                        // The configured gas price is scaled by 10^9, so 40 becomes
                        // 40,000,000,000.
                        long gasPrice = (long) (jsonObject.optLong("gasPrice") * Math.pow(10, 9));
                        String to = jsonObject.optString("address");
                        TxOptions options = new TxOptions();
                        options.setGasLimit(gasLimit);
                        options.setGasPrice(gasPrice);
                        options.setUnit(symb);
                        options.setDecimals(decimals);
                        options.setTo(to);
                        // Chain id 1 is set for every symbol except exactly lowercase "eth" and
                        // "etc", which keep whatever chain id TxOptions starts with.
                        if (!"eth".equals(symb) && !"etc".equals(symb)) {
                            options.setChainId(1);
                        }
                        // A later entry with the same symbol replaces an earlier one.
                        tokens.put(symb, options);
                    }
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private String readAssetTokens(Context context) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Lines are joined without line breaks. Any failure to open or read the asset returns
            // null, not partial text.
            InputStream is = context.getResources().getAssets().open("eth_token.json");
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return sb.toString();
    }

    private String readCachedTokens() {
        // This is the same location cacheTokens writes to. A missing file returns the empty
        // string, which loadTokens treats as no cache.
        String path = AppHolder.getApp().getApplicationContext().getFilesDir().getPath() + File.separator + "eth_token.json";
        File file = new File(path);
        String json = "";
        if (!file.exists()) {
            return json;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            json = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void cacheTokens(String json) {
        if (!TextUtils.isEmpty(json)) {
            String path = AppHolder.getApp().getApplicationContext().getFilesDir().getPath();
            // FileWriter replaces any earlier file, so the cache holds only the last accepted
            // response. Write failures are only logged.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(path + "/eth_token.json"))) {
                bw.write(json);
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
