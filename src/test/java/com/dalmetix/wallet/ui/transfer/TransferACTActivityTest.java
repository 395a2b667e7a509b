/*
 * Drives sends through the transfer screen under Robolectric and checks each one against the
 * StandIn backend's HTTP data. A test calls open to build the asset's detail screen, click its
 * transfer button and start the transfer screen from the captured intent. pay or refused then
 * types the address and amount and presses transfer; pay also enters the password into the pay
 * dialog and waits for the screen to finish. onEvent fills local when event 8192 arrives, and pay
 * checks local, the balances read through get and the detail screen's balance label. setUp must
 * import the wallet and wait for the token config before any screen opens.
 */
package com.dalmetix.wallet.ui.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.StandIn;
import com.dalmetix.wallet.TestWallet;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.TradeListBean;
import com.dalmetix.wallet.bean.TransactionsBean;
import com.dalmetix.wallet.blockchain.TokenConfigManager;
import com.dalmetix.wallet.event.message.EventMessage;
import com.dalmetix.wallet.record.TxRecordUtil;
import com.dalmetix.wallet.ui.activity.ACTActivity;
import com.dalmetix.wallet.ui.activity.TransferACTActivity;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.widget.dialog.ProTipsDialog;
import com.dalmetix.wallet.widget.dialog.SelectFeeDialog;
import com.dalmetix.wallet.widget.dialog.TransPayDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends of every chain through the transfer screen, opened from the asset's detail screen, against
 * the backend's stand-in: the fee shown, the pay dialog taking the wallet password, the stand-in's
 * balances moving, the detail screen refreshing, and the checks made before paying.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferACTActivityTest {

    /**
     * Receiving addresses per chain family; BTC_TO also serves BCH sends, and
     * addressAmountAndMinimumAreCheckedBeforePaying uses it as an address the LTC screen must
     * reject.
     */
    private static final String ACT_TO = "ACT2AEvasXgyVpNhNiwMGFtFFbsr8UH5BXqo";
    private static final String BTC_TO = "1BgGZ9tcN4rm9KBzDn7KprQz87SZ26SAMH";
    private static final String LTC_TO = "LVuDpNCSSj6pQ7t9Pv6d6sUkLKoqDEVUnJ";
    private static final String ETH_TO = "0x7e5f4552091a69125d5dfcb7b8c2659029395bdf";
    /**
     * Contract ids of the two tokens, passed as the asset's contractId and used by onEvent when
     * querying local records.
     */
    private static final String KCASH = "D41iays8576giHf6M6Yox1DiBrDmgVyzJ";
    private static final String USDP = "0x5d1a6a5c0c9e3c0b6a8a4b3e6f1e2d3c4b5a6978";

    /**
     * Replaced on each call to open, so every helper acts on the most recently opened pair of
     * screens.
     */
    private ACTActivity detail;
    private TransferACTActivity screen;
    /**
     * The local record of the last send on the ETH chain.
     */
    private TransactionsBean.DataBean.TxsBean pending;
    /**
     * The local records of the asset when the screen posts event 8192 (the detail screen's
     * reload then merges them with the stand-in's history).
     */
    private List<?> local;

    @Before
    public void setUp() {
        // StandIn.get() is called first so the backend is running before the wallet is imported
        // and the token config is fetched from it.
        StandIn.get();
        TestWallet.importWallet();
        // A one-element array lets the listener lambda set a flag that the wait loop reads; no
        // screen opens before the config load completes.
        final boolean[] loaded = {false};
        TokenConfigManager.getInstance().setListener(() -> loaded[0] = true);
        TokenConfigManager.getInstance().updateConfig(RuntimeEnvironment.getApplication());
        TestWallet.waitFor(() -> loaded[0]);
        // Registration lets onEvent receive the screen's events on the default bus.
        EventBus.getDefault().register(this);
    }

    /**
     * The stand-in is restarted with its starting data, so the sends leave nothing to other tests.
     */
    @After
    public void tearDown() {
        // Unregistering keeps this test instance from receiving events posted after the test ends.
        EventBus.getDefault().unregister(this);
        StandIn.stop();
    }

    @Subscribe
    public void onEvent(EventMessage<?> event) {
        // Only event 8192 is handled; any other event leaves local unchanged.
        if (event.code != 8192) {
            return;
        }
        String token = asset().getName();
        String chain = asset().getBlockChain();
        // ACT and ETH coins are queried with an empty contract; every other token, such as KCASH
        // on the ACT chain, uses its contractId.
        String contract = "ACT".equals(token) || "ETH".equals(token) ? "" : asset().getContractId();
        // ACT chain records come from queryTrades and others from queryTransactions, which is why
        // pay checks two record types with instanceof.
        local = "ACT".equals(chain) ? TxRecordUtil.getInstance().queryTrades(chain, token, contract)
                : TxRecordUtil.getInstance().queryTransactions(chain, token, contract);
    }

    @Test
    public void sendAct() {
        send("ACT", "ACT", "", ACT_TO, "1.5", "0.01 ACT", "0.01");
    }

    @Test
    public void sendTokenOnTheActChainPaysTheFeeInAct() {
        // A token on the ACT chain pays its fee in ACT, so the KCASH send must lower the ACT
        // balance by exactly 0.02.
        BigDecimal act = balance("ACT", own("walletAddress"));
        send("KCASH", "ACT", KCASH, ACT_TO, "7", "0.02 ACT", "0.02");
        assertEquals(0, act.subtract(new BigDecimal("0.02")).compareTo(balance("ACT", own("walletAddress"))));
    }

    @Test
    public void sendBtcAtTheChosenFeeLevel() {
        open("BTC", "BTC", "");
        TestWallet.waitFor(() -> text(R.id.tv_tran_fee).equals("0.00024 BTC"));  // normal: 60 sat/byte * 400
        screen.findViewById(R.id.layout_select_fee).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog(SelectFeeDialog.class).getView().findViewById(R.id.rb_fee_economy).performClick();
        // Economy is 20 sat/byte, so the same 400 bytes give 8000 sat = 0.00008 BTC.
        assertEquals("0.00008 BTC", text(R.id.tv_tran_fee));
        BigDecimal fee = pay(BTC_TO, "0.01", null);
        // No fixed fee is required; the charged fee in satoshi must be a multiple of 20, e.g.
        // 0.0000452 BTC = 4520 sat = 226 bytes * 20.
        assertEquals(0, fee.movePointRight(8).longValueExact() % 20);   // 20 sat/byte
    }

    @Test
    public void sendBch() {
        send("BCH", "BCH", "", BTC_TO, "0.3", "0.0001 BCH", "0.0001");
    }

    @Test
    public void sendLtc() {
        send("LTC", "LTC", "", LTC_TO, "0.25", "0.0005 LTC", "0.0005");
    }

    @Test
    public void sendEthTwiceWithConsecutiveNonces() {
        send("ETH", "ETH", "", ETH_TO, "0.1", "0.00021 ETH", "0.00021");    // normal: 10 gwei * 21000
        // pay set pending to this send's local ETH record, and the screen must have saved its
        // nonce plus one under saveNonce.
        long first = Long.parseLong(pending.getNonce());
        assertEquals(String.valueOf(first + 1), SpUtils.get("saveNonce", ""));
        send("ETH", "ETH", "", ETH_TO, "0.2", "0.00021 ETH", "0.00021");    // the screen's cached nonce
        // The second send must use the saved nonce, e.g. first = 5 gives 6.
        assertEquals(first + 1, Long.parseLong(pending.getNonce()));
    }

    @Test
    public void sendEtc() {
        send("ETC", "ETC", "", ETH_TO, "1", "0.00042 ETC", "0.00042");       // config: 20 gwei * 21000
    }

    @Test
    public void sendErc20PaysGasInEth() {
        BigDecimal eth = balance("ETH", own("ethAddress"));
        send("USDP", "ETH", USDP, ETH_TO, "12.5", "0.0006 ETH", "0.0006");   // normal: 10 gwei * 60000
        // USDP's gas comes out of the ETH balance, not the token's.
        assertEquals(0, eth.subtract(new BigDecimal("0.0006")).compareTo(balance("ETH", own("ethAddress"))));
        assertTrue(pending.isPending());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndSendsNothing() {
        open("ACT", "ACT", "");
        BigDecimal before = balance("ACT", own("walletAddress"));
        type(ACT_TO, "1");
        TransPayDialog pay = dialog(TransPayDialog.class);
        ((EditText) pay.getView().findViewById(R.id.view_pay_pwd)).setText("654321");
        // No confirm press is made; entering the password alone leads to the check, and dialog
        // waits until the tips dialog appears.
        ProTipsDialog tips = dialog(ProTipsDialog.class);
        assertEquals(screen.getString(R.string.pay_pwd_error),
                ((TextView) tips.getView().findViewById(R.id.tv_tips_content)).getText().toString());
        // Confirming the error closes the transfer screen.
        tips.getView().findViewById(R.id.btn_tips_sure).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(before, balance("ACT", own("walletAddress")));
    }

    @Test
    public void addressAmountAndMinimumAreCheckedBeforePaying() {
        open("LTC", "LTC", "");
        BigDecimal balance = balance("LTC", own("ltcAddress"));
        refused(BTC_TO, "0.5", R.string.invalid_address);
        // Sending the whole balance is refused, since the fee comes on top of the amount.
        refused(LTC_TO, balance.toPlainString(), R.string.balance_notEnough);
        refused(LTC_TO, "0.0009", R.string.transfer_min_money);
        // The minimum toast ends with the minimum, 0.001 LTC.
        assertEquals(screen.getString(R.string.transfer_min_money) + " 0.001", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The fee of a token is paid in its chain's coin: with that coin spent (a send through the
     * screen), the token's send is refused.
     */
    @Test
    public void tokensNeedTheFeeInTheChainCoin() {
        BigDecimal act = balance("ACT", own("walletAddress"));
        // Leaves 0.02 - 0.01 fee = 0.01 ACT, less than the 0.02 ACT fee a KCASH send needs.
        send("ACT", "ACT", "", ACT_TO, act.subtract(new BigDecimal("0.02")).toPlainString(), "0.01 ACT", "0.01");
        open("KCASH", "ACT", KCASH);
        refused(ACT_TO, "1", R.string.act_balance_notenough);

        BigDecimal eth = balance("ETH", own("ethAddress"));
        // Leaves 0.0005 - 0.00021 = 0.00029 ETH, less than the 0.0006 ETH gas a USDP send costs at
        // the normal rate.
        send("ETH", "ETH", "", ETH_TO, eth.subtract(new BigDecimal("0.0005")).toPlainString(), "0.00021 ETH", "0.00021");
        open("USDP", "ETH", USDP);
        // the fee is 0 until the fee rates arrive
        TestWallet.waitFor(() -> text(R.id.tv_tran_fee).endsWith(" ETH"));
        refused(ETH_TO, "1", R.string.eth_balance_notenough);
    }

    /**
     * One send from the asset's detail screen; fixedFee is the fee the stand-in must charge.
     */
    private void send(String token, String chain, String contract, String to, String amount, String feeText,
                      String fixedFee) {
        open(token, chain, contract);
        // Pays only once the fee label shows feeText, so the fee the screen uses has arrived.
        TestWallet.waitFor(() -> text(R.id.tv_tran_fee).equals(feeText));
        pay(to, amount, fixedFee);
    }

    /**
     * Types the address and amount, pays with the wallet password and checks what the stand-in
     * did; returns the fee it charged.
     */
    private BigDecimal pay(String to, String amount, String fixedFee) {
        String token = asset().getName();
        String from = ownAddress();
        // Balances are read before paying so the differences after the send can be checked.
        BigDecimal fromBefore = balance(token, from);
        BigDecimal toBefore = balance(token, to);
        type(to, amount);
        ((EditText) dialog(TransPayDialog.class).getView().findViewById(R.id.view_pay_pwd)).setText(TestWallet.PASSWORD);
        // Cleared just before the password completes the payment, so the non-null check below
        // proves event 8192 came from this send.
        local = null;
        TestWallet.waitFor(() -> screen.isFinishing());
        assertTrue(local != null);

        // ACT chain and LTC sends show the localized success text; the others show the literal
        // "Transaction sent".
        String success = "ACT".equals(asset().getBlockChain()) || "LTC".equals(token)
                ? screen.getString(R.string.transaction_success) : "Transaction sent";
        assertEquals(success, ShadowToast.getTextOfLatestToast());
        // The first entry of the sender's history for this token gives the fee and tx_id of the
        // send just made.
        JsonObject record = get("trade/v2/" + from + "/1/1/" + token).getAsJsonArray("dataList").get(0).getAsJsonObject();
        BigDecimal fee = record.get("fee").getAsBigDecimal();
        String hash = record.get("tx_id").getAsString();
        // the local pending record, where the screen inserts one
        for (Object o : local) {
            if (o instanceof TradeListBean.DataBean.DataListBean && hash.equals(((TradeListBean.DataBean.DataListBean) o).getTx_id())) {
                // ACT chain records hold the outgoing amount as a negative number, e.g. "1.5" is
                // stored as -1.5.
                assertEquals(0, new BigDecimal(amount).negate().compareTo(BigDecimal.valueOf(((TradeListBean.DataBean.DataListBean) o).getAmount())));
                hash = null;
                break;
            } else if (o instanceof TransactionsBean.DataBean.TxsBean && hash.equals(((TransactionsBean.DataBean.TxsBean) o).getHash())) {
                pending = (TransactionsBean.DataBean.TxsBean) o;
                assertTrue(pending.isPending());
                hash = null;
                break;
            }
        }
        // Only ACT and ETH chain sends must leave a local record with the hash; for BTC, BCH, LTC
        // and ETC the hash must stay unmatched.
        assertEquals("ACT".equals(asset().getBlockChain()) || "ETH".equals(asset().getBlockChain()), hash == null);
        if (fixedFee != null) {
            assertEquals(0, new BigDecimal(fixedFee).compareTo(fee));
        }
        BigDecimal sent = new BigDecimal(amount);
        // The fee leaves the sent token's balance except for tokens on the ACT chain (fee in ACT)
        // and non-ETH tokens on the ETH chain (gas in ETH); a KCASH send lowers KCASH only by the
        // amount.
        boolean feeInToken = !("ACT".equals(asset().getBlockChain()) && !"ACT".equals(token))
                && !(!"ETH".equals(token) && "ETH".equals(asset().getBlockChain()));
        assertEquals(0, fromBefore.subtract(sent).subtract(feeInToken ? fee : BigDecimal.ZERO)
                .compareTo(balance(token, from)));
        // The receiver gains exactly the amount; the fee never touches its balance.
        assertEquals(0, toBefore.add(sent).compareTo(balance(token, to)));
        // the detail screen reloads on event 8192
        final String shown = NumberUtils.formatAmount(balance(token, from).doubleValue());
        TestWallet.waitFor(() -> ((TextView) detail.findViewById(R.id.tv_act_account)).getText().toString()
                .startsWith(shown + " "));
        return fee;
    }

    /**
     * startsWith allows toasts that append a value, such as the minimum amount.
     */
    private void refused(String to, String amount, int text) {
        type(to, amount);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(text)));
        // The non-waiting lookup is used, so no pay dialog must exist right after the press.
        assertNull(dialog(TransPayDialog.class, false));
    }

    /**
     * The detail screen of the asset, and the transfer screen it opens, with its balance loaded.
     */
    private void open(String token, String chain, String contract) {
        AssetsBean.DataBean asset = new AssetsBean.DataBean();
        asset.setName(token);
        asset.setBlockChain(chain);
        asset.setContractId(contract);
        asset.setProjectName(token);
        // The asset goes in as the customListBean extra, which the transfer screen's intent also
        // carries.
        detail = Robolectric.buildActivity(ACTActivity.class,
                new Intent().putExtra("customListBean", asset)).setup().get();
        detail.findViewById(R.id.layout_trans).performClick();
        // The intent is captured rather than started, then used to build the transfer screen.
        Intent next = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(TransferACTActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(TransferACTActivity.class, next).setup().get();
        // Expected label: the balance string, a space, the formatted balance and the token with no
        // space between.
        final String shown = screen.getString(R.string.balance) + " "
                + NumberUtils.formatAmount(balance(token, ownAddress()).doubleValue()) + token;
        TestWallet.waitFor(() -> text(R.id.tv_balance).equals(shown));
    }

    private void type(String to, String amount) {
        ((EditText) screen.findViewById(R.id.et_transferAddress)).setText(to);
        ((EditText) screen.findViewById(R.id.et_transferACT)).setText(amount);
        screen.findViewById(R.id.btn_transfer).performClick();
        // Idling the main looper runs posted work such as showing dialogs and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T dialog(Class<T> type) {
        // the fee coin's balance (tokens) may arrive after the token's own: press again until paid
        TestWallet.waitFor(() -> {
            // Only the pay dialog is pressed for again; other dialogs are just awaited.
            if (dialog(type, false) == null && type == TransPayDialog.class) {
                screen.findViewById(R.id.btn_transfer).performClick();
            }
            return dialog(type, false) != null;
        });
        return dialog(type, false);
    }

    /**
     * Returns the first added fragment of the type on the screen's fragment manager, or null; the
     * second parameter only selects this overload.
     */
    private <T extends Fragment> T dialog(Class<T> type, boolean unused) {
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private AssetsBean.DataBean asset() {
        return (AssetsBean.DataBean) screen.getIntent().getSerializableExtra("customListBean");
    }

    private String ownAddress() {
        String chain = asset().getBlockChain();
        // BCH shares btcAddress, and ETC, like ETH, falls through to ethAddress.
        return own("ACT".equals(chain) ? "walletAddress" : "LTC".equals(chain) ? "ltcAddress"
                : "BTC".equals(chain) || "BCH".equals(chain) ? "btcAddress" : "ethAddress");
    }

    private static String own(String key) {
        return (String) SpUtils.get(key, "");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The stand-in's balance in whole coins.
     */
    private static BigDecimal balance(String token, String address) {
        BigDecimal b = get("wallet/v2/balance/" + address + "/" + token).get("balance").getAsBigDecimal();
        // BTC and BCH balances arrive in satoshi; movePointLeft(8) turns 30000000 into 0.3.
        return "BTC".equals(token) || "BCH".equals(token) ? b.movePointLeft(8) : b;
    }

    private static JsonObject get(String path) {
        try (InputStreamReader in = new InputStreamReader(new URL(StandIn.get().root() + path).openStream(),
                StandardCharsets.UTF_8)) {
            // Returns the data object of the JSON response.
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        } catch (java.io.IOException e) {
            // Wrapping the IOException as unchecked makes any request failure fail the test.
            throw new IllegalStateException(e);
        }
    }
}
