/*
 * Shows one row per ApplicationInfo in a RecyclerView, with label, icon, version and APK size, and
 * tracks which rows are ticked in a boolean array that runs in step with the app list. Each bind
 * wires the row's click to the registered OnItemClickListener, passing the row's position on
 * screen. It also wires the checkbox to the array entry at that position. getSelectedApps and
 * selectAll read and write the same array, whose length is fixed from the list given to the
 * constructor, so that list must keep its size. The row layout comes from the adapter's own view
 * type, set through setViewType before rows are created.
 */
package com.pelvaro.appuninstaller.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.appuninstaller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {
	private Context context;
	private PackageManager packageManager;
	private List<ApplicationInfo> apps = null;
	/**
	 * One flag per entry of apps, at the same index, sized once in the constructor.
	 */
	private boolean[] checkedStates = null;
	/**
	 * Reused result list: getSelectedApps clears and refills it on each call, so a list returned
	 * earlier changes too.
	 */
	private List<ApplicationInfo> selectedApps = new ArrayList<ApplicationInfo>();
	
    private OnItemClickListener listener;
    /**
     * 1 selects the list row layout; any other value selects the grid layout.
     */
    private int viewType = 1;
    
	public AppListAdapter(Context context, List<ApplicationInfo> apps) {
		this.context = context;
		this.apps = apps;
		checkedStates = new boolean[apps.size()];
		packageManager = context.getPackageManager();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return apps.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createAppViewHolder only ever builds AppViewHolder instances.
		bindAppViewHolder((AppViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createAppViewHolder(parent, viewType);
	}

	/**
	 * Walks apps and checkedStates in step; e.g. flags [true, false, true] over apps A, B, C give
	 * [A, C].
	 */
	public List<ApplicationInfo> getSelectedApps() {
		selectedApps.clear();
		for (int i = 0; i < apps.size(); i++) {
			if (checkedStates[i]) {
				selectedApps.add(apps.get(i));
			}
		}
		
		return selectedApps;
	}
	
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
	
	// the layout follows the adapter's view type, not the one passed in
	public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
		View v = null;
		if (this.viewType == 1) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.appl_list_row, parent, false);
		}
		else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.appl_grid_row, parent, false);
		}
		
		return new AppViewHolder(v);
	}
	
	public void bindAppViewHolder(final AppViewHolder holder, final int position) {
		final ApplicationInfo app = apps.get(position);

		// A new listener is set on every bind, replacing the one from the holder's previous
		// position, so a click reports this row's app.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                	// getLocationOnScreen fills the array with the view's top-left x and y in
                	// screen pixels, which become the point passed to the listener.
                	int location[] = new int[2];
                	v.getLocationOnScreen(location);

                	Point pt = new Point();
                	pt.x = location[0];
                	pt.y = location[1];
                	
                    listener.onItemClick(app, pt);
                }
            }
        });
		
    	if (app != null) {
    		try {
    			PackageInfo pInfo = context.getPackageManager().getPackageInfo(app.packageName, 0);
    			holder.versionView.setText("v-" +  pInfo.versionName);
    			
    			// APK file length in megabytes; e.g. 5,242,880 bytes / 1,048,576 = 5.0, formatted
    			// to two decimals before " mb".
    			float f = new File(app.publicSourceDir).length() / (1024.0f * 1024.0f);
				holder.sizeView.setText(String.format("%.2f", f) + " mb");
			} catch (Exception e) {
				// A recycled holder would otherwise keep the previous row's texts.
				holder.versionView.setText("");
				holder.sizeView.setText("");
			}
    		
    		// The listener is swapped in before setChecked below, so the change event that
    		// setChecked fires writes the stored value back to this position, not to the position
    		// the recycled holder showed before.
    		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if (checkedStates != null) {
    					checkedStates[position] = isChecked;
    				}
    			}
    		});
    		
    		holder.checkBox.setChecked(checkedStates[position]);
    		
    		holder.nameView.setText(app.loadLabel(packageManager));
    		
    	
    		holder.iconView.setImageDrawable(app.loadIcon(packageManager));
    		
    	} 
	}
	public class AppViewHolder extends RecyclerView.ViewHolder {

    	private TextView nameView;
		private TextView versionView;
		private TextView sizeView;
		private CheckBox checkBox;
		private ImageView iconView;
		/**
		 * Shadows the superclass's itemView field and holds the same view.
		 */
		private View itemView;
     
        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            
        	nameView = itemView.findViewById(R.id.app_name);
        	versionView = itemView.findViewById(R.id.app_version);
        	sizeView = itemView.findViewById(R.id.app_size);
        	checkBox = itemView.findViewById(R.id.app_select);
        	iconView = itemView.findViewById(R.id.app_icon);
        }
    }
	
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets every flag, then rebinds all rows so the checkboxes show the new state.
     */
    public void selectAll(boolean isChecked) {
    	for (int i = 0; i < checkedStates.length; i++) {
    		checkedStates[i] = isChecked;
    	}
    	
    	notifyDataSetChanged();
    }
}
