// Stand-in for the ad network's SDK (not served): only what MainActivity uses. It never shows an ad.
package com.facebook.ads;

public interface Ad {
}
