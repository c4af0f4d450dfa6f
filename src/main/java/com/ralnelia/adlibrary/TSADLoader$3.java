/*
 * Handles the server's reply to an ad request. It decodes the reply and reads the JSON result, and
 * on success counts the request and fills an ADData. It then attaches a click handler and replaces
 * the container's content with an ImageView that the image loader fills. When a handler was given,
 * it gets the server's own result on a non-success, SUCCESS after the view is set up, or
 * UNKNOWN_ERROR for an empty body or any failure while parsing.
 */
package com.ralnelia.adlibrary;

import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

class TSADLoader$3 implements Response.Listener<String> {
    final TSADLoader loader;
    private final TSADLoaderHaldler haldler;
    private final FrameLayout layout;

    TSADLoader$3(TSADLoader tsadloader, TSADLoaderHaldler tsadloaderhaldler, FrameLayout framelayout) {
        this.loader = tsadloader;
        this.haldler = tsadloaderhaldler;
        this.layout = framelayout;
    }

    @Override
    public void onResponse(final String s) {
        if(TextUtils.isEmpty(s)){
			loader.logMessage("[onResponse]object is null");
			if(haldler!=null)haldler.onResult(TSADLoader.UNKNOWN_ERROR);
		}else{
			try {
				String s1 = loader.decode(s);
				loader.logMessage((new StringBuilder("[onResponse] \r\n")).append(s1).toString());
				JSONObject jsonobject = new JSONObject(s1);
				String s2 = jsonobject.getString("result");
				// SUCCESS is matched without regard to case; any other value is passed to the
				// handler unchanged.
				if(!"SUCCESS".equalsIgnoreCase(s2)){
					if(haldler!=null) haldler.onResult(s2);
					return;
				}else{
					// The count goes up as soon as the result is SUCCESS, before the ad fields are
					// read. If a field is then missing, the request still counts and the handler
					// gets UNKNOWN_ERROR.
					loader.mTSADConfigManager.increaseTodayRequestCount();
					ADData addata = new ADData();
					addata.content_url = jsonobject.getString("content_url");
					addata.id = jsonobject.getInt("id");
					addata.redirection_url = jsonobject.getString("redirection_url");
					addata.title = jsonobject.getString("title");
						// The inner try makes max_req_count_per_day optional: a missing or
						// non-integer value keeps the stored cap, and the ad is still shown.
						try{
    						//1일 제한 회수 요청 체크
    						int max_req_count_per_day = jsonobject.getInt("max_req_count_per_day");
    						loader.setMaxRequestCountPerDay(max_req_count_per_day);
    					}catch(Exception e1){
    						e1.printStackTrace();
    					}
						layout.setOnClickListener(new TSADLoader$3$1(this, addata));
						final ImageView imageView = new ImageView(loader.mContext);
	                    // The ADData is kept as the view's tag so the display listener can read
	                    // its id once the image has loaded.
	                    imageView.setTag(addata);
	                    layout.removeAllViews();
	                    // -1 is MATCH_PARENT for both width and height.
	                    FrameLayout.LayoutParams linearparams = new FrameLayout.LayoutParams(-1, -1);
	                    layout.addView(imageView, linearparams);
	                    ImageLoader.getInstance().displayImage(addata.content_url, imageView, loader.options, loader.animateFirstListener);
	                    if(haldler != null)haldler.onResult("SUCCESS");
				}
			}catch (Exception e) {
				e.printStackTrace();
				if(haldler!=null)haldler.onResult(TSADLoader.UNKNOWN_ERROR);
			}
		}
    }
}
