/*
 * Shows, for one group chat message, which group members have read it and which have only had it
 * delivered, with the times of each. newInstance puts the message in the fragment's arguments.
 * onCreateView inflates the layout, loads the group's members keyed by login and starts an HTTP
 * request for the message's status. When an OK response arrives while the fragment is still
 * attached, the JSON array is parsed into member entries that may carry a delivered date and a
 * read date. The entries are split into a read list and a delivered-but-unread list, and each list
 * fills its own card with one row per member. Each row shows its dates, display name and avatar,
 * and a tap expands or collapses its date sections.
 */
package unique.packagename.messages.info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.events.NonContactNameManager;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcMessageInfoAction;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;

public class GcEventDetailsDataFragment extends Fragment {
	/**
	 * Arguments key: newInstance stores the message under it and onCreateView reads it back.
	 */
	private final static  String                           P_EXTRA_MESSAGE = "msg";
	private static final String TAG = GcEventDetailsDataFragment.class.getSimpleName();

	/**
	 * Root view from onCreateView; setupInfoList finds both cards inside it when the response
	 * arrives.
	 */
	private View                                    inflatedView;
	/**
	 * Group members keyed by login; every row looks up its member's login here for name and avatar
	 * data.
	 */
	private Map<String, GroupChatMemberData> mGroupChatMembersMap;

	/**
	 * Passes the message through the arguments Bundle rather than a field, so the framework keeps
	 * it when it recreates the fragment.
	 */
	public static GcEventDetailsDataFragment newInstance(EventData message) {
		GcEventDetailsDataFragment f = new GcEventDetailsDataFragment();

		Bundle bundle = new Bundle();
		bundle.putParcelable(P_EXTRA_MESSAGE, message);
		f.setArguments(bundle);

		return f;
	}

	@Override public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		inflatedView = inflater.inflate(R.layout.message_info_gc_data, container, false);

		EventData mMessage = getArguments().getParcelable(P_EXTRA_MESSAGE);
		// The group is fetched using the message's number, the same value the status request is
		// built from.
		mGroupChatMembersMap = GroupEntityImpl.getInstance()
				.fetchGroup(getContext(), mMessage.getNumber())
				.getLoginMembersMap();

		// The request starts only after the member map is assigned, because the response callback
		// reads it.
		downloadGcMessageInfo(mMessage);
		return inflatedView;
	}


	private void downloadGcMessageInfo(final EventData msg) {
		final GcMessageInfoAction action = new GcMessageInfoAction(msg.getNumber(), msg.getConfId());

		final HttpRequestAsyncTask task = new HttpRequestAsyncTask(getContext()) {
				@Override
				public void onResponseResult(HttpActionResponse response) {
					// The isAdded check stops the view updates below from running once the
					// fragment has been detached.
					if ((response.getStatus() != HttpActionResponse.Status.OK) || !isAdded()) return;

					try {
						GroupMessageInfoResponse minfo = new GroupMessageInfoResponse((JSONArray) response.getObj());
						// If the group has no members, neither card is filled and both keep their
						// layout defaults.
						if (!mGroupChatMembersMap.isEmpty()) {
							setupReadBy(minfo.getReadOnly());
							setupDeliveredTo(minfo.getDeliveredOnly());
						}
					} catch (JSONException | ParseException ex) {
						Log.e(TAG, "Parse groupchat message info failed", ex);
					}
				}
		};

		task.execute(action);

	}

	private void setupDeliveredTo(List<RemoteMemberInfo> list) {
		setupInfoList(list, R.id.messages_deliveredto_cardview, R.id.messages_gc_deliveredto_rows);
	}

	private void setupReadBy(List<RemoteMemberInfo> list) {
		setupInfoList(list, R.id.messages_readby_cardview, R.id.messages_gc_readby_rows);
	}

	/**
	 * Hides the card when the list is empty and otherwise adds one inflated row per member; for
	 * example, 3 read members and none delivered give a read card with 3 rows and a hidden
	 * delivered card.
	 */
	private void setupInfoList(List<RemoteMemberInfo> list, int cardviewId, int rowsId) {
			View container = inflatedView.findViewById(cardviewId);
			container.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);

			LinearLayout rows = (LinearLayout) container.findViewById(rowsId);
			// Clearing first keeps rows from piling up if the card is filled more than once.
			rows.removeAllViews();

			for (RemoteMemberInfo memberInfo : list) {
				View cell = getLayoutInflater(null).inflate(R.layout.message_info_gc_row, null);
				updateSingleItem(memberInfo, cell);
				rows.addView(cell);
			}
	}


	/**
	 * setupLayoutMorph must run after the two date sections, because it hides parts of what they
	 * leave visible.
	 */
	private void updateSingleItem(RemoteMemberInfo memberInfo, View item) {
		updateSingleItemDeliveredSections(memberInfo, item);
		updateSingleItemReadSection(memberInfo, item);
		updateSingleItemDisplayName(memberInfo, item);
		updateSingleItemAvatar(memberInfo, item);
		setupLayoutMorph(memberInfo, item);
		updateSingleItemFirstLastName(memberInfo, item);
	}

	/**
	 * Sets each row's collapsed state and its tap toggle. A read row starts with only the read
	 * date showing; a tap shows or hides the read label and the delivered section together, using
	 * the read label's visibility as the state. A delivered-only row starts with only its date
	 * showing, and a tap toggles the delivered date and label. Every listed member is either read
	 * or confirmed, so every row gets a listener.
	 */
	private void setupLayoutMorph(RemoteMemberInfo memberInfo, final View item) {
		if (memberInfo.isRead()) {
			hideDelivered(item);
			hideReadLabel(item);

			item.setOnClickListener(new View.OnClickListener() {
				 @Override public void onClick(View v) {
					 if (isReadLabelVisible(item)) {
						 hideDelivered(item);
						 hideReadLabel(item);
					 } else {
						 showRead(item);
						 showDelivered(item);
					 }
				}
			});
		} else if (memberInfo.isConfirmed()) {
			hideDeliveredLabel(item);

			item.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (isDeliveredLabelVisible(item)) {
						hideDeliveredLabel(item);
					} else {
						showDelivered(item);
					}
				}
			});

		}
	}

	/**
	 * The delivered date text is set only for confirmed members; otherwise the layout's text
	 * stays.
	 */
	private void updateSingleItemDeliveredSections(RemoteMemberInfo memberInfo, View item) {
		if (memberInfo.isConfirmed()) {
			findTvAndSetDate(R.id.message_info_gc_delivered_date, memberInfo.confirmed, item);
		}
	}

	/**
	 * Rows of unread members hide both the read date and the read label.
	 */
	private void updateSingleItemReadSection(RemoteMemberInfo memberInfo, View item) {
		if (memberInfo.isRead()) {
			findTvAndSetDate(R.id.message_info_gc_read_date, memberInfo.read, item);
		} else {
			hideRead(item);
		}
	}

	/**
	 * Only members without a bound contact get this extra name: it is loaded asynchronously from
	 * their display name and login, then shown with a "~ " prefix when it is non-empty.
	 */
	private void updateSingleItemFirstLastName(RemoteMemberInfo memberInfo, View item) {
		final TextView name = (TextView) item.findViewById(R.id.message_info_gc_name);

		GroupChatMemberData mcd = mGroupChatMembersMap.get(memberInfo.login).bindContact();
		if (mcd.getContact() == null) {
			new NonContactNameManager(getContext(), new NonContactNameManager.IUnknownNumbers() {
				@Override public void onName(String phoneNumber, String firstLastName) {
					if (!TextUtils.isEmpty(firstLastName)) {
						name.setText("~ " + firstLastName);
						name.setVisibility(View.VISIBLE);
					}
				}
			}).loadName(mcd.getDisplayName(), memberInfo.login);
		}

	}

	private void updateSingleItemDisplayName(RemoteMemberInfo memberInfo, View item) {
		TextView name = (TextView) item.findViewById(R.id.message_info_gc_displayname);
		name.setText(mGroupChatMembersMap.get(memberInfo.login).bindContact().getDisplayName());
	}

	/**
	 * A bound contact supplies both the thumbnail URI and the name; otherwise a null URI is passed
	 * along with the member's display name.
	 */
	private void updateSingleItemAvatar(RemoteMemberInfo gcm, View item) {
		ImageView imageView = (ImageView)item.findViewById(R.id.avatar_image);
		GroupChatMemberData mcdata = mGroupChatMembersMap.get(gcm.login).bindContact();

		Contact contact = mcdata.getContact();
		if (contact != null) {
			AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), imageView, contact.getDisplayName());
		} else {
			AppImageLoader.getInstance().displayPhoto(null, imageView, mcdata.getDisplayName());
		}
	}

	private void hideReadLabel(View item) {
		setReadLabelVisibility(item, false);
	}

	private void showReadLabel(View item) {
		setReadLabelVisibility(item, true);
	}

	private void setReadLabelVisibility(View item, boolean show) {
		item.findViewById(R.id.message_info_gc_read_label).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Serves as the expanded-or-collapsed state for read rows.
	 */
	private boolean isReadLabelVisible(View item) {
		return item.findViewById(R.id.message_info_gc_read_label).getVisibility() == View.VISIBLE;
	}

	private void hideRead(View item) {
		setReadVisibility(item, false);
	}

	private void showRead(View item) {
		setReadVisibility(item, true);
	}

	/**
	 * The date and its label always change visibility together.
	 */
	private void setReadVisibility(View item, boolean show) {
		item.findViewById(R.id.message_info_gc_read_date).setVisibility(show ? View.VISIBLE : View.GONE);
		setReadLabelVisibility(item, show);
	}


	private void hideDelivered(View item) {
		setDeliveredVisibility(item, false);
	}

	private void showDelivered(View item) {
		setDeliveredVisibility(item, true);
	}

	private void setDeliveredLabelVisibility(View item, boolean show) {
		item.findViewById(R.id.message_info_gc_delivered_label).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Serves as the expanded-or-collapsed state for delivered-only rows.
	 */
	private boolean isDeliveredLabelVisible(View item) {
		return item.findViewById(R.id.message_info_gc_delivered_label).getVisibility() == View.VISIBLE;
	}

	private void hideDeliveredLabel(View item) {
		setDeliveredLabelVisibility(item, false);
	}

	private void showDeliveredLabel(View item) {
		setDeliveredLabelVisibility(item, true);
	}

	private void setDeliveredVisibility(View item, boolean show) {
		item.findViewById(R.id.message_info_gc_delivered_date).setVisibility(show ? View.VISIBLE : View.GONE);
		setDeliveredLabelVisibility(item, show);
	}


	/**
	 * Does nothing when the container is null; otherwise shows the date as date and time on one
	 * line.
	 */
	private void findTvAndSetDate(int tvId, Date date, View container) {
		if (container == null) return;

		TextView tv = (TextView) container.findViewById(tvId);
		String text = DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getContext(), date);
		tv.setText(text);
	}


	/**
	 * One member's status, parsed from one element of the response array.
	 */
	private class RemoteMemberInfo {
		final String login;
		final Date confirmed;
		final Date read;


		/**
		 * "l" is required, and getString throws if it is missing. optString returns an empty
		 * string for a missing "cf" or "rd", which extractDate turns into null, meaning not
		 * confirmed or not read.
		 */
		RemoteMemberInfo(JSONObject infoObj) throws ParseException, JSONException {
			login = infoObj.getString("l");
			confirmed = extractDate(infoObj.optString("cf"));
			read = extractDate(infoObj.optString("rd"));
		}

		public boolean isConfirmed() {
			return confirmed != null;
		}

		public boolean isRead() {
			return read != null;
		}

		/**
		 * Empty or null input gives null. Only the first "T" is replaced with a space before the
		 * string is parsed as UTC, and a ParseException aborts the parsing of the whole response.
		 */
		private Date extractDate(String jsonDate) throws ParseException {
			return !TextUtils.isEmpty(jsonDate) ? DateAndTimeFormater.parseToDateFromUTC(jsonDate.replaceFirst("T", " ")) : null;
		}


		@Override public String toString() {
			final StringBuilder sb = new StringBuilder("MemberInfo{");
			sb.append("login='").append(login).append('\'');
			sb.append(", confirmed=").append(confirmed);
			sb.append(", read=").append(read);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Holds every parsed member, plus the two filtered lists that feed the cards.
	 */
	private class GroupMessageInfoResponse {
		public final List<RemoteMemberInfo> list = new ArrayList<>();


		GroupMessageInfoResponse(JSONArray jsonResponse) throws ParseException, JSONException {
			// A null array leaves the list empty, so both cards end up hidden.
			if (jsonResponse == null) return;

			for (int i = 0; i < jsonResponse.length(); i++) {
				list.add(new RemoteMemberInfo(jsonResponse.getJSONObject(i)));
			}
		}

		 /**
		  * Confirmed but not read; a read member is left out even if confirmed, so no member
		  * appears in both cards.
		  */
		 List<RemoteMemberInfo> getDeliveredOnly() {
			List<RemoteMemberInfo> resultList = new ArrayList<>();
			for (RemoteMemberInfo  member : list) {
				if (member.isConfirmed() && !member.isRead()) {
					resultList.add(member);
				}
			}
			return resultList;
		}

		/**
		 * Takes every read member, whether or not a delivered date is present.
		 */
		List<RemoteMemberInfo> getReadOnly() {
			List<RemoteMemberInfo> resultList = new ArrayList<>();
			for (RemoteMemberInfo  member : list) {
				if (member.isRead()) {
					resultList.add(member);
				}
			}
			return resultList;
		}


		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("GroupMessageInfoResponse{");
			sb.append(", list=").append(list);
			sb.append('}');
			return sb.toString();
		}
	}
}
