/*
 * Two-way sync of events and threads between the local content provider and a server. When an
 * account is given, onPerformSync broadcasts a start notice, gathers locally flagged events and
 * threads into one EventsIdCollector and uploads them in a single request. It then downloads
 * events changed since the stored last-modified date and merges them into local rows, and fetches
 * threads only when the server's thread date differs from the stored one. Both dates are kept as
 * account user data, so each run asks only for changes since the last successful one. The
 * eventsBatchFailed field is reset by downloadEvents and set by processEvents, which lets a failed
 * batch write stop the new date from being saved.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Used both as the broadcast action and as the extra key; the extra's value is either
	 * EVENTS_SYNC_STARTED or EVENTS_SYNC_FINISHED.
	 */
	public static final String EVENTS_SYNC_ACTION = "com.norvilia.yungo.EVENTS_SYNC";

	public static final String EVENTS_SYNC_STARTED = "com.norvilia.yungo.EVENTS_SYNC_STARTED";

	/**
	 * Also serves as an account user-data key, set to "true" after a run whose SyncResult has no
	 * error.
	 */
	public static final String EVENTS_SYNC_FINISHED = "com.norvilia.yungo.EVENTS_SYNC_FINISHED";

    /**
     * Account user-data key holding the Last-Modified header of the last fully successful event
     * download.
     */
    static final String SYNC_LAST_DATE = "event_sync_last_date";

    /**
     * Account user-data key holding the thread date from the last successful thread download;
     * compared against the server's X-Threads-Last-Modified header.
     */
    private static final String SYNC_THREAD_LAST_DATE = "event_sync_thread_last_date";

    private static final String TAG = EventsSyncAdapter.class.getSimpleName();

    /**
     * The paging loop stops after three failures in a row; any successful page resets the count.
     */
    private static final int FAIL_RETRY_CONNECTION_COUNT = 3;

    /**
     * Page size, and also the threshold: a first response reporting fewer events than this is used
     * as is, with no further paging.
     */
    private static final int EVENTS_PER_REQUEST = 500;

    /**
     * Per-run flag, cleared at the start of downloadEvents and set when the event batch in
     * processEvents throws.
     */
    private boolean eventsBatchFailed;
	
	public EventsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	public EventsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Log.d(TAG, "onPerformSync");
		// With a null account nothing runs and no broadcast is sent.
		if(account != null){
			Intent intent = new Intent(EventsSyncAdapter.EVENTS_SYNC_ACTION);
			intent.putExtra(EventsSyncAdapter.EVENTS_SYNC_ACTION, EventsSyncAdapter.EVENTS_SYNC_STARTED);
			getContext().sendBroadcast(intent);

            EventsIdCollector eventsIdCollector = new EventsIdCollector();
            // Both collectors fill the same collector, so events and threads go up in one request,
            // and the upload happens before any download.
            collectEventsToUpload(eventsIdCollector);
            collectThreadsToUpload(eventsIdCollector);
            if(!eventsIdCollector.isEmpty()){
                uploadEventsAndThreads(eventsIdCollector);
            }

            // Returns the server's thread date header or null; threads are only fetched when it is
            // non-empty.
            String threadsLastModDate = downloadEvents(account, syncResult);
            if(!TextUtils.isEmpty(threadsLastModDate)){
                downloadThreadsIfNeeded(account, threadsLastModDate);
            }

			// Only downloadEvents touches the error stats, so the finished flag depends on the
			// event download outcome alone.
			if(!syncResult.hasError()){
				AccountManager accountManager = AccountManager.get(getContext());
				accountManager.setUserData(account, EventsSyncAdapter.EVENTS_SYNC_FINISHED, "true");
			}

			Intent intent1 = new Intent(EventsSyncAdapter.EVENTS_SYNC_ACTION);
			intent1.putExtra(EventsSyncAdapter.EVENTS_SYNC_ACTION,
					EventsSyncAdapter.EVENTS_SYNC_FINISHED);
			getContext().sendBroadcast(intent1);

		}
	}

    private void collectEventsToUpload(EventsIdCollector eventsIdCollector) {
        Log.d(TAG, "collectEventsToUpload");

        // Only rows with a source id of 0 or more are collected, whether flagged for sync or for
        // deletion.
        Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id >=0 AND (sync>=1 OR deleted>=1)",
                null, null);

        long sourceId;
        if(cursor != null){
            while(cursor.moveToNext()){
                sourceId = cursor.getLong(1);
                // The index-20 check comes first, so such a row goes only to idsToDelete;
                // otherwise a positive index 15 marks a star change, with index 19 choosing
                // starred or unstarred. Rows matching neither test are skipped.
                if(cursor.getInt(20) > 0){
                    eventsIdCollector.idsToDelete.add(sourceId);
                } else if(cursor.getInt(15) > 0){
                    if(cursor.getInt(19) > 0){
                        eventsIdCollector.idsToStarred.add(sourceId);
                    } else {
                        eventsIdCollector.idsToUnStarred.add(sourceId);
                    }
                }
            }
            cursor.close();
        }
    }

    private void collectThreadsToUpload(EventsIdCollector eventsIdCollector) {
        Log.d(TAG, "collectThreadsToUpload");
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_sync>=1",
                null, null);
        if(cursor != null){
            int archiveAction;
            while(cursor.moveToNext()){
                // Any positive value maps to ACTION_ARCHIVE and zero or less to ACTION_UNARCHIVE,
                // giving one Item per flagged thread.
                archiveAction = cursor.getInt(4);
                archiveAction = archiveAction > 0 ? EventsIdCollector.Item.ACTION_ARCHIVE : EventsIdCollector.Item.ACTION_UNARCHIVE;
                eventsIdCollector.thItems.add(new EventsIdCollector.Item(cursor.getInt(2), archiveAction, cursor.getString(1)));
            }
            cursor.close();
        }
    }

	private void uploadEventsAndThreads(EventsIdCollector eventsIdCollector) {
        EventsUploadHttpAction uploadHttpAction = new EventsUploadHttpAction(eventsIdCollector);
        Context context = getContext();
        HttpActionResponse response = HttpRequestTask.execute(context, uploadHttpAction);
        // Local state changes only on OK; on any other status the sync and delete flags stay set,
        // so the same rows are collected again next run.
        if(response.getStatus() == HttpActionResponse.Status.OK){
            // Rows are deleted locally only after the server has accepted the upload.
            if(!eventsIdCollector.idsToDelete.isEmpty()){
                deleteEvents(eventsIdCollector.idsToDelete);
            }

            List<Long> sourceIdMarkAsSynced = eventsIdCollector.getMarkAsSyncedEvents();
            if(!sourceIdMarkAsSynced.isEmpty()){
                markEventsAsSynced(sourceIdMarkAsSynced);
            }

            List<String> numberMarkAsSynced = eventsIdCollector.getMarkAsSyncedThreads();
            if(!numberMarkAsSynced.isEmpty()){
                markThreadsAsSynced(numberMarkAsSynced);
            }
        }
	}

    private void deleteEvents(List<Long> sourceIdToDelete) {
        Log.d(TAG, "deleting followed events with sourceId:" + sourceIdToDelete.toString());

        Uri eventUri = EventsContract.DataColumns.CONTENT_URI;
        ContentResolver contentResolver = getContext().getContentResolver();
        // Long ids are joined straight into the IN clause; callers check the list is non-empty,
        // since an empty list would give "in ()".
        contentResolver.delete(eventUri, "source_id in (" + TextUtils.join(",", sourceIdToDelete) + ")", null);
    }

    private void markEventsAsSynced(List<Long> sourceIdToMarkAsSynced) {
        Log.d(TAG, "mark as synced followed events with sourceId:" + sourceIdToMarkAsSynced.toString());

        Uri eventUri = EventsContract.DataColumns.CONTENT_URI;
        ContentResolver contentResolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("sync", 0);

        contentResolver.update(eventUri, values, "source_id in (" + TextUtils.join(",", sourceIdToMarkAsSynced) + ")", null);
    }

    private void markThreadsAsSynced(List<String> numberMarkAsSynced) {
        Log.d(TAG, "mark as synced followed threads:" + numberMarkAsSynced.toString());

        Uri contentUri = ThreadsContract.DataColumns.CONTENT_URI;
        ContentResolver contentResolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("th_sync", 0);

        // Thread numbers are strings, so they are bound through "?" placeholders rather than
        // joined into the SQL.
        contentResolver.update(contentUri, values, "th_number in (" + placeholders(numberMarkAsSynced.size()) + ")", toSelectionArgs(numberMarkAsSynced));
    }

    private String downloadEvents(Account account, SyncResult syncResult) {
        AccountManager am = AccountManager.get(getContext());
        String lastModDate = am.getUserData(account, SYNC_LAST_DATE);
        String threadLastModifiedDate = null;
        eventsBatchFailed = false;
        Log.d(TAG, "downloadEvents before lastModDate:" + lastModDate);
        EventsDownloadHttpAction httpAction = new EventsDownloadHttpAction();
        // The first request doubles as a count probe: it asks for range 0 to 500 and, when fewer
        // than 500 events are reported, its body is the whole download.
        httpAction.setRange(0, EVENTS_PER_REQUEST);
        if(!TextUtils.isEmpty(lastModDate)){
            httpAction.setLastModDate(lastModDate);
        }
        HttpActionResponse response = HttpRequestTask.execute(getContext(), httpAction);
        int failRetryCount = 0;
        List<EventData> commandsToProcess = new ArrayList<>();
        Map<String, String> headers;
        if(response.getStatus() == HttpActionResponse.Status.OK){
            headers = response.getHeaders();
            if(headers != null){
                // On OK the header replaces the stored date in memory only; it is persisted
                // further down, and only if nothing failed. Without headers the old date is kept.
                lastModDate = headers.get("Last-Modified");
                threadLastModifiedDate = headers.get("X-Threads-Last-Modified");
            }
            int eventsCount = parseEventCount(response.getResults());
            int rangeTo = eventsCount;
            int rangeFrom;
            // -1 means the count was missing or not a number; the method returns without saving
            // the date and without counting an error.
            if(eventsCount == -1){
                return threadLastModifiedDate;
            } else {
                Log.d(TAG, "downloadEvents: after lastModDate:" + lastModDate + " eventsCount:" + eventsCount);
                if (eventsCount < EVENTS_PER_REQUEST) {
                    EventDataMap remoteEventDataMap = (EventDataMap) response.getObj();
                    commandsToProcess.addAll(collectCommandsToProcess(remoteEventDataMap));
                    processEvents(remoteEventDataMap);
                }  else {
                    // download in pages, starting from the end of the range
                    while (rangeTo > 0 && failRetryCount < FAIL_RETRY_CONNECTION_COUNT) {
                        // Pages walk backwards; for a count of 1200 the ranges are 700-1200,
                        // 200-700, then 0-200, after which rangeTo is 0 and the loop ends. A count
                        // of exactly 500 still pages, fetching 0-500 again.
                        rangeFrom = Math.max(0, rangeTo - EVENTS_PER_REQUEST);
                        httpAction.setRange(rangeFrom, rangeTo);
                        Log.d(TAG, "downloadEvents: range from:" + rangeFrom + " to:" + rangeTo);
                        response = HttpRequestTask.execute(getContext(), httpAction);
                        if (response.getStatus() == HttpActionResponse.Status.OK) {
                            failRetryCount = 0;
                            EventDataMap remoteEventDataMap = (EventDataMap) response.getObj();
                            commandsToProcess.addAll(collectCommandsToProcess(remoteEventDataMap));
                            processEvents(remoteEventDataMap);
                            rangeTo = rangeFrom;
                        } else {
                            // rangeTo is not moved on failure, so the same page is retried; three
                            // failures in a row end the loop with failRetryCount at 3.
                            failRetryCount++;
                        }
                    }
                }
            }
        } else {
            // A failed first request counts as one failure, so the run records an I/O error below.
            failRetryCount++;
        }

        // The date is saved, commands run and unsynced rows removed only when every page arrived
        // and the event batch applied; otherwise the next run asks again from the old date.
        if (failRetryCount == 0 && !eventsBatchFailed) {
            if(!TextUtils.isEmpty(lastModDate)){
                am.setUserData(account, SYNC_LAST_DATE, lastModDate);
            }
            processCommands(commandsToProcess);
            removeUnsyncedEvents();
        } else {
            syncResult.stats.numIoExceptions++;
        }

        return threadLastModifiedDate;
    }

    private List<EventData> collectCommandsToProcess(EventDataMap remoteEventDataMap) {
        // Iterating over a sorted copy yields commands by ascending source id and lets delete
        // remove them from the original map without disturbing the loop, so processEvents never
        // stores commands as events.
        TreeMap<Integer, EventData> orderedSourceIdMap = new TreeMap<>(remoteEventDataMap.getSourceIdMap());
        List<EventData> commandList = new ArrayList<>();
        for(EventData eventData : orderedSourceIdMap.values()){
            if(eventData.isCommand()){
                commandList.add(eventData);
                remoteEventDataMap.delete(eventData);
            }
        }
        return commandList;
    }

    private int parseEventCount(String[] rangeResult) {
        final int ERROR = -1;
        // Returns -1 for a null or empty array or a non-numeric first element; for {"1200"} it
        // returns 1200.
        int eventsCount = ERROR;
        if(rangeResult != null){
            if(rangeResult.length > 0){
                try{
                    eventsCount = Integer.parseInt(rangeResult[0]);
                } catch(NumberFormatException e){
                    Log.w(TAG, "Cannot parse range count", e);
                    eventsCount = ERROR;
                }
            }
        }
        return eventsCount;
    }

    private String parseLastModDate(String[] rangeResult) {
        // Returns the second element of the range result, or an empty string when there is no
        // second element.
        String lastModDate = "";
        if(rangeResult != null){
            if(rangeResult.length > 1){
                lastModDate = rangeResult[1];
            }
        }
        return lastModDate;
    }

    private void processEvents(EventDataMap remoteEventDataMap) {
        // This copy is the working set: entries are removed as they match local rows, leaving only
        // events to insert, without changing the caller's map.
        TreeMap<Integer, EventData> remoteEventDataBySourceId = new TreeMap<>(remoteEventDataMap.getSourceIdMap());
        if(!remoteEventDataBySourceId.isEmpty()){
            // Every registered processor gets the map before any local lookup.
            List<IEventProcessor> eventProcessors = EventProcessorProvider.getProcessorList();
            for(IEventProcessor eventProcessor : eventProcessors){
                eventProcessor.process(getContext(), remoteEventDataMap);
            }
            Set<Integer> remoteSourceIdSet = remoteEventDataBySourceId.keySet();
            Cursor localCursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id IN (" + TextUtils.join(",", remoteSourceIdSet) + ")",
                    null, null);
            List<EventData> dataToUpdates = new ArrayList<>();
            if(localCursor != null){
                while(localCursor.moveToNext()){
                    // A factory is picked from projection indexes 6 and 7; rows with no factory
                    // are skipped.
                    IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(localCursor.getInt(6), localCursor.getInt(7));
                    if(eventFactory != null){
                        EventData localEventData = eventFactory.newData(localCursor);
                        EventData remoteEventData = remoteEventDataBySourceId.get(localEventData.getSourceId());
                        if(remoteEventData != null){
                            localEventData.updateSync(remoteEventData);
                            dataToUpdates.add(localEventData);
                            // Removing the matched id leaves only remote events without a local
                            // row of the same source id for the next loop.
                            remoteEventDataBySourceId.remove(localEventData.getSourceId());
                        } else {
                            Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:" + localEventData.getSourceId() + " event:" + localEventData);
                        }
                    }
                }
                localCursor.close();
            }

            EventData remoteEventData;
            IEventFactory eventFactory;
            List<EventData> matchedDataList;
            Iterator<EventData> iterator = remoteEventDataBySourceId.values().iterator();
            while(iterator.hasNext()){
                remoteEventData = iterator.next();
                eventFactory = EventFactoryProvider.getFactoryByType(remoteEventData.getType(), remoteEventData.getSubtype());
                if(eventFactory != null){
                    // For remote events with no source-id match, the factory searches local rows
                    // by its own criteria; every match is updated, even when more than one is
                    // found.
                    matchedDataList = eventFactory.findMatched(getContext().getContentResolver(), remoteEventData);
                    if(matchedDataList != null && !matchedDataList.isEmpty()){
                        if(matchedDataList.size() > 1){
                            Log.e(TAG, "found " + matchedDataList.size() + " events matched to " + remoteEventData + ". Please report this and fixme me!!");
                        }
                        for(EventData matchedEventData : matchedDataList){
                            matchedEventData.updateSync(remoteEventData);
                            dataToUpdates.add(matchedEventData);
                        }
                        // Only matched events are removed; with no factory or no match the event
                        // stays and is inserted below.
                        iterator.remove();
                    }
                }
            }

            ArrayList<ContentProviderOperation> eventOperations = new ArrayList<>();

            for(EventData eventData : dataToUpdates){
                eventOperations.add(eventData.getContentProviderOperation());
            }

            // key: number + ":" + type
            Map<String, ThreadData> dumbThMapToInsert = new HashMap<>();

            for(EventData eventData : remoteEventDataBySourceId.values()){
                // Deleted remote events that matched nothing are dropped: no insert and no thread.
                if(!eventData.isDeleted()){
                    ThreadData threadData = eventData.getThread();
                    if(threadData != null){
                        dumbThMapToInsert.put(eventData.getNumber() + ":" + eventData.getType(), threadData);
                    }
                    eventOperations.add(eventData.getContentProviderOperation());
                }
            }


            // A failed batch is logged and flagged, so the new date is not saved and the sync counts
            // an error.
            try {
                getContext().getContentResolver().applyBatch("com.norvilia.yungo.db.provider", eventOperations);
            } catch (RemoteException | OperationApplicationException e) {
                eventsBatchFailed = true;
                Log.e(TAG, "Cannot apply batch changes for ", e);
            }

            // The list is reused for thread writes, which run only after the event batch has been
            // attempted.
            eventOperations.clear();

            for(ThreadData dumbThread : dumbThMapToInsert.values()){
                // No local thread means an insert; a differing local thread is updated only when
                // the remote thread allows INSERT_OR_UPDATE, taking the local id; an equal one is
                // left alone.
                ThreadData matched = findMatchedThread(dumbThread.getNumber(), dumbThread.getType());
                if(matched == null){
                    eventOperations.add(dumbThread.getInsertOperation());
                } else if(!matched.equals(dumbThread)){
                    if(ThreadData.Operation.INSERT_OR_UPDATE.equals(dumbThread.getAllowedOperation())){
                        dumbThread.setId(matched.getId());
                        eventOperations.add(dumbThread.getUpdateOperation());
                    }
                }
            }

            try {
                // A failed thread batch is only logged; it does not set eventsBatchFailed, so the
                // event date is still saved.
                getContext().getContentResolver().applyBatch("com.norvilia.yungo.db.provider", eventOperations);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Cannot apply batch changes for ", e);
            }

        }
    }

    private ThreadData findMatchedThread(String number, int type) {
        // Only the first matching row is read; returns null when none matches or the cursor is
        // null.
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION,
                "th_number=? AND th_type=?", new String[]{number, Integer.toString(type)}, null);
        ThreadData matched = null;
        if(cursor != null){
            if(cursor.moveToFirst()){
                matched = new ThreadData(cursor);
            }
            cursor.close();
        }
        return matched;
    }

    private void removeUnsyncedEvents() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);
        // Runs only after a fully successful download and deletes every row with source id -1 and
        // type 1.
        builder.withSelection("source_id is -1 AND type = 1", null);
        operations.add(builder.build());
        try {
            getContext().getContentResolver().applyBatch("com.norvilia.yungo.db.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    private void downloadThreadsIfNeeded(Account account, @NonNull String newThreadsLastModDate) {
        AccountManager accountManager = AccountManager.get(getContext());
        String oldThreadsLastModDate = accountManager.getUserData(account, SYNC_THREAD_LAST_DATE);
        // The request carries the old date, which is null on the first run; equal dates skip the
        // request entirely.
        if(!newThreadsLastModDate.equals(oldThreadsLastModDate)){
            Log.d(TAG, "downloadThreadsIfNeeded before lastModDate:" + oldThreadsLastModDate);
            ThreadsDownloadHttpAction threadsDownloadHttpAction = new ThreadsDownloadHttpAction(oldThreadsLastModDate);
            HttpActionResponse response = HttpRequestTask.execute(getContext(), threadsDownloadHttpAction);
            if(response.getStatus() == HttpActionResponse.Status.OK){
                @SuppressWarnings("unchecked")
                Map<String, ThreadData> threadDataMap = (Map<String, ThreadData>) response.getObj();
                if(threadDataMap!= null && !threadDataMap.isEmpty()){
                    processThreads(threadDataMap);
                }
                // The new date is stored on any OK response, even an empty one, and not on
                // failure, so a failed fetch is retried next run.
                accountManager.setUserData(account, SYNC_THREAD_LAST_DATE, newThreadsLastModDate);
            }
        }
    }

    private void processThreads(Map<String, ThreadData> remoteThreatMap) {
        // Only existing local threads are updated; remote threads with no local row of the same
        // number are ignored, and the caller never passes an empty map.
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION,
                "th_number in (" + placeholders(remoteThreatMap.size()) + ")", toSelectionArgs(remoteThreatMap.keySet()), null);
        if(cursor != null){
            ArrayList<ContentProviderOperation> threadOperations = new ArrayList<>();
            ThreadData localThreadData, remoteThreadData;
            ThreadToUpdateComparator comparator = new ThreadToUpdateComparator();
            while(cursor.moveToNext()){
                localThreadData = new ThreadData(cursor);
                remoteThreadData = remoteThreatMap.get(localThreadData.getNumber());
                if(remoteThreadData != null
                        && remoteThreadData.getType() == localThreadData.getType()){
                    // The comparator only tests the archived flag, so a thread whose archived
                    // state already matches is not written.
                    if(comparator.compare(localThreadData, remoteThreadData) != 0){
                        localThreadData.updateTo(remoteThreadData);
                        threadOperations.add(localThreadData.getInsertOrUpdateOperation());
                    }
                }
            }
            cursor.close();
            if(!threadOperations.isEmpty()){
                try {
                    getContext().getContentResolver().applyBatch("com.norvilia.yungo.db.provider", threadOperations);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Cannot apply batch changes for ", e);
                }
            }

        }
    }

    private static String placeholders(int count) {
        // For a count of 3 this gives "?,?,?", matching the array built by toSelectionArgs.
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private static String[] toSelectionArgs(Collection<String> values) {
        String[] args = new String[values.size()];
        int i = 0;
        for(String value : values){
            // Values are placed in the collection's iteration order, matching the order of the
            // placeholders.
            args[i++] = String.valueOf(value);
        }
        return args;
    }

    private void processCommands(List<EventData> commandList) {

        String data1;
        Map<String, EventData> matchedMap = new TreeMap<>();
        String number;
        for(EventData eventData : commandList){
            data1 = eventData.getData("data1");
            // Commands containing "phones" run at once, in list order; block and unblock commands
            // are collected and run afterwards.
            if(data1.contains("phones")){
                processCommand(eventData);
            } else if (data1.contains("blocked") || data1.contains("unblocked")){
                try {
                    // The JSON starts after the first colon; for "x:{\"blocked\":\"123\"}" the
                    // parsed object is {"blocked":"123"}.
                    JSONObject jsonRootObject = new JSONObject(data1.substring(data1.indexOf(":") + 1));
                    number = null;
                    if(jsonRootObject.has("blocked")){
                        number = jsonRootObject.getString("blocked");
                    }

                    // Checked after "blocked", so when both keys are present the unblocked number
                    // is used.
                    if(jsonRootObject.has("unblocked")){
                        number = jsonRootObject.getString("unblocked");
                    }
                    // only the last block/unblock command per number is kept
                    if(number != null){
                        // A later command for the same number replaces the earlier one, and the
                        // TreeMap then runs the survivors in number order.
                        matchedMap.put(number, eventData);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error during processing command", e);
                }

            }
        }

        for(EventData data : matchedMap.values()){
            processCommand(data);
        }

    }

    private void processCommand(EventData eventData) {
        // Every command goes through the same command type, passing the event's number and its
        // data1; nothing happens if no command is registered.
        ICommand command = CommandProvider.getCommand(EventsContract.Commands.SIPLINK_CONTENT_ITEM_TYPE);
        if(command != null){
            command.processCommand(getContext(), eventData.getNumber(), eventData.getData("data1"));
        }
    }

    private static class ThreadToUpdateComparator implements Comparator<ThreadData>{
        @Override
        public int compare(ThreadData thisThreadData, ThreadData otherThreadData) {
            // Returns 0 when the archived flags are equal and 1 otherwise, so it is only a change
            // test and not an ordering.
            return thisThreadData.isArchived() == otherThreadData.isArchived() ? 0 : 1;
        }
    }

}
