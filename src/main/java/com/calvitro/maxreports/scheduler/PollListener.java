package com.calvitro.maxreports.scheduler;

/**
* 轮循线程回调接口.
*/

public interface PollListener {
//轮循时回调方法.
    public void onPoll (PollThread thread);
}
