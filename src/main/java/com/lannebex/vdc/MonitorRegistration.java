/*
 * Registers the device and binds it to a server identity, tracking progress in one static RegState
 * shared by every instance. registration builds a CSR JSON object through SecurityHelper. SetGuid
 * then reads the stored private key, decrypts the auth token with it, stores the guid and the
 * decrypted token, and calls bindDevice. bindDevice sends the request through NetworkManager with
 * a Messenger wrapping ResponseHandler, which checks the reply, writes its fields to the StoreFile
 * at MonitorAgent.storeFilePath, and reports 1 or -1 to MonitorAgent. setContext must be called
 * before SetGuid, and before registration when no hash is given.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class MonitorRegistration {
	

	/**
	 * Receives the bindDevice reply as a Message. It holds the registration only weakly, so the
	 * registration can be collected while a request is pending; a collected registration is
	 * treated as a failed bind.
	 */
	static private class ResponseHandler extends Handler{
		final WeakReference<MonitorRegistration> reference;

		public ResponseHandler(MonitorRegistration monitorRegistration){
			this.reference = new WeakReference<>(monitorRegistration);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				MonitorRegistration agent = reference.get();
				if (agent == null) {
					Log.e(TAG, "bindDevice response not recieved");
					currentState = RegState.BIND_DEVICE_FAILED;
				}
				else
				{

					if (null == msg.obj) {
						currentState = RegState.BIND_DEVICE_FAILED;
						Log.e(TAG, "Error in response of bindDevice");
					}else {
						try {
							// A payload that is not a JSONObject falls through every branch and
							// leaves currentState as it was, so the finally block reports -1
							// unless the state is already BIND_DIVCE_SUCCESS.
							if (msg.obj != null && msg.obj instanceof JSONObject) {
								JSONObject response = (JSONObject) msg.obj;
								if (null == response) {
									currentState = RegState.BIND_DEVICE_FAILED;
									Log.e(TAG, "Error in response of bindDevice");
								} else {
									// Fields are checked and stored in a fixed order: certificate,
									// iuid, key, consentLevel. The first one that is missing,
									// empty or fails to write sets BIND_DEVICE_FAILED, and any
									// fields already written stay in the store file.
									if (response.has("statusCode")) {
										if (response.getString("statusCode").equals("SUCCESS")) {
											if (response.has("certificate")) {
												String cert = response.getString("certificate");
												if (null != cert && !cert.isEmpty()) {
													StoreFile file = new StoreFile(MonitorAgent.storeFilePath);
													StoreFile.StoreFileErrorCode errorCode = StoreFile.StoreFileErrorCode.Success;
													errorCode = file.writeField("certificate", cert);
													if (errorCode != StoreFile.StoreFileErrorCode.Success) {
														currentState = RegState.BIND_DEVICE_FAILED;
														Log.e(TAG, "Error in storing certificate in store file" + errorCode);
													} else {

														if (response.has("iuid")) {
															String iuid = response.getString("iuid");
															if (null == iuid || iuid.isEmpty()) {
																currentState = RegState.BIND_DEVICE_FAILED;
																Log.e(TAG, "iuid field not available in bindDevice response");
															} else {
																errorCode = file.writeField("iuid", iuid);
																if (errorCode != StoreFile.StoreFileErrorCode.Success) {
																	currentState = RegState.BIND_DEVICE_FAILED;
																	Log.e(TAG, "Error in storing certificate in store file" + errorCode);
																} else {
																	if (response.has("key")) {
																		String key = response.getString("key");
																		if (null == key || key.isEmpty()) {
																			currentState = RegState.BIND_DEVICE_FAILED;
																			Log.e(TAG, "privacy key field not available in bindDevice response");
																		} else {
																			errorCode = file.writeField("key", key);
																			if (errorCode != StoreFile.StoreFileErrorCode.Success) {
																				currentState = RegState.BIND_DEVICE_FAILED;
																				Log.e(TAG, "Error in storing privacy key in store file" + errorCode);
																			} else {
																				String spk = null;
																				// With the legacy flag set, the server key just
																				// written is overwritten by the Base64 form (no line
																				// wrapping) of the local AES key's bytes. A failed
																				// write returns at once, and finally still reports
																				// -1.
																				if (DynamicConfiguration.LEGACY_VRT_SERVER_FLAG) {
																					spk = Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP);
																					errorCode = file.writeField("key", spk);
																					if (errorCode != StoreFile.StoreFileErrorCode.Success) {
																						currentState = RegState.BIND_DEVICE_FAILED;
																						Log.e(TAG, "Error in storing spk in store file" + errorCode);
																						return;
																					}
																				}
																				if (response.has("consentLevel")) {
																					String consentLevel = response.getString("consentLevel");
																					if (null != consentLevel && !consentLevel.isEmpty()) {
																						errorCode = file.writeField("consentLevel", consentLevel);
																						if (errorCode != StoreFile.StoreFileErrorCode.Success) {
																							currentState = RegState.BIND_DEVICE_FAILED;
																							Log.e(TAG, "Error in storing certificate in store file" + errorCode);
																						} else {
																							// Only reached when all four fields were written;
																							// this is the single path that sets success.
																							currentState = RegState.BIND_DIVCE_SUCCESS;
																						}
																					} else {
																						currentState = RegState.BIND_DEVICE_FAILED;
																						Log.e(TAG, "consetLevel field not available in bindDevice response");
																					}
																				} else {
																					currentState = RegState.BIND_DEVICE_FAILED;
																					Log.e(TAG, "consetLevel field not available in bindDevice response");
																				}
																			}
																		}
																	} else {
																		currentState = RegState.BIND_DEVICE_FAILED;
																		Log.e(TAG, "privacy key field not available in bindDevice response");
																	}
																}
															}
														} else {
															currentState = RegState.BIND_DEVICE_FAILED;
															Log.e(TAG, "iuid field not available in bindDevice response");
														}

													}
												} else {
													currentState = RegState.BIND_DEVICE_FAILED;
													Log.e(TAG, "certifcate not available in bindDevice response");
												}
											} else {
												currentState = RegState.BIND_DEVICE_FAILED;
												Log.e(TAG, "certifcate not available in bindDevice response");
											}
										} else {
											currentState = RegState.BIND_DEVICE_FAILED;
											Log.e(TAG, "Error in response of bindDevice" + (response.has("statusMessage") ? response.getString("statusMessage") : ""));
										}
									} else {
										currentState = RegState.BIND_DEVICE_FAILED;
										Log.e(TAG, "Error in response of bindDevice");
									}
								}
							}
						} catch (Exception e) {
							currentState = RegState.BIND_DEVICE_FAILED;
							e.printStackTrace();
						}
					}

				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}finally {
				Log.d(TAG, "bindDevice: " + currentState);
				if (currentState == RegState.BIND_DIVCE_SUCCESS)
					MonitorAgent.getInstance().setBindDeviceStatus(1);
				else
					MonitorAgent.getInstance().setBindDeviceStatus(-1);
			}
		}
	}


	private MonitorAgent agent;

	/**
	 * Static, so every instance and the static ResponseHandler read and write one shared state;
	 * each constructor resets it to NOT_REGISTERED.
	 */
	private static RegState currentState;
	/**
	 * Server base URL handed to NetworkManager.bindDevice.
	 */
	private static final String visGPKSServerUrl = "https://gpks-api.example/acceptance/gpks/1.0/guid/";
	private static final String TAG = MonitorRegistration.class.getSimpleName();
	private Context context;
	void setContext(Context context) {this.context = context;}
	MonitorRegistration()
	{
		currentState = RegState.NOT_REGISTERED;
	}
	MonitorRegistration(MonitorAgent agent)
	{
		currentState = RegState.NOT_REGISTERED;
		this.agent = agent;
	}
	/**
	 * getValue gives the ordering that SetGuid compares against; values run from 0 to 5, then 8.
	 */
	enum RegState {
		NOT_REGISTERED(0),
		REGISTRATION_FAILURE(1),
		REGISTRATION_IN_PROGRESS(2),
		REGISTRATION_SUCCESS(3),
		BIND_DEVICE_INIT_IN_PROGRESS(4),
		BIND_DEVICE_FAILED(5),
		BIND_DIVCE_SUCCESS(8);


		private final int value;

		RegState(int id) {
			value = id;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Returns the CSR JSON from SecurityHelper.GetCSRJsonObject, or null for an INVALID key size,
	 * an unusable device id or a failed CSR. The state moves to REGISTRATION_IN_PROGRESS, then to
	 * REGISTRATION_SUCCESS or REGISTRATION_FAILURE. The two early returns leave the state
	 * untouched.
	 */
	@SuppressWarnings("SameReturnValue")
	JSONObject registration(RSAKeyGenUtils.KeySize keySize, String hashVal) {
		JSONObject registerObject = null;
		if(RSAKeyGenUtils.KeySize.INVALID == keySize) {
			Log.e(TAG, "key size is Invalid, so failed to generate CSR for this device");
			return null;
		}else {
			if (null == hashVal || hashVal.isEmpty()) {
				// Falls back to the device id from MonitorUtils when the caller gives no hash;
				// this reads the context set by setContext.
				hashVal = String.valueOf(MonitorUtils.getDeviceId(context));
				if (null == hashVal || hashVal.isEmpty()) {
					Log.e(TAG, "Device-Idis Invalid, so failed to generate CSR for this device");
					return null;
				}
			}

			currentState = RegState.REGISTRATION_IN_PROGRESS;
			SecurityHelper helper = new SecurityHelper();
			registerObject = helper.GetCSRJsonObject(keySize, hashVal);
			if (null == registerObject) {
				currentState = RegState.REGISTRATION_FAILURE;
				Log.e(TAG, "Register Device Failed to generate CSR = ");
			} else {
				currentState = RegState.REGISTRATION_SUCCESS;
				Log.d(TAG, "Register Device with Hashed Device-ID : " + hashVal);
			}
		}
		return registerObject;
	}

	/**
	 * Returns true only if guid and token are non-null, the private key is read, the token
	 * decrypts, both fields are stored and bindDevice sends the request. True means the request
	 * went out, not that binding succeeded; that result arrives later through ResponseHandler.
	 */
	boolean SetGuid(String guid, String authToken)
	{
		boolean ret = false;
		if (null != guid && null != authToken) {
			// A state below REGISTRATION_SUCCESS (value 3), for example NOT_REGISTERED (0), is
			// only logged, and the call still proceeds.
			if (currentState.getValue() < RegState.REGISTRATION_SUCCESS.getValue()) {
				Log.d(TAG, "Invalid State . Please call registration api first" + currentState);
			}
			currentState = RegState.BIND_DEVICE_INIT_IN_PROGRESS;
			try {
				StoreFile file = new StoreFile(MonitorAgent.storeFilePath);
				StringBuilder privKey = new StringBuilder("");
				// Decrypting authToken with this private key gives the token that is both stored
				// and sent to the server.
				StoreFile.StoreFileErrorCode error = file.readField("privKey", privKey);
				if(error == StoreFile.StoreFileErrorCode.Success) {
					StringBuilder decryptedMsg = new StringBuilder();
					if (RSAErrorCode.OK != RSACipherUtils.decryptWithPrivateKey(authToken, privKey.toString(), decryptedMsg)) {
						Log.e(TAG, "Failed to decrypt authToken");
						ret = false;
						currentState = RegState.BIND_DEVICE_FAILED;
					} else {
						error = file.writeField("guid", guid);
						if (error != StoreFile.StoreFileErrorCode.Success) {
							Log.e(TAG, "failed to store guid in store file");
							currentState = RegState.BIND_DEVICE_FAILED;
							ret = false;
						} else {
							// The decrypted token, not the authToken as received, is what gets
							// stored under token.
							error = file.writeField("token", decryptedMsg.toString());
							if(error != StoreFile.StoreFileErrorCode.Success) {
								Log.e(TAG, "failed to store encrypted authToken in store file");
								currentState = RegState.BIND_DEVICE_FAILED;
								ret = false;
							}else {
								ret = bindDevice(guid, decryptedMsg.toString());
							}
						}
					}
				}else{
					Log.e(TAG, "failed to read private key from the store file");
					currentState = RegState.BIND_DEVICE_FAILED;
					ret = false;
				}
			} catch (Exception e) {
				// An exception leaves currentState wherever it had reached, for example
				// BIND_DEVICE_INIT_IN_PROGRESS.
				e.printStackTrace();
				ret = false;
			}
		} else {
			Log.e(TAG, "Invalid guid or jwt token");
			ret = false;
		}
		return ret;
	}

	/**
	 * Clears MonitorAgent's bind status before sending, so the later 1 or -1 belongs to this
	 * request. A null argument reports -1 at once and returns false.
	 */
	private boolean bindDevice(String guid, String authToken) {
		boolean ret = true;
		if (null != guid && null != authToken) {
			MonitorAgent.getInstance().resetBindDeviceStatus();
			// The reply is handled asynchronously by ResponseHandler.handleMessage, so this method
			// returns before the outcome is known.
			NetworkManager.bindDevice(context, guid, authToken, visGPKSServerUrl, new Messenger(new ResponseHandler(this)));
		} else {
			Log.e(TAG, "guid or jwtToken is null");
			ret = false;
			MonitorAgent.getInstance().setBindDeviceStatus(-1);
		}
		return ret;
	}

}
