/*
 * Immutable login entry for one router, with brand, model, username and password, which the router
 * list shows and filters on.
 */
package com.jaldelio.wifirouter.model;

/** The factory login of one router model. */
public class RouterData {
    public final String brand;
    public final String model;
    public final String username;
    public final String password;

    public RouterData(String brand, String model, String username, String password) {
        this.brand = brand;
        this.model = model;
        this.username = username;
        this.password = password;
    }
}
