/*
 * Lets the user collect up to nine photos for an order, reorder or delete them in a draggable
 * grid, upload them in parallel, then publish the order with the returned ids and open a share
 * screen. Photos come from the camera (request 100) or a gallery picker (request 200). Both paths
 * go through ClipPictureActivity (request 400), whose returned path is put at the front of
 * pictures. The pictures list is shared by the adapter, the grid listeners and the upload code. An
 * empty string in it marks the add-picture tile, which stays last while fewer than nine real
 * pictures exist. Publishing runs preUpload, then uploadImage on a background thread that reports
 * progress, failure or completion to mHandler, which sends the publish request and clears
 * isUploading.
 */
package com.solralix.moneytree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.entity.UploadFile;
import com.solralix.request.BaseJsonRequest;
import com.solralix.util.CameraUtil;
import com.solralix.util.Configs;
import com.solralix.util.DialogMag;
import com.solralix.util.Utils;
import com.solralix.view.DraggableGridViewPager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class PublishOrderActivity extends Activity{
	
	/**
	 * Overlay offering camera or album; tapping its background just hides it again.
	 */
	private View mPictureSelectLayout;
	private View mTakePhoto, mSelectAlbum;
	/**
	 * photoUri, filename and timestamp are set when the camera is launched and read back in
	 * onActivityResult to register the captured file.
	 */
	private Uri photoUri;
	private File mydir;
	private String filename;
	private long timestamp;
	private DraggableGridViewPager mDraggableGridViewPager;
	private TextView mPublishButton;
	private PictureAdapter mAdapter;
	/**
	 * Backing list for the grid adapter; an empty string is the add tile, never uploaded.
	 */
	List<String> pictures = new ArrayList<>();
	/**
	 * Taken from the "order_id" extra and sent as "ugid" when publishing.
	 */
	private String orderId = "";
	private String postfix = ".jpg";
	ProgressDialog mProgress;
	public static final int UPLOAD_PIC_MSG = 10;
	public static final int PUBLISH_MSG = 12;
	public static final int UPLOAD_PIC_ERROR = 13;
	/**
	 * Comma-joined upload ids, written by the upload thread just before PUBLISH_MSG is sent and
	 * read by the handler.
	 */
	String mids = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		orderId = this.getIntent().getStringExtra("order_id");
		setContentView(R.layout.publish_order_activity);
		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText("选择照片");
		mPictureSelectLayout = findViewById(R.id.picture_select_layout);
		mPictureSelectLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		mTakePhoto = findViewById(R.id.take_photo);
		mSelectAlbum = findViewById(R.id.select_album_photo);
		mTakePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPictureSelectLayout.setVisibility(View.GONE);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera is given an output URI inside the media directory, so the full-size
				// image lands in a file named from the current time plus postfix.
				mydir = new File(Utils.getMediaPath(MoneyTreeApplication.app)); 
				if(!mydir.exists())
				{
					mydir.mkdir();
				}
				timestamp = System.currentTimeMillis();
				filename = Utils.makeFilenameByTime(timestamp);
				File img = new File(Utils.getMediaPath(MoneyTreeApplication.app) + File.separator + filename + postfix);
				photoUri = Uri.fromFile(img);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				try {
					startActivityForResult(intent, 100);
				} catch (Exception e) {
				}
			}
		});
		mSelectAlbum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPictureSelectLayout.setVisibility(View.GONE);
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);  
				intent.setType("image/*");  
				intent.setAction(Intent.ACTION_GET_CONTENT);  
				startActivityForResult(intent, 200);
			}
		});
		mDraggableGridViewPager = (DraggableGridViewPager)findViewById(R.id.draggable_grid_view_pager);
		mPublishButton = (TextView) findViewById(R.id.publish);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) findViewById(R.id.bottom_layout).getLayoutParams();
		// Places the bottom bar below the grid: a third of the screen width, plus 50 px, plus 275
		// dp in pixels; with a width of 1080 the first two terms give 360 + 50 = 410 px.
		rlp.topMargin = MoneyTreeApplication.screenwidth / 3 + 50 + Utils.dip2px(MoneyTreeApplication.app, 275);
		// Seeds the list with only the add tile, so the grid starts with one tappable cell.
		pictures.add("");
		mAdapter = new PictureAdapter(this, 0);
		mDraggableGridViewPager.setAdapter(mAdapter);
		mDraggableGridViewPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	         @Override
	         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	 // Only the add tile opens the picker overlay; taps on real photos do nothing.
	        	 String path = pictures.get(position);
	        	 if(TextUtils.isEmpty(path)){
	        		 mPictureSelectLayout.setVisibility(View.VISIBLE);
	        	 }
	         }
		});
		mDraggableGridViewPager.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
	            // Returns true so the long press counts as handled and no click follows it.
	            return true;
	        }
		});
		mDraggableGridViewPager.setOnRearrangeListener(new DraggableGridViewPager.OnRearrangeListener() {
	        @Override
	        public void onRearrange(int oldIndex, int newIndex) {
	        	// The item is read before removal because remove shifts later indices; moving 0 to
	        	// 2 in [a, b, c, ""] gives [b, c, ""] then [b, c, a, ""].
	        	String item = mAdapter.getItem(oldIndex);
	            pictures.remove(oldIndex);
	            pictures.add(newIndex, item);
	            mAdapter.notifyDataSetChanged();
	        }
		});
		mPublishButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// mValidateViewCount counts real pictures; it rises on each clip result and falls
	        	// on each delete.
	        	if (mDraggableGridViewPager.mValidateViewCount<1) {
					showToast("请至少添加一张图片晒单!");
				}
	        	else {
	        		preUpload();
				}
	        }
		});
	}
	private void showToast(String msg){
		Toast.makeText(MoneyTreeApplication.app, msg, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items 1 and 2 repeat the overlay's camera and album actions with the same request codes.
		menu.add(0, 1, 0, R.string.photo_graph);
		menu.add(0, 2, 0, R.string.select_photoalbum);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 1:
			//照相
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mydir = new File(Utils.getMediaPath(MoneyTreeApplication.app)); 
			if(!mydir.exists())
			{
				mydir.mkdir();
			}
			timestamp = System.currentTimeMillis();
			filename = Utils.makeFilenameByTime(timestamp);
			File img = new File(Utils.getMediaPath(MoneyTreeApplication.app) + File.separator + filename + postfix);
			photoUri = Uri.fromFile(img);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			try {
				startActivityForResult(intent, 100);
			} catch (Exception e) {
			}
			break;
		case 2:
			//相册
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);  
			intent.setType("image/*");  
			intent.setAction(Intent.ACTION_GET_CONTENT);  
			startActivityForResult(intent, 200);
			break;
		}
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// Registers the new photo with the media store; DATE_ADDED is in seconds and
				// DATE_TAKEN in milliseconds, so a timestamp of 123456789 ms is stored as 123456
				// and 123456789.
				if (photoUri!=null) {
					String path = photoUri.getPath();
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues(); 
					values.put(MediaStore.Images.Media.TITLE, filename); 
					values.put(MediaStore.Images.Media.DISPLAY_NAME, filename + postfix);
					values.put(MediaStore.Images.ImageColumns.DATA, path);
					values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp / 1000);
					values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp);
					values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
					cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
					if (!TextUtils.isEmpty(path)) {
						clipPictrue(path);
					}
				}
			}else if (resultCode ==Activity.RESULT_CANCELED) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}
		}else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData(); 
				// The picker returns a content URI; CameraUtil turns it into a file path for the
				// clip screen.
				String path = CameraUtil.getPath(this, uri);
				clipPictrue(path);
			}else if (resultCode ==Activity.RESULT_CANCELED) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}else if (resultCode == Activity.RESULT_FIRST_USER) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}
		}else if (requestCode == 400) {
			if (resultCode == Activity.RESULT_OK) {
				// New pictures go first, so the add tile stays last; with 8 pictures plus the
				// tile, the ninth makes the count 9 and the trailing tile is removed.
				String path = data.getStringExtra("path");
				pictures.add(0, path);
				mDraggableGridViewPager.mValidateViewCount++;
				if (mDraggableGridViewPager.mValidateViewCount>=9) {
					pictures.remove(pictures.size()-1);
				}
				mAdapter.notifyDataSetChanged();
			}else if (resultCode ==Activity.RESULT_CANCELED) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}else if (resultCode == Activity.RESULT_FIRST_USER) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Hands the path over as "pic_uri"; the clipped result comes back under request 400 as the
	 * "path" extra.
	 */
	private void clipPictrue(String path) {
		Intent intent = new Intent(PublishOrderActivity.this, ClipPictureActivity.class);
		intent.putExtra("pic_uri", path);
		startActivityForResult(intent, 400);
	}
	
	private void preUpload() {
		// isUploading blocks a second run while an upload or publish is in progress; it is set in
		// uploadImage and cleared by the handler on error or when the publish callback returns.
		if(!isUploading) {
			mProgress = DialogMag.buildDialog2(PublishOrderActivity.this, "", "正在准备上传图片");
			mProgress.show();
			List<UploadFile> uploadPictures = new ArrayList<>();
			for (int i = 0; i < pictures.size(); i++) {
				String path = pictures.get(i);
				if (!TextUtils.isEmpty(path)) {
					// The check is on the path suffix only; one unsupported file aborts the whole
					// preparation and nothing is uploaded.
					if (!path.endsWith("jpg")&& !path.endsWith("png") && 
							!path.endsWith("JPG")&& !path.endsWith("PNG") && 
							!path.endsWith("JPEG")&& !path.endsWith("jpeg")) {
						Toast.makeText(MoneyTreeApplication.app, "只支持jpg和png格式的图片", Toast.LENGTH_SHORT).show();
						Toast.makeText(MoneyTreeApplication.app, "只支持jpg和png格式的图片", Toast.LENGTH_SHORT).show();
						mProgress.dismiss();
						return;
					}
					// Images taller or wider than the screen are replaced by the path
					// Utils.saveBitmap returns; a null opts skips this step.
					BitmapFactory.Options opts = Utils.validatePictureSize(path);
					if (opts!=null && (opts.outHeight>MoneyTreeApplication.screenheight 
							|| opts.outWidth>MoneyTreeApplication.screenwidth)) {
						path = Utils.saveBitmap(path);
					}
					UploadFile uploadFile = new UploadFile();
					uploadFile.setPath(path);
					uploadFile.setUploadUrl("http://upload.publisher.example/save.json");
					uploadPictures.add(uploadFile);
				}
			}
			// uploadPictures follows grid order, with the add tile left out.
			uploadImage(uploadPictures);
		}
	}
	
	private void uploadImage(final List<UploadFile> uploadPictures) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// All uploads go to the shared executor at once and are then awaited in grid
				// order, so progress message i is sent while waiting on the i-th file. The first
				// failed status or exception sends UPLOAD_PIC_ERROR and ends the loop, and the
				// later futures are not waited on.
				ArrayList<Future<UploadFile>> futures = new ArrayList<Future<UploadFile>>();
				ArrayList<UploadFile> uploaded = new ArrayList<>();
				for(UploadFile file:uploadPictures) {
					futures.add(MoneyTreeApplication.app.executorService.submit(new UploadCallable(file, null)));
				}
				int i = 0;
				for(Future<UploadFile> future:futures) {
					i++;
					try {
						Message msg = new Message();
						msg.what = UPLOAD_PIC_MSG;
						msg.arg1 = i;
						mHandler.sendMessage(msg);
						UploadFile tmpFile = future.get();
						if(tmpFile.getStatus() == UploadCallable.UPLOAD_ONE_SUCC) {
							uploaded.add(tmpFile);
						}else {
							mHandler.sendEmptyMessage(UPLOAD_PIC_ERROR);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(UPLOAD_PIC_ERROR);
						return;
					}
				}
				StringBuffer sb = new StringBuffer();
				for(UploadFile file:uploaded) {
					if(!TextUtils.isEmpty(String.valueOf(file.getMid()))) {
						sb.append(file.getMid()).append(",");
					}
				}
				if(sb.length()>0) {
					// Drops the trailing comma, so ids 11 and 12 give "11,12".
					sb.deleteCharAt(sb.length()-1);
				}
				mids = sb.toString();
				mHandler.sendEmptyMessage(PUBLISH_MSG);
			}
		}).start();
		isUploading = true;
	}
	private boolean isUploading = false;
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPLOAD_PIC_MSG:
				if (mProgress!=null && mProgress.isShowing()) {
					// arg1 is the 1-based index of the picture being awaited.
					mProgress.setMessage("正在上传第"+msg.arg1+"张图片");
				}
				break;
			case PUBLISH_MSG:
				if (mProgress!=null && mProgress.isShowing()) {
					mProgress.setMessage("正在发布...");
				}
				AQuery aquery = new AQuery(PublishOrderActivity.this);
				HashMap<String, String> params = new HashMap<String, String>();
				// The publish request carries the order id, the user's uid and token, and the
				// joined upload ids as "pids".
				params.put("ugid", orderId);
				params.put("uid", MoneyTreeApplication.user.getUid());
				params.put("token", MoneyTreeApplication.user.getToken());
				params.put("pids", mids);
				String url = Utils.buildURL(params, "https://api.publisher.example/v/shai/pub.json");
				aquery.ajax(url, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>(){
					@Override
					public void callback(String url, BaseJsonRequest object,AjaxStatus status) {
						super.callback(url, object, status);
						if (object != null && object.getStatus()==200) {
							JSONObject json = object.getAvailableJsonObject();
							// The first uploaded id becomes the share image, a square whose side
							// is the screen width minus 80 dp, and the share link is built from
							// the returned shaiId.
							String[] midStrs = mids.split(",");
							if (midStrs.length>0 && json!=null) {
								String shaiId = json.optString("shaiId");
								String icon = midStrs[0];
								Intent intent = new Intent(PublishOrderActivity.this, MoneyTreeShareActivity.class);
								int width = MoneyTreeApplication.screenwidth - Utils.dip2px(MoneyTreeApplication.app, 80);
								String imageUrl = Utils.getRectHeightPicture(icon, width, width, 1, ".jpg");
								String targetUrl = Configs.BASE_WEB_URL + "shai/share/"+shaiId;
								intent.putExtra("title", MoneyTreeApplication.resources.getString(R.string.share_title));
								intent.putExtra("content", MoneyTreeApplication.resources.getString(R.string.share_bask_desc));
								intent.putExtra("bask_title", "发布成功，分享后完成晒单");
								intent.putExtra("request_type", 2);
								intent.putExtra("targetUrl", targetUrl);
								intent.putExtra("imageUrl", imageUrl);
								startActivity(intent);
								// Finishing means Back from the share screen does not return to
								// this form.
								finish();
							}
						}
						else {
							// Shows the server's status when a response was parsed, otherwise the
							// AjaxStatus code.
							showToast("发布失败：错误码："+(object != null ? object.getStatus() : status.getCode()));
						}
						// Runs on success and on failure alike, so the dialog closes and another
						// publish is allowed again.
						if (mProgress!=null) {
							mProgress.dismiss();
						}
						isUploading = false;
					}
				}, new BaseJsonRequest(){

					@Override
					public void parse(JSONObject json) {
						// Parsing uses only the base structure, from which getStatus and
						// getAvailableJsonObject are read above.
						parseBaseConstructure(json);
					}
					
				});
				break;
			case UPLOAD_PIC_ERROR:
				if (mProgress!=null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				showToast("上传失败");
				isUploading = false;
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Reads pictures directly instead of the ArrayAdapter's own storage, so every change to the
	 * list must be followed by notifyDataSetChanged.
	 */
	class PictureAdapter extends ArrayAdapter<String>{
		PictureAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		@Override
		public int getCount() {
			return pictures.size();
		}
		
		@Override
		public String getItem(int position) {
			return pictures.get(position);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String path = getItem(position);
			Holder holder;
			// Inflated views keep their child views in a Holder tag, so recycled views skip the
			// findViewById lookups.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.draggable_grid_item, null);
				holder = new Holder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
				holder.deleteView = (ImageView) convertView.findViewById(R.id.delete_image);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			// The add tile shows the add icon and no delete button; its listener is cleared
			// because a recycled view may still carry one from a photo.
			if (TextUtils.isEmpty(path)) {
				holder.imageView.setImageResource(R.drawable.add_picture_icon);
				holder.deleteView.setVisibility(View.INVISIBLE);
				holder.deleteView.setOnClickListener(null);
			}else {
				Picasso.with(MoneyTreeApplication.app).load(new File(path)).into(holder.imageView);
				holder.deleteView.setVisibility(View.VISIBLE);
				holder.deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogMag.buildEnsureDialog(PublishOrderActivity.this, "", "确定要删除图片吗?", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes the picture at this position; when the count drops from
								// 9 to 8, the add tile is put back at the end.
								String str = pictures.get(position);
								pictures.remove(str);
								mDraggableGridViewPager.mValidateViewCount --;
								if (mDraggableGridViewPager.mValidateViewCount==8) {
									pictures.add("");
								}
								notifyDataSetChanged();
							}
						}).show();
					}
				});
			}
			return convertView;
		}
	}

	class Holder {
		ImageView imageView, deleteView;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation and finishes only when confirmed; returning true stops the
		// default Back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			DialogMag.buildEnsureDialog(PublishOrderActivity.this, "", "确定要放弃晒单吗？", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
