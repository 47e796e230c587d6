package com.talralor.chat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for tabs showing an icon, title and an unread count.
 */
public class CustomAdapterTabs extends BaseAdapter {

	private Activity activity;
	private ArrayList data;
	private LayoutInflater inflater = null;
	public Resources res;
	TabItem tempValues = null;
	Utils utils;
    
	/*************  CustomAdapter Constructor *****************/
	public CustomAdapterTabs(Activity a, ArrayList d, Resources resLocal, Utils utils) {

		/********** Take passed values **********/
		activity = a;
		data = d;
		res = resLocal;
		this.utils = utils;

		/***********  Layout inflator to call external xml layout () ***********/
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/******** What is the size of Passed Arraylist Size ************/
	public int getCount() {

		/******* If number of rows is 0, no row is added, so no empty
		 * tab shows *********/
		if (data.size() <= 0)
			return 0;
		return data.size();
	}

	/**
	 * Returns null, so callers cannot get the TabItem through the adapter.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/********* Create a holder Class to contain inflated xml file elements *********/
	public static class ViewHolder {

		public ImageView icon;
		public TextView title, count, countLabel;
	}

	/**
	 * Returns a view to the ListView for populating the data
	 * 
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			/*
			 * The view holder pattern avoids calling findViewById() on each row,
			 * which is expensive when scrolling through long lists
			 */
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.custom_tab_item, null);

			/************  Now we can fill the layout with the right values ************/
			holder.icon = (ImageView) convertView.findViewById(R.id.tab_list_view_image);
			holder.title = (TextView) convertView.findViewById(R.id.tab_list_view_item_label);
			holder.title.setTypeface(utils.robotoLight);
			holder.count = (TextView) convertView.findViewById(R.id.tab_list_view_count);
			holder.countLabel = (TextView) convertView.findViewById(R.id.tab_list_view_count_label);
			
			holder.count.setTypeface(utils.robotoLight);
			holder.countLabel.setTypeface(utils.robotoLight);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();	
		}

		/**************  Set Model values in Holder elements ***********/

		if (data.size() > 0) {
			/***** Get each Model object from Arraylist ********/
			tempValues = (TabItem) data.get(position);

			/************  Set Model values in Holder elements ***********/

			holder.icon.setImageResource(tempValues.getResId());
			holder.title.setText(tempValues.getTitle());
			
			// set count for unread items
			if (((position == 0) || (position == 1)) && tempValues.getCount() > 0)
			{
				holder.count.setVisibility(View.VISIBLE);
				holder.countLabel.setVisibility(View.VISIBLE);
				
				
				// Counts above 99 are capped as "99+" to fit the badge, for example 150 shows
				// "99+".
				if (tempValues.getCount() > 99)
				{
					holder.count.setText("99+");
				}
				else
				{
					holder.count.setText(String.valueOf(tempValues.getCount()));
				}
				
				holder.countLabel.setText(tempValues.getCountLabel());
			}
			else
			{
				holder.count.setVisibility(View.GONE);
				holder.countLabel.setVisibility(View.GONE);
			}
		}
		return convertView;
	}


}
