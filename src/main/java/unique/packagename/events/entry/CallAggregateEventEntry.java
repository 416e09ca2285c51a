/*
 * Renders one grouped call-log row and wires its call actions. newView inflates callslog_list_row,
 * takes the ViewHolder from the view's tag and stores the child views on it. bindView runs the
 * base binding first and only then reads holder.data and holder.contact. It then sets the video
 * button, the click handlers, the direction label with a call count, and the icon. Tapping the row
 * opens CallsLogInfoActivity; the call button and onItemClick both dial the entry's remote SIP
 * URI.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.callslog.CallsLogInfoActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallAggregateEventEntry extends EventEntry {

	/**
	 * Non-static inner holder, so each instance keeps a reference to the entry that created it;
	 * newView fills its view fields and bindView and the click listeners read them.
	 */
	public class ViewHolder extends EventEntry.ViewHolder {

		View row;
		TextView callDirection;
		ImageView callDirectionImage;
		ImageView checkedImage;
		ImageView callTypeIcon;
		ImageView callAction;
		ImageView videoCallAction;
		View actionIcon;
		ImageView contactVideoIndicator;
		/**
		 * Kept on the holder so a later bind can cancel an animation that an earlier bind started.
		 */
		Animation animationVideoIndicator;

		public ViewHolder(IEntryCache adapterScopeCache) {
			super(adapterScopeCache);
		}
	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
		return new ViewHolder(adapterScopeCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parentView, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache) {
		// The holder is read from the tag of the returned view rather than created here.
		final View view = inflateWrappedView(inflater, parentView, cursor, R.layout.callslog_list_row, viewMode, adapterScopeCache);
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.row = view.findViewById(R.id.callslog_row);
		holder.callDirection = (TextView) view.findViewById(R.id.calllog_row_status);
		holder.callTypeIcon = (ImageView) view.findViewById(R.id.call_type_icon);
		holder.callAction = (ImageView) view.findViewById(R.id.call_action);
		holder.videoCallAction = (ImageView) view.findViewById(R.id.video_call_action);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache) {
		// The base bind must run first because every step below reads holder.data or
		// holder.contact.
		super.bindView(view, context, cursor, searchQuery, entryScopeCache);
		final ViewHolder holder = (ViewHolder) view.getTag();
		setupVideoAction(holder, context);
		setupListeners(holder, context);
		setCallDirection(holder, context);
		setPayCallSign(holder);
	}

	private void setupVideoAction(final ViewHolder holder, final Context context) {
		if (holder.data.getRemoteSipUri().isExternal()) {
			holder.videoCallAction.setVisibility(View.GONE);
		} else {
			// Rows are recycled, so VISIBLE must be set again here to undo a GONE left by an
			// earlier external entry.
			holder.videoCallAction.setVisibility(View.VISIBLE);
			holder.videoCallAction.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// holder.data is read when the click happens, so a recycled row dials whatever
					// entry it is bound to at that moment; true requests a video call.
					CallActivity.makeOutgoingCall(context, holder.data.getRemoteSipUri(), holder.contact, true);
				}
			});
		}
	}

	private void setupListeners(final ViewHolder holder, final Context context) {
		holder.row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    final Intent intent;
			    // Without a contact the details screen gets only the event data; with one it also
			    // gets the contact id.
			    if (holder.contact == null) {
			        intent = CallsLogInfoActivity.newInstance(context, holder.data);
			    } else {
			        intent = CallsLogInfoActivity.newInstance(context, holder.data, holder.contact.getId());
			    }
				context.startActivity(intent);
			}
		});
		holder.callAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// External URIs go through the SIP-to-GSM call path; all others start a plain
				// audio call (false means no video).
				if (holder.data.getRemoteSipUri().isExternal()) {
					CallActivity.makeOutgoingSipToGsmCall(context, holder.data.getRemoteSipUri(), holder.contact);
				} else {
					CallActivity.makeOutgoingCall(context, holder.data.getRemoteSipUri(), holder.contact, false);
				}
			}
		});
	}

    private void setupContactVideoIndicator(final ViewHolder holder) {
        Contact contact = holder.contact;
        if (holder.contact != null) {
            if (contact.hasVideo()) {
                holder.contactVideoIndicator.setVisibility(View.VISIBLE);
                setVideoAvatarBlinkingPlay(holder.contactVideoIndicator.getContext(), holder);
            } else {
                holder.contactVideoIndicator.setVisibility(View.GONE);
                holder.contactVideoIndicator.clearAnimation();
            }
        } else {
            holder.contactVideoIndicator.setVisibility(View.GONE);
            holder.contactVideoIndicator.clearAnimation();
        }
    }
    
    private void setVideoAvatarBlinkingPlay(final Context context, final ViewHolder holder) {
        if (!holder.contact.isVideoSeen()) {
            holder.contactVideoIndicator.clearAnimation();
            holder.animationVideoIndicator = AnimationUtils.loadAnimation(context, R.anim.profile_video_play);
            holder.contactVideoIndicator.startAnimation(holder.animationVideoIndicator);
        } else {
            if (holder.animationVideoIndicator != null) {
                holder.animationVideoIndicator.cancel();
                holder.contactVideoIndicator.clearAnimation();
            }
        }
    }

	@Override
	protected void setDate(EventEntry.ViewHolder holder) {
		// The timestamp is in milliseconds and goes into a Date, which is formatted as a date
		// string for this row.
		String dateString = DateAndTimeFormater.formatDateYesterdayOrDatewithMonthAndAfterPointTime(holder.date.getContext(),
				new Date(holder.data.getTimestamp()));

		holder.date.setText(dateString);

		// The base setDate still runs after the text is set here.
		super.setDate(holder);
	}

	@Override
	protected void setupDate(TextView date, EventData eventData) {
		// Only the text colour is set; the event data argument is not used.
		date.setTextColor(date.getContext().getResources().getColor(R.color.yungo_grey_400));
	}

	@Override
	protected SimpleDateFormat getDateFormatter() {
		// A fresh SimpleDateFormat is returned on each call, because that class is not thread-safe
		// and should not be shared. The pattern gives a two-digit day, a two-digit month and a
		// four-digit year, separated by dots.
		return new SimpleDateFormat("dd.MM.yyyy");
	}

	private void setPayCallSign(ViewHolder holder) {

	}

	private void setCallDirection(ViewHolder holder, Context context) {
		CallEventData data = (CallEventData) holder.data;

		int callType = data.getDirection();
		// The row count is the number of calls grouped into this entry.
		int callCount = data.getRowCount();

		StringBuilder stringBuilder = new StringBuilder(context.getString(getTextForCallType(callType, callCount)));
		// The count suffix shows only for more than one call. For example, a MISSED entry with 3
		// calls gets the plural missed string plus " (3)", while a count of 1 gets the singular
		// string with no suffix.
		if (callCount > 1) {
			stringBuilder.append(" (").append(callCount).append(")");
		}

		holder.callDirection.setText(stringBuilder.toString());

		// An unknown direction yields 0, and ImageView then shows no drawable.
		holder.callTypeIcon.setImageResource(getIconForCallType(callType));
	}

	private int getIconForCallType(int callType) {
		int resourceId;
		switch (callType) {
		case EventsContract.Call.Direction.OUTGOING:
			resourceId = R.drawable.outgoing_call;
			break;
		case EventsContract.Call.Direction.INCOMING:
			resourceId = R.drawable.incoming_call;
			break;
		// Missed and failed calls share one icon.
		case EventsContract.Call.Direction.MISSED:
		case EventsContract.Call.Direction.FAILED:
			resourceId = R.drawable.missed_call;
			break;
		default:
			resourceId = 0;
			break;
		}
		return resourceId;
	}

	private int getTextForCallType(int callType, int callCount) {
		int resourceId;
		switch (callType) {
		case EventsContract.Call.Direction.OUTGOING:
			// Only a count of exactly 1 picks the singular string; any other count, 0 included,
			// picks the plural.
			if (callCount == 1) {
				resourceId = R.string.calllog_outgoing_call;
			} else {
				resourceId = R.string.calllog_outgoing_calls;
			}
			break;
		case EventsContract.Call.Direction.INCOMING:
			if (callCount == 1) {
				resourceId = R.string.calllog_incoming_call;
			} else {
				resourceId = R.string.calllog_incoming_calls;
			}
			break;
		case EventsContract.Call.Direction.MISSED:
			if (callCount == 1) {
				resourceId = R.string.calllog_missed_call;
			} else {
				resourceId = R.string.calllog_missed_calls;
			}
			break;
		case EventsContract.Call.Direction.FAILED:
			// Failed calls have only a singular string, whatever the count.
			resourceId = R.string.calllog_failed_call;
			break;
		default:
			// An id of 0 for an unknown direction cannot be resolved by getString in
			// setCallDirection, so the direction must be one of the four known values.
			resourceId = 0;
			break;
		}
		return resourceId;
	}

	@Override
	public void onItemClick(View view, Activity activity, Object cache) {
		ViewHolder holder = (ViewHolder) view.getTag();
		CallEventData data = (CallEventData) holder.data;
		// Always starts an audio call, without the external-URI check that the call button makes.
		CallActivity.makeOutgoingCall(activity, data.getRemoteSipUri(), holder.contact, false);
	}
}
