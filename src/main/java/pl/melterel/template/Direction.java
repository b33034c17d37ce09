package pl.melterel.template;

/**
 * The ordinal indexes PageSlideView.taskIndex: row 0 renders the left page first, row 1 the right
 * page, which forward paging shows next.
 */
public enum Direction {
    dirBackward, dirForward
}
