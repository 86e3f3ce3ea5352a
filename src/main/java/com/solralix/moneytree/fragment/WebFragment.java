/*
 * Shows a web page in a WebView with a title bar and a progress bar, using the URL and title
 * passed to the constructor. initView finds the views and calls initWebView. initWebView sets up
 * the WebView, registers a JavaScript bridge and loads the URL, then attaches the clients for
 * navigation, alerts, downloads and the back key. Downloads, including ones requested through the
 * bridge's handler message, are handed to another app with ACTION_VIEW.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;

@SuppressLint("ValidFragment")
public class WebFragment extends Fragment {
	
	public static String GOTOURL = "goToUrl";
	
	public static String TITLE = "title";
	
	private View view;
	
	private WebView webView;
	
	private String title;

	private ProgressBar progress;
	
	/**
	 * Kept as a StringBuilder so that loadUrl can prepend a scheme in place.
	 */
	private StringBuilder goToUrl = null;
	
	public WebFragment(){
		
	}
	
	/**
	 * The values go into fields rather than fragment arguments, so the empty constructor leaves
	 * goToUrl null and loadUrl then loads nothing.
	 */
	public WebFragment(Bundle bundle){
		if (bundle != null) {
			goToUrl = new StringBuilder(bundle.getString(GOTOURL));
			title = bundle.getString(TITLE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_web, null);
		initView();
		return view;
	}
	
	private void initView(){
		AQuery aQuery = new AQuery(view);
		webView = aQuery.id(R.id.web).getWebView();
		aQuery.id(R.id.title).text(title);
		aQuery.id(R.id.back).visibility(View.GONE);
		// The whole title bar is hidden when the title equals this literal.
		if ("晒单头部".equals(title)) {
			aQuery.id(R.id.title_layout).getView().setVisibility(View.GONE);
		}
		progress = aQuery.id(R.id.progress).getProgressBar();
		initWebView();
		// The listener pops the back stack or finishes the activity, but the button is set to GONE
		// again right afterwards, so it stays hidden.
		aQuery.id(R.id.back).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fManager = getActivity().getSupportFragmentManager();
				if(fManager.getBackStackEntryCount() > 0){
					fManager.popBackStack();
				}else {
					getActivity().finish();
				}
			}
		});
		aQuery.id(R.id.back).visibility(View.GONE);
	}
	
	private void initWebView(){
		
		Utils.initWebView(webView,getActivity());
		// The bridge is exposed to page scripts under the name "android". A message from it with
		// what equal to 110 passes its "url" extra to downloadListener.
		webView.addJavascriptInterface(new com.solralix.moneytree.interaction.AndroidInteractionEntity(getActivity(), new android.os.Handler() { public void handleMessage(android.os.Message msg) { if (msg.what == 110) downloadListener.onDownloadStart(msg.getData().getString("url"), null, null, null, 0); } }), "android");
		
		loadUrl();
		
		webView.setWebViewClient(webclient);
		webView.setWebChromeClient(chromeClient);
		webView.setDownloadListener(downloadListener);
		webView.setOnKeyListener(keyListener);
	}
	
	public void loadUrl() {
		if (NetUtil.getInstance(getActivity().getApplicationContext()).checkNetwork()) {
			if (goToUrl != null && goToUrl.length() > 0) {
				if (!goToUrl.toString().startsWith("http")) {
					goToUrl.insert(0, "http://");
				}
				webView.loadUrl(goToUrl.toString());
			}
		} else {
			Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Every link is loaded in this same WebView. The progress bar is shown from page start until
	 * page finish.
	 */
	private WebViewClient webclient = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		};
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progress.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Replaces script alerts with a dialog that cannot be cancelled, whose buttons confirm or
	 * cancel the JsResult. Returning true tells the WebView the alert is handled here.
	 */
	private WebChromeClient chromeClient = new WebChromeClient(){
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
			.setTitle(view.getTitle())
			.setMessage(message)
			.setPositiveButton(MoneyTreeApplication.app.getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
			.setNegativeButton(MoneyTreeApplication.app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					})
			.setCancelable(false).create().show();
			
			return true;
		}
	};
	
	/**
	 * Hands any download URL to whichever app handles ACTION_VIEW for it; the other parameters are
	 * ignored.
	 */
	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	
	};
	
	/**
	 * The back key first steps back through WebView history. It returns false when there is no
	 * history, so the key goes on to the default handling.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener(){

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
					webView.goBack();
					return true;
				}
			}
			return false;
		}
	};
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Halts any page still loading once the view is torn down.
		webView.stopLoading();
	}
}
