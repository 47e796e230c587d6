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

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * List adapter for chat channels showing an icon, the name and the users online.
 */
public class CustomAdapterChannels extends BaseAdapter {

	private Activity activity;
	private ArrayList data;
	/**
	 * Static, so every constructor call replaces it with the inflater of the newest adapter's
	 * activity.
	 */
	private static LayoutInflater inflater = null;
	public Resources res;
	public ImageLoader imageLoader;
	/**
	 * Holds the channel last bound in getView; it is overwritten on every row.
	 */
	Channel tempValues = null;
	Utils utils;

	/*************  CustomAdapter Constructor *****************/
	public CustomAdapterChannels(Activity a, ArrayList d, Resources resLocal, ImageLoader imageLoader, Utils utils) {

		/********** Take passed values **********/
		activity = a;
		data = d;
		res = resLocal;
		this.imageLoader = imageLoader;
		this.utils = utils;

		/***********  Layout inflator to call external xml layout () ***********/
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the channel.
		return position;
	}

	public static class ViewHolder {

		public ImageView icon;
		public TextView title, onlineUsers;
	}

	/**
	 * A recycled row brings its holder in its tag, so the lookups and typefaces run only when a
	 * row is first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();

			// With a null parent, the layout params of the xml root are not applied.
			convertView = inflater.inflate(R.layout.custom_channel_item, null);

			holder.icon = (ImageView) convertView.findViewById(R.id.channel_list_view_image);
			holder.title = (TextView) convertView.findViewById(R.id.channel_list_view_title);
			holder.onlineUsers = (TextView) convertView.findViewById(R.id.channel_list_view_online_users);
			holder.title.setTypeface(utils.robotoBlack);
			holder.onlineUsers.setTypeface(utils.robotoLight);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every element of data must be a Channel or this cast throws.
		tempValues = (Channel) data.get(position);

		imageLoader.displayImage(tempValues.getIconUrl(), holder.icon);
		holder.title.setText(tempValues.getTitle());
		// For example, 12 users gives "12 en línea".
		holder.onlineUsers.setText(tempValues.getOnlineUsers() + " en l\u00ednea");

		return convertView;
	}

}
