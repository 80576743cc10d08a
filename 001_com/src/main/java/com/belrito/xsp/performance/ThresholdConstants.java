package com.belrito.xsp.performance;

/**
 * Simple interface that defines threshold operations
 */
public interface ThresholdConstants
{
    /*
     * Operations allowed for the threshold
     */
    public static final int OP_DEL = 1;
    /**
     * The operation codes are 1 to 3, so 0 or any other value matches none of them.
     */
    public static final int OP_ADD = 2;
    public static final int OP_SET = 3;
}
