/*
 * Builds a platform Notification through Notification.Builder from the values a
 * NotificationBuilder gathered; a single shared instance, impl, does this work.
 */
package com.qihoo.utils.notification;

import android.app.Notification;

public class NotificationHelper {

	static final NotificationHelper impl = new NotificationHelper();

	Notification build(NotificationBuilder builder) {
		Notification notification = new Notification.Builder(builder.context)
				.setSmallIcon(builder.notification.icon)
				.setWhen(builder.notification.when)
				.setContentTitle(builder.title)
				.setContentText(builder.contentText)
				.setContentIntent(builder.contentIntent)
				.setProgress(builder.progressMax, builder.progress, builder.progressIndeterminate)
				.build();
		// OR-ing keeps the flags build() set and adds the builder's own.
		notification.flags |= builder.notification.flags;
		return notification;
	}
}
