/*
 * Holds the playback settings of one animation on an element: the frame interval, whether it loops
 * and the wait between loops, whether it freezes on its last frame, and whether it starts by
 * itself. The constructor sets every value and the getters only read them. The fields are
 * package-visible, so other classes in this package can still change them.
 */
package com.welbebex.android.qbook.content;

public class AnimationOption extends AbstractQbookObject {
	Element element = null;

	int frameInterval;
	boolean loop;
	int loopInterval;
	boolean freezesWhenDone;
	boolean autoStart;
	
	private static final long serialVersionUID = 1001001001003L;
	
	/**
	 * isLoop becomes the loop flag.
	 */
	public AnimationOption(int id, Element element, int frameInterval, 
			boolean isLoop, int loopInterval, boolean freezesWhenDone, boolean autoStart){
		super(id);
		this.element = element;
		this.frameInterval = frameInterval;
		this.loop = isLoop;
		this.loopInterval = loopInterval;
		this.freezesWhenDone = freezesWhenDone;
		this.autoStart = autoStart;
		
	}

	public Element getElement() {
		return element;
	}

	public int getFrameInterval() {
		return frameInterval;
	}

	public boolean isLoop() {
		return loop;
	}

	public int getLoopInterval() {
		return loopInterval;
	}

	public boolean isFreezesWhenDone() {
		return freezesWhenDone;
	}

	public boolean isAutoStart() {
		return autoStart;
	}
	
}
