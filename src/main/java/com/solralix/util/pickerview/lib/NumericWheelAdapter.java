/*
 * Maps wheel index i to the text of minValue + i; indices outside 0..count-1 give null, which
 * WheelView skips when drawing.
 */
package com.solralix.util.pickerview.lib;

/**
 * A wheel adapter over the numbers minValue..maxValue.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// The width in characters of the wider bound: 1..31 gives 2, and -5..3 gives 2 for "-5".
		return Math.max(Integer.toString(maxValue).length(), Integer.toString(minValue).length());
	}
}
