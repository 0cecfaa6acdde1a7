/*
 * RecyclerView view holder whose item view is a full-size FrameLayout built in code, with a fresh
 * view id for each frame and state saving turned off.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public final class FrameViewHolder extends RecyclerView.ViewHolder {

	public FrameViewHolder(FrameLayout frameLayout) {
		super(frameLayout);
	}


	/**
	 * The frame fills its parent in both directions, so each page or item takes all the space the
	 * RecyclerView gives it.
	 */
	public static FrameViewHolder create(ViewGroup parent) {
		FrameLayout frameLayout = new FrameLayout(parent.getContext());
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Each frame takes its id from ViewCompat.generateViewId() rather than a fixed resource id.
		frameLayout.setId(ViewCompat.generateViewId());
		// Turning off state saving means the framework never saves or restores this frame's view
		// state under its generated id.
		frameLayout.setSaveEnabled(false);
		return new FrameViewHolder(frameLayout);
	}

	public FrameLayout getFrameLayout() {
		return (FrameLayout) itemView;
	}

}
