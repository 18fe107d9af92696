/*
 * Represents a book page whose elements, event triggers and viewports are read from the book
 * database on first request and cached. Each loader returns early once its list is non-null, so
 * the page is queried only once unless unloadElements clears the elements. Element rows are
 * filtered by page id and filter name; for comic books they are also joined with parallax and
 * group data, and setElements derives the parallax subset. Group order drives a step-by-step
 * reveal: resetViewGroups hides grouped views, each ShowNextGroup call shows the next group and
 * shows the right arrow at the last group, and showAllItems shows everything.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.activities.QbookMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a page of a book and is a container of its visible elements.
 */
public class Page extends AbstractVisibleQBookObject {

	private static final long serialVersionUID = 1001001001010L;
	/**
	 * Rows are ordered by z_order and then loading_priority, both descending. loadElements reads
	 * the first thirteen columns by position, so the elements table's leading columns must stay in
	 * that order.
	 */
	private static final String ELEMENTS_SQL_STR = "SELECT * FROM elements e, elements_filters ef, filters f WHERE page_id = ? AND f.name = ? AND e.id = ef.element_id AND f.id=ef.filter_id  ORDER BY z_order desc, loading_priority desc";
	/**
	 * The left joins keep elements that have no comic effect or group row; ifnull turns those gaps
	 * into 0 for parallax and -1 for groupOrder.
	 */
	private static final String ELEMENTS_SQL_STR_COMICS = "SELECT e.*, ef.*, f.*, ifnull(ce.[parallaxEnabled], 0) as parallaxEnabled , ifnull(ce.[parallaxIntensity],0) as parallaxIntensity, ifnull(eg.[group_order],-1) as groupOrder FROM elements e, elements_filters ef, filters f left join comics_effects ce on e.id = ce.element_id left join element_group eg on e.[id] = eg.[element_id] and eg.[page_id] = e.page_id WHERE e.page_id = ? AND f.name = ? AND e.id = ef.element_id AND f.id=ef.filter_id ORDER BY z_order DESC, loading_priority DESC";
	/**
	 * select viewports from current page
	 */
	private static final String VIEWPORTS_SQL_STR = "select id, page_id, identifier, x, y, width, height from viewports where page_id = ?";
	
	/**
	 * selects all event triggers which are contained in this page
	 */
	private static final String EVENTS_TRIGGERS_SQL_STR = "select event_trigger_options.autostart, event_trigger_options.repeat, event_trigger_options.target_identifiers, event_trigger_options.options from event_trigger_options, elements, pages, elements_filters, filters where elements.id = event_trigger_options.element_id "
            + " and elements.page_id = pages.id and pages.id = ? AND filters.name = ? AND elements.id = elements_filters.element_id AND filters.id=elements_filters.filter_id ";

	private Book book;
	/**
	 * Null means not loaded; loadElements uses this as its guard and unloadElements resets it.
	 */
	private List<Element> elements = null;
	/**
	 * Null until loadEventTriggers runs; an empty list means it ran and found nothing.
	 */
	private List<EventTriggerOption> eventTriggers = null;
	/**
	 * Contains the viewports of this page. Null until the viewports are loaded.
	 */
	public List<Viewport> viewPorts = null;
	private int pageNr;
	/**
	 * Subset of elements with parallax enabled; it is rebuilt on every setElements call.
	 */
	private List<Element> parallaxElements = null;
	private String additionalInfo = "";
	/**
	 * Highest group order seen among loaded comic elements. It only grows and is not reset by
	 * unloadElements.
	 */
	private int maxGroupOrder = 0;
	/**
	 * -1 means no group is shown yet; ShowNextGroup increments before revealing, so the first call
	 * shows group 0.
	 */
	private int currentGroupOrder = -1;

	Page(int id, String identifier, Book book, int pageNr, double scaleFactor,
			double x, double y, double width, double height, String additionalInfo) {
		super(id, identifier, scaleFactor, x, y, width, height);
		this.book = book;
		this.pageNr = pageNr;
		this.additionalInfo = additionalInfo;
	}

	public Book getBook() {
		return book;
	}

	public List<EventTriggerOption> getEventTriggers() {
		return eventTriggers;
	}

	public int getPageNr() {
		return pageNr;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * Exact, case-sensitive match on the page's additional info.
	 */
	public boolean isVideoPage() {
		return additionalInfo.equals("video_page");
	}

	public List<Element> getElements() {
		return elements;
	}

	/**
	 * Iterates the list, so it must be non-null; the parallax subset is computed once here and
	 * does not follow later changes to the list.
	 */
	public void setElements(List<Element> elements) {
		this.elements = elements;
		List<Element> temp = new ArrayList<Element>();
		for (Element e : elements) {
			if (e.getIsParallax())
				temp.add(e);
		}
		this.parallaxElements = temp;

	}

    /**
     * Loads all elements
     * 
     * @param activity if this parameter is provided, then specific actions for some elements get executed.
     *                 e.g. a video element gets set as float video element of the activity
     * @param filterString the current string of the filter
     */
    public void loadElements(SQLiteDatabase database, String filterString,
            QbookMainActivity activity) {

        // When the elements are already loaded, nothing is reread and the activity is not handed a
        // float video element again.
        if (this.elements != null)
            return;
        // Chooses the comic query, which adds the parallax and group columns read below.
        Boolean isComic = com.welbebex.android.qbook.QBookApplication.getConfigManager().isComic();
        Log.d("Page:", "Load Elements for page number " + this.pageNr + " Page ID : " + this.getId());
        Cursor result;

        if (isComic)
            result = database.rawQuery(ELEMENTS_SQL_STR_COMICS, new String[] {
                    String.valueOf(this.getId()), filterString });                  
        else
            result = database.rawQuery(ELEMENTS_SQL_STR, new String[] {
                    String.valueOf(this.getId()), filterString });
		
		List<Element> tmpElements = new ArrayList<Element>();
		while (result.moveToNext()) {
			// Positional reads rely on the elements table's columns coming first in both SELECT *
			// and e.*.
			int elementId = result.getInt(0);
			String elementIdentifier = result.getString(1);
			int elementType = result.getInt(2);
			int pageId = result.getInt(3);
			int elementZOrder = result.getInt(4);
			// Elements inherit the page's scale factor, not a value from the row.
			double scaleFactor = this.scaleFactor;
			double elementX = result.getDouble(5);
			double elementY = result.getDouble(6);
			double elementWidth = result.getDouble(7);
			double elementHeight = result.getDouble(8);
			double rotation = result.getDouble(9);
			int loadingPriority = result.getInt(10);
			double alpha = result.getDouble(11);
            boolean forIpadOnly = result.getInt(12) != 0;
            String additionalInfo = result.getString(result.getColumnIndex("additional_info"));
            int colIndex = result.getColumnIndex("parent_element_id");
            // Index 0 is the id column, so a real match is above 0; a missing column gives -1,
            // which leaves parentElementId at 0.
            int parentElementId = colIndex > 0 ? result.getInt(colIndex) : 0;
            boolean isParallax = false;
            int maxParallaxIntensity = 0;
            int groupOrder = 0;
            if (isComic) {
                colIndex = result.getColumnIndex("parallaxEnabled");
                // Only a stored value of exactly 1 enables parallax.
                isParallax = colIndex > 0 && result.getInt(colIndex) == 1;
                colIndex = result.getColumnIndex("parallaxIntensity");
                maxParallaxIntensity = colIndex > 0 ? result.getInt(colIndex) : 0;
                colIndex = result.getColumnIndex("groupOrder");
                // From the comic query this is -1 for an element with no group row; on the
                // non-comic path groupOrder stays 0.
                groupOrder = colIndex > 0 ? result.getInt(colIndex) : 0;
                // For example, elements in groups 0, 1 and 2 leave maxGroupOrder at 2.
                if (groupOrder > this.maxGroupOrder)
                    this.maxGroupOrder = groupOrder;
            }

            // Keeps only rows whose page_id column matches this page.
            if (this.getId() == pageId) {
                if (elementId == 8934) {
                    Log.i("KIWA_I", "debug here");
                }
                Element element = new Element(elementId, elementIdentifier, elementType, this,
                        elementZOrder, scaleFactor, elementX, elementY, elementWidth, elementHeight,
                        rotation, loadingPriority, alpha, forIpadOnly, additionalInfo, isParallax,
                        maxParallaxIntensity, groupOrder, parentElementId);

                // An asset failure is only logged and the element is still added, so a page can
                // hold elements whose assets did not load.
                try {
                    element.loadAssets(database);
                    Log.i("KIWA_I", "loadAssets finished: pageid:" + this.getId() + " elementid:"
                            + element.getId());
                } catch (Exception e) {
                    Log.i("KIWA_I", "Error loading element assets: " + e.getMessage());
                }
                // Each element that matches is kept. A partial video holder, or a video zone on a
                // video page, is also handed to the activity when one is given.
                tmpElements.add(element);

                // 201: float video player, 200: video player
                if ((element.getType() == Element.TYPE_PARTIAL_VIDEO_HOLDER || (element.getType() == Element.TYPE_VIDEO_ZONE && isVideoPage()))
                        && activity != null)
                    activity.setFloatVideoElement(element);
            }
		}
		result.close();
		this.setElements(tmpElements);

	}
	
    /**
     * Loads all event triggers for this page
     */
	public void loadEventTriggers(SQLiteDatabase database, String filterString,
			QbookMainActivity activity) {
		// Returns early after the first load, even when that load found no triggers.
		if (this.eventTriggers != null)
			return;

		Cursor result;

        result = database.rawQuery(EVENTS_TRIGGERS_SQL_STR, new String[] {
                String.valueOf(this.getId()), filterString });
		List<EventTriggerOption> tmpEvent = new ArrayList<EventTriggerOption>();

        while (result.moveToNext()) {
            // autostart and repeat count as true only when stored as 1.
            Boolean timelineEnabled = result.getInt(result.getColumnIndex("autostart")) == 1;
            Boolean timelineRepeat = result.getInt(result.getColumnIndex("repeat")) == 1;
            String targetIdentifier = result.getString(result.getColumnIndex("target_identifiers"));

           
            String options = result.getString(result.getColumnIndex("options"));

			// Rows without options are dropped.
			if (options != null)
				tmpEvent.add(new EventTriggerOption(timelineEnabled, timelineRepeat,
						targetIdentifier, options));

		}
		if (result != null)
			result.close();
		// An empty list rather than null is stored when there are no rows, so later calls do not
		// query again.
		eventTriggers = tmpEvent;
	}
	
	/**
	 * Load all viewports of this page.
	 */
	public void loadViewPorts(SQLiteDatabase database, String filterString,
			QbookMainActivity activity) {
		if (this.viewPorts != null)
			return;

		Cursor result;

		// Only the page id is bound, so the viewports are not narrowed by the filter string.
		result = database.rawQuery(VIEWPORTS_SQL_STR, new String[] { String.valueOf(this.getId()) });
		List<Viewport> tmpViewports = new ArrayList<Viewport>();

		while (result.moveToNext()) {
			int vId = result.getInt(result.getColumnIndex("id"));
			String identifier = result.getString(result.getColumnIndex("identifier"));
			double x = result.getDouble(result.getColumnIndex("x"));
			double y = result.getDouble(result.getColumnIndex("y"));
			double width = result.getDouble(result.getColumnIndex("width"));
			double height = result.getDouble(result.getColumnIndex("height"));

			// Viewports take the page's scale factor.
			tmpViewports.add(new Viewport(vId, identifier, this.getScaleFactor(), x, y, width,
					height));
		}
		if (result != null)
			result.close();
		this.viewPorts = tmpViewports;
	}

	/**
	 * Copies the page's identity and geometry onto a new Book built from the original's metadata.
	 * The copy has no elements, triggers or viewports loaded, so each one is read again if it is
	 * loaded on the copy.
	 */
	public Page createPageCopyForPaint() {
		Book book = this.getBook();
		Book oBook = new Book(book.getBookPath(), book.getId(), book.getTitle(),
				book.getDescription(), book.getBaseHeight(), book.getBaseWidth(), book.getVersion(),
				book.getVersionName());

		return new Page(this.id, this.identifier, oBook, this.pageNr, this.scaleFactor, this.x,
				this.y, this.width, this.height, this.additionalInfo);
	}

	/**
	 * Removes the loaded elements. They get reloaded on the next call of
	 * loadElements.
	 */
	public void unloadElements() {
		// Only the elements are cleared; the triggers, viewports, parallax subset and group
		// counters stay as they are.
		this.elements = null;
	}

	public void ShowNextGroup() {
        Log.d("Debug", "ShowNextGroup");
        // The cast assumes the current activity is a QbookMainActivity; a null current activity
        // skips the arrow calls.
        QbookMainActivity activity = (QbookMainActivity) com.welbebex.android.qbook.QBookApplication.getCurrentActivity();
        
        // if there are no groups or we already reached the highest one, then set the right arrow right away anyway
        if ((this.currentGroupOrder >= this.maxGroupOrder) || this.elements==null) {
            if (activity != null)
                activity.showRightArrow();
            return;
        }
        
		// With maxGroupOrder 2, three calls show groups 0, 1 and 2, and the third also shows the
		// arrow; any further call only shows the arrow again.
		this.currentGroupOrder++;
		for (Element element : elements) {
			// Elements with no view yet are skipped, so they keep whatever visibility they are
			// created with.
			if (element.getGroupOrder() == this.currentGroupOrder && element.getView() != null)
				element.getView().setVisibility(View.VISIBLE);
		}

		if (this.currentGroupOrder == this.maxGroupOrder && activity!=null){
		    //show arrow at last group
			activity.showRightArrow();
		}

	}

	public void resetViewGroups() {
        Log.d("Debug", "resetViewGroups");
        // Elements with groupOrder -1 stay visible; every other element with a view is hidden so
        // that ShowNextGroup can reveal it.
        this.currentGroupOrder = -1;
        if (this.elements == null)
            return;
		for (Element element : elements) {
			if (element.getGroupOrder() > -1 && element.getView() != null)
				element.getView().setVisibility(View.INVISIBLE);
		}

	}

	public void showAllItems() {
        Log.d("Debug", "showAllItems");
		// Setting the counter to the maximum makes a following ShowNextGroup only show the arrow.
		this.currentGroupOrder = this.maxGroupOrder;
		if (this.elements != null) {
			for (Element element : elements) {
				if (element.getView() != null) {
					element.getView().setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
