// Stand-in for the MoPub ad SDK's banner error code: the stand-in banner never fails, so it has no values.
package com.mopub.mobileads;

public enum MoPubErrorCode {
}
