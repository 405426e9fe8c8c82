/*
 * Pulls the WISPAccessGatewayParam block out of a fetched or posted hotspot page, takes the first
 * child element's name as the message type, and flattens that element's children into a
 * name-to-text map. initFromUrl and initFromPostUrl get the page content through UrlGetter and
 * pass it to initFromString. When the root tag is absent, initFromString follows a meta refresh
 * instead. The constructor then runs initParams, which removes one child tag at a time with
 * getTagName, getTagContent and stripTag until nothing is left.
 */
package com.lordelor.wispr;

import android.util.Log;

import com.lordelor.utils.UrlGetter;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WISPrMessage {
	// WISPr message parameters for the returned message
	HashMap<String, String> params;
	String type;
	String xml;
	private static final String TAG = "LordelorWISPr";

	// Takes the xml part only
	public WISPrMessage(String xml) {
		this.xml = xml;
		int typeEnd = xml.indexOf(">");
		if (typeEnd == -1) {
			this.type = null;
		} else {
			// For "<AuthenticationReply><MessageType>120</MessageType></AuthenticationReply>" the
			// type is "AuthenticationReply"; this relies on xml starting with "<".
			this.type = xml.substring(1, typeEnd);
			initParams();
		}
	}

	// Inits the xml part from a url
	public static WISPrMessage initFromUrl(String url) throws Exception {
		Log.d(TAG, "Retrieving xml from url " + url);
		String content = UrlGetter.getUrlContent(url);
		return initFromString(content);
	}

	// Inits the xml part from a posted url
	public static WISPrMessage initFromPostUrl(String url,
			List<NameValuePair> params) throws Exception {
		Log.d(TAG, "Retrieving xml from post url " + url);
		// The three fixed fields are added to the caller's own list, so that list grows by three
		// on every call.
		params.add(new BasicNameValuePair("button", "Login"));
		params.add(new BasicNameValuePair("FNAME", "0"));
		params.add(new BasicNameValuePair("OriginatingServer",
				"http://www.google.com"));
		Log.d(TAG, "Params: " + params.size() + " entries");
		String content = UrlGetter.getPostUrlContent(url, params);
		return initFromString(content);
	}

	// Strips the xml part outa the given html string and inits that
	public static WISPrMessage initFromString(String content) throws Exception {
		WISPrMessage wispr = null;
		if (content == null) {
			return null;
		} else {
			int xmlStart = content.indexOf("<" + WISPr.WISPR_MSG_ROOT_TAG);
			if (xmlStart == -1) {
				Log.d(TAG,
						"Didn't find any xml tag on this page, checking if there's a meta refresh");
				String refreshedPage = UrlGetter.getMetaRefresh(content);
				// A null refreshed page ends the recursion, because the next call returns null at
				// once.
				wispr = initFromString(refreshedPage);
			} else {
				int xmlEnd = content.indexOf("</" + WISPr.WISPR_MSG_ROOT_TAG);
				if ((xmlEnd == -1) || (xmlEnd <= xmlStart)) {
					Log.d(TAG,
							"Didn't find any correctly formed WISPr xml message");
					wispr = null;
				} else {
					// Moves past the root tag's own ">", so any attributes on the root tag are
					// dropped.
					int startOfParams = content.indexOf(">", xmlStart) + 1;
					String xmlPart = content.substring(startOfParams, xmlEnd)
							.trim();
					Log.d(TAG, "WISPr XML content:\n" + xmlPart);
					wispr = new WISPrMessage(xmlPart);
				}
			}
		}
		return wispr;
	}

	private void initParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		String temp = stripOuterTag(this.xml);
		// Each pass takes one flat child; if a name appears twice, the later value overwrites the
		// earlier one.
		while (!temp.equals("")) {
			String tagName = getTagName(temp);
			String tagContent = getTagContent(temp);
			params.put(tagName, tagContent);
			temp = stripTag(temp);
		}
		this.params = params;
	}

	private String getTagName(String xml) {
		String toreturn = "";
		int tagEnd = xml.indexOf(">");
		if (tagEnd == -1) {
			toreturn = "";
		} else {
			// Takes everything between "<" and the first ">", so a tag with attributes keeps them
			// in its name.
			toreturn = xml.substring(1, tagEnd).trim();
		}
		return toreturn;
	}

	private String getTagContent(String xml) {
		String toreturn = "";
		int tagEnd = xml.indexOf(">");
		if (tagEnd == -1) {
			toreturn = "";
		} else {
			// Content stops at the first "</", so a nested element gives only the text up to its
			// inner closing tag.
			int contentEnd = xml.indexOf("</");
			if ((contentEnd == -1) || (contentEnd <= tagEnd)) {
				toreturn = "";
			} else {
				toreturn = xml.substring(tagEnd + 1, contentEnd).trim();
			}
		}
		return toreturn;
	}

	private String stripTag(String xml) {
		String toreturn = "";
		int tagEnd = xml.indexOf("</");
		if (tagEnd == -1) {
			// No closing tag is left, so nothing more can be parsed
			toreturn = "";
		} else {
			// "</" + name + ">" is the length of the name plus 3
			int endOfThisTag = tagEnd + getTagName(xml).length() + 3;
			// If the computed end runs past the trimmed text, nothing remains and the parsing loop
			// ends.
			if (endOfThisTag > xml.trim().length()) {
				toreturn = "";
			} else {
				toreturn = xml.substring(endOfThisTag).trim();
			}
		}
		return toreturn;
	}

	// Strips the outer tags
	private String stripOuterTag(String xml) {
		String toreturn = "";
		int tagStart = xml.indexOf("<");
		if (tagStart == -1) {
			toreturn = xml;
		} else {
			int tagEnd = xml.lastIndexOf("</");
			if ((tagEnd == -1) || (tagEnd <= tagStart)) {
				toreturn = xml;
			} else {
				// "<" plus the name plus ">" is the name length plus 2, so for "<Reply>" at index
				// 0 the inner text starts at 7.
				int offset = tagStart + getTagName(xml).length() + 2;
				toreturn = xml.substring(offset, tagEnd).trim();
			}
		}
		return toreturn;
	}

	@Override
	public String toString() {
		return "WISPrMessage type:" + type + " params:" + params;
	}
}
