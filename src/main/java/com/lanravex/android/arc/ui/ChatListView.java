/*
 * Rows stack from the bottom edge and every data change scrolls to the last row, so a short chat
 * sits at the bottom and a long one follows new messages.
 */
package com.lanravex.android.arc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The chat's message list; it keeps the newest message in view. */
public class ChatListView extends ListView {

	public ChatListView(Context context) {
		this(context, null);
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
		setStackFromBottom(true);
	}
}
