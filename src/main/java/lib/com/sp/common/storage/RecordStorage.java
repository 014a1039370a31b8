package lib.com.sp.common.storage;

import javax.microedition.rms.RecordStore;

/**
 * A named RMS record store. Nothing is opened until open() or create().
 */
public class RecordStorage {

   private final String name;

   private RecordStore store=null;

   public RecordStorage(String name){
      this.name=name;
   }

   /**
    * Opens an existing store; false if it does not exist or cannot be opened.
    */
   public boolean open(){
      try{
         store=RecordStore.openRecordStore(name,false);
         return true;
      }
      catch (Exception ex){
         return false;
      }
   }

   /**
    * Opens the store, creating it if missing; false on failure.
    */
   public boolean create(){
      try{
         store=RecordStore.openRecordStore(name,true);
         return true;
      }
      catch (Exception ex){
         return false;
      }
   }

   public byte[] getRecord(int id) throws Exception{
      return store.getRecord(id);
   }

   /**
    * Overwrites an existing record; throws if record id is not in the store.
    */
   public void setRecord(int id,byte[] data) throws Exception{
      store.setRecord(id,data,0,data.length);
   }

   public int addRecord(byte[] data) throws Exception{
      return store.addRecord(data,0,data.length);
   }

   public void close() throws Exception{
      store.closeRecordStore();
   }
}
