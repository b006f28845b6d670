// Stand-in for the Meizu push SDK's MzPushMessage: a pushed notification.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
}
