package unique.packagename.events.processor;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.sync.EventDataMap;

/**
 * The processor facilities to construct replay event and reference object
 * by given confirmation id of target event.
 *
 */
class ReplayProcessor implements IEventProcessor {
	@Override
	public void process(Context ctx, EventDataMap eventMap) {
		// well we should already have the events we are looking for
		TreeMap<String, EventData> mapByConfID = eventMap.getConfirmationIdMap();
		// Only the confirmation-id index is walked. An event that lost its slot to another with
		// the same confirmation id is not visited here.
		for (EventData e : mapByConfID.values()) {
			String replay = e.getConfIdReplay();
			// Events with a null or empty replay id are left untouched.
			if (!TextUtils.isEmpty(replay)) {
				// A target in the same download is linked directly, with no content-resolver
				// query.
				EventData eventDataReplay = mapByConfID.get(replay);
				// replay is in the same batch; we can do it straight away
				if (eventDataReplay != null) {
					e.setEventDataReplay(eventDataReplay);
				} else {
					// we try to find it in the database
					process(ctx, e);
				}
			}
		}
	}

	@Override
	public void process(Context ctx, EventData e) {
		IEventFactory factory = EventFactoryProvider.getFactoryByType(e.getType(), e.getSubtype());
		// Whatever the factory's search returns is stored as the link.
		EventData eventDataReplay = factory.findReplayByConfirmationId(ctx.getContentResolver(), e);
		e.setEventDataReplay(eventDataReplay);
	}
}
