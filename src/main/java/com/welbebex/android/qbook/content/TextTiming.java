package com.welbebex.android.qbook.content;

/**
 * One word of a text element's narration (a text_timings row): when it is spoken, in seconds from
 * the start of the narration audio, and where it sits in the text, in characters.
 */
public class TextTiming extends AbstractQbookObject {

    private static final long serialVersionUID = 1001001001005L;

    private final Element element;
    private final String name;
    private final double start;
    private final double duration;
    private int location;
    private int length;
    private final int executionTime;
    private final String command;

    public TextTiming(int id, Element element, String name, double start, double duration,
            int location, int length, int executionTime, String command) {
        super(id);
        this.element = element;
        this.name = name;
        this.start = start;
        this.duration = duration;
        this.location = location;
        this.length = length;
        this.executionTime = executionTime;
        // Callers call toLowerCase() on the command, so a NULL column becomes "".
        this.command = command != null ? command : "";
    }

    public String getName() {
        return name;
    }

    public double getStart() {
        return start;
    }

    /**
     * The word ends at getStart() + getDuration().
     */
    public double getDuration() {
        return duration;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getCommand() {
        return command;
    }
}
