/*
 * Binds a list of Address entities into RecyclerView rows that show a name, a phone number and a
 * one-line address. The mode given at construction decides the row style: mode 0 shows a next-page
 * arrow, and any other mode shows a checkbox that mirrors the default flag. The list is kept by
 * reference, so the reordering done when the default changes is visible to whoever passed the list
 * in.
 */
package com.solralix.moneytree.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.entity.Address;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder>{

	private ArrayList<Address> mAddress;
	private int mode;

	public AddressAdapter(ArrayList<Address> mAddress,int mode) {
		this.mAddress = mAddress;
		this.mode = mode;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public View mItemRoot;
		public TextView mNameView;
		public TextView mTelView;
		public TextView mAddressView;
		public View mNextpage;
		public CheckBox mDefault;

		public ViewHolder(View view) {
			super(view);
			mItemRoot = view;
			mNameView = (TextView)view.findViewById(R.id.name);
			mTelView = (TextView)view.findViewById(R.id.telnum);
			mAddressView = (TextView)view.findViewById(R.id.address);
			mNextpage = view.findViewById(R.id.next_page);
			mDefault = (CheckBox)view.findViewById(R.id.select_address);
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException for positions outside 0 to getItemCount() - 1.
	 */
	public Address getValueAt(int position) {
		return mAddress.get(position);
	}
	

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
		// Inflating with a null parent drops the root's XML layout params, so full-width,
		// wrap-content params are set on the view directly.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.address_item, null);
		ViewHolder holder = new ViewHolder(view);
		RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lp);
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder,final int position) {
		final Address address = mAddress.get(position);
		viewHolder.mNameView.setText(MoneyTreeApplication.app.getResources().getString(R.string.name_symbol)+address.getName());
		viewHolder.mTelView.setText(MoneyTreeApplication.app.getResources().getString(R.string.tel_symbol)+address.getTelNum());
		// Joins the four address parts in a fixed order, separated by single spaces.
		String addressValue = address.getProvice()+" "+address.getCity()+" "+address.getCounty()+" "+address.getAddressDetail();
		viewHolder.mAddressView.setText(addressValue);
		// Clears the old listener before setting the checked state, so restoring a recycled row
		// does not fire the previous row's callback.
		viewHolder.mDefault.setOnCheckedChangeListener(null);
		try{
			// Any nonzero flag counts as checked; if reading the flag throws, the box keeps
			// whatever state the recycled view had.
			viewHolder.mDefault.setChecked(address.getIsDefalut()==0?false:true);
		}catch(Exception e){}

		// mode 0 only views the list; other modes let an address be picked
		if(mode==0){
			viewHolder.mDefault.setVisibility(View.GONE);
			viewHolder.mNextpage.setVisibility(View.VISIBLE);
		}else{
			viewHolder.mDefault.setVisibility(View.VISIBLE);
			viewHolder.mNextpage.setVisibility(View.GONE);
		}
		
		viewHolder.mDefault.setEnabled(false);
		viewHolder.mDefault.setClickable(false);
		viewHolder.mDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(mode==0)return;
				if(isChecked){
					address.setIsDefalut(1);

					// move the new default address to the top of the list
					if(position!=0){
						mAddress.get(0).setIsDefalut(0);
						Address record = mAddress.get(position);
						mAddress.set(position,mAddress.get(0));
						mAddress.set(0, record);
					}
				}else{
					address.setIsDefalut(0);
				}
				notifyDataSetChanged();
			}
		});

	}

	@Override
	public int getItemCount() {
		return mAddress.size();
	}

}
