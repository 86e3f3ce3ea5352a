/*
 * Provides a list footer, centered horizontally, with a load-more label and a spinner inflated
 * from load_more_view. The caller sets the text and toggles the spinner, and visibility changes
 * pass down to the inflated content.
 */
package com.solralix.moneytree.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solralix.moneytree.R;

public class LoadMoreView extends RelativeLayout{
	
	private TextView mLoadText;
	private ProgressBar mloadProgressBar;
	private View mLoadView;

	public LoadMoreView(Context context) {
		super(context);
		initView(context);
	}
	
	
	public void initView(Context context){
		setGravity(Gravity.CENTER_HORIZONTAL);	
		// Inflating with a null parent ignores the root's layout attributes from XML, so addView
		// applies default parameters.
		mLoadView = LayoutInflater.from(context).inflate(R.layout.load_more_view, null);
		addView(mLoadView);
		mLoadText = (TextView) mLoadView.findViewById(R.id.load_more);
		mloadProgressBar = (ProgressBar) mLoadView.findViewById(R.id.progress_bar);
	}
	
	public void setLoadText(String loadText){
		mLoadText.setText(loadText);
	}
	
	
	public void hideProgressBar(){
		// INVISIBLE keeps the spinner's space, so the label does not shift when it hides.
		mloadProgressBar.setVisibility(INVISIBLE);
	}
	
	public void showProgressBar(){
		mloadProgressBar.setVisibility(VISIBLE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		mLoadView.setVisibility(visibility);
	}

}
