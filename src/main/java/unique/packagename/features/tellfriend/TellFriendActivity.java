/*
 * Builds the invite-a-friend screen. It shows the invite channels chosen either by the share extra
 * or by VersionManager's options, fills in the headline texts, and starts two server requests. The
 * SMS invite and the choice of who invited the user both open the contacts picker through
 * startActivityForResult, and onActivityResult routes the returned SIP URI by request code. Server
 * callbacks post their view changes to mHandler. Once a recommender is reported, the who-invites
 * row stops taking clicks and hides its icon.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.features.recomend.IRecomendationProvider;
import unique.packagename.features.recomend.RecomendationProvider;
import unique.packagename.features.resources.IResourceProvider;
import unique.packagename.features.resources.ResourceGeter;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.VersionManager;

public class TellFriendActivity extends VippieActionBarActivity {
	
    /**
     * When this extra is true, the action bar shows the share title and the Facebook and Twitter
     * containers are made visible instead of the ones listed by VersionManager.
     */
    public static final String EXTRA_SHARE="extra_share";

    // Users can recommend anybody picked contact
    private static final int PICK_RECOMMENDER_NUMBER = 1;
    
    // Users can send sms to anybody picked contact
    protected static final int PICK_INVITE_SMS_NUMBER = 2;

    /**
     * Receives the listener installed by getRecomenderData and is also told the picked recommender
     * number.
     */
    private RecomendationProvider mRecomendationProvider = new RecomendationProvider();
    
    // buttons
    private ImageButton mInviteSms;
    private ImageButton mInviteEmail;
    private ImageButton mInviteFacebook;
    private ImageButton mInviteTwitter;
    private TextView mUrlDolars;
    private ViewSwitcher mUrlDolarsSwitcher;
    
    /**
     * Created in onCreate with this activity; it performs the SMS, email, Facebook and Twitter
     * invites.
     */
    private TellFriendUtils mTFUtils;
    
    private TextView mInvitedBy;
    private TextView mInviteAndCall;
    
    private LinearLayout mWhoInvites;
    private ImageView mWhoInvitesIcon;
    private TextView mWhoInvitesText;
    /**
     * The handler is created along with the activity, so its posts run on the thread that builds
     * it.
     */
    Handler mHandler = new Handler();
    
    /**
     * Holds this activity so the anonymous click listeners can build intents.
     */
    private Context mContext;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tell_friend);
        
        if(getIntent().getBooleanExtra(EXTRA_SHARE, false)){
        	ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
            	actionBar.setTitle(R.string.tell_share);
        } 
        // Must exist before setupButtonsListeners, whose click handlers call it.
        mTFUtils = new TellFriendUtils(TellFriendActivity.this);
        // Assigns the four button fields that setupButtonsListeners later dereferences, so it must
        // run first.
        setupInviteButtons();

        mUrlDolars = (TextView)findViewById(R.id.tell_url_get_dolars);
        mUrlDolarsSwitcher = (ViewSwitcher)findViewById(R.id.tell_get_dolars_switcher);
        mInvitedBy = (TextView)findViewById(R.id.tell_invite_by_vippie);
        mInviteAndCall = (TextView)findViewById(R.id.tell_invite_and_call);
        mWhoInvites = (LinearLayout)findViewById(R.id.tell_who_invites);
        mWhoInvitesIcon  = (ImageView)findViewById(R.id.tell_who_invites_icon);
        mWhoInvitesText = (TextView)findViewById(R.id.tell_who_invites_text);
        mContext=this;
        
        // Both setup calls rely on the views found above; calling them earlier would hit null
        // fields.
        setupCustomTexts();
        setupButtonsListeners();
        // Starts both server requests; their results arrive later through callbacks.
        getServerProvidedContent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results other than RESULT_OK are ignored here, but super still receives every result.
    	if (resultCode == Activity.RESULT_OK) {
	        switch (requestCode) {
	       
	        case PICK_RECOMMENDER_NUMBER:
	            onRecomenderNumberPicked(data);
	            break;
	
	        case PICK_INVITE_SMS_NUMBER:
	            onInviteSmsPicked(data);
	            break;
	
	        }
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onRecomenderNumberPicked(Intent data) {
        // The picker returns the contact as a SipUri parcelable under "uri"; if it is missing, the
        // case is only logged.
        SipUri uri = (SipUri)data.getParcelableExtra("uri");
        if (uri != null) {
            // Only the user part of the URI is kept, and it is normalized before being set as the
            // recommender.
            String phoneNumber = uri.getUser();
            phoneNumber = PhoneNumberVippie.normalizeNumber(phoneNumber);
            
            
            Log.d("Tell friend activity: number picked and prepared: " + phoneNumber);
            mRecomendationProvider.setRecomenderFromPhonenumber(phoneNumber);
        } else {
            Log.w("No contact in activity result!");
        }
    }

    private void onInviteSmsPicked(Intent data) {
        SipUri uri = (SipUri)data.getParcelableExtra("uri");
        if (uri != null) {
            // Unlike the recommender case, the whole URI string is passed to tellBySms, not just
            // its user part.
            String phoneNumber = uri.getUriString();
            mTFUtils.tellBySms(phoneNumber);
        }
    }
    	
    /**
     * Fires the invite-text request and the recommender lookup. Each one updates its own views.
     */
    private void getServerProvidedContent() {
    	getUrlDolarsText();
    	getRecomenderData();
	}
    
    private void disableWhoInvitesOnCLick() {
    	// Posted so the view change runs on the handler's thread even when triggered from a server
    	// callback.
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
            	// Removing the listener and clickability stops the row from reopening the
            	// recommender picker.
            	mWhoInvites.setOnClickListener(null);
            	mWhoInvites.setClickable(false);
            	mWhoInvitesIcon.setVisibility(View.INVISIBLE);
            }
        });
    }
    
    private void getRecomenderData() {
		// Each call of getRecomenderData installs a fresh listener like this one on the provider.
		IRecomendationProvider recProvider = new IRecomendationProvider() {
            @Override
            public void onWhoRecomendsResponse(final String type, final String value) {
            	// An empty type or value returns at once, so the row keeps its text and stays
            	// clickable.
            	if("".equals(type) || "".equals(value)) {
            		return;
            	} else {
            		mHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                	String msg;
	                	String cName;
	
	                	// Only a "pn" value is turned into a display name and shown. A "un" value,
	                	// or any other non-empty type, writes no text, but the row is still
	                	// disabled below.
	                	if("pn".equals(type)) {
	                		cName = VippieApplication.getDisplayName(value);
	                    	msg = getString(R.string.tell_you_were_invited) + " " + cName;
	                    	mWhoInvitesText.setText(msg);
            			} else if ("un".equals(type)){
            				
            			}
	                	disableWhoInvitesOnCLick();
	                }
            	});
            	}
            }

            @Override
            public void onRecomenderSetResponse(String response) {
                Log.d("TellFriendActivity: onRecomenderSetResponse: " + response);
                // After a recommender is set, the lookup runs again so the row can show the new
                // name and become inert.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	getRecomenderData();              	
                    }
	            });
            }

			@Override
			public void onRecomenderAlreadySet(String value) {
				// Called without posting, because disableWhoInvitesOnCLick posts to the handler
				// itself.
				disableWhoInvitesOnCLick();
			}
        };
        
        mRecomendationProvider.setRecomendationProvider(recProvider);
        // Asks for the current recommender; the answer comes back through the listener methods
        // above.
        mRecomendationProvider.getRecomender();

    }

    private void getUrlDolarsText(){

    	
        IResourceProvider resProvider = new IResourceProvider() {

			@Override
			public void onResource(final String resource) {

                  mHandler.post(new Runnable() {
				@Override
				public void run() {
					// showNext cycles through the switcher's children, so each call of this
					// callback flips the displayed child again.
					mUrlDolars.setText(resource);
                    mUrlDolarsSwitcher.showNext();
				}
               });
			}
        };
        
        Context context = getApplicationContext();
        ResourceGeter rGet = new ResourceGeter();
        rGet.setResourceProvider(resProvider);
        // Requests the "tf" string resource for the device locale in hyphen form.
        rGet.provideStringResource("tf", prepareLocaleString(context.getResources().getConfiguration().locale.toString()));

        
    	
    }
    
    /**
     * For example, "en_US" becomes "en-US". Every underscore is replaced.
     */
    public static String prepareLocaleString(String locale) {
    	return locale.replace("_", "-");
    }
    
    // binds the invite buttons and shows the enabled ones
    private void setupInviteButtons() {
        // sms
        mInviteSms = (ImageButton)findViewById(R.id.tell_sms);
        // All four buttons are looked up and later given listeners whether or not their containers
        // are shown.
        mInviteEmail = (ImageButton)findViewById(R.id.tell_mail);
        mInviteFacebook = (ImageButton)findViewById(R.id.tell_facebook);
        mInviteTwitter = (ImageButton)findViewById(R.id.tell_twitter);
        
        // In share mode only the Facebook and Twitter containers are made visible. Otherwise each
        // code in INVITE_FRIENDS_OPTIONS turns on its container, duplicates have no further
        // effect, and codes outside 0 to 3 are skipped.
        if(getIntent().getBooleanExtra(EXTRA_SHARE, false)) {
        	findViewById(R.id.tell_facebook_container).setVisibility(View.VISIBLE);
        	findViewById(R.id.tell_twitter_container).setVisibility(View.VISIBLE);
        } else  //In no share mode we check versionManager
        for(int option:VersionManager.INVITE_FRIENDS_OPTIONS){
        	switch(option){
        	case 0: // sms
        		findViewById(R.id.tell_sms_container).setVisibility(View.VISIBLE);
        		break;
        	case 1: // email
        		findViewById(R.id.tell_mail_container).setVisibility(View.VISIBLE);
        		break;
        	case 2: // facebook
        		findViewById(R.id.tell_facebook_container).setVisibility(View.VISIBLE);
        		break;
        	case 3: // twitter
        		findViewById(R.id.tell_twitter_container).setVisibility(View.VISIBLE);
        		break;
        	}
        }
    }

    private void setupCustomTexts(){
    	// Inserts the app name into the placeholder of each format string.
    	mInvitedBy.setText(String.format(getString(R.string.tell_invite_to_vippie), getString(R.string.app_name))); 
    	mInviteAndCall.setText(String.format(getString(R.string.tell_invite_and_call), getString(R.string.app_name)));
    }
    
    private void setupButtonsListeners() {
    	// listen on sms click
        mInviteSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // REORDER_TO_FRONT brings an already running contacts activity forward instead
                    // of creating another. This picker lists every contact type.
                    Intent intent = new Intent(mContext, ContactsFragmentActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ContactMode.setTypeFilter(intent, ContactMode.TYPE_FILTER_ALL);
                    ContactMode.setMode(ContactMode.PICK_PHONE_NUMBER_FOR_TELL_SMS, intent);
                    startActivityForResult(intent, PICK_INVITE_SMS_NUMBER);
                }
            });
        
        // listen on mail click
        mInviteEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTFUtils.tellByEmail();
                }
            });
        
        // listen on facebook click
        mInviteFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	mTFUtils.tellByFacebook();
                }
            });
        
        mInviteTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	mTFUtils.tellByTwitter();
                }
            });
        
        mWhoInvites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ContactsFragmentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The recommender picker is limited to TYPE_FILTER_VIPPIE contacts, and its result
                // comes back under PICK_RECOMMENDER_NUMBER.
                ContactMode.setTypeFilter(intent, ContactMode.TYPE_FILTER_VIPPIE);
                ContactMode.setMode(ContactMode.PICK_PHONE_NUMBER_FOR_TELL, intent);
                startActivityForResult(intent, PICK_RECOMMENDER_NUMBER);
            }
        });
        
    
        // listen on url click
        mUrlDolars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    @Override
	public String getName() {
		// Title used for this screen.
		return getString(R.string.more_tell_friends);
	}
    
}
