/*
 * Builds, posts and cancels the app's Android notifications for chat messages, missed calls,
 * contacts who joined, and calls in progress, as a subclass of the engine base class. The public
 * show and notify methods pass a type code, an icon, text and a payload to buildNotification. That
 * method switches on the type code and assembles a NotificationCompat notification with its
 * intents, actions, avatar, sound and channel; showNotification or postNotification then posts the
 * result. Message notifications are keyed by the hash of the chat id, so each chat holds one
 * notification that later messages replace, while the other kinds use the type code itself as the
 * id. The single instance is created through a holder class, and its constructor starts the native
 * wrapper and, on Android 8+, registers the two base channels before any notification is built.
 */
package com.zalrebex.zangi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Log;

import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.helpers.Preferences;
import com.zalrebex.zangi.core.helpers.StringUtils;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.services.impl.ChatService;
import com.zalrebex.zangi.core.services.impl.ContactManager;
import com.zalrebex.zangi.core.services.impl.StickerPaths;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.data.ScreenNavigator;
import com.zalrebex.zangi.data.LocalStore;
import com.zalrebex.zangi.data.impl.ScreenNavigatorImpl;
import com.zalrebex.zangi.data.impl.ContextLocalStore;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.CallActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.avatar.AvatarLoader;
import com.zalrebex.zangi.utils.ContextHelper;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.bibimessenger.bibi.R;
import com.getkeepsafe.relinker.ReLinker;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

public class NotificationEngine extends ZangiEngine {
	
    private static final String TAG = NotificationEngine.class.getCanonicalName(); 
	
	/**
	 * Set to false in the message branch when the preview preference is off; one-to-one message
	 * notifications read it to decide whether to attach the inbox list of unread lines.
	 */
	private boolean showMessagePreview = true;
	/**
	 * Created on first call to getScreenNavigator.
	 */
	private ScreenNavigator screenNavigator;
	
	/**
	 * Static, so it is shared by every caller; it holds -1 until showMessageNotification first
	 * runs, then the wall-clock time of the latest call.
	 */
	private static long lastMessageTime;
	
	/**
	 * Instance state written while building a group message notification and read right after to
	 * prefix the content text, so each group build overwrites it.
	 */
	private String senderName = "";
	
    /**
     * Parent of the app's files directory, computed once; the same path goes to the native wrapper
     * and to the asset copy in initAssets.
     */
    private final String filesDirPath;
    /**
     * Volatile so that getLocalStore's unlocked first read sees a store published by another
     * thread.
     */
    private volatile LocalStore localStore;


	/**
	 * Runs once, on first getInstance, and needs the application context to exist already; the two
	 * channel ids created here are the ones the builders below name, with high importance for
	 * messages and low for the in-call notification.
	 */
	private NotificationEngine() {
        filesDirPath = ZangiApplication.getContext().getFilesDir().getParent();
        ZangiWrapper.init(filesDirPath, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = ZangiApplication.getContext();
            notificationManager.createNotificationChannel(new NotificationChannel("SMS_NOTIFICATION",
                    context.getString(R.string.indicator_messages), NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel("APP_IN_CALL_NOTIFICATION",
                    context.getString(R.string.call_in_progress), NotificationManager.IMPORTANCE_LOW));
        }
    }
	
	// Lazily created singleton
	private static class InstanceHolder {
		/**
		 * Created when InstanceHolder is first touched, which happens only inside getInstance.
		 */
		private static final NotificationEngine INSTANCE = new NotificationEngine();
	}
	
	/**
	 * Stores the singleton in the inherited instance field before returning it, so base-class code
	 * that reads that field sees this subclass; callers that need this class's own methods must
	 * cast the result.
	 */
	public static ZangiEngine getInstance(){
        instance = InstanceHolder.INSTANCE;
        return instance;
    }
	
	static {
		// Loads the native library when the class initializes, which is before the constructor
		// calls ZangiWrapper.init.
		ReLinker.loadLibrary(ZangiApplication.getContext(), "zangicore");
		// -1 marks that no message notification has been shown yet.
		lastMessageTime = -1;
	}

	public void initAssets(AssetManager asset) {
		// Copies the assets into the same directory path that was handed to the native wrapper.
		ZangiEngine.copyAssets(filesDirPath, asset);
	}

    @Override
    public synchronized boolean start() {
    	if (started) {
    		return true;
    	}
    	
    	// Active screen and sound resources are set on the services before the base start runs.
    	getInstance().getCallService().setActiveScreen(ActiveScreen.INSTANCE);
    	getInstance().getPresenceService().setActiveScreen(ActiveScreen.INSTANCE);
    	getInstance().getSoundService().setDeleteSound(R.raw.delete);
    	getInstance().getSoundService().setMessageSound(R.raw.sms);
        getInstance().getSoundService().setRingtone(R.raw.rington);
        getInstance().getSoundService().setInCallRingtone(R.raw.in_call_ringtone);
        getInstance().getAudioService().setInCallRingtone(R.raw.in_call_ringtone);

        ContextHelper.init(ZangiApplication.getContext());
        boolean st = super.start();
        // After starting, removes in-call notifications left posted when no AV session is active.
        cancelCallNotificationsIfOffline();
        return st;
    }
	
    @Override
	public boolean stop(){
        Logger.d(TAG, "!!!!!Engine stop");
        return super.stop();
	}
	
	/**
	 * Returns the notification for a type code, or null only when contact-join pushes are turned
	 * off; an unmatched type code or a null missed-call payload returns the bare notification
	 * created first. The payload's type depends on the code, jid is used only by the contact
	 * branch, and the missed-call branch replaces the text argument with its own title.
	 */
	private Notification buildNotification(int notificationType, int iconResource, String text, Object payload, String jid) {
		// Fallback result; every branch that builds through NotificationCompat replaces it.
		Notification notification = new Notification(iconResource, "", System.currentTimeMillis());
		Context mainContext = ZangiApplication.getContext();
		Intent intentFake = new Intent(mainContext, MainZangiActivity.class);
		intentFake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		switch (notificationType) {
			// Opens the main activity with action extra 3 and carries the text only as the ticker.
			case 19833895:{
				intentFake.putExtra("action", 3);
				notification.defaults |= Notification.DEFAULT_SOUND;
                
                PendingIntent pIntent = PendingIntent.getActivity(mainContext, notificationType, intentFake, PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new NotificationCompat.Builder(mainContext, "SMS_NOTIFICATION")
                .setContentIntent(pIntent)
                .setSmallIcon(iconResource)
                .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                .setAutoCancel(true)
                .setContentTitle("Chatly")
                .setTicker(text)
                .build();
				break;
			}
			case 19833893 : {
				// The payload must be a MsgNotification with a non-null chat id and message, since
				// both are dereferenced below.
				MsgNotification msgNotification =  (MsgNotification)payload;
				Intent mainIntent = new Intent(mainContext, NavigationManagerActivity.class);
				Intent callIntent = new Intent(mainContext, CallActivity.class);
				Intent replyIntent = new Intent(mainContext, ReplyMessageBroadcastReceiver.class);
				
				Logger.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + mainContext);

				// The chat id hash is both the posting id and the request code of this chat's
				// PendingIntents, so each chat gets its own intents and FLAG_UPDATE_CURRENT
				// refreshes their extras on every new message.
				int notId = msgNotification.getChatId().hashCode();
				
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            callIntent.putExtra(AppConstants.callingAction, msgNotification.getNumber());
	            // The hide flag travels with the call and reply intents so whatever handles them
	            // can know the message notification should go.
	            callIntent.putExtra(AppConstants.hideMsgNotificationAction, true);

	            mainIntent.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_SMS);
	            mainIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);
	            
	            replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            replyIntent.putExtra(AppConstants.hideMsgNotificationAction, true);
	            replyIntent.putExtra(AppConstants.zangiAction, ReplyMessageBroadcastReceiver.ACTION_SHOW_SMS);
				replyIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);

				// Media placeholder messages map to localized descriptions; ordinary text leaves
				// unread empty for the branches that follow.
				String unread = "";
				if (msgNotification.getMessage().equals("location message")){
					unread = mainContext.getString(R.string.send_location_message);
				}else if (msgNotification.getMessage().equals("photo message")){
					unread = mainContext.getString(R.string.send_image_message);
				}else if (msgNotification.getMessage().equals("video message")){
					unread = mainContext.getString(R.string.send_video_message);
				}else if (msgNotification.getMessage().equals("voice message")){
					unread = mainContext.getString(R.string.send_voice_message);
				}

                // Order decides the text: a sticker always shows the sticker string, previews off
                // hide every other message, and only with previews on does plain text pass
                // through. For example, "Tap #[freeminutes]* now" becomes "Tap get free minutes
                // now" through the regex, which matches the literal "#[freeminutes]*".
                boolean messagePreview = Preferences.getBoolean("com.bibimessenger.bibi.SHOW_PREVIEW", true);
				if (msgNotification.getMessage().equals("sticker")){
					unread = mainContext.getString(R.string.send_sticker);
				}else if (!messagePreview){
					unread = mainContext.getString(R.string.send_you_message_text);
                    showMessagePreview = false;
                }else if (unread.isEmpty()){
					String message = msgNotification.getMessage();
					String freeMinute = "\\#\\[freeminutes\\]\\*";
					message = message.replaceAll(freeMinute, "get free minutes");
					unread = message;
				}
				
				int unreadCount = 0;
				List<String> unreadList = null; 
				// Without the storage service the count stays 0 and the list null, and the inbox
				// style is then skipped.
				if (storageService != null){
					unreadCount = storageService.getUnreadCount(msgNotification.getChatId());
					unreadList = storageService.getUnreadMessages(msgNotification.getChatId());
					// Reversed in place, so inbox lines appear in the opposite order to the one
					// storage returns.
					Collections.reverse(unreadList);
				}
				// Content and call intents share the request code notId but target different
				// activities, so they stay separate PendingIntents.
				PendingIntent pendingIntent = PendingIntent.getActivity(mainContext, notId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				PendingIntent pendingCallIntent = PendingIntent.getActivity(mainContext, notId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				String replyText = mainContext.getString(R.string.reply);
				RemoteInput remoteInput = new RemoteInput.Builder("com.bibimessenger.bibi.REPLY_MESSAGE_TEXT")
						.setLabel(replyText)
						.build();

				PendingIntent resultPendingIntent = null;

				// Inline reply through a broadcast with RemoteInput is used only above Android
				// 6.0; on 6.0 and lower the reply action just opens the chat screen.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					resultPendingIntent = PendingIntent.getBroadcast(mainContext,
							notId,
							replyIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					resultPendingIntent = PendingIntent.getActivity(mainContext,
							notId,
							mainIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}

                // Falls back to the number when the display name is null or empty; a profile found
                // below can still replace it.
                String text_title = StringUtils.isNullOrEmpty(msgNotification.getDisplayName()) ? msgNotification.getNumber() : msgNotification.getDisplayName();

				ZangiContact contact = null;
				if (contactService != null){
					contact = getInstance().getContactService().getContactByNumber(msgNotification.getNumber());

				}
				
				Bitmap bitmapImg = null;

                // Avatar order for a known contact: device contact photo, then the downloaded
                // profile picture under its suffix, cropped to a circle; failing both, a generated
                // avatar scaled to 40 dp.
                if (contact != null && contact.getExtId() != null){
					bitmapImg = loadContactPhoto(mainContext, contact.getExtId().longValue());
					if (bitmapImg == null) {
                    	if (contact.getPpUriSuffix() != null) {
                    		bitmapImg = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + contact.getPpUriSuffix() + "/avatar.png", new BitmapFactory.Options());
                    	} 
                    }
					
					if(bitmapImg != null) { 
						bitmapImg = makeCircleBitmap(bitmapImg);
						
					}else{
						Bitmap avatar = getAvatarBitmap(contact.getFirstName(), contact.getLastName(),  contact.getExtId().longValue());
						bitmapImg = Bitmap.createScaledBitmap(avatar, DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(40), true);
					}
				} else {
					Profile profile;
					// The hard-coded sender number gets the app icon instead of a contact or
					// profile avatar.
					if (msgNotification.getNumber().equalsIgnoreCase("bibi")){
						Bitmap icon = BitmapFactory.decodeResource(mainContext.getResources(),R.drawable.zangi_icon);
						bitmapImg = Bitmap.createScaledBitmap(icon, DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(40), true);
					}else{
						// Normalization can return null, and then the profile lookup is skipped
						// and the default avatar is used.
						String number = PhoneNumberUtils.normalizeNumber(msgNotification.getNumber(), PhoneNumberUtils.getCountryCode(), true);
						Bitmap icon = null;	
						if (number != null){
					        profile = getInstance().getProfileService().getProfile(number);
					        if (profile != null){
					        	text_title = ChatService.getDisplayName(profile, text_title);
					        	if (profile.getImg() != null && !profile.getImg().isEmpty()){
					        		// makeCircleBitmap returns null when the file does not decode,
					        		// which lets the default avatar below take over.
					        		icon = makeCircleBitmap(BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + number + "/avatar.png", new BitmapFactory.Options()));
					        	}
					        }
						}		        		
			        	if (icon == null){
			        		icon = BitmapFactory.decodeResource(mainContext.getResources(),R.drawable.default_contact_avatar);
			        	}
			        	bitmapImg =  Bitmap.createScaledBitmap(icon, DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(40), true);
					}
				}
				
				// Reply action; the receiver must read the typed text under this RemoteInput key,
				// and generated replies let the system offer suggested answers.
				NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send,
						replyText, resultPendingIntent)
						.addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
						.build();

				// Built for every message but attached only to one-to-one chats.
				NotificationCompat.Action callAction = new NotificationCompat.Action.Builder(R.drawable.notifications_call_button, mainContext.getString(R.string.titel_call), pendingCallIntent).build();

				NotificationCompat.Builder notificationBuilder = null;
				
				// Three layouts: the hard-coded sender gets no actions, a group gets reply only
				// with the sender's name prefixed, and a one-to-one chat gets reply and call.
				if (msgNotification.getNumber().equalsIgnoreCase("bibi")) {
					notificationBuilder = new NotificationCompat.Builder(mainContext, "SMS_NOTIFICATION")
                            .setSmallIcon(iconResource)
                            .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setTicker("Chatly: " + unread).setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setContentTitle("Chatly").setContentText(unread)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setLights(Color.BLUE, 100, 3000)
                            .setNumber(unreadCount)
                            .setLargeIcon(bitmapImg);

					// For this sender the inbox lines are added whenever a list exists, without
					// checking the preview flag.
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					if (unreadList != null) {
						for (int i = 0; i < unreadList.size(); i++) {
							inboxStyle.addLine(unreadList.get(i));
						}
						notificationBuilder.setStyle(inboxStyle);
					}
				} else {
					if (msgNotification.isGroup()) {
						notificationBuilder = new NotificationCompat.Builder(mainContext, "SMS_NOTIFICATION")
								.setSmallIcon(iconResource)
								.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
								.setTicker(text_title + ": " + unread)
								.setAutoCancel(true)
								.setColor(mainContext.getResources().getColor(R.color.app_main_color))
								.setContentIntent(pendingIntent)
								.setContentTitle(text_title)
								.setContentText(unread)
								.setLights(Color.BLUE, 100, 3000)
								.addAction(action)
								.setNumber(unreadCount)
								.setPriority(Notification.PRIORITY_HIGH)
								.setLargeIcon(bitmapImg);

						NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
						if (unreadList != null) {
							for (int i = 0; i < unreadList.size(); i++) {
								inboxStyle.addLine(unreadList.get(i));
							}
							notificationBuilder.setStyle(inboxStyle);
						}

						// The sender is taken from the last message of the group conversation, so
						// the conversation for this chat id must exist and have a last message.
						String callChatId = msgNotification.getChatId();
						callChatId = getMessengerService().getConversation(callChatId).getLastMessage().getFrom();
						ZangiContact senderContact = ContactManager.getInstance().getContactByNumber(callChatId);

						// Lookup order: device contact name, then profile name, then "+" plus the
						// number; a profile with both names null yields an empty trimmed name and
						// so falls back to "+" plus the number.
						if (senderContact == null) {
							Profile senderProfile = getProfileService().getProfile(callChatId);
							if (senderProfile == null) {
								senderName = "+" + callChatId;
							} else {
								String name = senderProfile.getFirstName() == null ? "" : senderProfile.getFirstName();
								String last = senderProfile.getLastName() == null ? "" : " " + senderProfile.getLastName();

								if (TextUtils.isEmpty(name.trim())) {
									name = last;
								} else {
									name = name + " " + last;
								}
								senderName = name;
								if (TextUtils.isEmpty(name.trim())) {
									senderName = "+" + callChatId;
								}
							}
						} else {
							senderName = senderContact.getDisplayName();
						}

						// Group content text reads as "sender: text", for example "Ann: hello".
						notificationBuilder.setContentText(senderName.concat(": ").concat(unread));
					} else {
						notificationBuilder = new NotificationCompat.Builder(mainContext, "SMS_NOTIFICATION")
								.setSmallIcon(iconResource)
								.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
								.setTicker(text_title + ": " + unread)
								.setAutoCancel(true)
								.setColor(mainContext.getResources().getColor(R.color.app_main_color))
								.setContentIntent(pendingIntent).setContentTitle(text_title).setContentText(unread)
								.setLights(Color.BLUE, 100, 3000)
								.setNumber(unreadCount)
								.addAction(action)
								.setPriority(Notification.PRIORITY_HIGH)
								.addAction(callAction)
								.setLargeIcon(bitmapImg);

						NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
						// With previews off the one-to-one notification gets no inbox style at
						// all, leaving only the hidden-preview text.
						if (showMessagePreview) {
							if (unreadList != null) {
								for (int i = 0; i < unreadList.size(); i++) {
									inboxStyle.addLine(unreadList.get(i));
								}
							}
							notificationBuilder.setStyle(inboxStyle);
						}
					}
				}

				// No sound is attached while a call is active or ringing; the chosen Uri is kept
				// in sound for the channel below.
				Uri sound = null;
				if (!getAudioService().isInCall() && !getAudioService().isRinging()) {
					sound = getSoundUri(msgNotification);
					notificationBuilder.setSound(sound);
				}

				// Turning vibration off for the matching kind replaces the vibrate-and-lights
				// defaults with lights only.
				if (msgNotification.isGroup()) {
					if (!Preferences.getBoolean("com.bibimessenger.bibi.GROUP_VIBRATE", true)) {
						notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS); 
					}
				} else {
					if (!Preferences.getBoolean("com.bibimessenger.bibi.MESSAGE_VIBRATE", true)) {
						notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS); 
					}
				}
				
				// Android 8+ plays the channel's sound and vibration, not the notification's: each message
				// goes to the channel that carries what its settings say.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String kind = msgNotification.isGroup() ? "com.bibimessenger.bibi.GROUP" : "com.bibimessenger.bibi.MESSAGE";
					boolean vibrate = Preferences.getBoolean(kind + "_VIBRATE", true);
					if (!Preferences.getBoolean(kind + "_SOUND", true)) {
						sound = null;
					}
					// The id encodes the sound and the vibrate flag, so a settings change lands on
					// a fresh channel; for example, sound off with vibration on gives
					// "SMS_NOTIFICATION null vibrate", because concatenating a null Uri yields
					// "null".
					String channelId = "SMS_NOTIFICATION " + sound + (vibrate ? " vibrate" : "");
					NotificationChannel channel = new NotificationChannel(channelId,
							mainContext.getString(R.string.indicator_messages), NotificationManager.IMPORTANCE_HIGH);
					channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
					channel.enableVibration(vibrate);
					notificationManager.createNotificationChannel(channel);
					notificationBuilder.setChannelId(channelId);
				}
				// After building, the sound field is overridden whenever the matching sound
				// preference is off, which is the field older Android versions play.
				notification = notificationBuilder.build();
                if (msgNotification.isGroup()) {
                	if (!Preferences.getBoolean("com.bibimessenger.bibi.GROUP_SOUND", true)) {
                		notification.sound = Uri.parse("");
					}
                } else {
                	if (!Preferences.getBoolean("com.bibimessenger.bibi.MESSAGE_SOUND", true)) {
                		notification.sound = Uri.parse("");
					}
                }
                
				try {
					// Writes priority straight onto the built notification, overriding the
					// builder's high priority: default when quick chat is enabled, high otherwise.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						if (Preferences.getBoolean(AppConstants.quickChatEnableKey, false)){
							notification.priority = NotificationCompat.PRIORITY_DEFAULT;
						} else {
							notification.priority = NotificationCompat.PRIORITY_HIGH;
						}
					}
				} catch (Exception e) {
					Log.d("ENGINE", "error message = " + e.getMessage());
				}
			}
		  break;
			// Missed-call branch; the payload is a RecentCall, and null leaves the fallback
			// notification to be returned.
			case 19833899:{
				Intent intent = new Intent(mainContext, NavigationManagerActivity.class);
				RecentCall call =  (RecentCall)payload;
				if (call == null) {
					break;
				}
				
				if (getConfigService().getBoolean(AppConstants.chatNotificationSoundKey, true)){
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				
				String contactName = call.getName();
				ZangiContact contact = getContactService().getContactByNumber(call.getZangiNumber());
				// Status parsing: "Missed call" is a single miss, while a status such as "Missed
				// calls (3)" has "Missed calls " before the bracket and gives the text "3 " plus
				// the localized missed-calls title.
				if (call.getStatus().equals("Missed call")) {
					if (contact != null){
						contactName = contact.getName();
					}else if (call.getZangiNumber() != null){
						// The number is shown with "+" when storage knows it as a contact number
						// or has at least one entry for it; otherwise the call's name stays.
						if (storageService.getZangiContactNumber(call.getZangiNumber()) != null || storageService.getNumberEntries(call.getZangiNumber(), 1, 0).size()>0) {
							contactName = "+"+call.getZangiNumber();
						}else{
							contactName = call.getName();
						}
					}
					text = mainContext.getString(R.string.missed_call_title);
				}else if(call.getStatus().substring(0, call.getStatus().indexOf("(")).equals("Missed calls ")){
					if (contact != null){
						contactName = contact.getName();
					}else if (call.getZangiNumber() != null){
						if (storageService.getZangiContactNumber(call.getZangiNumber()) !=null || storageService.getNumberEntries(call.getZangiNumber(), 1 , 0).size()>0) {
							contactName = "+"+call.getZangiNumber();
						}else{
							contactName = call.getName();
						}
					}
					if (contactName != null) {
						text = call.getStatus().substring(call.getStatus().indexOf("(")+1, call.getStatus().indexOf(")"))+" "+mainContext.getString(R.string.missed_calls_title);
					}else{
						text = call.getStatus().substring(call.getStatus().indexOf("(")+1, call.getStatus().indexOf(")"))+" "+mainContext.getString(R.string.missed_calls_title);
					}
				}else{
					// Any other status clears the name, so the simple layout without actions is
					// chosen below.
					contactName = "";
					text = call.getStatus().substring(call.getStatus().indexOf("(")+1, call.getStatus().indexOf(")"))+" "+mainContext.getString(R.string.missed_calls_title);
				}
				
				intent.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_MISSED_CALL);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				PendingIntent pintent = PendingIntent.getActivity(mainContext, notificationType, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder notificationBuilder;
				// A name longer than one character gets call and message actions; shorter names
				// get a title-only notification with empty content text.
				if (contactName.length()>1) {
					// Describes the caller as a chat so the message action opens a conversation
					// with them.
					MsgNotification msgNotification = new MsgNotification();
					String chatId;
					if (call.getName().length() == 0){
						msgNotification.setDisplayName(call.getNumber());
	                }else{
	                	msgNotification.setDisplayName(call.getName());
	                }
					msgNotification.setNumber(call.getNumber());
					
					if (contact != null){
						// The chat id is the number without a leading "+", the jid that the chat
						// has. For example, "+15550100" gives "15550100".
						chatId = call.getZangiNumber();
						msgNotification.setDisplayName(contact.getName());
						msgNotification.setNumber("+"+call.getZangiNumber());
					}else if (call.getZangiNumber() != null){
						if (storageService.getZangiContactNumber(call.getZangiNumber()) !=null || storageService.getNumberEntries(call.getZangiNumber(), 1 , 0).size()>0) {
							chatId = call.getZangiNumber();
							msgNotification.setNumber("+"+call.getZangiNumber());
							msgNotification.setDisplayName("+"+call.getZangiNumber());
						}else{
							// Without a stored match, the chat id comes from the number: with an
							// empty name, "+1234" gives "1234"; with a name such as "Bob" that
							// does not begin with "+", "+1234" stays "+1234".
							if (call.getName().length() == 0){
								if (call.getNumber().substring(0,1).equals("+")){
									chatId = call.getNumber().substring(1,call.getNumber().length());
								}else{
									chatId = call.getNumber();
								}
			                }else{
			                	if (call.getName().substring(0,1).equals("+")){
									chatId = call.getNumber().substring(1,call.getNumber().length());
			                	}else{
									chatId = call.getNumber();
			                	}
			                }
						}
					}else{
						if (call.getName().length() == 0){
							if (call.getNumber().substring(0,1).equals("+")){
								chatId = call.getNumber().substring(1,call.getNumber().length());
							}else{
								chatId = call.getNumber();
							}
		                }else{
		                	if (call.getName().substring(0,1).equals("+")){
								chatId = call.getNumber().substring(1,call.getNumber().length());
		                	}else{
								chatId = call.getNumber();
		                	}
		                }
					}
					msgNotification.setChatId(chatId);
										
					Intent mainIntent = new Intent(mainContext, NavigationManagerActivity.class);
					Intent callIntent = new Intent(mainContext, CallActivity.class);

					// Same id scheme as message notifications; because the target activity and
					// request code match that chat's message content intent, FLAG_UPDATE_CURRENT
					// rewrites the extras of any such intent already pending.
					int notId = chatId.hashCode();
					
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            callIntent.putExtra(AppConstants.callingAction, msgNotification.getNumber());
		            mainIntent.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_SMS);
		            mainIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);
		            mainIntent.putExtra(AppConstants.hideCallNotificationAction, true);
		            callIntent.putExtra(AppConstants.hideMissedNotificationAction, true);
		            PendingIntent pintentChat = PendingIntent.getActivity(mainContext, notId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		            // The call action uses the type code as request code, keeping it apart from
		            // the per-chat intents.
		            PendingIntent pintentCall = PendingIntent.getActivity(mainContext, notificationType, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
					// Tapping the body opens the missed-call screen through pintent, while the two
					// actions open the call and the chat.
					notificationBuilder = new NotificationCompat.Builder(mainContext, "SMS_NOTIFICATION")
							.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
							.setTicker(text)
							.setSmallIcon(iconResource)
							.setAutoCancel(true)
							.setColor(mainContext.getResources().getColor(R.color.app_main_color))
							.setContentTitle(text)
							.setContentIntent(pintent).setContentText(contactName)
							.setLights(Color.BLUE, 100, 3000)
							.addAction(R.drawable.notifications_call_button, mainContext.getString(R.string.titel_call), pintentCall)
							.addAction(R.drawable.notifications_message_button, mainContext.getString(R.string.text_message), pintentChat);
				}else{
					notificationBuilder = new NotificationCompat.Builder(mainContext, "SMS_NOTIFICATION")
					.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
					.setTicker(text)
					.setSmallIcon(iconResource)
					.setAutoCancel(true)
					.setContentTitle(text)
					.setColor(mainContext.getResources().getColor(R.color.app_main_color))
					.setContentIntent(pintent).setContentText("").setLights(Color.BLUE, 100, 3000);
				}
				// The default sound is attached only when no call is active or ringing.
				if (!getAudioService().isInCall() && !getAudioService().isRinging()) {
				    notificationBuilder.setSound(getDefaultSoundUri());
				}
				notification = notificationBuilder.build();
			}
			  break;
			case 19833897:{
				// Returning null here makes the show methods post nothing.
				if (!storageService.getBoolean(AppConstants.joinPushKey, AppConstants.joinPushDefault)){
					return null;
				}
				Intent contactIntent = new Intent(mainContext, NavigationManagerActivity.class);
				ZangiContact contact = (ZangiContact)payload;
				contactIntent.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_CONTSHARE_SCREEN);
				if (contact != null) {
					// The contact's external id goes in as an extra only when a contact was
					// passed.
					contactIntent.putExtra("com.bibimessenger.bibi.selectedcontactextid", contact.getExtId());
				}
				
	            PendingIntent pintent = PendingIntent.getActivity(mainContext, notificationType, contactIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mainContext, "SMS_NOTIFICATION")
	            .setTicker(text)
	            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
	            .setContentTitle("Chatly")
	            .setAutoCancel(true)
	            .setSmallIcon(iconResource)
	            .setContentIntent(pintent)
	            .setContentText(text)
	            .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
	            .setLights(Color.BLUE, 100, 3000);
	            if (!getAudioService().isInCall() && !getAudioService().isRinging()) {
	            	notificationBuilder.setSound(getDefaultSoundUri());
	            }
	            // Publishes the joined contact to the shared avatar helper before the call service
	            // is told of the join.
	            ContactAvatarHelper.instance.setContact(contact);
	            ContactAvatarHelper.instance.setContactId(contact.getExtId());
	            ContactAvatarHelper.instance.setUpdating(false);
	            
	            getCallService().showContactJoined(jid, contact.getName());
	            notification = notificationBuilder.build();
			}
			  break;
			case 19833892:
			// Both in-call type codes share this branch; tapping reopens the calling screen with
			// action 2, and auto-cancel is off so the notification stays until it is cancelled
			// explicitly.
			case 19833898:{
				
				Context context = getAppContext();
				Intent mainIntent = new Intent(context, CallingFragmentActivity.class);
				// Appends a trailing space, so "Calling" becomes "Calling ".
				String msgText = String.format("%s ", text);
				mainIntent.putExtra("action", 2);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				PendingIntent pIntent = PendingIntent.getActivity(context, notificationType, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification = new NotificationCompat.Builder(context, "APP_IN_CALL_NOTIFICATION")
				.setContentIntent(pIntent)
				.setSmallIcon(iconResource)
				.setAutoCancel(false)
				.setColor(context.getResources().getColor(R.color.app_main_color))
				.setContentTitle("Chatly")
				.setTicker(msgText)
				.setContentText(msgText)
				.build();

				break;
			}
		}
	return notification;
	}

	/**
	 * Uses the bundled resource sound unless the message sound-type preference is on; in that case
	 * it uses the system default notification sound, falling back to the resource when the system
	 * has none.
	 */
	private Uri getDefaultSoundUri() {
		Uri res = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (!Preferences.getBoolean("com.bibimessenger.bibi.MESSAGE_SOUND_TYPE", false))
			return Uri.parse("android.resource://com.bibimessenger.bibi/2131558415");
		if (res == null)
			return Uri.parse("android.resource://com.bibimessenger.bibi/2131558415");
		return res;
	}

	/**
	 * Same choice as getDefaultSoundUri, but groups read the group sound-type preference and
	 * one-to-one chats the message one.
	 */
	private Uri getSoundUri(MsgNotification msgNotification) {
		Uri res = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		boolean messageSoundType = Preferences.getBoolean("com.bibimessenger.bibi.MESSAGE_SOUND_TYPE", false);
		boolean groupSoundType = Preferences.getBoolean("com.bibimessenger.bibi.GROUP_SOUND_TYPE", false);
		
		if (msgNotification.isGroup()) {
			if (!groupSoundType) {
				res = Uri.parse("android.resource://com.bibimessenger.bibi/2131558415");
			} else {
				if (res == null)
					res = Uri.parse("android.resource://com.bibimessenger.bibi/2131558415");
			}
		} else {
			if (!messageSoundType){
				res = Uri.parse("android.resource://com.bibimessenger.bibi/2131558415");
			} else {
				if (res == null)
					res = Uri.parse("android.resource://com.bibimessenger.bibi/2131558415");
			}
		}
		return res;
	}
		
	/**
	 * Returns null for null input; otherwise it scales to a 40 dp square, paints an opaque circle
	 * and draws the image with SRC_IN, so only pixels inside the circle remain. At 80 px the
	 * circle has centre 40,40 and radius 40.
	 */
	private Bitmap makeCircleBitmap(Bitmap bitmapImg) {
		if (bitmapImg == null) {
			return null;
		}
		
		Bitmap scaled = Bitmap.createScaledBitmap(bitmapImg, DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(40), true);
		
        Bitmap output = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(scaled.getWidth() / 2, scaled.getHeight() / 2, scaled.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, rect, rect, paint);
        
        return output;
	}

	/**
	 * Same as postNotification except that it forwards jid; message notifications take the chat id
	 * hash as id, every other type takes its type code, so a new one of the same kind replaces the
	 * old.
	 */
	private void showNotification(int notificationType, int iconResource, String text, Object payload, String jid) {
    	Notification notification = buildNotification(notificationType, iconResource, text, payload, jid);
    	
    	if (notification == null) {
    		return;
    	}
    	
    	int notificationId;
    	
    	if (notificationType == 19833893) {
    		MsgNotification msgNotification =  (MsgNotification)payload;
    		notificationId = msgNotification.getChatId().hashCode();
    	} else {
    		notificationId = notificationType;
    	}
    	notificationManager.notify(notificationId, notification);
    	ZangiApplication.acquirePartialWakeLock(100);
    }
    
    private void postNotification(int notificationType, int iconResource, String text, Object payload) {
		Notification notification = buildNotification(notificationType, iconResource, text, payload,"");
		
		if (notification == null) {
    		return;
    	}
		
		int notificationId;
    	
    	if (notificationType == 19833893) {
    		MsgNotification msgNotification =  (MsgNotification)payload;
    		notificationId = msgNotification.getChatId().hashCode();
    	} else {
    		notificationId = notificationType;
    	}
		
		notificationManager.notify(notificationId, notification);
	   	ZangiApplication.acquirePartialWakeLock(100);
    }
	
    public void clearSession() {
		sessionManager.clear();
    }

    /**
     * Converts the generated letter avatar for the given names and id into a bitmap.
     */
    public Bitmap getAvatarBitmap(String firstName, String lastName, long extId) {
		return DisplayUtils.toBitmap(new AvatarLoader(getAppContext(), true).getAvatar(firstName, lastName, extId));
	}
	
	/**
	 * Cancels the call and missed-call ids, then everything this app posted, then each
	 * conversation's id.
	 */
	public void cancelAllNotifications(){
		notificationManager.cancel(19833892);
		notificationManager.cancel(19833898);
    	notificationManager.cancel(19833899);
		notificationManager.cancelAll();
        cancelMessageNotification();
	}
	
    /**
     * Conversation jid hashes match message notification ids wherever a jid equals the chat id the
     * notification was posted under.
     */
    public void cancelMessageNotification(){
    	for (SmsConversation conversation : getMessagingService().getAllConversations()) {
    		notificationManager.cancel(conversation.getJid().hashCode());
    	}
	}
    
    /**
     * Reads the contact's photo blob from the Contacts provider's photo directory; it returns null
     * when there is no cursor, no row or no blob, and the cursor is closed in every case.
     */
    public Bitmap loadContactPhoto(Context context, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public void hideNotification(String jid) {
		// Null or empty jids are ignored; otherwise the id is the jid hash, matching the message
		// notification ids.
		if (jid == null || "".equals(jid)) { return; }
		Logger.d(TAG, "!!!!!hide notification jid=" + jid);
		Logger.d(TAG, "!!!!!hide notification Id=" + jid.hashCode());
		notificationManager.cancel(jid.hashCode());
	}


	public void cancelMissedCallNotification(){
		notificationManager.cancel(19833899);		
	}
	
	public void notify(int type, int icon, String msg) {
		// Posts with a null payload, so it fits types whose branches do not read the payload.
		postNotification(type, icon, msg, null);		
	}

	/**
	 * Builds without posting; the caller decides how to show the result.
	 */
	public Notification buildInCallNotification(int icon, String text){
		return buildNotification(19833892, icon, text, null, "");
	}
	
	public Notification buildCallNotification(int icon, String text){
		return buildNotification(19833898, icon, text, null, "");
	}
	
	public void cancelCallNotificationsIfOffline(){
		// Call notifications are removed only when no AV session is active.
		if (!AvSession.hasActiveSession()) {
			notificationManager.cancel(19833892);
        	notificationManager.cancel(19833898);
    	}
	}
	
	public void showContactNotification(int icon, String text, ZangiContact contact, String jid) {
		// Only this path passes a jid through, which the contact branch hands to the call service.
		showNotification(19833897, icon, text, contact, jid);		
	}
	
	public void showMissedCallNotification(int icon, Object recentCall) {
		// Removes a notification posted with tag "1" and id 0, which is separate from the untagged
		// ids used elsewhere here, before posting the missed call.
		notificationManager.cancel("1", 0);
		postNotification(19833899, icon, null, recentCall);		
	}
	
	public void showMessageNotification(int icon, Object msgNotification) {
		// Removes the notification tagged "0" with id 0 and records the time before posting the
		// message.
		notificationManager.cancel("0", 0);
		lastMessageTime = System.currentTimeMillis();
		postNotification(19833893, icon, null, msgNotification);
	}

	public ScreenNavigator getScreenNavigator() {
		if(screenNavigator == null){
			// The navigator is created on first use and reused afterwards.
			screenNavigator = new ScreenNavigatorImpl();
		}
		
		return screenNavigator;
	}

	public LocalStore getLocalStore() {
        // Double-checked creation: the volatile field is read once into a local, and the second
        // check under the class lock makes racing threads create only one ContextLocalStore.
        LocalStore localStore = this.localStore;
        if (localStore == null) {
            synchronized (NotificationEngine.class) {
                localStore = this.localStore;
                if (localStore == null) {
                    this.localStore = new ContextLocalStore(ZangiApplication.getContext());
                    localStore = this.localStore;
                }
            }
        }
        return localStore;
    }


	@Override
	public synchronized void setActive(boolean isActive) {
		// Services are told only on a real change, and this must run before super.setActive, since
		// the comparison uses the old active value.
		if ( active != isActive) {
			getPresenceService().setForeground(isActive);
			getPresenceService().setActive(isActive);
			getCallService().setActive(isActive);
		}
		super.setActive(isActive);
	}

	public void cancelCallNotifications() {
		// Clears both in-call notification ids whatever the session state.
		notificationManager.cancel(19833892);
		notificationManager.cancel(19833898);
	}

	public void cancelContactNotification() {
		// Cancels the contact-join notification, which was posted under its type code.
		notificationManager.cancel(19833897);
	}
}
