package com.torsavo.pass;

import static org.robolectric.Shadows.shadowOf;

import com.torsavo.pass.client.MYClientActivity;
import com.torsavo.pass.client.MYMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start: mvn -B test -Dtest=LaunchApp runs the app from its launcher activity against PassServer. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private static PassServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PassServer(new File("target"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launch() throws Exception {
        MYMainActivity main = Robolectric.buildActivity(MYMainActivity.class).setup().get();
        MYClientActivity client = Robolectric.buildActivity(MYClientActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        System.out.println("Activation recorded: " + server.nextActivation());
        System.out.println("Login page loaded: " + shadowOf(client.webView).getLastLoadedUrl());
    }
}
