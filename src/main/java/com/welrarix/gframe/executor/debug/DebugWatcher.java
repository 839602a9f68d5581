package com.welrarix.gframe.executor.debug;

/**
 * debug 组件观察接口，这个接口自身不需要做任何事情。
 *
 */
public interface DebugWatcher {
}
