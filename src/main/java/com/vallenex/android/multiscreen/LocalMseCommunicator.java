/*
 * Handles UDP messaging with screens on the local network on one fixed port. Constructing the
 * singleton starts a thread that receives datagrams, skips those from the local address, passes
 * each text message to the registered command listener and sends any reply back to the sender.
 * Outgoing commands use a new socket per call and are sent, after an optional delay, to the
 * target's address on the same port. Incoming messages are handled only once setLocalAddress has
 * supplied an address; instantiate creates the singleton, getInstance returns it and release stops
 * the listener.
 */
package com.vallenex.android.multiscreen;

import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import com.vallenex.android.ParallelTask;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class LocalMseCommunicator extends AbsMseCommunicator {

	private static final String TAG = LocalMseCommunicator.class.getSimpleName();

	/**
	 * Serves as both the listening port and the destination port of outgoing commands.
	 */
	private final static int LISTENER_PORT = 7878;

	private final static int SOCKET_TIMEOUT = 1000;

	/**
	 * The singleton; set by the constructor and by instantiate, and cleared by release.
	 */
	private static LocalMseCommunicator mInstance;
	private DatagramSocket listenerSocket;

	/**
	 * Static and shared by every instance; written by setLocalAddress and read by the listener
	 * thread on each packet.
	 */
	private static WifiManager wifiManager;
	private static InetAddress localAddress;

	/**
	 * volatile so that closeSockets, called on another thread, stops the listener loop.
	 */
	private volatile boolean continueRun = true;

	public static void setLocalAddress(InetAddress myAddress, WifiManager myManager) {
		localAddress = myAddress;
		wifiManager = myManager;
	}


	LocalMseCommunicator(){
		Thread listenerThread = new Thread() {
			@Override
			public void run() {
				// DatagramSocket.receive cuts datagrams longer than 1000 bytes to the buffer size.
				byte[] buffer = new byte[1000];

				TrafficStats.setThreadStatsTag(1);
				try {
					listenerSocket = new MulticastSocket(LISTENER_PORT);
					listenerSocket.setBroadcast(true);
					// A timeout of 0 makes receive block until a packet arrives or the socket is
					// closed.
					listenerSocket.setSoTimeout(0);
				} catch (IOException e) {
					ItvLog.e(TAG, e.toString());
					if (listenerSocket != null) {
						listenerSocket.close();
					}
					return;
				}

				// closeSockets clears continueRun and closes the socket; the blocked receive then
				// throws, the error is logged and the loop condition ends the thread.
				while(continueRun){
					WifiManager.MulticastLock lock = null;
					try{
						DatagramPacket datagramPacket = null;
						// A Wi-Fi multicast lock is held only around each receive so that
						// broadcast and multicast packets are delivered; finally releases it even
						// when receive fails.
						if (wifiManager != null) {
							lock = wifiManager.createMulticastLock("ITV_SCREEN_LISTENER_PORT");
							lock.acquire();
						}

						datagramPacket = new DatagramPacket(buffer, buffer.length);
						listenerSocket.receive(datagramPacket);

						// While localAddress is null every packet is dropped; otherwise packets
						// from this device's own address are skipped.
						if(localAddress != null && !datagramPacket.getAddress().equals(localAddress)){
							String msg = new String(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength());
							ItvLog.v(TAG, "received " + msg);
							if (mListenerRef != null) {
								OnCommandReceivedListener listener = mListenerRef.get();
								if (listener != null) {
									// A non-null return value from the listener is the reply, sent
									// to the sender's own port rather than LISTENER_PORT.
									String response = listener.onCommandReceived(datagramPacket.getAddress(), msg, LocalMseCommunicator.class);

									if(response != null){
										DatagramPacket responsePacket = new DatagramPacket(response.getBytes(), response.getBytes().length);
										responsePacket.setAddress(datagramPacket.getAddress());
										responsePacket.setPort(datagramPacket.getPort());
										listenerSocket.send(responsePacket);
									}
								}
							}
						}
					}catch (IOException e){
						ItvLog.e(TAG, e.toString());
					} finally {
						if(lock != null) {
							lock.release();
						}
					}
				}
				ItvLog.wtf(TAG, "LISTENER HAS STOPPED");
			}
		};

		listenerThread.start();
		ItvLog.i(TAG, "Listener started");
		mInstance = this;
	}

	
	/**
	 * Each call builds a new communicator and starts another listener thread; the constructor has
	 * already set mInstance by the time it returns.
	 */
	public static void instantiate() {
		mInstance = new LocalMseCommunicator();
	}
	
	/**
	 * Throws until instantiate has run, and again after release.
	 */
	public static LocalMseCommunicator getInstance() throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(LocalMseCommunicator.class.getSimpleName() + " not instantiated");
		}
		return mInstance;
	}

	/**
	 * Returns without sending for a null target. Each call opens its own socket with a 1 s
	 * timeout, and the task closes it after sending.
	 */
	@Override
	public synchronized void sendCommandDelayed(final ItvScreenDevice target, final String command, boolean needsResponse, final int delay) {
		if (target == null) {
			return;
		}
		final InetAddress destinationAddress = target.getAddress();

		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(SOCKET_TIMEOUT);
			socket.setBroadcast(true);
		} catch (SocketException e) {
			if(socket != null){
				ItvLog.d(TAG, "Socket init failed, closing: " + socket.toString());
				socket.close();
			}
			ItvLog.e(TAG, e.toString());
			return;
		}
		try {
			new ParallelTask<DatagramSocket, Void, Void>() {
				@Override
				protected Void doInBackground(DatagramSocket... sockets) {
					try {
						// A delay of 0 must skip the wait, because Object.wait(0) waits without a
						// timeout; otherwise the task waits delay milliseconds unless notified
						// earlier.
						if (delay != 0) {
							// wait() needs the socket's monitor; used here only to delay the send
							synchronized (sockets[0]) {
								sockets[0].wait(delay);
							}
						}
						// If the target has no address nothing is sent, but finally still closes
						// the socket.
						if (destinationAddress != null) {
							DatagramPacket datagramPacket = new DatagramPacket(command.getBytes(), 0, command.getBytes().length, destinationAddress, LISTENER_PORT);
							sockets[0].send(datagramPacket);
							ItvLog.d(TAG, command + " sent to " + destinationAddress.getHostAddress());
						}
					} catch (SocketException e) {
						ItvLog.e(TAG, e.toString());
					} catch (InterruptedException e) {
						ItvLog.e(TAG, e.toString());
					} catch (IOException e) {
						ItvLog.e(TAG, "Unable to send: " + command);
					} finally {
						if(sockets[0] != null){
							sockets[0].close();
						}
					}
					return null;
				}
			}.exec(socket);
		} catch (Exception e) {
			// If the task cannot be started, the socket it would have closed is closed here.
			ItvLog.e(TAG, e.toString());
			socket.close();
		}
	}
	
	private void closeSockets() {
		continueRun = false;
		if (listenerSocket != null) {
			listenerSocket.close();
		}
	}
	
	/**
	 * Stops the listener and drops the singleton, so getInstance throws until instantiate is
	 * called again.
	 */
	public static void release() {
		if (mInstance != null) {
			mInstance.closeSockets();
		}
		mInstance = null;
	}

	@Override
	public void cleanup() {

	}
	
	public static boolean isInstantiated() {
		return mInstance != null;
	}

}
