/*
 * Shows a receive screen for the asset passed in the intent: the stored address for its chain,
 * shown as text and as a 300×300 QR code. The QR code is rebuilt on every amount edit. The chain
 * check in initData picks the address key and the decimal limit bitNum, which amountFilter
 * enforces while typing. amountWatcher repeats the same chain check to build the payment string.
 * initData uses tips, iv and tvAddress, so it needs initView to have run first.
 */
package com.dalmetix.wallet.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.blockchain.ethereum.IcapUtils;
import com.dalmetix.wallet.common.constants.ResourceIds;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.base.BaseActivity;

import java.io.UnsupportedEncodingException;

public class ReceiveACTActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv;
    private TextView tvAddress;
    private EditText etAmount;

    /**
     * Set only by the initData branch that matches the asset's chain. The watcher, copy and share
     * actions all reuse it.
     */
    private String address;
    private String assetName;
    private AssetsBean.DataBean assetBean;
    //币种小数位精度
    private int bitNum = 5;
    private TextView tips;

    @Override
    public int layoutId() {
        return R.layout.activity_receive_act;
    }

    @Override
    public void initView() {
        // Tapping the root layout hides the soft keyboard (see onClick), which gives a way to
        // dismiss it outside the amount field.
        LinearLayout ll = (LinearLayout) findViewById(R.id.receive_base_layout);
        ll.setOnClickListener(this);
        ImageButton ibLeft = (ImageButton) findViewById(R.id.title_ib_left);
        TextView tvTitle = (TextView) findViewById(R.id.tv_user_title);
        ImageView ivRight = (ImageView) findViewById(R.id.title_icon_right);
        tvTitle.setText(R.string.receivables);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.mipmap.share);
        ivRight.setOnClickListener(this);
        ibLeft.setOnClickListener(this);
        tvAddress = (TextView) findViewById(R.id.tv_receiveAddress);
        iv = (ImageView) findViewById(R.id.img_2vCode);
        iv.setOnClickListener(this);
        tvAddress.setOnClickListener(this);
        etAmount = (EditText) findViewById(R.id.et_receiveACT);
        etAmount.addTextChangedListener(amountWatcher);
        etAmount.setFilters(new InputFilter[]{amountFilter});

        // qtum 汇款时提示
        tips = (TextView) findViewById(R.id.qtum_tips);
        String tipPre = getString(R.string.tips);
        // colorText gets offsets 0 and tipPre.length(), so only the prefix before the space is
        // coloured.
        String disTipContent = tipPre + " " + getResources().getString(R.string.QTUM_trans_tips);
        tips.setText(NumberUtils.colorText(disTipContent, 0,
                tipPre.length(), getResources().getColor(R.color.main_brown)));
    }

    @Override
    public void initData() {
        assetBean = (AssetsBean.DataBean) getIntent().getSerializableExtra("customListBean");
        assetName = assetBean.getName();
        if (assetName.equals("QTUM")) {
            tips.setVisibility(View.VISIBLE);
        }
        // Each branch reads its chain's address from SpUtils and draws a QR code for amount 0. The
        // chain at coinNames[0] keeps the default of 5 decimals, while indices 1 to 5 set 8. If no
        // branch matches, address stays null and no QR code is drawn.
        if (ResourceIds.coinNames[2].equals(assetBean.getBlockChain())
                || ResourceIds.coinNames[3].equals(assetBean.getBlockChain())) {
            bitNum = 8;
            address = (String) SpUtils.get("btcAddress", "");
            iv.setImageBitmap(createQrCode("bitcoin:" + address + "?amount=0" + "&token=BTC"));

        } else if (ResourceIds.coinNames[0].equals(assetBean.getBlockChain())) {
            // This chain's QR code carries the bare address, with no scheme or amount, unlike the
            // other branches.
            address = (String) SpUtils.get("walletAddress", "");
            iv.setImageBitmap(createQrCode(address));

        } else if (ResourceIds.coinNames[4].equals(assetBean.getBlockChain())
                || ResourceIds.coinNames[5].equals(assetBean.getBlockChain())) {
            bitNum = 8;
            address = (String) SpUtils.get("ethAddress", "");
            // The QR code embeds IcapUtils.addressToIcap(address), while tvAddress below still
            // shows the raw stored address.
            iv.setImageBitmap(createQrCode("iban:" + IcapUtils.addressToIcap(address) + "?amount=0" + "&token=ETH"));

        } else if (ResourceIds.coinNames[1].equals(assetBean.getBlockChain())) {
            bitNum = 8;
            address = (String) SpUtils.get("ltcAddress", "");
            iv.setImageBitmap(createQrCode("litecoin:" + address + "?amount=0" + "&token=LTC"));
        }
        tvAddress.setText(address);

    }

    /**
     * 生成二维码
     *
     * @param content
     * @return Bitmap
     */
    private Bitmap createQrCode(String content) {
        // Stays null when any of the three caught exceptions is thrown, so callers get no image
        // instead of an exception.
        Bitmap bitmap = null;
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            // The UTF-8 bytes are re-read as ISO-8859-1 so each byte becomes one char, which
            // matches ZXing's default QR character set.
            content = new String(content.getBytes("UTF-8"), "ISO-8859-1");
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 300, 300);//300宽，300高
            BarcodeEncoder encoder = new BarcodeEncoder();
            bitmap = encoder.createBitmap(matrix);
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires only when one character is typed at position 0. A lone "0" or "." becomes "0."
            // with the cursor after the point. The setText call re-enters here with count 2, so it
            // does not loop.
            if (start == 0 && count == 1) {
                if (TextUtils.equals(s, "0") || TextUtils.equals(s, ".")) {
                    etAmount.setText("0.");
                    etAmount.setSelection(2);
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field is encoded as amount "0". For example, typing "1.5" on the first
            // branch gives "bitcoin:" + address + "?amount=1.5&token=BTC".
            String s1 = "0";
            if (!TextUtils.isEmpty(etAmount.getText().toString())) {
                s1 = etAmount.getText().toString();
            }
            if (ResourceIds.coinNames[2].equals(assetBean.getBlockChain())
                    || ResourceIds.coinNames[3].equals(assetBean.getBlockChain())) { //btc token BTC
                iv.setImageBitmap(createQrCode("bitcoin:" + address + "?amount=" + s1 + "&token=BTC"));
            } else if (ResourceIds.coinNames[0].equals(assetBean.getBlockChain())) {
                // Unlike initData's bare address, edits append "money:" and the amount straight
                // after the address.
                iv.setImageBitmap(createQrCode(address + "money:" + s1));
            } else if (ResourceIds.coinNames[4].equals(assetBean.getBlockChain())
                    || ResourceIds.coinNames[5].equals(assetBean.getBlockChain())) { //eth
                iv.setImageBitmap(createQrCode("iban:" + IcapUtils.addressToIcap(address) + "?amount=" + s1 + "&token=ETH"));
            } else if (ResourceIds.coinNames[1].equals(assetBean.getBlockChain())) { //ltc
                iv.setImageBitmap(createQrCode("litecoin:" + address + "?amount=" + s1 + "&token=LTC"));
            }
        }
    };

    /**
     * 限制输入内容的小数位数
     */
    InputFilter amountFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if ("".equals(source.toString())) {
                return null;
            }
            String temp = dest.toString();
            String[] astr = temp.split("\\."); //分割字符串
            // Only insertions after an existing point are limited. Digits typed before the point,
            // or into text without a point, pass unchanged.
            if (astr.length > 1 && dstart > temp.indexOf('.')) {
                // Counts how many decimals would exceed bitNum when typing after the point. With
                // bitNum 5 and "1.23456" in the field, 5 + 1 - 5 = 1, so one character is cut from
                // the inserted text.
                int precision = astr[1].length() + 1 - bitNum;
                if (precision > 0)
                    return source.subSequence(start, end - (end < precision ? end : precision));
            }
            return null;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.receive_base_layout:
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.img_2vCode:
                //复制地址
                ClipboardManager cmb = (ClipboardManager) getSystemService(
                        Context.CLIPBOARD_SERVICE);
                // Copies the address field. The tv_receiveAddress case below does the same through
                // copyAddress, using the displayed text.
                ClipData clip = ClipData.newPlainText("Label", address);
                cmb.setPrimaryClip(clip);
                ToastUtils.show(this, getString(R.string.address_has_copy));
                break;
            case R.id.tv_receiveAddress:
                copyAddress(tvAddress.getText().toString());
                break;
            case R.id.title_icon_right:
                //分享收款地址
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, address);

                // Only the raw address is shared, not the amount or the QR payload.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                break;
        }
    }

    private void copyAddress(String address) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(
                Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", address);
        cmb.setPrimaryClip(clip);
        ToastUtils.show(this, getString(R.string.address_has_copy));
    }
}
