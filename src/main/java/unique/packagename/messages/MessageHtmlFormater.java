/*
 * Turns plain message text into HTML in nested passes. Web links are found first, the text between
 * them is scanned for email addresses, and what is left between those is scanned for emoticon
 * strings. Only the remaining plain text is XML-escaped and has its newlines turned into br tags.
 * Each matched piece becomes an anchor or img tag with its values escaped too.
 */
package unique.packagename.messages;

import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.util.StringUtils;

public class MessageHtmlFormater {

	//regex to match well formed email
	public static final String EMAIL_REGEX = "[\\w\\-\\.]+@(?:[\\w\\-\\.]+\\.[a-zA-Z]{2,3})";
	//regex to match URLs and domains (with or without location)
	public static final String WEB_URL_REGEX = "(?:(?:http|https):\\/\\/|)(?<![@\\.])(?:\\b(?:(?:(?:[\\w\\-]+)\\.)+[a-zA-Z]{2,3})\\b)(?![@])(?::[0-9]{1,5})?(?:(?:(?:\\/\\w+)(?=\\/))+)?(?:\\/?(?:[\\w#!:,\\.\\?@\\+=&%!\\-\\/\\(\\)]+)?)?";
	public static final Pattern WEB_URL_PATTERN = Pattern.compile("(" + WEB_URL_REGEX + ")");

	/**
	 * Use Android.text.Html to format messageBody. Regex acting as Html formatter could result
	 * in loss of message text or in XSS security bug.
	 */
	public static String formatAsHtml(String body) {
		return formatWebLinks(body);
	}

	private static String formatWebLinks(String body) {
		StringBuffer sb = new StringBuffer();
		Pattern p = Pattern.compile("(" + WEB_URL_REGEX + ")");
		Matcher m = p.matcher(body);
		int last = 0;
		while (m.find()) {
			// The gap before each link goes through the email and emoticon passes. The URL regex's
			// lookbehind and word boundary stop a link match from starting inside an address's
			// domain, so addresses stay whole for the email pass.
			sb.append(formatEmailAddresses(body.substring(last, m.start())));
			sb.append(formatLink(m.group(1)));
			last = m.end();
		}
		sb.append(formatEmailAddresses(body.substring(last)));
		return sb.toString();
	}


	private static String formatLink(String url) {
		String strippedUrl = url.contains("://") ? url : "http://" + url;
		return String.format("<a href=\"%s\">%s</a>", htmlEncode(strippedUrl), htmlEncode(url));
	}

	private static String formatEmailAddresses(String bodyText) {
		StringBuffer sb = new StringBuffer();
		Pattern p = Pattern.compile("(" + EMAIL_REGEX + ")");
		Matcher m = p.matcher(bodyText);
		int last = 0;
		while (m.find()) {
			sb.append(formatEmotIcons(bodyText.substring(last, m.start())));
			sb.append(formatEmail(m.group(1)));
			last = m.end();
		}
		sb.append(formatEmotIcons(bodyText.substring(last)));
		return sb.toString();
	}
	private static String formatNewLines(String bodyText) {
		StringBuffer sb = new StringBuffer();
		Pattern p = Pattern.compile("\n");
		Matcher m = p.matcher(bodyText);
		while (m.find()) {
			// The replacement has no $ or backslash, so appendReplacement inserts it literally.
			m.appendReplacement(sb, "<br>");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String formatEmail(String emailAddr) {
		String encodedAddr = htmlEncode(emailAddr);
		String mailto = String.format("<a href=\"mailto:%s\">%s</a>", encodedAddr, encodedAddr);
		return mailto;
	}

	private static String formatEmotIcons(String bodyText) {
		StringBuffer sb = new StringBuffer();
		Pattern p = EmotIcons.ALL_EMOT_STRINGS_PATTERN;
		Matcher m = p.matcher(bodyText);
		int last = 0;
		while (m.find()) {
			// Escaping runs before newline conversion, so the inserted br tags are not escaped
			// themselves.
			sb.append(formatNewLines(htmlEncode(bodyText.substring(last, m.start()))));
			sb.append(formatEmotIcon(m.group(1)));
			last = m.end();
		}
		sb.append(formatNewLines(htmlEncode(bodyText.substring(last))));
		return sb.toString();
	}

	private static String formatEmotIcon(String emotString) {

		// The matched emoticon string itself becomes the escaped src value.
		String imgTagStr = String.format("<img src=\"%s\"/>",htmlEncode(emotString));
		return imgTagStr;
	}
	static private String htmlEncode(String source) {
		String encoded;
		try {
			// If escaping throws, the segment comes out empty and is dropped from the output
			// rather than passed through unescaped.
			encoded=StringUtils.escapeXml(source);
		} catch (Throwable e) {
			Log.w("MessageHtmlFormatter error encoding img tag: " + e);
			encoded="";
		}

		return encoded;
	}
}
