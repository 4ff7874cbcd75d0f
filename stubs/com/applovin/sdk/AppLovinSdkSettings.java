// Stand-in for the AppLovin SDK, an outside ad service: the app's SDK settings, which the stand-in
// does not read.
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
