/*
 * Shows a web page in a popup layout, loaded by a POST with no body to a URL from a string
 * resource; subclasses can swap the URL, title, layout and post-layout setup. The page closes the
 * activity by navigating to any URL containing "#exit". A page that opens a new window gets a
 * child WebView stacked inside the main one, and Back walks the history of the topmost one. A
 * progress bar follows loading, and on destroy the balance handler, if present, is asked to
 * refresh.
 */
package unique.packagename.features.balance.bonus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.IBalanceHandler.OnAction;

public class BonusGetActivity extends VippieActivity{
	protected WebView mWebview;
	private Context mContext;
	/**
	 * Set by any page load error and cleared in onResume; while set, Back skips web history and
	 * falls to the default key handling.
	 */
	private boolean mBack;
	private CookieSyncManager mCookieSyncMgr;

	private ProgressBar mProgressBar;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mBack = false;
		// Window features must be requested before setContentView, which setupLayout calls next;
		// the other order makes Android throw.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setupLayout();
		
		mContext = this;
		// Cookie syncing and acceptance are switched on before the first load, so cookies the page
		// sets are kept.
		mCookieSyncMgr=CookieSyncManager.createInstance(this);
		mCookieSyncMgr.startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		mWebview = (WebView)findViewById(R.id.web_view_screen);
		// Subclass hook, run after the layout is set so views can be found; the default looks up
		// the progress bar, which onProgressChangedActivity uses without a null check.
		afterViewCreatedActions();
		mWebview.setWebViewClient(new MyWebViewClient());
		mWebview.setWebChromeClient(new MyChromeClient());

		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setSupportMultipleWindows(true);
		mWebview.getSettings().setAppCacheEnabled(false);
		setExitButton();
	    setupTitle();
		mWebview.postUrl(getString(getPageUrlRes()), null);
	
	}

	protected int getPageUrlRes() {
		return R.string.account_bonus_get_more;
	}

	protected int getTitleRes() {
		return R.string.account_get_more_title;
	}

	protected void afterViewCreatedActions() {
		setupProgressBar();
		
	}
	
	private void setupTitle() {
	    TextView tv = (TextView) this.findViewById(R.id.dialog_title);
	    tv.setText(getTitleRes());
	}

	protected void setupLayout() {
		setContentView(R.layout.webview_popup);
	}

	private void setExitButton()
	{
		ImageView btn = (ImageView)findViewById(R.id.message_notification_close_btn);
		btn.setOnClickListener(finishOnClick());
	}

	private OnClickListener finishOnClick() 
	{	
		return new OnClickListener() {

			public void onClick(View src) {
				BonusGetActivity.this.finish();

			}
		};
	}

	private class MyWebViewClient extends WebViewClient {


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the exit URL; any other URL loads in
			// the same view.
			if(url.contains("#exit"))
			{
				BonusGetActivity.this.finish();
				return true;
			} else {
				return false;
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			mBack = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url){
			Log.d("w onPagefinished poszedl url: " + url);
    	    if(url.contains("#exit")) {
    	    	BonusGetActivity.this.finish();
    	    }
    	    else {
    	    	// Runs script in the loaded page that passes the html element's inner markup,
    	    	// wrapped in head tags, to onPageLoaded of the page's window.cpjs object.
    	    	view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        	}
        }

	};

	final class MyChromeClient extends WebChromeClient {

		// This method implements the following to allow the <a href... target="_blank"> tag
		// html 
		
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
		{
			// Cookies are switched on again so the new window shares cookies with the main page.
			mCookieSyncMgr.startSync();
			CookieManager.getInstance().setAcceptCookie(true);
			
			// yes we have to create a NEW ONE
			WebView NewWin = new WebView(getContext());
			
			NewWin.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			NewWin.getSettings().setSupportMultipleWindows(true);
			
			NewWin.getSettings().setJavaScriptEnabled(true);
			NewWin.setWebChromeClient(this);
			NewWin.setWebViewClient(new MyWebViewClient());
			// The new view becomes the last child of mWebview; onCloseWindow and onKeyDown both
			// rely on the last child being the newest window.
			mWebview.addView(NewWin);
			
			// Handing the new view back through the transport and sending the message lets WebView
			// load the requested page into it; returning true reports that a window was made.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(NewWin);
			resultMsg.sendToTarget();
		
			return true;

		}

		@Override
		public void onCloseWindow(WebView w) {
			// Removes the most recently added child, matching the stacking done in onCreateWindow.
			mWebview.removeViewAt(mWebview.getChildCount()-1);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			onProgressChangedActivity(view, newProgress, this);
		}
	}
	
	protected void onResume(){
		super.onResume();
		mBack = false;
	}

	protected void onDestroy(){
		super.onDestroy();
		// Asks the balance handler, when one exists, to refresh, passing this activity.
		recheckBalance();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// find actual view

		WebView _tmpwebview = null;

		try{
			// With no child windows the index is -1, for which getChildAt returns null, so the
			// main view is used; a child that is not a WebView makes the cast throw, which is
			// logged, and the main view is used too.
			_tmpwebview = (WebView)mWebview.getChildAt(mWebview.getChildCount()-1);
		}
		catch(Throwable t){
			Log.e("BonusGetActivity onKeyDown ", t);
		}

		if (_tmpwebview == null)
			_tmpwebview = mWebview;


		// Back steps back in the topmost view only when it has history and no load error has
		// occurred since the last resume; otherwise default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && _tmpwebview.canGoBack() && mBack == false) {
			_tmpwebview.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	protected void recheckBalance()
	{	
		IBalanceHandler bh = VippieApplication.getFeaturesManager().getBalanceHandler();
		if(bh != null)
			bh.check(BonusGetActivity.this, OnAction.REFRESH);
	}

       public class IJavascriptHandler
       {
               IJavascriptHandler()
               {
               }

               public void onPageLoaded(String html)
               {
               }
       }
       
       private void setupProgressBar() {
   		mProgressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
   		
   	}
       
       public void onProgressChangedActivity(WebView view, int newProgress,
			MyChromeClient myChromeClient) {
   		// For example, progress 30 with the bar hidden shows it and sets 30; a later 100 sets 100
   		// and hides it again.
   		if(newProgress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE)
   		{
   			mProgressBar.setVisibility(ProgressBar.VISIBLE);
   		}
   		mProgressBar.setProgress(newProgress);
   		if (newProgress == 100) 
   		{
   			mProgressBar.setVisibility(ProgressBar.GONE);
   		}
   		
   	}
       


}
