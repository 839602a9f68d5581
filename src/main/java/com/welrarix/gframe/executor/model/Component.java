package com.welrarix.gframe.executor.model;

import com.welrarix.gframe.executor.data.Result;
import com.welrarix.gframe.executor.flow.Context;

/**
 * 组件接口类，所有的被该执行体执行的组件都必须继承该接口
 * 并且将继承该类的组件包装成jar包，由执行体加载并实例化后执行
 * 同时，所有的继承该接口类的组件都不可以有构造方法。 
 */
public interface Component {

	
	/*组件类型分类说明 */
	/*主动组件:就像HTTP这样的组件,他将首先主动进行或者停顿一定时间后执行而不是经感应被启动*/
	public static final int COMPONENT_TYPE_ACTIVE = 1 ;
	
	/**
	 * 执行组件：经DT数据或者感应而自动被启动,这类组件将统统被认为是执行组件
	 * 被认为是 组件统计里面的 动作组件
	 */
	public static final int COMPONENT_TYPE_EXECUTE = 2 ;
	
	/**
	 * 常驻组件：就像CouchBaseReolve这样的组件,任务执行后,组件将常驻内存,继续等待DT或者其他的消息,只有在任务结束后,
	 * 才会被释放掉
	 */
	public static final int COMPONENT_TYPE_STATIC = 3 ;
	
	
	
	/**
	 * 初始化，该方法默认第一个执行
	 * @param ctx 流程上下文
	 * @param xml 组件配置文件
	 * @throws ComponentInitException
	 */
	public void init(Context ctx, String xml) throws ComponentInitException;
	
	/**
	 * 组件执行完之后，会执行的清理方法
	 * @throws ComponentCleanException
	 */
	public void clean() throws ComponentCleanException;
	
	/**
	 * 组件执行主逻辑方法
	 * @param ctx
	 * @return
	 * @throws ComponentExecuteException
	 */
	public Result execute(Context ctx) throws ComponentExecuteException ;
	
	
}
