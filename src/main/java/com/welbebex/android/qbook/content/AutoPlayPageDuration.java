package com.welbebex.android.qbook.content;

/**
 * For one page number: the text element whose narration is the longest, and that length in
 * seconds (the sum of its text_timings durations).
 */
public class AutoPlayPageDuration extends AbstractQbookObject {

    private static final long serialVersionUID = 1001001001011L;

    private final int elementId;
    private final double duration;

    /**
     * @param id the page number
     */
    public AutoPlayPageDuration(int id, int elementId, double duration) {
        super(id);
        this.elementId = elementId;
        this.duration = duration;
    }

    public int getElementId() {
        return elementId;
    }

    public double getDuration() {
        return duration;
    }
}
