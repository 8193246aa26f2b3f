package com.htc.album.SinaCollage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.addons.ActivityImageViewer;

public class SinaGifPlayer extends ActivityImageViewer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		final String tag = "SinaGifPlayer";
		if(intent == null){
			Log.w(tag, "[onCreate] intent is null!");
			finish();
		}else{					
			// The action is set to VIEW before super.onCreate runs, so the parent always sees a
			// view intent whatever the caller sent.
			intent.setAction(Intent.ACTION_VIEW);
			Uri data = intent.getData();
			if(data == null){
				//from camera
				String path = intent.getStringExtra("Path");
				if(path == null){
					Log.w(tag, "[onCreate] uri and path are both null!!");
					finish();
					// Without an action the parent refuses the intent quietly instead of opening the
					// main screen, so the activity just closes.
					intent.setAction(null);
					super.onCreate(savedInstanceState);
					return;
				}
				data = Uri.parse("file://".concat(path));
				intent.setDataAndType(data, "image/gif");
				Log.i(tag, "[onCreate]file uri=" + data);
			}
			
			super.onCreate(savedInstanceState);
		}
		
	}
	
	
}
