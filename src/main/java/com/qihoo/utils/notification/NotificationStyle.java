/*
 * Declares an empty public class with no fields or methods.
 */
package com.qihoo.utils.notification;

public class NotificationStyle {
}
