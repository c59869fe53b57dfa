/*
 * Declares the edge-server communicator: the shared Communicator calls plus a login that sends
 * headers and parameters to a URL, registered as a Singleton.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

interface EdgeCommunicator extends Communicator, Singleton {
    String TAG = EdgeCommunicator.class.getSimpleName();

    HttpResponse login(URL url, Map<String, String> headers, Map<String, String> parameters) throws IOException;
}
