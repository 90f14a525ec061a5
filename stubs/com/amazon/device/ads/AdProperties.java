// Stand-in for the Amazon Mobile Ads SDK's AdProperties, what a loaded ad reports about itself.
package com.amazon.device.ads;

public class AdProperties {
    AdProperties() {
    }
}
