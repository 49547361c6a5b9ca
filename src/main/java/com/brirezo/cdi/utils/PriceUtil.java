/*
 * Divides through BigDecimal with HALF_UP rounding, e.g. divide(19.9, 2, 2) gives 9.95; a zero
 * divisor throws ArithmeticException.
 */
package com.brirezo.cdi.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 价格计算
 * 
 */
public class PriceUtil {

	/**
	 * v1 / v2，四舍五入保留scale位小数
	 */
	public static Double divide(double v1, double v2, int scale) {
		return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
	}

}
