package unique.packagename.events.data.parser;

import com.jalvatra.sip.SipUri;

import unique.packagename.events.data.EventData;

/**
 * {@link IEventParser} that can also match and parse the body of a SIP message.
 */
public interface ISipMessageEventParser extends IEventParser{
    /**
     * True when parseBody should handle this SIP body.
     */
    boolean matchBodyTo(String body);

    /**
     * Fills data; the returned body may be null.
     */
    String parseBody(EventData data, String body, SipUri sipUri);
}
