/*
 * Models a multiscreen target device that is identified either by a network address or by a string
 * device id. The kind of identifier picks the message factory class, and the create methods call
 * that class's static builder methods by reflection, returning a command string or null.
 * getCommunicator also uses reflection, calling the static getInstance of the configured
 * communicator class. Subclasses supply the type, the icons and the capability array that the
 * has*Capability queries scan. equals, matches and isPreferredOver compare identifiers, local
 * versus non-local communicator and JSON support, so two entries for the same device can be
 * compared and ranked.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.messagefactory.AbsMessageFactory;
import com.vallenex.android.multiscreen.messagefactory.JSONMessageFactory;
import com.vallenex.android.multiscreen.messagefactory.PipeMessageFactory;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;

public abstract class ItvScreenDevice {

	public static enum MessageCommand {
		HELLO, DISCOVER, REMOTE_KEY, PUSH, PULL, STOP, ACK
	};

	public static enum ItvScreenCapability {
		PUSH, PULL, REMOTE, TRANSCODING
	};

	/**
	 * Network identity, set by setIdentifier or setAddress; matches() compares it before the
	 * device id.
	 */
	private InetAddress mAddress;

	/**
	 * Holds a class, not an instance: getCommunicator resolves its static getInstance on every
	 * call, and isLocal compares it with LocalMseCommunicator.
	 */
	private Class<? extends AbsMseCommunicator> mCommunicator;

	/**
	 * Class whose static builder methods the create methods invoke by reflection; chosen by
	 * setIdentifier and replaceable through setMessageFactory.
	 */
	private Class<? extends AbsMessageFactory> mMessageFactory;
	
	/**
	 * When non-null it takes precedence over mAddress in getIdentifier and makes supportsJSON
	 * true.
	 */
	private String mDeviceId;
	
	private String mName;
	
	/**
	 * Sets the identifier and its factory together: an InetAddress selects PipeMessageFactory and
	 * a String selects JSONMessageFactory. Any other type, or null, changes nothing. The other
	 * identifier field is not cleared, so setting a String after an address leaves both fields
	 * set.
	 */
	public void setIdentifier(Object obj){
		if(obj instanceof InetAddress){
			mAddress = (InetAddress)obj;
			mMessageFactory = PipeMessageFactory.class;
		} else if(obj instanceof String){
			mDeviceId = (String)obj;
			mMessageFactory = JSONMessageFactory.class;
		}
	}
	

	/**
	 * Overrides the factory that setIdentifier picked; a later setIdentifier call replaces this
	 * choice again.
	 */
	public void setMessageFactory(Class<? extends AbsMessageFactory> factory){
		mMessageFactory = factory;
	}

	public void setCommunicator(Class<? extends AbsMseCommunicator> communicator){
		mCommunicator = communicator;
	}

	/**
	 * Requires setCommunicator to have been called first. The comparison is by exact class, so a
	 * subclass of LocalMseCommunicator does not count as local.
	 */
	public boolean isLocal(){
		return mCommunicator.equals(LocalMseCommunicator.class);
	}
	
	public Class<? extends AbsMseCommunicator> getCommunicatorClass(){
		return mCommunicator;
	}
	
	/**
	 * Looks up a static no-argument getInstance declared on the communicator class and calls it.
	 * Each reflection failure is logged and leaves the result null, which is turned into an
	 * InstantiationException. For example, LocalMseCommunicator.getInstance throwing before
	 * instantiate() arrives wrapped in InvocationTargetException, is logged, and surfaces here as
	 * a new InstantiationException.
	 */
	public AbsMseCommunicator getCommunicator() throws InstantiationException {
		AbsMseCommunicator communicator = null;
		try {
			communicator = (AbsMseCommunicator) mCommunicator.getDeclaredMethod("getInstance", (Class<?>[])null).invoke(null, (Object[])null);
		} catch (NoSuchMethodException e) {
			ItvLog.w(getType().name(), "Failed to obtain communicator", e);
		} catch (IllegalArgumentException e) {
			ItvLog.w(getType().name(), "Failed to obtain communicator", e);
		} catch (IllegalAccessException e) {
			ItvLog.w(getType().name(), "Failed to obtain communicator", e);
		} catch (InvocationTargetException e) {
			ItvLog.w(getType().name(), "Failed to obtain communicator", e);
		}
		if(communicator == null) {
			throw new InstantiationException("Communicator returned null, maybe not instantiated");
		}
		return communicator;
	}

	public abstract ItvScreenType getType();
	public abstract Drawable getIconDrawable(Context context);
	public abstract Drawable getHighlightedIconDrawable(Context context);
	public abstract Drawable getPullIconDrawable(Context context);
	public abstract Drawable getPushIconDrawable(Context context);

	/**
	 * A null address is ignored, so this setter never clears the address; unlike setIdentifier, it
	 * leaves the message factory unchanged.
	 */
	public void setAddress(InetAddress address){
		if(address != null) {
			mAddress = address;
		}
	}

	public InetAddress getAddress(){
		return mAddress;
	}

	public void setName(String name){
		mName = name;
	}

	public String getName(){
		return mName;
	}

	/**
	 * Prefers the device id and falls back to the address, which may also be null; equals and
	 * hashCode call methods on this result.
	 */
	public Object getIdentifier(){
		if(mDeviceId != null){
			return mDeviceId;
		}
		return mAddress;
	}

	/**
	 * Calls the factory's static newPushMessage(String, Integer, Integer, String).
	 * getDeclaredMethod sees only methods declared on the factory class itself, not inherited
	 * ones, and the parameter types must match exactly (boxed Integer, not int). Any failure is
	 * logged and null is returned, so callers must handle a null command.
	 */
	public String createPushCommand(String url, Integer contentId, Integer mediaType, String message){
		String result = null;
		try {
			result = (String) mMessageFactory.getDeclaredMethod("newPushMessage", String.class, Integer.class, Integer.class, String.class).invoke(null, url, contentId, mediaType, message);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(), e.toString());
		}
		return result;
	}

	/**
	 * Follows the same reflective pattern with newPullMessage(Integer) and returns null on any
	 * failure.
	 */
	public String createPullCommand(Integer message){
		String result = null;
		try {
			result = (String) mMessageFactory.getDeclaredMethod("newPullMessage", Integer.class).invoke(null, message);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), e.toString());
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking pull messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(), e.toString());
		}
		return result;
	}

	/**
	 * The factory method looked up here ends in Command, not Message: newStopCommand(Integer).
	 */
	public String createStopCommand(Integer message){
		String result = null;
		try {
			result = (String) mMessageFactory.getDeclaredMethod("newStopCommand", Integer.class).invoke(null, message);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking stop messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(), e.toString());
		}
		return result;
	}

	/**
	 * Looks up newRemoteKeyMessage(ItvScreenRemoteKey, Integer) on the factory.
	 */
	public String createRemoteKeyCommand(ItvScreenRemoteKey key, Integer count){
		String result = null;
		try {
			result = (String) mMessageFactory.getDeclaredMethod("newRemoteKeyMessage", ItvScreenRemoteKey.class, Integer.class).invoke(null, key, count);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(), e.toString());
		}
		return result;
	}

	/**
	 * Looks up newNotificationMessage(Integer, Integer) on the factory.
	 */
	public String createNotificationMessage(Integer code, Integer message){
		String result = null;
		try {
			result = (String) mMessageFactory.getDeclaredMethod("newNotificationMessage", Integer.class, Integer.class).invoke(null, code, message);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking notification messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(), e.toString());
		}
		return result;
	}

	/**
	 * Looks up newTranscodeMessage(String, ExternalSourceType, Integer) on the factory.
	 */
	public String createTranscodeCommand(String url, ExternalSourceType type, Integer messageCount){
		String result = null;
		try {
			result = (String) mMessageFactory.getDeclaredMethod("newTranscodeMessage", String.class, ExternalSourceType.class, Integer.class).invoke(null, url, type, messageCount);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking transcode messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(), e.toString());
		}
		return result;
	}

	/**
	 * Looks up newContentAvailableCommand(String, Integer), another name ending in Command.
	 */
	public String createContentAvailableMessage(String reportUrl, Integer messageCount){
		String result = null;
		try {
			result = (String) mMessageFactory.getDeclaredMethod("newContentAvailableCommand", String.class, Integer.class).invoke(null, reportUrl, messageCount);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking content available messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(), e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(), e.toString());
		}
		return result;
	}

	/**
	 * Does nothing here; subclasses that store capabilities override it, as ItvStbDevice does.
	 */
	public void addCapability(Capability capability) {
	}

	protected abstract Capability[] getCapabilities();


	/**
	 * Get a specific capability. Returns null if not found
	 * 
	 * @param capability
	 * @return capability or null
	 */
	public Capability getCapability(ItvScreenCapability capability) {
		// The base version returns null for every argument.
		return null;
	}
	
	/**
	 * Public method for device to update a capability.
	 * 
	 * @param capability
	 * @return false if capability is not updated
	 */
	public boolean updateCapability(Capability capability) {
		// The base version never updates and always returns false.
		return false;
	}

	/**
	 * Checks if ItvScreenDevice has given capability
	 * 
	 * @param requested
	 * @return true is has, false if not
	 */
	public boolean hasCapability(ItvScreenCapability requested){
		// Linear scan of the subclass array; returns on the first entry whose name equals the
		// requested value.
		for (Capability capability : getCapabilities()) {
			if(capability.name().equals(requested)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if ItvScreenDevice has any of the given capabilities 
	 * 
	 * @param requested
	 * @return true if it has at least one from requested, false if not
	 */
	public boolean hasAnyCapability(ItvScreenCapability... requested) {
		// Returns on the first capability that matches any request; an empty request list gives
		// false.
		for (Capability capability : getCapabilities()) {
			for (ItvScreenCapability request : requested) {
				if(capability.name().equals(request)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks if ItvScreenDevice has every given capability
	 * 
	 * @param requested
	 * @return true if it has every requested, false if not
	 */
	public boolean hasEveryCapability(ItvScreenCapability... requested) {
		// Starts at true, so an empty request list returns true; the first request with no
		// matching capability stops the scan. getCapabilities is called again for each request.
		boolean return_value = true;
		for (ItvScreenCapability request : requested) {
			boolean has = false;
			for (Capability capability : getCapabilities()) {
				if(request.equals(capability.name())) {
					has = true;
				}
			}
			if(!has) {
				return_value = false;
				break;
			}
		}
		return return_value;
	}
	
	/**
	 * Method returns if ItvScreenDevice supports json messaging
	 * 
	 * @return true for yes false for no
	 */
	public boolean supportsJSON() {
		// JSON support is tied to having a String identifier, as set through setIdentifier.
		return mDeviceId != null;
	}
	
	/**
	 * Equal only when the identifiers are equal and both the local flag and JSON support agree.
	 * For example, the same address held with a local and with a non-local communicator gives two
	 * unequal devices. The identifier must be non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean returnValue = false;
		if(obj instanceof ItvScreenDevice) {
			ItvScreenDevice other_device = (ItvScreenDevice)obj;
			if(this.getIdentifier().equals(other_device.getIdentifier())) {
				if(this.isLocal() == other_device.isLocal()) {
					if(this.supportsJSON() == other_device.supportsJSON()){
						returnValue = true;
					}
				}
			}
		}
		return returnValue;
	}
	
	@Override
	public String toString() {
		return getType().name() + " : " + mName + " / " + mAddress + " / " + mDeviceId;
	}
	
	/**
	 * Hashes only the identifier, which stays consistent with equals because equal devices always
	 * share an identifier.
	 */
	@Override
	public int hashCode() {
		return getIdentifier().hashCode();
	}

	/**
	 * Method that checks if ItvScreenDevice identifier matches
	 *
	 * @param other device to match
	 * @return boolean whether matched or not
	 */
	public boolean matches(ItvScreenDevice other) {
		boolean returnValue = false;
		// The address is checked before the device id; a match on either one is enough, and null
		// fields never match.
		if (mAddress != null && other.mAddress != null && mAddress.equals(other.mAddress)) {
			ItvLog.d(getType().name(), "Matching address found");
			returnValue = true;
		} else if (mDeviceId != null && other.mDeviceId != null && mDeviceId.equals(other.mDeviceId)){
			ItvLog.d(getType().name(), "Matching deviceId found");
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Check the communication service distribution and return true if this one is 
	 * preferred device/service combination.
	 *
	 * @param over device to compare with
	 * @return true/false
	 */
	public boolean isPreferredOver(ItvScreenDevice over){
		// Ranks only devices that match(). Returns true if this is local and over is not, and
		// otherwise true if this supports JSON and over does not. Example: same address, this
		// local, over non-local gives true; both local, this JSON, over not gives true; two
		// identical configurations give false both ways.
		boolean returnValue = false;

		if(matches(over)){
			if(this.isLocal() && !over.isLocal()){
				returnValue = true;
			}
			else if(this.supportsJSON() && !over.supportsJSON()){
				returnValue = true;
			}
		}

		return returnValue;
	}

}
