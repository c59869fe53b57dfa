/*
 * Checks what the app declares in its manifest: the launcher activity and the application class.
 * It also checks the search setup, in which both main activities take ACTION_SEARCH with
 * R.xml.searchable as metadata and the suggestion authority resolves to the search provider.
 */
package com.vallenex.android.itvfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.manifest.AndroidManifest;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherIsInitializerAndApplicationIsApp() throws Exception {
        PackageManager pm = app.getPackageManager();
        // setPackage limits the match to this app's own launcher activity.
        ResolveInfo launcher = pm.resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals("com.vallenex.android.itvfusion.devices.Initializer", launcher.activityInfo.name);
        // robolectric.properties runs the framework Application, so the name is read from the manifest itself
        AndroidManifest manifest = new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null);
        // The manifest path is relative to the working directory, so the test has to run from the
        // module directory.
        assertEquals("com.vallenex.android.itvfusion.devices.shared.App", manifest.getPackageName() + manifest.getApplicationName());
    }

    @Test
    public void searchGoesToTheMainScreensAndSuggestionsToTheProvider() throws Exception {
        PackageManager pm = app.getPackageManager();
        for (String main : new String[]{"devices.phones.MainActivity", "devices.tablets.MainActivity"}) {
            Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(app, "com.vallenex.android.itvfusion." + main);
            assertNotNull(main, pm.resolveActivity(search, 0));
            // GET_META_DATA is needed for metaData to be filled in; without it the lookup below
            // would have nothing to read.
            ActivityInfo info = pm.getActivityInfo(search.getComponent(), PackageManager.GET_META_DATA);
            assertEquals(R.xml.searchable, info.metaData.getInt("android.app.searchable"));
        }
        // The authority comes from the string resource, so the manifest's provider entry and that
        // resource must agree.
        ProviderInfo provider = pm.resolveContentProvider(app.getString(R.string.search_provider_authority), 0);
        assertEquals("com.vallenex.android.SearchContentProvider", provider.name);
    }
}
