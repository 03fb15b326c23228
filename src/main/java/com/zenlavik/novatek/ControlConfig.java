/*
 * Settings handed to NovatekControl; each instance creates its own Connection.
 */
package com.zenlavik.novatek;

import com.zenlavik.util.Connection;

public class ControlConfig {
    /**
     * The link on which the camera pushes its notifications.
     */
    public Connection connection = new Connection();
}
