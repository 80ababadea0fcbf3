// Stand-in for Google Play services' GoogleApiClient (its client library needs the Google Play
// services app on a device, which these machines lack). Here connect() always succeeds and posts
// onConnected(null) to each registered callback on the main looper, every time.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one client whose connect posts onConnected(null) to each registered callback on the main
 * looper.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected;

    /**
     * Here connect always succeeds, whereas Google Play services' client can fail and call its
     * onConnectionFailed listeners, which this builder drops.
     */
    public void connect() {
        connected = true;
        Handler handler = new Handler(Looper.getMainLooper());
        for (final ConnectionCallbacks c : new ArrayList<>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    c.onConnected(null);
                }
            });
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks c) {
        callbacks.remove(c);
    }
}
