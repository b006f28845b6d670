// Stand-in for the Xiaomi push SDK's MiPushMessage: a pushed message.
package com.xiaomi.mipush.sdk;

/**
 * Empty here, unlike the SDK's message, which gives its content, title and description.
 */
public class MiPushMessage {
}
