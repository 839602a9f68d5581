/*
 * Relays registration messages to the next processing thread, logging and skipping any message
 * that fails.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.RegisterVO;

public class RegisterThread extends DataProcessThread {

	@Override
	public void dispose() {
		log.debug(this.getClass() + "线程启动!");
		while (this.isStart()) {
			try {
				Object obj = super.readData();
				if (obj == null) {
					SysHelper.waitIt(this, 1000L);
					continue;
				}
				String json = (String) obj;
				log.info("收到注册json消息" + json);

				RegisterVO registervo = new RegisterVO();
				// Parsed only as a check: JSON that RegisterVO cannot read throws and is not
				// dispatched, while valid messages go on as the raw string.
				registervo.fromJson(json);

				// 交给处理线程
				super.dispatch(obj);

			} catch (Exception e) {
				log.error("注册流程、元件失败", e);
			} catch (Error e) {
				log.error("注册流程、元件失败", e);
			}
		}
		log.debug(this.getClass() + "线程退出!");
	}
}
