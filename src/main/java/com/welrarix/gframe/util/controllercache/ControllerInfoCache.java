/*
 * Keeps one shared map of controller entries, keyed by controller name, and checks it against a
 * list of names given by the caller. Entries come in through addController. isLostConnect then
 * takes each cached name missing from the given list and probes its filtered IPs through the
 * socket queue factory. It waits until the controller shows in the ZK tree or probing fails, and
 * failed entries are dropped from the map and reported as a lost connection.
 */
package com.welrarix.gframe.util.controllercache;

import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * controller信息缓存实体
 */
public class ControllerInfoCache
{
    protected Log log = LogFactory.getFactory().getInstance(getClass());
    /**
     * Created when the class loads; getInstance hands out this one object, so all callers share
     * the same map.
     */
    private final static ControllerInfoCache controllerInfoCache = new ControllerInfoCache();
    
    public static ControllerInfoCache getInstance()
    {
        return controllerInfoCache;
    }
    
    /**Controller缓存 */
    private Map<String, ControllerInfoVO> cache = new HashMap<String,ControllerInfoVO>();
    
    /**
     * 添加集合信息
     * @param vo 来自于zk的信息值
     */
    public void addController(ControllerInfoVO vo)
    {
    	// A later entry with the same controller name replaces the earlier one.
    	cache.put(vo.getControllerName(),vo);
    }
    
    /**
     * 判断此时传递进来的集合是不是与现在的集合一致.
     * 对缓存中存在而zk信息集合中不存在的controller逐个重试连接
     * @param controllerInfo 目前zk的信息集合
     * @param dcUtil  dcutil
     * @return 如果出现lostConnect的现象,就返回ture
     */
    public Boolean isLostConnect(List<String> controllerInfo,DCUtil dcUtil)
    {
    	// Works on a copy of the keys so the removals leave the map intact; for example, cache
    	// {A,B,C} and list {A,C} leaves [B].
    	List<String> tmpCacheKeyInfo = new ArrayList<String>(cache.keySet());
    	for(String tmpInfoName : controllerInfo){
    		tmpCacheKeyInfo.remove(tmpInfoName);
    	}
    	
    	// Starts FALSE and becomes TRUE only if some missing entry fails all of its probe rounds.
    	Boolean isLostConnectRes = Boolean.FALSE;
    	for(String lostCache : tmpCacheKeyInfo){
    		ControllerInfoVO vo = cache.get(lostCache);
            Integer port = vo.getPort();
            //连接成功但ZK树上尚不存在时,持续等待重试
            while(true){
                boolean connectFlag=false;
                log.info("开始尝试连接");
                // Up to five rounds, each trying every filtered IP and sleeping 5 s after a miss,
                // so an unreachable controller costs about 25 s.
                for(int i=0;i<5;i++){
                    List<String>ipList=new ArrayList<String>();
                    try
                    {
                        // If filtering throws, the list stays empty and the round counts as a
                        // miss.
                        ipList=IPConfigCache.getInstance().ipFilter(vo.getIps());
                    }
                    catch (Exception e1)
                    {
                        log.error(e1.getMessage(),e1);
                    }
                    for(String iptmp:ipList)
                    {
                        if(isConnect(iptmp, port)){
                            connectFlag=true;
                            break;
                        }
                    }
                    if(connectFlag)
                    {
                        log.info("isLostConnect连接成功");
                        break;
                    }
                    log.info("isLostConnect连接失败休眠5S准备重试");
                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException e)
                    {
                        // The interrupt is only logged, and the retries go on.
                        log.error(e);
                    }
                }
                if(!connectFlag){
                    log.info("没有连接成功，返回");
                    // With the entry removed, a later call no longer checks this name.
                    cache.remove(lostCache);
                    isLostConnectRes=Boolean.TRUE;
                    break;
                }
                boolean isExit=dcUtil.isExistController(vo.getControllerName());
                if(isExit)
                {
                    log.info("ZK树上已经存在，方法退出");
                    break;
                }
                log.info("ZK树上不存在，继续等待5S后新一轮尝试");
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    log.error(e);
                }
            }
        }
    	    log.info("isLostConnectRes返回结果为------"+isLostConnectRes);
            return isLostConnectRes;
    }
    /**
     * 判断是不是已经连接上了对端的服务器
     * @param ip ip地址
     * @param port 端口
     * @return 如果连接上了,就返回true
     */
    private boolean isConnect(String ip,Integer port){
    	JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
    	return jsonQueueFactory.isNetConnect(ip, port);
    }
    
   
    
}
