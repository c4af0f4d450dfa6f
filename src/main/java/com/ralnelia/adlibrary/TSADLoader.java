/*
 * Fetches one ad from a server, shows it in a caller's FrameLayout, and reports shows and clicks
 * back. doRequestAD first asks the config manager whether today's cap is reached. If it is not, it
 * sends a GET whose only parameter is a JSON op, Base64-encoded and then URL-encoded, and the
 * listener classes decode the reply, fill the layout and report to the handler. One shared
 * instance owns the Volley queue, which is created on the first request, along with the image
 * options and the retry policy used by every request and image.
 */
package com.ralnelia.adlibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.FrameLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TSADLoader {

	public final static String SUCCESS="SUCCESS";
	public final static String OVER_REQUEST_PER_DAY	="OVER_REQUEST_PER_DAY";
	public final static String SYSTEM_ERROR	="SYSTEM_ERROR";
	public final static String UNKNOWN_ERROR ="UNKNOWN_ERROR";
	public final static String NOT_ENOUGH_AD ="NOT_ENOUGH_AD";
	
	private final String AD_REQ		="AD_REQ";
	private final static String ADD_SHOW_REQ		="ADD_SHOW_REQ";
	private final static String ADD_CLICK_REQ		="ADD_CLICK_REQ";
	private final String SERVER_URL	="http://ads.example/ad/ad_loader.php";
	private final String CharSet ="utf-8";

	//TSADConfigManager
	TSADConfigManager mTSADConfigManager;
	
	//싱글톤 인스턴스 객체
	private static TSADLoader mInstance=null;
	
	//리퀘스트 보내기 위한 큐
	private RequestQueue mRequestQueue;

	//디스플레이 이미지 임시 저장소
	final static List<String> displayedImages = Collections	.synchronizedList(new LinkedList<String>());
	
	//컨텍스트
	Context mContext;

	/**
	 * Display options passed to every displayImage call made by the ad listener.
	 */
	DisplayImageOptions options;
	/**
	 * One listener shared by all ad images; it fades each new URL in and reports each show.
	 */
	ImageLoadingListener animateFirstListener = new TSADLoader$AnimateFirstDisplayListener(this);
	private RetryPolicy retryPolicy;

	private TSADLoader(Context context) {

		this.mContext = context;
		
		// The config manager is built here, so the daily counter is reset, if needed, when the
		// loader is first created.
		mTSADConfigManager = TSADConfigManager.getInstance(context);

		// 이미지
		options = new DisplayImageOptions.Builder().a(true).b(true).c(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).displayer(new SimpleBitmapDisplayer()).build();

		ImageLoaderConfiguration finalconfig;
		finalconfig = new ImageLoaderConfiguration.Builder(context).build();
		ImageLoader.getInstance().init(finalconfig);
		
		//Retry policy
		retryPolicy = new DefaultRetryPolicy(2500, 1, 1.0f);
	}
	
	/**
	 * Only the first call's context is kept; requests, image views and redirections all use it
	 * afterwards.
	 */
	public static TSADLoader getInstance(Context context){
		
		if(mInstance==null){
			mInstance = new TSADLoader(context);
		}
		
		return mInstance;
	}
		
	
	//이 메소드를 쓰면, 1일 제한 요청 회수가 변경된다.
	final void setMaxRequestCountPerDay(int max_req_count_per_day){
		mTSADConfigManager.setMaxRequestCountPerDay(max_req_count_per_day);
	}
	
	/**
	 * Sends a show or click report for an ad id; the reply is only logged and does not change the
	 * daily count.
	 */
	final void doRequestADDCount(String op, int id){
		
		if(mRequestQueue==null)
			mRequestQueue = Volley.newRequestQueue(mContext);
		
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"op\":").append("\""+op+"\"").append(",");
		// The id is sent as a quoted string: op ADD_CLICK_REQ with id 7 gives
		// {"op":"ADD_CLICK_REQ","id":"7"} before encoding.
		sb.append("\"id\":").append("\""+id+"\"");
		sb.append("}");
		
		String url =SERVER_URL+"?r="+encode(sb.toString());
      
		StringRequest rq = new StringRequest(Request.Method.GET, url, new TSADLoader$1(this)
				,new TSADLoader$2(this));
		rq.setRetryPolicy(retryPolicy);
		mRequestQueue.add(rq);
	}
	
	/**
	 * 광고 보기 요청
	 */
	public void doRequestAD(final FrameLayout layout,final TSADLoaderHaldler haldler) {
		
		//1일 제한 초과
		if(!mTSADConfigManager.isValidMaxRequest()){
			// The cap is checked before any network work, so a capped day gets
			// OVER_REQUEST_PER_DAY right away on the calling thread.
			if(haldler!=null)
				haldler.onResult(OVER_REQUEST_PER_DAY);
			return;
		}
		
		if(mRequestQueue==null)
			mRequestQueue = Volley.newRequestQueue(mContext);
		
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"op\":").append("\""+AD_REQ+"\"");
		sb.append("}");
		
		// The JSON {"op":"AD_REQ"} is sent as the r query parameter after Base64 and URL encoding.
		String url=SERVER_URL+"?r="+encode(sb.toString());
      
		StringRequest rq = new StringRequest(Request.Method.GET, url, new TSADLoader$3(this, haldler, layout)
				,new TSADLoader$4(this, haldler));
		rq.setRetryPolicy(retryPolicy);
		mRequestQueue.add(rq);
		
	}
	
    final void goRedirection(String redirection_url) {
    	Intent intent = new Intent("android.intent.action.VIEW");
    	
    	intent.setData(Uri.parse(redirection_url));
    	// FLAG_ACTIVITY_NEW_TASK lets startActivity run when the stored context is not an
    	// Activity.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	mContext.startActivity(intent);
    }
	
	
	private String encode(String str){
		String out = null;
		try{
			// Flag 0 is Base64.DEFAULT, which wraps lines and ends the output with a line break;
			// URL encoding then escapes that along with '+', '/' and '='. The bytes use the
			// platform default charset.
			String tmp	=	new String(Base64.encode(str.getBytes(), 0));
			out	= URLEncoder.encode(tmp, CharSet);
		}catch(Exception e){
			e.printStackTrace();
		}
		return out;
	}
	
	final String decode(String str){
		String out = null;
		try{
			// Undoes encode: URL-decode first, then Base64-decode. It returns null if either step
			// fails, and in the ad-request listener that null then fails JSON parsing and becomes
			// UNKNOWN_ERROR.
			out	=	new String(Base64.decode(URLDecoder.decode(str, CharSet), 0));
		}catch(Exception e){
			e.printStackTrace();
		}
		return out;
	}
	
	final void logMessage(String msg){
	}
}
