package br.com.fenrofen.rbt;

import org.junit.After;

/** A test of the app: at its end the app's process ends, its activities and services going with it. */
public abstract class AppTest {

    @After
    public void endTheApp() {
        AppHost.end();
        AppHost.awaitBackgroundTasks();
    }
}
