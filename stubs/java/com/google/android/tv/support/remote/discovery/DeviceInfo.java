// Stands in for the TV remote library (com.google.android.tv.support.remote), which no registry
// serves: a TV found on the network, kept as a URI tcp://host:port?name=... so that it survives
// being saved as a string.
package com.google.android.tv.support.remote.discovery;

import android.net.Uri;

public class DeviceInfo {

    private final Uri uri;
    private final String name;

    private DeviceInfo(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    static DeviceInfo of(String host, int port, String name) {
        return new DeviceInfo(new Uri.Builder().scheme("tcp").encodedAuthority(host + ":" + port)
                .appendQueryParameter("name", name).build(), name);
    }

    public static DeviceInfo fromUri(Uri uri) {
        return new DeviceInfo(uri, uri.getQueryParameter("name"));
    }

    public Uri getUri() {
        return uri;
    }

    public CharSequence getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceInfo && uri.equals(((DeviceInfo) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + uri.getAuthority() + ")";
    }
}
