package com.almero.server.aot.drag;

/** A view that can be picked up and dragged (the picker's items). */
public interface DragSource {
}
