/*
 * Keeps one lazily created instance that owns a JarLoaderUnit, registers support jar definitions
 * and component jars with it, and resolves component classes through it. The instance is itself a
 * thread, started by its constructor, that polls every 500 ms. When a support definition that is
 * already registered is loaded again, loadSupportJar raises a flag instead of loading it; once the
 * thread has seen the flag for at least 10 seconds, it builds a fresh JarLoaderUnit from all
 * support jar paths, reloads every registered component into it and swaps it in. The field lock
 * guards supportJarDefs, componentInfos and the jarLoaderUnit reference between callers and the
 * thread.
 */
package com.welrarix.gframe.util.jarloader;

import com.welrarix.gframe.executor.model.ComponentDef;
import com.welrarix.gframe.executor.model.ElementSupportJarDef;
import com.welrarix.gframe.util.jarloader.support.JarLoaderUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * jar包加载工具类
 **/
public class JarLoaderUtil extends Thread {
	protected Log log = LogFactory.getFactory().getInstance(this.getClass());
	protected static Log logstatic = LogFactory.getFactory().getInstance(JarLoaderUtil.class);
	// 单例
	private static JarLoaderUtil jarLoaderUtil;
	// 监测更新的时间间隔
	private static final long CHECK_UPDATETIME = 10 * 1000;

	// 加载支持jar的类
	private JarLoaderUnit jarLoaderUnit;

	/**
	 * 更新支持包标识
	 */
	private AtomicBoolean updateSupportJarFlag;

	// 支持库
	private Set<ElementSupportJarDef> supportJarDefs;

	// 被加载的组件的属性
	private Set<ComponentDef> componentInfos;

	// 检测到更新标识的时间
	private Long lastCheckUpdateTime;

	/**
	 * 获取工具类
	 * 
	 * @return
	 * @throws Exception
	 */
	public static JarLoaderUtil getJarLoaderUtil() throws Exception {
		// Returns the existing instance, or creates one with no support jars.
		return getJarLoaderUtil(null);
	}

	/**
	 * 获取工具类
	 * 
	 * @param supportJarDefs
	 * @return
	 * @throws Exception
	 */
	public static JarLoaderUtil getJarLoaderUtil(
			Set<ElementSupportJarDef> supportJarDefs)
			throws Exception {
		// 用支持jar初始化
		if (jarLoaderUtil == null) {
			// On first use the given set itself becomes the registry, so later registrations also
			// change the caller's set.
			jarLoaderUtil = new JarLoaderUtil(supportJarDefs);
		} else if (supportJarDefs != null) {
			// 加载支持jar
			for (final ElementSupportJarDef supportJarDef : supportJarDefs) {
				// 向jar加载中心注册支持包
				try {
					// Each definition is registered on its own; a failure is logged and the
					// remaining ones still load.
					jarLoaderUtil.loadSupportJar(supportJarDef);
				} catch (Throwable e) {
					logstatic
							.error(
									new StringBuilder(
											"[JarLoader]")
											.append(
													supportJarDef)
											.append(
													" load error(init)")
											.toString(),
									e);
				}
			}
		}
		return jarLoaderUtil;
	}

	/**
	 * Held around every read or write of supportJarDefs, componentInfos and jarLoaderUnit.
	 */
	private Object lock = new Object();

	private JarLoaderUtil(Set<ElementSupportJarDef> supportJarDefs)
			throws IOException, ClassNotFoundException {
		this.setName(new StringBuilder(
				"JarLoaderUtil-").append(
				this.getId())
				.toString());

		if (supportJarDefs == null) {
			supportJarDefs = new HashSet<ElementSupportJarDef>();
		}
		this.supportJarDefs = supportJarDefs;
		this.updateSupportJarFlag = new AtomicBoolean(
				false);
		this.componentInfos = new HashSet<ComponentDef>();
		List<String> supportJarPaths = new ArrayList<String>();
		for (ElementSupportJarDef supportJarDef : supportJarDefs) {
			supportJarPaths.addAll(supportJarDef
					.getJarList());
		}
		// Paths from every definition go into one initial JarLoaderUnit.
		this.jarLoaderUnit = new JarLoaderUnit(supportJarPaths);
		for (ElementSupportJarDef supportJarDef : supportJarDefs) {
			log
					.info(new StringBuilder(
							"[JarLoader]").append(
							supportJarDef)
							.append(
									" load success(init)")
							.toString());
		}
		lastCheckUpdateTime = null;
		// Started last, so run only sees fields that are already set.
		this.start();
	}

	/**
	 * 加载一个jar包
	 * 
	 * @param supportJarDef
	 * @throws Exception
	 */
	public void loadSupportJar(
			final ElementSupportJarDef supportJarDef)
			throws Exception {
		synchronized (lock) {
			// A definition already in the set is not loaded now; the next rebuild picks up its jar
			// list.
			if (supportJarDefs.contains(supportJarDef)) {
				log
						.info(new StringBuilder(
								"[JarLoader]")
								.append(
										supportJarDef)
								.append(
										" has been loaded,it will reload while next task")
								.toString());
				updateSupportJarFlag.set(true);
				// Removed and added again because add keeps an existing equal element, so this
				// swaps in the new object and its jar list.
				supportJarDefs.remove(supportJarDef);
			} else {
				List<String> supportJarPaths = new ArrayList<String>(
						supportJarDef.getJarList());
				jarLoaderUnit.loadSupportJar(supportJarPaths);
				log.info(new StringBuilder(
						"[JarLoader]")
						.append(
								supportJarDef)
						.append(
								" load success(load)")
						.toString());
			}
			supportJarDefs.add(supportJarDef);
		}
	}

	/**
	 * 加载每个任务对应的jar，更新component的定义
	 * 
	 * @param componentDef
	 * @throws Exception
	 */
	public void loadElementJar(
			final ComponentDef componentDef) throws Exception {
		synchronized (lock) {
			jarLoaderUnit.loadElementJar(componentDef.getJarPath(),
					componentDef.getClazz(), componentDef.getName());
			// Remembered so that every rebuild loads this component into the new JarLoaderUnit.
			componentInfos.add(componentDef);
			log.info(new StringBuilder(
					"[JarLoader] element ").append(
					componentDef.getName())
					.append(
							" load success(load)").toString());
		}
	}

	/**
	 * 返回执行器执行类
	 * 
	 * @param componentDef
	 * @return
	 * @throws Exception
	 */
	public Class<?> getClassByExecuClassName(
			final ComponentDef componentDef) throws Exception {
		log.debug(new StringBuilder(
				"ComponentDef is ")
				.append(
						componentDef
								.toString())
				.toString());
		Class<?> clazz = null;
		// Taken so that a lookup never runs while a rebuild is loading components and swapping the
		// unit.
		synchronized (lock) {
			clazz = jarLoaderUnit.getClassByExecuClassName(
					componentDef.getClazz(),
					componentDef.getName());
		}
		return clazz;
	}

	/**
	 * 监控更新
	 */
	@Override
	public void run() {
		while (true) {
			try {
				// update标志位
				boolean doFlag = updateSupportJarFlag
						.get();
				// 执行更新操作
				if (doFlag) {
					// lastCheckUpdateTime is only touched by this thread, and null means the flag
					// has not yet been seen in this cycle. Example: the flag is first seen at poll
					// time t, which records t; the rebuild runs on the first poll at or after
					// t+10000 ms, and further reloads in between do not restart the timer.
					if (lastCheckUpdateTime != null) {
						// 取当前时间
						long nowTime = System
								.currentTimeMillis();
								// 10s判定则自动更新所有支持包
						if (nowTime - lastCheckUpdateTime >=
								CHECK_UPDATETIME) {
							// 更新完成前清空自身更新标识时间
							lastCheckUpdateTime = null;
							log.info("[JarLoader]time up and have more support jar,start update");
							List<String> supportJarPathsTmp = null;
							JarLoaderUnit tmpJarLoaderUnit = null;
							// The flag is cleared while the lock is held, so a loadSupportJar that
							// runs after this snapshot raises it again and starts another
							// 10-second cycle.
							synchronized (lock) {
								// 重设支持包更新标识（更新完成）
								updateSupportJarFlag
										.set(false);
								supportJarPathsTmp = new ArrayList<String>();
								for (ElementSupportJarDef supportJarDef : supportJarDefs) {
									supportJarPathsTmp
											.addAll(supportJarDef
													.getJarList());
								}
							}
							try {
								// The new unit is built outside the lock, so lookups keep using
								// the old unit meanwhile.
								tmpJarLoaderUnit = new JarLoaderUnit(
										supportJarPathsTmp);
								for (String jarName : supportJarPathsTmp) {
									log
											.info(new StringBuilder(
													"[JarLoader] jarList ")
													.append(
															jarName)
													.append(
															" load success(reflesh)")
													.toString());
								}
							} catch (Exception e) {
								// 报错后重新进行更新
								updateSupportJarFlag
										.set(true);
								// The flag was set again just above and lastCheckUpdateTime is
								// already null, so a retry comes after another 10-second wait.
								log
										.error(
												"[JarLoader] load jar error",
												e);
							}
							if (tmpJarLoaderUnit != null) {
								synchronized (lock) {
									// 加载所有的任务jar
									for (ComponentDef componentDef : componentInfos) {
										// A component that fails to load is logged and skipped;
										// the swap below still happens.
										try {
											tmpJarLoaderUnit.loadElementJar(
													componentDef
															.getJarPath(),
													componentDef
															.getClazz(),
													componentDef
															.getName());
											log
													.info(new StringBuilder(
															"[JarLoader] element ")
															.append(
																	componentDef
																			.getName())
															.append(
																	" load success(reflesh)")
															.toString());
										} catch (Throwable e) {
											log
													.error(
															new StringBuilder(
																	"[JarLoader] load element")
																	.append(
																			componentDef
																					.getName())
																	.append(
																			"  load  error")
																	.toString(),
															e);
										}
									}
									// From here on, loadElementJar and getClassByExecuClassName
									// use the new unit.
									jarLoaderUnit = tmpJarLoaderUnit;
								}
							}
							log
									.info("[JarLoader]time up and have more support jar,update finished");
						}
					} else {
						// 首次检测到更新标识，记录时间
						lastCheckUpdateTime = System
								.currentTimeMillis();
					}
				}
			} catch (Exception e) {
				// Any other exception is logged and the loop continues.
				log.error("[JarLoader] load  error",
						e);
			} finally {
				try {
					// An interrupt during the 500 ms pause is logged and the loop keeps running,
					// so the thread never exits.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					log.error(e.getMessage(),
							e);
				}
			}
		}
	}

}
