/*
 * Supplies the CAS device ID and the native DRM library names used by the player. The HLS DRM and
 * .so library names depend on whether the device runs an API level below 18, which is evaluated
 * once when the class loads; the DASH and HLS API names are fixed.
 */
package com.vallenex.android.itvfusion.devices;

import android.content.Context;
import android.os.Build;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.ICasIdProvider;
import com.telvinex.OSMPUtils.voOSUniqID;

public class CasIdProvider implements ICasIdProvider {

	/**
	 * True on API levels 17 and lower. Being static final, it is fixed for the process and both
	 * SDK-dependent getters read it.
	 */
	private static final boolean m_bUseOldVersion = (Build.VERSION.SDK_INT < 18);
    
	@Override
    public String getCasId(Context context, DeviceFollowData deviceFollowData) {
        // A new voOSUniqID is built on each call, and deviceFollowData is not used.
        return (new voOSUniqID(context)).getDeviceUUIDString();
    }
	
	public static String getHLSDRMLibraryName()
	{
		return m_bUseOldVersion ? "voDRM_Lannebex_AES128_S42" : "voDRM_Lannebex_AES128_S43"; 
	}
	
	public static String getDRMLibrarySOName()
	{
		// PlayerFeatures.loadNativeLibs passes this value to System.loadLibrary, so it must name a
		// native library packaged with the app.
		return m_bUseOldVersion ? "ViewRightWebClient" : "ViewRightVideoMarkClient";
	}
	
	public static String getDASHDRMLibraryAPIName()
	{
		return "voGetMediaCryptoDRMAPI"; 
	}
	
	public static String getDASHDRMLibraryName()
	{
		return "voDRMMediaCrypto"; 
	}
	
	public static String getHLSDRMLibraryAPIName()
	{
		return "voGetLannebexDRMAPI"; 
	}
}
