/*
 * Queues edits that replace one raw contact's name data in the shared operations list for a later
 * batch. The first edit deletes every structured-name and nickname data row of that raw contact. A
 * fresh name row is then added, and a nickname row too when one applies. The delete is queued
 * ahead of the inserts, so applying the batch in order never removes the new rows. Nothing is
 * queued when contact.rowFactory is null.
 */
package app.contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract

internal class NameRowsReset(
    private val contact: Contact,
    private val operations: ArrayList<ContentProviderOperation>,
    private val rawContactId: Long
) : Action0 {
  override fun invoke() {
    contact.rowFactory?.apply {
      operations.addAll(
          arrayListOf(
              ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                  .withSelection("raw_contact_id = ? AND (" +
                      "${ContactsContract.CommonDataKinds.StructuredName.MIMETYPE} = ? OR " +
                      "${ContactsContract.CommonDataKinds.Nickname.MIMETYPE} = ?" +
                      ")",
                      arrayOf(
                          rawContactId.toString(),
                          ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                          ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                      )
                  )
                  .build()
          ) + ArrayList<ContentProviderOperation>().apply {
            add(createName(rawContactId = rawContactId, rawContactIndex = 0, yieldAllowed = false))
            // The nickname insert is added only when hasNickname() returns a non-null value;
            // otherwise the contact has no nickname once the delete runs.
            if (info.hasNickname() != null) {
              add(createNickname(rawContactId = rawContactId, rawContactIndex = 0, yieldAllowed = false))
            }
          }
      )
    }
  }
}
