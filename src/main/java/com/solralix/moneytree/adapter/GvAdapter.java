/*
 * Shows a grid of square thumbnails, one for each pid. Tapping one opens ImagePagerActivity at
 * that index with the full list of image URLs. Each getView call inflates a new cell and rebuilds
 * the shared imagesUrl list from all pids before it wires the click.
 */
package com.solralix.moneytree.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.util.Imagepager.ImagePagerActivity;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GvAdapter extends BaseAdapter{
	
	private Context context;
	private String[] pids;
	private ArrayList<String> imagesUrl = new ArrayList<>();
	private LayoutInflater mInflater;
	
	public GvAdapter(Context context, String[] pids) {
		this.context = context;
		this.pids = pids;
		this.mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// One cell for each pid; getItem and getItemId return fixed values and carry no data.
		return pids.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=new ViewHolder();
		View	view = View.inflate(MoneyTreeApplication.app, R.layout.sun_user_layout, null);
		viewHolder.sunUserItem = (ImageView)view.findViewById(R.id.sun_user_image);
		// The cell side is (2 × screenwidth − 84) / 6: a width of 1080 gives 2076 / 6 = 346
		// pixels.
		int imgWidth = (MoneyTreeApplication.screenwidth*2-84) / 6;
		viewHolder.sunUserItem.getLayoutParams().width = imgWidth;
		viewHolder.sunUserItem.getLayoutParams().height = imgWidth;

		String url = Utils.getRectWidthPicture(pids[position],MoneyTreeApplication.screenwidth,".jpg");
		Picasso.with(MoneyTreeApplication.app).load(url).into(viewHolder.sunUserItem);

		// Rebuilt on every getView, so the list holds one URL for each pid, in pid order; every
		// cell's click listener refers to this single list.
		imagesUrl.clear();
		for(int i=0;i<pids.length;i++){
			imagesUrl.add(Utils.getRectWidthPicture(pids[i],MoneyTreeApplication.screenwidth,".jpg"));
		}

		viewHolder.sunUserItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ImagePagerActivity.class);
				// The "image_urls" and "image_index" extras carry the URL list and the tapped
				// position; the ArrayList goes in through the Serializable overload of putExtra.
				intent.putExtra("image_urls", imagesUrl);
				intent.putExtra("image_index", position);
				context.startActivity(intent);
			}
		});

		return view;
	}

	class ViewHolder{
		ImageView sunUserItem;
	}

}
