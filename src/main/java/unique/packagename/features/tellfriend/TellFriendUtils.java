/*
 * Launches the invite channels for one activity. SMS and email use system intents that carry the
 * shared invite text, Facebook goes through FacebookUtility, and Twitter opens the Tweet screen
 * after a yes/no dialog. getTellFriendText builds the message body used by both the SMS and the
 * email paths.
 */
package unique.packagename.features.tellfriend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.facebook.FacebookUtility;
import unique.packagename.util.StringUtils;

public class TellFriendUtils {
	
	private Activity mActivity;
	
	public TellFriendUtils(Activity activity) {
		mActivity = activity;
	}
	
    public void tellBySms(){
    	// Without a number no recipient is set, so the SMS app asks for the recipient.
    	tellBySms(null);
    }
    
    @SuppressLint("NewApi")
	public void tellBySms(String number) {
    	String msg = getTellFriendText(mActivity);
    	Intent sendIntent;
    	// From KitKat on, ACTION_SENDTO with an smsto: URI addresses SMS apps, and a null or empty
    	// number leaves a bare "smsto:". Older versions use ACTION_VIEW and set data only when a
    	// number exists.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		sendIntent = new Intent(Intent.ACTION_SENDTO);
    		sendIntent.setData(Uri.parse("smsto:" + (StringUtils.isNullOrEmpty(number) ? "" : number)));
    		sendIntent.putExtra("sms_body", msg);
    	} else {
    		sendIntent = new Intent(Intent.ACTION_VIEW);
    		if(!StringUtils.isNullOrEmpty(number))
    			sendIntent.setData(Uri.parse("sms:" + number));
    		sendIntent.putExtra("sms_body", msg);
    	}
        // If starting the intent fails, for example because no app handles it, the exception is
        // only logged and nothing opens.
        try {
            mActivity.startActivity(sendIntent);
        } catch (Exception e) {
            Log.e(e);
        }
    }

	public void tellByEmail(){
		// An empty address gives "mailto:?subject=...", so the mail app asks for the recipient.
		tellByEmail("");
	}
	
    public void tellByEmail(String address) {
    	String msg = getTellFriendText(mActivity);
    	String subject = mActivity.getString(R.string.tell_friends_email_title, mActivity.getString(R.string.app_name));
    	
    	// Subject and body are percent-encoded so that spaces, & or ? inside them don't split the
    	// mailto query; the address is added as given.
    	String uriText = "mailto:" + address + 
                "?subject=" + Uri.encode(subject) + 
                "&body=" + Uri.encode(msg);
    	
    	sendEmail(mActivity, uriText);
    }
    
    public static void sendEmail(Context context, String uriText) {
    	Uri uri = Uri.parse(uriText);
    	// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme.
    	Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
    	sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    	sendIntent.setData(uri);
    	sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(sendIntent, "Send email"));
    }

    public void tellByFacebook(){
    	FacebookUtility facebook = FacebookUtility.getInstance();
    	facebook.postOnWallDialogBox(mActivity);
    }
    
    public void tellByTwitter(){
    	showTwittSureDialog(mActivity);
    }
    
    private void showTwittSureDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String msg = String.format(activity.getResources().getString(R.string.twitter_post_on_wall_question), activity.getResources().getString(R.string.app_name));
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.button_yes, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	// Starts the Tweet screen from the stored activity, using an explicit intent built
            	// on the application context.
            	mActivity.startActivity(new Intent(activity.getApplicationContext(), Tweet.class));
            }
        });
        builder.setNegativeButton(R.string.button_no, new AlertDialog.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
	/**
	 * Fills contact_sms_invite_text with the app name and then the dialer_get_vippie string, in
	 * that order.
	 */
	public static String getTellFriendText(Context context){
		return String.format(context.getString(R.string.contact_sms_invite_text), context.getString(R.string.app_name), context.getString(R.string.dialer_get_vippie));
	}	
    
}
