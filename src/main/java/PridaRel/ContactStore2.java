/*
 * Keeps an in-memory copy of the contacts that load() reads from the record store, and writes
 * every add, edit and delete to the store before changing that copy. recordIds turns a list row
 * into a record id and contacts turns that id into the contact's six field values, so callers pass
 * a row index to getRecordId and then read values with getField. load() must run before the other
 * methods can see any stored contact. createList builds a fresh List from the current rows on
 * every call.
 */
package PridaRel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Contacts kept in the RMS store "Contacts": one record a contact, its six fields written as UTF
 * strings in the order of fieldNames. List indexes are positions in recordIds, the order of the
 * rows that createList builds.
 */
public class ContactStore2
{
  private static String storeName = "Contacts";
  private static String fieldNames[] = {"Name", "Phone", "ZPurse", "RPurse", "EPurse", "UPurse"};
  /**
   * Record ids as decimal strings, the keys of contacts. New records are appended here, and RMS
   * hands out rising ids, so after load() the rows stay in ascending record-id order.
   */
  private Vector recordIds = new Vector();
  /**
   * Maps a record id to its String[6], indexed like fieldNames. The array passed to saveContact is
   * stored as it is.
   */
  private Hashtable contacts = new Hashtable();

  public void load()
  {
    // Clearing first makes load() a full reload, so calling it twice doesn't duplicate rows.
    recordIds.removeAllElements();
    contacts.clear();
    try {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      // Record ids start at 1 and deleted ids are not reused, so every id below getNextRecordID is
      // tried. With records 1 and 3 left after 2 was deleted, id 2 throws and is skipped.
      for (int id = 1; id < store.getNextRecordID(); id++)
      {
        try {
          // A record that is gone or holds fewer than six UTF strings throws before either
          // collection changes, so no half-read row appears.
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
          String fields[] = new String[fieldNames.length];
          for (int i = 0; i < fields.length; i++) fields[i] = in.readUTF();
          recordIds.addElement(String.valueOf(id));
          contacts.put(String.valueOf(id), fields);
        } catch (Exception e) {} // удаленная запись
      }
      store.closeRecordStore();
    } catch (Exception e) {}
  }

  public List createList()
  {
    List list = new List("Контакты", List.IMPLICIT);
    for (int i = 0; i < recordIds.size(); i++) list.append(getField(getRecordId(i), "Name"), null);
    return list;
  }

  public String getRecordId(int listIndex)
  {
    // An out-of-range index gives "" instead of throwing, and callers treat an empty id as no
    // contact.
    if (listIndex < 0 || listIndex >= recordIds.size()) return "";
    return (String) recordIds.elementAt(listIndex);
  }

  public String getField(String recordId, String field)
  {
    String fields[] = (String[]) contacts.get(recordId);
    if (fields == null) return "";
    // An unknown record id or a field name outside fieldNames gives "" rather than null.
    for (int i = 0; i < fieldNames.length; i++)
      if (fieldNames[i].compareTo(field) == 0) return fields[i];
    return "";
  }

  public void addContact(String name, String phone, String zPurse, String rPurse, String ePurse, String uPurse)
  {
    saveContact("", new String[] {name, phone, zPurse, rPurse, ePurse, uPurse});
  }

  public void updateContact(String name, String phone, String zPurse, String rPurse, String ePurse, String uPurse, int listIndex)
  {
    String recordId = getRecordId(listIndex);
    if (recordId.length() == 0) return;
    saveContact(recordId, new String[] {name, phone, zPurse, rPurse, ePurse, uPurse});
  }

  public void deleteContact(int listIndex)
  {
    String recordId = getRecordId(listIndex);
    if (recordId.length() == 0) return;
    try {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      // The store changes first. The row and the map entry are dropped only if the delete
      // succeeds, so the rows after listIndex move up one and still match their records.
      store.deleteRecord(Integer.parseInt(recordId));
      store.closeRecordStore();
      recordIds.removeElementAt(listIndex);
      contacts.remove(recordId);
    } catch (Exception e) {}
  }

  /**
   * The first contact whose name holds the text, in any letter case; -1 when none does.
   */
  public int findContact(String text)
  {
    for (int i = 0; i < recordIds.size(); i++)
      if (getField(getRecordId(i), "Name").toLowerCase().indexOf(text.toLowerCase()) != -1) return i;
    return -1;
  }

  /**
   * An empty recordId adds a record and a row at the end of the list.
   */
  private void saveContact(String recordId, String fields[])
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // writeUTF throws for a value longer than 65535 encoded bytes. In that case nothing is
      // stored or cached.
      for (int i = 0; i < fields.length; i++) out.writeUTF(fields[i]);
      byte data[] = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      if (recordId.length() == 0)
      {
        // addRecord returns the new id, which becomes the key of both the new row and the map
        // entry.
        recordId = String.valueOf(store.addRecord(data, 0, data.length));
        recordIds.addElement(recordId);
      }
      else store.setRecord(Integer.parseInt(recordId), data, 0, data.length);
      store.closeRecordStore();
      // The map entry is written only after the store write and close succeed, so a failed write
      // leaves the old values cached.
      contacts.put(recordId, fields);
    } catch (Exception e) {}
  }
}
