/*
 * Keeps one process-wide token configuration, fetched from the backend by updateConfig, and uses
 * it to filter and rebuild the wallet's asset lists. A network payload that passes parseConfig's
 * success check is cached in the app's files directory. Otherwise the cached copy, or failing that
 * the bundled asset file, is parsed instead, and the listener is told once either path ends. All
 * state is static and shared, and parseConfig empties and refills the token map and default coins
 * whenever a config's data block parses. Until a parse fills them, the lookup methods return empty
 * lists or null.
 */
package com.dalmetix.wallet.blockchain;

import android.content.Context;
import android.text.TextUtils;

import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.BaseObserver2;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.TokenConfigBean;
import com.dalmetix.wallet.common.AppHolder;
import com.dalmetix.wallet.util.JsonUtil;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 从后台获取的资产配置表管理，数据会缓存一份，以备请求数据失败时使用；
 * 配置表优先使用后台接口更新数据；
 * 默认的配置表是assets目录下的一个配置文件
 */
public class TokenConfigManager {

    /**
     * Chain symbols the wallet supports; token and default-coin entries whose blockChain is not
     * one of these exact strings are dropped by parseConfig and resolveAssets.
     */
    public static final String BTC_SYMBOL = "BTC";          //BTC基础币名
    public static final String BCH_SYMBOL = "BCH";          //BCH基础币名
    public static final String LTC_SYMBOL = "LTC";          //LTC基础币名
    public static final String ETH_SYMBOL = "ETH";          //ETH基础币名
    public static final String ETC_SYMBOL = "ETC";          //ETC基础币名
    public static final String ACT_SYMBOL = "ACT";          //ACT基础币名

    /**
     * Set from the data block of each config that parses, whether or not that config then passes
     * the success check.
     */
    private static String configVersion;            //配置表版本号
    private static TokenConfigManager INSTANCE;     //本类的单例
    /**
     * The bundled asset and the cached copy in the files directory share this name; each cache
     * write overwrites the previous copy.
     */
    private static String CONFIG_FILE_NAME = "token_config.json";
    /**
     * Keys are the chain symbol with the contract id appended directly when it is non-empty, so a
     * chain's native coin is keyed by the bare symbol. Insertion order follows the config's token
     * list, which getAllAssets relies on.
     */
    private static LinkedHashMap<String, TokenConfigBean.DataBean.TokensBean> tokenMap = new LinkedHashMap<>();      //与chain相关的key、token的映射
    /**
     * Holds only entries on a supported chain; getDefaultAssets turns them into the checked
     * fallback list.
     */
    private static List<TokenConfigBean.DataBean.DefaultCoinsBean> defaultCoins = new ArrayList<>();                 //默认的配置表
    /**
     * Filled once in the static block and never changed elsewhere in this class.
     */
    private static List<String> supportedChains = new ArrayList<>();                        //当前已支持的链
    /**
     * A single listener, called after both the success and the error path of updateConfig.
     */
    private ConfigListener listener;    //配置表加载完成后的Callback

    static {
        // Created eagerly at class load and never reassigned, so getInstance never returns null.
        INSTANCE = new TokenConfigManager();
        //当前APP已支持的链
        supportedChains.clear();
        supportedChains.add(BTC_SYMBOL);
        supportedChains.add(BCH_SYMBOL);
        supportedChains.add(LTC_SYMBOL);
        supportedChains.add(ETH_SYMBOL);
        supportedChains.add(ETC_SYMBOL);
        supportedChains.add(ACT_SYMBOL);
    }


    private TokenConfigManager() {
    }

    public static TokenConfigManager getInstance() {
        return INSTANCE;
    }

    //更新配置表
    public void updateConfig(Context context) {
        // Asynchronous: the method returns at once, and the maps keep their previous contents
        // until handleBody or onError runs.
        ApiClient.getApiService2().getCoinList().compose(RequestHelper.applySchedulers()).subscribe(new BaseObserver2(context) {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                super.onSubscribe(d);
            }

            @Override
            public void onNext(@NonNull Object object) {
                // The response arrives untyped and is cast to the raw okhttp body before handling.
                handleBody((okhttp3.ResponseBody) object);
            }

            //网络请求数据完成直接响应
            public void handleBody(@NonNull okhttp3.ResponseBody value) {
                super.onNext(value);
                String config = "";
                boolean success = false;
                try {
                    // An okhttp body can be read only once, so the whole payload is taken as a
                    // string here and reused for both parsing and caching.
                    config = value.string();
                    if (parseConfig(config)) {
                        // Only a payload that passed parseConfig's success check is cached, so a
                        // bad response never replaces the cached copy.
                        saveConfigToCache(config);
                        success = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //数据解析出错，加载本地数据
                if (!success) {
                    // A failed parse may already have emptied the maps, so reloading from storage
                    // is what refills them.
                    loadConfigFromStorage(context);
                }

                // The listener fires whether the result came from the network or from storage, so
                // it signals completion rather than fresh data.
                if (listener != null)
                    listener.onConfigLoaded();
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
                super.onError(throwable);
                // A network failure takes the same fallback as a bad payload.
                loadConfigFromStorage(context);
                if (listener != null)
                    listener.onConfigLoaded();
            }

            @Override
            public void onComplete() {
                super.onComplete();
            }

            @Override
            protected void onRequestFinished() {
                super.onRequestFinished();
            }
        });
    }

    private void loadConfigFromStorage(Context context) {
        // A cache file that exists but fails to parse does not fall through to the asset file;
        // only a missing or empty cache does.
        String config = readCachedConfig();            //先尝试拿缓存数据
        if (TextUtils.isEmpty(config))
            config = readAssetConfig(context);         //没有缓存就使用默认的配置

        // The result is ignored; if this config also fails, the maps hold whatever this parse or
        // an earlier one left.
        parseConfig(config);
    }

    //解析配置数据
    private boolean parseConfig(String config) {
        boolean loadSuccess = false;
        if (!TextUtils.isEmpty(config)) {
            TokenConfigBean result = JsonUtil.fromJson(config, TokenConfigBean.class);
            //配置解析成功
            if (result != null && result.getData() != null) {
                // Clearing happens as soon as the data block exists, before any supported entry is
                // known, so a config naming only unsupported chains leaves both collections empty.
                tokenMap.clear();
                defaultCoins.clear();

                //默认配置
                List<TokenConfigBean.DataBean.DefaultCoinsBean> coins = result.getData().getDefaultCoins();
                if (coins != null) {
                    for (int i = 0; i < coins.size(); i++) {
                        TokenConfigBean.DataBean.DefaultCoinsBean coin = coins.get(i);
                        // contains compares exact strings, so a lower-case or null blockChain is
                        // skipped.
                        if (supportedChains.contains(coin.getBlockChain()))
                            defaultCoins.add(coin);
                    }
                }

                //配置表版本
                configVersion = result.getData().getVersion();

                //resolve the assets information
                List<TokenConfigBean.DataBean.TokensBean> tokens = result.getData().getTokens();

                if (tokens != null) {
                    for (int i = 0; i < tokens.size(); i++) {
                        TokenConfigBean.DataBean.TokensBean token = tokens.get(i);
                        if (supportedChains.contains(token.getBlockChain())) {
                            String chainId = token.getBlockChain();
                            String contractId = token.getContractId();
                            if (!TextUtils.isEmpty(contractId))
                                chainId += contractId;
                            // Example: chain "ETH" with contract id "0x12" gives key "ETH0x12",
                            // while an entry with no contract id is keyed "ETH". A later entry
                            // with the same key replaces the earlier value but keeps its position.
                            tokenMap.put(chainId, token);
                        }
                    }
                }

            }

            // Success requires at least one default coin and at least one token on a supported
            // chain. A well-formed config naming only unsupported chains counts as a failure, so
            // it is not cached and the local copy is loaded instead. A payload that does not parse
            // fails too, whatever was loaded before.
            if (result != null && result.getData() != null && defaultCoins.size() >= 1 && !tokenMap.isEmpty())
                loadSuccess = true;
        }

        return loadSuccess;
    }

    //读取assets目录下默认的配置表
    private String readAssetConfig(Context context) {
        // Stays null if the asset cannot be opened, which parseConfig treats like empty input.
        String content = null;
        StringBuilder sb = new StringBuilder();
        BufferedReader input = null;
        try {
            InputStream in = context.getResources().getAssets().open(CONFIG_FILE_NAME);
            input = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // readLine drops line breaks and the lines are joined without them, so the JSON
            // arrives as one line.
            while ((line = input.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure while closing discards the content already read, so parseConfig
                    // gets null and reports failure.
                    content = null;
                }
            }
        }

        return content;
    }

    /**
     * 从缓存中读取配置数据
     */
    private String readCachedConfig() {
        String content = "";
        // Built from the application context, so no caller Context is needed; it must match the
        // path saveConfigToCache writes.
        String path = AppHolder.getApp().getApplicationContext().getFilesDir().getPath() + File.separator + CONFIG_FILE_NAME;
        File configFile = new File(path);
        // Returns an empty string, not null, when no cache exists, which loadConfigFromStorage
        // treats as missing.
        if (!configFile.exists())
            return content;

        // The reader is closed automatically, and an error during reading leaves content empty.
        try (BufferedReader fileReader = new BufferedReader(new FileReader(configFile))) {
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = fileReader.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 将配置数据存入缓存
     */
    private void saveConfigToCache(String configJson) {
        // Empty input writes nothing and leaves any existing cache as it was.
        if (TextUtils.isEmpty(configJson)) {
            return;
        }
        Context context = AppHolder.getApp().getApplicationContext();

        String path = context.getFilesDir().getPath();
        try {
            // FileWriter without append mode truncates the file, so each save replaces the
            // previous config completely.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(path + "/" + CONFIG_FILE_NAME))) {
                writer.write(configJson);
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //将默认配置表的数据转换成钱包可用格式
    private AssetsBean.DataBean convertDefaultCoin(TokenConfigBean.DataBean.DefaultCoinsBean defaultCoinsBean) {
        // Copies identity and display fields only; price, amount and checked status are left to
        // callers.
        if (defaultCoinsBean == null)
            return null;

        AssetsBean.DataBean dataBean = new AssetsBean.DataBean();
        dataBean.setName(defaultCoinsBean.getSymbol());
        dataBean.setProjectName(defaultCoinsBean.getFullName());
        dataBean.setBlockChain(defaultCoinsBean.getBlockChain());
        dataBean.setContractId(defaultCoinsBean.getContractId());
        dataBean.setImage(defaultCoinsBean.getImage());

        return dataBean;
    }

    //将默认配置项转换为可用配置项
    private List<AssetsBean.DataBean> getDefaultAssets() {
        // Each call builds new beans, so callers can change them without touching defaultCoins.
        List<AssetsBean.DataBean> dataBeans = new ArrayList<>();
        for (int i = 0; i < defaultCoins.size(); i++) {
            TokenConfigBean.DataBean.DefaultCoinsBean defaultCoin = defaultCoins.get(i);
            AssetsBean.DataBean coin = convertDefaultCoin(defaultCoin);
            if (coin != null) {
                // Default coins always start checked.
                coin.setCheckedStatus(true);
                dataBeans.add(coin);
            }
        }

        return dataBeans;
    }

    /**
     * 将指定的token转换成assets bean
     */
    private AssetsBean.DataBean convertToken(TokenConfigBean.DataBean.TokensBean bean) {
        // Builds a new bean from the config entry; callers add balances or checked status.
        if (bean == null)
            return null;

        AssetsBean.DataBean dataBean = new AssetsBean.DataBean();
        dataBean.setName(bean.getSymbol());
        dataBean.setProjectName(bean.getFullName());
        dataBean.setBlockChain(bean.getBlockChain());
        dataBean.setContractId(bean.getContractId());
        dataBean.setImage(bean.getImage());
        return dataBean;
    }

    /**
     * 适配指定的资产数据，检查数据是否可用；若当前钱包尚未支持的币种会被去掉
     *
     * @param assets 待解析的资产数据
     * @return 支持的资产列表
     */
    public List<AssetsBean.DataBean> resolveAssets(List<AssetsBean.DataBean> assets) {
        List<AssetsBean.DataBean> resolvedAssets;
        // Null or empty input yields the checked default coins, not an empty list.
        if (assets == null || assets.size() < 1) {
            resolvedAssets = getDefaultAssets();
        } else {
            List<AssetsBean.DataBean> validAssets = new ArrayList<>();
            for (int i = 0; i < assets.size(); i++) {
                AssetsBean.DataBean bean = assets.get(i);
                if (supportedChains.contains(bean.getBlockChain())) {
                    String chainId = bean.getBlockChain();
                    String contractId = bean.getContractId();
                    if (!TextUtils.isEmpty(contractId))
                        chainId += contractId;

                    // Uses the same key format as parseConfig, so an asset is kept only when the
                    // loaded config lists a token with the same chain and contract id.
                    TokenConfigBean.DataBean.TokensBean token = tokenMap.get(chainId);
                    if (token != null) {
                        AssetsBean.DataBean validAsset = convertToken(token);
                        // Names and images come from the config, while price and amount are
                        // carried over from the input asset.
                        validAsset.setAssetsPrice(bean.getAssetsPrice());
                        validAsset.setAssetsNum(bean.getAssetsNum());
                        validAssets.add(validAsset);
                    }
                }

            }

            // If every input asset was dropped, the defaults are returned rather than an empty
            // list.
            if (validAssets.size() < 1)             //解析后，没有任何可用的数据，则重新设置为默认的资产列表
                resolvedAssets = getDefaultAssets();
            else
                resolvedAssets = validAssets;
        }

        return resolvedAssets;
    }

    /**
     * 从token配置表中获取所有支持的资产
     *
     * @param checkAssets 资产选中状态
     * @return 所有的资产
     */
    public List<AssetsBean.DataBean> getAllAssets(List<AssetsBean.DataBean> checkAssets) {
        // Unchecked tokens collect here in config order; checked ones go to the TreeMap and are
        // moved to the front at the end.
        List<AssetsBean.DataBean> allAssets = new ArrayList<>();
        // Keyed by the index in checkAssets, so the checked ones keep the order they were saved in.
        Map<Integer, AssetsBean.DataBean> checkedAssets = new TreeMap<>();
        // The LinkedHashMap keeps the config's token order within the unchecked group.
        for (Object object : tokenMap.keySet()) {
            // New beans are built on each call, so setting checked status does not change
            // tokenMap.
            AssetsBean.DataBean bean = convertToken(tokenMap.get(object));

            boolean isChecked = false;
            int i;
            // The loop stops at the first matching saved asset, and that index orders the token
            // among checked results. Example: saved [ETH, BTC] with config order BTC, ETH, LTC
            // gives checked {0: ETH, 1: BTC} and unchecked [LTC], so the result is ETH, BTC, LTC.
            for (i = 0; checkAssets != null && i < checkAssets.size(); i++) {
                AssetsBean.DataBean assets = checkAssets.get(i);
                isChecked = isSameAsset(bean, assets);  //资产之前是选中状态
                if (isChecked) //重新调整状态
                    break;
            }

            if (bean != null) {
                if (isChecked) {
                    bean.setCheckedStatus(true);
                    checkedAssets.put(i, bean);
                } else {
                    bean.setCheckedStatus(false);
                    allAssets.add(bean);
                }
            }
        }

        // Checked tokens go ahead of the unchecked ones, in ascending saved index.
        if (checkedAssets.size() > 0)
            allAssets.addAll(0, checkedAssets.values());
        return allAssets;
    }

    /**
     * 判断两个资产是否相同
     */
    private boolean isSameAsset(AssetsBean.DataBean assets1, AssetsBean.DataBean assets2) {
        // A null bean or an empty chain never matches.
        if (assets1 == null || assets2 == null)
            return false;

        String bChain1 = assets1.getBlockChain();
        String bChain2 = assets2.getBlockChain();
        if (TextUtils.isEmpty(bChain1) || TextUtils.isEmpty(bChain2))
            return false;

        if (bChain1.equals(bChain2)) {
            String cId1 = assets1.getContractId();
            String cId2 = assets2.getContractId();
            // Native coins match when both contract ids are empty; a token with an id never
            // matches one without, even on the same chain.
            if (TextUtils.isEmpty(cId1) && TextUtils.isEmpty(cId2))
                return true;
            else if (!TextUtils.isEmpty(cId1) && !TextUtils.isEmpty(cId2)) {
                if (cId1.equals(cId2))
                    return true;
                else
                    return false;
            }
        }

        return false;
    }

    /**
     * 从已支持的币种中检索指定的资产
     *
     * @param srcAssets 数据源资产列表
     * @return 支持的资产列表
     */
    public List<AssetsBean.DataBean> matchAssetsByName(List<AssetsBean.DataBean> srcAssets) {
        // Null input returns null, while an empty list returns an empty list.
        if (srcAssets == null)
            return null;

        // Passing null marks every token unchecked, and the fresh beans can take price and amount
        // without touching tokenMap.
        List<AssetsBean.DataBean> allAssets = getAllAssets(null);
        List<AssetsBean.DataBean> validAssets = new ArrayList<>();

        for (int i = 0; i < srcAssets.size(); i++) {
            AssetsBean.DataBean srcAsset = srcAssets.get(i);
            for (int j = 0; j < allAssets.size(); j++) {
                AssetsBean.DataBean targetAsset = allAssets.get(j);
                // Matching is by symbol only, so the first config token with that symbol wins even
                // if another chain uses the same symbol; a source with a null name is skipped.
                if (srcAsset.getName() != null && srcAsset.getName().equals(targetAsset.getName())) {
                    targetAsset.setAssetsPrice(srcAsset.getAssetsPrice());
                    targetAsset.setAssetsNum(srcAsset.getAssetsNum());
                    validAssets.add(targetAsset);
                    break;
                }
            }
        }

        return validAssets;
    }

    /**
     * 查找指定的token配置
     */
    public TokenConfigBean.DataBean.TokensBean findToken(String baseToken, String contractId) {
        // Returns null for an empty base symbol. Otherwise it forms the same key as parseConfig,
        // e.g. "BTC" with an empty id looks up the native BTC entry.
        if (TextUtils.isEmpty(baseToken))
            return null;

        String chainId = baseToken;
        if (!TextUtils.isEmpty(contractId))
            chainId += contractId;
        return tokenMap.get(chainId);
    }

    /**
     * Only one listener is kept; passing null stops notifications.
     */
    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * Called once per updateConfig, after the network or fallback config has been parsed.
     */
    public interface ConfigListener {
        void onConfigLoaded();
    }
}
