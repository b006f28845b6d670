// Stand-in for the vivo push SDK's UPSNotificationMessage: a pushed notification.
package com.vivo.push.model;

/**
 * Empty here, unlike the SDK's message, which gives its title and content.
 */
public class UPSNotificationMessage {
}
