/*
 * Declares adding and removing IOnSipInfoListener subscribers and a notify method taking the
 * sender URI and content type.
 */
package com.jalvatra.sip;

import unique.packagename.sip.IOnSipInfoListener;

public interface
ISipMessagesManager
{
	void addInfoListener(IOnSipInfoListener listener);
	
	void removeInfoListener(IOnSipInfoListener listener);

	void notifyOnSipInfo(SipUri from, String contentType);


}
