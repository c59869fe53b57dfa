/*
 * Carries the values of a PRM registration: two ids read from a JSON response, two tokens passed
 * in by the caller, and a nested Hosts that holds service URLs read from the response's "prmHosts"
 * object. Both classes implement Parcelable so that an instance can cross a Parcel. Each
 * writeToParcel writes its fields in exactly the order its Parcel constructor reads them, so
 * adding or moving a field means changing both places together.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PrmRegistrationObject implements Parcelable {

    private final String serviceSessionId;
    private final String deviceInfoToken;
    private final String prmSessionToken;
    private final String token;
    private Hosts hosts;


    /**
     * optString yields an empty string rather than null for a missing key, so the two ids are
     * never null when built from JSON. The two tokens are stored as given and may be null.
     */
    public PrmRegistrationObject(JSONObject from, String regToken, String prmSession) {

        this.serviceSessionId = from.optString("serviceSessionId");
        this.deviceInfoToken = from.optString("deviceInfoToken");
        this.prmSessionToken = prmSession;
        this.token = regToken;
        this.hosts = new Hosts(from);
    }

    String getPRMSessionToken() {
        return this.prmSessionToken;
    }

    String getServiceSessionId() {
        return this.serviceSessionId;
    }

    String getDeviceInfoToken() {
        return this.deviceInfoToken;
    }

    Hosts getHosts() {
        return this.hosts;
    }

    /**
     * Only hosts can be replaced after construction; every other field here is final.
     */
    void setHosts(Hosts hosts) {
        this.hosts = hosts;
    }

    String getToken() {
        return this.token;
    }


    /**
     * Only concurrencyCheckUrl can change after construction, through its setter. The other URLs
     * are fixed once read.
     */
    static class Hosts implements Parcelable {
        final String contentSourceUrl;
        final String contentSourceErrorUrl;
        final String accessErrorUrl;
        private String concurrencyCheckUrl;
        final String paseoUrl;
        final String drmProxyUrl;
        final String drmProxyErrorUrl;
        final String recordingSourceUrl;
        final String recordingSourceErrorUrl;


        Hosts(JSONObject from) {
            // The response must contain a "prmHosts" object. optJSONObject returns null when it is
            // missing or is not an object, and the first optString call would then throw
            // NullPointerException. Missing URL keys become empty strings.
            JSONObject prmHosts = from.optJSONObject("prmHosts");
            this.contentSourceUrl = prmHosts.optString("contentSourceUrl");
            this.contentSourceErrorUrl = prmHosts.optString("contentSourceErrorUrl");
            setConcurrencyCheckUrl(prmHosts.optString("concurrencyCheckUrl"));
            this.accessErrorUrl = prmHosts.optString("accessErrorUrl");
            this.paseoUrl = prmHosts.optString("paseoUrl");
            this.drmProxyUrl = prmHosts.optString("drmProxyUrl");
            this.drmProxyErrorUrl = prmHosts.optString("drmProxyErrorUrl");
            this.recordingSourceUrl = prmHosts.optString("recordingSourceUrl");
            this.recordingSourceErrorUrl = prmHosts.optString("recordingSourceErrorUrl");
        }

        /**
         * Reads the nine strings in the order writeToParcel writes them, which differs from the
         * JSON constructor's order (accessErrorUrl comes before concurrencyCheckUrl here). Any
         * mismatch would shift every later value into the wrong field without an error.
         */
        protected Hosts(Parcel in) {
            this.contentSourceUrl = in.readString();
            this.contentSourceErrorUrl = in.readString();
            this.accessErrorUrl = in.readString();
            this.concurrencyCheckUrl = in.readString();
            this.paseoUrl = in.readString();
            this.drmProxyUrl = in.readString();
            this.drmProxyErrorUrl = in.readString();
            this.recordingSourceUrl = in.readString();
            this.recordingSourceErrorUrl = in.readString();
        }

        public String getConcurrencyCheckUrl() {
            return this.concurrencyCheckUrl;
        }

        public void setConcurrencyCheckUrl(String concurrencyCheckUrl) {
            this.concurrencyCheckUrl = concurrencyCheckUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.contentSourceUrl);
            dest.writeString(this.contentSourceErrorUrl);
            dest.writeString(this.accessErrorUrl);
            dest.writeString(this.concurrencyCheckUrl);
            dest.writeString(this.paseoUrl);
            dest.writeString(this.drmProxyUrl);
            dest.writeString(this.drmProxyErrorUrl);
            dest.writeString(this.recordingSourceUrl);
            dest.writeString(this.recordingSourceErrorUrl);
        }

        public static final Creator<Hosts> CREATOR = new Creator<Hosts>() {
            @Override
            public Hosts createFromParcel(Parcel in) {
                return new Hosts(in);
            }

            @Override
            public Hosts[] newArray(int size) {
                return new Hosts[size];
            }
        };
    }

    /**
     * Must mirror writeToParcel below: four strings, then the Hosts parcelable, whose CREATOR is
     * found through the class loader that loaded Hosts.
     */
    protected PrmRegistrationObject(Parcel in) {
        this.serviceSessionId = in.readString();
        this.deviceInfoToken = in.readString();
        this.prmSessionToken = in.readString();
        this.token = in.readString();
        this.hosts = in.readParcelable(Hosts.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceSessionId);
        dest.writeString(this.deviceInfoToken);
        dest.writeString(this.prmSessionToken);
        dest.writeString(this.token);
        // writeParcelable records the Hosts class name ahead of its fields, and readParcelable
        // uses that name to locate Hosts.CREATOR when the object is rebuilt.
        dest.writeParcelable((Parcelable) this.hosts, flags);
    }

    public static final Creator<PrmRegistrationObject> CREATOR = new Creator<PrmRegistrationObject>() {
        @Override
        public PrmRegistrationObject createFromParcel(Parcel in) {
            return new PrmRegistrationObject(in);
        }

        @Override
        public PrmRegistrationObject[] newArray(int size) {
            return new PrmRegistrationObject[size];
        }
    };
}
