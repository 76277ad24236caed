/*
 * Hands out integers that rise by one from minimum to maximum, then wrap back to minimum. The last
 * value returned is kept in current.
 */
package com.brivanix.sdk.common.actor;

import com.brivanix.sdk.common.util.ClassUtil;

public class CyclicCounter {
    private static CyclicCounter instance = null;

    private int minimum;

    private int maximum;

    private int current;

    public CyclicCounter(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
        // Starts one below minimum so that the first next() returns minimum itself; e.g. (1, 3)
        // yields 1, 2, 3, 1.
        this.current = minimum - 1;
    }

    public String getClassName() {
        return (ClassUtil.getClassName(CyclicCounter.class));
    }

    public int next() {
        int next = this.current;
        next++;
        if (next > this.maximum) {
            next = this.minimum;
        }
        this.current = next;
        return (this.current);
    }

    @Override
    public String toString() {
        String content = "";
        content += this.getClassName();
        content += "[";
        content += "minimum=" + this.minimum + ", maxium=" + this.maximum;
        content += "]";
        return (content);
    }
}
