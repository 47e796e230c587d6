/*
 * Shows the drawer's rows from a list of DrawerItem, each row either a section label with a
 * separator or an entry with icon, name and unread count. getView inflates layoutResID only for a
 * new view, keeps its child views in a DrawerItemHolder stored as the view's tag, then sets
 * visibility and content by the item's kind. Entry icons are set from a drawable resource first,
 * then handed to the shared ImageLoader with the item's icon URL.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem>{

    Context context;
    List<DrawerItem> drawerItemList;
    int layoutResID;
    
    /**
     * Inside getView the ViewGroup parameter named parent hides this field, so parent there means
     * the list, not this activity.
     */
    ChatActivity parent;
    ImageLoader imageLoader;
 
    public CustomDrawerAdapter(Context context, int layoutResourceID,
            List<DrawerItem> listItems, ChatActivity parent, ImageLoader imageLoader) {
        super(context, layoutResourceID, listItems);
        this.context = context;
        drawerItemList = listItems;
        layoutResID = layoutResourceID;
        
        this.parent = parent;
        this.imageLoader = imageLoader;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         
        DrawerItemHolder drawerHolder;
        View view = convertView;
 
        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();
 
            // Passing the list as root with false gives the row layout params from the list
            // without attaching it; attaching is left to the list itself.
            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder.ItemName = (TextView) view
                    .findViewById(R.id.drawer_itemName);
            drawerHolder.count = (TextView) view
            		.findViewById(R.id.drawer_count);
            drawerHolder.icon = (ImageView) view.findViewById(R.id.drawer_icon);
            drawerHolder.label = (TextView) view.findViewById(R.id.drawer_label); 
            drawerHolder.separator = view.findViewById(R.id.drawer_label_separator); 
 
            view.setTag(drawerHolder);
 
        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();
 
        }
 
        // position indexes the same list passed to the superclass, which also sets how many rows
        // are asked for.
        DrawerItem dItem = this.drawerItemList.get(position);
        
        // Each branch shows its own views again, since a recycled view may have hidden them for
        // the other kind of row.
        if (dItem.isLabel())
        {
        	drawerHolder.icon.setVisibility(View.GONE);
        	drawerHolder.ItemName.setVisibility(View.GONE);
        	drawerHolder.count.setVisibility(View.GONE);
        	drawerHolder.label.setVisibility(View.VISIBLE);
        	drawerHolder.separator.setVisibility(View.VISIBLE);
        	
        	drawerHolder.label.setText(dItem.getLabel());
        }
        else
        {
        	drawerHolder.label.setVisibility(View.GONE);
        	drawerHolder.separator.setVisibility(View.GONE);
        	drawerHolder.icon.setVisibility(View.VISIBLE);
        	drawerHolder.ItemName.setVisibility(View.VISIBLE);

            // The resource drawable is placed first, so the row shows it before the loader is
            // given the URL for the same view.
            drawerHolder.icon.setImageDrawable(view.getResources().getDrawable(
                            dItem.getImgResID()));

            imageLoader.displayImage(dItem.getIconUrl(), drawerHolder.icon);
            
            drawerHolder.ItemName.setText(dItem.getItemName());
            
            // The text is set even for a zero count; only exactly 0 hides it, so a count of 3
            // shows "3" and any other non-zero value is shown as it is.
            drawerHolder.count.setText((String.valueOf(dItem.getCount())));
            
            // only show count if it is not 0
            if (dItem.getCount() == 0)
            {
            	drawerHolder.count.setVisibility(View.GONE);
            }
            else
            {
            	drawerHolder.count.setVisibility(View.VISIBLE);
            }

        }
        
 
        return view;
    }
 
    private static class DrawerItemHolder {
        TextView ItemName, count, label;
        ImageView icon;
        View separator;
    }
}
