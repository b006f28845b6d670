// Stand-in for the Meizu push SDK's UnRegisterStatus: the result of unregistering.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
