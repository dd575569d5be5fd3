/*
 * Prints the opening screen's title and texts to standard output so the start can be read without
 * a device; it asserts nothing.
 */
package com.lorsatra.loadmaxx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here (mvn -q test -Dtest=Launcher), and
 * prints the screen it opens on: its title, then the texts and buttons it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        AppHost host = AppHost.start();
        System.out.println("Screen: " + host.screen().getTitle());
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
    }
}
