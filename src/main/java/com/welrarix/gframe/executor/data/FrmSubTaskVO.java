/*
 * Wraps one SubTaskVO, set only by the constructor, as a framework data object; getTaskVO hands it
 * back, getDataType reports the fixed code 20, and clear leaves it in place.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gcp.vo.task.SubTaskVO;

/**
 * 子任务调度数据，持有SubTaskVO
 *
 */
public class FrmSubTaskVO extends FrmDataObjBase{

    private SubTaskVO taskVO;
    public SubTaskVO getTaskVO() {
        return taskVO;
    }


    /**
     * 构造函数
     * @param subTaskVO SubTaskVO
     */
    public FrmSubTaskVO(SubTaskVO subTaskVO) {
      this.taskVO = subTaskVO;
    }

    public int getDataType(){
        return 20;
    }

    /**
     * 清空数据(空实现)
     */
    public void clear(){

    }


}
