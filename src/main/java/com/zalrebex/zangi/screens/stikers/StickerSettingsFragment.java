/*
 * Lists the visible, downloaded sticker packs with their avatars, so the user can change their
 * selection and move them by drag and drop. A long click starts a drag that carries a DragState
 * with the row view, the item and its source list. A drop on a LinearLayoutListView panel moves
 * the item from that source list to the end of the panel's list and refreshes both adapters. A tap
 * writes the pack's new active flag to the sticker store and redraws the row.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangi.core.helpers.ImageUtils;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.impl.StickerPaths;
import com.zalrebex.zangi.extended.dragview.DragListItem;
import com.zalrebex.zangi.extended.dragview.DragState;
import com.zalrebex.zangi.extended.dragview.LinearLayoutListView;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.bibimessenger.bibi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerSettingsFragment extends BaseScreenFragment {

	private static String TAG = StickerSettingsFragment.class.getCanonicalName();
	private ListView listView;
	private LinearLayoutListView dragPanel;

	/**
	 * Shared with settingsAdapter; clicks and drops change it in place and then notify the
	 * adapter.
	 */
	private List<DragListItem> stickerItems;

	private StickerSettingsListAdapter settingsAdapter;

	public StickerSettingsFragment() {
		super();
		setScreenState(ScreenState.STICKERS_PREVIEW);
		setScreenTag(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stickers_settings_fragment, container, false);

		dragPanel = (LinearLayoutListView)view.findViewById(R.id.list_panel);
		listView = (ListView)view.findViewById(R.id.drag_list_view);
		// The panel rather than the list gets drag events; setListView lets the drop handler reach
		// the list and adapter of whichever panel it lands on.
		dragPanel.setOnDragListener(dragListener);
		dragPanel.setListView(listView);

		// Must run before the adapter is built, since the adapter is given stickerItems.
		loadItems();
		settingsAdapter = new StickerSettingsListAdapter(getActivity(), stickerItems);
		listView.setAdapter(settingsAdapter);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnItemClickListener(itemClickListener);
		return view;
	}

	View.OnDragListener dragListener = new View.OnDragListener() {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			int action = event.getAction();

			switch (action) {
			case DragEvent.ACTION_DRAG_STARTED:
				// Do nothing
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				break;
			case DragEvent.ACTION_DROP:
				// Get dragged state
				DragState state = (DragState) event.getLocalState();
				// get source variable
				View source = state.getView();
				// The item, source view and source list come from the DragState built on long
				// click; the source adapter is found through the dragged row's parent ListView.
				DragListItem item = state.getItem();
				List<DragListItem> sourceList = state.getList();
				ListView sourceListView = (ListView) source.getParent();
				StickerSettingsListAdapter sourceAdapter = (StickerSettingsListAdapter) sourceListView.getAdapter();
				// get dragged destination
				LinearLayoutListView destinationPanel = (LinearLayoutListView) v;
				ListView destinationListView = destinationPanel.getListView();
				StickerSettingsListAdapter destinationAdapter = (StickerSettingsListAdapter) destinationListView.getAdapter();
				List<DragListItem> destinationList = destinationAdapter.getList();

				// move the item from the source list to the end of the destination list
				if (removeItem(sourceList, item)) {
					// Adds only when removal succeeded, so an item not in the source list is never
					// duplicated; when source and destination are the same list, the item moves to
					// its end.
					addItem(destinationList, item);
				}
				sourceAdapter.notifyDataSetChanged();
				destinationAdapter.notifyDataSetChanged();
				// Scrolls to the last row, where the dropped item was appended.
				destinationListView.smoothScrollToPosition(destinationAdapter.getCount() - 1);
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				break;
			default:
				break;

			}
			// Returning true for every event, including ACTION_DRAG_STARTED, is what makes Android
			// deliver the later drop event to this panel.
			return true;

		}
	};

	private boolean removeItem(List<DragListItem> list, DragListItem item) {
		// List.remove(Object) removes the first element equal to item and reports whether one was
		// found.
		return list.remove(item);
	}

	private boolean addItem(List<DragListItem> destinationList, DragListItem item) {
		return destinationList.add(item);
	}

	/**
	 * Hidden or undownloaded packs, and packs without the avatar under rootPath + id + density
	 * folder + "/other/avatar.png", are left out. As a result, list positions need not match store
	 * order.
	 */
	private void loadItems() {
		stickerItems = new ArrayList<DragListItem>();
		List<StickerPack> packs = getStickerStore().getStickerPacks();

		for (int i = 0; i < packs.size(); i++) {

			if (packs.get(i).isHidden() || !packs.get(i).isDownloaded()) {
				continue;
			} else {
				long id = packs.get(i).getId();
				
				File avatarFile = new File(StickerPaths.rootPath + id + ImageUtils.getDensityFolder(getActivity()) + "/other/avatar.png");

				if (avatarFile.exists()) {
					Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
					DragListItem item = new DragListItem(avatarBitmap, "" + id);
					
					// Only unselected packs get setSelected(false); selected ones keep
					// DragListItem's default state.
					if (!packs.get(i).isSelected()) {
						item.setSelected(false);
					}

					// The pack id is both the row label and the id the click listener uses to
					// fetch the pack.
					item.setId(packs.get(i).getId());
					stickerItems.add(item);
				}
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			StickerPack pack = getStickerStore().getStickerPack(stickerItems.get(position).getId());
			// Sets the active flag to the opposite of isSelected, copies isSelected onto the row,
			// then saves the pack and redraws.
			pack.setActive(!pack.isSelected());
			stickerItems.get(position).setSelected(pack.isSelected());
			getStickerStore().updateStickerPack(pack);
			settingsAdapter.notifyDataSetChanged();
		}

	};

	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
				long id) {
			DragListItem dragItem = (DragListItem) parent.getItemAtPosition(position);
			List<DragListItem> list = ((StickerSettingsListAdapter) parent.getAdapter()).getList();
			DragState state = new DragState(v, dragItem, list);
			// The clip data is empty because the drop handler reads everything from the local
			// state, which Android passes only to views in the same activity.
			v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), state, 0);

			// Set this to true if you want to start the drag and drop and leave the long click listener.
			// Set it to false if you want to start the drag and drop and still perform
			// the Short click action on that listview item.
			return true;
		}
	}; 

	@Override
	public void onPause() {
		super.onPause();
	}
}
