// Stand-in for the Kepler SDK's attach parameters; the SDK is served by no registry.
package com.kepler.jd.sdk.bean;

public class KeplerAttachParameter {
}
