package com.welbebex.android.qbook.events;

/**
 * Posted on the event bus when a recording is to be finished and saved.
 */
public class FinishRecordingEvent {
}
