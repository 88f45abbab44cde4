/*
 * Shows a "more games" web page in a full-screen WebView and hands each link the page tries to
 * open to other apps. onCreate builds the layout and picks one of four start pages, based on
 * whether the Play Store package is installed and whether the default locale's country contains
 * "CN". It then installs a WebViewClient that classifies each link with getUrlType. That client
 * sends the link to loadurl or loadmarket, or closes the activity with finish(). When a market
 * link cannot be opened, loadmarket falls back to loadurl with a web store address.
 */
package com.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Locale;

public class EngineMoreGames extends Activity {
    
	/**
	 * These are the four start pages that onCreate chooses between.
	 */
	public static String homeUrl     ="http://m.publisher.example/android/moregames/en/index.html"; 
	public static String cnhomeUrl     ="http://m.publisher.example/android/moregames/zh/index.html"; 
	public static String selmarketUrl="http://m.publisher.example/android/moregames/en/market/index.html"; 
	public static String cnselmarketUrl="http://m.publisher.example/android/moregames/zh/market/index.html"; 
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private RelativeLayout relativeLayout; 
	/**
	 * These are the link categories returned by getUrlType and switched on in
	 * shouldOverrideUrlLoading.
	 */
	public static final int Web_Normal=0;
	public static final int Web_Http=1;
	public static final int Web_Market=2;
	public static final int Web_Close=3;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        relativeLayout = new RelativeLayout(this);
        setContentView(this.relativeLayout);
        
        mProgressBar = new ProgressBar(this);
        // The size is in pixels. The spinner lies under the WebView, which is added later and so
        // is drawn on top of it.
        RelativeLayout.LayoutParams progressParams=new RelativeLayout.LayoutParams(
        		30,30);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mProgressBar.setLayoutParams(progressParams);       
        relativeLayout.addView(mProgressBar);
          
        mWebView = new WebView(this); //创建webview控件
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.relativeLayout.addView(this.mWebView, webViewParams);
        
        mWebView.getSettings().setJavaScriptEnabled(true); //设定支持javascript
        mWebView.getSettings().setSupportZoom(false);  
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        mWebView.requestFocus();

      //is google play
        boolean isGooglePlay=false;
        // Flags of 0 request no extra package details, because only the package names are
        // compared.
        List<PackageInfo> pack = this.getPackageManager().getInstalledPackages(0);   
        for(int i=0; i<pack.size(); i++)    
        {    
            PackageInfo p = pack.get(i);    
            if (p.packageName.equals("com.android.vending")) {   
            	isGooglePlay=true;
            	break;
            }  
        }
        // For example, a zh_CN locale gives country "CN", so a Chinese page loads, while en_US
        // loads an English one.
        if(Locale.getDefault().getCountry().indexOf("CN")!=-1){
        	if(isGooglePlay){
        		mWebView.loadUrl(cnhomeUrl);
        	}else{
        		mWebView.loadUrl(cnselmarketUrl); 
        	}  
        }else{
        	if(isGooglePlay){
        		mWebView.loadUrl(homeUrl);
        	}else{
        		mWebView.loadUrl(selmarketUrl);
        	}    
        }		
         
        mWebView.setWebViewClient(new WebViewClient(){				
            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	   // Returning true below means the WebView never follows a link itself. Each
            	   // tapped link either goes to an external viewer or closes this activity.
            	   switch(getUrlType(url)){
            	   		case Web_Normal:
            	   			loadurl(view,url);
            	   			break;	
       	   				case Web_Http:
       	   					loadurl(view,url);
       	   					break;
       	   				case Web_Market:
       	   					loadmarket(view, url);
       	   					break;
       	   				case Web_Close:
       	   					finish();
       	   					break;
       	   				// getUrlType only returns the four constants above, so this branch only
       	   				// repeats the default routing.
       	   				default: loadurl(view,url);break;
            	   }
            	   return true;
			}
               
        });    
 
        
    }
    
    /**
     * These lifecycle and key overrides only forward to the base class.
     */
    @Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	static public int getUrlType(String url){    
		     int urltype = Web_Normal;     
		      if (url.contains("http://")) {
		           urltype = Web_Http;
		      } else if(url.contains("market:")) {
		           urltype = Web_Market;
		      } else if(url.contains("close:")){
		       urltype = Web_Close;
		      }else {
		           urltype = Web_Normal;
		      }     
		     return urltype; 
	}
	
	public void loadurl(WebView view,final String url){		     
		     // startActivity runs on a new thread. Any exception there, such as no app handling
		     // the URI, is only printed.
		     Thread thread = new Thread() {
		          public void run() {
		        	    try{
		        	    Uri uri = Uri.parse(url);
		            	Intent it = new Intent(Intent.ACTION_VIEW, uri); 
		            	// NEW_TASK lets the viewer app start in its own task.
		            	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                startActivity(it);
		        	    }catch(Exception e){
     		    		   e.printStackTrace();  
     		    	   }
		          } 
		     };
		     thread.start();
	}
	
	public void loadmarket(WebView view,String urladdr){		
			try{
			Uri uri = Uri.parse(urladdr);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity handles the market URI, startActivity throws, and the catch below
            // retries with a web address.
            startActivity(it);
			}catch(Exception e){
			   // no market app handled the link; open the web store instead
			   String strHttp = urladdr.replaceFirst("market://", "https://play.google.com/store/apps/");		   
			   loadurl(view,strHttp); 
		    }
	}
	
}
