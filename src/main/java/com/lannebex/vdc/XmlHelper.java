/*
 * Builds one XML import document from a metadata map for the given media type: a declaration, a
 * root element chosen by media type, an export_metadata block stamped with the current time, then
 * a body. On-demand content gets a vod record whose programme_label is composed from artist,
 * album, track number and track, or taken from the label key. Other keys become dynamic elements.
 * Linear and broadcast channels get a single channel_group with one variant. Both bodies may end
 * with source and protocol elements taken from the URL key, and all map values pass through
 * getParam or htmlEncode before reaching the markup.
 */
package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for XML data generation
 */
final class XmlHelper {

    // logging tag
    public static final String TAG = XmlHelper.class.getSimpleName();

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private XmlHelper() {
    }

    /**
     * Generates XML data from the meta data hashtable
     *
     * @param config
     *            configuration object
     * @param metaData
     *            hash table with meta data
     * @param mediaType
     *            represents the used media type
     * @return XML data
     */
    static String hashtableToXmlString(Configuration config, Map<String, String> metaData,
                                       Monitor.MediaType mediaType, Monitor.IdentifiedType identifiedType) {
        // A null or empty map yields an empty string, with no declaration or root element.
        StringBuilder xml = new StringBuilder();
        if ((metaData == null) || (metaData.size() <= 0)) {
            return xml.toString();
        }

        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        // Media types outside these cases open no root element, yet the export_metadata block is
        // still appended after the declaration.
        switch (mediaType) {
            case ON_DEMAND: {

                xml.append("<vods");
                xml.append(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'");
                xml.append(" xmlns='http://www.xml-ns.analytics.example'");
                xml.append(" xsi:schemaLocation='http:/www.xml-ns.analytics.example vod_import.xsd'");
                xml.append(" schemaVersion=\"0.5.0\"");
                xml.append(" os=\"android\"");
                xml.append(" sdkVer=\"").append(MonitorUtils.getAgentVersion()).append("\"");
                xml.append(" appId=\"").append(config.getAppId()).append("\"");
                xml.append(" appVer=\"").append(config.getAppVersion()).append("\"");
                xml.append(">");
                break;
            }
            case LINEAR_CHANNEL:
            case PVR:
            case NETWORK_PVR:
            case BROADCAST_CHANNEL:
                xml.append("<channels");
                xml.append(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'");
                xml.append(" xmlns='http://www.xml-ns.analytics.example'");
                xml.append(" xsi:schemaLocation='http:/www.xml-ns.analytics.example channel_import.xsd'");
                xml.append(" schemaVersion=\"0.5.0\"");
                xml.append(" os=\"android\"");
                xml.append(" sdkVer=\"").append(MonitorUtils.getAgentVersion()).append("\"");
                xml.append(" appId=\"").append(config.getAppId()).append("\"");
                xml.append(" appVer=\"").append(config.getAppVersion()).append("\"");
                xml.append(">");
                break;
            default:
                break;
        }

        // fill in the export meta data part
        long currentTime = System.currentTimeMillis();
        xml.append("<export_metadata>");
        xml.append("<file_generation_system>v2API</file_generation_system>");
        // The epoch is in seconds, so 12345678 ms becomes 12345; effective_from uses the same
        // reading, so both values are always equal.
        xml.append("<file_generation_utc_epoch>" + (currentTime / 1000) + "</file_generation_utc_epoch>");
        // TODO add daylight saving!
        xml.append("<file_generation_tz_offset>"
                + ((new GregorianCalendar().getTimeZone().getRawOffset()) / 1000) + "</file_generation_tz_offset>");
        xml.append("<effective_from_utc_epoch>" + (currentTime / 1000) + "</effective_from_utc_epoch>");
        xml.append("<import_type>" + "COMPLETE_KEEP_HISTORY" + "</import_type>");
        xml.append("</export_metadata>");

        // Only ON_DEMAND and LINEAR_CHANNEL/BROADCAST_CHANNEL get a body; PVR and NETWORK_PVR get
        // an empty channels element.
        if (mediaType == Monitor.MediaType.ON_DEMAND) {
            xml.append("<vod>");
            xml.append("<external_programme_ref>" + getParam("external_programme_ref", metaData)
                    + "</external_programme_ref>");
            // Get a set of the entries, in a set property to be iterated
            Set<Map.Entry<String, String>> mapItems = metaData.entrySet();
            StringBuilder dynamicParams = new StringBuilder();

            //special params
            boolean label = false;
            String track = null;
            String album = null;
            String artist = null;
            String trackNumber = null;
            String programmeLabel = null;

            // Dynamic elements come out in the iteration order of the given map.
            for (Map.Entry<String, String> me : mapItems) {
                String key = String.valueOf(me.getKey());
                String value = TextUtils.htmlEncode(String.valueOf(me.getValue()));
                // check for some special parameters that are expected in the xml
                if ("external_programme_ref".equalsIgnoreCase(key) || Monitor.MetadataType1.URL.toString().equals(key)) {
                    continue;
                } else if (Monitor.MetadataType1.ARTIST.toString().equalsIgnoreCase(key)) {
                    artist = value;
                } else if (Monitor.MetadataType1.ALBUM.toString().equalsIgnoreCase(key)) {
                    album = value;
                } else if (Monitor.MetadataType1.TRACK.toString().equalsIgnoreCase(key)) {
                    track = value;
                } else if (Monitor.MetadataType1.TRACK_NUMBER.toString().equalsIgnoreCase(key)) {
                    trackNumber = value;
                } else if (Monitor.MetadataType1.PROGRAMME_LABEL.toString().equalsIgnoreCase(key)) {
                    programmeLabel = value;
                } else {
                    // Other keys become elements named after the lowercased key, with the key and
                    // value escaped for markup.
                    String tag = TextUtils.htmlEncode(key.toLowerCase());
                    // A key Genre with value R&B becomes <genre>R&amp;B</genre>.
                    dynamicParams.append("<").append(tag).append(">").append(value)
                                 .append("</").append(tag).append(">");
                }

            }

            // check if we have enough special metadata to compose our programme_label
            // The following 4 parameters are mandatory to be composed:
            if (track != null && album != null && artist != null && trackNumber != null) {
                // Hyphens inside each part become underscores so the " - " separators stay
                // unambiguous: artist A-B, album X, number 3, track T gives A_B - X - 3 - T.
                xml.append("<programme_label>");
                xml.append(artist.replace("-", "_"))
                   .append(" - ")
                   .append(album.replace("-", "_"))
                   .append(" - ")
                   .append(trackNumber.replace("-", "_"))
                   .append(" - ")
                   .append(track.replace("-", "_"));
                xml.append("</programme_label>");
                label = true;
            }

            // A composed label takes precedence; the plain label key is used only when one of the
            // four parts is missing.
            if (!label && programmeLabel != null) {
                xml.append("<programme_label>");
                xml.append(programmeLabel);
                xml.append("</programme_label>");
                label = true;
            }

            //insert dynamic parameters
            xml.append(dynamicParams);

            if (!label && metaData.containsKey(Monitor.MetadataType1.PROGRAMME_LABEL.toString())) {
                xml.append("<programme_label>");
                xml.append(getParam(Monitor.MetadataType1.PROGRAMME_LABEL.toString(), metaData));
                xml.append("</programme_label>");
            }

            // Source data goes after the label and dynamic elements, just before the vod element
            // closes.
            addSourceOptionally(metaData, identifiedType, xml);

            xml.append("</vod>");
            xml.append("</vods>");
        } else if (mediaType == Monitor.MediaType.LINEAR_CHANNEL || mediaType == Monitor.MediaType.BROADCAST_CHANNEL) {
            // The same channel reference fills all four ref elements of the variant.
            String channelRef = getParam("external_channel_ref", metaData);

            xml.append("<channel_group>");
            xml.append("<full_label>");
            // Full and short labels are written twice, once for the group and once inside the
            // variant.
            xml.append(getParam(Monitor.MetadataType2.FULL_LABEL.toString(), metaData));
            xml.append("</full_label>");
            xml.append("<short_label>");
            xml.append(getParam(Monitor.MetadataType2.SHORT_LABEL.toString(), metaData));
            xml.append("</short_label>");
            xml.append("<channel_variants>");
            xml.append("<channel_variant>");

            xml.append("<consumption_channel_ref>");
            xml.append(channelRef);
            xml.append("</consumption_channel_ref>");
            xml.append("<ad_schedule_channel_ref>");
            xml.append(channelRef);
            xml.append("</ad_schedule_channel_ref>");
            xml.append("<schedule_channel_ref>");
            xml.append(channelRef);
            xml.append("</schedule_channel_ref>");
            xml.append("<packages_channel_ref>");
            xml.append(channelRef);
            xml.append("</packages_channel_ref>");

            // These variant-level labels repeat the group-level values looked up above.
            xml.append("<full_label>");
            xml.append(getParam(Monitor.MetadataType2.FULL_LABEL.toString(), metaData));
            xml.append("</full_label>");
            xml.append("<short_label>");
            xml.append(getParam(Monitor.MetadataType2.SHORT_LABEL.toString(), metaData));
            xml.append("</short_label>");
            xml.append("<epg_digits>");
            xml.append(getParam(Monitor.MetadataType2.EPG_DIGITS.toString(), metaData));
            xml.append("</epg_digits>");

            // Source data lands inside the channel_variant, after epg_digits.
            addSourceOptionally(metaData, identifiedType, xml);
            xml.append("</channel_variant>");
            xml.append("</channel_variants>");
            xml.append("</channel_group>");
            xml.append("</channels>");
        } else if (mediaType == Monitor.MediaType.PVR || mediaType == Monitor.MediaType.NETWORK_PVR) {
            xml.append("</channels>");
        }

        // For PVR types the result is the declaration, an opened channels root, export_metadata
        // and the closing tag.
        return xml.toString();
    }

    /**
     * Appends source address, optional port and protocol to xml, but only when the map has a
     * non-empty URL value and identifiedType is URL; otherwise xml is left unchanged.
     */
    static void addSourceOptionally(Map<String, String> metaData, Monitor.IdentifiedType identifiedType, StringBuilder xml) {
        //To be expected in the xml - media_location
        String urlMeta = getParam(Monitor.MetadataType1.URL.toString(), metaData);
        if (!TextUtils.isEmpty(urlMeta)) {//url exists and source type is URL
            if (Monitor.IdentifiedType.URL == identifiedType) {
                String address = urlMeta;
                String port = "";
                String type = "";
                try {
                    URL url = new URL(urlMeta);
                    // getPort returns -1 when the URL has no explicit port, so no port element is
                    // written then.
                    if (url.getPort() > 0) {
                        port = "<port>"+url.getPort()+"</port>";
                    }
                    address = url.getHost();
                    // A value with scheme rtsp, host h and port 554 gives address h,
                    // <port>554</port> and protocol RTSP.
                    type = url.getProtocol().toUpperCase();
                } catch (MalformedURLException e) {
                    // When parsing fails, address keeps the whole encoded value and the protocol
                    // is written as reference.
                    Log.i(TAG, "Create url from metadata CVP failed using reference in xml : "+urlMeta);
                    type = "reference";
                }

                xml.append("<source><address>");
                xml.append(address);
                xml.append("</address>");
                xml.append(port);
                xml.append("</source>");
                xml.append("<protocol>");
                xml.append(type);
                xml.append("</protocol>");
            }
        }
    }

    /**
     * Get the param from the metadata table
     *
     * @param key
     *            parameter key, looked up in lower case first, then in upper case
     * @param metaData
     *            metadata table
     * @return parameter value, escaped for markup, or null when not present
     */
    private static String getParam(String key, Map<String, String> metaData) {
        // Only the fully lowercase and fully uppercase forms are tried, so a key stored as Artist
        // is found by neither lookup and null is returned.
        String value = metaData.get(key.toLowerCase());
        if (value == null)
            value = metaData.get(key.toUpperCase());
        return value != null ? TextUtils.htmlEncode(value) : null;
    }

}
