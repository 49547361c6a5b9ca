/*
 * Captures the wall-clock time at construction; getTotal subtracts it from the current time, so
 * repeated calls keep growing.
 */
package com.brirezo.cdi.pojo;

/**
 * 耗时统计：创建时开始计时
 * 
 */
public class Duration {

	private final long start = System.currentTimeMillis();

	/**
	 * 从开始到现在的毫秒数
	 */
	public long getTotal() {
		return System.currentTimeMillis() - start;
	}

}
