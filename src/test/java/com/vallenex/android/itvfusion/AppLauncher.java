package com.vallenex.android.itvfusion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.BackendServer;

/**
 * The start: `mvn -q test -Pstart` (or -Dtest=AppLauncher). Starts the back-end stand-in on 127.0.0.1, then the
 * manifest's launcher activity with the real App, and follows the activities the app starts itself, as on a device
 * (Initializer goes on to the login screen). Prints the view tree and the stand-in's address (to type as the server
 * when the login screen shows that field) and the page a web view loaded, and writes target/screenshots/launcher.png. -Dport=N keeps the
 * stand-in on a given port (the web sign-in build, -Pwebsignin, sets one: its sign-in page is the stand-in's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppLauncher {

    /**
     * NATIVE graphics makes draw() paint real pixels for the screenshot. The qualifiers give a 411
     * x 731 dp phone screen, 822 x 1462 px at xhdpi (2x).
     */
    @Test
    public void start() throws Exception {
        // Without -Dport this passes 0, and the address is only known from server.address().
        BackendServer server = new BackendServer(Integer.getInteger("port", 0)).start();
        // The finally stops the server even when launching an activity fails.
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() runs create, start and resume. visible() attaches the window so the views
            // are measured and laid out, which the screenshot needs.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().visible().get();
            System.out.println("Started " + activity.getClass().getName() + " in application " + app.getClass().getName());
            // Follows at most 5 started activities. It stops at the first hop that started none,
            // or one named only by action.
            for (int hops = 0; hops < 5; hops++) {
                // Idling first lets starts the activity posted to the main thread take place
                // before they are read.
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().visible().get();
                System.out.println("Then " + activity.getClass().getName());
            }
            // The last activity's posted work runs before its tree is printed.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            print(root, "");
            View serverField = root.findViewById(R.id.login_server);
            System.out.println("Back-end stand-in: " + server.address() + (serverField != null && serverField.isShown()
                    ? "  (type it as the server on the login screen)" : ""));
            System.out.println("Screenshot: " + screenshot(root, "launcher"));
        } finally {
            server.stop();
        }
    }

    /**
     * Prints one line per view, depth first and two spaces deeper per level. Each line has the id
     * name, the text, a web view's URL, and the visibility when not visible.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids made at runtime have no entry name, and the lookup throws. The number is
                // printed instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            line.append(" loaded ").append(((WebView) view).getUrl());
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    static File screenshot(View root, String name) throws Exception {
        // createBitmap rejects a zero width or height, so the root has to be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is made absolute so the printed one works from any directory.
        return file.getAbsoluteFile();
    }
}
