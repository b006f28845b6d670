// Stand-in for the Meizu push SDK's SubTagsStatus: the result of setting tags.
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
}
