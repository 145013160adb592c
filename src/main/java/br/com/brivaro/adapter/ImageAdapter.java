/*
 * Feeds the photo grid of one result. Each cell is a 200 by 200 pixel ImageView holding a cropped,
 * downsampled copy of the file. A tap starts PhotoActivity for a result, passing the photo's path,
 * its id and the completed flag, and the answer comes back to the host activity under the
 * PREVIEW_PICTURE request code.
 */
package br.com.brivaro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.brivaro.activity.PhotoActivity;
import br.com.brivaro.model.Image;

import java.util.List;

/**
 * Grid of the photos of a result; a tap opens the photo in PhotoActivity.
 */
public class ImageAdapter extends BaseAdapter {

	private Activity context;
	private List<Image> images;
	/**
	 * Only passed on to PhotoActivity; the adapter itself does not read it otherwise.
	 */
	private boolean completed;

	public ImageAdapter(Activity context, List<Image> images, boolean completed) {
		this.context = context;
		this.images = images;
		this.completed = completed;
	}

	/**
	 * Only replaces the list; callers rebind the grid on the UI thread.
	 */
	public void setImages(List<Image> images) {
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever setImages brings a different list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused, and the click listener is set again each time so it refers to
		// the image now at this position.
		ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
		imageView.setLayoutParams(new AbsListView.LayoutParams(200, 200));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		final Image image = images.get(position);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 keeps every fourth pixel in each direction, so a 4000 by 3000 photo
		// loads as 1000 by 750, about a sixteenth of the memory. decodeFile gives null for a
		// missing or unreadable file, which leaves the cell empty.
		options.inSampleSize = 4;
		imageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath(), options));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PhotoActivity.class);
				intent.putExtra("path", image.getPath());
				intent.putExtra("id", image.getId());
				intent.putExtra("completed", completed);
				context.startActivityForResult(intent, PhotoActivity.PREVIEW_PICTURE);
			}
		});
		return imageView;
	}
}
