package com.solralix.util.pickerview.lib;

/**
 * 滚轮的适配器
 * 
 */
public interface WheelAdapter {
	/**
	 * 获取数据集的item数
	 * 
	 * @return the count of wheel items
	 */
	public int getItemsCount();

	/**
	 * 获取指定索引的item
	 * 
	 * @param index the item index
	 * @return the wheel item text or null
	 */
	public String getItem(int index);
	
	/**
	 * 获取最长的item的长度
	 * 
	 * @return the maximum length of item texts
	 */
	public int getMaximumLength();
}
