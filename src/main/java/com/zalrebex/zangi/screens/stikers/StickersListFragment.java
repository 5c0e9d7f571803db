/*
 * Loads the sticker packs for the country and category passed in the arguments and shows them in a
 * list. Broadcasts that a pack is ready or purchased re-request the list, and a successful file
 * download redraws it. Tapping a row stores that pack's ids and S3 location in preferences, sets
 * screen state 3 in the state bundle and opens StickerMarketActivity. The preview screen reads
 * those preferences back. Receivers are registered in onCreateView and unregistered in
 * onDestroyView.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.model.http.Sticker;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.bibimessenger.bibi.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StickersListFragment extends BaseScreenFragment {

	private static String TAG = StickersListFragment.class.getCanonicalName();		
	/**
	 * The adapter holds this same list; loadStickers clears and refills it in place, and row
	 * clicks index into it by position.
	 */
	private ArrayList<Sticker> stickers;
	private StickersListAdapter adapter;
	private ListView listView;
	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver bucketReceiver;
	private BroadcastReceiver refreshReceiver;
	/**
	 * -1 only until onCreateView reads the arguments; Bundle.getInt returns 0 for a missing key.
	 */
	private int selectionCategoryId = -1;
	private int selectionCountryId = -1;
	private FrameLayout progressLayout;

	public StickersListFragment() {
		super();
		setScreenState(ScreenState.STICKERS_LIST);
		setScreenTag(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_list_fragment, container, false);
		Bundle bundle = getArguments();
		stickers = new ArrayList<Sticker>();
		progressLayout =(FrameLayout)view.findViewById(R.id.progress_layout_id);
		listView = (ListView)view.findViewById(R.id.stickers_list_view);
		adapter = new StickersListAdapter(ZangiMainApplication.getContext(), getActivity(), stickers);
		listView.setAdapter(adapter);
		selectionCategoryId = bundle.getInt("SELECTION_TAB_CATEGOTY_ID");
		selectionCountryId = bundle.getInt("SELECTION_TAB_COUNTRY_ID");
		loadStickers(selectionCountryId, selectionCategoryId);
		
		// These receivers live with the view: registered here, unregistered in onDestroyView.
		downloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Redraws from the current data without a new request.
				boolean success = intent.getBooleanExtra("download_complite", false);

				if (success) {
					refreshList();
				}
			}
		};

		getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));
		
		// Bucket-ready and purchased broadcasts both re-request the whole list for the same
		// country and category.
		bucketReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				loadStickers(selectionCountryId, selectionCategoryId);
			}
		};
		
		getActivity().registerReceiver(bucketReceiver, new IntentFilter(AppConstants.stickerBucketIsReadyAction));
		
		refreshReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				loadStickers(selectionCountryId, selectionCategoryId);
			}
		};
		
		getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.stickerBucketPurchasedAction));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The package code, cast to int, is stored as the group id and the package id
				// under the package key; the prefix keeps only its first segment plus "/", e.g.
				// "packs/12" becomes "packs/".
				getPreferences().putInt(AppConstants.stickersGroupIdKey, (int) stickers.get(position).getPackage_code());
				getPreferences().putInt(AppConstants.stickersPackageIdKey, stickers.get(position).getPackage_id());
				getPreferences().putString(AppConstants.stickersPrefixKey, stickers.get(position).getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/");
				getPreferences().putString(AppConstants.stickersBucketFolderKey, stickers.get(position).getConfig().getAndroid().getS3().getBucket());
				
				Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
				
				// The intent carries no extras; state 3 is passed through the shared state bundle
				// instead.
				getStateBundle().putInt("com.bibimessenger.bibi.STICKERS_SCREEN_STATE", 3);
				getActivity().startActivity(intent);
			}
		});
		
		return view;
	}

	private void loadStickers(int countryId, int categoryId) {
		HTTPServices.INSTANCE.requestStickersBucketList(countryId, categoryId, new Callback<RequestResponse<List<Sticker>>>() {
			
			@Override
			public void onResponse(Call<RequestResponse<List<Sticker>>> call, Response<RequestResponse<List<Sticker>>> result) {
				// Only a successful, non-error response with a result replaces the list and hides
				// progress; in other responses progress stays visible and the list stays
				// unchanged.
				if (result.isSuccessful() && result.body() != null && !result.body().getError()) {

					if (result.body().getResult() == null) {
						return;
					}

					stickers.clear();
					stickers.addAll(result.body().getResult());
					progressLayout.setVisibility(View.GONE);
					refreshList();
				}
			}

			@Override
			public void onFailure(Call<RequestResponse<List<Sticker>>> call, Throwable t) {
				// A failure hides progress and reports an error only while the fragment is still
				// attached.
				if (getActivity() != null) {
					progressLayout.setVisibility(View.GONE);
					showError(R.string.not_connected_system_error);
				}
			}
		});
	}

	private void refreshList() {
		// Passes the same list the adapter already holds, so update redraws from the refilled
		// data.
		adapter.update(stickers);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the three registrations made in onCreateView.
		getActivity().unregisterReceiver(downloadReceiver);
		getActivity().unregisterReceiver(bucketReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
