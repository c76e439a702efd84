/*
 * Holds a fixed set of views and shows one of them at a time by setting every other view in the
 * set to GONE. The current view is the first one found VISIBLE.
 */
package com.solronix.fineremocon.view;

import android.view.View;

public class ViewChanger {

	private View[] views;
	
	public ViewChanger(View... views){
		this.views=views;
	}
	
	/**
	 * The index is not range-checked. An index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public View getView(int index){
		if(views!=null && views.length>0){
			return views[index];
		}else{
			return null;
		}
	}
	
	public void setCurrentView(int index){
		View view = getView(index);
		if(view!=null){
			setCurrentView(view);
		}
	}

	public void setCurrentView(View view){
		if(views!=null){
			for(View child : views){
				// Views are matched with equals. A view outside the set hides every view.
				if(child.equals(view)){
					child.setVisibility(View.VISIBLE);
				}else{
					child.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public View getCurrentView(){
		if(views!=null){
			for(View view:views){
				if(view.getVisibility() == View.VISIBLE){
					return view;
				}
			}
		}
		
		return null;
	}
}
