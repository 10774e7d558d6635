/*
 * Timer task that fetches room info for one multi-user chat room through the owner's
 * MultiUserChatManager, stores the info and its occupant count on the owner, and posts the count
 * as text in a room-occupants event. The Smack errors and any other throwable are only logged, so
 * no event is posted and subscribers keep the last count shown.
 */
package com.galrilio.egyptianseries2.xmpp;

import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;

import timber.log.Timber;

import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

class RoomInfoTask extends TimerTask {
	
	final XmppManager owner;
	final String roomId;
	
	RoomInfoTask(XmppManager owner, String roomId) {
		        this.owner = owner;
		        this.roomId = roomId;
	    	}

	@Override
	public void run() {
	      try {
	    	  // These owner fields are written from the timer's thread, not the thread that
	    	  // created the task.
	    	  owner.roomInfo = owner.multiUserChatManager.getRoomInfo(roomId);
	    	  owner.occupantsCount = owner.roomInfo.getOccupantsCount();
					
			EventBus.getDefault().post(new ConnectionEvent("BROADCAST__ROOM_OCCUPANTS_UPDATED",Integer.toString(owner.occupantsCount)));		
			Timber.d("xmpp: configRoom: roomName = %s users: %s", roomId, Integer.toString(owner.occupantsCount));

	      } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
	    	  Timber.d("xmpp: configRoom: error = %s",e.getMessage());	
	      }catch (Throwable throwable){
	    	  Timber.d("xmpp: configRoom: error = %s",throwable.getMessage());	
	      } 
	}
}
