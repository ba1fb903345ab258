package com.pelrofen.view;

/**
 * Tells a parent whether the view wants its touch events handed on to it.
 */
public interface MyDispatchListener {
    /**
     * ImageEditView answers false while its points are locked with enableMovePoints(false).
     */
    boolean isDispatchEvent2Children();
}
