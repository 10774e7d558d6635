package com.galrilio.egyptianseries2.xmpp;

import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;

import h.a.b_2;

import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

class RoomInfoTask extends TimerTask {
	
	final XmppManager owner;
	final String roomName;
	
	RoomInfoTask(XmppManager owner, String roomName) {
		        this.owner = owner;
		        this.roomName = roomName;
	    	}

	@Override
	public void run() {
	      try {
	    	  owner.roomInfo = owner.multiUserChatManager.getRoomInfo(roomName);
	    	  owner.retryCount = owner.roomInfo.getOccupantsCount();
					
			EventBus.getDefault().b(new ConnectionEvent("BROADCAST__ROOM_OCCUPANTS_UPDATED",Integer.toString(owner.retryCount)));		
			b_2.a("xmpp: configRoom: roomName = %s users: %s", roomName, Integer.toString(owner.retryCount));

	      } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
	    	  b_2.a("xmpp: configRoom: error = %s",e.getMessage());	
	      }catch (Throwable throwable){
	    	  b_2.a("xmpp: configRoom: error = %s",throwable.getMessage());	
	      } 
	}
}
