// Stand-in for the Kepler SDK's callback; the SDK is served by no registry.
package com.kepler.jd.Listener;

public interface OpenAppAction {
    void onStatus(int status, String url);
}
