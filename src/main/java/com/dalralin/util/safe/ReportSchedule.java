package com.dalralin.util.safe;

import mazz.i18n.Msg;

public class ReportSchedule {

    private long remaining;

    private boolean enabled;

    private final long limit;

    private final String name;

    public static boolean trackingEnabled;

    private final long initialCount;

    private long used = 0;

    public ReportSchedule(final long initialCount, final long limit, final String name) {
        this.initialCount = initialCount;
        this.limit = limit;
        this.name = name;

        setEnabled(true);
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Exhaust the remaining count and mark the schedule as exhausted until
     * it is reset.
     */
    public void exhaust() {
        remaining = 0;
        used = limit + 1;
    }

    /**
     * Reset this counter with its initial value.
     */
    public void reset() {
        remaining = initialCount;
        used = 0;
    }

    /**
     * Decrement the amount remaining, if enabled.
     */
    public void decrement() {
        if (enabled) {
            --remaining;
        }
    }

    /**
     * Check to see if next decrement operation will result in an exhausted
     * counter.
     * 
     * @return true if enabled and remaining is at most one (1).
     */
    public boolean isNearLimit() {
        return (enabled && remaining <= 1);
    }

    public void restart() {
        reset();
    }

    public void increment() {
        used++;
    }

    /**
     * Set an exhausted state.
     */
    public void markExhausted() {
        used = limit + 1;
    }

    public boolean isExhausted() {
        return used > limit;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return Msg.createMsg(name).toString();
    }
}
