/*
 * Backs a list of tags, one row per map, showing its "itemContent" text and a selected or
 * unselected icon. A row is selected when that text occurs in the selectedTags list. Rows are
 * recycled through a ViewHolder stored in each view's tag, and the icon is rescaled only when a
 * row is first inflated.
 */
package com.nortaro.cache;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaro.lovediary.R;

import java.util.HashMap;
import java.util.List;

// Lists the tags and marks the selected ones
public class TagListAdapter extends BaseAdapter {

	/**
	 * Each map is expected to carry an "itemContent" entry; getCount is this list's size.
	 */
	private List<HashMap<String, String>> items;
    /**
     * Held by reference, so the caller's later edits show on the next getView pass.
     */
    private List<String> selectedTags;
    /**
     * Shared across getView calls; resizeIcon reads it, so it must point at the new row's holder
     * before that call.
     */
    private ViewHolder holder;
    private LayoutInflater inflater;
    
    static class ViewHolder {
    	TextView label;
    	ImageView icon;
    }

	/**
	 * Leaves every field null; getCount and getView rely on the three-argument constructor.
	 */
	public TagListAdapter() {
		super();	
	}

	public TagListAdapter(Activity activity, List<HashMap<String, String>> items, List<String> selectedTags) {
		super();
		this.items = items;
		this.selectedTags = selectedTags;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	@Override
	public int getCount() {
		return items.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// Check to see if view is null. If so, we have to inflate it.
        if (convertView == null) {
        	// Inflated with no parent, so the root's layout params come only from what resizeIcon
        	// sets on the icon.
        	convertView = inflater.inflate(R.layout.mylist_result, null);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.txtTag);       
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_status_select);
            
            // resize icon
            resizeIcon();
            
            convertView.setTag(holder);
        } else {
        	// View not null. Get its view holder.
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Set the data
        holder.label.setText(items.get(position).get("itemContent"));
        // indexOf matches exact strings; any position at or above 0 means the tag is selected.
        if(selectedTags.indexOf(items.get(position).get("itemContent")) >= 0)
        	holder.icon.setBackgroundResource(R.drawable.icon_tag_select);
        else
        	holder.icon.setBackgroundResource(R.drawable.icon_tag_unselect);
        
        return convertView;
	}
	
	/**
	 * Scales the icon against a 600x1024 reference. A 60x60 icon on a 1200x2048 screen at density
	 * 2 stays 60*1200/600/2 = 60 wide and 60*2048/1024/2 = 60 high. The new LinearLayout params
	 * drop any margins or weight from the layout.
	 */
	private void resizeIcon() {
		ViewGroup.LayoutParams imageParams = holder.icon.getLayoutParams();
		int icon_width = imageParams.width;
		int icon_height = imageParams.height;
		
		icon_width =(int)(icon_width*AppUtils.screenWidth/600/AppUtils.density);
		icon_height =(int)(icon_height*AppUtils.screenHeight/1024/AppUtils.density);
		
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(icon_width, icon_height);
		holder.icon.setLayoutParams(iconLp);
	}
}
