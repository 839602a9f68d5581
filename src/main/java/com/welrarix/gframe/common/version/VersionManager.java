/*
 * Collects the version string of every registered controller and executor into one map keyed by
 * node name. The names come from the DCUtil lists. Executors are added after controllers, so a
 * name found in both lists keeps the executor's version.
 */
package com.welrarix.gframe.common.version;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionManager {
    public static Map<String, String> getAllGframeServerVersion()
            throws Exception {
        DCUtil dc = DCFactory.getDcUtil();
        List<String> controllerNames = dc.getControllerList();
        List<String> executorNames = dc.getExecutorList();

        Map<String, String> map = new HashMap<String, String>();

        // A version that has not been set is stored as null, because HashMap accepts null values.
        for (String controllerName : controllerNames) {
            ControllerDataVO controller = dc.getControllerData(controllerName);
            map.put(controllerName, controller.getVersion());
        }

        for (String executorName : executorNames) {
            ExecutorDataVO executor = dc.getExecutorData(executorName);
            map.put(executorName, executor.getVersion());
        }

        return map;
    }
}
