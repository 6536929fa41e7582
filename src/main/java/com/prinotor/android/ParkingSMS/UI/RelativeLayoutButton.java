package com.prinotor.android.ParkingSMS.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * RelativeLayout that replaces the layout with id layout_id in an Activity and behaves as one
 * clickable button.
 */
public class RelativeLayoutButton extends RelativeLayout {

	public RelativeLayoutButton(Context context, int layout_id) {
		super(context);

		//it has to be an Activity
		if(!(context instanceof Activity)) return;
		Activity a=(Activity)context; 

		//find original RelativeLayout object
		View v=a.findViewById(layout_id);
		if (!(v instanceof RelativeLayout)) return;
		RelativeLayout rl=(RelativeLayout)v; 

		//copy layout parameters
		this.setLayoutParams(rl.getLayoutParams());

		//take the button background and text style from a plain Button
		Button b = new Button(context);
		this.setBackgroundDrawable(b.getBackground());

		//now, we should go through all child controls from original RelativeLayout
		while(rl.getChildCount()>0) {
			// Each child is detached before it is added here, since a View can have only one
			// parent.
			View ch=rl.getChildAt(0);
			rl.removeViewAt(0);
			this.addView(ch);
			//if it is a text then set new colors
			if(ch instanceof TextView) {
				TextView tv=(TextView)ch;
				tv.setTextColor(b.getTextColors());
			}
			// Children stop taking touches and focus, so clicks land on this container.
			ch.setClickable(false);
			ch.setFocusable(false);
			ch.setFocusableInTouchMode(false); 
		}
		
		//remove all childs
		rl.removeAllViews();
		
		//prepare the current control
		this.setClickable(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(false); 

		//now, destroy original RelativeLayout
		ViewGroup pViewGroup=(ViewGroup)rl.getParent();
		// The position is kept so the replacement sits in the same place among its siblings.
		int index_in_parent=pViewGroup.indexOfChild(rl);
		pViewGroup.removeView(rl);
		//and replace Relative initial control with new RelativeLayoutButton
		pViewGroup.addView(this, index_in_parent);
		
		//take over the id of the replaced layout
		this.setId(layout_id);
	}

	//helper procedures
	public void setText(int text_id, CharSequence text) {
		View v=findViewById(text_id);
		if(v==null) return;
		if(v instanceof TextView) {
			TextView t=(TextView)v;
			t.setText(text);
		}
	}
	public void setImageDrawable(int image_id, Drawable imageDrawable) {
		View v=findViewById(image_id);
		if(v==null) return;
		if(v instanceof ImageView) {
			ImageView i=(ImageView)v;
			i.setImageDrawable(imageDrawable);
		}
	}
	public void setImageResource(int image_id, int imageResource) {
		View v=findViewById(image_id);
		if(v==null) return;
		if(v instanceof ImageView) {
			ImageView i=(ImageView)v;
			i.setImageResource(imageResource);
		}
	}
}
