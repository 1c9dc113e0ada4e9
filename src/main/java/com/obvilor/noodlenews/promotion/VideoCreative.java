/*
 * Builds a video promotion, keeps the video file in a shared cache directory and plays it in a
 * dialog fragment. The constructor looks for a cached file whose name starts with a hash of the
 * URL. If there is none it starts a background download, and otherwise a background request that
 * refreshes the file's expiry suffix from the Expires header. Either task sets videoPath, which
 * isReady checks. show() passes that path in a Bundle to VideoFragment, which plays the file,
 * treats a tap as the positive action and deletes the file on a playback error.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VideoCreative extends Creative {
	public static final String TAG = "[NN]VideoCreative";
	public final String videoUrl;
	private String videoPath = null;
	/**
	 * Static, so the directory is looked up once and shared by every VideoCreative; if the lookup
	 * returns null, the next constructor tries again.
	 */
	private static String _videoCacheDir; 

	public VideoCreative(Campaign campaign, JSONObject creativeJson) throws JSONException {
		super(Type.VIDEO, campaign, creativeJson);
		
		if(_videoCacheDir == null){
			_videoCacheDir = NoodleNewsClient.internal(key).getVideoCacheDirectoryPath();
		}
		
		videoUrl = creativeJson.getString("video_url");
		
		if(_videoCacheDir != null){
			File cacheDir = new File(_videoCacheDir);
			String cachedFilePath = null; 
			// Cache files are matched by the URL-hash prefix up to its "_", so any cached copy of the
			// same URL counts, whatever its expiry suffix.
			for(File cachedFile : cacheDir.listFiles()){
				if(cachedFile.getName().startsWith(getFileNamePrefix() + "_")){
					cachedFilePath = cachedFile.getName();
					break;
				}
			}

			// Both branches run in the background, so the constructor returns before videoPath is
			// set, and isReady stays false until the task finishes.
			if(cachedFilePath == null)
            {
				VideoCachingTask cachingTask = new VideoCachingTask();
				cachingTask.execute();
			}
			else
			{
				VideoExpiryDateUpdateTask updateTask = new VideoExpiryDateUpdateTask();
				updateTask.execute();
			}
		} else {
			Timber.d("The video cache directory could not be found -- video creative will never be downloaded!");
		}
	}

	/**
	 * Requests the URL again only to read its headers, then renames the cached file so its suffix
	 * carries the new expiry, and points videoPath at it.
	 */
	class VideoExpiryDateUpdateTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... args) {
			HttpURLConnection urlConnection;
			try {
				urlConnection = (HttpURLConnection) new URL(videoUrl).openConnection();
	            urlConnection.setRequestMethod("GET");
	            urlConnection.connect();
	             
	            Date expiryDate = getExpiryDate(urlConnection);
	            // The connection is closed once the headers are read, and the body is never
	            // downloaded.
	            urlConnection.disconnect();
	            
	            File cacheDir = new File(_videoCacheDir);
	            for(File cachedFile : cacheDir.listFiles()){
        			if(cachedFile.getName().startsWith(getFileNamePrefix() + "_")){
        				
        				// Without an Expires header the file keeps its current name; if the target
        				// name already exists, no rename is done and the path refers to that file.
        				if(expiryDate != null)
        				{
        					File modifiedFile = new File(cacheDir.getAbsolutePath() + File.separator + getFileName(expiryDate));
        					if(!modifiedFile.exists())
        						cachedFile.renameTo(modifiedFile);
        					videoPath = modifiedFile.getAbsolutePath();
        				}
        				else
        					videoPath = cachedFile.getAbsolutePath();
        		        break;
        			}
        		}
			} catch (IOException e) {
				// After a network failure the cached copy is still used under its old name, so a
				// video that was downloaded earlier stays playable.
				Log.e(TAG, "Error updating video file's expiry date, it will keep the old expiry date." + e.toString());
				File cacheDir = new File(_videoCacheDir);
	            for(File cachedFile : cacheDir.listFiles()){
        			if(cachedFile.getName().startsWith(getFileNamePrefix() + "_")){
        				videoPath = cachedFile.getAbsolutePath();
    		            break;
        			}
        		}
			}
			return null;
		}
	}
	
	/**
	 * Runs only when no cached copy matched; it downloads the file and keeps the path on success.
	 */
	class VideoCachingTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... args) {
			String path = DownloadFile();
			// A failed download returns an empty path, which is not kept, so the video is not ready.
			if(!path.isEmpty())
				videoPath = path;
			return null;
		}
	}
	
	private String getFileNamePrefix() {
		Log.d(TAG, "url " + videoUrl + "\n prefix: nnvid_" + videoUrl.hashCode());
		// String.hashCode is defined by the language, so the same URL maps to the same prefix
		// across app restarts, and earlier downloads are found.
		return "nnvid_" + videoUrl.hashCode();
	}
	
	private String getFileName(Date expiry) {
		// For example, a URL hash of -123 and an expiry of 5000 ms give "nnvid_-123_5000".
		return getFileNamePrefix() + "_" + expiry.getTime();
	}
	

	@Override
	public boolean isReady() {
		// Stays null until a background task finishes, and stays null for good if the download
		// fails.
		return videoPath != null;
	}
	
	
	/**
	 * Returns null when there is no Expires header, and the current time when the value can't be
	 * parsed. The HTTP date pattern is parsed with Locale.US so that English day and month names
	 * match on any device locale.
	 */
	private Date getExpiryDate(HttpURLConnection urlConnection){
		Date expiryDate = null;
		if(urlConnection.getHeaderFields().containsKey("Expires")){
			String expiryDateString = urlConnection.getHeaderField("Expires");
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			try {
				expiryDate = sdf.parse(expiryDateString);
			} catch (ParseException e) {
				Log.e(TAG, "Error parsing expiry date string (" + expiryDateString + ") - video is considered expired as of now");
				expiryDate = new Date();
			}
		}
		return expiryDate;
	}

	private String DownloadFile(){
    	Date expiryDate = null;
    	HttpURLConnection urlConnection = null;
    	FileOutputStream fileOutput = null;
    	File videoFile = null;
	    try {
	         URL url = new URL(videoUrl);
	         urlConnection = (HttpURLConnection) url.openConnection();
	         urlConnection.setRequestMethod("GET");
	         urlConnection.connect();
	         
	         expiryDate = getExpiryDate(urlConnection);
	         // No Expires header: keep the video for one month
	         if(expiryDate == null){
	        	 Calendar cal = Calendar.getInstance();
	        	 cal.setTime(new Date());
	        	 cal.add(Calendar.MONTH, 1);
	        	 expiryDate = cal.getTime();
	         }
	         
	         // The expiry goes into the file name, so the prefix lookup finds the file and the
	         // update task can rename it.
	         videoFile = new File(_videoCacheDir + File.separator + getFileName(expiryDate));
	         fileOutput = new FileOutputStream(videoFile);
	         InputStream inputStream = urlConnection.getInputStream();
	         byte[] buffer = new byte[1024];
	         int bufferLength = 0; //used to store a temporary size of the buffer
	         // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
	         while ((bufferLength = inputStream.read(buffer)) > 0 ) { 
	             fileOutput.write(buffer, 0, bufferLength);
	         }
	         //close the output stream when complete //
	         fileOutput.close();
	         urlConnection.disconnect();
	         return videoFile.getAbsolutePath();
	
	    } catch (final IOException e) {
	    	Log.e(TAG, "Error downloading video file, it will not be available for use." + e.toString());
	    	// An error status or a broken download leaves no empty or partial file in the cache.
	    	try {
	    		if(fileOutput != null)
	    			fileOutput.close();
	    	} catch (IOException ignored) {}
	    	if(videoFile != null)
	    		videoFile.delete();
	    } finally {
	    	if(urlConnection != null)
	    		urlConnection.disconnect();
	    }
	    // Reached only after an exception, and the empty string tells VideoCachingTask that the
	    // download failed.
	    return "";
	}

	@Override
	public void show(Activity hostActivity) {
		Bundle videoData = new Bundle();
		super.startShow(hostActivity, videoData);
		// The local cache path is passed, not the URL, so the fragment plays from storage.
		videoData.putString("video_path", videoPath);
		VideoFragment vf = new VideoFragment();
		vf.setArguments(videoData);
		vf.show(hostActivity.getFragmentManager(), "noodlenews_video");
	}
	
	public static class VideoFragment extends Creative.VisualCreativeFragment
	{
		/**
		 * Pixels taken off the right edge of the tap area. For a view spanning x 0 to 500, a tap
		 * at x 490 falls outside 0 to 480, so it is not consumed and does not count as positive.
		 */
		static final int CLOSEBUTTON_MARGIN = 20;
		String path;
		
		@Override
		protected void parseBundle(Bundle data)
		{
			super.parseBundle(data);
			path = data.getString("video_path");
		}

		@Override
		public android.view.View onCreateView(LayoutInflater inflater,
	            ViewGroup container, Bundle savedInstanceState) {
			if(savedInstanceState != null)
				parseBundle(savedInstanceState);
			
			final android.view.View displayView = super.setupDialog(inflater, R.id.news_video);
			final VideoView videoView = (VideoView)displayView.findViewById(R.id.news_video);
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					File videoFile = new File(path);
					// Removing the file means the next construction finds no cached copy and
					// downloads it again; if delete fails, the file is queued for deletion at
					// exit.
					if(!videoFile.delete())
						videoFile.deleteOnExit();
					abortView();
					// Returning true marks the error as handled, so VideoView does not show its
					// own error dialog.
					return true;
				}
				
			});
			final Uri videoUrl = Uri.parse(path);
			videoView.setVideoURI(videoUrl);
			// Playback starts only after the media is prepared.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer mp) {
					videoView.start();					
				}
			});
			
			videoView.setOnTouchListener(new android.view.View.OnTouchListener(){

				@Override
				public boolean onTouch(android.view.View v, MotionEvent event) {
					// Both down and up inside the area are consumed, but only up counts as
					// positive, so one press reports once.
					if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
					{
						Rect hitArea = new Rect(v.getLeft(), 
								v.getTop() - CLOSEBUTTON_MARGIN, 
								v.getRight() - CLOSEBUTTON_MARGIN, 
								v.getBottom());
						if(hitArea.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()))
						{
							//no matter which up or down we
							//consume the touch

							if(event.getAction() == MotionEvent.ACTION_UP)
							{
								positiveClicked();
							}
							return true;
						}
						return false;
					}
					return false;
				}
				
			});
			super.applyBranding(displayView);
			
			return displayView;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			// The video dialog has no title bar and leaves the activity behind it undimmed.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			return dialog;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Saving the path lets onCreateView reload the same file after recreation.
			outState.putString("video_path", path);
			super.onSaveInstanceState(outState);
		}

		@Override
		public void setArguments(Bundle data){
			// Parsing here sets path before the view is created, so onCreateView can use it at
			// once.
			parseBundle(data);
			super.setArguments(data);
		}
	}
}
