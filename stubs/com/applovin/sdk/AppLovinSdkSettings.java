// Stand-in for the AppLovin SDK's AppLovinSdkSettings (defaults only).
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
