/*
 * Loads a key-code remapping table from keymap.txt in the public Downloads folder when the
 * singleton is built, and registers it with the app through instantiate(). Each usable line has
 * the form "from|to", for example "23|66", and remap() then turns key code 23 into 66. Key codes
 * without an entry pass through unchanged.
 */
package com.vallenex.android.keymappings;

import android.os.Environment;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class KeyMapperManager implements Singleton {

    private static final String TAG = KeyMapperManager.class.getSimpleName();

    private final SparseIntArray mappings = new SparseIntArray();

    private KeyMapperManager() throws InstantiationException {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "keymap.txt")))) {

            // Reading stops at end of file or at the first empty line, so entries after a blank
            // line are never loaded.
            for (String line = reader.readLine(); line != null && !line.equals(""); line = reader.readLine()) {
                // Lines without a "|" are skipped silently.
                if (line.contains("|")) {
                    int delimiter = line.indexOf("|");

                    // The line is split at the first "|", so "23|66|1" leaves "66|1" on the right;
                    // that fails to parse and is only logged. Surrounding spaces also make
                    // Integer.valueOf fail.
                    String keyCode = line.substring(0, delimiter);
                    String mScreenKeyCode = line.substring(delimiter + 1);

                    try {
                        // append is fastest for ascending keys and falls back to put otherwise, so
                        // for a repeated key the later line wins.
                        mappings.append(Integer.valueOf(keyCode), Integer.valueOf(mScreenKeyCode));
                    } catch (NumberFormatException e) {
                        ItvLog.d(TAG, "could not import " + line + " reason " + e.toString());
                    }
                }
            }

        } catch (IOException e) {
            // A missing or unreadable file makes construction fail, so instantiate() throws and
            // never registers the manager.
            throw new InstantiationException("could not instantiate KeyMapperManager " + e.toString());
        }
    }

    public static void instantiate() throws InstantiationException {
        ItvFusionApp.onSingletonInstantiated(new KeyMapperManager());
    }

    @Override
    public void cleanup() {

    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    public int remap(KeyEvent event) {
        // The event's own key code is the default for keys without an entry.
        return mappings.get(event.getKeyCode(), event.getKeyCode());
    }
}
