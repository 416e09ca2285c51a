/*
 * Builds one avatar web request for the HTTP layer, which reads the URL, the POST method, the
 * headers and the multipart body from it. One of four static factories picks the action type and,
 * for uploads, the image bytes. Every request goes to the same endpoint and carries the stored
 * user name, password and the type's name, so the server tells upload, delete, download and check
 * apart only by that field. Responses are not parsed here; the raw body is handed back as a single
 * OK result.
 */
package unique.packagename.features.avatar;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class AvatarAction implements IHttpAction
{
	/**
	 * Appended to the current web-API server base by createUri in getUrl.
	 */
	private static final String SUFIX_URL = "/avatar.ashx";
	/**
	 * Set only for uploads or through setAvatarBytes; when it is non-null it becomes the
	 * "datafile" part of the body.
	 */
	private byte[] mAvatarBytes;
	/**
	 * Login whose avatar is acted on; it is null for the check request, which then has no "av"
	 * part.
	 */
	private String mLogin;
	private TYPE mType;
	private Context mContext;

	public static AvatarAction getUploadAction(final String login, final byte[] byteArray, final Context context)
	{
		AvatarAction action = new AvatarAction(login, context);
		action.mAvatarBytes = byteArray;
		action.mType = TYPE.add;
		return action;
	}

	public static AvatarAction getDownloadAction(final String contact, final Context context)
	{
		AvatarAction action = new AvatarAction(contact, context);
		action.mType = TYPE.get;
		return action;
	}

	public static AvatarAction getRemoveAction(final String contact, final Context context)
	{
		AvatarAction action = new AvatarAction(contact, context);
		action.mType = TYPE.del;
		return action;
	}

	public static AvatarAction getTimestamps(final Context context)
	{
		// With no login the body has no "av" field, so the request is not tied to any one contact.
		AvatarAction action = new AvatarAction(null, context);
		action.mType = TYPE.check;
		return action;
	}

	public AvatarAction(final String contact, final Context context)
	{
		mLogin = contact;
		mContext = context;
	}

	@Override
	public String getUrl()
	{
		return VippieApplication.getWAServersProvider().createUri(SUFIX_URL);
	}

	@Override
	public HttpActionResponse getActionResponse(final String response, final Map<String, String> headers)
	{
		// Status is OK whatever the body holds; callers must parse the single result themselves.
		return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{response});
	}

	@Override
	public HttpEntity getRequestBody()
	{
		MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
		Settings settings = VippieApplication.getSettings();
		mpBuilder.addTextBody("l", settings.getUserName());
		mpBuilder.addTextBody("p", settings.getPassword());
		// The enum constant's name is sent as it stands, e.g. TYPE.del becomes "del".
		mpBuilder.addTextBody("a", mType.name());
		if (mLogin != null)
		{
			mpBuilder.addTextBody("av", mLogin);
		}
		if (mAvatarBytes != null)
		{
			// The JPEG content type and the fixed file name are sent whatever format the bytes are
			// actually in.
			mpBuilder.addBinaryBody("datafile", mAvatarBytes, ContentType.create("image/jpeg"), "VippieAvatar123.jpg");
		}
		return mpBuilder.build();
	}

	@Override
	public HttpMethod getHttpMethod()
	{
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(final Context context)
	{
		Map<String, String> headers = new HashMap<>();
		// Basic auth built from a fixed credential string, separate from the per-user "l" and "p"
		// fields in the body; NO_WRAP keeps the Base64 value on one header line.
		headers.put("Authorization", "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP));
		return headers;
	}

	public void setAvatarBytes(byte[] avatarBytes)
	{
		mAvatarBytes = avatarBytes;
	}

	public void setType(TYPE type)
	{
		mType = type;
	}

	/**
	 * The constant names are the wire values of the "a" field, so renaming one changes the request
	 * sent to the server.
	 */
	public static enum TYPE
	{
		add,
		del,
		get,
		check;

	}

}
