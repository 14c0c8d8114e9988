package com.torsavo.pass;

import static org.robolectric.Shadows.shadowOf;

import com.torsavo.pass.client.MYClientActivity;

import org.junit.Test;

/** The start: mvn -B test -Dtest=LaunchApp runs the app from its launcher activity against PassServer. */
public class LaunchApp extends MYPassHost {

    @Test
    public void launch() throws Exception {
        // openClient goes through the launcher, so activation is posted before the page loads.
        MYClientActivity client = openClient();
        // Prints null when no activation came within ten seconds.
        System.out.println("Activation recorded: " + server.nextActivation());
        System.out.println("Login page loaded: " + shadowOf(client.webView).getLastLoadedUrl());
    }
}
