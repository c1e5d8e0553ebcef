/*
 * Stand-in for Google Play services' GoogleCloudMessaging (GCM push). register answers a
 * registration id made from the sender id and the app's package; an empty sender id throws
 * IOException. getMessageType answers the intent's message_type extra, else MESSAGE_TYPE_MESSAGE.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) { this.context = context; }

	public static GoogleCloudMessaging getInstance(Context context) { return new GoogleCloudMessaging(context); }

	public String register(String senderId) throws IOException
	{
		if (senderId == null || senderId.isEmpty()) throw new IOException("INVALID_SENDER");
		return senderId + ":" + context.getPackageName();
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
