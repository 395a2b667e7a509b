package com.dalmetix.wallet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.StandIn;
import com.dalmetix.wallet.TestWallet;
import com.dalmetix.wallet.bean.AssetsBalanceBean;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.bean.TransactionsBean;
import com.dalmetix.wallet.bean.trade.TradeResultBean;
import com.dalmetix.wallet.blockchain.FeeManager;
import com.dalmetix.wallet.blockchain.TokenConfigManager;
import com.dalmetix.wallet.blockchain.ethereum.EthUtils;
import com.dalmetix.wallet.blockchain.ethereum.KeyPair;
import com.dalmetix.wallet.blockchain.ethereum.TxOptions;
import com.dalmetix.wallet.blockchain.ethereum.TxRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;

/**
 * The app's API classes, as the screens call them, against the backend's stand-in (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiStubTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StandIn.get();
    }

    /**
     * Subscribes as the screens do and runs the main looper until the observer has recorded
     * something.
     */
    private static <T extends BaseEntity> List<Object> call(Observable<T> request, final boolean onFailure) {
        final List<Object> seen = new CopyOnWriteArrayList<>();
        request.compose(RequestHelper.<T>applySchedulers()).subscribe(new BaseObserver<T>() {
            @Override
            protected void handleSuccess(T value) {
                seen.add(value);
            }

            @Override
            protected void handleFailure(T value) throws Exception {
                super.handleFailure(value);
                seen.add(value);
            }

            @Override
            public void handleError(Throwable t, boolean isRequestError) throws Exception {
                super.handleError(t, isRequestError);
                seen.add(isRequestError);
            }
        });
        await(seen);
        assertEquals(onFailure, seen.get(0) instanceof Boolean || !((BaseEntity) seen.get(0)).isSuccess());
        return seen;
    }

    private static void await(List<?> seen) {
        long end = System.currentTimeMillis() + 15000;
        while (seen.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no reply", !seen.isEmpty());
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void pricesInUnitAndBalances() {
        ObjectDataBean prices = (ObjectDataBean) call(ApiClient.getApiService().getPrices("CNY"), false).get(0);
        assertEquals(432000.0, ((Map<?, ?>) prices.getData()).get("BTC"));

        AssetsBalanceBean act = (AssetsBalanceBean) call(ApiClient.getApiService().getAssetsBalance(STUB_ACT, "ACT"), false).get(0);
        assertEquals("250", act.getData().getBalance());

        AssetsBalanceBean btc = (AssetsBalanceBean) call(ApiClient.getSecondaryService().getBalance(RequestHelper.createJsonBody(
                map("tokentype", "BTC", "address", "1BgGZ9tcN4rm9KBzDn7KprQz87SZ26SAMH"))), false).get(0);
        assertEquals("50000000", btc.getData().getBalance());
    }

    private static final String STUB_ACT = "ACT2AEvasXgyVpNhNiwMGFtFFbsr8UH5BXqo";

    @Test
    public void tokenConfigFromServerThenFromShippedAsset() {
        final List<Object> loaded = new CopyOnWriteArrayList<>();
        TokenConfigManager.getInstance().setListener(() -> loaded.add(true));
        TokenConfigManager.getInstance().updateConfig(context);
        await(loaded);
        assertEquals(6, TokenConfigManager.getInstance().findToken("ETH", "0x5d1a6a5c0c9e3c0b6a8a4b3e6f1e2d3c4b5a6978").getDecimal());

        // no server and no cached copy: the shipped asset
        new File(context.getFilesDir(), "token_config.json").delete();
        StandIn.stop();
        try {
            loaded.clear();
            TokenConfigManager.getInstance().updateConfig(context);
            await(loaded);
        } finally {
            StandIn.get();
        }
        assertNull(TokenConfigManager.getInstance().findToken("ETH", "0x5d1a6a5c0c9e3c0b6a8a4b3e6f1e2d3c4b5a6978"));
        assertEquals(21000, TokenConfigManager.getInstance().findToken("ETC", "").getGasLimit());
        assertEquals(18, TokenConfigManager.getInstance().findToken("ETH", null).getDecimal());
    }

    @Test
    public void feeRatesOfBtcAndEth() {
        final List<FeeManager.FeeEstimate> got = new CopyOnWriteArrayList<>();
        FeeManager.fetchFeeRates("BTC", got::add);
        FeeManager.fetchFeeRates("ETH", got::add);
        TestWallet.waitFor(() -> got.size() == 2);
        FeeManager.FeeEstimate btc = got.get(0).getFastRate() > 100 ? got.get(0) : got.get(1);
        FeeManager.FeeEstimate eth = got.get(0) == btc ? got.get(1) : got.get(0);
        assertEquals(20f, btc.getSlowRate(), 0);
        assertEquals(60f, btc.getNormalRate(), 0);
        assertEquals(120f, btc.getFastRate(), 0);
        assertEquals(2f, eth.getSlowRate(), 0);
        assertEquals(10f, eth.getNormalRate(), 0);
        assertEquals(40f, eth.getFastRate(), 0);
    }

    @Test
    public void unknownRedeemCodeReachesHandleFailureWithItsStatus() {
        ObjectDataBean reply = (ObjectDataBean) call(ApiClient.getApiService().createConversionCode(RequestHelper.createJsonBody(
                map("uid", "u1", "code", "0zzzzzz", "address", STUB_ACT))), true).get(0);
        assertEquals(BaseObserver.ErrorCodeMapper.CODE_REDEEM_ERROR, reply.getStatus());
        assertEquals(context.getString(R.string.code_redeem_code_error),
                BaseObserver.ErrorCodeMapper.getErrorMessage(context, reply.getStatus()));
    }

    @Test
    public void serverNotRunningIsARequestError() {
        StandIn.stop();
        try {
            assertEquals(true, call(ApiClient.getApiService().getPrices("USD"), true).get(0));
        } finally {
            StandIn.get();
        }
    }

    @Test
    public void signedEthTransferMovesBalanceAndNonceAndIsListedForBoth() {
        KeyPair key = new KeyPair(new BigInteger("1").toByteArray());
        String from = key.getAddress();
        String to = "0x2b5ad5c4795c026514f8317c7a215e218dccd6cf";
        long nonce = Long.parseLong(((Map<?, ?>) ((ObjectDataBean) call(ApiClient.getSecondaryService().getTransactionCount(
                RequestHelper.createJsonBody(map("address", from, "tokentype", "ETH"))), false).get(0)).getData()).get("nonce").toString());
        BigDecimal before = ethBalance(from);
        BigDecimal toBefore = ethBalance(to);

        TxRequest request = new TxRequest();
        request.setUnit("ether");
        request.setAmount(0.25);
        request.setGasLimit(21000);
        request.setGasPrice(20000000000L);
        request.setNonce(nonce);
        request.setTo(to);
        TxOptions options = new TxOptions();
        options.setGasPrice(20000000000L);
        options.setGasLimit(21000);
        options.setDecimals(18);
        options.setTo("");
        options.setChainId(1);
        options.setUnit("ether");
        String tx = EthUtils.signTransaction(request, options, key);

        TradeResultBean pushed = (TradeResultBean) call(ApiClient.getSecondaryService().pushTransaction(
                RequestHelper.createJsonBody(map("tokentype", "ETH", "tx", tx))), false).get(0);
        assertEquals(0, before.subtract(new BigDecimal("0.25042")).compareTo(ethBalance(from)));
        assertEquals(0, toBefore.add(new BigDecimal("0.25")).compareTo(ethBalance(to)));
        assertEquals(String.valueOf(nonce + 1), ((Map<?, ?>) ((ObjectDataBean) call(ApiClient.getSecondaryService().getTransactionCount(
                RequestHelper.createJsonBody(map("address", from, "tokentype", "ETH"))), false).get(0)).getData()).get("nonce"));
        for (String address : new String[]{from, to}) {
            TransactionsBean txs = (TransactionsBean) call(ApiClient.getSecondaryService().getTransactions(RequestHelper.createJsonBody(
                    map("address", address, "tokentype", "ETH", "page", "0", "pagesize", "10"))), false).get(0);
            assertEquals(pushed.getData().getResult(), txs.getData().getTxs().get(0).getHash());
            assertEquals(0.25, txs.getData().getTxs().get(0).getValue(), 0);
        }
        // the same transaction again: its nonce is used
        call(ApiClient.getSecondaryService().pushTransaction(RequestHelper.createJsonBody(map("tokentype", "ETH", "tx", tx))), true);
    }

    private static BigDecimal ethBalance(String address) {
        return new BigDecimal(((AssetsBalanceBean) call(ApiClient.getSecondaryService().getBalance(RequestHelper.createJsonBody(
                map("tokentype", "ETH", "address", address))), false).get(0)).getData().getBalance());
    }
}
