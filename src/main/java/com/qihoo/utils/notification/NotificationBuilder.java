/*
 * Collects notification settings for NotificationHelper.impl, which builds the final Notification
 * in build. Setters return the builder so calls can be chained. Icon, time and flags are written
 * straight into the wrapped Notification, while title, text, intents and progress wait in fields
 * for the helper to read.
 */
package com.qihoo.utils.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationBuilder {

	Context context;
	Notification notification;
	RemoteViews contentView;
	CharSequence title;
	CharSequence contentText;
	PendingIntent contentIntent;
	PendingIntent deleteIntent;
	Bitmap largeIcon;
	CharSequence ticker;
	boolean showWhen;

	int progress;
	int progressMax;
	boolean progressIndeterminate;
	CharSequence subText;
	int number;

	int priority;
	ArrayList actions;
	NotificationStyle style;

	public NotificationBuilder(Context context) {
		this.actions = new ArrayList();
		this.notification = new Notification();
		this.context = context;
		// Defaults: the posting time is now, sound uses the default stream, and priority is the
		// default level.
		this.notification.when = System.currentTimeMillis();
		this.notification.audioStreamType = Notification.STREAM_DEFAULT;
		this.priority = Notification.PRIORITY_DEFAULT;
	}

	/**
	 * Sets or clears one flag bit without touching the others; for example, flags 0x02 set with
	 * mask 0x10 become 0x12, and clearing 0x10 again returns 0x02.
	 */
	private void setFlag(int mask, boolean value) {
		if (value) {
			this.notification.flags |= mask;
			return;
		}
		this.notification.flags &= ~mask;
	}

	public Notification build() {
		return NotificationHelper.impl.build(this);
	}

	public NotificationBuilder setSmallIcon(int icon) {
		this.notification.icon = icon;
		return this;
	}

	/**
	 * The three values are stored as given, with no range checks.
	 */
	public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
		this.progressMax = max;
		this.progress = progress;
		this.progressIndeterminate = indeterminate;
		return this;
	}

	/**
	 * Replaces the time of construction that the constructor recorded.
	 */
	public NotificationBuilder setWhen(long when) {
		this.notification.when = when;
		return this;
	}

	public NotificationBuilder setContentIntent(PendingIntent intent) {
		this.contentIntent = intent;
		return this;
	}

	public NotificationBuilder setContentTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	public NotificationBuilder setOngoing(boolean ongoing) {
		this.setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
		return this;
	}

	public NotificationBuilder setContentText(CharSequence text) {
		this.contentText = text;
		return this;
	}

	public NotificationBuilder setOnlyAlertOnce(boolean onlyAlertOnce) {
		this.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, onlyAlertOnce);
		return this;
	}

	public NotificationBuilder setAutoCancel(boolean autoCancel) {
		this.setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
		return this;
	}
}
