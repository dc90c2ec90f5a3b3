// Stand-in for the host platform's ORM: id generation for new rows.
package kd.bos.orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }
}
