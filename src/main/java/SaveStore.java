/*
 * Keeps one byte array as record 1 of the record store named by storeName. Every static method
 * opens the store and closes it again. On first use save writes through create, which adds the
 * record; later calls overwrite record 1, and load reads it back.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {

    private static RecordStore store;
    private static String storeName = "sanguo2";
	
	/**
	 * Only a not-found error gives false; any other exception still gives true.
	 */
	public static boolean exists() {

		try {
        	RecordStore.openRecordStore(storeName, false).closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e) {
		}
		return true;
	}
	
	public static void create(byte[] data) {
		try {
        	store =  RecordStore.openRecordStore(storeName, true);
			// The first record added to a new store gets ID 1, which is the ID that save and load
			// use.
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
        } catch (Exception e) {
	        System.out.println("[GameRMS.java]save error:"+e);
		}
	}

    public static void save(byte[] data){
    	try {
    		if (!exists()) {
				create(data);
			} else {
	        	store =  RecordStore.openRecordStore(storeName, false);
	        	store.setRecord(1, data, 0, data.length);
	        	store.closeRecordStore();
			}
        } catch (Exception e) {
	        System.out.println("[GameRMS.java]save error:"+e);
		}
    }   
    
    public static byte[] load(){	
        byte[] data = null;
    	try {
	        store =  RecordStore.openRecordStore(storeName, false);
	        data = store.getRecord(1);
	        store.closeRecordStore();
	    }catch (Exception e) {
	        // On any failure data stays null, so callers get null instead of an exception.
	        System.out.println("[GameRMS.java]save error:"+e);
		}		
	    return data;
    }
}
