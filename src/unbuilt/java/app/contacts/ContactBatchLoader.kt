/*
 * Two batch loaders turn a list of raw contact ids into loaded contacts, writing into maps and
 * lists that the caller owns and passes in. Each one runs the same steps in order. It first fills
 * remote data when allowed. It then attaches the raw contacts found by ContactLookup to each
 * RawContactLoader and loads identifiers if they were requested. Only after that does it call load
 * on each loader. Basic appends the loaded contacts to summaries, while Display records each
 * result under its id in details.
 */
package app.contacts

import android.content.ContentResolver
import app.components.ContactLookup

/**
 * As a sealed subtype of a function type, either loader can be passed anywhere a (List<String>) ->
 * Unit batch callback is expected.
 */
internal sealed class ContactBatchLoader : (List<String>) -> Unit {
  class Basic(
      private val request: LoadRequest,
      private val skipRemote: Boolean,
      private val resolver: ContentResolver,
      private val account: Account2,
      private val fields: Set<String>,
      private val ids: IdList,
      private val basicContacts: LinkedHashMap<String, RawContactLoader>,
      private val summaries: ArrayList<Contact>
  ) : ContactBatchLoader() {
    override fun invoke(rawContactIds: List<String>) {
      // Remote filling needs both conditions: an empty pendingIds skips it even when skipRemote is
      // false.
      if (request.pendingIds.isNotEmpty() && !skipRemote) {
        ContactBatches.fill(
            resolver = resolver,
            ids = rawContactIds,
            account = account,
            fields = fields,
            idList = ids,
            request = request,
            basicContacts = basicContacts
        )
      }
      val rawContactsMap = ContactLookup.findByIds(resolver, rawContactIds)
      for (rawId in rawContactIds) {
        // Ids with no loader are ignored, and ids the lookup did not find get an empty list, which
        // replaces any raw contacts set earlier.
        basicContacts[rawId]?.rawContacts =
            rawContactsMap[rawId].orEmpty()
      }
      if ("identifiers" in fields) {
        ContactBatches.loadIdentifiers(
            resolver = resolver,
            ids = rawContactIds,
            data = basicContacts
        )
      }
      // mapNotNull drops ids with no loader or a null load result, so summaries can grow by fewer
      // entries than the batch size; order follows rawContactIds.
      summaries.addAll(
          rawContactIds.mapNotNull { rawId ->
            basicContacts[rawId]?.load(
                fields = fields,
                resolver = resolver
            )
          }
      )
    }
  }

  class Display(
      private val request: LoadRequest,
      private val skipRemote: Boolean,
      private val resolver: ContentResolver,
      private val fields: Set<String>,
      private val ids: IdList,
      private val basicContacts: LinkedHashMap<String, RawContactLoader>,
      private val relations: Map<String, List<RawContactDeltaList>>,
      private val details: LinkedHashMap<String, Contact?>
  ) : ContactBatchLoader() {
    override fun invoke(rawContactIds: List<String>) {
      // Relations for every id in the batch are flattened into one list for fill, and ids absent
      // from relations add nothing.
      val deltas = ArrayList<RawContactDeltaList>()
      for (id in rawContactIds) {
        deltas.addAll(relations[id].orEmpty())
      }
      if (request.pendingIds.isNotEmpty() && !skipRemote) {
        ContactBatches.fill(
            resolver = resolver,
            ids = rawContactIds,
            relations = deltas,
            fields = fields,
            idList = ids,
            request = request,
            basicContacts = basicContacts
        )
      }
      val contactIdGroups = ContactLookup.findByIds(resolver, rawContactIds)
      for (rawId in rawContactIds) {
        basicContacts[rawId]?.rawContacts = contactIdGroups[rawId].orEmpty()
      }
      if ("identifiers" in fields) {
        ContactBatches.loadIdentifiers(
            resolver = resolver,
            ids = rawContactIds,
            data = basicContacts
        )
      }
      // Every known id gets an entry, even when loading yields no contact
      for (rawId in rawContactIds) {
        basicContacts[rawId]?.let {
          // Ids without a loader get no entry. A repeated id overwrites its value but keeps its
          // first insertion position in the LinkedHashMap.
          details[rawId] = it.load(
              fields = fields,
              resolver = resolver
          )
        }
      }
    }
  }
}
