/*
 * Backs the sketch grid with SingleSketchView items and at most one marked position. AddItem
 * appends an item, checkChangeState moves the mark and redraws, and DeleteItem removes an item and
 * clears the mark. getView reuses cells through a ViewHolder and sizes each cell from the grid's
 * height.
 */
package com.Bralatro.iMeter.sketch3.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.R;
import com.Bralatro.iMeter.sketch3.util.SingleSketchView;

import java.util.ArrayList;

/**
 * Cells of the sketch grid (sketch_grid_item): the thumbnail, the sketch name, and a mark on the
 * item chosen by a long press.
 */
public class SketchViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<SingleSketchView> items = new ArrayList<SingleSketchView>();
	// Position of the marked item, -1 when none is marked.
	private int checkedIndex = -1;

	public SketchViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void AddItem(SingleSketchView item) {
		items.add(item);
	}

	public void AddItem(String title, Bitmap image) {
		AddItem(new SingleSketchView(title, image));
	}

	/** Removes the item, which is the marked one (the grid deletes the long-pressed sketch). */
	public void DeleteItem(int position) {
		items.remove(position);
		// Positions after the removed one shift down, so a kept index could mark the wrong cell.
		// DeleteItem does not notify the grid, so the caller must.
		checkedIndex = -1;
	}

	/** Moves the mark to the long-pressed item. */
	public void checkChangeState(int position) {
		checkedIndex = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sketch_grid_item, parent, false);
			// The holder kept in the tag spares the findViewById calls when a cell is recycled.
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.sketch_item_image);
			holder.title = (TextView) convertView.findViewById(R.id.sketch_item_title);
			holder.checkImage = (ImageView) convertView.findViewById(R.id.sketch_item_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each cell is half the grid high, the grid showing two rows of two.
		if (parent.getHeight() > 0) {
			// Before layout the grid's height is 0 and cells keep the item layout's height; once
			// the grid is 800 pixels high, each cell gets 400.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, parent.getHeight() / 2));
		}
		SingleSketchView item = items.get(position);
		holder.image.setImageBitmap(item.getImage());
		holder.title.setText(item.getTitle());
		// The mark shows only at checkedIndex, and -1 matches no position, so nothing is marked
		// then.
		holder.checkImage.setVisibility(position == checkedIndex ? View.VISIBLE : View.GONE);
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		ImageView checkImage;
	}
}
