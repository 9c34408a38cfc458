package br.com.fenrofen.rbt;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here, as the Android launcher would, against the backend
 * stand-in already running on localhost:8089 (see the README), on a device with a few contacts. Each
 * screen reached is printed with its fragment and visible texts and saved under target/screens/; once
 * the app has settled, each screen of its stack, bottom first, is printed and saved again as it stands
 * then.
 */
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Session {
        @Test
        public void start() {
            AppHost host = new AppHost();
            host.screens = new File("target/screens");
            host.screens.mkdirs();
            // The device's phone book, as a phone has one.
            PhoneContacts.install(new String[]{"Ana Lopez", "987654322"}, new String[]{"Bruno Diaz", "987654323"},
                    new String[]{"Carla Ruiz", "+51 987 654 324"});
            host.open(AppHost.launcherIntent());
            host.settle(6000, 60000);
            for (Activity activity : host.stack()) {
                host.save("SETTLED", activity);
            }
        }
    }
}
