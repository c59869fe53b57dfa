/*
 * Keeps the list of companion screens found on the local network or through the MSCS communicator,
 * and exchanges MSE messages with them. Every inbound message, from any AbsMseCommunicator or from
 * NFC, goes through defaultOnCommandReceivedListener, which turns JSON or pipe-delimited text into
 * an MseMessage and dispatches on its command. Hello registers a device, Discover is answered with
 * Hello, and ByeBye removes a device; content, notification and key commands go to the
 * PlayerCommunicator or the RemoteKeyEmulator. Changes to itvScreenList are posted to the
 * main-looper Handler async, while MseHandler runs the one-minute Hello broadcast, per-device
 * timeouts keyed by hash code, outgoing commands and listener callbacks. The static initialize
 * must run before start(), because it resolves this device's address and builds the cached Hello,
 * Discover and ByeBye payloads; cleanup() says goodbye and stops the handler.
 */
package com.vallenex.android.multiscreen;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.OnEASCommandReceivedListener;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an app-wide singleton: instantiate() hands a new instance to ItvFusionApp, and
 * getInstance() and isInstantiated() look it up by this class.
 */
public class StbManager implements Singleton {
	private static final String TAG = StbManager.class.getSimpleName();

	/**
	 * Static identity fields, written only by the static initialize; customerId also filters
	 * incoming messages, so it must be set before any message can be accepted.
	 */
	public static ItvScreenType deviceType;
	public static String deviceName;
	public static String customerId;
	/**
	 * Saved by start() so that reInstantiate() can rebuild the MSCS communicator later with the
	 * same context and certificate resource.
	 */
	private int mCertRes;
	private Context mContext;

	private static final String ACK_MSG = "MSE_cmd_Notification";
	private static final String BYE_MSG = "MSE_cmd_ByeBye";
	private static final String DISCOVER_CMD = "MSE_cmd_Discover";
	private static final String HELLO_CMD = "MSE_cmd_Hello";

	/**
	 * Worked timeout: 3 × 60000 ms + 500 ms = 180500 ms, so a local device survives two missed
	 * one-minute Hellos and is dropped after the third.
	 */
	private static final int MAX_TIME_RANDOMIZER = 500;
	private static final long SEND_HELLO_INTERVAL = TimeUnit.MINUTES.toMillis(1);
	private static final long DEVICE_TIMEOUT_INTERVAL = SEND_HELLO_INTERVAL * 3 + MAX_TIME_RANDOMIZER;

	/**
	 * True when a WifiManager system service exists; when false, getBroadcastFor returns null and
	 * no broadcast device is created.
	 */
	private static boolean wifiEnabled;
	private final SessionDataManager sessionDataManager;
	private final ItvEdgeManager edgeManager;
	/**
	 * mseHandler runs on the looper of the thread that constructs this manager, while async always
	 * posts to the main looper, where every change to itvScreenList is made.
	 */
	private final MseHandler mseHandler;
	private final Handler async;

	/**
	 * Notified on every add, removal and capability update; a listener added twice is called
	 * twice, because the list keeps duplicates.
	 */
	private final List<OnItvScreenChangeListener> itvScreenListenerList = new ArrayList<OnItvScreenChangeListener>();
	private PlayerCommunicator playerCommunicator;

	/**
	 * This device's own address, resolved once by getIpAddress; it is used to drop our own
	 * broadcasts when they come back and to derive the subnet broadcast address.
	 */
	private static InetAddress deviceAddress;
	/**
	 * Payloads cached by the static initialize and null until it has run; dummyBroadcast is a
	 * pseudo device whose identifier is the broadcast address, and it stays null when there is no
	 * local network.
	 */
	private static String jsonHello;
	private static String jsonDiscover;
	private static String jsonByeBye;
	private static ItvDummyDevice dummyBroadcast;

	/**
	 * Single entry point for inbound traffic; start() and every Hello tick register it with
	 * AbsMseCommunicator, and a non-null return value is the reply text (an ack) the communicator
	 * can send back.
	 */
	private final OnCommandReceivedListener defaultOnCommandReceivedListener = new OnCommandReceivedListener() {
		public String onCommandReceived(InetAddress recipient, String mseCommand, Class<? extends AbsMseCommunicator> communicatorClass) {
			try {
				// A null command means the communicator has lost its connection state, so every
				// device that came through that communicator class is cleared.
				if (mseCommand == null) {
					clearAllDevices(communicatorClass);
					return null;
				}
				JSONObject j = parseCommand(mseCommand);
				MseMessage message = new MseMessage(j);
				// Drops messages from our own address or from another customer; if customerId was
				// never set, equals(null) is false and every message is ignored.
				if ((recipient != null && deviceAddress != null && recipient.equals(deviceAddress)) || !message.getCustomerId().equals(customerId)) {
					// ignore messages sent by this instance and announcements from another customerId
					return null;
				}
				// Resolves the sender first by DeviceID and then by source address; an unknown
				// sender becomes a throwaway dummy device identified by its address, so that a
				// reply can still be addressed to it.
				ItvScreenDevice current = getDeviceWithId(message.getDeviceId());
				if(current == null && recipient != null) {
					current = getDeviceWithAddress(recipient);
				}
				if(current == null) {
					current = new ItvDummyDevice();
					if(recipient != null) {
						current.setIdentifier(recipient);
					}
				}
				// Pipe messages never carry a DeviceID, so for them id is the sender address, and
				// hash-based lookups and timeouts then key on that address's hash.
				Object id = message.getDeviceId() != null ? message.getDeviceId() : recipient;
				ItvLog.d(TAG, "Received " + message.getCommand().name() + " from " + (id != null ? id.toString() : null));

				switch (message.getCommand()) {
					case HELLO:
						// register the announcing device
						if (id != null) {
							try {
								// The Type field selects the concrete device class; an unknown
								// type is only logged, and the device is not added.
								current = ItvScreenType.findByType(message.getType()).instantiate(id, message.getDeviceName(), communicatorClass);
								current.setAddress(recipient);
								final Capability[] extra = message.getExtraCapability();
								if (extra != null) {
									for (Capability caps : extra) {
										current.addCapability(caps);
									}
								}
								// add() posts to the main thread, and add_sync also restarts this
								// device's timeout, so each repeated Hello keeps a local device
								// alive.
								add(current);
							} catch (UnknownScreenTypeException e) {
								ItvLog.w(TAG, e.toString());
							}
						}
						break;
					case DISCOVER:
						// reply with the specific message for the given protocol
						try {
							// The reply goes straight to the sender rather than to the broadcast
							// address.
							switch (message.getProtocol()) {
								case JSON2:
									LocalMseCommunicator.getInstance().sendCommand(current, getJSONHelloCommand(), false);
									break;
								case PIPE:
									LocalMseCommunicator.getInstance().sendCommand(current, getPipeHelloCommand(), false);
									break;
							}
						} catch (InstantiationException ignored) {
						}
						break;
					case BYEBYE:
						// Cancels the pending timeout message, whose what value is the same hash,
						// before removal is posted, so a timeout cannot fire for a device that has
						// already left.
						mseHandler.removeMessages(id.hashCode());
						removeDeviceWithHash(id.hashCode());
						break;
					case PUSHCONTENT:
						// Forwards only when the sender is already registered, found by comparing
						// list entries' hashCode with the hash of id; the ack is returned in every
						// case.
						if(playerCommunicator != null && findItvScreenWithHash(id.hashCode()) != -1) {
							ItvScreenDevice companionScreen = (findItvScreenWithHash(id.hashCode()) != -1) ? itvScreenList.get(findItvScreenWithHash(id.hashCode())) : null;
							ItvLog.d(TAG, "" + playerCommunicator);
							ItvLog.d(TAG, "" + companionScreen);
							ItvLog.d(TAG, "" + message.getUri());
							ItvLog.d(TAG, "" + message.getPosition());
							playerCommunicator.pushContent(companionScreen, message.mCommandId, message.getUri(), message.getPosition(), message.getContentSource());
						}
						else {
							ItvLog.w(TAG, "PlayerCommunicator not set");
						}
						// The ack reuses the sender's command id, for example
						// "MSE_cmd_Notification|C1|42|true" for command 42.
						return getAckMessage(message.getCommandId(), true);
					case PULLCONTENT:
						// Ignored from unregistered senders; a trailer that is playing is not
						// pushed back, and with nothing playing a NO_CONTENT status update is sent
						// instead, in each case carrying the requester's command id.
						if (current.getType() != ItvScreenType.DUMMY) {
							ItvLog.d(TAG, "PullContent received from " + current);
							if (playerCommunicator != null) {
								final Playable activePlayable = playerCommunicator.pullContent();
								if (activePlayable != null) {
									if (activePlayable.getType() != ItvObjectType.TRAILER) {
										try {
											sendPushCommand(current, activePlayable, activePlayable.getPosition(), message.getCommandId());
										} catch (DeviceNotFoundException e) {
											ItvLog.w(TAG, e.toString());
										}
									}
								} else {
									try {
										sendStatusUpdate(current, PlayStatus.NO_CONTENT.getValue(), message.getCommandId());
									} catch (DeviceNotFoundException e) {
										ItvLog.w(TAG, e.toString());
									}
								}
							}
							return getAckMessage(message.getCommandId(), true);
						} else {
							break;
						}
					// TranscodedContent is built from the raw JSON; a MalformedURLException is
					// only logged, and the ack is still returned.
					case CONTENTAVAILABLE:
						ItvLog.d(TAG, "ContentAvailable received from " + current);
						if(playerCommunicator != null && findItvScreenWithHash(id.hashCode()) != -1) {
							ItvScreenDevice companionScreen = (findItvScreenWithHash(id.hashCode()) != -1) ? itvScreenList.get(findItvScreenWithHash(id.hashCode())) : null;
							ItvLog.d(TAG, "" + playerCommunicator);
							ItvLog.d(TAG, "" + companionScreen);
							ItvLog.d(TAG, "" + message.getUri());
							ItvLog.d(TAG, "" + message.getPosition());
							try {
								final TranscodedContent content = new TranscodedContent(j);
								playerCommunicator.availableContent(companionScreen, message.mCommandId, content.uri, content.playbackUrl);
							} catch (MalformedURLException e) {
								ItvLog.w(TAG, e.toString());
							}
						}
						else {
							ItvLog.w(TAG, "PlayerCommunicator not set");
						}
						return getAckMessage(message.getCommandId(), true);
					case NOTIFICATION:
						if (playerCommunicator != null){
							// The status is PlayStatus.parse(-1) when the message had no
							// PlayStatus field.
							playerCommunicator.onNotificationReceived(current, message.getCommandId(), message.getStatus());
						}
						break;
					case REMOTEKEY:
						// The key is queued on mseHandler rather than emulated here; the handler
						// checks the weak reference again before emulating it.
						if (remoteEmulator != null && remoteEmulator.get() != null) {
							mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_REMOTEKEY_COMMAND, ItvScreenRemoteKey.getByKeyCode(message.getKeyCode())));
						}
						break;
				}
			} catch (IndexOutOfBoundsException e) {
			} catch (PipeParseException | JSONException e) {
				// Unparseable input is logged, and null is returned so that no reply is sent.
				ItvLog.w(TAG, e.toString());
			}

			return null;
		}

		@Override
		public void onResyncCommandReceived(String payLoad) {
			// create() returns null for an empty payload or an unknown resyncType; a valid command
			// goes through the handler, which may park it until a listener exists.
			ResyncCommand command = ResyncCommand.create(payLoad);
			if (command != null) {
				ItvLog.d(TAG, "Resync command received: " + command.toString());
				dispatchResyncCommand(command);
			} else {
				ItvLog.d(TAG, "Resync command received, but couldn't be deserialized: " + payLoad);
			}
		}

		@Override
		public void onEASCommandReceived(String payLoad) {
			EASCommand command = EASCommand.create(payLoad, edgeManager);
			if (command != null) {
				ItvLog.d(TAG, "EAS command received: " + command.toString());
				// Queued only when a listener reference is set at arrival; the handler still
				// checks that the referent is alive before delivering.
				if (easCommandReceivedListener != null) {
					mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_EAS_COMMAND, command));
				}
			} else {
				ItvLog.d(TAG, "EAS command received, but couldn't be deserialized: " + payLoad);
			}
		}

		@Override
		public void onVoiceCommandReceived(String payLoad) {
			// Same flow as EAS: parse, then deliver through the handler only when a voice listener
			// reference is set.
			VoiceCommand command = VoiceCommand.create(payLoad, edgeManager);
			if (command != null) {
				ItvLog.d(TAG, "Voice command received: " + command.toString());
				if (voiceCommandReceivedListener != null) {
					mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_VOICE_COMMAND, command));
				}
			} else {
				ItvLog.d(TAG, "EAS command received, but couldn't be deserialized: " + payLoad);
			}
		}
	};
	
	/**
	 * Single slot: while no resync listener is alive, each new command overwrites the previous
	 * one, so only the latest is replayed.
	 */
	ResyncCommand lastReceivedResyncCommand;
	/**
	 * Weak references, so this long-lived manager does not keep UI listeners reachable; every use
	 * checks get() for null.
	 */
	WeakReference<OnResyncCommandReceivedListener> resyncCommandReceivedListener;
	WeakReference<OnEASCommandReceivedListener> easCommandReceivedListener;
	WeakReference<OnVoiceCommandReceivedListener> voiceCommandReceivedListener;
	WeakReference<RemoteKeyEmulator> remoteEmulator;

	/**
	 * Order matters: findSameOrBetter and findItvScreenWithHash return the first match, and
	 * optLocalNetworkDevice's choice depends on iteration order.
	 */
	private final ArrayList<ItvScreenDevice> itvScreenList = new ArrayList<ItvScreenDevice>();

	protected StbManager(SessionDataManager sessionDataManager, final ItvEdgeManager edgeManager) {
		super();
		this.sessionDataManager = sessionDataManager;
		this.edgeManager = edgeManager;
		// The no-arg Handler constructor binds mseHandler to the constructing thread's Looper, so
		// instantiate must be called on a thread that has one.
		this.mseHandler = new MseHandler(this);
		this.async = new Handler(Looper.getMainLooper());
	}

	/**
	 * Order: register the listener, create the local communicator, schedule the first Hello,
	 * broadcast Discover, start MSCS if the session has it, then ask listeners about companion
	 * devices; any exception aborts the remaining steps and is only logged.
	 */
	public void start(Context context, int certRes) {
		try {
			this.mContext = context;
			this.mCertRes = certRes;
			AbsMseCommunicator.setOnCommandReceivedListener(getDefaultCommandListener());

			LocalMseCommunicator.instantiate();
			// The first Hello fires 3000 ms from now, and the SEND_HELLO case then reschedules
			// itself every minute.
			mseHandler.sendEmptyMessageDelayed(MseHandler.SEND_HELLO, 3000);

			InetAddress broadcast;
			try {
				// Any failure, including a missing interface address, is taken to mean there is no
				// local network, so no broadcast device is created.
				broadcast = getBroadcastFor(deviceAddress);
			} catch (Exception e) {
				ItvLog.w(TAG, "Getting broadcast address failed, presuming no local network available for MSE");
				broadcast = null;
			}

			if (broadcast != null) {
				dummyBroadcast = new ItvDummyDevice();
				dummyBroadcast.setIdentifier(broadcast);
				try {
					final LocalMseCommunicator communicator = LocalMseCommunicator.getInstance();
					// The JSON Discover goes out at once and the pipe Discover 2000 ms later, so
					// that peers on either format answer.
					communicator.sendCommand(dummyBroadcast, getJSONDiscoveryCommand(), false);
					communicator.sendCommandDelayed(dummyBroadcast, getPipeDiscoveryCommand(), false, 2000);
				} catch (InstantiationException ignored) {
				}
			} else {
				dummyBroadcast = null;
			}

			// The true flag here contrasts with the false passed when reInstantiate rebuilds the
			// communicator.
			if (sessionDataManager.hasMSCS()) {
				MscsHttpCommunicator.instantiate(context, mCertRes, true, sessionDataManager, edgeManager);
			}

			// Sent without delay, so listeners are asked about companion devices on the next loop
			// of mseHandler's thread.
			mseHandler.sendEmptyMessage(MseHandler.CHECK_IF_COMPANION_DEVICE_PRESENTED);
		} catch (Exception e) {
			ItvLog.e(TAG, e.toString());
		}
	}

	/**
	 * Uses the application context when one exists, resolves the address only if it is not already
	 * known, and records whether Wi-Fi is available before building the payloads.
	 */
	public static void initialize(Context context, SessionDataManager sessionDataManager, ItvScreenType type, String deviceName) {
		if (context.getApplicationContext() != null) {
			context = context.getApplicationContext();
		}
		if(deviceAddress == null) {
			getIpAddress(context);
		}
		final WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiEnabled = wifiService != null;
		initialize(wifiService, sessionDataManager, type, deviceName);
	}

	public static String getIpAddress(Context context) {
		if(StbManager.deviceAddress == null) {
			try {
				final WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if(setDeviceAddressAsDhcpIp(wifiService)) {
					return deviceAddress.getHostAddress();
				}
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// Site-local means the private IPv4 ranges 10/8, 172.16/12 and 192.168/16,
						// so public and link-local addresses are skipped.
						if (!inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress()) {
							StbManager.deviceAddress = inetAddress;
							ItvLog.d(TAG, inetAddress.getHostAddress());
							break;
						}
					}
					// Stops the outer interface loop too once an address has been found.
					if(StbManager.deviceAddress != null) {
						break;
					}
				}
			} catch (SocketException ex) {
				ItvLog.e(TAG, ex.toString());
			}
		}
		return deviceAddress != null ? deviceAddress.getHostAddress() : "0.0.0.0";
	}

	private static boolean setDeviceAddressAsDhcpIp(WifiManager wifiService) {
		if(wifiService != null) {
			DhcpInfo dhcpInfo = wifiService.getDhcpInfo();
			if(dhcpInfo != null && dhcpInfo.ipAddress != 0) {
				int ipAddress = dhcpInfo.ipAddress;
				byte[] ipAddressArray = ByteBuffer.allocate(4).putInt(ipAddress).array();
				byte[] reversedIpAddressArray = new byte[4];
				for(int i=0; i < reversedIpAddressArray.length; i++) {
					reversedIpAddressArray[i] = ipAddressArray[reversedIpAddressArray.length - 1 - i];
				}
				try {
					// getByAddress with exactly four bytes cannot fail on length, so the catch
					// below never sees a valid lease.
					InetAddress inetAddress = InetAddress.getByAddress(reversedIpAddressArray);
					if(inetAddress != null) {
						deviceAddress = inetAddress;
						return true;
					}
				} catch (UnknownHostException ex) {
				}
			}
		}
		return false;
	}

	/**
	 * Builds the three JSON payloads once; deviceType must be non-null because its type string
	 * goes into Hello, and a JSONException leaves a payload partly filled.
	 */
	private static void initialize(WifiManager wifiService, SessionDataManager sessionDataManager,
								   ItvScreenType deviceType, String deviceName) {
		customerId = sessionDataManager.getCustomerId();
		StbManager.deviceType = deviceType;
		StbManager.deviceName = deviceName;

		LocalMseCommunicator.setLocalAddress(deviceAddress, wifiService);

		JSONObject discoverJSON = new JSONObject();
		JSONObject helloJSON = new JSONObject();
		JSONObject byeByeJSON = new JSONObject();
		try {
			discoverJSON.put(MseMessage.Tags.Command, "Discover");
			discoverJSON.put(MseMessage.Tags.CustomerID, customerId);
			discoverJSON.put(MseMessage.Tags.DeviceID, sessionDataManager.getDeviceId());
			discoverJSON.put(MseMessage.Tags.ProtocolVersion, "2.0");

			helloJSON.put(MseMessage.Tags.Command, "Hello");
			helloJSON.put(MseMessage.Tags.CustomerID, customerId);
			helloJSON.put(MseMessage.Tags.DeviceID, sessionDataManager.getDeviceId());
			helloJSON.put(MseMessage.Tags.Type, deviceType.getTypeString());
			helloJSON.put(MseMessage.Tags.DeviceName, deviceName);
			helloJSON.put(MseMessage.Tags.ProtocolVersion, "2.0");

			byeByeJSON.put(MseMessage.Tags.Command, "ByeBye");
			byeByeJSON.put(MseMessage.Tags.CustomerID, customerId);
			byeByeJSON.put(MseMessage.Tags.DeviceID, sessionDataManager.getDeviceId());
			byeByeJSON.put(MseMessage.Tags.ProtocolVersion, "2.0");
		} catch (JSONException e) {
			// should not happen
		}
		jsonDiscover = discoverJSON.toString();
		jsonHello = helloJSON.toString();
		jsonByeBye = byeByeJSON.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends Singleton> hashClass() {
		return getClass();
	}

	public static StbManager getInstance() throws InstantiationException {
		return ItvFusionApp.getInstance(StbManager.class);
	}

	public static boolean isInstantiated() {
		return ItvFusionApp.isInstantiated(StbManager.class);
	}

	public static void instantiate(SessionDataManager sessionDataManager, ItvEdgeManager edgeManager) {
		ItvFusionApp.onSingletonInstantiated(new StbManager(sessionDataManager, edgeManager));
	}

	public void setRemoteEmulator(RemoteKeyEmulator remoteEmulator) {
		this.remoteEmulator = new WeakReference<RemoteKeyEmulator>(remoteEmulator);
	}

	/**
	 * A saved resync command is cleared before it is dispatched, and it goes through the handler,
	 * so the new listener receives it asynchronously; passing null removes the listener instead.
	 */
	public void setOnResyncCommandReceivedListener(OnResyncCommandReceivedListener listener) {
		if (listener != null) {
			this.resyncCommandReceivedListener = new WeakReference<OnResyncCommandReceivedListener>(listener);
			if (lastReceivedResyncCommand != null) {
				// dispatch lastReceivedResyncCommand (saved while listener was <b>unavailable</b>), then clear it
				ResyncCommand cmd = lastReceivedResyncCommand;
				lastReceivedResyncCommand = null;
				dispatchResyncCommand(cmd);
			}
		} else {
			removeOnResyncCommandReceivedListener();
		}
	}

	public void removeOnResyncCommandReceivedListener() {
		this.resyncCommandReceivedListener = null;
	}
	
	/**
	 * Passing null stores a reference whose get() is null, which every dispatch path treats as no
	 * listener.
	 */
	public void setOnEASCommandReceivedListener(OnEASCommandReceivedListener listener) {
		this.easCommandReceivedListener = new WeakReference<OnEASCommandReceivedListener>(listener);
	}

	public void removeOnEASCommandReceivedListener() {
		this.easCommandReceivedListener = null;
	}

	public void setOnVoiceCommandReceivedListener(OnVoiceCommandReceivedListener listener) {
		this.voiceCommandReceivedListener = new WeakReference<OnVoiceCommandReceivedListener>(listener);
	}

	public void removeOnVoiceCommandReceivedListener() {
		this.voiceCommandReceivedListener = null;
	}

	/**
	 * Neither method checks for null or duplicates; removal takes out only the first equal entry.
	 */
	public void addOnItvScreenChangeListener(OnItvScreenChangeListener listener) {
		itvScreenListenerList.add(listener);
		ItvLog.d(TAG, "Listener added" + listener);
	}

	public void removeOnItvScreenChangeListener(OnItvScreenChangeListener listener) {
		itvScreenListenerList.remove(listener);
		ItvLog.d(TAG, "Listener removed" + listener);
	}

	/**
	 * Defers to the main thread, where every other change to itvScreenList also runs.
	 */
	private void clearAllDevices(final Class<? extends AbsMseCommunicator> communicatorClass) {
		async.post(new Runnable() {
			@Override
			public void run() {
				clearAllDevices_sync(communicatorClass);
			}
		});
	}

	/**
	 * Matching devices are collected first and removed afterwards, because removing while
	 * iterating the ArrayList would throw ConcurrentModificationException.
	 */
	private void clearAllDevices_sync(final Class<? extends AbsMseCommunicator> communicatorClass) {
		final ArrayList<ItvScreenDevice> obsoletes = new ArrayList<ItvScreenDevice>();

		for (ItvScreenDevice d : itvScreenList) {
			try {
				// A device whose communicator cannot be obtained is logged and kept in the list.
				if (d.getCommunicator().getClass().equals(communicatorClass)) {
					obsoletes.add(d);
				}
			} catch (InstantiationException ex) {
				ItvLog.d(TAG, "Failed to remove device " + ex.toString());
			}
		}

		ItvLog.d(TAG, "Removing " + obsoletes.size() + " devices from " + communicatorClass.getSimpleName());

		if (obsoletes.size() > 0) {
			for (ItvScreenDevice rem : obsoletes) {
				boolean removed = itvScreenList.remove(rem);
				ItvLog.d(TAG, "Device " + rem.toString() + " removed from backend " + removed);
				notifyScreenRemoved(rem);
			}
		}
	}

	/**
	 * The snapshot is taken once, after the removal, and each listener receives itvScreenRemoved
	 * followed by itvScreenListUpdated with that same array.
	 */
	private void notifyScreenRemoved(ItvScreenDevice rem) {
		ItvScreenDevice[] array;
		array = new ItvScreenDevice[itvScreenList.size()];
		array = itvScreenList.toArray(array);
		for (OnItvScreenChangeListener subscriber : itvScreenListenerList) {
			subscriber.itvScreenRemoved(rem);
			subscriber.itvScreenListUpdated(array);
			ItvLog.i(TAG, "Removing device " + rem.toString() + " from listView");
		}
	}


	/**
	 * Removes every entry that the new device both matches and is preferred over, so that a better
	 * route to the same screen replaces older ones; it returns whether anything was removed.
	 */
	private boolean removeInferiorDevices(ItvScreenDevice device) {
		final ArrayList<ItvScreenDevice> obsoletes = new ArrayList<ItvScreenDevice>();
		for (ItvScreenDevice candidate : itvScreenList) {
			if (device.matches(candidate) && device.isPreferredOver(candidate)) {
				obsoletes.add(candidate);
			}
		}

		final int obsoleteCount = obsoletes.size();
		ItvLog.d(TAG, "Removing " + obsoleteCount + " inferior devices");

		if (obsoleteCount > 0) {
			for (ItvScreenDevice candidate : obsoletes) {
				removeDeviceWithHash_sync(candidate.hashCode());
			}
		}
		return obsoleteCount > 0;
	}

	/**
	 * Posts to the main thread, so the device appears in the list only after this call has
	 * returned.
	 */
	public void add(final ItvScreenDevice newStb) {
		async.post(new Runnable() {
			@Override
			public void run() {
				add_sync(newStb);
			}
		});
	}

	/**
	 * Steps: cancel and re-arm the timeout (local devices only, so non-local ones never time out
	 * here), drop inferior entries, then either merge the new transcoding capability into an
	 * existing same-or-better entry or append the device.
	 */
	private boolean add_sync(ItvScreenDevice newStb) {
		mseHandler.removeMessages(newStb.hashCode());
		if (newStb.isLocal()) {
			mseHandler.sendEmptyMessageDelayed(newStb.hashCode(), DEVICE_TIMEOUT_INTERVAL);
		}
		// drop devices the new one is preferred over
		removeInferiorDevices(newStb);
		final int betterDevice = findSameOrBetter(newStb);

		if (betterDevice != -1) {
			ItvLog.d(TAG, "list already contains " + newStb.toString());
			final Capability caps = newStb.getCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING);
			// Listeners hear of a known device only when its transcoding capability actually
			// changed.
			if (caps != null && itvScreenList.get(betterDevice).updateCapability(caps)) {
				notifyListUpdated();
			}
			return false;
		} else { // device does not exist
			ItvLog.d(TAG, "list does not contain " + newStb.toString());
			itvScreenList.add(newStb);
			notifyDeviceAdded(newStb);
			ItvLog.d(TAG, "New device added. Device count: " + itvScreenList.size());
			return true;
		}
	}

	private void notifyListUpdated() {
		final ItvScreenDevice[] array = itvScreenList.toArray(new ItvScreenDevice[itvScreenList.size()]);
		for (OnItvScreenChangeListener subscriber : itvScreenListenerList) {
			subscriber.itvScreenListUpdated(array);
		}
	}

	private void notifyDeviceAdded(ItvScreenDevice rem) {
		ItvScreenDevice[] array;
		array = itvScreenList.toArray(new ItvScreenDevice[itvScreenList.size()]);
		for (OnItvScreenChangeListener subscriber : itvScreenListenerList) {
			subscriber.itvScreenAdded(rem);
			subscriber.itvScreenListUpdated(array);
		}
	}

	/**
	 * Picks the route for a target among matching entries: a local JSON-capable entry wins at
	 * once, otherwise the last local match, otherwise the last non-local match; with none, it
	 * throws. For example, remote A, local pipe B and local JSON C give C, while A and B alone
	 * give B.
	 */
	private ItvScreenDevice optLocalNetworkDevice(ItvScreenDevice device) throws DeviceNotFoundException {
		ItvScreenDevice fallback = null;
		ItvScreenDevice found = null;
		for (ItvScreenDevice candidate : itvScreenList) {
			if (candidate.matches(device) && candidate.isLocal()) {
				found = candidate;
				if(candidate.supportsJSON()) {
					break;
				}
			} else if (candidate.matches(device) && !candidate.isLocal()) {
				fallback = candidate;
			}
		}
		if(found != null) {
			return found;
		} else {
			if(fallback != null) {
				return fallback;
			} else {
				throw new DeviceNotFoundException(device);
			}
		}
	}

	/**
	 * Retrieves index of the device in the list, that is same as the
	 * <b>target</b> parameter or is preferred over the <b>target</b> parameter.
	 *
	 * @param target target device
	 * @return index of the accurate element in list
	 */
	private int findSameOrBetter(ItvScreenDevice target) {
		// Linear scan in list order; -1 tells add_sync that the device is new.
		final int deviceCount = itvScreenList.size();
		for (int i = 0; i < deviceCount; i++) {
			final ItvScreenDevice current = itvScreenList.get(i);
			if (current.equals(target) || current.isPreferredOver(target)) {
				ItvLog.d(TAG, "Same of better found: "
						+ current.toString() + "\n"
						+ "like " + target.toString() + "\n"
						+ "equal ");
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each query returns a fresh list, so callers can change it without touching itvScreenList.
	 */
	public ArrayList<ItvScreenDevice> getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability capability) {
		final ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
		for (ItvScreenDevice device : itvScreenList) {
			if (device.hasCapability(capability)) {
				result.add(device);
			}
		}
		return result;
	}

	public ArrayList<ItvScreenDevice> getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability... capabilities) {
		final ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
		for (ItvScreenDevice device : itvScreenList) {
			if (device.hasAnyCapability(capabilities)) {
				result.add(device);
			}
		}
		return result;
	}

	public ArrayList<ItvScreenDevice> getDevicesWithEveryCapability(ItvScreenDevice.ItvScreenCapability... capabilities) {
		final ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
		for (ItvScreenDevice device : itvScreenList) {
			if (device.hasEveryCapability(capabilities)) {
				result.add(device);
			}
		}
		return result;
	}

	public int getCount() {
		return itvScreenList.size();
	}

	/**
	 * Compares with equals against the String id, so a device whose identifier is an InetAddress
	 * is never found here and needs getDeviceWithAddress.
	 */
	private ItvScreenDevice getDeviceWithId(String id) {
		if (id != null) {
			for (int i = 0; i < itvScreenList.size(); i++) {
				final ItvScreenDevice device = itvScreenList.get(i);
				if (device.getIdentifier().equals(id)) {
					return device;
				}
			}
		}
		return null;
	}

	private ItvScreenDevice getDeviceWithAddress(InetAddress addr) {
		for (int i = 0; i < itvScreenList.size(); i++) {
			final ItvScreenDevice device = itvScreenList.get(i);
			// Calls equals on the argument, so a device with a null address simply fails to match.
			if (addr.equals(device.getAddress())) {
				return device;
			}
		}
		return null;
	}

	/**
	 * The -1 from a failed hash lookup passes the bound check, and get(-1) then throws
	 * IndexOutOfBoundsException, which nfcCommandReceived catches and logs.
	 */
	private ItvScreenDevice getStb(int position) {
		return (position < itvScreenList.size()) ? itvScreenList.get(position) : null;
	}

	/**
	 * Matches on hashCode alone and returns the first index, or -1.
	 */
	private int findItvScreenWithHash(int hash) {
		for (int i = 0; i < itvScreenList.size(); i++) {
			final ItvScreenDevice candidate = itvScreenList.get(i);
			if (candidate.hashCode() == hash) {
				return i;
			}
		}
		return -1;
	}

	public void logList() {
		ItvLog.d(TAG, "Device count: " + itvScreenList.size());
		for (int i = 0; i < itvScreenList.size(); i++) {
			ItvLog.d(TAG, "Device " + i + ": " + itvScreenList.get(i).toString());
		}
	}

	/**
	 * Goes through the handler so that the bookmark update and the listener call happen on
	 * mseHandler's thread, and the command can be parked when no listener exists.
	 */
	void dispatchResyncCommand(ResyncCommand command) {
		mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_RESYNC_COMMAND, command));
	}

	public ArrayList<ItvScreenDevice> getAllDevicesFrom(Class<? extends AbsMseCommunicator> communicatorClass) {
		final ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
		for (ItvScreenDevice device : itvScreenList) {
			// Class equality is exact, so devices using a subclass of the given communicator do
			// not match.
			if (device.getCommunicatorClass().equals(communicatorClass)) {
				result.add(device);
			}
		}
		return result;
	}

	private void removeDeviceWithHash(final int hash) {
		async.post(new Runnable() {
			@Override
			public void run() {
				removeDeviceWithHash_sync(hash);
			}
		});
	}

	/**
	 * Returns false and only logs when no entry has the hash, so repeated ByeBye messages or
	 * timeouts do nothing.
	 */
	private boolean removeDeviceWithHash_sync(int hash) {
		final int position = findItvScreenWithHash(hash);
		if (position != -1) {
			ItvLog.d(TAG, "Removing device " + itvScreenList.get(position).getName() + itvScreenList.get(position).getIdentifier().toString() +" presumed dead");
			notifyScreenRemoved(itvScreenList.remove(position));
			return true;
		} else {
			ItvLog.d(TAG, "Device not found, ignoring remove command");
			return false;
		}
	}

	private OnCommandReceivedListener getDefaultCommandListener() {
		return defaultOnCommandReceivedListener;
	}

	/**
	 * Extends Throwable directly, so it is checked and parseCommand callers must catch it
	 * explicitly.
	 */
	private static class PipeParseException extends Throwable {
		private static final long serialVersionUID = 1L;

		public PipeParseException(String message) {
			super(message);
		}
	}

	/**
	 * The what values 0–5, 999 and Integer.MAX_VALUE are commands; any other value is a device
	 * hash posted by add_sync as a timeout.
	 */
	private static class MseHandler extends Handler {
		private static final int CHECK_IF_COMPANION_DEVICE_PRESENTED = Integer.MAX_VALUE;
		private static final int SEND_CONTENT_AVAILABLE = 999;
		private static final int SEND_HELLO = 0;
		private static final int SEND_MSE_COMMAND = 1;
		private static final int SEND_RESYNC_COMMAND = 2;
		private static final int SEND_EAS_COMMAND = 3;
		private static final int SEND_VOICE_COMMAND = 4;
		private static final int SEND_REMOTEKEY_COMMAND = 5;

		private final WeakReference<StbManager> stbManager;

		private MseHandler(StbManager stbManager) {
			this.stbManager = new WeakReference<StbManager>(stbManager);
		}

		@Override
		public void handleMessage(Message message) {
			final StbManager stb = stbManager.get();
			// The weak reference lets the manager be collected while messages are still queued;
			// those messages are then dropped.
			if (stb == null) { // if this Handler's StbManager is already garbage collected
				return;
			}

			switch (message.what) {
				case (SEND_HELLO):
					// Re-registers the listener on every tick, so AbsMseCommunicator's static
					// listener points back to this manager again even if it was reassigned.
					AbsMseCommunicator.setOnCommandReceivedListener(stb.getDefaultCommandListener());
					if (dummyBroadcast != null) {
						try {
							LocalMseCommunicator.getInstance().sendCommand(dummyBroadcast, stb.getJSONHelloCommand(), false);
							LocalMseCommunicator.getInstance().sendCommand(dummyBroadcast, stb.getPipeHelloCommand(), false);
						} catch (InstantiationException ignored) {

						}
					}
					// Reschedules itself every minute until stop() removes all pending messages.
					sendEmptyMessageDelayed(SEND_HELLO, SEND_HELLO_INTERVAL);
					break;
				case (SEND_MSE_COMMAND):
					// Sends through the recipient's own communicator, on this handler's thread; a
					// null recipient or body is skipped silently.
					final Command cmd = (Command) message.obj;
					if (cmd != null) {
						try {
							if (cmd.getRecipient() != null && cmd.getBody() != null) {
								cmd.getRecipient().getCommunicator().sendCommand(cmd.getRecipient(), cmd.getBody(), false);
							}
						} catch (InstantiationException e) {
							ItvLog.w(TAG, e.toString());
						}
					}
					break;
				case (SEND_RESYNC_COMMAND):
					ResyncCommand command = (ResyncCommand) message.obj;
					// A bookmark resync first marks the VOD bookmark time on the edge manager,
					// whether or not a listener is there.
					if (command.type == ResyncCommand.Type.BOOKMARKS) {
						stb.edgeManager.setVodBookmarkTimeNow();
					}
					if (stb.resyncCommandReceivedListener != null && stb.resyncCommandReceivedListener.get() != null) {
						stb.resyncCommandReceivedListener.get().onResyncCommandReceived(command);
					} else {
						// no listener available, keep the command until one is set
						stb.lastReceivedResyncCommand = command;
					}
					break;
				case (SEND_EAS_COMMAND): {
					final EASCommand easCommand = (EASCommand)message.obj;
					if (stb.easCommandReceivedListener != null && stb.easCommandReceivedListener.get() != null) {
						stb.easCommandReceivedListener.get().onEASCommandReceived(easCommand);
					}
					break;
				}
			case (SEND_VOICE_COMMAND): {
				final VoiceCommand easCommand = (VoiceCommand)message.obj;
				if (stb.voiceCommandReceivedListener != null && stb.voiceCommandReceivedListener.get() != null) {
					stb.voiceCommandReceivedListener.get().onVoiceCommandReceived(easCommand);
				}
				break;
			}
				// Each listener decides for itself whether a companion device should be added to
				// the list.
				case (CHECK_IF_COMPANION_DEVICE_PRESENTED):
					for (OnItvScreenChangeListener subscriber : stb.itvScreenListenerList) {
						subscriber.itvScreenAddCompanionDeviceIfPresentedToList();
					}
					break;
				case (SEND_REMOTEKEY_COMMAND):
					final ItvScreenRemoteKey remoteKey = (ItvScreenRemoteKey) message.obj;
					if (stb.remoteEmulator != null && stb.remoteEmulator.get() != null) {
						stb.remoteEmulator.get().emulateKey(remoteKey);
					}
					break;
				default:
					// A timeout fired for a device that sent no Hello in time; its removal is
					// posted to the main thread.
					stb.removeDeviceWithHash(message.what);
			}
		}

		/**
		 * Clearing the reference and all queued messages ends the Hello loop, every device timeout
		 * and any unsent commands.
		 */
		public void stop() {
			stbManager.clear();
			removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Carries the device that was asked for, so callers can report which screen could not be
	 * reached.
	 */
	public static class DeviceNotFoundException extends Throwable {
		private static final long serialVersionUID = 1L;
		private final ItvScreenDevice mDevice;
		public DeviceNotFoundException(ItvScreenDevice mDevice) {
			this.mDevice = mDevice;
		}
		public ItvScreenDevice getDevice() {
			return mDevice;
		}
	}

	/**
	 * Queue item for SEND_MSE_COMMAND; equality and hash use only commandId, which sendKeyCommand
	 * leaves null.
	 */
	private class Command {
		private final ItvScreenDevice recipient;
		private final String commandId;
		private final String commandBody;

		public Command(ItvScreenDevice recipient, String commandId, String commandBody) {
			this.recipient = recipient;
			this.commandId = commandId;
			this.commandBody = commandBody;
		}

		public ItvScreenDevice getRecipient() {
			return recipient;
		}

		public String getId() {
			return commandId;
		}

		public String getBody() {
			return commandBody;
		}

		@Override
		public boolean equals(Object object) {
			return (object instanceof Command) && (commandId.equals(((Command) object).getId()));
		}

		@Override
		public int hashCode() {
			return commandId.hashCode();
		}
	}

	/**
	 * Normalised view of one inbound message; pipe messages are first rewritten into the same JSON
	 * keys by parseCommand.
	 */
	private static class MseMessage {

		private Protocol mProtocol;
		private Command mCommand;
		private String mCustomerId;
		private String mType;
		private String mDeviceId;
		private String mDeviceName;
		private String mUri;
		private String playbackUrl;
		private String mContentSource;
		private int mPosition;
		private int mKeyCode;
		private int mCommandId;
		private PlayStatus mStatus;
		private Capability[] mExtra = null;

		MseMessage(JSONObject message) throws JSONException {
			try {
				// Case-insensitive command match, for example "PushContent" becomes PUSHCONTENT;
				// an unknown or missing command becomes a JSONException.
				mCommand = Command.valueOf(message.getString(Tags.Command).toUpperCase(Locale.US));
			} catch (Exception e) {
				throw new JSONException("Command cannot be parsed to enum");
			}
			// CustomerID is required; the optional fields default to DeviceID null, URI null,
			// Position 0, KeyCode 0, RandomNum -1 and PlayStatus -1.
			mCustomerId = message.getString(Tags.CustomerID);
			mType = message.optString(Tags.Type);
			mDeviceId = message.optString(Tags.DeviceID, null);
			mDeviceName = message.optString(Tags.DeviceName);
			mUri = message.optString(Tags.Uri, null);
			mContentSource = message.optString(Tags.ContentType, null);
			// optInt also converts numeric strings, so pipe fields such as "30" and "42" arrive as
			// 30 and 42.
			mPosition = message.optInt(Tags.Position, 0);
			mKeyCode = message.optInt(Tags.KeyCode, 0);
			mCommandId = message.optInt(Tags.CommandId, -1);
			mStatus = PlayStatus.parse(message.optInt(Tags.PlayStatus, -1));
			mProtocol = Protocol.JSON2;
			playbackUrl = message.optString(Tags.Playback);
			// mExtra stays null when the key is missing or is not an array, but becomes an empty
			// array when every listed capability is unsupported.
			if (message.has(Tags.DeviceCapabilities)) {
				ItvLog.v(TAG, "device " + mDeviceName + " has extra capabilities");
				final JSONArray capabilities = message.optJSONArray(Tags.DeviceCapabilities);
				if (capabilities != null) {
					final int deviceCount = capabilities.length();
					ItvLog.v(TAG, "device " + mDeviceName + " has " + deviceCount + " extra capabilities");
					final List<Capability> extra = new ArrayList<Capability>();
					for (int i = 0; i < deviceCount; i++) {
						final JSONObject current = capabilities.getJSONObject(i);
						final String name = current.optString(Tags.CapabilityName).toUpperCase();
						final JSONObject features = current.optJSONObject(Tags.CapabilityFeatures);
						ItvLog.v(TAG, "device " + mDeviceName + " has declared capability " + name);
						try {
							extra.add(CapabilityFactory.newCapability(name, features));
							ItvLog.v(TAG, "device " + mDeviceName + " added capability " + name);
						} catch (IllegalArgumentException ignored) {
							// unsupported capability, skip
						}
					}
					mExtra = new Capability[extra.size()];
					mExtra = extra.toArray(mExtra);
					ItvLog.v(TAG, "device " + mDeviceName + " has " + mExtra.length + " capabilities");
				}
			}
		}

		private enum Protocol {
			PIPE,
			JSON2
		}

		private enum Command {
			HELLO, DISCOVER, PUSHCONTENT, PULLCONTENT, REMOTEKEY, BYEBYE, NOTIFICATION, CONTENTAVAILABLE
		}

		/**
		 * JSON keys shared by parsing and by the static payload builder; the command id is carried
		 * under "RandomNum".
		 */
		private static class Tags {
			public static final String ProtocolVersion = "ProtocolVersion";
			public static final String DeviceID = "DeviceID";
			public static final String DeviceName = "DeviceName";
			public static final String CommandId = "RandomNum";
			public static final String CustomerID = "CustomerID";
			public static final String Command = "Command";
			public static final String Position = "Position";
			public static final String PlayStatus = "PlayStatus";
			public static final String KeyCode = "KeyCode";
			public static final String Playback = "Playback";
			private static final String ContentType = "ContentType";
			private static final String Uri = "URI";
			private static final String Type = "Type";
			private static final String DeviceCapabilities = "DeviceCapabilities";
			private static final String CapabilityName = "CapabilityName";
			private static final String CapabilityFeatures = "CapabilityFeatures";
		}

		private String getCustomerId() {
			return mCustomerId;
		}

		private String getDeviceId() {
			return mDeviceId;
		}

		private String getDeviceName() {
			return mDeviceName;
		}

		private Command getCommand() {
			return mCommand;
		}

		private String getUri() {
			return mUri;
		}

		private int getPosition() {
			return mPosition;
		}

		private int getKeyCode() {
			return mKeyCode;
		}

		private int getCommandId() {
			return mCommandId;
		}

		private PlayStatus getStatus() {
			return mStatus;
		}

		private Protocol getProtocol() {
			return mProtocol;
		}

		private String getContentSource() {
			return mContentSource;
		}

		private String getType() {
			return mType;
		}

		private Capability[] getExtraCapability() {
			return mExtra;
		}

		private String getPlaybackUrl() {
			return playbackUrl;
		}
	}

	/**
	 * Tries JSON first, then pipe form. For example, "MSE_cmd_Hello|C1|Den|STB" yields Command
	 * Hello, CustomerID C1, DeviceName Den and Type STB. Text with no '|' that is not JSON, or too
	 * few fields, throws PipeParseException; an unknown header yields JSON with no Command, which
	 * MseMessage rejects.
	 */
	private JSONObject parseCommand(String body) throws StbManager.PipeParseException {
		JSONObject json = null;
		String header = null;
		try {
			json = new JSONObject(body);
		} catch (JSONException ignored) {
		}
		if (json == null) {
			if (body.contains("|")) {
				// StringTokenizer skips empty fields, so "a||b" gives two tokens and every later
				// field shifts left by one.
				final StringTokenizer tokenizer = new StringTokenizer(body, "|");
				final int tokenCount = tokenizer.countTokens();
				final String[] tokens = new String[tokenCount];
				for (int i = 0; i < tokenCount; i++) {
					tokens[i] = tokenizer.nextToken();
				}
				header = tokens[0];
				try {
					json = new JSONObject();
					if (header != null) {
						if (header.equals(MseHeader.HELLO_CMD.msg)) {
							json.put(MseMessage.Tags.Command, "Hello");
							json.put(MseMessage.Tags.CustomerID, tokens[1]);
							json.put(MseMessage.Tags.DeviceName, tokens[2]);
							json.put(MseMessage.Tags.Type, tokens[3]);
						} else if (header.equals(MseHeader.PUSH_CMD.msg)) {
							json.put(MseMessage.Tags.Command, "PushContent");
							json.put(MseMessage.Tags.CustomerID, tokens[1]);
							json.put(MseMessage.Tags.Uri, tokens[2]);
							json.put(MseMessage.Tags.Position, tokens[3]);
							json.put(MseMessage.Tags.CommandId, tokens[4]);
						} else if (header.equals(MseHeader.PULL_CMD.msg)) {
							json.put(MseMessage.Tags.Command, "PullContent");
							json.put(MseMessage.Tags.CustomerID, tokens[1]);
							json.put(MseMessage.Tags.CommandId, tokens[2]);
						} else if (header.equals(MseHeader.REMOTE_KEY_CMD.msg)) {
							json.put(MseMessage.Tags.Command, "RemoteKey");
							json.put(MseMessage.Tags.CustomerID, tokens[1]);
							json.put(MseMessage.Tags.KeyCode, tokens[2]);
						} else if (header.equals(MseHeader.DISCOVER_CMD.msg)) {
							json.put(MseMessage.Tags.Command, "Discover");
							json.put(MseMessage.Tags.CustomerID, tokens[1]);
						} else if (header.equals(MseHeader.BYE_MSG.msg)) {
							json.put(MseMessage.Tags.Command, "ByeBye");
							json.put(MseMessage.Tags.CustomerID, tokens[1]);
						}
					}
				} catch (Exception e) {
					throw new PipeParseException(body + " is not a valid MSE command");
				}
			} else {
				throw new PipeParseException(body + " is not a valid MSE command");
			}
		}
		return json;
	}

	/**
	 * Pipe-form ack that the inbound listener returns as its reply: header, customer, command id
	 * and status, joined by '|'.
	 */
	private String getAckMessage(int msgId, boolean status) {
		return ACK_MSG + "|" + customerId + "|" + msgId + "|" + status;
	}

	/**
	 * The pipe Hello carries the enum name of deviceType, while the JSON Hello carries its type
	 * string.
	 */
	private String getPipeHelloCommand() {
		return HELLO_CMD + "|" + customerId + "|" + deviceName + "|" + deviceType.name();
	}

	private String getPipeDiscoveryCommand() {
		return DISCOVER_CMD + "|" + customerId;
	}

	private String getPipeByeMessage() {
		return BYE_MSG + "|" + customerId;
	}

	/**
	 * These return the payloads cached by the static initialize, which are null if it has not run.
	 */
	private String getJSONHelloCommand() {
		return jsonHello;
	}

	private String getJSONDiscoveryCommand() {
		return jsonDiscover;
	}

	private String getJSONByeMessage() {
		return jsonByeBye;
	}

	/**
	 * The first pipe field is compared with msg exactly, including case.
	 */
	private enum MseHeader {
		HELLO_CMD("MSE_cmd_Hello"),
		DISCOVER_CMD("MSE_cmd_Discover"),
		PUSH_CMD("MSE_cmd_PushContent"),
		PULL_CMD("MSE_cmd_PullContent"),
		STOP_CMD("MSE_cmd_StopPlayback"),
		ACK_MSG("MSE_cmd_Notification"),
		BYE_MSG("MSE_cmd_ByeBye"),
		UNKNOWN_MSG(""),
		REMOTE_KEY_CMD("MSE_cmd_RemoteKey");

		private final String msg;

		private MseHeader(String msg) {
			this.msg = msg;
		}
	}

	/**
	 * The random command id is returned so the caller can match the ack or notification that
	 * echoes it back.
	 */
	public int sendPushCommand(ItvScreenDevice device, CommonInfo itvItem, int position) throws DeviceNotFoundException {
		int commandId = getRandomCommandId();
		return sendPushCommand(device, itvItem, position, commandId);
	}
	
	private int sendPushCommand(ItvScreenDevice device, CommonInfo item, int position, int commandId) throws DeviceNotFoundException {
		// The URL sent to the device comes from PlaybackUtils, and the source type is sent as the
		// enum name.
		return sendPushCommand(device, PlaybackUtils.generaExternalDeviceUrl(item), position, commandId, item.getExternalSourceType().name());
	}
	
	/**
	 * The route is resolved synchronously, so DeviceNotFoundException reaches the caller at once,
	 * while the actual send happens later on mseHandler's thread.
	 */
	private int sendPushCommand(ItvScreenDevice device, String url, int position, int commandId, String sourceType) throws DeviceNotFoundException {
		ItvScreenDevice recipient = optLocalNetworkDevice(device);
		ItvLog.d(TAG, "sendPushCommand() Closest device: " + recipient);
		mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND,
				new Command(recipient, String.valueOf(commandId), recipient.createPushCommand(url, position, commandId, sourceType))));
		return commandId;
	}

	/**
	 * Same flow as push: pick the nearest route, let that device build the body, queue it, and
	 * return the id.
	 */
	public   int sendTranscodeCommand(ItvScreenDevice device, String url, ExternalSourceType externalSourceType) throws DeviceNotFoundException {
		int commandId = getRandomCommandId();
		ItvScreenDevice recipient = optLocalNetworkDevice(device);
		ItvLog.d(TAG, "sendTranscodeCommand() Closest device: " + recipient);
		mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND,
				new Command(recipient, String.valueOf(commandId), recipient.createTranscodeCommand(url, externalSourceType, commandId))));
		return commandId;
	}

	public   int sendPullCommand(ItvScreenDevice device) throws DeviceNotFoundException {
		int commandId = getRandomCommandId();
		ItvScreenDevice recipient = optLocalNetworkDevice(device);
		ItvLog.d(TAG, "sendPullCommand() Closest device: " + recipient);
		mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND,
				new Command(recipient, String.valueOf(commandId), recipient.createPullCommand(commandId))));
		return commandId;
	}

	/**
	 * The key command is queued with a null Command id, and its random id is not returned to the
	 * caller.
	 */
	public   void sendKeyCommand(ItvScreenDevice device, ItvScreenRemoteKey key) throws DeviceNotFoundException {
		int commandId = getRandomCommandId();
		ItvScreenDevice recipient = optLocalNetworkDevice(device);
		ItvLog.d(TAG, "sendKeyCommand() Closest device: " + recipient);
		mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND,
				new Command(recipient, null, recipient.createRemoteKeyCommand(key, commandId))));
	}

	/**
	 * Unlike start(), both Discover forms go out immediately; nothing is sent when there is no
	 * broadcast device.
	 */
	public   void sendDiscoverCommand() {
		if (dummyBroadcast != null) {
			try {
				final LocalMseCommunicator communicator = LocalMseCommunicator.getInstance();
				communicator.sendCommand(dummyBroadcast, getJSONDiscoveryCommand(), false);
				communicator.sendCommand(dummyBroadcast, getPipeDiscoveryCommand(), false);
			} catch (InstantiationException ignored) {

			}
		}
	}

	/**
	 * Uses the caller's command id, so the status answers a specific earlier request.
	 */
	public   void sendStatusUpdate(ItvScreenDevice device, int status, int commandId) throws DeviceNotFoundException {
		ItvScreenDevice recipient = optLocalNetworkDevice(device);
		ItvLog.d(TAG, "sendStatusUpdate() Closest device: " + recipient);
		mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND,
				new Command(recipient, String.valueOf(commandId), recipient.createNotificationMessage(status, commandId))));
	}

	/**
	 * Range 0–65534 from a new Random on each call; ids are not checked for uniqueness.
	 */
	private int getRandomCommandId() {
		final Random random = new Random();
		return random.nextInt(65535);
	}

	public void setPlayerCommunicator(PlayerCommunicator playerCommunicator) {
		this.playerCommunicator = playerCommunicator;
	}

	/**
	 * Returns null when Wi-Fi is unavailable, the address is unknown or no interface owns it; if
	 * no InterfaceAddress matches, match stays null and start() handles the resulting exception as
	 * no local network.
	 */
	private InetAddress getBroadcastFor(InetAddress address) throws SocketException {
		if (!wifiEnabled) {
			return null;
		}

		if (address == null) {
			return null;
		}

		final NetworkInterface netIf = NetworkInterface.getByInetAddress(address);
		if (netIf == null) {
			return null;
		}

		InterfaceAddress match = null;
		final List<InterfaceAddress> addresses = netIf.getInterfaceAddresses();
		for (int i = 0; i < addresses.size(); i++) {
			if (addresses.get(i).getAddress().equals(address)) {
				match = addresses.get(i);
				break;
			}
		}
		return match.getBroadcast();
	}

	/**
	 * Only the MSCS communicator class is handled. The clear and the rebuild are both posted to
	 * the main looper in that order, so devices are removed before the communicator is released
	 * and created again.
	 */
	public void reInstantiate(final Class<? extends AbsMseCommunicator> clazz, final boolean writeDownCapabilities) {
		if (clazz.equals(MscsHttpCommunicator.class)) {
			clearAllDevices(clazz);
			async.post(new Runnable() {
				@Override
				public void run() {
					MscsHttpCommunicator.release(writeDownCapabilities);
					try {
						MscsHttpCommunicator.instantiate(mContext, mCertRes, false, sessionDataManager, edgeManager);
					} catch (InstantiationException e) {
						ItvLog.w(TAG, "MSCSHttpCommunicator failed to re-instantiate: " + e.toString());
					}
				}
			});
		}
	}

	public static void release() {
		ItvLog.d(TAG, "release()");
		ItvFusionApp.release(StbManager.class);
	}

	public String getNfcPushCommand(String url, int pos) {
		return MseHeader.PUSH_CMD.msg + "|" + customerId + "|" + url + "|" + pos + "|" + getRandomCommandId();
	}

	/**
	 * Looks up the device by the hash of the tag uid and replays the payload through the network
	 * listener as if it had come from that device; the ack is discarded, and any failure, such as
	 * an unknown uid, is only logged.
	 */
	public void nfcCommandReceived(String uid, String payload) {
		try {
			final ItvScreenDevice device = getStb(findItvScreenWithHash(uid.hashCode()));
			defaultOnCommandReceivedListener.onCommandReceived(device.getAddress(), payload, device.getCommunicator().getClass());
		} catch (Exception e) {
			ItvLog.w(TAG, "NFC failed: " + e.toString());
		}
	}

	/**
	 * Sends ByeBye in pipe and then JSON form, stops the handler so no further Hello or timeout
	 * fires, and then releases both communicators.
	 */
	@Override
	public void cleanup() {
		if (dummyBroadcast != null) {
			try {
				final LocalMseCommunicator communicator = LocalMseCommunicator.getInstance();
				communicator.sendCommand(dummyBroadcast, getPipeByeMessage(), false);
				communicator.sendCommand(dummyBroadcast, getJSONByeMessage(), false);
			} catch (InstantiationException ignored) {
			}
		}
		if (mseHandler != null) {
			mseHandler.stop();
		}
		LocalMseCommunicator.release();
		MscsHttpCommunicator.release(false);
	}

	/**
	 * Parsed from JSON with an "action" and a "parameters" object holding query, autoplay and
	 * type.
	 */
	public static class VoiceCommand {
		public enum VoiceAction {
			SEARCH,
			TUNE
		}

		public enum SearchType {
			LIVE(ItvObjectType.LIVE_TV, "live", "live tv"),
			VOD(ItvObjectType.VOD, "vod", "on demand"),
			RECORDINGS(ItvObjectType.DVR, "recordings"),
			CHANNEL(ItvObjectType.LIVE_CHANNEL, "channels", "epg"),
			GENERIC(ItvObjectType.GENERIC, "everywhere");

			private final ItvObjectType searchType;
			private final List<Pattern> patterns;

			SearchType(final ItvObjectType searchType, final String... patterns) {
				this.searchType = searchType;
				final List<Pattern> compiledPatterns = new ArrayList<Pattern>();
				for (String pattern : patterns) {
					compiledPatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
				}
				this.patterns = Collections.unmodifiableList(compiledPatterns);
			}

			public ItvObjectType getObjectType() {
				return searchType;
			}

			/**
			 * Checks patterns in declaration order and needs a whole-string, case-insensitive
			 * match: "Live TV" gives LIVE and "movies" gives GENERIC, while an empty type gives
			 * null.
			 */
			public static SearchType find(String type){
				if (TextUtils.isEmpty(type)) {
					return null;
				}
				for (SearchType value : SearchType.values()) {
					for (Pattern pattern : value.patterns) {
						final Matcher matcher = pattern.matcher(type);
						if (matcher.matches()) {
							return value;
						}
					}
				}
				// no pattern matched, fall back to a generic search
				return GENERIC;
			}
		}

		private VoiceCommand() { }

		public String getQuery() {
			return query;
		}

		public SearchType getSearchType() {
			return searchType;
		}

		public boolean isAutoplay() {
			return autoplay;
		}

		public VoiceAction getAction() {
			return action;
		}

		private VoiceAction action;
		private String query;
		private SearchType searchType;
		private boolean autoplay;

		@Override
		public String toString() {
			return super.toString();
		}

		/**
		 * Returns null for an empty payload or a JSON parse error.
		 */
		public static VoiceCommand create(String payLoad, final ItvEdgeManager edgeManager) {
			try {
				if (!TextUtils.isEmpty(payLoad)) {
					return parse(payLoad);
				}
			} catch (JSONException e) {
				ItvLog.e(TAG, "Unable to parse VoiceCommand", e);
			}
			return null;
		}

		private static VoiceCommand parse(String payLoad) throws JSONException {
			final VoiceCommand result;

			JSONObject json = new JSONObject(payLoad);
			result = new VoiceCommand();
			// The action is upper-cased before the enum lookup, so "search" and "Search" both give
			// SEARCH; query is required, and autoplay defaults to false.
			result.action = VoiceAction.valueOf(json.getString("action").toUpperCase(Locale.US));

			json = json.getJSONObject("parameters");
			result.query = json.getString("query");
			result.autoplay = json.optBoolean("autoplay");
			result.searchType = SearchType.find(json.optString("type"));
			return result;
		}
	}

	public static class EASCommand {
		public enum EasType {
			SIGNAL, SWITCH, STOP, IGNORE
		}

		private String content;
		private String easCode;
		private String easInfo;
		private transient EasType easType;
		private long expire;
		private transient TvChannel easChannel;
		private EASCommand() { }

		public String getContent() {
			return content;
		}

		public String getEasCode() {
			return easCode;
		}

		public String getEasInfo() {
			return easInfo;
		}

		public EasType getEasType() {
			return easType;
		}

		public long getExpire() {
			return expire;
		}

		public TvChannel getEasChannel() {
			return easChannel;
		}

		@Override
		public String toString() {
			return super.toString();
		}

		/**
		 * Returns null for an empty payload or when any parsing or channel lookup step fails.
		 */
		public static EASCommand create(String payLoad, final ItvEdgeManager edgeManager) {
			try {
				if (!TextUtils.isEmpty(payLoad)) {
					return parse(payLoad, edgeManager);
				}
			} catch (JSONException | EdgeCommException | IOException | InstantiationException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				ItvLog.e(TAG, "Unable to parse EASCommand", e);
			}
			return null;
		}

		private static EASCommand parse(String payLoad, final ItvEdgeManager edgeManager) throws JSONException, EdgeCommException, IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
			final EASCommand result;

			JSONObject json = new JSONObject(payLoad);
			result = new EASCommand();
			result.content = json.getString("content");
			result.easCode = json.getString("easCode");
			result.easInfo = json.getString("easInfo");
			result.expire = json.getLong("expire");
			// easType is looked up without case conversion, so it must match an enum name such as
			// SWITCH exactly.
			result.easType = EasType.valueOf(json.getString("easType"));

			final EpgDataManager epgDataManager = ItvSession.getInstance().getEpg();
			json = json.getJSONObject("easChannel");
			final int channelId = Integer.parseInt(json.getString("channelId"));
			// The channel is taken from the EPG's EAS lineup when an EPG exists, otherwise fetched
			// from the edge, for example "/api/content/item/tv_channel/42"; a channel that still
			// cannot be found fails the whole parse.
			if (epgDataManager != null) {
				result.easChannel = EpgDataManager.findChannelById(channelId, epgDataManager.getEasChannelLineup());
			} else if (edgeManager != null && edgeManager.getSessionResult() != null) {
				result.easChannel = TvChannel.fromJSON(edgeManager.parseUri(String.format(Locale.US, "/api/content/item/tv_channel/%s", channelId)));
			}
			if (result.easChannel == null) {
				throw new JSONException("Can not fetch EAS channel");
			}

			return result;
		}
	}

	/**
	 * Wraps a resync notification; the raw payload is kept in payLoad so the listener can read
	 * more than the type.
	 */
	public static class ResyncCommand {

		public static ResyncCommand create(String payLoad) {
			try {
				if (!TextUtils.isEmpty(payLoad)) {
					final ResyncCommand result = new ResyncCommand();
					final JSONObject json = new JSONObject(payLoad);
					// The integer resyncType must map to a Type: for example 7 gives BOOKMARKS,
					// while 3 gives null and create() returns null.
					result.type = Type.get(json.getInt("resyncType"));
					if (result.type == null) {
						throw new JSONException("Unable parse resync type: '" + json.getInt("resyncType") + "'");
					}
					result.payLoad = payLoad;
					return result;
				}
			} catch (JSONException e) {
				ItvLog.e(TAG, "Unable to parse ResyncCommand", e);
			}
			return null;
		}

		public String payLoad = "";

		private int resyncType;
		private transient Type type;

		private ResyncCommand() { }

		public Type getType() {
			return type;
		}

		@Override
		public String toString() {
			return "[ResyncCommand] " + 
					"type: " + type;
		}

		/**
		 * Numeric resync codes from the server; get() scans them linearly and returns null for any
		 * code not listed.
		 */
		public enum Type {
			GENERAL(0), 
			DEVICE(4), 
			ACCOUNT(5), 
			BOOKMARKS(7), 
			CHANNELS(9), 
			PPV(12);
			
			private final int resyncType;

			private Type(int resyncType) {
				this.resyncType = resyncType;
			}

			public static Type get(int type) {
				for (Type value : Type.values()) {
					if (value.resyncType == type) {
						return value;
					}
				}
				return null;
			}}
	}

}
