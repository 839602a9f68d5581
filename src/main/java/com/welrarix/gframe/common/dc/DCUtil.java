package com.welrarix.gframe.common.dc;

import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;
import com.welrarix.gframe.common.dc.vo.node.ApiServerDataVO;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.DCSocketServerVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorBaseDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExtendDataVO;
import com.welrarix.gframe.common.dc.vo.node.HsqlDataVO;
import com.welrarix.gframe.common.dc.vo.node.MiddlewareDataVO;
import com.welrarix.gframe.common.dc.vo.node.ZookeeperDataVO;

import java.util.List;

/**
 * <p>
 * 动态数据中心接口
 * </p>
 */
public interface DCUtil
{
	/**
	 * 根据配置参数初始化数据对象
	 * @param middleWareData
	 * @param coreData
	 * @param extendData
	 */
	public void initDCData(MiddlewareDataVO middleWareData, CoreDataVO coreData,
			ExtendDataVO extendData);

	/**
	 * 获取核心数据信息
	 */
	public CoreDataVO getCoreData();

	/**
	 * 重新设置核心数据整体
	 */
	public void setCoreData(CoreDataVO data);

	/**
	 * 获取zookeeper数据信息
	 */
	public ZookeeperDataVO getZookeeperData();

	/**
	 * 重新设置zookeeper数据整体
	 */
	public void setZookeeperData(ZookeeperDataVO data);
	
	/**
	 * 获取添加HSQL数据信息
	 */
	public HsqlDataVO getHsqlData();

	/**
	 * 重新设置HSQL数据整体
	 */
	public void setHsqlData(HsqlDataVO data);

	/**
	 * 获取节点的基础信息
	 */
	public BaseNodeDataVO getBaseNodeInfo(String id);

	/**
	 * 重新设置节点的基础信息
	 */
	public void setBaseNodeInfo(String id, BaseNodeDataVO data);

	/**
	 * 注册主控节点
	 * @param controllerData
	 * @param watcherPth
	 */
	public String registerController(ControllerDataVO controllerData, String watcherPth) throws Exception;

	/**
	 * 注册执行节点
	 * @param executorData
	 * @param watcherPth
	 */
	public String registerExecutor(ExecutorDataVO executorData, String watcherPth) throws Exception;

	/**
	 * 获取主控节点数据
	 * @param controllerName
	 */
	public ControllerDataVO getControllerData(String controllerName);

	/**
	 * 更新主控节点数据
	 * @param controllerName
	 * @param data
	 */
	public void updateControllerData(String controllerName,
			ControllerDataVO data);

	/**
	 * 获取执行节点数据
	 * @param executorName
	 */
	public ExecutorDataVO getExecutorData(String executorName);

	/**
	 * 更新执行节点数据
	 * @param executorName
	 * @param data
	 */
	public void updateExecutorData(String executorName, ExecutorDataVO data);

	/**
	 * 获取主控节点的索引号
	 * @param controllerName
	 */
	public Integer getControllerIndex(String controllerName);

	/**
	 * 获取全部主控节点列表
	 */
	public List<String> getControllerList();

	/**
	 * 获取全部的执行节点
	 */
	public List<String> getExecutorList();
	
	/**
	 * Controller 是否存在
	 * @param serverName
	 * @param id
	 */
	public boolean isExistController(String serverName,Long id);

	/**
	 * Controller 是否存在
	 * @param serverName
	 */
	public boolean isExistController(String serverName);
	
	/**
	 * 判断controller id是否改变 
	 * @param id
	 * @param serverName
	 */
	public boolean isChangeControllerByID(long id,String serverName);
	
	/**
	 * Executor 是否存在
	 * @param serverName
	 */
	public boolean isExitExecutor(String serverName);
	/**
	 * 注册数据中心Watcher监听器
	 * @param watcher
	 */
	public boolean registWatcher(DCWatcher watcher);

	/**
	 * 删除执行节点
	 * @param serverName 服务器名
	 */
	public void removeExecutor(String serverName);
	
	/**
	 * 删除路径
	 * @param path 路径
	 */
	public void removePath(String path);

	
	/**
	 * 注册DCSocketServer
	 * @param socketServer
	 */
	public String registDCSocketServer(DCSocketServerVO socketServer);
	
	/**
	 * 根据注册远程调度服务器节点下的分布式socketserver
	 * @param itemName
	 */
	public DCSocketServerVO getDCSocketServerVO(String itemName);
	/**
	 * 获取SocketServer
	 */
	public List<String> getDCSocketServerList();
	
	/**
	 * 判断是否已经存在DCSocketServer引用的节点
	 */
	public boolean exsitGFrame();

	
	/**
	 * 检查分布式服务是否正常
	 */
	public boolean healthCheck();

	/**
	 *重建分布式连接,并重新设置watcher
	 */
	public void reconnection();
	
	/**
	 * 关闭分布式环境
	 */
	public void close() throws Exception;

	/**
	 * 获取server身份唯一ID
	 * @param serverName
	 * @param serverType
	 */
	public Integer getServerIdentity(String serverName, Integer serverType) throws Exception;
	public Integer getServerIdentity(String serverName) throws Exception;
	/**
	 * 获取宕机间隔时间
	 * @param controllerIp
	 * @param controllerPort
	 */
	public Long getDownTime(String controllerIp, Integer controllerPort) throws Exception;

	/**
	 * 获取浮动IP列表
	 */
	public List<String> getFloatIpList() throws Exception;

	/**
	 * 获取执行节点基础对象
	 */
	public ExecutorBaseDataVO getExecutorBaseData();

	/**
	 * 设置执行节点基础对象
	 * @param executorBaseData
	 */
	public void setExecutorBaseData(ExecutorBaseDataVO executorBaseData);

	/**
	 * 判断是否打开IPv6环境
	 */
	public boolean isIpv6Enable();

	/**
	 * 获取数据源类型
	 */
	public String getDatasourceType();

	/**
	 * 注册ApiServer
	 * @param serverData
	 */
	public String registerApiServer(ApiServerDataVO serverData) throws Exception;

	/**
	 * 获取ApiServerData数据
	 * @param uri
	 */
	public ApiServerDataVO getApiServerData(String uri);

	/**
	 * 获取全部的ApiServer列表
	 */
	public List<String> getApiServerList();
}
