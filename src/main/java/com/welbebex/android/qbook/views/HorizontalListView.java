package com.welbebex.android.qbook.views;

/**
 * Only the type of an unused field of QbookMainActivity.
 */
public class HorizontalListView {
}
