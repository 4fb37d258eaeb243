/*
 * Holds two independent single-thread executors; the tasks on each one run one at a time in
 * submission order.
 */
package com.e1c.mobile;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class ExecutorHolder {
    public static final Executor primaryExecutor = Executors.newSingleThreadExecutor();
    public static final Executor secondaryExecutor = Executors.newSingleThreadExecutor();
}
