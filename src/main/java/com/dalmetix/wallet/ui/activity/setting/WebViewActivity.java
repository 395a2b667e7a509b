/*
 * Shows a web page selected by the web_key extra: a bundled help page chosen by language, an
 * announcement from the url extra, or a red-packet detail page whose address is built from intent
 * extras and the cached login's phone. initView reads the extras and sets pageUrl, then initData
 * loads it, so initView must run first. loadUrl enables JavaScript and keeps the appJsObj bridge
 * in step with each URL, and the red-packet page uses that bridge to share the packet link.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.user.LoginBean;
import com.dalmetix.wallet.common.ShareHelper;
import com.dalmetix.wallet.ui.activity.user.LoginCache;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.util.LocaleUtil;
import com.dalmetix.wallet.util.ToastUtils;

public class WebViewActivity extends BaseActivity implements OnClickListener {
	private WebView webView;
	private FrameLayout progressLayout;
	private String webKey;
	private String pageUrl;
	private String redPacketRemark;
	private String redPacketType;
	private String packetId;

	@Override
	public int layoutId() {
		return R.layout.activity_webview;
	}

	@Override
	public void initView() {
		LocaleUtil.setLocale(this, LocaleUtil.getSavedLocale(this));
		ImageButton returnBtn = (ImageButton) findViewById(R.id.title_ib_left);
		TextView titleText = (TextView)findViewById(R.id.tv_user_title);
		returnBtn.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webview);
		progressLayout = (FrameLayout) findViewById(R.id.content_progress_layout);
		webKey = getIntent().getStringExtra("web_key");
		// The intent must carry web_key, because a missing extra makes this equals call throw
		// NullPointerException. The help branch leaves pageUrl null since initData loads a bundled
		// asset instead.
		if (webKey.equals("web_help_value")){
			titleText.setText(R.string.help_center);
		}else if (webKey.equals("web_active_value")){
			titleText.setText(R.string.announcement);
			pageUrl = getIntent().getStringExtra("url");
		}else if (webKey.equals("web_red_packet_detail_value")){
			RelativeLayout titleBar = (RelativeLayout)findViewById(R.id.title_bar_layout);
			titleBar.setBackgroundColor(getResources().getColor(R.color.red_cf3a3f));
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)titleBar.getLayoutParams();
			// The bottom margin is cleared in place. The cast requires the title bar's parent to
			// be a LinearLayout, otherwise it throws ClassCastException.
			lp.bottomMargin = 0;
			titleBar.setLayoutParams(lp);
			initStatusBarBg(R.color.red_cf3a3f);
			returnBtn.setImageDrawable(getResources().getDrawable(R.drawable.src_top_back_selector));
			titleText.setTextColor(getResources().getColor(R.color.yellow_e5d89b));
			titleText.setText(R.string.red_packet);
			packetId = getIntent().getStringExtra("packetId");
			String type = getIntent().getStringExtra("type");
			redPacketType = getIntent().getStringExtra("redpacketType");
			redPacketRemark = getIntent().getStringExtra("redpacketRemark");
			// This needs a cached login with data and a phone of at least seven characters. For
			// example, an 11-character number keeps indices 0–2 and 7–10, leaving 7 characters.
			String phone = LoginCache.getLogin().getData().getPhone();
			// Leave out the middle digits of the phone number
			phone = phone.substring(0,3) + phone.substring(7);
			if(LocaleUtil.getCurrentLocale(this).getLanguage().equals(LocaleUtil.CHINESE.getLanguage())){
				pageUrl ="https://activity.wallet.example/redpacketdetail.html?packetId=" + packetId + "&appOrigin=android&type=" + type + "&phone=" + phone + "#/";
			} else {
				pageUrl ="https://activity.wallet.example/redpacketdetail.html?packetId=" + packetId + "&appOrigin=android&type=" + type + "&phone=" + phone + "#/en";
			}

		}
	}

	@Override
	public void initData() {
		if (webKey.equals("web_help_value")){
			if(LocaleUtil.getCurrentLocale(this).getLanguage().equals(LocaleUtil.CHINESE.getLanguage())){
				loadUrl("file:///android_asset/helpcenter.html");
			} else {
				loadUrl("file:///android_asset/helpcenter_en.html");
			}
		}else {
			// Only remote pages show the progress overlay, and onPageFinished in the client set by
			// loadUrl hides it.
			progressLayout.setVisibility(View.VISIBLE);
			loadUrl(pageUrl);
		}
	}

	private void loadUrl(String url){
		webView.getSettings().setJavaScriptEnabled(true);
		updateJsInterface(webView, url);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Always allow mixed content
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				updateJsInterface(view, url);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				progressLayout.setVisibility(View.GONE);
			}

		});
	}

	private void updateJsInterface(WebView view, String url) {
		Uri uri = url == null ? null : Uri.parse(url);
		// The bridge is added only on the red-packet page, and only when the URL parses to https
		// on activity.wallet.example, compared ignoring case. Any other case removes it, a null
		// URL included; for example, an http link on that host drops appJsObj.
		if ("web_red_packet_detail_value".equals(webKey) && uri != null
				&& "https".equalsIgnoreCase(uri.getScheme())
				&& "activity.wallet.example".equalsIgnoreCase(uri.getHost())) {
			view.addJavascriptInterface(new WebViewJsInterface(), "appJsObj");
		} else {
			view.removeJavascriptInterface("appJsObj");
		}
	}

	@Override
	public void onClick(View view) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocaleUtil.setLocale(this, LocaleUtil.getSavedLocale(this));
	}

	public class WebViewJsInterface {

		@JavascriptInterface
		public void sendRedPacket() {
			shareRedPacket();
		}
	}

	private void shareRedPacket(){
		LoginBean loginBean = LoginCache.getLogin();
		// Without a cached login and its data there is no sender nick, so a toast is shown and
		// nothing is shared.
		if (loginBean == null || loginBean.getData() == null){
			ToastUtils.show(this, getString(R.string.data_error));
			return;
		}

		String title = String.format(getString(R.string.red_packet_sender), loginBean.getData().getNick(), redPacketType);
		String url = "";
		if(LocaleUtil.getCurrentLocale(this).getLanguage().equals(LocaleUtil.CHINESE.getLanguage())){
			url = "https://activity.wallet.example/redpacket-index.html?packetId=" + packetId + "&pageType=ch#/";
		} else {
			url = "https://activity.wallet.example/redpacket-index.html?packetId=" + packetId + "&pageType=en#/";
		}
		// The shared link is redpacket-index.html rather than the detail page, with pageType set
		// to ch or en by the same locale test.
		ShareHelper.shareToWeixinWithCallback(this, redPacketRemark, title, url, R.mipmap.icon_share_wechart, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareHelper.release(this);
	}
}
