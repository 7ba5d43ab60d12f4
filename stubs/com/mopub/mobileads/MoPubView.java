// Stand-in for the MoPub ad SDK's banner view: an empty view that reports loaded; no ads are fetched.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

public class MoPubView extends View {
	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private BannerAdListener listener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports loaded at once, on the caller's thread. MoPub fetches the ad over the network and
	 * calls back later.
	 */
	public void loadAd() {
		if (listener != null) {
			listener.onBannerLoaded(this);
		}
	}

	public void destroy() {
		listener = null;
	}
}
