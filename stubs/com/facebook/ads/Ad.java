// Stand-in for the Audience Network SDK (not rebuilt here): any ad.
package com.facebook.ads;

public interface Ad {
}
