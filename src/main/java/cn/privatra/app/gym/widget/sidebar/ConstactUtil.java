/*
 * Reads the device's contacts into a map from display name to one phone number. Contacts are
 * queried sorted by localized display name. For each contact flagged as having a phone number, a
 * second query on the phone table, filtered by that contact's ID, supplies the first number
 * returned. Contacts without a number map to null.
 */
package cn.privatra.app.gym.widget.sidebar;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

public class ConstactUtil {

	/**
	 * 获取电话通讯录联系人
	 * Map<String,String>
	 */
	public static Map<String, String> getAllContacts(Context context) {
		Map<String, String> contactMap = new HashMap<>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (cursor.moveToFirst()) {
			do {
				String phoneNumber = null;
				String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				int phoneCount = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (phoneCount > 0) {
					Cursor phonesCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactID, null, null);
					if (phonesCursor.moveToFirst()) {
						phoneNumber = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					}
					phonesCursor.close();
				}
				// Keys are display names, so a later contact with the same name replaces the
				// earlier entry and its number.
				contactMap.put(name, phoneNumber);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return contactMap;
	}
}
