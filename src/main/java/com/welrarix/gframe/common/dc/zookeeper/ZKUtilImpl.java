/*
 * Keeps one ZooKeeper client and uses it to read and write the framework's tree under /GFrame.
 * Persistent nodes hold JSON configuration, and ephemeral nodes register controllers, executors,
 * API servers and socket servers. Most calls run under the read lock of a shared
 * ReentrantReadWriteLock. The constructor, reconnection and reconnectOnce take the write lock
 * while they replace the client, so no locked call sees the swap half done. Most methods log
 * failures and return null or false, so callers must check their results. Payloads pass through
 * JsonByteUtil in both directions.
 */
package com.welrarix.gframe.common.dc.zookeeper;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.DCWatcher;
import com.welrarix.gframe.common.dc.util.JsonByteUtil;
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
import com.welrarix.gframe.common.dc.zookeeper.watcher.SelfWatcher;
import com.welrarix.gframe.util.helper.SysHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.SessionExpiredException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.ZooKeeper.States;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

/**
 * 说明：Zookeeper操作实现类
 */
public class ZKUtilImpl implements DCUtil {
	protected Log log = LogFactory.getFactory().getInstance(getClass());
	/**
	 * The current client. Only code holding the write lock replaces it, and only in the
	 * constructor, reconnection and reconnectOnce.
	 */
	private ZooKeeper zookeeper;
	/**
	 * A fresh latch is created by each getConnection call. The connection watcher counts it down
	 * on SyncConnected, which releases the bounded wait in getConnection.
	 */
	private java.util.concurrent.CountDownLatch connectedSignal;
	/**
	 * Kept so that reconnection and reconnectOnce dial the same connect string again.
	 */
	private String serverList;
	/**
	 * Many read-lock holders may use the client at once. The write lock waits until every reader
	 * has left before the client is swapped.
	 */
	private ReentrantReadWriteLock reentrantReadWriteLock;
	/**
	 * Session timeout in milliseconds, given to the ZooKeeper client. getConnection also uses it,
	 * doubled, as the bound on its connect wait.
	 */
	private Integer timeOut = 30000;
	/**
	 * Chooses between two ACLs for every node this class creates. When true, nodes get
	 * CREATOR_ALL_ACL and the session carries digest credentials. When false, nodes get
	 * OPEN_ACL_UNSAFE.
	 */
	private boolean isDigest = false;
	
	/**
	 * Returns the raw client without taking the lock, so a later reconnect can leave the caller
	 * holding a closed client.
	 */
	public ZooKeeper getZookeeper() {
		return zookeeper;
	}

	/**
	 * A null timeout makes the main constructor read it from configuration.
	 */
	public ZKUtilImpl(String serverList) {
		this(serverList, (Integer) null);
	}
	
	public ZKUtilImpl(String serverList,boolean isDigest) {
		this(serverList, null, isDigest);
	}
	
	public ZKUtilImpl(String serverList, Integer timeOut) {
		this(serverList, timeOut, false);
	}
	
	/**
	 * Connects while holding the write lock. An IOException is only logged and leaves zookeeper
	 * null. The instance is handed to DCFactory.initUtil afterwards, whether or not the connection
	 * succeeded.
	 */
	public ZKUtilImpl(String serverList, Integer timeOut,boolean isDigest) {
		this.isDigest = isDigest;
		this.serverList = serverList;
		this.reentrantReadWriteLock = new ReentrantReadWriteLock();
		reentrantReadWriteLock.writeLock().lock();
		if(timeOut == null){
			// Reads the "timeout" key with 30000 as the default. The cast assumes ConfigUtil hands
			// back an Integer.
			this.timeOut = (Integer) ConfigUtil.getInstance().get("timeout", 30000);
		}else{
			this.timeOut = timeOut;
		}
		try {
			zookeeper = getConnection(serverList);
		} catch (IOException e) {
			log.error("构造ZK连接集群服务器异常！serverList:" + serverList);
		} finally {
			reentrantReadWriteLock.writeLock().unlock();
		}

		// 初始化dcUtil
		try {
			// Any exception from DCFactory.initUtil is logged as a warning, so construction still
			// completes.
			DCFactory.initUtil(this);
		} catch (Exception e) {
			log.warn(e.getMessage());
		}
	}

	/**
	 * Builds a client and waits for the session to reach SyncConnected, for at most twice the
	 * timeout. For example, timeOut 30000 gives a wait of up to 60000 ms. The client is returned
	 * even when the wait times out or is interrupted, and it keeps connecting in the background.
	 * Only a failure of the ZooKeeper constructor throws.
	 */
	private ZooKeeper getConnection(String serverList) throws IOException {
		// zk连接器
		connectedSignal = new java.util.concurrent.CountDownLatch(1);
		ZooKeeper zkTmp = null;
		try {
			log.info("zk is connecting ...");
			zkTmp = new ZooKeeper(serverList, timeOut,
					new Watcher() { // 监控所有被触发的事件
						public void process(WatchedEvent event) {

							// This watcher sees every session state change. Only SyncConnected
							// releases the latch. Expired is only logged and does not trigger a
							// reconnect here.
							if (event.getState() == KeeperState.SyncConnected) {
								connectedSignal.countDown();
							}
							if (event.getState() == KeeperState.Expired) {
								log.warn("zk connection expired!");
							}

						}
					});
			// The digest credentials are attached right after the client is built and before the
			// wait. Nodes created with CREATOR_ALL_ACL grant access to the identities
			// authenticated on this session.
			if (isDigest) {
				zkTmp.addAuthInfo("digest", "<username>:<password>".getBytes());
			}

			try {
				// The wait only happens while the client is still CONNECTING; otherwise control
				// falls through to the final return.
				if (States.CONNECTING == zkTmp.getState()) {
					// An empty connect string or one naming localhost skips the wait entirely and
					// returns the client at once.
					if (serverList == null || serverList.equals("")) {
						return zkTmp;
					}
					if (serverList.contains("localhost")) {
						return zkTmp;
					}
					// The int product timeOut * 2 is the wait bound. A false result means the
					// session did not connect in time.
					boolean flag = connectedSignal.await(timeOut * 2,
							TimeUnit.MILLISECONDS);
					if (flag) {
						return zkTmp;
					}
				}
			} catch (InterruptedException e) {
				// The interrupt is only logged, the thread's interrupt flag is not restored, and
				// the client is still returned.
				log.error(e);
			}

			// This message is logged on the fall-through path as well, including after a wait that
			// timed out.
			log.info("zk is connected");
			return zkTmp;
		} catch (IOException e) {
			log.error("ZK连接集群服务器异常！serverList:" + serverList, e);
			throw e;
		}
	}

	/**
	 * Builds the initial tree under the read lock, creating parents before children because
	 * ZooKeeper rejects a create whose parent is missing. The first failing create aborts all the
	 * remaining ones and is only logged. For example, if /GFrame already exists,
	 * NodeExistsException stops the method at its very first step.
	 */
	public void initDCData(MiddlewareDataVO middlewareDataVO,
			CoreDataVO coreDataVO, ExtendDataVO extendDataVO) {
		reentrantReadWriteLock.readLock().lock();
		try {
			if (isDigest) {
				// CREATOR_ALL_ACL depends on the digest auth added in getConnection; without an
				// authenticated identity ZooKeeper rejects the create.
				zookeeper.create("/GFrame", "base".getBytes(),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Middleware",
						JsonByteUtil.getByte(middlewareDataVO),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core",
						JsonByteUtil.getByte(coreDataVO), Ids.CREATOR_ALL_ACL,
						CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Extend",
						JsonByteUtil.getByte(extendDataVO),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);

				// The category nodes start with an empty BaseNodeDataVO. getNodeInfo and
				// getExecutorBaseData later read their advanced settings.
				zookeeper.create("/GFrame/Core/Operator",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core/Designer",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core/AdminCenter",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core/Controller",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core/Executor",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);

				zookeeper.create("/GFrame/Middleware/Hsql",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Middleware/Zookeeper",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);

				zookeeper.create("/GFrame/Extend/DCSocketServer",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
			} else {
				// OPEN_ACL_UNSAFE gives every client all permissions on the created node.
				zookeeper.create("/GFrame", "base".getBytes(),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Middleware",
						JsonByteUtil.getByte(middlewareDataVO),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core",
						JsonByteUtil.getByte(coreDataVO), Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Extend",
						JsonByteUtil.getByte(extendDataVO),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

				zookeeper.create("/GFrame/Core/Operator",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core/Designer",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core/AdminCenter",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core/Controller",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Core/Executor",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

				zookeeper.create("/GFrame/Middleware/Hsql",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zookeeper.create("/GFrame/Middleware/Zookeeper",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

				zookeeper.create("/GFrame/Extend/DCSocketServer",
						JsonByteUtil.getByte(new BaseNodeDataVO()),
						Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
		} catch (Exception e) {
			log.error("初始化异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Returns null when the node is missing, unreachable or fails to decode.
	 */
	public CoreDataVO getCoreData() {
		reentrantReadWriteLock.readLock().lock();
		CoreDataVO coreDataVO = null;
		try {
			byte[] tmpByteData = zookeeper.getData("/GFrame/Core", false,
					new Stat());
			coreDataVO = (CoreDataVO) JsonByteUtil.createVOByByte(tmpByteData,
					CoreDataVO.class);
		} catch (Exception e) {
			log.error("获取跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return coreDataVO;
	}

	public void setCoreData(CoreDataVO coreDataVO) {
		reentrantReadWriteLock.readLock().lock();
		try {
			// Version -1 skips the version check, so the last writer wins.
			zookeeper.setData("/GFrame/Core",
					JsonByteUtil.getByte(coreDataVO), -1);
		} catch (Exception e) {
			log.error("更新跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Replaces the ACL of /GFrame alone with a single digest identity holding all permissions.
	 * setACL is not recursive, so child nodes keep their own ACLs.
	 */
	public void setAuthData() {
		reentrantReadWriteLock.readLock().lock();
		try {
			List<ACL> acls = new ArrayList<ACL>();
			// DigestAuthenticationProvider.generateDigest turns "user:password" into the
			// "user:hash" form that the digest scheme compares against.
			Id id1 = new Id("digest",
					DigestAuthenticationProvider.generateDigest("<username>:<password>"));
			ACL acl1 = new ACL(ZooDefs.Perms.ALL, id1);
			acls.add(acl1);
			zookeeper.setACL("/GFrame", acls, -1);
		} catch (Exception e) {
			log.error("更新跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Same read-and-decode pattern as getCoreData, applied to the Zookeeper middleware node;
	 * returns null on any failure.
	 */
	public ZookeeperDataVO getZookeeperData() {
		reentrantReadWriteLock.readLock().lock();
		ZookeeperDataVO zookeeperDataVO = null;
		try {
			byte[] tmpByteData = zookeeper.getData(
					"/GFrame/Middleware/Zookeeper", false, new Stat());
			zookeeperDataVO = (ZookeeperDataVO) JsonByteUtil.createVOByByte(
					tmpByteData, ZookeeperDataVO.class);
		} catch (Exception e) {
			log.error("获取跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return zookeeperDataVO;
	}

	public void setZookeeperData(ZookeeperDataVO zookeeperDataVO) {
		reentrantReadWriteLock.readLock().lock();
		try {
			zookeeper.setData("/GFrame/Middleware/Zookeeper",
					JsonByteUtil.getByte(zookeeperDataVO), -1);
		} catch (Exception e) {
			log.error("更新跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Same pattern for the Hsql middleware node.
	 */
	public HsqlDataVO getHsqlData() {
		reentrantReadWriteLock.readLock().lock();
		HsqlDataVO hsqlDataVO = null;
		try {
			byte[] tmpByteData = zookeeper.getData("/GFrame/Middleware/Hsql",
					false, new Stat());
			hsqlDataVO = (HsqlDataVO) JsonByteUtil.createVOByByte(tmpByteData,
					HsqlDataVO.class);
		} catch (Exception e) {
			log.error("获取跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return hsqlDataVO;
	}

	public void setHsqlData(HsqlDataVO hsqlDataVO) {
		reentrantReadWriteLock.readLock().lock();
		try {
			zookeeper.setData("/GFrame/Middleware/Hsql",
					JsonByteUtil.getByte(hsqlDataVO), -1);
		} catch (Exception e) {
			log.error("更新跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Accepts either a full path or one relative to /GFrame. For example, "/Core/Executor" becomes
	 * "/GFrame/Core/Executor", while "/GFrame/Core" is used as given. A relative name must begin
	 * with "/".
	 */
	public BaseNodeDataVO getBaseNodeInfo(String nodeName) {
		reentrantReadWriteLock.readLock().lock();
		BaseNodeDataVO baseNodeDataVO = null;
		try {
			String path;
			if (nodeName.startsWith("/GFrame")) {
				path = nodeName;
			} else {
				path = "/GFrame" + nodeName;
			}
			byte[] tmpByteData = zookeeper.getData(path, false, new Stat());
			baseNodeDataVO = (BaseNodeDataVO) JsonByteUtil.createVOByByte(
					tmpByteData, BaseNodeDataVO.class);
		} catch (Exception e) {
			log.error("获取跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return baseNodeDataVO;
	}

	public void setBaseNodeInfo(String nodeName, BaseNodeDataVO baseNodeDataVO) {
		reentrantReadWriteLock.readLock().lock();
		try {
			// Unlike getBaseNodeInfo, this always adds the prefix, so passing "/GFrame/Core"
			// writes to "/GFrame/GFrame/Core".
			String path = "/GFrame" + nodeName;
			zookeeper.setData(path, JsonByteUtil.getByte(baseNodeDataVO), -1);
		} catch (Exception e) {
			log.error("更新跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Registers "con_"+suf as an ephemeral node and retries until it succeeds. If the node already
	 * exists before this call has created it, the method waits about 5 s and checks again, until
	 * the old session's node expires. Once the node exists, its creation zxid becomes the payload
	 * id, the data is rewritten, and a SelfWatcher is registered. The read lock is held for the
	 * whole loop, so reconnection blocks until registration returns.
	 */
	public String registerController(ControllerDataVO controllerData, String suf)
			throws Exception {
		reentrantReadWriteLock.readLock().lock();
		String nodeName = null;
		try {
			nodeName = "con_" + suf;
			String path = "/GFrame/Core/Controller/" + nodeName;
			boolean registerSuccess = false;
			// The loop has no bound. It ends only by returning the node name or by throwing on
			// session expiry.
			for (int i = 0;; i++) {
				try {
					log.info("第" + i + "次尝试注册");
					if (zookeeper.exists(path, false) == null) {
						if (isDigest) {
							log.debug(path + "节点不存在，isDigest=true开始创建临时节点...");
							zookeeper.create(path,
									JsonByteUtil.getByte(controllerData),
									Ids.CREATOR_ALL_ACL, CreateMode.EPHEMERAL);
						} else {
							log.debug(path + "节点不存在，isDigest=false开始创建临时节点...");
							zookeeper.create(path,
									JsonByteUtil.getByte(controllerData),
									Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
						}
						log.debug(path + "节点不存在创建临时节点成功！");
						registerSuccess = true;
					} else {
						// registerSuccess is true when an earlier iteration created the node but
						// failed afterwards. The existing node is then this session's own, so the
						// method moves on to stamping the id instead of waiting.
						if (!registerSuccess) {
							log.debug(path
									+ "！本次注册时，上次注册（原有进程或断网前）的节点还未消失，等待5秒后重新注册！");
							// Pauses for 5000 ms via SysHelper.waitIt, then re-checks the node.
							// The continue skips the 5 s sleep at the bottom of the loop.
							SysHelper.waitIt(this, 1000 * 5);
							continue;
						}
					}

					// A node's czxid is the transaction id that created it and grows with every
					// ensemble write. Ids therefore order registrations by creation time, which
					// getControllerIndex relies on. If the node vanishes first, stat is null and
					// the resulting exception is caught and retried.
					Stat stat = zookeeper.exists(path, false);
					controllerData.setId(stat.getCzxid());
					zookeeper.setData(path,
							JsonByteUtil.getByte(controllerData), -1);
					// 监听本节点
					SelfWatcher watcher = new SelfWatcher(path,
							SelfWatcher.CONTROLLER);
					registWatcher(watcher);
					return nodeName;
				} catch (SessionExpiredException e) {
					log.error("session失效了，本节点需要重新尝试连接", e);
					// Session expiry is the only failure that escapes the loop. It is wrapped so
					// the caller can reconnect.
					throw new Exception(e);
				} catch (Exception e) {
					log.error("创建controller节点异常！", e);
				}
				try {
					// Other failures retry after 5 s. An interrupt here is printed and otherwise
					// ignored, so the loop continues.
					Thread.sleep(1000 * 5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Same retry, id-stamping and watcher sequence as registerController, using the "exe_" prefix
	 * under the Executor node.
	 */
	public String registerExecutor(ExecutorDataVO executorData, String suf)
			throws Exception {
		reentrantReadWriteLock.readLock().lock();
		String nodeName = null;
		try {
			nodeName = "exe_" + suf;
			String path = "/GFrame/Core/Executor/" + nodeName;
			boolean registerSuccess = false;
			for (int i = 0;; i++) {
				try {
					log.info("第" + i + "次尝试注册,path[" + path + "]");
					if (zookeeper.exists(path, false) == null) {
						if (isDigest) {
							log.debug(path + "节点不存在，isDigest=true开始创建临时节点...");
							zookeeper.create(path,
									JsonByteUtil.getByte(executorData),
									Ids.CREATOR_ALL_ACL, CreateMode.EPHEMERAL);
						} else {
							log.debug(path + "节点不存在，isDigest=false开始创建临时节点...");
							zookeeper.create(path,
									JsonByteUtil.getByte(executorData),
									Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
						}
						registerSuccess = true;
						log.debug(path + "节点不存在创建临时节点成功！");
					} else {
						if (!registerSuccess) {
							log.debug(path
									+ "！本次注册时，上次注册（原有进程或断网前）的节点还未消失，等待5秒后重新注册！");
							SysHelper.waitIt(this, 1000 * 5);
							continue;
						}
					}

					Stat stat = zookeeper.exists(path, false);
					executorData.setId(stat.getCzxid());
					zookeeper.setData(path,
							JsonByteUtil.getByte(executorData), -1);
					// 监听本节点
					SelfWatcher watcher = new SelfWatcher(path,
							SelfWatcher.EXECUTOR);
					registWatcher(watcher);
					return nodeName;
				} catch (SessionExpiredException e) {
					log.error("session失效了，本节点需要重新尝试连接", e);
					throw new Exception(e);
				} catch (Exception e) {
					log.error("创建executor节点异常！", e);
				}
				try {
					Thread.sleep(1000 * 5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Returns null if the named controller node is absent or cannot be decoded.
	 */
	public ControllerDataVO getControllerData(String controllerName) {
		reentrantReadWriteLock.readLock().lock();
		ControllerDataVO controllerDataVO = null;
		try {
			String path = "/GFrame/Core/Controller/" + controllerName;
			byte[] tmpByteData = zookeeper.getData(path, false, new Stat());
			controllerDataVO = (ControllerDataVO) JsonByteUtil.createVOByByte(
					tmpByteData, ControllerDataVO.class);
		} catch (Exception e) {
			log.error("获取controller数据异常，节点名称：" + controllerName, e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return controllerDataVO;
	}

	public ExecutorDataVO getExecutorData(String executorName) {
		reentrantReadWriteLock.readLock().lock();
		ExecutorDataVO executorDataVO = null;
		try {
			String path = "/GFrame/Core/Executor/" + executorName;
			byte[] tmpByteData = zookeeper.getData(path, false, new Stat());
			executorDataVO = (ExecutorDataVO) JsonByteUtil.createVOByByte(
					tmpByteData, ExecutorDataVO.class);
		} catch (Exception e) {
			log.error("获取executor数据异常，节点名称：" + executorName, e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return executorDataVO;
	}

	/**
	 * Reads a direct child of /GFrame/Extend by name and returns null on failure.
	 */
	public ExtendDataVO getExtendData(String extendName) {
		reentrantReadWriteLock.readLock().lock();
		ExtendDataVO extendDataVO = null;
		try {
			String path = "/GFrame/Extend/" + extendName;
			byte[] tmpByteData = zookeeper.getData(path, false, new Stat());
			extendDataVO = (ExtendDataVO) JsonByteUtil.createVOByByte(
					tmpByteData, ExtendDataVO.class);
		} catch (Exception e) {
			log.error("获取extend数据异常，节点名称：" + extendName, e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return extendDataVO;
	}

	/**
	 * Writes only when the node still exists, so a vanished ephemeral node is never recreated as a
	 * persistent one. The info message is logged even when the write is skipped. isExistController
	 * takes the read lock again, which a reentrant read lock allows.
	 */
	public void updateControllerData(String controllerName,
			ControllerDataVO controllerData) {
		reentrantReadWriteLock.readLock().lock();
		try {
			String path = "/GFrame/Core/Controller/" + controllerName;
			if (isExistController(controllerName)) {
				zookeeper.setData(path,
						JsonByteUtil.getByte(controllerData), -1);
			}
			log.info(controllerName + "数据更新");
		} catch (Exception e) {
			log.error("更新controller数据异常，节点名称：" + controllerName, e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	public void updateExecutorData(String executorName,
			ExecutorDataVO executorData) {
		reentrantReadWriteLock.readLock().lock();
		try {
			String path = "/GFrame/Core/Executor/" + executorName;
			if (isExitExecutor(executorName)) {
				zookeeper.setData(path, JsonByteUtil.getByte(executorData), -1);
			}
			log.info(executorName + "数据更新");
		} catch (Exception e) {
			log.error("更新executor数据异常，节点名称：" + executorName, e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Ranks a controller by counting the registered controllers whose id is smaller than its own.
	 * For example, ids 100, 250 and 400 give the controller with id 250 an index of 1. Each helper
	 * call takes the lock separately, so the list can change between reads.
	 */
	public Integer getControllerIndex(String controllerName) {
		List<String> controllers = getControllerList();
		ControllerDataVO controllerData = getControllerData(controllerName);
		int index = 0;
		Long controllerid = controllerData.getId();
		for (String controller : controllers) {
			ControllerDataVO controllertmp = getControllerData(controller);
			if (controllertmp.getId() < controllerid) {
				index++;
			}
		}
		return index;
	}

	/**
	 * Returns null, not an empty list, when the children cannot be listed.
	 */
	public List<String> getControllerList() {
		List<String> controllers = null;
		reentrantReadWriteLock.readLock().lock();
		try {
			controllers = zookeeper.getChildren("/GFrame/Core/Controller",
					false);
		} catch (Exception e) {
			log.error("获取所有controller异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return controllers;
	}

	public List<String> getExecutorList() {
		List<String> Executors = null;
		reentrantReadWriteLock.readLock().lock();
		try {
			Executors = zookeeper
					.getChildren("/GFrame/Core/Executor", false);
		} catch (Exception e) {
			log.error("获取所有Executor异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return Executors;
	}

	public List<String> getExtendList() {
		List<String> extendList = null;
		reentrantReadWriteLock.readLock().lock();
		try {
			extendList = zookeeper.getChildren("/GFrame/Extend", false);
		} catch (Exception e) {
			log.error("获取所有Extend异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return extendList;
	}

	/**
	 * True only when the controller's data is readable and its stored id equals minID.
	 * Objects.equals means a null minID matches only a null stored id. For example, minID 250
	 * against a stored id of 400 gives false.
	 */
	public boolean isExistController(String controllerName, Long minID) {
		reentrantReadWriteLock.readLock().lock();
		try {
			ControllerDataVO cd = getControllerData(controllerName);
			if (cd == null) {
				return false;
			}
			if (!Objects.equals(minID, cd.getId()))
				return false;
		} catch (Exception e) {
			log.error("判断" + controllerName + "是否存在异常！", e);
			return false;
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return true;
	}

	/**
	 * Existence check only: any exception is reported as false, the same answer as a missing node.
	 */
	public boolean isExistController(String controllerName) {
		reentrantReadWriteLock.readLock().lock();
		try {
			String path = "/GFrame/Core/Controller/" + controllerName;
			Stat stat = zookeeper.exists(path, false);
			if (stat != null) {
				return true;
			}
		} catch (Exception e) {
			log.error("判断" + controllerName + "是否存在异常！", e);
			return false;
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return false;
	}

	public boolean isExitExecutor(String executorName) {
		reentrantReadWriteLock.readLock().lock();
		try {
			String path = "/GFrame/Core/Executor/" + executorName;
			Stat stat = zookeeper.exists(path, false);
			if (stat != null) {
				return true;
			}
		} catch (Exception e) {
			log.error("判断" + executorName + "是否存在异常！", e);
			return false;
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return false;
	}

	/**
	 * Lets the watcher decide through isMatch whether it applies to this DCUtil. It returns false
	 * without registering when it does not match.
	 */
	public boolean registWatcher(DCWatcher watcher) {
		reentrantReadWriteLock.readLock().lock();
		try {
			if (!watcher.isMatch(this)) {
				return false;
			}
			watcher.regWatcher(this);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return true;
	}

	/**
	 * Version -1 deletes whatever version is present. A missing node or one with children causes a
	 * KeeperException, which is only logged.
	 */
	public void removeExecutor(String executorName) {
		reentrantReadWriteLock.readLock().lock();
		try {
			String path = "/GFrame/Core/Executor/" + executorName;
			zookeeper.delete(path, -1);
		} catch (Exception e) {
			log.error("移除" + executorName + "异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	public void removePath(String path) {
		reentrantReadWriteLock.readLock().lock();
		try {
			zookeeper.delete(path, -1);
		} catch (Exception e) {
			log.error("移除" + path + "异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Returns false both when /GFrame is missing and when the query fails, so the two cases look
	 * the same.
	 */
	public boolean exsitGFrame() {
		reentrantReadWriteLock.readLock().lock();
		try {
			Stat stat = zookeeper.exists("/GFrame", false);
			if (stat == null) {
				return false;
			}
		} catch (Exception e) {
			log.error("获取根节点数据异常！", e);
			return false;
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return true;
	}

	/**
	 * Makes one attempt at an ephemeral node "ext_"+label, with no retry, id stamping or watcher.
	 * nodeName is assigned before the create, so it is returned even when the create fails and the
	 * failure is only logged.
	 */
	public String registDCSocketServer(DCSocketServerVO dcSocketServerVO) {
		reentrantReadWriteLock.readLock().lock();
		String nodeName = null;
		try {
			nodeName = "ext_" + dcSocketServerVO.getLable();
			String path = "/GFrame/Extend/DCSocketServer/" + nodeName;

			if (isDigest) {
				zookeeper.create(path, JsonByteUtil.getByte(dcSocketServerVO),
						Ids.CREATOR_ALL_ACL, CreateMode.EPHEMERAL);
			} else {
				zookeeper.create(path, JsonByteUtil.getByte(dcSocketServerVO),
						Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			}
		} catch (Exception e) {
			log.error("创建controller节点异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return nodeName;
	}

	/**
	 * Accepts a label with or without the "ext_" prefix. For example, "s1" and "ext_s1" both
	 * resolve to "/GFrame/Extend/DCSocketServer/ext_s1".
	 */
	public DCSocketServerVO getDCSocketServerVO(String lable) {
		String nodeName = "";
		if (lable.startsWith("ext_")) {
			nodeName = lable;
		} else {
			nodeName = "ext_" + lable;
		}
		String path = "/GFrame/Extend/DCSocketServer/" + nodeName;
		DCSocketServerVO dcSocketServerVO = null;
		reentrantReadWriteLock.readLock().lock();
		try {
			byte[] tmpByteData = zookeeper.getData(path, false, new Stat());
			dcSocketServerVO = (DCSocketServerVO) JsonByteUtil.createVOByByte(
					tmpByteData, DCSocketServerVO.class);
		} catch (Exception e) {
			log.error("获取controller数据异常，节点名称：" + nodeName, e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return dcSocketServerVO;
	}

	public List<String> getDCSocketServerList() {
		List<String> extendList = null;
		reentrantReadWriteLock.readLock().lock();
		try {
			extendList = zookeeper.getChildren("/GFrame/Extend/DCSocketServer",
					false);
		} catch (Exception e) {
			log.error("获取所有Extend异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return extendList;
	}

	/**
	 * Takes the write lock, which waits for every read-lock holder, including a registration loop
	 * still retrying. It then closes the old client and retries getConnection every 5 s until no
	 * IOException is thrown. Since getConnection returns even without a confirmed session, the
	 * loop usually ends on the first pass.
	 */
	public void reconnection() {
		reentrantReadWriteLock.writeLock().lock();
		try {
			try {
				zookeeper.close();
			} catch (InterruptedException e1) {
				log.error("ZK关闭连接异常！", e1);
				e1.printStackTrace();
			}
			log.info("zk is reconnecting...");
			for (int i = 0;; i++) {
				try {
					// Clearing the field before each attempt is not visible to other threads,
					// because they need the read lock that this thread is blocking.
					zookeeper = null;
					zookeeper = getConnection(serverList);
					break;
				} catch (IOException e) {
					log.error("ZK第" + (i + 1) + "次重新连接失败！", e);
					try {
						Thread.sleep(1000 * 5);
					} catch (InterruptedException e1) {
						log.error("reconnect error", e);
						Thread.currentThread().interrupt();
					}
				}
			}
		} finally {
			reentrantReadWriteLock.writeLock().unlock();
		}
	}

	/**
	 * tryLock makes concurrent callers give up instead of queueing behind one another. It also
	 * fails while any read lock is held, for example during a registration loop, and then the
	 * method only logs that another thread is reconnecting.
	 */
	public void reconnectOnce() {
		boolean locked = reentrantReadWriteLock.writeLock().tryLock();
		if (locked) {
			try {
				log.info("zk reconnecting");
				zookeeper.close();
				zookeeper = getConnection(serverList);
			} catch (InterruptedException e1) {
				log.error("ZK关闭连接异常！", e1);
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				log.error("ZK重新连接失败！", e);
			} finally {
				reentrantReadWriteLock.writeLock().unlock();
			}
		} else {
			log.info("other thread is reconnecting");
		}

	}

	/**
	 * Runs without the lock. It reports false only for SessionExpiredException; every other
	 * failure is logged and still reports true.
	 */
	public boolean healthCheck() {
		try {
			zookeeper.exists("/GFrame", false);
		} catch (SessionExpiredException e) {
			log.error("session失效了，本节点需要重新尝试连接", e);
			return false;
		} catch (KeeperException e) {
			log.error("健康判断异常！", e);
		} catch (InterruptedException e) {
			log.error("健康判断异常！", e);
		} catch (Exception e) {
			log.error("健康判断异常！", e);
		}
		return true;
	}

	/**
	 * Closes the client without the lock and rethrows an interrupt after logging it.
	 */
	public void close() throws Exception {
		try {
			zookeeper.close();
		} catch (InterruptedException e) {
			log.error("ZK关闭连接异常！", e);
			throw e;
		}
	}

	// 获取节点信息
	private BaseNodeDataVO getNodeInfo(String nodePath) throws Exception {
		// Unlike the public getters, this lets ZooKeeper and decoding exceptions reach the caller,
		// so getServerIdentity and getDownTime fail instead of reading null.
		reentrantReadWriteLock.readLock().lock();
		BaseNodeDataVO baseNodeDataVO = null;
		try {
			byte[] tmpByteData = zookeeper.getData(nodePath, false, new Stat());
			baseNodeDataVO = (BaseNodeDataVO) JsonByteUtil.createVOByByte(
					tmpByteData, BaseNodeDataVO.class);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return baseNodeDataVO;
	}

	/**
	 * Parses controller_list as "host:port;host:port". An entry matches when its port equals the
	 * given port and its host text appears anywhere inside ip. For example,
	 * "hostA:8080;hostB:9090" with ip "hostA" and port 8080 gives CONTROLLER. Because the host
	 * test is a substring test, "host1" also matches "host10". A blank list returns null, and no
	 * match returns EXECUTOR.
	 */
	@Override
	public Integer getServerIdentity(String ip, Integer port) throws Exception {
		BaseNodeDataVO baseNodeDataVO = getNodeInfo("/GFrame/Core/Controller");
		String controllerList = baseNodeDataVO.getCfgAdvanced().get(
				"controller_list");
		if (null == controllerList || "".equals(controllerList))
			return null;
		String[] ipPortArr = controllerList.split(";");
		for (String ipPortStr : ipPortArr) {
			String arr[] = ipPortStr.split(":");
			// An entry without exactly one colon, such as an IPv6 literal, makes the whole lookup
			// throw. A non-numeric port throws NumberFormatException from Integer.valueOf.
			if (arr.length != 2) {
				throw new Exception("配置项controller_list配置异常！:" + controllerList);
			}
			String ipTmp = arr[0].trim();
			String portTmpStr = arr[1].trim();
			Integer portTmp = Integer.valueOf(portTmpStr);
			if (portTmp.equals(port)) {
				if (ip.indexOf(ipTmp) != -1) {
					return DCFactory.CONTROLLER;
				}
			}
		}
		return DCFactory.EXECUTOR;
	}

	/**
	 * The default down time is 600000 ms, overridden by executor_default_downtime given in
	 * minutes. executor_downtime_list holds "host:port=minutes" entries, and the first entry whose
	 * host appears in ip and whose port matches wins. For example, "hostA:8080=5" with port 8080
	 * gives 5*60*1000 = 300000 ms.
	 */
	@Override
	public Long getDownTime(String ip, Integer port) throws Exception {
		Long defaultDownTime = 600000L;
		BaseNodeDataVO baseNodeDataVO = getNodeInfo("/GFrame/Core/Executor");
		Map<String, String> exeAdvancedMap = baseNodeDataVO.getCfgAdvanced();
		String defaultDownTimeStr = exeAdvancedMap
				.get("executor_default_downtime");
		if (null != defaultDownTimeStr && !"".equals(defaultDownTimeStr)) {
			Long defaultDownTimeMin = Long.valueOf(defaultDownTimeStr);
			defaultDownTime = defaultDownTimeMin * 60 * 1000;
		}
		String executorDownTimeList = exeAdvancedMap
				.get("executor_downtime_list");
		if (null == executorDownTimeList || "".equals(executorDownTimeList))
			return defaultDownTime;
		String[] executorDownTimeArr = executorDownTimeList.split(";");
		for (String executorDownTimeTmp : executorDownTimeArr) {
			String arr[] = executorDownTimeTmp.split(":");
			if (arr.length != 2) {
				throw new Exception("配置项executor_downtime_list配置异常！:"
						+ executorDownTimeList);
			}
			String ipTmp = arr[0].trim();
			String portTimeTmpStr = arr[1].trim();
			// The "=" split is checked only for entries whose host matches, so a malformed entry
			// for another host passes unnoticed.
			if (ip.indexOf(ipTmp) != -1) {
				String[] portTimeArr = portTimeTmpStr.split("=");
				if (portTimeArr.length != 2) {
					throw new Exception("配置项executor_downtime_list配置异常！:"
							+ executorDownTimeList);
				}
				String portTmpStr = portTimeArr[0];
				String timeTmpStr = portTimeArr[1];
				Integer portTmp = Integer.valueOf(portTmpStr);
				if (portTmp.equals(port)) {
					defaultDownTime = Long.valueOf(timeTmpStr) * 60 * 1000;
					return defaultDownTime;
				}
			}
		}
		return defaultDownTime;
	}
	
	/**
	 * Demo entry point that registers one API server, then prints the registered list and that
	 * node's creation time.
	 */
	public static void main(String[] args) throws Exception {
		DCUtil dcUtil = new ZKUtilImpl("10.31.2.66:2743", false);
		ApiServerDataVO restApiData = new ApiServerDataVO();
		String ip = "10.31.2.13";
		restApiData.setIp(ip);
		int port = 8080;
		restApiData.setPort(port);
		dcUtil.registerApiServer(restApiData);

		System.out.println(dcUtil.getApiServerList());
		System.out.println(dcUtil.getApiServerData(ip + ":" + port)
				.getCreateNodeTime());
	}

	/**
	 * Returns false only when a controller with this name is registered and still carries this id.
	 * A null list, a missing name or a different id all count as a change.
	 */
	@Override
	public boolean isChangeControllerByID(long controllerID, String controllerName) {
		List<String> controllerList = this.getControllerList();
		if (controllerList == null) {
			return true;
		}
		for (String controllerName_ : controllerList) {
			ControllerDataVO controllerData = this.getControllerData(controllerName_);
			if (controllerName_.equals(controllerName) && controllerData.getId() == controllerID) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares the instance name exactly against each ";"-separated entry of controller_name_list,
	 * with no trimming, so "a; b" never matches "b". A blank list returns null, and a non-blank
	 * list without a match returns EXECUTOR.
	 */
	@Override
	public Integer getServerIdentity(String name) throws Exception {
		BaseNodeDataVO baseNodeDataVO = getNodeInfo("/GFrame/Core/Controller");
		String controllerNameList = baseNodeDataVO.getCfgAdvanced().get("controller_name_list");
		log.info("ControllerNameList: " + controllerNameList);
		if (StringUtils.isNotBlank(controllerNameList)) {
			String[] names = controllerNameList.split(";");
			for (String n: names) {
				if (name.equals(n)) {
					log.info("实例名与配置项一致，设置为Controller");
					return DCFactory.CONTROLLER;
				}
			}
			return DCFactory.EXECUTOR;
		} else {
			return null;
		}
	}
	/**
	 * Splits float_ip_list on ";" and returns an empty list when the setting is blank. Trailing
	 * empty segments are dropped by split, but inner ones remain; for example, "a;;b" gives ["a",
	 * "", "b"].
	 */
	public List<String> getFloatIpList() {
		ExecutorBaseDataVO ebdvo =  this.getExecutorBaseData();
		if (StringUtils.isNotBlank(ebdvo.getFloat_ip_list())) {
			String listStr = ebdvo.getFloat_ip_list();
			
			log.info("获取浮动IP列表："+ listStr);
		
			if (StringUtils.isNotBlank(listStr)) {
				String[] ips =  listStr.split(";");
				// Arrays.asList returns a fixed-size list, so callers cannot add to it or remove
				// from it.
				return Arrays.asList(ips);
			}
		}
		return new ArrayList<String>();
	}

	/**
	 * Reads the Executor category node as ExecutorBaseDataVO; getDownTime reads the same node
	 * through getNodeInfo as BaseNodeDataVO.
	 */
	@Override
	public ExecutorBaseDataVO getExecutorBaseData() {
		reentrantReadWriteLock.readLock().lock();
		ExecutorBaseDataVO exeBaseDataVO  = null;
		try {
			byte[] tmpByteData = zookeeper.getData("/GFrame/Core/Executor", false, new Stat());
			exeBaseDataVO = (ExecutorBaseDataVO) JsonByteUtil.createVOByByte(tmpByteData,ExecutorBaseDataVO.class);
		} catch (Exception e) {
			log.error("获取跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return exeBaseDataVO;
	}

	@Override
	public void setExecutorBaseData(ExecutorBaseDataVO executorBaseDataVO) {
		reentrantReadWriteLock.readLock().lock();
		try {
			zookeeper.setData("/GFrame/Core/Executor", JsonByteUtil.getByte(executorBaseDataVO),-1);
		} catch (Exception e) {
			log.error("更新跟节点数据异常！", e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * True only for "true" in any letter case; any other value or a blank setting gives false.
	 */
	@Override
	public boolean isIpv6Enable() {
		String config = (String) getCoreData().getCfgAdvanced().get("ipv6_enable");
		
		if (StringUtils.isNotBlank(config) && config.equalsIgnoreCase("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Accepts the three pool names in any letter case and returns the value as written, so
	 * "hikari" is returned as "hikari". Any other value is logged as a warning, and anything
	 * unaccepted falls back to "Proxool".
	 */
	public String getDatasourceType() {
		String config = (String) getCoreData().getCfgAdvanced().get("datasource_type");
		if (StringUtils.isNotBlank(config)) {
			if (config.equalsIgnoreCase("Proxool") || config.equalsIgnoreCase("Durid") || config.equalsIgnoreCase("Hikari")) {
				return config;
			} else {
				log.warn("连接池类型配置错误："+ config);
			}
		}
		return "Proxool";
	}

	/**
	 * The node name is "ip:port" under /GFrame/Core/ApiServer. initDCData does not create that
	 * parent, so register keeps retrying every 5 s until the parent exists.
	 */
	@Override
	public String registerApiServer(ApiServerDataVO apiServerData) throws Exception {
		String nodeName = apiServerData.getIp() + ":" + apiServerData.getPort();
		String path = "/GFrame/Core/ApiServer/" + nodeName;
		this.register(apiServerData, path,SelfWatcher.API_SERVER);
		return nodeName;
	}

	/**
	 * getNode decodes the node as ApiServerDataVO and returns null on failure.
	 */
	@Override
	public ApiServerDataVO getApiServerData(String restApiName) {
		String path = "/GFrame/Core/ApiServer/" + restApiName;
		return (ApiServerDataVO) this.getNode(path);
	}

	/**
	 * Returns an empty list on failure, unlike the other list getters, which return null.
	 */
	@Override
	public List<String> getApiServerList() {
		return this.getChildren("/GFrame/Core/ApiServer");
	}
	
	/**
	 * Generic form of the controller and executor registration loops. The wait for a stale node,
	 * the retry after errors and the wrapping of session expiry work the same way. Here the id is
	 * stamped reflectively by setId, and the 5 s sleep happens only after an error.
	 */
	private void register(BaseNodeDataVO node, String path, Integer nodeType) throws Exception {
		reentrantReadWriteLock.readLock().lock();
		boolean registerSuccess = false;
		try {
			for (int i = 0;; i++) {
				try {
					log.info("第" + i + "次尝试注册,path[" + path + "]");
					if (zookeeper.exists(path, false) == null) {
						if (isDigest) {
							log.debug(path + "节点不存在，isDigest=true开始创建临时节点...");
							zookeeper.create(path, JsonByteUtil.getByte(node), Ids.CREATOR_ALL_ACL, CreateMode.EPHEMERAL);
						} else {
							log.debug(path + "节点不存在，isDigest=false开始创建临时节点...");
							zookeeper.create(path, JsonByteUtil.getByte(node), Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
						}
						registerSuccess = true;
						log.debug(path + "节点不存在创建临时节点成功！");
					} else {
						if (!registerSuccess) {
							log.debug(path + "！本次注册时，上次注册（原有进程或断网前）的节点还未消失，等待5秒后重新注册！");
							SysHelper.waitIt(this, 1000 * 5);
							continue;
						}
					}
					this.setId(node, path);
					// 监听本节点
					SelfWatcher watcher = new SelfWatcher(path, nodeType);
					this.registWatcher(watcher);
					return;
				} catch (SessionExpiredException e) {
					log.error("session失效了，本节点需要重新尝试连接", e);
					throw new Exception(e);
				} catch (Exception e) {
					log.error("创建节点异常！", e);
					try {
						Thread.sleep(1000 * 5);
					} catch (InterruptedException e1) {
						log.error("interrupted exception", e);
						Thread.currentThread().interrupt();
					}
				}
			}
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Looks up a public setId(Long) by reflection, so any node type that has one gets the creation
	 * zxid as its id before the data is rewritten. getMethod needs the exact parameter type, so a
	 * setId(long) is not found; the method then logs a warning and skips the rewrite.
	 */
	private void setId(BaseNodeDataVO node, String path) throws KeeperException, InterruptedException, IllegalAccessException, InvocationTargetException {
		Class<? extends BaseNodeDataVO> nodeClass = node.getClass();
		try {
			Method method = nodeClass.getMethod("setId", Long.class);
			// If the node has vanished, stat is null and the exception reaches register's generic
			// catch, which retries.
			Stat stat = zookeeper.exists(path, false);
			method.invoke(node, stat.getCzxid());
			zookeeper.setData(path, JsonByteUtil.getByte(node), -1);
		} catch (NoSuchMethodException e) {
			log.warn(nodeClass.getSimpleName() + "没有setId(Long)方法，跳过");
		}
	}
	
	/**
	 * Decodes any path as ApiServerDataVO regardless of what the path holds. Its only caller is
	 * getApiServerData.
	 */
	private Object getNode(String path) {
		try {
			reentrantReadWriteLock.readLock().lock();
			byte[] tmpByteData = zookeeper.getData(path, false, new Stat());
			return JsonByteUtil.createVOByByte(tmpByteData, ApiServerDataVO.class);
		} catch (Exception e) {
			log.error("获取数据异常，路径："+ path, e);
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return null;
	}
	
	/**
	 * Lists children under the read lock and turns any failure into an immutable empty list.
	 */
	private List<String> getChildren(String path) {
		List<String> apiList = null;
		reentrantReadWriteLock.readLock().lock();
		try {
			apiList = zookeeper.getChildren(path, false);
		} catch (Exception e) {
			log.error("获取所有apiserver异常！", e);
			return Collections.emptyList();
		} finally {
			reentrantReadWriteLock.readLock().unlock();
		}
		return apiList;
	}
}
