/*
 * Holds the connection settings for one ONVIF session as plain fields with getters and setters,
 * defaulting to empty strings and port 0. MediaOnvif.Open copies a caller's instance through the
 * copy constructor. The worker then reads the IP address, TCP port, path, user and password from
 * that copy when opening the native connection, and print logs the values with a non-empty
 * password masked.
 */
package vxg.mediaonvif.sdk;

import android.util.Log;

public class MediaOnvifConfig {

    private static final String TAG = "MediaOnvifConfig";

    // Connection settings
    private String connectionUrl = ""; // URL to connect
    private String connectionIP_ADDRESS = ""; // IP
    /**
     * 0 until set, and passed to native open unchanged, with no range check here.
     */
    private int connectionTCP_PORT = 0; // port
    private String connectionPath = ""; // path
    private String connectionUser = ""; // login
    private String connectionPassword = ""; // password

    public MediaOnvifConfig() {
        resetToDefault();
    }

    /**
     * Copies each field; a null argument throws NullPointerException on the first read.
     */
    public MediaOnvifConfig(MediaOnvifConfig config) {
        connectionUrl = config.connectionUrl;
        connectionIP_ADDRESS = config.connectionIP_ADDRESS;
        connectionTCP_PORT = config.connectionTCP_PORT;
        connectionPath = config.connectionPath;
        connectionUser = config.connectionUser;
        connectionPassword = config.connectionPassword;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public String getconnectionIP_ADDRESS() {
        return connectionIP_ADDRESS;
    }

    public void setconnectionIP_ADDRESS(String connectionIP_ADDRESS) {
        this.connectionIP_ADDRESS = connectionIP_ADDRESS;
    }

    public int getconnectionTCP_PORT() {
        return connectionTCP_PORT;
    }

    public void setconnectionTCP_PORT(int connectionTCP_PORT) {
        this.connectionTCP_PORT = connectionTCP_PORT;
    }

    public String getconnectionPath() {
        return connectionPath;
    }

    public void setconnectionPath(String connectionPath) {
        this.connectionPath = connectionPath;
    }

    public String getconnectionUser() {
        return connectionUser;
    }

    public void setconnectionUser(String connectionUser) {
        this.connectionUser = connectionUser;
    }

    public String getconnectionPassword() {
        return connectionPassword;
    }

    public void setconnectionPassword(String connectionPassword) {
        this.connectionPassword = connectionPassword;
    }

    /**
     * Restores the same values the field initializers give, so a reset object matches a newly
     * built one.
     */
    public void resetToDefault() {
        connectionUrl = "";
        connectionIP_ADDRESS = "";
        connectionTCP_PORT = 0;
        connectionPath = "";
        connectionUser = "";
        connectionPassword = "";
    }

    public void print() {
        // An empty or null password is logged as is, since only a non-empty one is replaced by
        // asterisks.
        Log.d(TAG, "OnvifConfig: ");
        Log.d(TAG, "\tconnectionUrl: " + this.connectionUrl);
        Log.d(TAG, "\tconnectionIP_ADDRESS: " + this.connectionIP_ADDRESS);
        Log.d(TAG, "\tconnectionTCP_PORT: " + this.connectionTCP_PORT);
        Log.d(TAG, "\tconnectionPath: " + this.connectionPath);
        Log.d(TAG, "\tconnectionUser: " + this.connectionUser);
        // The password itself is never logged
        Log.d(TAG, "\tconnectionPassword: "
                + (this.connectionPassword != null && !this.connectionPassword.isEmpty() ? "******" : this.connectionPassword));
    }

}
