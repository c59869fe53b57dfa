package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Helper class for XML response parsing
 */
final class XmlParser {

    // logging tag
    public static final String TAG = XmlParser.class.getSimpleName();

    private XmlParser() {
    }

    /**
     * Parses output of user login query response object
     *
     * @param xmlContent
     *            input raw XML data
     * @return output response object
     */
    static LoginResponse parseLoginResponse(String xmlContent) {
        LoginResponse response = new LoginResponse();
        try {
            XmlPullParser parser = createParser(xmlContent);
            int eventType = parser.getEventType();
            String text = null;
            // Text is remembered from the last TEXT event and read at the following END_TAG; it is
            // cleared at each start tag, so an empty element reads no text.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    text = null;
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if ("result".equals(name)) {
                        response.result = text;
                        // Comparison ignores case; any other result leaves success false while
                        // still storing the text.
                        if ((text != null) && ("Success".equalsIgnoreCase(text)))
                            response.success = true;
                    } else if ("id".equals(name))
                        response.id = text;
                    else if ("config".equals(name))
                        response.config = text;
                    break;
                default: // nothing extra here
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            Log.e(TAG, "parseLoginResponse: Error while parsing XML", e);
        }
        return response;
    }

    /**
     * Parses output of user logout query response object
     *
     * @param xmlContent
     *            input raw XML data
     * @return output response object
     */
    static LogoutResponse parseLogoutResponse(String xmlContent) {
        LogoutResponse response = new LogoutResponse();
        try {
            XmlPullParser parser = createParser(xmlContent);
            int eventType = parser.getEventType();
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    text = null;
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if ("result".equals(name)) {
                        response.result = text;
                        if ((text != null) && ("Success".equalsIgnoreCase(text)))
                            response.success = true;
                    }
                    break;
                default: // nothing extra here
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            Log.e(TAG, "parseLogoutResponse: Error while parsing XML", e);
        }
        return response;
    }

    /**
     * Parses output of event sending response object
     *
     * @param xmlContent
     *            input raw XML data
     * @return output response object
     */
    static EventSendResponse parseEventSendResponse(String xmlContent) {
        EventSendResponse response = new EventSendResponse();
        try {
            XmlPullParser parser = createParser(xmlContent);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Attributes are read on the opening mirimon tag; status stays "failure"
                    // unless the response provides it.
                    if ("mirimon".equals(name)) {
                        for (int x = 0; x < parser.getAttributeCount(); x++) {
                            if ("status".equals(parser.getAttributeName(x)))
                                response.status = parser.getAttributeValue(x);
                            else if ("version".equals(parser.getAttributeName(x)))
                                response.version = parser.getAttributeValue(x);
                            else if ("status_code".equals(parser.getAttributeName(x)))
                                response.statusCode = parser.getAttributeValue(x);
                        }
                    }
                    break;
                default: // nothing extra here
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            Log.e(TAG, "parseEventSendResponse: Error while parsing XML", e);
        }
        return response;
    }

    /**
     * Parses output of CTS response object in semicolon separated name=value format
     *
     * @param response
     *            raw response data
     * @return output response object
     */
    static CtsServerByUrlResponse parseCtsServerByUrlResponse(String response) {
        CtsServerByUrlResponse result = new CtsServerByUrlResponse();
        if (TextUtils.isEmpty(response))
            return result;
        // Expects "name=value;name=value"; a later duplicate name overwrites the earlier value.
        String[] nvps = response.split(";");
        for (String item : nvps) {
            String[] nvp = item.split("=", 2);
            if (nvp.length == 2)
                result.metadata.put(nvp[0], nvp[1]);
        }
        return result;
    }

    /**
     * Parses output of CTS response object
     *
     * @param xmlContent
     *            input raw XML data
     * @return output response object
     */
    static CtsServerByCodeResponse parseCtsServerByCodeResponse(String xmlContent) {
        CtsServerByCodeResponse result = new CtsServerByCodeResponse();
        if (TextUtils.isEmpty(xmlContent))
            return result;

        try {
            XmlPullParser parser = createParser(xmlContent);

            int eventType = parser.getEventType();
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    text = null;
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if ("id".equals(name))
                        result.id = parseLong(text, -1);
                    break;
                default: // nothing extra here
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            Log.e(TAG, "parseCtsServerByCodeResponse: Error while parsing XML", e);
        }

        return result;

    }

    /**
     * Creates an instance XML pull parser object
     *
     * @param xmlContent
     *            input raw XML data string
     * @return instance of XML parser
     */
    public static XmlPullParser createParser(String xmlContent) throws XmlPullParserException {
        XmlPullParser parser;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        // Namespace processing is off, so prefixed names are matched as they appear literally.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlContent));
        return parser;
    }

    /**
     * Parses a long out from a string. In case of error the supplied default
     * value is used
     *
     * @param text
     *            input string with long
     * @param defaultValue
     *            user supplied default value
     * @return parsed value or default
     */
    public static long parseLong(String text, long defaultValue) {
        long res = defaultValue;
        try {
            // A null or non-numeric text falls back to the default instead of throwing.
            res = Long.parseLong(text);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while parsing long " + text, e);
        }
        return res;
    }

    /**
     * Helper internal class representing user login query response
     */
    static class LoginResponse {
        String result = "Failure";
        String id;
        String config;
        boolean success = false;
        int httpCode;
    }

    /**
     * Helper internal class representing user logout query response
     */
    static class LogoutResponse {
        String result = "Failure";
        boolean success = false;
    }

    /**
     * Helper internal class representing event sending response
     */
    static class EventSendResponse {
        String status = "failure";
        String version;
        String statusCode;
    }

    /**
     * Helper internal class representing CTS server by URL response
     */
    static class CtsServerByUrlResponse {
        Map<String, String> metadata = new HashMap<String, String>();
    }

    /**
     * Helper internal class representing CTS server by code response
     */
    static class CtsServerByCodeResponse {
        boolean success = false;
        long id = -1;
    }
}
