/*
 * Uploads and deletes a voicemail greeting at the server path /voicemail/greeting and reports each
 * result to one optional listener. sendFile starts a background thread that sends a delete first
 * and then a multipart upload, so the listener hears a DELETE status and then an UPLOAD status.
 * sendDeleteFile runs only the delete. Callbacks therefore arrive on those worker threads, not on
 * the calling thread. getUriToStreaming builds the same server address for playback.
 */
package unique.packagename.voicemail.greeting;

import android.net.Uri;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuthDelete;

@Deprecated
public class GreetingManager {

	public static final String CONTENT_TYPE = "audio/mpeg";
	public static final String Link = "/voicemail/greeting";
	public enum Status
	{
		UPLOAD_OK,
		UPLOAD_ERROR,
		DELETE_OK,
		DELETE_ERROR
	};

	public interface GreetingManagerListener
	{
		void onResponseStatus(Status status);
	}

	private GreetingManagerListener greetingManagerListener;

	public void setGreetingManagerListener(GreetingManagerListener greetingManagerListener)
	{
		this.greetingManagerListener = greetingManagerListener;						
	}
	
	public void removeGreetingManagerListener()
	{
		greetingManagerListener = null;						
	}

	
	public void sendFile(final File file)
	{
		Thread thread = new Thread()
		{
			@Override
			public void run() {
				sendDeleteFileThread();   // make sure to delete it so there should be none
				sendFileThread(file);		
			}
		};
		
		thread.start();
	}
	
	private void sendFileThread(File file){
		List<AvatarManager.MultiPartFile> files = new ArrayList<AvatarManager.MultiPartFile>(1);
		// The part is sent as audio/wav in the form field named datafile.
		AvatarManager.MultiPartFile filePart = new AvatarManager.MultiPartFile(file.getAbsolutePath(),"audio/wav","datafile");
		files.add(filePart);
		String link = VippieApplication.getWAServersProvider().createUri(Link);
		String result = AvatarManager.sendMultiPartRequest(files, link, new ArrayList(), true, false);
		// Only the exact string 200 from sendMultiPartRequest counts as success; any other
		// returned text reports UPLOAD_ERROR.
		if(result.equals("200"))
		{
			onResponseStatus(Status.UPLOAD_OK);
		}else{
			onResponseStatus(Status.UPLOAD_ERROR);
		}
		
	}

	public void sendDeleteFile()
	{
		Thread thread = new Thread()
		{
			@Override
			public void run() {
				sendDeleteFileThread();								
			}
		};
		
		thread.start();
	}

	private void sendDeleteFileThread()
	{
		// Starting from an empty response lets the status check below run even when the request
		// throws, so the listener still gets a result.
		FastPostHttp.FullResponse response = FastPostHttp.FullResponse.getEmptyResponse();
	     FastPostHttp httpPoster = null;
		  try 
		  {
			  httpPoster =  new FastPostHttpUserAuthDelete();
			  response = httpPoster.requestFullResponse(null, null,VippieApplication.getWAServersProvider().createUri(Link),null);
		  } catch (Exception e) 
		  {
			  Log.e("GreetingManager error delete  ",e);
		  } 
		 if(response.httpResponse == 200)
		 {
			 onResponseStatus(Status.DELETE_OK);
		 }
		 else
		 {
			 onResponseStatus(Status.DELETE_ERROR);
		 }
	}
	
	/**
	 * When no listener is set, the status is dropped without notice.
	 */
	private void onResponseStatus(Status status)
	{
		if(greetingManagerListener!=null)
		{
			greetingManagerListener.onResponseStatus(status);
		}
	}

	/**
	 * Points at the same address that the upload and delete calls use.
	 */
	public android.net.Uri getUriToStreaming() {
		return Uri.parse(VippieApplication.getWAServersProvider().createUri(Link));
	}
}
