/*
 * Hands out one shared ChineseJFImpl, created once when the class loads, so every caller works
 * with the same converter and its state.
 */
package cn.com.zentetix;

import cn.com.zentetix.impl.ChineseJFImpl;

public class CJFBeanFactory {

	private static ChineseJF chineseJF = new ChineseJFImpl();

	public static ChineseJF getChineseJF() {
		return chineseJF;
	}
}
