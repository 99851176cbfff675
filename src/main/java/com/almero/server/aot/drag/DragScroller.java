package com.almero.server.aot.drag;

/** What scrolls a page when a drag reaches an edge. */
public interface DragScroller {
    /**
     * Called once each time a drag enters the left scroll zone.
     */
    void scrollLeft();

    void scrollRight();
}
