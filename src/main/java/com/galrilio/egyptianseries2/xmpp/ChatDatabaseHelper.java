/*
 * Keeps chat data in one SQLite database. A friends table has one row per contact with a text mute
 * flag, and each contact has a dialog table named by the contact's id, holding messages as Gson
 * JSON with a text read flag. saveMessage is the write path: it compares the sender with the
 * account's own user id to find the other party, makes sure the friend row and dialog table exist,
 * then inserts or updates the message. Read paths rebuild models from the JSON column, and loading
 * messages marks the dialog read. Most methods open the database, close it when done, and log and
 * swallow any exception, returning their default value.
 */
package com.galrilio.egyptianseries2.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrilio.egyptianseries2.chat.model.DialogModel;
import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.galrilio.egyptianseries2.chat.model.UserModel;
import com.google.gson.Gson;

import timber.log.Timber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ChatDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Kept so the own user id and the account timestamp can be read through AccountManager2.
	 */
	private Context context;

	public ChatDatabaseHelper(Context context) {
		// Schema version 1; raising it runs onUpgrade on existing installs.
		super(context, "Chat_Database", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// friend_id is UNIQUE, so a second row for the same contact is rejected; addFriend checks
		// isFriendExist before inserting.
		String CREATE_FRIENDS_TABLE = "CREATE TABLE "+ "friends" + "("
        		+ "id" + " INTEGER PRIMARY KEY,"
        		+ "friend_id" + " TEXT UNIQUE,"
        		+ "friend_name" + " TEXT,"
        		+ "friend_gender" + " TEXT,"
        		+ "friend_muted" + " TEXT" + ")";
		db.execSQL(CREATE_FRIENDS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only friends is dropped and rebuilt; per-contact dialog tables are left in place.
		db.execSQL("DROP TABLE IF EXISTS " + "friends");
        onCreate(db);
	}
	
	/**
	 * Quoted name of the dialog table of a user
	 */
	private static String dialogTable(UserModel user) {
		// Doubling inner quotes lets any id text serve as an identifier, e.g. ab"c becomes
		// "ab""c". SQLite stores the unquoted name, which is what isDialogExist compares against.
		return "\"" + String.valueOf(user.getId()).replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Checks if User is muted
	 */
	  public String isFriendMuted(UserModel user) {
		  String muted = "0";
		  try {
			  // Only a row whose friend_muted is exactly "1" counts; a missing friend, any other
			  // stored value or an error all give "0".
			  String query = "SELECT  * FROM " + "friends" + " WHERE "
			  + "friend_id" + "=? AND " + "friend_muted" + "=\"1\"";
			  SQLiteDatabase db = this.getReadableDatabase();
			  Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(user.getId())});
			  cursor.moveToFirst();
			  if (cursor.getCount() > 0) {
				  muted= "1";
			  }
			  cursor.close();
			  db.close(); 
			  
		  } catch (Exception e) {
			  Timber.d("xmpp: DBHelper: isFriendMuted: error = %s",e.getMessage());
		}
		return muted;
	}
	
	/**
	 * Mute and unmute friend
	 */
	  public void setFriendMuted(UserModel user, String muted) {
		try {
			ContentValues conv = new ContentValues();
			conv.put("friend_muted", muted);
			// getReadableDatabase normally hands back the same writable database, so the update
			// goes through it; the brackets are SQLite identifier quotes for the same friends
			// table.
			SQLiteDatabase db = this.getReadableDatabase();
            db.update("[" + "friends" + "]", conv,  "friend_id" + "=?", new String[]{String.valueOf(user.getId())});
            db.close(); 
					
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: setFriendMuted: error = %s",e.getMessage());
		}
	}
	
	/**
	 * Get All Messages of the Dialog
	 */
	  public ArrayList<MessageModel> getMessages(UserModel user) {
		  ArrayList<MessageModel> messageList = new ArrayList<MessageModel>();
		  try {
			  // Loading depends on the friend row, not the table; a friend without a dialog table
			  // makes the query throw, which is logged and yields an empty list.
			  if (isFriendExist(user)){
				  String query = "SELECT  * FROM " + dialogTable(user);
				  SQLiteDatabase db = this.getReadableDatabase();
				  Cursor cursor = db.rawQuery(query, null);
				  cursor.moveToFirst();
				  if (cursor.getCount() > 0) {
					  for (int i=0; i < cursor.getCount(); i++) {
			              // Column 2 is message in the dialog schema (id, message_id, message,
			              // read). There is no ORDER BY, so rows come in SQLite's default scan
			              // order.
			              MessageModel message = new Gson().fromJson(cursor.getString(2),MessageModel.class);
			              messageList.add(message);
			              cursor.moveToNext();
			          }
					  // Any non-empty load marks the whole dialog read, so getUnreadCount then
					  // reports 0 for it.
					  clearUnreadMessages(user);
				  }
				  cursor.close();
				  db.close(); 
		  	}
		  } catch (Exception e) {
			  Timber.d("xmpp: DBHelper: getMessages: error = %s",e.getMessage());
		 }
		  return messageList;
	}
	

	  /**
	   * Returns column 0, the id of the newest row, or 0 when the friend is unknown, the table is
	   * empty or the query fails.
	   */
	  public int getLastMessageId(UserModel user) {
		  int id= 0;
		try {
			if (isFriendExist(user)){
				// id is INTEGER PRIMARY KEY, which SQLite fills with increasing values on insert,
				// so DESC LIMIT 1 picks the most recently stored message.
				String query = "SELECT  * FROM " + dialogTable(user) + " ORDER BY " + "id" + " DESC LIMIT 1";
				SQLiteDatabase db = this.getReadableDatabase();
				Cursor cursor = db.rawQuery(query, null);
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					id = cursor.getInt(0);
		            cursor.close();
				    db.close(); 
				} else {
					// the database is the helper's shared one, still in use elsewhere
					cursor.close();
				}
			}			
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: getLastMessageId: error = %s",e.getMessage());
		}
		  return id;
	}
	
	
	  public void createDialogTable(UserModel user) {
		try {	
			// saveMessage calls this before every store, so the existence check keeps CREATE TABLE
			// from failing on a repeat.
			if (!isDialogExist(user)) {
				SQLiteDatabase db = this.getWritableDatabase();
				
				// message_id is UNIQUE; a duplicate insert is rejected, which is why saveMessage
				// checks isMessageExist first.
				String CREATE_USER_TABLE = "CREATE TABLE " + dialogTable(user)  + "("
						+ "id" + " INTEGER PRIMARY KEY,"
				        + "message_id" + " TEXT UNIQUE,"
				        + "message" + " TEXT,"
				        + "read" + " TEXT" + " )";
				
				db.execSQL(CREATE_USER_TABLE);
				db.close(); 
				
			}
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: createDialogTable: error = %s",e.getMessage());
		}
	}
	
	
	private void deleteDialogTable(UserModel user) {
		try {	
			SQLiteDatabase db = this.getWritableDatabase();
			// IF EXISTS makes dropping a dialog that was never created harmless.
			db.execSQL("DROP TABLE IF EXISTS " + dialogTable(user));
			db.close(); 
	
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: deleteDialogTable: error = %s",e.getMessage());
		}
	}
	
	  public ArrayList<MessageModel> getMessagesRange(UserModel user, int startId, int endId) {
		  ArrayList<MessageModel> messageList = new ArrayList<MessageModel>();
		  try {
			  if (isFriendExist(user)){
				  // BETWEEN is inclusive at both ends: startId 5 and endId 9 returns up to five
				  // rows; startId greater than endId matches nothing and gives an empty list.
				  String query = "SELECT  * FROM " + dialogTable(user) + " WHERE "
						  + "[id]"+"BETWEEN "+startId+" AND "+endId;
				  SQLiteDatabase db = this.getReadableDatabase();
				  Cursor cursor = db.rawQuery(query, null);
				  cursor.moveToFirst();
				  if (cursor.getCount() > 0) {
					  for (int i=0; i < cursor.getCount(); i++) {
			              MessageModel message = new Gson().fromJson(cursor.getString(2),MessageModel.class);
			              messageList.add(message);
			              cursor.moveToNext();
			          }
					  // As in getMessages, loading any part of the range marks every message of
					  // the dialog read, not only the rows returned.
					  clearUnreadMessages(user);
				  }
				  cursor.close();
				  db.close(); 
		  	}
		  } catch (Exception e) {
			  Timber.d("xmpp: DBHelper: getMessagesRange: error = %s",e.getMessage());
		 }
		  return messageList;
	}

	
	/**
	 * Get All Dialogs
	 */
	public ArrayList<DialogModel> getDialogs() {
		ArrayList<DialogModel> dialogList = new ArrayList<DialogModel>();
		ArrayList<UserModel> friendList = getFriends();
		for (UserModel user: friendList) {
			ArrayList<UserModel> tempList = new ArrayList<UserModel>();
			tempList.add(user);
			// Each friend costs three more queries (last message, unread count, mute flag), and
			// the member list holds just that friend.
			DialogModel dialogModel = new DialogModel(user.getId(), user.getName(), tempList, getLastMessage(user), getUnreadCount(user), false, isFriendMuted(user));
			dialogList.add(dialogModel);
		}
		return dialogList;
	}

	/**
	 * Delete Friend
	 */
	private void deleteFriend(UserModel user) {
		try {	
			if (isFriendExist(user)){
				SQLiteDatabase db = this.getWritableDatabase();
				db.delete("friends", "friend_id" + "=?", new String[]{String.valueOf(user.getId())});
		        db.close(); 
		  }
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: deleteFriend: error = %s",e.getMessage());
		}
	}
	
	/**
	 * Delete the Friend and its Dialog table
	 */
	public void deleteDialog(UserModel user) {
            // Each step catches its own errors, so the dialog table is still dropped when the
            // friend delete fails.
            deleteFriend(user);
			deleteDialogTable(user);
	}

	
	/**
	 * Get Dialog of a Message
	 */
	public DialogModel getDialog(MessageModel message) {
		UserModel buddy = message.getUser();
	    UserModel receiver = message.getReceiver();
	    // Same side choice as saveMessage: an outgoing message, sent by the own account, belongs
	    // to the receiver's dialog; anything else belongs to the sender's.
	    if (buddy.getId().equals(AccountManager2.getInstance(context).getUserId())) {
	    	ArrayList<UserModel> users = new ArrayList<UserModel>();
	        users.add(receiver);
	        return new DialogModel(receiver.getId(), receiver.getName(), users, getLastMessage(receiver), getUnreadCount(receiver), false, isFriendMuted(receiver));
	    }else {
	    	ArrayList<UserModel> users = new ArrayList<UserModel>();
	        users.add(buddy);
	        return new DialogModel(buddy.getId(), buddy.getName(), users, getLastMessage(buddy), getUnreadCount(buddy), false, isFriendMuted(buddy));
	    }
	}
	  
	/**
	 * Get Friend by ID
	 */
	public UserModel getFriendById(String id) {
		  // Starts from an id-only user so that an unknown id or a failed query still returns a
		  // non-null model.
		  UserModel friend = new UserModel(id);
		  try {
			  SQLiteDatabase db = this.getReadableDatabase();
			  String query = "SELECT  * FROM " + "friends" + " WHERE "
			  + "friend_id" + "=?";	
			  Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
			  cursor.moveToFirst();
			  if (cursor.getCount() > 0) {
				  	// Columns 1 to 3 are friend_id, friend_name and friend_gender; the mute flag
				  	// is not loaded into the model.
				  	friend = new UserModel(cursor.getString(1), cursor.getString(2), cursor.getString(3));	
			  }
			  cursor.close();
			  db.close(); 
						
		  } catch (Exception e) {
			  Timber.d("xmpp: DBHelper: getFriendByID: error = %s",e.getMessage());
		}
		return friend;
	}
	
	/**
	 * Get All Friends
	 */
	public ArrayList<UserModel> getFriends() {
		ArrayList<UserModel> userList = new ArrayList<UserModel>();
		  try {
			  SQLiteDatabase db = this.getReadableDatabase();
			  String query = "SELECT  * FROM " + "friends";
			  Cursor cursor = db.rawQuery(query, null);
			  cursor.moveToFirst();
			  if (cursor.getCount() > 0) {
				  for (int i = 0; i < cursor.getCount(); i++) {
					  UserModel user = new UserModel(cursor.getString(1), cursor.getString(2), cursor.getString(3));
			          userList.add(user);
			          cursor.moveToNext();
			      }
			  }
			  cursor.close();
			  db.close(); 
						
		  } catch (Exception e) {
			  Timber.d("xmpp: DBHelper: getFriends: error = %s",e.getMessage());
		}
		return userList;
	}
	
	  /**
		 * Check if Friend Exist
		 */
	private boolean isFriendExist(UserModel user) {
		boolean isFriendExist = false;
		try {
			  SQLiteDatabase db = this.getReadableDatabase();
			  String query = "SELECT  * FROM " + "friends" + " WHERE "
			  + "friend_id" + "=?";
			  // A failed query also reports the friend as absent, which makes callers such as
			  // addFriend go on and try to insert.
			  Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(user.getId())});
			  cursor.moveToFirst();
			  if (cursor.getCount() > 0) {
				  isFriendExist = true;
			  }
			  cursor.close();
			  db.close(); 
				
			} catch (Exception e) {
				Timber.d("xmpp: DBHelper: isFriendExist: error = %s",e.getMessage());
			}
		return isFriendExist;
	}
	
	
	private boolean isDialogExist(UserModel user) {
		boolean isDialogExist = false;
		try {
			  SQLiteDatabase db = this.getReadableDatabase();
			  // tbl_name holds the unquoted name created through dialogTable, so matching the raw
			  // id finds that contact's dialog table.
			  String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
			  Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(user.getId())});
			  cursor.moveToFirst();
			  if (cursor.getCount() > 0) {
				  isDialogExist = true;
			  }
            cursor.close();
			  db.close(); 
				
			} catch (Exception e) {
				Timber.d("xmpp: DBHelper: isDialogExist: error = %s",e.getMessage());
			}
		return isDialogExist;
	}
	
	public void addFriend(UserModel user) {
		try {
			// An existing friend is left untouched, so later calls never refresh its name or
			// gender.
			if (!isFriendExist(user)) {
				SQLiteDatabase db = this.getWritableDatabase();  
		        ContentValues friendItem = new ContentValues();
		        friendItem.put("friend_id", user.getId());
		        friendItem.put("friend_name", user.getName());
		        friendItem.put("friend_gender", user.getGender());
		        friendItem.put("friend_muted", "0");
		        db.insert("friends", null, friendItem); 
		        db.close(); 
			}
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: addFriend: error = %s",e.getMessage());
		}
	}
	
	
	/**
	 * Neither creates the table nor checks for duplicates; SQLiteDatabase.insert reports a missing
	 * table or a duplicate message_id as -1 instead of throwing.
	 */
	public void addMessage(MessageModel message, UserModel user, String read) {
		try {
			SQLiteDatabase db = this.getWritableDatabase(); 
		    String json = new Gson().toJson(message);
	        ContentValues messageItem = new ContentValues();
	        messageItem.put("message_id", message.getId());
	        messageItem.put("message", json);
	        messageItem.put("read", read);
	        db.insert(dialogTable(user), null, messageItem); 
	        db.close(); 
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: addMessage: error = %s",e.getMessage());
		}
	}
	
	
	public void deleteMessage(MessageModel message, UserModel user) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// A message id with no matching row deletes nothing.
			db.delete(dialogTable(user), "message_id" + "=?", new String[]{String.valueOf(message.getId())});
			db.close();
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: deletedMessage: error = %s",e.getMessage());
		}
	}
	
	
	  public void updateMessage(MessageModel message, UserModel user) {
		  try{
			    String json = new Gson().toJson(message);
				ContentValues conv = new ContentValues();
				conv.put("message", json);
                SQLiteDatabase db = this.getReadableDatabase();
                // Only the JSON column is replaced; the row id and read flag stay as they were, so
                // the message keeps its place in id order.
                db.update(dialogTable(user), conv,  "message_id" + "=?", new String[]{String.valueOf(message.getId())});
                db.close(); 
						
			} catch (Exception e) {
				Timber.d("xmpp: DBHelper: updateMessage: error = %s",e.getMessage());
			}
	}
	
	  private boolean isMessageExist(MessageModel message, UserModel user) {
		boolean isMessageExist = false;
		try {
			  SQLiteDatabase db = this.getReadableDatabase();
			  String query = "SELECT  * FROM " + dialogTable(user) + " WHERE "
			  + "message_id" + "=?";
			  Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(message.getId())});
			  cursor.moveToFirst();
			  if (cursor.getCount() > 0) {
				  isMessageExist = true;
			  }
			  cursor.close();
			  db.close(); 					
			} catch (Exception e) {
				Timber.d("xmpp: DBHelper: isMessageExist: error = %s",e.getMessage());
			}
		 return isMessageExist;
	}
	  
	/**
	 * Stores the message in its dialog; returns true only if a new incoming message was added
	 */
	public boolean saveMessage(MessageModel message) {
		
		boolean result = false;
		UserModel buddy = message.getUser();
	    UserModel receiver = message.getReceiver();
	   
	    // Outgoing: the message is updated if already stored (same message id), otherwise inserted
	    // as read "1", and the result stays false. Incoming: it is inserted as unread "0" and true
	    // is returned only when it was new; a repeated incoming id is neither updated nor counted.
	    if (buddy.getId().equals(AccountManager2.getInstance(context).getUserId())) {
	    	addFriend(receiver);
	    	createDialogTable(receiver);
				if (isMessageExist(message, receiver)){
					updateMessage(message, receiver);
					}else addMessage(message, receiver, "1");
    			// Sending counts as reading the dialog, so any unread incoming rows are cleared
    			// too.
    			clearUnreadMessages(receiver);
	    } else {
	    	addFriend(buddy);
	    	createDialogTable(buddy);
			if (!isMessageExist(message, buddy)){
				addMessage(message, buddy, "0");
				result = true;
			}
	    }
		return result;	
	}
	
	
	/**
	 * Mark all messages of the dialog as read
	 */
	public void clearUnreadMessages(UserModel user) {
		try{
			ContentValues conv = new ContentValues();
			conv.put("read", "1");
			SQLiteDatabase db = this.getReadableDatabase();
            // read has TEXT affinity, so SQLite compares the literal 0 as the text '0' and matches
            // the rows stored with "0".
            db.update(dialogTable(user), conv,  "read" + "=0", null);
            db.close(); 
					
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: clearUnreadMessages: error = %s",e.getMessage());
		}
	}
	
	  /**
	 * Get last message
	 */
	private MessageModel getLastMessage(UserModel user) {
		try {
			// Same newest-row query as getLastMessageId; column 2 holds the message JSON.
			String query = "SELECT  * FROM " + dialogTable(user) + " ORDER BY " + "id" + " DESC LIMIT 1";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				MessageModel lastMessage = new Gson().fromJson(cursor.getString(2),MessageModel.class);		            
				cursor.close();
				db.close(); 		
				return lastMessage;
			}
			// the database is the helper's shared one, still in use elsewhere
			cursor.close();
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: getLastMessage: error = %s",e.getMessage());
		}
		
		// With no stored message, or after an error, a placeholder is returned: a fresh id, empty
		// text, the user on both sides, and a date parsed from the account timestamp as 14 digits
		// of year, month, day, hour, minute and second.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			return new MessageModel(AppUtils.generateId(), user, "", user, simpleDateFormat.parse(AccountManager2.getInstance(context).getTimestamp()), true);
		} catch (ParseException e1) {
			// An account timestamp that does not match that pattern gives the same placeholder
			// without a date.
			return new MessageModel(AppUtils.generateId(), user, "", user);
		}
	}
	
	/**
	 * Get Unread count
	 */
	private int getUnreadCount(UserModel user) {
		int count= 0;
		try {
			String query = "SELECT  * FROM " + dialogTable(user) + " WHERE "
	        + "read" + "=\"0\"";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			// The cursor's row count is the unread total; a missing dialog table throws, is
			// logged, and leaves 0.
			count = cursor.getCount();
			cursor.close();
			db.close(); 		
		} catch (Exception e) {
			Timber.d("xmpp: DBHelper: getUnreadCount: error = %s",e.getMessage());
		}
		return count;
	}
}
