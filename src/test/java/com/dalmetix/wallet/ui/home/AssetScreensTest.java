/*
 * Opens asset detail screens from Home's rows, using HomeScreensTest helpers and the data the
 * local server returns. From there the tests follow into transaction details, the receive screen
 * and the scanner. Robolectric records started intents without launching them, so each screen is
 * built from the intent its parent started. The tests cover the ETH history, where a locally
 * stored pending send is merged with paged server history, an ACT trade's detail, the receive
 * screen's amount field and ICAP QR code, and how scanned text is accepted or refused.
 */
package com.dalmetix.wallet.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.TestWallet;
import com.dalmetix.wallet.bean.TransactionsBean;
import com.dalmetix.wallet.blockchain.ethereum.IcapUtils;
import com.dalmetix.wallet.record.TxRecordUtil;
import com.dalmetix.wallet.ui.activity.ACTActivity;
import com.dalmetix.wallet.ui.activity.AccountDetailActivity;
import com.dalmetix.wallet.ui.activity.CustomScanActivity;
import com.dalmetix.wallet.ui.activity.HomeActivity;
import com.dalmetix.wallet.ui.activity.ReceiveACTActivity;
import com.dalmetix.wallet.ui.activity.TransferACTActivity;
import com.dalmetix.wallet.util.SpUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Asset detail, receive and scan, opened from Home's asset rows against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AssetScreensTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a screen that the first page overfills, so it scrolls
    public void ethHistoryIsMergedWithPendingPagedByTenAndARowOpensItsDetail() {
        HomeActivity home = HomeScreensTest.openHome();
        // The wallet's ETH address as stored in SpUtils, used as the sender and expected receiver.
        String me = (String) SpUtils.get("ethAddress", "");
        // A pending send of 0.2 from this wallet with nonce 0 and a current timestamp, stored
        // locally so the detail screen merges it with the server's list.
        TransactionsBean.DataBean.TxsBean pending = new TransactionsBean.DataBean.TxsBean();
        pending.setHash("0xpending");
        pending.setFrom(me);
        pending.setTo("0x00000000000000000000000000000000000000f1");
        pending.setNonce("0");
        pending.setValue(0.2);
        pending.setTimestamp(System.currentTimeMillis() / 1000);
        pending.setPending(true);
        TxRecordUtil.getInstance().insert("ETH", "ETH", "", pending).blockingFirst();

        final ACTActivity detail = openAsset(home, "ETH");
        final RecyclerView list = detail.findViewById(R.id.recycleview_actTransaction);
        // header, the pending send, the newest 10 of 11 received, footer; the 11th at the end,
        // again after a pull
        TestWallet.waitFor(() -> list.getAdapter().getItemCount() == 13);
        // Asks for 14 rows at the end, one more for the eleventh received transaction, which comes
        // from the next page.
        TestWallet.scrollToEnd(list, 14);
        // A pull starts again from the first page, so the same counts must repeat.
        detail.onRefresh();
        TestWallet.waitFor(() -> list.getAdapter().getItemCount() == 13);
        TestWallet.scrollToEnd(list, 14);

        list.scrollToPosition(0);
        // Idles so the rows at the top are laid out before their view holders are read.
        shadowOf(Looper.getMainLooper()).idle();
        // the pending mark on the unconfirmed send only
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_state).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_state).getVisibility());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The row click started AccountDetailActivity's intent, and the screen is built here from
        // it.
        AccountDetailActivity sent = Robolectric.buildActivity(AccountDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("Sent", HomeScreensTest.text(sent.getWindow().getDecorView(), R.id.tv_account_type));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        AccountDetailActivity got = Robolectric.buildActivity(AccountDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("Received", HomeScreensTest.text(got.getWindow().getDecorView(), R.id.tv_account_type));
        // The received row's amount and counterparty as the server lists them, with this wallet as
        // receiver.
        assertEquals("0.11 ETH", HomeScreensTest.text(got.getWindow().getDecorView(), R.id.tv_account_num));
        assertEquals("0x00000000000000000000000000000000000000e1",
                HomeScreensTest.text(got.getWindow().getDecorView(), R.id.tv_detail_tranAddr));
        assertEquals(me, HomeScreensTest.text(got.getWindow().getDecorView(), R.id.tv_account_receiveAddr));
    }

    @Test
    public void actTradeOpensItsDetailWithFeeAndBlock() {
        HomeActivity home = HomeScreensTest.openHome();
        final ACTActivity detail = openAsset(home, "ACT");
        final RecyclerView list = detail.findViewById(R.id.recycleview_actTransaction);
        // Waits for at least the header, one trade and the footer.
        TestWallet.waitFor(() -> list.getAdapter().getItemCount() >= 3);
        assertTrue(TestWallet.textOf(list).contains("12.5"));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_state).getVisibility());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AccountDetailActivity got = Robolectric.buildActivity(AccountDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        String shown = TestWallet.textOf(got.getWindow().getDecorView());
        // Each expected value is followed by a bar, so a value matches only a whole field; 0.01
        // ACT is the fee.
        assertTrue(shown, shown.contains("Received|") && shown.contains("12.5 ACT|") && shown.contains("0.01 ACT|")
                && shown.contains("ACTouterAddressOfTheStandIn|") && shown.contains(SpUtils.get("walletAddress", "") + "|"));
    }

    @Test
    public void receiveShowsTheAddressAndAnIcapQrCodeWithTheAmount() throws Exception {
        HomeActivity home = HomeScreensTest.openHome();
        ACTActivity detail = openAsset(home, "ETH");
        detail.findViewById(R.id.layout_receive).performClick();
        ReceiveACTActivity receive = Robolectric.buildActivity(ReceiveACTActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        String me = (String) SpUtils.get("ethAddress", "");
        assertEquals(me, HomeScreensTest.text(receive.getWindow().getDecorView(), R.id.tv_receiveAddress));

        // a digit typed before the point, with the decimals full
        EditText amount = receive.findViewById(R.id.et_receiveACT);
        amount.setText("1.12345678");
        // A digit inserted before the point must be accepted even with 8 decimals already typed:
        // 1.12345678 becomes 21.12345678.
        amount.getText().insert(0, "2");
        assertEquals("21.12345678", amount.getText().toString());

        amount.setText("1.5");
        String payload = qrOf(receive);
        // The QR holds iban: and the ICAP of the address, then the amount and the token as query
        // parameters.
        assertEquals("iban:" + IcapUtils.addressToIcap(me) + "?amount=1.5&token=ETH", payload);
        // Strips the five characters of "iban:" and the query, then converts the ICAP back to the
        // address.
        assertEquals(me, IcapUtils.icapToAddress(payload.substring(5, payload.indexOf('?'))).toLowerCase());
    }

    @Test
    public void scannedAddressOpensTransferAndAnInvalidOneIsRefused() {
        HomeActivity home = HomeScreensTest.openHome();
        ACTActivity detail = openAsset(home, "ETH");
        // The right title icon starts the scanner for a result.
        detail.findViewById(R.id.title_icon_right).performClick();
        Intent scan = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(CustomScanActivity.class.getName(), scan.getComponent().getClassName());
        // Takes the same intent off the plain started-activity queue too, so nextTransfer does not
        // meet it.
        assertEquals(scan, shadowOf(detail).getNextStartedActivity());

        // The text is too short to be an address, so it is refused with a toast and no transfer
        // starts.
        shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "ethereum:0x12345"));
        assertEquals("Invalid address", ShadowToast.getTextOfLatestToast());
        assertNull(nextTransfer(detail));

        String to = "0x00000000000000000000000000000000000000f1";
        // An ICAP payload with an amount opens the transfer screen with the decoded address and
        // the amount 2.
        shadowOf(detail).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "iban:" + IcapUtils.addressToIcap(to) + "?amount=2&token=ETH"));
        Intent transfer = nextTransfer(detail);
        assertEquals(to, transfer.getStringExtra("transAddr").toLowerCase());
        assertEquals("2", transfer.getStringExtra("transMoney"));
    }

    /**
     * The next transfer screen started; screens of other tests may be queued before it.
     */
    private static Intent nextTransfer(Activity screen) {
        // Takes intents off the queue until one for TransferACTActivity turns up; returns null
        // when the queue runs out.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (TransferACTActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static ACTActivity openAsset(HomeActivity home, String name) {
        // row finds Home's asset row by name; the click starts ACTActivity, which is built here
        // from that intent.
        HomeScreensTest.row(home, name).performClick();
        return Robolectric.buildActivity(ACTActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static String qrOf(Activity screen) throws Exception {
        // Reads the QR bitmap from the image view and decodes its ARGB pixels with ZXing.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_2vCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }
}
