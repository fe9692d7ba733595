package com.sysatro;

/** A message the widget service queues for page script (widget.onmessage drains it). */
interface IMessage {
	int getMessageId();
	String getMessageData();
}
