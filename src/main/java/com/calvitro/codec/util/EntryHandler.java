package com.calvitro.codec.util;

/**
 * 条目处理器：对访问到的每一个条目做出某种操作。
 */
public interface EntryHandler {
	
	
/**
 * 对指定条目执行操作使用
 * @param entry ReportWatchdog 当前处理的条目对象
 */
   public void handle(ReportWatchdog entry);

	
}
