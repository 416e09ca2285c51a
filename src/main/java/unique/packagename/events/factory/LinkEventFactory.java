/*
 * Builds link events and, before incoming or outgoing dispatch, fills in a preview when the
 * headline is empty by fetching the linked page with Jsoup. The page title, meta description and
 * an image URL go into the event's data fields, and then the base factory dispatches the event.
 * The fetch runs synchronously on the calling thread. Any network or URL parsing error falls back
 * to storing the URL itself in data3.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.LinkDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.LinkEventEntry;
import unique.packagename.events.tiny.entry.LinkTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

class LinkEventFactory extends SubEventFactory {
    private static final String TAG = LinkEventFactory.class.getSimpleName();
    private static final LinkDataParser NEW_INSTANCE_PARSER = new LinkDataParser();

    @Override
    public EventData newData() {
        return new LinkEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new LinkEventData(cursor);
    }

    @Override
    public EventData newData(EventData msg) {
        return new LinkEventData(msg);
    }

    @Override
    public EventEntry getEntry() {
        return new LinkEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new LinkTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData d) {
        final LinkEventData data = (LinkEventData) d;

        // Only events without a headline are fetched, so events that already have one skip the
        // network request.
        if (TextUtils.isEmpty(data.getHeadLine())) {
            setHeadlineAndDescription(data);
        }

        getBaseFactory(d).dispatchOutgoingEvent(context, data);
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData d) {
        final LinkEventData data = (LinkEventData) d;

        // Uses the same check as the outgoing path, so a stored headline means no page fetch.
        if (TextUtils.isEmpty(data.getHeadLine())) {
            setHeadlineAndDescription(data);
        }

        getBaseFactory(d).dispatchIncomingEvent(context, data);
    }

    /**
     * Stores the title in data3, the description in data4 and the image URL in data5. An empty URL
     * leaves the event unchanged.
     */
    private void setHeadlineAndDescription(LinkEventData data) {
        Map<String, String> itemMap = new HashMap<>();

        try {
            String url = data.getUrl();
            if (!TextUtils.isEmpty(url)) {

                if (!url.toLowerCase().startsWith("http")) {
                    url = "http://" + url;
                }

                // The request carries a desktop browser user agent and a fixed referrer header.
                Document doc = Jsoup.connect(url).referrer("http://www.google.com")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2922.0 Safari/537.36").get();

                Elements elements = doc.select("title");
                if (elements.size() > 0) {
                    itemMap.put("title", elements.get(0).text());
                }

                elements = doc.select("meta[name=description]");
                if (elements.size() > 0) {
                    itemMap.put("description", elements.get(0).attr("content"));
                }

                // The v query parameter, when the URL contains ".youtube.", names the video whose
                // fixed thumbnail address is used as the image.
                String videoID = Uri.parse(url).getQueryParameter("v");

                if (url.contains(".youtube.") && !TextUtils.isEmpty(videoID)) {
                    itemMap.put("image", "http://img.youtube.com/vi/" + videoID + "/0.jpg");
                } else {
                    // Otherwise the first meta tag whose property ends in :image supplies the
                    // image, resolved to an absolute URL.
                    Element element = doc.select("meta[property$=:image]").first();
                    if (element != null)
                        itemMap.put("image", element.absUrl("content"));
                }

                // An empty title means the page gave no usable preview, so the URL goes into data3
                // and no description or image is stored.
                if (TextUtils.isEmpty(itemMap.get("title")))
                    data.setData("data3", data.getUrl());
                else {
                    data.setData("data4", itemMap.get("description"));
                    data.setData("data3", itemMap.get("title"));
                    data.setData("data5", itemMap.get("image"));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException also covers URLs that Jsoup rejects; in either case the URL
            // is stored in data3, so the event still gets a headline value.
            Log.w(TAG, "setHeadlineAndDescription cannot parse url:" + e.getMessage());
            data.setData("data3", data.getUrl());
        }
    }
}
