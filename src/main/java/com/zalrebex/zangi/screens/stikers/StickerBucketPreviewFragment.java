/*
 * Shows one sticker pack's details, preview image and avatar, and lets the user download the pack.
 * The list screen stores the pack's ids and S3 location in preferences, and onCreateView reads
 * them back. onCreateView then requests the pack details from HTTPServices and shows cached images
 * or asks the sticker service to download them. Receivers registered in onResume and removed in
 * onPause react to the preview download, refresh, failure and SMS broadcasts. The download button
 * builds or updates a StickerPack in the store and starts the archive download.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.helpers.ImageUtils;
import com.zalrebex.zangi.core.model.country.Country2;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.Sticker;
import com.zalrebex.zangi.core.model.sticker.StickerDownloadItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.core.services.impl.StickerWebService;
import com.zalrebex.zangi.core.services.impl.StickerPaths;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.bibimessenger.bibi.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StickerBucketPreviewFragment extends BaseScreenFragment {

	private static String TAG = StickerBucketPreviewFragment.class.getCanonicalName();

	/**
	 * Null until loadBucket's response arrives; purchaseReceiver checks for null, and
	 * startDownload can only run through the listener that bindSticker attaches after this is set.
	 */
	private Sticker sticker;

	private TextView nameText;
	private TextView descriptionText;
	private TextView priceText;
	private TextView stateText;
	private TextView buyButton;
	private TextView downloadButton;

	private ProgressBar loadingProgress;
	private ImageView previewImage;
	private ImageView avatarImage;

	private LinearLayout progressLayout;
	
	/**
	 * A new set of receivers is created in each onResume and unregistered in onPause, so each
	 * registration has one matching unregister.
	 */
	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver refreshReceiver;
	private BroadcastReceiver purchaseReceiver;
	
	private BroadcastReceiver smsReceiver;
	
	/**
	 * Of these three task fields only countryTask is assigned here; onPause cancels whichever are
	 * non-null.
	 */
	private AsyncTask downloadTask;
	private AsyncTask countryTask;
	private AsyncTask syncTask;

	private String s3Bucket;
	private String s3Prefix;
	
	/**
	 * groupId holds the package code the list screen stores under the group id key, and it keys
	 * the sticker store and the file paths; packageCode holds the package id, which loadBucket
	 * sends to the server.
	 */
	private int groupId;
	private int packageCode;
	/**
	 * Read once from the application context and appended to groupId to form the pack folder name,
	 * as in groupId + densityFolder + "/preview.jpg".
	 */
	private String densityFolder;
	private String languageCode;

	public StickerBucketPreviewFragment() {
		super();
		setScreenState(ScreenState.STICKERS_PREVIEW);
		setScreenTag(TAG);
		densityFolder = ImageUtils.getDensityFolder(ZangiMainApplication.getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stickers_bucket_preview_fragment, container, false);
		
		buyButton = (TextView)view.findViewById(R.id.buy_stickers_button);
		downloadButton = (TextView)view.findViewById(R.id.download_stickers_button);
		previewImage = (ImageView)view.findViewById(R.id.buc_prew_image);
		nameText = (TextView)view.findViewById(R.id.bucet_name);
		avatarImage = (ImageView)view.findViewById(R.id.bucket_avatar_id);
		descriptionText = (TextView)view.findViewById(R.id.buc_description);
		priceText = (TextView)view.findViewById(R.id.bucet_price);
		stateText = (TextView)view.findViewById(R.id.bucket_purchased_state);
		progressLayout = (LinearLayout)view.findViewById(R.id.progress_layout);
		loadingProgress = (ProgressBar)view.findViewById(R.id.loading_progress_id);
		
		// Absent keys give 0 and empty strings when no selection was stored.
		groupId = getPreferences().getInt(AppConstants.stickersGroupIdKey, 0);
		packageCode = getPreferences().getInt(AppConstants.stickersPackageIdKey, 0);
		s3Prefix    = getPreferences().getString(AppConstants.stickersPrefixKey, "");
		s3Bucket    = getPreferences().getString(AppConstants.stickersBucketFolderKey, "");
		
		// A stored code other than "default" wins; otherwise the device locale's language is
		// normalized.
		String language = getPreferences().getString(AppConstants.languageCodeKey, "default");

		if (!language.equals("default")) {
			languageCode = language;
		}
		else {
			languageCode = PhoneNumberUtils.normalizeLanguage(Locale.getDefault().getLanguage());
		}

		// Runs before onResume registers any receiver, and needs progressLayout and downloadButton
		// already bound above.
		loadBucket(packageCode);

		// The same groupId + densityFolder string is the download folder below, and the download
		// receiver rebuilds this exact path when "preview.jpg" arrives.
		File previewFile = new File(StickerPaths.rootPath + groupId + densityFolder + "/preview.jpg");
		
		if (previewFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
			
			// A file that exists but fails to decode is fetched again; the download receiver shows
			// it once "preview.jpg" arrives.
			if (bitmap == null) {
				getStickerService().downloadFile(s3Prefix, s3Bucket, groupId + densityFolder, "preview.jpg", "");
			}
			else {
				previewImage.setImageBitmap(bitmap);
			}
		}
		else {
			getStickerService().downloadFile(s3Prefix, s3Bucket, groupId + densityFolder, "preview.jpg", "");
		}

		StickerPack pack = NotificationEngine.getInstance().getStickerService().getStickerPack(groupId);

		// A downloaded pack takes its avatar from the pack path; otherwise the default path is
		// tried, and avatar.png is fetched only if that file is missing too.
		if (pack != null && pack.isDownloaded()) {
			File avatarFile = new File(getStickerService().getPackPath("" + groupId));
			
			if (avatarFile.exists()) {
				Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
				avatarImage.setImageBitmap(avatarBitmap);
			}
		}
		else {
			File avatarFile = new File(getStickerService().getPackDefaultPath("" + groupId));
			
			if (avatarFile.exists()) {
				Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
				avatarImage.setImageBitmap(avatarBitmap);
			}
			else {
				getStickerService().downloadFile(s3Prefix, s3Bucket, groupId + ImageUtils.getDensityFolder(getActivity()), "avatar.png", "");
			}
		}
		
		return view;
	}
	
	/**
	 * Only ever disables the download button and shows progress, never reverses them, so it runs
	 * after bindSticker's enable to let a queued download win; e.g. a queue holding groups 5 and
	 * 12 with groupId 12 leaves the button disabled.
	 */
	private void updateDownloadState() {
		ArrayList<StickerDownloadItem> downloadItems = getStickerStore().getDownloadQueue();
		
		if (downloadItems.size() > 0) {
			for(int i = 0; i < downloadItems.size(); i++) {
				if (downloadItems.get(i) != null && downloadItems.get(i).getGroupId() == groupId) {
					downloadButton.setEnabled(false);
					progressLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void registerReceivers() {
		downloadReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Only a successful broadcast whose fileName is "preview.jpg" is handled; other
				// files, such as avatar.png, are ignored here.
				boolean success = intent.getBooleanExtra("download_complite", false);

				if (success) {
					String name = intent.getStringExtra("fileName");

					if (name.equals("preview.jpg")) {
						File previewFile = new File(StickerPaths.rootPath + groupId + densityFolder + "/preview.jpg");

						if (previewFile.exists()) {
							Bitmap bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
							loadingProgress.setVisibility(View.GONE);
							previewImage.setImageBitmap(bitmap);
						}
					}
				}
			}

		};

		getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

		refreshReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Bucket details are re-requested only when the ready broadcast carries this flag
				// as true.
				boolean needUpdate = intent.getBooleanExtra(AppConstants.updateViewAfterDownloadAction, false);

				if (needUpdate) {
					loadBucket(packageCode);
				}
			}

		};

		getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.stickerBucketIsReadyAction));
		
		purchaseReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The failure broadcast for this pack's package code hides progress and brings
				// back an enabled download button; broadcasts that arrive before the details load
				// are dropped.
				if (sticker == null) {
					return;
				}
				
				int stickerId = intent.getIntExtra(AppConstants.downloadedBucketIdKey, 0);
				
				if (stickerId == sticker.getPackage_code()) {
					progressLayout.setVisibility(View.GONE);
					downloadButton.setEnabled(true);
					showPurchaseButton();
				}
			}
		};
		
		getActivity().registerReceiver(purchaseReceiver, new IntentFilter(AppConstants.stickerBucketIsFailedAction));
		
		smsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String sms = intent.getStringExtra("com.bibimessenger.bibi.generic_sms_text");

				if (sms == null) {
					return;
				}

				// Matching ignores case, e.g. "Payment received" reloads the bucket details.
				String lowerCaseText = sms.toLowerCase();
				boolean containsPayment = lowerCaseText.contains("payment");

				if (!containsPayment) {
					return;
				}
				else {
					loadBucket(packageCode);
				}

			}
		};

		getActivity().registerReceiver(smsReceiver, new IntentFilter("com.bibimessenger.bibi.generic_sms_receiver"));
	}

	private void loadBucket(int packageCode) {
		// Progress stays until bindSticker hides it; updateDownloadState runs first so a queued
		// download disables the button even before the response.
		progressLayout.setVisibility(View.VISIBLE);
		updateDownloadState();

		HTTPServices.INSTANCE.requestStickersBucket(packageCode, new Callback<RequestResponse<Sticker>>() {

			@Override
			public void onResponse(Call<RequestResponse<Sticker>> call, Response<RequestResponse<Sticker>> result) {
				// The response counts only when the HTTP call succeeded, a body exists, its error
				// flag is false and it carries a result; anything else shows an error and leaves
				// the screen through onBackPressed.
				if (result.isSuccessful() && result.body() != null && !result.body().getError() && result.body().getResult() != null) {
					sticker = result.body().getResult();
					bindSticker(sticker);
					updateDownloadState();
				}
				else {
					// Skips the error and back navigation if the fragment was detached before the
					// callback.
					if (getActivity() != null) {
						showError(R.string.not_connected_system_error);
						getActivity().onBackPressed();
					}
				}
			}

			@Override
			public void onFailure(Call<RequestResponse<Sticker>> call, Throwable t) {
				if (getActivity() != null) {
					showError(R.string.not_connected_system_error);
					getActivity().onBackPressed();
				}
			}
		});
	}

	/**
	 * Fills the existing store entry, or a new one, with the same fields: visible, downloaded,
	 * unpaid and active, with name and ids from sticker. The remote key keeps only the first
	 * prefix segment plus "/", e.g. "packs/12/android" gives "packs/", and the local path joins
	 * groupId, densityFolder and groupId.
	 */
	private void startDownload() {
		StickerPack pack = getStickerService().getStickerPack(groupId);

		if (pack != null) {
			pack.setHidden(false);
			pack.setDownloaded(true);
			pack.setPaid(false);
			pack.setGroupId(groupId);
			pack.setActive(true);
			pack.setName(sticker.getName());
			pack.setPackageId(sticker.getPackage_id());
			pack.setRemoteKey(sticker.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/");
			pack.setBucket(sticker.getConfig().getAndroid().getS3().getBucket());
			pack.setLocalPath(groupId + densityFolder + groupId);
			getStickerService().updateStickerPack(pack);
		}
		else {
			pack = new StickerPack();
			pack.setHidden(false);
			pack.setDownloaded(true);
			pack.setPaid(false);
			pack.setGroupId(groupId);
			pack.setActive(true);
			pack.setName(sticker.getName());
			pack.setPackageId(sticker.getPackage_id());
			pack.setRemoteKey(sticker.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/");
			pack.setBucket(sticker.getConfig().getAndroid().getS3().getBucket());
			pack.setLocalPath(groupId + densityFolder + groupId);
			getStickerService().addStickerPack(pack);
		}

		// Set after the store call; progress then stays visible while the archive downloads.
		pack.setDownloading(false);
		downloadButton.setEnabled(false);
		progressLayout.setVisibility(View.VISIBLE);
		// The archive is named after the group id, e.g. group 12 downloads "12.zip" into the "12"
		// + densityFolder folder.
		getStickerService().downloadPackage(pack.getRemoteKey(), pack.getBucket(), groupId + densityFolder, groupId + ".zip", "", groupId, getActivity(), null);
	}

	/**
	 * Also used by the failure receiver to bring the download button back.
	 */
	private void showPurchaseButton() {
		buyButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.VISIBLE);
		stateText.setVisibility(View.GONE);
	}

	private void showDownloadedState() {
		buyButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.GONE);
		stateText.setVisibility(View.VISIBLE);
	}

	private void bindSticker(Sticker sticker) {
		nameText.setText(sticker.getName());
		descriptionText.setText(sticker.getDescription());

		progressLayout.setVisibility(View.GONE);
		downloadButton.setEnabled(true);
		// The price always shows the free title, whatever the server returns.
		priceText.setText(R.string.free_title);

		// The store entry is looked up by the package code cast to int, the same value the list
		// screen stored as groupId.
		StickerPack pack = getStickerService().getStickerPack((int) sticker.getPackage_code());

		if (pack != null && pack.isDownloaded()) {
			showDownloadedState();
			stateText.setText(R.string.downloaded_title);
		} else {
			showPurchaseButton();
		}

		buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The buy action runs only while locationSharingEnabled is false, showing progress
				// until the country lookup finishes.
				if (!AppConstants.locationSharingEnabled) {
					progressLayout.setVisibility(View.VISIBLE);
					fetchCountryCode();
				}
			}
		});

		downloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});
	}
	
	/**
	 * An IOException yields a null result, which shows the error just like a non-success status.
	 * Progress is hidden and the download button re-enabled in every case; if onPause cancels the
	 * task, AsyncTask calls onCancelled instead of onPostExecute, so that reset does not happen.
	 */
	private void fetchCountryCode() {
		countryTask = new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {

			@Override
			protected ServiceResult<Map<String, String>> doInBackground(Void... arg0) {
				ServiceResult<Map<String, String>> result = null;

				try {
					result = StickerWebService.getInstance().getCountryInfo(false);
				} catch (IOException e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(ServiceResult<Map<String, String>> result) {
				super.onPostExecute(result);

				if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
					// The body map's "countryCode" value selects a Country2 from common storage.
					String countryCode = result.getBody().get("countryCode");

					if (countryCode != null) {
						Country2 country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByCode(countryCode);
						String phoneCountryCode = PhoneNumberUtils.getCountryCode(null);

						if (country.getPhoneCode() == 374) {
							phoneCountryCode.equals("374");
						}
					}
				}
				else {
					showError(R.string.not_connected_system_error);
				}

				progressLayout.setVisibility(View.GONE);
				downloadButton.setEnabled(true);
			}
		}.executeOnExecutor(ZangiApplication.getMainExecutorService());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so the receivers act only while the screen
		// is resumed.
		registerReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(downloadReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
		getActivity().unregisterReceiver(purchaseReceiver);
		getActivity().unregisterReceiver(smsReceiver);

		if (countryTask != null) {
			countryTask.cancel(true);
		}

		if (downloadTask != null) {
			downloadTask.cancel(true);
		}

		if (syncTask != null) {
			syncTask.cancel(true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * This is the same service that onCreateView reaches through NotificationEngine directly.
	 */
	protected static StickerService getStickerService() {
		return NotificationEngine.getInstance().getStickerService();
	}
}
