/*
 * Holds how a user may interact with one element: whether it can be played, stopped or dragged,
 * its priority, and a command string. All values are set in the constructor and there are no
 * setters, so they stay as given.
 */
package com.welbebex.android.qbook.content;

public class BasicInteraction extends AbstractQbookObject {
	private Element element = null;
	private boolean playable;
	private boolean stoppable;
	private boolean draggable;
	private int priority;
	private String command = null;


	private static final long serialVersionUID = 1001001001007L;
	

	public BasicInteraction(int id, Element element, boolean playable,
			boolean stoppable, boolean draggable, int priority, String command) {
		super(id);
		this.element = element;
		this.playable = playable;
		this.stoppable = stoppable;
		this.draggable = draggable;
		this.priority = priority;
		this.command = command;
	}


	public Element getElement() {
		return element;
	}


	public boolean isPlayable() {
		return playable;
	}


	public boolean isStoppable() {
		return stoppable;
	}


	public boolean isDraggable() {
		return draggable;
	}


	public int getPriority() {
		return priority;
	}


	public String getCommand() {
		return command;
	}
	


}
