/*
 * A singleton that hands out a new Exchanger on each call; the name argument has no effect on the
 * result.
 */
package com.evrevia.app;

public class AppExchange {
    private static final AppExchange INSTANCE = new AppExchange();

    public static AppExchange getInstance() {
        return INSTANCE;
    }

    public Exchanger getExchanger(String name) {
        return new Exchanger();
    }
}
