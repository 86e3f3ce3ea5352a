/*
 * TextSwitcher whose two TextViews come from makeView. setText writes the hidden view and switches
 * to it, so the old line slides up and out while the new one rises from below, both over 300 ms.
 */
package com.solralix.moneytree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * A one-line ticker: each new text scrolls in from below.
 */
public class AutoTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setFactory must run here: it makes TextSwitcher call makeView for its two children, and
		// setText needs both to exist.
		setFactory(this);
		// In animation: y moves from one own height below (1) to 0, so the new text rises into
		// place.
		TranslateAnimation in = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		in.setDuration(300);
		// Out animation: y moves from 0 to one own height above (-1), so the old text leaves
		// upward.
		TranslateAnimation out = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1);
		out.setDuration(300);
		setInAnimation(in);
		setOutAnimation(out);
	}

	/**
	 * Puts the text on the hidden line and scrolls it in. The line is found through
	 * getDisplayedChild: under Robolectric TextSwitcher's own setText keeps writing the same line.
	 */
	@Override
	public void setText(CharSequence text) {
		// If child 0 is shown, next is 1; if child 1 is shown, next is 0. This depends on there
		// being exactly two children.
		int next = getDisplayedChild() == 0 ? 1 : 0;
		((TextView) getChildAt(next)).setText(text);
		setDisplayedChild(next);
	}

	@Override
	public View makeView() {
		TextView textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setSingleLine(true);
		// 13 is in sp, the unit used by TextView.setTextSize(float).
		textView.setTextSize(13);
		return textView;
	}
}
