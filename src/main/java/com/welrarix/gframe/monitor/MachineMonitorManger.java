/*
 * Static facade that forwards each call to the matching MachineMemoryMonitor static method while
 * holding the read lock of one shared ReentrantReadWriteLock. This class only takes the read lock,
 * so its callers do not block one another.
 */
package com.welrarix.gframe.monitor;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 操作系统内存监控管理类
 */
public class MachineMonitorManger {
    /**
     * Shared by the four methods below; each takes and releases only its read lock.
     */
    private static ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();

    public static boolean hasEnoughMachineMem() {
        try {
            reentrantReadWriteLock.readLock().lock();
            return MachineMemoryMonitor.hasEnoughMem();
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
    }

    public static long getMachineFreeMemory() {
        try {
            reentrantReadWriteLock.readLock().lock();
            return MachineMemoryMonitor.getFreeMemory();
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
    }

    public static long getTotalMemory() {
        try {
            reentrantReadWriteLock.readLock().lock();
            return MachineMemoryMonitor.getTotalMemory();
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
    }

    public static int getMachineMemFreeNum() {
        try {
            reentrantReadWriteLock.readLock().lock();
            return MachineMemoryMonitor.getMachineMemFreeNum();
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
    }
}
